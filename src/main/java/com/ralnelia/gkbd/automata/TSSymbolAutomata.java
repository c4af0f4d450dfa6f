/*
 * Shows pages of symbols on a keyboard's digit and letter keys, with one page key that changes the
 * page. A tap moves to the next page and wraps around. A long press opens a dialog that lists each
 * page by the first character of each entry and jumps to the chosen page. setPage writes the
 * labels and long-press candidates onto the keys of the current keyboard. The page index is
 * static, so a keyboard set later shows the page last chosen.
 */
package com.ralnelia.gkbd.automata;

import android.app.AlertDialog;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.view.popup.TSSelectOneDlgV2;
import com.ralnelia.globalkeyboard.TSGlobalIME;
import com.ralnelia.gkbd.key.TSKeyCode;

public class TSSymbolAutomata extends TSAutomata {
	static protected int mCurPage = 0;
	// Each entry: first char is the key label, the remaining chars are its long-press candidates
	protected static String[][] mPageStrings = new String[][] {
		{
			"1\u00b9\u00bd\u2153\u00bc\u215b",
			"2\u00b2\u2154",
			"3\u00b3\u00be\u215c",
			"4\u2074",
			"5\u215d",
			"6",
			"7\u215e",
			"8",
			"9",
			"0\u207f\u2205",
			
			"@",
			"#",
			"~",
			"^",
			"*\u2020\u2021\u2605",
			"/",
			"-_\u2013\u2014",
			"+\u00b1",
			"([{<",
			")]}>",
			
			"!\u00a1",
			"\"\u201c\u201d\u00ab\u00bb\u02dd",
			"'\u2018\u2019",
			":",
			";",
			",",
			"?\u00bf",
		},

		{
			"%\u2030",
			"=", "_", "<", ">", "{", "}", "[", "]", "|",
			
			"$","\u20ac","\u00a3","\u00a5","\u00a2",
			"\uffe6","\u00a7","&","`","\u00b0",
			
			"\u00bf","\u00a1","\\","\u00ab","\u00bb",
			"\u00ae","\u00a9",
		},
		
		{
			"\u2605","\u2606","\u2299","\u266c","\u300c",
			"\u300d","\u2665","\u201c","\u201d","\u25d0",
			
			"\u25cb","\u25cf","\u2022","\u25d1","\u2669",
			"\u266a","\u2668","\u2640","\u2642","\u260e", 
			
			"\u2661","\u2260","\u2252","\u00b1","+",
			"\u00d7","\u00f7",
		},
		
		{	"\u20a0","\u20a1","\u20a2","\u20a3","\u20a4",
			"\u20a5","\u20a6","\u20a7","\u20a8","\u20a9",
			"\u20aa","\u20ab","\u20ac","\u20ad","\u20ae",
			"\u20af","\u20b0","\u20b1","\u20b2","\u20b3",
			"\u20b4","\u20b5","\u2103","\u212b","\u212e",
			"\u2200","\u2202"
		},
		
		{	"\u2160","\u2161","\u2162","\u2163","\u2164",
			"\u2165","\u2166","\u2167","\u2168","\u2169",
			"\u216a","\u216b","\u2170","\u2171","\u2172",
			"\u2173","\u2174","\u2175","\u2176","\u2177",
			"\u2178","\u2179","\u2121","\u2122","\u2126",
			"\u2133","\u2135",
		},
		
		{	"\u24d0","\u24d1","\u24d2","\u24d3","\u24d4",
			"\u24d5","\u24d6","\u24d7","\u24d8","\u24d9",
			"\u24da","\u24db","\u24dc","\u24dd","\u24de",
			"\u24df","\u24e0","\u24e1","\u24e2","\u24e3",
			"\u24e4","\u24e5","\u24e6","\u24e7","\u24e8",
			"\u24e9",
			"\u2593",
		},
		
		{
			"\u2460","\u2461","\u2462","\u2463","\u2464",
			"\u2465","\u2466","\u2467","\u2468","\u2469",
			"\u246a","\u246b","\u246c","\u246d","\u246e",
			"\u246f","\u2470","\u2471","\u2472","\u2473",
			"\u2153","\u2154","\u215b","\u215c","\u215d",
			"\u215e",
			"\u2592",
		},

	
		{	"\u25a0","\u25a1","\u25a3","\u25a4","\u25a5",
			"\u25a6","\u25a7","\u25a8","\u25a9","\u25b2",
			"\u25b3","\u25b6","\u25b7","\u25bc","\u25bd",
			"\u25c0","\u25c1","\u25c6","\u25c7","\u25c8",
			"\u25ca","\u25cc","\u25ce","\u2109","\u2113",
			"\u2116","\u2203",
		},
		
		{	"\u2501","\u2503","\u2505","\u2507","\u2509",
			"\u250b","\u2550","\u2551","\u2554","\u2557",
			"\u255a","\u255d","\u2560","\u2563","\u2566",
			"\u2569","\u256c","\u250f","\u2513","\u2517",
			"\u251b","\u2523","\u252b","\u2533","\u253b",
			"\u2297","\u2299",
		},
		
		{	"\u2605","\u2606","\u260f","\u261c","\u261e",
			"\u2713","\u2714","\u2715","\u2716","\u2718",
			"\u2664","\u2667","\u25ef","\u2308","\u2309",
			"\u230a","\u230b","\u2312","\ufe35","\ufe36",
			"\ufe37","\ufe38","\ufe3b","\ufe3c","\u25aa",
			"\u220f","\u2211",
		},
	};

	/**
	 * Page selection dialog while it is open; both dialog buttons and dismissPageDlg clear it.
	 */
	AlertDialog mPageSelectionDlg;
	
	@Override
	public void setKeyboard(TSKeyboard keyboard) {
    	super.setKeyboard(keyboard);
   		// Fills a newly set keyboard with the current page straight away.
   		setPage(mCurPage);
    }

	@Override
	public boolean isLongPressibleKey(TSKey key) {
		// Only the page key takes a long press, because canHandleKey ignores the longPress flag.
		return canHandleKey(key, true);
	}

	@Override
	public boolean canHandleKey(TSKey key, boolean longPress) {
		return key.mKeyCode == TSKeyCode.KEYCODE_USER_PAGE;
	}
	
	@Override
	public TSAutomataResult handleKey(TSKey key, boolean longPress) {
		mResult.resetData();

		if ( key.mKeyCode == TSKeyCode.KEYCODE_USER_PAGE ) {
			if ( longPress ) {
				TSSelectOneDlgV2 pageDlg = new TSSelectOneDlgV2(mContext, mKeyboardView,true, new TSSelectOneDlgV2.Callback() {
					@Override
					public void onSelectOneDlgItemSelected(int selectedItem) {
						setPage(selectedItem);
						dismissPageDlg();
						TSGlobalIME.getIme().requestReDrawView();
					}

					@Override
					public int getSelectOneDlgItemCount() {
						return mPageStrings.length;
					}

					@Override
					public int getSelectOneDlgDefaultSelection() {
						return mCurPage;
					}

					@Override
					public String getSelectOneDlgLabelFor(int index) {
						// Label is the first character of each entry, joined by spaces; for
						// example, page index 1 begins "% = _ < >".
						String[] candidates = mPageStrings[index];
				        StringBuffer sb = new StringBuffer();
				        sb.append(candidates[0].charAt(0));
				        int count = candidates.length;
				        for ( int i = 1; i < count; ++i ) {
				        	sb.append(' ');
				        	sb.append(candidates[i].charAt(0));
				        }
						return sb.toString();
					}

					@Override
					public void onCancelButtonPressed() {
						mPageSelectionDlg = null;
					}

					@Override
					public void onOkButtonPressed(int index) {
						mPageSelectionDlg = null;
					}
				});
				mPageSelectionDlg = pageDlg.show();

			} else {
				// setPage wraps past the last page to 0, and the keyboard is asked to redraw.
				setPage(mCurPage + 1);
				mResult.mbRedrawKeyboard = true;
			}
		}

		return mResult;
	}

	private void dismissPageDlg() {
		if ( mPageSelectionDlg != null ) {
			if ( mPageSelectionDlg.isShowing() ) {
				mPageSelectionDlg.dismiss();
			}
			mPageSelectionDlg = null;
		}
	}

	@Override
	public void resetAutomata(boolean bCommit) {
		// Resetting only closes any open page dialog; symbol keys keep no composition.
		dismissPageDlg();
	}
	
	@Override
	public void releaseMemory() {
		
	}
	
	@Override
	public void onAutomataActivated() {
		resetAutomata(true);
		// Each activation starts again at the first page.
		setPage(0);
	}

	protected void setPage(int newPage) {
		int pageNum = mPageStrings.length;
		
		// Wraps both ways: -1 becomes the last page and pageNum becomes 0.
		if ( newPage < 0 )
			newPage = pageNum - 1;
		
		if ( newPage >= pageNum )
			newPage = 0;
    	
		mCurPage = newPage;
		
		if ( mKeyboard == null )
			return;
		
		TSKey key;
		// One-based page indicator; with the ten pages here, index 2 shows "3/10".
		String label = (mCurPage + 1) + "/" +pageNum;
    	key = mKeyboard.getKeyByCode(TSKeyCode.KEYCODE_USER_PAGE);
		key.mKeyLabel = label;
    	
    	String[] strings = mPageStrings[mCurPage];
    	
    	int charIndex = 0;
    	int row, col, rowNum, colNum;
    	String keyString;
    	rowNum = mKeyboard.getRowNum();
    	for ( row = 0; row < rowNum; ++row ) {
    		colNum = mKeyboard.getColNumOfRow(row);
    		
    		for ( col = 0; col < colNum; ++col ) {
    			charIndex = -1;
    			key = mKeyboard.getKeyAtIndex(row, col);
    			
    			// Android's digit key codes 0 to 9 map to entries 0 to 9, and letter codes A to Z
    			// map to entries 10 to 35; any key with no entry on this page is left as it is.
    			if ( key.mKeyCode >= 7 && key.mKeyCode <= 16 ) {
    				charIndex = key.mKeyCode - 7;
    			} else if ( key.mKeyCode >= 29 && key.mKeyCode <= 54 ) {
    				charIndex = key.mKeyCode - 19;
    			}
    			
    			if ( charIndex < 0 || charIndex >= strings.length )
    				continue;
    			
    			keyString = strings[charIndex];
    			// Long-press candidates from the previous page are cleared first, so a
    			// single-character entry leaves the key with none.
    			key.removeAllLongPress();

    			charIndex = keyString.length();
    			if ( charIndex < 2 ) {
    				key.mKeyLabel = keyString;
    				continue;
    			}
    			
				key.mKeyLabel = keyString.substring(0, 1);
				key.mKeyLabelShift = key.mKeyLabel;
				// The first character becomes the label, for both plain and shift; the rest become
				// long-press candidates. For "([{<" the label is "(" and the 3 characters from
				// offset 1, "[{<", become the candidates.
				key.changeLongPressKey(keyString.toCharArray(), 1, charIndex - 1);
    		}
    	}
	}
}
