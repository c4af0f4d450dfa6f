/*
 * Shows a purchase-confirmation panel that offers three priced options plus an ad-supported choice
 * in a radio group, and reports the user's pick to a listener. The view starts hidden. showNow()
 * wires it up once through findAllViews() and then makes it visible. findAllViews() fills the
 * price labels from the arrays given to setPriceString(); when either array lacks a first entry,
 * it takes the prices from TSPurchaseManager instead. The checked radio button is recorded in
 * iaptype. Both buttons hide the view through doNotifyPurchase() and pass the chosen index, or -1
 * for later, to the Callback. setPriceString() has to run before the first showNow() for its
 * arrays to be used.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.globalkeyboard.R;

import java.util.Locale;

public class TSPurchaseConfirmView extends LinearLayout {

	private TextView mConfirmTextView;
	private Callback mCallback;
	/**
	 * Price labels for the three paid options. findAllViews() reads indexes 0 to 2, so a
	 * replacement array needs at least three entries.
	 */
	private String[] mSZPriceString = new String[3];
	private String[] mSZMonthlyPriceString = new String[3];
	/**
	 * Set once findAllViews() has run. The guard matters because the label text is replaced by its
	 * formatted form, and formatting it a second time would start from already-filled text.
	 */
	protected boolean mbViewIsInit = false;
	/**
	 * Index handed to the callback on purchase: 0, 1 or 2 for the priced radio buttons, or -101
	 * for the ad option.
	 */
	protected int iaptype ;
	
	public TSPurchaseConfirmView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVisibility(View.GONE);
		
	}

	/**
	 * Stores both arrays by reference. A null at index 0 of either one makes findAllViews() fetch
	 * all prices from TSPurchaseManager instead.
	 */
	public void setPriceString(String[] str,String[] str2)
	{
		mSZPriceString = str;
		mSZMonthlyPriceString = str2;
	}
	protected void findAllViews() {
		if (mbViewIsInit) {
			return;
		}

		String szConfirmOrg;
		TextView tempView = (TextView) findViewWithTag("confirm_purchase_price");
		final TextView tempView1 =  (TextView) findViewWithTag("confirm_purchase_price1");
		final TextView tempView2 =  (TextView) findViewWithTag("confirm_purchase_price2");
		
		if (tempView != null) {
			// The label text from the layout serves as a format pattern, so it is read before
			// being overwritten below.
			szConfirmOrg = tempView.getText().toString();
			String szOrg1 =  tempView1.getText().toString();
			String szOrg2 =  tempView2.getText().toString();

			TSPurchaseManager purchaseMng = TSPurchaseManager.getInstance(getContext());

			String[] szPrivce = mSZPriceString;
			String[] szMPrivce = mSZMonthlyPriceString;
			Log.d("TSPurchaseConfirmView","szPrivce :" + szPrivce+ " szMPrivce :"+ szMPrivce);
			
			

			
			// Fallback path: it builds fresh arrays and asks the purchase manager for each index 0
			// to 2. Every call passes a literal string as its second argument.
			if(mSZPriceString[0] == null || mSZMonthlyPriceString[0] == null)
			{
				szPrivce = new String[3];
				szMPrivce = new String[3];

					for(int i =0; i<3 ; i++)
				{
					szPrivce[i] = null;
					szMPrivce[i] = null;
				}

				if(purchaseMng.hasPriceString())
				{
					Log.d("TSPurchaseConfirmView","purchaseMng.hasPriceString() if +++90");
					szPrivce[0] = purchaseMng.getPriceString(0,"￦1,999");
					szMPrivce[0] = purchaseMng.getPriceMonthly(0,"2000");

					szPrivce[1] = purchaseMng.getPriceString(1,"￦2,499");
					szMPrivce[1] = purchaseMng.getPriceMonthly(1,"4500");

					szPrivce[2] = purchaseMng.getPriceString(2,"￦4,499");
					szMPrivce[2] = purchaseMng.getPriceMonthly(2,"4500");
				}
				else if(purchaseMng.hasLocaPriceString())
				{
					Log.d("TSPurchaseConfirmView","purchaseMng.hasLocaPriceString() elif +++102");
					szPrivce[0] = purchaseMng.getPriceString(0,"￦1,999");
					szMPrivce[0] = purchaseMng.getPriceMonthly(0,"2000");

					szPrivce[1] = purchaseMng.getPriceString(1,"￦2,499");
					szMPrivce[1] = purchaseMng.getPriceMonthly(1,"2500");

					szPrivce[2] = purchaseMng.getPriceString(2,"￦4,499");
					szMPrivce[2] = purchaseMng.getPriceMonthly(2,"4500");
				}
				else
				{
					Log.d("TSPurchaseConfirmView","purchaseMng.hasLocaPriceString() else +++115");
					szPrivce[0] = purchaseMng.getPriceString(0,"￦1,999");
					szMPrivce[0] = purchaseMng.getPriceMonthly(0,"2000");

					szPrivce[1] = purchaseMng.getPriceString(1,"￦2,499");
					szMPrivce[1] = purchaseMng.getPriceMonthly(1,"2500");

					szPrivce[2] = purchaseMng.getPriceString(2,"￦4,499");
					szMPrivce[2] = purchaseMng.getPriceMonthly(2,"4500");
					
					
				}
				Log.d("TSPurchaseConfirmView","+++127 pricePremimum=" +  szPrivce);
			}
			
			// Each label pattern receives its price as the first argument and an empty string as
			// the second. Arguments the pattern does not reference are ignored. For example, the
			// pattern "%s" with price "￦1,999" yields "￦1,999", and a null price prints as "null".
			String szNewText1 = String.format(Locale.getDefault(), szConfirmOrg,  szPrivce[0],"");
			String szNewText2 = String.format(Locale.getDefault(), szOrg1,  szPrivce[1],"");
			String szNewText3 = String.format(Locale.getDefault(), szOrg2,  szPrivce[2],"");
			Log.d("TSPurchaseConfirmView","+++139 szNewText1 :" + szNewText1 + "szPrivce[0] :"+ szMPrivce[0]);
			Log.d("TSPurchaseConfirmView","+++139 szNewText2 :" + szNewText2 + "szPrivce[1] :"+ szMPrivce[1]);
			Log.d("TSPurchaseConfirmView","+++139 szNewText3 :" + szNewText3 + "szPrivce[2] :"+ szMPrivce[2]);
			
			tempView.setText(szNewText1);
			tempView1.setText(szNewText2);
			tempView2.setText(szNewText3);

			RadioGroup rg =  (RadioGroup) findViewWithTag("radio_group");
			// check() runs before the listener is attached, so the listener does not fire for this
			// default and iaptype is set to match by hand.
			rg.check(R.id.raido_button_sub);
			iaptype = 0;
			
			// Maps the checked radio button to the SKU index passed to the callback
			rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
						
						if ( checkedId == R.id.raido_button_sub) {
							iaptype = 0;
					} else if( checkedId == R.id.raido_button_iap6 )
					{
						iaptype = 1;
					} else if( checkedId == R.id.raido_button_iap12 )
					{
						iaptype = 2;
					}else if( checkedId == R.id.raido_button_aduse )
					{
						// The ad option uses a negative value that differs from the SKU indexes 0
						// to 2 and from the -1 sent by the later button.
						iaptype = -101;
					} else{
						// Any unrecognised id falls back to the first option.
						iaptype = 0;
					}
					
				}
			});
				RadioButton rb1 = (RadioButton) findViewById(R.id.raido_button_sub);
				RadioButton rb2 = (RadioButton) findViewById(R.id.raido_button_iap6);
				RadioButton rb3 = (RadioButton) findViewById(R.id.raido_button_iap12);
				
				// The radio buttons repeat the formatted label text. They are updated only when
				// all three buttons are found.
				if(!(rb1 == null || rb2 == null || rb3== null))
				{
					rb1.setText(szNewText1);
					rb2.setText(szNewText2);
					rb3.setText(szNewText3);
				}  	
		}

		mConfirmTextView = (TextView) findViewWithTag("tv_confirm_purchase");

		Button btnNow = (Button) findViewWithTag("btn_purchase_now");
		if (btnNow != null) {
			btnNow.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d("TSPurchaseConfirmView","+++209 btn_purchase_now iaptype="+iaptype);
					// Passes the index last recorded by the radio listener, which is 0 if the user
					// never changed the selection.
					doNotifyPurchase(true, iaptype);
				}
			});
		}

		Button btnLater = (Button) findViewWithTag("btn_purchase_later");
		if (btnLater != null) {
			btnLater.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Declining reports -1 as the index.
					doNotifyPurchase(false, -1);
				}
			});
		}

		Button btnFaq = (Button) findViewWithTag("btn_faq");
		if(btnFaq != null) {
			btnFaq.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showFaq();
				}
			});
		}
		mbViewIsInit = true;
	}

	/**
	 * Builds a cancelable FAQ dialog from the dlg_faq layout. The OK button only closes it, since
	 * AlertDialog dismisses the dialog after a button listener runs.
	 */
	private void showFaq() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setCancelable(true);
		builder.setTitle(R.string.btn_faq);
		View view = LayoutInflater.from(getContext()).inflate(R.layout.dlg_faq, null);

		builder.setView(view);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Do nothing.
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private String cal(String szPrivce, int calPrice, String szCurruncy) {
		String result = null;
		if (szPrivce == null) {
			return result;
		}

		int newPrt = Integer.parseInt(szPrivce) / calPrice;
		if (newPrt > 0) {
			if (szCurruncy != null && szCurruncy.length() > 1) {
				result = szCurruncy.substring(0, 1) + String.valueOf(newPrt);
			}
		}
		return result;
	}

	/**
	 * Child views are looked up here rather than in the constructor, which runs before the
	 * layout's children are added.
	 */
	public void showNow() {
		if (mbViewIsInit == false) {
			findAllViews();
		}

		setVisibility(View.VISIBLE);
	}

	private void stopView() {
		setVisibility(View.GONE);
	}

	/**
	 * Hides the view before notifying, so the callback sees it already gone. With no callback set,
	 * the choice is dropped.
	 */
	protected void doNotifyPurchase(boolean purchase, int iaptype) {
		stopView();
		if (mCallback != null) {
			mCallback.onPurchaseConfirmViewDone(purchase, iaptype);
		}
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	/**
	 * skuindex is 0 to 2 or -101 when purchase is true, and -1 when purchase is false.
	 */
	public interface Callback {
		void onPurchaseConfirmViewDone(boolean purchase, int skuindex);
	}
}
