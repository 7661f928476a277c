/*
 * Answers JSON requests that carry a PAN. canHandleMessage tests only whether getPAN is null.
 * execute builds a new JSONMessage from the request and sets its response code to "00". initialize
 * does nothing, and the self-test reports no results.
 */
package id.co.lanrilin.example;

import id.co.lanrilin.systemcore.jasoncore.JSONMessage;
import id.co.lanrilin.systemcore.jasoncore.JSONPlugin;

import java.util.HashMap;

/**
 * Example JSON plugin: answers every request that carries a "PAN" with "RC" "00".
 */
public class ExampleJSONPlugin extends JSONPlugin
{
	/**
	 * CommonClassLoader reads this public static flag by reflection; false keeps the class from
	 * being created.
	 */
	public static boolean cIsLoadable = true;

	@Override
	public Object clone()
	{
		return new ExampleJSONPlugin();
	}

	@Override
	public boolean canHandleMessage(JSONMessage pMessage)
	{
		// A null PAN alone decides refusal; no other member of the message is checked.
		return pMessage.getPAN() != null;
	}

	@Override
	public Object execute(Object pMessage)
	{
		JSONMessage tResponse = new JSONMessage((JSONMessage) pMessage);
		tResponse.setResponseCode("00");
		return tResponse;
	}

	@Override
	public HashMap<String, HashMap<String, String>> performSelfTest()
	{
		return new HashMap<String, HashMap<String, String>>();
	}

	@Override
	public String getPluginId()
	{
		return "example-json";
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
}
