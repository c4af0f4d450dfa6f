/*
 * Defines the skin pack detection action; the receiver accepts broadcasts but does nothing with
 * them.
 */
package com.ralnelia.gkbd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TSSkinPackReceiver extends BroadcastReceiver {

	public static final String TS_SKIN_PACK_DETECT = "com.ralnelia.gkbd.skinpack.TS_SKIN_PACK_DETECT";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
