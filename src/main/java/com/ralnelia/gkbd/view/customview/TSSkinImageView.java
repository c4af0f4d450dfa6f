/*
 * Draws a skin preview tile: a grey 1dp frame starting 2dp from the left edge, a light fill inside
 * it, the skin drawable inset a further 3dp, and, while the applying flag is set, a marker
 * drawable over the top-left part of the content. setImage and setApplying only store state and
 * request a redraw, and onDraw builds every nested rectangle from the one around it. Each
 * rectangle is borrowed from RectPool, and the paint from TSGraphicsUtil, and each is handed back
 * before onDraw returns.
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

public class TSSkinImageView extends View{

	Drawable mSkinImage;

	boolean mbApplying = false;
	Drawable mApplyingImage;

	public TSSkinImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

//mApplyingImage
		Resources r = context.getResources();
		try{
			// The marker is looked up by name at runtime; if the lookup throws, the field stays
			// null and onDraw never draws the marker.
			mApplyingImage = r.getDrawable(r.getIdentifier("skin_sel_tag_applying","drawable", context.getPackageName()));
		}catch(Exception e){
			mApplyingImage = null;
		}
	}

	public void setImage(Drawable image){
		mSkinImage = image;
		invalidate();
	}

	public void setApplying(boolean flag){
		// Redraws only when the flag actually changes.
		if(mbApplying != flag){
			mbApplying = flag;
			invalidate();
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int left_margin = (int)UnitUtil.pixcelFromDP(2.0f);
		int line_width = (int)UnitUtil.pixcelFromDP(1.0f);
		RectPool pool = RectPool.getInstance();
		// With 2dp equal to 4px on a 200x100 view, the frame rect is (4,0,200,100).
		TSRect myRect = pool.obtainRect(left_margin, 0, getWidth(), getHeight());
		Paint p = TSGraphicsUtil.obtainPaint(null);

		//외곽선 경계를 그려준다.
		canvas.drawColor(0x00000000);
		p.setColor(0xFF7E7E7E);
        canvas.drawRect(myRect.rect, p);

        // Each inner rect starts as a copy of the rect around it and is shrunk. The braces only
        // scope the locals, and rects are returned to the pool innermost first.
        TSRect btn_rect = pool.obtainRect(myRect.rect);{
        	Rect btn_r = btn_rect.rect;
    		btn_r.left += line_width; btn_r.right -= line_width;
    		btn_r.top += line_width; btn_r.bottom -= line_width;

            p.setColor(0xFFF6F6F6);
            canvas.drawRect(btn_r, p);

            TSRect btn_content = pool.obtainRect(btn_r);{
	    		Rect btn_content_r = btn_content.rect;

	    		int inset = (int)UnitUtil.pixcelFromDP(3);

	    		btn_content_r.left+=inset;
	    		btn_content_r.right-=inset;
	    		btn_content_r.top+=inset;
	    		btn_content_r.bottom-=inset;

	    		if(mSkinImage!=null)
	    			TSGraphicsUtil.drawImage(canvas, mSkinImage, btn_content_r);

				if(mbApplying && mApplyingImage!=null){
					TSRect img_rect = null;
					try{
						img_rect = pool.obtainRect(btn_content_r);
						Rect img_r = img_rect.rect;

						img_r.left = 0;
					 	// The marker is 40% of the content width, and its height keeps the
					 	// drawable's aspect ratio. For example, content 150 wide and a 40x20
					 	// drawable give 60x30. Its left edge is pinned to x 0, not to the
					 	// content's left.
					 	img_r.right = (int)(btn_content_r.width()*0.4f);

					 	int img_width = img_r.width();
					 	int img_height = mApplyingImage.getIntrinsicHeight()*img_width/mApplyingImage.getIntrinsicWidth();
					 	img_r.bottom = img_r.top + img_height;

						TSGraphicsUtil.drawImage(canvas, mApplyingImage, img_r);
					}catch(Exception e){
					}
					// Recycled after the try block, so the rect goes back to the pool even when
					// sizing or drawing throws.
					pool.recycleRect(img_rect);
				}
            }pool.recycleRect(btn_content);
        }pool.recycleRect(btn_rect);

        pool.recycleRect(myRect);

        TSGraphicsUtil.recylePaint(p);
	}
}
