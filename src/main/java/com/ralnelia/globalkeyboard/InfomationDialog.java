package com.ralnelia.globalkeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableStringBuilder;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnelia.gkbd.Market;
import com.ralnelia.gkbd.TSConst;
import com.ralnelia.gkbd.network.TSVersionController;

class InfomationDialog extends AlertDialog.Builder{
	private TSKeyboardSettingActivity	mActivity;
	private AlertDialog					mDlg;
	
	public InfomationDialog(TSKeyboardSettingActivity activity) {
		super(activity);
		mActivity = activity;
	}

	public AlertDialog show()
	{
		setTitle(mActivity.getResources().getString(R.string.dlg_titleinfo)).setIcon(android.R.drawable.ic_dialog_alert).setView(makeInfoDialogView());
		setPositiveButton(android.R.string.ok, null);
		create();
		// super.show() creates and displays the dialog. Keeping the result in mDlg is what lets
		// hide() dismiss it later.
		mDlg = super.show();
		return mDlg;
	}
	public void hide()
	{
		try{
			// Does nothing if show() was never called or the dialog is no longer showing. Any
			// exception from dismiss is swallowed.
			if(mDlg != null && mDlg.isShowing() == true) mDlg.dismiss();
		}catch(Exception ex){}
	}
	
	
	private View makeInfoDialogView()
	{
		Resources r = mActivity.getResources();
		LayoutInflater layoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = layoutInflater.inflate(R.layout.dlg_info, null);

		String curVersion = TSVersionController.getInstance(mActivity).getCurVersion();
		String appInfo = r.getString(R.string.app_name) +  " " +curVersion;
		String copyrightInfo =Market.getMarketName()+ "\n" + "Copyright 2013" + "\n" + "EXAMPLE SOFTWARE INC." + "\n" + "All Rights reserved." + "\n" + TSConst.getInfoURL();
		SpannableStringBuilder src = new SpannableStringBuilder();
		src.append(appInfo);
		src.append("\n");
		src.append(copyrightInfo);
		
		WindowManager wm = (WindowManager)mActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		TextView text =(TextView)layout.findViewById(R.id.version_info);
		text.setText(src);
		// Only a display exactly 480 pixels tall gets the smaller top padding of 10. Every other
		// height uses 20.
		if(display.getHeight() == 480) text.setPadding(0, 10, 0, 20);
		else text.setPadding(0, 20, 0, 20);
		
		ImageView imgView = (ImageView)layout.findViewById(R.id.info_icon);
		imgView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mLogoClickCount++;
				// The counter lives as long as this builder, so the eleventh tap is the first to
				// pass this check. Resetting it to zero means another eleven taps are needed to
				// trigger it again.
				if(mLogoClickCount > 10){
					mActivity.goDebugModeDelay();
					mLogoClickCount = 0;
				}
			}
		});
		
		return layout;
	}

	private int	mLogoClickCount = 0;	
}
