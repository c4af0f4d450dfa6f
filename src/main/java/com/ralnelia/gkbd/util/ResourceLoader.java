/*
 * Resolves resources by id or by name against one Resources object and package name, returning a
 * caller-supplied default instead of throwing. Name-based getters accept a bare name or a prefixed
 * reference such as "@drawable/", "@string/" or "@color/". They look up the id with getIdentifier
 * and then defer to the id-based overload, which treats id 0 as not found. getInstance caches the
 * first Context's resources for the whole process, while the public constructor builds an
 * independent loader.
 */
package com.ralnelia.gkbd.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.io.InputStream;

public class ResourceLoader {
	private static ResourceLoader singletone;
	public static ResourceLoader getInstance(Context context) {
		if (singletone == null) {
			singletone = new ResourceLoader(context);
		}
		return singletone;
	}
	private Resources mResource;
	private String mPackageName;
	private ResourceLoader(Context context) {
		mResource = context.getResources();
		mPackageName = context.getPackageName();
	}
	public ResourceLoader(Resources resources, String packageName) {
		mResource = resources;
		mPackageName = packageName;
	}
	public InputStream openRawInputStream(String fileName) {
		try {
			int resource_id = mResource.getIdentifier(fileName, "raw", mPackageName);
			// An unknown name gives id 0, so openRawResource throws and the catch turns that into
			// a null return.
			return mResource.openRawResource(resource_id);
		} catch (Exception e) {
		}
		return null;
	}
	public Drawable getDrawable(int resourceId, Drawable defaultDrawable) {
		if (resourceId == 0) return defaultDrawable;
		try {
			return mResource.getDrawable(resourceId);
		} catch (Exception e) {
		}
		return defaultDrawable;
	}
	public int getIdentifier(String name, String defType) {
		try {
			return mResource.getIdentifier(name, defType, mPackageName);
		} catch (Exception e) {
		}
		return 0;
	}

	public static final String DRAWABLE_PREFIX = "@drawable/";
	public Drawable getDrawable(String resourceNameOrFullname, Drawable defaultDrawable) {
		try {
			String nm;
			if (resourceNameOrFullname.indexOf(DRAWABLE_PREFIX) < 0) {
				nm = resourceNameOrFullname;
			} else {
				nm = resourceNameOrFullname.substring(DRAWABLE_PREFIX.length());
			}
			int resId = mResource.getIdentifier(nm, "drawable", mPackageName);
			return getDrawable(resId, defaultDrawable);
		} catch (Exception e) {
		}
		return defaultDrawable;
	}
	public String getString(int resourceId, String defaultString) {
		if (resourceId == 0) return defaultString;
		try {
			return mResource.getString(resourceId);
		} catch (Exception e) {
		}
		return defaultString;
	}
	public String getString(String nameOrResourceName, String defaultString) {
		try {
			String Prefix = "@string/";
			String nm = nameOrResourceName;
			if (nm.startsWith(Prefix)) {
				nm = nm.substring(Prefix.length());
				int id = mResource.getIdentifier(nm, "string", mPackageName);
				nm = getString(id, defaultString);
			}
			return nm;
		} catch (Exception e) {
		}
		return defaultString;
	}
	public int getColor(int resourceId, int defaultColor) {
		if (resourceId == 0) return defaultColor;
		try {
			return mResource.getColor(resourceId);
		} catch (Exception e) {
		}
		return defaultColor;
	}
	public int getColor(String nameOrResourceName, int defaultColor) {
		try {
			if (nameOrResourceName == null) return defaultColor;
			String nm;
			if (nameOrResourceName.length() < 1) return defaultColor;
			String Prefix = "@color/";
			String jsonPrefix = "#";
			if (nameOrResourceName.startsWith(Prefix)) {
				nm = nameOrResourceName.substring(Prefix.length());
				int id = mResource.getIdentifier(nm, "color", mPackageName);
				return getColor(id, defaultColor);
			} else if (nameOrResourceName.startsWith(jsonPrefix)) {
				// Normalize the hex digits to a "0x"-prefixed ARGB value
				nm = nameOrResourceName.substring(jsonPrefix.length());
				int cnt = nm.length();
				// Examples: "#123456789" becomes 0x12345678, "#1234567" becomes 0x01234567, and
				// "#123456" becomes 0xFF123456. "#F00" is left-padded to 0xFF000F00, so short
				// forms are not expanded per digit.
				if (cnt > 8) {
					nm = "0x" + nm.substring(0, 8);
				} else if (cnt == 8) {
					nm = "0x" + nm;
				} else if (cnt == 7) {
					nm = "0x0" + nm;
				} else if (cnt < 7) {
					while (cnt < 6) {
						nm = "0" + nm;
						cnt++;
					}
					nm = "0xFF" + nm;
				}
				return UnitUtil.parseInt(nm);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Reached for strings with neither prefix and after any exception.
		return defaultColor;
	}
	public static ViewGroup getLayout(Context context, int layoutId) {
		try {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null root means the root element's layout_ attributes are not
			// applied; a root that is not a ViewGroup fails the cast and gives null.
			return (ViewGroup)inflater.inflate(layoutId, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	public static ViewGroup getLayout(Context context, String resourceLayoutName) {
		Resources res = context.getResources();
		String pkgName = context.getPackageName();
		// An unknown layout name gives id 0, so inflation fails and null is returned.
		int resId = res.getIdentifier(resourceLayoutName, "layout", pkgName);
		return getLayout(context, resId);
	}
}
