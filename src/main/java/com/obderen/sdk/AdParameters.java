/*
 * Keeps two string maps of ad parameters, obderen and user, filled from JSON object strings or
 * from maps. Setters copy into maps this object owns. Getters return those live maps, so changes
 * made through them show up in the next copyTo. copyTo writes them into an
 * ObderenHttpApiParameters: user entries are packed into one pair, and obderen entries are added
 * one by one.
 */
package com.obderen.sdk;

import android.net.Uri;
import android.util.Log;

import com.obderen.clientapi.ObderenHttpApiParameters;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdParameters {

	private static final String TAG = "AdParameters";
	
	protected HashMap<String, String> obderenParameters = new HashMap<String, String>();	
	protected HashMap<String, String> userParameters = new HashMap<String, String>();
	
	public static enum AdParametersType {
    	OBDEREN, USER;
    }
	
	public AdParameters (){
		Log.v(TAG, "Created blank adParameters");

	}
	
	/**
	 * Each JSON string is parsed on its own, so a malformed user string still leaves the obderen
	 * map filled, and the reverse.
	 */
	public AdParameters(String obderenParameters, String userParameters){
		Log.v(TAG, "Created adParameters with " + obderenParameters + " and " + userParameters);
		
		try{
			JSONObject jsonObject = new JSONObject(obderenParameters);
			HashMap<String, String> inputMap = new HashMap<String, String>();
			
			Iterator<String> keys = jsonObject.keys();
			
			while(keys.hasNext()){
				String key = keys.next();
				// getString gives non-string values as text, so {"age":30} stores "30".
				inputMap.put(key, jsonObject.getString(key));
			}

			// Runs only after every key is read, so an exception partway through leaves this map
			// unchanged.
			this.setObderenParameters(inputMap);
			
		}
		
	    
	    catch(JSONException e){
	    	Log.v(TAG, "Error creating ObderenParams from JSON: " + e.getMessage());
	    }
	    
	    try {
			JSONObject jsonObject = new JSONObject(userParameters);
			HashMap<String, String> inputMap = new HashMap<String, String>();
			
			Iterator<String> keys = jsonObject.keys();
			
			while(keys.hasNext()){
				String key = keys.next();
				inputMap.put(key, jsonObject.getString(key));
			}

			this.setUserParameters(inputMap);
		} catch (JSONException e) {
	    	Log.v(TAG, "Error creating UserParams from JSON: " + e.getMessage());
		}
	}  
	
	public HashMap<String, String> getObderenParameters() {
		return obderenParameters;
	}
	
	public String getUserParametersString(){

		// Order follows HashMap iteration, not insertion, and keys and values are percent-encoded.
		// For example, {"a b":"x&y"} gives "a%20b=x%26y".
		Uri.Builder builder = new Uri.Builder();

		for (Map.Entry<String, String> entry : userParameters.entrySet()) {
			builder.appendQueryParameter(entry.getKey(), entry.getValue());
		}
		return builder.build().getEncodedQuery();
	}
	/**
	 * Always empty. Obderen parameters are sent as separate pairs in copyTo instead.
	 */
	public String getObderenParametersString(){
		return "";
	}
	
	public HashMap<String, String> getUserParameters() {
		return userParameters;
	}
	
	public void setObderenParameters(HashMap<String, String> obderenParameters){
		setParameters(AdParametersType.OBDEREN, obderenParameters);
	}

	public void setUserParameters(HashMap<String, String> userParameters){
		setParameters(AdParametersType.USER, userParameters);
	}
	
	/**
	 * Replace, not merge: existing entries are dropped before the new ones are copied in. The new
	 * ones are copied first, so a map that is this object's own keeps its entries.
	 */
	private void setParameters(AdParametersType type, HashMap<String, String> parameters){
		// A null map throws NullPointerException here, before either map is cleared.
		parameters = new HashMap<String, String>(parameters);
		switch(type) {
			case OBDEREN:
				obderenParameters.clear();
				obderenParameters.putAll(parameters);
				break;
			case USER:
				userParameters.clear();
				userParameters.putAll(parameters);
				break;
			// Unreachable, since the enum has only two constants.
			default:
				break;
		}
	}
	
	/**
	 * All user parameters go as a single "optionalParams" pair holding their encoded query string.
	 * Each obderen parameter becomes its own pair.
	 */
	public void copyTo(ObderenHttpApiParameters clientParams){
		// An empty map adds nothing, so the "optionalParams" pair is sent only when user
		// parameters exist.
		if (userParameters != null && userParameters.size() > 0)
			clientParams.addNameValuePair("optionalParams", this.getUserParametersString());
		
		if (obderenParameters != null && obderenParameters.size()>0){
			for (Map.Entry<String, String> entry : obderenParameters.entrySet()) {
				clientParams.addNameValuePair(entry.getKey(), entry.getValue());
			}
		}
		
	}

	/**
	 * Empties the existing maps instead of replacing them, so maps taken earlier from the getters
	 * are emptied too.
	 */
	public void clear(){
		obderenParameters.clear();
		userParameters.clear();
	}
	
}
