/*
 * Serves GET and POST alike by dispatching to a public method declared on the concrete subclass.
 * The request is stored for the current thread and onBeforeProcess vets the arguments. The first
 * method of the requested name whose parameters the string arguments convert to is then invoked,
 * and its result is written as JSON. The thread-local is removed in finally, so a pooled thread
 * never keeps an earlier request.
 */
package com.quaralia.rpc;

import com.google.gson.Gson;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Vector;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Calls a public method of the subclass named by the parameter "method", with the repeated
 * parameter "arg" as its arguments, and writes the return value as JSON.
 */
public abstract class RemoteServiceServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Set only while process runs, so getThreadLocalRequest answers inside onBeforeProcess and
	 * inside the invoked method.
	 */
	private static final ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();

	/** Called with the arguments before the method; throwing refuses the call with 403. */
	protected abstract void onBeforeProcess(Vector<String> args);

	/** The request being served. */
	protected HttpServletRequest getThreadLocalRequest() {
		return request.get();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		process(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		process(req, resp);
	}

	private void process(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		// Must come before the first parameter read; once parameters are parsed, the servlet API
		// ignores a new request encoding.
		req.setCharacterEncoding("UTF-8");
		String[] argValues = req.getParameterValues("arg");
		Vector<String> args = new Vector<String>(argValues == null ? Arrays.<String>asList() : Arrays.asList(argValues));
		request.set(req);
		try {
			try {
				onBeforeProcess(args);
			} catch (Throwable t) {
				resp.sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
			String name = req.getParameter("method");
			// getDeclaredMethods skips inherited methods and returns no fixed order. When two
			// overloads of the same name both accept the arguments, as m(int) and m(String) both
			// accept 5, which one runs depends on that order.
			for (Method method : getClass().getDeclaredMethods()) {
				if (!Modifier.isPublic(method.getModifiers()) || !method.getName().equals(name))
					continue;
				Object[] params = convert(method, args);
				if (params == null)
					continue;
				Object result;
				try {
					result = method.invoke(this, params);
				} catch (InvocationTargetException e) {
					resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getCause().getMessage());
					return;
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
				resp.setContentType("application/json");
				resp.setCharacterEncoding("UTF-8");
				resp.getWriter().print(new Gson().toJson(result));
				return;
			}
			resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "No method " + name + " takes " + args.size() + " such arguments");
		} finally {
			request.remove();
		}
	}

	/** Returns the args as the method's parameter types, or null when they don't fit. */
	private static Object[] convert(Method method, Vector<String> args) {
		Class<?>[] types = method.getParameterTypes();
		// A varargs method's last parameter gathers whatever remains, so only the others are
		// required; f(int, String...) with args 3, a, b gives fixed 1 and params {3, [a, b]}.
		int fixed = method.isVarArgs() ? types.length - 1 : types.length;
		if (args.size() < fixed || (!method.isVarArgs() && args.size() > fixed))
			return null;
		Object[] params = new Object[types.length];
		// parseInt and parseLong throw NumberFormatException, a subclass of
		// IllegalArgumentException, so a non-numeric argument or an unsupported parameter type
		// makes this method not match.
		try {
			for (int i = 0; i < fixed; i++)
				params[i] = convert(types[i], args.get(i));
		} catch (IllegalArgumentException e) {
			return null;
		}
		if (method.isVarArgs())
			params[fixed] = args.subList(fixed, args.size()).toArray(new String[0]);
		return params;
	}

	private static Object convert(Class<?> type, String arg) {
		if (type == int.class)
			return Integer.parseInt(arg);
		if (type == long.class)
			return Long.parseLong(arg);
		if (type == boolean.class) {
			if (!arg.equals("true") && !arg.equals("false"))
				throw new IllegalArgumentException(arg);
			return Boolean.valueOf(arg);
		}
		if (type == String.class)
			return arg;
		throw new IllegalArgumentException(type.getName());
	}
}
