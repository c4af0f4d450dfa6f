/*
 * Holds one bubble style (content padding, text color, normal and "more" backgrounds) and applies
 * JSON over it. A child style can start as a copy of its parent and replace only the fields its
 * JSON names.
 */
package com.ralnelia.gkbd.skinpack;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.UnitUtil;

import org.json.JSONObject;

public class SkinObject_BubbleKey {
    public RectF			mContentPadding	= null;
    public int				mTxtColor		= 0xff<<24|0x00000000;
    public Drawable			mBgNormal		= null;
    public Drawable			mBgMore			= null;


    /**
     * The copy shares the source's padding RectF and Drawables by reference. setResource assigns
     * new ones rather than changing them, so overriding a copy leaves the source as it was.
     */
    public static SkinObject_BubbleKey duplicate(SkinObject_BubbleKey src) {
        SkinObject_BubbleKey dest = new SkinObject_BubbleKey();
        dest.mContentPadding = src.mContentPadding;
        dest.mTxtColor = src.mTxtColor;
        dest.mBgNormal = src.mBgNormal;
        dest.mBgMore = src.mBgMore;
        return dest;
    }


    public SkinObject_BubbleKey() {
    }

    public SkinObject_BubbleKey(ResourceLoader loader, JSONObject jobj) throws Exception {
        this();
        setResource(loader, jobj);
    }



    public void setResource(ResourceLoader loader, JSONObject jobj) throws Exception {
        JSONObject jobj_undertake = null;


        jobj_undertake = JSONReader.getJSONObject(jobj, "padding");
        if (jobj_undertake != null) {
            String left, right, top, bottom;

            // A new RectF is made instead of editing the current one, which after duplicate may be
            // the parent's. Each absent side counts as 0dp.
            mContentPadding = new RectF(0, 0, 0, 0);
            left = JSONReader.getJsonStringValue(jobj_undertake, "left", "0dp");
            mContentPadding.left = UnitUtil.pixcelFromDP(left);
            right = JSONReader.getJsonStringValue(jobj_undertake, "right", "0dp");
            mContentPadding.right = UnitUtil.pixcelFromDP(right);
            top = JSONReader.getJsonStringValue(jobj_undertake, "top", "0dp");
            mContentPadding.top = UnitUtil.pixcelFromDP(top);
            bottom = JSONReader.getJsonStringValue(jobj_undertake, "bottom", "0dp");
            mContentPadding.bottom = UnitUtil.pixcelFromDP(bottom);
        }


        // load text color, default is black
        String key_txt_color = JSONReader.getJsonStringValue(jobj, "txt_color", null);
        if (key_txt_color != null) {
            // The fallback is the current color, so a key the loader can't resolve keeps black, or
            // the copied parent's color.
            mTxtColor = loader.getColor(key_txt_color, mTxtColor);
        }


        jobj_undertake = JSONReader.getJSONObject(jobj, "image");
        if (jobj_undertake != null) {
            String key_normal = null;
            String key_more = null;

            {
                key_normal = JSONReader.getJsonStringValue(jobj_undertake, "normal", null);
                key_more = JSONReader.getJsonStringValue(jobj_undertake, "more", null);
            }

            if (key_normal != null) {
                // Only keys present in the JSON touch the drawables, and the fallback passed to
                // the loader is null, not the current drawable.
                mBgNormal = loader.getDrawable(key_normal, null);
            }
            if (key_more != null) {
                mBgMore = loader.getDrawable(key_more, null);
            }


            // Only with an "image" object present, a missing "more" drawable falls back to the
            // normal one. For example, {"normal": "k"} gives both slots the same drawable.
            if (mBgMore == null) {
                mBgMore = mBgNormal;
            }
        }
    }
}
