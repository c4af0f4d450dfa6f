/*
 * Lets the user crop a bitmap to a fixed output size by dragging a crop box, dragging the image,
 * resizing the box by its corners or pinching to zoom the image, then saves the crop as a PNG. The
 * view's state is two rectangles in view pixels, the image area where the whole bitmap is drawn
 * and the cut area or crop box, plus a zoom ratio of view pixels per bitmap pixel. setEditInfo
 * must run first; initRatio then builds the default box and initial zoom lazily from onDraw once
 * the view has a size. On release, a Handler-driven animation grows or shrinks the box back to its
 * default size while zooming the image by the matching factor. saveImage maps the box back to
 * bitmap pixels and scales that region to the output size.
 */
package com.ralnelia.gkbd.view.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSFileSystem;
import com.ralnelia.gkbd.util.TSGraphicsUtil;
import com.ralnelia.gkbd.util.TSRectUtil;
import com.ralnelia.gkbd.util.UnitUtil;
import com.ralnelia.gkbd.view.TSFrameBuffer;
import com.ralnelia.gkbd.view.TSInputViewSizeInfo;

import java.io.File;
import java.io.FileOutputStream;

public class TSImageEditView extends View {
    /**
     * Passed as the size level to TSInputViewSizeInfo.heightOfTotalSize when setEditInfo computes
     * the output height.
     */
    static final int DEF_KEYBOARD_SIZE_LEVEL = 4;
    /**
     * Values of mTouchActionMode: ZOOM_IMAGE is set only by the scale listener; the other non-NONE
     * modes are chosen by hit-testing in ACTION_DOWN.
     */
    static final int TOUCH_MODE_NONE = 0;
    static final int TOUCH_MODE_MOVE_BOX = 1;
    static final int TOUCH_MODE_ZOOM_IMAGE = 2;
    static final int TOUCH_MODE_ZOOM_BOX = 3;
    static final int TOUCH_MODE_MOVE_IMAGE = 4;

    /**
     * Output bitmap size set in setEditInfo; initRatio gives the crop box this same aspect ratio,
     * so the saved crop is scaled without distortion.
     */
    int mDestImgWidth;
    int mDestImgHeight;
    String mFilePath;

    /**
     * View pixels per bitmap pixel: 0.5 means a 2000-pixel-wide bitmap is drawn 1000 pixels wide.
     */
    double mSrcZoomRatio;
    /**
     * Lower bound on the zoom, applied only when the release animation computes its target zoom.
     */
    double mMinZoomRatio;

    // point for touch
    float mFirstX;
    /**
     * mFirstX/mFirstY hold the press point and are the fixed reference for corner resizing;
     * mLastX/mLastY hold the previous point and are used for move deltas.
     */
    float mFirstY;
    float mLastX;
    float mLastY;
    /**
     * Persists across events and is reset to NONE only on ACTION_UP; onDraw also reads it to pick
     * handle colors and overlays.
     */
    int mTouchActionMode;

    /**
     * Where the whole bitmap is drawn, in view pixels; it may extend past the view edges when
     * zoomed in.
     */
    Rect mImageAreaInView;
    /**
     * The crop box in view pixels; null until initRatio runs, and setEditInfo sets it null to
     * force a rebuild on the next draw.
     */
    Rect mCutAreaInView;
    /**
     * Box built by initRatio; the release animation always targets its width and height.
     */
    Rect mDefaultCutArea;
    /**
     * Snapshot of the box at the start of a corner drag; each move rescales from this snapshot so
     * the scaling does not compound across move events.
     */
    Rect mBeforeBox;

    /**
     * Touch areas around the box corners in the order top-left, top-right, bottom-left,
     * bottom-right; rebuilt on every onDraw.
     */
    Rect[] mEdges;

    /**
     * Reused full-bitmap source rectangle, to avoid allocating one on each draw.
     */
    private Rect mSrcImgRect;

    /**
     * Indicator icons drawn while pinch zooming; drawZoomImage draws nothing if either is null.
     */
    Drawable mImageForZoomVertical;
    Drawable mImageForZoomHorizontal;
    /**
     * Non-null while the release animation runs; onTouchEvent ignores input during that time.
     */
    TSZoomAniData mZoomAniData;
    /**
     * Created on the first animation start and reused afterwards.
     */
    private ZoomAniHandler mZoomHandler = null;
    Bitmap              mSrcBitmap = null;
    ScaleGestureDetector mScaleDetector;

    public TSImageEditView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Pinch gestures are handled entirely by ScaleListener through this detector.
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());

        ResourceLoader loader = ResourceLoader.getInstance(context);
        mImageForZoomVertical = loader.getDrawable("btn_img_edit_zoom_vertical", null);
        mImageForZoomHorizontal = loader.getDrawable("btn_img_edit_zoom_horizontal", null);
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // Returning false when no bitmap is set leaves the event unconsumed.
        if ( mSrcBitmap == null ) {
            return false;
        }
        if ( mZoomAniData != null ) {
            // cannot control during animation.
            return true;
        }

        // Fed before the switch so that onScale can change the mode to ZOOM_IMAGE before the move
        // handling below reads it.
        if ( mScaleDetector != null ) {
            mScaleDetector.onTouchEvent(event);
        }

        int         action;
        float       x;
        float       y;

        action = event.getAction();
        x = event.getX();
        y = event.getY();

        // getAction is not masked, so secondary-pointer down and up values match no case;
        // two-finger input acts only through the scale detector.
        switch( action ) {
        case MotionEvent.ACTION_DOWN:
            final int   backup;

            // The last point is reset only if the mode changes; after ACTION_UP the mode is NONE
            // and every mode chosen here differs from it, so a fresh press resets it.
            backup = mTouchActionMode;

            mFirstX = x;
            mFirstY = y;

            mBeforeBox = null;
            // Corner handles are tested before the box interior, so a press inside both a handle
            // and the box resizes rather than moves.
            if ( mEdges != null ) {
                for (Rect rect : mEdges) {
                    if ( TSRectUtil.inRect(rect, (int)x, (int)y) == true ) {
                        mTouchActionMode = TOUCH_MODE_ZOOM_BOX;
                        break;
                    }
                }
            }

            // Keep the box at press time so each move scales from it.
            if ( mTouchActionMode == TOUCH_MODE_ZOOM_BOX ) {
                if ( mBeforeBox == null ) {
                    mBeforeBox = new Rect(mCutAreaInView);
                } else {
                    mBeforeBox.set(mCutAreaInView);
                }
            } else {
                // A press inside the box moves the box; a press anywhere else moves the image.
                if ( TSRectUtil.inRect(mCutAreaInView, (int)x, (int)y) == true ) {
                    mTouchActionMode = TOUCH_MODE_MOVE_BOX;
                } else {
                    mTouchActionMode = TOUCH_MODE_MOVE_IMAGE;
                }
            }

            if ( backup != mTouchActionMode ) {
                mLastX = x;
                mLastY = y;
            }

            // Redraw so the handle color reflects the new mode (yellow while resizing).
            invalidate();
            break;

        case MotionEvent.ACTION_MOVE:
            final float dx;
            final float dy;

            // Deltas are measured from the last accepted point, not from the press point.
            dx = x - mLastX;
            dy = y - mLastY;

            /* Cancel if moving distance is so short */
            if ( (dx * dx) + (dy * dy) < 4.0 ) {
                // Returns without updating mLastX/mLastY, so motion under 2 pixels is not dropped:
                // it accumulates until the distance from the last accepted point reaches 2.
                return true;
            }


            // Resize ratio is the finger's distance from the snapshot's center now divided by the
            // distance at press time; for example 75 px now against 50 px at press gives 1.5, so a
            // 200 px wide snapshot becomes 300 px wide.
            if ( mTouchActionMode == TOUCH_MODE_ZOOM_BOX ) {
                Point       center;
                double      diffBefore;
                double      diffNow;
                double      pinchRatio;

                // The center comes from the snapshot, so the box grows and shrinks around a fixed
                // center.
                center = TSRectUtil.getCenterPoint(mBeforeBox);
                diffBefore = (mFirstX - center.x) * (mFirstX - center.x);
                diffBefore += (mFirstY - center.y) * (mFirstY - center.y);
                diffNow = (x - center.x) * (x - center.x);
                diffNow += (y - center.y) * (y - center.y);

                // With the finger exactly on the center the ratio would be zero, so this move is
                // ignored.
                if ( diffNow == 0 ) {
                    break;
                }

                diffBefore = Math.sqrt(diffBefore);
                diffNow = Math.sqrt(diffNow);
                pinchRatio = diffNow / diffBefore;

                // process cutting box's size
                if ( mCutAreaInView == null ) {
                    mCutAreaInView = new Rect(mBeforeBox);
                } else {
                    mCutAreaInView.set(mBeforeBox);
                }

                // Scales about the center and derives the height from the default box's aspect
                // ratio; no clamping to the view or image happens here.
                onCutAreaZoomChanged(pinchRatio);

                invalidate();
            } else if ( mTouchActionMode == TOUCH_MODE_MOVE_IMAGE ) {
                Rect        newRect;

                // The image moves with its left and top clamped; the box is then shifted by the
                // same delta and clamped inside the moved image and the view.
                newRect = calcNewImageAreaInView(dx, dy);
                if ( newRect != null ) {
                    // If clamping left the image where it was, neither the image nor the box
                    // changes.
                    if ( newRect.left != mImageAreaInView.left || newRect.top != mImageAreaInView.top ) {
                        mImageAreaInView = newRect;
                        mCutAreaInView = calcNewCutAreaInView(dx, dy);
                    }
                }

                mLastX = x;
                mLastY = y;

                invalidate();
            } else if ( mTouchActionMode == TOUCH_MODE_MOVE_BOX ) {
                // process cutting box's position
                mCutAreaInView = calcNewCutAreaInView(dx, dy);

                mLastX = x;
                mLastY = y;

                invalidate();
            }
            break;

        case MotionEvent.ACTION_UP:
            mTouchActionMode = TOUCH_MODE_NONE;
            // Releasing always triggers a box animation back to the default size, unless the box
            // already has the default width.
            startBoxZoomAnimation();
            invalidate();
            break;

        }
        return true;
    }

    protected void stopBoxZoomAnimation() {
        // Removes pending frames only; mZoomAniData stays set, so callers that need the end state
        // use finishBoxZoomAnimation.
        if ( mZoomHandler != null ) {
            mZoomHandler.removeMessages(0);
        }
    }

    protected void finishBoxZoomAnimation() {
        // Jumps straight to the animation's end state: the box becomes the target rectangle and
        // the image takes the target zoom, then touch input is accepted again.
        stopBoxZoomAnimation();

        if ( mZoomAniData != null ) {
            if ( mCutAreaInView == null ) {
                mCutAreaInView = new Rect(mZoomAniData.mDestRect);
            } else {
                mCutAreaInView.set(mZoomAniData.mDestRect);
            }
            onImageZoomChanged(mZoomAniData.mDestZoomRatio);
            mZoomAniData = null;

            invalidate();
        }
    }

    protected void startBoxZoomAnimation() {
        // Any running animation is completed first so the new one starts from a settled box and
        // zoom.
        finishBoxZoomAnimation();

        // ready for new animation.
        if ( mCutAreaInView == null || mDefaultCutArea == null ) {
            return;
        }

        if ( mCutAreaInView.width() == 0 ) {
            return;
        }

        if ( mDefaultCutArea.width() == 0 ) {
            return;
        }

        // Nothing to animate if the box already has the default width; this also keeps
        // mZoomAniData null so touch stays enabled.
        if ( mCutAreaInView.width() == mDefaultCutArea.width() ) {
            return;
        }

        mZoomAniData = new TSZoomAniData();

        // The image zooms by the same factor the box must grow, so the box keeps showing about the
        // same content: default width 600, box 300 and zoom 0.5 give a target zoom of 1.0.
        double          destZoom = mDefaultCutArea.width();

        destZoom /= mCutAreaInView.width();
        destZoom *= mSrcZoomRatio;

        // Keeps the target zoom from making the image smaller than mMinZoomRatio allows.
        if ( destZoom < mMinZoomRatio ) {
            destZoom = mMinZoomRatio;
        }

        mZoomAniData.mDestZoomRatio = destZoom;

        // adjust position
        int         diffWidth = mDefaultCutArea.width() - mCutAreaInView.width();
        int         diffHeight = mDefaultCutArea.height() - mCutAreaInView.height();

        mZoomAniData.mDestRect = new Rect();
        mZoomAniData.mDestRect.left = mCutAreaInView.left - (diffWidth / 2);
        mZoomAniData.mDestRect.top = mCutAreaInView.top - (diffHeight / 2);
        mZoomAniData.mDestRect.right = mZoomAniData.mDestRect.left + mDefaultCutArea.width();
        mZoomAniData.mDestRect.bottom = mZoomAniData.mDestRect.top + mDefaultCutArea.height();

        // Each clamp shifts the target rectangle back inside the view without changing its size.
        if ( mZoomAniData.mDestRect.left < 0 ) {
            mZoomAniData.mDestRect.left = 0;
            mZoomAniData.mDestRect.right = mZoomAniData.mDestRect.left + mDefaultCutArea.width();
        }

        if ( mZoomAniData.mDestRect.right > getWidth() ) {
            mZoomAniData.mDestRect.right = getWidth();
            mZoomAniData.mDestRect.left = mZoomAniData.mDestRect.right - mDefaultCutArea.width();
        }

        if ( mZoomAniData.mDestRect.top < 0 ) {
            mZoomAniData.mDestRect.top = 0;
            mZoomAniData.mDestRect.bottom = mZoomAniData.mDestRect.top + mDefaultCutArea.height();
        }

        if ( mZoomAniData.mDestRect.bottom > getHeight() ) {
            mZoomAniData.mDestRect.bottom = getHeight();
            mZoomAniData.mDestRect.top = mZoomAniData.mDestRect.bottom - mDefaultCutArea.height();
        }

        // Steps per frame over MAX_ANI_FRAME frames; the width step is halved because it is
        // applied to both sides. A 300 to 600 px change gives 300 / 10 / 2 = 15 px per side per
        // frame.
        mZoomAniData.mZoomAmount = (mZoomAniData.mDestZoomRatio - mSrcZoomRatio) / TSZoomAniData.MAX_ANI_FRAME;
        mZoomAniData.mXAmount = (mZoomAniData.mDestRect.width() - mCutAreaInView.width()) / TSZoomAniData.MAX_ANI_FRAME / 2;
        mZoomAniData.mYAmount = (mZoomAniData.mDestRect.height() - mCutAreaInView.height()) / TSZoomAniData.MAX_ANI_FRAME / 2;

        // For width changes under 20 px the integer step is 0, for example 12 / 10 / 2 = 0, so it
        // is forced to 1 px in the right direction to make the animation progress.
        if ( mZoomAniData.mXAmount == 0 ) {
            if ( mZoomAniData.mDestRect.width() < mCutAreaInView.width() ) {
                mZoomAniData.mXAmount = -1;
            } else {
                mZoomAniData.mXAmount = 1;
            }
        }

        if ( mZoomAniData.mYAmount == 0 ) {
            if ( mZoomAniData.mDestRect.height() < mCutAreaInView.height() ) {
                mZoomAniData.mYAmount = -1;
            } else {
                mZoomAniData.mYAmount = 1;
            }
        }

        if (mZoomHandler == null) {
            mZoomHandler = new ZoomAniHandler(this);
        }
        // The first frame runs as soon as the handler processes the message; later frames are
        // posted with a delay.
        mZoomHandler.sendEmptyMessage(0);
    }

    /**
     * Returns the image rectangle moved by the delta with its size unchanged, or null before any
     * image area exists. The float delta is added to an int field, so it is truncated: dx 2.7
     * moves 2 px.
     */
    protected Rect calcNewImageAreaInView(float dx, float dy) {
        Rect        newRect;
        int         maxPosition;
        int         minPosition;
        int         moveX;
        int         moveY;

        if ( mImageAreaInView == null ) {
            return null;
        }

        newRect = new Rect(mImageAreaInView);
        newRect.left += dx;
        newRect.top += dy;

        // The left edge stays between cutWidth - imageWidth and viewWidth - cutWidth: view 1080,
        // box 600 and image 1500 allow left from -900 to 480.
        minPosition = mCutAreaInView.width() - mImageAreaInView.width();
        maxPosition = getWidth() - mCutAreaInView.width();
        if ( newRect.left < minPosition ) {
            moveX = minPosition;
        } else if ( newRect.left > maxPosition ) {
            moveX = maxPosition;
        } else {
            moveX = newRect.left;
        }
        newRect.left = moveX;

        minPosition = mCutAreaInView.height() - mImageAreaInView.height();
        maxPosition = getHeight() - mCutAreaInView.height();
        if ( newRect.top < minPosition ) {
            moveY = minPosition;
        } else if ( newRect.top > maxPosition ) {
            moveY = maxPosition;
        } else {
            moveY = newRect.top;
        }
        newRect.top = moveY;

        newRect.right = newRect.left + mImageAreaInView.width();
        newRect.bottom = newRect.top + mImageAreaInView.height();

        return newRect;
    }

    /**
     * Returns the box moved by the delta, with its size unchanged, clamped to the overlap of the
     * image area and the view. The right and bottom checks run after the left and top ones, so
     * they win when the box does not fit.
     */
    protected Rect calcNewCutAreaInView(float dx, float dy) {
        Rect        newRect;
        int         minWidth;
        int         maxWidth;
        int         minHeight;
        int         maxHeight;

        newRect = new Rect(mCutAreaInView);
        newRect.left += dx;
        newRect.top += dy;
        newRect.right = newRect.left + mCutAreaInView.width();
        newRect.bottom = newRect.top + mCutAreaInView.height();

        minWidth = Math.max(0, mImageAreaInView.left);
        maxWidth = Math.min(getWidth(), mImageAreaInView.right);
        minHeight = Math.max(0, mImageAreaInView.top);
        maxHeight = Math.min(getHeight(), mImageAreaInView.bottom);

        if ( newRect.left < minWidth ) {
            newRect.left = minWidth;
            newRect.right = newRect.left + mCutAreaInView.width();
        }

        if ( newRect.right > maxWidth ) {
            newRect.right = maxWidth;
            newRect.left = newRect.right - mCutAreaInView.width();
        }

        if ( newRect.top < minHeight ) {
            newRect.top = minHeight;
            newRect.bottom = newRect.top + mCutAreaInView.height();
        }

        if ( newRect.bottom > maxHeight ) {
            newRect.bottom = maxHeight;
            newRect.top = newRect.bottom - mCutAreaInView.height();
        }

        return newRect;
    }

    /**
     * The view keeps the passed bitmap and recycles the previously held one. The output size is
     * the screen's long or short side as width, by orientation, with the height taken from
     * TSInputViewSizeInfo.
     */
    public void setEditInfo(Bitmap bitmap, boolean landscape) {
        final Context context = getContext();

        if ( mSrcBitmap != null ) {
            // Any exception from recycling the old bitmap is ignored; the reference is dropped
            // either way.
            try {
                mSrcBitmap.recycle();
            } catch (Exception e) {

            }
            mSrcBitmap = null;
        }

        // calculate original width
        int maxSide = 0;
        int minSide = 0;
        final DeviceInfo deviceInfo = DeviceInfo.getInstance(context);
        if (deviceInfo != null) {
            final Rect screen = deviceInfo.getScreenRect();

            if (screen != null) {
                maxSide = Math.max(screen.width(), screen.height());
                minSide = Math.min(screen.width(), screen.height());
            }
        }

        // fall back to the display size when no screen size is known
        if ((maxSide | minSide) == 0) {
            Display     display;
            int         displayWidth;
            int         displayHeight;

            display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            displayWidth = display.getWidth();
            displayHeight = display.getHeight();
            maxSide = Math.max(displayWidth, displayHeight);
            minSide = Math.min(displayWidth, displayHeight);
        }

        // Landscape uses the long side as output width; portrait uses the short side.
        if ( landscape == true ) {
            mDestImgWidth = maxSide;
            mDestImgHeight = TSInputViewSizeInfo.heightOfTotalSize(DEF_KEYBOARD_SIZE_LEVEL, maxSide, minSide);
        } else {
            mDestImgWidth = minSide;
            mDestImgHeight = TSInputViewSizeInfo.heightOfTotalSize(DEF_KEYBOARD_SIZE_LEVEL, minSide, maxSide);
        }

        mSrcBitmap = bitmap;
        // The save path depends on orientation, so each orientation writes its own file.
        mFilePath = TSKeyboardSettings.getSaveImageFilePath(context, landscape);

        // A null box makes initRatio rebuild the default box and zoom on the next draw.
        mCutAreaInView = null;

        invalidate();
    }

    @Override protected void onDraw(Canvas canvas) {
        Rect        dest;
        Paint       paint;
        int         margin;
        int         offset;
        int         subWidth;
        int         subHeight;

        // Run on every draw but does work only while the box is null, so the first draw after
        // setEditInfo lays out the box once the view has a size.
        initRatio();

        if ( mImageAreaInView == null ) {
            return;
        }

        if ( mSrcBitmap == null ) {
            return;
        }

        if ( mCutAreaInView == null ) {
            return;
        }

        // make edges of original rect for drawing corners
        if ( mEdges == null ) {
            // Allocated once and refilled on each draw, because the box moves between draws.
            mEdges = new Rect[4];
            for (int i = 0; i < 4; ++i) {
                mEdges[i] = new Rect();
            }
        }

        if (mSrcImgRect == null ) {
            mSrcImgRect = new Rect();
        }

        // Touch areas extend 20 dp outside the box corner, while the drawn handle extends only a
        // quarter of that. Each reaches a quarter of the box's width and height inward.
        margin = (int) UnitUtil.pixcelFromDP(20);
        offset = margin / 4;
        subWidth = mCutAreaInView.width() / 4;
        subHeight = mCutAreaInView.height() / 4;

        // Top-left handle area, from margin outside the corner to a quarter of the box inward.
        mEdges[0].left = mCutAreaInView.left - margin;
        mEdges[0].top = mCutAreaInView.top - margin;
        mEdges[0].right = mCutAreaInView.left + subWidth;
        mEdges[0].bottom = mCutAreaInView.top + subHeight;

        mEdges[1].right = mCutAreaInView.right + margin;
        mEdges[1].left = mCutAreaInView.right - subWidth;
        mEdges[1].top = mEdges[0].top;
        mEdges[1].bottom = mEdges[0].bottom;

        mEdges[2].left = mEdges[0].left;
        mEdges[2].right = mEdges[0].right;
        mEdges[2].bottom = mCutAreaInView.bottom + margin;
        mEdges[2].top = mCutAreaInView.bottom - subHeight;

        mEdges[3].left = mEdges[1].left;
        mEdges[3].right = mEdges[1].right;
        mEdges[3].bottom = mCutAreaInView.bottom + margin;
        mEdges[3].top = mCutAreaInView.bottom - subHeight;


        dest = mImageAreaInView;

        mSrcImgRect.top = 0;
        mSrcImgRect.left = 0;
        mSrcImgRect.right = mSrcBitmap.getWidth();
        mSrcImgRect.bottom = mSrcBitmap.getHeight();
        paint = TSGraphicsUtil.obtainPaint(null);


        // The whole bitmap is scaled into the image area, then dimmed by the overlay color.
        canvas.drawBitmap(mSrcBitmap, mSrcImgRect, dest, paint);
        canvas.drawColor(0xaf000000);
        // Handles are yellow while a corner resize is active and light blue otherwise.
        if ( mTouchActionMode == TOUCH_MODE_ZOOM_BOX ) {
            paint.setColor(0xffffff00);
        } else {
            paint.setColor(0xffa0a0ff);
        }

        int         left;
        int         right;
        int         top;
        int         bottom;
        int         index;

        // subWidth is reused here as the handle count.
        for (index = 0, subWidth = mEdges.length; index < subWidth; index++) {
            left = mEdges[index].left;
            top = mEdges[index].top;
            right = mEdges[index].right;
            bottom = mEdges[index].bottom;

            // Handles 0 and 2 are the left column, so their outer x is pulled in to offset;
            // handles 1 and 3 get their right edge pulled in the same way.
            if ( (index == 0) || (index == 2) ) {
                left = mCutAreaInView.left - offset;
            } else {
                right = mCutAreaInView.right + offset;
            }

            if ( (index == 0) || (index == 1) ) {
                top = mCutAreaInView.top - offset;
            } else {
                bottom = mCutAreaInView.bottom + offset;
            }

            canvas.drawRect(left, top, right, bottom, paint);
        }

        // Inside the box the image is redrawn over white, undimmed, so transparent bitmap pixels
        // show as white in the box.
        canvas.save();
        canvas.clipRect(mCutAreaInView);
        canvas.drawColor(0xffffffff);
        canvas.drawBitmap(mSrcBitmap, mSrcImgRect, dest, paint);

        // While the box is being dragged a translucent white wash is drawn over its contents.
        if ( mTouchActionMode == TOUCH_MODE_MOVE_BOX ) {
            canvas.drawColor(0xafffffff);
        }
        canvas.restore();

        if ( mTouchActionMode == TOUCH_MODE_ZOOM_IMAGE ) {
            drawZoomImage(canvas, paint);
        }

        // Hands the paint obtained above back to TSGraphicsUtil.
        TSGraphicsUtil.recylePaint(paint);
    }

    /**
     * Draws four icons sized at 10% of the view's shorter side, centered on each view edge: top
     * and bottom use the vertical image, left and right the horizontal one. On a 1080x1920 view
     * the icons are 108 px; the top one sits at x 486, y 0 and the bottom one spans y 1812 to
     * 1920.
     */
    protected void drawZoomImage(Canvas canvas, Paint paint) {

        if ( (mImageForZoomHorizontal == null) || (mImageForZoomVertical == null) ) {
            return;
        }

        int dwWidth = getWidth();
        int dwHeight = getHeight();
        int smallSize = Math.min(dwWidth, dwHeight);
        int margin = (smallSize * 10) / 100;
        int destSize = margin;

        margin /= 2;

        Rect defArea = new Rect(0, 0, dwWidth, dwHeight);
        // Inset the reference area by half an icon on each side; icons are then offset by another
        // half, which brings them flush with the view edges.
        if ( defArea.left < margin ) {
            defArea.left = margin;
        }

        if ( defArea.right > dwWidth - margin ) {
            defArea.right = dwWidth - margin;
        }

        if ( defArea.top < margin ) {
            defArea.top = margin;
        }

        if ( defArea.bottom > dwHeight - margin ) {
            defArea.bottom = dwHeight - margin;
        }

        Rect dest[] = new Rect[4];
        dest[0] = new Rect((defArea.left + defArea.right - destSize) / 2, defArea.top - margin, 0, 0);
        dest[1] = new Rect(dest[0]);
        dest[1].top = defArea.bottom - margin;

        dest[2] = new Rect(defArea.left - margin, (defArea.top + defArea.bottom - destSize) / 2, 0, 0);
        dest[3] = new Rect(dest[2]);
        dest[3].left = defArea.right - margin;

        for (int i = 0; i < 4; ++i) {
            dest[i].right = dest[i].left + destSize;
            dest[i].bottom = dest[i].top + destSize;

            TSGraphicsUtil.drawImage(canvas, (i < 2) ? mImageForZoomVertical : mImageForZoomHorizontal, dest[i]);
        }
    }




    /**
     * Returns true only when the PNG was written. It returns false if no bitmap is set, if the
     * frame buffer cannot be allocated or if writing throws.
     */
    public boolean saveImage() {
        Rect        srcRect;

        if ( mSrcBitmap == null ) {
            return false;
        }

        if ( mZoomAniData != null ) {
            // Completes any running animation so the saved crop matches the final box and zoom.
            finishBoxZoomAnimation();
        }

        // Converts the box from view pixels into the matching bitmap region.
        srcRect = getBitmapRectForViewRect(mCutAreaInView);

        TSFrameBuffer outFb;

        try {
            outFb = new TSFrameBuffer(mDestImgWidth, mDestImgHeight);
        } catch (OutOfMemoryError e1) {
            e1.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        Canvas canvas = outFb.getCanvas();
        // The bitmap region is scaled to exactly the output size; its aspect matches because the
        // box keeps the output aspect ratio.
        canvas.drawBitmap(mSrcBitmap, srcRect, new Rect(0, 0, mDestImgWidth, mDestImgHeight), outFb.getPaint());

        try {
            // Called before the file is created and opened for writing.
            TSFileSystem.readyToWrite(this.getContext(), mFilePath);
            File file = new File(mFilePath);
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // PNG is lossless, and the quality argument is ignored for this format.
                outFb.getBitmap().compress(Bitmap.CompressFormat.PNG, 40, fos);
            } finally {
                // The stream is closed even if compress throws; such an exception is caught below
                // and the method returns false.
                fos.close();
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on every path after the buffer exists, including after the successful return.
            outFb.releaseMemory();
        }

        return false;
    }

    /**
     * Does work only when a bitmap is set and the box is null. It builds the default box, fits the
     * image into the view and sets the minimum zoom.
     */
    public void initRatio() {
        int destWidth;
        int destHeight;
        int maxWidth;
        int maxHeight;
        int boxX;
        int boxY;

        maxWidth = getWidth();
        maxHeight = getHeight();

        if ( mSrcBitmap == null ) {
            return;
        }

        if (mCutAreaInView != null) {
            return;
        }

        // Box is 80% of the view width with the output aspect ratio, or 80% of the height if that
        // is too tall. A 1080x1920 view with output 1080x800 gives 864x640, centered at left 108
        // and top 640.
        destWidth = (maxWidth * 80) / 100;
        destHeight = (mDestImgHeight * destWidth) / mDestImgWidth;

        if ( destHeight > (maxHeight * 80) / 100 ) {
            destHeight = (maxHeight * 80) / 100;
            destWidth = (mDestImgWidth * destHeight) / mDestImgHeight;
        }

        boxX = maxWidth / 2;
        boxY = maxHeight / 2;

        mCutAreaInView = new Rect();
        mCutAreaInView.left = boxX - (destWidth / 2);
        mCutAreaInView.top = boxY - (destHeight / 2);
        mCutAreaInView.right = mCutAreaInView.left + destWidth;
        mCutAreaInView.bottom = mCutAreaInView.top + destHeight;

        mDefaultCutArea = new Rect(mCutAreaInView);

        mSrcZoomRatio = 1f;

        int imgWidth = mSrcBitmap.getWidth();
        int imgHeight = mSrcBitmap.getHeight();

        int destImgWidth = imgWidth;
        int destImgHeight = imgHeight;

        // Fits the image inside the view without enlarging it: 4000x3000 in 1080x1920 becomes
        // 1080x810, giving zoom 0.27.
        if ( destImgWidth > maxWidth ) {
            destImgHeight = imgHeight * maxWidth / imgWidth;
            destImgWidth = maxWidth;
        }

        if ( destImgHeight > maxHeight ) {
            destImgWidth = imgWidth * maxHeight / imgHeight;
            destImgHeight = maxHeight;
        }

        mSrcZoomRatio = ((double) destImgWidth) / imgWidth;

        // May raise the zoom further so the image is at least as large as the box, and positions
        // the image around the box.
        onImageZoomChanged(mSrcZoomRatio);

        // The smaller of the two ratios, so at this zoom one side of the image equals the matching
        // side of the default box: 864/4000 = 0.216 and 640/3000 ≈ 0.213 give about 0.213.
        mMinZoomRatio = Math.min((double) mDefaultCutArea.width() / imgWidth, (double) mDefaultCutArea.height() / imgHeight);
    }

    /**
     * Subtracts the image origin and divides by the zoom, truncating each value. With zoom 0.27,
     * image top-left (0, 555) and box (108, 640) sized 864x640, the result starts at (400, 314)
     * and is 3200x2370.
     */
    protected Rect getBitmapRectForViewRect(Rect viewRect) {
        Rect        rect;

        rect = new Rect(viewRect);

        final int cutWidthInImage = (int) (rect.width());
        final int cutHeightInImage = (int) (rect.height());
        final double ratio = mSrcZoomRatio;

        // move position from view coordinate.
        rect.left -= mImageAreaInView.left;
        rect.top -= mImageAreaInView.top;
        // change coordinate into image coordinate
        rect.left = (int) (rect.left / mSrcZoomRatio);
        rect.top = (int) (rect.top / mSrcZoomRatio);
        rect.right = rect.left + (int) (cutWidthInImage / ratio);
        rect.bottom = rect.top + (int) (cutHeightInImage / ratio);

        return rect;
    }

    /**
     * Scales the box about its center by newZoom, adding 0.99 before truncation to round up: width
     * 200 at zoom 1.5 gives 300. Width has a 10 px floor, and height follows the default box
     * ratio. It reads mDefaultCutArea, so initRatio must have run.
     */
    protected void onCutAreaZoomChanged(double newZoom) {
        Rect        rect = new Rect();
        int         centerX = (mCutAreaInView.left + mCutAreaInView.right) / 2;
        int         centerY = (mCutAreaInView.top + mCutAreaInView.bottom) / 2;
        int         destWidth = (int) (mCutAreaInView.width() * newZoom + 0.99);
        int         destHeight;

        if ( destWidth < 10 ) {
            destWidth = 10;
        }
        destHeight = destWidth * mDefaultCutArea.height() / mDefaultCutArea.width();

        rect.left = centerX - destWidth / 2;
        rect.right = rect.left + destWidth;

        rect.top = centerY - destHeight / 2;
        rect.bottom = rect.top + destHeight;

        mCutAreaInView = rect;
    }

    /**
     * Sets the zoom and resizes the image, raising the zoom if the image would be narrower or
     * shorter than the box. It keeps the image centered where it was, or centers it in the view
     * the first time, then shifts it to cover the box.
     */
    protected void onImageZoomChanged(double newZoom) {
        if ( mSrcBitmap == null ) {
            return;
        }

        mSrcZoomRatio = newZoom;

        int maxWidth = getWidth();
        int maxHeight = getHeight();
        int imgWidth = mSrcBitmap.getWidth();
        int imgHeight = mSrcBitmap.getHeight();
        int destWidth = (int) (imgWidth * mSrcZoomRatio);
        int destHeight = (int) (imgHeight * mSrcZoomRatio);
        int minWidth = mCutAreaInView.width();
        int minHeight = mCutAreaInView.height();

        // Raise the zoom so the image is not narrower than the box: a 4000 px image at zoom 0.2 is
        // 800 px, below a 864 px box, so the zoom becomes 0.216.
        if ( destWidth < minWidth ) {
            destWidth = minWidth;
            mSrcZoomRatio = ((double) destWidth) / imgWidth;
            destHeight = (int) (mSrcZoomRatio * imgHeight);
        }

        if ( destHeight < minHeight ) {
            destHeight = minHeight;
            mSrcZoomRatio = ((double) destHeight) / imgHeight;
            destWidth = (int) (mSrcZoomRatio * imgWidth);
        }

        if ( mImageAreaInView == null ) {
            mImageAreaInView = new Rect();
            mImageAreaInView.left = maxWidth / 2 - destWidth / 2;
            mImageAreaInView.top = maxHeight / 2 - destHeight / 2;
        } else {
            int diffWidth = mImageAreaInView.width() - destWidth;
            int diffHeight = mImageAreaInView.height() - destHeight;

            // Shifting by half the size change keeps the center fixed: growing from 1080 to 1200
            // px moves left by 60.
            mImageAreaInView.left += diffWidth / 2;
            mImageAreaInView.top += diffHeight / 2;
        }
        mImageAreaInView.right = mImageAreaInView.left + destWidth;
        mImageAreaInView.bottom = mImageAreaInView.top + destHeight;

        adjustImgePos();
    }

    /**
     * Moves the image without resizing it until its edges lie outside the box's edges. The left
     * and top checks run last, so they win if the image is smaller than the box.
     */
    protected void adjustImgePos() {
        int currentWidth = mImageAreaInView.width();
        int currentHeight = mImageAreaInView.height();

        if ( mImageAreaInView.right < mCutAreaInView.right ) {
            mImageAreaInView.right = mCutAreaInView.right;
            mImageAreaInView.left = mImageAreaInView.right - currentWidth;
        }
        if ( mImageAreaInView.bottom < mCutAreaInView.bottom ) {
            mImageAreaInView.bottom = mCutAreaInView.bottom;
            mImageAreaInView.top = mImageAreaInView.bottom - currentHeight;
        }
        if ( mImageAreaInView.left > mCutAreaInView.left ) {
            mImageAreaInView.left = mCutAreaInView.left;
            mImageAreaInView.right = mImageAreaInView.left + currentWidth;
        }
        if ( mImageAreaInView.top > mCutAreaInView.top ) {
            mImageAreaInView.top = mCutAreaInView.top;
            mImageAreaInView.bottom = mImageAreaInView.top + currentHeight;
        }
    }

    /**
     * Target and per-frame steps of one release animation; frames are ANI_DELAY milliseconds apart
     * and sized so the change spans about MAX_ANI_FRAME frames.
     */
    class TSZoomAniData {
        public static final int ANI_DELAY = 50;
        public static final int MAX_ANI_FRAME = 10;
        public double mDestZoomRatio;
        public Rect mDestRect;
        public double mZoomAmount;
        public int mXAmount;
        public int mYAmount;
    }

    /**
     * Advances the release animation by one frame per message and posts the next frame until the
     * target is reached.
     */
    static class ZoomAniHandler extends Handler {
        TSImageEditView mView;

        public ZoomAniHandler(TSImageEditView view) {
            mView = view;
        }

        @Override
        public void handleMessage(Message msg) {
            // Clears any other queued frame so only one frame chain runs.
            removeMessages(0);
            TSImageEditView view = mView;

            if ( (view == null) ||
                    (view.mZoomAniData == null) ||
                    (view.mZoomAniData.mDestRect == null) ||
                    (view.mCutAreaInView == null) ) {
                return;
            }

            // Check end of animation
            if ( view.mCutAreaInView.width() == mView.mZoomAniData.mDestRect.width() ) {
                // process end of animation
                view.mZoomAniData = null;
                return;
            }

            // Each frame widens or narrows the box by the step on every side and moves the zoom by
            // its step.
            Rect animRect = new Rect(view.mCutAreaInView);
            animRect.left -= view.mZoomAniData.mXAmount;
            animRect.top -= view.mZoomAniData.mYAmount;
            animRect.right += view.mZoomAniData.mXAmount;
            animRect.bottom += view.mZoomAniData.mYAmount;
            double animZoom = view.mSrcZoomRatio + view.mZoomAniData.mZoomAmount;

            boolean finish = false;

            // The box step's sign gives the direction; overshooting the target width ends the
            // animation.
            if ( view.mZoomAniData.mXAmount > 0 ) {
                if ( animRect.width() > view.mZoomAniData.mDestRect.width() ) {
                    finish = true;
                }
            } else {
                if ( animRect.width() < view.mZoomAniData.mDestRect.width() ) {
                    finish = true;
                }
            }

            // Overshooting the target zoom also ends it; a zero zoom step never ends it by zoom.
            if ( view.mZoomAniData.mZoomAmount > 0 ) {
                if ( animZoom > view.mZoomAniData.mDestZoomRatio ) {
                    finish = true;
                }
            } else if ( view.mZoomAniData.mZoomAmount < 0 ) {
                if ( animZoom < view.mZoomAniData.mDestZoomRatio ) {
                    finish = true;
                }
            }

            // On the final frame the size snaps to the target rectangle's size while keeping the
            // stepped left and top.
            if ( finish == true ) {
                animZoom = view.mZoomAniData.mDestZoomRatio;
                animRect.right = animRect.left + view.mZoomAniData.mDestRect.width();
                animRect.bottom = animRect.top + view.mZoomAniData.mDestRect.height();
            }

            // set animation information
            view.mCutAreaInView = animRect;
            view.onImageZoomChanged(animZoom);

            // update view then finish animation
            view.invalidate();

            if ( finish == false ) {
                // The next frame runs ANI_DELAY milliseconds later; on the last frame the data is
                // cleared so touch input works again.
                sendEmptyMessageDelayed(0, TSZoomAniData.ANI_DELAY);
            } else {
                mView.mZoomAniData = null;
            }
        }
    }

    /**
     * Pinch zoom applies in every mode except a corner resize, which keeps ZOOM_BOX and ignores
     * the pinch.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if ( (mTouchActionMode == TOUCH_MODE_NONE) ||
                    (mTouchActionMode == TOUCH_MODE_MOVE_IMAGE) ||
                    (mTouchActionMode == TOUCH_MODE_MOVE_BOX) ) {
                mTouchActionMode = TOUCH_MODE_ZOOM_IMAGE;
            }

            if ( mTouchActionMode == TOUCH_MODE_ZOOM_IMAGE ) {
                double newZoom;

                // getScaleFactor is the change since the previous scale event, so multiplying
                // accumulates: zoom 0.3 with factor 1.1 becomes 0.33 before onImageZoomChanged
                // clamps it.
                newZoom = mSrcZoomRatio * detector.getScaleFactor();
                onImageZoomChanged(newZoom);
                invalidate();
            }
            return true;
        }
    }
}
