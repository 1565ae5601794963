/*
 * Installs a JSP page that prints the result of each JSPUtils reader, separated by bars, then
 * requests it with fixed query parameters and a cookie and compares the whole line.
 */
package com.quaralia.util;

import static org.junit.Assert.assertEquals;

import com.quaralia.WebApp;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.IOUtils;
import org.junit.Test;

public class JSPUtilsTest {

	@Test
	public void readsTypedParametersInAPage() throws Exception {
		WebApp.page("params.jsp", "<%@ page import=\"com.quaralia.util.JSPUtils\" %><% JSPUtils p = new JSPUtils(pageContext); %>"
				+ "<%= p.I(\"n\", -1) %>|<%= p.I(\"bad\", -1) %>|<%= p.J(\"n\", 0L) %>|<%= p.Z(\"flag\", false) %>|<%= p.Z(\"none\", true) %>"
				+ "|<%= p.D(\"d\", 0.0) %>|<%= p.s(\"none\", \"dflt\") %>|<%= p.s(\"q\") %>|<%= JSPUtils.getSQLEncodedParam(pageContext, \"q\") %>"
				+ "|<%= JSPUtils.getCookie(request, \"c\") %>|<%= JSPUtils.getCookie(request, \"none\") %>|<%= JSPUtils.getParametersString(request) %>"
				+ "|<%= JSPUtils.jimport(\"http://127.0.0.1:\" + request.getLocalPort() + \"/index.html\").contains(\"Backup services\") %>"
				+ "|<%= JSPUtils.jimport(\"http://127.0.0.1:\" + request.getLocalPort() + \"/missing.html\") %>|");

		HttpURLConnection con = (HttpURLConnection) new URL(WebApp.url("127.0.0.1", "/params.jsp?n=42&bad=x&flag=1&d=2.5&q=it%27s")).openConnection();
		con.setRequestProperty("Cookie", "c=v");
		try (InputStream in = con.getInputStream()) {
			assertEquals("42|-1|42|true|true|2.5|dflt|it's|it\\'s|v|null|n=42&bad=x&flag=1&d=2.5&q=it%27s|true||", IOUtils.toString(in, "UTF-8"));
		}
	}
}
