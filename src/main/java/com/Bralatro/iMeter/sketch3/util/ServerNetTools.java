/*
 * Checks that external storage is mounted, and sends one HTTP request whose body, when given, is
 * written and whose whole answer is read back as text in the same encoding.
 */
package com.Bralatro.iMeter.sketch3.util;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 类名：ServerNetTools
 * 功能：判断SD卡是否可用，向服务器发送请求并取回应答
 */
public class ServerNetTools {

	/** SD卡已挂载（可读写）时返回true */
	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * 请求服务器：params不为空时作为请求体POST，否则GET。
	 * 返回按encoding解码的应答文本。
	 */
	public String invokeServer(String url, String params, String encoding) throws IOException {
		Trace.i("invokeServer " + url);
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Connecting may take up to 10 seconds and each read up to 20; a timeout or failed request
		// reaches the caller as IOException.
		conn.setConnectTimeout(10 * 1000);
		conn.setReadTimeout(20 * 1000);
		try {
			if (params != null && params.length() > 0) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=" + encoding);
				OutputStream os = conn.getOutputStream();
				os.write(params.getBytes(encoding));
				os.close();
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = is.read(buf)) > 0) {
				bos.write(buf, 0, n);
			}
			is.close();
			return new String(bos.toByteArray(), encoding);
		} finally {
			// Runs after success and after an exception, so the connection is always released.
			conn.disconnect();
		}
	}
}
