/*
 * Handles package broadcasts: when a package is added, the ad listed under that package name is
 * removed through the AppLift manager, and the manager is released afterwards. Intents with no
 * package name are ignored.
 */
package com.ralnelia.ad.applift;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralnelia.ad.applift.manager.AppLiftManager;

public class PackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String pkgname = null;
        try
        {
        	// The data URI's scheme-specific part is the package name; an intent without data
        	// throws here, leaving pkgname null.
        	pkgname = intent.getData().getSchemeSpecificPart();
        } catch(Exception e){
        }
        
        Log.d("PackageReceiver", "ACTION:" + action + "Package:" +pkgname);
        
        if ( pkgname == null)
        	return;
        
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
        	AppLiftManager mgr = null;
        	try
        	{
        		mgr = AppLiftManager.getInstance(context);
        		mgr.removeAdByName(pkgname);
        		Log.d("PackageReceiver", "Remove Ad by name :"+ pkgname);
        	}catch(Exception e)
            {
        	}
        	finally
        	{
        		// Released only when getInstance succeeded; any failure during removal is
        		// swallowed.
        		if ( mgr != null)
        			AppLiftManager.release(mgr);
        	}
        }
    }
}
