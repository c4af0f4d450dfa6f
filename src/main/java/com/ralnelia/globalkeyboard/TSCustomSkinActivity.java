/*
 * Settings screen for choosing the portrait and landscape background images of a custom keyboard
 * skin. When an image already exists, tapping its row opens a remove-or-replace dialog; otherwise
 * it opens a system image chooser. The chosen image's URI is handed to TSPicturePickerActivity
 * through a zero-delay event, which onDelayEvent turns into startActivity. reloadImage owns the
 * two bitmaps: it recycles the previous pair, reads the saved images again and shows them in the
 * rows' image buttons. It runs on create, on resume and after a removal, and onStop recycles both
 * bitmaps again.
 */
package com.ralnelia.globalkeyboard;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.ralnelia.gkbd.framework.TSPreferenceActivity;
import com.ralnelia.gkbd.framework.TSPreferenceItem;
import com.ralnelia.gkbd.framework.view.TSSettingListItemWithImageButton;
import com.ralnelia.gkbd.settings.TSKeyboardSettings;

import java.io.File;

public class TSCustomSkinActivity extends TSPreferenceActivity implements TSPreferenceActivity.Callback{
    //////////////////////////////////////////////////////////////////////////////
    // static 변수
    public static final String KEY_PREF_PORT_BG_OF_CUSTOM_SKIN = "port_bg";    
    /**
     * These keys must match the item keys in the pref_custom_skin preference set, because
     * getItemByKey and the click handler look rows up by them.
     */
    public static final String KEY_PREF_LAND_BG_OF_CUSTOM_SKIN = "land_bg";
    
    // 메시지 정의
	protected static final int MSG_SEND_INTENT = 1000;
	
	/**
	 * The request code is how onActivityResult tells which orientation the picked image is for.
	 */
	protected static final int REQ_GALLERY_FORPORT = 1023;
	protected static final int REQ_GALLERY_FORLAND = 1024;
	
	protected static final int MENU_DLG_ID_BG_FOR_LAND = 0;
	protected static final int MENU_DLG_ID_BG_FOR_PORT = 1;
	
	//////////////////////////////////////////////////////////////////////////////
	// 변수
	// 인탠트 실행을 postDelay를 사용함으로 인해서 나타날수 있는 버그를 막기위한 플래그
	protected boolean		mIntentSendingRun		= false;	
	/**
	 * Decoded saved images shown in the rows. They are null when no image is saved or after onStop
	 * has recycled them, and goPicturePicker uses that null check to decide whether to offer
	 * removal.
	 */
	Bitmap	mBitmapForPort;
	Bitmap	mBitmapForLand;
    //////////////////////////////////////////////////////////////////////////////
    // static method
    public static void startActivity(Context context)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(context, TSCustomSkinActivity.class);
        // FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        
        context.startActivity(intent);
    }
    
	//////////////////////////////////////////////////////////////////////////////
	// Activity 이벤트
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setPreference("pref_custom_skin", TSKeyboardSettings.getInstance(this));
        setCallback(this);
		// Must follow setPreference, because reloadImage looks up the rows that the preference set
		// creates.
		reloadImage();
	}
	
    @Override
	protected void onResume() {
		super.onResume();
		reloadImage();
	}
	
	@Override
	public void onDelayEvent(int nEventID, Object objParam) {
		if(nEventID == MSG_SEND_INTENT){
			startActivity((Intent)objParam);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for every result, including a cancelled chooser, so the chooser can be opened
		// again.
		mIntentSendingRun = false;
		if (resultCode == RESULT_OK) {
			if (requestCode == REQ_GALLERY_FORPORT || requestCode == REQ_GALLERY_FORLAND) {
				try {
					
					Uri imageUri = data.getData();
					boolean bForLand = false;
					if(requestCode == REQ_GALLERY_FORLAND) bForLand = true;
					
					String urlString =imageUri.toString();
					if (urlString != null){
						
						Intent intent = new Intent(Intent.ACTION_VIEW);
				        intent.setClass(this, TSPicturePickerActivity.class); 
				        
				        // The picker receives the orientation under "forland" and the image URI as
				        // a string under "bitmap".
				        intent.putExtra("forland", bForLand);
				        intent.putExtra("bitmap", urlString);
				        
				        // The start is posted as MSG_SEND_INTENT with zero delay and carried out
				        // in onDelayEvent, not inside this callback.
				        sendDelayEvent(MSG_SEND_INTENT, intent, 0);
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}  
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	@Override
	protected void onStop() {
		
		super.onStop();
		
		// Bitmaps are released on stop, and onResume loads them again through reloadImage.
		if(mBitmapForPort != null){
			mBitmapForPort.recycle();
			mBitmapForPort = null;
		}
		
		if(mBitmapForLand != null){
			mBitmapForLand.recycle();
			mBitmapForLand = null;
		}
		
	}
	
	//////////////////////////////////////////////////////////////////////////////
	// 이벤트
	@Override
	public void onPreferenceChanged(String key, int value) {
	}

	@Override
	public void onPreferenceChanged(String key, boolean value) {
	}

	@Override
	public void onPreferenceChanged(String key, String value) {
	}

	@Override
	public void onPreferenceItemClicked(String key) {
		// Row clicks and button clicks take the same path, and the null view is never read.
		onPreferenceItemButtonClicked(key, null);
	}
	public void onPreferenceItemButtonClicked(String key, View view) {
		// Keys other than the two background keys are ignored.
		if(key == null) return;
		
		if(key.equals(KEY_PREF_PORT_BG_OF_CUSTOM_SKIN)){
			goPicturePicker(false);
		}else if(key.equals(KEY_PREF_LAND_BG_OF_CUSTOM_SKIN)){
			goPicturePicker(true);
		}
	}

	@Override
	public void onSelectDigDismissed(String key) {
	}
	
	protected void goPicturePicker_EX(boolean bForLand)
	{
		// Blocks a second chooser until a result arrives; onActivityResult clears the flag.
		if(mIntentSendingRun == true) return;
		mIntentSendingRun = true;
		int requestCode = REQ_GALLERY_FORPORT;
		if(bForLand) requestCode = REQ_GALLERY_FORLAND;
		
    	Intent intent = new Intent();
    	// Only JPEG content is requested from the chooser.
    	intent.setType("image/jpeg");
    	intent.setAction(Intent.ACTION_GET_CONTENT);
    	startActivityForResult(Intent.createChooser(intent, "Select Picture"), requestCode);
	}
	
	protected void removePicturePicker(boolean bForLand)
	{
		String imgPath = TSKeyboardSettings.getSaveImageFilePath(this, bForLand);
		
		try{
			File file = new File(imgPath);
			// A missing file or a failed delete is ignored. The reload below then shows whatever
			// getSavedImage now finds.
			file.delete();
		}catch(Exception ex){}
		
		reloadImage();
	}
	
	protected void goPicturePicker(boolean bForLand)
	{
		// With an existing image, the list dialog offers item 0 to remove it and item 1 to pick a
		// new one. Without one, the chooser opens directly.
		if(bForLand == true && mBitmapForLand != null){
			String[] arrItem = new String[2];
			Resources r = getResources();
			arrItem[0] = r.getString(R.string.title_picturepicker_remove_image);
			arrItem[1] = r.getString(R.string.title_picturepicker_select_new);
			
			new AlertDialog.Builder(this)
			.setTitle(R.string.title_picturepicker_alert)
			.setItems(arrItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
					if(which == 0) removePicturePicker(true);
					else goPicturePicker_EX(true);
				}
			})
			.show();
		}else if(bForLand == false && mBitmapForPort != null){
			String[] arrItem = new String[2];
			Resources r = getResources();
			arrItem[0] = r.getString(R.string.title_picturepicker_remove_image);
			arrItem[1] = r.getString(R.string.title_picturepicker_select_new);
			
			new AlertDialog.Builder(this)
			.setTitle(R.string.title_picturepicker_alert)
			.setItems(arrItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();	
					if(which == 0) removePicturePicker(false);
					else goPicturePicker_EX(false);
				}
			})
			.show();
		}else{
			goPicturePicker_EX(bForLand);
		}
	}
	
	
	
	protected void reloadImage()
	{
		// The old bitmaps are recycled before loading, so a reload does not keep holding the
		// previous pair.
		if(mBitmapForPort != null){
			mBitmapForPort.recycle();
			mBitmapForPort = null;
		}
		if(mBitmapForLand != null){
			mBitmapForLand.recycle();
			mBitmapForLand = null;
		}
		
		mBitmapForPort = TSKeyboardSettings.getSavedImage(this, false);
		mBitmapForLand = TSKeyboardSettings.getSavedImage(this, true);
		
		// PORT BG
		TSPreferenceItem item = getItemByKey(KEY_PREF_PORT_BG_OF_CUSTOM_SKIN);
		// Rows that are missing or have no view yet are skipped. A null bitmap clears the button's
		// image.
		if(item != null){
			TSSettingListItemWithImageButton itemView = (TSSettingListItemWithImageButton)item.mView;
			if(itemView != null){
				if(mBitmapForPort != null){
					itemView.mImageButton.setImage(new BitmapDrawable(mBitmapForPort));
				}else{
					itemView.mImageButton.setImage(null);
				}
			}
		}
		
		// LAND BG
		item = getItemByKey(KEY_PREF_LAND_BG_OF_CUSTOM_SKIN);
		if(item != null){
			TSSettingListItemWithImageButton itemView = (TSSettingListItemWithImageButton)item.mView;
			if(itemView != null){
				if(mBitmapForLand != null){
					itemView.mImageButton.setImage(new BitmapDrawable(mBitmapForLand));
				}else{
					itemView.mImageButton.setImage(null);
				}
			}
		}
	}	
}
