/*
 * Checks whether a path exists in the app's assets, creates directories along with missing
 * parents, and decides whether a file path can be written to. isWritable chains these checks in
 * order, first ensuring the parent directory exists, then free space, then write permission, and
 * reports the first failure through the ERROR_ constants.
 */
package com.ralnelia.gkbd.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.util.Arrays;

public class TSFileSystem {

	public static final int ERROR_SUCCESS = 0;
	public static final int ERROR_FS_CAN_NOT_CREATE_DIR = 1;
	public static final int ERROR_FS_NOT_ENOUGH_STORAGE = 2;
	public static final int ERROR_FS_PERMISSION_ERROR = 3;

	/**
	 * Lists the asset directory part of the name and reports whether it holds the file part; any
	 * exception from the listing yields false.
	 */
	public static boolean isInAssetsDir( Context context, String szssetsName){

		boolean bExist = false;
		
		do{
			String szDirName = null;
			String szFileName = null;
			
			int nLastSlashIndex = szssetsName.lastIndexOf('/');
			
			// Index -1 (no slash) and 0 (leading slash) both mean the root asset directory, e.g.
			// "/x.png" gives dir "" and file "x.png", while "a/b.png" gives "a" and "b.png".
			if( nLastSlashIndex <= 0 ){
				
				szDirName = "";
				szFileName = szssetsName.substring(nLastSlashIndex + 1);				
			}
			else{				
				szDirName = szssetsName.substring(0, nLastSlashIndex);
				szFileName = szssetsName.substring(nLastSlashIndex + 1);
			}
			
			if( szDirName != null && szDirName.startsWith("/"))
				szDirName = szDirName.substring(1);
			
			try{
				AssetManager assetMng = context.getAssets();
				String[] list = assetMng.list(szDirName);
				
				bExist = Arrays.asList(list).contains(szFileName);
			}catch(Exception ex){}
			
		}while(false);
		
		return bExist;
	}

	public static String getAppDir(Context context) {
		return context.getFilesDir().getAbsolutePath();
	}

	public static String getExternalStorageDir() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * Returns true if the directory exists or, with bForceCreate, if it can be made. When mkdir
	 * fails, the parent is created recursively and mkdir is tried once more, e.g. for /a/b/c it
	 * climbs to /a/b, then /a.
	 */
	public static boolean isDirExists(Context context, String szDirPath, boolean bForceCreate) {

		File dir = new File(szDirPath);

		if (dir.exists())
			return true;

		if (bForceCreate == false){
					
			return false;
		}
		try{
			if (dir.mkdir())
				return true;
			
		}catch(Exception ex){
			return false;
		}
		
		int nFindSlashIndex = szDirPath.lastIndexOf(File.separator);
		
		// Recursion stops once no separator remains past index 0.
		if( nFindSlashIndex <= 0 )
			return false;
		
		String szParentDir = szDirPath.substring(0, nFindSlashIndex);
		
		// The app files directory and the storage root are never created here, which also ends the
		// recursion at them.
		if( szParentDir.equals( getAppDir(context) ) )
			return false;
		
		if( szParentDir.equals( getExternalStorageDir()))
			return false;
		
		if( isDirExists(context,  szParentDir, true) ){
			if( dir.mkdir() )
				return true;
		}
		
		return false;
		
	}

	public static boolean isDirExists(Context context, String szDirPath) {
		return isDirExists(context, szDirPath, false);
	}

	/**
	 * Makes sure the file's parent directory exists, creating it and its parents if needed.
	 */
	public static boolean readyToWrite(Context context, String szFilePath) {

		File file = new File(szFilePath);

		File dir = file.getParentFile();

		if (!isDirExists(context, dir.getAbsolutePath(), true))
			return false;

		return true;
	}

	/**
	 * Returns ERROR_SUCCESS, or the code of the first failing check; expectedFileSize is in bytes
	 * and is compared with free space in the parent directory.
	 */
	public static int isWritable(Context context, String szFilePath, int expectedFileSize) {

		if (readyToWrite(context, szFilePath) == false)
			return ERROR_FS_CAN_NOT_CREATE_DIR;

		long nAvailableStorageSize = availableStorage(new File(szFilePath).getParent());

		if (nAvailableStorageSize < (long) expectedFileSize)
			return ERROR_FS_NOT_ENOUGH_STORAGE;

		File file = new File(szFilePath);

		// A file not yet created is writable when its folder is.
		if ((file.exists() ? file : file.getParentFile()).canWrite() == false)
			return ERROR_FS_PERMISSION_ERROR;

		return ERROR_SUCCESS;

	}

	public static boolean isFileExists(Context context, String szFilePath) {
		Log.d("TSFileSystem", "===142 szFilePath="+szFilePath);
		return isFileExists(context, szFilePath, false);
	}

	/**
	 * With bForceCreate, a missing file gets its directories and an empty file created, and the
	 * createNewFile result is returned; an exception there falls back to the false existence
	 * result.
	 */
	public static boolean isFileExists(Context context, String szFilePath, boolean bForceCreate) {

		boolean bWrited = false;

		File file = new File(szFilePath);

		bWrited = file.exists();

		if (bWrited == false && bForceCreate == true) {
			if (isDirExists(context, file.getParentFile().getAbsolutePath(), true ) == false )
				return false;

			try{
				return file.createNewFile();
			}catch( Exception ex ){				
			}
		}
		return bWrited;
	}

	protected static long availableStorage(String szFilePath) {

		StatFs stat = new StatFs(szFilePath);

		// The block count is widened to long before the multiply, so large volumes cannot overflow
		// int; the result is the free bytes available to the app.
		long availableBlocks = (long) stat.getAvailableBlocks();

		return availableBlocks * stat.getBlockSize();
	}
}
