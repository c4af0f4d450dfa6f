/*
 * Runs a multi-step keyboard setup wizard in one activity. Each state, from welcome to step seven,
 * swaps in its own layout, and a stack of visited states drives next and back moves. On start, a
 * background thread initialises the input engine, builds the language rows and loads skin and
 * version data while an overlay blocks input. The activity also serves one list view whose content
 * follows the state: languages in step three, installed skins in step four, and resource-loaded
 * preference items in steps five and six. Row preference callbacks go to the enabled-language
 * cache and database in step three, and to the keyboard settings otherwise.
 */
package com.ralnelia.globalkeyboard;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;

import com.ralnelia.gkbd.DeviceInfo;
import com.ralnelia.gkbd.database.TSKeyboardDB;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.framework.TSPreferenceActivity;
import com.ralnelia.gkbd.framework.TSPreferenceItem;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithCheckBox;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithNone;
import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.key.TSKeyboardPool;
import com.ralnelia.gkbd.languagepack.TSLanguage;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.network.TSSkinNetClient;
import com.ralnelia.gkbd.network.TSVersionNetClient;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.skinpack.TSOnLineSkinInfo;
import com.ralnelia.gkbd.skinpack.TSOnlineSkinInfoSet;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.skinpack.TSSkinPackManager;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSSkinListGridView;
import com.ralnelia.gkbd.view.customview.listcells.TSInstallSkinListCell;
import com.ralnelia.gkbd.view.customview.listcells.TSLanguageSettingListItem;
import com.ralnelia.gkbd.view.popup.TSStringInputDlg;

import java.util.ArrayList;

/**
 * Implements the list callbacks itself so one list view can be rebound per state; every list
 * callback branches on mCurnState.
 */
public class TSKeyboardInstallerMain extends TSActivity 
implements View.OnClickListener, 
TSSimpleListView.DataSource ,
TSSimpleListView.Delegate, 
TSSettingListItemWithNone.Callback,
TSSkinNetClient.Callback,
TSInstallSkinListCell.Callback
{
	/**
	 * Intent extra naming an activity class to open once preparation ends; onCreate keeps it only
	 * when it starts with this package name.
	 */
	private static final String EXTRA_REDIRECT 			= "redirect";

	/**
	 * Message codes passed to sendDelayEvent and dispatched in onDelayEvent.
	 */
	private static final int MSG_EMPTY 					= 2039;
	private static final int MSG_PREPARE_DONE 			= 2048;
	private static final int MSG_FINISH_THIS 			= 3096;
	private static final int MSG_CHECK_IME_RUNNING_CHECK= 1024;
	
	/**
	 * State numbers double as indexes into mLayoutIDOfState, so their order must match that array.
	 */
	private static final int STATE_WELCOME 				= 0;
	private static final int STATE_STEP_1  				= 1;
	private static final int STATE_STEP_2  				= 2;
	private static final int STATE_STEP_3  				= 3;
	private static final int STATE_STEP_4				= 4;
	private static final int STATE_STEP_5  				= 5;	
	private static final int STATE_STEP_6  				= 6;
	private static final int STATE_STEP_7  				= 7;
	
	/**
	 * Languages whose keyboard lists createKeyboardList loads; mKeyboardList and mSelKeyboardId
	 * are parallel to this array.
	 */
	private static final String[] LANG_CODE = {"ko"};
	
	private static final int LANG_KOR=0, LANG_ENG=1;
	
	/**
	 * Layout per state, indexed by the STATE_ constants.
	 */
	private final int[] mLayoutIDOfState = {R.layout.install_main_activity, R.layout.install_step1_activity, R.layout.install_step2_activity
												, R.layout.install_step3_activity, R.layout.install_step4_activity, R.layout.install_step5_activity
												, R.layout.install_step6_activity, R.layout.install_step7_activity};
	

	/**
	 * State whose content the list callbacks serve; set in doChangeState before the state is
	 * pushed, while getCurState reads the stack top instead.
	 */
	private int mCurnState;
	
	/**
	 * Visited states with the top at mStateStackSize-1; capacity ten, and the longest forward
	 * path, welcome through step seven, pushes eight entries.
	 */
	private int[] 			mStateStack;
	private int 			mStateStackSize;
	
	/**
	 * Set when step one opens the input method settings, so onResume moves to step two on return;
	 * doChangeState clears it.
	 */
	private boolean 		mbIsSettingClicked;
	
	TSSimpleListView mListView;
	TSPreferenceActivity.TSSharedPreference mPreferecne;
	ArrayList<TSPreferenceItem> mListItems;
	/**
	 * Enabled language codes read from the database and then kept in step with it by
	 * setPrefBooleanVal; null until first loaded.
	 */
	ArrayList<String> mEnableLangCache=null;
	
	/**
	 * Overlay shown while preparing; while non-null it also blocks back navigation and the
	 * redirect.
	 */
	FrameLayout mProgressView;

	ArrayList<String>[] mKeyboardList;
	String[] mSelKeyboardId;
	
	TSSkinListGridView mGridView;
	private SearchView searchView;
	private boolean keyboard_popup = false;

	/**
	 * One row view per language, indexed like mLanguages and returned by
	 * getTSSimpleListViewCellView in place of convertView.
	 */
	TSLanguageSettingListItem[] mItemViewCache;
	TSLanguageSet mLanguages;
	TSKeyboardPool mKeyboardPool;
	
	/**
	 * Rebuilds the language rows and the enabled-code cache; called from PrepareThread and again
	 * on each entry to step three. A null language set gives an empty row array. A row's setting
	 * button shows only when its language has more than one keyboard: a count of 2 shows it, a
	 * count of 1 hides it.
	 */
	private void prepareLanguageList() {

		mKeyboardPool = TSKeyboardPool.getInstance();
		
		int inx, cnt;
	
		mLanguages = TSLanguageSet.getInstance();
		cnt = mLanguages==null
			?0
			:mLanguages.getLanguageCount();
		
		mItemViewCache = new TSLanguageSettingListItem[cnt];
		
		for(inx=0; inx < cnt; inx++){
			mItemViewCache[inx] = 
				TSLanguageSettingListItem.create(this, this);			
			TSLanguage info = mLanguages.getLanguageInfoAt(inx);			
			mItemViewCache[inx].setKey(info.mISO, false);			
			mItemViewCache[inx].setTitle(info.getNameForList());
			
			if(mKeyboardPool.getKeyboardCount(info.mISO)>1){
				mItemViewCache[inx].mSettingButton.setVisibility(View.VISIBLE);
			}else{
				mItemViewCache[inx].mSettingButton.setVisibility(View.GONE);
			}
		}
		
		// The enabled codes are read after the rows are built, and the database is closed right
		// after the read.
		TSKeyboardDB db =TSKeyboardDB.getDatabase(this);
		mEnableLangCache = db.getEnabledLanguageCodes();
		db.close();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		// Uses TSActivity's two-argument onCreate; content is set later by doChangeState.
		super.onCreate(savedInstanceState, false);

		mStateStack = new int[10];
		mStateStackSize = 0;		
		mCurnState = STATE_WELCOME;
		
		mRedirectClass = null;
		// Only a class name starting with this package name is kept as the redirect target; any
		// other value becomes null.
		Intent intent = getIntent();
		if(intent!=null) {
			String pkgName = getPackageName();
			String cls = intent.getStringExtra(EXTRA_REDIRECT);
			mRedirectClass = cls;
			if(mRedirectClass!=null) {
				if(!mRedirectClass.startsWith(pkgName)) {
					mRedirectClass = null;
				}
			}
		}
		
		// A search intent closes this instance at once; the query value is read and discarded.
		boolean bSearchAction = Intent.ACTION_SEARCH.equals(intent.getAction());
		if(bSearchAction) {
			intent.getStringExtra(SearchManager.QUERY);
			finish();
		} else {
			sendDelayEvent(MSG_EMPTY, 0);
			// The stack is still empty here, so getCurState returns -1 and this call is not
			// skipped as a repeat of the current state.
			doChangeState(STATE_WELCOME, true);
			enableFadeAnimation(true);

			// The overlay keeps the next button disabled until PrepareThread posts
			// MSG_PREPARE_DONE, which ends in showWaitDialog(false).
			showWaitDialog(true);
			new PrepareThread(this).start();
		}
	}

	/**
	 * Broadcasts the launcher's install-shortcut action pointing back at this activity. The
	 * broadcast is guarded by a "check1" string in the "pref" preferences, so it is sent only
	 * while that value is empty. The marker is written after the check on every call.
	 */
	public void createDesktopIcon() {

		//최초 1회만 바로가기 만드는 처리
		SharedPreferences pFirst = getSharedPreferences("pref", 0);
		pFirst.getString("check1", "");
		if(pFirst.getString("check1", "").isEmpty()){
			//최초1회 동작
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			shortcutIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			shortcutIntent.setClassName(this, getClass().getName());
			shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

			Intent intent = new Intent();
			intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
			intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));
			// Setting "duplicate" to false asks the launcher not to add a second icon with the
			// same name.
			intent.putExtra("duplicate", false);
			intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			sendBroadcast(intent);
		}

		SharedPreferences.Editor editor = pFirst.edit();
		editor.putString("check1", "exist");
		editor.commit();

	}//바로가기 끝

	private String mRedirectClass;
	
	/**
	 * Showing adds a full-screen translucent black overlay with a centred spinner over the content
	 * view and disables next; a second show while one exists adds nothing. Hiding enables next
	 * only when no redirect is pending and removes the overlay. It then calls doRedirect, which
	 * needs mProgressView already null to proceed.
	 */
	protected void showWaitDialog(boolean bShow) {
		
		if(bShow) {
			((Button)findViewById(R.id.btn_next)).setEnabled(false);
			
			if(this.mProgressView==null) {

				this.mProgressView = new FrameLayout(this);
				this.mProgressView.setBackgroundColor(0xC0000000);
				
				ProgressBar progressBar = new ProgressBar(this);
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				
				lp.gravity = Gravity.CENTER;
				
				this.mProgressView.addView(progressBar, lp);
				this.mActivityContentView.addView(this.mProgressView, 
						new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));			
			}
			
		} else {
			((Button)findViewById(R.id.btn_next)).setEnabled(mRedirectClass==null);
			if(this.mProgressView!=null) {
				this.mActivityContentView.removeView(this.mProgressView);
				this.mProgressView = null;
			}

			doRedirect();
		}
	}
	
	/**
	 * Ignored while the overlay is up.
	 */
	@Override
	public void onBackPressed() {

		if(this.mProgressView!=null) {
			return;
		}
		
		super.onBackPressed();
	}
	
	protected void onEndPrepare() {
		showWaitDialog(false);
	}
	
	/**
	 * Returning from the settings screen opened in step one lands in step two whether or not the
	 * keyboard is now activated. The flag is cleared so later resumes don't repeat the move.
	 * doRedirect runs on every resume but does nothing while the overlay is shown.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		
		if(this.mListView!=null) {
			this.mListView.reloadData();
		}

		if(mbIsSettingClicked) {
			if(DeviceInfo.getInstance(this).isKeyboardActivated()) {
				doChangeState(STATE_STEP_2, true);
			} else {
				doChangeState(STATE_STEP_2, true);
			}
		}		
		mbIsSettingClicked = false;

		doRedirect();
	}
	
	/**
	 * Opens the redirect class in a new task and schedules MSG_FINISH_THIS one second later. It is
	 * skipped while preparing and does nothing when there is no redirect class.
	 */
	private void doRedirect() {
		if(this.mProgressView!=null) {
			return;
		}
		
		if(this.mRedirectClass!=null) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setClassName(getPackageName(), mRedirectClass);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);		
			sendDelayEvent(MSG_FINISH_THIS, null, 1000);
		}
	}
	
	/**
	 * Cancels the step-two poll, clears the settings flag and returns early if the stack top
	 * already is this state. Otherwise it sets mCurnState, inflates the state's layout, rebinds
	 * the list for steps three to six, wires the buttons and optionally pushes. popState passes
	 * bPushStack false to go back without growing the stack.
	 */
	private void doChangeState(int state, boolean bPushStack) {
		
		stopKeyboardCheckTimer();
		mbIsSettingClicked = false;
		if(getCurState()==state) {
			return;
		}
		
		mCurnState = state;
		
		// setContentView replaces every view, so mListView is reset and looked up again only in
		// states that show a list.
		setContentView(mLayoutIDOfState[state]);	
		this.mListView = null;

		if(state == STATE_STEP_6) //handy feel 설정 6단계의 경우
		{
			// preference setup
			this.mListView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);
			// Loads this step's items into mListItems, which the list callbacks read outside steps
			// three and four.
			setPreference("pref_6step_settings",
					TSKeyboardSettings.getInstance(this));

			//set data source to list view
			this.mListView.prepareSource(this, this);
		}

		if(state == STATE_STEP_5) //handy feel 설정 5단계의 경우
		{
			// preference setup
			this.mListView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);
			setPreference("pref_kbd_size_setting",
					TSKeyboardSettings.getInstance(this));

			//set data source to list view
			this.mListView.prepareSource(this, this);
		}

		if(state == STATE_STEP_3) {			
			
			// The language rows and enabled cache are rebuilt each time step three is entered.
			TSKeyboardSettings.getInstance(this).setLanguageSettingShown();
			
			// preference setup
			this.mListView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);
			prepareLanguageList();
			
			//set data source to list view
			this.mListView.prepareSource(this, this);
		}
		
		if(state==STATE_STEP_4) {

			// preference setup
			this.mListView = (TSSimpleListView) findViewById(R.id.ts_setting_list_view);

			// Reloads the installed skins the list shows and records the online skin list version
			// as shown. mListItems is cleared because step four reads from the skin manager
			// instead.
			reloadInstalledSkin();
			
			long serverVersion = TSSkinNetClient.getOnlineSkinListVersion(this);
			TSKeyboardSettings.getInstance(this).setOnlineSkinVersionHasShown(serverVersion);

			mListItems = null;
			//set data source to list view
			if(this.mListView!=null) {
				this.mListView.prepareSource(this, this);
			}
		}		
		
		// The next button has no tag; onClick uses a null tag to tell "advance" from the tagged
		// buttons.
		Button btn = (Button) findViewById(R.id.btn_next);
		if(btn!=null) {
			btn.setOnClickListener(this);
		}
		btn = (Button) findViewById(R.id.btn_kbdup);
		if(btn!=null) {
			btn.setTag("kbdup");
			btn.setOnClickListener(this);
		}
		btn = (Button) findViewById(R.id.btn_helps);
		if(btn!=null) {
			btn.setTag("helps");
			btn.setOnClickListener(this);
		}
		btn = (Button) findViewById(R.id.btn_options);
		if(btn!=null) {
			btn.setTag("options");
			btn.setOnClickListener(this);
		}
		btn = (Button) findViewById(R.id.btn_close);
		if(btn!=null) {
			btn.setTag("close");
			btn.setOnClickListener(this);
		}

		if(bPushStack) {
			pushState(state);
		}
		
		// Only a forward entry into step three starts TSTransActivity; coming back to it through
		// popState does not.
		if(state==STATE_STEP_3 && bPushStack) {
			TSTransActivity.startActivity(this);
		}
	}
	
	private void reloadInstalledSkin() {
		TSSkinPackManager mgr = TSSkinPackManager.getInstance(this);
		mgr.reLoadAllSkins();
	}
	
	/**
	 * Fills, for each code in LANG_CODE, the keyboard ids from the pool and the default id from
	 * the database. The arrays are allocated once and cleared on each call, and if a lookup
	 * throws, the remaining slots stay null. Clears mListItems afterwards.
	 */
	private void createKeyboardList() {
		if(mKeyboardList==null) {
			mKeyboardList = new ArrayList[LANG_CODE.length];
			mSelKeyboardId = new String[LANG_CODE.length];
		}

		for(int i=0; i< LANG_CODE.length; i++) {
			mKeyboardList[i] = null;
			mSelKeyboardId[i] = null;
		}
		
		TSKeyboardDB db = null;
		try {
			db = TSKeyboardDB.getDatabase(this);
			TSKeyboardPool pool = TSKeyboardPool.getInstance();
			for(int i=0; i< LANG_CODE.length; i++) {
				mKeyboardList[i] = pool.getKeyboardIDsForLang(LANG_CODE[i]);
				mSelKeyboardId[i] = db.getDefaultKeyboardID(LANG_CODE[i]);
			}	
		} catch(Exception e) {
			
		}
		
		if(db!=null) {
			db.close();
		}
		
		mListItems = null;
	}

	/**
	 * Keeps the settings object used by the preference callbacks, and loads the items named by the
	 * resource with this activity as their callback.
	 */
	private void setPreference(String preferenceResourceName,
			TSKeyboardSettings preference) {
		mPreferecne = preference;
		mListItems = TSPreferenceItem.loadItemFromResource(this,
				preferenceResourceName, preference, this);
		if (this.mListView != null) {
			this.mListView.prepareSource(this, this);
		}
	}
	/**
	 * The action depends on the stack-top state and, from step three on, on the button's tag.
	 */
	@Override
	public void onClick(View v) {
		
		DeviceInfo di = DeviceInfo.getInstance(this);		
		
		switch(getCurState()) {
		// Welcome picks the first unfinished step: activated and running goes to three, activated
		// but not running goes to two, otherwise one.
		case STATE_WELCOME:
			if(di.isKeyboardActivated()) {
				if(di.isKeyboardRunning()) {
					doChangeState(STATE_STEP_3, true);
				} else {
					doChangeState(STATE_STEP_2, true);					
				}
			} else {
				
				doChangeState(STATE_STEP_1, true);
			}
			break;

		case STATE_STEP_1:
			// onResume reads this flag to move to step two once the settings screen closes.
			mbIsSettingClicked = true;
			DeviceInfo.showInputMethodSettings(this);				
			break;
			
		case STATE_STEP_2:
			// After the picker opens, a 500 ms poll waits for this keyboard to become the running
			// one.
			DeviceInfo.showInputMethodPicker(this);
			startKeyboardCheckTimer();
			break;
		
		case STATE_STEP_3:
			// A null tag means the next button; "kbdup" opens a test input.
			String tag = (String)v.getTag();
			if(tag!=null) {
				if(tag.equals("kbdup")) {
					showDlg();
				}
			} else {
				doChangeState(STATE_STEP_4, true);
			}			
			break;

		case STATE_STEP_4:
			tag = (String)v.getTag();
			if(tag!=null) {
				if(tag.equals("kbdup")) {
					showDlg();
				}
			} else {
				doChangeState(STATE_STEP_5, true);
			}			
			break;
			
		case STATE_STEP_5:
			tag = (String)v.getTag();
			if(tag!=null) {
				if(tag.equals("kbdup")) {
					showDlg();
				}
			} else {
				doChangeState(STATE_STEP_6, true);
			}			
			break;
		case STATE_STEP_6:
			tag = (String)v.getTag();
			if(tag!=null) {
				if(tag.equals("kbdup")) {
					showDlg();
				}
			} else {
				doChangeState(STATE_STEP_7, true);
			}
			break;

		// Step seven has no next; its tagged buttons close, open the settings screen or open the
		// help screen.
		case STATE_STEP_7:
			tag = (String)v.getTag();
			if(tag!=null) {	
				if(tag.equals("close")) {
					finish();
				} else if(tag.equals("options")) {
					TSKeyboardSettingActivity.startActivity(this);
				} else if(tag.equals("helps")) {
					TSKeyboardHelpDetailActivity.startActivity(this);
				}
			}
			break;
			
		default:
			break;
		}
	}

	/**
	 * Opens a test typing field. On devices whose model string starts with one particular prefix
	 * it uses the system search UI; otherwise it shows a string input dialog whose result is
	 * ignored.
	 */
	private void showDlg() {
		String modelStr = Build.MODEL;
		if(modelStr==null) {
			modelStr = "";
		}

		if(modelStr!=null && modelStr.length()>0 && modelStr.startsWith("SM-G955N")) {
			onSearchRequested();
		} else {
			TSStringInputDlg dlg = new TSStringInputDlg(this, 0, new TSStringInputDlg.Callback() {
				public void onTSStringInputDlgClosed(final TSStringInputDlg dlg, final String pszValue) {
				}
			});			
			dlg.setTitle(R.string.dlg_test_input);
			dlg.show();
		}
	}
	/**
	 * Forces the soft keyboard onto the parent activity's focused view, so it requires this
	 * activity to have a parent.
	 */
	protected void showSoftKeyboard() {

	    InputMethodManager imm = (InputMethodManager) 
	      getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(getParent().getCurrentFocus(), InputMethodManager.SHOW_FORCED);
	}


	/**
	 * Hides the soft keyboard from the window that holds the given view.
	 */
	protected void hideSoftKeyboard(View focus) {

	    InputMethodManager imm = (InputMethodManager) 
	      getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
	}

	/**
	 * Posts the running-keyboard check once after 500 ms; onDelayEvent reposts it until it
	 * succeeds or the state leaves step two.
	 */
	protected void startKeyboardCheckTimer() {
		sendDelayEvent(MSG_CHECK_IME_RUNNING_CHECK, 500);
	}
	
	/**
	 * Cancels a pending check; doChangeState calls this on every state change.
	 */
	protected void stopKeyboardCheckTimer() {
		cancelDelayEvent(MSG_CHECK_IME_RUNNING_CHECK);
	}
	
	/**
	 * Runs the slow start-up work off the UI thread, then posts MSG_PREPARE_DONE through the
	 * delayed-event queue. Any throwable from engine initialisation is swallowed, so the later
	 * steps still run.
	 */
	static class PrepareThread extends Thread
	{
		private TSKeyboardInstallerMain mActivity;
		
		public PrepareThread(TSKeyboardInstallerMain activity)
		{
			mActivity = activity;
		}
		
		@Override
		public void run()
		{
			try {
				TSGlobalIME.initGlobalInstance(mActivity);
			} catch (Throwable th) {
			}
			
			mActivity.prepareLanguageList();
			// Both network loads are synchronous, so the overlay stays until they return.
			TSSkinNetClient.updateSkinVersionStringSync(mActivity);
			TSVersionNetClient.loadVersionInfoSync(mActivity);

			mActivity.sendDelayEvent(MSG_PREPARE_DONE, 10);
		}		
	}


	/**
	 * The check acts only while still in step two: once the keyboard runs it advances to three,
	 * otherwise it reposts itself.
	 */
	@Override
	public void onDelayEvent(int msg, Object param) {
		if(msg==MSG_CHECK_IME_RUNNING_CHECK) {
			if(getCurState()==STATE_STEP_2) {
				if(DeviceInfo.getInstance(this).isKeyboardRunning()) {
					doChangeState(STATE_STEP_3, true);
				} else {
					startKeyboardCheckTimer();
				}				
			}
		} else if(msg==MSG_PREPARE_DONE) {
			onEndPrepare();
		} else if(msg==MSG_FINISH_THIS) {
			this.finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void finish() {
		
		super.finish();
	}

	/**
	 * Back is consumed on key down; onKeyUp performs the move.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if(keyCode==KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Back steps to the previous state through popState, or finishes at the first state. While the
	 * overlay is shown it is ignored but still consumed.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		if(keyCode==KeyEvent.KEYCODE_BACK) {
			if(this.mProgressView==null) {
				popState();
			}
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}
	
	private void pushState(int p) {		
		mStateStack[mStateStackSize++] = p;
	}
	
	/**
	 * Re-enters the entry below the top without pushing, then drops the top. The top is still on
	 * the stack when doChangeState runs, so its same-state check compares against the state being
	 * left. Example: stack [0,1,2] with size 3 goes to state 1 with size 2; with size 1 the
	 * activity finishes.
	 */
	private void popState() {

		if(mStateStackSize>1) {
			doChangeState(mStateStack[mStateStackSize-2], false);
			mStateStackSize--;
		} else {
			finish();
		}
	}
	
	/**
	 * Returns -1 only before the first push.
	 */
	private int getCurState() {		
		if(mStateStackSize>0) {
			return mStateStack[mStateStackSize-1]; 
		}
		return -1;
	}

	/**
	 * Linear search of mListItems by key, where the first match wins. A null or empty key returns
	 * null, and a failure such as a null list is printed and also returns null.
	 */
	protected TSPreferenceItem getItemByKey(String key) {

		if(key!=null && key.length()>0) {
			try {
				int cnt = mListItems.size();
				TSPreferenceItem item;
				for(int i=0; i< cnt; i++) {
					item = mListItems.get(i);
					if(item.mKey.equals(key)) {
						return item;
					}
				}
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return null;		
	}
	
	//-------------------------------------------------------------------------
	//
	//	TSSimpleListView.Delegate
	//
	//-------------------------------------------------------------------------
	@Override
	public void onTSSimpleListViewScrollStateChanged(TSSimpleListView listView, int newState) {
		// In step three, any scroll resets the touch state of every row's setting button.
		if(mCurnState==STATE_STEP_3 && mItemViewCache!=null) {
			int inx, cnt = mItemViewCache.length;
			TSLanguageSettingListItem item;
			for(inx=0; inx < cnt; inx++){				
				item = mItemViewCache[inx];
				if(item!=null) {
					item.mSettingButton.resetTouch();
				}
			}			
		}
	}
	
	//-------------------------------------------------------------------------
	//
	//	TSSimpleListView.DataSource
	//
	//-------------------------------------------------------------------------
	
	
	@Override
	public int getTSSimpleListViewItemCount(TSSimpleListView listView) {
		// Each state reads its own source; any failure, such as a null set, counts as an empty
		// list.
		if(mCurnState==STATE_STEP_3) {
			try {
				return mLanguages.getLanguageCount();
			} catch(Exception e) {
				return 0;
			}
		} else if(mCurnState==STATE_STEP_4) {

			try {
				return TSSkinPackManager.getInstance(this).getSkinCount();
			} catch(Exception e) {
				return 0;
			}
		} else {
			try {
				return mListItems.size();
			} catch (Exception e) {
				return 0;
			}			
		}
	}

	@Override
	public Object getTSSimpleListViewItemObject(TSSimpleListView listView,
			int position) {
		if(mCurnState==STATE_STEP_3) {
			try {
				return mLanguages.getLanguageInfoAt(position);
			} catch(Exception e) {
				return null;
			}
		} else if(mCurnState==STATE_STEP_4) {
			try {
				return TSSkinPackManager.getInstance(this).getSkinAt(position);
			} catch(Exception e) {
				return null;
			}
		} else {
			try {
				return mListItems.get(position);
			} catch (Exception e) {
				return null;
			}
		}
	}

	@Override
	public boolean isEnableItemOnTSSimpleListView(TSSimpleListView listView,
			int position) {

		// In step three, rows for the code "en" are disabled, and a missing entry counts as
		// enabled.
		if(mCurnState==STATE_STEP_3) {
			TSLanguage l = (TSLanguage)this.getTSSimpleListViewItemObject(listView, position);
			return l==null
				?true
				:!(l.mISO.equals("en"));
		} else if(mCurnState==STATE_STEP_4) {
			return true;
		} else {
			try {
				return ((TSPreferenceItem) getTSSimpleListViewItemObject(listView, position)).mEnabled;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}		
	}

	@Override
	public View getTSSimpleListViewCellView(TSSimpleListView listView, int position,
			View convertView) {
		
		// Rows come from mItemViewCache by position, so the position must be below the length set
		// by prepareLanguageList. Only the key and enabled flag are refreshed here.
		if(mCurnState==STATE_STEP_3) {
			
			TSLanguage l = (TSLanguage)this.getTSSimpleListViewItemObject(listView, position);
			mItemViewCache[position].setKey(l.mISO, false);
			
			if(l.mISO.equals("en")) {
				mItemViewCache[position].setEnabled(false);
			} else {
				mItemViewCache[position].setEnabled(true);
			}
			return mItemViewCache[position];
		} else if(mCurnState==STATE_STEP_4) {

			// convertView is reused only when it already is a skin cell; otherwise a new cell is
			// made, and any error returns null.
			try {
				TSInstallSkinListCell cell = (TSInstallSkinListCell)convertView;
				if(convertView==null || !(convertView instanceof TSInstallSkinListCell)) {
					cell = TSInstallSkinListCell.create(this);
				}				
				
				TSSkin skin = (TSSkin) getTSSimpleListViewItemObject(listView, position);
				cell.setData(position, listView, skin, isApplyingSkin(skin.getSkinID()));
				cell.setCallback(this);	
				return cell;
			} catch(Exception e) {
				e.printStackTrace();
			}
			return null;
		} else {
			try {
				TSPreferenceItem item = (TSPreferenceItem) getTSSimpleListViewItemObject(listView, position);
				
				// type 1: toggle item with a check box
				if(item.mType==1) {
					// The check box is changed only when it differs from the stored value.
					boolean v = item.getBooleanValue();
					TSSettingListItemWithCheckBox itemView = (TSSettingListItemWithCheckBox)item.mView;
					if(itemView.mCheckBox.isChecked()!=v) {
						itemView.mCheckBox.setChecked(v);
					}
				}
				// A dependent row is enabled when the item it depends on is missing or true. For
				// example, a depend key whose item reads false disables the row on each bind.
				if(item.mDependKey!=null && item.mDependKey.length()>0) {
					TSPreferenceItem dependItem = this.getItemByKey(item.mDependKey);
					if(dependItem==null || dependItem.getBooleanValue()) {
						item.setEnable(true);
					} else {
						item.setEnable(false);
					}
				}


				// remove background color
				if(mCurnState == STATE_STEP_5) {
					item.mView.setBackgroundColor(Color.TRANSPARENT);
				}
				
				return item.mView;
			} catch (Exception e) {
				return null;
			}		
		}
	}
	
	@Override
	public void onTSSimpleListViewItemClick(TSSimpleListView listView, int position) {
		// Toggling goes through the preference callbacks, which in step three update
		// mEnableLangCache and the database.
		if(mCurnState==STATE_STEP_3) {
			try {
				TSLanguage lang = (TSLanguage)getTSSimpleListViewItemObject(listView, position);
				boolean enable = !this.getPrefBooleanVal(lang.mISO, false);
				this.setPrefBooleanVal(lang.mISO, enable);
				listView.reloadData();
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		} else if(mCurnState==STATE_STEP_4) {
			TSSkin skin = (TSSkin)getTSSimpleListViewItemObject(listView, position);
			if(skin==null) {
				return;
			}
			
			String skinID = skin.getSkinID();
			// Tapping the skin that is already applied does nothing.
			if(!this.isApplyingSkin(skinID)) {				
				this.applySkin(skinID);
			}
		} else {
			Object obj = getTSSimpleListViewItemObject(listView, position);
			if(obj==null) {
				return;
			}
			
			// Preference rows forward the tap to items without their own control; any other object
			// is taken as a keyboard id.
			if(obj instanceof TSPreferenceItem) {
				TSPreferenceItem item = (TSPreferenceItem)obj;
				if(item.mView instanceof TSSettingListItemWithNone) {
					((TSSettingListItemWithNone)item.mView).onItemClicked();				
				}
				return;
			}
			
			try {
				// The id's language picks a slot in mSelKeyboardId, and the choice is saved as
				// that language's default. A language absent from LANG_CODE leaves both the slot
				// and the database untouched.
				String kbdId = (String)getTSSimpleListViewItemObject(listView, position);
				String langID = TSKeyboard.getLanguageIDFromID(kbdId, null);
				if(langID!=null) {
				
					int nInx=-1;
					for(int i=0; i< LANG_CODE.length; i++) {
						if(LANG_CODE[i].equals(langID)) {
							nInx = i;
							break;
						}
					}
					
					if(nInx>-1) {
						mSelKeyboardId[nInx] = kbdId;
						TSKeyboardDB db = TSKeyboardDB.getDatabase(this);
						if(db!=null) {
							db.setDefaultKeyboard(langID, kbdId);
							db.close();
						}						
					}
				}
				listView.reloadData();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Dark grey one-pixel dividers and an amber highlight for the selected row, given as ARGB.
	 */
	@Override
	public int getTSSimpleListViewDividerColor(TSSimpleListView listView) {
		return 0xFF484848;
	}

	@Override
	public int getTSSimpleListViewDividerHeight(TSSimpleListView listView) {
		return 1;
	} 

	@Override
	public int getTSSimpleListViewSelectItemColor(TSSimpleListView listView) {
		return 0xFFF4C466;
	}

	//-------------------------------------------------------------------------
	//
	//	TSSettingListItemWithNone.Callback
	//
	//-------------------------------------------------------------------------	
	@Override
	public void setPrefBooleanVal(String key, boolean b) {
		// In step three the key is a language code and the cache acts as a set: enabling a listed
		// code or disabling an absent one changes nothing there, though the database call still
		// runs. Example: with cache ["ko"], enabling "ja" gives ["ko","ja"], then disabling "ko"
		// gives ["ja"]. Other states write to the stored settings and reload the list.
		if(mCurnState==STATE_STEP_3 ) {
			
			int keyInx = mEnableLangCache==null
						?-1
						:mEnableLangCache.indexOf(key);
				
			if(b) {
				if(keyInx<0) {
					if(mEnableLangCache==null) {
						mEnableLangCache = new ArrayList<String>();
					}
					mEnableLangCache.add(key);
				}
			} else {
				if(keyInx>-1) {
					mEnableLangCache.remove(keyInx);
				}
			}
			
			try {
				TSKeyboardDB db = TSKeyboardDB.getDatabase(this);
				db.enableLanguage(key, b);
				db.close();			
			} catch(Exception e) {
				e.printStackTrace();
			}
			mListView.reloadData();
			
		} else {
			try {
				mPreferecne.setBoolean(key, b);
				mListView.reloadData();
			} catch(Exception e) {
				
			}
		}
	}

	@Override
	public boolean getPrefBooleanVal(String key, boolean b) {
		// Step three answers from the cache; a null cache falls back to b.
		if(mCurnState==STATE_STEP_3 ) {
			try {
				return mEnableLangCache.indexOf(key)>-1;
			} catch(Exception e) {
				return b;
			}
			
		} else {
			try {
				return mPreferecne.getBoolean(key, b);
			} catch(Exception e) {
				return b;
			}
		}
	}

	@Override
	public void setPrefStringVal(String key, String val) {
		// Language rows have no string or int preferences, so step three ignores writes and reads
		// return null or 0. Other states use the stored settings and fall back to the given
		// default on failure.
		if(mCurnState==STATE_STEP_3 ) {

		} else {
			try {
				mPreferecne.setString(key, val);
			} catch(Exception e) {
				
			}
		}
	}

	@Override
	public String getPrefStringVal(String key, String defaultStr) {
		if(mCurnState==STATE_STEP_3 ) {
			return null;
		} else {
			try {
				return mPreferecne.getString(key, defaultStr);
			} catch(Exception e) {
				
			}
			return defaultStr;
		}
	}

	@Override
	public int getPrefIntVal(String key, int defaultValue) {
		if(mCurnState==STATE_STEP_3 ) {
			return 0;
		} else {
			try {
				return mPreferecne.getInt(key, defaultValue);
			} catch(Exception e) {
				
			}
			return defaultValue;
		}
	}

	@Override
	public void setPrefIntVal(String key, int value) {
		if(mCurnState==STATE_STEP_3 ) {

		} else {
			try {
				mPreferecne.setInt(key, value);
			} catch(Exception e) {
				
			}
		}
	}
	

	@Override
	public void onListItemButtonClicked(String languageCode,View v) {

		// A check box tap is left to the toggle path. Other buttons open the language's own
		// setting screen, or the shared detail screen when it has none, passing the code as
		// "langcode".
		if(mCurnState==STATE_STEP_3 ) {
			if(v instanceof CheckBox) {
				return;
			}
			
			try {
				TSLanguage lang = mLanguages.getLanguageInfoByCode(languageCode);
				
				Class settingClass = (lang.mSettingActivity!=null)
									?lang.mSettingActivity
									:TSLanguageSettingDetailActivity.class;
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setClass(this, settingClass);
				intent.putExtra("langcode", lang.mISO);
				startActivity(intent);
			} catch(Exception e) {
				
			}
		}
	}
	
	@Override
	public void onSelectDigDismissed(final String key) {
	}


	//-------------------------------------------------------------------------
	//
	//	TSInstallSkinListCell.Callback / TSSkinNetClient.Callback
	//
	//-------------------------------------------------------------------------	
	@Override
	public void onTSSkinListCellButtonClicked(int state, TSSkin skinInfo, TSOnLineSkinInfo info, String skinID) {
		// 1 applies the skin, and 2 or 3 install from the online entry. 4 uninstalls through the
		// online entry, or by resource package name for an online skin without one.
		switch(state) {
		case 1:
			applySkin(skinID);
			break;
		case 4:
			if(info!=null) {
				info.goUninstall(this);
			} else if(skinInfo.mbOnlineSkin) {
				TSOnLineSkinInfo.goUninstall(this, skinInfo.mResourcePackageName);
			}
			break;
		case 2:
		case 3:
			if(info!=null) {
				info.goInstall(this);
			}
			break;
		}
	}
	
	@Override
	public void onSkinDataReceived(ArrayList<TSOnLineSkinInfo> skinList,
			boolean bSuccess, String message) {

		// A null list leaves the shared online skin set as it was.
		if(skinList!=null) {
			TSOnlineSkinInfoSet.getInstance().setSkinLinst(skinList, bSuccess, message);
		}
	}
	
	/**
	 * A null id or a settings failure reads as not applied.
	 */
	private boolean isApplyingSkin(String skinID) {
		try {
			return skinID.equals(TSKeyboardSettings.getInstance(this).getCurSkinID());
		} catch(Exception e) {
			return false;
		}
	}
	
	/**
	 * Re-applying the current skin is skipped. Otherwise the id is stored and passed to
	 * TSSkinNetClient.notifyApplySkin, then the list is redrawn and hidden when it has no skins.
	 * Needs mListView, which step four sets.
	 */
	private void applySkin(String skinID) {
		
		TSKeyboardSettings pref = TSKeyboardSettings.getInstance(this);
		if(!skinID.equals(pref.getCurSkinID())) {
			pref.setCurSkinID(skinID);
			TSSkinNetClient.notifyApplySkin(skinID);

			mListView.reloadData();
			updateSkinListVisibility();			
		}
	}
	
	private void updateSkinListVisibility() {
		int cnt = getTSSimpleListViewItemCount(mListView);
		if(cnt==0) {			
			mListView.setVisibility(View.GONE);
		} else {			
			mListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Adds the search action from the menu resource with a fixed hint. Both query listeners return
	 * false, so the search view keeps its default handling.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		getMenuInflater().inflate(R.menu.menu, menu);
		MenuItem searchItem = menu.findItem(R.id.search);
		searchView = (SearchView) searchItem.getActionView();
		searchView.setQueryHint("SSSSSS");
		
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
		
		return super.onCreateOptionsMenu(menu);
	}


}
