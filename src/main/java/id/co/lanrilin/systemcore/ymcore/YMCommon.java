/*
 * Holds the configuration namespace and key names for the YM core: the queue capacities and the
 * account id and password keys.
 */
package id.co.lanrilin.systemcore.ymcore;

public class YMCommon {
	
	public static final String cYMCoreNameSpace = "ym-core";
	public static final String cIncomingQueueSizeKey = "incoming-queue-size";
	public static final String cResponseQueueSizeKey = "response-queue-size";
	
	public static final String cYMUserID = "ym-id";
	public static final String cYMPassword = "ym-pwd";

}
