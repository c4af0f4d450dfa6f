/*
 * Drives the emoticon keyboard: emoticon rows read from the keyboard database become key labels,
 * output text and edit requests, one page at a time. setPage reloads every row on each call, wraps
 * the requested page, writes the 1-based "n/total" label onto the page key and copies the page's
 * texts onto the emoticon keys. getCurPageValue filters the full list into a per-page list, cached
 * in static fields that all instances share. A short press on the page key advances the page and a
 * long press opens a page picker. An emoticon key either outputs its text or, when long-pressed or
 * empty, asks the IME to edit that row.
 */
package com.ralnelia.gkbd.automata;

import android.app.AlertDialog;

import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.util.TSCharSeq;
import com.ralnelia.gkbd.view.popup.TSSelectOneDlgV2;
import com.ralnelia.globalkeyboard.TSGlobalIME;

import java.util.ArrayList;
import com.ralnelia.gkbd.key.TSKeyCode;

public class TSEmoticonAutomata extends TSAutomata 
{
	/**
	 * Static, so every instance sees the same loaded rows, current page and cached page list.
	 */
	private static ArrayList<TSEmoticonItem>	mTotalPageValues;
	private static ArrayList<TSEmoticonItem>	mCurPageValues;
	/**
	 * -1 means no page is cached, which forces getCurPageValue to filter again.
	 */
	private static int							mCachedPage = -1;	
	private static int							mCurPage = 0;
	private static int							mTotalPageCount = 0;
	
	AlertDialog			mPageSelectionDlg;
	
	// Default emoticon pages
	public static String [][] s_DEFAULT_EMOTICONS = {
		{ "(^_^)", "ㅠ.ㅠ", "*^^*", "_(≥▽≤)/", "(@_@)", "(-_-)", "", "(O_O)", "(T^T)", "(━▽━)/", "", "♡.♡", "#.#", "(━_┳)" },
		{ "(-_-)a", "^^;", "=.=", "(O_o)", "(*_*)", "(ㅠ_ㅠ)", "OTL", "ㄲ.ㄲ", "-,.ㅡ", "($_$)", "Orz", "S(@_@)/", "ㅡ_ㅡ+", "ㅡ_ㅡ^" },
		{ ":-)", ":-(", ":-P", "=-O", ":-*", ":O", "B-)", ":-$", ":-!", ":-[", "O:-)", ":-\\", ":'(", ":-D" },
		{ "><", "-ㅂ-", "★-★", "◎-◎", "ㅡ_ㅡ", "ㅡㅅㅡ", "-ㅁ-", ">ㅇ<", "ㄱ-", "*-*", "♡-♡", "♡ㅇ♡", "^ㅡ^", "^^" },
		{ "ㅠㅅㅠ", "＼(-0-)/", "*(``*)\u00a0", "(♡♡)\u00a0", "(づ_-)\u00a0", "(-_ど)", "(づ_ど)\u00a0", "(づ_T)\u00a0", "(*^.☜)\u00a0", "┏(^^)┛", "(*^-^)\u00a0", "(`⌒`)\u00a0", "(-0-)\u00a0", "(~.^)\u00a0" },
		{ "☞♡☜\u00a0", "(\u315c.\u315c)\u00a0", "(ㅠ.ㅠ)\u00a0", "\u261e\u3180\u261c\u00a0", "(@.@)\u00a0", "(●.●)", "(\u00a0☞.☜\u00a0)", "(\u00a0x\u00a0)\u00a0", "(ㅡ,aㅡ)", "(˘-˘)", "s(-▽-)/", "(T-˘)", "(´o｀)", "(:\u00a0)" }
	};
	
	public TSEmoticonAutomata(){
	}
	
	@Override public void releaseMemory(){
	}
	
	/**
	 * The page count is the highest page number found plus one: rows on pages 0 and 2 give 3
	 * pages, and no rows give 0.
	 */
	private void reloadEmoticonItems(){
		TSKeyboardDB db = TSKeyboardDB.getDatabase(mContext);
		
		int totalCount = 0;
		mTotalPageValues = db.getAllEmoticonPages();

		int maxPage = -1;
		for(TSEmoticonItem item : mTotalPageValues){
			if(item.mPage > maxPage) maxPage = item.mPage;
		}
		
		totalCount = maxPage + 1;
		mTotalPageCount = totalCount;
		
		// Clearing the list and resetting mCachedPage drops any stale page, because the rows were
		// just replaced.
		if(mCurPageValues != null) mCurPageValues.clear();
		
		mCachedPage = -1;
		db.close();
	}
	
	private ArrayList<TSEmoticonItem> getCurPageValue(){
		// A cached page is reused only while it is non-empty, so an empty page is filtered again
		// on every call.
		if(mCurPage == mCachedPage && mCurPageValues != null && mCurPageValues.size() != 0) return mCurPageValues;
		
		if(mCurPageValues == null) mCurPageValues = new ArrayList<TSEmoticonItem>();
		else mCurPageValues.clear();
		// Needs mTotalPageValues loaded; setPage always reloads it before anything reads it.
		int totalCount = mTotalPageValues.size();
		int i;
		TSEmoticonItem item;
		for(i=0; i < totalCount; i++){
			item = mTotalPageValues.get(i);
			if(item.mPage == mCurPage) mCurPageValues.add(item);
		}
		
		mCachedPage = mCurPage;
		return mCurPageValues;
	}
	
	@Override public void setKeyboard(TSKeyboard keyboard){
		super.setKeyboard(keyboard);
		
		// Reapplies the current page so a newly attached keyboard gets its page and emoticon
		// labels.
		setPage(mCurPage);
	}

	@Override public boolean isLongPressibleKey(TSKey key){
		return canHandleKey(key, true);
	}
	
	@Override public boolean canHandleKey(TSKey key, boolean bLongPress){
		if(key.mKeyCode == TSKeyCode.KEYCODE_USER_PAGE) return true;
		
		// key codes 29..54 map to emoticon slots 0..25
		int index = -1;
		if(key.mKeyCode >= 29 && key.mKeyCode <= 54){
			index = key.mKeyCode - 29;
		}
		if(index < 0) return false;
		
		// A slot past the number of items on the current page is not handled.
		if(index >= getCurPageValue().size()) return false;
		return true;
	}
	
	@Override
	public TSAutomataResult handleKey(TSKey key, boolean bLongPress){
		mResult.resetData();
		
		int index = -1;
		
		if(key.mKeyCode == TSKeyCode.KEYCODE_USER_PAGE){
			if(bLongPress){
				// The picker has one entry per page; each entry's label joins that page's
				// non-empty texts with single spaces.
				TSSelectOneDlgV2 pageDlg = new TSSelectOneDlgV2(mContext, mKeyboardView, true, new TSSelectOneDlgV2.Callback(){

					@Override public String getSelectOneDlgLabelFor(int itemIndex){
						TSCharSeq sb = TSCharSeq.obtainBuilder();
												
						for(TSEmoticonItem item : mTotalPageValues){
							if(item.mPage != itemIndex) continue;
							if(item.mText.length() > 0){
								if(sb.length() > 0) sb.append(' ');
								sb.append(item.mText);
							}
						}
						
						String ret = sb.toString();
						sb.recycle();
						return ret;
					}
					
					@Override public int getSelectOneDlgItemCount(){
						return mTotalPageCount;
					}

					@Override public int getSelectOneDlgDefaultSelection(){
						return mCurPage;
					}

					@Override public void onSelectOneDlgItemSelected(int itemIndex) {
						// A picked page is applied here rather than through mResult, so the whole
						// IME view is asked to redraw.
						setPage(itemIndex);
						dismissPageDlg();						
						TSGlobalIME.getIme().requestReDrawView();
					}

					@Override public void onCancelButtonPressed() {
						mPageSelectionDlg = null;						
					}

					@Override public void onOkButtonPressed(int itemIndex) {
						mPageSelectionDlg = null;						
					}
				});
				mPageSelectionDlg = pageDlg.show();
			} else {
				// setPage wraps, so with 3 pages a press on page index 2 calls setPage(3), which
				// lands on page 0.
				setPage(mCurPage+1);
				mResult.mbRedrawKeyboard = true;
			}
		} else {
			if(key.mKeyCode >= 29 && key.mKeyCode <= 54){
				index = key.mKeyCode - 29;
			}
			if(index < 0) return mResult;
			
			ArrayList<TSEmoticonItem> items = getCurPageValue();
			
			if(index < items.size()){
				TSEmoticonItem item = items.get(index);
				// A long press, or a slot with empty text (shown as "(+)"), opens the editor for
				// that row's ID instead of typing.
				if(bLongPress || item.mText.length() < 1){
					TSGlobalIME ime = TSGlobalIME.getIme();
					if(ime != null) ime.requestEditEmoticon(item.mID);
				} else {
					mResult.setOutString(item.mText);	
				}
			}
		}
		
		return mResult;
	}
	
	/**
	 * Does nothing when no dialog is tracked, and always drops the reference afterwards.
	 */
	private void dismissPageDlg(){
		if(mPageSelectionDlg == null) return;

		if(mPageSelectionDlg.isShowing()){
			mPageSelectionDlg.dismiss();
		}
		mPageSelectionDlg = null;
	}
	
	@Override public void resetAutomata(boolean bResetKeysetAlso){
		dismissPageDlg();
	}
	
	@Override public void onAutomataActivated(){
		// Activation closes any open page picker and starts again at the first page.
		resetAutomata(true);
		setPage(0);
	}
	
	protected void setPage(int page){
		reloadEmoticonItems();
		
		// Out-of-range pages wrap: below 0 goes to the last page, and past the last page goes to
		// 0.
		if(page < 0) page = mTotalPageCount - 1;
		if(page >= mTotalPageCount) page = 0;
		
		mCurPage = page;
		
		// Without a keyboard, only the page index is updated.
		if(mKeyboard == null) return;
		
		// Shown 1-based: mCurPage 0 with 3 pages gives "1/3".
		String curPageStr = (mCurPage + 1) + "/" + mTotalPageCount;
		mKeyboard.getKeyByCode(TSKeyCode.KEYCODE_USER_PAGE).mKeyLabel = curPageStr;
		
		ArrayList<TSEmoticonItem> items = getCurPageValue();
		int n = items.size(), row, nrow = mKeyboard.getRowNum(), col, ncol;
		TSKey key;
		int index;
		String sLabel;
		TSEmoticonItem item;
		
		for(row=0; row < nrow; row++){
			ncol = mKeyboard.getColNumOfRow(row);
			for(col=0; col < ncol; col++){
				key = mKeyboard.getKeyAtIndex(row, col);
				index = -1;
				if(key.mKeyCode >= 29 && key.mKeyCode <= 54){
					index = key.mKeyCode - 29;
				}
				// Keys whose slot lies beyond this page's item count keep whatever labels they
				// already had.
				if(index >= 0 && index < n){
					item = items.get(index);
					sLabel = item.mText;
					// An empty row is labelled "(+)"; handleKey treats a tap on it as a request to
					// edit.
					if(sLabel.length() < 1) sLabel = "(+)";
					key.mKeyLabel = sLabel;
					key.mKeyLabelShift = sLabel;
					key.removeAllLongPress();
				}				
			}
		}
	}
	
}
