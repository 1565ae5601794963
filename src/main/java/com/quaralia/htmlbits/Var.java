package com.quaralia.htmlbits;

/** A ${name} variable of an HTMLBits template and the value that replaces it. */
public class Var {

	String value = "";

	public void set(String value) {
		this.value = value;
	}
}
