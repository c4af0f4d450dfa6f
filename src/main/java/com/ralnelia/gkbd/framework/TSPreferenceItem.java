/*
 * Builds settings-list rows from a JSON resource. loadItemFromResource hands each object of the
 * "pref" array to the constructor. The constructor copies the JSON fields, fills a missing type or
 * default and the option list from the settings-default store for the same key, then maps the type
 * string to a numeric type that picks and configures the row view. Dividers get a disabled label
 * row instead. Later the item reads its stored boolean through the shared preference it was given.
 */
package com.ralnelia.gkbd.framework;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralnelia.gkbd.framework.view.TSSettingListItemForInt;
import com.ralnelia.gkbd.framework.view.TSSettingListItemForSelect;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithCheckBox;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithImageButton;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.settings.defaultvalue.TSGKeyboardSettingsDefault;
import com.ralnelia.gkbd.settings.defaultvalue.TSGKeyboardSettingsDefaultItem;
import com.ralnelia.gkbd.settings.defaultvalue.TSGKeyboardSettingsDefaultItemOption;
import com.ralnelia.gkbd.util.IntLabelFormat;
import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TSPreferenceItem {

	public final static int TYPE_IMAGE_BUTTON = 0;
	public final static int TYPE_BOOLEAN = 1;
	public final static int TYPE_INT = 2;
	public final static int TYPE_DIVIDER = 3;
	public final static int TYPE_SELECT = 4;
	public final static int TYPE_UNKNOWN = -1;
	
	/**
	 * The position of each entry equals its TYPE_ constant, so "int" at index 2 maps to TYPE_INT;
	 * reordering entries changes which view every JSON type produces.
	 */
	protected final static String[] mTypeStringArray = new String[]{
		"imagebutton",
		"bool",
		"int",
		"divider",
		"select",
	};
	
	public String mKey;
	public String mDefaultVal;
	public String mTypeString;
	public int mType;
	public String mTitle;
	public String mSubTitle;
	public boolean mEnabled = true;
	public View mView;
	public String mDependKey;
	public ArrayList<TSGKeyboardSettingsDefaultItemOption> mOptions;
	
	protected TSPreferenceActivity.TSSharedPreference mPreference;

	/**
	 * Returns items in resource order. An item whose constructor throws is logged and left out.
	 * Any other read failure returns the list built so far, which is empty when the resource or
	 * its "pref" array cannot be read.
	 */
	public static ArrayList<TSPreferenceItem> loadItemFromResource(Context context, String resname, TSPreferenceActivity.TSSharedPreference spref, TSSettingListItemWithNone.Callback callback) {
		ArrayList<TSPreferenceItem> ret = new ArrayList<TSPreferenceItem>();

		try {
			JSONObject jsonRoot = JSONReader.readJsonFromResource(context, resname);
			JSONArray jsonItems = jsonRoot.getJSONArray("pref");
			int len = jsonItems.length();
			for(int i = 0; i < len; i ++) {
				JSONObject jsonItem = jsonItems.getJSONObject(i);
				try {
					TSPreferenceItem item = new TSPreferenceItem(context, jsonItem, spref, callback);
					ret.add(item);
				}
				catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	protected TSPreferenceItem(Context context, JSONObject jsonData, TSPreferenceActivity.TSSharedPreference spref, TSSettingListItemWithNone.Callback callback) throws Exception {
		mPreference = spref;
		
		ResourceLoader loader = ResourceLoader.getInstance(context);
		loadCommonValues(loader, jsonData);
		// Must follow loadCommonValues: it fills only what the JSON left empty, and it sets mType.
		loadDefaultVales(context);
		
		// Checked after the defaults lookup, so a row may omit "type" when the store supplies one
		// for its key.
		if(mTypeString == null) {
			throw new Exception("Can't find Type Value");
		}
		
		// A divider needs no key; the layout's first child must be the TextView for the title, and
		// the row is left disabled.
		if(mType == TSPreferenceItem.TYPE_DIVIDER) {
			LinearLayout lv = (LinearLayout)ResourceLoader.getLayout(context, "setting_list_cell_divider");
			
			TextView tv = (TextView)lv.getChildAt(0);		
			tv.setText(mTitle);
			
			mEnabled = false;
			
			mView = lv;
			
			return;
		}

		// A missing key was already turned into "", so this rejects a missing or empty key for
		// every non-divider row.
		if(mKey == null || mKey.length() <= 0) {
			throw new Exception("Can't find Key Value");
		}

		// Boolean and int rows fall back to "false" and "0" when neither the JSON nor the store
		// gave a default.
		if(mType == TSPreferenceItem.TYPE_BOOLEAN) {
			if(mDefaultVal == null) {
				mDefaultVal = "false";
			}
		
			mView = TSSettingListItemWithCheckBox.create(context, callback);
		}
		else if(mType == TSPreferenceItem.TYPE_INT) {
			if(mDefaultVal == null) {
				mDefaultVal = "0";
			}

			mView = TSSettingListItemForInt.create(context, callback);
		}
		else if(mType == TSPreferenceItem.TYPE_SELECT) {
			TSSettingListItemForSelect seletSetting = TSSettingListItemForSelect.create(context, callback);
			seletSetting.setDlgIcon(loader.getDrawable("ic_launcher", null));
			mView = seletSetting;
		}
		else if(mType == TSPreferenceItem.TYPE_IMAGE_BUTTON) {
			mView = TSSettingListItemWithImageButton.create(context, callback);
		}
		else {
			// An unrecognized type string gives TYPE_UNKNOWN and lands here, with a row showing
			// only title and subtitle.
			mView = TSSettingListItemWithNone.create(context, callback);
		}
	
		if(mView != null && mView instanceof TSSettingListItemWithNone) {
			TSSettingListItemWithNone view = (TSSettingListItemWithNone)mView;
	
			if(mType == TSPreferenceItem.TYPE_BOOLEAN) {
				TSSettingListItemWithCheckBox checkview = (TSSettingListItemWithCheckBox)view;
				// Only exactly "true" starts checked; "TRUE" or "1" start unchecked.
				checkview.setKey(mKey, mDefaultVal.equals("true") ? true : false);
			}
			else if(mType == TSPreferenceItem.TYPE_INT) {
				TSSettingListItemForInt v = (TSSettingListItemForInt)view;
	
				// Missing fields default to max 10, no unit, divider 1 and adder 0. A non-numeric
				// value makes parseInt throw, and loadItemFromResource then skips the item.
				String maxValStr = JSONReader.getJsonStringValue(jsonData, "maxval", "10");
				String unitStr = JSONReader.getJsonStringValue(jsonData, "unit", null);
				String unitDenominatorStr = JSONReader.getJsonStringValue(jsonData, "unitdivider", "1");
				String unitAdjustmentvalueStr = JSONReader.getJsonStringValue(jsonData, "unitadder", "0");
				IntLabelFormat labelFormat = new IntLabelFormat(unitStr, Integer.parseInt(mDefaultVal), Integer.parseInt(maxValStr), Integer.parseInt(unitDenominatorStr), Integer.parseInt(unitAdjustmentvalueStr));
				v.setKey(mKey, labelFormat);
			}
			else if(mType == TSPreferenceItem.TYPE_SELECT) {
				TSSettingListItemForSelect selectview = (TSSettingListItemForSelect)view;
				selectview.setKey(mKey, mDefaultVal, mOptions);
			}
			else {
				view.setKey(mKey);
			}
			
			view.setTitle(mTitle);
			view.setSubtitle(mSubTitle);
		}
	}

	/**
	 * JSON values win; the store only fills a type or default that is null or empty, and it
	 * supplies mOptions. Example: {"key":"k","type":"bool"} with store default "true" for k ends
	 * as bool with default "true". Every path ends in calcTypeValue.
	 */
	protected void loadDefaultVales(Context context) throws Exception {
		TSGKeyboardSettingsDefault pref = TSGKeyboardSettingsDefault.getInstance(context);
		if(pref == null) {
			calcTypeValue();
			return;
		}
		
		if(mKey == null || mKey.length() <= 0) {
			calcTypeValue();
			return;
		}
		
		TSGKeyboardSettingsDefaultItem defaultValueItem = pref.getDefaultForKey(mKey);
		if(defaultValueItem == null) {
			calcTypeValue();
			return;
		}
		
		mOptions = defaultValueItem.mOptions;
		
		if(mTypeString == null || mTypeString.length() <= 0) {
			mTypeString = defaultValueItem.mType;
		}	
		
		if(mDefaultVal == null || mDefaultVal.length() <= 0) {
			mDefaultVal = defaultValueItem.mDefVal;
		}	
		
		calcTypeValue();
		
		return;
	}
	
	/**
	 * The match is exact and case-sensitive, so "Bool" gives TYPE_UNKNOWN (-1); a null or empty
	 * string returns and leaves mType unchanged.
	 */
	protected void calcTypeValue() {
		if(mTypeString == null || mTypeString.length() <= 0) {
			return;
		}

		mType = -1;	
		int len = mTypeStringArray.length;
		for(int i = 0; i < len; i ++) {
			if(mTypeString.equals(mTypeStringArray[i])) {
				mType = i;
				break;
			}
		}
	}

	/**
	 * The title and subtitle JSON text goes through the loader, with the same text as the second
	 * argument.
	 */
	protected void loadCommonValues(ResourceLoader loader, JSONObject jsonData) throws Exception {
		mDependKey = JSONReader.getJsonStringValue(jsonData, "depend", null);

		mKey = JSONReader.getJsonStringValue(jsonData, "key", null);
		mDefaultVal = JSONReader.getJsonStringValue(jsonData, "default", null);
		
		mTitle = JSONReader.getJsonStringValue(jsonData, "title", null);
		mTitle = loader.getString(mTitle, mTitle);
		
		mSubTitle = JSONReader.getJsonStringValue(jsonData, "subtitle", null);
		mSubTitle = loader.getString(mSubTitle, mSubTitle);

		mTypeString = JSONReader.getJsonStringValue(jsonData, "type", null);
		
		if(mKey == null) {
			mKey = "";
		}
	}
	
	/**
	 * Returns false for non-boolean items or when the cast or lookup throws; otherwise returns the
	 * stored value under the view's key, defaulting to false.
	 */
	public boolean getBooleanValue() {
		try {
			if(mType == TSPreferenceItem.TYPE_BOOLEAN) {
				TSSettingListItemWithCheckBox v = (TSSettingListItemWithCheckBox)mView;
				return mPreference.getBoolean(v.mKey, false);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	public void setEnable(boolean e) {
		mEnabled = e;
		
		if(mView != null) {
			mView.setEnabled(e);
		}
	}

}
