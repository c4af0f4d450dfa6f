/*
 * TSRect wraps a mutable android Rect so it can be pooled. Its copy constructors allocate a fresh
 * Rect from the source, and the set overloads overwrite the coordinates in place, using all zeros
 * when the source is null.
 */
package com.ralnelia.gkbd.util.pool;

import android.graphics.Rect;

public class TSRect {
	public Rect rect;
	
	public TSRect() {
		rect = new Rect();
	}
	
	public TSRect(Rect r) {
		rect = new Rect(r);
	}
	
	public TSRect(TSRect r) {
		rect = new Rect(r.rect);
	}
	
	public TSRect(int left, int top, int right, int bottom) {
		rect = new Rect(left, top, right, bottom);
	}
	
	public void set(int left, int top, int right, int bottom) {
		rect.set(left, top, right, bottom);
	}
	
	public void set(Rect r) {
		if (r == null) {
			this.set(0,0,0,0);
		} else {
			this.set(r.left, r.top, r.right, r.bottom);
		}
	}
	
	public void set(TSRect r) {
		if (r == null) {
			this.set(0,0,0,0);
		} else {
			this.set(r.rect);
		}
	}
}
