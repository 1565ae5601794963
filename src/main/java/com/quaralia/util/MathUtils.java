package com.quaralia.util;

import java.security.SecureRandom;

public class MathUtils {

	private static final SecureRandom random = new SecureRandom();

	/** Returns a random int from 0 to n-1. */
	public static int randomizer(int n) {
		return random.nextInt(n);
	}
}
