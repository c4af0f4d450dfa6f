/*
 * Holds a key's skin (padding, text colors, background drawables and long-text colors) and applies
 * JSON over it. A style copied from a parent with duplicate keeps the parent's values except where
 * its JSON overrides them. The mInherited flag that duplicate sets changes how a missing "over"
 * text color is filled.
 */
package com.ralnelia.gkbd.skinpack;

import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.UnitUtil;

import org.json.JSONObject;

public class SkinObject_Key {
	public RectF			mContentPadding		= null;
	public int				mTxtColorNormal		= 0xff<<24|0x00000000;
	public int				mTxtColorOver		= 0xff<<24|0x00000000;
	public Drawable			mBgNormal			= null;
	public Drawable			mBgOver				= null;
	
	public int				mLongTxtColorNormal	= 0xff<<24|0x00000000;
	public int				mLongTxtColorOver	= 0xff<<24|0x00000000;
	
	/**
	 * True only for copies made by duplicate. setResource then keeps an inherited over color
	 * instead of deriving it from the normal one.
	 */
	private boolean			mInherited			= false;
	
	
	public static SkinObject_Key duplicate(SkinObject_Key src) {
		SkinObject_Key		dest = new SkinObject_Key();

		// padding object is shared, not copied
		dest.mContentPadding = src.mContentPadding;
		dest.mTxtColorNormal = src.mTxtColorNormal;
		dest.mTxtColorOver = src.mTxtColorOver;
		// The Drawables are shared too, and setResource assigns new ones rather than changing
		// these.
		dest.mBgNormal = src.mBgNormal;
		dest.mBgOver = src.mBgOver;
		dest.mLongTxtColorNormal = src.mLongTxtColorNormal;
		dest.mLongTxtColorOver = src.mLongTxtColorOver;
		dest.mInherited = true;
		return dest;
	}	
	
	
	public SkinObject_Key() {
	}

	public SkinObject_Key(ResourceLoader loader, JSONObject jobj) throws Exception {
		this();
		setResource(loader, jobj);
	}



	public void setResource(ResourceLoader loader, JSONObject jobj) throws Exception {
		JSONObject jobj_undertake = null;
		
		
		jobj_undertake = JSONReader.getJSONObject(jobj, "padding");
		if (jobj_undertake != null) {
			String left, right, top, bottom;

			// A fresh RectF leaves a parent's shared padding untouched when a child overrides it.
			mContentPadding = new RectF(0, 0, 0, 0);
			left = JSONReader.getJsonStringValue(jobj_undertake, "left", "0dp");
			right = JSONReader.getJsonStringValue(jobj_undertake, "right", "0dp");
			top = JSONReader.getJsonStringValue(jobj_undertake, "top", "0dp");
			bottom = JSONReader.getJsonStringValue(jobj_undertake, "bottom", "0dp");
			mContentPadding.left = UnitUtil.pixcelFromDP(left);
			mContentPadding.right = UnitUtil.pixcelFromDP(right);
			mContentPadding.top = UnitUtil.pixcelFromDP(top);
			mContentPadding.bottom = UnitUtil.pixcelFromDP(bottom);
		}


		
		// try to load as a simple resource key
		String key_txt_color = JSONReader.getJsonStringValue(jobj, "txt_color", null);
		// A string starting with '#' and longer than two characters sets both normal and over.
		// Anything else, including a short string, is looked for as an object with "normal" and
		// "over".
		if (key_txt_color != null && key_txt_color.length() > 2 && key_txt_color.charAt(0) == '#') {
			mTxtColorNormal = mTxtColorOver = loader.getColor(key_txt_color, mTxtColorNormal);
		} else {
			// try to load as a resource pair key {normal:..., over:...}
			jobj_undertake = JSONReader.getJSONObject(jobj, "txt_color");
			if (jobj_undertake != null) {
				// load "text label" color
				String key_normal = JSONReader.getJsonStringValue(jobj_undertake, "normal", null);
				String key_over = JSONReader.getJsonStringValue(jobj_undertake, "over", null);

				mTxtColorNormal = loader.getColor(key_normal, mTxtColorNormal);
				// Example: a parent has normal A and over B, and a copied child has {"normal": C};
				// the child keeps over B, while a fresh key with the same JSON gets over C. If
				// "over" is present but unresolved, a copy keeps its old over color and a fresh
				// key takes the normal one.
				if (key_over != null) {
					if (mInherited) {
						mTxtColorOver = loader.getColor(key_over, mTxtColorOver);
					} else {
						mTxtColorOver = loader.getColor(key_over, mTxtColorNormal);
					}
				} else {
					// set the value default
					if (mInherited == false) {
						mTxtColorOver = mTxtColorNormal;
					}
				}
			}
		}
		
		
		jobj_undertake = JSONReader.getJSONObject(jobj, "image");
		if (jobj_undertake != null) {
			String key_normal = null;
			String key_over = null;
			
			{
				key_normal = JSONReader.getJsonStringValue(jobj_undertake, "normal", null);
				key_over = JSONReader.getJsonStringValue(jobj_undertake, "over", null);
			}
			
			if (key_normal != null) {
				// The fallbacks are the current drawables, so a copy keeps its parent's image when
				// a key can't be resolved.
				mBgNormal = loader.getDrawable(key_normal, mBgNormal);
			}
			if (key_over != null) {
				mBgOver = loader.getDrawable(key_over, mBgOver);
			}
			
			
			// fall back to the normal image
			if (mBgOver == null) {
				mBgOver = mBgNormal;
			}
		}
		
		
		// load long text color
		jobj_undertake = JSONReader.getJSONObject(jobj, "long_txt_color");
		if (jobj_undertake != null) {
			String key_normal = JSONReader.getJsonStringValue(jobj_undertake, "normal", null);
			String key_over = JSONReader.getJsonStringValue(jobj_undertake, "over", null);
			
			// Both long-text colors start from "normal", with opaque black as the fallback. "over"
			// wins only when it resolves to a non-zero value, since 0 is treated as missing and
			// replaced by the normal color.
			mLongTxtColorNormal = mLongTxtColorOver = loader.getColor(key_normal, 0xff<<24|0x00000000);
			if (key_over != null) {
				mLongTxtColorOver = loader.getColor(key_over, 0);
				if (mLongTxtColorOver == 0) {
					mLongTxtColorOver = mLongTxtColorNormal;
				}
			}
		}
	}
}
