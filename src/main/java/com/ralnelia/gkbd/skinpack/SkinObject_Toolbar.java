/*
 * Reads the toolbar skin: favorite and mode button images that must exist, a divider drawable, and
 * the drag, dictionary and edit toolbar skins.
 */
package com.ralnelia.gkbd.skinpack;

import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;

import org.json.JSONObject;

public class SkinObject_Toolbar {
    public SkinObject_Image mFavoriteButtonImage;
    public SkinObject_Image mModeButtonImage;
    public Drawable mDevider;
    public SkinObject_DragToolbar mDragToolbarSkin;
    public SkinObject_DicToolbar mDicToolbarSkin;
    public SkinObject_EditToolbar mEditToolbarSkin;
    public SkinObject_Toolbar(ResourceLoader rl, JSONObject jRoot) throws Exception {
        JSONObject jSubObj;
        jSubObj = jRoot.getJSONObject("btn_favorite");
        mFavoriteButtonImage = new SkinObject_Image(rl, jSubObj);

        jSubObj = jRoot.getJSONObject("btn_mode");
        mModeButtonImage = new SkinObject_Image(rl, jSubObj);

        // The divider name defaults to null when the key is absent and goes to getDrawable
        // unchanged.
        String strDevider = JSONReader.getJsonStringValue(jRoot, "divider", null);
        mDevider = rl.getDrawable(strDevider, null);

        // The three sub-skins load in this order inside one try, so a failure stops the rest: a
        // missing "dic_toolbar" leaves the dictionary and edit skins null while the drag skin is
        // kept, and the constructor still returns normally.
        try {
            jSubObj = jRoot.getJSONObject("drag_toolbar");
            mDragToolbarSkin = new SkinObject_DragToolbar(rl, jSubObj);

            jSubObj = jRoot.getJSONObject("dic_toolbar");
            mDicToolbarSkin = new SkinObject_DicToolbar(rl, jSubObj);

            jSubObj = jRoot.getJSONObject("edit_toolbar");
            mEditToolbarSkin = new SkinObject_EditToolbar(rl, jSubObj);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
