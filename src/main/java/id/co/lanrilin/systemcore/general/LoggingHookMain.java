/*
 * Holds one shared instance that core statistics log calls pass as their source.
 */
package id.co.lanrilin.systemcore.general;

/* for logging monitoring */
public class LoggingHookMain {
	public static final String cRevisionNumber = "$Revision: 5461 $";
	public static final LoggingHookMain cCoreMainHook = new LoggingHookMain();	
}
