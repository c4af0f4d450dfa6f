/*
 * Sets up one shared ad helper that knows a default unit ID for the banner and medium-rectangle
 * sizes, extra IDs stored under the key "kr", and a list of test devices, all registered before
 * the instance is handed out. createAdViewParam builds the settings for each ad view. For those
 * two sizes only, it attaches a local fallback image whose click asks the running IME's purchase
 * manager to start a purchase.
 */
package com.ralnelia.gkbd.ad.admob;

import android.app.Activity;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdSize;
import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.globalkeyboard.R;
import com.ralnelia.globalkeyboard.TSGlobalIME;

public final class TSAdmobHelperImple extends TSAdmobHelper{

	private static final boolean ADMOB_DEBUG_MODE = false;

	public static final String[] ADMOB_DEBUG_DEVICES = new String[]{
		"457FDC03F1EB06FDD3444904A9CBC001"
		,"E14F0FFC6479C289F108770C2A5FAA6D"
		,"11501CDFA9DA29DE6C08128B389238B9"
	};
	
	private static final String ADMOB_BANNER_ADMOB_ONLY = "ca-app-pub-0000000000000000/0000000000";
	private static final String ADMOB_300_250_ADMOB_ONLY = "ca-app-pub-0000000000000000/0000000000";
	private static final String ADMOB_BANNER_HOUSEAD_ONLY = "ca-app-pub-0000000000000000/0000000000";
	private static final String ADMOB_300_250_HOUSEAD_ONLY = "ca-app-pub-0000000000000000/0000000000";
	
	private static TSAdmobHelperImple singletone = null;
	
	/**
	 * The first call runs the constructor (the "kr" entries and test devices) and then sets the
	 * per-size defaults. Later calls return that same object.
	 */
	public static TSAdmobHelperImple getInstance(){
		
		if(singletone == null){
			singletone = new TSAdmobHelperImple();

			singletone.setDefaultPublisherID(AdSize.BANNER, ADMOB_BANNER_ADMOB_ONLY);
			singletone.setDefaultPublisherID(AdSize.MEDIUM_RECTANGLE, ADMOB_300_250_ADMOB_ONLY);
		}
		return singletone;
	}
	
	public TSAdViewParam createAdViewParam(Activity c, FrameLayout parentView, AdSize style){
		TSAdViewParam p = new TSAdViewParam(c,parentView, style);

		int id = 0;
		// AdSize values are compared with ==, so only the BANNER and MEDIUM_RECTANGLE constants
		// themselves match. Any other size leaves id at 0 and gets no fallback ad.
		if(style == AdSize.BANNER){
			id = R.drawable.def_ad_banner;
		}else if(style == AdSize.MEDIUM_RECTANGLE){
			id = R.drawable.def_ad_wide;
		}

		if(id != 0){
			p.setDefaultAd(id, 0, new TSAdViewParam.onDefaultAdClickListner() {
				
				@Override
				public void onClickDefaultAd(int id) {
					// The IME and purchase manager are looked up when the click happens. If either
					// is missing, the click does nothing.
					TSGlobalIME ime = TSGlobalIME.getIme();
					if(ime != null){
						TSPurchaseManager purchaseManager = TSPurchaseManager.getInstance(ime);
						if(purchaseManager != null){
							purchaseManager.goPurchase();
						}
					}
				}
			});
		}
		
		return p;
	}
	private TSAdmobHelperImple(){
		super(ADMOB_DEBUG_MODE);
		
		addPublisherID(AdSize.BANNER, "kr", ADMOB_BANNER_ADMOB_ONLY);
		addPublisherID(AdSize.MEDIUM_RECTANGLE, "kr", ADMOB_300_250_ADMOB_ONLY);
		
		// Registers every entry of ADMOB_DEBUG_DEVICES as a test device.
		for(int i=0; i<ADMOB_DEBUG_DEVICES.length; i++){
			addTestDevice(ADMOB_DEBUG_DEVICES[i]);
		}
	}

}
