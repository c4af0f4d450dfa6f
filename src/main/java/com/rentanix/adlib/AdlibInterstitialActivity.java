/*
 * Full-screen portrait activity that shows the interstitial view already held by AdlibConfig and
 * closes it on a timer. onCreate hosts that view, calls shown() in its page through JavaScript,
 * broadcasts a shown event and schedules the close. The closed event is broadcast from onPause
 * only when the activity is finishing, and onDestroy cancels any pending close.
 */
package com.rentanix.adlib;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

// 앱 사이즈에 맞춰 웹에 리사이징(가로세로 비율은 전면광고 비율에 따라)하여 전면광고를 보여주는 레이아웃 액티비티
public class AdlibInterstitialActivity extends Activity {

    protected long showDuration;
    private Handler closeHandler;
    private Runnable closeRunnable;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Defaults to 30 seconds when the intent has no sec extra; sec=5 gives 5000 ms.
		showDuration= 1000* getIntent().getIntExtra("sec", 30);
        // The view must be created and stored in AdlibConfig before this activity starts.
        final AdlibPreInterstitialView preai = AdlibConfig.getInstance().preInterstitialView;
		android.widget.LinearLayout.LayoutParams param=new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		preai.setHandler(new AdlibInterstitialActivity$2(this));
		setContentView(preai, param);
		// The shown() call is skipped once the view has released its web view.
		if(preai.webViewRef!=null&&preai.webViewRef.get() != null)
			((NonLeakingWebView)preai.webViewRef.get()).loadUrl("javascript:shown()");

		this.sendBroadcast(new Intent("com.rentanix.adlib.interstitial_showed"));
    	closeHandler = new Handler();
    	closeRunnable = new AdlibInterstitialActivity$1(this);
    	closeHandler.postDelayed(closeRunnable, showDuration);
    }
    @Override
    protected void onPause() {
        // The isFinishing check keeps a pause caused by another activity on top from reporting the
        // ad as closed.
        if (isFinishing()) {
			this.sendBroadcast(new Intent("com.rentanix.adlib.interstitial_closed"));
        }
		super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (closeHandler != null && closeRunnable != null) {
            closeHandler.removeCallbacks(closeRunnable);
        }
        super.onDestroy();
    }
    protected final void scheduleClose() {
        final Handler h = new Handler();
        h.postDelayed(new AdlibInterstitialActivity$3(this), 200);
    }
}
