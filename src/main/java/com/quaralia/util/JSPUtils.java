package com.quaralia.util;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.catalina.connector.Request;

/**
 * Common JSP helper methods
 */
public class JSPUtils {

	private PageContext pc;

	public JSPUtils(PageContext pc) {
		this.pc = pc;
	}

	/**
	 * A missing parameter reaches parseInt as null and throws NumberFormatException, like a
	 * malformed value.
	 */
	public int I(String paramName) {
		String v = pc.getRequest().getParameter(paramName);
		return Integer.parseInt(v);
	}
	
	/**
	 * Any exception, whether from a missing, empty or out-of-range value, yields defaultValue. The
	 * same pattern applies to every typed overload below.
	 */
	public int I(String paramName,int defaultValue) {
		try {
			return I(paramName);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	
	public long J(String paramName) {
		String v = pc.getRequest().getParameter(paramName);
		return Long.parseLong(v);
	}

	public long J(String paramName, long defaultValue) {
		try {
			return J(paramName);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public float F(String paramName) {
		String v = pc.getRequest().getParameter(paramName);
		return Float.parseFloat(v);
	}

	public float F(String paramName, float defaultValue) {
		try {
			return F(paramName);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Accepts "1" and "0". Any other text is false unless it equals "true", ignoring case. A
	 * missing parameter throws NullPointerException on equals.
	 */
	public boolean Z(String paramName) {
		String v = pc.getRequest().getParameter(paramName);
		if(v.equals("1"))
			return true;
		else if(v.equals("0"))
			return false;
		else
			return Boolean.valueOf(v);
	}
	
	public boolean Z(String paramName, boolean defaultValue) {
		try {
			return Z(paramName);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public double D(String paramName) {
		String v = pc.getRequest().getParameter(paramName);
		return Double.parseDouble(v);
	}

	public double D(String paramName, double defaultValue) {
		try {
			return D(paramName);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public short S(String paramName) {
		String v = pc.getRequest().getParameter(paramName);
		return Short.parseShort(v);
	}

	public short S(String paramName, short defaultValue) {
		try {
			return S(paramName);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * A missing parameter gives "". A parameter present with an empty value also gives "".
	 */
	public String s(String paramName) {
		return s(paramName, "");
	}

	public String s(String paramName, String defaultValue) {
		String v = pc.getRequest().getParameter(paramName);
		return (v == null) ? defaultValue : v;
	}
	
	/**
	 * 
	 * Receives a PageContext and param ID and return its value or the empty string ""
	 * 
	 * @param pc
	 * @param param
	 * 
	 * @return String
	 */
	public static String getParam(PageContext pc, String param) {
		String result = pc.getRequest().getParameter(param);
		if (result == null)
			return "";
		return result;
	}
	
	/**
	 * 
	 * Receives a PageContext and param ID and return its escaped value or the empty string ""
	 * Uses encodeSQL
	 * 
	 * @param pc
	 * @param param
	 * 
	 * @see com.quaralia.util.StringUtils#encodeSQL
	 * 
	 * @return String
	 */
	public static String getSQLEncodedParam(PageContext pc, String param) {
		// The value is encoded after a missing parameter has become "", so null never reaches
		// encodeSQL.
		return StringUtils.encodeSQL(getParam(pc,param));
	}
	
	/**
	 * Fetches the content of the given URL, or the empty string on failure.
	 * 
	 * @param url
	 *            the URL to import
	 */
	public static String jimport(String url) {
		// Every failure, including a bad URL or a network error, is indistinguishable from an
		// empty page.
		try {
			return HttpUtils.get(url);
		} catch (Exception e) {
			return "";
		}
	}
	
	/**
	 * Get the current context's parameters as a String. It is useful for
	 * passing parameters to an HTTPResponse.
	 * @param request a Request (org.apache.catalina.connector.Request)
	 * @return a urlencoded String of the current request's parameters
	 */
	public static String getParametersString(Request request) {
		return getParametersString(request.getRequest());
	}

	/**
	 * Get the current context's parameters as a String. It is useful for
	 * passing parameters to an HTTPResponse.
	 * @param request an HttpServletRequest
	 * @return a urlencoded String of the current request's parameters
	 */
	public static String getParametersString(HttpServletRequest request) {
		Map<String,String[]> pMap = request.getParameterMap();
		Set<String> keySet = pMap.keySet();
		String [] keys = keySet.toArray(new String[keySet.size()]);
		String params = "";
		
		for (int i=0; i<keys.length; i++) {
			// Only the first value of a repeated parameter is kept. Keys are not URL-encoded, and
			// their order follows the map's iteration.
			String param = pMap.get(keys[i])[0];
			String encoded = "";
			try {
				// If encoding fails, the raw value is used as is.
				encoded = URLEncoder.encode(param,"UTF-8");
			} catch (Exception e) {
				encoded = param;
			}
			
			if (i>0) 
				params += "&";
			
			params += keys[i] + "=" + encoded;
		}
		
		
		return params;
	}

	public static String getCookie(HttpServletRequest request, String cookieName){
		Cookie[] cookies = request.getCookies();
		
		// getCookies() returns null when the request carries no cookies.
		if(cookies != null){
			for(Cookie c : cookies){
				// Returns the first cookie with the name, or null when none matches.
				if(c.getName() != null && c.getName().equals(cookieName)){
					return c.getValue();
				}
			}
		}
		return null;

		
	}

}
