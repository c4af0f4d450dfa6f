package com.ralnelia.adlibrary;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class TSADLoader$4 implements Response.ErrorListener {
    final TSADLoader this$0;
    private final TSADLoaderHaldler haldler;

    TSADLoader$4(TSADLoader tsadloader, TSADLoaderHaldler tsadloaderhaldler) {
        this.this$0 = tsadloader;
        this.haldler = tsadloaderhaldler;
    }

    @Override
    public void onErrorResponse(VolleyError volleyerror) {
        this$0.logMessage(volleyerror.getLocalizedMessage());
        volleyerror.printStackTrace();
        if(haldler != null)
            haldler.onResult(TSADLoader.UNKNOWN_ERROR);
    }
}
