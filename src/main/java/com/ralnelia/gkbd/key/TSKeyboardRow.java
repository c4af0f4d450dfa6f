/*
 * Represents one row of keys, with up to 15 keys in a fixed buffer, left and right padding as
 * percentages of row width, separate portrait and landscape height percentages, and a mask of the
 * display states in which the row is shown. setRect lays the keys out from left to right. It
 * splits the width left after padding and gaps according to each key's width percentage through
 * TSRectUtil.devide_area, then stamps each key with its row and column.
 */
package com.ralnelia.gkbd.key;

import android.graphics.Rect;

import com.ralnelia.gkbd.util.TSRectUtil;

public class TSKeyboardRow {

	/**
	 * Copies the scalar settings and duplicates each key through TSKey.duplicate; mRect is not
	 * copied, so setRect must run on the copy before getRect is used.
	 */
	public static TSKeyboardRow duplicate( TSKeyboardRow source_row ){
		TSKeyboardRow newRow = new TSKeyboardRow();
		
		newRow.mDisplayStateSet = source_row.mDisplayStateSet;
		
		newRow.mRow = source_row.mRow;
		newRow.mLPadding_Percent = source_row.mLPadding_Percent;
		newRow.mRPadding_Percent = source_row.mRPadding_Percent;
		newRow.mHeight_Percent_port = source_row.mHeight_Percent_port;
		newRow.mHeight_Percent_land = source_row.mHeight_Percent_land;
		for( int i = 0 ; i < MAX_KEY_PER_ROW ; ++i ){
			TSKey key = source_row.mKeyBuff[i];
			if( key != null )
				newRow.mKeyBuff[i] = TSKey.duplicate(key);
		}
		
		newRow.mKeyCount = source_row.mKeyCount;
		
		return newRow;
	}
	
	public 		float mLPadding_Percent;
	public 		float mRPadding_Percent;
	
	private 	float mHeight_Percent_port;
	private 	float mHeight_Percent_land;
	private 	Rect mRect;
	private 	int mRow = -1;
	
	private 	TSKey mKeyBuff[] = new TSKey[MAX_KEY_PER_ROW];
	private 	int mKeyCount;
	
	/**
	 * The constructor resets this through a null string, which also yields STATE_ALL.
	 */
	private 	int mDisplayStateSet = TSKeyboardDisplayState.STATE_ALL;
	
	/**=========================================================*/
	public TSKeyboardRow(){
		setDisplayStateValue(null);
	}
	
	public Rect getRect(){ return mRect; }

	public void setDisplayStateValue( String strStates ){
		mDisplayStateSet = TSKeyboardDisplayState.getDisplayStateSetFor(strStates);
	}

	public boolean canDisplayAtState( int displayState ){
		// A row with mask 0x0A (url, email) shows at state 0x08 but not at 0x01.
		return ( displayState&mDisplayStateSet ) != 0;
	}
	
	public void setRect( int row, Rect row_rect, int key_space ){
		mRect = TSRectUtil.copyRect( row_rect, mRect );
		mRow = row;

		int x_cur;
		int key_avil_width;
		int key_width;
		float key_left_pad;
		float key_right_pad;
		int key_count = mKeyCount;
		
		key_left_pad	= ((float)row_rect.width())*mLPadding_Percent/ 100;
		key_right_pad	= ((float)row_rect.width())*mRPadding_Percent/ 100;

		x_cur = (int)( row_rect.left + key_left_pad );
		// With a 1000px row, 5% padding on each side, 10 keys and key_space 4, this gives
		// 1000-100-9*4 = 864px to share among the keys.
		key_avil_width = (int)( ((float)row_rect.width())-(key_left_pad+key_right_pad) )-(key_count-1)*key_space;
		
		int[] 	out_value = new int[key_count];;
		float[] weights_value = new float[key_count]; 
		for( int i = 0 ; i < key_count ; ++i ){
			out_value[i] = 0;
			// Every slot below mKeyCount must hold a key, since each one is read here and laid out
			// below.
			weights_value[i] = mKeyBuff[i].mWidthPercent;
		}
		TSRectUtil.devide_area(key_avil_width, weights_value, out_value);

		for( int i = 0 ; i < key_count ; ++i ){
			TSKey key = mKeyBuff[i];

			key.mRow = mRow;
			key.mCol = i;
			
			key_width = out_value[i];
			// Each key spans the full height of the row.
			key.setRect( x_cur, row_rect.top, x_cur+key_width, row_rect.bottom );
			x_cur += key_width + key_space;
		}
	}
	
	public void setRow( int row ){
		mRow = row;
		for( int i = 0 ; i < mKeyCount ; ++i ){
			mKeyBuff[i].mRow = mRow;
			mKeyBuff[i].mCol = i;
		}
	}

	public void enableVoiceInputKey( boolean enable ){
		for( int i = 0 ; i < mKeyCount ; ++i ){
			mKeyBuff[i].enableVoiceInputKey(enable);
		}
	}

	public int getKeyCount(){
		return mKeyCount;
	}

	public TSKey getKeyAt( int keyIndex ){
		if( keyIndex >=0 && keyIndex < mKeyCount )
			return mKeyBuff[keyIndex];
		
		return null;
	}

	/**
	 * Fixed capacity of mKeyBuff, used both when building and when duplicating rows.
	 */
	private static final int MAX_KEY_PER_ROW = 15;
	
	public void addKey( TSKey nextKey ){
		// Keys fill slots in call order; callers must add at most MAX_KEY_PER_ROW keys, since the
		// index is not checked here.
		mKeyBuff[mKeyCount++] = nextKey;
	}
	
	public float getHeightPercent( boolean bLandscape ){
		if( bLandscape )
			return mHeight_Percent_land;
		else
			return mHeight_Percent_port;
	}
	
	public void setHeightPercent( float fHeightPercent, boolean bLandscape ){
		if( bLandscape )
			mHeight_Percent_land = fHeightPercent;
		else
			mHeight_Percent_port = fHeightPercent;
	}
}
