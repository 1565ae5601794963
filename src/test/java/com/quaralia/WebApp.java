package com.quaralia;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.quaralia.mysql.MySQLConnection;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * The web app from a temporary copy of src/main/webapp in an embedded Tomcat 9, started once for
 * all tests. Its conf/backup_mysql.properties has schedule 0 due in the minute the app starts
 * (local.maxNum 1 past an old backup, external.minFreeSpace unset) and schedule 1, never due, for
 * the restore test.
 */
public class WebApp {

	public static final String MYSQL_URL = "jdbc:mysql://localhost:3306/test";
	public static final String SCHEDULED_BACKUP_NAME = "scheduled-" + System.currentTimeMillis();

	private static Tomcat tomcat;
	private static GreenMail smtp;
	private static File root;
	public static File mysqlScheduled;
	public static File mysqlRestore;

	/** A new folder under the system temp folder that the database server may write into too. */
	public static File tempFolder(String name) throws IOException {
		File f = new File(System.getProperty("java.io.tmpdir"), "quaralia-" + name + "-" + System.nanoTime());
		f.mkdirs();
		Files.setPosixFilePermissions(f.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
		return f;
	}

	/** An SMTP server on 127.0.0.1:25 that takes any login, emptied for each caller. */
	public static synchronized GreenMail smtp() throws Exception {
		if (smtp == null) {
			smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
			smtp.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
			smtp.start();
		}
		smtp.purgeEmailFromAllMailboxes();
		return smtp;
	}

	/** Writes a page into the running web app. */
	public static void page(String name, String text) throws Exception {
		FileUtils.writeStringToFile(new File(start(), name), text, "UTF-8");
	}

	/** Creates the tables of src/main/sql/schema.sql in the test database. */
	public static void loadSchema() throws IOException {
		MySQLConnection con = new MySQLConnection(MYSQL_URL, "root", "");
		for (String statement : FileUtils.readFileToString(new File("src/main/sql/schema.sql"), "UTF-8").replaceAll("--[^\n]*", "").split(";"))
			if (!statement.trim().isEmpty())
				con.execute(statement);
		con.close();
	}

	public static synchronized File start() throws Exception {
		if (tomcat != null)
			return root;
		loadSchema();
		root = tempFolder("webapp");
		FileUtils.copyDirectory(new File("src/main/webapp"), root);
		mysqlScheduled = tempFolder("mysql-scheduled");
		mysqlRestore = tempFolder("mysql-restore");
		if (new SimpleDateFormat("ss").format(new Date()).compareTo("55") >= 0)
			Thread.sleep(6000);
		String conf = "computer.name=test-host\n"
				+ "report.mysql.host=" + MYSQL_URL + "\nreport.mysql.username=root\nreport.mysql.password=\n"
				+ schedule(0, SCHEDULED_BACKUP_NAME, mysqlScheduled).replace("external.minFreeSpace=0", "external.minFreeSpace=")
						.replace("local.maxNum=10", "local.maxNum=1")
				+ "backup.0.schedule.time=" + new SimpleDateFormat("HH:mm").format(new Date()) + "\n"
				+ "backup.0.schedule.interval=1440\n"
				+ schedule(1, "restore", mysqlRestore);
		FileUtils.writeStringToFile(new File(root, "conf/backup_mysql.properties"), conf, "UTF-8");
		FileUtils.writeStringToFile(new File(mysqlScheduled, "20000101-0000/backup.log"), "old", "UTF-8");

		File base = tempFolder("tomcat");
		new File(base, "logs").mkdirs();
		tomcat = new Tomcat();
		tomcat.setBaseDir(base.getAbsolutePath());
		tomcat.setPort(0);
		tomcat.getConnector();
		tomcat.enableNaming();
		tomcat.addWebapp("", root.getAbsolutePath());
		tomcat.start();
		return root;
	}

	private static String schedule(int i, String name, File folder) {
		String p = "backup." + i + ".";
		return p + "name=" + name + "\n" + p + "mysql.host=" + MYSQL_URL + "\n" + p + "mysql.username=root\n"
				+ p + "mysql.password=\n" + p + "local.path=" + folder + "\n" + p + "external.src=" + folder + "\n"
				+ p + "local.minFreeSpace=0\n" + p + "external.minFreeSpace=0\n" + p + "local.maxNum=10\n"
				+ p + "external.maxNum=10\n";
	}

	public static String url(String host, String path) {
		return "http://" + host + ":" + tomcat.getConnector().getLocalPort() + path;
	}

	/** The status and body of a POST to path on 127.0.0.1 with the given form fields, name then value. */
	public static Reply post(String path, String... fields) throws IOException {
		return postUrl(url("127.0.0.1", path), fields);
	}

	public static Reply postUrl(String url, String... fields) throws IOException {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			form.append(i == 0 ? "" : "&").append(fields[i]).append("=").append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		Reply reply = new Reply();
		reply.status = con.getResponseCode();
		try (InputStream in = reply.status < 400 ? con.getInputStream() : con.getErrorStream()) {
			reply.body = in == null ? "" : IOUtils.toString(in, "UTF-8");
		}
		return reply;
	}

	/** An RPC call: the method and its arguments. */
	public static Reply rpc(String service, String method, String... args) throws IOException {
		String[] fields = new String[2 + 2 * args.length];
		fields[0] = "method";
		fields[1] = method;
		for (int i = 0; i < args.length; i++) {
			fields[2 + 2 * i] = "arg";
			fields[3 + 2 * i] = args[i];
		}
		return post("/rpc/" + service, fields);
	}

	public static class Reply {
		public int status;
		public String body;

		@Override
		public String toString() {
			return status + " " + body;
		}
	}
}
