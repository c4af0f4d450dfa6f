/*
 * Describes a fill for a rectangle, built either from a plain color or from a JSON object with
 * "image" and "color" keys resolved through the ResourceLoader. When drawn, a loaded image takes
 * precedence over the color.
 */
package com.ralnelia.gkbd.skinpack;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;

import org.json.JSONObject;

public class SkinObject_Background {
    public int mColor;
    public Drawable mImage;

    public SkinObject_Background(int color) {
        mColor = color;
        mImage = null;
    }

    public SkinObject_Background(ResourceLoader loader, JSONObject jobj) throws Exception {
        mColor = 0xff<<24|0x00000000;
        mImage = null;

        String key_image = JSONReader.getJsonStringValue(jobj, "image", null);
        String key_color = JSONReader.getJsonStringValue(jobj, "color", null);

        // This replaces the opaque black set above. The color comes from the loader with 0 as its
        // fallback, and draw treats 0 as "paint nothing".
        mColor = loader.getColor(key_color, 0);
        mImage = loader.getDrawable(key_image, null);
    }

    public void draw(Canvas canvas, Paint paint, Rect rect) {
        draw(canvas, paint, rect.left, rect.top, rect.right, rect.bottom);
    }

    public void draw(Canvas canvas, Paint paint, int left, int top, int right, int bottom) {
        if (canvas == null) {
            return;
        }
        // The color is used only when no image was loaded, and a color of exactly 0 skips drawing,
        // so the area keeps whatever lies beneath it.
        if (mImage != null) {
            TSGraphicsUtil.drawImage(canvas, mImage, left, top, right, bottom);
        } else {
            if (mColor != 0) {
                paint.setColor(mColor);
                canvas.drawRect(left, top, right, bottom, paint);
            }
        }
    }
}
