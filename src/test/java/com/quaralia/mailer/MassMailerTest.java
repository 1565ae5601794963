/*
 * Runs MassMailer against a tab-separated data file whose header row names the columns and an HTML
 * letter whose main segment holds ${column} variables. One mail per data row is expected, each
 * with that row's values substituted. A second test expects a variable with no matching column to
 * be refused with FieldNotFoundException.
 */
package com.quaralia.mailer;

import static org.junit.Assert.assertEquals;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.quaralia.WebApp;
import com.quaralia.util.FileUtils;

import java.io.File;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.Test;

public class MassMailerTest {

	private static File template(File dir, String text) {
		File template = new File(dir, "letter.html");
		// Only the text between the main markers is expected in each body, as the assertions below
		// show, so the html and body tags around them are dropped.
		FileUtils.stringToFile(template, "<html><body><!-- BEGIN main --><p>" + text + "</p><!-- END main --></body></html>");
		return template;
	}

	@Test
	public void mailsEachRowOfTheDataFile() throws Exception {
		GreenMail smtp = WebApp.smtp();
		File dir = WebApp.tempFolder("massmail");
		File data = new File(dir, "data.txt");
		FileUtils.stringToFile(data, "email\tname\tcity\nann@x.example\tAnn\tOslo\nbob@x.example\tBob\tRome\ncy@x.example\t\tLima");
		File template = template(dir, "Dear ${name} of ${city}, ${name}!");

		MassMailer.main(new String[] {"-df", data.getPath(), "-ef", "email", "-f", "news@shop.example", "-fp", "Shop",
				"-t", template.getPath(), "-s", "News"});

		MimeMessage[] messages = smtp.getReceivedMessages();
		assertEquals(3, messages.length);
		assertEquals("ann@x.example", messages[0].getAllRecipients()[0].toString());
		assertEquals("News", messages[0].getSubject());
		assertEquals("<p>Dear Ann of Oslo, Ann!</p>", GreenMailUtil.getBody(((Multipart) messages[0].getContent()).getBodyPart(0)));
		assertEquals("<p>Dear Bob of Rome, Bob!</p>", GreenMailUtil.getBody(((Multipart) messages[1].getContent()).getBodyPart(0)));
		// Cy's name cell is empty, so both ${name} places become empty strings rather than staying
		// as ${name}.
		assertEquals("<p>Dear  of Lima, !</p>", GreenMailUtil.getBody(((Multipart) messages[2].getContent()).getBodyPart(0)));
	}

	@Test(expected = FieldNotFoundException.class)
	public void refusesATemplateFieldTheDataLacks() throws Exception {
		File dir = WebApp.tempFolder("massmail");
		File data = new File(dir, "data.txt");
		FileUtils.stringToFile(data, "email\tname\nann@x.example\tAnn");
		new MassMailer(data.getPath(), "email", "news@shop.example", "Shop", template(dir, "Call ${phone}").getPath(), "News", null).run();
	}
}
