/*
 * Builds a version-check URL from the package name, the OS release and a fixed market, then
 * fetches it. The version is read from app.verstr when app.result equals SUCCESS, and is null on
 * any failure. loadVersionInfo reports the result through a Callback. loadVersionInfoSync passes
 * the result straight to TSVersionController.onVersionUpated. Each instance keeps at most one
 * request, and starting another disconnects the previous one.
 */
package com.ralnelia.gkbd.network;

import android.content.Context;
import android.os.Build;

import org.json.JSONObject;

public class TSVersionNetClient {

	protected static final String HTTP_SERVICE_HOME = "http://m.appvendor.example/appmng/api.php";
	protected Context mContext;
	protected Callback mCallback;
	protected TSHttpClient mVersionClient = null;

	public TSVersionNetClient(Context context) {
		mContext = context;
	}

	public void setCallback(Callback cb) {
		if (cb != null)
			mCallback = cb;
	}

	private static String getURLForCheck(Context context) {
		StringBuffer sb = new StringBuffer(HTTP_SERVICE_HOME);
		sb.append("?op=ver&pkg=");
		sb.append(context.getPackageName());

		sb.append("&os=").append("android");
		sb.append("&osver=").append(Build.VERSION.RELEASE);
		sb.append("&market=").append("google");
		return sb.toString();
	}

	public static void loadVersionInfoSync(final Context context) {
		String urlStr = getURLForCheck(context);
		String resultS = TSHttpClient.getStringFromURL(urlStr);
		String version = null;

		if (resultS != null && resultS.length() > 0) {
			try {
				JSONObject o = new JSONObject(resultS);
				JSONObject oo = o.getJSONObject("app");
				String result = oo.getString("result");
				if (result.equalsIgnoreCase("SUCCESS")) {
					version = oo.getString("verstr");
				}
			} catch (Exception e2) {
			}

		}

		TSVersionController.onVersionUpated(context, version);
	}

	synchronized public void loadVersionInfo(final Context context, Callback cb) {
		// stopNetwork drops any earlier request first; the direct assignment after it also clears
		// mCallback when cb is null, which setCallback alone would not do.
		setCallback(cb);
		stopNetwork();
		mCallback = cb;

		mVersionClient = new TSHttpClient(getURLForCheck(context));
		mVersionClient.connect(new TSHttpClient.Callback() {
			@Override
			public void onTSHttpDataReceived(TSHttpClient client, int total) {
			}

			@Override
			public void onTSHttpDisconnected(TSHttpClient client, int resultCode) {
				// With no callback the reply is not parsed at all.
				if (mCallback != null) {

					String version = null;
					String resultS = null;
					try {
						resultS = client.getResultString();
					} catch (Exception e2) {
					}

					try {
						JSONObject o = new JSONObject(resultS);
						JSONObject oo = o.getJSONObject("app");
						String result = oo.getString("result");
						if (result.equalsIgnoreCase("SUCCESS")) {
							version = oo.getString("verstr");
						}
					} catch (Exception e2) {
					}

					try {
						mCallback.onLatestVersionUpdated(version);
					} catch (Exception e) {
					}
				}
				// The field is cleared only if it still holds this client, so a newer request
				// started meanwhile is not forgotten.
				synchronized (TSVersionNetClient.this) {
					if (mVersionClient == client) {
						mVersionClient = null;
					}
				}
			}

			@Override
			public void onTSHttpConnected(TSHttpClient client) {
			}
		});
	}

	synchronized public void stopNetwork() {
		if (mVersionClient != null) {
			mVersionClient.disconnect();
			mVersionClient = null;
		}
	}

	public interface Callback {
		/**
		 * @param version
		 *            : null if it fails to get a version
		 */
		public void onLatestVersionUpdated(String version);
	}
}
