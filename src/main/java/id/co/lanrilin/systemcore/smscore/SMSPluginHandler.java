/*
 * Abstract base for message handlers tied to an SMSPlugin: it stores the plugin and an
 * ISO8583Parser for subclasses, which decide whether a message is accepted and build the result
 * message.
 */
package id.co.lanrilin.systemcore.smscore;

import id.co.lanrilin.common.ISO8583.ISO8583Parser;

public abstract class SMSPluginHandler
{
	public final static String cRevisionNumber = "$Revision: 6588 $";
	
	protected SMSPlugin mParentPlugin	= null;
	
	protected ISO8583Parser mISO8583Parser	= null;
	
	public SMSPluginHandler(SMSPlugin pParentPlugin, ISO8583Parser pISO8583Parser)
	{
		mParentPlugin = pParentPlugin;
		mISO8583Parser 	= pISO8583Parser;
	}
	
	public abstract boolean canHandleMessage(SMSMessage pIncomingMessage);
	public abstract SMSMessage handleMessage(SMSMessage pIncomingMessage);
        
	protected SMSPlugin getParentPlugin()
	{
		return mParentPlugin;
	}
}
