/*
 * Keeps a small pool of keys that the trace effect is highlighting and ages them step by step so
 * each highlight fades out. createEffect turns an effect name into an id, reuses one shared simple
 * or animation instance for it and clears the pool, leaving that instance as the current effect.
 * Callers add keys with addKeyForTraceEffect, call decreaseTraceEffectAge once per step, paint
 * with drawEffect, and use isEmpty to see when nothing is left to draw. The pool and the active
 * flag are static, so instances of both subclasses share the same three items. Subclasses supply
 * only the per-item setup (initNode) and the painting (drawEffectEX).
 */
package com.ralnelia.gkbd.view.trace;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.skinpack.SkinObject_Key;

public abstract class TSTraceEffect{

	private static TSTraceEffect 			mCurEffect;
	private static TSTraceEffect_Simple 	mSimpleEffect;
	/**
	 * True while at least one pool item holds a key; it is set when a key is added, cleared by
	 * removeAll and rebuilt on every aging step.
	 */
	protected static boolean 				mHasActiveTraceItem 	= false;
	
	/**
	 * The position in this array is the effect id. Ids 0 to 2 go to the simple effect and 3 to 6
	 * to the animation effect, matching the VALUE_PREF constants below.
	 */
	public static final String[] EffectNames = {
		"effect_circle",
		"effect_button",
		"effect_laser",
		"effect_1",
		"effect_2",
		"effect_3",
		"effect_4", };

	public static final int VALUE_PREF_TRACE_EFFECT_CIRCLE 	= 0;

	public static final int VALUE_PREF_TRACE_EFFECT_BUTTON 	= 1;

	public static final int VALUE_PREF_TRACE_EFFECT_LASER 	= 2;

	public static final int VALUE_PREF_TRACE_EFFECT_1 		= 3;

	public static final int VALUE_PREF_TRACE_EFFECT_2 		= 4;

	public static final int VALUE_PREF_TRACE_EFFECT_3 		= 5;

	public static final int VALUE_PREF_TRACE_EFFECT_4		= 6;

	/**
	 * Uses an exact, case-sensitive match; an unknown or null name falls back to the circle effect
	 * (0).
	 */
	private static int getTraceIDFromString(String name) {
		int EffectNamesSize = EffectNames.length;
		for (int i = 0; i < EffectNamesSize; i++) {
			if (EffectNames[i].equals(name)) {
				return i;
			}
		}

		return VALUE_PREF_TRACE_EFFECT_CIRCLE;
	}

	/**
	 * Gives the animation resource type for each effect id. Ids 0 to 2 are null because
	 * createEffect never sends those ids to the animation branch.
	 */
	static final String[] mTraceEffectIDs = { null, null, null, "butterfly",
			"flower", "heart", "fireworks" };

	public static TSTraceEffect createEffect(Context context, String curEffectName) {
		int id = getTraceIDFromString(curEffectName);

		if (id == VALUE_PREF_TRACE_EFFECT_CIRCLE
				|| id == VALUE_PREF_TRACE_EFFECT_BUTTON
				|| id == VALUE_PREF_TRACE_EFFECT_LASER) {

			// Each effect instance is created once and then retyped, so switching effects reuses
			// the same objects.
			if(mSimpleEffect == null){
				mSimpleEffect = new TSTraceEffect_Simple(context, id);
			}else{
				mSimpleEffect.setEffectType(id);
			}
			mCurEffect = mSimpleEffect;
		}else {
			if(mAnimationEffect == null){
				mAnimationEffect = new TSTraceEffect_Animation(context, mTraceEffectIDs[id]);
			}else{
				mAnimationEffect.setEffectType(mTraceEffectIDs[id]);
			}
			mCurEffect = mAnimationEffect;
		}
		// Clearing the shared pool drops any highlights that the previous effect started.
		mCurEffect.removeAll();
		return mCurEffect;
	}
	
	private static TSTraceEffect_Animation mAnimationEffect;
	
	/**
	 * Works like getTraceIDFromString but ignores case and accepts null; null and no match both
	 * yield 0.
	 */
	public static int getEffectIdFromString(String id) {
		int nEffectID = 0;
		int specIdSize = EffectNames.length;
		if (id == null)
			return 0;
		for (int i = 0; i < specIdSize; ++i) {
			if (id.equalsIgnoreCase(EffectNames[i])) {
				nEffectID = i;
				break;
			}
		}
		return nEffectID;
	}

	/**
	 * One pool slot holds the highlighted key, its skin, the remaining steps in mAge and a
	 * subclass value in mArg1. mArg1 is a colour for the simple effect and an animation variant
	 * for the animation effect. mAge is -1 while the slot is free.
	 */
	static class TSTraceKeySetListItem {

		public TSKey 	mKey;
		public SkinObject_Key mKeySkin;
		public int mAge = -1;
		public int mArg1, mArg2;

		public TSTraceKeySetListItem() {

		}

		public TSTraceKeySetListItem(TSKey key, SkinObject_Key keySkin) {
			this();
			setKey(key, keySkin);
		}

		/**
		 * Key and skin must both be present, otherwise the slot is freed. An occupied slot
		 * restarts at MAX_TRACE_EFFECT_FRAME.
		 */
		public void setKey(TSKey key, SkinObject_Key keySkin) {
			if (keySkin == null || key == null) {
				mKey 		= null;
				mKeySkin 	= null;
			} else {
				mKey 		= key;
				mKeySkin 	= keySkin;
			}
			if (mKey == null) {
				mAge = -1;
			} else {
				mAge 		= MAX_TRACE_EFFECT_FRAME;
			}
		}

		/**
		 * Counts down to 0, then frees the key on the next call, so a fresh key stays visible for
		 * 11 steps (ages 10 down to 0).
		 */
		public void decreaseAge() {
			if (mAge <= 0) {
				mAge 	= -1;
				mKey 	= null;
			} else {
				mAge--;
			}
		}

		public void resetAge() {
			mAge = MAX_TRACE_EFFECT_FRAME;
		}

	}

	/**
	 * Shared by every effect instance and built once by the first constructor, so at most three
	 * keys are highlighted at a time.
	 */
	private static TSTraceKeySetListItem[] 	mTraceItemArr;
	public static final int 				MAX_TRACE_EFFECT_FRAME 			= 10;
	protected static final int 				MAX_TRACE_EFFECT_NODE_LENGTH 	= 3;

	protected TSTraceEffect(Context context) {
		mContext = context;
		if (mTraceItemArr == null) {
			mTraceItemArr = new TSTraceKeySetListItem[MAX_TRACE_EFFECT_NODE_LENGTH];
			for (int i = 0; i < MAX_TRACE_EFFECT_NODE_LENGTH; ++i) {
				mTraceItemArr[i] = new TSTraceKeySetListItem();
			}
		}
	}

	/**
	 * A key already in the pool is reused and restarted, never added twice. Passing on=false, or a
	 * null key or skin, removes that key's highlight. A new key takes a free slot or replaces the
	 * oldest one, and then the subclass fills in its per-item value through initNode.
	 */
	public void addKeyForTraceEffect(TSKey key, SkinObject_Key keySkin, boolean on){
		TSTraceKeySetListItem item = getTraceNodeByKey(key);
		if (key == null || keySkin == null || on == false) {
			if(item != null){
				item.setKey(null, null);
			}
		} else {
			if (item == null) {
				item = getTraceNodeInpool();
			} 
			if (item != null) {
				item.setKey(key, keySkin);
				mHasActiveTraceItem = true;
				initNode(item, key);
			} 
		}
	}

	protected Context mContext;

	public TSTraceKeySetListItem getTraceNodeByKey(TSKey key) {

		for (int i = 0; i < MAX_TRACE_EFFECT_NODE_LENGTH; ++i) {
			// Matches keys by identity, not by equals.
			if (mTraceItemArr[i].mKey != null && mTraceItemArr[i].mKey == key) {
				return mTraceItemArr[i];
			}
		}
		return null;
	}

	/**
	 * Returns the first free slot. If all slots are busy, it returns the one with the lowest age,
	 * which is nearest to fading out, and ties go to the earlier slot. The start value of 20 is
	 * above any busy slot's age (0 to 10), so a full pool still yields a slot.
	 */
	public TSTraceKeySetListItem getTraceNodeInpool() {
		TSTraceKeySetListItem resultItem = null;
		int resultAge = 20;

		for (int i = 0; i < MAX_TRACE_EFFECT_NODE_LENGTH; ++i) {
			if (mTraceItemArr[i].mKey == null) {
				return mTraceItemArr[i];
			}
			if (resultAge>mTraceItemArr[i].mAge) {
				resultAge = mTraceItemArr[i].mAge;
				resultItem = mTraceItemArr[i];
			}
		}
		
		return resultItem;
		
	}

	public void removeAll() {
		for (int i = 0; i < MAX_TRACE_EFFECT_NODE_LENGTH; ++i) {
			mTraceItemArr[i].setKey(null, null);
		}
		mHasActiveTraceItem = false;
	}

	public void decreaseTraceEffectAge() {
		// The flag is rebuilt from scratch after aging, so it turns false on the step the last key
		// expires.
		mHasActiveTraceItem = false;
		for (int i = 0; i < MAX_TRACE_EFFECT_NODE_LENGTH; ++i) {
			mTraceItemArr[i].decreaseAge();
			if (!mHasActiveTraceItem) {
				if (mTraceItemArr[i].mKey != null) {
					mHasActiveTraceItem = true;
				}
			}
		}
	}

	public boolean isEmpty(){
		return !mHasActiveTraceItem;
	}

	public void drawEffect(Canvas canvas, Paint paint, DrawKeyCallback callback) {
		if (paint == null || canvas == null)
			return;

		for (int i = 0; i < MAX_TRACE_EFFECT_NODE_LENGTH; i++) {
			if (mTraceItemArr[i].mKey != null) {
				// An exception while drawing one item stops the drawing of the remaining items for
				// this call.
				try {
					drawEffectEX(canvas, paint, mTraceItemArr[i], callback);
				} catch (Exception e) {
					break;
				}
			}
		}

	}

	public void releaseMemory(){
	}
	
	public interface DrawKeyCallback{
		void drawKey_without_bg(Canvas canvas, Paint paint, TSKey key, SkinObject_Key keySkin, boolean show, int pressed_color);
	}
	
	/**
	 * drawEffect calls this for each occupied slot. The subclass paints the highlight and may
	 * redraw the key through callback.
	 */
	protected abstract void drawEffectEX(Canvas canvas, Paint paint, TSTraceKeySetListItem item, DrawKeyCallback callback) throws Exception;
	/**
	 * Called after a slot takes a key, so the subclass can set mArg1.
	 */
	protected abstract void initNode(TSTraceKeySetListItem item, TSKey key);

}
