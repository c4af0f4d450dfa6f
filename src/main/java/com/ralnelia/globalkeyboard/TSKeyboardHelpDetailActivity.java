/*
 * Shows online help in the web view and adds the package name and system language code to the help
 * address as query parameters. A static helper shows a one-time intro dialog on the window of a
 * given view, offering to open this help. A JavaScript bridge lets buttons on the page open the
 * keyboard's settings screens.
 */
package com.ralnelia.globalkeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.ralnelia.gkbd.framework.TSWebViewActivity;
import com.ralnelia.gkbd.framework.TSWebViewBridge;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;

public class TSKeyboardHelpDetailActivity extends TSWebViewActivity {
	private static final String mWebHelpURL = "https://help.example/online_help/index.php";

	public static void startActivity(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, TSKeyboardHelpDetailActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,false);
		mMainView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		mMainView.setHorizontalScrollBarEnabled(false);
		String pkgid = getPackageName();
		String lc = TSLanguageSet.getSystemLanguageCode();
		// For example, if the package were "com.ralnelia.globalkeyboard" and the language code
		// "en", the query would be "p=com.ralnelia.globalkeyboard&l=en".
		StringBuffer p = new StringBuffer();
		p.append("p=").append(pkgid).append("&l=").append(lc);
		mMainView.loadUrl(mWebHelpURL+"?"+p.toString());
	}
	/**
	 * Static so the button callbacks can reach it; each call replaces it.
	 */
	static Context alertContext;
	public static void checkHasShowing(View v) throws Exception{
		if(v==null)
			return;

	    alertContext= v.getContext();

    	TSKeyboardSettings sets = TSKeyboardSettings.getInstance(alertContext);
    	// The flag is set before the dialog is built, so the dialog appears at most once, even if
    	// it is closed without a button press. A null view returns without touching the flag.
    	if(!sets.hadShownHelp()){
    		sets.setHelpIsShown();

			AlertDialog dlg = new AlertDialog.Builder(alertContext).setIcon(R.drawable.ic_launcher).setTitle(R.string.app_name).setMessage(R.string.intro_popop).setPositiveButton(
					android.R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TSKeyboardSettings sets = TSKeyboardSettings.getInstance(alertContext);
			        		sets.setHelpIsShown();
							dialog.dismiss();
							startActivity(alertContext);
						}
					}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							TSKeyboardSettings sets = TSKeyboardSettings.getInstance(alertContext);
			        		sets.setHelpIsShown();
							dialog.dismiss();
						}
					}).create();
			Window window = dlg.getWindow();
			WindowManager.LayoutParams lp = window.getAttributes();
			// The view's window token and the attached-dialog type place the dialog on the window
			// that holds the view. FLAG_ALT_FOCUSABLE_IM flips how the window's focusability
			// applies to the input method.
			lp.token = v.getWindowToken();
			lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
			window.setAttributes(lp);
			window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			if (!dlg.isShowing()) {
				dlg.show();
			}

    	}
	}
	@Override
	protected TSWebViewBridge onCreateWebBridge() {
		return new HelpWevBridge(mMainView);
	}

	class HelpWevBridge extends TSWebViewBridge
	{
		public HelpWevBridge(WebView web){
			super(web);
		}
		@Override
		@JavascriptInterface
		public void onWebButtonClicked(String where){
			if(where.equals("lang_setting")){
				TSLanguageSettingActivity.startActivity(mContext);
			}
			else if(where.equals("custom_theme")){
	        	TSCustomSkinActivity.startActivity(mContext);
			}
			else if(where.equals("skin_theme")){
				TSSkinSettingActivity.startActivity(mContext);
			}
			else if(where.equals("download_dic")){
				TSDictionaryDownloadActivity.startActivity(mContext);
			}
		}
	}

	/**
	 * This activity posts no delayed events, so any that arrive are ignored.
	 */
	@Override
	public void onDelayEvent(int what, Object arg) {
	}
}
