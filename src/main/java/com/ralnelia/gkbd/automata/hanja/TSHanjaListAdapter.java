/*
 * Exposes the shared TSKoreanHanjaResult to a grid as one row per hanja candidate, each drawn by a
 * TSKorHanjaOneItemView that is reused or inflated from a layout resource. getCount and getItem
 * catch any exception and fall back to 0 or null, so a null result reads as an empty list.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.ralnelia.gkbd.util.ResourceLoader;

public class TSHanjaListAdapter extends BaseAdapter {
    private TSKoreanHanjaResult mData;
    private Context mContext;

    public TSHanjaListAdapter(Context context, TSKoreanHanjaResult result) {
        mContext = context;
        mData = result;
    }
    public int getCount() {
        try {
            return mData.getHanjaCount();
        } catch (Exception e) {
            return 0;
        }
    }

    public Object getItem(int position) {
        try {
            return mData.getHanjaAt(position);
        } catch (Exception e) {
            return null;
        }
    }

    public long getItemId(int position) {
        return position;
    }
    /**
     * Make a view to hold each item.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        TSKorHanjaOneItemView holder;

        // When convertView is not null, it is reused directly. A new view is
        // inflated only when no convertView is supplied.
        if (convertView == null) {
            convertView = (TSKorHanjaOneItemView)ResourceLoader.getLayout(mContext, "tskorhanjaoneitem");
        }

        holder = (TSKorHanjaOneItemView )convertView;
        
        // The position is passed both as the row position and as its id. getHanjaMean returns null
        // when no meanings were stored, and then the cell's meaning text is left unchanged.
        holder.setData(mData.getHanjaAt(position), mData.getHanjaMean(position), position, position);
        return convertView;
    }

    /**
     * mData is the shared result singleton, so resetting it here clears the candidates for every
     * other holder too.
     */
    public void releaseMemory() {
        if(mData != null) {
            mData.reset(null);
        }
    }
}
