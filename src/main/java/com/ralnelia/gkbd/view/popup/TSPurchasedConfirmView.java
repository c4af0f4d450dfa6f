/*
 * Shows what the user has already bought, with a button to the store and an OK button.
 * findAllViews() runs once from showNow(). It reads the purchased item strings from
 * TSPurchaseManager and the stored paid_item_id setting to decide which text and controls to show.
 * Both buttons hide the view and report through the Callback whether the store was chosen.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.util.TSCharSeq;
import com.ralnelia.globalkeyboard.R;

public class TSPurchasedConfirmView extends LinearLayout {

	private Callback mCallback;
	private Context mContext;
	protected boolean mbViewIsInit;

	public TSPurchasedConfirmView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mbViewIsInit = false;
		setVisibility(View.GONE);
	}

	protected void findAllViews() {
		if (mbViewIsInit) {
			return;
		}
		
		TextView tempView1 = (TextView) findViewWithTag("confirm_purchase_type");
		TextView tempView2 = (TextView) findViewWithTag("confirm_purchase_date");
		TextView tempView3 = (TextView) findViewWithTag("confirm_purchase_type_info");

		final Button btnPlayStore = (Button) findViewWithTag("btn_playstore");
		if (btnPlayStore != null) {
			btnPlayStore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doNotifyPurchase(true);
				}
			});
		}

		Button btnOk = (Button) findViewWithTag("btn_ok");
		if(btnOk != null) {
			btnOk.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doNotifyPurchase(false);
				}
			});
		}

		// Text is filled in only when all three labels exist in the layout.
		if (tempView1 != null && tempView2 != null && tempView3 != null) {
			TSPurchaseManager purchaseMang =  TSPurchaseManager.getInstance(mContext);
			
			String[] temp = purchaseMang.getPurchasedItemString();
			tempView3.setText(mContext.getString(R.string.confirm_purchase_type_info));
			
			// Without purchase data, the type and date labels are hidden instead.
			if(purchaseMang != null && temp != null)
			{
				boolean isPr = purchaseMang.isPurchased();
				
				String s1 = "";
				if(temp[0] != null)
					s1=purchaseMang.getPurchasedItemString()[0];

				String s2 = "";
				if(isPr)
				{
					TSCharSeq txtDate = TSCharSeq.obtainBuilder();
					if(purchaseMang.getPurchasedItemString() != null)
					{
						TSKeyboardSettings settings = TSKeyboardSettings .getInstance(mContext);
						
						// The stored item id is compared, ignoring case, with entries 0, 3 and 4
						// of the SKU id table to pick the layout. In the first two branches s2
						// stays empty, so the date label ends up cleared.
						if(TSPurchaseManager.mSKUID[0].equalsIgnoreCase(settings.getString("paid_item_id", null)))
						{
							// Item at SKU index 0: the type info text and the store button are
							// shown.
							txtDate.append(purchaseMang.getPurchasedItemString()[0]);
							tempView3.setVisibility(View.VISIBLE);
							btnPlayStore.setVisibility(View.VISIBLE);
						}
						else if(TSPurchaseManager.mSKUID[3].equalsIgnoreCase(settings.getString("paid_item_id", null))
								||TSPurchaseManager.mSKUID[4].equalsIgnoreCase(settings.getString("paid_item_id", null)))
						{
							// Items at SKU index 3 or 4: the info text is removed, and the store
							// button is hidden but keeps its space.
							txtDate.append(purchaseMang.getPurchasedItemString()[0]);
							tempView3.setVisibility(View.GONE);
							btnPlayStore.setVisibility(View.INVISIBLE);
						}
						else
						{
							// Any other item shows its date, taken from element 1 of the purchased
							// strings. For example, "X" becomes "(Date of purchase: X)".
							txtDate.append("(Date of purchase: ");
							txtDate.append(purchaseMang.getPurchasedItemString()[1]);
							txtDate.append(")");
							s2 = txtDate.toString();
							tempView3.setVisibility(View.GONE);
							btnPlayStore.setVisibility(View.INVISIBLE);
						}
					}
					else
					{
						s2 = mContext.getString(R.string.label_setting_puchaseinfo_sub_purchase);
					}
				}
				
				// When the user has not purchased, s2 is still empty, so the date label is
				// cleared.
				if(s1 != null)
					tempView1.setText(s1);
				if(s2 != null)
				tempView2.setText(s2);							
			}else{
				tempView1.setVisibility(View.INVISIBLE);
				tempView2.setVisibility(View.INVISIBLE);
			}
			
		}
		mbViewIsInit = true;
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
	 * True means the store button was pressed and false the OK button. The view is hidden before
	 * the callback runs.
	 */
	protected void doNotifyPurchase(boolean goPlayStore) {
		stopView();
		if (mCallback != null) {
			mCallback.onPurchaseConfirmViewDone(goPlayStore);
		}
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public interface Callback {
		void onPurchaseConfirmViewDone(boolean goPlayStore);
	}
}
