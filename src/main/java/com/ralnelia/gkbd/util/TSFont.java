/*
 * Loads one typeface from the app's assets and shares it. initInstance must run before
 * getInstance; if loading throws, the instance stays null and getInstance keeps returning null.
 */
package com.ralnelia.gkbd.util;

import android.content.Context;
import android.graphics.Typeface;

public class TSFont {

	private static TSFont	singletone = null;	
	
	private Typeface 		mTypeface = null;
	
	public static void initInstance(Context context){
		if( singletone == null )
			try{
				singletone = new TSFont(context);
			}catch(Exception e){
				singletone = null;
			}
	}
	
	public static TSFont getInstance(){
		return singletone;
	}
	
	private TSFont( Context context ){	
		mTypeface = Typeface.createFromAsset(context.getAssets(), "tskeyboardfont.ttf");
	}
	
	public Typeface getFont(){
		return mTypeface;
	}
	
}
