/*
 * Holds one process-wide connection pool, built once when the class loads from the url, username
 * and password entries under java:comp/env. The static methods pass straight through to that pool.
 */
package com.quaralia.mysql;

import javax.naming.Context;
import javax.naming.InitialContext;

public class MySQL {

	private static MySQLPool pool;

	static {
		try {
			// Read connection settings from the JNDI environment
			Context ctx = new InitialContext();
			Context env = (Context) ctx.lookup("java:comp/env");
			String url = (String) env.lookup("mysql/url");
			String username = (String) env.lookup("mysql/username");
			String password = (String) env.lookup("mysql/password");
			pool = new MySQLPool(url, username, password);
		} catch (Exception e) {
			// Any lookup failure is only printed, and pool stays null for the rest of the process.
			e.printStackTrace();
		}
	}

	public static MySQLPool getPool() {
		return pool;
	}

	public static MySQLConnection getConnection() {
		return pool.getConnection();
	}

	public static void returnConnection(MySQLConnection con) {
		pool.returnConnection(con);
	}
}
