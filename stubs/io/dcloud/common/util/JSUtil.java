// Stand-in for the web-app runtime that loads the plug-in: hands each answer to its page.
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

public class JSUtil {

    public static final int OK = 1;

    public static void execCallback(IWebview webView, String callbackId, String message, int status, boolean keepCallback) {
        webView.onCallback(callbackId, message, status, keepCallback);
    }

    public static void execCallback(IWebview webView, String callbackId, int message, int status, boolean keepCallback) {
        execCallback(webView, callbackId, String.valueOf(message), status, keepCallback);
    }
}
