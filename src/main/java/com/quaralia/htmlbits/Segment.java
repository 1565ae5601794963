package com.quaralia.htmlbits;

import java.util.Hashtable;
import java.util.regex.Matcher;

/** The text between <!-- BEGIN name --> and <!-- END name --> of an HTMLBits template. */
public class Segment {

	private String text;

	Segment(String text) {
		this.text = text;
	}

	/** Returns the text with each ${name} replaced by the value of that Var; unknown names stay. */
	public String generate(Hashtable<String, Var> vars) {
		Matcher m = HTMLBits.VAR.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			Var var = vars.get(m.group(1));
			m.appendReplacement(sb, Matcher.quoteReplacement(var == null ? m.group() : var.value));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
