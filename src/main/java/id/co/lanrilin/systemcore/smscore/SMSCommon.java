/*
 * Holds the configuration namespace name "sms-core" and the keys read under it for directory paths
 * and queue sizes, so the SMS core classes look up settings with the same strings.
 */
package id.co.lanrilin.systemcore.smscore;

public class SMSCommon 
{
	public static final String cSMSCoreNameSpace				=	"sms-core";
	
	public static String cMonitoredDirKey 		= "monitored-dir";
	
	public static String cOutputDirKey 			= "output-dir";
	
	public static String cQueueingDirKey 		= "queue-dir";
	
	public static String cProcessedDirKey 		= "processed-dir";
	
	public static String cUnprocessedDirKey 	= "unprocessed-dir";
	
	public static String cIncomingQueueSizeKey 	= "incoming-queue-size";
	
	public static String cResponseQueueSizeKey 	= "response-queue-size";
}
