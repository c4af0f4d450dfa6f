/*
 * Turns a JSON layout into a keyboard of rows and keys, lays it out inside a rectangle and works
 * out the label font sizes used to draw it. The constructor fixes the keyboard ID and display
 * name, then setData parses rows and keys and applies letter labels, key overrides and long-press
 * edits to the source rows. A second array holds the source rows that can show in the current
 * display state, and it is rebuilt whenever that state changes. prepareToDraw must run before hit
 * testing or text sizing. It assigns row and key rectangles and then computes the sizes that
 * getLabelTextSize and getLongLabelTextSize return.
 */
package com.ralnelia.gkbd.key;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.languagepack.TSLanguage;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;
import com.ralnelia.gkbd.util.TSTextUtil;
import com.ralnelia.gkbd.util.UnitUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import org.json.JSONArray;
import org.json.JSONObject;
import android.view.KeyEvent;

public class TSKeyboard
{
    /**
     * Separator for the parts of a keyboard ID: the part after the first separator is the language
     * code and the part after the second is the sub-keyboard code.
     */
    private static final String DIVIDER_KBD_ID = "_";
    private Context mContext;

    /**
     * Long-press symbols given to the dot key when the layout supplies none for it.
     */
    private static final String[] mDefaultDotLongPressStrings = { "♥", "♡", "▷", "▶", "♤", "♠", "♧", "♣", "☜", "☞", "♩", "♪", "♬", "→", "←", "↑", "↓", "↔", "™", "▣", "◈", "※", "☆", "★" };

    public String mLanguageCode;
    public String mSubKeyboardCode;
    public String mKeyboardID;
    public boolean mAllowShiftLock = true;
    public boolean mAllowAutoCap = true;

    /**
     * Keyboard IDs read from the layout's "forlandscape" and "forportrait" entries; a layout
     * without them keeps the previous values.
     */
    public String mKeyboardID_ForLandScape;
    public String mKeyboardID_ForPortrait;

    /**
     * Automata class name and parameter are stored as read from the layout and are not interpreted
     * here.
     */
    public String mAutomataClassName;
    public String mAutomataParam;
    private TSLanguage mLangInfo;
    /**
     * Every row parsed from the layout, whatever its display state; overrides, letter labels,
     * long-press edits and voice-key changes are applied here.
     */
    private TSKeyboardRow[] mRows_Srouce;
    /**
     * Rows visible in mDisplayState, holding the same row objects as the source array, so a change
     * made through one is seen through the other.
     */
    private TSKeyboardRow[] mRows_Display;
    private Rect mKeyboardRect;
    private String mKeyboardName;

    private String mKeyboardFullName;
    private String mKeyboardNameForSpaceKey;
    private float mLabelTextSize;
    private float mLongPressLabelText;
    private float mLongPressLabelTextFotDotKey;
    private float mNumberToggleKeyTextSize;
    private float mEngKeyTextSize;
    private float mPageKeyTextSize;
    private float mDotKeyTextSize;
    private float mEnterKeyTextSize;

    /**
     * Set by prepareToDraw together with the width and height it laid out; cleared when the
     * display rows are rebuilt so the next prepareToDraw lays out again.
     */
    private boolean mKeyboardPreared;
    private int mKeyboardWith_Prepared;
    private int mKeyboardHeight_Prepared;
    /**
     * Sample text measured to size ordinary key labels; the layout may replace it with
     * "stringforlabelsize".
     */
    private String mStringForLabelSize = "W";
    /**
     * Multiplier applied to the fitted label size, read from "labelsizeincratio"; 1.0 leaves the
     * fitted size as it is.
     */
    private float mLabelSizeIncRatio = 1.0f;
    private boolean mbNarrowSpaceKey = false;
    private int mDisplayState = TSKeyboardDisplayState.getDefaultDisplayState(false);

    public boolean hasNarrowSpaceKey()
    {
        return mbNarrowSpaceKey;
    }

    /**
     * Builds a keyboard with a new ID but the settings of src, and gives it its own copies of the
     * source rows so its keys can change without touching src. The keyboard rectangle is assigned
     * by reference rather than copied. The display rows are rebuilt for src's display state,
     * because the new keyboard starts with no display rows.
     */
    public static TSKeyboard duplicate(TSKeyboard src, String kbdID)
    {
        TSKeyboard clone = new TSKeyboard(src.mContext, kbdID);

        clone.mAutomataClassName = src.mAutomataClassName;
        clone.mAutomataParam = src.mAutomataParam;
        clone.mLabelTextSize = src.mLabelTextSize;
        clone.mNumberToggleKeyTextSize = src.mNumberToggleKeyTextSize;
        clone.mEngKeyTextSize = src.mEngKeyTextSize;
        clone.mPageKeyTextSize = src.mPageKeyTextSize;
        clone.mDotKeyTextSize = src.mDotKeyTextSize;
        clone.mEnterKeyTextSize = src.mEnterKeyTextSize;

        clone.mLongPressLabelText = src.mLongPressLabelText;
        clone.mLongPressLabelTextFotDotKey = src.mLongPressLabelTextFotDotKey;
        clone.mKeyboardRect = src.mKeyboardRect;
        clone.mLanguageCode = src.mLanguageCode;
        clone.mSubKeyboardCode = src.mSubKeyboardCode;
        clone.mStringForLabelSize = src.mStringForLabelSize;
        clone.mLabelSizeIncRatio = src.mLabelSizeIncRatio;

        clone.mKeyboardID_ForLandScape = src.mKeyboardID_ForLandScape;
        clone.mKeyboardID_ForPortrait = src.mKeyboardID_ForPortrait;

        clone.mAllowShiftLock = src.mAllowShiftLock;
        clone.mAllowAutoCap = src.mAllowAutoCap;
        clone.mbNarrowSpaceKey = src.mbNarrowSpaceKey;

        copy_rawData(src, clone);
        clone.setDisplayState(src.mDisplayState);

        return clone;
    }

    /**
     * Deep-copies the source rows through TSKeyboardRow.duplicate, reusing dst's array when its
     * length already matches. An empty or null source leaves dst unchanged.
     */
    private static void copy_rawData(TSKeyboard src, TSKeyboard dst)
    {
        if (src.mRows_Srouce == null || src.mRows_Srouce.length == 0)
        {
            return;
        }

        final int len = src.mRows_Srouce.length;
        if (dst.mRows_Srouce == null || dst.mRows_Srouce.length != len)
        {
            dst.mRows_Srouce = new TSKeyboardRow[len];
        }

        for (int i = 0; i < len; i++)
        {
            dst.mRows_Srouce[i] = TSKeyboardRow.duplicate(src.mRows_Srouce[i]);
        }
    }

    /**
     * Stores the context and ID and resolves the display name; no rows exist until setData runs.
     */
    protected TSKeyboard(final Context ctx, String id)
    {
        mContext = ctx;
        mKeyboardID = id;
        setKeyboardName(ctx, id);
    }

    /**
     * Full construction path: sets the ID and name first, because setData derives the language and
     * sub-keyboard codes from mKeyboardID.
     */
    public TSKeyboard(final Context ctx, JSONObject json, String kbdID) throws Exception
    {
        this(ctx, kbdID);
        setData(json);
    }

    /**
     * Leaves every field at its default; the caller must set the ID and call setData before any
     * row method is used.
     */
    protected TSKeyboard()
    {
    }

    public int getDisplayState()
    {
        return mDisplayState;
    }

    /**
     * Rebuilds the display rows only when the state differs from the current one or no display
     * rows exist yet.
     */
    public void setDisplayState(int displayState)
    {
        createRowsForDisplay(displayState);
    }

    private void createRowsForDisplay(int displayState)
    {
        // This skips the rebuild only when the state is unchanged and display rows already exist.
        // setData clears the display rows first, so a layout loaded again is always rebuilt.
        if (mDisplayState == displayState && mRows_Display != null)
        {
            return;
        }

        mDisplayState = displayState;

        // First pass records the indices of rows shown in this state, so the display array can be
        // sized to exactly that count. For example, with five source rows where rows 0 and 3 are
        // hidden, sel_ind becomes {1, 2, 4} and three display rows result.
        final int rowNum = mRows_Srouce.length;
        int[] sel_ind = new int[rowNum];
        int selected = 0;
        for (int i = 0; i < rowNum; i++)
        {
            if (mRows_Srouce[i].canDisplayAtState(displayState) == true)
            {
                sel_ind[selected++] = i;
            }
        }

        // The existing display array is reused when the visible row count is the same.
        if (mRows_Display == null || mRows_Display.length != selected)
        {
            mRows_Display = new TSKeyboardRow[selected];
        }

        for (int i = 0; i < selected; i++)
        {
            mRows_Display[i] = mRows_Srouce[sel_ind[i]];
        }

        // dot key: give it the default long-press symbols if it has none
        TSKey dot = getKeyByCode(TSKeyCode.KEYCODE_USER_DOT);
        // Only the dot key in the visible rows is checked, and only when it has no long-press keys
        // of its own.
        if (dot != null && dot.getLongPressCount(false) == 0)
        {
            dot.changeLongPressKey(mDefaultDotLongPressStrings, 0, mDefaultDotLongPressStrings.length);
        }
        mKeyboardPreared = false;
    }

    /**
     * Resolves the name shown for this keyboard from its ID.
     */
    private void setKeyboardName(Context ctx, String kbdID)
    {
        mKeyboardName = getKeyboardName(ctx, kbdID);
    }

    /**
     * Clears the cached full and space-key names so they are rebuilt from the new name on the next
     * request.
     */
    public void updateKeyboardName(Context ctx)
    {
        mKeyboardName = getKeyboardName(ctx, this.mKeyboardID);
        mKeyboardFullName = null;
        mKeyboardNameForSpaceKey = null;
    }

    public String getKeyboardName()
    {
        return mKeyboardName;
    }

    /**
     * Looks up the string resource "kbd_name_" plus the ID. Without one, it upper-cases the
     * sub-keyboard part of the ID, or the whole ID when there is no third part. Any exception
     * returns the ID unchanged.
     */
    public static String getKeyboardName(Context ctx, String kbdID)
    {
        try
        {
            String name = ResourceLoader.getInstance(ctx).getString("@string/kbd_name_" + kbdID, null);
            if (name == null)
            {
                name = TSTextUtil.toUppercase(getSubIDFromID(kbdID, kbdID));
            }
            return name;
        }
        catch (Exception err)
        {
            return kbdID;
        }
    }

    /**
     * Looks up a drawable named "preview_" plus the ID. For an unknown name getIdentifier returns
     * 0, getDrawable then throws, and the method returns null.
     */
    public static Drawable getKeyboardPreview(Context ctx, String kbdID)
    {
        Resources r = ctx.getResources();
        try
        {
            final int id = r.getIdentifier("preview_" + kbdID, "drawable", ctx.getPackageName());
            return r.getDrawable(id);
        }
        catch (Exception err)
        {
        }
        return null;
    }

    /**
     * Options not present in the JSON keep their defaults or previous values. The language and
     * sub-keyboard codes are never read from the JSON; they come from mKeyboardID.
     */
    public void setData(JSONObject json) throws Exception
    {
        mAllowShiftLock = JSONReader.getJsonBoolValue(json, "allowshiftlock", true);
        mAllowAutoCap = JSONReader.getJsonBoolValue(json, "allowautocap", true);
        mbNarrowSpaceKey = JSONReader.getJsonBoolValue(json, "narrowspace", false);

        mKeyboardID_ForLandScape = JSONReader.getJsonStringValue(json, "forlandscape",
                mKeyboardID_ForLandScape);
        mKeyboardID_ForPortrait = JSONReader.getJsonStringValue(json, "forportrait",
                mKeyboardID_ForPortrait);

        mAutomataClassName = JSONReader.getJsonStringValue(json, "automata", mAutomataClassName);
        mAutomataParam = JSONReader.getJsonStringValue(json, "automataparam", mAutomataParam);
        mLanguageCode = getLanguageIDFromID(mKeyboardID, mLanguageCode);
        mSubKeyboardCode = getSubIDFromID(mKeyboardID, mSubKeyboardCode);

        mStringForLabelSize = JSONReader.getJsonStringValue(json, "stringforlabelsize",
                mStringForLabelSize);
        // The ratio is read as text and parsed, so a value that is not a number throws
        // NumberFormatException out of setData.
        mLabelSizeIncRatio = Float.parseFloat(JSONReader.getJsonStringValue(json,
                "labelsizeincratio", "1.0"));

        int row_num = 0;
        JSONArray jRows = null;

        // A layout without a "row" array leaves the source rows as they were.
        try
        {
            jRows = json.getJSONArray("row");
        }
        catch (Exception err0)
        {
            jRows = null;
        }

        if (jRows != null)
        {
            row_num = jRows.length();
            mRows_Srouce = new TSKeyboardRow[row_num];
            for (int r = 0; r < row_num; r++)
            {
                JSONObject jRow = jRows.getJSONObject(r);
                String strCanDisplay = JSONReader.getJsonStringValue(jRow, "state", null);
                JSONArray jKeys = jRow.getJSONArray("key");
                int key_num = jKeys.length();
                TSKeyboardRow row = new TSKeyboardRow();
                row.setDisplayStateValue(strCanDisplay);

                // "hpadding" sets both side paddings, and when it is present "lpadding" and
                // "rpadding" are not read.
                String both_hpadding = JSONReader.getJsonStringValue(jRow, "hpadding", null);
                if (both_hpadding != null)
                {
                    row.mLPadding_Percent = UnitUtil.parseFloat(both_hpadding);
                    row.mRPadding_Percent = UnitUtil.parseFloat(both_hpadding);
                }
                else
                {
                    String left_padding = JSONReader.getJsonStringValue(jRow, "lpadding", null);
                    if (left_padding != null)
                    {
                        row.mLPadding_Percent = UnitUtil.parseFloat(left_padding);
                    }

                    String right_padding = JSONReader.getJsonStringValue(jRow, "rpadding", null);
                    if (right_padding != null)
                    {
                        row.mRPadding_Percent = UnitUtil.parseFloat(right_padding);
                    }
                }

                // "height" sets both orientations first, so "height-land" (true) or "height-port"
                // (false), read afterwards, can override one of them.
                String strHeight_Percent = JSONReader.getJsonStringValue(jRow, "height", null);

                if (strHeight_Percent != null)
                {
                    float height = UnitUtil.parseFloat(strHeight_Percent);
                    row.setHeightPercent(height, true);
                    row.setHeightPercent(height, false);
                }

                strHeight_Percent = JSONReader.getJsonStringValue(jRow, "height-land", null);
                if (strHeight_Percent != null)
                {
                    float height_for_landscape = UnitUtil.parseFloat(strHeight_Percent);
                    row.setHeightPercent(height_for_landscape, true);
                }

                strHeight_Percent = JSONReader.getJsonStringValue(jRow, "height-port", null);
                if (strHeight_Percent != null)
                {
                    float height_for_portrait = UnitUtil.parseFloat(strHeight_Percent);
                    row.setHeightPercent(height_for_portrait, false);
                }

                for (int k = 0; k < key_num; k++)
                {
                    JSONObject jKey = jKeys.getJSONObject(k);
                    TSKey key = new TSKey(jKey);
                    row.addKey(key);
                }

                mRows_Srouce[r] = row;
            }
        }

        // Entry i of "abcd_chars" labels every source key with code i + 29, so index 0 goes to 29,
        // Android's KEYCODE_A. The shift label is taken from the same index of "abcd_chars_shift",
        // or is the upper-cased letter when that array is missing or shorter.
        String[] keyChars = JSONReader.getStringArray(json, "abcd_chars");
        String[] keyCharsForShift = JSONReader.getStringArray(json, "abcd_chars_shift");
        // Scratch buffer shared by every source-row lookup in setData; each lookup writes its
        // matches from index 0 and returns how many it found.
        final TSKey[] temp_keys = new TSKey[100];
        if (keyChars != null)
        {
            final int abcd_num = keyChars.length;

            for (int i = 0; i < abcd_num; i++)
            {
                String ch = keyChars[i];
                if (ch != null)
                {
                    String shiftChar = null;
                    try
                    {
                        shiftChar = keyCharsForShift[i];
                    }
                    catch (Exception err)
                    {
                        shiftChar = TSTextUtil.toUppercase(ch);
                    }

                    if (ch != null)
                    {
                        // letter key codes start at 29
                        final int found_num = getKeyByCodeFromSource(i + 29, temp_keys);
                        for (int f = 0; f < found_num; f++)
                        {
                            TSKey key = temp_keys[f];
                            key.mKeyLabel = ch;
                            key.mKeyLabelShift = shiftChar;
                        }
                    }
                }
            }
        }

        // Each override entry holds a "from" key, used as a pattern matched with TSKey.equals
        // against every source key, and a "to" key applied to each match through TSKey.copyFrom.
        // The two TSKey objects are reused across entries through setData, and a malformed entry
        // is logged and skipped.
        final JSONArray jOverrides = JSONReader.getJsonArray(json, "override");
        if (jOverrides != null)
        {
            final int n = jOverrides.length();
            TSKey key_from = null;
            TSKey key_to = null;
            for (int i = 0; i < n; i++)
            {
                try
                {
                    JSONObject jOverride = jOverrides.getJSONObject(i);
                    JSONObject jFrom = jOverride.getJSONObject("from");
                    JSONObject jTo = jOverride.getJSONObject("to");

                    if (key_from == null)
                    {
                        key_from = new TSKey(jFrom);
                    }
                    else
                    {
                        key_from.setData(jFrom);
                    }

                    if (key_to == null)
                    {
                        key_to = new TSKey(jTo);
                    }
                    else
                    {
                        key_to.setData(jTo);
                    }

                    final int found_num = getKeyByKeyFromSource(key_from, temp_keys);
                    for (int f = 0; f < found_num; f++)
                    {
                        TSKey.copyFrom(key_to, temp_keys[f]);
                    }
                }
                catch (Exception err)
                {
                    err.printStackTrace();
                }
            }
        }

        // Each "change_long" entry is a comma-separated string whose first token names a key code
        // and whose remaining tokens replace the long-press keys of every source key with that
        // code. For example, "name,x,y" yields params of length 3, passed from index 1 with a
        // count of 2. Entries with fewer than two tokens or an unknown code (not above 0) are
        // ignored, and errors are silently skipped.
        final JSONArray jChangeLong = JSONReader.getJsonArray(json, "change_long");
        final int cl_num = jChangeLong == null ? 0 : jChangeLong.length();
        for (int i = 0; i < cl_num; i++)
        {
            try
            {
                final String strChangeLong = jChangeLong.getString(i);
                final String[] params = strChangeLong.split(",");
                if (params.length >= 2)
                {
                    final int keyCode = TSKeyCode.getKeyCodeByString(params[0]);
                    if (keyCode > 0)
                    {
                        final int found_num = getKeyByCodeFromSource(keyCode, temp_keys);
                        for (int f = 0; f < found_num; f++)
                        {
                            TSKey key = temp_keys[f];
                            key.changeLongPressKey(params, 1, params.length - 1);
                        }
                    }
                }
            }
            catch (Exception err)
            {
            }
        }

        // Same format as "change_long", but the tokens are added to the existing long-press keys,
        // and errors are logged.
        final JSONArray jAddLong = JSONReader.getJsonArray(json, "add_long");
        final int al_num = jAddLong == null ? 0 : jAddLong.length();
        for (int i = 0; i < al_num; i++)
        {
            try
            {
                final String strChangeLong = jAddLong.getString(i);
                final String[] params = strChangeLong.split(",");
                if (params.length >= 2)
                {
                    final int keyCode = TSKeyCode.getKeyCodeByString(params[0]);
                    if (keyCode > 0)
                    {
                        final int found_num = getKeyByCodeFromSource(keyCode, temp_keys);
                        for (int f = 0; f < found_num; f++)
                        {
                            TSKey key = temp_keys[f];
                            key.addLongPressKey(params, 1, params.length - 1);
                        }
                    }
                }
            }
            catch (Exception err)
            {
                err.printStackTrace();
            }
        }

        // Resolves the language info before rebuilding, and clears the display rows so the rebuild
        // happens even when the display state has not changed.
        mLangInfo = getLanguageInfo();
        mRows_Display = null;
        createRowsForDisplay(mDisplayState);
    }

    /**
     * Scans only the visible rows and returns the first key equal to keyToFind, or null. A failure
     * on one key skips that key rather than ending the search.
     */
    public TSKey getKeyByKey(TSKey keyToFind)
    {
        try
        {
            final int row_num = getRowNum();
            for (int r = 0; r < row_num; r++)
            {
                TSKeyboardRow row = mRows_Display[r];
                final int col_num = row.getKeyCount();
                for (int c = 0; c < col_num; c++)
                {
                    try
                    {
                        TSKey key = row.getKeyAt(c);

                        if (key.equals(keyToFind) == true)
                        {
                            return key; // found
                        }
                    }
                    catch (Exception err)
                    {
                    }
                }
            }
        }
        catch (Exception err)
        {
        }
        return null;
    }

    /**
     * Unlike getKeyByKey, this scans the source rows, including rows hidden in the current state,
     * and collects every match into outKeys. It returns the number found.
     */
    private int getKeyByKeyFromSource(TSKey keyToFind, TSKey[] outKeys)
    {
        int found_num = 0;
        try
        {
            final int row_num = mRows_Srouce.length;
            for (int r = 0; r < row_num; r++)
            {
                TSKeyboardRow row = mRows_Srouce[r];
                final int col_num = row.getKeyCount();
                for (int c = 0; c < col_num; c++)
                {
                    TSKey key = row.getKeyAt(c);

                    if (key.equals(keyToFind) == true)
                    {
                        outKeys[found_num++] = key; // found
                    }
                }
            }
        }
        catch (Exception err)
        {
            err.printStackTrace();
        }

        return found_num;
    }

    /**
     * Collects every source key whose code equals keyCodeToFind into outKeys and returns the
     * count, so setData edits reach keys in rows of all display states.
     */
    private int getKeyByCodeFromSource(int keyCodeToFind, TSKey[] outKeys)
    {
        int found_num = 0;
        try
        {
            final int row_num = mRows_Srouce.length;
            for (int r = 0; r < row_num; r++)
            {
                TSKeyboardRow row = mRows_Srouce[r];
                final int col_num = row.getKeyCount();
                for (int c = 0; c < col_num; c++)
                {
                    TSKey key = row.getKeyAt(c);

                    if (key.mKeyCode == keyCodeToFind)
                    {
                        outKeys[found_num++] = key;
                    }
                }
            }
        }
        catch (Exception err)
        {
        }

        return found_num;
    }

    /**
     * Returns the first visible key with this code, or null when there are no display rows or no
     * such key.
     */
    public TSKey getKeyByCode(int keyCode)
    {
        try
        {
            final int row_num = getRowNum();
            for (int r = 0; r < row_num; r++)
            {
                TSKeyboardRow row = mRows_Display[r];
                final int col_num = row.getKeyCount();
                for (int c = 0; c < col_num; c++)
                {
                    TSKey key = row.getKeyAt(c);

                    if (key.mKeyCode == keyCode)
                    {
                        return key; // found
                    }
                }
            }
        }
        catch (Exception err)
        {
        }
        return null;
    }

    // return null for out-of-boundary
    public TSKey getKeyAtIndex(int row, int col)
    {
        // Makes sure display rows exist for the current state before indexing into them.
        createRowsForDisplay(mDisplayState);

        try
        {
            return mRows_Display[row].getKeyAt(col);
        }
        catch (Exception err)
        {
            return null;
        }
    }

    /**
     * Applies the setting to the source rows, so rows hidden in the current state change too;
     * display rows share the same row objects.
     */
    public void enableVoiceInputKey(boolean bEnable)
    {
        if (mRows_Srouce == null)
            return;

        final int source_row_num = mRows_Srouce.length;
        for (int sr = 0; sr < source_row_num; sr++)
        {
            TSKeyboardRow row = mRows_Srouce[sr];
            if (row != null)
            {
                row.enableVoiceInputKey(bEnable);
            }
        }
    }

    /**
     * Finds the first visible row whose vertical range contains y, then the first key in that row
     * whose horizontal range contains x. It returns null before prepareToDraw has set the keyboard
     * rectangle, and for points outside it or in gaps between keys.
     */
    public TSKey getKeyAtPosition(int x, int y)
    {
        if (mKeyboardRect == null || mRows_Display == null)
        {
            return null;
        }

        if (TSRectUtil.inRect(mKeyboardRect, x, y) == true)
        {
            try
            {
                int rowNum = -1;
                final int row_num = mRows_Display.length;

                for (int r = 0; r < row_num; r++)
                {
                    if (TSRectUtil.inVertialRange(mRows_Display[r].getRect(), y) == true)
                    {
                        rowNum = r;
                        break;
                    }

                }

                if (rowNum < 0)
                    return null;

                TSKeyboardRow row = mRows_Display[rowNum];
                final int col_num = row.getKeyCount();
                for (int c = 0; c < col_num; c++)
                {
                    TSKey key = row.getKeyAt(c);
                    if (TSRectUtil.inHorizontalRange(key.getRect(), x) == true)
                    {
                        return key;
                    }
                }

            }
            catch (Exception err)
            {
                err.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns 0 for an index outside the visible rows.
     */
    public int getColNumOfRow(int rowIndex)
    {
        try
        {
            createRowsForDisplay(mDisplayState);
            return mRows_Display[rowIndex].getKeyCount(); // possible run-time error
        }
        catch (Exception err)
        {
            return 0;
        }
    }

    /**
     * Returns 0 while no display rows exist.
     */
    public int getRowNum()
    {
        try
        {
            return mRows_Display.length;
        }
        catch (Exception err)
        {
            return 0;
        }
    }

    public void prepareToDraw(final Rect keyboardRect, final boolean is_landscape,
            final boolean is_tablet)
    {
        createRowsForDisplay(mDisplayState);

        // Only width and height are compared, so a call with the same size after a completed
        // layout returns without reading the skin or recomputing anything.
        if (mKeyboardPreared == true && mKeyboardWith_Prepared == keyboardRect.width()
                && mKeyboardHeight_Prepared == keyboardRect.height())
        {
            return; // Already ready

        }

        TSSkin skinPack = TSGlobalIME.getIme().getCurrentSkin();

        mKeyboardPreared = true;

        mKeyboardWith_Prepared = keyboardRect.width();
        mKeyboardHeight_Prepared = keyboardRect.height();

        mKeyboardRect = TSRectUtil.copyRect(keyboardRect, mKeyboardRect);

        final int avail_height = mKeyboardRect.height();

        final int row_num = getRowNum();
        int[] row_heights = new int[row_num];
        float[] row_weights = new float[row_num];

        for (int r = 0; r < row_num; r++)
        {
            TSKeyboardRow row = mRows_Display[r];
            row_heights[r] = 0;
            row_weights[r] = row.getHeightPercent(is_landscape);
        }

        // Fills row_heights from the available height and each row's height percent for the
        // current orientation.
        TSRectUtil.devide_area(avail_height, row_weights, row_heights);

        int row_top = keyboardRect.top;

        RectPool rp = RectPool.getInstance();
        TSRect tsReuseRect;
        // A pooled rectangle is borrowed, seeded from keyboardRect and returned to the pool at the
        // end. Its top and bottom are overwritten for each row while the rest stays as it was
        // seeded.
        Rect reuseRect = (tsReuseRect = rp.obtainRect(keyboardRect)).rect;

        Paint paint = TSGraphicsUtil.obtainPaint(null);

        for (int r = 0; r < row_num; r++)
        {
            TSKeyboardRow row = mRows_Display[r];

            // Rows are stacked from the keyboard's top. For example, with a top of 100 and heights
            // 50 and 60, row 0 spans 100 to 150 and row 1 spans 150 to 210.
            reuseRect.top = row_top;
            reuseRect.bottom = reuseRect.top + row_heights[r];
            row.setRect(r, reuseRect, 0);

            final int col_num = row.getKeyCount();
            for (int c = 0; c < col_num; c++)
            {
                TSKey key = row.getKeyAt(c);
                // Each key takes its content padding from its skin before fitting its own font, so
                // the fitted size reflects the padded area.
                key.setContentPadding(skinPack.getKeySkin(key).mContentPadding, is_landscape,
                        is_tablet);
                key.fitFont(paint, is_landscape);
            }

            row_top += row_heights[r];
        }

        // Runs after every key has its rectangle, because the text sizes are measured from key
        // content rectangles.
        computeTextSizes();

        rp.recycleRect(tsReuseRect);
        TSGraphicsUtil.recylePaint(paint);
    }

    private void computeTextSizes()
    {
        createRowsForDisplay(mDisplayState);

        Paint paint = TSGraphicsUtil.obtainPaint(null);

        // The first visible key's content area is the reference for the shared label sizes. In
        // landscape the sample text must fit 60% of its width and 80% of its height, and
        // long-press labels 50% of its height. In portrait the width share rises to 80% and the
        // long-press height share drops to 40%. For example, a portrait content area of 100 by 120
        // fits "W" into 80 by 96 and then multiplies by mLabelSizeIncRatio.
        Rect keyLabelArea = getKeyAtIndex(0, 0).getContentRect();

        final boolean bLandscape = DeviceInfo.getInstance(mContext).isLandScape();
        float KEY_FONT_INC_RATIO_X = 0f;
        float KEY_FONT_INC_RATIO_Y = 0f;

        float KEY_FONT_INC_RATIO_Y_LONG = 0f;

        KEY_FONT_INC_RATIO_X = 0.6f;
        KEY_FONT_INC_RATIO_Y = 0.8f;

        KEY_FONT_INC_RATIO_Y_LONG = 0.5f;

        if (!bLandscape)
        {
            KEY_FONT_INC_RATIO_X = 0.8f;
            KEY_FONT_INC_RATIO_Y_LONG = 0.4f;
        }

        mLabelTextSize = TSGraphicsUtil.calcFitFontSizeForRect(
                paint,
                mStringForLabelSize,
                (int) (keyLabelArea.width() * KEY_FONT_INC_RATIO_X),
                (int) (keyLabelArea.height() * KEY_FONT_INC_RATIO_Y))
                * mLabelSizeIncRatio;

        mLongPressLabelText = TSGraphicsUtil.calcFitFontSizeForRect(
                paint,
                "한자",
                (int) (keyLabelArea.width() * KEY_FONT_INC_RATIO_X),
                (int) (keyLabelArea.height() * KEY_FONT_INC_RATIO_Y_LONG));

        // Special-key sizes are reset to 0 so a key missing from this layout falls back to
        // mLabelTextSize in getLabelTextSize.
        mLongPressLabelTextFotDotKey = 0;
        mNumberToggleKeyTextSize = 0;
        mEngKeyTextSize = 0;
        mPageKeyTextSize = 0;
        mDotKeyTextSize = 0;
        mEnterKeyTextSize = 0;

        // number-to-keyboard toggle key
        TSKey abcToggleKey = getKeyByCode(TSKeyCode.KEYCODE_USER_NUMBER_TOGGLE);
        if (abcToggleKey != null)
        {
            Rect numToggleKeyAbcLetterArea = abcToggleKey.getContentRect();
            mNumberToggleKeyTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint,
                    abcToggleKey.mKeyLabel, numToggleKeyAbcLetterArea.width() * 0.97f,
                    (int) (numToggleKeyAbcLetterArea.height() * 0.85f));

        }

        // language toggle keys
        TSKey engToggleKey = getKeyByCode(TSKeyCode.KEYCODE_USER_ENG_KEY);
        if (engToggleKey != null)
        {
            Rect engToggleKeyArea = engToggleKey.getContentRect();
            mEngKeyTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint,
                    engToggleKey.mKeyLabel, engToggleKeyArea.width() * 0.80f,
                    (int) (engToggleKeyArea.height() * 0.80f));
        }

        // The emoticon key writes the same field as the language key, so when both are present the
        // emoticon key's size is the one kept.
        engToggleKey = getKeyByCode(TSKeyCode.KEYCODE_EMOTICON_KEY);
        if (engToggleKey != null)
        {
            Rect engToggleKeyArea = engToggleKey.getContentRect();
            mEngKeyTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint,
                    engToggleKey.mKeyLabel, engToggleKeyArea.width() * 0.80f,
                    (int) (engToggleKeyArea.height() * 0.80f));
        }

        // page toggle key
        TSKey pagekey = getKeyByCode(TSKeyCode.KEYCODE_USER_PAGE);
        if (pagekey != null)
        {
            Rect pagekeyArea = pagekey.getContentRect();

            // "8/10" is the sample text fitted to 80% of the page key's width and 60% of its
            // height.
            mPageKeyTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint,
                    "8/10",
                    pagekeyArea.width() * 0.80f,
                    pagekeyArea.height() * 0.60f);
        }

        // dot key
        TSKey dotKey = getKeyByCode(TSKeyCode.KEYCODE_USER_DOT);
        if (dotKey != null)
        {
            Rect dotKeyTextArea = dotKey.getContentRect();

            mDotKeyTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint, ".",
                    (int) (dotKeyTextArea.width() * KEY_FONT_INC_RATIO_X),
                    (int) (dotKeyTextArea.height() * KEY_FONT_INC_RATIO_Y));

            mLongPressLabelTextFotDotKey = TSGraphicsUtil.calcFitFontSizeForRect(paint, "A",
                    (int) (dotKeyTextArea.width() * KEY_FONT_INC_RATIO_X),
                    (int) (dotKeyTextArea.height() * KEY_FONT_INC_RATIO_Y_LONG));
        }

        // enter key
        TSKey enterKey = getKeyByCode(KeyEvent.KEYCODE_ENTER);
        if (enterKey != null)
        {
            Rect ri = enterKey.getContentRect();

            // The enter key is sized so the sample text "SEARCH " fits, using the same ratios as
            // ordinary labels.
            mEnterKeyTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint,
                    "SEARCH ",
                    (int) (ri.width() * KEY_FONT_INC_RATIO_X),
                    (int) (ri.height() * KEY_FONT_INC_RATIO_Y));
        }

        TSGraphicsUtil.recylePaint(paint);
    }

    /**
     * Keys with one of the special codes use the size computed for that code, and every other key
     * uses the size from its own fitFont. A result of 0 falls back to the shared label size.
     */
    public float getLabelTextSize(TSKey k)
    {
        float fs;

        if (k.mKeyCode == TSKeyCode.KEYCODE_USER_NUMBER_TOGGLE)
        {
            fs = mNumberToggleKeyTextSize;
        }
        else if (k.mKeyCode == TSKeyCode.KEYCODE_USER_ENG_KEY)
        {
            fs = mEngKeyTextSize;
        }
        else if (k.mKeyCode == TSKeyCode.KEYCODE_EMOTICON_KEY)
        {
            fs = mEngKeyTextSize;
        }
        else if (k.mKeyCode == TSKeyCode.KEYCODE_USER_PAGE)
        {
            fs = mPageKeyTextSize;
        }
        else if (k.mKeyCode == TSKeyCode.KEYCODE_USER_DOT)
        {
            fs = mDotKeyTextSize;
        }
        else if (k.mKeyCode == KeyEvent.KEYCODE_ENTER)
        {
            fs = mEnterKeyTextSize;
        }
        else
        {
            fs = k.getFitFontSize();
        }

        if (fs == 0)
        {
            fs = mLabelTextSize;
        }
        return fs;
    }

    /**
     * The dot key has its own long-press size, fitted from "A"; every other key shares one size
     * fitted from the same reference area as ordinary labels.
     */
    public float getLongLabelTextSize(TSKey key)
    {
        if (key.mKeyCode == TSKeyCode.KEYCODE_USER_DOT)
        {
            return mLongPressLabelTextFotDotKey;
        }
        else
        {
            return mLongPressLabelText;
        }
    }

    /**
     * Built once from the language's list name, or from the keyboard name when no language is
     * known, and kept until updateKeyboardName clears it.
     */
    public String getFulllDisplayName()
    {
        if (mKeyboardFullName == null)
        {
            TSLanguage lang = getLanguageInfo();
            if (lang != null)
            {
                mKeyboardFullName = lang.getNameForList();
            }
            else
            {
                mKeyboardFullName = getKeyboardName();
            }
        }
        return mKeyboardFullName;
    }

    /**
     * When the full name is not forced and a language is known, the native abbreviation is
     * returned without caching. Otherwise the first computed name is cached, so later calls with a
     * different can_show_native_of_sublang return that same value until updateKeyboardName clears
     * it.
     */
    public String getDisplayNameForSpaceKey(final boolean can_show_native_of_sublang,
            boolean force_to_show_full_name)
    {
        TSLanguage lang = getLanguageInfo();
        if (force_to_show_full_name == false && lang != null)
        {
            return lang.getNativeAbbreviation();
        }

        if (mKeyboardNameForSpaceKey == null)
        {
            if (lang != null)
            {
                if (can_show_native_of_sublang == true)
                {
                    mKeyboardNameForSpaceKey = lang.getNativeAbbreviation();
                }
                else
                {
                    mKeyboardNameForSpaceKey = lang.mFullName;
                }
            }
            else
            {
                mKeyboardNameForSpaceKey = getKeyboardName();
            }
        }

        return mKeyboardNameForSpaceKey;
    }

    /**
     * Caches only a found language. A null result is looked up again on the next call, and any
     * exception from the language set yields null.
     */
    protected TSLanguage getLanguageInfo()
    {
        if (mLangInfo == null)
        {
            try
            {
                TSLanguageSet langSet = TSLanguageSet.getInstance();
                if (langSet.isValidLangCode(mLanguageCode))
                {
                    mLangInfo = langSet.getLanguageInfoByCode(mLanguageCode);
                }
                else
                {
                    mLangInfo = null;
                }
            }
            catch (Exception err)
            {
                mLangInfo = null;
            }
        }
        return mLangInfo;
    }

    /**
     * False for a keyboard whose ID has no language part, or whose code the language set does not
     * accept.
     */
    public boolean isForNormalLanguage()
    {
        if (mLanguageCode == null)
            return false;
        return TSLanguageSet.getInstance().isValidLangCode(mLanguageCode);
    }

    /**
     * For an ID such as "a_b_c" this returns "c". An ID with fewer than three parts, or a null ID,
     * returns defaultValue.
     */
    protected static String getSubIDFromID(String kbdID, String defaultValue)
    {
        try
        {
            return kbdID.split(DIVIDER_KBD_ID)[2];
        }
        catch (Exception err)
        {
            return defaultValue;
        }
    }

    /**
     * For an ID such as "a_b_c" this returns "b". An ID without a second part, or a null ID,
     * returns defaultValue.
     */
    public static String getLanguageIDFromID(String kbdID, String defaultValue)
    {
        try
        {
            return kbdID.split(DIVIDER_KBD_ID)[1];
        }
        catch (Exception err)
        {
            return defaultValue;
        }
    }

}
