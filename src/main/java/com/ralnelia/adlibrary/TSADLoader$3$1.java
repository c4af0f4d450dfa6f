/*
 * Click handler set on the ad's container: it first sends a click report for the ad's id to the
 * server, then opens the ad's redirection URL.
 */
package com.ralnelia.adlibrary;

import android.view.View;

class TSADLoader$3$1 implements View.OnClickListener {
    final TSADLoader$3 responseListener;
    private final ADData adData;

    TSADLoader$3$1(TSADLoader$3 tsadloader$3, ADData addata) {
        this.responseListener = tsadloader$3;
        this.adData = addata;
    }

    @Override
    public void onClick(View view) {
        responseListener.loader.doRequestADDCount("ADD_CLICK_REQ", adData.id);
        responseListener.loader.goRedirection(adData.redirection_url);
    }
}
