/*
 * Stand-in for the app's update server (Constant.getBackAddress()), which can't be had. It serves a
 * folder of release files named <name>-<versionCode>.apk: getUpdateDym.do answers
 * {"status":1,"version_code":N,"download_path":"http://<host>/<file>"} for the release with the highest
 * version code ({"status":0} when the folder holds none), and GET /<file> sends that file.
 * Start: java stubs/host/com/Bralatro/iMeter/sketch3/stubs/UpdateServer.java <folder> <port>
 */
package com.Bralatro.iMeter.sketch3.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
	private static final Pattern RELEASE = Pattern.compile("-(\\d+)\\.apk$");

	public static void main(String[] args) throws IOException {
		HttpServer server = start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("update server on http://127.0.0.1:" + server.getAddress().getPort()
				+ "/ serving " + new File(args[0]).getAbsolutePath());
	}

	/** Starts the server on loopback; port 0 takes a free port. */
	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				String path = ex.getRequestURI().getPath();
				String name = path.substring(path.lastIndexOf('/') + 1);
				File file = new File(folder, name);
				if (name.equals("getUpdateDym.do")) {
					send(ex, "application/json", answer(folder, ex.getRequestHeaders().getFirst("Host")));
				} else if (RELEASE.matcher(name).find() && file.isFile()) {
					ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
					ex.sendResponseHeaders(200, file.length());
					try (OutputStream os = ex.getResponseBody()) {
						Files.copy(file.toPath(), os);
					}
				} else {
					ex.sendResponseHeaders(404, -1);
				}
			} catch (IOException e) {
				// the client went away (a cancelled download)
			} finally {
				ex.close();
			}
		});
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "update-server");
			t.setDaemon(true);
			return t;
		}));
		server.start();
		return server;
	}

	/** The JSON for the newest release in folder. */
	static String answer(File folder, String host) {
		File newest = null;
		long newestCode = -1;
		File[] files = folder.listFiles();
		for (File f : files == null ? new File[0] : files) {
			Matcher m = RELEASE.matcher(f.getName());
			if (f.isFile() && m.find() && Long.parseLong(m.group(1)) > newestCode) {
				newestCode = Long.parseLong(m.group(1));
				newest = f;
			}
		}
		if (newest == null) {
			return "{\"status\":0}";
		}
		return "{\"status\":1,\"version_code\":" + newestCode + ",\"download_path\":\"http://" + host
				+ "/" + newest.getName() + "\"}";
	}

	private static void send(HttpExchange ex, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}
}
