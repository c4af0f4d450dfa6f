/*
 * Shows a boolean setting with a check box. The check box is made non-clickable, so a tap on the
 * row goes through onItemClicked, toggles the state and saves it through the callback. setKey
 * loads the stored value without writing it back.
 */
package com.ralnelia.gkbd.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;

import com.ralnelia.gkbd.util.ResourceLoader;

public class TSSettingListItemWithCheckBox extends TSSettingListItemWithNone{
	public TSSettingListItemWithCheckBox(Context context,AttributeSet attrs) {
		super(context, attrs);
		findAllViews();
	}

	public CheckBox mCheckBox;
	
	public static TSSettingListItemWithCheckBox create(Context context, TSSettingListItemWithNone.Callback callback){
		ResourceLoader loader = ResourceLoader.getInstance(context);
		int resId_layout = loader.getIdentifier("setting_list_cell_with_check", "layout");
		
		TSSettingListItemWithCheckBox instance = 
				(TSSettingListItemWithCheckBox)ResourceLoader.getLayout(context, resId_layout);
		instance.findAllViews();
		
		instance.setCallback(callback);
		
		return instance;
	}
	
	@Override
	protected void findAllViews() {
		super.findAllViews();

		if(mCheckBox!=null)
			return;
		
		int childCnt = this.getChildCount();
		for(int i = 0 ; i < childCnt ; ++i){
			View child = this.getChildAt(i);
			
			if(child instanceof CheckBox){
				mCheckBox = (CheckBox)child;
			}
		}
		
		// Left non-clickable so the row, not the box, takes the tap and the change always reaches
		// saveCheked.
		if(mCheckBox != null)
			mCheckBox.setClickable(false);
	}
	
	public void setKey(String key, boolean valueForDefault){
		super.setKey(key);

		// Without a check box, neither the key's value nor the callback is read.
		if(mCheckBox == null)
			return;
		
		try{
			
			boolean prefVal = valueForDefault;
			if(mCallback != null)
				prefVal = mCallback.getPrefBooleanVal(key, valueForDefault);
			
			if(mCheckBox.isChecked() != prefVal)
				mCheckBox.setChecked(prefVal);
			
		}catch(Exception ex){}
	}
	
	public void setChecked(boolean newState){
		if(mCheckBox == null)
			return;
		
		try{
			if(mCheckBox.isChecked() != newState)
				mCheckBox.setChecked(newState);
			
			// Saves even when the state did not change.
			saveCheked(newState);
		}catch(Exception ex){}
	}
	
	public void toggleChecked(){
		// With no check box, isChecked is false, so this calls setChecked(true), which then
		// returns at once.
		boolean newState = !isChecked();
		
		setChecked(newState);
	}
	
	public boolean isChecked(){
		if(mCheckBox == null || !mCheckBox.isChecked())
			return false;
		else
			return true;
	}
	
	protected void saveCheked(boolean newState){
		// Nothing is saved until both the key and the callback are set.
		if(mKey!=null && mCallback != null)
			mCallback.setPrefBooleanVal(mKey, newState);
	}

	@Override
	public void onItemClicked() {
		toggleChecked();
	}

	@Override
	public void willShown() {
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		if(mCheckBox!=null)
			mCheckBox.setEnabled(enabled);
	}
	
}
