/*
 * Object exposed to page scripts: it logs their messages, and goURL navigates the WebView to a
 * path relative to the current page. It keeps mQueryString, which starts as the screen size and,
 * after goURL, also carries the new URL's query. The query is stripped from the loaded URL, and
 * the activity hands mQueryString to the page once loading finishes.
 */
package com.ralnelia.gkbd.framework;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Locale;

public class TSWebViewBridge {
	protected WebView mView;
	protected Context mContext;
	DisplayMetrics mDM;
	
	public String mQueryString;
	
	public TSWebViewBridge(WebView v){
		mView = v;
		mContext = mView.getContext();
		mQueryString = createDefaultParam();
	}

	
	@JavascriptInterface
	public void printWebLog(String arg){
		Log.e("WEBLOG", arg);
	}
	
	@JavascriptInterface
	public void onWebViewEvent(String arg) {
	}
	
	@JavascriptInterface
	public void onWebButtonClicked(String arg) {
	}
	
	/**
	 * Script calls arrive on the bridge's own thread, and the WebView takes calls only on its
	 * own, so the navigation is posted to the view.
	 */
	@JavascriptInterface
	public void goURL(final String url) {
		mView.post(new Runnable() {
			@Override
			public void run() {
				mQueryString = createDefaultParam();
				
				String urlTotalPath = mView.getUrl();
				String newUrl = makeNewURL(urlTotalPath, url);
				
				// Example: ".../b/page.html?x=1" loads ".../b/page.html", and mQueryString becomes
				// "screen=1080,1920&x=1".
				int n = newUrl.indexOf("?");
				if(n >= 0) {
					mQueryString = mQueryString + "&" + newUrl.substring(n + 1);
					newUrl = newUrl.substring(0, n);
				}
				
				try {
					mView.loadUrl(newUrl);
				}
				catch(Exception e) {
					
				}
			}
		});
	}
	
	private String createDefaultParam() {
		if(mDM == null) {
			mDM = mContext.getResources().getDisplayMetrics();
		}
		WindowManager windowMgr = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
		
		Display display = windowMgr.getDefaultDisplay();
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();

		// Locale.ENGLISH keeps the digits ASCII whatever the device locale, giving e.g.
		// "screen=1080,1920".
		return String.format(Locale.ENGLISH,"screen=%d,%d",  displayWidth, displayHeight);
	}
	
	private static String makeNewURL(String url, String param) {
		int n = url.lastIndexOf("/");
		if(n >= 0) {
			url = url.substring(0, n);
		}
		
		boolean isFile = false;
		if(url.startsWith(("file:///android_asset/"))) {
			isFile = true;
			url = url.substring("file:///android_asset/".length());
		}
		
		String[] seg1 = url.split("/");
		int len1 = seg1.length;
		
		String[] seg2 = param.split("/");
		int len2 = seg2.length;
		
		int sindex = 0;
		for(int i = 0; i < len2; i ++) {
			if(seg2[i].equals(".")) {
				continue;
			}
			else if(seg2[i].equals("..")) {
				if(len1 > 0) {
					len1 --;
				}
				continue;
			}
			
			sindex = i;
			break;
		}
		
		StringBuffer buf = new StringBuffer();
		
		if(isFile) {
			buf.append("file:///android_asset/");
		}
		
		for(int i = 0; i < len1; i ++) {
			buf.append(seg1[i]);
			buf.append("/");
		}
		
		for(int i = sindex; i < len2; i ++) {
			buf.append(seg2[i]);
			if(i < len2 - 1) {
				buf.append("/");
			}
		}
		
		return buf.toString();
	}
}
