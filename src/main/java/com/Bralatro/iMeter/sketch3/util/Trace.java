/*
 * Sends info and error messages to Android's log, all under the single tag sketch3 so they can be
 * filtered together.
 */
package com.Bralatro.iMeter.sketch3.util;

import android.util.Log;

/**
 * The app's log lines, under one tag.
 */
public class Trace {
	private static final String TAG = "sketch3";

	public static void i(String msg) {
		Log.i(TAG, msg);
	}

	public static void e(String msg) {
		Log.e(TAG, msg);
	}
}
