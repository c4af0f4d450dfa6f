/*
 * Holds the store metadata of one downloadable skin and loads its preview image on demand.
 * getPreview starts at most one AsyncTask at a time, and its result goes through setPreviewImage,
 * which wraps the bitmap in a drawable and notifies the last registered callback. cancelLoadImage
 * and releasMemory detach that callback, and releasMemory also drops the image so it is fetched
 * again later. goInstall and goUninstall hand the skin to other activities through view and delete
 * intents.
 */
package com.ralnelia.gkbd.skinpack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.ralnelia.gkbd.TSConst;
import com.ralnelia.gkbd.network.TSSkinNetClient;

public class TSOnLineSkinInfo {
    public String mSkinID;
    public String mPackageName;
    public String mSkinName;
    public String mPrice;
    public int mScore;
    public String mVersion;
    public boolean mHasUpdate;
    private Bitmap mImageBitmap;
    private Drawable mImageDrawable;
    public boolean mInstalled;
    public boolean mIsNew;
    public String mDownloadURL;

    public interface TSOnLineSkinInfoCallback {
        public void onTSOnLinePreviewReceived(TSOnLineSkinInfo info);
    }

    BackgroundTask mLoadImageTask;
    /**
     * Only the most recent caller of getPreview is notified; an earlier callback is overwritten.
     */
    TSOnLineSkinInfoCallback mCallbcak;

    public TSOnLineSkinInfo() {
        mScore = 0;
    }

    /**
     * Static, so it holds no implicit outer reference; the skin info it fills is passed in
     * explicitly.
     */
    private static class BackgroundTask extends AsyncTask<Void, Void, Bitmap> {
        TSOnLineSkinInfo mSkinInfo;

        public BackgroundTask(TSOnLineSkinInfo info) {
            mSkinInfo = info;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            try {
                // This runs on the worker thread; setPreviewImage and the callback run in
                // onPostExecute on the UI thread. On a null result or an exception, mLoadImageTask
                // stays set and getPreview never starts another load for this object.
                Bitmap result = TSSkinNetClient.getSkinPreview(mSkinInfo);
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            if(result != null) {
                mSkinInfo.setPreviewImage(result);
            }
        }
    }

    /**
     * The previous bitmap is recycled before the new one replaces it, so any view still drawing
     * the old drawable must have dropped it by then. Clearing mLoadImageTask after the callback
     * lets a later getPreview start a fresh load.
     */
    private void setPreviewImage(Bitmap b) {
        if(mImageBitmap != null) {
            mImageBitmap.recycle();
            mImageDrawable = null;
        }

        mImageBitmap = b;
        if(mImageBitmap != null) {
            mImageDrawable = new BitmapDrawable(mImageBitmap);
        }

        if(mCallbcak != null) {
            mCallbcak.onTSOnLinePreviewReceived(this);
        }

        mLoadImageTask = null;
    }

    /**
     * The running load is not stopped; its result is still stored, and only the notification is
     * lost.
     */
    public void cancelLoadImage() {
        mCallbcak = null;
    }

    /**
     * Returns the cached drawable at once, or null while it is loading. In the null case the
     * callback is kept and a task starts only when none is pending, so repeated calls during a
     * load share one request.
     */
    public Drawable getPreview(TSOnLineSkinInfoCallback c) {

        if(mImageDrawable == null) {
            mCallbcak = c;

            if(mLoadImageTask == null) {
                mLoadImageTask = new BackgroundTask(this);
                mLoadImageTask.execute(null, null, null);
            }
        }
        return mImageDrawable;
    }

    /**
     * After this, the next getPreview starts a new load if none is pending.
     */
    public void releasMemory() {
        mCallbcak = null;
        if(mImageBitmap != null) {
            mImageBitmap.recycle();
            mImageBitmap = null;
        }
        mImageDrawable = null;
    }

    public static void goUninstall(Context c, String strPkg) {
        Uri packageURI = Uri.fromParts("package", strPkg, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        // FLAG_ACTIVITY_NEW_TASK lets this start work from a non-Activity context such as a
        // service.
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(uninstallIntent);
    }

    public void goUninstall(Context c) {
        goUninstall(c, mPackageName);
    }

    public void goInstall(Context c) {

        // URL choice: a non-empty debug key wins and asks the net client for an APK URL. Failing
        // that, a non-empty mDownloadURL is used, and otherwise the detail URL that TSConst builds
        // from mPackageName.
        String szDonwloadURL = null;
        String szDebugKey = TSSkinNetClient.getDebugKey(c);
        if(szDebugKey != null && szDebugKey.length() > 0) {
            szDonwloadURL = TSSkinNetClient.getApkDownloadURL(this, szDebugKey);
        } else if(mDownloadURL != null && mDownloadURL.length() > 0) {
            szDonwloadURL = mDownloadURL;
        } else {
            szDonwloadURL = TSConst.getGoogleDetailURL(mPackageName);
        }
        Log.d(TSOnLineSkinInfo.class.getSimpleName(), "===147 szDonwloadURL=" + szDonwloadURL);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri url = Uri.parse(szDonwloadURL);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(url);
        c.startActivity(intent);
    }
}
