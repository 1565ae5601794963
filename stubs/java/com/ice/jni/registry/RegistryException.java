/*
 * Stand-in for the Windows-only JNI registry library's RegistryException, with only what
 * com.quaralia.restored.RemoteService uses. There is no Windows registry here.
 */
package com.ice.jni.registry;

public class RegistryException extends Exception {
	private static final long serialVersionUID = 1L;

	public RegistryException(String message) {
		super(message);
	}
}
