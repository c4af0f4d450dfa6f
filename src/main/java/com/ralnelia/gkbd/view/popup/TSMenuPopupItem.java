/*
 * Holds one menu entry: the tag reported on selection, plus an icon and a label loaded from
 * resource IDs at construction.
 */
package com.ralnelia.gkbd.view.popup;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

class TSMenuPopupItem {
	public int mTag;
	public String mLabel;
	public Drawable mIcon;
	
	public TSMenuPopupItem(Context context, int tag,
			int iconResourceID, int labelResourceID) {
		Resources res = context.getResources();
		mTag=tag;
		mIcon = res.getDrawable(iconResourceID);
		mLabel=res.getString(labelResourceID);
	}	
}
