/*
 * A language setting row with a checkbox and an optional setting button, built on
 * TSSettingListItemWithNone. create inflates the layout, raises the left and right padding to at
 * least 15 dp, binds the child views and attaches the callback. The checkbox state is read from
 * preferences and saved back through the callback under the row's key. Tapping the row toggles the
 * checkbox.
 */
package com.ralnelia.gkbd.view.customview.listcells;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.UnitUtil;
import com.ralnelia.gkbd.view.customview.TSTextButton;

public class TSLanguageSettingListItem extends TSSettingListItemWithNone {

	public TSTextButton mSettingButton;
	public CheckBox mCheckBox;

	public TSLanguageSettingListItem(Context context, AttributeSet attrs) {
		super(context, attrs);

		findAllViews();
	}

	public static TSLanguageSettingListItem create(Context context, Callback callback) {
		ResourceLoader instance = ResourceLoader.getInstance(context);
		int resId = instance.getIdentifier("language_setting_list_cell", "layout");

		TSLanguageSettingListItem layoutView = (TSLanguageSettingListItem) ResourceLoader.getLayout(context, resId);

		int left = layoutView.getPaddingLeft();
		int right = layoutView.getPaddingRight();
		int top = layoutView.getPaddingTop();
		int bottom = layoutView.getPaddingBottom();
		// Only values below the minimum are raised: with 15 dp equal to 30 px, a left padding of
		// 16 px becomes 30, a right padding of 40 stays, and top and bottom are kept.
		int refoffset = (int) UnitUtil.pixcelFromDP(15);
		if (left < refoffset)
			left = refoffset;
		if (right < refoffset)
			right = refoffset;

		layoutView.setPadding(left, top, right, bottom);

		layoutView.findAllViews();
		layoutView.setCallback(callback);
		return layoutView;
	}

	@Override
	protected void findAllViews() {
		super.findAllViews();
		// The constructor and create both call this, so the early return keeps the listeners from
		// being attached twice; the super call still runs each time.
		if (mCheckBox != null) {
			return;
		}
		final int cnt = getChildCount();
		for (int i = 0; i < cnt; i++) {
			View chiueView = getChildAt(i);

			if (chiueView instanceof CheckBox) {
				mCheckBox = (CheckBox) chiueView;
			}
			else
			if (chiueView instanceof TSTextButton) {
				mSettingButton = (TSTextButton) chiueView;
			}
		}
		if (mCheckBox != null) {
			mCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// This fires on any change, including changes made by setKey and setChecked.
					// So loading a stored value writes it back and notifies the callback, and
					// setChecked saves a second time.
					saveCheked(isChecked);
					if (mCallback != null) {
						mCallback.onListItemButtonClicked(mKey, mCheckBox);
					}
				}
			});
		}
		if (mSettingButton != null) {
			ResourceLoader instance = ResourceLoader.getInstance(getContext());
			Drawable image = instance.getDrawable("btn_default", null);
			Drawable oveImage = instance.getDrawable("btn_default_over", null);
			mSettingButton.setImage(image, oveImage);
			mSettingButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mCallback != null) {
						mCallback.onListItemButtonClicked(mKey, mSettingButton);
					}
				}
			});
		}
	}

	/**
	 * The stored value falls back to defChecked when there is no callback. setChecked is called
	 * only when the value differs, which avoids firing the listener for nothing.
	 */
	public void setKey(String key, boolean defChecked) {
		super.setKey(key);
		if (mCheckBox == null) {
			return;
		}

		try {
			boolean checked = defChecked;
			if (mCallback != null) {
				checked = mCallback.getPrefBooleanVal(key, defChecked);
			}
			if (mCheckBox.isChecked() != checked) {
				mCheckBox.setChecked(checked);
			}
		} catch (Exception e) {
		}
	}

	public void setChecked(boolean checked) {
		// Any exception is swallowed, for example when no checkbox is bound.
		try {
			if (mCheckBox.isChecked() != checked) {
				mCheckBox.setChecked(checked);
			}
			saveCheked(checked);
		} catch (Exception e) {
		}
	}

	public void toggleChecked() {
		setChecked(!isChecked());
	}

	public boolean isChecked() {
		try {
			// Reports false when no checkbox is bound.
			return mCheckBox.isChecked();
		} catch (Exception e) {
			return false;
		}
	}

	protected void saveCheked(boolean check) {
		if (mKey != null && mCallback != null) {
			mCallback.setPrefBooleanVal(mKey, check);
		}
	}

	@Override
	public void onItemClicked() {
		toggleChecked();
	}

	/**
	 * The first flag enables the row and the second enables the checkbox, so the checkbox can be
	 * disabled while the row stays enabled.
	 */
	public void setEnabled(boolean enabled, boolean enabled2) {
		super.setEnabled(enabled);
		if (mCheckBox != null) {
			mCheckBox.setEnabled(enabled2);
		}
	}

	@Override
	public void willShown() {
	}

}
