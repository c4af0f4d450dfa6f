/*
 * Describes one keyboard language, built either from a JSON entry or from a bare code. It derives
 * the ISO code, a capitalised abbreviation, display names and a default keyboard id, and can
 * resolve a settings activity class. Display names come from string resources looked up through
 * ResourceLoader by the lowercased code.
 */
package com.ralnelia.gkbd.languagepack;

import android.content.Context;

import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSTextUtil;

import org.json.JSONObject;

public class TSLanguage {
    private static final String defISOCode="xx";
    public String mISO;
    public String mFullName;
    private String mAbbreviation;
    private String mNativeAbbreviation;
    private String mNameForList=null;
    private String mEngName;
    public Class<?> mSettingActivity; // 언어의 전용 기능 설정 activity
    public String mDefaultKeyboardID;
    public boolean mUseWordDic;
    public boolean mUsePrivateCandidate;

    public TSLanguage(Context context, JSONObject jobj){
        // When the iso key is missing, the placeholder code is used so setLangCode below does not
        // receive null.
        String iso = JSONReader.getJsonStringValue(jobj, "iso", defISOCode);
        String activityName = JSONReader.getJsonStringValue(jobj, "settingactivity", null);
        mSettingActivity=null;
        if(activityName!=null) {
            // The name is relative to this app's package, so "Foo" becomes "<package>.Foo"; an
            // unknown class leaves the activity null.
            activityName = context.getPackageName() + "." + activityName;
            try {
                mSettingActivity = Class.forName(activityName);
            } catch(ClassNotFoundException e) {
                // 클래스를 찾지 못하면 setting activity 를 사용하지 않는다
                mSettingActivity=null;
            }
        }
        // Read before setLangCode, which only derives a default keyboard id when this is still
        // null.
        mDefaultKeyboardID = JSONReader.getJsonStringValue(jobj, "defaultkeyboard", null);
        mUseWordDic = JSONReader.getJsonBoolValue(jobj, "usedic", true);
        mUsePrivateCandidate = JSONReader.getJsonBoolValue(jobj, "privatedic", false);

        setLangCode(context, iso);
        // Runs after setLangCode so the fallback is the abbreviation it just derived.
        mNativeAbbreviation = JSONReader.getJsonStringValue(jobj, "nativeabbr", mAbbreviation);
    }
    public String getAbbreviation(){
        return mAbbreviation;
    }

    public String getNativeAbbreviation(){
        if(mNativeAbbreviation==null)
            return getAbbreviation();
        return  mNativeAbbreviation;
    }
    public TSLanguage(Context context, String code) {
        setLangCode(context, code);
    }
    /**
     * The code must be non-empty because its first character is split off: "ko" gives the
     * abbreviation "Ko".
     */
    private void setLangCode(Context context, String code){
        mISO = TSTextUtil.toLowercase(code);
        mAbbreviation = TSTextUtil.toUppercase(mISO.substring(0, 1)) + mISO.substring(1);

        ResourceLoader rl = ResourceLoader.getInstance(context);
        mFullName = rl.getString("@string/lang_name_"+mISO, "Unknown");
        mEngName  = rl.getString("@string/lang_engname_"+mISO, "");

        if(mDefaultKeyboardID==null) {
            // For example, code "ko" with no keyboard given yields "kbd_ko_qwerty".
            mDefaultKeyboardID = "kbd_" + mISO + "_qwerty";
        }
    }
    public String getNameForList(){
        // Built once and cached: a full name "X" with English name "Y" becomes "X(Y)", and an
        // empty English name leaves just "X".
        if(mNameForList==null){
            mNameForList = mFullName;
            if(mEngName!=null && mEngName.length()>0){
                mNameForList += "("+mEngName+")";
            }
        }
        return mNameForList;
    }
    public static boolean isPrivateCandiatesLang(String lang){
        if(lang==null)
            return false;
        // This is a prefix match after lowercasing, so "zh_TW" and "JA" also return true.
        lang = TSTextUtil.toLowercase(lang);
        if(lang.startsWith("ja")){  // 일본어나
            return true;
        }else if(lang.startsWith("zh")){ // 중국어
            return true;
        }
        return false;
    }
}
