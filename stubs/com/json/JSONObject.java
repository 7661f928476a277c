/*
 * Stand-in for com.json.JSONObject, a repackaged org.json that no registry serves: a thin adapter
 * over org.json's JSONObject with the members the project calls. A nested object read back
 * through get() is a com.json.JSONObject too.
 */
package com.json;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JSONObject
{
	private final org.json.JSONObject mObject;

	public JSONObject(String pSource)
	{
		try
		{
			mObject = new org.json.JSONObject(pSource);
		}
		catch (org.json.JSONException ex)
		{
			throw new JSONException(ex);
		}
	}

	public JSONObject(Map<?, ?> pMap)
	{
		Map<Object, Object> tValues = new HashMap<Object, Object>();
		for (Map.Entry<?, ?> tEntry : pMap.entrySet())
		{
			tValues.put(tEntry.getKey(), tEntry.getValue() instanceof JSONObject ? ((JSONObject) tEntry.getValue()).mObject : tEntry.getValue());
		}
		mObject = new org.json.JSONObject(tValues);
	}

	private JSONObject(org.json.JSONObject pObject)
	{
		mObject = pObject;
	}

	public Iterator<String> keys()
	{
		return mObject.keys();
	}

	public Object get(String pKey)
	{
		try
		{
			Object tValue = mObject.get(pKey);
			return tValue instanceof org.json.JSONObject ? new JSONObject((org.json.JSONObject) tValue) : tValue;
		}
		catch (org.json.JSONException ex)
		{
			throw new JSONException(ex);
		}
	}

	@Override
	public String toString()
	{
		return mObject.toString();
	}
}
