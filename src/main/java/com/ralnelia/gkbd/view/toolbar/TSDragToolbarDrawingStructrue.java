/*
 * Builds the slice of editor text that the drag toolbar draws. setData joins the before- and
 * after-cursor text of a TSDragToolbarInfo, picks a window of up to viewMaxChar characters placed
 * around the selection end, and stores that window together with its offsets. The offset fields
 * and the getDrawCharLen/getCharAt accessors all describe that same window. setData begins with
 * reset, so nothing from an earlier call survives.
 */
package com.ralnelia.gkbd.view.toolbar;

import com.ralnelia.gkbd.util.TSCharSeq;

class TSDragToolbarDrawingStructrue {
  /**
   * Holds only the visible slice; reset empties it with setLength(0), so the same builder is
   * reused across calls.
   */
  private StringBuilder mDrawChars=new StringBuilder();
  
  public int mDrawStartInEditBox; // 그려지는 문자열의 시작이 편집창 텍스트 상에서 가리키는 위치
  public int mSelStartInView; // 그려지는 문자열 기준 선택 시작 위치
  public int mSelEndInView; // 그려지는 문자열 기준 선택 끝 위치
  
  public int getDrawCharLen() {
    return mDrawChars.length();
  }
  public char getCharAt(int index) {
    return mDrawChars.charAt(index);
  }
  
  public TSDragToolbarDrawingStructrue(TSDragToolbarInfo data, int viewMaxChar, int charWidth) throws Exception {
    this.setData(data, viewMaxChar, charWidth);
  }

  public TSDragToolbarDrawingStructrue() {
  }

  public void reset() {
    mDrawChars.setLength(0);
    this.mDrawStartInEditBox = 0;
    this.mSelStartInView = 0;
    this.mSelEndInView = 0;
  }
  
  /** viewMaxChar 보여줄 수있는 텍스트 수
   *  charWidth 문자 하나의 폭
   * */
  
  public void setData(TSDragToolbarInfo data, int viewMaxChar, int charWidth) throws Exception {
    // Clears the previous window first, so any early return or exception leaves an empty drawing
    // state.
    reset();
    
    TSCharSeq allString = null;
    
    try {
      // Offsets are first taken relative to the start of mBeforeStr and are shifted again by
      // drawStart further down.
      this.mSelStartInView = data.mSelRange.x - data.mRealCharacterPosStart;
      this.mSelEndInView = data.mSelRange.y - data.mRealCharacterPosStart;
      // When mRealCharacterPosStart was set by updateInfo, this equals mBeforeStr's length, so the
      // cursor sits where the two strings are joined.
      int selEndRelative = data.mSelRange.y - data.mRealCharacterPosStart;
      int len1 = data.mBeforeStr.length();
      int len2 = data.mAfterStr.length();
      
      // With no text, the selection offsets keep the values computed above, while the draw start
      // and the drawn text stay empty.
      if (len1 == 0 && len2 == 0) {
        return; //buffer는 하나도 없음
      }
      
      allString = TSCharSeq.obtainBuilder();
      if (len1>0) allString.append(data.mBeforeStr);
      if (len2>0) allString.append(data.mAfterStr);
       
      // The first candidate window ends at the cursor; if that would start before 0, it is pinned
      // to [0, viewMaxChar) instead.
      int start = selEndRelative-viewMaxChar; //일단 가능범위부터 셋팅해줌.
      int end = selEndRelative;
      if (start<0) {
        start=0;
        end=viewMaxChar;
      }
      
      if (end>allString.length()) {
        end = allString.length();
      }
      
      float sizeLeft = (selEndRelative-start)*charWidth;
      float sizeRight = (end-selEndRelative)*charWidth;
      
      // 커서 앞쪽 폭이 뒤쪽 폭보다 작아질 때까지 범위를 뒤로 옮김
      while(end<allString.length() && sizeLeft>=sizeRight) {
        sizeLeft-=charWidth;
        sizeRight+=charWidth;
        start++;
        end++;
      }
      
      // 앞쪽을 넓혀 viewMaxChar 개를 채움
      int drawStart = 0;
      if (start>0) {
        // Moves start back by however many characters the window falls short of viewMaxChar; if
        // the result is negative, drawStart stays 0.
        start -= viewMaxChar - (end-start);
        if (start>=0) {
          drawStart = start;
        }
      }
      else {
        drawStart = start;
      }
      
      // Converts the window start back to a position in the editor text, and rebases both
      // selection offsets onto the drawn slice.
      this.mDrawStartInEditBox = data.mRealCharacterPosStart + drawStart;
      this.mSelStartInView = this.mSelStartInView - drawStart;
      this.mSelEndInView = this.mSelEndInView - drawStart;
      
      mDrawChars.append(allString.subSequence(drawStart, end));
    }
    catch(Exception ex) {
      // Clears any partial state before rethrowing, so callers never see offsets that do not match
      // the drawn text.
      reset();
      throw ex;
    }
    finally {
      // Hands the temporary builder back through recycle, on success and on failure alike.
      if (allString!=null) allString.recycle();
    }
  }
}
