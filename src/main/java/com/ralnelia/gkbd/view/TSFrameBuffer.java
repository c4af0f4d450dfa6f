/*
 * Wraps an offscreen ARGB_8888 bitmap with a Canvas that draws into it and a Paint from
 * TSGraphicsUtil, so a view can render once and blit the result. resize swaps the bitmap but keeps
 * the same Canvas object, retargeting it. draw and copyTo blit the bitmap at the origin. The lock
 * flag is a plain marker that callers set and test.
 */
package com.ralnelia.gkbd.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;

import com.ralnelia.gkbd.util.TSGraphicsUtil;

public class TSFrameBuffer {
    /**
     * Bitmap allocation can throw OutOfMemoryError, which is passed to the caller.
     */
    public TSFrameBuffer(int width, int height) throws Exception, OutOfMemoryError {
        resize(width, height);
    }
    
    public void lock() {
        mbLock = true;
    }
    
    public void unlock() {
        mbLock = false;
    }
    
    public boolean isLock() {
        return mbLock;
    }
    
    public Canvas getCanvas() {
        return mCanvas;
    }
    
    public Paint getPaint() {
        return mPaint;
    }
    
    public Bitmap getBitmap() {
        return mBitmap;
    }
    
    public int width() {
        return mWidth;
    }

    public int height() {
        return mHeight;
    }
    
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }
    
    public void releaseMemory() {
        // After this, resize must be called before drawing again; it rebuilds the bitmap, canvas
        // and paint.
        mCanvas = null;
        if (mBitmap!=null)
            mBitmap.recycle();
        mBitmap = null;
        TSGraphicsUtil.recylePaint(mPaint);
        mPaint = null;
    }
    
    public void resize(int width, int height) throws Exception, OutOfMemoryError {
        // The old bitmap is recycled before the new one is allocated, which lowers peak memory. If
        // allocation then fails, mBitmap is left null.
        if (mBitmap!=null) {
            mBitmap.recycle();
            mBitmap = null;
        }
        mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        
        // Reusing the Canvas keeps references from getCanvas valid, and keeps the same lock object
        // for clearRect.
        if (mCanvas==null)
            mCanvas = new Canvas(mBitmap);
        else 
            mCanvas.setBitmap(mBitmap);

        if (mPaint==null)
            mPaint = TSGraphicsUtil.obtainPaint(null);
        // The size is updated only after the allocation succeeds.
        this.mWidth = width;
        this.mHeight = height;
    }
    
    /** sizes of both buffers must be exactly the same */
    public void copyTo(TSFrameBuffer oldFrameBuff) {
        // The target is cleared first because drawBitmap blends onto existing pixels. Sizes must
        // match because the copy is neither scaled nor offset.
        oldFrameBuff.clear();
        draw(oldFrameBuff.getCanvas());
    }
    
    /** 
     * thread safe clear buffer<br/>
     * useful before use for the drawing
     * <li>this will use PorterDuff.Mode.CLEAR </li> 
     */
    public void clearRect(Rect area) {
        if (area == null) {
            clear();
        } else {
            // save and restore keep the clip from staying on the canvas. Locking the canvas keeps
            // concurrent clearRect calls from interleaving their clips.
            synchronized(mCanvas) {
                mCanvas.save();
                mCanvas.clipRect(area);
                clear();
                mCanvas.restore();
            }
        }
    }
    
    public void clear() {
        // CLEAR mode writes fully transparent pixels, limited to the current clip.
        mCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
    }

    /** recreate mPaint */
    public void resetPaint() {
        if (mPaint != null) {
            TSGraphicsUtil.recylePaint(mPaint);
        }
        mPaint = TSGraphicsUtil.obtainPaint(null);
    }
    
    private boolean mbLock;
    private Paint mPaint;
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private int mWidth, mHeight;
}
