/*
 * Carries the text around the cursor for the drag toolbar: the text before and after it, the
 * selection range, and the editor position where the before-text starts. Callers fill the strings
 * and mSelRange, then call updateInfo, which orders the selection and derives
 * mRealCharacterPosStart; copy goes through the same path. TSDragToolbarDrawingStructrue reads
 * these fields to choose what to draw.
 */
package com.ralnelia.gkbd.view.toolbar;

import android.graphics.Point;

import com.ralnelia.gkbd.util.TSCharSeq;

public class TSDragToolbarInfo  {
	public TSCharSeq mBeforeStr = new TSCharSeq();
	public TSCharSeq mAfterStr = new TSCharSeq();
	public Point mSelRange = new Point();
	public int mRealCharacterPosStart = 0; //textarea가 가리키는 데이타의 시작부분이 text 상에서 가리키는 위치
	public int mRequestLength;

	public TSDragToolbarInfo () {
		super();
		
		this.mSelRange.set(0,0);
		this.mRealCharacterPosStart = 0;
		this.mRequestLength = 0;
	}
	/**
	 * A null source clears this object. Otherwise the fields are rebuilt through setData, so
	 * mRealCharacterPosStart is recomputed rather than copied.
	 */
	public void copy(TSDragToolbarInfo data) {
		if (data==null) {
			resetData();
			return;
		}
		setData(data.mBeforeStr, data.mAfterStr, data.mSelRange, data.mRequestLength);
	}
	
	public void resetData() {
		this.mBeforeStr.clear();
		this.mAfterStr.clear();
		this.mRealCharacterPosStart = 0;
		this.mSelRange.set(0,0);
		this.mRequestLength = 0;
	}
	/**
	 * Null or empty input is ignored; anything else is added to the end of the existing
	 * before-text.
	 */
	public void appendBefore(CharSequence data) {
		if (data!=null && data.length()>0) {
			mBeforeStr.append(data);
		}
	}
	public void appendAfter(CharSequence data) {
		if (data!=null && data.length()>0) {
			mAfterStr.append(data);
		}
	}
	
	/**
	 * Example: a selection of (7,3) with a 5-character before-text becomes (3,7), and the start
	 * position becomes 7-5=2. The before-text is thus taken to end at the selection end. Negative
	 * ends are clamped to 0.
	 */
	public void updateInfo(int requestLength) {
		this.mRequestLength = requestLength;
		
		int min = Math.min( this.mSelRange.x, this.mSelRange.y );
		int max = Math.max( this.mSelRange.x, this.mSelRange.y );
		
		if (min<0) min = 0;
		if (max<0) max = 0;
		
		this.mSelRange.x = min;
		this.mSelRange.y = max;
		
		this.mRealCharacterPosStart = this.mSelRange.y - this.mBeforeStr.length();
	}
	
	private void setData(CharSequence beforeStr, CharSequence afterStr, Point selRange, int requestLength) {
		resetData();
		
		if (beforeStr!=null) {
			this.mBeforeStr.append(beforeStr);
		}
		if (afterStr!=null) {
			this.mAfterStr.append(afterStr);
		}
		// Copies the coordinates, so this object does not share the caller's Point.
		this.mSelRange.set(selRange.x, selRange.y);
		
		updateInfo(requestLength);
	}
	
	/**
	 * Takes the concrete type, so this is an overload of Object.equals. mRequestLength is not
	 * compared, and any exception raised during the comparisons yields false.
	 */
	public boolean equals(TSDragToolbarInfo obj) {
		if (obj==null) return false;
		try {
			if (!this.mSelRange.equals(obj.mSelRange)) return false;
			if (this.mRealCharacterPosStart != obj.mRealCharacterPosStart) return false;
			
			if (!this.mBeforeStr.equals(obj.mBeforeStr)) return false;
			if (!this.mAfterStr.equals(obj.mAfterStr)) return false;

			
			return true;
		}
		catch(Exception ex) { }
		return false;
	}
}
