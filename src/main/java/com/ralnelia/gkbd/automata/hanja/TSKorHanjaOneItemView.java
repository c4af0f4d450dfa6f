/*
 * One grid cell showing a hanja and an optional meaning in two TextViews taken from the layout's
 * own children. setData stores the strings, position and id. On the first call it finds the first
 * and second TextView children and caches them, and later calls reuse them.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class TSKorHanjaOneItemView extends RelativeLayout {

    private String mHanja = null;
    private String mMean = null;
    private TextView mHanzaView = null;
    private TextView mMeanView = null;
    /**
     * Stays -1 until setData; the grid matches this value against the touched position.
     */
    private int mPos = -1;
    private long mItemID = -1;
    
    public TSKorHanjaOneItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public int getPosition() {
        return mPos;
    }
    
    public long getItemID() {
        return mItemID;
    }
    
    public void setData(String strHanja, String strMean, int pos, long itemID) {
        mHanja = strHanja;
        mMean = strMean;
        mPos = pos;
        mItemID = itemID;
        
        // The search runs only while the hanja view is unset. With a single TextView child,
        // mMeanView stays null and meanings are not shown.
        if( mHanzaView == null )
        {
            int tagCnt = getChildCount();
            for(int i=0;i<tagCnt;i++)
            {
                View temp = getChildAt(i);
                if(temp instanceof TextView)
                {
                    if( mHanzaView == null) {
                        mHanzaView = (TextView)temp;
                    } else if( mMeanView == null ){
                        mMeanView = (TextView)temp;
    
                        break;
                    }
                }
            }
        }
        
        if( mHanzaView != null)
        {
            mHanzaView.setTextColor(0xffffffff);
            mHanzaView.setVisibility(View.VISIBLE);
            // A null string leaves the previous text in place, so a reused cell keeps its older
            // text for that field.
            if( mHanja != null ) {
                mHanzaView.setText(mHanja);
            }
        }
        
        if( mMeanView != null)
        {
            mMeanView.setTextColor(0xffffffff);
            mMeanView.setVisibility(View.VISIBLE);
            if( mMean != null ) {
                mMeanView.setText(mMean);
            }
        }
    }
}
