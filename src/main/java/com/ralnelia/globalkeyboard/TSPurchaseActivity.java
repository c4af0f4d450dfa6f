/*
 * Runs the keyboard's in-app purchase screen. A launch flag chooses between an expiry prompt and
 * going straight into the purchase flow, and each prompt is a view added to the main layout. Each
 * view reports its button through a callback. The activity answers by posting delayed commands
 * that onDelayEvent dispatches, such as finish, price confirm, FAQ or loading. A purchase runs
 * through a TSPurchaser created on demand; it receives the billing result through onActivityResult
 * and records the bought SKU in TSPurchaseManager before the screen closes.
 */
package com.ralnelia.globalkeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.TSConst;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.network.TSVersionController;
import com.ralnelia.gkbd.purchase.PurchaseDateInfo;
import com.ralnelia.gkbd.purchase.PurchaseDateSaveAPI;
import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.gkbd.purchase.TSPurchaser;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.view.popup.TSExpiredConfirmView;
import com.ralnelia.gkbd.view.popup.TSLoadingPopupDlg;
import com.ralnelia.gkbd.view.popup.TSPurchaseConfirmView;
import com.ralnelia.gkbd.view.popup.TSPurchasedConfirmView;

import java.util.Date;
import java.util.Locale;

public class TSPurchaseActivity extends TSActivity
{
	static final String TAG="IAB_ACTIVITY";

	/**
	 * Command codes passed to sendDelayEvent and handled in onDelayEvent; the delays used here are
	 * 100 or 500 ms.
	 */
	static final int MSG_SHOW_LOADING  = 0;
	static final int MSG_FINISH_ACTIVITY  = 1;
	static final int MSG_SHOW_CONFIRM  = 2;
	static final int MSG_SHOW_CONFIRM_ORIGINAL  = 3;
	static final int MSG_SHOW_CONFIRM_LUX  = 4;
	static final int MSG_FAIL_10SECROADING  = 5;
	static final int MSG_SHOW_FAQ  = 6;
	/**
	 * Static and shared across instances; doPurchaseEx resets it to null each time it starts a
	 * purchase.
	 */
	public static String AFTER_ACTION = null;
	static final int MSG_GIVEN_TIME  = 7;

	public static String mADID;
	public static String getmADID() {
		return mADID;
	}
	public static void setmADID(String mADID) {
		TSPurchaseActivity.mADID = mADID;
	}

	/**
	 * Read from the "withConfirm" extra; when true, onCreate shows only the expiry prompt.
	 */
	private boolean mbWithConfirm;
	/**
	 * onCreate sets this to false, and doPurchase branches on it before building the price arrays.
	 */
	private boolean mbNeedPriceConfirm;
	private ViewGroup mMainView;

	/**
	 * Holds the most recent price or original confirm view added to mMainView.
	 */
	private TSPurchaseConfirmView mPopupView;
	/**
	 * Non-null only while a loading dialog shown by showLoadingPopup(true) is kept; any other call
	 * clears it first.
	 */
	TSLoadingPopupDlg mLoadingPopup;

	/**
	 * FLAG_ACTIVITY_NEW_TASK lets a non-Activity context, such as a service, start this screen.
	 */
	public static void startActivity(Context context, boolean withConfirm )
	{
		Intent intent = new Intent(Intent.ACTION_VIEW);

		intent.setClass(context, TSPurchaseActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("withConfirm", withConfirm);


		context.startActivity(intent);
	}

	private Context mContext;
	TSPurchaseActivity mInstance;

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Outside the expiry prompt, a user who has already bought sees the purchased notice, and
	 * everyone else gets the price confirm through doPurchase.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if(mInstance != null){
			mInstance.finish();
			mInstance = null;
		}
		mContext = this;
		mInstance = this;
		super.onCreate(savedInstanceState, false);

		setContentView(R.layout.purchase_activity);

		mMainView = (ViewGroup) findViewById(R.id.purchase_main_view);

		Intent intent = getIntent();

		mbWithConfirm  = intent.getBooleanExtra("withConfirm",
				false);

		mbNeedPriceConfirm = false;

		if (mbWithConfirm)
		{
			showExpireConfirm();
		}
		else{

			if(mbWithConfirm == false){
				mbNeedPriceConfirm = false;
			}

			TSPurchaseManager iab = TSPurchaseManager.getInstance(this);


			boolean isOriginalPurchased = iab.isPurchased();

			if(isOriginalPurchased){
				showIspurchasedConfirm();
			}
			else{

				boolean hasPriceString = iab.hasPriceString();

				if(hasPriceString == false ){
					// Asks the manager to refresh item infos when no price string is cached;
					// doPurchase still runs as soon as this call returns.
					iab.updatePurchaseItemInfos(true);
				}

				if (mbWithConfirm)
				{
					sendDelayEvent(MSG_SHOW_CONFIRM, 500);
				}
				else
				{
					doPurchase();
				}

			}

		}
	}

	/**
	 * Compares the default locale's country code, ignoring case, with "ko" or "kr"; for example
	 * Locale("ko","KR") gives "KR" and returns true, while any other country returns false.
	 */
	public static boolean isKoreanLocale()
	{
		Locale aLocale=Locale.getDefault();
		String strCountry=aLocale.getCountry();
		if (strCountry.equalsIgnoreCase("ko") || strCountry.equalsIgnoreCase("kr"))
		{
			return true;
		}

		return false;
	}

	/**
	 * Non-null only while a purchase is in progress: doPurchaseEx creates it only when null, so a
	 * repeated confirm starts no second connection, and onPurchaseDone clears it.
	 */
	private TSPurchaser mPurchaser;

	/**
	 * Button 1 finishes the screen and opens the input method picker, button 2 only finishes, and
	 * button 3 moves on to the price confirm; other values do nothing. If inflation gives null,
	 * the screen closes after 500 ms.
	 */
	private void showExpireConfirm()
	{
		LayoutInflater mFactory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final TSExpiredConfirmView view = (TSExpiredConfirmView) mFactory.inflate(R.layout.sub_expired_confirm, null);


		if (view != null)
		{
			TSExpiredConfirmView.Callback cb = new TSExpiredConfirmView.Callback()
			{
				@Override
				public void onTSExpiredConfirmViewDone(int btn)
				{
					if(btn == 1){
						sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
						changeKdb();
					}
					else  if(btn == 2){
						sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
					}
					else if(btn == 3){
					 	sendDelayEvent(MSG_SHOW_CONFIRM, 500);
					}
				}
			};
			view.setCallback(cb);
			mMainView.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			view.showNow();
		}
		else
		{
			sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
		}
	}

	/**
	 * Opens the system keyboard picker through DeviceInfo.
	 */
	protected void changeKdb() {
		DeviceInfo.showInputMethodPicker(mContext);
	}


	/**
	 * Confirm sends the user to the store; dismiss closes the screen after 500 ms.
	 */
	private void showIspurchasedConfirm()
	{
		LayoutInflater mFactory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final TSPurchasedConfirmView view = (TSPurchasedConfirmView) mFactory.inflate(R.layout.sub_purchased_confirm, null);


		if (view != null)
		{
			TSPurchasedConfirmView.Callback cb = new TSPurchasedConfirmView.Callback()
			{
				@Override
				public void onPurchaseConfirmViewDone(boolean bConfirm)
				{
					if(bConfirm){
						goPlayStore();
					}
					else{
						sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
					}
				}
			};
			view.setCallback(cb);
			mMainView.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			view.showNow();
		}
		else
		{
			sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
		}
	}

	/**
	 * When getGoMarketIntent returns null, nothing happens and the screen stays open.
	 */
	protected void goPlayStore() {
		Intent marketIntent = TSConst.getGoMarketIntent();

		if(marketIntent != null){
			startActivity(marketIntent);

			sendDelayEvent(MSG_FINISH_ACTIVITY, 500);

		}

	}

	/**
	 * s and mon hold the price and monthly price for items 0 to 2, filled by doPurchase; a confirm
	 * passes the chosen iaptype on to doPurchaseEx.
	 */
	private void showPriceConfirm(final String[] s,final String[] mon) {
		LayoutInflater mFactory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final TSPurchaseConfirmView view = (TSPurchaseConfirmView) mFactory.inflate(R.layout.sub_purchase_confirm, null);

		if(view != null){
			view.setPriceString(s, mon);
		}

		if (view != null)
		{
			TSPurchaseConfirmView.Callback cb = new TSPurchaseConfirmView.Callback()
			{
				@Override
				public void onPurchaseConfirmViewDone(boolean bConfirm, int iaptype)
				{
					if(bConfirm){

						// -101: the ad option was chosen instead of a purchase
						if(iaptype == -101)
						{
							setFullAdStart();
						}
						else{

							doPurchaseEx(iaptype);
						}
					}
					else{
						// -100: the FAQ button was pressed
						if (iaptype == -100){
							sendDelayEvent(MSG_SHOW_FAQ, 500);
						}
						else{
							sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
						}
					}
				}
			};
			view.setCallback(cb);
			mMainView.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			view.showNow();

			mPopupView = view;
		}
		else
		{
			sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
		}
	}

	/**
	 * Picks the bargain layout while isBargainTermNow is true; a confirm leads to doPurchase,
	 * which shows the price confirm.
	 */
	private void showOriginalConfirm()
	{
		TSPurchaseManager iab = TSPurchaseManager.getInstance(this);
	boolean mbBargain = iab.isBargainTermNow();

		LayoutInflater mFactory = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final TSPurchaseConfirmView view = (TSPurchaseConfirmView) mFactory.inflate(
				mbBargain? R.layout.purchase_bargain_confirm :  R.layout.purchase_confirm, null);


		if (view != null)
		{
			TSPurchaseConfirmView.Callback cb = new TSPurchaseConfirmView.Callback()
			{
				@Override
				public void onPurchaseConfirmViewDone(boolean bConfirm, int iaptype)
				{
					if(bConfirm){
						doPurchase();
					}
					else{
						sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
					}
				}
			};
			view.setCallback(cb);
			mMainView.addView(view, new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT));
			view.showNow();

			mPopupView = view;
		}
	}

	private void showConfirm()
	{

		if(isKoreanLocale()){
			showOriginalConfirm();
		}
		else{
		showOriginalConfirm();
	}

	}

	/**
	 * Order of events: the check time is saved at 100 ms, the purchaser connects to the market for
	 * iaptype, and the loading popup appears at 500 ms until onPurchaseConnected hides it.
	 */
	private void doPurchaseEx(final  int iaptype){
		sendDelayEvent(MSG_GIVEN_TIME, 100);

		if (mPurchaser == null)
		{

			mPurchaser = new TSPurchaser(this, new TSPurchaser.Callback()
			{
				@Override
				public void onPurchaseDone(int result, String signature)
				{
					// Result 0 is the only success; for example iaptype 1 records mSKUID[1] with
					// its signature. Any other result leaves purchase state unchanged, and the
					// screen finishes in both cases.
					final boolean bPurchased = ( result == 0 );
					if ( bPurchased )
					{

						TSPurchaseManager iab = TSPurchaseManager.getInstance(TSPurchaseActivity.this);
						iab.setPurchased(TSPurchaseManager.mSKUID[iaptype], signature);
					}

					mPurchaser = null;

					sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
				}

				@Override
				public void onPurchaseConnected()
				{
					showLoadingPopup(false);
				}
			});

			mPurchaser.doConnectMarket(iaptype);
		}

		sendDelayEvent(MSG_SHOW_LOADING, 500);
		AFTER_ACTION = null;
	}

	/**
	 * Runs from MSG_GIVEN_TIME and stores the current check time in keyboard settings.
	 */
	private void giveTime()
	{
		TSKeyboardSettings.getInstance(this).saveChecktime();
	}

	/**
	 * Marks the full-screen ad option as used, then closes the screen.
	 */
	private void setFullAdStart()
	{
		TSKeyboardSettings.getInstance(this).setFullAdUsed();

		sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
	}

	/**
	 * The dialog cannot be cancelled, so only OK closes it, and OK also finishes the activity.
	 */
	private void showFaq()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setCancelable(false);
		builder.setTitle(R.string.btn_faq);
		
		View Mview = LayoutInflater.from(this).inflate(R.layout.dlg_faq,
				null);

		builder.setView(Mview);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				sendDelayEvent(MSG_FINISH_ACTIVITY, 500);
			}
		});

		AlertDialog dlg = builder.create();
		
		dlg.show();
		
	
		
	}

	/**
	 * Fetches the price and monthly price strings for items 0, 1 and 2, passing null as the second
	 * argument, and hands both arrays to showPriceConfirm.
	 */
	private void doPurchase()
	{
		if(mbNeedPriceConfirm){

			String[] s = new String[3];
			String[] mon = new String[3];

			TSPurchaseManager iab = TSPurchaseManager.getInstance(this);

			s[0] = iab.getPriceString(0, null);
			mon[0] = iab.getPriceMonthly(0, null);

			s[1] = iab.getPriceString(1, null);
			mon[1] = iab.getPriceMonthly(1, null);

			s[2] = iab.getPriceString(2, null);
			mon[2] = iab.getPriceMonthly(2, null);

			showPriceConfirm(s, mon);
		}
		else{
			String[] s = new String[3];
			String[] mon = new String[3];

			TSPurchaseManager iab = TSPurchaseManager.getInstance(this);

			s[0] = iab.getPriceString(0, null);
			mon[0] = iab.getPriceMonthly(0, null);

			s[1] = iab.getPriceString(1, null);
			mon[1] = iab.getPriceMonthly(1, null);

			s[2] = iab.getPriceString(2, null);
			mon[2] = iab.getPriceMonthly(2, null);

			showPriceConfirm(s, mon);
		}
	}

	/**
	 * A running purchaser gets the result first; when it returns true the result is consumed,
	 * otherwise it goes to the superclass.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
						  Intent data)
	{
		if (mPurchaser != null)
		{
			if (mPurchaser.onActivityResult(requestCode, resultCode, data))
			{
				return;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Any existing popup is dismissed first and errors from the dismissal are swallowed; the
	 * finally block clears the field even if dismiss fails, so a call with true always replaces
	 * the old dialog rather than stacking a second one.
	 */
	private void showLoadingPopup(boolean bShow)
	{
		try{
			if (mLoadingPopup != null)
			{
				if (mLoadingPopup.isShowing())
				{
					mLoadingPopup.dismiss();
				}
				mLoadingPopup = null;
			}
		}
		catch (Exception e){

		}
		finally{

			mLoadingPopup = null;
		}

		if (bShow)
		{
			mLoadingPopup = TSLoadingPopupDlg.show(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Dismisses the loading dialog before the activity's window goes away.
		showLoadingPopup(false);
		super.onDestroy();
	}

	@Override
	public void onDelayEvent(int nCmd, Object obj)
	{
		switch (nCmd)
		{

			case MSG_GIVEN_TIME:
				giveTime();


				break;
			case MSG_SHOW_LOADING:
				showLoadingPopup(true);
				break;
			case MSG_SHOW_CONFIRM:
				doPurchase();
				break;
			case MSG_SHOW_CONFIRM_ORIGINAL:
				showOriginalConfirm();
				break;
			case MSG_FINISH_ACTIVITY:
				finish();
				break;
			case MSG_SHOW_FAQ:
				showFaq();
				break;
			// Hides the loading popup and shows the original confirm again.
			case MSG_FAIL_10SECROADING:
				showLoadingPopup(false);

				showOriginalConfirm();

				break;
			default:
				break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg)
	{
		// Back hides the loading popup but is still passed on, so the default back handling also
		// runs.
		if (keyCode== KeyEvent.KEYCODE_BACK)
		{
			showLoadingPopup(false);
		}

		return super.onKeyDown(keyCode, msg);
	}

	/**
	 * Sends the package name, the store tag "google", the current version and the local install
	 * date through PurchaseDateSaveAPI; any exception is printed, not rethrown.
	 */
	private void savePurchaseDate()
	{
		Date date = TSKeyboardSettings.getInstance(this).getLocalInstallDate();

		String package_name = this.getPackageName();
		String version = TSVersionController.getInstance(
				this).getCurVersion();

		try
		{
			PurchaseDateInfo pi = new PurchaseDateInfo(package_name, "google", version, date);

			PurchaseDateSaveAPI eds = new PurchaseDateSaveAPI(this);
			eds.callAPI(pi);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
}
