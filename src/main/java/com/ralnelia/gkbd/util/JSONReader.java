/*
 * Loads JSON objects from app resources, trying a raw resource first and then an asset under
 * json/, and offers lenient getters that return defaults instead of throwing. Loading goes through
 * openJsonInputStream, then readBytesFromInputString, which drains and closes the stream, then
 * UTF-8 decoding and parsing. readJsonFromResourceEx also splices in #include "name" directives as
 * plain text before parsing. Every getter swallows exceptions, so a missing or mistyped key yields
 * null or the supplied default.
 */
package com.ralnelia.gkbd.util;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONReader {
	private static final int DEFAULT_JSON_FILE_SIZE = 20 * 1024;
	private static InputStream openJsonInputStream(Resources resources,
			String packageName, String jsonFileName) throws Exception {
		InputStream inputStream = null;
		// getIdentifier returns 0 when no raw resource of that name exists, and that selects the
		// asset fallback.
		int resource_id = resources.getIdentifier(jsonFileName, "raw",
				packageName);
		try {
			if (resource_id != 0) {
				inputStream = resources.openRawResource(resource_id);
			} else {
				inputStream = resources.getAssets().open("json/" + jsonFileName + ".json");
			}
		} catch (Exception e) {
		}
		// An open failure is swallowed and leaves the stream null, so callers must handle a null
		// return.
		return inputStream;
	}
	public static JSONObject readJsonFromResource(Resources resources,
			String packageName, String jsonFileName) throws Exception {
		JSONObject jsonObject = null;
		InputStream inputStream = null;
		try {
			inputStream = openJsonInputStream(resources, packageName, jsonFileName);
			jsonObject = readJsonFromStream(inputStream);
		} catch (Exception e) {
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (Exception e) {
				}
			}
		}
		// Any failure in opening, reading or parsing leaves jsonObject null, so a malformed file
		// surfaces as the same not-found exception as a missing one.
		if (jsonObject == null) {
			throw new Exception("JSON File not found:" + jsonFileName);
		}
		return jsonObject;
	}
	/**
	 * Each pass splices in the first remaining directive, so included sources may contain their
	 * own includes, which later passes expand.
	 */
	public static JSONObject readJsonFromResourceEx(Context ctx,
			String filenameSource) throws Exception {
		String jsonSrc = readRawJsonSource(ctx, filenameSource);
		StringBuilder sb = new StringBuilder();
		// Replace each #include "name" directive with the contents of the named JSON source
		for (;;) {
			int pos1 = jsonSrc.indexOf("#include");
			if (pos1 < 0) {
				break;
			}
			String before = jsonSrc.substring(0, pos1);
			// 8 is the length of "#include"; pos2 is the opening quote and pos3 the closing quote.
			// Example: { #include "keys" } with a keys source of "x":1 becomes { "x":1 }.
			pos1 += 8;
			int pos2 = jsonSrc.indexOf('"', pos1);
			int pos3 = jsonSrc.indexOf('"', pos2 + 2);
			String after = jsonSrc.substring(pos3 + 1);
			String nm = jsonSrc.substring(pos2 + 1, pos3);
			sb.setLength(0);
			sb.append(before);
			sb.append(readRawJsonSource(ctx, nm));
			sb.append(after);
			jsonSrc = sb.toString();
		}
		return new JSONObject(jsonSrc);
	}
	/**
	 * Returns the raw text without parsing it, so included fragments need not be complete JSON
	 * objects.
	 */
	private static String readRawJsonSource(Context ctx, String name) throws Exception {
		Resources resources = ctx.getResources();
		String packageName = ctx.getPackageName();
		String jsonSrc = null;
		try {
			InputStream inputStream = openJsonInputStream(resources, packageName, name);
			// A null stream is skipped here so that the method throws its own not-found exception
			// below.
			byte[] rawSource = inputStream == null ? null : readBytesFromInputString(inputStream);
			if (rawSource != null) {
				jsonSrc = new String(rawSource, 0, rawSource.length, "UTF-8");
			}
		} catch (Exception e) {
		}
		if (jsonSrc == null) {
			throw new Exception("JSON File not found:" + name);
		}
		return jsonSrc;
	}
	public static JSONObject readJsonFromResource(Context ctx, String jsonFileName) throws Exception {
		Resources resources = ctx.getResources();
		String packageName = ctx.getPackageName();
		return readJsonFromResource(resources, packageName, jsonFileName);
	}
	public static JSONObject readJsonFromBytes(byte[] bytes) throws Exception {
		JSONObject jsonObject = null;
		String jsonData = new String(bytes, 0, bytes.length, "UTF-8");
		jsonObject = new JSONObject(jsonData);
		return jsonObject;
	}
	public static JSONObject readJsonFromString(String jsonData) throws Exception {
		return new JSONObject(jsonData);
	}
	public static JSONObject readJsonFromStream(InputStream inputStream) throws Exception {
		byte[] byteArray = readBytesFromInputString(inputStream);
		return readJsonFromBytes(byteArray);
	}
	/**
	 * Reads in 20 KB chunks until read returns 0 or -1. A read error ends the loop and returns
	 * whatever was collected so far. The stream is closed here in every case, so callers must not
	 * reuse it.
	 */
	private static synchronized byte[] readBytesFromInputString(InputStream inputStream) {
		byte[] bytes = null;
		byte[] temp = new byte[DEFAULT_JSON_FILE_SIZE];
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream(DEFAULT_JSON_FILE_SIZE);
		try {
			for (;;) {
				int size = inputStream.read(temp);
				if (size <= 0) {
					break;
				}
				byteStream.write(temp, 0, size);
			}
		} catch (Exception e) {
		} finally {
			try {
				inputStream.close();
			} catch (Exception e) {
			}
		}
		bytes = byteStream.toByteArray();
		return bytes;
	}

	/**
	 * An array value yields its elements, with "" for any element getString cannot convert. A
	 * plain string value such as "abc" yields "a", "b", "c". A missing key gives null.
	 */
	public static String[] getStringArray(JSONObject jsonObject, String itemName) {
		JSONArray jsonArray = getJsonArray(jsonObject, itemName);
		if (jsonArray != null) {
			int len = jsonArray.length();
			String[] rv = new String[len];
			for (int i = 0; i < len; i++) {
				try {
					rv[i] = jsonArray.getString(i);
				} catch (Exception e) {
					rv[i] = "";
				}
			}
			return rv;
		}
		// Not an array: split the string value into single characters
		String str = getJsonStringValue(jsonObject, itemName, null);
		if (str == null) return null;
		int len = str.length();
		String[] rv = new String[len];
		for (int i = 0; i < len; i++) {
			try {
				rv[i] = str.substring(i, i + 1);
			} catch (Exception e) {
				rv[i] = "";
			}
		}
		return rv;
	}
	public static JSONArray getJsonArray(JSONObject jsonArray, String itemName) {
		JSONArray ja = null;
		try {
			ja = (JSONArray)jsonArray.getJSONArray(itemName);
		} catch (Exception e) {
		}
		return ja;
	}
	public static boolean getJsonBoolValue(JSONObject jsonObject,
			String itemName, boolean defaultValue) {
		try {
			// A present value other than "true" (in any case) returns false rather than the
			// default; the default applies only when getString throws, as it does for a missing
			// key.
			String value = jsonObject.getString(itemName);
			return value.equalsIgnoreCase("true");
		} catch (Exception e) {
		}
		return defaultValue;
	}
	public static String getJsonStringValue(JSONObject jsonObject,
			String itemName, String defaultValue) {
		try {
			return jsonObject.getString(itemName);
		} catch (Exception e) {
		}
		return defaultValue;
	}
	public static int getJsonIntValue(JSONObject jsonObject, String itemName,
			int defaultValue) {
		// Reading the value as a string first lets a quoted number parse as well; an empty string
		// or a parse failure gives the default.
		String str = getJsonStringValue(jsonObject, itemName, null);
		if (str != null && str.length() > 0) {
			try {
				return UnitUtil.parseInt(str);
			} catch (Exception e) {
			}
		}
		return defaultValue;
	}
	public static JSONObject getJSONObject(JSONObject jsonObject, String itemName) {
		JSONObject rv = null;
		try {
			rv = jsonObject.getJSONObject(itemName);
		} catch (Exception e) {
		}
		return rv;
	}
}
