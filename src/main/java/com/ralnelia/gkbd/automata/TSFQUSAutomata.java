/*
 * Drives the keyboard of labelled groups of stored sentences. reloadFQUS, run from setKeyboard,
 * reads every label from the database and writes it onto the keys with codes 29 upward. It also
 * caches each group's sentences in mItems, keyed by the group's database ID as a string. On a key
 * press the group is looked up: a long press or an empty group opens the editor, a single sentence
 * is sent straight to the IME, and several sentences open a menu. The menu reads mSelectedItem
 * through the callbacks this class implements. drawKey shortens each label to fit the key and
 * marks empty groups with a faint "(+)".
 */
package com.ralnelia.gkbd.automata;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.widget.Toast;

import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.fqus.TSFQUSItem;
import com.ralnelia.gkbd.fqus.TSFQUSSet;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.skinpack.SkinObject_Key;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.view.popup.TSMenuDlg;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.util.ArrayList;
import java.util.Hashtable;

public class TSFQUSAutomata extends TSAutomata implements TSMenuDlg.Callback{

	/**
	 * Keys are String.valueOf(dbId); a group for which the database returned no list has no entry.
	 */
	private Hashtable<String, ArrayList<TSFQUSItem>>	mItems;
	/**
	 * The sentences behind the open menu; every menu callback indexes into this list.
	 */
	private ArrayList<TSFQUSItem>	mSelectedItem;
	
	/**
	 * 0 until the first drawKey computes it; after that the same size is used for every key.
	 */
	private float			mTextSize;
	private Rect			mTempRect;
	
	TSMenuDlg			mFQUSDlg;	
	
	@Override public void setKeyboard(TSKeyboard keyboard){
		super.setKeyboard(keyboard);
		
		reloadFQUS();
	}
	
	@Override public boolean canHandleKey(TSKey key, boolean bLongPress){
		// A key is handled only when its code maps to a positive database ID.
		int dbId = TSFQUSSet.getLabelDBIDFromKeyCode(key.mKeyCode);
		return (dbId > 0);
	}
	
	@Override public boolean isLongPressibleKey(TSKey key){
		return canHandleKey(key, true);
	}
	
	private int getItemCountOfKey(TSKey key){
		ArrayList<TSFQUSItem> items = getItemListByKey(key);
		int count = 0;
		if(items != null) count = items.size();
		return count;
	}
	
	@Override
	public TSAutomataResult handleKey(TSKey key, boolean bLongPress){
		int dbId = TSFQUSSet.getLabelDBIDFromKeyCode(key.mKeyCode);

		ArrayList<TSFQUSItem> items = getItemListByKey(key);
		int count = 0;
		if(items != null) count = items.size();
		
		if(bLongPress){
			// A long press always opens the editor; bNoSentence is false here, so no toast
			// appears.
			goToEditActivity(dbId, items, count, false);
			TSGlobalIME.getIme().showFQUSKeyboard(false);
		} else {
			if(count == 0){
				// A tap on an empty group shows a toast prompting the user to add a sentence, then
				// opens the editor.
				goToEditActivity(dbId, items, count, true);
				TSGlobalIME.getIme().showFQUSKeyboard(false);
			} else if(count == 1){
				// A group with exactly one sentence needs no choice, so that sentence is sent at
				// once.
				TSFQUSItem item = items.get(0);
				TSGlobalIME.getIme().onSendString(item.mSentence, 0, 0);
				TSGlobalIME.getIme().showFQUSKeyboard(false);
			} else {
				// With several sentences the keyboard stays open and the menu takes over.
				showListView(items);
			}
		}
		// No result object is returned; every outcome has already gone straight to the IME.
		return null;
	}
	
	@Override public void resetAutomata(boolean bResetKeysetAlso){
		if(mFQUSDlg != null){
			mFQUSDlg.dismiss();
			mFQUSDlg = null;
		}
	}
	
	@Override public void releaseMemory(){
		if(mFQUSDlg != null){
			mFQUSDlg.dismiss();
			mFQUSDlg = null;
		}
	}
	
	protected void goToEditActivity(int dbId, ArrayList<TSFQUSItem> list, int count, boolean bNoSentence){
		// The toast appears only for a short press on an empty group; the editor opens in every
		// case.
		if(count == 0 && bNoSentence){
			String sMsg = ResourceLoader.getInstance(mContext).getString("@string/fqus_alert_register_new", "You should add a sentence first.");
			Toast.makeText(mContext, sMsg, Toast.LENGTH_LONG).show();
		}
		
		TSGlobalIME.getIme().showFQUSEditActivity(dbId);
	}
	
	public void showListView(ArrayList<TSFQUSItem> list){
		mSelectedItem = list;
		
		// Closes any previous menu first, so at most one is open.
		if(mFQUSDlg != null){
			mFQUSDlg.dismiss();
			mFQUSDlg = null;
		}
		// The menu has an empty title and gets its entries through the callbacks; its one button,
		// with ID 0, is Cancel.
		mFQUSDlg = new TSMenuDlg(mContext, "", mKeyboardView, this);
		
		String sCancel = mContext.getResources().getString(android.R.string.cancel);
		mFQUSDlg.addButton(sCancel, 0);
		
		mFQUSDlg.show();
	}
	
	private ArrayList<TSFQUSItem> getItemListByKey(TSKey key){
		int dbId = TSFQUSSet.getLabelDBIDFromKeyCode(key.mKeyCode);
		if(dbId <= 0) return null;
		
		String sHashKey = String.valueOf(dbId);
		if(mItems.containsKey(sHashKey)){
			return mItems.get(sHashKey);
		}
		return null;
	}
	
	protected void reloadFQUS(){
		if(mItems == null) mItems = new Hashtable<String, ArrayList<TSFQUSItem>>();
		else mItems.clear();
		
		TSKey key;
		TSKeyboardDB db = null;
		int i, n, dbId;
		ArrayList<String> allLabel;
		
		// Any exception stops loading quietly, keeping the labels written so far; finally always
		// closes the database.
		try {
			db  = TSKeyboardDB.getDatabase(mContext);
			allLabel = db.getFQUSAllLabel();
			n = allLabel.size();
			for(i=0; i < n; i++){
				// labels go onto the keys with codes 29, 30, ...
				key = mKeyboard.getKeyByCode(29 + i);
				key.mKeyLabel = allLabel.get(i);
				key.mKeyLabelShift = allLabel.get(i);
				
				// The group ID comes from the key code, not from the label's position; label i
				// goes onto key 29 + i.
				dbId = TSFQUSSet.getLabelDBIDFromKeyCode(key.mKeyCode);
				String sKey = String.valueOf(dbId);
				
				ArrayList<TSFQUSItem> sentences = db.getFQUSItems(dbId);
				// A null sentence list leaves no entry, so getItemListByKey returns null and that
				// key counts as empty.
				if(sentences != null){
					mItems.put(sKey, sentences);
				}
			}
		} catch (Exception e) {
		} finally {
			if(db != null){
				try {
					db.close();
				} catch (Exception e) {				
				}
			}
		}
	}
	
	// implementation for Callback of TSMenuDlg
	
	@Override public void onMenuDlgItemSelected(TSMenuDlg dlg, int itemIndex){
		TSGlobalIME ime = TSGlobalIME.getIme();
		// itemIndex indexes the list that showListView stored for this menu.
		ime.onSendString(mSelectedItem.get(itemIndex).mSentence, 0, 0);
		ime.showFQUSKeyboard(false);
	}
	
	@Override public void onMenuDlgButtonClicked(TSMenuDlg dlg, int buttonID){
		dlg.dismiss();
	}

	@Override public int getMenuDlgItemCount(TSMenuDlg dlg) {
		try {
			// When no list has been set yet, the exception is caught and the menu shows 0 items.
			return mSelectedItem.size();
		} catch (Exception e) {			
		}
		return 0;
	}

	@Override public String getMenuDlgLabelText(TSMenuDlg dlg, int itemIndex){
		try {
			return mSelectedItem.get(itemIndex).mSentence;
		} catch (Exception e) {
		}
		return null;
	}
	
	@Override
	public void drawKey(Canvas canvas, Paint paint, TSKey key, SkinObject_Key root, boolean bKeyIsOver, int _overrideTextColor){
		if(root == null) return;
		
		String sText = key.mKeyLabel;
		Rect rect = key.getContentRect();
		int color;
		
		// Sized once so that the sample text "EMAIL " fits within 80% of the key's width and 60%
		// of its height.
		if(mTextSize == 0f){
			mTextSize = TSGraphicsUtil.calcFitFontSizeForRect(paint, "EMAIL ", 0.8f * rect.width(), 0.6f * rect.height());
		}
		
		if(bKeyIsOver){
			color = root.mTxtColorOver;
		} else {
			color = root.mTxtColorNormal;
		}
			
		if(sText != null && sText.length() > 0){
			if(_overrideTextColor != 0){
				paint.setColor(_overrideTextColor);
			} else {
				paint.setColor(color);
			}

			paint.setTextSize(mTextSize);
			// Cut to 80% of the key width with "..." appended; the shortened text is stored in
			// mKeyAbbr for the bubble.
			sText = TSGraphicsUtil.cutString(paint, sText, mTextSize, 0.8f * rect.width(), "...");
			key.mKeyAbbr = sText;
			TSGraphicsUtil.drawString(canvas, paint, rect, sText, 34);
			
			int n = getItemCountOfKey(key);
			if(n < 1){
				// For an empty group, "(+)" goes in a one-line band at the key's bottom, at 80%
				// text size and half the alpha.
				if(mTempRect == null) mTempRect = new Rect();
				paint.setTextSize(mTextSize * 0.8f);
				int h = (int)TSGraphicsUtil.calcfontHeight(paint);
				mTempRect.set(rect);
				mTempRect.top = rect.bottom - h;
				mTempRect.bottom = mTempRect.top + h;
				
				int alpha = paint.getAlpha();
				// Halves the alpha, for example 255 becomes 127, and the original value is
				// restored just after.
				paint.setAlpha(alpha >> 1);
				TSGraphicsUtil.drawString(canvas, paint, mTempRect, "(+)", 36);
				paint.setAlpha(alpha);
			}
		} else {
			// An empty label clears mKeyAbbr, so no bubble text is shown for that key.
			key.mKeyAbbr = null;
		}		
	}
	
	/**
	 * The bubble shows the same shortened label that drawKey last drew for the key.
	 */
	@Override public CharSequence getStringForBubble(TSKey key, boolean bLongPress){
		if(key == null) return null;
		return key.mKeyAbbr;
	}
	
}
