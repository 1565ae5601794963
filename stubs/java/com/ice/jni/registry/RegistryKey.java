/*
 * Stand-in for the Windows-only JNI registry library's RegistryKey, with only what
 * com.quaralia.restored.RemoteService uses. There is no Windows registry here, so no subkey
 * can be opened.
 */
package com.ice.jni.registry;

import java.util.Collections;
import java.util.Enumeration;

public class RegistryKey {
	private String name;

	RegistryKey(String name) {
		this.name = name;
	}

	public RegistryKey openSubKey(String subKey) throws NoSuchKeyException, RegistryException {
		throw new NoSuchKeyException(name + "\\" + subKey);
	}

	/** Names of the subkeys; a key that could be opened here has none. */
	public Enumeration<String> keyElements() throws RegistryException {
		return Collections.emptyEnumeration();
	}
}
