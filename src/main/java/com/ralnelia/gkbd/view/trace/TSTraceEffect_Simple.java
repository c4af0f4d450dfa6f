/*
 * Draws the three non-animated trace highlights: a translucent circle, a glow passed to the key
 * painter, or a bar sweeping down the key. initNode gives each new key the next colour from the
 * set for the current type. drawEffectEX dispatches on mEffectType, and any id other than button
 * or laser is drawn as the circle. Each style fades as the base class counts the item's age down.
 */
package com.ralnelia.gkbd.view.trace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.util.UnitUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;

public class TSTraceEffect_Simple extends TSTraceEffect {
	
	private int mEffectType;
	
	/**
	 * The colours are plain RGB; the draw methods OR an alpha byte on top.
	 */
	protected static final int[] s_COLOR_SET_CIRCLE = {0x5EFFF8, 0xFFFF60, 0xF796FF};
	protected static final int[] s_COLOR_SET_BUTTON = {0x1114BE, 0xE932FB, 0x41EA5E};
	protected static final int[] s_COLOR_SET_LASER = {0x00FF16, 0x00ffff, 0xFF60FF};

	/**
	 * Shared across types and instances, so successive keys rotate through the colours.
	 */
	protected static int mColorIndex = 0;
	/**
	 * Bar thickness in pixels, computed once from 2dp by the first constructor.
	 */
	protected static int mLaserWeight = 0;

	protected static int getNewColor(int effectType) {
		int[] COLOR_SET = s_COLOR_SET_CIRCLE;
		switch(effectType){
		case VALUE_PREF_TRACE_EFFECT_BUTTON:
			COLOR_SET = s_COLOR_SET_BUTTON;
			break;
		case VALUE_PREF_TRACE_EFFECT_LASER:
			COLOR_SET = s_COLOR_SET_LASER;
			break;
		}
		
		// Increments first, then wraps. Starting from 0, the colours returned are at index 1, then
		// 2, then 0.
		mColorIndex = ++mColorIndex % COLOR_SET.length;
		return COLOR_SET[mColorIndex];
	}

	public TSTraceEffect_Simple(Context context, int effectType) {
		super(context);
		mEffectType = effectType;
		if(mLaserWeight == 0){
			mLaserWeight = (int) UnitUtil.pixcelFromDP(2);
		}
	}
	
	public void setEffectType(int effectType){
		mEffectType = effectType;
	}

	@Override
	protected void initNode(TSTraceKeySetListItem item, TSKey key) {
		if(item!=null){
			item.mArg1 = getNewColor(mEffectType);
		}
	}

	@Override
	protected void drawEffectEX(Canvas canvas, Paint paint, TSTraceKeySetListItem item, DrawKeyCallback callback) throws Exception {
		if (item == null || paint == null) return;

		switch (mEffectType) {
		case VALUE_PREF_TRACE_EFFECT_BUTTON:
			drawEffectEX_BUTTON(canvas, paint, item, callback);
			break;
		case VALUE_PREF_TRACE_EFFECT_LASER:
			drawEffectEX_LASER(canvas, paint, item, callback);
			break;
		default:
			drawEffectEX_CIRCLE(canvas, paint, item, callback);
			break;
		}
	}

	private void drawEffectEX_CIRCLE(Canvas canvas, Paint paint, TSTraceKeySetListItem item, DrawKeyCallback callback) throws Exception {
		if (item == null || item.mKey == null) return;
		Rect rect = item.mKey.getRect();
		if(rect==null) return;
		final int p = 200;
		int cx 	= (rect.left+rect.right)/2;
		int cy 	= (rect.top+rect.bottom)/2;
		// The radius is 70/200 of the shorter side, so the circle spans 70% of it.
		int r 	= Math.min(rect.width(), rect.height()) * 70 / p;
		
		// Fully opaque above age 5, then a linear fade: age 3 gives 153, and age 0 gives 0, which
		// is raised to the floor of 10.
		int alpha = (item.mAge > 5) ? 255 : item.mAge * 255 / 5;
		
		if (alpha > 255) alpha = 255;
		else if(alpha < 10) alpha = 10;
		
		int color = alpha << 24 | item.mArg1;
		paint.setColor(color);
		
		canvas.drawCircle(cx, cy, r, paint);
		if(callback != null){
			callback.drawKey_without_bg(canvas, paint, item.mKey, item.mKeySkin, false, 0);
		}
	}

	private void drawEffectEX_BUTTON(Canvas canvas, Paint paint, TSTraceKeySetListItem item, DrawKeyCallback callback) throws Exception {
		// Alpha falls linearly with age: age 10 gives 255, age 4 gives 102 and age 0 gives 0.
		int alpha = item.mAge * 255 / 10;
		int color = alpha << 24 | item.mArg1;

		// The glow is set as the paint's shadow layer and is also passed to the key painter as its
		// pressed colour.
		paint.setShadowLayer(5, 0, 0, color);
		
		if(callback 	!= null){
			callback.drawKey_without_bg(canvas, paint, item.mKey, item.mKeySkin, false, color);
		}
		
		// Clearing the shadow keeps it off whatever is drawn next with this shared paint.
		paint.setShadowLayer(0, 0, 0, 0);
	}
	
	private void drawEffectEX_LASER(Canvas canvas, Paint paint, TSTraceKeySetListItem item, DrawKeyCallback callback) throws Exception {

		if (paint == null || item == null || item.mKey == null) return;
		int alpha = item.mAge * 255/10;
		int color = alpha << 24 | item.mArg1;
		
		paint.setShadowLayer(10, 0, 0, color);
		paint.setColor(color);
		RectPool pool	= RectPool.getInstance();

		TSRect drawRect = pool.obtainRect(item.mKey.getContentRect());
		// The bar moves down a tenth of the content height per step: age 10 puts it at the top,
		// age 5 halfway and age 0 at the bottom edge.
		drawRect.rect.top += (drawRect.rect.height() * (MAX_TRACE_EFFECT_FRAME-item.mAge) / MAX_TRACE_EFFECT_FRAME);
		drawRect.rect.bottom = drawRect.rect.top + mLaserWeight;
		canvas.drawRect(drawRect.rect, paint);
		// The pooled rect is returned after drawing so it can be obtained again.
		pool.recycleRect(drawRect);
		
		// The shadow is cleared before the key is drawn, so the key itself gets no glow.
		paint.setShadowLayer(0, 0, 0, 0);
		if(callback != null){
			callback.drawKey_without_bg(canvas, paint, item.mKey, item.mKeySkin, false, 0);
		}
	}

}
