/*
 * Image-load listener shared by every ad that the loader shows. The list of URLs already faded is
 * static on TSADLoader, so the fade runs once per URL for the life of the process.
 */
package com.ralnelia.adlibrary;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

// Fades an ad image in the first time it is shown and reports the impression.
class TSADLoader$AnimateFirstDisplayListener extends SimpleImageLoadingListener {
    final TSADLoader loader;

    TSADLoader$AnimateFirstDisplayListener(TSADLoader tsadloader) {
        super();
        this.loader = tsadloader;
    }

    @Override
    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
        // Without a bitmap nothing happens, so no show is reported.
        if (bitmap != null) {
            ImageView imageview = (ImageView) view;
            boolean flag = !TSADLoader.displayedImages.contains(s);
            if (flag) {
                FadeInBitmapDisplayer.animate(imageview, 100);
                TSADLoader.displayedImages.add(s);
            }
            // The tag is the ADData set by the ad-request listener; a view without it throws, is
            // caught here, and skips the report. A show is reported on every completed load,
            // including repeat URLs.
            try {
                ADData addata = (ADData) imageview.getTag();
                loader.doRequestADDCount("ADD_SHOW_REQ", addata.id);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }
}
