/*
 * Error listener for ad requests: it logs the network failure and prints its trace, then gives
 * UNKNOWN_ERROR to the caller's handler when one was given. The daily count does not change on
 * this path.
 */
package com.ralnelia.adlibrary;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class TSADLoader$4 implements Response.ErrorListener {
    final TSADLoader loader;
    private final TSADLoaderHaldler haldler;

    TSADLoader$4(TSADLoader tsadloader, TSADLoaderHaldler tsadloaderhaldler) {
        this.loader = tsadloader;
        this.haldler = tsadloaderhaldler;
    }

    @Override
    public void onErrorResponse(VolleyError volleyerror) {
        loader.logMessage(volleyerror.getLocalizedMessage());
        volleyerror.printStackTrace();
        if(haldler != null)
            haldler.onResult(TSADLoader.UNKNOWN_ERROR);
    }
}
