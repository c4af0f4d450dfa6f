/*
 * Loads the edit toolbar's two text colors and the image sets for five buttons: copy, cut, select,
 * paste and select all.
 */
package com.ralnelia.gkbd.skinpack;

import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;

import org.json.JSONObject;

public class SkinObject_EditToolbar {
	public int						mTxtColorNormal;
	public int						mTxtColorOver;
	
	public SkinObject_Image			mCopyImage;
	public SkinObject_Image			mCutImage;
	public SkinObject_Image			mSelectImage;
	public SkinObject_Image			mPasteImage;
	public SkinObject_Image			mSelectAllImage;

	
	public SkinObject_EditToolbar(ResourceLoader loader, JSONObject jobj) throws Exception {
		JSONObject undertake = null;
		
		
		undertake = JSONReader.getJSONObject(jobj, "txt_color");
		// Without "txt_color" both colors stay 0. Inside it, normal falls back to 0 and a missing
		// "over" copies normal.
		if (undertake != null) {
			// load resource
			String key_normal = JSONReader.getJsonStringValue(undertake, "normal", null);
			String key_over = JSONReader.getJsonStringValue(undertake, "over", null);

			
			// get color resource
			mTxtColorNormal = loader.getColor(key_normal, mTxtColorNormal);
			if (key_over != null) {
				// An "over" key the loader can't resolve also falls back to the normal color.
				mTxtColorOver = loader.getColor(key_over, mTxtColorNormal);
			} else {
				mTxtColorOver = mTxtColorNormal;
			}
		}
		
		
		// Each button object is required: a missing one makes getJSONObject throw, which fails the
		// whole constructor.
		mCopyImage = new SkinObject_Image(loader, jobj.getJSONObject("btn_copy"));
		mCutImage = new SkinObject_Image(loader, jobj.getJSONObject("btn_cut"));
		mSelectImage = new SkinObject_Image(loader, jobj.getJSONObject("btn_select"));
		mPasteImage = new SkinObject_Image(loader, jobj.getJSONObject("btn_paste"));
		mSelectAllImage = new SkinObject_Image(loader, jobj.getJSONObject("btn_select_all"));
	}
}
