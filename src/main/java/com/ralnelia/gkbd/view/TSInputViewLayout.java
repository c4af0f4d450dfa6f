/*
 * Hosts the on-screen keyboard as a horizontal row: a left one-hand-mode button, a vertical column
 * holding the toolbar container above the input view, and a right one-hand-mode button. Most
 * public methods forward IME lifecycle, selection, suggestion and key events to the input view or
 * toolbar, and return false, null or nothing once releaseMemory has cleared those fields. One-hand
 * mode is kept as a string setting and mapped to button states by setOneHandMode; the buttons, a
 * selection dialog and the swipe path, which uses a delayed handler message, all change it through
 * that method. The last created instance is kept statically so copyBackground can paint this
 * layout's background into another view's canvas, and enableKeyboardView disables the input view
 * and lays a dimming mask over the parent while the dialog is up.
 */
package com.ralnelia.gkbd.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.dic.TSDicCandidateSet;
import com.ralnelia.gkbd.dic.TSSuggestAI;
import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.key.TSKeyboardChain;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.skinpack.SkinObject_Background;
import com.ralnelia.gkbd.stastics.TSStastics;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.pool.RectPool;
import com.ralnelia.gkbd.util.pool.TSRect;
import com.ralnelia.gkbd.view.customview.TSOneHandModeButton;
import com.ralnelia.gkbd.view.inputview.TSInputView;
import com.ralnelia.gkbd.view.toolbar.TSDicToolbar;
import com.ralnelia.gkbd.view.toolbar.TSToolbarContainer;
import com.ralnelia.globalkeyboard.R;
import com.ralnelia.globalkeyboard.TSGlobalIME;

/*
 * 가상키보드(TSInputView)가 있는 곳
 * - 한손모드 버튼/툴바
 */
public class TSInputViewLayout extends LinearLayout implements GestureDetector.OnGestureListener {	
	/**
	 * Internal mode codes; setOneHandMode turns the stored strings "one_hand_none",
	 * "one_hand_right" and "one_hand_left" into one of these before choosing button states.
	 */
	private static final int ONE_HAND_NONE = 0; 
	private static final int ONE_HAND_RIGHT = 1;
	private static final int ONE_HAND_LEFT = 2;
	
	TSOneHandModeButton mLeftHandButton;
	TSOneHandModeButton mRightHandButton;
	
	TSToolbarContainer	mMultiToolbarView;	
	TSInputView	mInputView = null;	
	/**
	 * Non-null exactly while the keyboard is disabled: enableKeyboardView creates it and adds it
	 * to the parent, re-enabling removes it, and isExtraViewShowing reports it.
	 */
	MaskView mMaskView = null;  // 플로팅 뷰가 보일 때 가려주는(mask) 뷰 

	/**
	 * Custom skin background; when null, drawOnBuffer falls back to the current skin's background
	 * colour and image. Each reload recycles the previous bitmap first.
	 */
	Bitmap mBGBitmap;
	
	/**
	 * Written by setKeyboardChain and onStartInputView and only read back through the getters
	 * below.
	 */
	TSKeyboardChain mCurKeyboardCahin;
	int mCurKeyboardCahinID;
	
	/**
	 * Created lazily by setOneHandModeWithDelay on first use.
	 */
	Handler mLayoutHandler;  // 시간 지연이 필요한 것의 핸들러	
	
	static final int MSG_CHANGE_ONE_HAND_MODE = 0;
	
	/**
	 * Row 0 feeds the left button and row 1 the right; each row's two names are loaded in order
	 * and passed as the first and second images to setImage.
	 */
	static final String mOneHandBtnImageName[][] = {{"onehand_left_arrow", "onehand_arrow_left_over"},{"onehand_arrow_right", "onehand_arrow_right_over"}};
	
	/**
	 * Runs a queued one-hand change, calling setOneHandMode with saving enabled, so a delayed
	 * change is persisted the same way as a button tap.
	 */
	static class OneHandModeMsgHandler extends Handler {
		TSInputViewLayout mView;
		public OneHandModeMsgHandler(TSInputViewLayout view){mView = view;}
		
		public void handleMessage(Message msg) {
			if(msg.what== MSG_CHANGE_ONE_HAND_MODE) {
				String mode = (String)msg.obj;
				mView.setOneHandMode(mode, true);
			}			
			// Drops any other queued messages of the same kind, so several quickly posted changes
			// collapse into the first one to fire.
			removeMessages(msg.what);
		}
	}	
	
	/**
	 * Most recently created layout; the static copyBackground draws through it, and each
	 * createInputViewLayout call replaces it.
	 */
	private static TSInputViewLayout singletone;
	
	/**
	 * Use this instead of the constructor so the new instance is recorded for copyBackground.
	 */
	public static TSInputViewLayout createInputViewLayout(Context context){
		singletone = new TSInputViewLayout(context);
		return singletone;
	}
	
	protected TSInputViewLayout(Context context) {
		super(context);
		LayoutParams llP = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		llP.gravity = Gravity.CENTER;
		this.setLayoutParams(llP);

		this.setOrientation(HORIZONTAL);
		
		this.setVisibility(View.VISIBLE);
		this.setWillNotDraw(false);
		this.setPadding(0, 0, 0, 0);

		
		TSGlobalIME ime = TSGlobalIME.getIme();
		TSKeyboardSettings ks = TSKeyboardSettings.getInstance(context);
		
		// Both one-hand buttons take their width and height from the IME's view size info.
		TSInputViewSizeInfo viewSizeInfo = ime.getViewSizeInfo();
		ResourceLoader rl = ResourceLoader.getInstance(context);
		// Builds a 2x2 drawable grid mirroring mOneHandBtnImageName.
		Drawable oneHandIcons[][] = new Drawable[2][];
		for(int i=0; i<2; i++) {
			oneHandIcons[i] = new Drawable[2];
			for(int j=0; j<2; j++) {
				oneHandIcons[i][j] = rl.getDrawable(mOneHandBtnImageName[i][j], null);
			}
		}
		
		mLeftHandButton = new TSOneHandModeButton(context, viewSizeInfo.oneHandButtonSize.x, viewSizeInfo.oneHandButtonSize.y);
		mRightHandButton = new TSOneHandModeButton(context, viewSizeInfo.oneHandButtonSize.x, viewSizeInfo.oneHandButtonSize.y);
		if(mLeftHandButton!=null) {
			mLeftHandButton.setImage(oneHandIcons[0][0],  oneHandIcons[0][1]);			
			// Either button returns the keyboard to full width; a tap never switches the keyboard
			// to the other side.
			mLeftHandButton.setOnClickListener(  new OnClickListener(){
				public void onClick(View v) {
					setOneHandMode("one_hand_none", true);
				}
			});
		}
		if(mRightHandButton!=null) {
			mRightHandButton.setImage(oneHandIcons[1][0], oneHandIcons[1][1]);
			mRightHandButton.setOnClickListener(  new OnClickListener(){
				public void onClick(View v) {
					setOneHandMode("one_hand_none", true);
				}
			});
		}
		
		// Weight 1 lets the middle column take the width left over by the two WRAP_CONTENT
		// buttons; the same params object is reused for the toolbar and input view inside the
		// vertical column.
		LayoutParams viewParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		viewParam.weight=1;
		LayoutParams oneHandParam = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

		LinearLayout middleView = new LinearLayout(context);
		middleView.setOrientation(LinearLayout.VERTICAL);			

		mMultiToolbarView = new TSToolbarContainer(context);
		mInputView = new TSInputView(context);
		
		if(mMultiToolbarView!=null) mMultiToolbarView.setVisibility(View.VISIBLE);
		mInputView.setVisibility(View.VISIBLE);
		
		if(mMultiToolbarView!=null)	middleView.addView(mMultiToolbarView, viewParam);
		middleView.addView(mInputView, viewParam);
		
		// Add order yields left button, middle column, right button from left to right; state 1 is
		// the same state setOneHandMode uses for no one-hand mode.
		if(mLeftHandButton!=null) {
			mLeftHandButton.setState(1);
			addView(mLeftHandButton, oneHandParam);
		}
		middleView.setVisibility(View.VISIBLE);		
		
		this.addView(middleView, viewParam);

		if(mRightHandButton!=null) {
			mRightHandButton.setState(1);
			addView(mRightHandButton, oneHandParam);
		}
		
		
		boolean	bLandScape = DeviceInfo.getInstance(getContext()).isLandScape();
		boolean bIsUsingCustomSkin = ks.isCustomSkinEnabled();
		if(mBGBitmap!=null) {
			mBGBitmap.recycle();
			mBGBitmap = null;
		}
		// Without a custom skin mBGBitmap stays null and the skin background is drawn instead.
		if(bIsUsingCustomSkin) {
			loadCustomSkinBackgroundImage(context, bLandScape);
		}
		
		// Applied last because setOneHandMode dereferences both buttons; saving here writes the
		// stored value back unchanged.
		setOneHandMode(ks.getOneHandeMode(), true);		
	}

	// 전체 뷰를 다시 그려준다.
	public void redarwAllViews(){
		if(mInputView!=null) mInputView.redarwAllViews();
	}

	
	// 하드웨어 버튼이 눌러졌을경우  
	public boolean onHardwareKeyPressed(int primaryCode, KeyEvent event) {
		// Returns false after releaseMemory, reporting the key as not handled by the view.
		if(mInputView!=null)
			return mInputView.onHardwareKeyPressed(primaryCode, event);
		else
			return false;
	}
	
	// 커서/선택 영역 변경을 입력뷰에 전달
	public boolean onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,	int candidatesStart, int candidatesEnd) {
		if(mInputView!=null)
			return mInputView.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd);
		else
			return false;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {		
		return super.dispatchTouchEvent(ev);
	}

	// shift가 눌러졌을때
	public void onShiftModeChanged() {
		if(mInputView!=null)
			mInputView.onShiftModeChanged();
	}
	

	// 커스텀 스킨 배경 로딩함
	private void loadCustomSkinBackgroundImage(Context context, boolean bLandScape) {
		if(mBGBitmap!=null) {
			mBGBitmap.recycle();
			mBGBitmap = null;
		}
		// Chooses the saved image by orientation; if it yields null, drawOnBuffer uses the skin
		// background.
		mBGBitmap = TSKeyboardSettings.getSavedImage(context, bLandScape);
	}
	
	
	// 설정 변경에 따라 각 기능을 변경해줌
	private void applySettings(){
		Context context = this.getContext();
		TSKeyboardSettings ks = TSKeyboardSettings.getInstance(context);
		
		mInputView.applySettings();

		boolean	bLandScape = DeviceInfo.getInstance(context).isLandScape();
		
		if(mBGBitmap!=null) {
			mBGBitmap.recycle();
			mBGBitmap = null;
		}
		if(ks.isCustomSkinEnabled()) {
			loadCustomSkinBackgroundImage(context, bLandScape);
		}
		setOneHandMode(ks.getOneHandeMode(), false);
		requestLayout();
	}
	
	AlertDialog mOneHandModeSelectionDlg;
	/**
	 * Any previous dialog is closed first so only one is tracked. Each way out (a selection,
	 * cancel, the negative button) re-enables the keyboard and clears the field.
	 */
	private void showOneHandeModeDlg()
	{
		hideOneHandModeSelectionDlg();

		OneHandSelectListView  onehandSelectView = new OneHandSelectListView(getContext(),
				new OneHandSelectListView.OneHandModeListSelectListener() {
					public void onOneHandModeSelected(String strOneHandMode) {						
						setOneHandMode(strOneHandMode, true);
						enableKeyboardView(true);
						hideOneHandModeSelectionDlg();
						mOneHandModeSelectionDlg = null;
					}
				});
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setTitle(R.string.dlg_title_one_handemode);
		builder.setView(onehandSelectView);
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				enableKeyboardView(true);
				mOneHandModeSelectionDlg = null;
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				enableKeyboardView(true);
				mOneHandModeSelectionDlg = null;
			}
		});
		
		mOneHandModeSelectionDlg = builder.create();
		Window window = mOneHandModeSelectionDlg.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		
		// Drops the dialog by half the layout's height, e.g. a 300 px tall layout gives lp.y =
		// 150, and ties the dialog window to this view's window token with an attached-dialog
		// type.
		lp.y = this.getHeight()/2;
		lp.token = this.getWindowToken();
		lp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
		window.setAttributes(lp);
		window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		// The keyboard is masked before show; if showing throws, toggleOneHandMode's catch unmasks
		// it.
		enableKeyboardView(false);
		mOneHandModeSelectionDlg.show();
	}
	/**
	 * Does nothing when no dialog is tracked; otherwise dismisses it and removes the mask.
	 */
	private void hideOneHandModeSelectionDlg(){
		if(mOneHandModeSelectionDlg!=null){
			mOneHandModeSelectionDlg.dismiss();
			mOneHandModeSelectionDlg = null;
			enableKeyboardView(true);
		}
	}
	
	//한손 배열 사용의 경우 팝업창을 통한 토글기능 제공
	public void toggleOneHandMode() {
		try {
				// The dialog is offered only when one-hand mode is off; otherwise this turns it
				// straight off. Any exception is swallowed after the keyboard is unmasked.
				if(!TSKeyboardSettings.getInstance(this.getContext()).isOneHandModeRun()) {
					showOneHandeModeDlg();
				} else {
					setOneHandMode("one_hand_none", true);
				}
		} catch (Exception e) {			
			mOneHandModeSelectionDlg = null;
			enableKeyboardView(true);
		}
	}

	// 지연 후 한손 모드 변경
	private void setOneHandModeWithDelay(String strOneHandMode , long dwDelay){
		// Posts the change instead of applying it at once; the copied mode string rides in msg.obj
		// and is read back in handleMessage.
		if(mLayoutHandler==null){
			mLayoutHandler = new OneHandModeMsgHandler(this);
		}
		String oneHandMode = new String(strOneHandMode);
		Message msg = Message.obtain(mLayoutHandler, MSG_CHANGE_ONE_HAND_MODE, oneHandMode);
		mLayoutHandler.sendMessageDelayed(msg, dwDelay);
	}

	/**
	 * Only portrait honours left or right; in landscape, and for any unrecognised string, the mode
	 * resolves to none. For example "one_hand_left" in portrait sets the left button to 3 and the
	 * right to 2, while in landscape both get 1.
	 */
	public void setOneHandMode(String strOneHandMode, boolean bSaveToPref){
		int nMode=ONE_HAND_NONE;
		boolean bLandScape = DeviceInfo.getInstance(getContext()).isLandScape();
		if(!bLandScape) {
			boolean bIsRight = strOneHandMode.equals("one_hand_right");
			boolean bIsLeft = strOneHandMode.equals("one_hand_left");
			
			if(bIsRight) {
				nMode = ONE_HAND_RIGHT;
			} else if(bIsLeft) {
				nMode = ONE_HAND_LEFT;
			}
			
		}
		
		// default falls through to the none case, so unknown codes show both buttons in state 1.
		switch(nMode){
		default:
		case ONE_HAND_NONE:
				mLeftHandButton.setState(1);
				mRightHandButton.setState(1);
			break;
		case ONE_HAND_LEFT:
			mLeftHandButton.setState(3);
			mRightHandButton.setState(2);
			break;
		case ONE_HAND_RIGHT:
			mLeftHandButton.setState(2);
			mRightHandButton.setState(3);
			break;
		}
		// Saves the string as given, not the resolved mode, so a left or right choice made in
		// landscape is still stored and takes effect in portrait.
		if(bSaveToPref) TSKeyboardSettings.getInstance(getContext()).setOneHandeMode(strOneHandMode);
		if(mInputView!=null)
			mInputView.redarwAllViews();
	}
	
	public boolean onSuggestionSelected(int eventSource, CharSequence text, boolean bMakeFirst) {
		if(mInputView!=null)
			return mInputView.onSuggestionSelected(eventSource, text, bMakeFirst);
		else
			return false;
	}

	/**
	 * Null once releaseMemory has cleared the input view.
	 */
	public TSSuggestAI getSuggestionAI(){
		TSSuggestAI result = null;
		if (mInputView!=null) {
			result = mInputView.getSuggestionAI();
		}
		return result;
	}
	
	public boolean isSuggestDicOpen(){
		if(mInputView!=null)
			return mInputView.isSuggestDicOpen();
		else
			return false;
	}


	public boolean isToolbarShown(){
		if(mMultiToolbarView!=null)
			return mMultiToolbarView.isShown();
		else
			return false;
	}
	public TSDicToolbar getDicToolbar(){
		TSDicToolbar result = null;
		if(mMultiToolbarView!=null)
			result = mMultiToolbarView.getDicToolbar();
		return result;
	}
	public boolean hasSuggestions(){
		boolean result=false;
		if(mMultiToolbarView!=null)
			result = mMultiToolbarView.hasSuggestions();
		return result;
	}
	public void setSuggestions(TSDicCandidateSet set, int cursor){
		if(mMultiToolbarView!=null){
			mMultiToolbarView.setSuggestions(set, cursor);
		}
	}
	
	// 키보드 창이 숨겨질 때
	public void onHideWindow() {
		if(mInputView!=null)
			mInputView.onHideWindow();
	}

	/*
	 * 메모리 해제 및 필요한 자원을 위해 
	 */
	public void releaseMemory(){
		if(mInputView!=null){
			mInputView.releaseMemory();
			mInputView = null;			
		}
		if(mMultiToolbarView!=null){
			mMultiToolbarView.releaseMemory();
			mMultiToolbarView = null;
		}
		if(mBGBitmap!=null) {
			mBGBitmap.recycle();
			mBGBitmap = null;
		}
		hideOneHandModeSelectionDlg();
	}
	// 입력 종료
	public void onFinishInput() {
		hideOneHandModeSelectionDlg();
		
		if(mInputView!=null)
			mInputView.onFinishInput();
	}
	
	public void onKeyboardChanged(){
		if(mInputView!=null)
			mInputView.onKeyboardChanged();
	}
	public TSKeyboard getCurrentMainKeyboard(){
		if(mInputView!=null)
			return mInputView.getCurrentMainKeyboard();
		else
			return null;
	}
	public int getCurrentKeyboardChainID(){
		return mCurKeyboardCahinID;
	}
	
	public TSKeyboardChain getCurrentKeyboardChain(){
		return mCurKeyboardCahin;
	}
	
	/**
	 * @return 현재 사용중인 키보드의 언어코드를 리턴함.
	 */
	public String getCurrentLangageCode(){
		// Any exception, including a cleared input view, yields the empty string.
		try{
			return mInputView.getCurrentLangageCode();
		}catch(Exception e){
			return "";
		}		
	}

	/**
	 * Stores the chain before forwarding it, then tells the toolbar last that the chain changed.
	 */
	public void setKeyboardChain(TSKeyboardChain endlessKeyboards, int language) {
		mCurKeyboardCahin = endlessKeyboards;
		mCurKeyboardCahinID = language;
		
		if(mInputView!=null)
			mInputView.setKeyboardChain(endlessKeyboards, language);
		if(mMultiToolbarView!=null)
			mMultiToolbarView.onKeyboardChainChanged();
	}
	
	// 키보드가 보여질때 호출
	public void onStartInputView(EditorInfo attribute, TSKeyboardChain endlessKeyboards, int chainId) {
		// Order matters: the dialog is closed, settings applied, the chain stored and the input
		// view started; only then may imeOptions gain IME_FLAG_NO_EXTRACT_UI, so the toolbar
		// receives the modified EditorInfo while the input view received it earlier.
		hideOneHandModeSelectionDlg();
		
		TSKeyboardSettings keyboardSettings = TSKeyboardSettings.getInstance(getContext());

		applySettings();
		mCurKeyboardCahin = endlessKeyboards;
		mCurKeyboardCahinID = chainId;
		if(mInputView!=null) {
			mInputView.onStartInputView(attribute, endlessKeyboards, chainId);
		}
				
		// 전체화면 설정이 꺼져 있으면 추출 UI를 사용하지 않음
		if(!keyboardSettings.isFullscreenEnabled())
			attribute.imeOptions |= android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI;
		
		if(mMultiToolbarView!=null) {
			mMultiToolbarView.onStartInputView(attribute);
		}
		
		invalidate();
		
	}
	
	// 가상 키보드 표시/숨김 시 호출
	public void OnShow(boolean bShow) {
		// Each show starts a statistics session and each hide ends one, before the views are told.
		TSStastics stastics = TSStastics.getInstance(getContext());
		if(stastics != null){
			if(bShow==true){
				stastics.startSession();
			}else {
				stastics.endSession();
			}
		}
		if(mInputView!=null)
			mInputView.OnShow(bShow);

		if(mMultiToolbarView!=null)
			mMultiToolbarView.OnShow(bShow);
	}
	
	public void resetAll(boolean resetSpellAI){
		if(mInputView!=null)
			mInputView.resetAll(resetSpellAI);
	}
	
	/**
	 * Paints the part of this layout's background lying under view into dstRect. The offset is
	 * view's window position minus the layout's; e.g. view at (100,400) and layout at (0,300) give
	 * (100,100), and with dstRect at (10,20) the canvas shifts by (-90,-80), so layout point
	 * (100,100) lands at (10,20).
	 */
	public static void copyBackground(View view, Canvas canvas, Rect dstRect)
	{		
		// Draws nothing if no layout exists or it is not currently shown.
		if(singletone==null || !singletone.isShown()) return;

		int[] rootPos = new int[2];
		int[] posInWindow  = TSGraphicsUtil.getPositionInWindow(view);
		rootPos[0] = posInWindow[0];
		rootPos[1] = posInWindow[1];
		
		posInWindow  = TSGraphicsUtil.getPositionInWindow(singletone);
		rootPos[0] -= posInWindow[0];
		rootPos[1] -= posInWindow[1];
		
		// save and restore keep the clip and translation from leaking into the caller's later
		// drawing.
		canvas.save();
		canvas.clipRect(dstRect);
		canvas.translate(-rootPos[0]+dstRect.left, -rootPos[1]+dstRect.top);		
		
		singletone.drawOnBuffer(canvas);
		
		canvas.restore();
	}			
	
	private void drawOnBuffer(Canvas canvas)
	{			
		if(canvas==null) return;
	
		// 기본 배경 영역
		RectPool rPool = RectPool.getInstance();
		// Target rect comes from a shared pool and is handed back at the end.
		TSRect rRect = rPool.obtainRect();
		Rect rect = rRect.rect;

		try {
				rect.set(0,  0,  this.getWidth(),  this.getHeight());
				
				if(mBGBitmap!=null) {
					// The whole bitmap is scaled to fill the layout's current size.
					TSRect bounds = rPool.obtainRect(0, 0, mBGBitmap.getWidth(), mBGBitmap.getHeight());
					Rect defaultBGRect = bounds.rect;
					canvas.drawBitmap(mBGBitmap, defaultBGRect, rect, null);
					rPool.recycleRect(bounds);
				} else {
					TSGlobalIME ime = TSGlobalIME.getIme();
					if( ime!=null)
					{
						SkinObject_Background bgObj = ime.getCurrentSkin().getBackgroundSkin();
						// CLEAR mode clears the canvas whatever the colour, then the skin image is
						// drawn over the full rect.
						canvas.drawColor(bgObj.mColor, PorterDuff.Mode.CLEAR);
						TSGraphicsUtil.drawImage(canvas, bgObj.mImage, rect);
					}
				}			
	
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Outside the try, so the pooled rect is returned even when drawing threw.
		rPool.recycleRect(rRect);
	}			
	
	@Override
	protected void onDraw(Canvas canvas) {
		drawOnBuffer(canvas);
	}
	
	
	/*
	 * 플로팅 뷰가 보이고 있는지
	 */
	public boolean isExtraViewShowing(){
		return mMaskView!=null;
	}
	
	/*
	 * 키보드 뷰 활성화/비활성화
	 */
	public synchronized void enableKeyboardView(boolean enable){

		ViewGroup container = (ViewGroup)this.getParent();
		
		if(mInputView!=null)
			mInputView.setEnabled(enable);
			
		if(enable){
			try{
				if(mMaskView!=null)
					container.removeView(mMaskView);
				mMaskView = null;
			}catch(Exception e){
				e.printStackTrace();
			}
		}else{
			if(mMaskView==null){
				// Captures this layout's size at call time; MaskView measures itself to these
				// values through resolveSize.
				mMaskView = new MaskView(getContext(), getWidth(), getHeight());
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
				mMaskView.setVisibility(View.VISIBLE);					
				container.addView(mMaskView, params);
			}
		}
	}
	
	/**
	 * Inner class so it can reach mInputView. Fills itself with translucent black (alpha 0xa0 of
	 * 0xff) and returns true for every touch, so views beneath get none; only ACTION_DOWN notifies
	 * the input view.
	 */
	class MaskView extends View{
		int mWidth = 0;
		int mHeight = 0;
		public MaskView(Context context, int width, int height){
			super(context);
			mWidth = width;
			mHeight = height;
		}
		
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(resolveSize(mWidth, widthMeasureSpec), resolveSize(mHeight, heightMeasureSpec));
		}

		protected void onDraw(Canvas canvas){
			canvas.drawColor(0xa0000000);
		}
		
		public boolean onTouchEvent(MotionEvent me){
			boolean consumed = true;
			int ptAction = (me.getAction() & MotionEvent.ACTION_MASK);
			switch(ptAction){
			case MotionEvent.ACTION_DOWN :
				if(mInputView!=null)
					mInputView.onMaskViewClicked();
				break;
			case MotionEvent.ACTION_MOVE :
				break;
			case MotionEvent.ACTION_UP :
				break;
			}
			return consumed;
		}
	}


	/*
	 * 제스쳐 관련 인터페이스
	 */
	static final int SWIPE_MIN_DISTANCE = 120;
	/**
	 * A fling counts as a horizontal swipe when vertical drift is at most 250 px, horizontal
	 * travel exceeds 120 px and horizontal speed exceeds 200 px/s. E.g. x from 400 to 200 with 30
	 * px drift at -900 px/s is a right-to-left swipe.
	 */
	static final int SWIPE_MAX_OFF_PATH = 250;
	static final int SWIPE_THRESHOLD_VELOCITY = 200;
	private static int s_GESTURE_THRESHOLD = 0;
	private GestureDetector mGestureScanner;
	private boolean mbEnableToolbar;

	@Override
	public boolean onDown(MotionEvent e) {
		// Each new gesture clears the consumed flag so a previous swipe cannot affect the new
		// touch.
		setTouchConsumedByGesture(false);
		return false;
	}
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// While the input view reports a slide running, the fling is reported handled and no swipe
		// is checked.
		if(mInputView!=null){
			if(mInputView.isSlidRunning()){
				return true;
			}
		}
		boolean result = true;
		try {
			// Too much vertical drift returns false; otherwise true is returned even when neither
			// swipe qualifies.
			if(Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)  result = false;
			else if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)  onSwipeRightToLeft();
			else if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) onSwipeLeftToRight();
		} catch(Exception e) {
			// nothing
		}
		return result;
	}
	@Override
	public void onLongPress(MotionEvent e) {
	}
	@Override
	public void onShowPress(MotionEvent e) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	private Point mGestureStartPos, mGestureEndPos;
	private boolean canRunGesture(){
		boolean result = false;
		return result;
	}		
	private boolean isGestureEvent(MotionEvent ev){
		return false;
	}
	private void setTouchConsumedByGesture(boolean bConsumed){
		if(mInputView!=null)
			mInputView.setTouchConsumedByGesture(bConsumed);
	}

	/**
	 * Transitions: none becomes right, left becomes none, right stays. Only a real change marks
	 * the touch consumed and posts the new mode after 200 ms.
	 */
	private void onSwipeLeftToRight() {
		if(!canRunGesture()) return;
		String oneHandMode = TSKeyboardSettings.getInstance(getContext()).getOneHandeMode();
		String nextOneHandMode = oneHandMode;
		if(oneHandMode.equals("one_hand_none")) {
			nextOneHandMode = "one_hand_right";
		} else if(oneHandMode.equals("one_hand_right")) {
			nextOneHandMode = oneHandMode;
		} else if(oneHandMode.equals("one_hand_left")) {
			nextOneHandMode = "one_hand_none";
		}
		if(!nextOneHandMode.equals(oneHandMode)) {
			setTouchConsumedByGesture(true);
			setOneHandModeWithDelay(nextOneHandMode, 200);
		}
	}
	/**
	 * Mirror of onSwipeLeftToRight: none becomes left, right becomes none, left stays, and only a
	 * change is posted after 200 ms.
	 */
	private void onSwipeRightToLeft() {
		if(!canRunGesture()) return;	

		String oneHandMode = TSKeyboardSettings.getInstance(getContext()).getOneHandeMode();
		String nextOneHandMode = oneHandMode;
		if(oneHandMode.equals("one_hand_none")) {
			nextOneHandMode = "one_hand_left";
		} else if(oneHandMode.equals("one_hand_left")) {
			nextOneHandMode = oneHandMode;
		} else if(oneHandMode.equals("one_hand_right")) {
			nextOneHandMode = "one_hand_none";
		}
		if(!nextOneHandMode.equals(oneHandMode)) {
			setTouchConsumedByGesture(true);
			setOneHandModeWithDelay(nextOneHandMode, 200);
		}
	}

	public void toggleToolbar() {
	}
}
