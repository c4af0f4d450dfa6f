/*
 * Builds the purchase prompt dialog for a keyboard view: the title and launcher icon come from
 * ResourceLoader, and OK and Cancel each dismiss the dialog and report true or false through
 * Callback. show() builds the body text at that moment, picking the wording by whether the trial
 * term has expired. It then creates the dialog and attaches its window to the owner view's window
 * before showing it.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.UnitUtil;

public class TSPurchaseAlert extends AlertDialog.Builder {

	Context mContext;
	AlertDialog mDlg;
	Callback mCallback;
	View mParentView;
	int mSKUID;
	
	public interface Callback {
		public void onDialogClosed(TSPurchaseAlert builder, boolean ok);
	}
	
	public TSPurchaseAlert(View ownerView, int frontSKUID, Callback callback) {
		super(ownerView.getContext());
		mContext=ownerView.getContext();
		mParentView=ownerView;
		mCallback=callback;
		mSKUID=frontSKUID;
		
		ResourceLoader resLoader=ResourceLoader.getInstance(mContext);

		// ResourceLoader returns the given fallback text when the string is missing; a null result
		// leaves the builder's default.
		String title=resLoader.getString("@string/title_dlg_purchase_normal", "Trial term was expired.");
		if (title!=null) {
			setTitle(title);
		}

		Drawable icon=resLoader.getDrawable("ic_launcher", null);
		if (icon!=null) {
			setIcon(icon);
		}
		
		setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				// The dialog is closed before the callback runs, so the callback sees it already
				// gone.
				dismiss();
				mCallback.onDialogClosed(TSPurchaseAlert.this, true);
			}
		});

		setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface arg0, int arg1) {
				dismiss();
				mCallback.onDialogClosed(TSPurchaseAlert.this, false);
			}
		});
	}

	
	@Override
	public AlertDialog show() {
		// The content is set before create() so it becomes part of the built dialog, and the body
		// reflects the expiry state at show time.
		setView(makeContentView(mContext));

		mDlg=create();
		
		Window win=mDlg.getWindow();
		
	    WindowManager.LayoutParams winLp=win.getAttributes();
	    // The token comes from the owner view, which must already be attached to a window or it
	    // has no token to give.
	    winLp.token=mParentView.getWindowToken();
	    winLp.type=WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		win.setAttributes(winLp);
		// FLAG_LAYOUT_NO_LIMITS lets the dialog window extend beyond the screen bounds.
		win.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		
		if (!mDlg.isShowing()) { mDlg.show(); }
		
		return mDlg;
	}
	
	/**
	 * Does nothing before show() has created the dialog, or once the dialog is closed.
	 */
	public void dismiss() {
		if (mDlg!=null && mDlg.isShowing()) {
			mDlg.dismiss();
		}
	}

	private View makeContentView(Context context) {
		TextView tv=new TextView(context);
		
        int padding = (int)UnitUtil.pixcelFromDP(15);
        ResourceLoader resLoader=ResourceLoader.getInstance(mContext);
        
        String body;
        //check term expired
        TSPurchaseManager purchaseManager=TSPurchaseManager.getInstance(mContext);
        boolean isTermExpired=purchaseManager.isExpired();
        if (isTermExpired){
        	body=resLoader.getString("@string/body_dlg_purchase_normal", "Trial term was expired.");
        } else {
        	body=resLoader.getString("@string/body_dlg_purchase_normal_not_expire", "This function is enable in Pro version only.");
        }
        
        tv.setPadding(padding, padding, padding, padding);
        if (body!=null) {
        	tv.setText(body);
        }
        
		return tv;
	}
}
