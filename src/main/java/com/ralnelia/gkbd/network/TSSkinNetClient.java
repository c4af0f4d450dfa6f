/*
 * Talks to the skin web service. It loads the online skin list for free or paid skins in the
 * system language, builds APK download and preview addresses, keeps a cached list version number
 * and reports applied skins. Instance state covers one list request at a time, which
 * loadOnlineSkinList cancels and replaces. The version check and the apply report use static
 * clients and cached values that all instances share, guarded by the class lock. Replies arrive on
 * TSHttpClient worker threads, and the list is sorted with OnlineSkinComparator before it is
 * handed back.
 */
package com.ralnelia.gkbd.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ralnelia.gkbd.TSDebugModeManager;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.skinpack.TSOnLineSkinInfo;
import com.ralnelia.gkbd.skinpack.TSSkinPackManager;
import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.TSDateUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class TSSkinNetClient {
    public interface Callback {
        void onSkinDataReceived(ArrayList<TSOnLineSkinInfo> skinInfoList, boolean bIsFree, String szSkinLanguage);
    }

    protected static final String HTTP_SERVICE_HOME = "https://m.vendor.example/appmng/keyboard";
    protected static final String HTTP_SERVICE_URL = "https://m.vendor.example/appmng/keyboard/skin_api.php";
    protected static final String HTTP_DOWNLOAD_URL = "https://m.vendor.example/appmng/keyboard/skin_download_apk.php";

    /**
     * Any exception from the debug mode manager falls back to an empty string, so URLs that append
     * the key can still be built.
     */
    public static String getDebugKey(Context context) {
        try {
            return TSDebugModeManager.getInstance(context).getSkinDebugKey();
        } catch (Exception e) {
        }
        return "";
    }

    public static String getOnlineDebugKey(String szSkinID) {
        return null;
    }

    protected Context mContext;
    protected TSSkinNetClient.Callback mCallback;
    /**
     * The current list request, or null when idle. It is set under this object's lock and cleared
     * by stopNetwork, or by its own reply if it is still current.
     */
    protected TSHttpClient mSkinListClient = null;
    protected boolean mbIsFree;
    protected String mLanguage;
    /**
     * Static, so at most one version check and one apply report are referenced across all
     * instances, and a new call cancels the previous one.
     */
    static protected TSHttpClient mSkinVersionClient;
    static protected TSHttpClient mSkinApplyClient;
    /**
     * 4 × 60 × 60 × 1000 = 14,400,000 ms, the time a fetched list version counts as valid before
     * updateSkinVersionString asks again.
     */
    private static final long SKIN_LIST_VERSION_EXPRE_DURATION = 4 * 60 * 60 * 1000L; // 4 시간
    /**
     * Zero means no valid version has been fetched yet, and only a positive parsed reply replaces
     * it.
     */
    private static long mSkinListVersion = 0; // 스킨정보의 버젼.
    protected static long mLastSkinListVersionCheckTime = 0; // 마지막으로 스킨버젼을 체크한 시간.(4시간에 한번씩 체크한다.)
    /**
     * Created lazily by the first loadOnlineSkinList and reused to sort every later reply.
     */
    private OnlineSkinComparator mOnlineSkinComparator = null;

    public TSSkinNetClient(Context context) {
        mContext = context;
    }

    /**
     * The paid query is the inverse of bIsFree: for example, bIsFree true sends paid=false.
     */
    public synchronized void loadOnlineSkinList(boolean bIsFree, TSSkinNetClient.Callback callback) {
        stopNetwork();
        mbIsFree = bIsFree;
        mCallback = callback;
        String szDebug = getDebugKey(mContext);
        String szPaidField = (mbIsFree ? "false" : "true");
        mLanguage = TSLanguageSet.getSystemLanguageCode();
        StringBuffer sbURL = new StringBuffer(HTTP_SERVICE_URL);
        sbURL.append("?op=list&market=google&paid=");
        sbURL.append(szPaidField);
        sbURL.append("&lang=");
        sbURL.append(mLanguage);
        sbURL.append("&debug=");
        sbURL.append(szDebug);
        Log.d("TSSkinNetClient", "==130 sbURL=" + sbURL.toString());

        if (mOnlineSkinComparator == null) {
            mOnlineSkinComparator = new OnlineSkinComparator();
        }
        // Captured so that the reply reports the callback, free flag and language this call used,
        // even if a later call has changed the fields.
        final TSSkinNetClient.Callback cbRequest = mCallback;
        final boolean bRequestFree = mbIsFree;
        final String szRequestLanguage = mLanguage;
        mSkinListClient = new TSHttpClient(sbURL.toString());
        mSkinListClient.connect(new TSHttpClient.Callback() {
            @Override
            public void onTSHttpConnected(TSHttpClient client) {
            }

            @Override
            public void onTSHttpDataReceived(TSHttpClient client, int nDataCount) {
            }

            @Override
            public void onTSHttpDisconnected(TSHttpClient client, int nStatusCode) {
                if (cbRequest != null) {
                    ArrayList<TSOnLineSkinInfo> skinInfoList = null;
                    if (nStatusCode == HttpStatus.SC_OK) {
                        String szJSON = client.getResultString();
                        Log.d("TSSkinNetClient", "+++152 szJSON=" + szJSON);
                        // When no manager is returned, entries are kept without the
                        // installed-version check.
                        TSSkinPackManager skinPackMgr = TSSkinPackManager.getInstance(null);
                        try {
                            JSONObject dataObject = new JSONObject(szJSON);
                            int nSkinCount = JSONReader.getJsonIntValue(dataObject, "count", 0);
                            if (nSkinCount > 0) {
                                JSONArray skins = dataObject.getJSONArray("skins");
                                int nSize = skins.length();
                                for (int i = 0; i < nSize; i++) {
                                    try {
                                        JSONObject skinObj = skins.getJSONObject(i);
                                        // skinid, ver, name and package are required. isnew, price
                                        // and score default to "0", and dnurl defaults to null.
                                        String szSkinID = JSONReader.getJsonStringValue(skinObj, "skinid", null);
                                        String szVersion = JSONReader.getJsonStringValue(skinObj, "ver", null);
                                        String szName = JSONReader.getJsonStringValue(skinObj, "name", null);
                                        String szPackageName = JSONReader.getJsonStringValue(skinObj, "package", null);
                                        String szNew = JSONReader.getJsonStringValue(skinObj, "isnew", "0");
                                        String szPrice = JSONReader.getJsonStringValue(skinObj, "price", "0");
                                        String szScore = JSONReader.getJsonStringValue(skinObj, "score", "0");
                                        String szDNURL = JSONReader.getJsonStringValue(skinObj, "dnurl", null);
                                        if (szSkinID == null || szVersion == null
                                                || szName == null || szPackageName == null) {
                                            continue;
                                        }
                                        TSOnLineSkinInfo skinInfo = new TSOnLineSkinInfo();
                                        // Only the exact string 1 marks a skin as new.
                                        skinInfo.mIsNew = szNew.equals("1");
                                        skinInfo.mPrice = szPrice;
                                        skinInfo.mSkinID = szSkinID;
                                        skinInfo.mSkinName = szName;
                                        skinInfo.mVersion = szVersion;
                                        skinInfo.mPackageName = szPackageName;
                                        // The installed and update flags start false before
                                        // checkVersionForOnlineSkin receives the entry, and
                                        // OnlineSkinComparator ranks by them.
                                        skinInfo.mInstalled = false;
                                        skinInfo.mHasUpdate = false;
                                        // A non-numeric score throws NumberFormatException, which
                                        // the per-entry catch handles by skipping that skin alone.
                                        skinInfo.mScore = Integer.parseInt(szScore);
                                        skinInfo.mDownloadURL = szDNURL;
                                        if (skinPackMgr != null) {
                                            skinPackMgr.checkVersionForOnlineSkin(skinInfo);
                                        }
                                        if (skinInfoList == null) {
                                            skinInfoList = new ArrayList<>();
                                        }
                                        skinInfoList.add(skinInfo);
                                        Log.d("TSSkinNetClient", "===225 skinInfo=" + skinInfo.toString());
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Unparsable JSON, or a positive count with no skins array, gives the
                            // callback null.
                            skinInfoList = null;
                        }
                    }

                    // Sorting is skipped for null or single-entry lists, where the order cannot
                    // change.
                    if (skinInfoList != null && skinInfoList.size() > 1) {
                        Collections.sort(skinInfoList, mOnlineSkinComparator);
                    }
                    cbRequest.onSkinDataReceived(skinInfoList, bRequestFree, szRequestLanguage);
                }
                // Cleared after the callback and only if still current, so a newer request started
                // in the meantime keeps its reference.
                synchronized (TSSkinNetClient.this) {
                    if (mSkinListClient == client) {
                        mSkinListClient = null;
                    }
                }
            }
        });
    }

    public synchronized void stopNetwork() {
        if (mSkinListClient != null) {
            mSkinListClient.disconnect();
            mSkinListClient = null;
        }
    }

    /**
     * Builds the APK address from package and version and appends szDebug unchanged. Nothing is
     * fetched here.
     */
    public static String getApkDownloadURL(TSOnLineSkinInfo skinInfo, String szDebug) {
        StringBuffer sb = new StringBuffer(HTTP_DOWNLOAD_URL);
        sb.append("?type=apk");
        sb.append("&package=");
        sb.append(skinInfo.mPackageName);
        sb.append("&ver=");
        sb.append(skinInfo.mVersion);
        sb.append("&debug=");
        sb.append(szDebug);
        Log.d("TSSkinNetClient", "===80 sb=" + sb.toString());
        return sb.toString();
    }

    /**
     * Fetches and decodes the preview synchronously on the calling thread. Any failure, including
     * a body that BitmapFactory cannot decode, returns null, and the stream is closed on every
     * path.
     */
    public static Bitmap getSkinPreview(TSOnLineSkinInfo skinInfo) {
        StringBuffer sb = new StringBuffer(HTTP_DOWNLOAD_URL);
        sb.append("?type=png");
        sb.append("&package=");
        sb.append(skinInfo.mPackageName);
        sb.append("&ver=");
        sb.append(skinInfo.mVersion);
        Log.d("TSSkinNetClient", "===92 sb=" + sb.toString());
        Bitmap bitmap = null;
        InputStream in = null;
        try {
            in = new URL(sb.toString()).openConnection().getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }

        return bitmap;
    }

    /**
     * Starts a background refresh when the cache is stale and returns the cached value at once, so
     * the first call can return 0 and the refreshed value shows only on a later call.
     */
    public static long getOnlineSkinListVersion(Context context) {
        updateSkinVersionString(context);
        return mSkinListVersion;
    }

    /**
     * Blocks until the version request ends and ignores the validity window. A failed request
     * leaves the previous value, which is then returned.
     */
    public static long updateSkinVersionStringSync(Context context) {
        try {
            String szJSON = TSHttpClient.getStringFromURL(getURLForSkinListVer(context));
            setSkinListVersion(szJSON);
        } catch (Exception e) {
        }
        return mSkinListVersion;
    }

    /**
     * Only a positive parse replaces the version and stamps the check time. A null or non-numeric
     * reply, or 0, leaves both unchanged, so the next updateSkinVersionString tries again. For
     * example, a body of 57 sets the version to 57.
     */
    static private void setSkinListVersion(String szJSON) {
        long nNewVersion = 0;
        try {
            nNewVersion = Long.parseLong(szJSON);
        } catch (Exception e) {
        }
        if (nNewVersion > 0) {
            mSkinListVersion = nNewVersion;
            mLastSkinListVersionCheckTime = TSDateUtil.relativeNowMillSecFrom1970();
        }
        Log.d("TSSkinNetClient", "===338 mSkinListVersion=" + mSkinListVersion);
    }

    /**
     * Uses the same service script as the list, with op=listversion and the debug key.
     */
    static private String getURLForSkinListVer(Context context) {
        String szDebug = getDebugKey(context);
        StringBuffer sbURL = new StringBuffer(HTTP_SERVICE_URL);
        sbURL.append("?op=listversion&market=google&debug=");
        sbURL.append(szDebug);
        Log.d("TSSkinNetClient", "==350 sbURL=" + sbURL.toString());
        return sbURL.toString();
    }

    /**
     * Runs under the class lock, which the reply callback also takes, so the checking, cancelling
     * and replacing of mSkinVersionClient cannot interleave with a reply clearing it.
     */
    synchronized static public void updateSkinVersionString(Context context) {
        // 이전에 요청하여 받은 값이 있고, 아직은 유효기간이 있는 경우에는 사용한다..
        if (mSkinListVersion != 0 && mLastSkinListVersionCheckTime != 0) {
            // Example: a check 3 hours ago gives 10,800,000 ms, under the 14,400,000 ms limit, so
            // nothing is sent. After 5 hours a new request starts.
            if ((TSDateUtil.relativeNowMillSecFrom1970() - mLastSkinListVersionCheckTime) < SKIN_LIST_VERSION_EXPRE_DURATION) {
                return;
            }
        }
        // A check still in flight is cancelled, so only the newest request stays referenced.
        if (mSkinVersionClient != null) {
            mSkinVersionClient.disconnect();
            mSkinVersionClient = null;
        }

        mSkinVersionClient = new TSHttpClient(getURLForSkinListVer(context));
        mSkinVersionClient.connect(new TSHttpClient.Callback() {
            @Override
            public void onTSHttpConnected(TSHttpClient client) {
            }

            @Override
            public void onTSHttpDataReceived(TSHttpClient client, int nDataCount) {
            }

            @Override
            public void onTSHttpDisconnected(TSHttpClient client, int nStatusCode) {
                // Other statuses change nothing, so a stale cache stays stale and a later call
                // retries.
                if (nStatusCode == HttpStatus.SC_OK) {
                    try {
                        String szJSON = client.getResultString();
                        setSkinListVersion(szJSON);
                    } catch (Exception e) {
                    }
                }
                // Only the still-current client is cleared, since a newer check may already have
                // replaced it.
                synchronized (TSSkinNetClient.class) {
                    if (mSkinVersionClient == client) {
                        mSkinVersionClient = null;
                    }
                }
            }
        });
    }

    /**
     * Reports an applied skin to the service and ignores the reply. A new report cancels one still
     * in flight.
     */
    synchronized static public void notifyApplySkin(final String szSkinID) {
        if (mSkinApplyClient != null) {
            mSkinApplyClient.disconnect();
            mSkinApplyClient = null;
        }

        mSkinApplyClient = new TSHttpClient(HTTP_SERVICE_URL +
                "?op=apply&skinid=" + szSkinID + "&market=google");
        mSkinApplyClient.connect(new TSHttpClient.Callback() {
            @Override
            public void onTSHttpConnected(TSHttpClient client) {
            }

            @Override
            public void onTSHttpDataReceived(TSHttpClient client, int nDataCount) {
            }

            @Override
            public void onTSHttpDisconnected(TSHttpClient client, int nStatusCode) {
                synchronized (TSSkinNetClient.class) {
                    if (mSkinApplyClient == client) {
                        mSkinApplyClient = null;
                    }
                }
            }
        });
    }

    /**
     * Orders skins by higher calcScore first, then by higher mScore among equal calcScores.
     */
    static class OnlineSkinComparator implements Comparator<TSOnLineSkinInfo> {
        /**
         * Installed skins with an update score 20, new skins not yet installed score 15, and all
         * others score 0. An installed skin's mIsNew is ignored.
         */
        static private int calcScore(TSOnLineSkinInfo skinInfo) {
            int score = 0;
            if (skinInfo.mInstalled) {
                if (skinInfo.mHasUpdate) {
                    score = 20;
                }
            } else {
                if (skinInfo.mIsNew) {
                    score = 15;
                }
            }
            return score;
        }

        @Override
        public int compare(TSOnLineSkinInfo lhs, TSOnLineSkinInfo rhs) {
            int nLScore = calcScore(lhs);
            int nRScore = calcScore(rhs);
            // rhs minus lhs sorts in descending order: with lhs at 20 and rhs at 15 the result is
            // -5, so lhs goes first.
            int nDiff = (nRScore - nLScore);
            if (nDiff == 0) {
                // Equal ranks fall back to the server score, so scores of 3 and 8 put the 8 first.
                nDiff = (rhs.mScore - lhs.mScore);
            }
            return nDiff;
        }
    }
}
