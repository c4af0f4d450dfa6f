/*
 * Tracks language packs installed as separate apps, and the packs offered online. Installed packs
 * are found by querying for broadcast receivers of a fixed detection action and reading each app's
 * languagepack_define JSON. That list lives in the singleton and is rebuilt or trimmed when the
 * package receiver callback reports changes. Online data is static: one network client fetches it,
 * and the result is stored with its fetch time in a table keyed by language code. An optional
 * callback is told when the request finishes, and download requests look up that table and hand
 * the entry to the network client.
 */
package com.ralnelia.gkbd.languagepack;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.ralnelia.gkbd.TSDebugModeManager;
import com.ralnelia.gkbd.network.TSLanguagePackNetClient;
import com.ralnelia.gkbd.receiver.TSPackageReceiver;
import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.TSDateUtil;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TSLanguagePackManager implements TSPackageReceiver.Callback{
    protected static TSLanguagePackManager s_singletone=null;
    protected Context mContext;
    protected ArrayList<TSLanguagePack> mLanguagePacks;
    /**
     * Null until a non-null list arrives; lookups on it catch the resulting exception and report
     * nothing found.
     */
    protected static Hashtable<String, TSOnlineLanguagePackInfo> mOnlieLanguagePack;
    private static TSLanguagePackNetClient mNetClient;

    /**
     * Only the callback passed to the most recently started request is kept.
     */
    private static Callback mOnlineDataCallback;

    protected static long mLastCheckingTime;
    private static final long s_LanguagePacketValidTime = 5*60000; // 이 시간동안 온라인 데이터 유효

    public interface Callback{
        void onTSLanguagePackManagerOnlineDataChanged();
    }

    /**
     * The first call with a non-null context builds the list of installed packs and starts an
     * online fetch without a callback. A null context before that returns null.
     */
    public static TSLanguagePackManager getInstance(Context context) {
        if(s_singletone==null && context!=null){
            // 최초 싱글톤 호출시 한번만 읽는다...
            s_singletone = new TSLanguagePackManager(context);
            s_singletone.reLoadAllLanguagePacks();

            checkOnlineLanguagePack(context, null); // callback 지정 없이 호출
        }
        return s_singletone;
    }

    public static boolean isEnableOnMarket(String langCode){
        boolean bAvailable=false;
        try{
            // Before any online data arrives, the null table throws here and the result stays
            // false.
            if(mOnlieLanguagePack.containsKey(langCode)){
                bAvailable = true;
            }
        }catch(Exception e){}
        return bAvailable;
    }

    public static void checkOnlineLanguagePack(Context context, Callback dataCallback){
        // A caller with a callback cancels any running request and starts again; a caller without
        // one returns at once while a client exists.
        if(mNetClient !=null && dataCallback!=null){
            // 이런 경우는 이전 동작을 중지하고 새롭게 request
            mNetClient.stopNetwork();
            mNetClient = null;
        }
        if(mNetClient!=null)
            return;

        final boolean isDebug = TSDebugModeManager.getInstance(context).isLanguagePackDebug();

        mOnlineDataCallback = dataCallback;
        mNetClient = new TSLanguagePackNetClient(context);
        mNetClient.loadOnlineData(isDebug, new TSLanguagePackNetClient.Callback() {
            @Override
            public void onOnlineLanguagePackReceived(ArrayList<TSOnlineLanguagePackInfo> langPacks) {
                if(langPacks!=null){
                    // 정상적으로 받은 경우에만 시간을 기록한다.
                    mLastCheckingTime = TSDateUtil.absoluteNowMillSecFrom1970();
                    // The table is rebuilt from scratch, and an empty list leaves it null, so
                    // isEnableOnMarket then reports false for every code.
                    mOnlieLanguagePack = null;
                    final int count = langPacks.size();
                    for(int i=0; i<count; i++){
                        if(mOnlieLanguagePack==null){
                            mOnlieLanguagePack = new Hashtable<>();
                        }
                        TSOnlineLanguagePackInfo lp = langPacks.get(i);
                        // A later entry with the same language code replaces the earlier one.
                        mOnlieLanguagePack.put(lp.mLanguageCode, lp);
                    }
                }

                // Called whether or not a list arrived, so listeners hear about every finished
                // request.
                if(mOnlineDataCallback!=null){
                    mOnlineDataCallback.onTSLanguagePackManagerOnlineDataChanged();
                }
            }
        });
    }
    public static boolean isAvaliableOnlineLanguagePackData(){
        if(mLastCheckingTime==0) // 한번도 받은 적 없는 경우
            return false;
        // Data stays valid for five minutes: fetched 200000 ms ago gives true, and 300000 ms ago
        // gives false.
        long value = TSDateUtil.absoluteNowMillSecFrom1970() - mLastCheckingTime;
        if(value < s_LanguagePacketValidTime){
            return true;
        }
        return false;
    }
    public static void goLanguagePackDownLoad(Context context, String langCode){
        TSOnlineLanguagePackInfo oi=null;
        try{
            if(mOnlieLanguagePack.containsKey(langCode)){
                oi = mOnlieLanguagePack.get(langCode);
            }
        }catch(Exception e){}
        // A code not in the online table, or no table yet, does nothing.
        if(oi==null)
            return;
        final boolean isDebug = TSDebugModeManager.getInstance(context).isLanguagePackDebug();
        TSLanguagePackNetClient.goDownloadLangPack(context, oi, isDebug);
    }
    // 이하는 실제 구현부분
    protected TSLanguagePackManager(Context context){
        mContext = context;
        mLanguagePacks = null;
    }

    public int getLanguagePackCount(){
        int count=0;
        try{
           count = mLanguagePacks.size();
        }catch(Exception e){}
        return count;
    }
    public TSLanguagePack getLanguagePackByLanguage(String lang){
        try {
            final int count = getLanguagePackCount();
            for(int i=0; i<count; i++){
                TSLanguagePack plang = mLanguagePacks.get(i);
                if(plang.mLanguageCode!=null && plang.mLanguageCode.equals(lang)){
                    return plang;
                }
            }
        }catch(Exception e){}
        return null;
    }
    /**
     * This only asks the system to uninstall; the in-memory list is not touched here.
     */
    public synchronized void removeOneByPackageNameOnDisk(String pkgname){
        Uri uri = Uri.fromParts("package", pkgname, null);
        Intent intent = new Intent(Intent.ACTION_DELETE, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
    public synchronized void removeOneByPackageName(String pkgname){

        // One plugin package can define several languages. Each pass removes the first match and
        // closes its streams, then rescans until a pass finds none.
        do{
            boolean removed=false;
            final int count = getLanguagePackCount();
            for(int i=0; i<count; i++) {
                TSLanguagePack pack = mLanguagePacks.get(i);
                if(pack.mPackageName.equals(pkgname)){
                    pack.closeDataStream();
                    mLanguagePacks.remove(i);
                    removed = true;
                    break;
                }
            }
            if(!removed)
                break;
        }while(true);
    }
    public void removeAllLanguagePacks(){
        // Streams are closed before entries are dropped. A null list counts as zero and is left
        // for reLoadAllLanguagePacks to create.
        final int count = getLanguagePackCount();
        if(count>0) {
            for (int i = 0; i < count; i++) {
                TSLanguagePack pack = mLanguagePacks.get(i);
                pack.closeDataStream();
            }
            do{
                if(mLanguagePacks.size()<=0)
                    break;
                mLanguagePacks.remove(0);
            }while(true);

        }
    }
    public void reLoadAllLanguagePacks(){
        removeAllLanguagePacks();
        if(mLanguagePacks==null){
            mLanguagePacks = new ArrayList<TSLanguagePack>();
        }
        Intent targetIntent = new Intent("com.ralnelia.gkbd.languagepack.TS_LANG_PACK_DETECT");
        PackageManager pm = mContext.getPackageManager();
        // Each receiver's app is treated as a plugin. Its languagepack_define resource holds a
        // languagepack array whose entries give langcode and optional dic and casedic raw resource
        // names.
        List<ResolveInfo> list = pm.queryBroadcastReceivers(targetIntent, PackageManager.GET_RECEIVERS);

        final int len = list.size();
        for(int i=0; i<len; i++) {
            ActivityInfo ai = list.get(i).activityInfo;
            ApplicationInfo appInfo = ai.applicationInfo;
            final String packName = appInfo.packageName;
            try {
                Resources res = pm.getResourcesForApplication(appInfo);
                JSONObject jobj = JSONReader.readJsonFromResource(res, packName, "languagepack_define");
                JSONArray jarr = jobj.getJSONArray("languagepack");
                final int count = jarr.length();
                // A bad entry is skipped by the inner catch without affecting that plugin's other
                // entries.
                for(int l=0; l<count; l++) {
                    TSLanguagePack pack=null;
                    try {
                        jobj = jarr.getJSONObject(l);
                        String langcode = JSONReader.getJsonStringValue(jobj, "langcode", null);
                        String dic = JSONReader.getJsonStringValue(jobj, "dic", null);
                        String case_dic = JSONReader.getJsonStringValue(jobj, "casedic", null);
                        if(langcode!=null){
                            int dicid=0, case_dic_id=0;
                            try {
                                // getIdentifier yields 0 for an unknown name, and the pack then
                                // treats that dictionary as absent.
                                if (dic != null) dicid = res.getIdentifier(dic, "raw", packName);
                                if (case_dic != null)
                                    case_dic_id = res.getIdentifier(case_dic, "raw", packName);
                                pack = new TSLanguagePack(mContext, appInfo, langcode, dicid, case_dic_id);
                            } catch (Exception e) {
                                pack = null;
                            }
                            if (pack != null)
                                mLanguagePacks.add(pack);
                        }
                    }catch(Exception e){
                    }
                }
            }catch(PackageManager.NameNotFoundException e) {
                // A failure reading one plugin is logged, and the loop moves on to the next
                // receiver.
                e.printStackTrace();
                Log.e("TSS", "NameNotFoundException :"+e);
            }catch(Exception e) {
                e.printStackTrace();
                Log.e("TSS", "ERROR read language pack");
            }catch(Throwable t){
                throw t;
            }
        }
    }

    @Override
    public void onSystemPackageChanged(String pkgName, int action, String data) {
        synchronized(this) {
            // Action 4 drops only that package's packs; every other action rescans all plugins.
            if(action != 4) {
                reLoadAllLanguagePacks();
            }else{
                // 패키지 삭제
                removeOneByPackageName(pkgName);
            }
        }
    }

}
