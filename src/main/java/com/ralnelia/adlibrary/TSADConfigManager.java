/*
 * Keeps a daily cap on ad requests as one JSON object in preferences, loaded once into a single
 * shared instance. The constructor reads the stored JSON, or builds a default when none is stored,
 * and parses it with Gson. It resets the counter when the stored date falls on a different
 * calendar day, then writes the result back. Callers check isValidMaxRequest before a request and
 * call increaseTodayRequestCount after a successful one; every change is saved at once.
 */
package com.ralnelia.adlibrary;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.util.Calendar;

public class TSADConfigManager {

	private static TSADConfigManager mInstance=null;
	
	private TSADConfig mTSADConfig;

	private Context mContext;
	
	private TSADPreference mPrefer;
	
	/**
	 * Used only by the template that is built when no configuration has been saved yet.
	 */
	private final int DEFAULT_MAX_REQUEST_COUNT_PER_DAY = 3;
	
	private TSADConfigManager(Context context){
		this.mContext = context;
		mPrefer = TSADPreference.getInstance(mContext);
		
		String configStr = mPrefer.getConfig();
		if(TextUtils.isEmpty(configStr)){
			// On the first run the template holds the current time, a count of 0 and the default
			// cap of 3.
			configStr = getConfigTemplate();
		}
		
		Gson gson = new Gson();
		this.mTSADConfig = gson.fromJson(configStr, TSADConfig.class);
		
		Calendar todayCal = Calendar.getInstance();
		Calendar compareCal = Calendar.getInstance();
		compareCal.setTimeInMillis(mTSADConfig.today_date);
		
		//1.3 날이 자나면 요청 회수 기록 초기화
		if(todayCal.get(Calendar.YEAR)!=compareCal.get(Calendar.YEAR) || todayCal.get(Calendar.DAY_OF_YEAR)!=compareCal.get(Calendar.DAY_OF_YEAR)){
			mTSADConfig.today_date = todayCal.getTimeInMillis();
			mTSADConfig.today_req_count = 0;
		}
		
		//3.0. 변경 되었으므로 다시 저장
		saveConfiguration();
	}
	
	/**
	 * Only the first call's context is used; later calls return the existing instance, whatever
	 * context they pass.
	 */
	public static TSADConfigManager getInstance(Context context){
		if(mInstance==null){
			 mInstance = new TSADConfigManager(context);
		}
		
		return mInstance;
	}
	
	public void setMaxRequestCountPerDay(int max_req_count_per_day){
		mTSADConfig.max_req_count_per_day = max_req_count_per_day;
		saveConfiguration();
	}
	
	public void increaseTodayRequestCount(){
		// The count never passes the cap: with cap 3 and count 3, the test 3+1<=3 fails, so
		// nothing changes or is saved.
		if(mTSADConfig.today_req_count+1<=mTSADConfig.max_req_count_per_day){
			mTSADConfig.today_req_count++;
			saveConfiguration();
		}
	}
	
	//false인 경우 1일 제한 회수 초과
	public boolean isValidMaxRequest(){
		// With count 2 and cap 3 this returns true, and at count 3 it returns false. The daily
		// reset only runs when the instance is built.
		return mTSADConfig.today_req_count<mTSADConfig.max_req_count_per_day;
	}
	
	private void saveConfiguration(){
		Gson gson = new Gson();
		String configStr = gson.toJson(mTSADConfig);
		logError("saveConfiguration : "+configStr);
		mPrefer.setConfig(configStr);
	}
	
	private String getConfigTemplate(){
		StringBuffer sb = new StringBuffer();
		sb.append("{");
		// Numbers are written as quoted JSON strings such as "0"; Gson parses quoted numerals into
		// numeric fields.
		sb.append("\"today_date\"").append(":").append("\""+System.currentTimeMillis()+"\"").append(",");
		sb.append("\"today_req_count\"").append(":").append("\"0\"").append(",");
		sb.append("\"max_req_count_per_day\"").append(":").append("\""+DEFAULT_MAX_REQUEST_COUNT_PER_DAY+"\"");
		sb.append("}");
		return sb.toString();
	}
	
	private void logError(String msg){
		Log.e("TSADConfig", msg);
	}
}
