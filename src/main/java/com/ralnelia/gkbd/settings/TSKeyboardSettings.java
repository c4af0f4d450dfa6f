/*
 * Keeps key/value settings in a SQLite table named settings and mirrors every row in an in-memory
 * Hashtable, so reads come from memory and each changed write goes to both. One shared instance is
 * built lazily; its constructor loads the stored rows, adds defaults for keys that are still
 * absent, and writes the table back before any getter runs. Typed getters and setters for int,
 * boolean and string all go through getValue and setValue on that table. It also records an
 * install timestamp, either in a private file or in the table, taken from the device clock or from
 * an HTTP time service. Elapsed-time checks measure against that timestamp or against other saved
 * timestamps.
 */
package com.ralnelia.gkbd.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.database.TSSQLite;
import com.ralnelia.gkbd.framework.TSPreferenceActivity;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.network.TSVersionController;
import com.ralnelia.gkbd.purchase.TSPurchaseManager;
import com.ralnelia.gkbd.settings.defaultvalue.TSGKeyboardSettingsDefault;
import com.ralnelia.gkbd.settings.defaultvalue.TSGKeyboardSettingsDefaultItem;
import com.ralnelia.gkbd.skinpack.TSSkinPackManager;
import com.ralnelia.gkbd.util.TSCharSeq;
import com.ralnelia.gkbd.util.TSDateUtil;
import com.ralnelia.gkbd.util.TSFileSystem;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class TSKeyboardSettings extends TSSQLite implements TSPreferenceActivity.TSSharedPreference {
	/**
	 * 1000*60*60*2 = 7,200,000 ms, which is two hours. getIsAbleFullAdTime compares against it.
	 */
	public final long MS_PER_FULLAD_TIME = 1000 * 60 * 60 * 2;
	/**
	 * 1000*60*3 = 180,000 ms, which is three minutes. This is the window used by
	 * getCheckEnableGivenTime.
	 */
	public static final long MS_PER_ENABLE_KDB_IMSI = 1000 * 60 * 3;
	/**
	 * 1000*60*5 = 300,000 ms, which is five minutes. It is the lower bound used by
	 * getTenMinFroemInstallDate.
	 */
	public static final long MS_PER_10M = 1000 * 60 * 5;
	/**
	 * 86,400,000 ms. It is the upper bound in getTenMinFroemInstallDate and the divisor in
	 * getDayCountFromInstallDate.
	 */
	public static final long MS_PER_DAY = 1000 * 60 * 60 * 24;
	private static final String TAG = "TSKeyboardSettings";

	 public static final String KEY_PREF_KEY_TONE = "key_tone";
    public static final String KEY_PREF_KEYSOUND_VOL = "key_tone_vol";
    public static final String KEY_PREF_USE_KEYSOUND = "use_keysound";
    public static final String KEY_PREF_USE_KEY_VIB = "use_key_vib";
    public static final String KEY_PREF_KEY_VIB_DURATION = "key_vib_duration";
    public static final String KEY_PREF_CURRENTSKIN = "currentskin";
    public static final String KEY_PREF_IS_SET_FULLADUSED = "init_fullad_used_setting";
    public static final String KEY_PREF_IS_SET_DEFAULT = "init_default_settings";
    private static final String KEY_PREF_KBD_SIZE = "kbd_size";
    public static final String KEY_PREF_TRACE_EFFECT = "trace_effect";
    private static final String KEY_PREF_LANGUAGE_SETTING_WAS_SHOWN = "langsetmanuly";
    public static final String KEY_PREF_USE_CUSTOM_SKIN = "usecustomskin";
    private static final String KEY_PREF_TRANSPARENCY_OF_CUSTOM_SKIN = "key_transparency";

    private static final String KEY_PREF_NEED_LANGUAGE_CHANGE_GUIDE = "need_lang_guide";
    private static final String KEY_PREF_USE_KEY_BUBBLE = "use_key_bubble";

    public static final String KEY_PREF_FULLAD_CHECK_TIME = "fullad_check_time";
    public static final String KEY_PREF_CHECK_TIME = "check_time";

    public static final String KEY_PREF_INSTAL_DATE = "install_date_gb";

    public static final String KEY_PREF_CUR_ONE_HAND_MODE = "use_one_hand_mode";
    private static final String KEY_PREF_USE_ENG_KEY = "use_engkey";
    private static final String KEY_PREF_USE_TRACE = "use_trace";
    private static final String KEY_PREF_USE_DIC = "use_dic";
    private static final String KEY_PREF_TRACE_DURATION = "trace_duration";

    public static final String KEY_PREF_LAST_ONE_HAND_MODE = "last_one_hand_mode";
    public static final String VALUE_PREF_ONE_HANDE_MODE_NONE = "one_hand_none";
    public static final String VALUE_PREF_ONE_HANDE_MODE_LEFT_HAND = "one_hand_left";
    public static final String VALUE_PREF_ONE_HANDE_MODE_RIGHT_HAND = "one_hand_right";

    private static final String KEY_PREF_MAIN_LANGUAGE = "mainlang";
    private static final String KEY_PREF_MAIN_LANGUAGE_EXCEPT_ENG = "mainlangexcepteng";

    private static final String KEY_PREF_USE_EMOJI_KEY = "use_emojikey";
    private static final String KEY_PREF_USE_FULLSCREEN = "use_fullscreen";

    private static final String KEY_PREF_LAST_TOOLBAR = "lasttoolbar";

    public static final String KEY_PREF_KOR_MULTITAP_DELAY = "kor_multitap_delay";
    public static final String KEY_PREF_KOR_USE_MULTITAP = "kor_use_multitap";

    private static final String KEY_PREF_USE_AIDIC = "use_aidic";
    public static final String KEY_PREF_USE_AUTOCOMPLETE = "use_autocomplete";
    private static final String KEY_PREF_USE_AUTOPUNC = "use_autopunc";
    private static final String KEY_PREF_USE_AUTOCAP = "use_autocap";

    private static final String KEY_PREF_USE_KEY_TO_SOUND = "use_key_to_sound";

    public static String KEY_PREF_NOTICE_WAS_SHOWNREADY = "NOTICE_WAS_READY";
    public static String KEY_PREF_HELP_WAS_SHOWN = "HELP_WAS_SHOWN";
    private static final String KEY_OLD_VERION_SETTING_APPLYED = "oldVerSettingApplyed";

    
	private static final int HANGUL_VOWEL_MODE = -4;
    private static final int HANGUL_QWERTY_MODE = -3;
    private static final int HANGUL_CHUNGIYIN_MODE = -5;
	private static final int HANGUL_NARAGUL_MODE = -6;
	
	private static final String mszTB_SETTING_TB = "settings";
	
	/**
	 * Static cache for the number-pad string, shared by all instances. Once it is loaded,
	 * getNumPadToolbarString no longer reads the table.
	 */
	private static String numPadToobarStringCache = null;
	
	private static TSKeyboardSettings singletone = null;
	private TSCharSeq mSQLBuilder;
	/**
	 * The settings table has no key constraint. saveKeyValueOnDB checks whether a row exists
	 * before choosing UPDATE or INSERT, so each key keeps a single row.
	 */
	private static final String[] sDefaultQuerys = {
		"CREATE TABLE IF NOT EXISTS settings( " +
		"skey TEXT, " +
		"sval text not null);",
	};
	
	/**
	 * In-memory copy of every stored row plus the defaults that were filled in. All typed getters
	 * read only from this table.
	 */
	private Hashtable<String, String> mSnapShotTable;

	/**
	 * A value of -1 means the old version has not been read yet. getOldVersion replaces it with
	 * the stored value, or with 0 when none is stored.
	 */
	private static int s_OLD_VERSION_INT = -1;

    static final String[] savedFileNames = {"bg_for_port.png", "bg_for_land.png"};

    /**
     * The instance is created on the first call and the same object is returned afterwards. The
     * context passed in later calls is ignored.
     */
    public static TSKeyboardSettings getInstance(Context context) {
		if (singletone == null) {
			singletone = new TSKeyboardSettings(context, TSKeyboardSettings.makeDBName(context, mszTB_SETTING_TB), sDefaultQuerys);
		}
		return singletone;
	}
	
	/**
	 * Closes the database and drops the instance, so the next getInstance reopens it and reloads
	 * the rows.
	 */
	public static void releaseInstance() {
		if (singletone != null) {
			singletone.close();
			singletone = null;
		}
	}

	/**
	 * The order matters. The snapshot must be loaded before the defaults are checked, so that
	 * stored values win over defaults. saveSnapShot then writes the merged table back. If open
	 * fails, the table stays empty and every getter returns its default.
	 */
	private TSKeyboardSettings(Context context, String dbName, String[] querys) {
		super(context, dbName, querys);
		mSQLBuilder = new TSCharSeq();
		mSnapShotTable = new Hashtable<String, String>();
		
		if (open() == false) {
			return;
		}
		makeSnapShot();
		checkDefaultVaules();
		saveSnapShot();

        copyOldVersionSettings();

        makeIstFile(false);
	}

    /**
     * Requests a new install time when forced, or when the install file does not exist yet.
     * Otherwise it keeps the existing file.
     */
    private void makeIstFile(boolean isForce) {
        boolean fExist = TSFileSystem.isFileExists(mContext, getInstallFileDir());
        if ( isForce ) {
            processCurrentTime();
        } else {
            if (!fExist)
            {
                processCurrentTime();
            }
        }
    }

    /**
     * Without a network, the time comes from getLocalInstallDate. With a network, an asynchronous
     * request is started, and the value is saved later in onPostExecute and not before this method
     * returns.
     */
    private void processCurrentTime(){
        if( ! isDataConnectionAvailable(mContext) ) {
           saveIstDate(getLocalInstallDate().getTime());
        } else {
            CallAPI weather = new CallAPI();
            weather.execute("http://api.timezonedb.com/v2/get-time-zone?key=YOUR_API_KEY&format=xml&by=zone&zone=Asia/Seoul");
        }
    }

    /**
     * The source depends on checkExternalStorage. When that is false, the value is read from the
     * table. When it is true, the whole install file is read and trimmed. If the file is missing
     * or unreadable, the package's first-install time is used instead, and that call also saves
     * it.
     */
    private String loadIstDate() {
        if ( ! checkExternalStorage()) {
            String timeStr = getString(KEY_PREF_INSTAL_DATE, null) ;
            return (timeStr != null ? timeStr : null );
        } else {
            try {
                StringBuffer contents = new StringBuffer();
                File filename;
                filename = new File ( getInstallFileDir());

                BufferedReader input =  new BufferedReader(new FileReader(filename));

                String line = null;
                while (( line = input.readLine()) != null){
                    contents.append(line + "\n");
                }
                String result = contents.toString().trim();
                input.close();

                return result;
            } catch (FileNotFoundException ex) {
                return getInstallTimeDevice();
            }catch (Exception ex) {
                ex.printStackTrace();
                return getInstallTimeDevice();
            }
        }
    }

    /**
     * Stores and returns the package manager's first-install time. If the package cannot be found,
     * it stores the current time and returns null.
     */
    private String getInstallTimeDevice() {
        try {
            PackageManager packageManager = mContext.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
            saveIstDate(packageInfo.firstInstallTime);
            return String.valueOf(packageInfo.firstInstallTime);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            saveIstDate(new Date().getTime());
            return null;
        }
    }

    /**
     * Code 1 means the remote time could not be read, and nothing is saved. Code 0 stores
     * currentTimeMs as the install date.
     */
    private void checkExpiry(int errErrorMs, long currentTimeMs) {
        if ( errErrorMs == 1) {
            // the trusted time could not be obtained; try again later
        } else if ( errErrorMs == 0 ) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String date = sdf.format(new Date(currentTimeMs));
            saveIstDate(currentTimeMs);
        }
    }

    /**
     * Writes to the same place that loadIstDate reads from: the table when checkExternalStorage is
     * false, otherwise the install file, overwritten and not appended. Write errors are only
     * printed.
     */
    private void saveIstDate( long currentTimeMs ) {

        if (!checkExternalStorage()) {
            setString(KEY_PREF_INSTAL_DATE, String.valueOf(currentTimeMs));
        } else {
            String strTime = String.valueOf(currentTimeMs);
            try {
                boolean fExist = TSFileSystem.isFileExists(mContext, getInstallFileDir(), true);
                File filename;
                filename = new File ( getInstallFileDir());
                FileWriter fw;

                fw = new FileWriter(filename, false); //(filename, true) to append

                PrintWriter out = new PrintWriter(fw);

                out.println(strTime);
                out.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns false when no check time has been saved. Otherwise it returns true while less than
     * three minutes have passed. For example, a time saved 120,000 ms ago gives true, and one
     * saved 200,000 ms ago gives false.
     */
    public boolean getCheckEnableGivenTime () {
        long now_mss_from1970  =  TSDateUtil.absoluteNowMillSecFrom1970();

        String strTime  = getChecktime();
        if( strTime == null ) {
            return false;
        }
        SimpleDateFormat sdf0= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String org_date = sdf0.format(new Date(Long.parseLong(strTime)));
        String new_date = sdf0.format(new Date(now_mss_from1970));
        return ((now_mss_from1970 - Long.parseLong(strTime)  < MS_PER_ENABLE_KDB_IMSI));
    }

    public void saveChecktime() {
        setString(KEY_PREF_CHECK_TIME, String.valueOf(TSDateUtil.absoluteNowMillSecFrom1970()));
    }

    /**
     * Returns true when no time has been saved, or when more than two hours have passed. A time
     * saved 3,600,000 ms ago gives false, and one saved 7,300,000 ms ago gives true.
     */
    public boolean getIsAbleFullAdTime () {

        long now_mss_from1970  =  TSDateUtil.absoluteNowMillSecFrom1970();

        String strTime  = getFullAdChecktime();
        if( strTime == null ) {
            return true;
        }
        SimpleDateFormat sdf0= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String org_date = sdf0.format(new Date(Long.parseLong(strTime)));
        String new_date = sdf0.format(new Date(now_mss_from1970));

        return ((now_mss_from1970 - Long.parseLong(strTime)  > MS_PER_FULLAD_TIME));
    }

    public void saveFullAdChecktime() {
        setString(KEY_PREF_FULLAD_CHECK_TIME, String.valueOf(TSDateUtil.absoluteNowMillSecFrom1970()));
    }

    private String getFullAdChecktime() {
        return getString(KEY_PREF_FULLAD_CHECK_TIME, null);
    }

    public void setFullAdUsed(boolean isTrue) {
        setBoolean(KEY_PREF_IS_SET_FULLADUSED, isTrue);
    }

    public void setFullAdUsed() {
        setBoolean(KEY_PREF_IS_SET_FULLADUSED, true);
    }

    public boolean getFullAdUsed() {
        return getBoolean(KEY_PREF_IS_SET_FULLADUSED, false);
    }

    private String getChecktime() {
        return getString(KEY_PREF_CHECK_TIME, null);
    }

    public String convertStreamToString(InputStream is) throws IOException
    {
        //
        // Reads the whole stream as UTF-8 in 1024-char chunks and returns it
        // as a String. The stream is closed afterwards.
        //
        if (is != null) {
            Writer writer = new StringWriter();

            char[] buffer = new char[1024];
            try {
                Reader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    writer.write(buffer, 0, n);
                }
            } finally {
                is.close();
            }
            return writer.toString();
        } else {
            return "";
        }
    }

    /**
     * Returns false when there is no active network. Otherwise it reports whether that network is
     * connected.
     */
    public static boolean isDataConnectionAvailable(Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if( cm.getActiveNetworkInfo() == null)
        {
            return false;
        }
        return cm.getActiveNetworkInfo().isConnected();
    }

    // Fetches the current time from a time service and stores it as the install date.
    private class CallAPI extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            String urlString = params[0]; // URL to call

            try {
                URL url = new URL(urlString);
                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                return convertStreamToString(in);
            }catch (Exception e) {
                System.out.println(e.getMessage());
                return e.getMessage();

            }

        }

        @Override
        protected void onPostExecute(String response) {
            String timeStamp = "";
            String gmtOffset = "";
            if ( response == null || response.length() == 0 ||
                    response.indexOf("<timestamp>") == -1 || response.indexOf("</timestamp>") == -1) {
                System.out.println("Error $$$$$$$$$");
                checkExpiry(1, 0);
                return;
            }
            // The 11 skips the opening tag itself, because both "<timestamp>" and "<gmtOffset>"
            // are 11 characters long.
            timeStamp = response.substring(response.indexOf("<timestamp>") + 11, response.indexOf("</timestamp>"));
            gmtOffset = response.substring(response.indexOf("<gmtOffset>") + 11, response.indexOf("</gmtOffset>"));
            System.out.println(timeStamp);
            long checkTime = 0L;
            int errorMs = 0;
            try {
                long futureLong = Long.parseLong(timeStamp);
                long currentTimeMs = futureLong * 1000;
                long offsetLong = Long.parseLong(gmtOffset);
                // Both values are in seconds. They are turned into milliseconds and the offset is
                // subtracted. For example, timestamp 100000 with offset 3600 gives 100,000,000 −
                // 3,600,000 = 96,400,000 ms.
                checkTime = currentTimeMs - (offsetLong * 1000);
            } catch (NumberFormatException e) {
                errorMs = 1;
            }
            checkExpiry(errorMs, checkTime);
        }

    }

    /**
     * Returns true only when the storage state is MEDIA_MOUNTED. A read-only mount or any other
     * state counts as unavailable.
     */
    boolean checkExternalStorage() {
		String state = Environment.getExternalStorageState();
        TSFileSystem.isFileExists(mContext, getInstallFileDir());
        if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return false;
		}
		return false;
	}

	/**
	 * The path lies under the app's private files directory, not on external storage, even though
	 * checkExternalStorage decides whether this file is used.
	 */
	public String getInstallFileDir() {
        StringBuffer sb = new StringBuffer();
        String curDir = mContext.getFilesDir().getPath();
        sb.append(curDir);
        sb.append(File.separator);
        sb.append(".tsappimg/.kdb/.external_conf_glb");
        return sb.toString();

    }

    /**
     * Values of zero or less are ignored, so the stored version never goes back to 0 through this
     * setter.
     */
    public void setOnlineSkinVersionHasShown(long verInt) {
        if( verInt <= 0) {
            return;
        }
        setString("ONLINE_SKIN_VER_SHOWN", String.valueOf(verInt));
    }

    /**
     * Missing or unparsable values give 0.
     */
    public long getOnlineSkinVersionHasShown() {
        String verStr = getString("ONLINE_SKIN_VER_SHOWN", "0");
        if( verStr == null)
            return 0;
        try{
            return Long.parseLong(verStr);
        }   catch (Exception ex) {
            return 0;
        }
    }

	/**
	 * Writes every snapshot entry to the database. The constructor calls it once so that defaults
	 * added in memory are also stored.
	 */
	private void saveSnapShot() {
		if (this.isOpen() == false) {
			return;
		}
		
		if (mSnapShotTable == null) {
			return;
		}
		
		for (Map.Entry<String, String> entry : mSnapShotTable.entrySet()) {
			saveKeyValueOnDB(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * With no explicit default, it falls back to the default item registered for the key, or to 0.
	 */
	public int getInt(String key) {
		return getInt(key, getDefaultIntValueForKey(key));
	}

	public String getNumPadToolbarString() {
        if(numPadToobarStringCache == null) {
            numPadToobarStringCache = getString("numpadkeystring", "1234567890");
        }
        return  numPadToobarStringCache;
	}

	/**
	 * Always stores exactly ten characters. Null or empty input becomes "1234567890". Shorter text
	 * is trimmed and then padded with the digit index % 10, so "abc" becomes "abc3456789" and "
	 * " trims to "" and becomes "0123456789". Longer text is cut to its first ten characters.
	 */
	public void setNumPadToolbarString(String str) {

		if (str == null) {
			str = "1234567890";
		} else {
			if (str.length() < 1 ) {
				str = "1234567890";
			}
		}

        str = str.trim();

		int len;
		// When the string is already 10 or more characters, the loop body never runs, so len keeps
		// the full length for the truncation check below.
		for ( len = str.length(); len < 10; len++) {
			str += (len % 10);
		}

		if ( len > 10 ) {
			str = str.substring(0, 10);
		}

        setString("numpadkeystring", str);
        numPadToobarStringCache = str;
    }

	@Override
	public int getInt(String key, int defaultValue) {
		try {
			// A missing key gives parseInt(null), which throws, and non-numeric text throws as
			// well. Both cases end in defaultValue.
			return Integer.parseInt(getValue(key, null));
		} catch (Exception ex) {
			return defaultValue;
		}
	}

	@Override
	public void setInt(String key, int value) {
		setValue(key, String.valueOf(value));
	}

	/**
	 * The default comes from the registered default item. A missing item parses as false.
	 */
	public boolean getBoolean(String key) {
		return getBoolean(key, getDefaultBooleanValueForKey(key));
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		// A stored value is used as it is. Only the exact text "true" gives true, and any other
		// stored text gives false.
		String strValut = getValue(key, defaultValue ? "true" : "false");
		if (strValut == null) {
			return defaultValue;
		} else {
			return strValut.equals("true");
		}
	}
	
	@Override
	public void setBoolean(String key, boolean value) {
		setValue(key, (value == true) ? "true" : "false");
	}

	public String getString(String key) {
		return getValue(key, getDefaultValueForKey(key));
	}

	@Override
	public String getString(String key, String defaultValue) {
		return getValue(key, defaultValue);
	}
    /**
     * The result is cached in a static field after the first read, so later changes to the
     * OLD_VERSION row are seen only through setCurrentVersionToOldVersion.
     */
    public int getOldVersion() {
        if (s_OLD_VERSION_INT < 0) {
            String verstr = getString("OLD_VERSION", null) ;
            if (verstr == null)
                s_OLD_VERSION_INT = 0;
            else
                s_OLD_VERSION_INT = Integer.valueOf(verstr);
        }
        return s_OLD_VERSION_INT;
    }

    /**
     * Does nothing when the version controller is unavailable. Otherwise it stores the current
     * version and updates the cache.
     */
    public void setCurrentVersionToOldVersion() {
        int curVersion ;

        TSVersionController vc = TSVersionController.getInstance(mContext);
        if (vc == null)
            return;

        curVersion = vc.getCurVersionInt();

        setString("OLD_VERSION", String.valueOf(curVersion));
        s_OLD_VERSION_INT = curVersion;
    }

    @Override
	public void setString(String key, String value) {
		setValue(key, value);
	}
	
	/**
	 * Reads only the in-memory table and never the database. The two paid_item keys also store the
	 * value they read in fields and can return those field values instead of the table entry. Any
	 * exception leaves defaultValue as the result.
	 */
	private String getValue(String key, String defaultValue) {
		String retval = defaultValue;
		try {
			String value = mSnapShotTable.get(key);
            if( key.equals("paid_item_id") && value != "" && TSPurchaseManager.getPurchased()){
                ret_paid_item_id = value;
            }
            else if( key.equals("paid_item_id") && value == "" && TSPurchaseManager.getPurchased()){
                value = ret_paid_item_id;
            }

            if( key.equals("paid_item_date") && value != ""){
                ret_paid_item_date = value;
            }
            else if( key.equals("paid_item_date") && value == ""){
                value = ret_paid_item_date;
            }

			if (value != null) {
				retval = value;				
			}
		} catch (Exception ex) {
		}
		return retval;
	}

    String ret_paid_item_date;
    String ret_paid_item_id;

    /**
     * A null value is stored as "". Writing a value equal to the current one returns early without
     * touching the database. Otherwise the memory table is updated first and the row is then
     * written.
     */
    private void setValue(String key, String value) {
		if (value == null) {
			value = "";
		}
		String old = mSnapShotTable.get(key);
		
		if (old != null) {
			if (old.equals(value)) {
				return;
			}
		}		
		if (mSnapShotTable.containsKey(key)) {
			mSnapShotTable.remove(key);
		}
		mSnapShotTable.put(key, value);
		saveKeyValueOnDB(key, value);
	}
	
	/**
	 * Returns false without writing when the database is closed. In that case the memory table
	 * still holds the new value, but it will be lost on the next load.
	 */
	private boolean saveKeyValueOnDB(String key, String value) {
		if (this.isOpen() == false) {
			return false;
		}
		
		if (value == null) {
			value = "";
		}
		
		// quotes are doubled so that they stay inside the SQL string literals
		String safeKey = key.replace("'", "''");
		String safeValue = value.replace("'", "''");
		
		mSQLBuilder.clear();
		String where = "skey ='" + safeKey + "'";
		// An existing row for the key is updated. A new key gets an INSERT, which keeps one row
		// per key.
		if (getRowCount(mszTB_SETTING_TB, where) > 0) {			
			mSQLBuilder.append("UPDATE ");
			mSQLBuilder.append(mszTB_SETTING_TB);
			mSQLBuilder.append(" set ");
			mSQLBuilder.append("sval =");
			mSQLBuilder.append("'" + safeValue + "'");
			mSQLBuilder.append(" WHERE ");
			mSQLBuilder.append(where);
			mSQLBuilder.append(";");
		} else {
			mSQLBuilder.append("INSERT INTO ");
			mSQLBuilder.append(mszTB_SETTING_TB);
			mSQLBuilder.append(" (skey,sval) VALUES (");
			mSQLBuilder.append("'" + safeKey + "'");
			mSQLBuilder.append(",'" + safeValue + "'");
			mSQLBuilder.append(");");
		}
		return execSQL(mSQLBuilder.toString());
	}
	
	/**
	 * The do-while reads a row before it moves, so it expects the cursor to be on a row when it is
	 * returned. A row that fails to read is skipped.
	 */
	private void makeSnapShot() {
		Cursor c = selectRow(mszTB_SETTING_TB, new String[] { "skey",
				"sval" }, null, null);
		if (c == null) {
			return;
		}
		do {
			try {
				String key = c.getString(0);
				String value = c.getString(1);
				mSnapShotTable.put(key, value);
			} catch (Exception e) {

			}
		} while (c.moveToNext());
		c.close();
	}
	
	/**
	 * Walks the default items by index until getItemAt returns null. It only adds items of type
	 * bool, int or string whose key is not already in the table, so stored user values are never
	 * replaced.
	 */
	private void checkDefaultVaules() {

		TSGKeyboardSettingsDefault defValues = TSGKeyboardSettingsDefault.getInstance(mContext);
		int i = 0;
		
		while (true) {
			TSGKeyboardSettingsDefaultItem item =defValues.getItemAt(i);
			if (item == null) {
				break;
			}
			try {
				if ((item.mType.equals("bool")) || (item.mType.equals("int"))
						|| (item.mType.equals("string"))) {
					if (!mSnapShotTable.containsKey(item.mKey)) {
						mSnapShotTable.put(item.mKey, item.mDefVal);
					}

				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			i++;
		}

	}
	
	public boolean hadShownNoticeReady() {
		return (getBoolean(KEY_PREF_NOTICE_WAS_SHOWNREADY, false));
	}

	public void sethadShownNoticeReady() {
		setBoolean(KEY_PREF_NOTICE_WAS_SHOWNREADY, true);
	}

	public boolean hadShownHelp() {
		return (getBoolean(KEY_PREF_HELP_WAS_SHOWN, false));
	}

	public void setHelpIsShown() {
		setBoolean(KEY_PREF_HELP_WAS_SHOWN, true);
	}
	
	public void setLanguageSettingShown() {
		setBoolean(KEY_PREF_LANGUAGE_SETTING_WAS_SHOWN, true);		
	}

    public boolean hadLanguageSettingShown() {
        return(getBoolean(KEY_PREF_LANGUAGE_SETTING_WAS_SHOWN, false));
    }

    public String getCurSkinID() {
		return(getValue(KEY_PREF_CURRENTSKIN, TSSkinPackManager.getDefaultSkinID()));
	}
	
	public void setCurSkinID(String skinID) {
		setValue(KEY_PREF_CURRENTSKIN, skinID);
	}

    public String getMainLanguage() {
        return(getValue(KEY_PREF_MAIN_LANGUAGE, TSLanguageSet.getSystemLanguageCode()));
    }

    public String getMainLanguageExceptEnglish() {
        return(getValue(KEY_PREF_MAIN_LANGUAGE_EXCEPT_ENG, TSLanguageSet.getSystemLanguageCode()));
    }

    /**
     * Also updates the main non-English language, unless the value is null, shorter than two
     * characters, or "en".
     */
    public void setMainLanguage(String lang) {
        setValue(KEY_PREF_MAIN_LANGUAGE, lang);
        setMainLanguageExceptEnglish(lang);
    }

    public void setMainLanguageExceptEnglish(String lang) {
        if ((lang == null) || (lang.length() < 2) || lang.equals("en")) {
            return;
        }
        setValue(KEY_PREF_MAIN_LANGUAGE_EXCEPT_ENG, lang);
    }

    public int getLastToolbarID(int defID) {
        return (getInt(KEY_PREF_LAST_TOOLBAR, defID));
    }

    public void setLastToolbarID(int toolBarID) {
        setInt(KEY_PREF_LAST_TOOLBAR, toolBarID);
    }

	
	/**
	 * The current mode is always stored. The last mode is updated only for a mode other than none,
	 * so switching back to none keeps the last hand that was used.
	 */
	public void setOneHandeMode(String mode) {
		setValue(KEY_PREF_CUR_ONE_HAND_MODE, mode);
        if (!mode.equals(VALUE_PREF_ONE_HANDE_MODE_NONE)){
            setValue(KEY_PREF_LAST_ONE_HAND_MODE, mode);
        }

    }
	/**
	 * Reading also records a non-none current mode as the last mode, which can write to the
	 * database.
	 */
	public String getOneHandeMode() {
        String str = getValue(KEY_PREF_CUR_ONE_HAND_MODE, VALUE_PREF_ONE_HANDE_MODE_NONE);
        if (!str.equals(VALUE_PREF_ONE_HANDE_MODE_NONE)){
            setValue(KEY_PREF_LAST_ONE_HAND_MODE, str);
        }
        return (str);

	}

	public boolean isOneHandModeRun() {
		boolean run;
		String mode = getOneHandeMode();
		if (mode.equals(VALUE_PREF_ONE_HANDE_MODE_NONE)) {
			run = false;
		} else {
			run = true;
		}
		return run;
	}

    public String getLastOneHandMode() {
        String mode = getValue(KEY_PREF_LAST_ONE_HAND_MODE, VALUE_PREF_ONE_HANDE_MODE_NONE);
        return (mode);
    }
	
	public boolean isAIDicEnabled() {
		return(getBoolean(KEY_PREF_USE_AIDIC, true));
	}

    public boolean isAutoCapEnabled() {
        return(getBoolean(KEY_PREF_USE_AUTOCAP, false));
    }

    public boolean isAutoPuncEnabled() {
        return(getBoolean(KEY_PREF_USE_AUTOPUNC, false));
    }

    public boolean isAutoCompletionEnabled() {
        return(getBoolean(KEY_PREF_USE_AUTOCOMPLETE, true));
    }

    public int getKeyboardSize() {
        return(getInt(KEY_PREF_KBD_SIZE, 4));
    }

    public boolean isCustomSkinEnabled() {
        return(getBoolean(KEY_PREF_USE_CUSTOM_SKIN, false));
    }

    public int getCustomSkinTransparency() {
        return(getInt(KEY_PREF_TRANSPARENCY_OF_CUSTOM_SKIN, 0));
    }

	public boolean isFullscreenEnabled() {
		return (getBoolean(KEY_PREF_USE_FULLSCREEN, true));
	}
	
	public boolean isBubbleEnabled() {
		return(getBoolean(KEY_PREF_USE_KEY_BUBBLE, true));
	}

    public boolean isNeedLanguageChangeGuide() {
        return(getBoolean(KEY_PREF_NEED_LANGUAGE_CHANGE_GUIDE, true));
    }

    public void setNeedLanguageChangeGuide(boolean bUse) {

        setBoolean(KEY_PREF_NEED_LANGUAGE_CHANGE_GUIDE, bUse);

    }

    public boolean isEngKeyEnabled() {
		return (getBoolean(KEY_PREF_USE_ENG_KEY, false));
	}

    public boolean isEmojiKeyEnabled() {
        return (getBoolean(KEY_PREF_USE_EMOJI_KEY, false));
    }

	public boolean isTraceEnabled() {
		return (getBoolean(KEY_PREF_USE_TRACE, true));
	}
	
	public boolean isDicEnabled() {
		return(getBoolean(KEY_PREF_USE_DIC, true));
	}
	
	public int getTraceDuration() {
		return(getInt(KEY_PREF_TRACE_DURATION, 10));
	}
	
	public String getTraceID() {
		return (getString(KEY_PREF_TRACE_EFFECT, null));
	}

    public boolean isSoundEnabled() {
        return(getBoolean(KEY_PREF_USE_KEYSOUND, true));
    }

    public String getKeytoneID() {
        return (getString(KEY_PREF_KEY_TONE, "keytone_default"));
    }

    public int getSoundVolume() {
        return(getInt(KEY_PREF_KEYSOUND_VOL, 5));
    }
	
	public boolean isKey2SoundEnabled() {
		return (getBoolean(KEY_PREF_USE_KEY_TO_SOUND, false));
	}

	public boolean isVibratorEnabled() {
		return(getBoolean(KEY_PREF_USE_KEY_VIB, true));
	}

	public int getVibratorDuration() {
		return(getInt(KEY_PREF_KEY_VIB_DURATION, 5));
	}

    /**
     * The landscape flag chooses the second file name, and portrait chooses the first. Both files
     * sit under the app directory in a folder named after the package.
     */
    public static String getSaveImageFilePath(Context ctx, boolean isLand) {
        StringBuffer sb = new StringBuffer();
        String packageName = ctx.getPackageName();
        sb.append(TSFileSystem.getAppDir(ctx)).append(File.separator).append(packageName).append(File.separator).append( (isLand ? savedFileNames[1] : savedFileNames[0]));
        return sb.toString();
    }

    /**
     * Returns null when the file is missing or cannot be decoded. The stream is closed in all
     * cases.
     */
    public static Bitmap getSavedImage(Context ctx, boolean isLand) {
        Bitmap bitmap = null;
        String pathName = getSaveImageFilePath( ctx, isLand );
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(pathName);
            bitmap = BitmapFactory.decodeStream(fis);
        }
        catch (Exception e) {
            bitmap = null;
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception e) {
            }
        }
        return bitmap;
    }

    /**
     * A missing default gives parseBoolean(null), which is false.
     */
    private boolean getDefaultBooleanValueForKey(String key) {
        try {
            String def = getDefaultValueForKey(key);
            return Boolean.parseBoolean(def);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * A missing or non-numeric default makes parseInt throw, which gives 0.
     */
    private int getDefaultIntValueForKey(String key) {
        try {
            String def = getDefaultValueForKey(key);
            return Integer.parseInt(def);
        } catch (Exception ex) {
            return 0;
        }
    }

    private String getDefaultValueForKey(String key) {
        TSGKeyboardSettingsDefault defSetting = TSGKeyboardSettingsDefault.getInstance(mContext);
        try {
            TSGKeyboardSettingsDefaultItem item = defSetting.getDefaultForKey(key);
            if (item == null) {
                return null;
            }
            return item.mDefVal;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * When the table has no install date, the current time is stored and returned. Otherwise the
     * date is rebuilt from the package's first-install time, and that call saves it again.
     */
    public Date getLocalInstallDate()
    {
        if( getString(KEY_PREF_INSTAL_DATE, null) == null) {
            long now = TSDateUtil.absoluteNowMillSecFrom1970();
            setString(KEY_PREF_INSTAL_DATE, String.valueOf(now));
            return new Date(now);
        }
        return new Date(Long.parseLong(getInstallTimeDevice()));
    }

    /**
     * True only when the install time is more than 300,000 ms and less than 86,400,000 ms ago. If
     * no install time can be loaded, a new one is requested and the method returns false.
     */
    public boolean getTenMinFroemInstallDate() {
        long  now_mss_from1970  =  TSDateUtil.absoluteNowMillSecFrom1970();
        String strTime = loadIstDate();
        if(strTime == null ) {
            makeIstFile(true);
            return false;
        }
        SimpleDateFormat sdf0= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String org_date = sdf0.format(new Date(Long.parseLong(strTime)));
        String new_date = sdf0.format(new Date(now_mss_from1970));
        long diff = (now_mss_from1970 - Long.parseLong(strTime));
        return ((diff > MS_PER_10M)&&(diff< MS_PER_DAY ));
    }

    /**
     * Whole days since install, because integer division drops any part of a day. For example,
     * 129,600,000 ms (1.5 days) gives 1. If no time is stored, a new one is requested and the
     * method returns 0.
     */
    public int getDayCountFromInstallDate() {
        long now_mss_from1970 = TSDateUtil.absoluteNowMillSecFrom1970();
        String strTime = loadIstDate();
        if(strTime == null ) {
            makeIstFile(true);
            return 0;
        }

        SimpleDateFormat sdf0= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String org_date = sdf0.format(new Date(Long.parseLong(strTime)));
        String new_date = sdf0.format(new Date(now_mss_from1970));
        int days = (int)((now_mss_from1970 - Long.parseLong(strTime)) /  MS_PER_DAY );
        return days;

    }

    public boolean isOldVersionSettingApplyed() {
        return (getBoolean(KEY_OLD_VERION_SETTING_APPLYED, false));
    }

    public void setOldVersionSettingApplyed()
    {
        setBoolean(KEY_OLD_VERION_SETTING_APPLYED, true);
    }

    /**
     * Returns at once when the applied flag is set. Otherwise it maps the old default-preference
     * value of select_hangul_mode ("-3", "-4", "-5" or "-6") to a Korean keyboard ID and makes it
     * the default for "ko". Any other value leaves the keyboard database untouched.
     */
    private void copyOldVersionSettings() {
        if (isOldVersionSettingApplyed()) {
            return;
        }

        String kbdID = null;

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        String val = pref.getString("select_hangul_mode", null);
        if (val != null) {
            if (Integer.toString(HANGUL_QWERTY_MODE).equals(val)) {
                kbdID = "kbd_ko_qwerty";
            }
            else if (Integer.toString(HANGUL_VOWEL_MODE).equals(val)) {
                kbdID = "kbd_ko_danmoeum";
            }
            else if (Integer.toString(HANGUL_CHUNGIYIN_MODE).equals(val)) {
                kbdID = "kbd_ko_chunjiin";
            }
            else if (Integer.toString(HANGUL_NARAGUL_MODE).equals(val)) {
                kbdID = "kbd_ko_naragul";
            }
        }

        if (kbdID != null) {
            TSKeyboardDB kbdDB = TSKeyboardDB.getDatabase(mContext);
            if (kbdDB != null) {
                kbdDB.setDefaultKeyboard("ko", kbdID);
                kbdDB.close();
            }
        }
    }

}
