/*
 * Connects JavaScript calls from an HTML5+ webview to a shared BlueControl instance. Each public
 * method reads the JavaScript callback ID from index 0 of its argument array and delegates to BC.
 * It then answers through JSUtil.execCallback with JSUtil.OK and without keeping the callback.
 * init creates BC and starts it with the application context, so it must run before the other
 * Bluetooth calls. Only the two permission-check methods create BC themselves when it is still
 * null.
 */
package io.example.H5PlusPlugin;

import android.util.Log;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;

public class BlueCenter extends StandardFeature {

    private static final String TAG = BlueCenter.class.getSimpleName();
    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;

    /**
     * Null until init, getCameraPermission or getWifiPermission assigns it; methods that
     * dereference it earlier throw NullPointerException.
     */
    private BlueControl BC;

    /**
     * Every call builds and starts a fresh BlueControl, replacing any earlier instance, and only
     * afterwards reports "1" to the caller.
     */
    public void init(IWebview webView, JSONArray array) {
        Log.w(TAG, "=init====");
        String CallBackID = array.optString(0);
        BC = new BlueControl();
        Log.w(TAG, "=1====");
        BC.start(mApplicationContext);
        JSUtil.execCallback(webView, CallBackID, "1", JSUtil.OK, false);

    }

    public void getBlueState(IWebview webView, JSONArray array) {
        System.out.println("---------------------------->进入 getBlueState");
        String CallBackID = array.optString(0);
        JSUtil.execCallback(webView, CallBackID, BC.getBlueState(), JSUtil.OK, false);
    }

    public void getBlueList(IWebview webView, JSONArray array) {
        System.out.println("---------------------------->进入 getBlueList");
        String CallBackID = array.optString(0);
        JSUtil.execCallback(webView, CallBackID, BC.getBlueList().toString(), JSUtil.OK, false);
    }

    public void searchDevice(IWebview webView, JSONArray array) {
        System.out.println("---------------------------->进入 searchDevice");
        String CallBackID = array.optString(0);
        // The search type comes from index 2; index 1 is not read here.
        String type = array.optString(2);
        BC.startSearch(type);
        JSUtil.execCallback(webView, CallBackID, "1", JSUtil.OK, false);
    }

    public void stopSearch(IWebview webView, JSONArray array) {
        System.out.println("---------------------------->进入 stopSearch");
        BC.stopSearch();
        String CallBackID = array.optString(0);
        JSUtil.execCallback(webView, CallBackID, "1", JSUtil.OK, false);
    }

    public void createService(IWebview webView, JSONArray array) {
        System.out.println("---------------------------->进入 createService");
        String CallBackID = array.optString(0);
        // The device index arrives as a string and is parsed below; a missing value gives "", so
        // Integer.parseInt throws NumberFormatException before any callback is sent.
        String index = array.optString(1);
        // optInt yields 0 when index 2 is absent or not numeric.
        int connectType = array.optInt(2);
        System.out.print("=connectType====" + connectType);
        // For arguments ["cb", "3", 1], this calls connect(3, 1) and replies "1" if it returns
        // true or "0" otherwise. Both replies use JSUtil.OK, so the script must check the payload.
        if (BC.connect(Integer.parseInt(index), connectType)) {
            JSUtil.execCallback(webView, CallBackID, "1", JSUtil.OK, false);
        } else {
            JSUtil.execCallback(webView, CallBackID, "0", JSUtil.OK, false);
        }
    }

    public void disconnect(IWebview webView, JSONArray array) {
        System.out.println("---------------------------->进入 disconnect");
        BC.disconnect();
        String CallBackID = array.optString(0);
        JSUtil.execCallback(webView, CallBackID, "1", JSUtil.OK, false);
    }

    public void sendInfo(IWebview webView, JSONArray array) {
        System.out.println("---------------------------->进入 sendInfo");
        String CallBackID = array.optString(0);
        // Sends the string at index 1 with the int at index 2, which defaults to 0, and returns
        // BlueControl's result string to the script.
        JSUtil.execCallback(webView, CallBackID, BC.sendInfo(array.optString(1), array.optInt(2)), JSUtil.OK, false);
    }

    public void getContState(IWebview webView, JSONArray array) {
        System.out.println("---------------------------->进入 getContState");
        String CallBackID = array.optString(0);
        JSUtil.execCallback(webView, CallBackID, BC.getContState(), JSUtil.OK, false);
    }

    public void getBlueInfo(IWebview webView, JSONArray array) {
        System.out.println("---------------------------->进入 getBlueInfo");
        String CallBackID = array.optString(0);
        // The device position is read from index 1 and defaults to 0 when missing.
        JSUtil.execCallback(webView, CallBackID, BC.getBlueInfo(array.optInt(1)), JSUtil.OK, false);
    }

    public void getWriteState(IWebview webView, JSONArray array) {
        System.out.println("---------------------------->进入 getWriteState");
        String CallBackID = array.optString(0);
        JSUtil.execCallback(webView, CallBackID, BC.getWriteState(), JSUtil.OK, false);
    }

    public void getReadState(IWebview webView, JSONArray array) {
        System.out.println("---------------------------->进入 getReadState");
        String CallBackID = array.optString(0);
        JSUtil.execCallback(webView, CallBackID, BC.getReadState(), JSUtil.OK, false);
    }
    public void consoleLog(IWebview webView, JSONArray array) {
        String CallBackID = array.optString(0);
        // Prints the script's message from index 1, then replies with the current Bluetooth state
        // rather than a fixed acknowledgment, so BC must already exist.
        System.out.println("consoleLog---->" + array.optString(1));
        JSUtil.execCallback(webView, CallBackID, BC.getBlueState(), JSUtil.OK, false);
    }
    public void getAccessCoarseLocation(IWebview webView, JSONArray array) {
        String CallBackID = array.optString(0);
        // Logs index 1 the same way as consoleLog before returning the coarse-location result.
        System.out.println("consoleLog---->" + array.optString(1));
        JSUtil.execCallback(webView, CallBackID, BC.getAccessCoarseLocation(), JSUtil.OK, false);
    }
    public void getCameraPermission(IWebview webView, JSONArray array) {
        String CallBackID = array.optString(0);
        // Creating BC here without calling start lets the script check permissions before init has
        // run.
        if (BC == null) {
            BC = new BlueControl();
        }
        int rs = BC.getCameraPermission(mApplicationContext);
        System.out.println("=getCameraPermission1====" + rs);
        // The int result is passed to the execCallback overload that takes a number.
        JSUtil.execCallback(webView, CallBackID, rs, JSUtil.OK, false);
    }
    public void getCameraPermissionRs(IWebview webView, JSONArray array) {
        String CallBackID = array.optString(0);
        // Reads the result held by BC, which must already exist through getCameraPermission or
        // init.
        int rs = BC.getCameraPermissionRs();
        System.out.println("=getCameraPermission2====" + rs);
        JSUtil.execCallback(webView, CallBackID, rs, JSUtil.OK, false);
    }
    public void getWifiPermission(IWebview webView, JSONArray array) {
        String CallBackID = array.optString(0);
        // Same lazy creation as getCameraPermission, so this check also works before init.
        if (BC == null) {
            BC = new BlueControl();
        }
        String rs = BC.getWifiPermission(mApplicationContext);
        System.out.println("=getWifiPermission====" + rs);
        JSUtil.execCallback(webView, CallBackID, rs, JSUtil.OK, false);
    }
}
