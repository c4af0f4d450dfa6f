/*
 * Shows a white list with two rows, the right-hand and left-hand one-handed modes, each with an
 * icon and a label from resources. The nested adapter reads the view's parallel label and icon
 * arrays by position and fills recycled row views. A tap passes the matching mode value string to
 * the listener and resets the static onehand flag to 0; setOnehand sets it to 1. Font size and
 * icon size are computed once from the screen size and kept in static fields that all instances
 * and row views share.
 */
package com.ralnelia.gkbd.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.UnitUtil;
import com.ralnelia.globalkeyboard.R;

public class OneHandSelectListView extends ListView {
    public interface OneHandModeListSelectListener {
        public void onOneHandModeSelected(String onehandmode);
    }
    /**
     * Parallel arrays where index 0 is right-hand and 1 is left-hand. Values go to the listener,
     * while labels and icons are displayed.
     */
    private String[] mszOneHandModeValues;
    private String[] mszOneHandModeLabels;
    private Drawable[] mOneHandIcons;
    /**
     * Static flag read through getOnehand. A row tap sets it to 0 and setOnehand sets it to 1.
     */
    private static int onehand=0;

    private OneHandModeListSelectListener mListener;
    
    public OneHandSelectListView(Context context, OneHandModeListSelectListener listener) {
        super(context);
        this.setBackgroundColor(Color.WHITE);
        
        mListener = listener; 
        
        // init data
        mszOneHandModeLabels = new String[2];
        mszOneHandModeValues = new String[2];
        mOneHandIcons = new Drawable[2];
        mszOneHandModeValues[0] = "one_hand_right";
        mszOneHandModeValues[1] = "one_hand_left";
        Resources res = context.getResources();
        mszOneHandModeLabels[0] = res.getString(R.string.option_onehand_right);  
        mszOneHandModeLabels[1] = res.getString(R.string.option_onehand_left);  
        mOneHandIcons[0] = res.getDrawable(R.drawable.menu_icon_righthandmode);
        mOneHandIcons[1] = res.getDrawable(R.drawable.menu_icon_lefthandmode);
        
        // The adapter reads this view's arrays directly, so they must be filled before setAdapter.
        mAdapter = new OneHandSelectListViewAdapter(this);
        this.setAdapter(mAdapter);
        this.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	// Row positions match the value array because the adapter count is the label array
            	// length.
            	onehand = 0;
                if (mListener!=null)
                    mListener.onOneHandModeSelected(mszOneHandModeValues[position]);
            }
        });
        
        // Runs after the labels are loaded, because the font is fitted to the first label.
        caclaFontSize();
        
    } // public OneHandSelectListView(Context context, OneHandModeListSelectListener listener)
    
    private void caclaFontSize() {
        // The sizes are static, so only the first instance computes them; later instances, even on
        // another screen size, reuse them.
        if (mFontSize != 0) return;
        
        Paint p = new Paint();
        Rect r = DeviceInfo.getInstance(this.getContext()).getScreenRect();
        // obtain calculated space rect ==> total view area
        float total_w = Math.min(r.width(), r.height()) * 0.6f;
        mImageSize = (int)(total_w / 7f);
        mImagePadding = (int) (mImageSize/10f);
        int frame_pading = mImageSize;
        int total_h = mImageSize; 
        float text_rect_w = total_w * 0.90f - frame_pading;
        float text_rect_h = total_h * 0.90f;
        // Fits the right-hand label into the text area, then converts the size to the unit that
        // TextView.setTextSize expects.
        mFontSize = TSGraphicsUtil.calcFitFontSizeForRect(p, mszOneHandModeLabels[0], text_rect_w, text_rect_h);
        mFontSize = UnitUtil.SPFromSize(mFontSize);
    } // private void caclaFontSize()
    
    
    private OneHandSelectListViewAdapter mAdapter;
    private static float mFontSize; 
    private static int mImagePadding;
    private static int mImageSize;
    
    static class OneHandSelectListViewAdapter extends BaseAdapter {
        public OneHandSelectListViewAdapter(OneHandSelectListView listView) {
            mListView = listView;
        }
        
        @Override
        public int getCount() {
            return mListView.mszOneHandModeLabels.length;
        }

        @Override
        public Object getItem(int position) {
            return mListView.mszOneHandModeLabels[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OneHandSelectListItemView view;
            // Only rows of this type are reused; anything else is replaced with a new row.
            if (convertView != null && (convertView instanceof OneHandSelectListItemView)) {
                view = (OneHandSelectListItemView)convertView;
            } else {
                view = new OneHandSelectListItemView(mListView.getContext());
            }
            
            view.setData(mListView.mOneHandIcons[position],(String)getItem(position));
            
            return view;
        }
        
        OneHandSelectListView mListView;
        
    } // private static class OneHandSelectListViewAdapter extends BaseAdapter
    
    static class OneHandSelectListItemView extends LinearLayout {
        
        public OneHandSelectListItemView(Context context) {
            super(context);
            
            this.setOrientation(LinearLayout.HORIZONTAL);
            this.setPadding(5, 10, 5, 10);
            this.setBackgroundColor(Color.TRANSPARENT);
            mImageView = new ImageView(context);
            mTextView = new TextView(context);
            
            mImageView.setBackgroundColor(Color.TRANSPARENT);
            mTextView.setBackgroundColor(Color.TRANSPARENT);
            mTextView.setTextColor(Color.BLACK);
            
            // The square icon uses the static mImageSize, which the owning view's constructor sets
            // before any row exists.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(mImageSize, mImageSize); 
            lp.gravity = Gravity.CENTER_VERTICAL;
            this.addView(mImageView, lp);
            
            // Zero width with weight 1 lets the label take all the width left after the icon.
            lp = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT); 
            lp.gravity = Gravity.CENTER_VERTICAL;
            lp.weight = 1.0f;
            mTextView.setPadding(mImagePadding, 0, 0, 0);
            this.addView(mTextView, lp);
            
        } // public OneHandSelectListItemView(Context context)
        
        public void setData(Drawable dr, String label) {
            mImageView.setImageDrawable(dr);
            mTextView.setTextSize(mFontSize);
            mTextView.setText(label);
            requestLayout();            
        }
        
        private ImageView mImageView;
        private TextView mTextView;
    } // class OneHandSelectListItemView extends LinearLayout

    public static int getOnehand() {
    	return onehand;
    }
    public static void setOnehand()
    {
    	onehand = 1;
    }
    
} // public class OneHandSelectListView extends ListView
