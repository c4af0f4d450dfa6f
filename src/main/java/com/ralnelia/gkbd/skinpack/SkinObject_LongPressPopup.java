/*
 * Builds the long-press popup skin from one JSON object: a background and a key skin that must
 * both be present, optional dp padding converted to pixels, and optional normal and over
 * close-button images.
 */
package com.ralnelia.gkbd.skinpack;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.UnitUtil;

import org.json.JSONObject;

public class SkinObject_LongPressPopup {

    public SkinObject_Background mBackground;
    public RectF mContentPadding;
    public SkinObject_Key mKey;

    public Drawable mCloseBtnNormal;
    public Drawable mCloseBtnOver;

    public SkinObject_LongPressPopup(ResourceLoader rl, JSONObject jRoot) throws Exception {
        // org.json getJSONObject throws when "Background" is absent, so the whole constructor
        // fails; the same holds for "key" below.
        JSONObject jLongPressPopup = jRoot.getJSONObject("Background");
        mBackground = new SkinObject_Background(rl, jLongPressPopup);

        mContentPadding = null;
        mContentPadding = new RectF(0, 0, 0, 0);

        // Padding stays all zero when no "padding" object is returned; inside it, each missing
        // side defaults to "0dp".
        JSONObject jSub = JSONReader.getJSONObject(jRoot, "padding");
        if(jSub != null) {
            String strLeft = JSONReader.getJsonStringValue(jSub, "left", "0dp");
            String strRight = JSONReader.getJsonStringValue(jSub, "right", "0dp");
            String strTop = JSONReader.getJsonStringValue(jSub, "top", "0dp");
            String strBottom = JSONReader.getJsonStringValue(jSub, "bottom", "0dp");

            mContentPadding.left = UnitUtil.pixcelFromDP(strLeft);
            mContentPadding.right = UnitUtil.pixcelFromDP(strRight);
            mContentPadding.top  = UnitUtil.pixcelFromDP(strTop);
            mContentPadding.bottom = UnitUtil.pixcelFromDP(strBottom);
        }
        JSONObject jKey = jRoot.getJSONObject("key");
        mKey = new SkinObject_Key(rl, jKey);
        JSONObject jCloseBtnImg = null;
        // A missing "close_btn" or "image" ends up here as a swallowed exception, leaving both
        // close-button drawables null.
        try {
            jCloseBtnImg = JSONReader.getJSONObject(jRoot, "close_btn").getJSONObject("image");
        } catch (Exception e) {
        }

        if(jCloseBtnImg != null) {
            String normal = JSONReader.getJsonStringValue(jCloseBtnImg, "normal", null);
            String over = JSONReader.getJsonStringValue(jCloseBtnImg, "over", null);
            if(normal != null) {
                mCloseBtnNormal = rl.getDrawable(normal, mCloseBtnNormal);
            }

            if(over != null) {
                // The over image is requested with the loaded normal drawable passed along, and if
                // it still comes back null the normal image is reused, so a skin may define only
                // "normal".
                mCloseBtnOver = rl.getDrawable(over, mCloseBtnNormal);
            }

            if(mCloseBtnOver == null) {
                mCloseBtnOver = mCloseBtnNormal;
            }
        }
    }
}
