/*
 * Loads a template file and registers one Var per distinct ${name} in it. Callers set values
 * through var or getVars, then cut out a named segment and call its generate with the same map, so
 * one value serves every segment.
 */
package com.quaralia.htmlbits;

import com.quaralia.util.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTML template: segments marked <!-- BEGIN name --> ... <!-- END name --> holding ${name}
 * variables.
 */
public class HTMLBits {

	static final Pattern VAR = Pattern.compile("\\$\\{([^}]+)\\}");

	private String template;
	private Hashtable<String, Var> vars = new Hashtable<String, Var>();

	public HTMLBits(String templatePath) {
		try {
			template = FileUtils.fileToString(new File(templatePath));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		Matcher m = VAR.matcher(template);
		while (m.find())
			vars.put(m.group(1), new Var());
	}

	/** Every variable of the template by name. */
	public Hashtable<String, Var> getVars() {
		return vars;
	}

	public Var var(String name) {
		return vars.get(name);
	}

	public Segment segment(String name) {
		String begin = "<!-- BEGIN " + name + " -->";
		String end = "<!-- END " + name + " -->";
		int start = template.indexOf(begin);
		// Searched from start so that the END found follows its BEGIN; a missing BEGIN gives -1,
		// which the check below rejects.
		int stop = template.indexOf(end, start);
		if (start < 0 || stop < 0)
			throw new IllegalArgumentException("No segment " + name);
		return new Segment(template.substring(start + begin.length(), stop));
	}
}
