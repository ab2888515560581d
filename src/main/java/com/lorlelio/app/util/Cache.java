/*
 * Static wrapper that stores and reads JSON objects by key in an ACache named "Cache", fetched
 * again from the application context on every call.
 */
package com.lorlelio.app.util;

import com.lorlelio.app.api.APIBase;

import org.json.JSONObject;

public class Cache {
	
	public static void put(String key, JSONObject jsonObject) {
		getACache().put(key, jsonObject);
	}

	public static JSONObject get(String key) {
		return getACache().getAsJSONObject(key);
	}
	
	public static void clear() {
		getACache().clear();
	}

	private static ACache getACache() {
		return ACache.get(APIBase.getAppApplication().getApplicationContext(), "Cache");
	}
	
}
