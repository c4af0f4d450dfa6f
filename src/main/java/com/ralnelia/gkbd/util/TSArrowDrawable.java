/*
 * Draws a filled triangle pointing up, down, left or right, sized to 60% of the shorter side of
 * its bounds and centred in them. The triangle path is rebuilt only when the bounds or the
 * direction change, and draw just fills the cached path with the current colour. Non-empty bounds
 * must therefore be set before anything is drawn. Static helpers map arrow glyph characters and
 * D-pad key codes to the four direction constants, with up as the fallback.
 */
package com.ralnelia.gkbd.util;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;

public class TSArrowDrawable extends Drawable {
	public static final int ARROW_UP = 0;
	public static final int ARROW_DOWN = 1;
	public static final int ARROW_LEFT = 2;
	public static final int ARROW_RIGHT = 3;
	private int mType;
	private int mColor;
	private Paint mPaint;
	private Path mPath;
	private Point[] mPoints;
	public void setColor(int color) {
		mColor = color;
	}
	public void setType(int type) {
		int oldType = mType;
		mType = type;
		// A null mPath means no path has been built yet, for example because the bounds were
		// empty, so building it is retried here.
		if (oldType != mType || mPath == null) {
			updatePath();
		}
	}
	private void updatePath() {
		Rect bound;
		bound = getBounds();
		if (bound == null) return;
		int w = bound.width();
		int h = bound.height();
		// Empty bounds leave any existing path unchanged; if no path exists yet, draw does
		// nothing.
		if (w < 1 || h < 1) return;
		if (mPath == null) {
			mPath = new Path();
		} else {
			mPath.reset();
		}
		if (mPoints == null) {
			mPoints = new Point[3];
			for (int i = 0; i < 3; i++) {
				mPoints[i] = new Point();
			}
		}
		// Triangle box centred in the bounds
		int W = Math.min(w, h);
		// Example: bounds 0,0 to 100,50 give W = 30, H = 24, centre (50,25), left 35, top 13,
		// right 65, bottom 37.
		W = (int)((float)W * 0.6f);
		int H = (int)((float)W * 0.8f);
		int cx = (bound.left + bound.right) >> 1;
		int cy = (bound.top + bound.bottom) >> 1;
		int left = cx - (W >> 1);
		int top = cy - (H >> 1);
		int right = left + W;
		int bottom = top + H;
		// Any type other than down, left or right, including unknown values, draws the up arrow.
		switch(mType) {
		case ARROW_DOWN:
			mPoints[0].x = cx;
			mPoints[0].y = bottom;

			mPoints[1].x = left;
			mPoints[1].y = top;

			mPoints[2].x = right;
			mPoints[2].y = top;
			break;
		case ARROW_LEFT:
			mPoints[0].x = left;
			mPoints[0].y = cy;

			mPoints[1].x = right;
			mPoints[1].y = top;

			mPoints[2].x = right;
			mPoints[2].y = bottom;
			break;
		case ARROW_RIGHT:
			mPoints[0].x = right;
			mPoints[0].y = cy;

			mPoints[1].x = left;
			mPoints[1].y = top;

			mPoints[2].x = left;
			mPoints[2].y = bottom;
			break;
		default:
			mPoints[0].x = cx;
			mPoints[0].y = top;

			mPoints[1].x = left;
			mPoints[1].y = bottom;

			mPoints[2].x = right;
			mPoints[2].y = bottom;
			break;
		}

		mPath.moveTo(mPoints[0].x, mPoints[0].y);
		for (int i = 1 ; i < 3 ; i++) {
			mPath.lineTo(mPoints[i].x, mPoints[i].y);
		}
		// Returning to the first point closes the triangle outline before it is filled.
		mPath.lineTo(mPoints[0].x, mPoints[0].y);
	}

	@Override
	public void setAlpha(int arg0) {
	}

	@Override
	public void setColorFilter(ColorFilter arg0) {
	}

	@Override
	public int getOpacity() {
		return PixelFormat.UNKNOWN;
	}
	/**
	 * The int casts truncate float coordinates toward zero.
	 */
	public void setBounds(RectF bounds) {
		if (bounds == null) return;
		setBounds((int)bounds.left, (int)bounds.top, (int)bounds.right, (int)bounds.bottom);
	}
	@Override
	public void setBounds(int left, int top, int right, int bottom) {
		// The change test must run before super.setBounds, which overwrites the rectangle it
		// compares against.
		boolean changed = isBoundsChanged(left, top, right, bottom);
		super.setBounds(left, top, right, bottom);
		if (changed || mPath == null) {
			updatePath();
		}
	}
	private boolean isBoundsChanged(int left, int top, int right, int bottom) {
		Rect rc = getBounds();
		if (rc == null) {
			return true;
		}
		if (rc.left != left || rc.right != right
				|| rc.bottom != bottom || rc.top != top) {
			return true;
		}
		return false;
	}

	@Override
	public void draw(Canvas canvas) {
		// Colour 0 (transparent) skips drawing; because mColor starts at 0, setColor must be
		// called before the arrow appears.
		if (canvas == null || mPath == null || mColor == Color.TRANSPARENT) {
			return;
		}
		if (mPaint == null) {
			mPaint = new Paint();
			mPaint.setAntiAlias(true);
		}
		mPaint.setColor(mColor);
		canvas.drawPath(mPath, mPaint);
	}
	/**
	 * The left-, right- and down-pointing triangle characters map to their directions; any other
	 * character means up.
	 */
	public static int TypeForChar(char ch) {
		switch(ch) {
		case '\u25c0' :
			return ARROW_LEFT;
		case '\u25b6' :
			return ARROW_RIGHT;
		case '\u25bc' :
			return ARROW_DOWN;
		}
		return ARROW_UP;
	}
	public static int TypeForKeyCode(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			return ARROW_LEFT;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return ARROW_RIGHT;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			return ARROW_DOWN;
		}
		return ARROW_UP;
	}
	/**
	 * Unlike TypeForKeyCode, which treats every other code as up, this tells real D-pad arrow
	 * codes apart from all others.
	 */
	public static boolean isArrowKeyCode(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_UP:
			return true;
		}
		return false;
	}
}
