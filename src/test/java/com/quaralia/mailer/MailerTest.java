/*
 * Tests Mailer against the shared GreenMail server, which WebApp.smtp empties for each test. It
 * covers a direct send with a file attached, formSend with a parameter map, and formSend called
 * from JSP pages of the embedded web app. Each test reads the received messages back and checks
 * the addresses and the HTML of the first body part.
 */
package com.quaralia.mailer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.quaralia.WebApp;
import com.quaralia.util.FileUtils;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class MailerTest {

	@Test
	public void sendsWithAnAttachment() throws Exception {
		GreenMail smtp = WebApp.smtp();
		File attachment = new File(WebApp.tempFolder("mail"), "report.txt");
		FileUtils.stringToFile(attachment, "numbers");
		new Mailer("127.0.0.1", "robot@shop.example", "secret").send("ann@x.example", "sales@shop.example", "Shop", "Report", "See attached", attachment.getPath(), false);

		MimeMessage message = smtp.getReceivedMessages()[0];
		assertEquals("Report", message.getSubject());
		assertEquals(new InternetAddress("robot@shop.example", "Shop"), message.getFrom()[0]);
		assertEquals(new InternetAddress("sales@shop.example", "Shop"), message.getReplyTo()[0]);
		Multipart parts = (Multipart) message.getContent();
		assertEquals("See attached", parts.getBodyPart(0).getContent());
		assertTrue(parts.getBodyPart(1).getFileName().endsWith("report.txt"));
		assertEquals("numbers", GreenMailUtil.getBody(parts.getBodyPart(1)).trim());
	}

	@Test
	public void formSendAssemblesNameAddressAndOtherFields() throws Exception {
		GreenMail smtp = WebApp.smtp();
		Map<String, String[]> form = new LinkedHashMap<String, String[]>();
		form.put("fname", new String[] {"Ann"});
		form.put("mi", new String[] {"Q"});
		form.put("lname", new String[] {"Lee"});
		form.put("email", new String[] {"ann@x.example"});
		form.put("address1", new String[] {"1 Main St"});
		// The angle brackets here and the ampersand in message check that values are HTML-escaped,
		// and the newlines check that they become <br>.
		form.put("address2", new String[] {"Apt <2>"});
		form.put("city", new String[] {"Springfield"});
		form.put("state", new String[] {"IL"});
		form.put("zip", new String[] {"62701"});
		form.put("tel", new String[] {"555-0100"});
		form.put("color", new String[] {"blue\ngreen"});
		form.put("message", new String[] {"Hi\nthere & bye"});
		assertTrue(new Mailer().formSend("office@shop.example", "Contact", form));

		MimeMessage message = smtp.getReceivedMessages()[0];
		assertEquals(new InternetAddress("ann@x.example", "Ann Q. Lee"), message.getReplyTo()[0]);
		String body = (String) ((Multipart) message.getContent()).getBodyPart(0).getContent();
		// Assembled blocks come first: the name from first name, middle initial with a dot and
		// last name; email as a mailto link; tel as phone; and the address as street lines, then
		// city, state and zip. Color, tel and message follow as plain fields, so tel appears
		// twice.
		assertEquals("<b>name:</b><br>Ann Q. Lee<br><br>"
				+ "<b>email:</b><br><a href=\"mailto:ann@x.example\">ann@x.example</a><br><br>"
				+ "<b>phone:</b><br>555-0100<br><br>"
				+ "<b>address:</b><br>1 Main St<br>Apt &lt;2&gt;<br>Springfield, IL 62701<br><br>"
				+ "<b>color:</b><br>blue<br>green<br><br>"
				+ "<b>tel:</b><br>555-0100<br><br>"
				+ "<b>message:</b><br>Hi<br>there &amp; bye<br><br>", body);

		form.clear();
		form.put("firstName", new String[] {"Bo"});
		form.put("lastName", new String[] {"Ek"});
		assertTrue(new Mailer().formSend("office@shop.example", "Contact", form));
		// firstName and lastName also fill the name block; with no other field set, that block is
		// the whole body.
		assertEquals("<b>name:</b><br>Bo Ek<br><br>", GreenMailUtil.getBody(((Multipart) smtp.getReceivedMessages()[1].getContent()).getBodyPart(0)));
	}

	@Test
	public void formSendFromAPageAndThroughATemplatePage() throws Exception {
		GreenMail smtp = WebApp.smtp();
		// The page prints formSend's boolean result, so each POST body below is true or false; a
		// template parameter switches to the overload whose mail body is the output of that page.
		WebApp.page("form.jsp", "<%@ page import=\"com.quaralia.mailer.Mailer\" %><%= request.getParameter(\"template\") == null"
				+ " ? new Mailer().formSend(\"office@shop.example\", \"Form\", pageContext)"
				+ " : new Mailer().formSend(\"office@shop.example\", \"Order\", pageContext, request.getParameter(\"template\")) %>");
		WebApp.page("template.jsp", "<p>Order from <%= request.getParameter(\"name\") %>: <%= request.getParameter(\"item\") %></p>");

		// fields lists the form fields that go into the body, in order, so name and email stay out
		// of it and become the reply-to.
		assertEquals("true", WebApp.post("/form.jsp", "name", "Ann", "email", "ann@x.example", "fields", "item size", "item", "tea", "size", "large").body);
		assertEquals("true", WebApp.post("/form.jsp", "name", "Bob", "item", "cake").body);
		assertEquals("true", WebApp.post("/form.jsp", "name", "Cy", "email", "cy@x.example", "item", "jam", "template", "/template.jsp").body);

		MimeMessage[] messages = smtp.getReceivedMessages();
		assertEquals(3, messages.length);
		assertEquals("<b>item</b><br>tea<br><br><b>size</b><br>large<br><br>", GreenMailUtil.getBody(((Multipart) messages[0].getContent()).getBodyPart(0)));
		assertEquals(new InternetAddress("ann@x.example", "Ann"), messages[0].getReplyTo()[0]);
		// Without a fields list the labels carry a colon, unlike the bare labels of the listed
		// case above.
		assertTrue(GreenMailUtil.getBody(messages[1]).contains("<b>item:</b><br>cake<br><br>"));
		assertEquals("Order", messages[2].getSubject());
		assertEquals(new InternetAddress("cy@x.example", "Cy"), messages[2].getReplyTo()[0]);
		assertEquals("<p>Order from Cy: jam</p>", GreenMailUtil.getBody(((Multipart) messages[2].getContent()).getBodyPart(0)));
	}
}
