/*
 * Edits the text of one stored emoticon item, chosen by an id passed in the launch intent. A
 * static reference to the live instance lets startActivity finish any earlier editor before
 * opening a new one. onCreate and onResume load the item from TSKeyboardDB, and updateViews shows
 * it. Save writes the text back and then finishes through a delayed MSG_FINISH event.
 */
package com.ralnelia.globalkeyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.ralnelia.gkbd.automata.TSEmoticonItem;
import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.view.customview.TSTextButton;

public class TSEmoticonEditActivity extends TSActivity {
	private TSEmoticonItem mEditItem;
	/**
	 * This is applied to the label editor as its private IME option. It holds the same string as
	 * the intent extra key.
	 */
	public static final String PRIVATE_IME_OPTION_EMOTICON_EDIT = "emoid";
	private static final String EXTRA_EMOTICON_ID = "emoid";
	private EditText mEditTextLabel;
	
	private static final int MSG_FINISH = 0;	
	
	public static void startActivity( Context context, int emoID){
		Intent intent;

		if( singletone != null) {
			try {
				singletone.finish();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			singletone = null;
		}
		
		intent = new Intent( Intent.ACTION_VIEW);
		intent.setClass( context, TSEmoticonEditActivity.class);
		intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK);
		
		intent.putExtra( EXTRA_EMOTICON_ID, emoID);
		
		context.startActivity( intent);
	}
	
	/**
	 * This is set in onCreate, onResume, updateViews and the save click. onDestroy clears it only
	 * while it still points to that instance, so a newer instance's reference survives an older
	 * one's destroy.
	 */
	private static TSEmoticonEditActivity singletone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		singletone = this;
		
		super.onCreate(savedInstanceState);
		this.setContentView( R.layout.emoticon_edit_activity);
		
		mEditTextLabel = (EditText)this.findViewById( R.id.et_label);
		TSTextButton btnSave = (TSTextButton)this.findViewById( R.id.btn_save);
		
		btnSave.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				singletone = TSEmoticonEditActivity.this;
				if( mEditItem == null) {
					// When no item was loaded, save just closes the screen.
					TSEmoticonEditActivity.this.sendDelayEvent( MSG_FINISH, 100);
					return;
				}
				
				// The database is opened and closed around each single call.
				mEditItem.mText = mEditTextLabel.getText().toString();
				
				TSKeyboardDB db =  TSKeyboardDB.getDatabase( TSEmoticonEditActivity.this);
				db.saveEmotionItem( mEditItem);
				db.close();

				// Finishing is deferred: a delayed event with what=MSG_FINISH and delay argument
				// 100 reaches onDelayEvent.
				TSEmoticonEditActivity.this.sendDelayEvent( MSG_FINISH, 100);
			}
		});
		
		// The default of 0 means the extra is missing. Nothing is loaded and the label editor
		// stays as laid out.
		int emoID = this.getIntent().getIntExtra( EXTRA_EMOTICON_ID, 0);
		if( emoID != 0) {
			TSKeyboardDB db =  TSKeyboardDB.getDatabase( this);
			mEditItem = db.getEmotionItemByID( emoID);
			db.close();
			
			this.updateViews();
		}
	}

	@Override
	protected void onDestroy() {
		if( singletone == this) {
			singletone = null;
		}
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		singletone = this;
		super.onResume();

		// The item is reloaded on every resume, so text typed before a pause is replaced by the
		// stored value.
		int emoID = this.getIntent().getIntExtra( EXTRA_EMOTICON_ID, 0);
		if( emoID != 0) {
			TSKeyboardDB db =  TSKeyboardDB.getDatabase( this);
			mEditItem = db.getEmotionItemByID( emoID);
			db.close();

			this.updateViews();
		}
	}
	
	public void updateViews() {
		if( mEditItem != null)
			mEditTextLabel.setText( mEditItem.mText);
		singletone = this;
		
		// An input method can read this option from the EditorInfo of the focused field.
		mEditTextLabel.setPrivateImeOptions( PRIVATE_IME_OPTION_EMOTICON_EDIT);
		if( mEditItem.mText.length() > 0) {
			mEditTextLabel.setSelection( mEditItem.mText.length());
		}
	}
	
	@Override
	public void onDelayEvent(int what, Object extra) {
		if( what == MSG_FINISH) {
			this.finish();
		}
	}
}
