/*
 * Tracks the installed app version, the latest version reported by a server and a shortened share
 * link, through one shared instance. Creating the instance starts a short-link fetch and a forced
 * version check. checkLatestVersion hands the request to a new TSVersionNetClient, and its result
 * returns through the static onVersionUpated. That method stores the version, stamps the time,
 * runs the registered callbacks and posts an update notice when the installed version is older.
 * The fields networkRunning, mHasValidLatestVersion and mLastConnectTime link these calls, so a
 * fetched version is reused while it is fresh.
 */
package com.ralnelia.gkbd.network;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import com.ralnelia.gkbd.TSConst;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.util.TSDateUtil;
import com.ralnelia.globalkeyboard.R;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

public class TSVersionController {
	/**
	 * Cache lifetime for a fetched version: 1000*60*60*4 = 14,400,000, four hours in milliseconds,
	 * checked against the age of mLastConnectTime.
	 */
	private static final long s_VersionValidTime = 1000 * 60 * 60 * 4;
	protected static TSVersionController s_singletone;

	protected Context mContext;

	private NotificationManager mNotiManager;
	private Notification mNotification;
	private static final int NOTI_ID = 19975;

	/**
	 * Null until the first result arrives, and isLatestVersion reports true while it is null.
	 */
	protected String mLATESTVERSION = null;
	protected String mCURVERSION = null;
	protected int mCURVERSIONInt = -1;
	protected long mLastConnectTime = 0;
	protected boolean mHasValidLatestVersion = false;
	/**
	 * Set when a request starts and cleared in notifyVersionUpdated; it only blocks checks that
	 * pass no callback.
	 */
	protected boolean networkRunning = false;
	ArrayList<Callback> mCallbakcs;

	protected TSVersionController(Context context) {
		mContext = context;
		mCallbakcs = new ArrayList<Callback>();
		getShareURL();
		checkLatestVersion(null, true);
	}

	public static TSVersionController getInstance(Context context) {
		if (s_singletone == null) {
			s_singletone = new TSVersionController(context);
		} else {
			s_singletone.getShareURL();
		}
		return s_singletone;
	}

	public synchronized void getShareURL() {
		// mURLForShare is static, so once any fetch stores a link, later calls do nothing.
		if (mURLForShare == null && mbShareURLConRunning == false) {
			String targetURL = new StringBuffer("http://m.appvendor.example/appmng/download.php?os=android&pkg=")
					.append(mContext.getPackageName()).toString();
			try {
				StringBuffer sb = new StringBuffer("http://m.appvendor.example/appmng/api.php?op=short&url=");
				sb.append(URLEncoder.encode(targetURL, "UTF-8"));
				TSHttpClient http = new TSHttpClient(sb.toString());
				// Set before connect so that calls made while the request is outstanding are
				// skipped; it is cleared in the disconnected callback whatever the outcome, or in
				// the catch below.
				mbShareURLConRunning = true;
				http.connect(new TSHttpClient.Callback() {
					@Override
					public void onTSHttpDataReceived(TSHttpClient client, int total) {
					}

					@Override
					public void onTSHttpDisconnected(TSHttpClient client, int resultCode) {
						if (resultCode == 200) {
							String resultS = client.getResultString();
							try {
								JSONObject o = new JSONObject(resultS);
								JSONObject oo = o.getJSONObject("app");

								String result = oo.getString("result");
								if (result.compareToIgnoreCase("SUCCESS") == 0) {
									mURLForShare = URLDecoder.decode(oo.getString("url"), "UTF-8");
								}
							} catch (Exception e) {
							}
						}

						mbShareURLConRunning = false;
					}

					@Override
					public void onTSHttpConnected(TSHttpClient client) {
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				mbShareURLConRunning = false;
			}
		} else {
			return;
		}
	}

	synchronized public void checkLatestVersion(Callback cb, boolean forceCheck) {
		// Example: with forceCheck false and a cached version fetched five hours ago, the age is
		// at least four hours, so a check is forced; if it was fetched three hours ago, the method
		// returns below and keeps the cache.
		if (mLATESTVERSION == null
				|| mLATESTVERSION.length() < 1
				|| (forceCheck == false && TSDateUtil.absoluteNowMillSecFrom1970() - mLastConnectTime >= s_VersionValidTime)) {
			forceCheck = true;
		}

		if (forceCheck == false) {
			return;
		} else {
			mHasValidLatestVersion = false;
		}

		// Callbacks are never removed, so each one is called again for every later result; the
		// same object is added only once.
		if (cb != null && mCallbakcs.contains(cb) == false)
			mCallbakcs.add(cb);
		// A call that passes a callback starts a new fetch even while one is already running.
		if (cb == null && networkRunning) // callback is optional.
			return;

		networkRunning = true;

		TSVersionNetClient verClient = new TSVersionNetClient(mContext);
		verClient.loadVersionInfo(mContext, new TSVersionNetClient.Callback() {
			@Override
			public void onLatestVersionUpdated(String version) {
				TSVersionController.onVersionUpated(mContext, version);
			}
		});
	}

	public static void onVersionUpated(Context context, String version) {
		TSVersionController versionController = TSVersionController.getInstance(context);

		if (version == null || version.length() < 1) {
			// On a failed fetch the installed version is stored as the latest, so isLatestVersion
			// returns true and no notice follows.
			version = versionController.getCurVersion(); // for any error. it
															// prevent to loop
		}

		if (version != null && version.length() > 0) { // valid version.

			if (version != null && version.length() > 0) {
				versionController.mLATESTVERSION = version;
				versionController.mHasValidLatestVersion = true;
				versionController.mLastConnectTime = TSDateUtil.absoluteNowMillSecFrom1970();
				versionController.notifyVersionUpdated(version);
				Log.e("TSS", "LATEST VER :" + version);

				if (versionController.isLatestVersion() == false) {
					if (context != null)
						versionController.showUpdateNotification();
				}
			}
		}
	}

	private void showUpdateNotification() {
		if (mNotiManager == null)
			mNotiManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

		long from = System.currentTimeMillis();

		Resources res = mContext.getResources();

		String tickString = res.getString(R.string.app_name);

		String title = res.getString(R.string.app_name);

		String titlebody = res.getString(R.string.dlg_update_body);

		// Only the text before the first newline is shown; a newline at index 0 leaves the text
		// whole.
		int strpos = titlebody.indexOf('\n');
		if (strpos > 0) {
			titlebody = titlebody.substring(0, strpos);
		}

		mNotification = new Notification(R.drawable.ic_launcher, tickString, from);
		mNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent intent = TSConst.getGoMarketIntent();
		if (intent != null) {
			PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent,
					PendingIntent.FLAG_MUTABLE);
			mNotiManager.createNotificationChannel(new NotificationChannel("update", title, NotificationManager.IMPORTANCE_DEFAULT));
			@SuppressWarnings("deprecation")
			Notification newNot = new Notification.Builder(mContext, "update").setContentIntent(contentIntent)
					.setSmallIcon(R.drawable.ic_launcher).setAutoCancel(true)
					.setContentTitle(title).setContentText(titlebody).setDefaults(Notification.DEFAULT_SOUND |
					Notification.DEFAULT_VIBRATE).build();

			mNotification.number = 0;

			// Reusing the fixed NOTI_ID replaces an earlier update notice instead of adding a
			// second one.
			mNotiManager.notify(NOTI_ID, newNot);
		}
	}

	protected synchronized void notifyVersionUpdated(String ver) {
		if (mCallbakcs == null) {
			mCallbakcs = new ArrayList<Callback>();
		}

		// Clearing the flag lets the next check without a callback start a request; if one
		// callback throws, the rest still run.
		networkRunning = false;

		int size = mCallbakcs.size();
		for (int ii = 0; ii < size; ii++) {
			try {
				mCallbakcs.get(ii).onLatestVersionUpdated(ver);
			} catch (Exception e) {
			}
		}
	}

	public String getLatestVersion() {
		if (mHasValidLatestVersion && mLATESTVERSION != null)
			return mLATESTVERSION;

		return null;
	}

	public boolean isLatestVersion() {
		if (mLATESTVERSION == null)
			return true;

		String curVer = getCurVersion();

		int bpos = curVer.indexOf("BETA");
		if (bpos >= 0) {
			curVer = curVer.substring(0, bpos).trim();
		}

		// An equal or newer installed version counts as latest. Example: installed "2.1 BETA3" is
		// cut to "2.1", then compared with "2.10" as 1 against 10, which gives -1, so the result
		// is false.
		int r = versionCompare(curVer, mLATESTVERSION) < 0 ? -1 : 1;

		if (r < 0)
			return false;

		return true;
	}

	public int getCurVersionInt() {
		if (mCURVERSIONInt < 0)
			mCURVERSIONInt = VersionToInt(getCurVersion());
		return mCURVERSIONInt;
	}

	public String getCurVersion() {
		if (mCURVERSION == null) {
			try {
				PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				mCURVERSION = packageInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				mCURVERSION = "unknown";
			}
		}

		return mCURVERSION;
	}

	/**
	 * Joins the parts as decimal digits: "1.2.3" gives 123, while "1.12" gives 1*10+12 = 22. A
	 * non-numeric part adds 0 but still multiplies by ten, and null or empty input gives 0.
	 */
	public static int VersionToInt(String version) {
		if (version == null || version.length() < 1)
			return 0;

		int ret = 0;
		char[] c = version.toCharArray();

		int len = c.length;
		for (int ii = 0; ii < len; ii++) {
			if (c[ii] == '.')
				c[ii] = ' ';
		}

		String verstr = new String(c);
		String[] verArr = verstr.split(" ");
		len = verArr.length;
		for (int ii = 0; ii < len; ii++) {
			ret *= 10;
			try {
				ret += Integer.parseInt(verArr[ii]);
			} catch (Exception e) {
			}
		}

		return ret;
	}

	public static int versionCompare(String string1, String string2) {
		// Parts are split at dots or spaces; a missing or non-numeric part counts as 0, so "1.0"
		// equals "1" and null equals "".
		String[] pa = (string1 == null ? "" : string1).split("[. ]");
		String[] pb = (string2 == null ? "" : string2).split("[. ]");
		int len = Math.max(pa.length, pb.length);
		for (int ii = 0; ii < len; ii++) {
			int x = versionPartValue(pa, ii);
			int y = versionPartValue(pb, ii);
			if (x != y)
				return x < y ? -1 : 1;
		}
		return 0;
	}

	private static int versionPartValue(String[] parts, int index) {
		if (index >= parts.length)
			return 0;
		try {
			return Integer.parseInt(parts[index].trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public interface Callback {
		public void onLatestVersionUpdated(String version);
	}

	private static String mURLForShare = null;
	private boolean mbShareURLConRunning = false;
	private static String mURLForShareDirect = null;

	public String getURLForShare() {
		// The short link is used once it has been fetched. Until then, a store detail link with
		// the system language code is built on the first call and kept.
		if (mURLForShare != null && mURLForShare.length() >= 1)
			return mURLForShare;

		if (mURLForShareDirect == null) {
			mURLForShareDirect = new StringBuffer(TSConst.getGoogleDetailURL(mContext.getPackageName()))
					.append("&hl=").append(TSLanguageSet.getSystemLanguageCode())
					.toString();
		}

		return mURLForShareDirect;
	}
}
