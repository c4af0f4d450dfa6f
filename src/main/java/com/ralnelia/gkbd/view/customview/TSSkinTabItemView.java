/*
 * A tab item that draws an icon with one or two title lines beside it. When the tab is selected or
 * pressed, it adds a green underline, and a divider can appear at its right edge depending on the
 * view-order bits. The title comes from the android:text attribute and is split at its first
 * newline. Touches arrive through the TSSingleTouchView hooks: down and move keep mbPresse, up
 * posts a delayed message, and mClickHandler calls the listener. A selected tab ignores down and
 * move, so it cannot be pressed again.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;
import com.ralnelia.gkbd.util.UnitUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;

public class TSSkinTabItemView extends TSSingleTouchView{

	String mTitle_Line1;
	String mTitle_Line2;

	Drawable[] mIcons;
	Drawable mDivider;

	View.OnClickListener mOnLickListner;

	boolean mbSelected;
	boolean mbPresse;
	int mViewOrder;

	public TSSkinTabItemView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The raw attribute value is read. A value of "@" followed by a numeric id is resolved as
		// a string resource.
		String hard_text = attrs.getAttributeValue("http://schemas.android.com/apk/res/android","text");
		if(hard_text!=null){
			if(hard_text.startsWith("@")){
				int id = Integer.parseInt(hard_text.substring(1));
				hard_text = context.getResources().getString(id);
			}

			// "A\nB" gives "A" and "B"; anything after a second newline stays in the second line.
			int line_pos = hard_text.indexOf("\n");
			if(line_pos >= 0){
				mTitle_Line1 = hard_text.substring(0, line_pos);
				mTitle_Line2 = hard_text.substring(line_pos+1);
			}
			else{
				mTitle_Line1 = hard_text;
				mTitle_Line2 = null;
			}
		}
	}

	public static final int VIEW_ORDER_LEFT = 1;
	public static final int VIEW_ORDER_RIGHT = 2;
	/**
	 * MIDDLE is 3, meaning both bits set, so the (order & flag) == flag tests treat a middle tab
	 * as both left and right.
	 */
	public static final int VIEW_ORDER_MIDDLE = VIEW_ORDER_LEFT+VIEW_ORDER_RIGHT;

	/**
	 * A null selected icon falls back to the normal icon, so mIcons[1] is non-null whenever nor
	 * is.
	 */
	public void setIcons(Drawable nor, Drawable sel){
		if(mIcons == null)
			mIcons = new Drawable[2];

		mIcons[0] = nor;
		mIcons[1] = sel;

		if(sel==null){
			mIcons[1] = nor;
		}
	}

	public void setOnClickListener(OnClickListener l) {
		mOnLickListner = l;
		// Kept separately because clicks are delivered from mClickHandler rather than by the base
		// view.
		super.setOnClickListener(l);
	}

	public void setViewOrder(int order, Drawable div){
		mViewOrder = order;
		mDivider = div;

		this.invalidate();
	}

	@Override
	public boolean isSelected(){
		return mbSelected;
	}

	@Override
	public void setSelected(boolean selected){
		mbSelected = selected;

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int line_width;
		int color;
		Paint paint = TSGraphicsUtil.obtainPaint(null);
		Drawable icon;
		RectPool pool = RectPool.getInstance();

		TSRect rect = pool.obtainRect(0, 0, getWidth(), getHeight());
		Rect ui_rect = rect.rect;

		icon = (mIcons==null)?(null):(mIcons[0]);
		// This colour is reused for the title text later, so text turns green along with the
		// underline.
		if (!mbSelected && !mbPresse) {
			color = 0xFFFFFFFF;
		}
		else {
			color = 0xFF99CC00;
			line_width = (int)UnitUtil.pixcelFromDP(5);

			if(mIcons!=null)
				icon = mIcons[1];

			TSRect line_rect = pool.obtainRect(ui_rect);
			Rect r = line_rect.rect;
			int remove_width = (int)UnitUtil.pixcelFromDP(4);
			// A middle tab has its underline pulled in a further 2dp on the right before both ends
			// lose 4dp.
			if((mViewOrder & VIEW_ORDER_MIDDLE)==VIEW_ORDER_MIDDLE){
				r.right = (int)(r.right - UnitUtil.pixcelFromDP(2));
			}
			r.left+=remove_width;
			r.right-=remove_width;

			// The underline is the bottom line_width pixels of the view.
			r.top = r.bottom-line_width;	// 아래 선을 그린다.

			paint.setColor(color);
			canvas.drawRect(r, paint);

			pool.recycleRect(line_rect);
		}

		//divider
		if((mViewOrder & VIEW_ORDER_LEFT)==VIEW_ORDER_LEFT){
			// Drawn only when the LEFT bit is set (left and middle tabs): a 2dp strip flush with
			// the right edge, with 6dp trimmed from the top and bottom.
			if(mDivider!=null){
				line_width = (int)UnitUtil.pixcelFromDP(2);
				int margin = (int)UnitUtil.pixcelFromDP(6);

				TSRect div_rect = pool.obtainRect(ui_rect);
				Rect dr = div_rect.rect;

				dr.top += margin;
				dr.bottom -= margin;
				dr.left = dr.right - line_width;

				TSGraphicsUtil.drawImage(canvas, mDivider, dr);

				pool.recycleRect(div_rect);
			}
		}


		//calc position
		TSRect rect1 = pool.obtainRect();
		TSRect zone = pool.obtainRect();
		Rect rect2 = rect1.rect;
		Rect iconzone = zone.rect;
		// rect2 is centred in the view, and iconzone is centred inside rect2; the existing note
		// gives the icon height as 80%.
		TSRectUtil.calcCenterRect(ui_rect, 100, 80, rect2);
		TSRectUtil.calcCenterRect(rect2, 28, 80, iconzone);	// 아이콘은 상하 80% 사이즈

		// line_width is reused here as the icon width: the smaller side of iconzone, so the icon
		// fits both ways.
		line_width = Math.min(iconzone.width(), iconzone.height());
		// The height keeps the icon's aspect ratio. For example, width 40 and a 64x48 drawable
		// give 30.
		int h = (icon.getIntrinsicHeight() * line_width / icon.getIntrinsicWidth());

		// The icon plus text block is three times the larger icon side, capped at the view width.
		// For example, sides 40 and 30 give 120.
		int icon_zone_width = Math.max(line_width, h) * 3;
		if(icon_zone_width > ui_rect.width()){
			icon_zone_width = ui_rect.width();

		}


		// The block is centred in rect2, with the icon at its left. For example, rect2 spanning
		// 0..200 with a 120 block gives the icon 40..80 and the text 80..160.
		iconzone.left = (rect2.left + rect2.right - icon_zone_width) / 2;
		iconzone.right = iconzone.left + line_width;

		iconzone.top = (rect2.top+rect2.bottom-h)/2;
		iconzone.bottom = iconzone.top+h;

		// text area to the right of the icon
		rect2.left = iconzone.right;
		rect2.right = rect2.left + icon_zone_width - iconzone.width();
		// The reference size is fitted to a fixed word in 40% of the text height, so the base size
		// does not depend on this tab's title.
		float font_ratio = TSGraphicsUtil.calcFitFontSizeForRect(paint, "INSTALLED", rect2.width(), rect2.height()*0.4f);

		TSGraphicsUtil.drawImage(canvas, icon, iconzone);

		int line_count = 0;
		String lines[] = new String[2];
		lines[0] = mTitle_Line1;
		lines[1] = mTitle_Line2;

		if(lines[0]!=null){
			line_count++;

			if(lines[1]!=null)
				line_count++;
		}

		// With no title, the rects and paint are returned here, because the early return skips the
		// cleanup at the end.
		if(line_count < 1){
			pool.recycleRect(rect1);
			pool.recycleRect(zone);
			pool.recycleRect(rect);
			TSGraphicsUtil.recylePaint(paint);
			return;
		}

		paint.setColor(color);
		paint.setFakeBoldText(true);

		if(line_count==1){
			//font size
			float font_size = font_ratio;
			// A single line uses the middle 60% of the text height, and shrinks below the
			// reference size only if the title would not fit.
			TSRectUtil.calcCenterRect(rect2, 100, 60, rect2);

			paint.setTextSize(font_size);
			float size = TSGraphicsUtil.calcFitFontSizeForRect(paint, mTitle_Line1, rect2.width(), rect2.height());
			if(size < font_ratio){
				font_size = size;
				paint.setTextSize(font_size);
			}

			TSGraphicsUtil.drawString(canvas, paint, rect2, mTitle_Line1, 34);
		}
		else{
			//분할
			Rect r1, r2, r[] = new Rect[2];
			TSRect tr1 = pool.obtainRect(rect2);
			TSRect tr2 = pool.obtainRect(rect2);

			float sizes[] = new float[2];
			// The second line starts at 80% of the first line's size.
			sizes[0] = font_ratio*1.0f;
			sizes[1] = font_ratio*0.8f;

			paint.setTextSize(sizes[0]);
			// Adding 0.99 before truncating rounds the font height up to whole pixels.
			int h1 = (int)(TSGraphicsUtil.calcfontHeight(paint)+0.99f);

			paint.setTextSize(sizes[1]);
			int h2 = (int)(TSGraphicsUtil.calcfontHeight(paint)+0.99f);

			r1 = tr1.rect;
			r2 = tr2.rect;
			r[0] = r1;
			r[1] = r2;

			line_width = h1 + h2;
			// The two lines are stacked and centred together. For example, h1 20, h2 16 and rect2
			// spanning 0..100 give 32..52 and 52..68.
			r1.top = (rect2.top+rect2.bottom-line_width)/2;
			r1.bottom = r1.top+h1;
			r2.top = r1.bottom;
			r2.bottom = r2.top+h2;

			for(int i=0; i<2; i++){
				Rect rc = r[i];

				paint.setTextSize(sizes[i]);
				float size = TSGraphicsUtil.calcFitFontSizeForRect(paint, lines[i], rc.width(), rc.height());
				if(size < sizes[i]){
					paint.setTextSize(size);
				}
				TSGraphicsUtil.drawString(canvas, paint, rc, lines[i], 34);
			}
			pool.recycleRect(tr1);
			pool.recycleRect(tr2);
		}

		pool.recycleRect(rect1);
		pool.recycleRect(zone);
		pool.recycleRect(rect);
		TSGraphicsUtil.recylePaint(paint);
	}

	@Override
	protected boolean onTouchDown(float x, float y){
		// Returns true only for a touch inside the bounds; a selected tab returns false and shows
		// no press.
		boolean result = false;

		if(mbSelected)
			return result;

		mbPresse = false;

		if(x>=0 && y>=0 && x<getWidth() && y<getHeight()){
			mbPresse = true;
			invalidate();
		}

		return mbPresse;
	}

	@Override
	protected void onTouchMove(float x, float y){
		if(mbSelected)
			return;

		mbPresse = false;

		// Pressed follows the finger as it leaves and re-enters the bounds.
		if(x>=0 && y>=0 && x<getWidth() && y<getHeight())
			mbPresse = true;

		invalidate();
	}

	@Override
	protected void onTouchUp(float x, float y){
		if(mbPresse){
			// The click is posted 100ms later, while the pressed look is cleared and redrawn right
			// away.
			mClickHandler.sendEmptyMessageDelayed(0, 100);

			mbPresse = false;
		}

		invalidate();
	}

	Handler mClickHandler = new Handler(){
		public void handleMessage(Message msg) {
			// Clears any other queued click messages, so several ups inside the delay produce one
			// click.
			removeMessages(msg.what);

			if(mOnLickListner!=null)
				mOnLickListner.onClick(TSSkinTabItemView.this);
		}
	};
}
