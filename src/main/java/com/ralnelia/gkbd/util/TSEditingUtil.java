/*
 * Wraps the current InputMethodService's InputConnection behind one shared instance, so the
 * keyboard can commit, compose, delete and select text in the focused editor. setService must bind
 * a service first; until then getInputConnection returns null and every wrapper returns false or
 * null without touching the editor. Two pieces of static state travel with the calls: mComposing
 * mirrors the text last set as composing, and mDragToolbarInfo caches a snapshot of the text
 * around the cursor. Most edit wrappers call resetData on that snapshot so the next
 * getDragToolbarInfo rebuilds it. Selection positions come from TSEditViewSelectionInfo, not from
 * the connection.
 */
package com.ralnelia.gkbd.util;

import android.graphics.Point;
import android.inputmethodservice.InputMethodService;
import android.os.SystemClock;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import com.ralnelia.gkbd.view.toolbar.TSDragToolbarInfo;

import java.lang.reflect.Method;

public class TSEditingUtil
{
	public static final int MAX_COMPOSITION_LENGTH = 30;	
		
	private InputMethodService mService = null;
	
	private static TSEditingUtil s_SingleTone = null;

	/**
	 * Holds a copy of the text last passed to setComposingText; commitText and finishComposingText
	 * clear it, so a non-zero length means a composition is still open in the editor.
	 */
	private static TSCharSeq mComposing;
	private ExtractedTextRequest mExtractedTextReq;
	/**
	 * Two slots of TSCharSeq entries; resetWordTrace recycles and empties them whenever the
	 * instance is built or its service is released.
	 */
	private static TSCharSeq[] mWordTraceBuff = new TSCharSeq[]{ null, null };	
	/**
	 * Cached before, selection and after text for the drag toolbar, filled by getDragToolbarInfo
	 * and invalidated by resetData after any cursor or text change.
	 */
	private static TSDragToolbarInfo	mDragToolbarInfo = null;
	
	
	/**
	 * Each non-null slot is recycled and then set to null, so the buffer never keeps a reference
	 * to an entry that has gone back to its pool.
	 */
	static void resetWordTrace(){
		
		int nCount = mWordTraceBuff.length;
		
		TSCharSeq	entry;
		
		for( int i = 0; i < nCount; i++ ){
			
			entry = mWordTraceBuff[i];
			
			if( entry != null )
				entry.recycle();
			
			mWordTraceBuff[i] = null;			
		}		
	}

	/**
	 * Null when the platform has no getSelectedText(int); getSelectedString then reads the
	 * selection from extracted text instead.
	 */
	private static Method sMethodGetSelectedText;    


	// InputConnection.getSelectedText is looked up by reflection since older platforms lack it.
	static {		
		try{
			sMethodGetSelectedText = InputConnection.class.getMethod("getSelectedText", new Class[]{int.class});			
		}catch(Exception ex){
			sMethodGetSelectedText = null;
		}
	}


	/**
	 * Creates the shared instance on first use and binds the service; passing the service that is
	 * already bound leaves the composing state untouched.
	 */
	public static TSEditingUtil setService(InputMethodService service)
	{
		TSEditingUtil instance = getInstance();
		instance.setInputMethodService(service);

		return instance;
	}
	
	public static TSEditingUtil getInstance()
	{
		if( s_SingleTone == null ){
			
			s_SingleTone = new TSEditingUtil();		
		}
		return s_SingleTone;
	}
	
	private void setInputMethodService(InputMethodService service)
	{
		// A change of service clears the composing copy and word trace through releaseMemory, then
		// binds the new service and resets the toolbar snapshot.
		if( (mService == null) || (mService != service) )
		{
			releaseMemory();
			mService = service;
			onStartInputView();
		}
	}
	
	/**
	 * The builder and toolbar info are static, so a later construction clears and reuses them
	 * rather than allocating new ones.
	 */
	private TSEditingUtil()
	{
		if( mComposing == null )
			mComposing = TSCharSeq.obtainBuilder();
		else
			mComposing.clear();
		
		if( mDragToolbarInfo == null )
			mDragToolbarInfo = new TSDragToolbarInfo();
		else
			mDragToolbarInfo.resetData();
		
		resetWordTrace();
		
		onStartInputView();
	}
	
	
	private static final String sSTRForAutoPunc = ". ";
	
	
	/**
	 * Inside one batch, the two characters before the cursor are replaced by a period and a space,
	 * e.g. "word" followed by two spaces becomes "word. ".
	 */
	public void doAutoPunc(){
		beginBatchEdit();
		
		deleteSurroundingText(2,0);
		commitText(sSTRForAutoPunc, 1);
		
		endBatchEdit();

	}

	public void finishComposingAndSendString(CharSequence szString)
	{
		beginBatchEdit();
		
		// Finishing first keeps the open composition in the editor; committing while it is still
		// open would replace it with szString.
		finishComposingText();
		commitText(szString,1);
		endBatchEdit();	
	}
	
	public void sendStringAndFinishComposing(CharSequence szString)
	{
		beginBatchEdit();
		
		// Setting szString as composing and then finishing leaves it as plain text;
		// finishComposingText clears mComposing because setComposingText has just filled it for
		// non-empty input.
		setComposingText(szString,1);
		finishComposingText();
		endBatchEdit();	

	}

	public void onUpdateSelection(int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd,
			int candidatesStart, int candidatesEnd){
		
		// Any cursor or selection move makes the cached text around the cursor stale.
		mDragToolbarInfo.resetData();
	}
	
	private void releaseMemory()
	{
		// After this the service is null, so a new service must be set before any edit reaches the
		// editor.
		mComposing.clear();
		mService = null;

		resetWordTrace();
	}
	
	/**
	 * Copies the text before the cursor into buf and returns how many chars were copied; it
	 * returns 0 while a composition is open, and buf must hold at least nCountBuf chars.
	 */
	public int getBeforeCharacterExceptComposing(int nCountBuf,char buf[] ){

		if( mComposing.length() > 0 )
			return 0;
		
		CharSequence	sBef = getBeforeString(nCountBuf);
		if( sBef != null && sBef.length() >= 1 ){
			int nCount = sBef.length();
			for( int i = 0; i < nCount; i++ )		
				buf[i] = sBef.charAt(i);
			return nCount;
		}
		else			
			return 0;
	
	}	
	
	public TSCharSeq getComposing()
	{
		return mComposing;
	}
	
	public void onStartInputView()
	{
		mDragToolbarInfo.resetData();	
	}
	
	public InputConnection getInputConnection()
	{
		if (mService != null)
			return mService.getCurrentInputConnection();
		else
			return null;
	}
	
	public void sendKeyEventDownUp(int keyCode)	
	{
		long eventTime = SystemClock.uptimeMillis();		
		
		// Both events share eventTime as their down time, while the up event takes a fresh event
		// time; the flags mark them as coming from the soft keyboard.
		KeyEvent down = new KeyEvent(eventTime, eventTime,KeyEvent.ACTION_DOWN, keyCode, 0, 0, 0, 0,KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
		KeyEvent up   = new KeyEvent(SystemClock.uptimeMillis(), eventTime,KeyEvent.ACTION_UP, keyCode, 0, 0, 0, 0,KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
		
		beginBatchEdit();
		sendKeyEvent(down);
		sendKeyEvent(up);
		endBatchEdit();		
		
		mDragToolbarInfo.resetData();
	}
	
	public void removeAllInputString()
	{
		// Removes at most 1024 characters before the cursor; text after the cursor stays.
		deleteSurroundingText(1024, 0);
		mDragToolbarInfo.resetData();
	}	

	/**
	 * Deletes the single character at index nSelCursorPos and then puts the cursor at
	 * nReSelCursorPos, or at the current selection end (or start, if smaller) when that is
	 * negative.
	 */
	public void removeCharAt(int nSelCursorPos,int nReSelCursorPos){
		
		int nStart, nEnd;
		
		Point selRange = getSelectionRange();
		
		nStart = nSelCursorPos;
		
		nEnd = nReSelCursorPos;
		
		if( nEnd < 0 ){		
			nEnd = selRange.y;			
			// Resel cursor pos.
			if( nEnd < selRange.x )
				nEnd = selRange.x;			
		}
		
		// Removing a character shifts later positions left by one, e.g. deleting at 3 with a
		// target of 5 puts the cursor at 4.
		if( nSelCursorPos < nEnd )
			nEnd -= 1;
		
		InputConnection	ic = getInputConnection();
		if( ic != null ){
			
			// Placing the cursor just after the target and deleting one character before it
			// removes exactly that character.
			ic.setSelection(nStart + 1, nStart + 1);
			ic.deleteSurroundingText(1, 0);
			// Clamps the target so setSelection never gets a negative position.
			if( nEnd < 0 )
				nEnd = 0;
			ic.setSelection(nEnd, nEnd);
		}
		
		mDragToolbarInfo.resetData();
		
	}
	
	/**
	 * Probes one character on each side of the cursor; it reports empty when there is no
	 * connection or both probes return nothing.
	 */
	public boolean isEmptyTextbox(){

		InputConnection inputConnection = getInputConnection();
		
		if( inputConnection == null )
			
			return true;

		int nCount;
		
		CharSequence selString ;
		
		selString = inputConnection.getTextBeforeCursor(1, 0);
		nCount = ( selString == null ? 0 : selString.length() );
		if( nCount > 0 )
			return false;
		
		selString = inputConnection.getTextAfterCursor(1, 0);		
		nCount = ( selString == null ? 0 : selString.length() );
		if( nCount > 0 )
			return false;

		return true;
	}
	
	public CharSequence getBeforeString(int nCount){
		InputConnection inputConnection = getInputConnection();
		
		if( inputConnection != null ){
			
			return inputConnection.getTextBeforeCursor(nCount, 0 );
		}
		else
			return null;
		
	}
	
	private CharSequence getAfterString(int nCount)
	{
		InputConnection inputConnection = getInputConnection();
		
		if( inputConnection != null ){
			
			return inputConnection.getTextAfterCursor(nCount, 0);
		}
		else
			return null;
	}
	
	/**
	 * Returns the cached snapshot while mRequestLength equals nCountBF_AF. Otherwise it rebuilds
	 * it from up to nCountBF_AF chars before the cursor, the selected text and up to nCountBF_AF
	 * chars after it.
	 */
	public TSDragToolbarInfo getDragToolbarInfo(int nCountBF_AF){
				
		if( mDragToolbarInfo.mRequestLength != nCountBF_AF ){
			
			mDragToolbarInfo.resetData();
			
			CharSequence csSeq;
						
			csSeq = getBeforeString( nCountBF_AF );
			if( csSeq != null && csSeq.length() > 0 )
				mDragToolbarInfo.appendBefore(csSeq);
			
			// Selected text is appended to the before part, so that part runs up to the end of the
			// selection.
			csSeq = getSelectedString();
			if( csSeq != null && csSeq.length() > 0 )
				mDragToolbarInfo.appendBefore(csSeq);
			
			csSeq = getAfterString( nCountBF_AF );
			if( csSeq != null && csSeq.length() > 0 )
				mDragToolbarInfo.appendAfter(csSeq);
			
			Point selRange = TSEditViewSelectionInfo.getInstance().mNewSel;
			
			mDragToolbarInfo.mSelRange.set(selRange.x,selRange.y);
			mDragToolbarInfo.updateInfo(nCountBF_AF);			
		}
		return mDragToolbarInfo;
	}
	
	public Point getSelectionRange(){
		
		// Returns the Point held by TSEditViewSelectionInfo itself, so changing it would change
		// the shared selection record.
		return TSEditViewSelectionInfo.getInstance().mNewSel;
	}
	
	public CharSequence getSelectedString(){
		
		if( TSEditViewSelectionInfo.getInstance().hasSelection() == false )
						
			return null;
		
		InputConnection	inputConnection = getInputConnection();
		
		if( inputConnection == null )
			return null;
		
		try{
			
			// If the reflective call returns null, that null is returned without trying extracted
			// text; only an exception falls through to the fallback below.
			if( sMethodGetSelectedText != null )			
				return (CharSequence)sMethodGetSelectedText.invoke(inputConnection, new Object[]{0});
			
		}catch(Exception ex){					
		}
		
		ExtractedText extractedText = getCurExtractedText();
		if ( extractedText != null && extractedText.text != null ) {
			if( extractedText.selectionStart != extractedText.selectionEnd ){
				int start = extractedText.selectionStart;
				int end = extractedText.selectionEnd;
				// A backward selection gives start greater than end, e.g. 8 and 3; swapping yields
				// subSequence(3, 8).
				if (start > end) {
					// swap
					start = extractedText.selectionEnd;
					end = extractedText.selectionStart;
				}
				return extractedText.text.subSequence(start, end);
			}
		}

		return null;
	}
	
	public ExtractedText getCurExtractedText(){
		
		InputConnection	inputConnection = getInputConnection();
		
		if( inputConnection == null  )
			return null;
		
		// One request object is reused for every call; flag 0 asks for a one-time copy of the
		// text.
		if( mExtractedTextReq == null ){
			
			mExtractedTextReq = new ExtractedTextRequest();
		}
		
		return inputConnection.getExtractedText(mExtractedTextReq, 0);		

	}
	
	public boolean beginBatchEdit()
	{
		InputConnection inputConnection = getInputConnection();
		if (inputConnection != null)
			return inputConnection.beginBatchEdit();
		else
			return false;
	}
	
	public boolean endBatchEdit()
	{
		InputConnection inputConnection = getInputConnection();
		if (inputConnection != null)
			return inputConnection.endBatchEdit();
		else
			return false;
	}
	
	public boolean commitText(CharSequence text, int newCursorPosition)
	{
		mDragToolbarInfo.resetData();
		mComposing.clear();
		InputConnection inputConnection = getInputConnection();
		if (inputConnection != null){
			// Null or empty text commits "" so any open composition is removed from the editor;
			// mComposing is already cleared above.
			if(text==null||(text!=null&&text.length()<1)) return inputConnection.commitText("", 1);
			return inputConnection.commitText(text, newCursorPosition);
		}
		else
			return false;
	}
	
	public boolean deleteSurroundingText(int leftLength, int rightLength)
	{
		mDragToolbarInfo.resetData();
		InputConnection inputConnection = getInputConnection();
		if (inputConnection != null)
			return inputConnection.deleteSurroundingText(leftLength, rightLength);
		else
			return false;
	}
	
	public boolean finishComposingText()
	{
		mDragToolbarInfo.resetData();
		InputConnection inputConnection = getInputConnection();
		
		if (inputConnection == null )
			return false;
		else if( mComposing.length() > 0 ){
			
			mComposing.clear();
			return inputConnection.finishComposingText();
		}
		
		return true;
	}
	
	public boolean isSelectedSomeText(){
		Point	selectionRange = getSelectionRange();
		
		return selectionRange.x == selectionRange.y ? false : true;
	}
	
	public boolean performContextMenuAction(int id)
	{
		InputConnection inputConnection = getInputConnection();
		if (inputConnection != null)
			return inputConnection.performContextMenuAction(id);
		else
			return false;
	}
	
	public boolean sendKeyEvent(KeyEvent event)
	{
		mDragToolbarInfo.resetData();
		InputConnection inputConnection = getInputConnection();
		if (inputConnection != null)
			return inputConnection.sendKeyEvent(event);
		else
			return false;
	}

	/**
	 * Splits senString at nCutPos: the chars before it are committed and the rest stays composing,
	 * e.g. "abcde" with 2 commits "ab" and composes "cde". A cut below 1 composes the whole
	 * string, a cut at or past the end finishes the current composition, and the result is always
	 * false.
	 */
	public boolean cutComposition(CharSequence senString, int nCutPos){
		
		int nMaxString = senString.length();
		
		if( nCutPos < 1 )
			setComposingText(senString, 1);
		else if( nCutPos >= nMaxString )
			finishComposingText();
		else{
			beginBatchEdit();
			commitText(senString.subSequence(0, nCutPos),1);
			setComposingText(senString.subSequence(nCutPos, nMaxString),1);
			endBatchEdit();
		}
		return false;
	}
	
	private static final CharacterStyle 	SPAN_EXACT_BGCOLOR_HL = new BackgroundColorSpan( 0xff3344FF );
	private static final CharacterStyle 	SPAN_TEXTCOLOR = new ForegroundColorSpan( 0xFFFFFFFF );
	SpannableStringBuilder					tmpRichCompsoing = null;
	
	/**
	 * Copies plain text into the reusable builder and highlights its last char, e.g. "abc" gets
	 * both spans over 2..3 ("c"). Text that is already a SpannableStringBuilder comes back as is,
	 * and the builder is reused on the next call.
	 */
	private CharSequence makeRichComposing( CharSequence text ){

		if( text == null || text.length() < 1 )
			return text;
		
		if( (text instanceof SpannableStringBuilder) )
			return text;
		
		if( tmpRichCompsoing == null)
			tmpRichCompsoing = new SpannableStringBuilder();
		else
			tmpRichCompsoing.clear();
		
		int nTotal = text.length();
		
		tmpRichCompsoing.append(text);
		
		tmpRichCompsoing.setSpan(SPAN_EXACT_BGCOLOR_HL, nTotal - 1, nTotal, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		tmpRichCompsoing.setSpan(SPAN_TEXTCOLOR, nTotal - 1, nTotal, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);			
		
		text = tmpRichCompsoing;
		
		return text;
	}
	
	public boolean setComposingText(CharSequence text, int newCursorPosition)
	{
		mDragToolbarInfo.resetData();
		InputConnection inputConnection = getInputConnection();
		if (inputConnection != null)
		{
			
			// nTotal remembers whether a composition was open before mComposing is cleared.
			int nTotal = mComposing.length();

			mComposing.clear();
			
			if( text == null || text.length() <=0 ){
				
				// Empty text with an open composition commits "" to remove it; with none there is
				// nothing to clear.
				if( nTotal > 0 )
					return commitText("",1);
				else
					return true;
			}						
			mComposing.append(text);
			return inputConnection.setComposingText(text, newCursorPosition);
		}
		else
			return false;
	}
	
	/**
	 * Selects the word before the selection start by scanning up to 50 preceding chars from the
	 * end for a char at or below 0x20. Given "foo bar" (7 chars), the space at index 3 gives a
	 * start of x - (7 - 3) + 1 = x - 3, which selects "bar".
	 */
	public void selectBeforeWord(){
		
		Point selRange = getSelectionRange();
		
		CharSequence	beforeString = getBeforeString(50);			
		
		if( beforeString != null && beforeString.length() > 0 ){
						
			int nTotal = beforeString.length();
			
			for( int i = nTotal - 1; i >= 0 ; i-- ){
				
				// i < nTotal - 1 skips a blank right before the cursor, so "foo " still selects
				// back past the trailing space.
				if( beforeString.charAt(i) <= 0x20 && i < nTotal - 1 ){
					
					setSelection(selRange.x - (nTotal - i) + 1 , selRange.x);
					return;
				}
			}
			
			// With no blank found, or no text read, the selection runs from position 0.
			setSelection( 0, selRange.x);
			return;
		}
		setSelection( 0, selRange.x);
	}
	
	public boolean setSelection(int start, int end)
	{
		mDragToolbarInfo.resetData();
		InputConnection inputConnection = getInputConnection();
		if (inputConnection != null)
			return inputConnection.setSelection(start, end);
		else
			return false;
	}
}
