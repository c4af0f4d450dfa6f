/*
 * Error listener for the counting requests: it logs the network failure and prints its stack
 * trace, and reports nothing further.
 */
package com.ralnelia.adlibrary;

import com.android.volley.Response;
import com.android.volley.VolleyError;

class TSADLoader$2 implements Response.ErrorListener {
    final TSADLoader loader;

    TSADLoader$2(TSADLoader tsadloader) {
        this.loader = tsadloader;
    }

    @Override
    public void onErrorResponse(VolleyError volleyerror) {
        loader.logMessage(volleyerror.getLocalizedMessage());
        volleyerror.printStackTrace();
    }
}
