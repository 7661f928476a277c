package id.co.lanrilin.systemcore.smscore;

import id.co.lanrilin.systemcore.general.ParentPlugin;

/**
 * The SMS type is the only plugin type SMSMessageProcessor keeps. Each processor clones every
 * plugin it keeps.
 */
public abstract class SMSPlugin extends ParentPlugin
{
    public final static String cRevisionNumber = "$Revision: 4974 $";

    @Override
    public int getPluginType()
    {
        return ParentPlugin.cSMSPluginType;
    }

    public void      initialize()
    {

    }

    @Override
    public abstract Object clone();

    @Override
    public abstract int hashCode();

    @Override
    public abstract boolean equals(Object pObject);

    public abstract SMSMessage execute(SMSMessage pIncomingMessage);

    public abstract boolean canHandleMessage(SMSMessage pIncomingMessage);
}
