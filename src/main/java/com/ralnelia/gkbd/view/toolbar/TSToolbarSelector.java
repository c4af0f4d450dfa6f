/*
 * Shows a small popup with a row of four toolbar choice buttons, placed up and to the left of a
 * point that the container supplies, and tells the container to switch toolbars when one is
 * tapped. showMenu first sizes ContentView through setMenuStatus, then positions and shows the
 * window, then has PopupCloseHandler schedule the start of a fade. The fade runs on a
 * java.util.Timer thread that lowers the view's alpha under the ContentView lock, and at the floor
 * it posts a message that calls hideMenu. Touching the view cancels any pending or running fade
 * and restores full opacity.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.globalkeyboard.R;

import java.util.Timer;
import java.util.TimerTask;

public class TSToolbarSelector extends PopupWindow
{
    /**
     * Rows are toolbar ids 0 to 3, and columns are icon states: normal, over and select. onDraw
     * uses column 1 for the pressed button and column 2 for the selected one.
     */
    private static final int[][] s_ToolbarIconRes = {
            {R.drawable.toolbar_icon_edit_normal, R.drawable.toolbar_icon_edit_over, R.drawable.toolbar_icon_edit_select},
            {R.drawable.toolbar_icon_drag_normal, R.drawable.toolbar_icon_drag_over, R.drawable.toolbar_icon_drag_select},
            {R.drawable.toolbar_icon_arrow_normal, R.drawable.toolbar_icon_arrow_over, R.drawable.toolbar_icon_arrow_select},
            {R.drawable.toolbar_icon_number_normal, R.drawable.toolbar_icon_number_over, R.drawable.toolbar_icon_number_select},
    };
    /**
     * Filled by the first constructor from that container's Resources, then shared by every
     * instance.
     */
    private static Drawable[][] s_ToolbarIconDrawables;
    private static Drawable s_PopupBGDrawable = null;

    /**
     * Delay in milliseconds from showMenu until the fade starts.
     */
    private static final long   TOOLBAR_SELECTOR_SHOW_DURATION = 2000;
    /**
     * Static scratch [x, y] buffer shared by all instances; showMenu fills it through the
     * container and then adjusts it in place.
     */
    private static int[] mTmpPos = null;

    private Context mContext;
    private TSToolbarContainer mContainer;
    private ContentView mContentView;
    private PopupCloseHandler mHander;

    public TSToolbarSelector(TSToolbarContainer container)
    {
        super(container.getContext());

        Context context = container.getContext();
        Resources res = context.getResources();

        // Only the first construction loads the drawables, and the background is loaded in the
        // same block.
        if (s_ToolbarIconDrawables == null) {
            s_ToolbarIconDrawables = new Drawable[s_ToolbarIconRes.length][];
            for (int i = 0; i < s_ToolbarIconRes.length; i++) {
                s_ToolbarIconDrawables[i] = new Drawable[s_ToolbarIconRes[i].length];
                for (int j = 0; j < s_ToolbarIconRes[i].length; j++) {
                    s_ToolbarIconDrawables[i][j] = res.getDrawable(s_ToolbarIconRes[i][j]);
                }
            }

            s_PopupBGDrawable = res.getDrawable(R.drawable.toolbar_menu_bg);
        }

        if (mTmpPos == null) {
            mTmpPos = new int[2];
        }

        mContext = container.getContext();
        mContainer = container;
        // Handler's no-argument constructor binds to the constructing thread's Looper, so hideMenu
        // and startCloseAnimation run on that thread.
        mHander = new PopupCloseHandler(this);

        this.setTouchable(true);
        // ContentView paints its own background image, so the window itself has none.
        this.setBackgroundDrawable(null);

        mContentView = new ContentView(this);
        this.setContentView(mContentView);
    }

    public void showMenu(final int toolbarId)
    {
        // Must run before getNeedWidth and getNeedHeight, which only return what this call
        // computes. It also puts alpha back to 255 after an earlier fade.
        mContentView.setMenuStatus(toolbarId, mContainer.getHeight());

        mContainer.getPopupMenuRightTopPos(mTmpPos);

        int wid = mContentView.getNeedWidth();
        int hei = mContentView.getNeedHeight();

        // Example: with a container height of 65, each button is 83 px, the width is 4*83+3*2 =
        // 338 and the height is 83, so the popup's top-left corner is 338 px left of and 83 px
        // above the given point.
        mTmpPos[0] -= wid; // put a popup menu at left side of the toolbar button
        mTmpPos[1] -= hei;

        // Shifts the window down by 9 px, half of the bottom strip.
        mTmpPos[1] += ContentView.BOTTOM_DUPLICATE_HEIGHT / 2; // move down for invisible

        // An already visible popup is moved and resized in place instead of being shown a second
        // time.
        if (isShowing()) {
            update(mTmpPos[0], mTmpPos[1], wid, hei);
        }
        else {
            setWidth(wid);
            setHeight(hei);
            showAtLocation(mContainer, Gravity.LEFT | Gravity.TOP, mTmpPos[0], mTmpPos[1]);
        }

        // Any start message still waiting is removed first, so each showMenu restarts the 2000 ms
        // countdown.
        mHander.postStartCloseAnimation(TOOLBAR_SELECTOR_SHOW_DURATION);
    }

    public void hideMenu()
    {
        // Cancels the timer and both pending messages before dismissing. If the popup is already
        // hidden, only this cleanup runs.
        if (mContentView != null) {
            mContentView.stopCloseAnimation();
        }
        if (isShowing()) {
            dismiss();
        }
    }

    static class ContentView extends View
    {
        private static final int MIN_ALPHA = 30;

        public static final int BOTTOM_DUPLICATE_HEIGHT = 18;
        private static final int BUTTON_HORIZ_GAP = 2;

        private TSToolbarSelector mPopup;
        private int mSelectedToolbarID = 0; // it is a toolbar id selected
        /**
         * -1 means no button is under the finger.
         */
        private int mPressedToolbarID = -1;

        /**
         * Toolbar ids in display order; rebuilt as 0 to 3 on each setMenuStatus.
         */
        private int[] mToobarIDSet;
        private Rect[] mButtonRects;
        private int mNeedHeight;
        private int mNeedWidth;

        /**
         * Alpha from 0 to 255 applied to the background, the icons and the splitter color. The
         * timer thread writes it and onDraw reads it.
         */
        private int mCurAlpha;
        private volatile Timer mCloseAniTimer;

        public ContentView(TSToolbarSelector popup)
        {
            super(popup.mContext);
            mPopup = popup;
            mNeedHeight = mNeedWidth = 0;
            mCurAlpha = 255;
        }

        public int getNeedWidth()
        {
            return mNeedWidth;
        }

        public int getNeedHeight()
        {
            return mNeedHeight;
        }

        public void setMenuStatus(int toolbarId, int containerHeight)
        {
            resetCloseAnimation();
            mSelectedToolbarID = toolbarId;
            mPressedToolbarID = -1;

            mToobarIDSet = new int[4];
            for (int i = 0; i < mToobarIDSet.length; i++) {
                mToobarIDSet[i] = i;
            }

            // Integer scaling by 83/65, so a container height of 130 gives 166. mNeedHeight ends
            // up equal to elemHeight, while the button rects cover only the top elemHeight - 18 px
            // (148 here).
            int elemHeight = (containerHeight * 83) / 65;
            mNeedHeight = (elemHeight - BOTTOM_DUPLICATE_HEIGHT) + BOTTOM_DUPLICATE_HEIGHT;

            // Existing Rect objects are reused when the button count is unchanged.
            if (mButtonRects != null && mButtonRects.length != mToobarIDSet.length) {
                mButtonRects = null;
            }
            if (mButtonRects == null) {
                mButtonRects = new Rect[mToobarIDSet.length];
            }

            int x = 0;
            int elemWidth = elemHeight;
            int bottom = elemHeight - BOTTOM_DUPLICATE_HEIGHT;

            for (int i = 0; i < mToobarIDSet.length; i++) {
                if (mButtonRects[i] == null) {
                    mButtonRects[i] = new Rect(x, 0, x + elemWidth, bottom);
                }
                else {
                    mButtonRects[i].set(x, 0, x + elemWidth, bottom);
                }
                x += (elemWidth + BUTTON_HORIZ_GAP);
            }

            DeviceInfo devinfo = DeviceInfo.getInstance(getContext());
            // Removes the gap counted after the last button.
            mNeedWidth = x - BUTTON_HORIZ_GAP;
            int scrWid = (int)(devinfo.getScreenRect().width() * 0.9f);

            // Example: a 300 px screen gives scrWid 270, which is less than 338, so elemWidth =
            // (270 - 6) / 4 = 66 and the lefts become 0, 68, 136 and 204. Heights stay as they
            // were.
            if (mNeedWidth > scrWid) { // if need width is bigger than screen width, reduce it
                mNeedWidth = scrWid;

                x = 0;
                elemWidth = (scrWid - (mToobarIDSet.length - 1) * BUTTON_HORIZ_GAP) / mToobarIDSet.length;
                for (int i = 0; i < mToobarIDSet.length; i++) {
                    mButtonRects[i].left = x;
                    mButtonRects[i].right = x + elemWidth;
                    x += (elemWidth + BUTTON_HORIZ_GAP);
                }
            }
        }

        @Override
        protected void onDraw(Canvas canvas)
        {
            // Once the fade reaches the floor, nothing is drawn.
            if (mCurAlpha < MIN_ALPHA) {
                return; // do not draw because alpha is too low
            }
            if (mToobarIDSet == null) {
                return; // menu status is not set
            }

            int elemCount = mToobarIDSet.length;

            if (s_PopupBGDrawable != null) {
                s_PopupBGDrawable.setAlpha(mCurAlpha);
                TSGraphicsUtil.drawImage(canvas, s_PopupBGDrawable, 0, 0, mNeedWidth, mNeedHeight);
            }

            // draw splitter
            float splitRadio = 0.9f;
            // Each splitter covers 20% to 100% of 90% of the button area height. For a height of
            // 83 that is y 11 to 58.
            float splitHei = (getHeight() - BOTTOM_DUPLICATE_HEIGHT) * splitRadio;
            int     splitTop = (int)(0.2f * splitHei);
            int     splitBottom = (int)splitHei;
            // Alpha goes into the top byte, and 0 to 255 always fits there; the lower 24 bits are
            // a fixed grey.
            int color = (mCurAlpha << 24) | 0xABAFB6;
            Paint paint = TSGraphicsUtil.obtainPaint(null);
            paint.setColor(color);

            int index, btnItem;
            for (index = 0; index < elemCount; index++) {
                // icon state: 0 normal, 1 pressed, 2 selected
                btnItem = 0;
                // Pressed takes priority over selected when both match the same button.
                if (mPressedToolbarID == mToobarIDSet[index]) {
                    btnItem = 1;
                }
                else if (mSelectedToolbarID == mToobarIDSet[index]) {
                    btnItem = 2;
                }

                Drawable bgDrawable = s_ToolbarIconDrawables[mToobarIDSet[index]][btnItem];
                bgDrawable.setAlpha(mCurAlpha);
                TSGraphicsUtil.drawDrawableCenter(canvas, bgDrawable, mButtonRects[index], 90, true);

                // draw splitter
                canvas.drawRect(mButtonRects[index].right, splitTop, mButtonRects[index].right + BUTTON_HORIZ_GAP, splitBottom, paint);
            }
            TSGraphicsUtil.recylePaint(paint);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
        {
            int width = resolveSize(mNeedWidth, widthMeasureSpec);
            int height = resolveSize(mNeedHeight, heightMeasureSpec);
            this.setMeasuredDimension(width, height);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Any touch stops the fade and restores full opacity.
            if (mCloseAniTimer != null) {
                resetCloseAnimation();
            }

            if (mButtonRects == null) {
                return false;
            }

            boolean isConsumed = false;
            int itemIndex = getItemIndexAtPos(event.getX(), event.getY());
            int toolbarId = getToolbarIdByIndex(itemIndex);
            int oldEvt = event.getAction();

            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    mPressedToolbarID = toolbarId;
                    // ACTION_DOWN is consumed only when it lands on a button, so other touches
                    // pass on. A move off every button clears the pressed id but is still
                    // consumed.
                    isConsumed = (oldEvt == MotionEvent.ACTION_DOWN) ? (toolbarId >= 0) : true;
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                    isConsumed = true;
                    // Selection uses the button recorded at the last DOWN or MOVE, not the
                    // position of the UP event. If no button was pressed, only a redraw happens.
                    int btnId = mPressedToolbarID;
                    mPressedToolbarID = -1;

                    if (btnId >= 0) {
                        mSelectedToolbarID = btnId;
                        // need to apply toolbar button selection
                        mPopup.mContainer.doChageToolbar(mSelectedToolbarID);
                    }
                    invalidate();
                    break;

                default:
                    invalidate();
                    break;
            }

            return isConsumed;
        }

        /**
         * Uses the same lock as the timer task, so alpha and mCurAlpha's timer reference change
         * together.
         */
        private synchronized void resetCloseAnimation()
        {
            stopCloseAnimation();
            mCurAlpha = 255;
        }

        private synchronized void stopCloseAnimation()
        {
            // Clears both kinds of pending handler message, not only the start message.
            mPopup.mHander.removeCloseStartMessage();
            if (mCloseAniTimer != null) {
                mCloseAniTimer.cancel();
                mCloseAniTimer = null;
            }
        }

        /**
         * The timer fires every 10 ms from the start, dropping alpha by 10 each time. From 255 it
         * reaches 25 after 23 ticks, which is at or below MIN_ALPHA, so the close is posted after
         * about 230 ms.
         */
        public synchronized boolean startCloseAnimation()
        {
            resetCloseAnimation();

            final Timer timer = new Timer();
            mCloseAniTimer = timer;
            timer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    synchronized (ContentView.this) {
                        // Drops ticks from a timer that has since been cancelled or replaced,
                        // because a task already running can still finish after cancel.
                        if (mCloseAniTimer != timer) {
                            return;
                        }
                        mCurAlpha -= 10;
                        if (mCurAlpha <= MIN_ALPHA) {
                            // Stops ticking and clears pending messages first, so the close
                            // message posted next is the only one left.
                            stopCloseAnimation();
                            mPopup.mHander.postClosePopup(10);
                        }
                        else {
                            // Runs on the timer thread, so it requests the redraw through
                            // postInvalidate.
                            postInvalidate();
                        }
                    }
                }
            }, 0L, 10L);
            return true;
        }

        private int getToolbarIdByIndex(int itemIndex)
        {
            int elemCount = mToobarIDSet == null ? 0 : mToobarIDSet.length;
            if (itemIndex >= 0 && itemIndex < elemCount) {
                return mToobarIDSet[itemIndex];
            }
            return -1;
        }

        /**
         * Hit test: y only has to lie inside the view, and x matches inclusively on both edges of
         * a button. A point in the 2 px gap past a button's right edge returns -1.
         */
        private int getItemIndexAtPos(float x, float y)
        {
            if (mButtonRects == null) {
                return -1;
            }

            if (y < 0.0f || y >= getHeight()) {
                return -1;
            }

            for (int i = 0; i < mButtonRects.length; i++) {
                if ((x >= mButtonRects[i].left) && (x <= mButtonRects[i].right)) {
                    return i;
                }
            }

            return -1;
        }
    }

    /**
     * Moves fade and close requests onto the handler's thread; each message calls back into the
     * owning popup.
     */
    static class PopupCloseHandler extends Handler
    {
        /**
         * This message hides the popup through hideMenu.
         */
        private static final int MA_SHOW_CLOSE_ANIMATION  = 0;
        /**
         * This message starts the fade timer.
         */
        private static final int MA_START_CLOSE_ANIMATION = 1;

        private TSToolbarSelector mPopup;

        public PopupCloseHandler(TSToolbarSelector popup) {
            mPopup = popup;
        }

        public void postClosePopup(long delayMs)
        {
            sendMessageDelayed(obtainMessage(MA_SHOW_CLOSE_ANIMATION), delayMs);
        }

        public void removeCloseStartMessage()
        {
            removeMessages(MA_START_CLOSE_ANIMATION);
            removeMessages(MA_SHOW_CLOSE_ANIMATION);
        }

        /**
         * Replaces any pending start or close message with a single start message.
         */
        public void postStartCloseAnimation(long delayMs)
        {
            removeCloseStartMessage();
            sendMessageDelayed(obtainMessage(MA_START_CLOSE_ANIMATION), delayMs);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MA_SHOW_CLOSE_ANIMATION) {
                mPopup.hideMenu();
            }
            else if (msg.what == MA_START_CLOSE_ANIMATION)
            {
                if (mPopup.mContentView != null) {
                    mPopup.mContentView.startCloseAnimation();
                }
            }
            super.handleMessage(msg);
        }
    }
}
