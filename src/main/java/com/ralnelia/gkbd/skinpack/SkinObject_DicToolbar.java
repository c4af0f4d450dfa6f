/*
 * Reads the dictionary toolbar's four text colors, divider drawable, selection background and
 * overall background from one JSON object.
 */
package com.ralnelia.gkbd.skinpack;

import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;

import org.json.JSONObject;

public class SkinObject_DicToolbar {
    public int					mColorNormal = 0xff<<24|0x00000000;
    public int					mColorRecommend = 0xff<<24|0x00000000;
    public int					mColorOther = 0xff<<24|0x00000000;
    public int					mColorSelect = 0xff<<24|0x00000000;
    public Drawable				mDivider;

    public SkinObject_Background	mSelectBg = null;


    public SkinObject_DicToolbar(ResourceLoader loader, JSONObject jobj) throws Exception {
        String key_normal = JSONReader.getJsonStringValue(jobj, "color_normal", null);
        // The other three color keys default to the "color_normal" key, and each resolved color
        // falls back to the normal color. So a single "color_normal" colors all four states.
        String key_recommend = JSONReader.getJsonStringValue(jobj, "color_recommend", key_normal);
        String key_other = JSONReader.getJsonStringValue(jobj, "color_other", key_normal);
        String key_select = JSONReader.getJsonStringValue(jobj, "color_select", key_normal);
        String key_divider = JSONReader.getJsonStringValue(jobj, "divider", null);


        mColorNormal = loader.getColor(key_normal, mColorNormal);
        mColorRecommend = loader.getColor(key_recommend, mColorNormal);
        mColorOther = loader.getColor(key_other, mColorNormal);
        mColorSelect = loader.getColor(key_select, mColorNormal);

        mDivider = loader.getDrawable(key_divider, null);

        try {
            JSONObject undertake = null;
            // When "sel_background" is absent, getJSONObject throws, and mSelectBg ends up null
            // after the stack trace is printed.
            undertake = jobj.getJSONObject("sel_background");
            mSelectBg = new SkinObject_Background(loader, undertake);
        } catch (Exception e) {
            mSelectBg = null;
            e.printStackTrace();
        }

        // load background object
        try {
            JSONObject jsonBg = jobj.getJSONObject("Background");
            mTotalBg = new SkinObject_Background(loader, jsonBg);
        } catch (Exception e) {
            // The overall background is never left null: if the JSON is absent or fails, a fixed
            // color fill is used instead.
            mTotalBg = new SkinObject_Background(0xff545961);
        }
    }

    /**
     * Field initializers run before the constructor body, so this null is set first and then
     * replaced there, even though the field is declared below the constructor.
     */
    public SkinObject_Background mTotalBg = null;
}
