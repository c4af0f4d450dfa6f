/*
 * Puts the target field's identity and input settings, plus the selected and enabled languages,
 * into one Bundle that is read back by key. With a null EditorInfo every field entry is left out,
 * but the two language entries are always written.
 */
package com.ralnelia.gkbd.voiceinput;

import android.os.Bundle;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

/**
 * What the recognizer is told about the text field it fills; Whitelist matches its bundle by key.
 */
public class FieldContext {
	private final Bundle mFieldInfo = new Bundle();

	public FieldContext(InputConnection conn, EditorInfo info, String selectedLanguage, String[] enabledLanguages) {
		if (info != null) {
			mFieldInfo.putString("packageName", info.packageName);
			mFieldInfo.putInt("fieldId", info.fieldId);
			mFieldInfo.putString("fieldName", info.fieldName);
			// The CharSequence label and hint are turned into String; a null stays null.
			mFieldInfo.putString("label", info.label == null ? null : info.label.toString());
			mFieldInfo.putString("hint", info.hintText == null ? null : info.hintText.toString());
			mFieldInfo.putInt("inputType", info.inputType);
			mFieldInfo.putInt("imeOptions", info.imeOptions);
			// Derived from the input type: a field without the multi-line flag counts as single
			// line, so TYPE_CLASS_TEXT alone gives true.
			mFieldInfo.putBoolean("singleLine", (info.inputType & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
		}
		mFieldInfo.putString("selectedLanguage", selectedLanguage);
		mFieldInfo.putStringArray("enabledLanguages", enabledLanguages);
	}

	/**
	 * Returns the field's own bundle, so a caller's changes show up in later reads and in
	 * toString.
	 */
	public Bundle getBundle() {
		return mFieldInfo;
	}

	@Override
	public String toString() {
		return mFieldInfo.toString();
	}
}
