/*
 * Holds the package name, store, version and install date as text for a purchase log, and throws
 * on construction if any of them is null or empty.
 */
package com.ralnelia.gkbd.purchase;

import android.text.format.DateFormat;

import java.util.Date;

public class PurchaseDateInfo {
	private String mPackageName;
	private String mStore;
	private String mVer;
	private String mInstall_Date;

	public PurchaseDateInfo(String packageName, String store, String ver, Date purchaseDate) throws Exception {

		mPackageName = packageName;
		mStore = store;
		mVer = ver;

		Date d = null;
		// A null purchase date is replaced by the current time.
		if (purchaseDate == null) {
			d = new Date();
		} else {
			d = purchaseDate;
		}

		mInstall_Date = dateToString(d);

		checValues();
	}

	private void checValues() throws Exception {
		if (mPackageName == null || mStore == null || mVer == null || mInstall_Date == null) {
			throw new Exception("invalid data");
		}

		if (mPackageName.length() < 1 || mStore.length() < 1 || mVer.length() < 1) {
			throw new Exception("invalid data");
		}
	}

	public String getPackageName() {
		return mPackageName;
	}

	public String getStore() {
		return mStore;
	}

	public String getSL() {
		return mVer;
	}

	public String getTL() {
		return mInstall_Date;
	}

	private static String dateToString(Date date) {
		// The hh pattern gives a 12-hour hour with no AM/PM field, so 13:05:09 is written as
		// 01:05:09.
		return DateFormat.format("yyyy-MM-dd hh:mm:ss", date.getTime()).toString();
	}

}
