/*
 * Base for input automata, which turn key presses into a TSAutomataResult. createAutomataByName
 * builds a subclass by reflection, gives it the context, keyboard and view, and resets it with
 * bUserInput true. Subclasses must implement the four abstract methods. Every other hook does
 * nothing and returns null or false unless overridden. Optional settings arrive as a query-style
 * string through setAutomataParam and are read back through typed getParam overloads that fall
 * back to a default.
 */
package com.ralnelia.gkbd.automata;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.ralnelia.gkbd.key.TSKey;
import com.ralnelia.gkbd.key.TSKeyboard;
import com.ralnelia.gkbd.skinpack.SkinObject_Key;
import com.ralnelia.gkbd.util.UnitUtil;
import com.ralnelia.gkbd.view.inputview.TSSlideDrawable;

import java.net.URLDecoder;
import java.util.Hashtable;

public abstract class TSAutomata {
	protected static final String myPackageName = "com.ralnelia.gkbd.automata";
	
	protected Hashtable<String, String>mParamset;
	protected Context mContext;
	protected View mKeyboardView;
	protected TSKeyboard mKeyboard;
	
	/**
	 * One result object per automaton, which subclasses reset and return.
	 */
	protected TSAutomataResult mResult = new TSAutomataResult();
	
	public abstract void releaseMemory();
	public abstract void resetAutomata(boolean bUserInput);
	public abstract boolean canHandleKey(TSKey key, boolean bFromPenMove);
	public abstract TSAutomataResult handleKey(TSKey key, boolean bFromPenMove);
	
	public void onAutomataActivated(){
	}
	
	// return null if automata does not need
	public TSAutomataResult onHardwareKeyPressed(int keycode, KeyEvent evt){
		return null;
	}
	
	// return null if automata does not need
	public TSAutomataResult onSuggestionSelected(int index, CharSequence word, boolean bAddToVocabulary){
		return null;
	}

	public boolean onUpdateSelection(
			int oldSelStart, int oldSelEnd,
			int newSelStart, int newSelEnd,
			int candidatesStart, int candidatesEnd){
		return false;
	}
	
	public boolean onSlideStart(TSKey key, float movePixelX, float movePixelY){
		return false;
	}
	
	public boolean onSlideMove(TSKey key, float movePixelX, float movePixelY){
		return false;
	}

	// return null if automata does not need
	public TSAutomataResult onSlideEnd(TSKey key, float movePixelX, float movePixelY){
		return null;
	}
	
	public void drawKey(Canvas c, Paint paint, TSKey key, SkinObject_Key skinObject, boolean bNeedDouServingKey, int offset){
		return;
	}

	public boolean isLongPressibleKey(TSKey key){
		return false;
	}
	
	public boolean isKeyHastoRunImmediately(int keyCode){
		return false;
	}

	// return null if automata does not need
	public CharSequence getStringForBubble(TSKey key, boolean bFromPenMove){
		return null;
	}

	public TSSlideDrawable[] getSlideDrawableImages(TSKey key){
		return null;
	}

	public String getPlayingSoundString(){
		return null;
	}
	
	/**
	 * Compares simple class names only, so both "x.y.Foo" and "Foo" match a class named Foo in any
	 * package.
	 */
	public boolean isInstanceOf(String className){
		int pos = (className).lastIndexOf(".");
		
		if(pos >= 0){
			className = className.substring(pos+1);
		}
		
		return getClass().getSimpleName().equals(className);
	}


	/**
	 * A name without a dot gets this package as a prefix, for example "Foo" becomes
	 * "com.ralnelia.gkbd.automata.Foo". Names with a dot are used as given. newInstance needs an
	 * accessible no-argument constructor. The listed failures are logged and return null.
	 */
	public static TSAutomata createAutomataByName(Context context, String className, TSKeyboard keyboard, View keyboardview){
		try {
			
			if(className.indexOf(".") < 0){
				className = myPackageName + "." + className;
			}
			
			Class<?> p = Class.forName(className);
			TSAutomata instance = (TSAutomata) p.newInstance();
			instance.setContext(context);
			instance.setKeyboard(keyboard);
			instance.setView(keyboardview);
			instance.resetAutomata(true);
			return instance;
		} catch (ClassNotFoundException e) {
			Log.e("AUTOMATA", "Class Not Found :" + className);
		} catch (InstantiationException e) {
			Log.e("AUTOMATA", "Create Object Error:" + className + ": EXCEPT:" + e);
		} catch (IllegalAccessException e) {
			Log.e("AUTOMATA", "Create Object Param Error:" + className + ": EXCEPT:" + e);
		}
		
		return null;
	}
	
	/**
	 * Each call replaces all earlier parameters. Example: "a=1&b=x%20y" stores a as "1" and b as
	 * "x y". A pair without "=" throws on keyvals[1] and is skipped. In "a=b=c" only "b" is kept.
	 */
	public void setAutomataParam(String param){
		
		mParamset = null;
		
		if(param!= null && param.length()>0){
			String arry[] = param.split("&");
			int count = arry.length;
			for(int i=0; i<count; i++){
				try {
					String keyvals[] = arry[i].split("=");
					String para = URLDecoder.decode(keyvals[1], "UTF-8");
					addParam(keyvals[0], para);
				} catch (Exception e) {
				}
			}
		}
	}
	

	/**
	 * If no parameters were ever added, mParamset is null and the caught exception returns defVal.
	 */
	protected String getParam(String id, String defVal){
		try{
			if(mParamset.containsKey(id)){
				return mParamset.get(id);
			}
		}catch(Exception e){			
		}
		return defVal;
	}
	
	/**
	 * Only "true", in any case, gives true. Any other stored value gives false, and a missing
	 * value gives defVal.
	 */
	public boolean getParam(String id, boolean defVal){
		String str = getParam(id, null);
		
		try{
			if(str.equalsIgnoreCase("true")){
				return true;
			}else{
				return false;
			}
		}catch(Exception e){
			return defVal;
		}
	}
	
	/**
	 * Returns defVal whenever UnitUtil.parseInt throws for the stored value.
	 */
	public int getParam(String id, int defVal){
		String str = getParam(id, null);
		
		try{
			return UnitUtil.parseInt(str);
		}catch(Exception e){
			return defVal;
		}
	}
	
	/**
	 * The table is created even when the pair is then rejected for an empty id or value.
	 */
	protected void addParam(String id, String data){
		if(mParamset == null){
			mParamset = new Hashtable<String, String>();			
		}
		if(id != null && id.length()>0 && data != null && data.length()>0){			
			mParamset.put(id, data);
		}
	}
	
	protected void setContext(Context context){
		mContext = context;
	}
	
	public void setView(View v){
		mKeyboardView = v;
	}
	
	public void setKeyboard(TSKeyboard keyboard){
		mKeyboard = keyboard;
	}
}
