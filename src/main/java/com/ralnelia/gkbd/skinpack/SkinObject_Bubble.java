/*
 * Builds a skin's key-press bubble styles from a JSON object: a size and offset, plus one
 * SkinObject_BubbleKey per key type and per key code, found in the JSON under the type and code
 * names. The constructor loads entries in two passes, so an entry naming a "parent" can copy that
 * parent's resources and override them. getBubbleForKey then looks up a key's style by its code,
 * then its type, then type 0.
 */
package com.ralnelia.gkbd.skinpack;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.key.TSKeyCode;
import com.ralnelia.gkbd.key.TSKeyType;
import com.ralnelia.gkbd.util.JSONReader;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.UnitUtil;

import org.json.JSONObject;

public class SkinObject_Bubble {
    public float			mWidthMin;
    public float			mHeight;
    public float			mOffset;
    private SkinObject_BubbleKey[] mBubbleSetForType;
    private SkinObject_BubbleKey[] mBubbleSetForCode;

    public SkinObject_Bubble(ResourceLoader loader, JSONObject jobj) throws Exception {
        final String sKeyDefWidth = "82dp";
        final String sKeyDefHeight = "80dp";
        final String sKeyDefOffset = "80dp";
        String tmp = null;

        // Sizes are dp strings converted with UnitUtil.pixcelFromDP. An absent key means 82dp
        // wide, 80dp high and an 80dp offset.
        tmp = JSONReader.getJsonStringValue(jobj, "width", sKeyDefWidth);
        mWidthMin = UnitUtil.pixcelFromDP(tmp);

        tmp = JSONReader.getJsonStringValue(jobj, "height", sKeyDefHeight);
        mHeight = UnitUtil.pixcelFromDP(tmp);

        tmp = JSONReader.getJsonStringValue(jobj, "offset", sKeyDefOffset);
        mOffset = UnitUtil.pixcelFromDP(tmp);

        // Order matters here. The first pass fills only entries without a parent, so the second
        // pass finds those parents already loaded when it copies them.
        loadBubbleKeys(loader, jobj, true);
        loadBubbleKeys(loader, jobj, false);

        int bubSetOwnedForCodeCount = 0;
        for (SkinObject_BubbleKey bk_for_code : mBubbleSetForCode) {
            if (bk_for_code != null) {
                bubSetOwnedForCodeCount++;
            }
        }

        // When no key code has its own style, the array is dropped. getBubbleForKeyCode then
        // returns null through its catch, so lookups fall straight to the type table.
        if (bubSetOwnedForCodeCount == 0) {
            mBubbleSetForCode = null;
        }
    }

    /**
     * Both arrays are created on the first call and reused on the second, so the second pass keeps
     * the first pass's results. Any exception for an entry, such as the JSONException
     * getJSONObject throws for an absent name, leaves that slot null.
     */
    protected void loadBubbleKeys(ResourceLoader loader, JSONObject jobj, boolean first_attempt) {
        SkinObject_BubbleKey	bubbleKey;
        String parentKey;
        TSKeyType ktype = TSKeyType.getInstance();
        JSONObject jobjKey;
        int keycode_max = TSKeyCode.getKeyCodeCount();
        int keytype_max = ktype.getTypeCount();

        if (mBubbleSetForType == null) {
            mBubbleSetForType = new SkinObject_BubbleKey[keytype_max];
        }

        if (mBubbleSetForCode == null) {
            mBubbleSetForCode = new SkinObject_BubbleKey[keycode_max];
        }

        for (int i = 0; i < keytype_max; i++) {
            try {
                // In the second pass a filled slot is final; only entries skipped or failed in the
                // first pass are tried again.
                if (first_attempt == false && mBubbleSetForType[i] != null) {
                    continue;
                }

                jobjKey = jobj.getJSONObject(ktype.getTypeName(i, ""));
                parentKey = JSONReader.getJsonStringValue(jobjKey, "parent", null);

                // ignore the key that has parent
                if (first_attempt == true && parentKey != null) {
                    continue;
                }

                if (first_attempt) {
                    bubbleKey = new SkinObject_BubbleKey(loader, jobjKey);
                } else {
                    // A parent is found only if its slot is already filled. So a parent that
                    // itself has a parent resolves only if it came earlier in this pass, which
                    // runs all types before all codes, lower indices first.
                    SkinObject_BubbleKey parentBubble = getBubbleForKeyName(parentKey);

                    // bring default
                    if (parentBubble == null) {
                        // An unknown parent gives the child only its own resources, as if it had
                        // none.
                        bubbleKey = new SkinObject_BubbleKey(loader, jobjKey);
                    } else {
                        // inherit resources from parent
                        bubbleKey = SkinObject_BubbleKey.duplicate(parentBubble);
                        // override resources from child
                        bubbleKey.setResource(loader, jobjKey);
                    }
                }

                mBubbleSetForType[i] = bubbleKey;
            } catch (Exception e) {
                mBubbleSetForType[i] = null;
            }
        }


        for (int i = 0; i < keycode_max; i++) {
            try {
                if (first_attempt == false && mBubbleSetForCode[i] != null) {
                    continue;
                }

                jobjKey = jobj.getJSONObject(TSKeyCode.getKeyCodeNameByCode(i));
                parentKey = JSONReader.getJsonStringValue(jobjKey, "parent", null);

                // ignore the key that has parent
                if (first_attempt && parentKey != null) {
                    continue;
                }

                if (first_attempt) {

                    bubbleKey = new SkinObject_BubbleKey(loader, jobjKey);
                } else {
                    SkinObject_BubbleKey parentBubble = getBubbleForKeyName(parentKey);

                    // bring default
                    if (parentBubble == null) {
                        bubbleKey = new SkinObject_BubbleKey(loader, jobjKey);
                    } else {
                        // inherit resources from parent
                        bubbleKey = SkinObject_BubbleKey.duplicate(parentBubble);
                        // override resources from child
                        bubbleKey.setResource(loader, jobjKey);
                    }
                }

                mBubbleSetForCode[i] = bubbleKey;
            } catch (Exception e) {
                mBubbleSetForCode[i] = null;
            }
        }
    }



    /**
     * Resolves a "parent" name, trying it as a key code first and then as a key type, with code 0
     * taken as no match. An unknown type name gives -1, which getBubbleForKeyType turns into null.
     */
    public SkinObject_BubbleKey getBubbleForKeyName(String keyName) {
        int code = TSKeyCode.getKeyCodeByString(keyName);

        SkinObject_BubbleKey bubble = null;

        if (code != 0) {
            bubble = getBubbleForKeyCode(code);
        }

        if (bubble != null) {
            return bubble;
        }

        int type = TSKeyType.getInstance().getKeyTypeByName(keyName, -1);

        return getBubbleForKeyType(type);
    }

    public SkinObject_BubbleKey getBubbleForKey(TSKey key) {
        SkinObject_BubbleKey bubble = null;

        bubble = getBubbleForKeyCode(key.mKeyCode);
        if (bubble != null) {
            return bubble;
        }

        bubble = getBubbleForKeyType(key.mKeyType);
        if (bubble != null) {
            return bubble;
        }

        // Type 0 is the last fallback for keys whose code and type have no style; it can still be
        // null.
        return getBubbleForKeyType(0);
    }

    /**
     * Out-of-range indices, including -1, are caught and reported as null.
     */
    private SkinObject_BubbleKey getBubbleForKeyType(int keytype) {
        try {
            return mBubbleSetForType[keytype];
        } catch (Exception e) {
            return null;
        }
    }

    protected SkinObject_BubbleKey getBubbleForKeyCode(int code) {
        try {
            return mBubbleSetForCode[code];
        } catch (Exception e) {
            return null;
        }
    }
}
