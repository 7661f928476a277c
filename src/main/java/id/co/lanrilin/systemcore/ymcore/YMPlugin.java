package id.co.lanrilin.systemcore.ymcore;

import id.co.lanrilin.systemcore.general.ParentPlugin;

/**
 * The parent class of all transaction plugin in the system core.<br><br>
 * 
 * This class should be extended on the operational project, to be used as the real Plugin object.<br><br>
 * 
 * <b>Note</b><br>
 * Must call the {@link #initialize()} method after creating new instance of any object which implement this class 
 * to obtain the correct operation.
 *
 * @version $Revision: 4974 $ 
 */
public abstract class YMPlugin extends ParentPlugin
{
	
	/**
	 * Revision number, used for revision keeping purposes.
	 */
	public static final String cRevisionNumber = "$Revision: 4974 $";
	
	/**
	 * Checks if this plugin can handle the message or not
	 * @param pMessage The message to be checked against
	 * @return true if this plugin can handle the message, false otherwise
	 */
	public abstract boolean canHandleMessage(String pMessage);
	
	@Override
	public int getPluginType()
	{
		// ClientHandlerYM logs extra detail while loading only for plugins of this type.
		return ParentPlugin.cYMPluginType;
	}
	
	/**
	 * Empty by default. Subclasses needing setup override it, and it must still be called after
	 * construction.
	 */
	public void initialize()
	{
	}
}
