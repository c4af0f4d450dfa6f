/*
 * Owns the popup window that shows the long-press panel. setKeys fills the content view from the
 * current skin, then places the window. By default it is centered above the origin key and kept on
 * screen; panels flagged to adjust their position go beside the key instead. The position is then
 * converted to window coordinates and the window is shown or moved. A null key hides the bubble
 * and dismisses the window.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.skinpack.SkinObject_LongPressPopup;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.globalkeyboard.TSGlobalIME;

public class TSCharacterPopup extends PopupWindow {
    
    /**
     * Implemented by the keyboard. It reports whether a language keyboard is active, which enables
     * the symbol key, and receives the chosen key or null when nothing is chosen.
     */
    public interface Callback {
        public boolean isCurrentKeyboardForLanguage();
        public void onKeyClickedOnLongPressPopup(TSKey key);
    }

    private View mParentView;
    private TSCharacterContentView mContentView;
    private TSKey mOriginKey = null;

    public TSCharacterPopup(Context context, View parent, Callback callback) {
        super(context);
        
        mParentView = parent;
        mContentView = new TSCharacterContentView(context, callback);

        this.setTouchable(true);
        this.setBackgroundDrawable(null);
        // Set content view
        this.setContentView(mContentView);
    }
    
    /**
     * A showing window is dismissed before the parent changes, so it is not left placed against
     * the old parent.
     */
    public void setParentView(View parent) {
        if (isShowing()) {
            dismiss();
        }
        mParentView = parent;
    }
    
    public boolean isTowTouchWindow() {
        return mContentView.mbIsForTwoTouchWindow;
    }

    public void setKeys(TSKey originKey, boolean shiftOn, TSBubble bubble, boolean bRTL) {
        mOriginKey = originKey;
        if (mOriginKey == null) {
            if (bubble != null)
                bubble.hideNow();
            if (isShowing()) {
                dismiss();
            }
            return;
        }
        
        TSSkin skin = TSGlobalIME.getIme().getCurrentSkin();
        if (skin == null)
            return;
        
        SkinObject_LongPressPopup popupSkin = skin.getLongPressPopupSkin();
        if (popupSkin == null)
            return;

        mContentView.update(mParentView, mOriginKey, shiftOn, popupSkin, bubble, bRTL);
        
        float pvWidth = mContentView.mNeedWidth;
        // The extra 20 pixels make the window taller than the panel. With y below, the window's
        // bottom ends 10 pixels below the key's top: key top 200 and panel height 150 give y =
        // 200+10-170 = 40, with the bottom at 210.
        float pvHeight = mContentView.mNeedHeight + 20;
        
        Rect originRect = mOriginKey.getRect();
        
        float x = (originRect.left + originRect.right - pvWidth) / 2.0f;
        float y = originRect.top + 10 - pvHeight;
        
        if (x < 0) {
            x = 0;
        }

        Rect screenRect = DeviceInfo.getInstance(mContentView.getContext()).getScreenRect();
        if (x + pvWidth > screenRect.width()) {
            x = (screenRect.width() - pvWidth);
        }
        if (x + pvWidth > screenRect.width()) {
            //bad case
            x = (screenRect.width() - pvWidth);
        }
        
        // Beside-key placement aligns the window to the bottom of the parent but no lower than its
        // top. Horizontally it goes to the left edge for keys in the left half of the screen,
        // otherwise just left of the key.
        if (mContentView.mbHastoAdjustPopupPos) {
            y = mParentView.getHeight() - pvHeight;
            if (y > 0) y = 0;
            if (originRect.right < screenRect.width() / 2) {
                x = 0;
            } else {
                x = originRect.left - pvWidth;
            }
        }
        
        //convert to window coord
        int []parentWindowPos = TSGraphicsUtil.getPositionInWindow(mParentView);
        x += parentWindowPos[0];
        y += parentWindowPos[1];
        
        // Lets the window rise above its parent window by at most a quarter of the parent's window
        // offset: a parent at y=400 allows y down to -100.
        int margin = - (parentWindowPos[1] / 4);
        if (y < 0.0f && parentWindowPos[1] > 0) {
            if (y < margin) {
                y = margin;
            }
        }

        if (isShowing()) {
            // Adding 0.99 before truncation rounds fractional sizes up.
            this.update((int)x, (int)y, (int) (pvWidth + 0.99f), (int) (pvHeight + 0.99f));
        } else {
            this.setWidth((int)(pvWidth + 0.99f));
            this.setHeight((int)(pvHeight + 0.99f));
            this.showAtLocation(mParentView, Gravity.TOP | Gravity.LEFT, (int)x, (int)y);
        }
        
        mContentView.requestLayout();
        mContentView.invalidate();
    }
    
}
