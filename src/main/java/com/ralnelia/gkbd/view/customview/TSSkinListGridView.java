/*
 * A grid of TSSkinListItemCell children that calls its own item-click listener on touch-up, unless
 * a scroll-state change was reported since the last touch-down. The scroll listener sets
 * mbScrolled, and ACTION_DOWN clears it. On ACTION_UP, getViewByPos finds the visible cell under
 * the finger and passes it to the listener.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralnelia.gkbd.view.customview.listcells.TSSkinListItemCell;

public class TSSkinListGridView extends GridView{

	private boolean mbScrolled= false;

	public TSSkinListGridView(Context context, AttributeSet attrs){
		super(context, attrs);
		setOnScrollListener(new OnScrollListener() {

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {}

			public void onScrollStateChanged(AbsListView view, int scrollState) {
				mbScrolled = true;
			}
		});
	}

	/**
	 * Maps the point to an adapter position, then scans the visible children for the cell
	 * reporting that position. Returns null when no child matches.
	 */
	private TSSkinListItemCell getViewByPos(int x, int y){
		int scrollX = this.getScrollX();
		int scrollY = this.getScrollY();

		int index = pointToPosition(x, y);
		TSSkinListItemCell cell;
		int child_count = getChildCount();

		for(int i=0; i<child_count; i++){
			cell = (TSSkinListItemCell)getChildAt(i);
			if(cell.getPosition()==index)
				return cell;
		}

		return null;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event){
		boolean result;

		// The grid's own handling runs first, so its scrolling and the scroll callbacks see the
		// event before the flag is checked.
		result = super.onTouchEvent(event);

		int action = event.getAction();

		int x = (int)event.getX();
		int y = (int)event.getY();

		switch(action){
		case MotionEvent.ACTION_DOWN:
			mbScrolled =false;
			break;
		case MotionEvent.ACTION_UP:
			if(!mbScrolled){
				TSSkinListItemCell view = getViewByPos(x, y);
				OnItemClickListener listener = getOnItemClickListener();
				if(view!=null && listener!=null){
					long now = System.currentTimeMillis();

					// The id argument carries the current time in milliseconds, not an adapter
					// item id.
					listener.onItemClick((AdapterView<?>)this, view, view.getPosition(), now);
				}
			}
			break;
		}

		return result;
	}
}
