/*
 * Tracks one finger: the key under it, its down and last positions, and its x distance from the
 * down point, and forwards down/move/up to TSInputView. onDownEvent resolves the key and records
 * positions. onMoveEvent either reports slide distance on a slidable key or follows the finger
 * onto another key with a fresh down position, and onUpEvent reports the release and resets. Once
 * mbProceed is set (after reset, or with no key), moves and ups return false until the next down.
 */
package com.ralnelia.gkbd.view.inputview;

import android.graphics.Point;

import com.ralnelia.gkbd.TSConst;
import com.ralnelia.gkbd.key.TSKey;

import java.util.ArrayList;

/**
 * 터치 포인터 한개의 눌려진 상태(눌린 키, 다운 위치, 마지막 위치)를 관리한다.
 */

public class TSTouchPointer
{
	public TSKey mKey;
	public Point mDownPos; // 현재 다운된 위치
	public Point mLastPos;
	public long mEventTime;
	
	
	public static ArrayList<TSTouchPointer> mTouchQueue = null;
	public boolean mbSlideRunning;

	public boolean mbProceed;
	
	//다운 위치로부터의 x 이동거리
	public int mXDistanceFromDown;
	
	private TSInputView mView;

	public TSTouchPointer(int pid, TSInputView v )
	{	
		mView = v;
		mDownPos = new Point();
		mLastPos = new Point();
		mXDistanceFromDown = 0;
	}
	
	public boolean onDownEvent(int x, int y, long flagtaime) {

		boolean bResult = false;
		// Resetting first clears the highlight of any key left from a previous gesture.
		this.reset();
		
		mKey = mView.getKeyByPostion(x, y);		
		if(mKey == null)
			return bResult;		

		bResult = true;
		changeDownPos(x,y,flagtaime);
		mView.onTouchDown(this, x, y);
	
		mView.invalidateKey(mKey, true);
		return bResult;
	}
	private void changeDownPos(int x, int y, long evt)
	{
		this.mEventTime = evt;
		this.mbProceed = false;

		//down될때의 포지션을 항상기억해야 이동방향을 알 수 있다
		mDownPos.set(x, y);
		mLastPos.set(x, y);
	}
	public boolean onMoveEvent(int x, int y, long evtTime) {
		boolean bres = true;
		
		mLastPos.set(x, y);
		
		// A finished or keyless pointer ignores moves until the next down.
		if(mKey == null || mbProceed)
		{
			mbProceed = true;
			bres = false;
		}else if(mKey != null && mKey.mbSlidable)
		{
			// 이동값 저장해주고 
			mXDistanceFromDown = x -  mDownPos.x;
			mView.onTouchMove(this, x, y);
			
			mView.invalidateKey(mKey, true);						
		}
		
		else if(mKey.getRect().contains(x, y))
		{
			//no need action
		}
		else
		{
			TSKey key = mView.getKeyByPostion(x, y);
		
			//멀티터치가 꺼져있을 때 한칸 넘게 떨어진 키로 이동하면 이전 키를 업 처리한다
			if (!TSConst.S_ENABLE_MULTITOUCH
					&& key != null && mKey != null){
				// A jump of more than one row or column sends an up for the old key at its down
				// position.
				if(key != null
						&& (Math.abs(key.mRow - mKey.mRow) > 1 || Math.abs(key.mCol - mKey.mCol) > 1))
					onUpEvent(mDownPos.x, mDownPos.y, evtTime);
			}
			
			mView.invalidateKey(mKey, false);
			mKey = key;
	
			
			
			if (key == null) {
				this.reset();
			}
			else
			{
				// The new key gets a fresh down position, so later distances are measured from
				// where the finger entered it.
				this.changeDownPos(x, y, evtTime);
				mView.onTouchMove(this, x, y);
				
				mView.invalidateKey(mKey, true);
			}
		}
		
		return bres;
	}


	public boolean onUpEvent(int x, int y, long evt) {
		boolean bResult = true;
		
		mLastPos.set(x, y);

		
		
		// The up is reported at most once per gesture, because reset sets mbProceed afterwards.
		if(mbProceed || mKey==null)
		{
			bResult = false;
			mbProceed = true;
		}else
		{
			mView.onTouchUp(this, x, y);
			
			this.reset();
		}
		return bResult;
	}
	
	public boolean onCancelEvent(int x, int y, long event)
	{

		this.reset();
		
		return true;
	}
	
	
	public void reset()
	{
		if (mKey != null)  
			mView.invalidateKey(mKey, false);
		
		mbSlideRunning = false;
		mDownPos.set(0, 0);
		mXDistanceFromDown = 0;
		mKey = null;
		mEventTime = 0;
		mbProceed = true;

	}
}
