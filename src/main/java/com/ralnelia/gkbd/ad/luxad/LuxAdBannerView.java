/*
 * Shows a single ad as a black banner with an optional square icon on the left and a text label to
 * its right. bindAd stores the ad and listener, reports the ad as shown, and schedules a redraw.
 * onDraw draws nothing until an ad is bound and the view has a size. Layout is computed lazily in
 * updateLayout and cached by view size.
 */
package com.ralnelia.gkbd.ad.luxad;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.util.TextRenderUtil;

public class LuxAdBannerView extends View {
	/**
	 * Size used for the last layout; updateLayout returns early while the size is unchanged.
	 */
	private int lastWidth;
	private int lastHeight;
	private float textSize;
	private Rect iconBounds;
	private Rect textBounds;
	private String label;
	private Paint textPaint;
	private GradientDrawable background;
	private Drawable iconDrawable;
	/**
	 * Ensures the click listener is set only once across repeated bindAd calls.
	 */
	boolean listenerAttached;

	LuxAdListener listener;
	LuxAdData ad;
	
	public static LuxAdBannerView create(Context context) {
		return new LuxAdBannerView(context);
	}
	
	public LuxAdBannerView(Context context) {
		super(context);
	}

	public LuxAdBannerView(Context c, AttributeSet attrs) {
		super(c, attrs);
	}

	/**
	 * Clearing ad makes onDraw skip all drawing even if the view is shown again.
	 */
	public void hide() {
		if (ad != null) {
			ad = null;
		}
		setVisibility(View.GONE);
	}

	private void updateLayout(int width, int height) {
		if(lastWidth == width && lastHeight == height)
			return;
		if (textPaint == null) {
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		}
		// The size is fitted to a fixed sample string, so longer labels are left to drawText to
		// handle.
		textSize = TextRenderUtil.fitTextSize(textPaint, "TEST AD", width * 0.7f, height * 0.6f);
		textPaint.setTextSize(textSize);
		textPaint.setColor(0xffffffff);

		// height of the icon and the text area
		int fitHeight = (int) (height * 0.8f);
		if (iconBounds == null) {
			iconBounds = new Rect();
		}
		if (textBounds == null) {
			textBounds = new Rect();
		}
		// Example: height 100 gives fitHeight 80, a margin of 10, and an icon from 10 to 90 on
		// both axes; text then starts at 100 and ends at width minus 10.
		iconBounds.top = (height - fitHeight) >> 1;
		iconBounds.bottom = iconBounds.top + fitHeight;
		iconBounds.left = iconBounds.top;
		iconBounds.right = iconBounds.left + fitHeight;
		if (iconDrawable == null) {
			// With no icon its width collapses to zero, so text starts at twice the margin.
			iconBounds.right = iconBounds.left;
		}

		textBounds.set(iconBounds);
		textBounds.left = iconBounds.right + iconBounds.top;
		textBounds.right = width - iconBounds.top;

		if (background == null) {
			background = new GradientDrawable(
					GradientDrawable.Orientation.LEFT_RIGHT, new int[] {
							0x00000000, 0x30000000, 0xff000000 });
		}
		// Covers the rightmost square of the text band, fading from transparent to black.
		background.setBounds(width - height, textBounds.top, width, textBounds.bottom);

		lastWidth = width;
		lastHeight = height;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		if (width == 0 || height == 0 || ad == null) {
			return;
		}
		
		canvas.drawColor(0xff000000);
		
		updateLayout(width, height);
		
		if (iconDrawable != null) {
			iconDrawable.setBounds(iconBounds);
			iconDrawable.draw(canvas);
		}
		
		if (label != null && label.length() > 0) {
			TextRenderUtil.drawText(canvas, textPaint, textBounds, label, 32);
		}
		// Drawn after the label so long text fades out toward the right edge.
		background.draw(canvas);
	}

	public boolean bindAd(LuxAdListener _listener, LuxAdData data) {
		listener = _listener;
		ad = data;
		iconDrawable = null;
		boolean success = false;

		if (ad == null) {
			setVisibility(GONE);
		} else {
			if (ad.icon != null) {
				iconDrawable = new BitmapDrawable(getContext().getResources(), ad.icon);
			}
			if (ad.label != null && ad.label.length() > 0) {
				label = ad.label;
			} else {
				label = ad.text;
			}
			if (listener != null) {
				listener.onAdShown();
			}
			if (!listenerAttached) {
				// Reads the listener field at click time, so a later bindAd redirects clicks
				// without a new listener.
				setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onAdClick();
						}
					}
				});
				listenerAttached = true;
			}
			// Forces a relayout, because icon presence changes the bounds even when the size stays
			// the same.
			lastWidth = 0;
			lastHeight = 0;
			setVisibility(VISIBLE);
			postInvalidate();
			success = true;
		}
		return success;
	}

	
}
