/*
 * Holds app-wide constants and static helpers: a storage path, contact and server strings,
 * key-name arrays, and lookups for screen size and package version. The backend address is chosen
 * on each call, from a system property or else from the default locale.
 */
package com.Bralatro.iMeter.sketch3.util;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class Constant {

	/**
	 * Evaluated once when the class loads, by appending the folder name to the external storage
	 * root, and not recomputed afterwards.
	 */
	public static final String SDCARD = Environment
			.getExternalStorageDirectory() + "/Bralatro iMeter3/";
	public static final String STATUS = "status";

	/**
	 * 设备名称
	 */
	public static final String DEVICE_NAME = "MileseeyiMeter";

	/**
	 * 是否开启开发者模式.(设置为true开启开发者模式,为false时关闭开发者模式.)
	 */
	public static class Config {
		public static final boolean DEVELOPER_MODE = false;
	}
	/** 获取手机屏幕宽度 */
	public static int getScreenWidth(Activity act) {
		// Fills the one shared static DisplayMetrics. Class loading runs its initializer before
		// any static method can be called from outside, so it is not null here, and each call
		// overwrites the previous metrics.
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	/** 获取手机屏幕高度 */
	public static int getScreenHeight(Activity act) {
		act.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}
	/** DISPLAY属性 */
	private static DisplayMetrics dm = new DisplayMetrics();

	/** 获取当前 软件的 版本号 */
	public static int getCurrentVersion(Activity act) {
		// Stays 1 when the package lookup throws, so callers get 1 rather than an exception.
		int versionCode = 1;
		try {
			PackageInfo pInfo = act.getPackageManager().getPackageInfo(
					act.getPackageName(), 0);
			// 获取当前版本号
			versionCode = pInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Trace.e("XX30异常+++++" + e.getMessage());
		}
		return versionCode;
	}

	/** 获取当前 软件的 版本名称 */
	public static String getCurrentVersionName(Activity act) {
		// Stays null when the lookup fails, so callers must handle a null name.
		String versionName = null;
		try {
			PackageInfo pInfo = act.getPackageManager().getPackageInfo(
					act.getPackageName(), 0);
			versionName = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			Trace.e("XX31异常+++++" + e.getMessage());
		}
		return versionName;
	}

	/**
	 * 打开常用微信QQ
	 */

	public static String WEB = "http://www.vendor.example";
	public static String WEIXIN = "vendor_wechat";
	public static String EMAIL = "support@vendor.example";
	public static String TIANMAO = "http://tmall-store.vendor.example";
	public static String JINDONG = "http://jd-store.vendor.example";
	public static String PHONE = "0000-00-0000 ";

	public static final String youkuUrl = "http://www.vendor.example/";

	public static final int MAX_SIZE_PER_PAGE = 12;

	public static final String BACK_ADDRESS = "http://203.0.113.10:8088/AppBackend/";
	public static final String PRO_ADDRESS = "http://203.0.113.10:8088/appBackendEN/";

	public static String getBackAddress() {
		// The system property back.address (e.g. http://127.0.0.1:8088/) points runs at another server.
		if (System.getProperty("back.address") != null) {
			return System.getProperty("back.address");
		}
		// Only the language code is tested: a default locale of en_US gives en and selects
		// PRO_ADDRESS, while zh_CN gives zh and selects BACK_ADDRESS.
		Locale language = Locale.getDefault();
		if (language.getLanguage().endsWith("en")) {
			return PRO_ADDRESS;
		} else {
			return BACK_ADDRESS;
		}
	}

	public static final String[] MILESEET_INTER_SERVICE = {"web_address",
			"weixin_address", "service_adress", "cat_adress","taobao_adress","email_address"};
	
	public static final String[] MILESEET_INTER_SALER = {"salerName",
		"salerCode", "address", "phone", "qqAddress"};
	public static final int REQUEST_ENABLE_BT = 2;

}
