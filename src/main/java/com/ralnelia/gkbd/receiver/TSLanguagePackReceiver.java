/*
 * Defines the language pack detection action; the receiver accepts broadcasts but does nothing
 * with them.
 */
package com.ralnelia.gkbd.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TSLanguagePackReceiver extends BroadcastReceiver {

	public static final String TS_LANG_PACK_DETECT = "com.ralnelia.gkbd.languagepack.TS_LANG_PACK_DETECT";
	
	@Override
	public void onReceive(Context context, Intent intent) {
	}
}
