/*
 * Decides whether a field matches any allow condition; each condition is a Bundle of strings that
 * must all equal the same keys in the field's bundle, and addApp adds a package-name condition.
 */
package com.ralnelia.gkbd.voiceinput;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Whitelist {
    private List<Bundle> mConditions;

    public Whitelist() {
        mConditions = new ArrayList<Bundle>();
    }

    /**
     * The given list is kept rather than copied, so addApp writes into it.
     */
    public Whitelist(List<Bundle> conditions) {
        mConditions = conditions;
    }

    public void addApp(String packageName) {
        Bundle b = new Bundle();
        b.putString("packageName", packageName);
        mConditions.add(b);
    }

    public boolean matches(FieldContext context) {
        for (Bundle condition : mConditions) {
            if (matches(condition, context.getBundle()))
                return true;
        }
        return false;
    }

    /**
     * An empty condition matches every field, and a key that the field lacks reads as null and
     * fails.
     */
    private boolean matches(Bundle condition, Bundle context) {
        for (String key : condition.keySet()) {
            if (!condition.getString(key).equals(context.getString(key)))
                return false;
        }
        return true;
    }
}
