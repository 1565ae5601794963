/*
 * Stand-in for the Windows-only JNI registry library's Registry, with only what
 * com.quaralia.restored.RemoteService uses. There is no Windows registry here.
 */
package com.ice.jni.registry;

public class Registry {
	public static final RegistryKey HKEY_CURRENT_USER = new RegistryKey("HKEY_CURRENT_USER");
}
