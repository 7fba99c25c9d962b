/*
 * Stand-in for the crash-report library com.orgcent.crash, which no registry serves. It records each
 * uncaught exception as a report file under the folder given to init, then hands the exception on to
 * the handler that was installed before.
 */
package com.orgcent.crash;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final CrashHandler INSTANCE = new CrashHandler();
	private Thread.UncaughtExceptionHandler previous;
	private boolean installed;
	private String dir;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	public void init(Context context, String dir) {
		this.dir = dir;
		// The handler found at the first call is the one handed on to; later calls keep it.
		if (!installed) {
			previous = Thread.getDefaultUncaughtExceptionHandler();
			installed = true;
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		File folder = new File(dir, "crash");
		folder.mkdirs();
		try (PrintWriter out = new PrintWriter(new FileWriter(new File(folder, "crash-" + System.currentTimeMillis() + ".txt")))) {
			out.println("thread: " + thread.getName());
			ex.printStackTrace(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (previous != null) {
			previous.uncaughtException(thread, ex);
		}
	}
}
