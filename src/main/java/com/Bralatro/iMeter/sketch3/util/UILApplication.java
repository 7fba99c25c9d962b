/*
 * Application subclass that, when the process starts, configures the Universal Image Loader
 * singleton and then registers CrashHandler with the storage folder from Constant.SDCARD.
 */
package com.Bralatro.iMeter.sketch3.util;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.orgcent.crash.CrashHandler;

import java.io.File;

public class UILApplication extends Application {

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	public void onCreate() {
	    super.onCreate();
	    // Application.onCreate runs before any activity is created, so the ImageLoader singleton
	    // is configured by the time screens load images.
	    initImageLoader(getApplicationContext());
		CrashHandler crashHandler = CrashHandler.getInstance();
		crashHandler.init(this,Constant.SDCARD);
	}

	public static void initImageLoader(Context context) {
	    // The disk cache lives in a subfolder of the cache directory that StorageUtils picks for
	    // this context.
	    File cacheDir = new File(StorageUtils.getCacheDirectory(context), "bralatro360360/cache");
	    // Loader threads run at priority 3 (NORM_PRIORITY 5 minus 2), and the memory cache keeps
	    // one size per image. The disk cache has no size limit and uses MD5-hashed file names, and
	    // queued tasks run newest first.
	    ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
		    .threadPriority(Thread.NORM_PRIORITY - 2)
		    .denyCacheImageMultipleSizesInMemory()
		    .discCache(new UnlimitedDiscCache(cacheDir))
		    .discCacheFileNameGenerator(new Md5FileNameGenerator())
		    .tasksProcessingOrder(QueueProcessingType.LIFO)
		    .imageDownloader(new BaseImageDownloader(context, 5 * 1000, 15 * 1000)) // connectTimeout (5 s), readTimeout (15 s)
		    .writeDebugLogs() // Remove for release app
		    .build();
	    ImageLoader.getInstance().init(config);
	}
	
}
