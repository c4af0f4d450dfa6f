/*
 * Reads the drag toolbar skin: an optional background, content padding, and four text colors for
 * normal, over, new-position and disabled states. It also reads a separate bubble style with its
 * own text color, background and padding. A missing part is left null, empty or at a default, as
 * each step below shows.
 */
package com.ralnelia.gkbd.skinpack;

import android.graphics.RectF;

import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.UnitUtil;

import org.json.JSONObject;

public class SkinObject_DragToolbar {
    /**
     * Defaults for the four text colors: opaque black, black with alpha 0xa0, blue with alpha
     * 0xa0, and opaque grey.
     */
    public static final int DEF_CHAR_COLOR_NORMAL = 0xff<<24|0x00000000;
    public static final int DEF_CHAR_COLOR_OVER = 0xa0<<24|0x00000000;
    public static final int DEF_CHAR_COLOR_NEWPOS = 0xa0<<24|0x0000ff;
    public static final int DEF_CHAR_COLOR_DISABLED = 0xff<<24|0x808080; // grey


    public SkinObject_Background	mBackground			= null;
    public RectF					mContentPadding		= null;
    public int						mTxtColorNormal;
    public int						mTxtColorOver;
    public int						mTxtColorNewPos;
    public int						mTxtColorDisabled;

    public int						mBubbleTextColor	= 0xff<<24|0x00000000;	// default=BLACK;
    public SkinObject_Background	mBubbleBG			= null;
    public RectF					mBubblePadding		= null;


    public SkinObject_DragToolbar(ResourceLoader loader, JSONObject jobj) throws Exception {
        JSONObject undertake = null;

        try {
            // getJSONObject throws when "Background" is absent, which leaves mBackground null.
            undertake = jobj.getJSONObject("Background");
            mBackground = new SkinObject_Background(loader, undertake);
        } catch (Exception e) {
            mBackground = null;
        }


        mContentPadding = new RectF(0, 0, 0, 0);
        undertake = JSONReader.getJSONObject(jobj, "padding");
        // getPaddingObject returns an empty RectF for a null object, so mContentPadding is never
        // null after this line.
        mContentPadding = getPaddingObject(undertake);


        undertake = JSONReader.getJSONObject(jobj, "txt_color");
        // Without a "txt_color" object, the four text colors keep Java's int default of 0, not the
        // DEF_CHAR_COLOR constants. Those constants apply only per key inside the object.
        if (undertake != null) {
            // load resource
            String key_normal = JSONReader.getJsonStringValue(undertake, "normal", null);
            String key_over = JSONReader.getJsonStringValue(undertake, "over", null);
            String key_newpos = JSONReader.getJsonStringValue(undertake, "newpos", null);
            String key_disabled = JSONReader.getJsonStringValue(undertake, "disabled", null);


            // get color resource
            mTxtColorNormal = loader.getColor(key_normal, DEF_CHAR_COLOR_NORMAL);
            mTxtColorOver = loader.getColor(key_over, DEF_CHAR_COLOR_OVER);
            mTxtColorNewPos = loader.getColor(key_newpos, DEF_CHAR_COLOR_NEWPOS);
            mTxtColorDisabled = loader.getColor(key_disabled, DEF_CHAR_COLOR_DISABLED);
        }

        // Defaults are set before the try, so a failure inside it keeps whatever was set so far.
        // For example, a bubble with "txt_color" but no "Background" keeps the loaded text color,
        // while mBubbleBG and mBubblePadding stay null because the padding step is skipped.
        mBubbleTextColor = DEF_CHAR_COLOR_NORMAL;
        mBubbleBG = null;
        mBubblePadding = null;
        try {
            JSONObject jbubble = jobj.getJSONObject("bubble");
            {
                String key_normal = JSONReader.getJsonStringValue(jbubble, "txt_color", null);
                mBubbleTextColor = loader.getColor(key_normal, mBubbleTextColor);
            }

            {
                JSONObject jbubbleBG = jbubble.getJSONObject("Background");
                mBubbleBG = new SkinObject_Background(loader, jbubbleBG);
            }

            {
                JSONObject jbubblePadding = JSONReader.getJSONObject(jbubble, "padding");
                mBubblePadding = getPaddingObject(jbubblePadding);
            }
        } catch(Exception e) {
        }
    }

    /**
     * Turns a JSON object with optional "left", "right", "top" and "bottom" dp strings into a
     * pixel RectF, each absent side being 0dp.
     */
    private static RectF getPaddingObject(JSONObject undertake) {
        if (undertake == null) {
            return new RectF();
        }

        String left, right, top, bottom;

        left = JSONReader.getJsonStringValue(undertake, "left", "0dp");
        right = JSONReader.getJsonStringValue(undertake, "right", "0dp");

        top = JSONReader.getJsonStringValue(undertake, "top", "0dp");
        bottom = JSONReader.getJsonStringValue(undertake, "bottom", "0dp");

        RectF out = new RectF();
        out.left = UnitUtil.pixcelFromDP(left);
        out.right = UnitUtil.pixcelFromDP(right);

        out.top = UnitUtil.pixcelFromDP(top);
        out.bottom = UnitUtil.pixcelFromDP(bottom);

        return out;
    }
}
