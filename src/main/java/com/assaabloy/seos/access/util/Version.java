/*
 * Reads the version text from a resource at the classpath root, and returns "unknown" when that
 * resource is absent or reading it fails.
 */
package com.assaabloy.seos.access.util;

import java.io.IOException;
import java.io.InputStream;

public final class Version {

    private static final String VERSION_FILE_NAME = "/version.txt";

    private static final String UNKNOWN_VERSION = "unknown";

    private Version() {
    }

    public static String getVersion() {
        final String version;
        InputStream is = null;

        try {
            if ((is = Version.class.getResourceAsStream(VERSION_FILE_NAME)) == null) {
                version = UNKNOWN_VERSION;
            } else {
                final StringBuilder sb = new StringBuilder();
                int it;
                // Each byte becomes one char, so the text is read as single-byte characters and
                // any trailing newline in the file is kept.
                while ((it = is.read()) != -1) {
                    sb.append((char) it);
                }
                version = sb.toString();
            }
        } catch (IOException _e) {
            return UNKNOWN_VERSION;
        } finally {
            // The stream is closed on every path, and a failure while closing is ignored without
            // changing the result.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException _e) {
                    // ignore
                }
            }
        }

        return version;
    }

}
