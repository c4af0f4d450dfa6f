/*
 * Shows the hanja picker in a PopupWindow laid exactly over a parent view, with a candidate grid
 * and a TSKorHanjaButtonSet for the mode and close buttons. show() takes a conversion result,
 * restores the saved mode, sizes the grid columns by the hangul length, then shows the popup or
 * moves it into place. A grid click goes to Callback.onHanjaInputDone with the result, the
 * position and the effective mode. The mode buttons save the mode in keyboard settings, and the
 * close button dismisses the popup.
 */
package com.ralnelia.gkbd.automata.hanja;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;

public class TSKorHanjaInputPopup extends PopupWindow implements TSKorHanjaButtonSet.Callback, AdapterView.OnItemClickListener {
    private Context mContext;
    private View mParentView;
    private Callback mCallback;
    private TSKorHanjaListGridView mGridView;
    private TSKorHanjaButtonSet mButtonSet;

    private static final String PREF_KEY_HAJA_MODE = "kor_hanja_mode";
    private TSKoreanHanjaResult mResult;
    private int mCurHanjaMode;

    public interface Callback {
        void onHanjaInputDone(TSKoreanHanjaResult result, int idx, int type);
    }
    
    public TSKorHanjaInputPopup(Context context, View parentView, Callback callback) {
        super(context);
        mContext = context;
        mParentView = parentView;
        mCallback = callback;

        // The grid and the button set are looked up among the inflated layout's direct children; a
        // button set must be among them, since setCallback below dereferences it.
        ViewGroup v = ResourceLoader.getLayout(context, "tskorhanjapoupcontent");

        int childCount = v.getChildCount();
        for(int i=0; i<childCount; ++i) {
            View vc = v.getChildAt(i);
            if(vc instanceof TSKorHanjaListGridView) {
                mGridView = (TSKorHanjaListGridView)vc;
            }
            else if(vc instanceof TSKorHanjaButtonSet) {
                mButtonSet = (TSKorHanjaButtonSet)vc;
            }
        }

        mButtonSet.setCallback(this);

        setTouchable(true);
        setBackgroundDrawable(null);
        setContentView(v);
    }
    
    public void hide() {
        if (isShowing()) {
            dismiss();
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int hanjaMode = mCurHanjaMode;
        String hangul = mResult.getHangul();
        // A single character outside the precomposed Hangul syllable range U+AC00 to U+D7A3 forces
        // hanja-only mode, whatever mode is chosen.
        if(hangul.length() == 1) {
            char ch = hangul.charAt(0);
            if(ch < '\uac00' || ch > '\ud7a3') {
                hanjaMode = TSKoreanHanja.MODE_HANJA_ONLY;
            }
        }

        // The grid view passes the click time as the id; only fresh clicks are accepted.
        long gtime = System.currentTimeMillis();
        long timestamp = id;
        long differ = gtime - timestamp; 

        // A click from the base GridView carries the adapter id, which is the position (for
        // example 3), so its difference from the current time is huge and it is ignored.
        if( differ > -1 && differ < 100 )
        {
            mCallback.onHanjaInputDone(mResult, position, hanjaMode);
        }
    }

    public void show(TSKoreanHanjaResult result) throws Exception {
        mResult = result;

        TSKeyboardSettings settings = TSKeyboardSettings.getInstance(mContext);

        TSHanjaListAdapter adapter = new TSHanjaListAdapter(mContext, result);

        // Falls back to hanja-only when no mode has been saved yet.
        int curMode = settings.getInt(PREF_KEY_HAJA_MODE, TSKoreanHanja.MODE_HANJA_ONLY);
        mCurHanjaMode = curMode;

        if (mButtonSet != null) {
            mButtonSet.setCurMode(curMode);
        }

        if(mGridView != null) {
            int cols = 5;
            DeviceInfo dInfo  = DeviceInfo.getInstance(mContext);
        	if (dInfo.isLandScape()) {
        		cols = 8;
            }
        	
            // The column count shrinks for longer words: portrait with 2 syllables gives 5/2+1 =
            // 3, landscape with 3 syllables gives 8/3+1 = 3, and portrait with 4 gives 5/4+1 = 2.
            int hangulLen = result.getHangul().length();
            if(hangulLen > 1) {
                cols = (cols / hangulLen) + 1;
            }
            if(cols < 1) {
                cols = 1;
            }

            mGridView.setNumColumns(cols);

            mGridView.setAdapter(adapter);
            mGridView.setOnItemClickListener(this);

            adapter.notifyDataSetChanged();
        }            

        // The popup covers the parent view exactly.
        float w = mParentView.getWidth();

        float h = mParentView.getHeight();

        int[] pos = TSGraphicsUtil.getPositionInWindow(mParentView);
        float posX = 0.0f + pos[0];
        float posY =  0.0f + pos[1];

        // Adding 0.99 before truncating rounds fractional sizes up. 0x33 is top-left gravity, so
        // the position is the parent's window offset.
        if(isShowing()) {
            update((int)posX, (int)posY, (int)(w + 0.99f), (int)(h + 0.99f));
        }
        else {
            setWidth((int)(w + 0.99f));
            setHeight((int)(h + 0.99f));
            showAtLocation(mParentView, 0x33, (int)posX, (int)posY);
        }

        if(mGridView != null) {
            mGridView.requestFocus();
        }
    }

    public void onTSKorHanjaButtonSetCloseBtnClicked() {
        hide();
    }

    /**
     * The mode applies to later clicks in this popup and is saved to be restored by the next
     * show().
     */
    public void onTSKorHanjaButtonSetModeBtnClicked(int mode) {
        mCurHanjaMode = mode;
        TSKeyboardSettings.getInstance(mContext).setInt(PREF_KEY_HAJA_MODE, mCurHanjaMode);
    }

    public void releaseMemory() {
    }
}
