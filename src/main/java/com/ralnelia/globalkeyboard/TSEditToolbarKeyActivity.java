/*
 * Lets the user replace each of the ten characters of the number-pad toolbar string, one editor
 * per character, and shows the result live in a toolbar preview. onCreate wires the ten
 * editor/label pairs and the save and cancel buttons, then reloadSetting fills the editors from
 * the stored string and loads a skin into the preview. Every text change runs redrawPreview, which
 * rebuilds the ten-character string and pushes it to the preview. Save writes that same string
 * back to settings. The skin is loaded once and released in onDestroy.
 */
package com.ralnelia.globalkeyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.skinpack.TSSkinPackManager;
import com.ralnelia.gkbd.util.UnitUtil;
import com.ralnelia.gkbd.view.toolbar.TSNumPadToolbarPreview;

public class TSEditToolbarKeyActivity extends TSActivity implements TextWatcher {
	/**
	 * Editor i holds character i of the toolbar string, and its label sits at the same index in
	 * mLabels.
	 */
	private EditText []mEditors;
	private TextView []mLabels;
	/**
	 * The ids are ordered for keys 1 to 9 and then 0, position for position with mLabelIDS.
	 */
	private static int []mEditorIDS = {
		R.id.et_num_1,
		R.id.et_num_2,
		R.id.et_num_3,
		R.id.et_num_4,
		R.id.et_num_5,
		R.id.et_num_6,
		R.id.et_num_7,
		R.id.et_num_8,
		R.id.et_num_9,
		R.id.et_num_0
	};
	private static int []mLabelIDS = {
		R.id.tv_num_1,
		R.id.tv_num_2,
		R.id.tv_num_3,
		R.id.tv_num_4,
		R.id.tv_num_5,
		R.id.tv_num_6,
		R.id.tv_num_7,
		R.id.tv_num_8,
		R.id.tv_num_9,
		R.id.tv_num_0
	};
	
	private TSSkin mCurSkin;
	private TSNumPadToolbarPreview mPreView;
	/**
	 * The toolbar string read from settings. Any editor that is blank falls back to this string's
	 * character at the same index.
	 */
	private String mOrginStringSet;
	
	public static void startActivity(Context context){
		Intent intent;
		intent = new Intent( Intent.ACTION_VIEW);
		intent.setClass( context, TSEditToolbarKeyActivity.class);
		// FLAG_ACTIVITY_NEW_TASK is needed when the given context is not an Activity.
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity( intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.edit_toolbarkey_activity);

		mEditors = new EditText[10];
		mLabels = new TextView[10];
		
		Button btnSave = (Button)TSEditToolbarKeyActivity.this.findViewById( R.id.btn_save);
		Button btnCancel = (Button)TSEditToolbarKeyActivity.this.findViewById(R.id.btn_cancel);
		
		btnSave.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TSEditToolbarKeyActivity.this.saveResult();
				TSEditToolbarKeyActivity.this.finish();
			}
		});
		
		btnCancel.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TSEditToolbarKeyActivity.this.finish();
			}
		});
		
		float fontSize = 0;
		for( int i = 0; i < 10; i++) {
			mEditors[i] = (EditText)this.findViewById( mEditorIDS[i]);
			mLabels[i] = (TextView)this.findViewById( mLabelIDS[i]);
			mEditors[i].setFocusable( true);
			mEditors[i].setTag( String.valueOf(i));
			
			mEditors[i].setOnFocusChangeListener( new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					EditText editor = (EditText)v;
					// On focus gain the current text is stored in the tag, replacing the index
					// string set above. Setting the same text again and selecting its length puts
					// the cursor after the current character.
					if( hasFocus) {
						CharSequence curContent = editor.getText();
						editor.setTag( curContent);
						editor.setText( curContent);
						
						if( curContent != null) {
							editor.setSelection( curContent.length());
						}
					} else {
						// restore the previous content when the editor was left empty
						CharSequence curContent = editor.getText();
						if( curContent == null || curContent.length() < 1) {
							CharSequence tagcurContent = (CharSequence)editor.getTag();
							if( tagcurContent != null) {
								editor.setText( tagcurContent);
							}
						}
					}
				}
			});

			// This activity watches all ten editors, so any edit refreshes the preview.
			mEditors[i].addTextChangedListener( this);
			
			// (i+1)%10 gives the labels "1." for i=0, "9." for i=8 and "0." for i=9, matching the
			// id order.
			mLabels[i].setText( String.valueOf( (i+1)%10 ) + ".");
			
			if( fontSize == 0) {
				// The size is taken from the first editor only: 80% of its text size, converted to
				// SP. It is then reused for every label and editor.
				fontSize = UnitUtil.SPFromSize( mEditors[i].getTextSize() * 0.8f);
			}
			mLabels[i].setTextSize( fontSize);
			mEditors[i].setTextSize( fontSize);
		}
		
		mPreView = (TSNumPadToolbarPreview)this.findViewById( R.id.preview_toolbar);
		
		// This runs last because it fills the editors and the preview created above.
		this.reloadSetting();
	}
	
	private void reloadSetting() {
		TSKeyboardSettings settings = TSKeyboardSettings.getInstance( TSEditToolbarKeyActivity.this);
		mOrginStringSet = settings.getNumPadToolbarString();
		for( int i = 0; i < 10; i++) {
			// This relies on the stored string having at least ten characters. Each editor
			// receives exactly one of them.
			char c = mOrginStringSet.charAt(i);
			mEditors[i].setText( String.valueOf(c));
		}

		TSSkin curSkin = null;
		try {
			// The skin is looked up only while none is held. An unknown id falls back to the
			// default skin. Any exception leaves mCurSkin null, and the preview then receives
			// null.
			if( mCurSkin == null) {
				curSkin = TSSkinPackManager.getInstance(TSEditToolbarKeyActivity.this).getSkin( settings.getCurSkinID());
				if( curSkin == null) {
					curSkin = TSSkinPackManager.getDefaultSkin( TSEditToolbarKeyActivity.this);
				}
				mCurSkin = curSkin;
				mCurSkin.readyToDraw();
			}
		} catch (Exception e) {
			mCurSkin = null;
		}

		mPreView.setSkin( mCurSkin);
		mPreView.setString( mOrginStringSet);
	}
	
	@Override
	protected void onDestroy() {
		if( mCurSkin != null) {
			mCurSkin.releaseMemory();
			mCurSkin = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onDelayEvent(int what, Object extra) {
	}
	
	/**
	 * Builds the string from each editor's trimmed text, taking its first character, or the
	 * original character when the text is empty. For example, with the original "1234567890" and
	 * editor 2 holding " ab", the result is "12a4567890". On any exception it returns "".
	 */
	private String redrawPreview() {
		String retStr = "";
		try {
			StringBuffer tmpBuff = new StringBuffer();
			for( int i = 0; i < 10; i++) {
				CharSequence cs = mEditors[i].getText();
				if( cs == null || cs.length() < 1) {
					tmpBuff.append( mOrginStringSet.charAt(i));
				} else {
					String tmpStr = cs.toString().trim();
					if( tmpStr.length() < 1) {
						tmpBuff.append( mOrginStringSet.charAt(i));
					} else {
						tmpBuff.append( tmpStr.charAt(0));
					}
				}
			}
			
			retStr = tmpBuff.toString();
			if( mPreView != null) {
				mPreView.setString( tmpBuff.toString());
			}
		} catch( Exception e) {
		}
		
		return retStr;
	}
	
	public void saveResult() {
		// The saved value is exactly the string the preview shows.
		String result = this.redrawPreview();
		TSKeyboardSettings.getInstance( this).setNumPadToolbarString( result);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void afterTextChanged(Editable s) {
		// Both this method and onTextChanged redraw, so each edit redraws twice. The setText calls
		// in reloadSetting also trigger these redraws.
		this.redrawPreview();
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		this.redrawPreview();
	}
}
