/*
 * Turns an ISO 8583 request into its approval in place. isMessageTypeHandled accepts only the
 * exact MTI "0200", so a repeat such as "0201" is not taken. execute then rewrites the same
 * message object as its response type and sets field 39 to "00". No request field is read, every
 * product number is valid, and the self-test reports no results.
 */
package id.co.lanrilin.example;

import id.co.lanrilin.common.ISO8583.ISO8583Message;
import id.co.lanrilin.common.ISO8583.MessageVersion;
import id.co.lanrilin.systemcore.isocore.ISOPlugin;

import java.util.HashMap;

/**
 * Example ISO 8583 plugin: approves every 0200 financial request, answering 0210 with field 39
 * "00".
 */
public class ExampleISOPlugin extends ISOPlugin
{
	/**
	 * When CommonClassLoader meets this class, it reads this public static flag before creating an
	 * instance; false keeps the plugin out.
	 */
	public static boolean cIsLoadable = true;

	@Override
	public Object clone()
	{
		return new ExampleISOPlugin();
	}

	@Override
	public Object execute(Object pISO8583Message)
	{
		ISO8583Message tMessage = (ISO8583Message) pISO8583Message;
		// The MTI loses its version digit, the type is mapped to its answer ("200" gives "210"),
		// and digit 0 is put back in front, so the reply is always "0210".
		tMessage.setMessageTypeIdentifier(tMessage.getMessageTypeWithRepeat().getResponseEquivalentMessageType(), MessageVersion.VERSION_1987);
		// Every other field stays as the request had it, since the same object is changed and
		// returned.
		tMessage.setValueForDataElement(39, "00");
		return tMessage;
	}

	@Override
	public String getPluginId()
	{
		return "example-iso";
	}

	@Override
	public String getModuleDescription()
	{
		return "Approves 0200 financial requests";
	}

	@Override
	public boolean isValidProduct(String pProductNumber)
	{
		return true;
	}

	@Override
	public HashMap<String, HashMap<String, String>> performSelfTest()
	{
		return new HashMap<String, HashMap<String, String>>();
	}

	@Override
	public void initialize()
	{
	}

	@Override
	public boolean isMessageTypeHandled(String pMTI)
	{
		return "0200".equals(pMTI);
	}
}
