/*
 * Stand-in for the Windows-only JNI registry library's NoSuchKeyException, with only what
 * com.quaralia.restored.RemoteService uses. There is no Windows registry here.
 */
package com.ice.jni.registry;

public class NoSuchKeyException extends RegistryException {
	private static final long serialVersionUID = 1L;

	public NoSuchKeyException(String message) {
		super(message);
	}
}
