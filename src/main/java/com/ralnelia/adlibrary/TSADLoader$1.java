/*
 * Success listener for the show and click counting requests; it decodes the reply only to log it,
 * and a decode failure is caught and printed, so nothing reaches a caller.
 */
package com.ralnelia.adlibrary;

import android.text.TextUtils;

import com.android.volley.Response;

class TSADLoader$1 implements Response.Listener<String> {
    final TSADLoader loader;

    TSADLoader$1(TSADLoader tsadloader) {
        this.loader = tsadloader;
    }

    @Override
    public void onResponse(String s) {
    	if(TextUtils.isEmpty(s)){
    		loader.logMessage("[onResponse]object is null");
    	}else{
    		try {
    			String s1 = loader.decode(s);
    			loader.logMessage((new StringBuilder("[onResponse] \r\n")).append(s1).toString());
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
}
