/*
 * Provides a single shared toolbar of arrow keys loaded from the JSON resource "kbd_arrow_key".
 * Touch down and touch move track which key is under the finger and show a drag bubble over it.
 * Touch up sends that key to the input view, or falls back to a raw IME key event. Drawing first
 * lays the keys out to the toolbar width, recomputing only when the width changes. It then draws a
 * highlight behind the pressed key, an arrow for each key, and dividers between keys. The drawing
 * and margin code expects exactly four keys.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.key.TSKeyboardRow;
import com.ralnelia.gkbd.skinpack.SkinObject_DragToolbar;
import com.ralnelia.gkbd.skinpack.SkinObject_Key;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.TSArrowDrawable;
import com.ralnelia.gkbd.util.TSFont;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;
import com.ralnelia.gkbd.view.inputview.TSInputView;
import com.ralnelia.gkbd.view.popup.TSBubbleForDrag;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import org.json.JSONArray;
import org.json.JSONObject;

public class TSArrowKeyToolbar extends TSToolBar {
	TSBubbleForDrag mBubble;
	TSKeyboardRow mKeyboards = null;
	/**
	 * The single instance; getInstance rebinds it to each new owner view.
	 */
	private static TSArrowKeyToolbar singletone;

	/**
	 * Any failure while reading the JSON leaves mKeyboards null.
	 */
	private TSArrowKeyToolbar(View _ownerView) {
		super(_ownerView);

		Context context = getContext();

		try {
			mKeyboards = new TSKeyboardRow();

			JSONObject json = JSONReader.readJsonFromResource(context, "kbd_arrow_key");
			JSONArray temp = json.getJSONArray("key");

			int cnt = temp.length();
			for (int i = 0; i < cnt; i++) {
				JSONObject obj = temp.getJSONObject(i);
				mKeyboards.addKey(new TSKey(obj));
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			mKeyboards = null;
		}
	}

	public static TSArrowKeyToolbar getInstance(View _ownerView) {
		if (singletone == null) {
			singletone = new TSArrowKeyToolbar(_ownerView);
		}
		else
			singletone.setOwnerView(_ownerView);
		return singletone;
	}

	/**
	 * The bubble is created on first use and only moved to the new owner afterwards.
	 */
	public void setOwnerView(View _ownerView) {
		super.setOwnerView(_ownerView);
		if (mBubble == null) {
			mBubble = new TSBubbleForDrag(_ownerView.getContext(), mOwnerView);
		}
		else {
			mBubble.setParentView(mOwnerView);
		}
	}

	/**
	 * A skin with no drag toolbar part leaves the bubble skin unchanged and skips the redraw.
	 */
	@Override
	public void onSkinChanged(TSSkin _skin) {
		SkinObject_DragToolbar dragTB = null;
		try {
			dragTB = _skin.getToolbarSkin().mDragToolbarSkin;
		}
		catch (Exception e) {
		}

		if (dragTB == null) {
			return;
		}

		if (mBubble != null)
			mBubble.setSkin(dragTB);

		invalidate();
	}

	/**
	 * Also hides the drag bubble so it does not stay on screen after the toolbar lets go of its
	 * resources.
	 */
	@Override
	public void releaseMemory() {
		super.releaseMemory();
		if (mBubble != null && mBubble.isShowing())
			mBubble.show(0, 0, false);
	}

	/**
	 * mTotalWidth is the width the key rects were last computed for; 0 forces the first layout.
	 */
	private float mTextSize, mTextY;
	private int mTotalWidth;
	private RectF[] mArrowKeyBgRects;
	TSArrowDrawable mKeyDrawables[];

	protected void drawOnCanvasImple(Canvas _c) {
		Paint paint = TSGraphicsUtil.obtainPaint(TSFont.getInstance().getFont());
		checkRects(paint);

		paint.setTextSize(mTextSize);

		TSGlobalIME ime = TSGlobalIME.getIme();
		TSSkin skin = ime.getCurrentSkin();

		Drawable divider = null;

		try {
			divider = skin.getToolbarSkin().mDicToolbarSkin.mDivider;
		}
		catch (Exception e) {
		}

		// For h=100, dividers run from y=20 to y=80 and the highlight corners have radius 10.
		int h = getHeight();

		int divTop = (int) (h * 0.2f);
		int divBottom = h - divTop;

		float round = h * 0.1f;

		// Text colours for every key come from the first key's skin, with opaque black as the
		// fallback.
		SkinObject_Key kos = null;
		TSKey key0 = mKeyboards.getKeyAt(0);
		if (skin != null)
			kos = skin.getKeySkin(key0);

		paint.setTextAlign(Paint.Align.CENTER);

		int keyOverColor = 0;
		if (skin != null)
			keyOverColor = skin.getDefaultOverColor();

		int drawColor = 0;
		try {
			// The arrow drawables are made once; each one's direction is fixed from its key code
			// the first time it is drawn.
			if (mKeyDrawables == null)
				mKeyDrawables = new TSArrowDrawable[4];

			for (int i = 0; i < 4; i++) {
				if (i == mCurrentDownIndex) {
					paint.setColor(keyOverColor);
					_c.drawRoundRect(mArrowKeyBgRects[i], round, round, paint);
					if (kos != null)
						drawColor = kos.mTxtColorOver;
					else
						drawColor = 0xFF000000;
				}
				else {
					if (kos != null)
						drawColor = kos.mTxtColorNormal;
					else
						drawColor = 0xFF000000;
				}
				paint.setColor(drawColor);
				TSKey key = mKeyboards.getKeyAt(i);
				Rect rt = key.getRect();

				if (mKeyDrawables[i] == null) {
					mKeyDrawables[i] = new TSArrowDrawable();
					mKeyDrawables[i].setType(TSArrowDrawable.TypeForKeyCode(key.mKeyCode));
				}

				mKeyDrawables[i].setBounds(mArrowKeyBgRects[i]);
				mKeyDrawables[i].setColor(drawColor);
				mKeyDrawables[i].draw(_c);
				// Dividers are drawn after keys 0 to 2, in the last DIVIDER_WIDTH pixels of each
				// key's rect.
				if (divider != null && i != 3) {
					TSGraphicsUtil.drawImage(_c, divider, rt.right - DIVIDER_WIDTH, divTop, rt.right, divBottom);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		TSGraphicsUtil.recylePaint(paint);
	}

	/**
	 * Index of the key under the finger, or -1 when none is pressed.
	 */
	private int mCurrentDownIndex = -1;
	final int DIVIDER_WIDTH = 2;

	/**
	 * Returns false when the touch misses every key, so the press is not consumed. A hit stops the
	 * ad delay timer and plays the key-down effects.
	 */
	protected boolean onTouchDown(float x, float y) {
		mCurrentDownIndex = getKeyIndexByPos(x, y);

		showAndHideBubble();

		if (mCurrentDownIndex < 0)
			return false;
		else {
			invalidate();

			TSInputView inputView = TSInputView.getInputView();
			if (inputView != null) {
				inputView.stopAdShowDelayTimer();
				inputView.playKeyDownEffects();
			}

			return true;
		}

	}

	/**
	 * Updates only when the key under the finger changes, so moves within one key cause no redraw.
	 * Moving off all keys hides the bubble.
	 */
	protected void onTouchMove(float x, float y) {
		int keyIndex = getKeyIndexByPos(x, y);

		if (keyIndex != mCurrentDownIndex) {
			mCurrentDownIndex = keyIndex;
			showAndHideBubble();
			invalidate();
		}
	}

	/**
	 * A key is sent only if the finger lifts over one. The index is then reset so the bubble hides
	 * and the highlight clears.
	 */
	protected void onTouchUp(float x, float y) {
		mBubble.show(0, 0, false);
		if (mCurrentDownIndex > -1) {
			handleKeyCode(mKeyboards.getKeyAt(mCurrentDownIndex));
			mCurrentDownIndex = -1;
			showAndHideBubble();
			invalidate();
		}
	}

	/**
	 * Any exception from the input path, including a null input view, falls back to sending the
	 * raw key code through the IME.
	 */
	private void handleKeyCode(TSKey _key) {
		try {
			TSInputView inputView = TSInputView.getInputView();
			inputView.onHandleKey(_key, false, 0);
		}
		catch(Exception e) {
			TSGlobalIME.getIme().onSendKeyEvent(_key.mKeyCode, 0);
		}
	}

	private void showAndHideBubble() {
		if (mCurrentDownIndex > -1) {
			final TSGlobalIME ime = TSGlobalIME.getIme();
			final TSSkin skin = ime.getCurrentSkin();

			TSKey key = mKeyboards.getKeyAt(mCurrentDownIndex);
			char ch = key.mKeyLabel.charAt(0);
			float y = 0;

			Rect rt = key.getRect();
			mBubble.setKeyCode(key.mKeyCode);
			// The bubble's x is the key's horizontal centre shifted by the toolbar frame's left
			// edge; its y is the bubble's own needed height.
			mBubble.show((int) ((rt.left + rt.right - 0) / 2.0f) + mFrame.left, (int) (y + mBubble.getNeedHeight()), true);
		}
		else
			mBubble.show(0, 0, false);
	}

	/**
	 * Returns the first key whose rect contains the truncated point, or -1 on no hit or on any
	 * error.
	 */
	private int getKeyIndexByPos(float x, float y) {
		int _x = (int) x;
		int _y = (int) y;

		try {
			int len = mKeyboards.getKeyCount();
			for (int i = 0; i < len; i++) {
				TSKey key = mKeyboards.getKeyAt(i);
				if (key.inRect(_x, _y))
					return i;
			}
		}
		catch (Exception e) {
		}

		return -1;

	}

	/**
	 * Depends only on width, so a change in height alone keeps the old rects.
	 */
	private void checkRects(Paint _paint) {
		int w = getWidth(), h = getHeight();
		if (mTotalWidth == w)
			return;

		RectPool rectPool = RectPool.getInstance();
		TSRect tst = rectPool.obtainRect(0, 0, w, h);
		// Lays the keys out across the full toolbar rect; the rect is borrowed from the pool and
		// returned right after.
		mKeyboards.setRect(0, tst.rect, 0);
		rectPool.recycleRect(tst);

		int len = mKeyboards.getKeyCount();

		// The array is sized once from the first key count and reused after that.
		if (mArrowKeyBgRects == null) {
			mArrowKeyBgRects = new RectF[len];
		}

		// For h=100 each background is inset 10 at top and bottom and 5 at left and right. Keys 0
		// to 2 lose another DIVIDER_WIDTH on the right to leave room for the divider.
		float wMargin = h * 0.1f;
		float hMargin = wMargin / 2;

		for (int i = 0; i < len; i++) {
			Rect rt = mKeyboards.getKeyAt(i).getRect();
			if (mArrowKeyBgRects[i] == null) {
				mArrowKeyBgRects[i] = new RectF(rt.left, rt.top, rt.right, rt.bottom);
			}
			else {
				mArrowKeyBgRects[i].left = rt.left;
				mArrowKeyBgRects[i].top = rt.top;
				mArrowKeyBgRects[i].right = rt.right;
				mArrowKeyBgRects[i].bottom = rt.bottom;
			}

			mArrowKeyBgRects[i].left += hMargin;

			if (i != 3)
				mArrowKeyBgRects[i].right -= DIVIDER_WIDTH;

			mArrowKeyBgRects[i].right -= hMargin;

			mArrowKeyBgRects[i].top += wMargin;
			mArrowKeyBgRects[i].bottom -= wMargin;

		}

		// Fits the text size so "◀" fills the first background's width and 70% of its height.
		// mTextY is the baseline that centres the text vertically.
		final float needWidth = mArrowKeyBgRects[0].width();
		final float needHeight = mArrowKeyBgRects[0].height() * 0.7f;
		mTextSize = TSGraphicsUtil.calcFitFontSizeForRect(_paint, "◀", needWidth, needHeight);// 픽셀단위임..
		_paint.setTextSize(mTextSize);

		float fontHeight = TSGraphicsUtil.calcfontHeight(_paint);

		mTextY = (mArrowKeyBgRects[0].top + mArrowKeyBgRects[0].bottom - fontHeight) / 2;
		mTextY += Math.abs(_paint.ascent());

		mTotalWidth = w;
	}
}
