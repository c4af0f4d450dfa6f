/*
 * Keeps boolean situation flags, indexed by the COND_ constants, for the current month, season,
 * time of day and weather. It hands the indices of the set flags to a single registered Callback.
 * createSituations recomputes the calendar and clock flags from the current time. When weather
 * data is missing or older than four hours, it also starts a WeatherInfoGetter thread, whose
 * callback later sets the weather, humidity and temperature flags in the same array. initInstance
 * makes the single instance and getInstance reaches it. The flags are pushed to the Callback only
 * from setCallback.
 */
package com.ralnelia.gkbd.dic;

import android.content.Context;

import com.ralnelia.gkbd.util.TSDateUtil;

import java.util.Date;

public class TSInputSituation implements WeatherInfoGetter.Callback{
	/**
	 * This is the length of the flag array. No code sets index 0 (COND_NONE), so the flags in use
	 * are 1 to 27.
	 */
	protected static final int COND_COUNT=28	;
	protected static final int COND_TEMPER_UNDER_MINUS3=1	;
	protected static final int COND_TEMPER_OVER_30=2	;
	protected static final int COND_WEATHER_SNOW=3	; 
	protected static final int COND_WEATHER_RAIN=4	; 
	protected static final int COND_HUMIDITY_OVER_80=5	;
	protected static final int COND_HUMIDITY_UNSER_30=6	;
	protected static final int COND_MONTH_1=7	;
	protected static final int COND_MONTH_2=8	;
	protected static final int COND_MONTH_3=9	;
	protected static final int COND_MONTH_4=10	;
	protected static final int COND_MONTH_5=11	;
	protected static final int COND_MONTH_6=12	;
	protected static final int COND_MONTH_8=13	;
	protected static final int COND_MONTH_9=14	;
	protected static final int COND_MONTH_10=15	;
	protected static final int COND_MONTH_11=16	;
	protected static final int COND_MONTH_12=17	;
	protected static final int COND_MONTH_3_5=18	;
	protected static final int COND_MONTH_6_8=19	;
	protected static final int COND_MONTH_9_11=20	;
	protected static final int COND_MONTH_12_2=21	;
	protected static final int COND_HOURE_0_3=22	;
	protected static final int COND_HOURE_6_10=23	;
	protected static final int COND_HOURE_1130_14=24	;
	protected static final int COND_HOURE_15_17=25	;
	protected static final int COND_HOURE_18_20=26	;
	protected static final int COND_HOURE_21_24=27	;

	protected static final int COND_NONE = 0;
	
	
	/**
	 * Set only by initInstance; until then getInstance returns null.
	 */
	static	protected TSInputSituation mSingleTone = null;
	protected Context mContext = null;
	protected long mWeatherInfoDateTime = 0 ;
	protected static final long WEATHER_INFO_EXPIRED_TIME = 1000L*60L*60L*4; //4 hours
	protected boolean[] mCurCondition = null;
	protected WeatherInfoGetter mWeatherGetterThread = null;
	protected Callback mCallback = null;
	
	/**
	 * Only the first call uses its context; later calls return the existing instance without
	 * recomputing.
	 */
	public static TSInputSituation initInstance(Context context)
	{
		if(mSingleTone == null){
			mSingleTone = new TSInputSituation(context);
			mSingleTone.createSituations();
		}
		
		return mSingleTone;
	}
	
	public static TSInputSituation getInstance()
	{
		// Every lookup recomputes the flags from the clock and may start a weather fetch.
		if(mSingleTone != null) mSingleTone.createSituations();
		return mSingleTone;
	}
	
	protected TSInputSituation(Context context) {
		mContext = context;
		mWeatherInfoDateTime = 0;
		
	}
	
	protected synchronized void  createSituations(){
		boolean[] arsCondition = new boolean[COND_COUNT];
		Date rightNow = new Date();
		// Date.getMonth is zero-based, so March at 09:00 gives nMonth 2, which is raised to 3
		// below, and nHour 9.
		int nMonth = rightNow.getMonth(); 
		int nHour = rightNow.getHours();
		int nMinute = rightNow.getMinutes();
		++nMonth; //Add 1 month, 0 월 은 존재 하지 않는다. 
		if(nMonth<1) nMonth = 1;
		else if(nMonth>12) nMonth = 12;
		switch(nMonth){
		case 1 : arsCondition[COND_MONTH_1] = true;break;
		case 2 : arsCondition[COND_MONTH_2] = true;break;
		case 3 : arsCondition[COND_MONTH_3] = true;break;
		case 4 : arsCondition[COND_MONTH_4] = true;break;
		case 5 : arsCondition[COND_MONTH_5] = true;break;
		case 6 : arsCondition[COND_MONTH_6] = true;break;
		case 8 : arsCondition[COND_MONTH_8] = true;break;
		case 9 : arsCondition[COND_MONTH_9] = true;break;
		case 10 : arsCondition[COND_MONTH_10] = true;break;
		case 11 : arsCondition[COND_MONTH_11] = true;break;
		case 12 : arsCondition[COND_MONTH_12] = true;break;
		}
		
		if(nMonth>=3 && nMonth<6) arsCondition[COND_MONTH_3_5] = true;
		else if(nMonth>=6 && nMonth<9) arsCondition[COND_MONTH_6_8] = true;
		else if(nMonth>=9 && nMonth<12) arsCondition[COND_MONTH_9_11] = true;
		else if((nMonth>=1 && nMonth<3) || nMonth==12) arsCondition[COND_MONTH_12_2] = true;
		
		// Minutes become a fraction so that 11:30 compares as 11.5. Times in the gaps, such as
		// 05:00 or 11:20 (11.33), set no hour flag.
		float fH = nHour + (nMinute/60.0f);
		
		if(fH<4)  arsCondition[COND_HOURE_0_3]= true;
		else if(6<=fH && fH<11)  arsCondition[COND_HOURE_6_10]= true;
		else if(11.5<=fH && fH<15)  arsCondition[COND_HOURE_1130_14]= true;
		else if(15<=fH && fH<18)  arsCondition[COND_HOURE_15_17]= true;
		else if(18<=fH && fH<21)  arsCondition[COND_HOURE_18_20]= true;
		else if(21<=fH)  arsCondition[COND_HOURE_21_24]= true;
		
		
		// Into an existing array, only indices from COND_MONTH_1 on are copied. The weather,
		// humidity and temperature flags (indices 1 to 6) set by the weather callback therefore
		// survive a recompute.
		if(mCurCondition == null)mCurCondition = arsCondition;
		else System.arraycopy(arsCondition, COND_MONTH_1, mCurCondition, COND_MONTH_1, COND_COUNT-COND_MONTH_1);
		
		if(isWeatherInfoExpired()){
			doStartGettingWeatherInfo();
		}
	}
	
	private void doStartGettingWeatherInfo() {
		// At most one fetch runs at a time; onWeatherInfoGetterChanged clears the field when the
		// fetch reports back.
		if(mWeatherGetterThread != null) return;
		mWeatherGetterThread = new WeatherInfoGetter(mContext,this);
		mWeatherGetterThread.start();
	}
	
	private boolean isWeatherInfoExpired() {
		// A zero timestamp means no weather has been received yet, so the first recompute always
		// starts a fetch.
		if(mWeatherInfoDateTime == 0) return true;
		
		long now = TSDateUtil.absoluteNowMillSecFrom1970();
		return (now - mWeatherInfoDateTime) > WEATHER_INFO_EXPIRED_TIME; 
	}
	
	public void setCallback(Callback callback) {
		mCallback = callback;
		// Registering a callback recomputes the flags and delivers them once; a null callback just
		// unregisters.
		if(callback != null){
			createSituations();
			mCallback.onTSInputSituationChanged(getCurrentSituation());
		}
	}
	
	/**
	 * 현재 활성화된 상황의 인덱스를 반환한다.
	 * @return
	 */
	public synchronized int[] getCurrentSituation()
	{
		// Counts the set flags, then fills an array of that size with their indices in ascending
		// order. For March at 09:00 with no weather flags, the result is {9, 18, 23}.
		if(mCurCondition == null) return null;
		
		try {
			int length = mCurCondition.length;
			int count = 0;
			//CouNT 
			for(int i=COND_NONE; i<length; ++i){
				if(mCurCondition[i]) count++;
			}
			//MAKE ARRAY
			int[] indice = new int[count];
			int index = 0;
			for(int i=COND_NONE; i<length; ++i){
				if(mCurCondition[i]) {
					try {
						indice[index++] = i;
					} catch (Exception e) {
					}
				}
			}
			
			return indice;

		} catch (Exception e) {
		}
		
		return null;
	}

	private void setHumidity(int humidity) {
		if(mCurCondition == null) mCurCondition = new boolean[COND_COUNT];
		mCurCondition[COND_HUMIDITY_OVER_80] = humidity>=80;
		mCurCondition[COND_HUMIDITY_UNSER_30] = humidity<=30;
	}

	private void setWeather(int weatherCode) {
		if(mCurCondition == null) mCurCondition = new boolean[COND_COUNT];
		mCurCondition[COND_WEATHER_SNOW] = weatherCode == WeatherInfoGetter.WEATHER_SNOW;
		mCurCondition[COND_WEATHER_RAIN] = weatherCode == WeatherInfoGetter.WEATHER_RAIN;
	}

	private void setTemperature(int currentTemperature) {
		if(mCurCondition == null) mCurCondition = new boolean[COND_COUNT];
		mCurCondition[COND_TEMPER_UNDER_MINUS3] = currentTemperature<=-3;
		mCurCondition[COND_TEMPER_OVER_30] = currentTemperature>=30;
	}
	
	
	@Override
	public synchronized void onWeatherInfoGetterChanged(boolean success,	int weatherCode, int humidity, int temperature) {
		// Runs on the WeatherInfoGetter thread. A failed fetch falls back to weather ETC, 70%
		// humidity and 25 degrees, which sets none of the six weather-related flags. The timestamp
		// is stored either way, so the next fetch waits four hours.
		if(!success){
			weatherCode = WeatherInfoGetter.WEATHER_ETC;
			humidity = 70;
			temperature = 25;
		}
		mWeatherGetterThread = null;
		
		mWeatherInfoDateTime = TSDateUtil.absoluteNowMillSecFrom1970(); 
		
		setWeather(weatherCode);
		setHumidity(humidity);
		setTemperature(temperature);
	}

	  public interface Callback {
			public void onTSInputSituationChanged(int[] situations);
	  }
}
