/*
 * ListView wrapper that takes its rows from a DataSource and reports clicks, scroll states and
 * divider styling through a Delegate. prepareSource must be called before anything shows. It
 * installs one inner adapter, which reads the outer mDataSource and mDelegate on every call, then
 * styles the divider and reloads. Calling it again swaps the callbacks while keeping the same
 * adapter. The adapter turns any exception from the data source into 0, null or false.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.ralnelia.gkbd.util.TSFillColorDrawable;

public class TSSimpleListView extends ListView {

	/**
	 * Supplies the rows. Each cell request passes in the view offered for reuse so the source can
	 * recycle it.
	 */
	public interface DataSource {
		Object getTSSimpleListViewItemObject(TSSimpleListView listView,int position);
		int getTSSimpleListViewItemCount(TSSimpleListView listView);
		View getTSSimpleListViewCellView(TSSimpleListView listView,int position,View view);
		boolean isEnableItemOnTSSimpleListView(TSSimpleListView listView,int position);
	}
	
	/**
	 * Receives row clicks and scroll states, and is asked for divider colour, height and selection
	 * colour.
	 */
	public interface Delegate {
		int getTSSimpleListViewDividerColor(TSSimpleListView listView);
		int getTSSimpleListViewDividerHeight(TSSimpleListView listView);
		int getTSSimpleListViewSelectItemColor(TSSimpleListView listView);
		void onTSSimpleListViewItemClick(TSSimpleListView listView,int position);
		void onTSSimpleListViewScrollStateChanged(TSSimpleListView listView,int state);
	}
	
	
	/**
	 * The adapter also serves as the item-click listener, so row clicks reach the delegate through
	 * it.
	 */
	class TSSimpleListViewAdapter extends BaseAdapter implements AdapterView.OnItemClickListener{

		TSSimpleListView mListView; 
		
		public TSSimpleListViewAdapter(TSSimpleListView listView) {
			mListView = listView;
		}
		
		@Override
		public int getCount() {
			try {
				return mDataSource.getTSSimpleListViewItemCount(mListView);
			} catch (Exception e) {
				return 0;
			}
		}

		@Override
		public Object getItem(int position) {
			try {
				return mDataSource.getTSSimpleListViewItemObject(mListView, position);
			} catch (Exception e) {
				return null;
			} 
		}

		@Override
		public long getItemId(int position) {
			// Ids are simply positions, so a row's id changes when it moves.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			try {
				view = mDataSource.getTSSimpleListViewCellView(mListView, position, convertView);
			} catch (Exception e) {
				view = null;
			}
			return view;
		}
		
		@Override
		public boolean isEnabled(int position) {
			try {
				// If this check throws, the row is treated as disabled.
				return mDataSource.isEnableItemOnTSSimpleListView(mListView, position);
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			try {
				// A null delegate or a throwing handler is absorbed here. Visible rows are redrawn
				// afterwards either way, so the effect of the click shows at once.
				mDelegate.onTSSimpleListViewItemClick(mListView, position);
			} catch (Exception e) {
				
			}
			mListView.invalidateViews();
		}

	}
	
	protected TSFillColorDrawable mDividerDrawable;
	protected TSSimpleListViewAdapter mAdapter;
	protected DataSource mDataSource;
	protected Delegate mDelegate;
	protected int mViewID;
	/**
	 * Padding is stored so that a value set before prepareSource still applies when the divider
	 * drawable is created later.
	 */
	protected int mDividerPadding = 0;
	
	
	public TSSimpleListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// This listener forwards scroll state changes to the delegate and redraws the visible rows
		// once scrolling settles to idle.
		setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(mDelegate != null) {
					mDelegate.onTSSimpleListViewScrollStateChanged(TSSimpleListView.this, scrollState);
				}
				
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					//make me redraw
					invalidateViews();
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
	}

	public void setDividerPadding(int dividerPadding) {
		mDividerPadding = dividerPadding;
		if(mDividerDrawable != null) {
			mDividerDrawable.setDividerPadding(dividerPadding);
		}
	}
	
	public void prepareSource(DataSource source, Delegate delegate) {
		mDataSource = source;
		mDelegate = delegate;
		
		// The adapter is created and attached only once, and later calls reuse it with the new
		// callbacks.
		if(mAdapter == null) {
			setAdapter(mAdapter = new TSSimpleListViewAdapter(this));
		    setOnItemClickListener(mAdapter);
		}
		
		//init
		if(mDelegate != null) {
			int dividerColor = mDelegate.getTSSimpleListViewDividerColor(this);
			int dividerHeight = mDelegate.getTSSimpleListViewDividerHeight(this);
			
			// Heights below 1 are raised to 1, so 0 or -2 both become 1.
			if(dividerHeight<1)
				dividerHeight = 1;
			
			// The divider drawable is created once, picking up the stored padding, and is only
			// recoloured on later calls.
			if(mDividerDrawable == null) {
				mDividerDrawable = new TSFillColorDrawable(dividerColor);
				mDividerDrawable.setDividerPadding(mDividerPadding);
				setDivider(mDividerDrawable);
			} else {
				mDividerDrawable.setColor(dividerColor);
				setDivider(mDividerDrawable);
			}
			
			setDividerHeight(dividerHeight);
		}
		
		// The reload runs even when no delegate is given, so new data still shows.
		reloadData();
	}
	
	
	public int getViewID() {
		return mViewID;
	}
	
	public void setViewID(int viewID) {
		mViewID = viewID;
	}
	
	/**
	 * This notifies the adapter so the count and cells are requested again, then redraws the
	 * visible rows. Before prepareSource there is no adapter, so only the redraw happens.
	 */
	public void reloadData() {
		//adapater refresh
		
		if(mAdapter!=null)
			mAdapter.notifyDataSetChanged();
		
		//set me dirty
		invalidateViews();
	}
}
