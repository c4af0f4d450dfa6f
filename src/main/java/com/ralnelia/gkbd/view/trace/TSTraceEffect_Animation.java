/*
 * Draws the trace highlight as a short frame animation loaded from drawable resources.
 * setEffectType probes resource names to find how many variants an animation type has and how many
 * frames each variant has, and stores them as mAnimationFrame[variant][frame]. initNode gives each
 * new key the next variant in turn, stored in mArg1. On each draw the item's age picks the frame,
 * and when a variant has fewer than MAX_TRACE_EFFECT_FRAME frames two neighbouring frames are
 * cross-faded.
 */
package com.ralnelia.gkbd.view.trace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSGraphicsUtil;

import java.util.Locale;

public class TSTraceEffect_Animation extends TSTraceEffect{
	
	private Drawable[][] mAnimationFrame;
	private String mAniType;
	protected int mAniTypeIndex = 0;
	
	/**
	 * For example, type "heart", variant 1 and frame 3 give trace_ani_heart_1_03; the English
	 * locale keeps the digits ASCII.
	 */
	private static String getAnimationFrameName(String aniType, int typeNo, int frameNo) {
		return String.format(Locale.ENGLISH, "trace_ani_%s_%d_%02d", aniType,	typeNo, frameNo);
	}

	public TSTraceEffect_Animation(Context context, String effectType) {
		super(context);
		setEffectType(effectType);
	}
	
	public void setEffectType(String effectType){
		// Selecting the current type again skips the reload.
		if(mAniType != null && mAniType.equals(effectType)) return;
		
		ResourceLoader rl = ResourceLoader.getInstance(mContext);
		int frameNum = 0;
		// A variant counts as present when its frame 00 resolves. Counting stops at the first
		// missing variant or after MAX_TRACE_EFFECT_FRAME variants.
		for (int i = 0; i < MAX_TRACE_EFFECT_FRAME; ++i) {
			if (rl.getDrawable(getAnimationFrameName(effectType, i, 0), null) == null) break;
			++frameNum;
		}
		if(mAnimationFrame == null || mAnimationFrame.length != frameNum){
			mAnimationFrame = new Drawable[frameNum][];
		}
		for(int j=0; j < frameNum; j++){
			int innerFrameLength = 0;
			Drawable d[] = new Drawable[MAX_TRACE_EFFECT_FRAME];
			// Frames load in order until the first missing one, up to MAX_TRACE_EFFECT_FRAME, and
			// the result is then trimmed to the count found.
			for (int i = 0; i < MAX_TRACE_EFFECT_FRAME; ++i) {
				try{
					if ((d[i] = rl.getDrawable(getAnimationFrameName(effectType, j, i), null)) == null) break;
					++innerFrameLength;
				}catch(Exception e){
				}
			}
			if(innerFrameLength > 0){
				// An inner array is reused when its length already matches.
				if(mAnimationFrame[j] == null || mAnimationFrame[j].length != innerFrameLength){
					mAnimationFrame[j] = new Drawable[innerFrameLength];
				}
				System.arraycopy(d, 0, mAnimationFrame[j], 0, innerFrameLength);
			}
		}
		mAniType = effectType;
	}

	private static final double M255 = (double)255.0;

	@Override
	protected void drawEffectEX(Canvas canvas, Paint paint, TSTraceKeySetListItem item, DrawKeyCallback callback) throws Exception {
		if(item == null || mAnimationFrame == null){ 
			return;
		}

		Drawable[] curAnimationFrame = mAnimationFrame[item.mArg1];
		
		// Age 10 (just added) maps to frame 0 and age 1 maps to frame 9. Age 0 would give 10, so
		// it is clamped to 9.
		int curFrameIndex = (MAX_TRACE_EFFECT_FRAME - item.mAge);
		
		if(curFrameIndex<0){
			curFrameIndex = 0;
		}else if(curFrameIndex>=MAX_TRACE_EFFECT_FRAME){
			curFrameIndex = MAX_TRACE_EFFECT_FRAME-1;
		}

		Rect boundsRect = item.mKey.getRect();
		// A full set of frames is shown one frame per step at full opacity.
		if(curAnimationFrame.length == MAX_TRACE_EFFECT_FRAME){
			try {
				
				curAnimationFrame[curFrameIndex].setAlpha(255);
				TSGraphicsUtil.drawDrawableCenter(canvas, curAnimationFrame[curFrameIndex], boundsRect, 100, true);
				
			} catch (Exception e) { 
			}
		}else{
			// Otherwise the step index is scaled onto the variant's frames and the two nearest
			// frames are blended. For example, with 4 frames at index 5, val = 3*5/9 ≈ 1.67, so
			// lower = 1 and upper = 2. Lower alpha is then about 85 and upper alpha about 170, so
			// the nearer frame dominates.
			double val = (curAnimationFrame.length-1) * (double)curFrameIndex / (double)(MAX_TRACE_EFFECT_FRAME-1);
			int lowerIndex = (int)val;
			// Adding 0.999 rounds up unless val is already whole. In that case lower equals upper,
			// lower alpha is 255 and upper alpha is 0, so one frame is drawn.
			int upperIndex = (int)(val + 0.999);
			
			int lowerIndexAlpha = (int)(((double)lowerIndex-val)*M255)+255;
			int upperIndexAlpha = 255 - lowerIndexAlpha; 
			
			if (lowerIndexAlpha >0) {
				curAnimationFrame[lowerIndex].setAlpha(lowerIndexAlpha);
				try {
					TSGraphicsUtil.drawDrawableCenter(canvas, curAnimationFrame[lowerIndex], boundsRect, 100, true);
					
				} catch (Exception e) { 
				}
			}
			if (upperIndexAlpha > 0 && upperIndex < curAnimationFrame.length) {
				curAnimationFrame[upperIndex].setAlpha(upperIndexAlpha);
				try {
					TSGraphicsUtil.drawDrawableCenter(canvas, curAnimationFrame[upperIndex], boundsRect, 100, true);
					
				} catch (Exception e) { 
				}
			}
		
		}
		// The key is drawn again without its background, on top of the animation frames.
		if(callback != null){
			callback.drawKey_without_bg(canvas, paint, item.mKey, item.mKeySkin, false, 0);
		}
	}

	
	/**
	 * Hands out variants in turn: 0, 1, …, n-1, then 0 again. If mAnimationFrame is null or empty,
	 * the exception is caught and 0 is returned.
	 */
	int getAnimationType() {
		try {
			int curIndex = mAniTypeIndex++ % mAnimationFrame.length;
			mAniTypeIndex %= mAnimationFrame.length;
			return curIndex;
		} catch (Exception ex){
			return 0;
		}
	}

	@Override
	protected void initNode(TSTraceKeySetListItem item, TSKey key) {
		if(item!=null){
			item.mArg1 = getAnimationType(); 
		}
	}

}
