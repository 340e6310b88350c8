/*
 * Holds one ad's parameter set and its lifecycle hooks. Refreshing and presenting are empty here,
 * and the appear, disappear and rotate calls only log.
 */
package com.obderen.sdk;

import android.view.View;

public class Ad {

	public static final String TAG = "Ad";
	/**
	 * Never reassigned, so setAdParameters copies entries into this object instead of keeping the
	 * caller's.
	 */
	private AdParameters adParameters = new AdParameters();
	
	public Ad(){
	}
	
	public AdParameters getAdParameters()
	{
		return adParameters;
	}
	
	public void setAdParameters(AdParameters params){
		// Null clears both maps rather than replacing them.
		if(params == null){
			this.adParameters.clear();
			return;
		}
		this.adParameters.setObderenParameters(params.getObderenParameters()); 
		this.adParameters.setUserParameters(params.getUserParameters());
	}
	
	public void refresh() 
	{
	}
	
	public void dismiss()
	{
		didDisappear();
	}
	
	public void willAppear()
	{
		ObderenLogger.v(TAG, "willAppear()");
	}
	
	public void didDisappear()
	{
		ObderenLogger.v(TAG, "didDisappear");
	}
	
	public void presentFromMainWindow()
	{
	}

	public void presentInView(View view)
	{
	}

	public void willRotateToInterfaceOrientation(int toInterfaceOrientation,
			double duration) 
	{
		// Give children a chance to do something about it. 
		ObderenLogger.v(TAG, "Rotate " + toInterfaceOrientation);
	}

	
}
