/*
 * Fetches or form-posts to a URL over HttpURLConnection and returns the response body decoded as
 * UTF-8. Both paths end in read, which disconnects the connection after reading.
 */
package com.quaralia.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class HttpUtils {

	/** Returns the body of the page at url. Failures, an error status included, throw. */
	public static String get(String url) throws IOException {
		return read((HttpURLConnection) new URL(url).openConnection());
	}

	/** Posts params form-encoded in UTF-8 and returns the body of the reply. */
	public static String post(String url, Hashtable<String, String> params) throws IOException {
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			if (query.length() > 0)
				query.append("&");
			// Pairs are joined in the Hashtable's iteration order, so their order in the body is
			// not fixed; {a: "x y"} gives a=x+y.
			query.append(URLEncoder.encode(param.getKey(), "UTF-8")).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		// Closing the stream here sends the body before read asks for the response.
		try (OutputStream out = con.getOutputStream()) {
			out.write(query.toString().getBytes("UTF-8"));
		}
		return read(con);
	}

	private static String read(HttpURLConnection con) throws IOException {
		try (InputStream in = con.getInputStream()) {
			return IOUtils.toString(in, "UTF-8");
		} finally {
			con.disconnect();
		}
	}
}
