/*
 * Shows a string setting chosen from a list of options. The subtitle template's "##_value_##"
 * placeholder is replaced with the label of the current value. A click opens a TSSelectOneDlgV2,
 * and the row answers its item count, labels and default selection through the callback methods it
 * implements. Picking an item stores the option's value through the callback. Either button clears
 * the dialog reference and tells the host the dialog was dismissed.
 */
package com.ralnelia.gkbd.framework.view;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.ralnelia.gkbd.settings.defaultvalue.TSGKeyboardSettingsDefaultItemOption;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.view.popup.TSSelectOneDlgV2;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class TSSettingListItemForSelect extends TSSettingListItemWithNone implements TSSelectOneDlgV2.Callback{
	String mInitialSubTitle;
	String mDlgTitle;
	Drawable mDlgIcon;
	
	/**
	 * A list index here is the same index the dialog shows and reports back.
	 */
	ArrayList<TSGKeyboardSettingsDefaultItemOption> mOptions;
	/**
	 * The stored preference string, matched against each option's mValue.
	 */
	String mCurValue;
	
	AlertDialog mCurrentDialog;
	
	public TSSettingListItemForSelect(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public static TSSettingListItemForSelect create(Context context, TSSettingListItemWithNone.Callback callback){
		ResourceLoader loader = ResourceLoader.getInstance(context);
		int resId_layout = loader.getIdentifier("setting_list_cell_for_select", "layout");
		
		TSSettingListItemForSelect instance = 
				(TSSettingListItemForSelect)ResourceLoader.getLayout(context, resId_layout);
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
	
	public void setKey(String key, String defaultValue, ArrayList<TSGKeyboardSettingsDefaultItemOption> options){
		
		super.setKey(key);
		
		mOptions = options;
		
		try{
			// With no callback, mCurValue stays as it was. Any exception is swallowed and the
			// subtitle is not refreshed.
			if(mCallback != null)
				mCurValue = mCallback.getPrefStringVal(key, defaultValue);
			updateSubTitle();
		}catch(Exception ex){}
	}
	
	@Override
	public void setSubtitle(String subTitle) {
		super.setSubtitle(subTitle);
		
		if(mInitialSubTitle == null){
			mInitialSubTitle = subTitle;
			updateSubTitle();
		}
	}
	
	protected void updateSubTitle(){
		if(mSubTitleView == null)
			return;
		
		// Null when no option matches the value or when there are no options.
		String valStr = getLabelForValue(mCurValue);
		
		// For example, the template "Size: ##_value_##" with the label "Large" gives "Size:
		// Large". Without a label, the else branch hides the subtitle.
		if(mInitialSubTitle != null && valStr != null){
			// Only the first placeholder is replaced; '$' and '\' in the label are quoted so they
			// appear literally.
			String subTitle = mInitialSubTitle.replaceFirst("##_value_##", Matcher.quoteReplacement(valStr));
			super.setSubtitle(subTitle);
		}else{
			super.setSubtitle(null);
		}
		
	}
	
	/**
	 * Returns the first index whose mValue equals val. It returns -1 when none match, and also
	 * when the list is null, since that exception is swallowed.
	 */
	protected int getIndexOfValue(String val){
		int ret = -1;
		
		try{
			int size = mOptions.size();
			for(int i = 0 ; i < size ; ++i){
				TSGKeyboardSettingsDefaultItemOption option = mOptions.get(i);
				if(option.mValue.equals(val)){
					ret = i;
					break;
				}
			}
		}catch(Exception ex){}
		
		return ret;
	}
	
	/**
	 * Uses the same first-match search as getIndexOfValue but returns the option's label, or null.
	 */
	protected String getLabelForValue(String val){
		String ret = null;
		
		try{
			int size = mOptions.size();
			for(int i = 0 ; i < size ; ++i){
				TSGKeyboardSettingsDefaultItemOption option = mOptions.get(i);
				if(option.mValue.equals(val)){
					ret = option.getLabel(getContext());
					break;
				}
			}
		}catch(Exception ex){}
		
		return ret;
	}
	
	@Override
	public void onItemClicked() {
		if(mCurrentDialog != null){
			if(mCurrentDialog.isShowing())
				mCurrentDialog.dismiss();
			
			mCurrentDialog = null;
		}
		
		if(mDlgTitle == null)
			mDlgTitle = mTitleView.getText().toString();
		
		TSSelectOneDlgV2 dig = new TSSelectOneDlgV2(getContext(), this, true, this)
				.setTitle(mDlgTitle);
		// The cancel button is labeled with the platform's "OK" string.
		dig.setCancelButton(this.getContext().getResources().getString(android.R.string.ok));
		
		if(mDlgIcon != null)
			dig.setIcon(mDlgIcon);
		
		mCurrentDialog = dig.show();
	}

	@Override
	public void onSelectOneDlgItemSelected(int index) {
		// A negative index saves nothing and only closes the open dialog.
		if(index >= 0){
			// The index must be within mOptions; an index outside it throws here.
			TSGKeyboardSettingsDefaultItemOption selectedOption = mOptions.get(index);
			mCurValue = selectedOption.mValue;
			updateSubTitle();
			
			if(mCallback != null)
				mCallback.setPrefStringVal(mKey, mCurValue);
		}else{
			if(mCurrentDialog != null){
				if(mCurrentDialog.isShowing())
					mCurrentDialog.dismiss();
				
				mCurrentDialog = null;
			}
		}
		
	}

	@Override
	public int getSelectOneDlgItemCount() {
		int itemCnt = 0;
		try{
			itemCnt = mOptions.size();
		}catch(Exception ex){}
		
		return itemCnt;
	}

	@Override
	public int getSelectOneDlgDefaultSelection() {
		// Returns -1 when the current value matches no option.
		int defaultIndex = getIndexOfValue(mCurValue);
		return defaultIndex;
	}

	@Override
	public String getSelectOneDlgLabelFor(int index) {
		String label = null;
		try{
			// An index out of range or a null list gives a null label.
			TSGKeyboardSettingsDefaultItemOption option = mOptions.get(index);
			label = option.getLabel(this.getContext());
		}catch(Exception ex){}
		return label;
	}


	@Override
	public void onCancelButtonPressed() {
		if(mCallback != null){
			mCallback.onSelectDigDismissed(mKey);
		}
		
		mCurrentDialog = null;
	}

	@Override
	public void onOkButtonPressed(int checkedItemIndex) {
		// Like cancel, this clears the dialog reference and notifies onSelectDigDismissed, only in
		// the opposite order.
		mCurrentDialog = null;
		
		if(mCallback != null){
			mCallback.onSelectDigDismissed(mKey);
		}
	}
}
