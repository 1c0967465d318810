// Stand-in for the web-app runtime that loads the plug-in: the page a bridge call came from.
package io.dcloud.common.DHInterface;

public interface IWebview {

    /** The runtime hands the page the answer to the call whose callback id is given. */
    void onCallback(String callbackId, String message, int status, boolean keepCallback);
}
