/*
 * Previews a skin image inside a framed box and, while marked as applying, overlays a badge near
 * its top-left. onDraw nests rectangles borrowed from RectPool. The outer one is a grey frame
 * starting 2 dp from the left, the next a light fill 1 dp inside it, and the innermost holds the
 * stretched skin image 3 dp further in.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.UnitUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;

public class TSSkinImagePreView extends View {

	boolean mbApplying = false;
	Drawable mSkinImage;
	Drawable mApplyingImage;
	public TSSkinImagePreView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		Resources resources = context.getResources();
		try {
			// The badge is looked up by name at runtime. If the lookup or load fails it stays null
			// and is never drawn.
			int resId = resources.getIdentifier("skin_sel_tag_applying", "drawable", context.getPackageName());
			mApplyingImage = resources.getDrawable(resId);
		} catch (Exception e) {
			mApplyingImage = null;
		}
	}
	
	public void setImage(Drawable skinImage) {
		mSkinImage = skinImage;
		this.invalidate();
	}
	
	public void setApplying(boolean applying) {
		// The view redraws only when the flag actually changes.
		if(mbApplying != applying) {
			mbApplying = applying;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		int leftGap = (int) UnitUtil.pixcelFromDP(2);
		int borderWidth = (int) UnitUtil.pixcelFromDP(1);
		
		RectPool tsrectPool = RectPool.getInstance();
		TSRect rectTS = tsrectPool.obtainRect(leftGap, 0, this.getWidth(), this.getHeight());
		Rect rect = rectTS.rect;
		TSRect rectTS4 = null;
		
		Paint paint = TSGraphicsUtil.obtainPaint(null);
		
		canvas.drawColor(0);
		
		paint.setColor(0xff7e7e7e);
		canvas.drawRect(rect, paint);
			
			//draw center rect
			TSRect rectTS2 = tsrectPool.obtainRect(rect);
			Rect _rect2 = rectTS2.rect;
			_rect2.left+=borderWidth;
			_rect2.right-=borderWidth;
			_rect2.top+=borderWidth;
			_rect2.bottom-=borderWidth;
			
			paint.setColor(0xfff6f6f6);
			canvas.drawRect(_rect2, paint);
			
				TSRect rectTS3 = tsrectPool.obtainRect(_rect2);
				Rect _rect3 = rectTS3.rect;
				int imageGap = (int) UnitUtil.pixcelFromDP(3);
				_rect3.left+=imageGap;
				_rect3.right-=imageGap;
				_rect3.top+=imageGap;
				_rect3.bottom-=imageGap;
				
				
				//draw stretched image
				if(mSkinImage != null)
					TSGraphicsUtil.drawImage(canvas, mSkinImage, _rect3);

				if(mbApplying && mApplyingImage!=null) {
					// Any exception while sizing or drawing the badge just skips the badge.
					try {
						rectTS4 = tsrectPool.obtainRect(_rect3);
						Rect _rect4 = rectTS4.rect;
						
						// The badge is 40% of the image area's width, and its height keeps the
						// drawable's aspect ratio. For example, a 200 px wide area and a 60x30
						// badge give 80 by 40.
						int pWidth = (int)((float)_rect3.width() * 0.4f);
						int pHeight = pWidth * mApplyingImage.getIntrinsicHeight() / mApplyingImage.getIntrinsicWidth();
						
						// The badge is pinned to the view's left edge and to the top of the image
						// area.
						_rect4.left = 0;
						_rect4.right = pWidth;
						_rect4.bottom = _rect4.top + pHeight;
						
						TSGraphicsUtil.drawImage(canvas, mApplyingImage, _rect4);
					} catch(Exception ex) {
						
					}
					tsrectPool.recycleRect(rectTS4);
				}

				// Every borrowed rectangle goes back to the pool once drawing is done.
				tsrectPool.recycleRect(rectTS);
			tsrectPool.recycleRect(rectTS2);
		tsrectPool.recycleRect(rectTS3);
		
		
		TSGraphicsUtil.recylePaint(paint);
	}

}
