/* Stand-in for the Google Mobile Ads SDK (not served): only what this app calls; it never serves an ad. */
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
	public AdView(Context context) {
		super(context);
	}

	public void pause() {
	}

	public void destroy() {
		removeAllViews();
	}
}
