/*
 * Edits one label group of saved sentences stored in TSKeyboardDB: the label text, a list of
 * sentences, and an add button. The activity serves as data source and delegate for the
 * TSSimpleListView, as callback for each sentence cell, and as callback for TSStringInputDlg.
 * Every edit goes through a string dialog. Its id (label edit, sentence edit or add new) decides
 * in onTSStringInputDlgClosed what is saved. After a sentence change, reloadFQUSData refetches the
 * label and items and the list reloads.
 */
package com.ralnelia.globalkeyboard;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.fqus.TSFQUSItem;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.view.customview.TSImageButton;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSTextButton;
import com.ralnelia.gkbd.view.customview.listcells.TSFQUSListItemSentence;
import com.ralnelia.gkbd.view.popup.TSStringInputDlg;

import java.util.ArrayList;

public class TSFQUSEditActivity extends TSActivity 
	implements
		TSSimpleListView.DataSource 
		, TSSimpleListView.Delegate
		, TSFQUSListItemSentence.Callback
		, TSStringInputDlg.Callback
	{
	
	public static final String EXTRA_LABEL_ID = "labelid";

	/**
	 * Dialog ids, read back through getDlgID, select the branch taken when a dialog closes.
	 */
	static final int DLG_ID_LABEL_EDIT = 0;
	static final int DLG_ID_STRING_EDIT = 1;
	static final int DLG_ID_STRING_ADDNEW = 2;
	
	TextView mLabelView;
	TSTextButton mEditButton;
	
	TSImageButton mAddNewButton;
	TSSimpleListView mListView;
	
	/**
	 * Sentences of the current label. This is null when loading fails, and the list then reports
	 * zero rows.
	 */
	ArrayList<TSFQUSItem> mListDataset;
	int mLabelDBID;
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView( R.layout.fqus_edit_activity);
		
		// Label id 1 is used when the intent carries no id.
		mLabelDBID = this.getIntent().getIntExtra( EXTRA_LABEL_ID, 1);
		
		mLabelView = (TextView)this.findViewById( R.id.label_text);
		mEditButton = (TSTextButton)this.findViewById( R.id.btn_edit);
		mListView = (TSSimpleListView)this.findViewById( R.id.list_view);
		mAddNewButton = (TSImageButton)this.findViewById( R.id.btn_add_new);
		
		// The label and dataset are loaded before the list view receives this activity as source
		// and delegate.
		this.reloadFQUSData();
		
		mListView.prepareSource( this, this);
		mEditButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TSStringInputDlg dlg = new TSStringInputDlg( TSFQUSEditActivity.this, DLG_ID_LABEL_EDIT, TSFQUSEditActivity.this);
				dlg.setTitle( R.string.title_fqus_label);
				dlg.setDefaultString( mLabelView.getText().toString());
				dlg.show();
			}
		});
		
		Resources res = this.getResources();
		Drawable drawables[] = new Drawable[2];
		drawables[0] = res.getDrawable( R.drawable.btn_fqus_add);
		drawables[1] = res.getDrawable( R.drawable.btn_fqus_add_over);

		mAddNewButton.setImage( drawables[0], drawables[1]);
		mAddNewButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFQUSItemAddNewButtonClicked();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// The current id is kept when the extra is missing. The data is refetched on each resume,
		// so changes made elsewhere appear.
		mLabelDBID = this.getIntent().getIntExtra( EXTRA_LABEL_ID, mLabelDBID);
		this.reloadFQUSData();
		mListView.reloadData();
	}
	
	public void updateAllViews() {
		this.reloadFQUSData();
		mListView.reloadData();
	}

	/**
	 * On failure the label stays "" and mListDataset stays null. The database is closed on every
	 * path.
	 */
	protected void reloadFQUSData() {
		String lbl = "";

		TSKeyboardDB db = null;
		mListDataset = null;
		try {
			db = TSKeyboardDB.getDatabase( this);
			lbl = db.getFQUSLabel( mLabelDBID);
			mListDataset = db.getFQUSItems( mLabelDBID);
			db.close();
			db = null;
		} catch( Exception e) {
			try { db.close(); }
			catch( Exception e1) {;}
			db = null;
		} finally {
			try { db.close(); }
			catch( Exception e) {;}
		}
		
		if( mLabelView != null) {
			mLabelView.setText( lbl);
		}
	}

	@Override
	public int getTSSimpleListViewDividerColor(TSSimpleListView list) {
		// An opaque ARGB colour used for the one-pixel-high dividers.
		return 0xffafafaf;
	}

	@Override
	public int getTSSimpleListViewDividerHeight(TSSimpleListView list) {
		return 1;
	}

	@Override
	public int getTSSimpleListViewSelectItemColor(TSSimpleListView list) {
		return 0xfff4c466;
	}

	@Override
	public boolean isEnableItemOnTSSimpleListView(TSSimpleListView list, int idx) {
		return true;
	}

	@Override
	public void onTSSimpleListViewItemClick(TSSimpleListView list, int idx) {
		// Tapping a row opens the same dialog as the cell's edit button.
		TSFQUSItem item = (TSFQUSItem)this.getTSSimpleListViewItemObject( list, idx);
		this.onFQUSItemEditButtonClicked( item);
	}

	@Override
	public void onTSSimpleListViewScrollStateChanged(TSSimpleListView list, int idx) {
	}

	@Override
	public int getTSSimpleListViewItemCount(TSSimpleListView list) {
		try {
			// A null dataset throws here, and the catch turns that into 0 rows.
			return mListDataset.size();
		} catch( Exception e) {
			return 0;
		}
	}

	@Override
	public Object getTSSimpleListViewItemObject(TSSimpleListView list, int idx) {
		try {
			// An out-of-range index or a null dataset yields null.
			return mListDataset.get( idx);
		} catch( Exception e) {
			return null;
		}
	}

	@Override
	public View getTSSimpleListViewCellView(TSSimpleListView list, int idx, View convertView) {
		TSFQUSItem item = (TSFQUSItem)this.getTSSimpleListViewItemObject( list, idx);
		final TSFQUSListItemSentence sentenceView;

		// A recycled view is reused only if it is a sentence cell. New cells get this activity as
		// their callback once, at creation.
		if( convertView instanceof TSFQUSListItemSentence) {
			sentenceView = (TSFQUSListItemSentence)convertView;
		} else {
			sentenceView = TSFQUSListItemSentence.create( TSFQUSEditActivity.this);
			sentenceView.setCallback( this);
		}
				
		sentenceView.setItem( item);

		return sentenceView;
	}

	@Override
	public void onFQUSItemEditButtonClicked(TSFQUSItem item) {
		TSStringInputDlg dlg = new TSStringInputDlg( this, DLG_ID_STRING_EDIT, this);
		// The item travels with the dialog, so the close handler updates it instead of creating a
		// new one.
		dlg.setExtraObject( item);
		dlg.setTitle( mLabelView.getText().toString());
		dlg.setDefaultString( item.mSentence);
		dlg.show();
	}

	@Override
	public void onFQUSItemDeleteButtonClicked(TSFQUSItem item) {
		// The item is removed and then the views reload. On failure the list is left as it was,
		// and the database is closed in finally.
		TSKeyboardDB db = TSKeyboardDB.getDatabase( this);
		
		try {
			db.removeFQUS( item);
			this.updateAllViews();
		} catch( Exception e) {
		} finally {
			try { db.close(); } catch( Exception e) { ;}
		}
	}

	public void onFQUSItemAddNewButtonClicked() {
		// No extra object is set, so the close handler creates a new item under the current label.
		TSStringInputDlg dlg = new TSStringInputDlg( this, DLG_ID_STRING_ADDNEW, this);
		dlg.setTitle( mLabelView.getText().toString());
		dlg.show();
	}

	@Override
	public void onTSStringInputDlgClosed(TSStringInputDlg dlg, String str) {
		TSKeyboardDB db = TSKeyboardDB.getDatabase( this);
		
		int id = dlg.getDlgID();
		try {
			// A null or empty string is rejected with a toast. For example, adding "hello" creates
			// an item with mLID=mLabelDBID and mSentence "hello". saveFQUS handles both new and
			// edited items.
			if( id == DLG_ID_STRING_EDIT || id == DLG_ID_STRING_ADDNEW) {
				if( str != null && str.length() >= 1) {
					TSFQUSItem item = (TSFQUSItem)dlg.getExtraObject();
					if( item == null) {
						item = new TSFQUSItem();
						item.mLID = mLabelDBID;
					}
					item.mSentence = str;
					
					db.saveFQUS( item);
					
					this.updateAllViews();
				} else {
					this.showError( R.string.fqus_alert_string_size_zero);
				}
			} else if( id == DLG_ID_LABEL_EDIT) {
				if( str != null && str.length() >= 1) {
					// Only the label text is updated in place; the list is not reloaded.
					db.saveFQUSLabel( mLabelDBID, str);

					if( mLabelView != null) {
						mLabelView.setText( str);
					}	
				} else {
					this.showError( R.string.fqus_alert_string_size_zero);
				}
			}
		} catch( Exception e) {
		} finally {
			// The database is closed whichever branch ran or failed.
			try { db.close(); } catch (Exception e) {;}
		}
	}
	
	protected void showError( int stringID) {
		Toast.makeText( this, stringID, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onDelayEvent(int what, Object extra) {
	}
}
