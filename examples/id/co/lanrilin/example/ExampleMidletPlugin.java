/*
 * Echoes a midlet message for product 1. execute(Object) passes its argument, as a parameter map,
 * to execute(Map). That method reads the "message" member of the JSONObject stored under key
 * "message" and answers with status "0" and that text after "Received: ".
 */
package id.co.lanrilin.example;

import id.co.lanrilin.midletcore.MidletPlugin;

import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

/**
 * Example midlet plugin for product 1: answers with the message it received.
 */
public class ExampleMidletPlugin extends MidletPlugin
{
	@Override
	public Hashtable execute(Map<String, Object> params)
	{
		Hashtable<String, String> tResponse = new Hashtable<String, String>();
		tResponse.put("status", "0");
		// With params {"message": {"message": "hi"}} this gives "Received: hi". A missing entry
		// throws NullPointerException and a non-JSONObject entry throws ClassCastException;
		// JSONObject.get throws when the inner member is absent.
		tResponse.put("message", "Received: " + ((JSONObject) params.get("message")).get("message"));
		return tResponse;
	}

	@Override
	public Object execute(Object pMessage)
	{
		// Anything that is not a Map fails here with ClassCastException.
		return execute((Map<String, Object>) pMessage);
	}

	@Override
	public int productId()
	{
		return 1;
	}

	@Override
	public Object clone()
	{
		return new ExampleMidletPlugin();
	}

	@Override
	public String getPluginId()
	{
		return "example-midlet";
	}
}
