/*
 * Shows skins in three tabs (installed, paid and free) in one TSSimpleListView, acting as its data
 * source and delegate, as the callback for its cells and as the callback for the online skin
 * loader. The selected tab lives in mCurMode: changeListMode sets it, schedules a delayed load for
 * the online tabs and redraws, while every data-source method reads mCurMode on each call to
 * choose between TSSkinPackManager and the paid or free lists held in the shared
 * TSOnlineSkinInfoSet. Online lists not yet cached are fetched by TSSkinNetClient behind a loading
 * popup, and onSkinDataReceived stores them and schedules a redraw. Package changes and resumes
 * reload installed skins and recheck each online skin's installed and update flags. Tapping a row
 * either applies an installed skin or starts installing an online one.
 */
package com.ralnelia.globalkeyboard;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.network.TSSkinNetClient;
import com.ralnelia.gkbd.receiver.TSPackageReceiver;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;
import com.ralnelia.gkbd.skinpack.TSOnLineSkinInfo;
import com.ralnelia.gkbd.skinpack.TSOnlineSkinInfoSet;
import com.ralnelia.gkbd.skinpack.TSSkin;
import com.ralnelia.gkbd.skinpack.TSSkinPackManager;
import com.ralnelia.gkbd.util.UnitUtil;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSSkinTabItemView;
import com.ralnelia.gkbd.view.customview.listcells.TSSkinListCell;
import com.ralnelia.gkbd.view.popup.TSLoadingPopupDlg;

import java.util.ArrayList;

public class TSSkinSettingActivity extends TSActivity implements TSSimpleListView.DataSource, TSSimpleListView.Delegate, TSSkinNetClient.Callback, TSSkinListCell.Callback {
    private static final String TAG = "TSSkinSettingActivity";
    private static final String EXTRA_DEF_TABID = "deftab";
    protected FrameLayout mAdContainer;
    protected AdView mAdView;
    TSPackageReceiver mPackageReceiver;
    TSSimpleListView mListView;
    TextView mLoadingTextView;

    TSSkinNetClient mOnlineSkinLoader;
    TSSkinTabItemView[] mButtons;
    TSLoadingPopupDlg mLoadingPopup;


    /**
     * Index of the selected tab, 0 to 2; the same index selects the highlighted button in mButtons
     * and the source read by the data-source methods.
     */
    int mCurMode;
    static final int MODE_INSTALLED_SKIN = 0;
    static final int MODE_PAID_SKIN = 1;
    static final int MODE_FREE_SKIN = 2;

    /**
     * Event ids passed to sendDelayEvent and handled in onDelayEvent; the two load events share
     * one slot, since handling either cancels both.
     */
    private static final int MSG_LOAD_FREE_SKIN = 0;
    private static final int MSG_LOAD_PAID_SKIN = 1;
    private static final int MSG_REDRAW_LISTVIEW = 2;

    /**
     * The mode travels in the intent extra and is read in onCreate, where any value other than
     * MODE_INSTALLED_SKIN switches tabs after setup; NEW_TASK lets a non-activity context start
     * this screen.
     */
    public static void startActivity(Context context,int mode) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, TSSkinSettingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_DEF_TABID,mode);
        context.startActivity(intent);
    }
    public static void startActivity(Context context) {
        startActivity(context,0);
    }

    public void showLoadingPopup(boolean bShow) {
        //dismiss the current popup, then show a new one if requested
        Log.d(TAG, "===68 showLoadingPopup mLoadingPopup="+mLoadingPopup);
        // mLoadingPopup is non-null only while a popup shown here is held, which
        // updateSkinListVisibility checks before showing the empty-list message.
        if (mLoadingPopup != null) {
            if (mLoadingPopup.isShowing()) {
                mLoadingPopup.dismiss();
            }
            mLoadingPopup = null;
        }

        if (bShow) {
            mLoadingPopup = TSLoadingPopupDlg.show(this);
            Log.d(TAG, "===77 showLoadingPopup mLoadingPopup="+mLoadingPopup);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //network client
        mOnlineSkinLoader = new TSSkinNetClient(this);

        // The requested tab is only remembered here; mCurMode starts at installed so the list is
        // first built for installed skins, and the switch happens at the end of onCreate.
        int selMode = getIntent().getIntExtra(EXTRA_DEF_TABID,MODE_INSTALLED_SKIN);
        mCurMode = MODE_INSTALLED_SKIN;
        setContentView(R.layout.skin_select_activity);

        //ad container
        mAdContainer = (FrameLayout)findViewById(R.id.ad_container);

        //loading textview
        mLoadingTextView = (TextView)findViewById(R.id.tv_loading_label);

        //tabs
        View tabBgLayout = findViewById(R.id.tab_bg_layout);
        Resources res = getResources();
        tabBgLayout.setBackgroundDrawable(res.getDrawable(R.drawable.skin_sel_tab_bg));
        mListView = (TSSimpleListView) findViewById(R.id.ts_skin_list_view);
        if (mListView != null)
            mListView.setDividerPadding((int) UnitUtil.pixcelFromDP(20));

        // Button index matches the MODE_ constants, and each button's view tag is set to its index
        // so the click handler can pass the tag straight to changeListMode.
        mButtons = new TSSkinTabItemView[3];
        mButtons[0] =  (TSSkinTabItemView) findViewById(R.id.btn_installed);
        mButtons[1] =  (TSSkinTabItemView) findViewById(R.id.btn_paid);
        mButtons[2] =  (TSSkinTabItemView) findViewById(R.id.btn_free);

        Drawable divider = res.getDrawable(R.drawable.skin_sel_tab_divider);
        int[][] icon_ids = {//installed,paid,free
            {R.drawable.skin_sel_tab_icon_installed_normal,R.drawable.skin_sel_tab_icon_installed_over},
            {R.drawable.skin_sel_tab_icon_paid_normal,R.drawable.skin_sel_tab_icon_paid_over},
            {R.drawable.skin_sel_tab_icon_free_normal,R.drawable.skin_sel_tab_icon_free_over},
        };

        for (int i=0;i<3;i++) {
            Drawable[] iconDrawables = {res.getDrawable(icon_ids[i][0]),res.getDrawable(icon_ids[i][1])};
            mButtons[i].setViewTag(i);

            // Display order differs from index: installed gets 1, free gets 2 and paid gets 3,
            // e.g. i=1 (paid) falls through to the last branch and gets 3.
            int ord;
            if (i == 0)
                ord = 1;
            else if (i == 2)
                ord = 2;
            else
                ord = 3;

            mButtons[i].setViewOrder(ord,divider);
            mButtons[i].setIcons(iconDrawables[0], iconDrawables[1]);

            mButtons[i].setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // If the view is not a TSSkinTabItemView or changeListMode throws, the
                    // exception is caught and the tap does nothing.
                    try {
                        int tag = ((TSSkinTabItemView)v).getViewTag();
                        changeListMode(tag);
                    }catch (Exception e){
                    }
                }
            });
        }
        updateButtonState();

        //prepare simple listview
        mListView.prepareSource(this, this);
        //pre-load skin data
        reloadAllSkinData();


        // The receiver is created and registered once here; onStop unregisters it and onRestart
        // registers the same one again. Every package change reloads all skin data, and tags 4 and
        // 5 also make TSGlobalIME check the default skin.
        if(mPackageReceiver == null){
            mPackageReceiver = new TSPackageReceiver(new TSPackageReceiver.Callback() {
                @Override
                public void onSystemPackageChanged(String packageName, int tag,
                        String action) {
                    reloadAllSkinData();

                    if( tag == 4 || tag == 5){
                        TSGlobalIME.checkDefaultSkinIsAlive(TSSkinSettingActivity.this);
                    }
                }
            });
            mPackageReceiver.registerMe(this);
        }

        // Records the current online skin list version in the settings as the one already shown.
        long verMine = TSSkinNetClient.getOnlineSkinListVersion(this);
        TSKeyboardSettings kbdSetting = TSKeyboardSettings.getInstance(this);
        kbdSetting.setOnlineSkinVersionHasShown(verMine);
        //start default mode
        if(selMode != mCurMode)
            changeListMode(selMode);
    }

    @Override
    public void onDelayEvent(int eventType, Object object) {
        // Either load event cancels both pending load events before loading, so at most one online
        // tab load runs; any other event cancels only its own pending copy.
        if(eventType == MSG_LOAD_FREE_SKIN || eventType == MSG_LOAD_PAID_SKIN){
            cancelDelayEvent(MSG_LOAD_FREE_SKIN); //동시에 발생하지 않는다.
            cancelDelayEvent(MSG_LOAD_PAID_SKIN);
            reloadOnelineSkin(eventType == MSG_LOAD_FREE_SKIN);
            return;
        }

        cancelDelayEvent(eventType);

        if(eventType == MSG_REDRAW_LISTVIEW){
            mListView.reloadData();
            updateSkinListVisibility();
        }
    }

    /**
     * The no-skin message appears only when the list is empty and no loading popup is up, so an
     * online tab with a fetch in flight keeps the empty list visible instead of the message.
     */
    private void updateSkinListVisibility() {
        int itemcount = getTSSimpleListViewItemCount(mListView);
        Log.d(TAG, "===216 updateSkinListVisibility");
        if(itemcount == 0 && mLoadingPopup == null){
            if (mLoadingTextView != null) {
                mLoadingTextView.setVisibility(View.VISIBLE);
                mLoadingTextView.setText(R.string.alert_no_skin_theme);
                Log.d(TAG, "===220 updateSkinListVisibility");
            }
            mListView.setVisibility(View.GONE);
        }else{
            if (mLoadingTextView != null)
                mLoadingTextView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When TSOnlineSkinInfoSet has valid data for the tab, it refreshes the installed and update
     * flags and redraws at once; otherwise it shows the popup and requests the list, and the reply
     * arrives in onSkinDataReceived.
     */
    protected void reloadOnelineSkin(boolean bfree) {
        Log.d(TAG, "===233 reloadOnlineSkin");
        TSOnlineSkinInfoSet skinSet = TSOnlineSkinInfoSet.getInstance();
        if(skinSet.hasValidData(bfree) == false){
            Log.d(TAG, "===240 reloadOnelineSkin skinSet.hasValidData(bfree) == false");
            showLoadingPopup(true);
            mOnlineSkinLoader.loadOnlineSkinList(bfree,this);
        }else{
            Log.d(TAG, "===244 reloadOnelineSkin skinSet.hasValidData(bfree) == true");
            chekOnlineSkinVersion();
            mListView.reloadData();
            updateSkinListVisibility();
        }
    }

    /**
     * Pending loads and redraws from the previous tab are cancelled first, so a stale event cannot
     * act on the new mode. Online tabs get their load as a delayed event, while the list is
     * redrawn immediately with whatever is cached, which may be empty.
     */
    protected void changeListMode(int mode) {
        cancelDelayEvent(MSG_LOAD_FREE_SKIN);
        cancelDelayEvent(MSG_LOAD_PAID_SKIN);
        cancelDelayEvent(MSG_REDRAW_LISTVIEW);

        mCurMode = mode;

        if(mCurMode == MODE_PAID_SKIN)
            sendDelayEvent(MSG_LOAD_PAID_SKIN,1);
        else if (mCurMode == MODE_FREE_SKIN)
            sendDelayEvent(MSG_LOAD_FREE_SKIN,1);

        updateButtonState();
        mListView.reloadData();
        updateSkinListVisibility();
    }

    protected void updateButtonState() {
        for (int i=0;i<3;i++) {
            mButtons[i].setSelected(i == mCurMode);
        }
    }

    /**
     * The list is redrawn here only when some online skin's installed or update flag changed; a
     * change only among installed skins does not trigger a redraw in this method.
     */
    protected void reloadAllSkinData() {
        reloadInstalledSkin();
        boolean bRc =  chekOnlineSkinVersion();
        if(bRc) {
            mListView.reloadData();
            updateSkinListVisibility();
        }

    }

    /**
     * Index 0 holds the free list and 1 the paid list; a null list is skipped, as are null
     * entries. Returns true if checkVersionForOnlineSkin changed mInstalled or mHasUpdate on any
     * skin, e.g. a single skin going from mInstalled false to true makes the result true even when
     * all others are unchanged.
     */
    protected boolean chekOnlineSkinVersion() {
        boolean bRc = false;
        TSOnlineSkinInfoSet skinSet = TSOnlineSkinInfoSet.getInstance();
        ArrayList<TSOnLineSkinInfo>[] skinLists = new ArrayList[2];

        skinLists[0] = skinSet.getSkinList(true);
        skinLists[1] = skinSet.getSkinList(false);

        TSSkinPackManager skinMan = TSSkinPackManager.getInstance(this);

        for (int i = 0; i < 2; i++) {
            if (skinLists[i] == null){
                continue;
            }

            int count = skinLists[i].size();

            for (int j = 0; j < count; j++) {
                TSOnLineSkinInfo skin = skinLists[i].get(j);
                if (skin == null)
                    continue;
                boolean oldbInstalled = skin.mInstalled;
                boolean oldbNeedUpdate = skin.mHasUpdate;
                skinMan.checkVersionForOnlineSkin(skin);

                if(oldbInstalled != skin.mInstalled || oldbNeedUpdate != skin.mHasUpdate){
                    bRc = true;
                }
            }
        }

        return bRc;
    }

    protected void reloadInstalledSkin() {
        TSSkinPackManager.getInstance(this).reLoadAllSkins();
    }

    /**
     * The receiver is unregistered here and registered again in onRestart. The popup is dismissed so no dialog stays
     * attached to a stopped activity.
     */
    @Override
    protected void onStop() {
        if(mPackageReceiver != null){
            mPackageReceiver.unRegisterMe(this);
        }

        showLoadingPopup(false);

        if(mAdView != null)
            mAdView.pause();
        super.onStop();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(mPackageReceiver != null)
            mPackageReceiver.registerMe(this);
    }

    @Override
    protected  void onPause() {
        if(mAdView != null)
            mAdView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(mAdView != null) {
            mAdView.destroy();
            mAdView = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cached online lists are cleared when no language was stored with them or it differs from
        // the system language, so the online tabs fetch again. changeListMode then re-runs the
        // current tab, scheduling its load anew.
        TSOnlineSkinInfoSet skinSet = TSOnlineSkinInfoSet.getInstance();
        String oldLang = skinSet.getLanguage();
        String curLang = TSLanguageSet.getSystemLanguageCode();

        if(oldLang == null || oldLang.equals(curLang) == false ){
            skinSet.clearAllInfo();
        }

        reloadAllSkinData();
        changeListMode(mCurMode);
    }

    // Callback from TSSimpleListView
    @Override
    public void onTSSimpleListViewItemClick(TSSimpleListView listView,
                                            int position) {
        // The row object's type follows mCurMode: TSSkin on the installed tab, TSOnLineSkinInfo on
        // the others. Tapping the skin already in use does nothing.
        if(mCurMode == MODE_INSTALLED_SKIN){
            TSSkin info = (TSSkin) getTSSimpleListViewItemObject(listView, position);
            if(info == null)
                return;

            String skinid = info.getSkinID();
            if(isApplyingSkin(skinid) == false)
                applySkin(skinid);
        }else{
            TSOnLineSkinInfo info = (TSOnLineSkinInfo)getTSSimpleListViewItemObject(listView,position);
            if(info != null)
                info.goInstall(this);
        }
    }

    /**
     * Any exception, such as a null skinId, yields false.
     */
    private boolean isApplyingSkin(String skinId) {
        try{
            TSKeyboardSettings kbdSettings = TSKeyboardSettings.getInstance(this);
            String curskinid = kbdSettings.getCurSkinID();
            return (skinId.equals(curskinid) == true );
        }catch (Exception e) {
            //ignore
        }

        return false;
    }

    /**
     * Saving the id, notifying TSSkinNetClient and redrawing happen only when the id differs from
     * the current skin, and the redraw moves the applying marker to the new row.
     */
    private void applySkin(String skinId) {
        TSKeyboardSettings kbdSettings = TSKeyboardSettings.getInstance(this);
        if(skinId.equals(kbdSettings.getCurSkinID()) == false){
            kbdSettings.setCurSkinID(skinId);

            TSSkinNetClient.notifyApplySkin(skinId);

            mListView.reloadData();
            updateSkinListVisibility();
        }
    }

    @Override
    public void onTSSimpleListViewScrollStateChanged(TSSimpleListView listView,
                                                     int scrollState) {

    }

    @Override
    public int getTSSimpleListViewDividerColor(TSSimpleListView listView) {
        // Divider and selection colours are ARGB ints with full alpha.
        return 0xffafafaf;
    }

    @Override
    public int getTSSimpleListViewDividerHeight(TSSimpleListView listView) {
        return 1;
    }

    @Override
    public boolean isEnableItemOnTSSimpleListView(TSSimpleListView listView,
                                                  int position) {
        return true;
    }

    @Override
    public int getTSSimpleListViewSelectItemColor(TSSimpleListView listView) {
        return 0xfff4c466;
    }

    //DataSource for TSSimpleListView
    @Override
    public int getTSSimpleListViewItemCount(TSSimpleListView listView) {
        // Any failure, such as a null online list before its first fetch, gives 0 rows; with no
        // popup up, that shows the no-skin message.
        try{
            if (mCurMode == MODE_INSTALLED_SKIN) {
                TSSkinPackManager skinMan = TSSkinPackManager.getInstance(this);
                return skinMan.getSkinCount();
            }else if(mCurMode == MODE_PAID_SKIN){
                TSOnlineSkinInfoSet skinSet = TSOnlineSkinInfoSet.getInstance();
                return skinSet.getSkinList(false).size();
            }else{
                TSOnlineSkinInfoSet skinSet = TSOnlineSkinInfoSet.getInstance();
                return skinSet.getSkinList(true).size();
            }
        }catch (Exception e) {
            //ignore
        }
        return 0;
    }

    @Override
    public Object getTSSimpleListViewItemObject(TSSimpleListView listView,
                                                int position) {
        // An out-of-range position or a null list gives null. The click handler checks for null,
        // and the cell builder's catch absorbs the resulting exception.
        try {
            if (mCurMode == MODE_INSTALLED_SKIN) {
                TSSkinPackManager skinMan = TSSkinPackManager.getInstance(this);
                return skinMan.getSkinAt(position);
            }else if(mCurMode == MODE_PAID_SKIN){
                TSOnlineSkinInfoSet skinSet = TSOnlineSkinInfoSet.getInstance();
                return skinSet.getSkinList(false).get(position);
            }else{
                TSOnlineSkinInfoSet skinSet = TSOnlineSkinInfoSet.getInstance();
                return skinSet.getSkinList(true).get(position);
            }
        } catch (Exception e) {
            //ignore
        }
        return null;
    }

    @Override
    public View getTSSimpleListViewCellView(TSSimpleListView listView,
                                            int position, View reuseView) {
        try {
            // A recycled view is reused only if it is a TSSkinListCell; otherwise a new cell is
            // created. The applying flag compares the row's skin id with the current skin id from
            // settings.
            TSSkinListCell cell = (TSSkinListCell) reuseView;
            if (reuseView == null || !(reuseView instanceof TSSkinListCell)) {
                cell = TSSkinListCell.create(this);
            }
            if(mCurMode == MODE_INSTALLED_SKIN) {
                TSSkin info = (TSSkin) getTSSimpleListViewItemObject(
                        listView, position);
                boolean bapplying = isApplyingSkin(info.getSkinID());
                cell.setData(position, listView, info, bapplying);
            }else {
                TSOnLineSkinInfo info = (TSOnLineSkinInfo) getTSSimpleListViewItemObject(listView, position);
                boolean bapplying = isApplyingSkin(info.mSkinID);
                cell.setData(position, listView, info,bapplying);
            }
            cell.setCallback(this);
            return cell;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onSkinDataReceived(ArrayList<TSOnLineSkinInfo> skinList, boolean bfree,final String strError) {
        // The list is stored even when an error string comes with it, but a redraw is scheduled
        // only when the reply is for the tab still shown; a reply for the other tab only fills the
        // cache. The popup is dismissed in every case, including a null list.
        if (skinList != null) {
            TSOnlineSkinInfoSet skinSet = TSOnlineSkinInfoSet.getInstance();
            skinSet.setSkinLinst(skinList, bfree,strError);

            if(bfree){
                if (mCurMode == MODE_FREE_SKIN) {
                    chekOnlineSkinVersion();
                    sendDelayEvent(MSG_REDRAW_LISTVIEW, 1);
                }
            }else{
                if (mCurMode == MODE_PAID_SKIN) {
                    chekOnlineSkinVersion();
                    sendDelayEvent(MSG_REDRAW_LISTVIEW, 1);
                }
            }
        }

        showLoadingPopup(false);
    }

    @Override
    public void onTSSkinListCellButtonClicked(int buttonType, TSSkin skin,
                                              TSOnLineSkinInfo onlineSkin,String skinId) {
        switch (buttonType) {
            // apply
            case 1:
                applySkin(skinId);
                break;

            // install / update
            case 2:
            case 3:
                if(onlineSkin != null)
                    onlineSkin.goInstall(this);
                break;
            // uninstall
            case 4:
                // For uninstall, online info is used when present; without it, only skins flagged
                // mbOnlineSkin are removed, by resource package name, and others are ignored.
                // Button types other than 1 to 4 do nothing.
                if(onlineSkin != null)
                    onlineSkin.goUninstall(this);
                else if (skin.mbOnlineSkin){
                    TSOnLineSkinInfo.goUninstall(this,skin.mResourcePackageName);
                }
                break;
        }
    }
}
