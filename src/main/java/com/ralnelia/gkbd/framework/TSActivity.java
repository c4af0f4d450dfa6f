/*
 * Base activity that places each subclass's content inside a shared container layout, which holds
 * a title view above a frame. It also gives subclasses delayed events delivered through a Handler.
 * Both setContentView overrides route the content into that frame, inflating the container on
 * first use and optionally fading the new view in. They then refresh the title bar's text,
 * background and visibility. sendDelayEvent posts messages keyed by event index, which return as
 * onDelayEvent calls; onDestroy drops any still pending.
 */
package com.ralnelia.gkbd.framework;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.ralnelia.gkbd.framework.view.TSActivityTitleView;
import com.ralnelia.globalkeyboard.R;

abstract public class TSActivity extends Activity {
	protected FrameLayout mActivityContentView;
	protected TSActivityTitleView mActivityTitleView;

	protected boolean		mbHasTitleBar;

	/**
	 * Forwards each message's what and obj to the activity's onDelayEvent. It runs on the looper
	 * of the thread that created it, which is the UI thread when it is created in onCreate.
	 */
	static class TSActivityDelayHandler extends Handler {
		TSActivity mActivity;
		public TSActivityDelayHandler(TSActivity act) { mActivity = act; }
		@Override
	    public void handleMessage(Message msg) {
			mActivity.onDelayEvent(msg.what, msg.obj);
		}
	}
	
	private TSActivityDelayHandler	mDelayHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The default path always asks for a title bar. Subclasses that want none call the
		// two-argument overload directly.
		onCreate(savedInstanceState, true);
		
		if ( mDelayHandler == null ) mDelayHandler = new TSActivityDelayHandler(this);
	}
	
	protected void onCreate(Bundle savedInstanceState, boolean bHasTitleBar) {
		// The platform title is turned off because the container layout supplies its own title
		// view. The feature request has to come before any content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The flag is read by updateTitleBar on every later content change.
		mbHasTitleBar = bHasTitleBar;
		
		if ( mDelayHandler == null ) mDelayHandler = new TSActivityDelayHandler(this);
	}
	
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		// Passing null removes every pending delayed event, so none reaches onDelayEvent after
		// destruction.
		if ( mDelayHandler != null ) mDelayHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		
		// The title view stays null until the first setContentView. Until then the exception is
		// swallowed, and the text reaches the view later because updateTitleBar reads getTitle.
		try {
			mActivityTitleView.setTitleText(title);
		} catch (Exception e) {
		}
	}
	
	public void showTitleBar(boolean bShow) {
		mbHasTitleBar = bShow;
		
		// The flag is stored even when the view is not built yet. updateTitleBar then hides the
		// bar if the flag is false.
		try {
			mActivityTitleView.setVisibility(bShow?View.VISIBLE:View.GONE);
			if ( bShow ) mActivityTitleView.invalidate();
		}
		catch(Exception e) {
			
		}
	}
	
	@Override
	public void setTitle(int titleId) {
		super.setTitle(titleId);
		
		// This overload has no guard, so it must run after setContentView; before that the title
		// view is null and this throws.
		CharSequence title = getTitle();
		
		mActivityTitleView.setTitleText(title);
	}
	
	@Override
	public void setTitleColor(int textColor) {
		super.setTitleColor(textColor);

		try {
			mActivityTitleView.setTitleColor(textColor);
		} catch (Exception e) {
		}
	}

	private void prepareContentView() {
		// if has no layout
		if ( mActivityTitleView == null ) {
			super.setContentView(R.layout.ts_activity_view_container);
			
			mActivityTitleView = (TSActivityTitleView) findViewById(R.id.ts_activity_title_view);
			mActivityContentView = (FrameLayout) findViewById(R.id.ts_activity_content_view);
		}
	}
	
	protected void enableFadeAnimation(boolean bYes) {
		mbEnableFadeAni = bYes;
	}
	
	private AlphaAnimation mFadeIn_Ani;
	private boolean mbEnableFadeAni;
	
	private void changeContentView(View view) {
		prepareContentView();
		
		// One 300 ms alpha animation from transparent to opaque is created on first need and
		// reused for every later content view.
		if ( mbEnableFadeAni && mFadeIn_Ani == null ) {
			mFadeIn_Ani = new AlphaAnimation(0.f, 1.f);
			mFadeIn_Ani.setDuration(300);
		}
		
		// The frame holds at most one content view; any previous one is removed before the new one
		// is added.
		if ( mActivityContentView.getChildCount() > 0 ) {
			mActivityContentView.removeAllViews();
		}
		
		if ( mbEnableFadeAni ) view.setAnimation(mFadeIn_Ani);
		mActivityContentView.addView(view);
		if ( mbEnableFadeAni ) view.startAnimation(mFadeIn_Ani);

		// The title bar is refreshed after every content swap, so its text follows the current
		// title.
		updateTitleBar();
	}
	
	////////////////////////////////////////////////////////////
	// Override SetContentView to hook inner layout
	//
	@Override
	public void setContentView(View view) {
		changeContentView(view);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		View contentView = null;
		try {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE); // inflater
			// Inflating with a null parent drops the root's layout params. A layout whose root is
			// not a ViewGroup fails the cast; the exception is printed, and the current content
			// stays as it is.
			contentView = (ViewGroup) inflater.inflate(layoutResID, null);
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		if ( contentView != null ) {
			changeContentView(contentView);
		}
	}
	
	private void updateTitleBar() {
		try {
			mActivityTitleView.setTitleText(getTitle());
			mActivityTitleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.title_bg_for_activity));
			
			// This only hides the bar. When the flag is true, visibility is left as the layout or
			// showTitleBar set it.
			if ( mbHasTitleBar == false)
				mActivityTitleView.setVisibility(View.GONE);
		}
		catch(Exception e) {
			
		}
	}
	
	/**
	 * Only pending messages with this event index are removed; other events stay queued.
	 */
	protected void cancelDelayEvent(int eventIndex) {
		if ( mDelayHandler != null ) {
			mDelayHandler.removeMessages(eventIndex);
		}
	}
	
	protected void sendDelayEvent(int eventIndex, int milliSecond) {
		sendDelayEvent(eventIndex, null, milliSecond);
	}
	
	protected void sendDelayEvent(int eventIndex, Object obj, int milliSecond) {
		// The handler is created on demand, so events can be scheduled even before onCreate has
		// built it.
		if ( mDelayHandler == null ) mDelayHandler = new TSActivityDelayHandler(this);
		
		// A null payload sends an empty message. Otherwise the object rides in msg.obj and comes
		// back as onDelayEvent's second argument.
		if ( obj == null ) {
			mDelayHandler.sendEmptyMessageDelayed(eventIndex, milliSecond);
		}
		else {
			Message msg = mDelayHandler.obtainMessage(eventIndex);
			msg.what = eventIndex;
			msg.obj = obj;
			mDelayHandler.sendMessageDelayed(msg, milliSecond);
		}
	}
	
	/**
	 * Called on the handler's thread for each delayed event. For example, sendDelayEvent(3, 500)
	 * leads to onDelayEvent(3, null) about half a second later, unless cancelDelayEvent(3) or
	 * onDestroy runs first.
	 */
	abstract public void onDelayEvent(int eventIndex, Object obj);
}
