/*
 * Shows a dialog with one text field and passes the entered text to a callback when OK is pressed.
 * show() builds the field from a layout resource and adds OK and Cancel buttons. It then forces
 * the soft keyboard to stay visible and posts a delayed message so a handler can focus the field
 * and select its text. The font size comes from the screen size and is kept in a static field that
 * later instances reuse. The dialog id and the extra object let one callback tell apart the
 * dialogs that share it.
 */
package com.ralnelia.gkbd.view.popup;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.UnitUtil;

import org.xmlpull.v1.XmlPullParser;

public class TSStringInputDlg extends AlertDialog.Builder {
	/**
	 * Posts the delayed focus request made at the end of show(); it keeps a strong reference to
	 * this builder.
	 */
	TSStringInputDlgHandler mFocusHandler = new TSStringInputDlgHandler(this);
	
	private EditText mEditText = null;
	private Context mContext = null;
	private Object mExtraData = null;
	private String mDefaultString = null;
	private int mDlgID = 0;
	private Callback mCallback = null;
	/**
	 * Zero means not computed yet; once set, every later instance reuses it.
	 */
	private static float mFontSize = 0;// 글자 크기(SP 단위)
	
	public static interface Callback {
		public void onTSStringInputDlgClosed(TSStringInputDlg _dlg, String _str);
	};
	
	public TSStringInputDlg(Context _context, int _dlgID, Callback _callback) {
		super(_context);
		mContext = _context;
		mDlgID = _dlgID;
		mCallback = _callback;
		mDefaultString = null;
		
		//폰트 크기 구함
		caclaFontSize();
	}
	
	/**
	 * Can be called before or after show(); once the field exists, it also updates the visible
	 * text.
	 */
	public void setDefaultString(String defaultString) {
		mDefaultString = defaultString;
		if (mEditText != null)
			mEditText.setText(mDefaultString == null ? "" : mDefaultString);
	}
	
	public int getDlgID() {
		return mDlgID;
	}
	
	public void setExtraObject(Object extra) {
		mExtraData = extra;
	}
	
	public Object getExtraObject() {
		return mExtraData;
	}
	
	/**
	 * Only OK has a listener, so the callback runs on OK and never on Cancel. On OK the callback
	 * gets whatever getResultString reads from the field at that moment.
	 */
	public AlertDialog show() {
		setView(makeContentView(mContext));
		
		setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mCallback != null)
					mCallback.onTSStringInputDlgClosed(TSStringInputDlg.this, getResultString());
			}
		});
		
		setNegativeButton(android.R.string.cancel, null);
		
		create();
		
		AlertDialog dlg = super.show();
		// Set on the shown dialog's window so the soft keyboard is kept visible while the dialog
		// is up.
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		// Focus and select-all are applied 200 ms after showing, through the handler, not right
		// away.
		mFocusHandler.sendEmptyMessageDelayed(0, 200);
		
		return dlg;
	}
	
	/**
	 * Finds the layout "def_edit_text" by name and walks its XML until the first EditText start
	 * tag. It then builds an EditText from that tag's attributes. If the document ends with no
	 * such tag, the attribute set is null. If the lookup or parse throws, it falls back to a plain
	 * EditText.
	 */
	private EditText createEditText(Context _context) {
		EditText edittext = null;
		Resources res = _context.getResources();
		XmlResourceParser parser = null;
		try {
			int resid = res.getIdentifier("def_edit_text", "layout", _context.getPackageName());
			parser = _context.getResources().getXml(resid);
			
			int type = 0;
			for (;;) {
				try {
					type = parser.next();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				
				AttributeSet as = null;
				if (type == XmlPullParser.START_TAG && parser.getName().equals("EditText")) {
					// 태그 데이터
					as = Xml.asAttributeSet(parser);
				}
				// 문서의 끝이 아니면 계속
				else if (type != XmlPullParser.END_DOCUMENT) {
					continue;
				}
				// Reached either with the EditText tag's attributes or, at END_DOCUMENT, with a
				// null attribute set.
				edittext = new EditText(_context, as);
				break;
			}
		}
		catch (Exception e) {
		}
		finally {
			if (parser != null)
				parser.close();
		}
		
		if (edittext == null)
			edittext = new EditText(_context);
		
		return edittext;
	}
	
	/**
	 * Builds the field only once, so later calls return the same instance.
	 */
	private View makeContentView(Context _context) {
		if (mEditText == null) {
			mEditText = createEditText(_context);
			if (mEditText != null) {
				mEditText.setText(mDefaultString == null ? "" : mDefaultString);
				mEditText.setBackgroundColor(Color.WHITE);
				mEditText.setTextColor(Color.BLACK);
				// setTextSize(float) reads its value in SP, which is the unit caclaFontSize
				// stores.
				mEditText.setTextSize(mFontSize);
				mEditText.setCursorVisible(true);
			}
		}
		return mEditText;
	}
	
	/**
	 * Returns null if the field was never built, since the NullPointerException from mEditText is
	 * caught.
	 */
	public String getResultString() {
		try {
			return mEditText.getText().toString();
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Fits a sample string into a target box of 60% of the shorter screen side by 80% of one
	 * twenty-sixth of the longer side. For example, on 1080x1920 the box is 648 by about 59 px.
	 * The fitted pixel size is then stored in SP.
	 */
	private void caclaFontSize() {
		if (mFontSize != 0)
			return;
		
		Paint paint = new Paint();
		final Rect screenRact = DeviceInfo.getInstance(mContext).getScreenRect();
		final float needWidth = Math.min(screenRact.width(), screenRact.height()) * 0.6f;
		final float needHeight = 0.8f * (Math.max(screenRact.width(), screenRact.height()) / 26.0f);
		mFontSize = TSGraphicsUtil.calcFitFontSizeForRect(paint, "ONE_HAND_MODE", needWidth, needHeight);// 픽셀단위임..
		mFontSize = UnitUtil.SPFromSize(mFontSize);
	}
	
	/**
	 * Any message turns on select-all-on-focus and then requests focus, so any default text is
	 * selected once the field gains focus.
	 */
	static class TSStringInputDlgHandler extends Handler {
		TSStringInputDlg mDlg;
		
		public TSStringInputDlgHandler(TSStringInputDlg dlg) {
			mDlg = dlg;
		}
		
		public void handleMessage(Message msg) {
			if (mDlg == null || mDlg.mEditText == null)
				return;
			
			EditText edittext = mDlg.mEditText;
			edittext.setSelectAllOnFocus(true);
			edittext.requestFocus();
		}
	};
	
}
