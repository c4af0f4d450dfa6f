/*
 * Fetches the list of downloadable language packs from the keyboard web service and opens a
 * download or store page for a chosen pack. loadOnlineData cancels any running request, builds the
 * list URL and starts a TSHttpClient. That client's end callback runs on its worker thread, parses
 * the JSON reply into TSOnlineLanguagePackInfo entries and hands them to the stored Callback.
 * mLangPackListClient, guarded by this object's lock, marks the single request whose reply may
 * still be delivered.
 */
package com.ralnelia.gkbd.network;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.ralnelia.gkbd.TSConst;
import com.ralnelia.gkbd.languagepack.TSOnlineLanguagePackInfo;
import com.ralnelia.gkbd.util.JSONReader;

import java.util.ArrayList;

import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONObject;

public class TSLanguagePackNetClient {
    public interface Callback {
        void onOnlineLanguagePackReceived(ArrayList<TSOnlineLanguagePackInfo> languagePackList);
    }

    protected static final String HTTP_SERVICE_HOME = "https://m.vendor.example/appmng/keyboard";
    protected static final String HTTP_SERVICE_URL = "https://m.vendor.example/appmng/keyboard/dic_api.php";
    protected static final String HTTP_DOWNLOAD_URL = "https://m.vendor.example/appmng/keyboard/dic_download_apk.php";

    protected Context mContext;
    protected Callback mCallback;
    /**
     * Null when no request is current. It is replaced by each loadOnlineData and cleared by
     * stopNetwork or when its own reply arrives.
     */
    protected TSHttpClient mLangPackListClient = null;

    public TSLanguagePackNetClient(Context context) {
        mContext = context;
    }

    /**
     * The earlier request is cancelled first, so only the latest call's callback can receive a
     * list. bTestServer only switches the debug query value between true and false.
     */
    public synchronized void loadOnlineData(boolean bTestServer, Callback callback) {
        stopNetwork();
        mCallback = callback;
        String szDebug = (bTestServer ? "true" : "false");
        StringBuffer sbURL = new StringBuffer(HTTP_SERVICE_URL);
        sbURL.append("?op=list&market=google&debug=");
        sbURL.append(szDebug);

        mLangPackListClient = new TSHttpClient(sbURL.toString());
        mLangPackListClient.connect(new TSHttpClient.Callback() {
            @Override
            public void onTSHttpConnected(TSHttpClient client) {
            }

            @Override
            public void onTSHttpDataReceived(TSHttpClient client, int nDataCount) {
            }

            @Override
            public void onTSHttpDisconnected(TSHttpClient client, int nStatusCode) {
                // The identity check and the read of mCallback happen under the lock, but the
                // callback runs outside it, so slow parsing does not hold up loadOnlineData or
                // stopNetwork on other threads.
                Callback callback;
                synchronized (TSLanguagePackNetClient.this) {
                    // A client that was replaced or stopped no longer matches, so its reply is
                    // ignored without any callback.
                    if (client != mLangPackListClient) {
                        return;
                    }
                    mLangPackListClient = null;
                    callback = mCallback;
                }
                if (callback != null) {
                    // Stays null unless at least one valid entry is parsed, so the callback gets
                    // null, never an empty list, for a non-200 status, bad JSON, a count of 0 or
                    // all entries skipped.
                    ArrayList<TSOnlineLanguagePackInfo> langPackList = null;
                    if (nStatusCode == HttpStatus.SC_OK) {
                        String szJSON = client.getResultString();
                        try {
                            JSONObject dataObject = new JSONObject(szJSON);
                            int nLangPackCount = JSONReader.getJsonIntValue(dataObject, "count", 0);
                            // count only decides whether parsing happens, and the loop walks the
                            // real length of langpacks. For example, a count of 1 with three array
                            // items yields up to three entries.
                            if (nLangPackCount > 0) {
                                JSONArray langPacks = dataObject.getJSONArray("langpacks");
                                int nSize = langPacks.length();
                                for (int i = 0; i < nSize; i++) {
                                    try {
                                        JSONObject langObj = langPacks.getJSONObject(i);
                                        String szLanguageCode = JSONReader.getJsonStringValue(langObj, "langcode", null);
                                        String szVersion = JSONReader.getJsonStringValue(langObj, "ver", null);
                                        String szPackageName = JSONReader.getJsonStringValue(langObj, "package", null);
                                        String szDNURL = JSONReader.getJsonStringValue(langObj, "dnurl", null);
                                        // Entries without langcode, ver or package are skipped.
                                        // dnurl may be null, and goDownloadLangPack then falls
                                        // back to another address.
                                        if (szLanguageCode == null || szVersion == null
                                                || szPackageName == null) {
                                            continue;
                                        }
                                        TSOnlineLanguagePackInfo langPackInfo = new TSOnlineLanguagePackInfo();
                                        langPackInfo.mLanguageCode = szLanguageCode;
                                        langPackInfo.mVersion = szVersion;
                                        langPackInfo.mPackage = szPackageName;
                                        langPackInfo.mDownloadURL = szDNURL;
                                        if (langPackList == null) {
                                            langPackList = new ArrayList<>();
                                        }
                                        langPackList.add(langPackInfo);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        } catch (Exception e) {
                            langPackList = null;
                        }
                    }
                    callback.onOnlineLanguagePackReceived(langPackList);
                }
            }
        });
    }

    public synchronized void stopNetwork() {
        if (mLangPackListClient != null) {
            mLangPackListClient.disconnect();
            mLangPackListClient = null;
        }
    }

    /**
     * With bApkDownload, the URL is the service's download script with the version and package.
     * Otherwise it is dnurl when that is non-empty, or else the address TSConst.getGoogleDetailURL
     * returns for the package. The URL is handed to the system as a view intent.
     */
    public static void goDownloadLangPack(Context context, TSOnlineLanguagePackInfo info, boolean bApkDownload) {
        if (info == null) {
            return;
        }
        StringBuffer sbURL = new StringBuffer();
        if (bApkDownload) {
            sbURL.append(HTTP_DOWNLOAD_URL);
            sbURL.append("?ver=");
            sbURL.append(info.mVersion);
            sbURL.append("&type=apk&package=");
            sbURL.append(info.mPackage);
        } else {
            if (info.mDownloadURL != null && info.mDownloadURL.length() > 0) {
                sbURL.append(info.mDownloadURL);
            } else {
                sbURL.append(TSConst.getGoogleDetailURL(info.mPackage));
            }
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri uri = Uri.parse(sbURL.toString());
        // Needed because context need not be an Activity, and startActivity from a non-Activity
        // context requires a new task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        context.startActivity(intent);
    }
}
