/*
 * Declares one native create call and loads a native library from a full file path, returning
 * false if loading fails.
 */
package com.syvodor.push.tool;

import android.content.Context;

public class Jni {

	public native boolean create(Context context, String name, String value, int mode);

	public static boolean loadFromPath(String path) {
		try {
			Logger.info("Log", "path的值------->" + path);
			System.load(path);
			return true;
		} catch (UnsatisfiedLinkError e) {
			Logger.info("Log","加载path的时候报错");
			return false;
		}
	}

}
