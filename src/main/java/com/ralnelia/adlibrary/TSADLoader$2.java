package com.ralnelia.adlibrary;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class TSADLoader$2 implements Response.ErrorListener {
    final TSADLoader this$0;

    TSADLoader$2(TSADLoader tsadloader) {
        this.this$0 = tsadloader;
    }

    @Override
    public void onErrorResponse(VolleyError volleyerror) {
        this$0.logMessage(volleyerror.getLocalizedMessage());
        volleyerror.printStackTrace();
    }
}
