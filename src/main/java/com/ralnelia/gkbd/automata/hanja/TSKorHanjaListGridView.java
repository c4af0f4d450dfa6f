/*
 * A GridView that delivers its own item clicks when a touch is released. It notes whether any
 * scroll state change happened since the last touch down. On ACTION_UP without one, it finds the
 * visible child whose stored position matches the touched cell and calls the item click listener
 * with the current time as the id. The popup uses that time to tell these calls from the base
 * class's own item clicks.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.GridView;

public class TSKorHanjaListGridView extends GridView {
    private boolean mbScrolled = false;

    public TSKorHanjaListGridView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Any scroll state change, including a return to idle, marks the gesture as scrolled and
        // suppresses the click on release.
        setOnScrollListener(new AbsListView.OnScrollListener()
        {
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                mbScrolled = true;
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
            }
        });
    }

    /**
     * pointToPosition gives the adapter position under the point; the children are scanned for a
     * cell whose stored position matches it. Every child is cast to TSKorHanjaOneItemView.
     */
    private TSKorHanjaOneItemView getViewByPos(int x, int y)
    {
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        
        int position = pointToPosition(x, y);
        
        int childTagCnt = 0;
        TSKorHanjaOneItemView tempView = null;
        
        childTagCnt = this.getChildCount();

        for(int i=0;i<childTagCnt;i++)
        {
            tempView = (TSKorHanjaOneItemView)this.getChildAt(i);
            if( tempView.getPosition() == position )
                return tempView;
        }

        return null;
    }

    public boolean onTouchEvent(MotionEvent event) {
        // The base class handles the event first, so standard scrolling and its own click dispatch
        // still run.
        boolean ret = super.onTouchEvent(event);
        final int action = event.getAction();
        int x = (int) event.getX();;
        int y = (int) event.getY();;
        TSKorHanjaOneItemView premView;
        
        switch (action)
        {
            case MotionEvent.ACTION_DOWN:
            {
                // Each new touch clears the flag set by the scroll listener.
                mbScrolled = false;
                break;
            }
        
            case MotionEvent.ACTION_UP:
            {
                if( !mbScrolled ) {
                    premView = getViewByPos(x, y);

                    OnItemClickListener listener = this.getOnItemClickListener();
                    if(premView != null && listener != null) {
                    	// The click time is passed as the id.
                    	long timestamp = System.currentTimeMillis();
                        listener.onItemClick(this, premView, premView.getPosition(), timestamp);
                    }
                }
                
                break;
            }
        }
        
        return ret;
    }
}
