package com.velralio.auth;

/** Makes the implementation version of this package available. */
public class Version {

    public static String getVersion() {
        // Reads Implementation-Version from the package manifest. The result is null when the
        // manifest has no such entry.
        return Version.class.getPackage().getImplementationVersion();
    }
}
