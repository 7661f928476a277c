/*
 * A transaction message backed by a map of top-level JSON keys. It is built from JSON text, a map
 * or another JSONMessage, and is serialised again through JSONObject. RC and PAN have dedicated
 * accessors.
 */
package id.co.lanrilin.systemcore.jasoncore;

import id.co.lanrilin.common.constants.ResponseCode;
import id.co.lanrilin.systemcore.isocore.SystemException;
import id.co.lanrilin.common.log.LogType;
import id.co.lanrilin.common.log.SystemLog;
import id.co.lanrilin.common.systemcore.TransactionMessage;
import id.co.lanrilin.systemcore.general.LoggingHookMain;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONMessage implements TransactionMessage
{
	/**
	 * Only top-level keys are stored; nested content stays inside parser-made values or JSON text
	 * strings.
	 */
	private HashMap<String,Object> mHashTable;
	public static final String mRCKey = "RC";
	public static final String mPANKey = "PAN";
		
	/**
	 * Nested objects and arrays are kept as the values the parser produced. If parsing fails, the
	 * error is logged and the message is empty.
	 */
	public JSONMessage(String pStringInput)
	{
		mHashTable = new HashMap<String,Object>();
		try {
			JSONObject tJSONObject = new JSONObject(pStringInput);
					
			Iterator tKeys = tJSONObject.keys();

			while( tKeys.hasNext() ) 
			{
			    String tKey = (String)tKeys.next();
			    mHashTable.put(tKey,tJSONObject.get(tKey));
			}
		} 
		
		catch (JSONException ex) 
		{
			SystemLog.getSingleton().log(LoggingHookMain.cCoreMainHook, LogType.ERROR, "Error in constructing JSON Object for input: " + pStringInput, ex);
		}
		
	}
	
	/**
	 * A String value is parsed on first access and the JSONObject is stored back under the key, so
	 * later calls return that same object. A missing key returns null; any other value type fails
	 * the cast.
	 */
	public JSONObject getJSONObject(String pKey)
	{
		if(mHashTable.get(pKey) instanceof String){
			String tJSONText = (String) mHashTable.get(pKey);
			try {
				mHashTable.put(pKey, new JSONObject(tJSONText));
			} catch (JSONException ex) {
				 throw new SystemException(ResponseCode.ERROR_OTHER, "Cannot cast to JSON Object: "+tJSONText, ex);
			}
		}
		return (JSONObject)mHashTable.get(pKey);
	}
	
	/**
	 * The map is copied at the top level only; nested values are shared with the source.
	 */
	public JSONMessage(Map pMapInput)
	{
		mHashTable = new HashMap<String,Object>(pMapInput);
	}
	
	/**
	 * Shallow copy: a nested JSONObject is shared, so changes to it show up in both messages.
	 */
	public JSONMessage(JSONMessage pInput)
	{
		mHashTable = new HashMap<String,Object>(pInput.mHashTable);
	}
	
	public JSONMessage()
	{
		mHashTable = new HashMap<String,Object>();
	}

	public String getMessageStream()
	{
		// Rebuilds the JSON text from the current map on every call.
		return new JSONObject(mHashTable).toString();
	}
	
	public void setValue(String pKey, String pValue){
		mHashTable.put(pKey,pValue);
	}
	
	public String getString(String pKey)
	{
		// Throws ClassCastException when the stored value is not a String; for example, input
		// {"PAN":1234} makes getPAN fail because the parser returns a number.
		return (String)mHashTable.get(pKey);
	}
	
	public void setResponseCode(String pValue){
		mHashTable.put(mRCKey,pValue);		
	}
	
	public String getResponseCode(){
		return (String)mHashTable.get(mRCKey);
	}
	
	public String getPAN()
	{	
		return (String)mHashTable.get(mPANKey);
	}	
	
	/**
	 * Returns the map's live key view, so removing a key here removes its entry from the message.
	 */
	public Set<String> getKeys(){
		return mHashTable.keySet();
	}
	
	public String toString()
	{
		return getMessageStream();
	}
	
	public void remove(String pKey){
		mHashTable.remove(pKey);
	}
}
