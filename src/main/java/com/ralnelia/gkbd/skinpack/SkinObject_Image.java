/*
 * Holds up to three drawables for a button's normal, over and "more" states, and returns the
 * normal one when the requested state has none.
 */
package com.ralnelia.gkbd.skinpack;

import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;

import org.json.JSONObject;

public class SkinObject_Image {
	public Drawable			mImages[] = new Drawable[3];
	
	
	public SkinObject_Image(ResourceLoader loader, JSONObject jobj) throws Exception {
		String[] key_images = {
			JSONReader.getJsonStringValue(jobj, "normal", null),
			JSONReader.getJsonStringValue(jobj, "over", null),
			JSONReader.getJsonStringValue(jobj, "more", null),
		};
		
		// The index order, 0 normal, 1 over, 2 more, must match the getters below.
		for(int i=0;i<3;i++) {
			mImages[i] = loader.getDrawable(key_images[i], null);
		}
	}
	
	public Drawable getNormalImage() {
		return getImage(0);
	}
	
	public Drawable getOverImage() {
		return getImage(1);
	}

	public Drawable getMoreImage() {
		return getImage(2);
	}
	
	/**
	 * A null slot, or an index outside 0..2, falls back to index 0, which can itself be null.
	 */
	protected Drawable getImage(int index) {
		Drawable out = null;
		try {
			out = mImages[index];
		} catch(Exception e) {
		}
		
		if(out==null) {
			return mImages[0];
		}
		return out;
	}
}
