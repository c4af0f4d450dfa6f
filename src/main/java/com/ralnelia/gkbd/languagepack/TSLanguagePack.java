/*
 * Holds one installed language-pack plugin: its package, language code and version, and the raw
 * resource ids of its two dictionaries, read through the plugin's own Resources. Each dictionary
 * stream is opened lazily on first request and kept, so later requests return the same stream
 * rewound. closeDataStream releases both streams, and the next request opens them again.
 */
package com.ralnelia.gkbd.languagepack;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import java.io.InputStream;

// 실제 언어팩 플러그인이 설치되어 있는 형태로 저장됨.
public class TSLanguagePack {
    public String mPackageName;
    public String mLanguageCode;
    public String mVersion;
    public boolean mHasUpdate;
    protected int mDicDataResID;
    protected int mCaseDicRectID;
    private InputStream mCaseDicStream;
    private InputStream mDicStream;
    protected Context mContext;
    protected Resources mRes;

    public TSLanguagePack(Context context, ApplicationInfo appInfo, String languageCode,  int dicDataID, int caseDicDataID) throws Exception{
        mContext = context;
        mDicDataResID = dicDataID;
        mCaseDicRectID = caseDicDataID;
        mPackageName = appInfo.packageName;
        mLanguageCode = languageCode;
        PackageManager pm = mContext.getPackageManager();
        mRes = pm.getResourcesForApplication(appInfo);

        // If the package lookup fails or versionName is missing, the version falls back to
        // "1.0.0".
        String ver=null;
        try {
            ver = pm.getPackageInfo(mPackageName, 0).versionName;
        }catch (Exception e){
        }
        if(ver==null){
           ver = "1.0.0";
        }
        mVersion = ver;
    }
    public InputStream getDictionaryStream(){
        // The first call opens the resource and marks its start; later calls try to reset to that
        // mark and ignore any failure. With a zero resource id the stream stays null, and null is
        // returned.
        if(mDicDataResID!=0 && mDicStream==null){
            mDicStream = getStreamFromResource(mDicDataResID);
            if(mDicStream!=null) mDicStream.mark(0);
        }else {
            try {
                mDicStream.reset();
            }catch(Exception e){
            }
        }
        return mDicStream;
    }
    public InputStream getSituDictionaryStream(){
        if(mCaseDicRectID!=0 && mCaseDicStream==null){
            mCaseDicStream = getStreamFromResource(mCaseDicRectID);
            if(mCaseDicStream!=null) mCaseDicStream.mark(0);
        }else {
            try {
                mCaseDicStream.reset();
            }catch(Exception e){
            }
        }
        return mCaseDicStream;
    }
    public void closeDataStream(){
        // Each close is guarded separately, so a null or failing first stream does not stop the
        // second from closing.
        try{ mDicStream.close(); }catch(Exception e){}
        try{ mCaseDicStream.close(); }catch(Exception e){}
        mDicStream = mCaseDicStream = null;
    }
    private InputStream getStreamFromResource(int res){
        InputStream ins=null;
        try {
            ins = mRes.openRawResource(res);
        }catch(Exception e){
            ins=null;
        }
        return ins;
    }
}
