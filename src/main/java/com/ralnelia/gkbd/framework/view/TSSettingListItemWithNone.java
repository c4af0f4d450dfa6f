/*
 * Base row for the settings list, holding a title and a subtitle TextView, a key and a Callback.
 * findAllViews finds the text views after inflation, in a nested row, in a LinearLayout child or
 * among direct children. Each create method inflates a layout, runs findAllViews and then
 * setCallback. Subclasses extend findAllViews and add their own setKey and onItemClicked. The
 * Callback gives rows read and write access to preferences by key and receives button and dismiss
 * events.
 */
package com.ralnelia.gkbd.framework.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnelia.gkbd.util.ResourceLoader;

public class TSSettingListItemWithNone extends LinearLayout{
	public ListView     mListView;

	/**
	 * Supplies preference storage by key and receives a row's button clicks and dialog dismissals.
	 */
	public interface Callback{
		public void onListItemButtonClicked(String key, View buttonView);
		public void onSelectDigDismissed(String key);
		public boolean getPrefBooleanVal(String key, boolean defVal);
		public void setPrefBooleanVal(String key, boolean value);
		public String getPrefStringVal(String key, String defVal);
		public void setPrefStringVal(String key, String value);
		public int getPrefIntVal(String key, int defVal);
		public void setPrefIntVal(String key, int value);
	}
	
	protected Callback mCallback;
	
	public TextView mTitleView;
	public TextView mSubTitleView;
	public String mKey;
	
	/**
	 * Holds the first non-null subtitle; a null first call leaves it for the next call to fill.
	 */
	public String mOriginSubTitle;
	
	public TSSettingListItemWithNone(Context context, AttributeSet attrs) {
		super(context, attrs);
		findAllViews();
	}
	
	protected void setCallback(Callback callback){
		mCallback = callback;
	}

	public static TSSettingListItemWithNone create(Context context, Callback callback){
		ResourceLoader loader = ResourceLoader.getInstance(context);
		int resId_layout = loader.getIdentifier("setting_list_cell_with_none", "layout");
		
		TSSettingListItemWithNone instance = 
				(TSSettingListItemWithNone)ResourceLoader.getLayout(context, resId_layout);
		instance.findAllViews();
		
		instance.setCallback(callback);
		
		return instance;
	}
	

	public void setListView(ListView listView){
		mListView = listView;
	}
	
	public void setKey(String key){
		mKey = key;
	}

	public String getKey(){
		return mKey;
	}
	
	protected void findAllViews(){
		
		// Once a title view is found, later calls do no work.
		if(mTitleView!=null)
			return;
		
		int childCnt = this.getChildCount();
		for(int i = 0 ; i < childCnt ; ++i){
			View child = this.getChildAt(i);
			
			// A nested row shares the title and subtitle views found inside it.
			if(child instanceof TSSettingListItemWithNone){
				TSSettingListItemWithNone gChild = (TSSettingListItemWithNone)child;
				gChild.findAllViews();
				
				mTitleView = gChild.mTitleView;
				mSubTitleView = gChild.mSubTitleView;
				
			}else if (child instanceof LinearLayout){
				LinearLayout layout = (LinearLayout)child;
				int gChildCnt = layout.getChildCount();
				for(int j = 0 ; j < gChildCnt ; ++j){
					View gChild = layout.getChildAt(j);
					if(gChild instanceof TextView){
						if(mTitleView == null)
							mTitleView = (TextView)gChild;
						else
							mSubTitleView = (TextView)gChild;
					}
				}
			}
		}
		
		// Used only when neither branch above found a title; direct TextView children follow the
		// same first-and-last rule.
		if(mTitleView == null){
			for(int i = 0 ; i < childCnt ; ++i){
				View child = this.getChildAt(i);
				
				if(child instanceof TextView){
					if(mTitleView == null)
						mTitleView = (TextView)child;
					else
						mSubTitleView = (TextView)child;
				}
			}
		}
		
	}

	public void setSubtitle(int subTitleResId){
		String desc = null;
		try{
			// A missing resource leaves desc null, which hides the subtitle.
			desc = this.getContext().getResources().getString(subTitleResId);
		}catch(Exception ex){}
		
		setSubtitle(desc);
	}
	
	public void setSubtitle(String subTitle){
		if(mOriginSubTitle == null){
			mOriginSubTitle = subTitle;
		}
		
		if(mSubTitleView==null)
			return;
		
		// A null or empty subtitle is hidden with GONE, so it takes no space in the row.
		if(subTitle != null && subTitle.length() > 0){
			mSubTitleView.setText(subTitle);
			mSubTitleView.setVisibility(View.VISIBLE);
		}else{
			mSubTitleView.setText("");
			mSubTitleView.setVisibility(View.GONE);
		}
	}
	
	public void setTitle(int titleResId){
		String title = null;
		try{
			title = this.getContext().getResources().getString(titleResId);
		}catch(Exception ex){}
		
		setTitle(title);
	}
	
	public void setTitle(String title){
		try{
			if(title == null)
				title = "";
			// A null title shows as empty text, and the exception when no title view exists is
			// swallowed.
			mTitleView.setText(title);
		}catch(Exception ex){}
	}
	
	public void onItemClicked(){
		
	};
	
	public void willShown(){
		
	}
	

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		// When disabled, the title and subtitle both turn the same light grey; when enabled, the
		// subtitle gets its own color, different from the title's.
		int mainTextColor = enabled ? (int)0xFF1E1E1E : (int)0xFFE0E0E0;
		int statTextColor = enabled ?  (int)0xFF389D26 : (int)0xFFE0E0E0;
		
		if(mTitleView!=null){
			mTitleView.setEnabled(enabled);
			mTitleView.setTextColor(mainTextColor);
		}
		if(mSubTitleView!=null){
			mSubTitleView.setEnabled(enabled);
			mSubTitleView.setTextColor(statTextColor);
		}
	}
	
}
