/*
 * Shows a purchase confirmation panel that stays hidden until showNow(). The first showNow() binds
 * child views by tag: it puts the price into the layout's price text and hooks the content image
 * and the buttons to report a button code. When the trial has not expired, it also drops the first
 * line of the confirm text. Every click hides the panel first and then passes the code to
 * Callback. RoundBoxDrawable draws a rounded box as a border colour with an inner colour inset by
 * the border width.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.gkbd.purchase.TSPurchaseManager;

import java.util.Locale;

public class TSPurchaseConfirmLuxView extends LinearLayout {

	protected boolean mbViewIsInit=false;
	private TextView mConfirmTextView;
	private Callback mCallback;
	
	/**
	 * Codes sent to Callback; the content image and the OK button both send BTN_LUX_OK.
	 */
	public static final int BTN_LUX_OK=0;
	public static final int BTN_LUX_CANCEL=1;
	public static final int BTN_LUX_PURCHAE_APP=2;

	private Bitmap mIconDrawable;
	protected ImageView mImgLuxBody;
	
	public interface Callback {
		void onPurchaseConfirmLuxBtnClick(int btnIndex);
	}
	
	public TSPurchaseConfirmLuxView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setVisibility(View.GONE);
	}

	protected void findAllViews() {
		if (mbViewIsInit) {
			return;
		}
		
		TextView textView=(TextView)findViewWithTag("confirm_purchase_price");
		if (textView!=null) {
			// The layout's text serves as the format string, so a template of "Price: %s" with
			// price "$2" becomes "Price: $2".
			String format=textView.getText().toString();
			
			TSPurchaseManager pm=TSPurchaseManager.getInstance(getContext());
			String price=" ";
			// The store price string is tried first, then the local one, or else a single space is
			// used; index 0 is the price shown here.
			if (pm.hasPriceString()) {
				price=pm.getPriceString(0, " ");	
			} else if (pm.hasLocaPriceString()) {
				price=pm.getPriceStringFromLocal(0, " ");
			}
			textView.setText(String.format(Locale.getDefault(), format, price));
		}
		
		mImgLuxBody=(ImageView)findViewWithTag("img_lux_content");
		if (mImgLuxBody!=null) {
			if (mIconDrawable!=null) {
				mImgLuxBody.setImageBitmap(mIconDrawable);
				mImgLuxBody.setScaleType(ImageView.ScaleType.FIT_XY);
			} 
		}

		if (mImgLuxBody!=null) {
			mImgLuxBody.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					doNotifyPurchase(BTN_LUX_OK);
				}
			});
		}
		
		mConfirmTextView=(TextView)findViewWithTag("tv_confirm_purchase");
		
		Button okButton=(Button)findViewWithTag("btn_lux_ok");
		if (okButton!=null) {
			okButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					doNotifyPurchase(BTN_LUX_OK);
				}
			});
		}
		
		Button cancelButton=(Button)findViewWithTag("btn_lux_cancel");
		if (cancelButton!=null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					doNotifyPurchase(BTN_LUX_CANCEL);
				}
			});
		}
		
		Button purchaseButton=(Button)findViewWithTag("btn_purchase_now");
		if (purchaseButton!=null) {
			purchaseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					doNotifyPurchase(BTN_LUX_PURCHAE_APP);
				}
			});
		}
		
		if (mConfirmTextView!=null) {
			TSPurchaseManager purchaseMgr=TSPurchaseManager.getInstance(getContext());
			if (purchaseMgr!=null && !purchaseMgr.isExpired()) {
				String confirmText=mConfirmTextView.getText().toString();
				// When the trial has not expired, everything up to and including the first newline
				// is dropped, so "A\nB" becomes "B". Text that starts with a newline, or has none,
				// is left as it is.
				int lineBreakIndex=confirmText.indexOf('\n');
				if (lineBreakIndex>0) {
					confirmText=confirmText.substring(lineBreakIndex+1);
					mConfirmTextView.setText(confirmText);
				}
			}
		}
		
		findViewWithTag("lux_container");
		mbViewIsInit=true;
	}

	public void showNow() {
		// Binding runs only once, on the first show.
		if (!mbViewIsInit) {
			findAllViews();
		}
		
		setVisibility(View.VISIBLE);
	}
	
	private void stopView() {
		setVisibility(View.GONE);
	}
	
	protected void doNotifyPurchase(int btnIndex) {
		// The panel is hidden before the callback, so a callback that calls showNow() leaves it
		// visible.
		stopView();
		if (mCallback!=null) {
			mCallback.onPurchaseConfirmLuxBtnClick(btnIndex);
		}
	}

	public void setCallback(Callback callback) {
		mCallback=callback;
	}

	static class RoundBoxDrawable extends Drawable {

		private int mBorderColor;
		private int mInnerColor;
		private float mRadius;
		private float mBorderWidth;
		private RectF mRundRect;
		private Paint mPaint;
		
		
		public RoundBoxDrawable() {
			super();
			// Defaults are an 8 px corner radius and a 2 px border.
			mBorderColor=0xff80ab0b;
			mInnerColor=0xff000000;
			mRadius=8;
			mBorderWidth=2;
		}
		
		public void setRadius(float radius) {
			mRadius=radius;
		}
		
		public void setBorderColor(int color) {
			mBorderColor=color;
		}
		
		public void setInnerColor(int color) {
			mInnerColor=color;
		}
		
		public void setBorderWidth(float width) {
			mBorderWidth=width;
		}
		
		@Override
		public void draw(Canvas canvas) {
			
			if (canvas==null) {
				return;
			}
			
			// The paint and the rectangle are allocated on the first draw and reused after that.
			if (mPaint==null) {
				mPaint=new Paint();
				mPaint.setAntiAlias(true);
			}
			
			if (mRundRect==null) {
				mRundRect=new RectF();
			}
			
			Rect bound=getBounds();
			
			
			mRundRect.set(bound.left, bound.top, bound.right, bound.bottom);
			
			// With a width of zero the border pass is skipped, and the inner box alone fills the
			// whole bounds.
			if (mBorderWidth>0) {
				mPaint.setColor(mBorderColor);
				canvas.drawRoundRect(mRundRect, mRadius, mRadius, mPaint);
			}
			
			// The inner box is inset by the border width on every side: bounds 0 to 100 with width
			// 2 give 2 to 98, leaving a 2 px ring of the border colour drawn with the same radius.
			mRundRect.left+=mBorderWidth;
			mRundRect.right-=mBorderWidth;
			mRundRect.top+=mBorderWidth;
			mRundRect.bottom-=mBorderWidth;
			
			mPaint.setColor(mInnerColor);
			canvas.drawRoundRect(mRundRect, mRadius, mRadius, mPaint);
		}

		@Override
		public void setAlpha(int alpha) {
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		}

		@Override
		public int getOpacity() {
			return PixelFormat.UNKNOWN;
		}
		
	}
}
