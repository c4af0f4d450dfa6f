/*
 * A list row that shows one TSFQUSItem's sentence with an edit button and a delete button. create
 * inflates the layout through ResourceLoader and then calls findAllViews, which binds the child
 * views by type and wires the click listeners. setItem then fills in the title, and each button
 * click passes the current item to the Callback given to setCallback.
 */
package com.ralnelia.gkbd.view.customview.listcells;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnelia.gkbd.fqus.TSFQUSItem;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.view.customview.TSTextButton;

public class TSFQUSListItemSentence extends LinearLayout {

	public interface Callback {

		void onFQUSItemEditButtonClicked(TSFQUSItem item);

		void onFQUSItemDeleteButtonClicked(TSFQUSItem item);
	};

	TSFQUSItem mItem;
	public TSTextButton mEditButton;
	public TSTextButton mDeleteButton;
	public ListView mListView;
	Callback mCallback;
	public TextView mTitleView;

	public TSFQUSListItemSentence(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setItem(TSFQUSItem item) {
		mItem = item;
		// Any exception is swallowed and the old text stays, for example when the item is null or
		// findAllViews has not bound a title view yet.
		try {
			mTitleView.setText(item.mSentence);
		} catch (Exception e) {
		}
	}

	public static TSFQUSListItemSentence create(Context context) {

		ResourceLoader instance = ResourceLoader.getInstance(context);
		int resId = instance.getIdentifier("fqus_list_item_sentence", "layout");

		// The cast needs the layout's root element to be this class; findAllViews must run before
		// setItem or the title is never set.
		TSFQUSListItemSentence layoutView = (TSFQUSListItemSentence) ResourceLoader.getLayout(context, resId);
		layoutView.findAllViews();
		return layoutView;
	}

	public void setListView(ListView listView) {
		mListView = listView;
	}

	protected void findAllViews() {
		// Once the title is bound, later calls return here, so listeners are not attached twice.
		if (mTitleView != null) {
			return;
		}
		final int cnt = getChildCount();
		for (int i = 0; i < cnt; i++) {
			View childView = getChildAt(i);
			// Child order decides which button is which: the first TSTextButton becomes edit, and
			// each later one overwrites mDeleteButton, so with three buttons the third is delete.
			// Because this branch comes first, a TSTextButton never becomes the title.
			if (childView instanceof TSTextButton) {
				if (mEditButton == null) {
					mEditButton = (TSTextButton) childView;
				}
				else {
					mDeleteButton = (TSTextButton) childView;
				}
			}
			else
			if (childView instanceof TextView) {
				mTitleView = (TextView) childView;
			}
		}
		if (mEditButton != null) {
			mEditButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onEditButtonClicked();
				}
			});
		}
		if (mDeleteButton != null) {
			mDeleteButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onDeleteButtonClicked();
				}
			});
		}
	}

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	protected void onEditButtonClicked() {
		// mItem is passed as is, so it is null if setItem was never called.
		if (mCallback != null) {
			mCallback.onFQUSItemEditButtonClicked(mItem);
		}
	}

	protected void onDeleteButtonClicked() {
		if (mCallback != null) {
			mCallback.onFQUSItemDeleteButtonClicked(mItem);
		}
	}

}
