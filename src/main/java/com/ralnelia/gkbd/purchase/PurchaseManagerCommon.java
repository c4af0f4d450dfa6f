/*
 * Keeps the keyboard's purchase and trial state in TSKeyboardSettings and opens the purchase or
 * full-screen ad activities. It stores the purchased SKU id with its purchase timestamp and
 * decides whether the free trial has run out. isExpired weighs, in order, a purchase, the full-ad
 * flag, a process-wide grace counter, a saved expired flag and the day count since install.
 * checkShowPurchaseAlert goes through needToShowPurchaseAlert and isExpired; when the popup is
 * due, it saves today's date and has PurchaseHandler open TSPurchaseActivity at once or after a
 * delay. Subclasses supply store prices and item ids, and release their purchase objects when the
 * handler gets its remove message.
 */
package com.ralnelia.gkbd.purchase;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.util.TSDateUtil;
import com.ralnelia.globalkeyboard.R;
import com.ralnelia.globalkeyboard.TSInterstialAdActivity;
import com.ralnelia.globalkeyboard.TSPurchaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public abstract class PurchaseManagerCommon {
	private static final String TAG = "PurchaseManagerCommon";	
	/**
	 * The SKU_ID_* values are indexes into TSPurchaseManager.mSKUID, and the stored item id is
	 * matched against those entries case-insensitively.
	 */
	public static final int SKU_ID_SUBSCRIPTION = 0;
	public static final int SKU_ID_6M_FLATFEE = 1;
	public static final int SKU_ID_12M_FLATFEE = 2;
	public static final int SKU_ID_PREMIUM = 3;
	public static final int SKU_ID_BARGAIN = 4;

	/**
	 * With this value, day counts 0 through 29 since install are inside the trial, and day 30 is
	 * the first expired day.
	 */
	protected static final int TRIAL_DURATION_DAY = 30; //trial period in days

	private static final String PREF_KEY_EXPRED = "EXPIRED_CJK";
	private static final String PREF_KEY_PURCHAED_ITEM_ID = "paid_item_id";
	private static final String PREF_KEY_PURCHAED_ITEM_PURCHASE_DATE = "paid_item_date";

	/**
	 * Static, so one counter serves every instance in the process: the first two isExpired calls
	 * that get past the purchase and full-ad checks return false, and later calls see 0.
	 */
	private static int OnceMore = 2;

	protected Context mContext;	
	protected PurchaseHandler mMsgHandler;

	/**
	 * Created lazily with the "yyyyMMdd" pattern, so the saved popup date and today's date compare
	 * as plain eight-digit strings.
	 */
	private static SimpleDateFormat sDateFormat;

	protected PurchaseManagerCommon(Context ctx){
		mContext = ctx;
		// The Handler's no-argument constructor binds to the calling thread's Looper, so the
		// manager must be built on a thread that has one.
		mMsgHandler = new PurchaseHandler(this);
	}

	/**
	 * Item information is only refreshed, with a forced update, when setup succeeded; on failure
	 * nothing is requested.
	 */
	protected void onCreateCompleted(boolean success){
		if(success == true) {
			updatePurchaseItemInfos(true);	
		} 
	}

	public abstract void updatePurchaseItemInfos(boolean forceUpdate);
	protected abstract void releasePurchaseObjects();
	public abstract String getPriceMonthly(int skuid, String def);
	public abstract String getPriceString(int skuid, String def);
	public abstract String getPriceStringFromLocal(int skuid, String def);
	public abstract String getItemIDForPurchase(int skuid);
	// The base implementation never has a bargain term.
	public boolean isBargainTermNow(){
		return false;
	}
	public boolean checkShowPurchaseAlert(boolean force){
		return false;
	}

	public boolean checkShowPurchaseAlert(View view, boolean force){
		return checkShowPurchaseAlert(view, force, 0);
	}

	/**
	 * Once set, this saved flag lets isExpired return true without reading the day count; nothing
	 * in this class clears it.
	 */
	protected boolean isSetExpredFlag(){
		TSKeyboardSettings pref =  TSKeyboardSettings.getInstance(mContext);
		return pref.getBoolean(PREF_KEY_EXPRED, false);		
	}

	protected void setExpired(){
		TSKeyboardSettings pref =  TSKeyboardSettings.getInstance(mContext);
		pref.setBoolean(PREF_KEY_EXPRED, true);		
	}

	/**
	 * Stores the purchased item id and its purchase date.
	 * @param item_id
	 * @param date_string, Millisecond from a base time(January 1, 1970, 00:00:00.00 UTC, use GMT)
	 */
	public void setPurchased(String item_id, String  date_string ){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		if(date_string != null) {
			try {
				Date tempdate = new Date(Long.parseLong(date_string.trim()));
				String format_date = format.format(tempdate);
			} catch (Exception e) {
			}
		}

		// Both values are saved exactly as passed; setPurchased(null, null) clears the record,
		// which isPurchased does for an expired flat-fee purchase.
		TSKeyboardSettings pref =  TSKeyboardSettings.getInstance(mContext);
		pref.setString(PREF_KEY_PURCHAED_ITEM_ID, item_id);
		pref.setString(PREF_KEY_PURCHAED_ITEM_PURCHASE_DATE, date_string);
	}

	/**
	 * Returns {label, purchase time} for display, or null when isPurchased is false or the id
	 * matches no known SKU; flat-fee items format the stored millisecond string as "yyyy-MM-dd
	 * HH:mm:ss", others put " " in the second slot.
	 */
	public String[] getPurchasedItemString(){
		String[] returnStr = null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		TSKeyboardSettings pref =  TSKeyboardSettings.getInstance(mContext);
		String item_id = pref.getString(PREF_KEY_PURCHAED_ITEM_ID, null); 
		String date_string = pref.getString(PREF_KEY_PURCHAED_ITEM_PURCHASE_DATE, null); 

		if(isPurchased() == false)
			return null;
		else
			returnStr =  new String[2];


		Date tempdate;
		if(item_id == null)
			returnStr = null;			
		else if(TSPurchaseManager.mSKUID[SKU_ID_6M_FLATFEE].equalsIgnoreCase(item_id)){
			returnStr[0] = mContext.getString(R.string.confirm_purchase_info1);
			if(date_string != null && !date_string.isEmpty()) {
				// Long.parseLong throws NumberFormatException for a non-numeric stored date, and
				// nothing in this method catches it.
				tempdate = new Date(Long.parseLong(date_string));
				returnStr[1] = format.format(tempdate);
			} else {
				returnStr[1] = " ";
			}
		}

		else if(TSPurchaseManager.mSKUID[SKU_ID_12M_FLATFEE].equalsIgnoreCase(item_id)){
			returnStr[0] = mContext.getString(R.string.confirm_purchase_info2);
			if(date_string != null && !date_string.isEmpty()) {
				tempdate = new Date(Long.parseLong(date_string));
				returnStr[1] = format.format(tempdate);
			} else {
				returnStr[1] = " ";
			}
		}
		else if(TSPurchaseManager.mSKUID[SKU_ID_SUBSCRIPTION].equalsIgnoreCase(item_id)){
			returnStr[0] = mContext.getString(R.string.confirm_purchase_info3);
			returnStr[1] = " ";
		} 
		else if(TSPurchaseManager.mSKUID[SKU_ID_PREMIUM].equalsIgnoreCase(item_id)){
			returnStr[0] = mContext.getString(R.string.confirm_purchase_info4);
			returnStr[1] = " ";
		} 

		else if(TSPurchaseManager.mSKUID[SKU_ID_BARGAIN].equalsIgnoreCase(item_id)){ 
			// The bargain item uses the same label resource as the premium item.
			returnStr[0] = mContext.getString(R.string.confirm_purchase_info4);
			returnStr[1] = " ";
		}
		else{
			returnStr = null;
		}
		return returnStr;
	}

	/**
	 * Checks the stored purchase record; an expired flat-fee purchase is cleared.
	 * @return
	 */
	public boolean isPurchased(){
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		TSKeyboardSettings pref =  TSKeyboardSettings.getInstance(mContext);

		String item_id = pref.getString(PREF_KEY_PURCHAED_ITEM_ID, null); 
		String date_string = pref.getString(PREF_KEY_PURCHAED_ITEM_PURCHASE_DATE, null); 

		if(item_id == null && date_string == null){
			return false;
		} else {
			if(TSPurchaseManager.mSKUID[SKU_ID_6M_FLATFEE].equalsIgnoreCase(item_id)){
				if(date_string != null && !date_string.isEmpty()) {
					long period = Long.parseLong(date_string);
					// When exfiredValidate returns true for the stored timestamp and this period,
					// the record is cleared, yet this call still returns true; the next call reads
					// nulls and returns false.
					if(TSDateUtil.exfiredValidate(period, TSDateUtil.iapmonth_1()))
						setPurchased(null, null);
				}
				return true;
			}
			else if(TSPurchaseManager.mSKUID[SKU_ID_12M_FLATFEE].equalsIgnoreCase(item_id)){
				if(date_string != null && !date_string.isEmpty()) {
					long period = Long.parseLong(date_string);
					if(TSDateUtil.exfiredValidate(period, TSDateUtil.iapmonth_2()))
						setPurchased(null, null);
				}
				return true;
			}
			else if(TSPurchaseManager.mSKUID[SKU_ID_SUBSCRIPTION].equalsIgnoreCase(item_id)){
				return true;
			}
			else if(TSPurchaseManager.mSKUID[SKU_ID_PREMIUM].equalsIgnoreCase(item_id)){
				return true;
			}
			else if(TSPurchaseManager.mSKUID[SKU_ID_BARGAIN].equalsIgnoreCase(item_id)){
				return true;
			}
			else{
				return false;

			}

		}
	}

	private static final int BARGAIN_START_DAY_DIFF = 37;
	private static final int BARGAIN_DURATION_DAY = 7;
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms.
	 */
	static final long ONE_FULL_DAY = 24L * 60 * 60 * 1000;

	/**
	 * Fills the caller's array with the bargain window: for install time T, [0] = T + 37 days and
	 * [1] = T + 43 days, the inclusive last day. A null array or one with fewer than two slots is
	 * left untouched.
	 */
	public void getBargainTerm(Date[] itemsToReserve){
		if (itemsToReserve != null && itemsToReserve.length >= 2) {
			TSKeyboardSettings pref =  TSKeyboardSettings.getInstance(mContext);
			Date date = pref.getLocalInstallDate();
			long time = date.getTime();
			time += BARGAIN_START_DAY_DIFF * ONE_FULL_DAY;
			itemsToReserve[0] = new Date(time);
			// the end date is the last day of the term
			time += (BARGAIN_DURATION_DAY - 1) * ONE_FULL_DAY;
			itemsToReserve[1] = new Date(time);
		}
	}

	/**
	 * The order matters: a purchase or a used full ad always means not expired before the grace
	 * counter is spent. A negative day count, as when the clock is set before the install date,
	 * counts as expired. Day 29 returns false; day 30 sets the flag, so later calls stop at the
	 * quick check.
	 */
	public boolean isExpired(){
		if(isPurchased())
			return false;

		TSKeyboardSettings keyboard_pref = TSKeyboardSettings.getInstance(mContext);

		if(true == keyboard_pref.getFullAdUsed())
			return false;

		if (0<OnceMore) {
			OnceMore--;
			return false;
		}

		if(isSetExpredFlag()) //Quick check
			return true;

		int nDays = keyboard_pref.getDayCountFromInstallDate();
		if(nDays < 0) {
			setExpired();
			return true;
		}

		if(nDays < TRIAL_DURATION_DAY)
			return false;
		else {
			setExpired();
			return true;
		}
	}
	public boolean IsAbleFullAdTime(){
		TSKeyboardSettings keyboard_pref = TSKeyboardSettings.getInstance(mContext);
		return keyboard_pref.getIsAbleFullAdTime();
	}
	public boolean isEnablekdbTime(){
		TSKeyboardSettings keyboard_pref = TSKeyboardSettings.getInstance(mContext);
		return keyboard_pref.getCheckEnableGivenTime();
	}
	/**
	 * Returns the days left from the install date alone: day 0 gives 30, day 29 gives 1, and day
	 * 30 or a negative count gives 0. It ignores purchases and the expired flag.
	 */
	public int getTrialDays(){
		TSKeyboardSettings keyboard_pref = TSKeyboardSettings.getInstance(mContext);

		int nDays = keyboard_pref.getDayCountFromInstallDate();

		if (nDays < 0)
			return 0;

		if(nDays < TRIAL_DURATION_DAY)
			return TRIAL_DURATION_DAY - nDays;
		else
			return 0;
	}

	/**
	 * Without bForce, an expired trial always shows the popup. With bForce, it shows only from
	 * 12:00 local time onward and only if today's date is not the one saved by the last popup, so
	 * at 11:59 it returns false.
	 */
	public boolean needToShowPurchaseAlert(boolean bForce){
		if(!isExpired())
			return false;

		boolean is_show = true;		
		if (bForce) { //compare 'logged date'
			Calendar c = Calendar.getInstance();
			int cendingHour = 12;
			if (c.get(Calendar.HOUR_OF_DAY) < cendingHour)  //24-hour clock
				is_show = false;
			else {
				if (sDateFormat == null)
					sDateFormat = TSDateUtil.createDateFormat("yyyyMMdd");
				String today_date_str = TSDateUtil.createDateString(sDateFormat, null);
				String loggedday = getPurchaseDialogDate();		
				if (loggedday != null && loggedday.equals(today_date_str))  //already shown today
					is_show = false;
			}
		}
		return is_show;
	}

	/**
	 * Writes the "DLG_SHOWING" key, which getPurchaseDialogDate reads back.
	 */
	private void savePurchaseDialogDate(String day) {
		TSKeyboardSettings pref = TSKeyboardSettings.getInstance(mContext);
		pref.setString("DLG_SHOWING", day);
	}
	/**
	 * Today's date is saved before the popup is requested, so a later forced check on the same day
	 * is held back. A millisec of 0 opens the activity at once on the calling thread; any other
	 * value posts a delayed message.
	 */
	public boolean checkShowPurchaseAlert(View view, boolean bForce, int millisec){
		boolean is_show = needToShowPurchaseAlert(bForce);
		if(is_show){						
			if (sDateFormat == null)
				sDateFormat = TSDateUtil.createDateFormat("yyyyMMdd");
			String today_date_str = TSDateUtil.createDateString(sDateFormat, null);

			savePurchaseDialogDate(today_date_str);			

			//show the purchase popup, delayed when millisec is not 0
			mMsgHandler.showNeedPurchsePopup(millisec);
		}
		return is_show;
	}
	/**
	 * Only an expired trial starts TSPurchaseActivity with true; a purchase or a running trial
	 * passes false.
	 */
	public void goPurchase(){
		if(isExpired() == true) {
			TSPurchaseActivity.startActivity(mContext, true);
		}
		else if (isPurchased() == true)
		{				
			TSPurchaseActivity.startActivity(mContext, false);
		}
		
		else {
			TSPurchaseActivity.startActivity(mContext, false);
		}
	}
	
	public void showNeedPurchsePopup(String fromScreen){
		// The screen name is handed over through a static field before the activity starts; popups
		// sent through PurchaseHandler set it to null.
		TSPurchaseActivity.AFTER_ACTION = fromScreen;
		TSPurchaseActivity.startActivity(mContext, false);
	}

	public void showFullAd(){
		TSInterstialAdActivity.startActivity(mContext);
	}

	private String getPurchaseDialogDate() {
		String yyyymmdd = null;
		TSKeyboardSettings pref = TSKeyboardSettings.getInstance(mContext);
		yyyymmdd = pref.getString("DLG_SHOWING", null);		
		return yyyymmdd;
	}

	/**
	 * True only when the store gives prices for the subscription and both flat-fee items; premium
	 * and bargain prices are not checked.
	 */
	public boolean hasPriceString(){
		String price;
		price = getPriceString(SKU_ID_SUBSCRIPTION, null);
		if(price == null)
			return false;
		price = getPriceString(SKU_ID_6M_FLATFEE, null);
		if(price == null)
			return false;
		price = getPriceString(SKU_ID_12M_FLATFEE, null);
		if(price == null)
			return false;
		return true;
	}

	/**
	 * Only the two flat-fee items are checked in the local price source.
	 */
	public boolean hasLocaPriceString(){
		String price;
		price = getPriceStringFromLocal(PurchaseManagerCommon.SKU_ID_6M_FLATFEE, null);
		if (price == null)
			return false;
		price = getPriceStringFromLocal(PurchaseManagerCommon.SKU_ID_12M_FLATFEE, null);
		if (price == null)
			return false;
		return true;
	}


	protected static void complain(String message) {
	}

	/**
	 * Runs on the Looper of the thread that built the manager: MSG_REMOVE_PURCHASE_HELPER calls
	 * releasePurchaseObjects, and MSG_SHOW_PURCHAE_ALERT opens the purchase popup.
	 */
	static class PurchaseHandler extends Handler{
		public static final int MSG_REMOVE_PURCHASE_HELPER = 0;
		public static final int MSG_SHOW_PURCHAE_ALERT = 1;

		PurchaseManagerCommon mMnger;
		public PurchaseHandler(PurchaseManagerCommon mgr){
			mMnger = mgr;
		}

		/**
		 * Posts the release 100 ms later, whereas removeHelperNow queues it without delay.
		 */
		public void removeHelperWithDelay(){
			sendEmptyMessageDelayed(MSG_REMOVE_PURCHASE_HELPER, 100);
		}
		public void removeHelperNow(){
			sendEmptyMessage(MSG_REMOVE_PURCHASE_HELPER);
		}
		public void showNeedPurchsePopup(int millisec){
			if (millisec == 0)
				mMnger.showNeedPurchsePopup(null);
			else
				sendMessageDelayed(Message.obtain(this, MSG_SHOW_PURCHAE_ALERT), millisec);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what){
			case MSG_REMOVE_PURCHASE_HELPER:
				mMnger.releasePurchaseObjects();
				break;
			case MSG_SHOW_PURCHAE_ALERT:
				mMnger.showNeedPurchsePopup(null);
				break;
			}
		}
	}
}
