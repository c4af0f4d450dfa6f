/*
 * A black, centred container that sizes a JavaScript-enabled web view to the ad's aspect ratio
 * within the screen and loads the ad URL into it. The full constructor does all the work: it
 * computes the fitted pixel size and stores the same size in dp. It also sets up the web view with
 * its clients and a bridge that page script reaches as gotoAds. This class keeps the web view only
 * through a weak reference, and the child list holds the strong one. The interstitial activity
 * calls setHandler and reads webViewRef before showing this view, and the web view is destroyed
 * when this view leaves the window.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class AdlibPreInterstitialView extends LinearLayout {

	AdlibManager manager = null;
	WeakReference webViewRef = null;
	/**
	 * Set true by the bridge runnable just before the manager is told that the interstitial has
	 * loaded.
	 */
	boolean loaded = false;
    private String url;
    int viewWidth, viewHeight;

	public AdlibPreInterstitialView(Context context) {
		super(context);
	}

	public AdlibPreInterstitialView(Context context,String s,int w,int h,AdlibManager manager) {
        super(context);
	    this.setBackgroundColor(Color.BLACK);
		this.manager = manager;
    	this.url = s;
        this.setGravity(Gravity.CENTER);
        // The context must be an Activity, or this cast throws.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        
        // Example: a 1080x1920 screen with a 320x480 ad gives lp 3.375 and lpy 1620, which fits,
        // so the size is 1080x1620. A 320x800 ad gives lpy 2700, which is too tall, so the width
        // becomes 1920/800*320 = 768 and the size is 768x1920.
        float lp = (float) screenWidth / w;
        int lpy = (int)((float) lp * h);
    	
        // fit the ad's aspect ratio inside the screen
        if ( lpy <= screenHeight) {
            screenHeight = lpy;
        } else {
            screenWidth = (int)( ( (float)screenHeight / h ) * w );
        }

        final float scale = getResources().getDisplayMetrics().density;

        // With density 3.0, 1080x1620 px becomes 360x540 dp.
        this.viewWidth = (int) (screenWidth / scale);
        this.viewHeight = (int) (screenHeight / scale);

        android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(
                screenWidth,
                screenHeight
        );
        
        this.setLayoutParams(params);
	    NonLeakingWebView webView = new NonLeakingWebView(context);
	    webViewRef = new WeakReference(webView);
	    ((NonLeakingWebView)webViewRef.get()).setBackgroundColor(Color.BLACK);
		((NonLeakingWebView)webViewRef.get()).setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
	    ((NonLeakingWebView)webViewRef.get()).setHorizontalScrollBarEnabled(false);
	    ((NonLeakingWebView)webViewRef.get()).setVerticalScrollBarEnabled(false);
	    ((NonLeakingWebView)webViewRef.get()).getSettings().setJavaScriptEnabled(true);
	    ((NonLeakingWebView)webViewRef.get()).setWebViewClient(new AdlibPreInterstitialView$WebClient(this, (byte) 0));
	    ((NonLeakingWebView)webViewRef.get()).setWebChromeClient(new AdlibPreInterstitialView$ChromeClient(this, (byte) 0));
	    ((NonLeakingWebView)webViewRef.get()).addJavascriptInterface(new AdlibPreInterstitialView$AndroidBridge(this), "gotoAds");
	    ((NonLeakingWebView)webViewRef.get()).setLayoutParams(new android.widget.LinearLayout.LayoutParams(screenWidth, screenHeight));
	    ((NonLeakingWebView)webViewRef.get()).loadUrl(this.url);
	    this.addView(webView);
	}
	protected final void releaseWebView() {
   		this.removeAllViews();
    	// Clearing and nulling the reference makes later calls, and the activity's shown() call,
    	// skip the web view.
    	if ( webViewRef != null && webViewRef.get() != null ) {
   			this.removeView((View)webViewRef.get());
    		((NonLeakingWebView)webViewRef.get()).destroy();
    		webViewRef.clear();
    		webViewRef = null;
    	}
    }
	Handler handler;
	/**
	 * Replaces any earlier handler; the interstitial activity installs a new one on each onCreate.
	 */
	public void setHandler(Handler _w) {
		handler = _w;
	}
    @Override
    protected void onDetachedFromWindow() {
    	// Each detach destroys the web view, so this view cannot show its page again after it
    	// leaves the window.
    	releaseWebView();
    	super.onDetachedFromWindow();
    }
}
