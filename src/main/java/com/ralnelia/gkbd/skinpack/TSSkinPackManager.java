/*
 * Finds installed skin packages, keeps their TSSkin objects in one shared list, and answers
 * lookups by skin ID. reLoadAllSkins asks the package manager for broadcast receivers of a detect
 * action, reads each matching package's "skinpack_define" JSON list of skin IDs, builds a TSSkin
 * for each ID tagged with the package's version name, and then sorts the list. getInstance creates
 * the singleton and loads skins on its first call with a non-null context. Lookups fall back to
 * the default skin ID and then to a newly built default skin.
 */
package com.ralnelia.gkbd.skinpack;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.Log;

import com.ralnelia.gkbd.network.TSVersionController;
import com.ralnelia.gkbd.util.JSONReader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class TSSkinPackManager {
	protected static TSSkinPackManager mSingletone=null;
	protected static TSSkin mDefaultSkin = null;
	protected static final String DEFAULT_SKIN_ID="skin_shadowgray";
	private  static String[] mDefSkinIDs = null;
	
	Context mContext;
	ArrayList<TSSkin> mSkinSet;

	private SkinComparator mSkinComparator;

	
	/**
	 * While mDefaultSkin is null, each call builds a new default skin from this app's package, and
	 * returns null if that fails.
	 */
	public static TSSkin getDefaultSkin(Context context){
		if(mDefaultSkin == null){
			try{
				return new TSSkin(context,DEFAULT_SKIN_ID);
			}catch(Exception e){			
			}
		}
		return mDefaultSkin;
	}
	public static String getDefaultSkinID(){
		return DEFAULT_SKIN_ID;
	}
	/**
	 * Returns null when the first call passes a null context.
	 */
	public static TSSkinPackManager getInstance(Context context){
		if(mSingletone == null && context != null){
			mSingletone = new TSSkinPackManager(context);
			mSingletone.reLoadAllSkins();
		}
		return mSingletone;
	}
	private TSSkinPackManager(Context context){
		mContext = context;
		mSkinSet = null;
	}
	
	public TSSkin getSkinAt(int nIndex){
		try{
			return mSkinSet.get(nIndex);
		}catch(Exception e){}
		return null;
	}
	
	/**
	 * Case-insensitive match in list order; the first match wins, and the result is null when the
	 * list is empty or unset.
	 */
	private TSSkin getSkinBySkinID(String skinID){
		try{
			int nCount = getSkinCount();
			for(int i=0; i<nCount; i++){
				TSSkin skin = mSkinSet.get(i); 
				
				if(skin.mSkinID.equalsIgnoreCase(skinID)){
					return skin;
				}
			}
		}catch(Exception e){}
		return null;
	}
	
	/**
	 * Marks onSkin installed when a loaded skin has its ID, and sets the update flag on both when
	 * onSkin's version compares higher than the installed package's version name; mIsNew then
	 * matches that flag. For a skin that is not installed, mIsNew is left unchanged.
	 */
	public void checkVersionForOnlineSkin(TSOnLineSkinInfo onSkin){
		TSSkin skin = getSkinBySkinID(onSkin.mSkinID);
		
		
		onSkin.mInstalled = false;
		onSkin.mHasUpdate = false;
		if(skin != null){
			onSkin.mInstalled = true;
			skin.mHasUpdate = false;
			if(TSVersionController.versionCompare(onSkin.mVersion, skin.mVersion)>0){
				onSkin.mHasUpdate = true;
				skin.mHasUpdate=true;
			}
			if(onSkin.mInstalled == true && skin.mHasUpdate == false){
				onSkin.mIsNew =false;
			}
			if(skin.mHasUpdate == true && onSkin.mInstalled == true){
				onSkin.mIsNew =true;
			}
		}		
	}
	/**
	 * Fallback order: the requested ID, then the default ID in the loaded list, then
	 * getDefaultSkin.
	 */
	public TSSkin getSkin(String szSkinID){
		TSSkin skin = getSkinBySkinID(szSkinID); 
		if(skin != null)return skin;
		skin = getSkinBySkinID(getDefaultSkinID());
		if(skin != null)return skin;
		return getDefaultSkin(mContext);
	}
	public String getVersionOfSkin(String szSkinID){
		try{
			TSSkin skin = getSkinBySkinID(szSkinID);
			return skin.mVersion;
		}catch(Exception e){}
		return null;
	}
	public boolean isOnlineSkin(String szSkinID){
		try{
			TSSkin skin = getSkinBySkinID(szSkinID);
			if(skin == null)return false;
			return skin.isOnlineSkin(mContext);
		}catch(Exception e){}
		return false;
	}
	public boolean isInstalledSkin(String szSkinID){
		try{
			TSSkin skin = getSkinBySkinID(szSkinID);
			if(skin == null)return false;
		}catch(Exception e){
			return false;
		}		
		return true;
	}
	public int getSkinCount(){
		try{
			return mSkinSet.size();
		}catch(Exception e){}
		return 0;
	}
	
	/**
	 * Only a skin whose ID matches exactly (case-sensitive, unlike getSkinBySkinID) keeps its
	 * drawing data.
	 */
	public void releaseAllSkinExcept(String szExceptSkinID){
		if(mSkinSet == null)return;
		for(TSSkin skin : mSkinSet){
			if(skin == null)continue;
			String sz=skin.getSkinID();
			if(sz == null)continue;
			if(sz.equals(szExceptSkinID) ==false){
				skin.releaseMemory();
			}			
		}
	}
	
	/**
	 * Skips packages other than this app whose name lacks ".skin.", so only this app and skin
	 * packages are read.
	 */
	private static boolean isOtherKeyboardPackage(String mypkgname, String otherpkgname){
		if(mypkgname.equals(otherpkgname))return false;
		if(otherpkgname.indexOf(".skin.")<0){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Keeps the same list object if one exists and empties it in place.
	 */
	public void removeAllSkins(){
		if(mSkinSet == null){
			mSkinSet = new  ArrayList<TSSkin>();
		}else{
			while(mSkinSet.size()>0){
				mSkinSet.remove(0);
			}
		}
	}
	public void reLoadAllSkins(){
		removeAllSkins();
		
		String mypkgname = mContext.getPackageName();
		Intent intent = new Intent("com.ralnelia.gkbd.skinpack.TS_SKIN_PACK_DETECT");
		PackageManager pm=mContext.getPackageManager();
		// Returns one entry per matching receiver, so each one leads to a read of its package's
		// skin list.
		List<ResolveInfo> resInfos = pm.queryBroadcastReceivers(intent,PackageManager.GET_RECEIVERS);
		for(ResolveInfo info : resInfos){
			ApplicationInfo ai = info.activityInfo.applicationInfo;
			String pkgname = ai.packageName;
			if(isOtherKeyboardPackage(mypkgname,pkgname)) continue;
			String versName =null;
			try{
				// The version name stays null when the package info cannot be read.
				PackageInfo pInfo=pm.getPackageInfo(pkgname,0);
				versName = pInfo.versionName;
			}catch(Exception e){
				
			}
			try{
				Resources res=pm.getResourcesForApplication(ai);
				try{
					JSONArray packArr = JSONReader.readJsonFromResource(res, pkgname, "skinpack_define").getJSONArray("skinpack");
					int n=packArr.length();
					for(int i=0; i<n; i++){
						String szSkinName = packArr.getString(i);
		
						TSSkin skin = null;
						// A skin that fails to load is logged and left out, while the other IDs
						// from the same package still load.
						try{
							skin = new TSSkin(mContext, ai.packageName, szSkinName);
						}catch(Exception e){ 
							e.printStackTrace();
							skin = null;
						}
						if(skin != null){
							skin.mVersion = versName;
							mSkinSet.add(skin);
						}
					}
					
				}catch(Exception e){
					e.printStackTrace();
					Log.e("TSS","ERROR read skinpack");
				}
			}catch (PackageManager.NameNotFoundException e) {
				Log.e("TSS", "NameNotFoundException :" + e);
			} catch (Throwable e) {
				throw e;
			}
		}
		
		if(mSkinSet != null && mSkinSet.size()>1){
			if(mSkinComparator == null){
				mSkinComparator = new SkinComparator(mContext);
			}
			Collections.sort(mSkinSet, mSkinComparator);
		}
	}
	static class SkinComparator implements Comparator<TSSkin>{
		private Context mContext;

		public SkinComparator(Context context) {
			mContext = context;
		}
		
		/**
		 * Non-online skins (score 0) sort before online ones (score 100), and two online skins
		 * compare equal. Two non-online skins are ordered by position in this app's
		 * "skinpack_define"; for example, positions 0 and 2 give -2, so the first sorts earlier,
		 * and unlisted IDs get 1000.
		 */
		@Override
		public int compare(TSSkin skin1, TSSkin skin2) {
			int s1 = 0;
			int s2 = 0;
			if(skin1.isOnlineSkin(mContext)){
				s1 = 100;
			}
			if(skin2.isOnlineSkin(mContext)){
				s2 = 100;
			}
			if((s1==s2) && (s1 ==0)){//same
				s1 = getSkinIndexOfDefautSet(mContext, skin1.mSkinID);
				s2 = getSkinIndexOfDefautSet(mContext, skin2.mSkinID);
			}
			return (s1-s2);
		}
	}
	
	/**
	 * Reads and caches this app's skin ID list on first use; if that read fails, it retries on the
	 * next call and returns 1000.
	 */
	private static int getSkinIndexOfDefautSet(Context context, String skinID){
		
		
		if(mDefSkinIDs == null){
			try{
				JSONArray packArray = JSONReader.readJsonFromResource(context, "skinpack_define").getJSONArray("skinpack");
				int n = packArray.length();
				mDefSkinIDs = new String[n];
				for(int i=0; i<n; i++){
					mDefSkinIDs[i]= packArray.getString(i);
				}
			}catch(Exception e){
				mDefSkinIDs = null;
			}
		}
		
		int ret = 1000;
		if(mDefSkinIDs != null){
			for(int i=0; i<mDefSkinIDs.length; i++){
				if(mDefSkinIDs[i] == null)continue;
				if(mDefSkinIDs[i].equals(skinID)){
					ret = i;
					break;
				}
			}
		}
		return ret; 
	}

	
}
