/*
 * Holds the fixed list of keyboard languages defined by the keylanguage_def JSON resource, one
 * TSLanguage per entry of its language array, in file order. initInstance must run first, because
 * getInstance and the static display-name lookup rely on it. Lookups by code are linear and
 * case-insensitive and return the first match. The index and count accessors turn bad input into
 * null, -1 or zero.
 */
package com.ralnelia.gkbd.languagepack;

import android.content.Context;

import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.TSTextUtil;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class TSLanguageSet {
    protected static TSLanguageSet s_singletone=null;
    TSLanguage[] mLanguageInfos;

    public static TSLanguageSet initInstance(Context context)  throws Exception{
        // Built only once; later calls return the existing set and ignore the context.
        if(s_singletone==null){
            JSONObject jobj = JSONReader.readJsonFromResource(context, "keylanguage_def");
            s_singletone = new TSLanguageSet(context, jobj);
        }
        return s_singletone;
    }
    public static TSLanguageSet getInstance(){
        return s_singletone;
    }

    private TSLanguageSet(Context context, JSONObject jobj)  throws Exception{
        JSONArray jary = jobj.getJSONArray("language");
        mLanguageInfos = new TSLanguage[jary.length()];
        final int len = mLanguageInfos.length;
        for(int i=0; i<len; i++){
            // Any entry that fails to parse throws out of the constructor, so no set is stored.
            mLanguageInfos[i] = new TSLanguage(context, jary.getJSONObject(i));
        }
    }
    public static String getLanguageDisplayNameForSmallKey(String lang){
        String rstr=null;
        // Needs initInstance to have run; an unknown code returns null.
        TSLanguage limfo = TSLanguageSet.getInstance().getLanguageInfoByCode(lang);
        if(limfo!=null){
            rstr = limfo.getNativeAbbreviation();
        }
        return rstr;
    }
    public static boolean isRTLLanguage(String lang){
        boolean isRTL=false;
        // Only bare two-letter codes are checked, so "AR" is right-to-left but "ar_EG" is not.
        if(lang!=null && lang.length()==2){
            lang = TSTextUtil.toLowercase(lang);
            if(lang.equals("ar") || lang.equals("fa") || lang.equals("ur") || lang.equals("he")){
                isRTL = true;
            }
        }
        return isRTL;
    }

    public String[] getLanguageCodeArray(){
        String[] arrCodes=null;
        try {
            arrCodes = new String[mLanguageInfos.length];
            final int len = mLanguageInfos.length;
            for (int i = 0; i < len; i++) {
                arrCodes[i] = mLanguageInfos[i].mISO;
            }
        }catch(Exception e){
            arrCodes = null;
        }
        return arrCodes;
    }

    public TSLanguage getLanguageInfoAt(int index){
        TSLanguage rlang=null;
        try {
            // An index outside the array returns null instead of throwing.
            rlang = mLanguageInfos[index];
        }catch(Exception e){
            rlang = null;
        }
        return rlang;
    }
    public static String getSystemLanguageCode(){
        // 시스템 로케일의 언어코드를 돌려준다.
        return Locale.getDefault().getLanguage();
    }
    public boolean isValidLangCode(CharSequence chars){
        if(chars==null)
            return false;
        TSLanguage lf = getLanguageInfoByCode(chars);
        if(lf==null)
            return false;
        return true;
    }
    /**
     * Returns -1 when no language matches, including for a null code.
     */
    public int getLanguageInextByCode(String isocode){
        int index = -1;
        try {
            final int len = mLanguageInfos.length;
            for (int i = 0; i < len; i++) {
                if(mLanguageInfos[i].mISO.equalsIgnoreCase(isocode)) {
                    index = i;
                    break;
                }
            }
        }catch(Exception e){
        }
        return index;
    }
    public TSLanguage getLanguageInfoByCode(CharSequence chars){
        if(chars==null)
            return null;
        String lang = chars.toString();
        // An empty string never matches and returns null.
        if(lang.length()<1)
            return null;

        TSLanguage ret=null;
        try {
            final int len = mLanguageInfos.length;
            for (int i = 0; i < len; i++) {
                // Null entries and null codes are skipped, and the first case-insensitive match
                // wins, so "KO" finds the "ko" entry.
                if(mLanguageInfos[i]!=null && mLanguageInfos[i].mISO!=null) {
                    if (mLanguageInfos[i].mISO.equalsIgnoreCase(lang)) {
                        ret = mLanguageInfos[i];
                        break;
                    }
                }
            }
        }catch(Exception e){
        }
        return ret;
    }
    public int getLanguageCount(){
        int retCount=0;
        try {
            retCount = mLanguageInfos.length;
        }catch(Exception e){}
        return retCount;
    }

}
