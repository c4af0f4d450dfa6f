/*
 * Base settings screen that shows TSPreferenceItem rows in a TSSimpleListView. It serves as the
 * list's data source and delegate, and as the rows' callback for reading and writing values. After
 * onCreate, a subclass calls setPreference with a resource name and a TSSharedPreference store;
 * the items are built from that resource and the list is hooked up to this activity. A row change
 * is written to the store first, then reported to the optional Callback, then the list is reloaded
 * or redrawn. Each time a row is drawn, its checkbox is resynced from the store and its enabled
 * state is recomputed from the row it depends on.
 */
package com.ralnelia.gkbd.framework;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithCheckBox;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.globalkeyboard.R;

import java.util.ArrayList;

abstract public class TSPreferenceActivity extends TSActivity 
    implements TSSettingListItemWithNone.Callback, TSSimpleListView.DataSource, TSSimpleListView.Delegate {

	/**
	 * Receives notifications after each store write, row click or row button click, in each case
	 * identified by the preference key.
	 */
	public interface Callback {
		abstract void onPreferenceItemClicked(String key);
		abstract void onPreferenceChanged(String key, int value);
		abstract void onPreferenceChanged(String key, boolean value);
		abstract void onPreferenceChanged(String key, String value);
		abstract void onPreferenceItemButtonClicked(String key, View btn);
	}
	
	protected TSSimpleListView	mListView;
	protected TSSharedPreference	mPreference;
	protected ArrayList<TSPreferenceItem>	mListItems;
	protected Callback	mCallback;
	protected FrameLayout	mAdContainer;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This goes through TSActivity's override, so the list layout sits inside the shared
		// container frame, and the lookups that follow find views within it.
		setContentView(R.layout.ts_pref_activity);
		
		mListView = (TSSimpleListView) findViewById(R.id.ts_pref_list);
		mAdContainer = (FrameLayout) findViewById(R.id.ad_container);
	}

	/**
	 * Only the first item with a matching key is removed. Before setPreference the item list is
	 * null; the exception is swallowed and nothing changes.
	 */
	public void removePreferenceItem(String strKey) {
		try {
			int ii, isize;
			isize = mListItems.size();
			
			int iR = -1;
			for ( ii = 0; ii < isize; ii++ ) {
				TSPreferenceItem item = mListItems.get(ii);
				
				if ( item.mKey.equals(strKey) ) {
					iR = ii; break;
				}
			}

			if ( iR >= 0 ) {
				mListItems.remove(iR); iR = -1;
				
				if ( mListView != null ) mListView.reloadData();
			}
		}
		catch(Exception e) {
			
		}
	}
	
	public void setCallback(Callback cb) {
		mCallback = cb;
	}
	
	/**
	 * Call this after onCreate. If the list view is not found yet, prepareSource is skipped and
	 * the list is never hooked up to this data source.
	 */
	public void setPreference(String strDefPrefXML, TSSharedPreference pref) {
		mPreference = pref;
		
		mListItems = TSPreferenceItem.loadItemFromResource(this, strDefPrefXML, pref, this);
		
		if ( mListView != null ) {
			mListView.prepareSource(TSPreferenceActivity.this, TSPreferenceActivity.this);
		}
	}
	
	/**
	 * A null or empty key returns null without searching. Otherwise this returns the first item
	 * with an equal key, or null if there is none.
	 */
	protected TSPreferenceItem getItemByKey(String strDependKey) {
		if ( strDependKey == null || strDependKey.length() < 1 ) return null;
		
		try {
			int ii, isize;
			isize = mListItems.size();
			for ( ii = 0; ii < isize; ii++ ) {
				TSPreferenceItem item = mListItems.get(ii);
				
				if ( item.mKey.equals(strDependKey) ) return item;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Reloading on resume shows values that may have changed while the screen was hidden.
		if ( mListView != null ) mListView.reloadData();
	}
	
	
	@Override
	protected void onStop() {
		// The ad is paused in both onStop and onPause, so it is paused whichever callback arrives.
		if ( mAdView != null ) mAdView.pause();
		
		super.onStop();
	}
	@Override
	protected void onPause() {
		if ( mAdView != null ) mAdView.pause();

		super.onPause();
	}
	
	protected AdView	mAdView;
	
	@Override
	protected void onDestroy() {
		if ( mAdView != null ) {
			// The reference is cleared so the ad is never destroyed twice.
			mAdView.destroy();
			mAdView = null;
		}
		
		super.onDestroy();
	}
	

	////////////////////////////////////////////////////////////
	// mixed. SimpleListView Delegate
	//
	@Override public void setPrefIntVal(String strKey, int val) {
		try {
			mPreference.setInt(strKey, val);
			if ( mCallback != null ) mCallback.onPreferenceChanged(strKey, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A reload follows boolean changes because dependent rows recompute their enabled state from
	 * boolean values while being drawn.
	 */
	@Override public void setPrefBooleanVal(String strKey, boolean val) {
		try {
			mPreference.setBoolean(strKey, val);
			if ( mCallback != null ) mCallback.onPreferenceChanged(strKey, val);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if ( mListView != null ) mListView.reloadData();
	}
	
	/**
	 * String changes only redraw the visible rows. If the list view is null, the store write and
	 * callback have already happened before the exception is printed.
	 */
	@Override public void setPrefStringVal(String strKey, String val) { 
		try {
			mPreference.setString(strKey, val);
			if ( mCallback != null ) mCallback.onPreferenceChanged(strKey, val);
			mListView.invalidateViews();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Any failure, such as no store set yet, falls back to the caller's default; the boolean and
	 * string getters below behave the same way.
	 */
	@Override public int getPrefIntVal(String strKey, int defVal) { 
		try {
			return mPreference.getInt(strKey, defVal); 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return defVal;
	}
	@Override public boolean getPrefBooleanVal(String strKey, boolean defVal) { 
		try {
			return mPreference.getBoolean(strKey, defVal);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return defVal;
	}
	@Override public String getPrefStringVal(String strKey, String defVal) { 
		try {
			return mPreference.getString(strKey, defVal); 
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		return defVal;
	}
	
	

	/**
	 * The callback runs before the reload, so changes it makes to the store appear in the redrawn
	 * rows.
	 */
	@Override
	public void onListItemButtonClicked(String strKey, View btn) {
		if ( mCallback != null ) mCallback.onPreferenceItemButtonClicked(strKey, btn);
		
		if ( mListView != null ) mListView.reloadData();
	}
	
	@Override
	public void onTSSimpleListViewItemClick(TSSimpleListView listView,
			int position) {
		try {
			TSPreferenceItem item = (TSPreferenceItem)getTSSimpleListViewItemObject(listView, position);
			
			// Only rows whose view is a TSSettingListItemWithNone handle the click themselves. The
			// Callback hears about every clicked row. A failed lookup stops both steps, but the
			// reload below still runs.
			if ( item.mView instanceof TSSettingListItemWithNone ) {
				((TSSettingListItemWithNone) item.mView).onItemClicked();
			}
			
			if ( mCallback != null ) mCallback.onPreferenceItemClicked(item.mKey);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if ( mListView != null ) mListView.reloadData();
	}
	@Override
	public void onTSSimpleListViewScrollStateChanged(TSSimpleListView listView,
			int scrollState) {
	
	}
	
	/**
	 * This reports 0 rows until setPreference has built the item list.
	 */
	@Override
	public int getTSSimpleListViewItemCount(TSSimpleListView listView) {
		try {
			return mListItems.size();
		}
		catch(Exception e) {
			
		}
		return 0;
	}
	
	@Override
	public Object getTSSimpleListViewItemObject(TSSimpleListView listView, int position) {
		try {
			return mListItems.get(position);
		}
		catch(Exception e) {
			
		}
		
		return null;
	}
	
	@Override
	public boolean isEnableItemOnTSSimpleListView(TSSimpleListView listView,
			int position) {
		try {
			// A row whose item cannot be found is reported as disabled.
			TSPreferenceItem	itemObj = (TSPreferenceItem)getTSSimpleListViewItemObject(listView, position);
			return itemObj.mEnabled;
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	@Override
	public View getTSSimpleListViewCellView(TSSimpleListView listView,
			int position, View viewContent) {
		try {
			TSPreferenceItem	itemObj = (TSPreferenceItem)getTSSimpleListViewItemObject(listView, position);
			
			// The stored value overrides the widget each time the row is drawn. If a type-1 row's
			// view is not a TSSettingListItemWithCheckBox, the cast fails and this method returns
			// null.
			if ( itemObj.mType == 1 ) { // Check Box
				boolean	bChecked = itemObj.getBooleanValue();
				
				TSSettingListItemWithCheckBox chkBox = (TSSettingListItemWithCheckBox) itemObj.mView;
				if ( chkBox.mCheckBox.isChecked() != bChecked ) {
					chkBox.mCheckBox.setChecked(bChecked);
				}
			}
			
			// For example, a row depending on "x" is disabled while item "x" reads false. It is
			// enabled when "x" reads true or when no item has key "x".
			if ( itemObj.mDependKey != null && itemObj.mDependKey.length() > 0 ) {
				TSPreferenceItem dependItem = getItemByKey(itemObj.mDependKey);
				
				if ( dependItem != null && dependItem.getBooleanValue() == false ) {
					itemObj.setEnable(false);
				}
				else {
					itemObj.setEnable(true);
				}
			}
			
			// Each row returns its own prebuilt view; the recycled viewContent argument is not
			// used.
			return itemObj.mView;
		}
		catch(Exception e) {
			return null;
		}
	}
	
	@Override
	public int getTSSimpleListViewDividerColor(
			TSSimpleListView listView) {
		// Divider and selection colors are fixed opaque ARGB values, and the divider is 1 pixel
		// high.
		return 0xFF484848;
	}
	
	@Override
	public int getTSSimpleListViewDividerHeight(
			TSSimpleListView listView) {
		return 1;
	}
	
	@Override
	public int getTSSimpleListViewSelectItemColor(
			TSSimpleListView listView) {
		return 0xFFF4C466;
	}
	
	
	
	/**
	 * Storage used for every read and write made through this activity. Implementations decide
	 * where the values live.
	 */
	public static interface TSSharedPreference
	{
		void setString(String key, String val);
		void setInt(String key, int val);
		void setBoolean(String key, boolean val);
		String getString(String key, String defVal);
		int getInt(String key, int defVal);
		boolean getBoolean(String key, boolean defVal);
	}
	
	
	///
	/// AD SUPPORT
	///
	protected void showAd(boolean bShow) {
	}
	
	protected void showAdMobAd(boolean bShow) {
	}

}
