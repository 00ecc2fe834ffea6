/*
 * Immutable pair of a URL string and a content string, taken by SecureElementConnection.uninstall.
 */
package com.assaabloy.mobilekeys.api.secureelement;

public class AsynchronousUninstallParameters {
    private final String url;
    private final String content;

    public AsynchronousUninstallParameters(String url, String content) {
        this.url = url;
        this.content = content;
    }

    public String url() {
        return url;
    }

    public String content() {
        return content;
    }
}
