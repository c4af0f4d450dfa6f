/*
 * Checks, after the device finishes booting, whether DeviceInfo reports the keyboard as not
 * activated or not running. In either case it posts a setup notification whose tap opens this
 * package's keyboard installer activity. Every other action is only logged.
 */
package com.ralnelia.gkbd.receiver;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.util.Log;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.globalkeyboard.R;

public class TSBootCompletedReceiver extends BroadcastReceiver {

	/**
	 * A fixed id means a repeated boot notification replaces the earlier one instead of adding
	 * another.
	 */
	private static final int NOTI_ID = 201312;
	private static final String CHANNEL_ID = "setup";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(intent==null)
			return;
		
		String action = intent.getAction();
		if(action==null)
			return;
		
		Log.e("TSS","TSBootCompletedReceiver Action:"+action);
		
		if(action.equals("android.intent.action.BOOT_COMPLETED")==true){
			if(DeviceInfo.isKeyboardActivated(context)==false
					|| DeviceInfo.isKeyboardRunning(context)==false){
				showNotfication(context);
			}
		}
		
	}
	
	private void showNotfication(Context context){
		String ns = Context.NOTIFICATION_SERVICE; 
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);
		
		long when = System.currentTimeMillis();
		
		Resources res = context.getResources();
		
		CharSequence tickerText = res.getString(R.string.app_name);
		CharSequence contentText = res.getString(R.string.z_install_main_step2);
		
		Intent actIntent = createLauchKeyboardInstaller(context);
		// Request code 0 with the same target intent yields the same PendingIntent on every boot.
		PendingIntent contentIntent = PendingIntent.getActivity(context,0,actIntent,PendingIntent.FLAG_MUTABLE);  

		// Creating a channel with an existing id does not add a second channel. The channel name
		// is the app name.
		mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, tickerText, NotificationManager.IMPORTANCE_DEFAULT));
		Notification notification = new Notification.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher)
				.setTicker(tickerText).setWhen(when).setContentTitle(tickerText).setContentText(contentText)
				.setContentIntent(contentIntent).build();
		// Auto-cancel removes the notification once the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		
		notification.number = 0;  
		mNotificationManager.notify(NOTI_ID,notification);		
	}
	
	/**
	 * Builds an explicit launcher intent for the class named by appending
	 * ".TSKeyboardInstallerMain" to the package, e.g. package a.b gives
	 * a.b.TSKeyboardInstallerMain. NEW_TASK lets it start as its own task from the notification.
	 */
	protected Intent createLauchKeyboardInstaller(Context context){
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.LAUNCHER");
		
		String pkg = context.getPackageName();
		String cls = pkg +".TSKeyboardInstallerMain";
		intent.setClassName(pkg,cls);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED|Intent.FLAG_ACTIVITY_NEW_TASK);
		
		return intent;
	}

}
