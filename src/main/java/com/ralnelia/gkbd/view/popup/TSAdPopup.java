/*
 * Shows a full-width banner popup just above the keyboard's input view and slides its content in
 * from the left. The constructor inflates a layout looked up by name and starts a background
 * lookup of the advertising ID, whose result is kept in a static field. showAd works out the popup
 * size and the start position into the shared mTmpPos array. startFlip uses those values to show
 * or move the window and starts PopupHandler, which calls doAnimation every 50 ms until the
 * content's left edge reaches 0. dismiss sets mbDismissed and clears pending handler messages, so
 * a later startFlip closes the popup instead of showing it until showAd runs again.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.view.inputview.TSInputView;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.io.IOException;

public class TSAdPopup extends PopupWindow {
    protected static final String TAG = "TSADPOPUP";
    final static int MIN_ANI_SIZE = 30;

    private static final int FLURRY = 1;

    private static int AD_AGENCY = FLURRY;
    private static int mLuxFirst = 0;
    private static final boolean ALWYAS_LUX_FIRST = false;

    private Context mContext;
    private ViewGroup mAdContainer;
    private Button mCloseBtn;
    private View mContentView;

    private TSInputView mInputView;
    /**
     * Static, so one array is shared by every instance: index 0 is the content view's current left
     * offset during the slide, and index 1 is the window y used to place the popup above the input
     * view.
     */
    private static int[] mTmpPos;
    /**
     * Popup height and width set by showAd: the toolbar height (or a fallback) and the full screen
     * width.
     */
    private int mNeedH;
    private int mNeedW;

    private PopupHandler mHandler;

    private FrameLayout mTsAdView;

    /**
     * Set by dismiss and cleared by showAd; startFlip checks it so a flip that runs after
     * dismissal closes the popup instead of showing it.
     */
    private boolean mbDismissed;
    
    /**
     * Set by the background task only when the lookup returns a non-null ID, so a failed lookup
     * keeps the previous value, which starts as null.
     */
    public static String mADID;

    public static String getmADID() {
        return mADID;
    }

    public static void setmADID(String mADID) {
        TSAdPopup.mADID = mADID;
    }
    /**
     * Runs getDeviceAdId off the main thread because getAdvertisingIdInfo must not be called
     * there; onPostExecute runs on the UI thread and stores only a non-null result.
     */
    AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
        @Override
        protected String doInBackground(Void... params) {
            try {
                return getDeviceAdId(mContext);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i(TAG, "Access token retrieved:" + result);
            if (result != null) {
                setmADID(result);
            }
        }

    };

    public TSAdPopup(TSInputView inputView) {

        super(inputView.getContext());
        mContext = inputView.getContext();
        // Each instance owns its own task object, and an AsyncTask can execute only once, so the
        // lookup runs once per popup.
        task.execute();
        mHandler = new PopupHandler(this);
        // A fully transparent color, so only the inflated content is visible.
        setBackgroundDrawable(new ColorDrawable(0));

        // Allocated once for the class; later instances reuse the same array.
        if (mTmpPos == null) {
            mTmpPos = new int[2];
        }

        mInputView = inputView;
        Context con = inputView.getContext();
        // The layout is found by name at run time; if no layout named popup_ad_content exists,
        // getIdentifier returns 0 and inflation throws out of the constructor.
        int layoutRsourceId = con.getResources().getIdentifier("popup_ad_content", "layout", con.getPackageName());
        LayoutInflater inflater = (LayoutInflater) con.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContentView = inflater.inflate(layoutRsourceId, null);
        setContentView(mContentView);
        // Binds the close button and the ad container; showAd calls this again, but it returns
        // early once mAdContainer is set.
        findAllViews();
    }

    void prepareAdAgents() {
    }
    
    /**
     * Returns the advertising ID, or null when Play services is missing or needs repair, or when
     * the call throws IOException or IllegalStateException. Other exceptions propagate, which is
     * why the task also catches Exception.
     */
    public static String getDeviceAdId(Context context) {
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        if (adInfo != null) {
            return adInfo.getId();
        }
        return null;
    }

    @Override
    public void dismiss() {

        // Pending messages are cleared before the isShowing check, so they are removed even when
        // the window is already hidden.
        mbDismissed = true;
        if(mHandler != null) {
            mHandler.stopFlip();
            mHandler.stopAdRequest();
        }

        if (isShowing() == false)
            return;

        super.dismiss();
    }

    public void showAd() {
        mbDismissed = false;

        try {

            Rect rect = DeviceInfo.getInstance(mContext).getScreenRect();
            
            mNeedW = rect.width();
            TSGlobalIME gkbd = TSGlobalIME.getIme();
            if (gkbd != null) {
                // Falls back to 60/800 of the longer screen side when no IME instance exists; for
                // example, a long side of 1920 px gives 1920*60/800 = 144 px.
                mNeedH = gkbd.getViewSizeInfo().toolbarViewSize.y;
            } else {
                mNeedH = (int)(Math.max(rect.width(),rect.height())*60.0f/800f);
            }
            mTmpPos[0] = 0;
            mTmpPos[1] = 0;

            // The window top sits one popup height above the input view: for an input view at
            // window y 1200 and a height of 144, y = 1200 - 144 = 1056 after winPos is added
            // below.
            mTmpPos[1] = 0 - mNeedH;

            // The content starts one full width to the left, off screen, so doAnimation can slide
            // it to 0.
            mTmpPos[0] = 0 - mNeedW;

            int[] winPos = TSGraphicsUtil.getPositionInWindow(mInputView);
            mTmpPos[1] += winPos[1];
            findAllViews();

            // Ad views are prepared and requested only when the layout has a view tagged
            // ad_container.
            if (mAdContainer != null) {
                prepareAdViews();
                requestTSAD();

            }

        } catch (Exception e) {

            e.printStackTrace();
            // Any exception while sizing or requesting closes the popup.
            dismiss();

        }
    }

    public void showAd_Flurry() {
        //Flurry 쓰지 않음.
    }

    private void startFlip() {
        try {

            if (mbDismissed == false) {

                // Puts the content at its off-screen start before the window appears, so the first
                // frame does not show it at 0. A window that is already showing is moved with
                // update; otherwise it is sized and shown at x 0, relative to the window because
                // of LEFT|TOP gravity.
                moveContentView(mTmpPos[0]);
                if (isShowing()) {
                    update(0, mTmpPos[1], mNeedW, mNeedH);
                } else {
                    setWidth(mNeedW);
                    setHeight(mNeedH);
                    showAtLocation(mInputView, Gravity.LEFT | Gravity.TOP, 0, mTmpPos[1]);
                }

                if (mHandler != null) {
                    mHandler.startFlip();
                }
            } else {
                dismiss();
            }

        } catch (Exception e) {

            e.printStackTrace();
            dismiss();

        }
    }

    /**
     * Eases the content's left offset toward 0 by a quarter of the remaining distance each step
     * and returns false once it is at 0, which stops the handler. With a width of 1080 the offset
     * goes -1080, -810, -608, -456 and so on, and snaps to 0 once it is above -30.
     */
    private boolean doAnimation() {
        final int x = mTmpPos[0];
        if (x == 0) {

            moveContentView(x);

            return false;
        }

        mTmpPos[0] += (int) (-x / 4f);

        // The cast truncates toward zero, so without this snap an offset between -3 and -1 would
        // get a step of 0 and the animation would never end.
        if (mTmpPos[0] > -30) {
            mTmpPos[0] = 0;
        }

        moveContentView(mTmpPos[0]);

        return true;
    }

    private void moveContentView(final int newX) {
        if (mContentView == null) {
            return;
        }
        try {
            // Shifts the view by setting its left edge directly, without a layout pass; any
            // exception is ignored.
            mContentView.setLeft(newX);
        } catch (Exception e) {
        }
    }

    private void findAllViews() {
        if (mAdContainer != null) {
            return;
        }
        // Views are found by tag rather than id. The close button dismisses and asks the purchase
        // manager for its purchase prompt; tapping the ad container dismisses and starts the
        // purchase flow.
        mCloseBtn = (Button)mContentView.findViewWithTag("btn_ad_close");
        mAdContainer = (ViewGroup)mContentView.findViewWithTag("ad_container");

        if (mCloseBtn != null) {
            mCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    TSPurchaseManager purMgr = TSPurchaseManager.getInstance(v.getContext());
                    if(purMgr!=null){
                        purMgr.showNeedPurchsePopup(null);
                    }
                }
            });
        }
        if (mAdContainer != null) {
            mAdContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    TSPurchaseManager purMgr = TSPurchaseManager.getInstance(v.getContext());
                    if(purMgr!=null){
                        purMgr.goPurchase();
                    }
                }
            });
        }
        // Applies the current slide offset so the newly bound content keeps its position.
        moveContentView(mTmpPos[0]);
    }

    private void prepareAdViews() {
    }

    private void requestTSAD() {

    }

    private void requestLuxAd() {
    }

    private void requestAppLiftAd() {
    }

    /**
     * Uses the Looper of the thread that creates the popup. MSG_ANI_RUN drives the slide;
     * MSG_AD_REQ is only queued and removed here, and handleMessage takes no action for it.
     */
    static class PopupHandler extends Handler {
        final static int MSG_ANI_RUN = 0;
        final static int MSG_AD_REQ = 1;
        final static long AD_REQ_DELAY = 10 * 1000;

        TSAdPopup mPopup;

        public PopupHandler(TSAdPopup popup) {
            mPopup = popup;
        }

        public void stopFlip() {
            this.removeMessages(MSG_ANI_RUN);
        }

        public void stopAdRequest() {
            this.removeMessages(MSG_AD_REQ);
        }

        public void startAdRequest() {
            this.sendEmptyMessageDelayed(MSG_AD_REQ, AD_REQ_DELAY);
        }

        public void startFlip() {
            this.sendEmptyMessage(MSG_ANI_RUN);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_ANI_RUN) {
                // Reschedules itself every 50 ms while doAnimation reports more movement; stopFlip
                // removes the pending message.
                if (mPopup.doAnimation()) {
                    this.sendEmptyMessageDelayed(MSG_ANI_RUN, 50);
                }
            }
            super.handleMessage(msg);
        }

    }

}
