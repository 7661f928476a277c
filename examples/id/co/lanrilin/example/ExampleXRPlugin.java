/*
 * Answers XML-RPC requests that carry a PAN. canHandleMessage tests only whether getPAN is null.
 * execute builds a new XRMessage from the request and sets its response code to "00". initialize
 * does nothing, and the self-test reports no results.
 */
package id.co.lanrilin.example;

import id.co.lanrilin.systemcore.xmlrpccore.XRMessage;
import id.co.lanrilin.systemcore.xmlrpccore.XRPlugin;

import java.util.HashMap;

/**
 * Example XML-RPC plugin: answers every request that carries a PAN member with RESPONSE_CODE
 * "00".
 */
public class ExampleXRPlugin extends XRPlugin
{
	/**
	 * CommonClassLoader reads this public static flag by reflection; false keeps the class from
	 * being created.
	 */
	public static boolean cIsLoadable = true;

	@Override
	public Object clone()
	{
		return new ExampleXRPlugin();
	}

	@Override
	public boolean canHandleMessage(XRMessage pMessage)
	{
		return pMessage.getPAN() != null;
	}

	@Override
	public Object execute(Object pInput)
	{
		XRMessage tResponse = new XRMessage((XRMessage) pInput);
		tResponse.setResponseCode("00");
		return tResponse;
	}

	@Override
	public void initialize()
	{
	}

	@Override
	public String getModuleDescription()
	{
		return "Answers requests that carry a PAN";
	}

	@Override
	public String getPluginId()
	{
		return "example-xmlrpc";
	}

	@Override
	public HashMap<String, HashMap<String, String>> performSelfTest()
	{
		return new HashMap<String, HashMap<String, String>>();
	}
}
