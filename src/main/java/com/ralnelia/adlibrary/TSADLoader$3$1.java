package com.ralnelia.adlibrary;

import android.view.View;

class TSADLoader$3$1 implements View.OnClickListener {
    final TSADLoader$3 this$1;
    private final ADData adData;

    TSADLoader$3$1(TSADLoader$3 tsadloader$3, ADData addata) {
        this.this$1 = tsadloader$3;
        this.adData = addata;
    }

    @Override
    public void onClick(View view) {
        this$1.this$0.doRequestADDCount("ADD_CLICK_REQ", adData.id);
        this$1.this$0.goRedirection(adData.redirection_url);
    }
}
