/*
 * Sends one templated HTML email per row of a tab-separated data file. The constructor reads the
 * whole file and parses it at once: the first line gives the column names, and each later line
 * becomes a map from column name to cell. run fills the template's variables from each row,
 * renders its main segment and sends the result through a default Mailer to the row's email
 * column. main reads the settings from command-line flags, prints the parsed table, then runs.
 */
package com.quaralia.mailer;

import com.quaralia.htmlbits.HTMLBits;
import com.quaralia.htmlbits.Var;
import com.quaralia.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;

public class MassMailer {
	private String rawData;
	private String emailField;
	private String msgTemplate;
	private String msgAttachment;
	private String msgSubject;
	private String msgFrom;
	private String msgFromPersonal;
	private Vector<Hashtable<String, String>> data;
	private String[] fields;
	
	/**
	 * Throws if the data file can't be read; parsing finishes before the constructor returns, so
	 * data and fields are ready for printData and run.
	 */
	public MassMailer (String dataFile, String emailField, String msgFrom, String msgFromPersonal, String msgTemplate, String msgSubject, String msgAttachment) throws FileNotFoundException, IOException {
		this.rawData = FileUtils.fileToString(new File(dataFile));
		this.emailField = emailField;
		this.msgTemplate = msgTemplate;
		this.msgAttachment = msgAttachment;
		this.msgSubject = msgSubject;
		this.msgFrom = msgFrom;
		this.msgFromPersonal = msgFromPersonal;
		processData();
	}
	
	private void processData () {
		this.data = new Vector<Hashtable<String, String>> ();
		// StringTokenizer merges consecutive newlines, so blank lines are skipped and the first
		// non-blank line becomes the header.
		StringTokenizer lines = new StringTokenizer(rawData, "\n");
		boolean firstLine = true;
		while (lines.hasMoreTokens()) {
			String line = lines.nextToken();
			StringTokenizer tokens = new StringTokenizer(line, "\t");
			if (firstLine) {
				this.fields = new String[tokens.countTokens()];
				int j = 0;
				while (tokens.hasMoreTokens()) {
					this.fields[j] = tokens.nextToken();
					j++;
				}
				firstLine = false;
			} else {
				Hashtable<String, String> row = new Hashtable<String, String> ();
				// split keeps empty cells in their columns; values past the header's are dropped
				String[] values = line.split("\t", -1);
				// A row shorter than the header has no entry for its missing columns. Example:
				// with header columns email and name, the line a@x yields only an email entry.
				for (int j = 0; j < values.length && j < this.fields.length; j++) {
					row.put(this.fields[j], values[j]);
				}
				this.data.addElement(row);
			}
		}
	}
	
	public void printData () {
		for (int i = 0; i < this.fields.length; i++) {
			System.out.print(this.fields[i] + " | ");
		}
		System.out.println();
		for (int j = 0; j < this.data.size(); j++) {
			Hashtable<String, String> row = this.data.elementAt(j);
			for (int i = 0; i < this.fields.length; i++) {
				// Missing cells print as null.
				System.out.print(row.get(this.fields[i]) + " | ");
			}
			System.out.println();
		}
	}
	
	/**
	 * Every template variable must be a column of the row; the first missing one throws and ends
	 * the run, leaving earlier rows already sent. Send errors are printed per row, and the loop
	 * moves on.
	 */
	public void run () throws FieldNotFoundException {
		for (int i = 0; i < data.size(); i++) {
			Hashtable<String, String> row = this.data.elementAt(i);
			HTMLBits htmlbits = new HTMLBits (this.msgTemplate);
			Hashtable<String, Var> vars = htmlbits.getVars();
			Enumeration<String> keys = vars.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement();
				if (!row.containsKey(key)) {
					throw new FieldNotFoundException(key);
				} else {
					htmlbits.var(key).set(row.get(key));
				}
			}
			String msgText = htmlbits.segment("main").generate(vars);
			
			// A new Mailer per row, using the default constructor's fixed host and account.
			Mailer mailer = new Mailer();
			try {
				System.out.print("sending mail to " + row.get(this.emailField));
				mailer.send(
			        	row.get(this.emailField), 
			        	this.msgFrom,
			        	this.msgFromPersonal,
			            this.msgSubject, 
			            msgText, 
			            this.msgAttachment,
			            true
			            );
				System.out.println("...successful!");
			}
			catch (AddressException e) {
				System.out.println("...error: AddressException");
			}
			catch (UnsupportedEncodingException e) {
				System.out.println("...error: UnsupportedEncodingException");
			}
			catch (MessagingException e) {
				System.out.println("...error: MessagingException");
			}
			catch (IOException e) {
				System.out.println("...error: IOException");
			}
		}
	}
	
	/**
	 * Returns the value after the first occurrence of param, or null when the flag is absent,
	 * comes last or has an empty value. A value starting with a quote is joined with the following
	 * arguments until one ends with a quote, then every quote is removed: -s, "Big, news" gives
	 * Big news.
	 */
	public static String getArgument (String[] args, String param) {
		String arg = "";
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals(param)) {
				arg = args[++i];
				// a quoted value spans the following arguments up to the closing quote
				if (arg.startsWith("\"")) {
					while (arg.charAt(arg.length() - 1) != '"' && i < args.length - 1) {
						arg += " " + args[++i];
					}
					arg = arg.replace("\"", "");
				}
				break;
			}
		}
		if (arg.equals("")) return null;
		else return arg;
	}
	
	public static void main (String[] args) throws Exception {
		String dataFile = getArgument(args, "-df");
		String emailField = getArgument(args, "-ef");
		String msgFrom = getArgument(args, "-f");
		String msgFromPersonal = getArgument(args, "-fp");
		String msgTemplate = getArgument(args, "-t");
		String msgSubject = getArgument(args, "-s");
		String msgAttachment = getArgument(args, "-a");
		
		// -a is optional; a null attachment sends mail without one.
		if (dataFile == null || emailField == null || msgFrom == null || msgFromPersonal == null || msgTemplate == null || msgSubject == null) {
			System.out.println("Error: Invalid Parameters");
			System.out.println("java -jar massmailer.jar -df dataFile -ef emailField -f msgFrom -fp msgFromPersonal -t msgTemplate -s msgSubject [-a msgAttachment]");
		} else {
			MassMailer mm = new MassMailer (dataFile, emailField, msgFrom, msgFromPersonal, msgTemplate, msgSubject, msgAttachment);
			mm.printData();
			mm.run();
		}
	}
}
