/*
 * Draws text and drawables onto Android canvases, sizes fonts to fit rectangles, and converts
 * rectangles between view and screen coordinates. Paint objects pass through a static list:
 * obtainPaint takes the last one or builds a new anti-aliased, fake-bold one, and recylePaint
 * resets it and puts it back. drawString draws one line and sends any text containing a newline to
 * drawStringMultiLine, which gives each line its own slot and calls back into drawString.
 * Drawables are sized by calckDrawableFitRect, aligned, and then drawn by drawImage, using scratch
 * Rects taken from RectPool and returned afterwards. Both position helpers fill one shared static
 * int[2].
 */
package com.ralnelia.gkbd.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;

import java.util.ArrayList;

public class TSGraphicsUtil {


	// TEXT ALIGN CONSTANT 
	public final static int TEXT_ALIGN_HLEFT = 0;
	public final static int TEXT_ALIGN_HCENTER = 2;
	public final static int TEXT_ALIGN_HRIGHT = 4;

	// VERTICAL
	public final static int TEXT_ALIGN_VTOP = 0;
	/**
	 * Vertical values use bits 4-7 (mask 0xF0) and horizontal values use bits 0-3 (mask 0x0F), so
	 * one of each can be OR-ed into a single gravity. For example, TEXT_ALIGN_CENTER is 32 | 2 =
	 * 34.
	 */
	public final static int TEXT_ALIGN_VCENTER = 32;
	public final static int TEXT_ALING_VBOTTOM = 64;

	// CENTER
	public final static int TEXT_ALIGN_CENTER = TEXT_ALIGN_VCENTER | TEXT_ALIGN_HCENTER;

	/**
	 * Built on the first call to drawBorder and reused after that; drawBorder is synchronized
	 * because every call overwrites these four points.
	 */
	private static Point[] tmpPointsForBorder = null;

    /**
     * Created on the first call to obtainPaint; until then recylePaint finds it null and drops the
     * paint it is given.
     */
    private static ArrayList<Paint> sPaintQueue = null;

	
	/**
	 * Changes the rect in place and returns the same object. For a view at screen (100, 200), a
	 * rect with left 150 gets left 50. If either argument is null, in is returned untouched.
	 */
	public static Rect rectScreenToView(View view, Rect in)
	{
		if( view != null && in != null)
		{
			int[] pos = getPositionOnScreen(view);
			in.left -= pos[0];
			in.right -= pos[0];
			in.top -= pos[1];
			in.bottom -= pos[1];
		}
		return in;
	}

	public static Rect rectViewToScreen(View view, Rect in)
	{
		if( view != null && in != null)
		{
			int[] pos = getPositionOnScreen(view);
			
			in.left += pos[0];
			in.right += pos[0];
			in.top += pos[1];
			in.bottom += pos[1];
		}
		return in;
	}
	
	/**
	 * Both position methods return this same array and overwrite it on each call, so read or copy
	 * it before the next call. Zeroing it first makes a null view report (0, 0).
	 */
	private static int tmpLocationBuff[] = { 0, 0 };

	public static int[] getPositionInWindow(View view)
	{
		tmpLocationBuff[0] = 0;
		tmpLocationBuff[1] = 0;
		if (view != null) {
			view.getLocationInWindow(tmpLocationBuff);
		}

		return tmpLocationBuff;
	}

	public static int[] getPositionOnScreen(View view)
	{
		tmpLocationBuff[0] = 0;
		tmpLocationBuff[1] = 0;
		if (view != null) {
			view.getLocationOnScreen(tmpLocationBuff);
		}

		return tmpLocationBuff;
	}
	
	/**
	 * Android reports ascent as negative and descent as positive, so the sum of their magnitudes
	 * spans the whole glyph box. For example, ascent -30 and descent 8 give 38.
	 */
	public static float calcfontHeight(Paint paint)
	{
		float ascent = paint.ascent();
		float descent = paint.descent();
		float fontheight = Math.abs(ascent) + Math.abs(descent);
		return fontheight;
	}

	/**
	 * Settings left over from a pooled paint are cleared by recylePaint, which then re-applies
	 * anti-alias and fake-bold. A null font becomes Typeface.DEFAULT, and alpha is forced to 255
	 * in both branches.
	 */
	public static Paint obtainPaint(Typeface font)
	{
		if(sPaintQueue == null)
		{
			sPaintQueue = new ArrayList<Paint>();
		}
		
		Paint paint = null;
		synchronized(sPaintQueue)
		{
			int count = sPaintQueue.size();
			if( count == 0 )
			{
				paint = new Paint();
				paint.setAntiAlias(true);
				paint.setFakeBoldText(true);
			}
			else
			{
				paint = sPaintQueue.get(count - 1);
				sPaintQueue.remove(count - 1);
				paint.setAntiAlias(true);
			}

			if (paint != null) {
				if (font == null) {
					font = Typeface.DEFAULT;
				}

				if (font != null) {
					paint.setTypeface(font);
				}
			}
		}
		
		if( paint != null ){
			paint.setAntiAlias(true);
			paint.setAlpha(255);
		}

		return paint;
	}
	
	/**
	 * reset() wipes every setting, so anti-alias and fake-bold are set again to make a pooled
	 * paint match a new one. A paint already in the list is not added a second time, so
	 * obtainPaint cannot hand out one object twice; only a stack trace is printed.
	 */
	public static void recylePaint(Paint paint)
	{
		if( paint != null && sPaintQueue != null )
        {
            synchronized (sPaintQueue) {
                if( sPaintQueue.contains(paint) == false )
                {
                    paint.reset();
                    paint.setAntiAlias(true);
                    paint.setFakeBoldText(true);
                    sPaintQueue.add(paint);
                }
                else
                {
                    try
                    {
                        throw new Exception("Paint Recycle duplicated..");
                    }
                    catch( Exception e )
                    {
                        e.printStackTrace();
                    }
                }
            }
		}
	}

	public static void drawImage(Canvas canvas, Drawable image, Rect rect) {
		if (rect == null)return;

		drawImage(canvas, image, rect.left, rect.top, rect.right, rect.bottom);
	}

	/**
	 * The drawable's bounds are rewritten only when their size differs or their origin is not (0,
	 * 0). The canvas is then translated to (left, top) so the drawable lands on the target. A
	 * width or height below 1 draws nothing.
	 */
	public static void drawImage(Canvas canvas, Drawable image, int left,
			int top, int right, int bottom)
	{
		if( canvas == null || image == null )return;

		int width = right - left;
		int height = bottom - top;

		if( width < 1 || height < 1)
			return;


		Rect rect = image.getBounds();

		if (width != rect.width() || height != rect.height()) {
			image.setBounds(0, 0, width, height);
		} else {
			if (rect.left != 0 || rect.top != 0) {
				image.setBounds(0, 0, width, height);
			}
		}

		if (left != 0 || top != 0) {
			canvas.save();
			canvas.translate(left, top);
		}

		image.draw(canvas);

		if (left != 0 || top != 0) {
			canvas.restore();
		}
	}

	/**
	 * Removes characters from the end until the prefix measures within maxwidth at fontsize. The
	 * paint's own text size is restored before returning. The result is an empty string when no
	 * prefix fits, and str itself when the whole string fits.
	 */
	public static String cutString(Paint tempPaint, String str,
			float fontsize, float maxwidth, String appendStr) {
		float backup = tempPaint.getTextSize();

		tempPaint.setTextSize(fontsize);

		float plen = 0;

		float tailWidth = 0;
		
		if( appendStr != null && appendStr.length() > 0 ){
            tailWidth = tempPaint.measureText(appendStr);
        }
		
		final int len = str.length();

		int dpos = len;

		float maxtailwidth = tailWidth;

		while (dpos > 0) {
			plen = tempPaint.measureText(str, 0, dpos);
			if (plen <= maxwidth) {
				break;
			}
			dpos--;

		}

		// Room for appendStr is reserved only after truncation has happened. For example, with
		// maxwidth 100 and a tail width of 12, the prefix is cut further until it fits in 88, and
		// the tail is then appended.
		if (dpos != len && maxtailwidth > 0) {
			maxwidth -= maxtailwidth;
			while (dpos > 0) {
				plen = tempPaint.measureText(str, 0, dpos);
				if (plen <= maxwidth) {
					break;
				}
				dpos--;
			}
		}
		
		tempPaint.setTextSize(backup);

		if (dpos <= 0) {
			return TSTextUtil.nullstring;
		} else if (dpos < len) {
			String result = str.substring(0, dpos);
			if( maxtailwidth > 0 )
			{
			    result = result + appendStr;
			}
			return result;
		} else {
			return str;
		}
	}

	/**
	 * Corners are stored clockwise from top-left, and each line goes to the next corner; the
	 * fourth line wraps back to the first to close the outline.
	 */
	public synchronized static void drawBorder(Canvas c, Paint paint, Rect rect)
	{
		if (tmpPointsForBorder == null) {
			tmpPointsForBorder = new Point[4];
			for (int i = 0; i < 4; ++i) {
				tmpPointsForBorder[i] = new Point();
			}
		}

		tmpPointsForBorder[0].set(rect.left, rect.top);
		tmpPointsForBorder[1].set(rect.right, rect.top);
		tmpPointsForBorder[2].set(rect.right, rect.bottom);
		tmpPointsForBorder[3].set(rect.left, rect.bottom);

        Point p1, p2;
		for (int i = 0; i < 4; ++i) {
			p1 = tmpPointsForBorder[i];
			if (i < 3) {
				p2 = tmpPointsForBorder[i + 1];
			} else {
				p2 = tmpPointsForBorder[0];
			}

			c.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
		}
	}

	/**
	 * The fitted size is placed flush with the target's right edge and centred vertically. For
	 * example, a target spanning 0-100 and a fitted width of 40 give left 60.
	 */
	public static void drawDrawableRight(Canvas c, final Drawable drawable, Rect targetRect,
                                         int percent, boolean keepRate) {

		RectPool rectPool = RectPool.getInstance();
        TSRect tsRect = rectPool.obtainRect();
        Rect rect = tsRect.rect;

		calckDrawableFitRect(drawable, targetRect, percent, keepRate, rect);

		int rectWidth = rect.width();
		int rectHeight = rect.height();

		rect.left = targetRect.left + targetRect.width() - rectWidth;
		rect.top = (int) (targetRect.top + (targetRect.height() - rectHeight)/2.0f);

		rect.right = rect.left + rectWidth;
		rect.bottom = rect.top + rectHeight;

		drawImage(c, drawable, rect);

        rectPool.recycleRect(tsRect);
	}

	/**
	 * Centres the fitted size on both axes and copies the drawn rect into outRect when outRect is
	 * non-null. For example, target left 0, width 100 and fitted width 40 give left 30.
	 */
	public static void drawDrawableCenter(Canvas c, final Drawable drawable,
                                          Rect targetRect, int percent, boolean keepRate,
                                          Rect outRect) {

		RectPool rectPool = RectPool.getInstance();
        TSRect tsRect = rectPool.obtainRect();
        Rect rect = tsRect.rect;

		calckDrawableFitRect(drawable, targetRect, percent, keepRate, rect);

		int rectWidth = rect.width();
		int rectHeight = rect.height();

		rect.left = (int) (targetRect.left + (targetRect.width() - rectWidth)/2.0f) ;
		rect.top = (int) (targetRect.top + (targetRect.height() - rectHeight)/2.0f);

		rect.right = rect.left + rectWidth;
		rect.bottom = rect.top + rectHeight;

		drawImage(c, drawable, rect);

		if(outRect != null)
		{
			outRect.set(rect);
		}

        rectPool.recycleRect(tsRect);
	}
	
	public static void drawDrawableCenter(Canvas c, final Drawable drawable,
                                          Rect target, int percent, boolean keepRate) {
		drawDrawableCenter(c,drawable,target, percent, keepRate, null);
	}

	/**
	 * The width is percent of the target width. The height follows the intrinsic aspect ratio when
	 * keepRate is set, otherwise it equals the width (a square). If that height is too tall, the
	 * height is clamped and the width recomputed. Example: target 200x50, percent 60, drawable
	 * 20x10 gives width 120 and height 60; clamping gives height 50 and width 100.
	 */
	private static Rect calckDrawableFitRect(Drawable drawable, Rect target, int percent, boolean keepRate, Rect outRect)
	{
		try
		{
			float targetWidth = target.width();
			float targetHeight = target.height();

			float dWidth = drawable.getIntrinsicWidth();
			float dHeight = drawable.getIntrinsicHeight();

			float retWidth = targetWidth * percent / 100.0f;
			float retHeight = 0;

			if(keepRate)
			{
				retHeight = (retWidth * dHeight) / dWidth;
			}
			else
			{
				retHeight = retWidth;
			}
			if (retHeight > targetHeight) {
				if (keepRate) {
					retHeight = targetHeight;
					retWidth = (dWidth * targetHeight) / dHeight;
				} else {
					retHeight = targetHeight;
					retWidth = targetHeight;
				}

			}

			outRect.set(0,0,(int)retWidth, (int)retHeight);
			return outRect;
		}
		catch (Exception e) {
			return null;
		}

	}
	
	/**
	 * A block of lines times font height is placed by the vertical alignment. Example: rect 0-100,
	 * font height 20, three lines and VCENTER give a top of 20, so the lines sit at 20, 40 and 60.
	 */
	private static void drawStringMultiLine(Canvas canvas, Paint paint,
			Rect rect, CharSequence str, int gravity) {

		String[] lines = str.toString().split("\n");
		int linecount = lines.length;
		
		int valign_type = (gravity & 0x000000F0);
		
		int fontheight = (int) calcfontHeight(paint);
		
		int startTop = fontheight * linecount;
		
		RectPool rectPool = RectPool.getInstance();
        TSRect tsRect = rectPool.obtainRect(rect);
        Rect crect = tsRect.rect;
        
		switch (valign_type) {
		case TEXT_ALIGN_VCENTER:
			crect.top = (int) (rect.bottom + rect.top - startTop) / 2;
			break;
		case TEXT_ALING_VBOTTOM:
			crect.top = rect.bottom - startTop;
			break;
		default:
			crect.top = rect.top;
			break;
		}

		// Vertical bits are cleared so that each line sits at the top of its own one-line slot.
		gravity = (0x0000FF0F) & gravity; 
	
		for( int i = 0 ; i < linecount ; i++ )
		{
			crect.bottom = crect.top + fontheight;
			
			// An empty line returns early inside drawString, but crect.top still advances, so a
			// blank line keeps its slot.
			drawString(canvas, paint, crect, lines[i], gravity);
			
			crect.top += fontheight;
		}
		
		rectPool.recycleRect(tsRect);  
	}

	/**
	 * The horizontal bits pick Paint.Align and the anchor x. The vertical bits pick the top of the
	 * text box, and then |ascent| is added to reach the baseline that drawText expects. Example:
	 * VCENTER in 0-100 with font height 38 and ascent -30 gives top 31 and baseline 61.
	 */
	public static void drawString(Canvas canvas, Paint paint, Rect rect,
			CharSequence str, int gravity) {

		if( str == null )return;

		final int strlen = str.length();

		if (strlen < 1 || canvas == null || paint == null || rect == null) {
			return;
		}

		int newLineidex = TSTextUtil.indexOf(str, TSTextUtil.C_NEWLINE, 0);
		if (newLineidex >= 0) {
			drawStringMultiLine(canvas, paint, rect, str, gravity);
			return;
		}

		int valign_type = (gravity & 0x000000F0);
		int halign_type = (gravity & 0x0000000F);

		float posX = 0;
		float posY = 0;

		Paint.Align tmp = paint.getTextAlign();

		switch (halign_type) {
		case TEXT_ALIGN_HCENTER:
			paint.setTextAlign(Paint.Align.CENTER);
			posX = (rect.right + rect.left) / 2;
			break;
		case TEXT_ALIGN_HRIGHT:
			paint.setTextAlign(Paint.Align.RIGHT);
			posX = rect.right;
			break;
		default:
			paint.setTextAlign(Paint.Align.LEFT);
			posX = rect.left;
			break;
		}

		float fontHeight = calcfontHeight(paint);

		switch (valign_type) {
		case TEXT_ALIGN_VCENTER:
			posY = (float) ((rect.top + rect.bottom) / 2 - fontHeight / 2.0);
			break;
		case TEXT_ALING_VBOTTOM:
			posY = rect.bottom - (calcfontHeight(paint));
			break;
		default:
			posY = rect.top;
			break;
		}


		posY += Math.abs(paint.ascent());

		canvas.drawText(str, 0, strlen, posX, posY, paint);

		// Puts back the caller's alignment, which the switch above changed.
		paint.setTextAlign(tmp);
	}
    
	/**
	 * Lowers the size by 1 each pass until getTextBounds fits both the width and the height of
	 * rect. The paint's size is restored, and the fitting size is returned without being applied.
	 * A null or empty str returns the current size.
	 */
	public static float checkFontSize(Paint paint, String str, Rect rect) {
		int rectWidth = rect.width();
		int rectHeight = rect.height();

        float backupTextSize = paint.getTextSize();

		float textSize = backupTextSize;

	    if( str == null ){
	        return textSize;
	    }
	    
        int length = str.length();
        if (length <= 0) {
            return textSize;
        }
        
		RectPool rectPool = RectPool.getInstance();
        TSRect tsRect = rectPool.obtainRect();
        Rect rect2 = tsRect.rect;
		
		while (true)
		{
			paint.getTextBounds(str, 0, length, rect2);

			if (rect2.width() <= rectWidth && rect2.height() <= rectHeight){
				break;
			}

			textSize = textSize - 1;

			paint.setTextSize(textSize);

		}

        paint.setTextSize(backupTextSize);

        rectPool.recycleRect(tsRect);

		return textSize;
	}
	

	public static float calcFitFontSizeForRect(Paint paint, float width, float height)
	{
		// Sizes against a single "W" sample.
		return calcFitFontSizeForRect(paint, "W", width, height);
	}
	
	/**
	 * Gives each line an equal share of the height and returns the smallest size that any line
	 * needs. The starting value of 999 is only a ceiling for the first comparison.
	 */
	private static float calcFitFontSizeForRectMultiLine(Paint paint, String text, float w, float h)
	{
		float retsize = 999;

		boolean isCreated = false;

		if(paint == null)
		{
			paint = obtainPaint(null);
			isCreated = true;
		}
		
		String[] lines = text.split("\n");
		int linecount = lines.length;
		
		h = h / linecount;
	
		for( int i = 0 ; i < linecount ; ++i)
		{
			float f = calcFitFontSizeForRect(paint, lines[i], w, h);
			if( f < retsize )
			{
				retsize = f;
			}
		}

		if(isCreated)
		{
			TSGraphicsUtil.recylePaint(paint);
		}
		return retsize;
	}
	
	/**
	 * Bisects between 5 and 200 and returns minSize, the largest size found to fit, or 5 if none
	 * fits. The paint is left at the last size tried. A temporary paint is pooled only when the
	 * caller passes null.
	 */
	public static float calcFitFontSizeForRect(Paint paint, String text, float w, float h)
	{
		if(text.indexOf('\n') >= 0 )
		{
			return calcFitFontSizeForRectMultiLine(paint, text, w, h);
		}
		
		float maxSize = 200.0f;
		float minSize = 5.0f;
		
		boolean isCreated = false;
		
		if(paint == null)
		{
			paint = obtainPaint(null);
			isCreated = true;
		}
		
		float minDelta = 1.1f;

		float calcedSize = 0;
		
		float fontHeight;
		float textWidth = 0;
		
		float delta;
		
		// Binary search for the largest size whose height and width still fit
		while (true)
		{
			delta = maxSize - minSize;
			
			calcedSize = (minSize + maxSize) / 2.0f;
		
			paint.setTextSize(calcedSize);
			
			fontHeight = TSGraphicsUtil.calcfontHeight(paint);
			
			
			if( fontHeight <= h )
			{
				// Width is measured only when the height fits; a height that is too tall alone
				// forces the range to shrink.
				textWidth = paint.measureText(text); 
			}
			
			if( fontHeight > h || textWidth > w)
			{
				if( delta < minDelta)
				{
					break;
				}
				
				maxSize = calcedSize;
				continue;
			}
			else
			{
				minSize = calcedSize;
				// The search keeps narrowing while slack remains and the range is at least 1.1
				// wide; an exact fit on both axes stops it early.
				if( (fontHeight < h || textWidth < w) && !(delta < minDelta) )
				{
					continue;
				}
				break;
			}
		}
		
		if(isCreated)
			TSGraphicsUtil.recylePaint(paint);
		
		return minSize;
	}
}
