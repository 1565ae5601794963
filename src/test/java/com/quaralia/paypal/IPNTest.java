package com.quaralia.paypal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quaralia.WebApp;
import com.quaralia.mysql.MySQLConnection;
import com.quaralia.mysql.MySQLTable;

import org.junit.BeforeClass;
import org.junit.Test;

public class IPNTest {

	@BeforeClass
	public static void page() throws Exception {
		// Installed once for the whole class, so both tests post to the same page.
		WebApp.page("ipn.jsp", "<%@ page import=\"com.quaralia.paypal.IPN\" %><%\n"
				+ "try {\n"
				+ "  IPN ipn = new IPN(request, \"seller@shop.example\") { public boolean process() { return params.get(\"item_number\").equals(\"7\"); } };\n"
				+ "  out.print(\"processed=\" + ipn.process());\n"
				+ "} catch (IllegalArgumentException e) { out.print(e.getMessage()); }\n%>");
	}

	private static String notify(String... fields) throws Exception {
		return WebApp.post("/ipn.jsp", fields).body;
	}

	@Test
	public void logsAndValidatesANotification() throws Exception {
		// nanoTime gives each run its own txn_id, because a txn_id that is already stored makes
		// any later post with it fail as a duplicate.
		String txn = "TX" + System.nanoTime();
		String[] fields = {"test_ipn", "1", "txn_id", txn, "receiver_email", "seller@shop.example", "payer_email", "ann@x.example",
				"item_name", "Tea", "item_number", "7", "payment_status", "Completed", "quantity", "2", "custom", "it's"};
		assertEquals("processed=true", notify(fields));

		// Reads the row back over a direct database connection: test_ipn=1 is stored as
		// verification TEST, and custom, which has no column of its own, ends up in extra as a
		// name=value line.
		MySQLTable ipn = new MySQLTable(new MySQLConnection(WebApp.MYSQL_URL, "root", ""));
		ipn.setQuery("SELECT * FROM ipn WHERE txn_id='" + txn + "'");
		assertTrue(ipn.next());
		assertEquals("TEST", ipn.get("verification"));
		assertEquals("127.0.0.1", ipn.get("ip"));
		assertEquals("2", ipn.get("quantity"));
		assertTrue(ipn.get("extra").contains("custom=it's\n"));

		// Reposting identical fields is refused, and the message names the txn_id.
		assertEquals("Duplicate txn_id=" + txn, notify(fields));
	}

	@Test
	public void rejectsUnverifiedOrIncompleteNotifications() throws Exception {
		String txn = "TX" + System.nanoTime();
		// Each post leaves out or changes a field, and the reply names the failing field with the
		// value it saw, as field=value; the a/b/c suffixes keep the txn_ids apart.
		assertEquals("verification=null", notify("txn_id", txn + "a", "receiver_email", "seller@shop.example"));
		assertEquals("txn_id=null", notify("test_ipn", "1", "receiver_email", "seller@shop.example"));
		assertEquals("receiverEmail=other@shop.example", notify("test_ipn", "1", "txn_id", txn + "b", "receiver_email", "other@shop.example"));
		assertEquals("item_name=null", notify("test_ipn", "1", "txn_id", txn + "c", "receiver_email", "seller@shop.example", "payer_email", "a@x.example"));
	}
}
