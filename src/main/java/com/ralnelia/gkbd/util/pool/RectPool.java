/*
 * RectPool lends out reusable TSRect objects so callers can avoid allocating one each time.
 * obtainRect takes one from the pool and sets its coordinates, and recycleRect returns it. The
 * pool starts with forty instances and creates a new one whenever it is empty. Every access to the
 * list holds a lock on the list itself.
 */
package com.ralnelia.gkbd.util.pool;

import android.graphics.Rect;

import java.util.ArrayList;

public class RectPool {
	final static int RECT_POOL_DEF_SIZE = 40;
	
	private static RectPool singletone;
	
	private ArrayList<TSRect> mPool = new ArrayList<TSRect>();
	
	public static RectPool getInstance() {
		if (singletone == null) {
			singletone = new RectPool();
		}
		return singletone;
	}
	
	private RectPool() {
		
		for (int i = 0; i < RECT_POOL_DEF_SIZE; i++) {
			mPool.add(new TSRect());
		}
		
	}
	
	public void recycleRect(TSRect r) {
		if (r == null) {
			return;
		}
		
		synchronized (mPool) {
			// TSRect does not override equals here, so this is an identity check: a rect already
			// in the pool is not added twice, so two borrowers never get the same object.
			if (mPool.contains(r) == false) {
				mPool.add(r);
			} else {
				try {
					throw new Exception("Duplicate recyle");
				} catch (Exception e) {}
			}
		}
	}
	
	public TSRect obtainRect() {
		return obtainRect(0, 0, 0, 0);
	}
	
	public TSRect obtainRect(int left, int top, int right, int bottom) {
		
		TSRect result = null;
		
		synchronized (mPool) {
			int size = mPool.size();
			if (size == 0) {
				result = new TSRect(left, top, right, bottom);
			} else {
				// Taking the last element means ArrayList does not have to shift the remaining
				// entries.
				result = mPool.get(size - 1);
				mPool.remove(size-1);
			
				result.set(left, top, right, bottom);			
			}
		}
		
		return result;
	}
	
	public TSRect obtainRect(Rect r) {
		if (r == null) {
			return obtainRect(0, 0, 0, 0);
		} else {
			return obtainRect(r.left, r.top, r.right, r.bottom);
		}
	}
	
	public TSRect obtainRect(TSRect r) {
		if (r == null) {
			return obtainRect(0, 0, 0, 0);
		} else {
			return obtainRect(r.rect.left, r.rect.top, r.rect.right, r.rect.bottom);
		}
	}
}
