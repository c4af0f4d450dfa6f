/*
 * Background thread that reports weather through its Callback. When a callback is set, run reports
 * failure with weather ETC, 70% humidity and 25 degrees, the same values WeatherInfo starts with.
 */
package com.ralnelia.gkbd.dic;

import android.content.Context;

class WeatherInfoGetter extends Thread {
	/**
	 * TSInputSituation compares these codes to set its snow and rain flags.
	 */
	public static final int WEATHER_ETC=0;
	public static final int WEATHER_SNOW=1;
	public static final int WEATHER_RAIN=2;
	protected Callback mCallback = null;
	protected Context mContext = null;
	
	class WeatherInfo{
		public int mWeatherCode = 0;
		public int mTemperature = 25;
		public int mHumidity = 70;
	}

	public WeatherInfoGetter(Context context, Callback callback) {
		mContext = context;
		mCallback = callback;
	}

	 @Override
	public void run() {
		 if(mCallback == null) return;
		 // No weather source: report failure with default values.
		 mCallback.onWeatherInfoGetterChanged(false, WEATHER_ETC, 70, 25);
	}

	public interface Callback {
			public void onWeatherInfoGetterChanged(boolean success,int weatherCode, int humidity, int temperature);
	  }
}
