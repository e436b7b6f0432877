/*
 * Stand-in of outside code (stubs/): the HTTP client that the app's server handlers call. Written
 * here from those callers; it makes a real POST.
 */
package com.hrtech.ke2app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public final class SendToYG {

	/** True when the last httpPost2 got a reply body; false after any failure. */
	public static boolean bval = false;

	private SendToYG() {
	}

	/**
	 * POSTs msg (UTF-8, form encoded) to url. Returns the reply body, or on failure the failure's
	 * text as bytes, never null.
	 */
	public static byte[] httpPost2(String url, String msg) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(20000);
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(msg.getBytes(StandardCharsets.UTF_8));
			}
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				bval = false;
				return ("HTTP " + status).getBytes(StandardCharsets.UTF_8);
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					body.write(buf, 0, n);
				}
			}
			bval = true;
			return body.toByteArray();
		} catch (Exception e) {
			bval = false;
			return e.toString().getBytes(StandardCharsets.UTF_8);
		}
	}
}
