/*
 * Runs a full-screen interstitial ad and then a purchase confirmation flow, driven by delayed
 * message codes that onDelayEvent turns into actions. onCreate schedules a loading popup after 100
 * ms and the ad load after 500 ms. The load starts a 10-second fallback which, unless a loaded ad
 * cancels it, dismisses the popup and shows the purchase prompt. From that prompt, accepting leads
 * through a price list to TSPurchaser, whose result records the purchase and finishes the
 * activity. With the withConfirm extra, an expiry prompt is shown first and can branch to the
 * price list, the input method picker or finishing.
 */
package com.ralnelia.globalkeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.TSConst;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.gkbd.purchase.TSPurchaser;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.view.popup.TSExpiredConfirmView;
import com.ralnelia.gkbd.view.popup.TSLoadingPopupDlg;
import com.ralnelia.gkbd.view.popup.TSPurchaseConfirmView;
import com.ralnelia.gkbd.view.popup.TSPurchasedConfirmView;

import java.util.Locale;

public class TSInterstialAdActivity extends TSActivity {
    /**
     * Message codes posted with sendDelayEvent and matched in onDelayEvent's switch; each must
     * stay distinct or two actions would share one case.
     */
    static final int MSG_GIVEN_TIME = 7;
    static final int MSG_FAIL_10SECROADING = 5;
    static final int MSG_FINISH_ACTIVITY = 1;
    static final int MSG_SHOW_CONFIRM = 2;
    static final int MSG_SHOW_CONFIRM_ORIGINAL = 3;
    static final int MSG_SHOW_CONFIRM_LUX = 4;
    static final int MSG_SHOW_FAQ = 6;
    static final int MSG_SHOW_LOADING = 0;
    static final int MSG_SHOW_FULLAD = 8;
    private ViewGroup mMainView = null;
    private boolean mbWithConfirm;
    TSLoadingPopupDlg mLoadingPopup;
    TSInterstialAdActivity mInstance;
    static final String TAG = "TSInterstialAdActivity";
    /**
     * Public static, so one value is shared by all instances; doPurchaseEx clears it once a
     * purchase starts.
     */
    public static String AFTER_ACTION = null;
    private boolean mbNeedPriceConfirm;
    public static String mADID;
    private Context mContext;
    private InterstitialAd mInterstitialAd;
    private TSPurchaser mPurchaser;
    private TSPurchaseConfirmView mPopupView;
    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start it. No withConfirm extra
     * is set, so launches from here take the ad-first path.
     */
    public static void startActivity(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, TSInterstialAdActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The completion callback is ignored; the ad load is scheduled separately 500 ms later
        // rather than waiting on it.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });
        if(this.mInstance!=null){
            this.mInstance.finish();
            this.mInstance = null;
        }
        mContext = this;
        this.mInstance = this;

        super.onCreate(savedInstanceState,false);
        setContentView(R.layout.purchase_activity);
        
        mMainView = (ViewGroup)findViewById(R.id.purchase_main_view);
        Intent intent = getIntent();

        // A missing extra defaults to false, giving the ad-first path.
        mbWithConfirm = intent.getBooleanExtra("withConfirm", false);

        // The popup at 100 ms covers the screen while the ad request at 500 ms is made. Both are
        // posted before the withConfirm branch, so they also fire on the expiry path.
        sendDelayEvent(MSG_SHOW_LOADING, 100);
        sendDelayEvent(MSG_SHOW_FULLAD, 500);

        mbNeedPriceConfirm = false;
        if(mbWithConfirm){
            showExpireConfirm();
            return;
        }
        if(!mbWithConfirm)
            mbNeedPriceConfirm = false;

        TSPurchaseManager pm = TSPurchaseManager.getInstance(this);
    }
    /**
     * Compares the default locale's country code, not its language, with "ko" or "kr", ignoring
     * case. For example, a ko_KR locale gives "KR" and returns true, while en_US gives "US" and
     * returns false; an empty country also returns false.
     */
    public static boolean isKoreanLocale(){
        String sc = Locale.getDefault().getCountry();
        if(sc.equalsIgnoreCase("ko")||sc.equalsIgnoreCase("kr"))	// korean
            return true;
        return false;
    }
    /**
     * Inflates the expiry prompt into the main view; if inflation yields null, the activity
     * finishes after 500 ms.
     */
    private void showExpireConfirm(){
        TSExpiredConfirmView  confirmView;
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        confirmView = (TSExpiredConfirmView)li.inflate(R.layout.sub_expired_confirm, null);
        if(confirmView!=null) {
            confirmView.setCallback(new TSExpiredConfirmView.Callback() {
                @Override
                public void onTSExpiredConfirmViewDone(int doMode) {
                    // doMode 1 finishes and opens the input method picker, and 2 only finishes. 3
                    // posts MSG_SHOW_CONFIRM, which runs doPurchase to show the price list. Any
                    // other value does nothing here.
                    if (doMode == 1) {
                        sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
                        changeKdb();
                    } else if (doMode == 2){
                        sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
                    } else if (doMode == 3){
                        sendDelayEvent(MSG_SHOW_CONFIRM, 500);
                    }
                }
            });
            mMainView.addView(confirmView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            confirmView.showNow();
        }
        else
            sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
    }
    protected void changeKdb(){
        // change keyboard
        DeviceInfo.showInputMethodPicker(mContext);
    }
    /**
     * Uses the same inflate-or-finish pattern as showExpireConfirm: accepting opens the store
     * through goPlayStore, and declining finishes after 500 ms.
     */
    private void showIspurchasedConfirm(){
        TSPurchasedConfirmView  confirmView;
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        confirmView = (TSPurchasedConfirmView)li.inflate(R.layout.sub_purchased_confirm, null);
        if(confirmView!=null) {
            confirmView.setCallback(new TSPurchasedConfirmView.Callback() {
                @Override
                public void onPurchaseConfirmViewDone(boolean isPurchase) {
                    if (isPurchase) {
                        goPlayStore();
                    } else {
                        sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
                    }
                }
            });
            mMainView.addView(confirmView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            confirmView.showNow();
        }
        else
            sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
    }
    /**
     * Finishes only when TSConst supplies an intent; with null, the activity stays open and
     * nothing further is scheduled.
     */
    protected void goPlayStore() {
        Intent marketIntent = TSConst.getGoMarketIntent();
        if(marketIntent!=null) {
            startActivity(marketIntent);
            sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
        }
    }
    /**
     * The two arrays go to the view as parallel lists indexed by plan. On decline, iaptype -100
     * selects the FAQ dialog and any other value finishes. On accept, iaptype goes to
     * doPurchaseEx, where it indexes TSPurchaseManager.mSKUID.
     */
    private void showPriceConfirm(String[] productIDs, String[] rsPrice){
        TSPurchaseConfirmView  confirmView;
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        confirmView = (TSPurchaseConfirmView)li.inflate(R.layout.sub_purchase_confirm, null);
        if(confirmView!=null) {
            confirmView.setPriceString(productIDs, rsPrice);
        }
        if(confirmView!=null) {
            confirmView.setCallback(new TSPurchaseConfirmView.Callback() {
                @Override
                public void onPurchaseConfirmViewDone(boolean isPurchase, int iaptype) {
                    if (isPurchase) {
                        doPurchaseEx(iaptype);
                    } else {
                        if (iaptype == -100) {
                            sendDelayEvent(MSG_SHOW_FAQ, 500);
                        } else {
                            sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
                        }
                    }
                }
            });
            mMainView.addView(confirmView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            confirmView.showNow();

            mPopupView = confirmView;
        }
        else
            sendDelayEvent(MSG_FINISH_ACTIVITY, 500);

    }

    /**
     * isBargainTermNow picks the bargain layout during the bargain term and the regular layout
     * otherwise. Accepting opens the price list through doPurchase, and declining finishes after
     * 500 ms. Unlike the other prompts, a null inflation result schedules nothing.
     */
    private void showOriginalConfirm() {
        TSPurchaseManager pm = TSPurchaseManager.getInstance(this);

        TSPurchaseConfirmView  confirmView;
        LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        confirmView = (TSPurchaseConfirmView)li.inflate(pm.isBargainTermNow()?R.layout.purchase_bargain_confirm:R.layout.purchase_confirm, null);

        if(confirmView!=null) {
            confirmView.setCallback(new TSPurchaseConfirmView.Callback() {
                @Override
                public void onPurchaseConfirmViewDone(boolean isPurchase, int iaptype) {
                    if (isPurchase) {
                        doPurchase();
                    } else {
                        sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
                    }
                }
            });
            mMainView.addView(confirmView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            confirmView.showNow();

            mPopupView = confirmView;
        }
    }


    private void showConfirm(){
	    if(isKoreanLocale())
	        showOriginalConfirm();
	    else
            showOriginalConfirm();
    }
    /**
     * Records the full-ad check time before loading, so the record is made even if no ad arrives.
     * If an ad is already held, nothing is loaded or shown.
     */
    private void showAdAdmix(){
        TSKeyboardSettings.getInstance(this).saveFullAdChecktime();

        if (mInterstitialAd != null) {
            Log.i(TAG,  "+++357 interstialAd != null");
        } else {
            String adUnitId = "ca-app-pub-0000000000000000/0000000000";

            AdRequest adRequest = new AdRequest.Builder().build();
            // After 10 seconds, MSG_FAIL_10SECROADING dismisses the loading popup and shows the
            // purchase prompt, unless onAdLoaded cancels it first.
            sendDelayEvent(MSG_FAIL_10SECROADING, 10000);

            InterstitialAd.load(this, adUnitId, adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        // The mInterstitialAd reference will be null until
                        // an ad is loaded.
                        mInterstitialAd = interstitialAd;
                        cancelDelayEvent(MSG_FAIL_10SECROADING);
                        Log.i(TAG, "+++307 onAdLoaded");
                        // The ad is shown straight from the load callback, as soon as it arrives.
                        mInterstitialAd.show(TSInterstialAdActivity.this);
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        // Handle the error
                        Log.i(TAG, "+++313 " + loadAdError.getMessage());
                        // The fallback timer stays pending here, so a failed load still ends in
                        // the purchase prompt once the 10 seconds pass.
                        mInterstitialAd = null;
                    }
                });
            }
    }
    /**
     * giveTime runs after 100 ms to save the check time. A purchaser is created only when none
     * exists, so a second call while a connection is pending does not connect again. The loading
     * popup is posted for 500 ms, and onPurchaseConnected dismisses it.
     */
    private void doPurchaseEx(final int iaptype) {
        sendDelayEvent(MSG_GIVEN_TIME, 100);
        if(mPurchaser == null) {
            mPurchaser = new TSPurchaser(this, new TSPurchaser.Callback() {
                @Override
                public void onPurchaseDone(int errcode, String sign) {
                    // errcode 0 records the SKU at index iaptype together with the returned
                    // signature, and any other code skips recording. Both paths clear the
                    // purchaser and finish.
                    if(errcode==0) {
	                    TSPurchaseManager pm = TSPurchaseManager.getInstance(TSInterstialAdActivity.this);
                        pm.setPurchased(TSPurchaseManager.mSKUID[iaptype], sign);
                    }
                    mPurchaser = null;
                    sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
                }
                @Override
                public void onPurchaseConnected() {
                    showLoadingPopup(false);
                }
            });
            mPurchaser.doConnectMarket(iaptype);
        }
        sendDelayEvent(MSG_SHOW_LOADING, 500);
        AFTER_ACTION = null;
    }
	private void giveTime() {
		TSKeyboardSettings sets = TSKeyboardSettings.getInstance(this);
		sets.saveChecktime();

	}
	/**
	 * The dialog cannot be cancelled, so back or an outside tap cannot close it; OK is the only
	 * exit, and it finishes the activity after 500 ms.
	 */
	private void showFaq(){
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setCancelable(false);
        alert.setTitle(R.string.btn_faq);
        View view = LayoutInflater.from(this).inflate(R.layout.dlg_faq, null);
        alert.setView(view);
        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
            }
        });
        AlertDialog dlg = alert.create();
        dlg.show();
    }
    /**
     * Fills two three-entry arrays, the first with getPriceString and the second with
     * getPriceMonthly, for plans 0, 1 and 2, then opens the price list.
     */
    private void doPurchase() {
        if(mbNeedPriceConfirm) {
            String[] rsPrice = new String[3];
            String[] idList = new String[3];
            TSPurchaseManager pm = TSPurchaseManager.getInstance(this);
            idList[0] = pm.getPriceString(0, null);
            rsPrice[0] = pm.getPriceMonthly(0, null);
            idList[1] = pm.getPriceString(1, null);
            rsPrice[1] = pm.getPriceMonthly(1, null);
            idList[2] = pm.getPriceString(2, null);
            rsPrice[2] = pm.getPriceMonthly(2, null);
            showPriceConfirm(idList, rsPrice);
        }
        else
        {
            String[] rsPrice = new String[3];
            String[] idList = new String[3];
            TSPurchaseManager pm = TSPurchaseManager.getInstance(this);
            idList[0] = pm.getPriceString(0, null);
            rsPrice[0] = pm.getPriceMonthly(0, null);
            idList[1] = pm.getPriceString(1, null);
            rsPrice[1] = pm.getPriceMonthly(1, null);
            idList[2] = pm.getPriceString(2, null);
            rsPrice[2] = pm.getPriceMonthly(2, null);
            showPriceConfirm(idList, rsPrice);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The purchaser sees the result first. The superclass gets it only when there is no
        // purchaser or the purchaser returns false.
        if(mPurchaser==null || !mPurchaser.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Any existing popup is dismissed, and the field is cleared in finally even if dismiss throws,
     * so at most one popup is held. A new popup is shown only when isShow is true.
     */
    private void showLoadingPopup(boolean isShow) {
        try {
            if(mLoadingPopup!=null) {
                if(mLoadingPopup.isShowing()) {
                    mLoadingPopup.dismiss();
                }
                mLoadingPopup = null;
            }
        } catch (Exception e) {
        } finally {
            mLoadingPopup = null;
        }
        if(isShow) {
            mLoadingPopup = TSLoadingPopupDlg.show(this);
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Any pause, including leaving for another activity, schedules finish after 500 ms.
        sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
    }


    @Override
    protected void onDestroy() {
        // The popup is dismissed first so it is not left attached to a window that is going away.
        showLoadingPopup(false);
        if(mInterstitialAd!=null)
            mInterstitialAd = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onDelayEvent(int what, Object arg) {
        switch(what) {
        case MSG_SHOW_LOADING:
            showLoadingPopup(true);
            break;
        case MSG_FINISH_ACTIVITY:
            finish();
            break;
        case MSG_SHOW_CONFIRM:
            doPurchase();
            break;
        case MSG_SHOW_CONFIRM_ORIGINAL:
            showOriginalConfirm();
            break;
        // Covers an ad that did not load within 10 seconds: the loading popup is replaced by the
        // purchase prompt.
        case MSG_FAIL_10SECROADING:
            showLoadingPopup(false);
            	showOriginalConfirm();
            break;
        case MSG_SHOW_FULLAD:
            showAdAdmix();
            break;
        case MSG_SHOW_FAQ:
        {
            showFaq();
            break;
        }
        case MSG_GIVEN_TIME:
            giveTime();
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back dismisses the loading popup before the default handling runs.
        if(keyCode==KeyEvent.KEYCODE_BACK){
            showLoadingPopup(false);
        }
        return super.onKeyDown(keyCode, event);
    }
}
