/*
 * Wraps the SDK's banner view in the mediation adapter contract. loadAd builds the view, adds it
 * hidden beneath the layout's other children, starts it and calls reload. The SDK reports each
 * outcome through onReceive, which fires a received or failed event at once. If a result had
 * already been fired, the outcome is also kept in static fields, and the next reload replays it
 * through an AdPostCommand whose completion fires it again in onCommandCompleted. closeAdapter
 * stops and destroys the view and cancels any command still outstanding.
 */
package com.admixer;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;

import com.admixer.Command.OnCommandCompletedListener;
import com.admixer.Logger.LogLevel;
import com.nbpcorp.mobilead.sdk.MobileAdListener;
import com.nbpcorp.mobilead.sdk.MobileAdView;

public class AdPostAdapter extends BaseAdAdapter implements OnCommandCompletedListener, MobileAdListener {
    AdPostCommand command;
    static final int STATE_SUCCESS = 1;
    static final int STATE_FAILED = 2;

    boolean firstLoad = true;
    MobileAdView adView;

    /**
     * Static, so shared by every instance: onReceive sets these when a result arrives after one
     * was already fired, and the next reload consumes and clears them.
     */
    static boolean resultPending;
    static int pendingTag;
    static String pendingData;

    @Override
    public String getAdapterName() {
        return "adpost";
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean loadAd(Activity context, RelativeLayout contentLayout) {
        if (this.appCode == null)
            return false;

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height sized to the banner.
        LayoutParams params = new LayoutParams(-1, -2);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        adView = new MobileAdView(context);
        adView.setChannelID(this.appCode);
        adView.setLayoutParams(params);
        adView.useAnimation(false);
        adView.setListener(this);
        adView.setTest(this.adInfo.testMode);

        // Kept hidden at the bottom of the z-order until the first reload.
        adView.setVisibility(View.GONE);
        contentLayout.addView(adView, 0);

        adView.start();

        Logger.writeLog(LogLevel.Debug, "adpost load banner");
        reload();

        return true;
    }

    @Override
    public View getView() {
        return adView;
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public boolean supportMultiInstance() {
        return false;
    }

    @Override
    public boolean checkEventFire() {
        if (adView == null)
            return super.checkEventFire();

        // Maps the view's availability to a received event, or to a failure with code 900 when no
        // ad is available.
        boolean res = adView.isAdAvailable();
        if (res)
            fireOnAdReceived();
        else
            fireOnAdReceiveAdFailed(900, "AdPost Unknown Error");

        return res;
    }

    @Override
    public void closeAdapter() {
        super.closeAdapter();

        if (adView != null) {
            adView.stop();
            adView.setListener(null);
            adView.destroy();
            adView = null;

            Logger.writeLog(LogLevel.Debug, "adpost close banner");
        }

        if (this.command != null) {
            this.command.cancel();
            this.command = null;
        }
    }

    @Override
    public boolean loadInterstitialAd(Activity context, RelativeLayout contentLayout) {
        return false;
    }

    @Override
    public boolean canLoadOnly(boolean isInterstitial) {
        return false;
    }

    @Override
    public void reload() {
        super.reload();
        // Pending replay takes priority over checking the view, and returns before the
        // availability path below can report a second result.
        if (resultPending) {
            // replay the result that arrived while an earlier result was already fired
            resultPending =false;
            Logger.writeLog(LogLevel.Debug, "AdPost - Recent result applied");
            this.command = new AdPostCommand(10);
            this.command.setOnCommandResult(this);
            this.command.tag = pendingTag ;
            this.command.data = pendingData;
            this.command.execute();
            if (firstLoad)
                adView.setVisibility(View.VISIBLE);
            firstLoad = false;
            return;
        }

        // No ad yet, so nothing is fired here; the outcome arrives later through onReceive. Only
        // the first load shows the view and restarts it.
        if (adView.isAdAvailable() == false) {
            if (firstLoad) {
                adView.setVisibility(View.VISIBLE);
                adView.start();
            }
            firstLoad = false;
            return;
        }

        Logger.writeLog(LogLevel.Debug, "AdPost - isAdAvailable");
        // An ad is already available, so success is reported through a command with tag 0, which
        // onCommandCompleted turns into fireOnAdReceived.
        this.command = new AdPostCommand(10);
        this.command.setOnCommandResult(this);
        this.command.tag = 0;
        this.command.data = "";
        this.command.execute();

        if (firstLoad)
            adView.setVisibility(View.VISIBLE);
        firstLoad = false;
    }

    @Override
    public void onCommandCompleted(Command command) {
        int tag = command.getTag();
        // Tag 0 means success; any other tag is an error code, and the data carries its hint
        // string.
        if (tag == 0) {
            fireOnAdReceived();
        } else {
            fireOnAdReceiveAdFailed(tag, (String) command.getData());
        }
    }

    @Override
    public void onReceive(int errorCode) {
        String hint = null;
        // Read before the fire calls below, so the check at the end reflects whether a result had
        // been fired before this callback.
        boolean resultFired = isResultFired;
        // Codes 0 and 104 both count as received, so 104 never reaches the switch below.
        if (errorCode == 0 || errorCode == 104)
        {
            Logger.writeLog(LogLevel.Debug, "AdPost - ad received : " + errorCode );

            fireOnAdReceived();
        } else {
            switch (errorCode) {
                case 101:
                    hint = "ERROR_INTERNAL";
                    break;
                case 102:
                    hint = "ERROR_INVALID_REQUEST";
                    break;
                case 106:
                    hint = "ERROR_INVALID_CHANNEL";
                    break;
                case 3:
                    hint = "ERROR_NETWORK";
                    break;
                case 4:
                    hint = "ERROR_INVALID_REGION";
                    break;
                case 103:
                    hint = "ERROR_NO_ADS";
                    break;
                case 5:
                    hint = "ERROR_INVALID_STATE";
                    break;
                case 104:
                    hint = "ERROR_WAIT_FOR_APPROVAL";
                    break;
                case 105:
                    hint = "ERROR_INVALID_MEDIA";
                    break;
                default:
                    hint = "ERROR_UNKNOWN";
                    break;
            }

            Logger.writeLog(LogLevel.Debug, "AdPost - ad receive failed : " + errorCode + "(" + hint + ")");
            fireOnAdReceiveAdFailed(errorCode, hint);
        }

        if ( resultFired ) {
            resultPending = true;
            // 104 is stored as tag 0 so the replay reports success. For example, 103 stores tag
            // 103 with data "ERROR_NO_ADS", while 0 stores tag 0 with null data.
            pendingTag = (errorCode == 104) ? 0 : errorCode;
            pendingData = hint;
        }
    }

}
