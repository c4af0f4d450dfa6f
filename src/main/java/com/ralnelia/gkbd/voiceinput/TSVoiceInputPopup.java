/*
 * Shows voice input as a popup laid exactly over a parent view: show refreshes the content view
 * with the current input connection, editor info, preceding text and skin, sizes and places the
 * popup on the parent's window position, then starts listening. hide cancels voice input before
 * dismissing. If the keyboard has no current skin, show does nothing.
 */
package com.ralnelia.gkbd.voiceinput;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.globalkeyboard.TSGlobalIME;

public class TSVoiceInputPopup extends PopupWindow {
	
	public static interface Callback {
	    public void onVoiceInputDone(String text);
	}

	private TSVoiceInputView mContentView;
	private View mParentView;

	public TSVoiceInputPopup(Context context, View parentView, Callback callback) {
		super(context);
        mParentView = parentView;
		mContentView = new TSVoiceInputView(context, parentView, callback);
		setTouchable(true);
		// A null background leaves drawing to the content view.
		setBackgroundDrawable(null);
		setContentView(mContentView);
	}
	
	public void setParentView(View parentView) {
		mParentView = parentView;
	}
	
	public void hide() {
		mContentView.cancelVoiceInput();
		if ( isShowing() ) 
			dismiss();
	}

	public void show(InputConnection inputConnection, EditorInfo info, CharSequence beforeText) {
        TSGlobalIME ime = TSGlobalIME.getIme();
        TSSkin skin = ime.getCurrentSkin();
        if ( skin == null )
        	return;
        
		mContentView.update(mParentView, inputConnection, info, beforeText, skin);
		
		// Popup size and position copy the parent view, so the popup covers it exactly.
		float w = mParentView.getWidth();
		float h = mParentView.getHeight();
		
        int[] xy = TSGraphicsUtil.getPositionInWindow(mParentView);
        
        float px = xy[0] + 0.0f;
        float py = xy[1] + 0.0f;
        
		// An open popup is moved and resized in place instead of being shown again.
		if ( isShowing() ) {
			update((int)px, (int)py, (int)(w + 0.99f), (int)(h + 0.99f));
		} else {
			setWidth((int)(w + 0.99f));
			setHeight((int)(h + 0.99f));
			showAtLocation(mParentView, Gravity.TOP|Gravity.LEFT, (int)px, (int)py);
		}
		mContentView.requestLayout();
		mContentView.invalidate();
		// Voice input starts only after the view has been updated and laid out.
		mContentView.startVoiceInput();
	}
}
