package com.nortaro.cache;

import android.app.Activity;

public class PromoLoader {
	/**
	 * Blocks the calling thread, polling every 5 ms until AppUtils.serviceResult is no longer the
	 * "START" literal. A null result leaves "Error".
	 */
	public static String fetchInternalPromo(Activity activity,String promoType) {
		String result = "Error";
		try {
			AppUtils.serviceResult = "START";
			ServiceThread t = new ServiceThread(promoType, "GetInternalPr", "http://tempuri.org/GetInternalPr");
			t.start();
			
			while(AppUtils.serviceResult == "START") {
				try {
					Thread.sleep(5);
				}catch(Exception ex) {	
				}
			}
			if(AppUtils.serviceResult != null) {
				result = AppUtils.serviceResult;
			}	            
            
		} catch (Exception e) {
			
		}	
		return result;
	}
	
}
