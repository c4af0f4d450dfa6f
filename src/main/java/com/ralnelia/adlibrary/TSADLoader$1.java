package com.ralnelia.adlibrary;

import android.text.TextUtils;

import com.android.volley.Response;

class TSADLoader$1 implements Response.Listener<String> {
    final TSADLoader this$0;

    TSADLoader$1(TSADLoader tsadloader) {
        this.this$0 = tsadloader;
    }

    @Override
    public void onResponse(String s) {
    	if(TextUtils.isEmpty(s)){
    		this$0.logMessage("[onResponse]object is null");
    	}else{
    		try {
    			String s1 = this$0.decode(s);
    			this$0.logMessage((new StringBuilder("[onResponse] \r\n")).append(s1).toString());
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }
}
