/*
 * Fills the bargain variant of the purchase confirm layout once, with the bargain period as a
 * start and end date and with the original and bargain prices. Views are found by tag, and any
 * that are missing are skipped. The inherited mbViewIsInit flag makes later calls return at once.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.gkbd.util.TSDateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TSPurchaseBargainConfirmView extends TSPurchaseConfirmView {

	private SimpleDateFormat sDateFormat;
	
	public TSPurchaseBargainConfirmView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void findAllViews() {
		if (mbViewIsInit) {
			return;
		}
		
		TSPurchaseManager purchaseMgr=TSPurchaseManager.getInstance(getContext());
		
		TextView duration=(TextView)findViewWithTag("tv_bargain_duration");

		if (duration!=null) {
			Date[] dates=new Date[2];
			// getBargainTerm fills slot 0 with the start and slot 1 with the end; the formatter is
			// created once and then reused.
			purchaseMgr.getBargainTerm(dates);
			if (sDateFormat==null) {
				sDateFormat=TSDateUtil.createDateFormat("yyyy.MM.dd");
			}
			duration.setText(TSDateUtil.createDateString(sDateFormat, dates[0])
					+" ~ "+TSDateUtil.createDateString(sDateFormat, dates[1]));
		}
		
		
		//prices
		String fromPrice=" ";
		String toPrice=" ";

		
		// Store price strings win over locally held ones. Index 1 fills the original price and
		// index 2 the bargain price; with neither source, both stay a single space.
		if (purchaseMgr.hasPriceString()) {
			fromPrice=purchaseMgr.getPriceString(1, " ");
			toPrice=purchaseMgr.getPriceString(2, " ");
		} else if (purchaseMgr.hasLocaPriceString()) {
			fromPrice=purchaseMgr.getPriceStringFromLocal(1, " ");
			toPrice=purchaseMgr.getPriceStringFromLocal(2, " ");
		}
		
		TextView fromPriceTV=(TextView)findViewWithTag("tv_price_orgin");
		if (fromPriceTV!=null) {
			fromPriceTV.setText(fromPrice);
		}

		TextView toPriceTV=(TextView)findViewWithTag("tv_price_bargain");
		if (toPriceTV!=null) {
			toPriceTV.setText(toPrice);
		}
		

		Button purchaseButton=(Button)findViewWithTag("btn_purchase_now");
		if (purchaseButton!=null) {
			purchaseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				}
			});
		}
		
		Button cancelButton=(Button)findViewWithTag("btn_purchase_later");
		if (cancelButton!=null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
				}
			});
		}
		
		
		
		// Set last, so that a later call does nothing.
		mbViewIsInit=true;
	}
}
