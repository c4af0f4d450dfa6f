/*
 * Shows one keyboard skin as a list row, with a numbered title, a preview, an action button and a
 * delete button, bound either to an installed TSSkin or to an online TSOnLineSkinInfo. create
 * inflates the layout, loads the button drawables and binds children by tag. setData chooses the
 * button type and removability and then runs updateViews, and clicks are forwarded to the
 * Callback. For online skins, preview arrivals pass through a Handler and are drawn only if the
 * cell still holds the same skin ID. Unlike TSSkinListCell, the new tag only toggles its
 * visibility, and the bound position can be read back with getPosition.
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
import android.widget.TextView;

import com.ralnelia.gkbd.skinpack.TSOnLineSkinInfo;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.view.customview.TSImageButton;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSSkinImageView;

public class TSSkinListItemCell extends LinearLayout implements TSOnLineSkinInfo.TSOnLineSkinInfoCallback {
	/**
	 * Exactly one of skinData and onlineSkinData is non-null, matching the setData overload called
	 * last; skinID is the ID that updateViews resolved.
	 */
	public interface Callback {
		void onTSSkinListCellButtonClicked(int currentButtonType, TSSkin skinData, TSOnLineSkinInfo onlineSkinData, String skinID);
	}
	
	Callback mCallback;
	/**
	 * These values also index the rows of szButtonImageIDForTypes and mBtnImages, so they must
	 * stay 0 to 4 in table order.
	 */
	public static final int BUTTON_TYPE_APPLYING = 0;
	public static final int BUTTON_TYPE_APPLY = 1;
	public static final int BUTTON_TYPE_DOWNLOAD = 2;
	public static final int BUTTON_TYPE_UPDATE = 3;
	public static final int BUTTON_TYPE_DELETE = 4;
	public void setCallback(Callback callback) {
		this.mCallback = callback;
	}
	/**
	 * The root of skin_list_cell is cast to this class and must be this type. findAllViews runs
	 * again because the children are only attached after the constructor returns.
	 */
	public static TSSkinListItemCell create(Context context) {
		ResourceLoader loader = ResourceLoader.getInstance(context);
		TSSkinListItemCell viewGroup = (TSSkinListItemCell)(ResourceLoader.getLayout(context, loader.getIdentifier("skin_list_cell", "layout")));
		viewGroup.loadImages(context);
		viewGroup.findAllViews();
		
		return viewGroup;
	}
	
	private Drawable[][] mBtnImages;
	private ImageView mNewTag;
	// normal / pressed drawable names, indexed by button type
	private static final String [][] szButtonImageIDForTypes = {
		{"skin_sel_btn_applying", "skin_sel_btn_applying"} ,
		{"skin_sel_btn_apply", "skin_sel_btn_applying"} ,
		{"skin_sel_btn_download_normal", "skin_sel_btn_download_over"} ,
		{"skin_sel_btn_update_normal", "skin_sel_btn_update_over"} ,
		{"skin_sel_btn_delete_normal", "skin_sel_btn_delete_over"} ,
	};
	/**
	 * Only the button images are loaded here; the new tag uses whatever drawable the layout gives
	 * it. A lookup that throws is swallowed and leaves its slot null.
	 */
	private void loadImages(Context context) {
		if (mBtnImages != null) {
			return;
		}
		
		Resources res = context.getResources();
		String packageName = context.getPackageName();

		// One row per button type, with column 0 the normal image and column 1 the pressed image.
		mBtnImages = new Drawable[szButtonImageIDForTypes.length][2];
		for (int i1=0, i1end=szButtonImageIDForTypes.length; i1 < i1end; i1++) {
			mBtnImages[i1] = new Drawable[2];
			for (int i2=0; i2 < 2; i2++) {
				try {
					int nID = res.getIdentifier(szButtonImageIDForTypes[i1][i2], "drawable", packageName);
					Drawable img = res.getDrawable(nID);
					if (img != null) {
						mBtnImages[i1][i2] = img;
					}
				} catch (Exception e) {
				}
			}
		}
	}
	
	/**
	 * The findAllViews call here allocates mBtnSet and the handler before any children exist, so
	 * later code sees a non-null array.
	 */
	public TSSkinListItemCell(Context context, AttributeSet attrs) {
		super(context, attrs);
		findAllViews();
	}

	private TSImageButton[] mBtnSet;
	/**
	 * This runs again on each updateViews. setOnClickListener replaces the earlier listener, so
	 * the listeners do not pile up.
	 */
	protected void findAllViews() {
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
	
	/**
	 * In the applying state a click does nothing, and delete clicks arrive through
	 * onDelButtonClicked instead.
	 */
	protected void onImageButtonClicked() {
		switch (mCurButtonType) {
		case BUTTON_TYPE_APPLY:
		case BUTTON_TYPE_DOWNLOAD:
		case BUTTON_TYPE_UPDATE:
			if (mCallback != null) {
				mCallback.onTSSkinListCellButtonClicked(mCurButtonType, mSkin, mSkinInfo, mSkinID);
			}
			break;
		default:
			break;
		}
	}
	
	private View mBtnGap;
	private TSSkinImageView mPreview;
	private ProgressBar mLoadingView;
	private TextView mTitleView;
	/**
	 * The handler is created only once, so messages already queued still reach it. A tag absent
	 * from the layout leaves its field null, and later uses check for that.
	 */
	protected void findAllViews(ViewGroup viewRoot) {
		if (mOnlineImageHandler == null) { 
			mOnlineImageHandler = new OnlineSkinImageHandler(this);
		}
		
		mPreview = (TSSkinImageView)viewRoot.findViewWithTag("preview");
		mLoadingView = (ProgressBar)viewRoot.findViewWithTag("loadingv");
		mTitleView = (TextView)viewRoot.findViewWithTag("titleview");
		if (mBtnSet == null) {
			mBtnSet = new TSImageButton[2];
		}
		mBtnSet[0] = (TSImageButton)viewRoot.findViewWithTag("btn1");
		mBtnSet[1] = (TSImageButton)viewRoot.findViewWithTag("btn2");
		mNewTag = (ImageView)viewRoot.findViewWithTag("newtag");
		mBtnGap = viewRoot.findViewWithTag("btngap");
	}
	
	private int mCurButtonType;
	private boolean mbApplying;
	private boolean mbRemoveable;
	protected void updateViews() {
		findAllViews();

		// The try covers mBtnImages still being null for a cell that was inflated without create.
		try {
			if (mBtnSet[0] != null) {
				mBtnSet[0].setImage(mBtnImages[mCurButtonType][0], mBtnImages[mCurButtonType][1]);
			}
		} catch (Exception e) {
		}
		
		if (mBtnSet[1] != null) {
			mBtnSet[1].setImage(mBtnImages[BUTTON_TYPE_DELETE][0], mBtnImages[BUTTON_TYPE_DELETE][1]);	

			if (mbRemoveable) {
				if (mBtnGap != null)  {
					mBtnGap.setVisibility(View.VISIBLE);
				}
				mBtnSet[1].setVisibility(View.VISIBLE);
			} else {
				if (mBtnGap != null)  {
					mBtnGap.setVisibility(View.GONE);
				}
				mBtnSet[1].setVisibility(View.GONE);
			}
		}
		
		// The tag is hidden for installed skins before the early return, so a reused row does not
		// show a stale tag.
		if ((mNewTag != null) && (mSkinInfo == null)) {
			mNewTag.setVisibility(View.GONE);
		}
		// With nothing bound, only the buttons are refreshed.
		if ((mSkin == null) && (mSkinInfo == null)) {
			return;
		}
		
		if ((mNewTag != null) && (mSkinInfo != null)) {
			if (mSkinInfo.mIsNew) {
				mNewTag.setVisibility(View.VISIBLE);
			} else {
				mNewTag.setVisibility(View.GONE);
			}
		}
		
		String skinTitle;
		Drawable preview;
		// An installed skin wins. An online preview may be null at first, which shows the spinner
		// until onTSOnLinePreviewReceived redraws the row.
		if (mSkin != null) {
			mSkinID = mSkin.getSkinID();
			preview = mSkin.getScreenShot();
			skinTitle = mSkin.getSkinName();
		} else {
			preview = mSkinInfo.getPreview(this);
			skinTitle = mSkinInfo.mSkinName;
			mSkinID = mSkinInfo.mSkinID;
		}
		
		// The title is one-based: position 0 with the name Blue gives "  1. Blue".
		String indexTitle = String.valueOf(mPosition + 1);
		if (mTitleView != null)  {
			mTitleView.setText("  " + indexTitle + ". " + skinTitle);
		}
		
		drawPreviewImage(preview);
	}
	
	public void onItemClicked() {
	}
	
	private int mPosition;
	private TSSimpleListView mlistView;
	private TSSkin mSkin;
	private TSOnLineSkinInfo mSkinInfo;
	private String mSkinID;
	
	public int getPosition() {
		return mPosition;
	}
	
	/**
	 * Cancelling the earlier online info's load keeps its late preview from drawing here. skin
	 * must be non-null, because mbOnlineSkin decides whether delete shows.
	 */
	public void setData(int position, TSSimpleListView listView, TSSkin skin, boolean applying) {
		mPosition = position;
		mlistView = listView;
		
		mSkin = skin;
		if (mSkinInfo != null) {
			mSkinInfo.cancelLoadImage();
		}
		mSkinInfo = null;
		mbApplying = applying;
		mCurButtonType = (mbApplying) ? BUTTON_TYPE_APPLYING : BUTTON_TYPE_APPLY;
		mbRemoveable = false;
		if (skin.mbOnlineSkin) {
			mbRemoveable = true;
		}
		updateViews();
	}

	/**
	 * Not installed gives DOWNLOAD, an update gives UPDATE, and otherwise applying chooses
	 * APPLYING or APPLY. Only DOWNLOAD hides delete; for example, a not-yet-installed skin gets a
	 * download button and no delete button.
	 */
	public void setData(int position, TSSimpleListView listView, TSOnLineSkinInfo skinInfo, boolean applying) {
		mPosition = position;
		mlistView = listView;
		
		if (mSkinInfo != null) {
			mSkinInfo.cancelLoadImage();
		}
		mSkin = null;
		mSkinInfo = skinInfo;
		mbApplying = applying;
		
		if (skinInfo.mInstalled == false) {
			mCurButtonType = BUTTON_TYPE_DOWNLOAD;
		} else if (mSkinInfo.mHasUpdate) {
			mCurButtonType = BUTTON_TYPE_UPDATE;
		} else {
			mCurButtonType = (mbApplying) ? BUTTON_TYPE_APPLYING : BUTTON_TYPE_APPLY;
		}
		
		mbRemoveable = false;
		if (mCurButtonType != BUTTON_TYPE_DOWNLOAD) {
			mbRemoveable = true;
		}
		updateViews();
	}
	
	public void willShown() {
	}

	private OnlineSkinImageHandler mOnlineImageHandler;
	/**
	 * The Handler binds to the creating thread's looper, and the redraw runs there.
	 */
	static class OnlineSkinImageHandler extends Handler {
		TSSkinListItemCell mView;
		public OnlineSkinImageHandler(TSSkinListItemCell view) {
			super();
			mView = view;
		}
		
		/**
		 * Dropping the pending message means that arrivals less than 10 ms apart produce a single
		 * redraw with the newest info.
		 */
		public void doApplyOnlineSkinImage(TSOnLineSkinInfo skinInfo) {
			removeMessages(0);
			
			Message msg = obtainMessage(0);
			msg.obj = skinInfo;
			
			sendMessageDelayed(msg, 10);
		}

		@Override
		public void handleMessage(Message msg) {
			mView.appliOnlineSkinInfo((TSOnLineSkinInfo)msg.obj);
			super.handleMessage(msg);
		}
	}

	@Override
	public void onTSOnLinePreviewReceived(TSOnLineSkinInfo skinInfo) {
		mOnlineImageHandler.doApplyOnlineSkinImage(skinInfo);
	}
	/**
	 * The matching IDs ensure that a preview for a skin this cell no longer holds is ignored. The
	 * image is drawn from the bound mSkinInfo.
	 */
	public void appliOnlineSkinInfo(TSOnLineSkinInfo skinInfo) {
		if (skinInfo == null) {
			return;
		}
		if (mSkinInfo != null) {
			if ((mSkinInfo.mSkinID != null) && (skinInfo.mSkinID != null)) {
				if (mSkinInfo.mSkinID.equals(skinInfo.mSkinID)) {
					drawPreviewImage(mSkinInfo.getPreview(this));
				}
			}
		}
	}

	/**
	 * A null drawable hides the preview and shows the spinner; otherwise it is the reverse, and
	 * the applying flag is passed to the preview. The list is then invalidated so that the row
	 * repaints.
	 */
	private void drawPreviewImage(Drawable previewDrawable) {
		if (mPreview != null) {
			if (previewDrawable == null) {
				mPreview.setImage(null);
				mPreview.setVisibility(GONE);
			} else {
				mPreview.setImage(previewDrawable);
				mPreview.postInvalidate();
				mPreview.setApplying(mbApplying);
				mPreview.setVisibility(VISIBLE);
			}
			
			mPreview.postInvalidate();
		}
		if (mLoadingView!= null) {
			mLoadingView.setVisibility((previewDrawable==null) ? VISIBLE : GONE);
		}
		postInvalidate();
		if (mlistView != null) {
			mlistView.invalidateViews();
		}
	}
}
