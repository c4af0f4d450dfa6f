/*
 * Lists every language from TSLanguageSet and lets the user download or remove each language's
 * dictionary pack. A language counts as installed when its ISO code is an embedded dictionary or
 * TSLanguagePackManager has a pack for it. Embedded rows show an installed label, installed packs
 * show a delete button and the rest show a download button. Work on the pack manager is posted
 * with sendDelayEvent and carried out in onDelayEvent. A package receiver is registered in
 * onCreate and onRestart and unregistered in onStop; it forwards system package changes to the
 * manager and redraws the list.
 */
package com.ralnelia.globalkeyboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralnelia.gkbd.framework.TSActivity;
import com.ralnelia.gkbd.languagepack.TSLanguage;
import com.ralnelia.gkbd.languagepack.TSLanguagePack;
import com.ralnelia.gkbd.languagepack.TSLanguagePackManager;
import com.ralnelia.gkbd.languagepack.TSLanguageSet;
import com.ralnelia.gkbd.receiver.TSPackageReceiver;
import com.ralnelia.gkbd.util.ResourceLoader;
import com.ralnelia.gkbd.util.TSTextUtil;
import com.ralnelia.gkbd.view.customview.TSSimpleListView;
import com.ralnelia.gkbd.view.customview.TSTextButton;
import com.ralnelia.gkbd.view.popup.TSLoadingPopupDlg;

import java.util.ArrayList;

public class TSDictionaryDownloadActivity extends TSActivity implements TSSimpleListView.DataSource, TSSimpleListView.Delegate{
	/////////////////////////////////////////////////////////////////////////////////
	// static 변수
	static final String[]	mEmbeddedDicLanguage = {"en", "ja", "zh", "ko"};
	/**
	 * When true, an installed pack that is not embedded gets a delete button, and tapping that
	 * button removes the pack.
	 */
	static final boolean	mbENABLE_UNINSTALL = true;
	
	/////////////////////////////////////////////////////////////////////////////////
	// 인스턴스 변수
	TSSimpleListView	mListView;
	
	TSPackageReceiver		mPackageReceiver;
	
	TSLanguagePackManager	mLangPackManager;
	ArrayList<TSLanguage>	mLanguageArr;
	TSLoadingPopupDlg		mLoadingPopup;
	
	/**
	 * While false, every row is disabled and cells show only the progress bar.
	 */
	boolean	mbDataLoadCompleted;	// 데이터가 로드 되었는가?
	
	/////////////////////////////////////////////////////////////////////////////////
	// static method
	public static void startActivity(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, TSDictionaryDownloadActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        context.startActivity(intent);
    }
	
    public static boolean isEmbeddedDic(String isoCode)
    {
    	try{
    		String iso = TSTextUtil.toLowercase(isoCode);
    		int nCount = mEmbeddedDicLanguage.length;
    		for(int nIdx = 0; nIdx < nCount; nIdx++){
    			if(iso.equals(mEmbeddedDicLanguage[nIdx])){
    				return true;
    			}
    		}
    	}catch(Exception ex){
    	}
    	return false;
    }
    
    /////////////////////////////////////////////////////////////////////////////////
	// 완료 핸들러
	final int MSG_RELOAD_LANGUAGE_PACK = 0;
	final int MSG_GO_DOWNLOAD_LANGUAGE_PACK = 1; 
	final int MSG_GO_REMOVE_LANGUAGE_PACK = 2; 
	
	@Override
	public void onDelayEvent(int what, Object objParam) {
		if(what == MSG_RELOAD_LANGUAGE_PACK){
			// Rows stay disabled until the reload finishes, and then the list redraws with the
			// real install states.
			mbDataLoadCompleted = false;
			
			mLangPackManager = TSLanguagePackManager.getInstance(this);
			mLangPackManager.reLoadAllLanguagePacks();
			
			mbDataLoadCompleted = true;
			mListView.reloadData();
		}else if(what == MSG_GO_DOWNLOAD_LANGUAGE_PACK){
			TSLanguagePackManager.goLanguagePackDownLoad(TSDictionaryDownloadActivity.this, (String)objParam);
		}else if(what == MSG_GO_REMOVE_LANGUAGE_PACK){
			try{
				// A language without a pack gives null here, and the resulting exception is
				// swallowed. The list is redrawn either way.
				TSLanguagePack langPack = getLanguagePack((String)objParam);
				mLangPackManager = TSLanguagePackManager.getInstance(this);
				mLangPackManager.removeOneByPackageNameOnDisk(langPack.mPackageName);
			}catch(Exception ex){}
			mListView.reloadData();
		}
	}

	
	/////////////////////////////////////////////////////////////////////////////////
	// 메소드
	protected void goLanguagePackDownload(String iso)
	{
		// Languages the market does not offer are skipped without any message.
		if(TSLanguagePackManager.isEnableOnMarket(iso) == false) return;
		sendDelayEvent(MSG_GO_DOWNLOAD_LANGUAGE_PACK, iso, 0);
	}
	
	protected void goLanguagePackRemove(String iso)
	{
		sendDelayEvent(MSG_GO_REMOVE_LANGUAGE_PACK, iso, 0);
	}
	
	protected void reloadLanguagePacks()
	{
		mbDataLoadCompleted = false;
		// The rows are disabled at once, and the actual reload happens when
		// MSG_RELOAD_LANGUAGE_PACK reaches onDelayEvent.
		sendDelayEvent(MSG_RELOAD_LANGUAGE_PACK, 0);
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	// Activity 이벤트
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.language_setting_activity);
		mListView = (TSSimpleListView)findViewById(R.id.ts_setting_list_view);
		
		TSGlobalIME.initGlobalInstance(this);
		TSLanguageSet langSet = TSLanguageSet.getInstance();
		
		// The language list is copied once here. Later reloads change only pack state, not the
		// rows.
		mLanguageArr = new ArrayList<TSLanguage>();
		int nMax = langSet.getLanguageCount();
		for(int i = 0;i < nMax;i++){
			TSLanguage langOne = langSet.getLanguageInfoAt(i);
			mLanguageArr.add(langOne);
		}
		
		mListView.prepareSource(this, this);
		
		reloadLanguagePacks();
		
		// Registered once per creation. After that, onStop and onRestart pair the unregister and
		// register calls.
		if(mPackageReceiver == null){
			mPackageReceiver = new TSPackageReceiver(new TSPackageReceiver.Callback() {
				@Override
				public void onSystemPackageChanged(String packageName, int type, String detail) {
					TSLanguagePackManager langPackManager = TSLanguagePackManager.getInstance(TSDictionaryDownloadActivity.this);
					
					if(langPackManager != null){
						langPackManager.onSystemPackageChanged(packageName, type, detail);
						
						// 리스트 새로 고침
						mListView.reloadData();
					}
					
				}
				
			});
			
			mPackageReceiver.registerMe(this);
		}
		
		// When online pack data is not yet available, a loading popup stays up until the manager
		// reports that the online data changed.
		if(TSLanguagePackManager.isAvaliableOnlineLanguagePackData() == false){
			showLoadingPopup(true);
			TSLanguagePackManager.checkOnlineLanguagePack(this, new TSLanguagePackManager.Callback() {
				@Override
				public void onTSLanguagePackManagerOnlineDataChanged() {
					showLoadingPopup(false);
				}
			});
		}
	}
	
	private void showLoadingPopup(boolean bShow)
	{
		// Any existing popup is dismissed and dropped first, so at most one is held. Passing false
		// only closes it.
		if(mLoadingPopup != null){
			if(mLoadingPopup.isShowing()) mLoadingPopup.dismiss();
			mLoadingPopup = null;
		}
		
		if(bShow){
			mLoadingPopup = TSLoadingPopupDlg.show(this);
		}
	}
	
	@Override
	protected void onStop() {
		// The popup is closed and the receiver unregistered on stop; onRestart registers the
		// receiver again.
		showLoadingPopup(false);
		
		if(mPackageReceiver != null){
			mPackageReceiver.unRegisterMe(this);
		}
		
		super.onStop();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		if(mPackageReceiver != null){
			mPackageReceiver.registerMe(this);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		reloadLanguagePacks();
		// This redraw runs before the posted reload, so the cells first show the loading state.
		mListView.reloadData();
	}
    
	/////////////////////////////////////////////////////////////////////////////////
	// TSSimpleListView Delegate
	@Override
	public void onTSSimpleListViewScrollStateChanged(TSSimpleListView listView,
			int scrollState) {
	}
	@Override
	public void onTSSimpleListViewItemClick(TSSimpleListView listView, int position) {
		try{
			TSLanguage lang = (TSLanguage) getTSSimpleListViewItemObject(listView, position);
			// A row tap only starts a download. Removal is reached only through the cell button.
			if(isInstalled(lang.mISO) == false){
				goLanguagePackDownload(lang.mISO);
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/////////////////////////////////////////////////////////////////////////////////
	// TSSimpleListView DataSource
	@Override
	public int getTSSimpleListViewItemCount(TSSimpleListView listView) {
		try{
			// If the list has not been filled yet, the exception is caught and the count is zero.
			return mLanguageArr.size();
		}catch (Exception e) {
		}
		return 0;		
	}
	@Override
	public Object getTSSimpleListViewItemObject(TSSimpleListView listView,
			int position) {
		try{
			// A position out of range returns null instead of throwing.
			return mLanguageArr.get(position);
		}catch (Exception e) {
		}
		return null;
	}
	
	@Override
	public boolean isEnableItemOnTSSimpleListView(TSSimpleListView listView,
			int position) {
		// Before loading finishes, every row is disabled. After that, embedded rows stay disabled,
		// installed packs are enabled and any other row is enabled only when the market offers it.
		if(mbDataLoadCompleted == false) return false;
		
		TSLanguage lang = null;
		lang = (TSLanguage) getTSSimpleListViewItemObject(mListView, position);
		if(lang != null && isEmbeddedDic(lang.mISO) == true) return false;
		
		if(lang == null) return false;
		if(isInstalled(position) == true) return true;
		return TSLanguagePackManager.isEnableOnMarket(lang.mISO);
	}

	protected boolean isInstalled(int position)
	{
		boolean bInstalled = false;
		try{
			TSLanguage lang = (TSLanguage) getTSSimpleListViewItemObject(mListView, position);
			
			// A null language makes this throw, which is caught and reported as not installed.
			bInstalled = isInstalled(lang.mISO);
		}catch(Exception ex){}
		return bInstalled;
	}
	
	protected boolean isInstalled(String iso)
	{
		boolean bInstalled = false;
		// Embedded codes count as installed without asking the pack manager.
		if(isEmbeddedDic(iso) == true) return true;
		
		TSLanguagePack langPack = getLanguagePack(iso);
			
		if(langPack != null){
			bInstalled = true;
		}
		
		return bInstalled;
	}
	
	protected TSLanguagePack getLanguagePack(String iso)
	{
		TSLanguagePack langPack = null;
		try{
			// Returns null when no pack exists or the manager is not set yet, because the
			// exception is swallowed.
			langPack = mLangPackManager.getLanguagePackByLanguage(iso);
		}catch (Exception e) {
		}
		return langPack;
	}
	
	@Override
	public View getTSSimpleListViewCellView(TSSimpleListView listView,
			int position, View convertView) {
		LinearLayout layout = (LinearLayout) convertView;
		
		try{
			// A recycled view is reused, and only a missing view is inflated.
			if (layout == null) {
				layout = (LinearLayout) ResourceLoader.getLayout(this, R.layout.dic_download_list_cell);
			}
			
			TSLanguage lang = (TSLanguage) getTSSimpleListViewItemObject(listView, position);
			
			TextView textView = (TextView)layout.findViewById(R.id.text_view);
			if(textView != null) textView.setText(lang.getNameForList());
			
			TextView textViewInstalled = (TextView)layout.findViewById(R.id.text_view_installed);
			TSTextButton btn = (TSTextButton)layout.findViewById(R.id.btn_download);
			ProgressBar pgBar = (ProgressBar)layout.findViewById(R.id.progressbar);
			
			if(btn != null){
				btn.setPressed(false);
				// The ISO code is stored in the tag and read back on click, so a recycled cell's
				// listener acts on the language that cell now shows.
				btn.setTag(lang.mISO);
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String iso = (String)v.getTag();
						if(isInstalled(iso) == false){
							goLanguagePackDownload(iso);
						}else{
							if(mbENABLE_UNINSTALL){
								goLanguagePackRemove(iso);
							}
						}
					}
				});
			}
			
			// After loading, an embedded language shows the installed label, an installed pack
			// shows the delete button and any other language shows the download button. If
			// mLangPackManager is null, only the progress bar is hidden.
			if(mbDataLoadCompleted == false){
				if(textViewInstalled != null) textViewInstalled.setVisibility(View.GONE);
				if(btn != null) btn.setVisibility(View.GONE);
				if(pgBar != null) pgBar.setVisibility(View.VISIBLE);
			}else{
				if(pgBar != null) pgBar.setVisibility(View.GONE);
				if(mLangPackManager != null){
					if(isInstalled(lang.mISO) == true){
						if(lang != null && isEmbeddedDic(lang.mISO) == true){
							if(textViewInstalled != null) textViewInstalled.setVisibility(View.VISIBLE);
							if(btn != null) btn.setVisibility(View.GONE);
						}else{
							if(textViewInstalled != null) textViewInstalled.setVisibility(View.GONE);
							if(btn != null){
								btn.setVisibility(View.VISIBLE);
								if(mbENABLE_UNINSTALL){
									btn.setText(R.string.btn_dic_delete);
								}
							}
						}
					}else{
						if(textViewInstalled != null) textViewInstalled.setVisibility(View.GONE);
						if(btn != null){
							btn.setVisibility(View.VISIBLE);
							btn.setText(R.string.btn_download);
						}
					}
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		return layout;
	}
	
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
}
