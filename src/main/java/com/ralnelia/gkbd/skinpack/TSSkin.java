/*
 * Loads a keyboard skin that is described by a JSON resource, either from this app's package or
 * from another package, in two stages. Construction reads only the display name and the
 * screenshot, and throws if either cannot be resolved. readyToDraw later re-reads the JSON and
 * builds the background, bubble, per-type and per-code key styles, key label icons, long-press
 * popup, toolbar and default over color. releaseMemory drops those drawing objects again so a
 * later readyToDraw can rebuild them; both methods are synchronized and guarded by
 * mReadyForDrawing. getKeySkin picks a key's style by key code first, then by key type, then by
 * type 0.
 */
package com.ralnelia.gkbd.skinpack;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.key.TSKeyType;
import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;

import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class TSSkin {
	protected String mSKinName=null;
	protected String mSkinID;
	protected Drawable mScreenShot=null;
	protected Hashtable<String,Drawable> mKeyIcons;
	/**
	 * Indexed by key type number from TSKeyType and sized to its type count in loadKeys.
	 */
	protected SkinObject_Key mKeySetForType[];
	/**
	 * Indexed by key code from TSKeyCode; readyToDraw sets it back to null when no code has a
	 * style of its own.
	 */
	protected SkinObject_Key mKeySetForCode[];
	protected SkinObject_LongPressPopup mLongPressPopup;
	protected Context mContext;
	protected int mDefaultOverColor;
	/**
	 * True from the end of a completed readyToDraw until the next releaseMemory.
	 */
	protected boolean mReadyForDrawing;
	
	public String mVersion;
	
	private SkinObject_Background mBackground;
	private SkinObject_Bubble mBubble;
	private SkinObject_Toolbar mToolbar;
	
	public String mResourcePackageName;
	/**
	 * Set when the resource package differs from this app's package.
	 */
	public boolean mbOnlineSkin;
	
	/**
	 * Set by TSSkinPackManager.checkVersionForOnlineSkin when matching online skin info has a
	 * higher version.
	 */
	public boolean mHasUpdate;

	/**
	 * Holds the results of one read of a skin resource: the resource loader for the skin's
	 * package, the parsed skin JSON, and the resolved name and screenshot.
	 */
	static class TSSkinLoader{
		ResourceLoader mResLoader;
		JSONObject mSkinObj;
		String mSkinName;
		Drawable mSkinScreenShot;
	}
	
	public TSSkin(Context context, String skinID) throws Exception{
		mContext = context;
		mResourcePackageName = context.getPackageName();
		mSkinID = skinID;
		mbOnlineSkin = false;
		loadSkinInfos();
	}
	
	/**
	 * Resources are read from skinPackage; any package other than this app's marks the skin as
	 * online.
	 */
	public TSSkin(Context context, String skinPackage, String skinID) throws Exception{
		mContext = context;
		mResourcePackageName = skinPackage;
		mSkinID =skinID;
		mbOnlineSkin = false;
		if(context.getPackageName().equals(mResourcePackageName) == false){
			mbOnlineSkin = true;
		}		
		loadSkinInfos();
	}
	
	/**
	 * Skins are equal when their IDs are equal; a null src or a null ID is caught and yields
	 * false.
	 */
	public boolean equals(TSSkin src){
		try{
			return mSkinID.equals(src.mSkinID);
		}catch(Exception e){}
		return false;
	}
	
	/**
	 * Checks against the given context's package each time rather than reading mbOnlineSkin.
	 */
	public boolean isOnlineSkin(Context context){
		if(context.getPackageName().equals(mResourcePackageName) == false){
			return true;
		}else{
			return false;
		}
	}
	
	private void loadSkinInfos() throws Exception{
		// Skips the read when both the name and the screenshot are already set.
		if(mSKinName != null && mScreenShot != null)return;
		TSSkinLoader loader=loadSkinBasicInfo(mContext, mResourcePackageName, mSkinID);
		mSKinName = loader.mSkinName;
		mScreenShot = loader.mSkinScreenShot;			
	}
	
	/**
	 * The JSON resource named by skinID holds "Name" and "ScreenShot" values, which are themselves
	 * resource names resolved through the loader in the skin's package. Any missing piece throws,
	 * so a constructed TSSkin always has a name and a screenshot.
	 */
	private static TSSkinLoader loadSkinBasicInfo(Context context, String resourcePackage, String skinID) throws Exception{
		Resources res = context.getPackageManager().getResourcesForApplication(resourcePackage);	
		ResourceLoader resLoader = new ResourceLoader(res,resourcePackage);
		JSONObject skinObj=JSONReader.readJsonFromResource(res, resourcePackage, skinID);
		
		String skinName = JSONReader.getJsonStringValue(skinObj,"Name",null);
		String skinScreenShot = JSONReader.getJsonStringValue(skinObj,"ScreenShot",null);
		TSSkinLoader loader = new TSSkinLoader();
		loader.mResLoader = resLoader;
		loader.mSkinObj = skinObj;
		loader.mSkinName = resLoader.getString(skinName,null);
		loader.mSkinScreenShot = resLoader.getDrawable(skinScreenShot,null);
		
		if(loader.mResLoader == null
				||loader.mSkinObj == null
				||loader.mSkinName == null
				||loader.mSkinScreenShot == null
		){
			throw new Exception("Can't load SKin ID :"+skinID);
		}
		return loader;
	}
	
	public String getSkinName(){
		return mSKinName;
	}
	
	public String getSkinID(){
		return mSkinID;
	}
	
	public Drawable getScreenShot(){
		return mScreenShot;
	}
	public SkinObject_Background getBackgroundSkin(){
		return mBackground;
	}
	public SkinObject_Bubble getBubbleSkin(){
		return mBubble;
	}
	public SkinObject_Toolbar getToolbarSkin(){
		return mToolbar;
	}
	public int getDefaultOverColor(){
		return mDefaultOverColor;
	}
	
	/**
	 * A key whose type was set in the keymap skips its per-code style even when one is defined.
	 * For example, a space key with mTypeDefinedInKeymap false uses the code style if the skin has
	 * one, and otherwise the style for its type, and finally type 0.
	 */
	public SkinObject_Key getKeySkin(TSKey key){
		SkinObject_Key ret=null;
		
		if(key.mTypeDefinedInKeymap == false){
			ret = getKeySkinForKeyCode(key.mKeyCode);
		}
		if(ret != null)return ret;
		
		ret = getKeySkinForKeyType(key.mKeyType);
		if(ret != null)return ret;
		
		ret = getKeySkinForKeyType(0);
		
		return ret;
	}
	
	/**
	 * Resolves a "parent" link. A name that maps to a nonzero key code is tried as a code first,
	 * then as a type name; an unknown type name gives -1, which getKeySkinForKeyType turns into
	 * null through the caught index exception.
	 */
	public SkinObject_Key getKeySkinForKeyName(String keyName){
		SkinObject_Key ret=null;
		int keyCode =TSKeyCode.getKeyCodeByString(keyName);
		
		if(keyCode != 0){
			ret = getKeySkinForKeyCode(keyCode);
		}
		if(ret != null)return ret;
		
		ret = getKeySkinForKeyType(TSKeyType.getInstance().getKeyTypeByName(keyName,-1));
				
		return ret;
	}
	
	/**
	 * An out-of-range index or a null array is caught and returns null.
	 */
	public SkinObject_Key getKeySkinForKeyType(int keyType){
		try{
			return mKeySetForType[keyType];	
		}catch(Exception e){}
		return null;
	}
	
	public SkinObject_Key getKeySkinForKeyCode(int keyCode){
		try{
			return mKeySetForCode[keyCode];	
		}catch(Exception e){}
		return null;
	}
	/**
	 * Does nothing unless drawing data is loaded; it drops everything readyToDraw built except
	 * mDefaultOverColor.
	 */
	public synchronized void releaseMemory(){
		if(mReadyForDrawing == false)return;
		mReadyForDrawing = false;
		
		if(mKeyIcons != null)mKeyIcons.clear();
		mKeyIcons = null;
		mBackground = null;
		mBubble = null;
		if(mKeySetForType != null){
			for(int i=0; i<mKeySetForType.length; i++){
				 mKeySetForType[i] = null;
			}
			mKeySetForType = null;
		}
		if(mKeySetForCode !=null ){
			for(int i=0; i<mKeySetForCode.length; i++){
				mKeySetForCode[i] = null;
			}
			mKeySetForCode = null;
		}

		mLongPressPopup = null;
		mToolbar = null;		
	}
	/**
	 * Re-reads the skin JSON instead of keeping it, so the parsed data is held only while drawing.
	 * If the skin cannot be read, it returns without marking the skin ready. A missing or failing
	 * section leaves only that object null.
	 */
	public synchronized void readyToDraw(){
		if(mReadyForDrawing)return;
				
		TSSkinLoader loader=null;
		try {
			loader = loadSkinBasicInfo(mContext, mResourcePackageName, mSkinID);
		} catch (Exception e1) {
			return;
		}
		if(loader == null || loader.mResLoader == null) return;
		//Background & Bubble
		try{
			JSONObject bgObj = loader.mSkinObj.getJSONObject("Background"); 
			mBackground = new SkinObject_Background(loader.mResLoader, bgObj);
		}catch(Exception e){
			mBackground = null;
		}
		try{
			JSONObject bubObj = loader.mSkinObj.getJSONObject("Bubble"); 
			mBubble = new SkinObject_Bubble(loader.mResLoader, bubObj);
		}catch(Exception e){
			mBubble = null;
		}
		//Key
		//load category first. category should not have link to any other key.
		loadKeys(loader.mResLoader,loader.mSkinObj,true);
		//load other.
		loadKeys(loader.mResLoader,loader.mSkinObj,false);
		// key type 2 falls back to key type 1 when the skin does not define it
		if(mKeySetForType[2] == null){
			mKeySetForType[2] = mKeySetForType[1];
		}
		
		// Counts the code-specific styles; when there are none, the array is dropped and per-code
		// lookups return null through the caught exception.
		int nCount =0;
		for(int i=0; i<mKeySetForCode.length; i++){
			if(mKeySetForCode[i] == null){
				continue;
			}
			nCount ++;
		}
		if(nCount == 0){
			mKeySetForCode = null;
		}
		
		//Key Label Icon
		try{
			// Each entry needs "name" and "image"; an image that does not resolve is ignored by
			// addKeyICon, and a later entry with the same name replaces an earlier one. An
			// exception stops the remaining entries.
			JSONArray keyIcons= loader.mSkinObj.getJSONArray("KeyLabelIcon");
			int n= keyIcons.length();
			for(int i=0; i<n; i++){
				JSONObject keyIcon = keyIcons.getJSONObject(i);
				String sz = JSONReader.getJsonStringValue(keyIcon, "name",null);
				String image = JSONReader.getJsonStringValue(keyIcon, "image",null);
				if(image == null || sz == null)continue;
				addKeyICon(sz,loader.mResLoader.getDrawable(image,null));
			}
		}catch(Exception exx){}
		
		//LongPressPopup
		mLongPressPopup = null;
		try{
			mLongPressPopup = new SkinObject_LongPressPopup(loader.mResLoader, loader.mSkinObj.getJSONObject("LongPressPopup"));
		}catch(Exception e){
			mLongPressPopup = null;
		}
		
		//Toolbar
		mToolbar = null;
		try{
			mToolbar = new SkinObject_Toolbar(loader.mResLoader, loader.mSkinObj.getJSONObject("Toolbar"));
		}catch(Exception e){
			mToolbar = null;
		}
		// The skin's "def_over_bg_color" takes priority over the built-in default; if resolving it
		// throws, the numeric constant is used.
		String defaultOverColor=JSONReader.getJsonStringValue(loader.mSkinObj,"def_over_bg_color",DEF_DEFAULT_OVER_COLOR);
		try{
			mDefaultOverColor        = loader.mResLoader.getColor(defaultOverColor, nDEF_DEFAULT_OVER_COLOR);
		}catch(Exception e){
			mDefaultOverColor        = nDEF_DEFAULT_OVER_COLOR;
		}
		
		// Runs after the skin's own icons are added, so those take priority over the built-in
		// ones.
		loadDefaultKeyIcons();
		mReadyForDrawing = true;
	}
	
	public SkinObject_LongPressPopup getLongPressPopupSkin(){
		return mLongPressPopup;
	}
	
	/**
	 * In the category pass, every type and code entry without "parent" is built from its JSON, and
	 * entries that have one are left unchanged. In the second pass, only slots that are still
	 * empty are filled: a linked entry duplicates its parent's style and overlays its own JSON, or
	 * is built alone when the parent is not found. Types are filled before codes, so a parent is
	 * found only if it was built earlier. A name absent from the JSON throws, and that slot
	 * becomes null.
	 */
	protected void loadKeys(ResourceLoader resLoader, JSONObject skinJobj, boolean onlyCategory){
		if(resLoader == null || skinJobj == null){
			return;
		}
		TSKeyType keyTypes = TSKeyType.getInstance();
		int nKeyCodeCount = TSKeyCode.getKeyCodeCount();
		int nTypesCount = keyTypes.getTypeCount();
		
		if(mKeySetForType == null){
			mKeySetForType = new SkinObject_Key[nTypesCount];
		}
		if(mKeySetForCode == null){
			mKeySetForCode = new SkinObject_Key[nKeyCodeCount];
		}
		
		for(int i=0; i<nTypesCount; i++){
			try{
				if(onlyCategory == false && mKeySetForType[i] != null)continue;
				String szKeyTypeName = keyTypes.getTypeName(i,"");
				JSONObject keyObj=skinJobj.getJSONObject(szKeyTypeName);
				SkinObject_Key keyObject;
				String linkedKey = JSONReader.getJsonStringValue(keyObj, "parent", null);
				//in case of Category, linked key should not be applied.
				if(onlyCategory && linkedKey != null){
					//do nothing
				}else{

					if(onlyCategory){
						keyObject = new SkinObject_Key(resLoader,keyObj);
					}else{
						SkinObject_Key parent = getKeySkinForKeyName(linkedKey);
						if(parent == null){
							keyObject = new SkinObject_Key(resLoader,keyObj);
						}else{
							keyObject = SkinObject_Key.duplicate(parent);
							keyObject.setResource(resLoader, keyObj);
						}
					}
					

					mKeySetForType[i] = keyObject;
				}
			}catch(Exception e){
				mKeySetForType[i] =null;
			}
		}
		
		for(int i=0; i<nKeyCodeCount; i++){
			try{
				if(onlyCategory == false && mKeySetForCode[i] != null)continue;
				String szKeyCodeName = TSKeyCode.getKeyCodeNameByCode(i);
				JSONObject keyObj=skinJobj.getJSONObject(szKeyCodeName);
				String linkedKey = JSONReader.getJsonStringValue(keyObj, "parent", null);
				if(onlyCategory && linkedKey != null){
					//do nothing
				}else{
										
					SkinObject_Key keyObject;
					if(onlyCategory){
						keyObject = new SkinObject_Key(resLoader,keyObj);
					}else{
						SkinObject_Key parent = getKeySkinForKeyName(linkedKey);
						if(parent == null){
							keyObject = new SkinObject_Key(resLoader,keyObj);
						}else{
							keyObject = SkinObject_Key.duplicate(parent);
							keyObject.setResource(resLoader, keyObj);
						}
					}

					mKeySetForCode[i] = keyObject;
				}				
			}catch(Exception e){
				mKeySetForCode[i] =null;
			}
		}
	
	}
	/**
	 * Fills in icons the skin lacks from this app's own resources, using the name pairs in
	 * szDefaultKeyIcons.
	 */
	private void loadDefaultKeyIcons(){
		Resources dr = mContext.getResources();
		String packageName = mContext.getPackageName();
		ResourceLoader rLoader = new ResourceLoader(dr,packageName);

		int nCount=szDefaultKeyIcons.length;
		for(int i=0; i<nCount; i++){
			Drawable d = getKeyIcon(szDefaultKeyIcons[i][0]);
			if(d == null){
				d = rLoader.getDrawable(szDefaultKeyIcons[i][1],null);
				if(d!=null){
					addKeyICon(szDefaultKeyIcons[i][0],d);
				}
			}
		}
	}
	/**
	 * Returns null when the icon map has not been created yet or the name is absent.
	 */
	public Drawable getKeyIcon(String szKeyIcon){
		try{
			return mKeyIcons.get(szKeyIcon);
		}catch(Exception e){	}
		return null;
	}
	/**
	 * Ignores null or empty names and null icons; an existing entry with the same name is
	 * replaced.
	 */
	private void addKeyICon(String szKeyIconName, Drawable icon){
		if(szKeyIconName == null || icon == null || (szKeyIconName.length()<=0))return;
		if(mKeyIcons == null){
			mKeyIcons = new Hashtable<String,Drawable>();
		}
		if(mKeyIcons.containsKey(szKeyIconName)){
			mKeyIcons.remove(szKeyIconName);
		}
		mKeyIcons.put(szKeyIconName, icon);
	}

	/**
	 * Each row pairs an icon name used with getKeyIcon with a drawable resource name in this app's
	 * package.
	 */
	private static final String szDefaultKeyIcons[][]={
		{"space_normal","skin_shadowgray_key_img_space"},   
		{"shift_normal","skin_shadowgray_key_img_shift_normal"},
		{"shift_over","skin_shadowgray_key_img_shift_over"},
		{"shift_lock","skin_shadowgray_shift_lock_icon"},
		{"delete_normal","skin_shadowgray_key_img_delete"},
		{"setting_over","skin_shadowgray_key_img_settings_over"},
		{"emoticon_ts","skin_emoticon_icon"},
		{"setting_ts","skin_shadowgray_key_img_settings_ts"},
		{"setting_icon","skin_shadowgray_key_img_settings_icon"},
		{"enter_normal","skin_shadowgray_key_img_enter_normal"},
		{"enter_search","skin_shadowgray_key_img_enter_search"},
		{"mic_normal","skin_shadowgray_key_img_mic"},
		{"reverse_normal","skin_shadowgray_key_img_reverse"},
		{"tab_normal","skin_shadowgray_key_img_tab"},
	};
	private static final String DEF_DEFAULT_OVER_COLOR="#A0000000";
	private static final int nDEF_DEFAULT_OVER_COLOR=0xA0000000;
}
