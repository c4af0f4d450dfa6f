/*
 * A skin-list row that shows either an installed TSSkin or an online TSOnLineSkinInfo, with a
 * numbered title, a preview, a radio indicator, an action button and an optional delete button.
 * Each setData overload stores its entry, picks the action button type and calls updateViews,
 * which rebinds the views, sets button images and visibility, and draws the preview. An online
 * preview can arrive later: onTSOnLinePreviewReceived posts to OnlineSkinImageHandler, which calls
 * appliOnlineSkinInfo after a short delay and redraws only if the skin ID still matches. Clicks
 * reach the Callback with the button type, the entry and its skin ID.
 */
package com.ralnelia.gkbd.view.customview.listcells;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ralnelia.gkbd.skinpack.TSOnLineSkinInfo;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.view.customview.TSImageButton;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSSkinImagePreView;

public class TSInstallSkinListCell extends LinearLayout implements TSOnLineSkinInfo.TSOnLineSkinInfoCallback {

	/**
	 * These values are row indexes into szButtonImageIDForTypes and mBtnImages, so 0 to 4 must
	 * stay in step with that table's row order.
	 */
	public static final int BUTTON_TYPE_APPLYING = 0;
	public static final int BUTTON_TYPE_APPLY = 1;
	public static final int BUTTON_TYPE_DOWNLOAD = 2;
	public static final int BUTTON_TYPE_UPDATE = 3;
	public static final int BUTTON_TYPE_DELETE = 4;

	public interface Callback {

		void onTSSkinListCellButtonClicked(int buttonType, TSSkin skin, TSOnLineSkinInfo info, String skinID);
	}

	Callback mCallback;
	private TSSimpleListView mlistView;
	private RadioButton mRadioButton;
	private TSSkinImagePreView mPreview;
	private TextView mTitleView;
	private ProgressBar mLoadingView;
	/**
	 * Each row holds the two drawable names for one button type, in the order they are passed to
	 * TSImageButton.setImage.
	 */
	private static final String[][] szButtonImageIDForTypes = { { "skin_sel_btn_applying",
			"skin_sel_btn_applying" }, { "skin_sel_btn_apply", "skin_sel_btn_applying" }, { "skin_sel_btn_download_normal",
			"skin_sel_btn_download_over" }, { "skin_sel_btn_update_normal", "skin_sel_btn_update_over" }, {
			"skin_sel_btn_delete_normal", "skin_sel_btn_delete_over" } };
	private Drawable mBtnImages[][];
	private TSSkin mSkin;
	private TSOnLineSkinInfo mSkinInfo;
	private int mPosition;
	private boolean mbApplying;
	private int mCurButtonType;
	private String mSkinID;
	private OnlineSkinImageHandler mOnlineImageHandler;
	private boolean mbRemoveable;
	private TSImageButton mBtnSet[];
	private View mBtnGap;
	private ImageView mNewTag;

	public void setCallback(Callback callback) {
		mCallback = callback;
	}

	public TSInstallSkinListCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		// This early call binds the views before loadImages has run, so mBtnImages is still null
		// here.
		findAllViews();
	}

	public static TSInstallSkinListCell create(Context context) {

		ResourceLoader instance = ResourceLoader.getInstance(context);
		int resId = instance.getIdentifier("skin_install_list_cell", "layout");

		// The cast needs the layout root to be this class. loadImages must run before updateViews,
		// because updateViews indexes mBtnImages.
		TSInstallSkinListCell layoutView = (TSInstallSkinListCell) ResourceLoader.getLayout(context, resId);
		layoutView.loadImages(context);
		layoutView.findAllViews();

		return layoutView;
	}

	private void loadImages(Context context) {
		// Loads once per instance. If a name cannot be resolved, the lookup throws, the catch
		// swallows it, and that slot stays null.
		if (mBtnImages != null)
			return;
		Resources resources = context.getResources();
		String packageName = context.getPackageName();
		mBtnImages = new Drawable[szButtonImageIDForTypes.length][2];

		for (int i = 0, cnt = szButtonImageIDForTypes.length; i < cnt; i++) {
			mBtnImages[i] = new Drawable[2];
			for (int j = 0; j < 2; j++) {
				try {
					int resID = resources.getIdentifier(szButtonImageIDForTypes[i][j], "drawable", packageName);
					Drawable drawable = resources.getDrawable(resID);
					if (drawable != null) {
						mBtnImages[i][j] = drawable;
					}
				} catch (Exception e) {
				}
			}
		}
	}

	protected void findAllViews() {
		// Every call looks the tagged views up again and sets new click listeners. updateViews
		// calls this, so listeners are replaced on each update.
		findAllViews(this);
		if (mBtnSet[0] != null) {
			mBtnSet[0].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onImageButtonClicked();
				}
			});
		}
		if (mBtnSet[1] != null) {
			mBtnSet[1].setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					onDelButtonClicked();
				}
			});
		}
	}

	protected void onDelButtonClicked() {
		if (mCallback != null) {
			mCallback.onTSSkinListCellButtonClicked(BUTTON_TYPE_DELETE, mSkin, mSkinInfo, mSkinID);
		}
	}

	protected void onImageButtonClicked() {

		// Only apply, download and update reach the callback; a click while the button shows the
		// applying state is ignored.
		int type = mCurButtonType;
		if (type == BUTTON_TYPE_APPLY || type == BUTTON_TYPE_DOWNLOAD || type == BUTTON_TYPE_UPDATE) {
			if (mCallback != null) {
				mCallback.onTSSkinListCellButtonClicked(type, mSkin, mSkinInfo, mSkinID);
			}
		}
	}

	protected void findAllViews(ViewGroup parent) {
		// The handler is created once and kept across rebinding, so a pending message is not lost.
		if (mOnlineImageHandler == null) {
			mOnlineImageHandler = new OnlineSkinImageHandler(this);
		}

		// Views are found by these tag strings. A tag missing from the layout leaves its field
		// null, and later code skips it.
		mPreview = (TSSkinImagePreView) parent.findViewWithTag("preview");
		mLoadingView = (ProgressBar) parent.findViewWithTag("loadingv");
		mTitleView = (TextView) parent.findViewWithTag("titleview");
		mRadioButton = (RadioButton) parent.findViewWithTag("checkview");
		if (mBtnSet == null) {
			mBtnSet = new TSImageButton[2];
		}
		mBtnSet[0] = (TSImageButton) parent.findViewWithTag("btn1");
		mBtnSet[1] = (TSImageButton) parent.findViewWithTag("btn2");
		mNewTag = (ImageView) parent.findViewWithTag("newtag");
		mBtnGap = parent.findViewWithTag("btngap");
	}

	protected void updateViews() {

		findAllViews();

		try {
			// The catch covers the case where mBtnImages has not been loaded yet.
			if (mBtnSet[0] != null) {
				Drawable btnImage[] = mBtnImages[mCurButtonType];
				mBtnSet[0].setImage(btnImage[0], btnImage[1]);
			}
		} catch (Exception e) {
		}

		if (mBtnSet[1] != null) {
			Drawable btnImage[] = mBtnImages[BUTTON_TYPE_DELETE];
			mBtnSet[1].setImage(btnImage[0], btnImage[1]);
			// mbRemoveable is decided by setData; the gap view is shown or hidden together with
			// the delete button.
			if (mbRemoveable) {
				if (mBtnGap != null) {
					mBtnGap.setVisibility(View.VISIBLE);
				}
				mBtnSet[1].setVisibility(View.VISIBLE);
			}
			else {
				if (mBtnGap != null) {
					mBtnGap.setVisibility(View.GONE);
				}
				mBtnSet[1].setVisibility(View.GONE);
			}
		}

		// With no online info, the new tag is hidden before the early return below, so installed
		// skins never show it.
		if (mNewTag != null) {
			if (mSkinInfo == null) {
				mNewTag.setVisibility(GONE);
			}
		}

		// Before any setData call there is no entry, so the title and preview stay as they are.
		if (mSkin == null && mSkinInfo == null) {
			return;
		}

		if (mNewTag != null && mSkinInfo != null) {
			if (mSkinInfo.mIsNew) {
				mNewTag.setVisibility(VISIBLE);
			}
			else {
				mNewTag.setVisibility(GONE);
			}
		}

		String skinName = null;
		// Numbers are one-based: position 0 with skin name "Blue" gives the title "  1. Blue".
		String numberStr = String.valueOf(mPosition + 1);
		Drawable previewDrawable = null;

		// An installed skin wins when both are set. Otherwise the online info supplies the ID and
		// name, and its preview may be null until the image arrives, in which case
		// drawPreviewImage shows the loading view.
		if (mSkin != null) {
			mSkinID = mSkin.getSkinID();
			previewDrawable = mSkin.getScreenShot();
			skinName = mSkin.getSkinName();
		}
		else {
			previewDrawable = mSkinInfo.getPreview(this);
			skinName = mSkinInfo.mSkinName;
			mSkinID = mSkinInfo.mSkinID;
		}

		if (mTitleView != null) {
			String nameStr = "  " + numberStr + ". " + skinName;
			mTitleView.setText(nameStr);
		}
		drawPreviewImage(previewDrawable);
	}

	public void setData(int position, TSSimpleListView listView, TSSkin skin, boolean applying) {
		mPosition = position;
		mlistView = listView;
		mSkin = skin;
		// The cell is being reused for another entry, so the previous online info's image load is
		// cancelled before it is dropped.
		if (mSkinInfo != null) {
			mSkinInfo.cancelLoadImage();
		}
		mSkinInfo = null;
		mbApplying = applying;
		mCurButtonType = applying ? BUTTON_TYPE_APPLYING : BUTTON_TYPE_APPLY;
		mbRemoveable = false;
		// Among installed skins, only those flagged mbOnlineSkin get a delete button.
		if (skin.mbOnlineSkin) {
			mbRemoveable = true;
		}
		updateViews();
	}

	public void setData(int position, TSSimpleListView listView, TSOnLineSkinInfo info, boolean applying) {
		mPosition = position;
		mlistView = listView;
		if (mSkinInfo != null) {
			mSkinInfo.cancelLoadImage();
		}
		mSkin = null;
		mSkinInfo = info;
		mbApplying = applying;
		// The checks run in order. Not installed gives DOWNLOAD. Installed with an update gives
		// UPDATE, even while applying. Otherwise the applying flag picks APPLYING or APPLY.
		if (!mSkinInfo.mInstalled) {
			mCurButtonType = BUTTON_TYPE_DOWNLOAD;
		}
		else if (mSkinInfo.mHasUpdate) {
			mCurButtonType = BUTTON_TYPE_UPDATE;
		}
		else {
			mCurButtonType = applying ? BUTTON_TYPE_APPLYING : BUTTON_TYPE_APPLY;
		}
		mbRemoveable = false;
		// Any installed online skin can be deleted, so only the download state hides the delete
		// button.
		if (mCurButtonType != BUTTON_TYPE_DOWNLOAD) {
			mbRemoveable = true;
		}
		updateViews();
	}

	public void onItemClicked() {

	}

	@Override
	public void onTSOnLinePreviewReceived(TSOnLineSkinInfo info) {
		mOnlineImageHandler.doApplyOnlineSkinImage(info);
	}

	public void appliOnlineSkinInfo(TSOnLineSkinInfo info) {
		if (info == null) {
			return;
		}
		// The cell may have been rebound since the preview was requested, so a preview for another
		// skin ID is dropped. A match redraws from the current mSkinInfo, not from the info in the
		// message.
		if (mSkinInfo != null && mSkinInfo.mSkinID != null && info.mSkinID != null) {
			if (mSkinInfo.mSkinID.equals(info.mSkinID)) {
				drawPreviewImage(mSkinInfo.getPreview(this));
			}
		}
	}

	private void drawPreviewImage(Drawable previewDrawable) {
		// A null drawable hides the preview and shows the loading view; a real drawable shows the
		// preview marked with the applying state and hides the loading view.
		if (mPreview != null) {
			if (previewDrawable == null) {
				mPreview.setImage(null);
				mPreview.setVisibility(View.GONE);
			}
			else {
				mPreview.setImage(previewDrawable);
				mPreview.postInvalidate();
				mPreview.setApplying(mbApplying);
				mPreview.setVisibility(View.VISIBLE);
			}
			mPreview.postInvalidate();
		}
		if (mRadioButton != null) {
			mRadioButton.setChecked(mbApplying);
		}
		if (mLoadingView != null) {
			mLoadingView.setVisibility(previewDrawable != null ? View.GONE : View.VISIBLE);
		}

		postInvalidate();
		// The list is invalidated so the row redraws even when this call came from the handler.
		if (mlistView != null) {
			mlistView.invalidateViews();
		}
	}

	public void willShown() {
	}

	static class OnlineSkinImageHandler extends Handler {

		TSInstallSkinListCell mView;

		public OnlineSkinImageHandler(TSInstallSkinListCell view) {
			mView = view;
		}

		public void doApplyOnlineSkinImage(TSOnLineSkinInfo info) {
			// Removing pending messages first merges bursts: each arrival restarts the 10 ms
			// delay, so several previews arriving close together give one call with the last info.
			removeMessages(0);
			Message msg = obtainMessage(0);
			msg.obj = info;
			sendMessageDelayed(msg, 10);
		}

		@Override
		public void handleMessage(Message msg) {
			// Runs on the thread whose looper the handler was created on, which is where the cell
			// was built.
			mView.appliOnlineSkinInfo((TSOnLineSkinInfo) msg.obj);
			super.handleMessage(msg);
		}
	}
}
