/*
 * Wraps one private preferences file holding two keys; each setter writes and commits at once, and
 * each getter reads back with a default.
 */
package com.Bralatro.iMeter.sketch3.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The Bluetooth link state and the linked device's name, kept in the app's preferences so that
 * every screen sees the same link.
 */
public class SketchXmlTools {
	private static final String PREFS = "sketch_settings";
	private final SharedPreferences prefs;

	public SketchXmlTools(Context context) {
		prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public void set_bluetooth_status(boolean status) {
		// commit writes synchronously, so a getter called right after sees the new value.
		prefs.edit().putBoolean("bluetooth_status", status).commit();
	}

	public boolean get_bluetooth_status() {
		// False until a status has been stored.
		return prefs.getBoolean("bluetooth_status", false);
	}

	public void set_remote_address(String name) {
		prefs.edit().putString("remote_address", name).commit();
	}

	public String get_remote_address() {
		return prefs.getString("remote_address", "");
	}
}
