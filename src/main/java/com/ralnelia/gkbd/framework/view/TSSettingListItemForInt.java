/*
 * Shows an integer setting as a row whose subtitle holds the formatted value. setKey reads the
 * stored value through the callback and sets up the seek bar. Every change, from the seek bar or
 * from a TSIntLevelDlg, updates mCurValue, redraws the subtitle and writes the value back with
 * setPrefIntVal. The static mbUseEnhencedUI flag picks the layout and turns the dialog path on or
 * off. create calls setCallback before it returns the row, so a later setKey can load the value.
 */
package com.ralnelia.gkbd.framework.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

import com.ralnelia.gkbd.util.IntLabelFormat;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.view.popup.TSIntLevelDlg;

public class TSSettingListItemForInt extends TSSettingListItemWithNone implements TSIntLevelDlg.Callback{
	
	/**
	 * Found among the direct children; while it is null, the value changes only through the dialog
	 * path.
	 */
	SeekBar mSeekBar;
	
	/**
	 * Holds the first subtitle given to setSubtitle; it is the template handed to mFormat.format
	 * on every update.
	 */
	String mInitialSubTitle;
	String mDlgTitle;
	Drawable mDlgIcon;
	IntLabelFormat mFormat;
	
	/**
	 * Kept so that a second click dismisses the dialog already open before it shows a new one.
	 */
	AlertDialog mCurrentDialog;
	

	int    mCurValue;
	
	/**
	 * Static, so all instances share it. When true, create uses the "_ex" layout and onItemClicked
	 * does nothing.
	 */
	private static boolean mbUseEnhencedUI = true;
	
	public TSSettingListItemForInt(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Children are added only after the constructor runs during inflation, so the real lookup
		// happens when create calls findAllViews again.
		findAllViews();
	}
	
	@Override
	protected void findAllViews() {
		super.findAllViews();

		// Once a seek bar is found, later calls keep it. If there are several SeekBar children,
		// the last one in the scan wins.
		if(mSeekBar!=null)
			return;
		
		int childCnt = this.getChildCount();
		for(int i = 0 ; i < childCnt ; ++i){
			View child = this.getChildAt(i);
			
			if(child instanceof SeekBar){
				mSeekBar = (SeekBar)child;
			}
		}
		
	}

	
	public static TSSettingListItemForInt create(Context context, TSSettingListItemWithNone.Callback callback){
		ResourceLoader loader = ResourceLoader.getInstance(context);
		int resId_layout = loader.getIdentifier(mbUseEnhencedUI ? "setting_list_cell_for_int_ex" : "setting_list_cell_for_int", "layout");
		
		TSSettingListItemForInt instance = 
				(TSSettingListItemForInt)ResourceLoader.getLayout(context, resId_layout);
		instance.findAllViews();
		
		instance.setCallback(callback);
		
		return instance;
	}
	
	public void setDlgTitle(String title)
	{
		mDlgTitle = title;
	}
	
	public void setDlgIcon(Drawable icon){
		mDlgIcon = icon;
	}
	
	public void setKey(String key, IntLabelFormat format){
		
		super.setKey(key);
		
		mFormat = format;
		
		try{
			// With no callback, mCurValue keeps its current value. Any exception from reading or
			// formatting is swallowed, which also skips the subtitle update.
			if(mCallback != null)
				mCurValue = mCallback.getPrefIntVal(key, mFormat.mDefault);
			updateSubTitle();
		}catch(Exception ex){}
		
		if(mSeekBar!=null){
			// The max is set before the progress, because SeekBar clamps progress to the current
			// max. A stored 150 would become 100 under the default max if the order were reversed.
			mSeekBar.setMax(mFormat.mMax);
			mSeekBar.setProgress(mCurValue);
		
			// The listener is attached after setProgress, so loading the stored value does not
			// write it back. After that, every progress change, including the one at the start of
			// a drag, saves the value.
			mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					int val = seekBar.getProgress();
					onSeekBarValChanged(val);
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					int val = seekBar.getProgress();
					onSeekBarValChanged(val);
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					onSeekBarValChanged(progress);
				}
			});
		}
	}
	
	@Override
	public void setSubtitle(String subTitle) {
		super.setSubtitle(subTitle);
		
		// Only the first subtitle becomes the template; later calls replace the shown text until
		// the next update.
		if(mInitialSubTitle == null){
			mInitialSubTitle = subTitle;
			updateSubTitle();
		}
	}
	
	protected void updateSubTitle(){
		if(mSubTitleView == null)
			return;
		
		if(mFormat != null){
			String subTitle = mbUseEnhencedUI ? 
					mFormat.format(this.mInitialSubTitle, mCurValue) :
					mFormat.format(this.mInitialSubTitle, mCurValue);
			
			// Calls super directly, so this does not re-enter the override above.
			super.setSubtitle(subTitle);
		}else{
			super.setSubtitle(mInitialSubTitle);
		}
	}
	
	protected void onSeekBarValChanged(int val)
	{
		// The value is stored before updateSubTitle, because the formatter reads mCurValue.
		mCurValue = val;
		
		updateSubTitle();
		
		if(mCallback != null)
			mCallback.setPrefIntVal(mKey, val);
	}
	
	@Override
	public void onItemClicked() {
		// In the enhanced layout the seek bar takes input, so a click on the row opens nothing.
		if(mbUseEnhencedUI)
			return;
		
		if(mCurrentDialog != null){
			if(mCurrentDialog.isShowing())
				mCurrentDialog.dismiss();
			
			mCurrentDialog = null;
		}
		
		// The dialog's range runs from 0 to mFormat.mMax and starts at the current value.
		TSIntLevelDlg dig = new TSIntLevelDlg(getContext(), 0, mCurValue, mFormat.mMax);
		
		// Falls back to the row's title text and caches it for later clicks.
		if(mDlgTitle == null)
			mDlgTitle = mTitleView.getText().toString();
		
		if(mDlgIcon != null)
			dig.setIcon(mDlgIcon);
		
		dig.setTitle(mDlgTitle);
		
		dig.setDlgListener(this);
		
		mCurrentDialog = dig.show();
	}


	@Override
	public void onTSIntLevelDlgLebelChanged(TSIntLevelDlg dlg, int level) {
		// Follows the same path as a seek bar change: store, refresh the subtitle, save.
		mCurValue = level;
		updateSubTitle();
		
		if(mCallback != null)
			mCallback.setPrefIntVal(mKey, mCurValue);
	}
	
	@Override
	public String makeValueString(int val){
		try{
			// Falls back to the plain number when the format is missing or throws; for example, 5
			// gives "5".
			return mFormat.makeValueString(val);
		}catch(Exception ex){
			return String.valueOf(val);
		}
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		if(mSeekBar != null)
			mSeekBar.setEnabled(enabled);
	}

}
