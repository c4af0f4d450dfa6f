/*
 * Runs as a single-instance activity that finishes itself shortly after its main view is tapped.
 * Creating a new instance finishes the earlier one held in the static mInstance, and onDestroy
 * clears that reference only if it still points to itself. Activity results go to mPurchaser first
 * when it is set, and a loading popup is shown through a delayed event and dismissed on back or
 * destroy.
 */
package com.ralnelia.globalkeyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.purchase.TSPurchaser;
import com.ralnelia.gkbd.view.popup.TSLoadingPopupDlg;

import java.util.Locale;

public class TSTransActivity extends TSActivity{

	public static String AFTER_ACTION = null;
	static final int MSG_SHOW_LOADING = 0;
	static final int MSG_FINISH_ACTIVITY = 1;
	static final int MSG_SHOW_CONFIRM = 2;
	static final int MSG_SHOW_CONFIRM_ORIGINAL = 3;
	static final int MSG_SHOW_CONFIRM_LUX = 4;
	static final int MSG_FAIL_10SECROADING = 5;
	
	private static final int HEIGHT_AD_CONTAINER = 440; 
	private static final int WIDTH_AD_CONTAINER = 300;
	TSLoadingPopupDlg mLoadingPopup;

	static TSTransActivity mInstance;
	private ViewGroup mMainView;
	private Context mContext;
	private TSPurchaser mPurchaser;


    public static void startActivity(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, TSTransActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

	@Override
    protected void onPause() {
        super.onPause();
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		if(mInstance != null){
			mInstance.finish();
			mInstance = null;
		}
		mContext = this;
        mInstance = this;
		
		super.onCreate(savedInstanceState,false);
		
		// Inflate our UI from its XML layout description.
		setContentView(R.layout.trans_activity);

		mMainView = (ViewGroup) findViewById(R.id.purchase_main_view);
		mMainView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The tap only schedules MSG_FINISH_ACTIVITY; onDelayEvent does the actual finish.
				sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
			}
		});
	}
	
	/**
	 * Compares the default locale's country code with both ko and kr, ignoring case; e.g. a ko_KR
	 * locale matches on KR.
	 */
	public static boolean isKoreanLocale() {
		Locale lo = Locale.getDefault();
		String country = lo.getCountry();
		if(country.equalsIgnoreCase("ko") || country.equalsIgnoreCase("kr")){
			return true;
		}
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		boolean bUsedByMe = false;
		if(mPurchaser != null)
			bUsedByMe = mPurchaser.onActivityResult(requestCode, resultCode, data);
		
		if(!bUsedByMe)
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	private void showLoadingPopup(boolean bShow) {
		//dismiss the current popup, then show a new one if requested
		try{
			if (mLoadingPopup != null) {
				if (mLoadingPopup.isShowing()) {
					mLoadingPopup.dismiss();
				}
				mLoadingPopup = null;
			}
		}
		catch(Exception e){}
		finally{
			// Nulling in finally means that even if dismiss throws, no stale reference is left
			// before a new popup may be shown.
			mLoadingPopup = null;
		}
		
		if (bShow) {
			mLoadingPopup = TSLoadingPopupDlg.show(this);
		}
	}
	
	@Override
	protected void onDestroy() {
		showLoadingPopup(false);
		// The identity check keeps a newer instance that has already replaced mInstance from being
		// cleared.
		if(mInstance == this){
			mInstance = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onDelayEvent(int eventType, Object object) {
		// Only the finish and show-loading events are handled; other ids are ignored.
		if(eventType == MSG_FINISH_ACTIVITY){
			this.finish();
		}
		else if(eventType == MSG_SHOW_LOADING){
			showLoadingPopup(true);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The popup is dismissed on back before the base class handles the key.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			showLoadingPopup(false);
		}
		return super.onKeyDown(keyCode, event);
	}
	
}
