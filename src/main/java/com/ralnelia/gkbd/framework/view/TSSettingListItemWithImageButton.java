/*
 * Adds an image button to a setting row. A click on the button is passed to the callback with the
 * row's key and the button.
 */
package com.ralnelia.gkbd.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.view.customview.TSImageButton;

public class TSSettingListItemWithImageButton extends TSSettingListItemWithNone{
	public TSImageButton mImageButton;
	
	public TSSettingListItemWithImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		findAllViews();
	}
	
	public void setViewTag(int viewTag){
		if(mImageButton!=null)
			mImageButton.setViewTag(viewTag);
	}
	
	/**
	 * Returns 0 when there is no image button.
	 */
	public int getViewTag(int viewTag){
		if(mImageButton!=null)
			return mImageButton.getViewTag();
		else
			return 0;
	}
	
	
	public static TSSettingListItemWithImageButton create(Context context, TSSettingListItemWithNone.Callback callback){
		ResourceLoader loader = ResourceLoader.getInstance(context);
		int resId_layout = loader.getIdentifier("setting_list_cell_with_imagebutton", "layout");
		
		TSSettingListItemWithImageButton instance = 
				(TSSettingListItemWithImageButton)ResourceLoader.getLayout(context, resId_layout);
		instance.findAllViews();
		
		instance.setCallback(callback);
		
		return instance;
	}
	
	@Override
	protected void findAllViews() {
		super.findAllViews();

		// This override has no early return, so each call scans again and sets a fresh click
		// listener. The last TSImageButton among the children wins.
		int childCnt = this.getChildCount();
		for(int i = 0 ; i < childCnt ; ++i){
			View child = this.getChildAt(i);
			
			if(child instanceof TSImageButton){
				mImageButton = (TSImageButton)child;
			}
		}
		
		if(mImageButton != null){
			mImageButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// mCallback and mKey are read at click time, so a callback or key set after
					// the scan is still used.
					if(mCallback == null)
						return;
					
					mCallback.onListItemButtonClicked(mKey, mImageButton);
				}
			});
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		if(mImageButton!=null)
			mImageButton.setEnabled(enabled);
	}
}
