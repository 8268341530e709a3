/*
 * Reads the implementation version from the manifest of com.velralio.auth.Version's package.
 */
package com.velralio.auth.provider;

public class Version {
	public static String getVersion() {
		return com.velralio.auth.Version.class.getPackage().getImplementationVersion();
	}
}
