/*
 * Hosts four swappable toolbars (edit, drag, arrow keys, number pad) and a dictionary suggestion
 * bar that replaces them while candidates exist, all drawn into one view. calcEachRect splits the
 * bar into six areas: favorite button, divider, toolbar body, divider, toolbar-change button, and
 * a full-area region; onDraw and the touch handlers both rely on the rects it last computed. A
 * touch-down records which area was hit in mDownArea, and later move and up events are routed by
 * that value, with coordinates shifted into the current toolbar's frame. The user's toolbar choice
 * is saved to keyboard settings, and while the drag toolbar is current a system-timer callback
 * refreshes it at most every 250 ms.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.inputmethod.EditorInfo;

import com.ralnelia.gkbd.dic.TSDicCandidateSet;
import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.skinpack.SkinObject_Toolbar;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.TSEditingUtil;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.timer.TSSystemTimer;
import com.ralnelia.gkbd.view.TSInputViewSizeInfo;
import com.ralnelia.gkbd.view.customview.TSSingleTouchView;
import com.ralnelia.globalkeyboard.TSGlobalIME;

public class TSToolbarContainer extends TSSingleTouchView implements TSSystemTimer.TimerCallback {
	public static final float MIN_TOOLBAR_HEIGHT_DP = 51f;

	/**
	 * Indices into mEachViewRect; calcDownArea returns one of these, or -1 when no area is hit.
	 */
	private static final int TOOLBAR_AREA_COUNT = 6;
	private static final int TOOLBAR_AREA_FQUS_BUTTON = 0;
	private static final int TOOLBAR_AREA_DIVIDER_1 = 1;
	private static final int TOOLBAR_AREA_TOOLBAR_BODY = 2;
	private static final int TOOLBAR_AREA_DIVIDER_2 = 3;
	private static final int TOOLBAR_AREA_TOOLCHANGE_BUTTON = 4;
	private static final int TOOLBAR_AREA_FULLAREA_TOOLBAR = 5;

	private static final int s_DEF_DEVIDER_WIDTH = 2;

	private int mWidth, mHeight;
	private TSDicToolbar mDicToolbar;

	/**
	 * Area hit by the last touch-down, or -1; it picks the pressed image for the two buttons and
	 * routes move/up events.
	 */
	private int mDownArea;

	private Rect mTotalRect;
	private Rect[] mEachViewRect;

	private int mCurToolbarID;
	/**
	 * Last id set with realChange, mirrored into TSKeyboardSettings.
	 */
	private int mLastToolbarIDByUser;
	private TSToolBar []mToolBars;
	/**
	 * Slot 0 is the normal image and slot 1 the pressed image, for both arrays.
	 */
	private Drawable []mLeftBtnDrawables;
	private Drawable []mRightBtnDrawables;
	private Drawable mDividerDrawable;
	TSToolbarSelector mToolbarSelector;

	/**
	 * Set when no extracted text exists at input start; it suppresses timer-driven drag toolbar
	 * updates.
	 */
	private boolean mDragToolbarDisabed;
	/**
	 * Zero means the timer callback is not registered; otherwise it holds the time of the last 250
	 * ms tick that was handled.
	 */
	private long mDragToolbarStartTime = 0;

	public TSToolbarContainer(Context context) {
		super(context);

		mTotalRect = new Rect();

		mEachViewRect = new Rect[TOOLBAR_AREA_COUNT];
		for (int i = 0; i < TOOLBAR_AREA_COUNT; i++) {
			mEachViewRect[i] = new Rect();
		}

		mLeftBtnDrawables = new Drawable[2];
		mRightBtnDrawables = new Drawable[2];
		mDownArea = -1;

		mCurToolbarID = 0;
		// One slot per toolbar id 0-3; getCurToolbar and drawToolBarOnCanvas index it directly by
		// id.
		mToolBars = new TSToolBar[4];

		TSInputViewSizeInfo viewSize = TSGlobalIME.getIme().getViewSizeInfo();
		mWidth = viewSize.toolbarViewSize.x;
		mHeight = viewSize.toolbarViewSize.y;

		// 0: edit, 1: drag, 2: arrow keys, 3: number pad
		mToolBars[2] = TSArrowKeyToolbar.getInstance(this);
		mToolBars[0] = TSEditToolbar.getInstance(this);
		mToolBars[1] = TSDragToolbar.getInstance(this);
		mToolBars[3] = TSNumPadToolbar.getInstance(this);

		mDicToolbar = TSDicToolbar.getInstance(this);
		mDicToolbar.setFrame(0, 0, mWidth, mHeight);
		mDicToolbar.setVisibility(GONE);

		// mCurToolbarID is still 0 here, so only the edit toolbar stays visible until the stored
		// choice is applied below.
		for (int i = 0; i < mToolBars.length; i++) {
			if (mCurToolbarID == i)
				continue;
			mToolBars[i].setVisibility(GONE);
		}

		TSKeyboardSettings ks = TSKeyboardSettings.getInstance(context);
		mLastToolbarIDByUser = ks.getLastToolbarID(0);
		// A stored id of 4 has no slot in the four-element toolbar array, so it falls back to 0.
		if(mLastToolbarIDByUser == 4) mLastToolbarIDByUser = 0; 
		// realChange is true, so the loaded id is written back to settings and the drag timer
		// starts if id 1 was stored.
		setCurToolbarID(mLastToolbarIDByUser, true);

		setVisibility(VISIBLE);

		setPadding(0, 0, 0, 0);

		mToolbarSelector = new TSToolbarSelector(this);
	}

	public void onStartInputView(EditorInfo attribute)
	{
		mDragToolbarDisabed = false;
		TSEditingUtil ei = TSEditingUtil.getInstance();
		// Drag updates depend on extracted text, so they stay off for editors that supply none.
		if(ei.getCurExtractedText() == null) mDragToolbarDisabed = true;

		onSkinChanged(TSGlobalIME.getIme().getCurrentSkin());
		updateFQUSButton();
	}

	public void OnShow(boolean restarting) {
		hideToolbarSelector();
		hideDicToolbar();
		updateFQUSButton();
	}

	public TSDicToolbar getDicToolbar() {
		return mDicToolbar;
	}

	private void hideDicToolbar() {
		if (mDicToolbar == null)
			return;

		// Maps id 4 to 3 before indexing mToolBars, whose valid ids are 0-3.
		if (mCurToolbarID == 4)
			mCurToolbarID = 3;

		TSToolBar toolbar = mToolBars[mCurToolbarID];
		if (toolbar != null)
			toolbar.setVisibility(VISIBLE);
		mDicToolbar.setVisibility(GONE);
		invalidate();
	}

	private void showDicToolbar() {
		if (mDicToolbar == null)
			return;

		TSToolBar toolbar = mToolBars[mCurToolbarID];
		if (toolbar != null)
			toolbar.setVisibility(GONE);
		mDicToolbar.setVisibility(VISIBLE);
		invalidate();
	}

	public boolean hasSuggestions() {
		if (mDicToolbar == null)
			return false;

		return mDicToolbar.hasSuggestions();
	}

	/**
	 * An empty or null set hides a visible dictionary bar and returns early when it is already
	 * hidden; a non-empty set shows the bar if hidden, otherwise just redraws it.
	 */
	public void setSuggestions(TSDicCandidateSet candidateSet, int badWordRed) {
		int countCandi = candidateSet != null ? candidateSet.size() : 0;

		if (mDicToolbar != null) {

			boolean toolbarDisplayed = mDicToolbar.isShown();
			if (countCandi == 0) {
				if (!toolbarDisplayed)
					return;

				hideDicToolbar();
			}

			mDicToolbar.setSuggestions(candidateSet, badWordRed);
			if (countCandi > 0) {
				if (!toolbarDisplayed)
					showDicToolbar();
				else
					mDicToolbar.invalidate();
			}
		}
	}
	
	public void onKeyboardChainChanged() {
		updateFQUSButton();
	}

	/**
	 * While the FQUS panel is shown, both slots hold the pressed image, so the button looks held
	 * down; any exception, such as a missing skin, leaves the previous drawables in place.
	 */
	private void updateFQUSButton() {
		try {
			SkinObject_Toolbar skinToolbar = TSGlobalIME.getIme().getCurrentSkin().getToolbarSkin();

			Drawable fquImageNormal = skinToolbar.mFavoriteButtonImage.getNormalImage();
			Drawable fquImageOver = skinToolbar.mFavoriteButtonImage.getOverImage();

			if(TSGlobalIME.getIme().isFQUSShown()) {
				mLeftBtnDrawables[0] = fquImageOver;
				mLeftBtnDrawables[1] = fquImageOver;
			} else {
				mLeftBtnDrawables[0] = fquImageNormal;
				mLeftBtnDrawables[1] = fquImageOver;
			}
		} catch (Exception e) { }

		// The redraw is posted with a 300 ms delay rather than invalidated at once.
		postInvalidateDelayed(300);
	}

	public void onSkinChanged(TSSkin skin) {
		// With a null skin the mode-button and divider drawables keep their previous values.
		if(skin != null) skin.readyToDraw();

		SkinObject_Toolbar skinToolbar = skin != null ? skin.getToolbarSkin() : null;

		if(skinToolbar != null) {
			Drawable modeImageNormal = skinToolbar.mModeButtonImage.getNormalImage();
			Drawable modeImageOver = skinToolbar.mModeButtonImage.getOverImage();

			mRightBtnDrawables[0] = modeImageNormal;
			mRightBtnDrawables[1] = modeImageOver;

			mDividerDrawable = skinToolbar.mDevider;
		}

		updateFQUSButton();
	}

	public int getCurToolbarID() {
		return mCurToolbarID;
	}

	private TSToolBar getCurToolbar() {
		return mToolBars[mCurToolbarID];
	}

	private boolean isFullAreaToobarActivated() {
		// The dictionary bar covers the whole view, so no full-area toolbar is active while it is
		// shown.
		if(mDicToolbar != null && mDicToolbar.isShown()) return false;
		return isFullAreaToolBar(mCurToolbarID);
	}

	public boolean isPurchased() {
		TSPurchaseManager manager = TSPurchaseManager.getInstance(getContext());
		return manager.isPurchased();
	}

	/**
	 * With realChange false only the display changes and settings are untouched; the id is not
	 * range-checked here, unlike in doChageToolbar.
	 */
	public void setCurToolbarID(int curToolbarID, boolean realChange) {
		if (realChange) {
			mLastToolbarIDByUser = curToolbarID;

			TSKeyboardSettings ks = TSKeyboardSettings.getInstance(getContext());
			ks.setLastToolbarID(mLastToolbarIDByUser);
		}
		mCurToolbarID = curToolbarID;

		for (int i = 0; i < mToolBars.length; i++) {
			TSToolBar toolbar = mToolBars[i];
			if (toolbar == null)
				continue;

			if (i == mCurToolbarID) {
				toolbar.setVisibility(VISIBLE);
			} else {
				toolbar.setVisibility(GONE);
			}
		}
		
		hideToolbarSelector();
		requestLayout();
		invalidate();

		// the drag toolbar needs periodic updates
		startDragToolbarTimer(mCurToolbarID == 1);
	}

	protected void showNextToolbar() {
		// Cycles through the four ids, e.g. from 3 the next is (3 + 1) % 4 = 0.
		int nextToolbarID = (mCurToolbarID + 1) % 4;

		setCurToolbarID(nextToolbarID, true);
	}

	@Override
	public void releaseMemory() {
		// The dictionary bar is hidden first, while the toolbar array is still filled, because
		// hideDicToolbar reads it; afterwards every slot and the selector are null.
		hideDicToolbar();

		hideToolbarSelector();
		mToolbarSelector = null;

		startDragToolbarTimer(false);

		for (int i = 0; i < mToolBars.length; i++) {
			TSToolBar toolbar = mToolBars[i];

			if (toolbar == null)
				continue;

			toolbar.releaseMemory();
			mToolBars[i] = null;
		}
	}

	public int getNeedWidth() {
		return mWidth;
	}

	public int getNeedHeight() {
		return mHeight;
	}

	// Timer Callback
	@Override
	public void onSystemTimeTick(TSSystemTimer systemTime, long curTime) {
		// Runs only while the timer is registered and drag updates are allowed; ticks are
		// throttled to 250 ms, e.g. start 1000, tick 1200 does nothing, tick 1260 updates and
		// moves the start to 1260.
		if (mDragToolbarStartTime != 0 && !mDragToolbarDisabed) {
			long elapsedTime = curTime - mDragToolbarStartTime;

			if (elapsedTime >= 250L) {
				if (mCurToolbarID == 1 && mToolBars!= null && mToolBars[1] != null) {
					TSDragToolbar dragToolbar = (TSDragToolbar) mToolBars[1];
					if (dragToolbar.isShown()) {
						// A locked drag toolbar keeps its current data.
						if (dragToolbar.isLock() == false)
							dragToolbar.updateDragViewData();
					}
				}
				// The start time advances even when the drag toolbar is not current or not shown.
				mDragToolbarStartTime = curTime;
			}
		}
	}

	protected void startDragToolbarTimer(boolean startTimer) {
		// Registration happens only when the start time is 0 and removal only when it is positive,
		// so repeated calls with the same flag have no extra effect.
		if (startTimer) {
			if (mDragToolbarStartTime == 0) { // 0 일때만 set
				mDragToolbarStartTime = TSSystemTimer.now();
				TSSystemTimer.addCallback(this);
			}
		} else {
			if (mDragToolbarStartTime > 0) {
				mDragToolbarStartTime = 0;
				TSSystemTimer.removeCallback(this);
			}
		}
	}

	// UPDATE REGION
	private void calcEachRect(int width, int height) {
		// Example at 720 x 60: buttons are 48 wide (80% of height), so FQUS is 0-48, divider 1
		// 48-50, change button 672-720, divider 2 670-672, and body 50-670; dividers span y 12-48.
		mTotalRect.set(0, 0, width, height);

		int barHeight = mTotalRect.height();

		for (int i = 0; i < TOOLBAR_AREA_COUNT; i++) {
			mEachViewRect[i].set(mTotalRect);
		}

		float buttonWidthPercent = 80.0f;
		int fixdLeftButtonWidth = (int) (barHeight * buttonWidthPercent / 100.0f);
		int fixdDividerWidth = s_DEF_DEVIDER_WIDTH;

		TSKeyboardSettings ks = TSKeyboardSettings.getInstance(getContext());
		boolean isOneHand = ks.isOneHandModeRun();
		if (isOneHand) {
			fixdDividerWidth = 1;
			// One-hand mode narrows the buttons to two thirds, e.g. 48 becomes 32, and uses
			// 1-pixel dividers.
			fixdLeftButtonWidth = fixdLeftButtonWidth * 2 / 3;
		}

		// FQUS
		mEachViewRect[TOOLBAR_AREA_FQUS_BUTTON].right = fixdLeftButtonWidth;

		// LeftDivider
		mEachViewRect[TOOLBAR_AREA_DIVIDER_1].left = mEachViewRect[TOOLBAR_AREA_FQUS_BUTTON].right;
		mEachViewRect[TOOLBAR_AREA_DIVIDER_1].right = mEachViewRect[TOOLBAR_AREA_DIVIDER_1].left + fixdDividerWidth;

		// Change
		mEachViewRect[TOOLBAR_AREA_TOOLCHANGE_BUTTON].left = mEachViewRect[TOOLBAR_AREA_TOOLCHANGE_BUTTON].right - fixdLeftButtonWidth;

		// Right Divider
		mEachViewRect[TOOLBAR_AREA_DIVIDER_2].right = mEachViewRect[TOOLBAR_AREA_TOOLCHANGE_BUTTON].left;
		mEachViewRect[TOOLBAR_AREA_DIVIDER_2].left = mEachViewRect[TOOLBAR_AREA_DIVIDER_2].right - fixdDividerWidth;

		// Body
		mEachViewRect[TOOLBAR_AREA_TOOLBAR_BODY].left = mEachViewRect[TOOLBAR_AREA_DIVIDER_1].right;
		mEachViewRect[TOOLBAR_AREA_TOOLBAR_BODY].right = mEachViewRect[TOOLBAR_AREA_DIVIDER_2].left;

		// Dividers are inset vertically
		int inset = (int) (barHeight * 0.20f);
		mEachViewRect[TOOLBAR_AREA_DIVIDER_1].top = inset;
		mEachViewRect[TOOLBAR_AREA_DIVIDER_1].bottom -= inset;

		mEachViewRect[TOOLBAR_AREA_DIVIDER_2].top = mEachViewRect[TOOLBAR_AREA_DIVIDER_1].top;
		mEachViewRect[TOOLBAR_AREA_DIVIDER_2].bottom = mEachViewRect[TOOLBAR_AREA_DIVIDER_1].bottom;

		// The full-area rect keeps left 0, so it also covers the FQUS button and left divider.
		mEachViewRect[TOOLBAR_AREA_FULLAREA_TOOLBAR].right = mEachViewRect[TOOLBAR_AREA_DIVIDER_2].left;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDicToolbar != null && mDicToolbar.isShown()) {
			// The dictionary bar gets the whole bar, not the body area.
			calcEachRect(getWidth(), getHeight());
			mDicToolbar.setFrame(mTotalRect);
			mDicToolbar.drawOnCanvas(canvas);
		} else {
			drawToolBarOnCanvas(canvas, 0, 0, getWidth(), getHeight(), mCurToolbarID);
		}
	}

	/**
	 * Draws any given toolbar id, not only the current one, and sets that toolbar's frame as a
	 * side effect.
	 */
	public void drawToolBarOnCanvas(Canvas canvas, int left, int top, int right, int bottom, int toolbarID) {
		TSToolBar toolbar = mToolBars[toolbarID];

		if (toolbar == null)
			return;

		int width = right - left;
		int height = bottom - top;

		calcEachRect(width, height);

		canvas.save();
		canvas.translate(left, top);
		// The clip is applied after translating, so it is measured from the translated origin.
		canvas.clipRect(0, 0, right, bottom);

		boolean isFullAreaToolBar = isFullAreaToolBar(toolbarID);

		if (isFullAreaToolBar) {
			toolbar.setFrame(mEachViewRect[TOOLBAR_AREA_FULLAREA_TOOLBAR]);
		} else {
			toolbar.setFrame(mEachViewRect[TOOLBAR_AREA_TOOLBAR_BODY]);
		}

		// A button shows its pressed image only while the current touch started on it.
		Drawable favoriteButton = mDownArea == TOOLBAR_AREA_FQUS_BUTTON ? mLeftBtnDrawables[1] : mLeftBtnDrawables[0];
		Drawable modeChangeButton = mDownArea == TOOLBAR_AREA_TOOLCHANGE_BUTTON ? mRightBtnDrawables[1] : mRightBtnDrawables[0];

		if (!isFullAreaToolBar && favoriteButton != null) {
			TSGraphicsUtil.drawImage(canvas, favoriteButton, mEachViewRect[TOOLBAR_AREA_FQUS_BUTTON]);
		}

		if (modeChangeButton != null) {
			TSGraphicsUtil.drawImage(canvas, modeChangeButton, mEachViewRect[TOOLBAR_AREA_TOOLCHANGE_BUTTON]);
		}

		// Dividers are skipped while the current toolbar is the drag toolbar, judged by
		// mCurToolbarID rather than the toolbarID argument.
		if (mCurToolbarID != 1 && mDividerDrawable != null) {
			if (!isFullAreaToolBar)
				TSGraphicsUtil.drawImage(canvas, mDividerDrawable, mEachViewRect[TOOLBAR_AREA_DIVIDER_1]);

			TSGraphicsUtil.drawImage(canvas, mDividerDrawable, mEachViewRect[TOOLBAR_AREA_DIVIDER_2]);
		}

		Rect rc = toolbar.getFrame();
		// The toolbar draws in its own coordinates inside its frame; restore undoes both
		// translations and clips.
		canvas.translate(rc.left, rc.top);
		canvas.clipRect(0, 0, rc.width(), rc.height());
		toolbar.drawOnCanvas(canvas);
		canvas.restore();

	}

	// Touch Event
	private int calcDownArea(int x, int y) {
		// Uses rects from the last calcEachRect call, so hit tests match what was last drawn.
		// Rect.contains excludes right and bottom edges, so x = 48 in the 720 x 60 example falls
		// in divider 1, not the FQUS button.
		int layoutTotalArea = TOOLBAR_AREA_COUNT;
		boolean isFullAreaToobarActivated = isFullAreaToobarActivated();

		if (isFullAreaToobarActivated) {
			if (mEachViewRect[TOOLBAR_AREA_FULLAREA_TOOLBAR].contains(x, y)) {
				return TOOLBAR_AREA_FULLAREA_TOOLBAR;
			}
		}

		for (int i = 0; i < layoutTotalArea; i++) {
			if (isFullAreaToobarActivated && (i == TOOLBAR_AREA_TOOLBAR_BODY))
				continue;
			if (!isFullAreaToobarActivated && (i == TOOLBAR_AREA_FULLAREA_TOOLBAR))
				continue;
			if (mEachViewRect[i].contains(x, y)) {
				return i;
			}
		}
		return -1;
	}

	// Touch Event
	@Override
	protected boolean onTouchDown(float xf, float yf) {
		hideToolbarSelector();

		// Cleared first so a touch taken by the dictionary bar leaves no area pressed.
		mDownArea = -1;

		if(mDicToolbar != null && mDicToolbar.isShown()) {
			return mDicToolbar.onTouchDown(xf, yf);
		}

		mDownArea = calcDownArea((int)xf, (int)yf);
		// Coordinates are shifted into the toolbar's frame, e.g. x 100 in the body starting at 50
		// becomes 50.
		if (mDownArea == TOOLBAR_AREA_TOOLBAR_BODY || mDownArea == TOOLBAR_AREA_FULLAREA_TOOLBAR) {
			Rect rc = mEachViewRect[mDownArea];
			float x = xf - rc.left;
			float y = yf - rc.top;
			return getCurToolbar().onTouchDown(x, y);
		}

		if (mDownArea == TOOLBAR_AREA_FQUS_BUTTON) {
			// The redraw shows the pressed favorite image; the action itself runs on touch-up.
			invalidate();
			return true;
		}

		if (mDownArea == TOOLBAR_AREA_TOOLCHANGE_BUTTON) {
			TSGlobalIME ms = TSGlobalIME.getIme();

			if (ms == null)
				return false;

			// The change button acts on touch-down: it switches to the next toolbar, clears the
			// pressed state and opens the selector menu for the new id.
			showNextToolbar();
			mDownArea = -1;
			mToolbarSelector.showMenu(mCurToolbarID);
		}

		return false;
	}

	@Override
	protected void onTouchMove(float xf, float yf) {
		int downArea;

		if(mDicToolbar != null && mDicToolbar.isShown()) {
			mDicToolbar.onTouchMove(xf, yf);
			return;
		}

		downArea = mDownArea;
		// Moves are forwarded only when the gesture began in the toolbar body or full area; button
		// presses ignore movement.
		if (downArea == TOOLBAR_AREA_TOOLBAR_BODY || downArea == TOOLBAR_AREA_FULLAREA_TOOLBAR) {
			Rect rc = mEachViewRect[downArea];
			float x = xf - rc.left;
			float y = yf - rc.top;
			getCurToolbar().onTouchMove(x, y);
		}
	}

	@Override
	protected void onTouchUp(float xf, float yf) {
		if(mDicToolbar != null && mDicToolbar.isShown()) {
			mDicToolbar.onTouchUp(xf, yf);
			return;
		}

		int downArea = mDownArea;
		// Cleared before dispatch so the closing invalidate draws both buttons in their normal
		// state.
		mDownArea = -1;

		if (downArea == TOOLBAR_AREA_TOOLBAR_BODY || downArea == TOOLBAR_AREA_FULLAREA_TOOLBAR) {
			Rect rc = mEachViewRect[downArea];
			float x = xf - rc.left;
			float y = yf - rc.top;
			getCurToolbar().onTouchUp(x, y);
		} else if (downArea == TOOLBAR_AREA_FQUS_BUTTON || downArea == TOOLBAR_AREA_TOOLCHANGE_BUTTON) {
			// The favorite action fires only when the finger is released inside the same area it
			// pressed.
			int ccurArea = calcDownArea((int)xf, (int)yf);
			if (downArea == ccurArea) {
				if (downArea == TOOLBAR_AREA_FQUS_BUTTON) {
					TSGlobalIME ms = TSGlobalIME.getIme();
					ms.onToolbarButtonPressed(0);
				}
			}
		}

		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The sizes from view size info are the desired size, limited by the parent's measure
		// specs.
		int width = resolveSize(mWidth, widthMeasureSpec);
		int height = resolveSize(mHeight, heightMeasureSpec);

		setMeasuredDimension(width, height);
	}

	public void doChageToolbar(int tag) {
		// Ids outside 0-3 are ignored.
		if (tag >= 0 && tag < 4)
			setCurToolbarID(tag, true);
	}

	protected void hideToolbarSelector() {
		if (mToolbarSelector != null)
			mToolbarSelector.hideMenu();
	}

	public int getPopupMenuWidth(int menuWidth, int margin) {
		// Adds the menu width and margin to the x where the right divider starts.
		return mEachViewRect[TOOLBAR_AREA_DIVIDER_2].left + menuWidth + margin;
	}

	public void getPopupMenuRightTopPos(int[] posXY) {
		int[] viewPos = TSGraphicsUtil.getPositionInWindow(this);
		// The x is the change button's right edge in window coordinates; the y is the view's top.
		posXY[0] = viewPos[0] + mEachViewRect[TOOLBAR_AREA_TOOLCHANGE_BUTTON].right;
		posXY[1] = viewPos[1] + 0;
	}

	/**
	 * Returns false for every id, so the body rect and the favorite button are always used.
	 */
	private static boolean isFullAreaToolBar(int id) {
		return false;
	}
}
