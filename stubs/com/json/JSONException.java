/*
 * Stand-in for com.json.JSONException, a repackaged org.json that no registry serves: the error
 * of the com.json.JSONObject adapter, carrying org.json's.
 */
package com.json;

public class JSONException extends RuntimeException
{
	public JSONException(Throwable pCause)
	{
		super(pCause.getMessage(), pCause);
	}
}
