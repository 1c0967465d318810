/*
 * Checks BlueCenter as the runtime calls it: each action is invoked reflectively and must answer
 * exactly once. Robolectric shadows play the phone's permissions, location service and adapter,
 * and the Bluetooth device. Each test gets a fresh home activity and a new BlueCenter on the
 * application context. The connect helper walks the whole path from init through a scan and
 * createService to a reported connection, so connection tests begin where it leaves off. Answers
 * are the plug-in's string codes, compared exactly.
 */
package io.example.H5PlusPlugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import io.dcloud.H59234505.SDK_WebApp;
import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** BlueCenter as the runtime calls it, with Robolectric playing Android and the device. */
@RunWith(RobolectricTestRunner.class)
public class BlueCenterTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    /**
     * Format patterns that expand a short id into a UUID; for example String.format(TYPE1, "1001")
     * gives "00001001-0000-1000-8000-00805f9b34fb".
     */
    private static final String TYPE1 = "0000%s-0000-1000-8000-00805f9b34fb";
    private static final String OTHER = "0003%s-0000-1000-8000-00805f9b0131";
    /**
     * The five characteristic ids the tests show type "1" accepts;
     * connectChecksEachTypesCharacteristics drops one at a time.
     */
    private static final String[] TYPE1_SET = {"1001", "1002", "1003", "1004", "1005"};

    private Application app;
    private ActivityController<SDK_WebApp> home;
    private BlueCenter center;
    private BluetoothAdapter adapter;
    /**
     * Set by connect, so characteristic() works only after a connect in the same test.
     */
    private BluetoothGattService service;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        home = Robolectric.buildActivity(SDK_WebApp.class).setup();
        center = new BlueCenter();
        center.mApplicationContext = app;
        adapter = BluetoothAdapter.getDefaultAdapter();
    }

    @After
    public void tearDown() {
        // Some tests close the activity themselves, and SDK_WebApp's onDestroy then clears
        // getActivity(), so the activity is closed here only if still open.
        if (SDK_WebApp.getActivity() != null) {
            home.close();
        }
    }

    /** The page's bridge call; argument 0 is the callback id, and exactly one answer must come back. */
    private String call(String action, String... args) throws Exception {
        JSONArray array = new JSONArray().put("cb");
        for (String arg : args) {
            array.put(arg);
        }
        List<String> answers = new ArrayList<>();
        // Answers are collected instead of printed, so the count check below fails on a call that
        // answers twice or never.
        IWebview page = (callbackId, message, status, keepCallback) -> answers.add(callbackId + ":" + message);
        BlueCenter.class.getMethod(action, IWebview.class, JSONArray.class).invoke(center, page, array);
        assertEquals(1, answers.size());
        // Strips the fixed callback id, leaving only the message.
        return answers.get(0).substring("cb:".length());
    }

    private void grant(String permission) {
        shadowOf(app).grantPermissions(permission);
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private void scan(BluetoothDevice... devices) {
        for (BluetoothDevice device : devices) {
            shadowOf(adapter).getSingleLeScanCallback().onLeScan(device, -50, new byte[0]);
        }
    }

    /**
     * Looks up a TYPE1 characteristic on the last connected service; it returns null if that
     * service lacks the id.
     */
    private BluetoothGattCharacteristic characteristic(String id) {
        return service.getCharacteristic(UUID.fromString(String.format(TYPE1, id)));
    }

    /** Starts, finds one device by BLE scan and connects with the type; the device offers the service. */
    private BluetoothGatt connect(String type, String uuids, String serviceId, String... ids) throws Exception {
        // Coarse location is granted first because searchWaitsForStateFiveAndSkipsNamelessDevices
        // shows a search registers no scan callback without it.
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        call("init");
        BluetoothDevice device = device(ADDRESS, "Scale");
        call("searchDevice", "", "0");
        scan(device);
        call("stopSearch");
        // Before the device reports the connection, createService answers "1" and the connection
        // state reads "0".
        assertEquals("1", call("createService", "0", type));
        assertEquals("0", call("getContState"));
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest link is taken, since a test may call connect more than once on the same
        // device.
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        service = new BluetoothGattService(UUID.fromString(String.format(uuids, serviceId)),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String id : ids) {
            // Every characteristic is both readable and writable, so only the set of ids decides
            // what the plug-in finds.
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(String.format(uuids, id)),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        }
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).notifyConnection(ADDRESS);
        return gatt;
    }

    /** The shadow would answer disconnect() at once, inside the plug-in's own disconnect; a real stack does not. */
    private void disconnect(BluetoothGatt gatt) throws Exception {
        shadowOf(gatt).setGattCallback(null);
        assertEquals("1", call("disconnect"));
    }

    @Test
    public void startAsksForLocationAndFinishesOnceHeld() throws Exception {
        assertEquals("1", call("init"));
        // Without coarse location the state reads "4", and start-up asked the home activity for
        // that one permission.
        assertEquals("4", call("getBlueState"));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(home.get()).getLastRequestedPermission().requestedPermissions);
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("5", call("getBlueState"));
        assertEquals("5", call("consoleLog", "hello"));
    }

    @Test
    public void aDeniedLocationRequestIsNotAskedAgain() {
        BlueControl control = new BlueControl();
        control.start(app);
        PermissionsRequest asked = shadowOf(home.get()).getLastRequestedPermission();
        // The denial is passed back; the last request staying the same object shows no second
        // request was made.
        control.onRequestPermissionsResult(123, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(home.get()).getLastRequestedPermission());
        assertEquals("4", control.getBlueState());
    }

    @Test
    public void startWithoutActivityOrAdapter() throws Exception {
        // With no activity the state reads "3"; with the permission held but Bluetooth unsupported
        // it reads "2".
        home.close();
        call("init");
        assertEquals("3", call("getBlueState"));
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        call("init");
        assertEquals("2", call("getBlueState"));
    }

    @Test
    public void searchListsDevicesFoundByScanAndByDiscovery() throws Exception {
        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        call("init");
        assertEquals("1", call("searchDevice", "", "0"));
        // The same device scanned twice is listed once, with "have" set to "1".
        scan(device(ADDRESS, "Scale"), device(ADDRESS, "Scale"));
        assertEquals("[{\"name\":\"Scale\",\"address\":\"" + ADDRESS + "\",\"have\":\"1\"}]", call("getBlueList"));
        assertEquals("1", call("stopSearch"));
        // stopSearch leaves no LE scan callback registered.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        call("searchDevice", "", "1");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:66", "Printer")));
        shadowOf(Looper.getMainLooper()).idle();
        // The discovery search starts from an empty list: the scale from the first search is gone
        // and only the printer is listed.
        JSONArray list = new JSONArray(call("getBlueList"));
        assertEquals(1, list.length());
        assertEquals("Printer", list.getJSONObject(0).getString("name"));
        call("stopSearch");
        // stopSearch still answers "1" when called a second time in a row.
        assertEquals("1", call("stopSearch"));
    }

    @Test
    public void searchWaitsForStateFiveAndSkipsNamelessDevices() throws Exception {
        call("init");
        call("searchDevice", "", "0");
        // Without the permission the search registers no callback and the list stays empty, yet
        // stopSearch still answers "1".
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertEquals("[]", call("getBlueList"));
        assertEquals("1", call("stopSearch"));

        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once the grant is seen the state reads "5", and a search started after it registers the
        // callback.
        assertEquals("5", call("getBlueState"));
        assertEquals("1", call("stopSearch"));
        call("searchDevice", "", "0");
        // The device with no name set is left out of the list.
        scan(adapter.getRemoteDevice("00:11:22:33:44:77"), device(ADDRESS, "Scale"));
        JSONArray list = new JSONArray(call("getBlueList"));
        assertEquals(1, list.length());
        assertEquals(ADDRESS, list.getJSONObject(0).getString("address"));
    }

    @Test
    public void connectReachesReadyWithTypeOneSet() throws Exception {
        connect("1", TYPE1, "1000", TYPE1_SET);
        assertEquals("8", call("getContState"));
    }

    @Test
    public void connectChecksEachTypesCharacteristics() throws Exception {
        // Type "0" accepts the OTHER set; type "1" rejects that set with "-96", a set without 1003
        // with "-94", and a set without 1001 with "-96".
        connect("0", OTHER, "cdd0", "cdd1", "cdd2");
        assertEquals("8", call("getContState"));
        connect("1", OTHER, "cdd0", "cdd1", "cdd2");
        assertEquals("-96", call("getContState"));
        connect("1", TYPE1, "1000", "1001", "1002", "1004", "1005");
        assertEquals("-94", call("getContState"));
        connect("1", TYPE1, "1000", "1002", "1003", "1004", "1005");
        assertEquals("-96", call("getContState"));
    }

    @Test
    public void connectReusesTheLinkedAddressAndRefusesAnIndexOutsideTheList() throws Exception {
        BluetoothGatt gatt = connect("1", TYPE1, "1000", TYPE1_SET);
        // createService on the already linked address answers "1", keeps the state at "8" and
        // opens no second link.
        assertEquals("1", call("createService", "0", "1"));
        assertEquals("8", call("getContState"));
        assertEquals(1, shadowOf(adapter.getRemoteDevice(ADDRESS)).getBluetoothGatts().size());
        assertTrue(shadowOf(gatt).isConnected());
        // The callback is dropped before the refused call; index "1" lies past the one-device
        // list, so createService answers "0".
        shadowOf(gatt).setGattCallback(null);
        assertEquals("0", call("createService", "1", "1"));
    }

    @Test
    public void disconnectClosesTheLinkAndLaterCallsAnswerNotConnected() throws Exception {
        BluetoothGatt gatt = connect("1", TYPE1, "1000", TYPE1_SET);
        disconnect(gatt);
        // After disconnect the link is closed, and sending, reading and sending again after a
        // fresh init all answer "-99".
        assertEquals("-99", call("getContState"));
        assertTrue(shadowOf(gatt).isClosed());
        assertEquals("-99", call("sendInfo", "hi", "0"));
        assertEquals("-99", call("getBlueInfo", "0"));
        call("init");
        assertEquals("-99", call("sendInfo", "hi", "0"));
    }

    @Test
    public void sendWritesTextOrHexToItsCharacteristic() throws Exception {
        BluetoothGatt gatt = connect("1", TYPE1, "1000", TYPE1_SET);
        assertEquals("1", call("sendInfo", "hi", "0"));
        // The text arrives with "\r\n" appended; flag "1" writes the hex bytes to 1005 and flag
        // "2" to 1003, so "0a1f" becomes 0x0a, 0x1f.
        assertArrayEquals("hi\r\n".getBytes(), characteristic("1001").getValue());
        assertEquals("1", call("sendInfo", "0a1f", "1"));
        assertArrayEquals(new byte[] {0x0a, 0x1f}, characteristic("1005").getValue());
        assertEquals("1", call("sendInfo", "1f0a", "2"));
        assertArrayEquals(new byte[] {0x1f, 0x0a}, characteristic("1003").getValue());
        // A failed write answers "0"; after a disconnect and a refused createService, sends answer
        // "0" rather than the "-99" seen after a plain disconnect.
        shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
        assertEquals("0", call("sendInfo", "hi", "0"));
        disconnect(gatt);
        assertEquals("0", call("createService", "1", "1"));
        assertEquals("0", call("sendInfo", "hi", "0"));
    }

    @Test
    public void readHandsOutTheNotificationOnceAndTheRegValueAsHex() throws Exception {
        BluetoothGatt gatt = connect("1", TYPE1, "1000", TYPE1_SET);
        characteristic("1002").setValue("OK\r\n");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic("1002"));
        // The notification comes back without its trailing "\r\n", and only once; the next read
        // gives "". The readable value comes back as lower-case hex, 0x0a, 0xff giving "0aff".
        assertEquals("OK", call("getBlueInfo", "0"));
        assertEquals("", call("getBlueInfo", "0"));
        characteristic("1004").setValue(new byte[] {0x0a, (byte) 0xff});
        assertEquals("0aff", call("getBlueInfo", "1"));
        assertEquals("", call("getWriteState"));
        assertEquals("", call("getReadState"));
        // After reconnecting as type "0", getBlueInfo "1" answers "".
        connect("0", OTHER, "cdd0", "cdd1", "cdd2");
        assertEquals("", call("getBlueInfo", "1"));
    }

    @Test
    public void hexConversionsKeepLeadingZerosAndDropALoneDigit() {
        // A lone trailing digit is dropped, so "0a1" gives the single byte 0x0a; toHexString pads
        // each byte to two digits, so 0x01 gives "01".
        assertArrayEquals(new byte[] {0x0a}, BlueConnect.hexStringToByteArray("0a1"));
        assertEquals("0aff01", BlueConnect.toHexString(new byte[] {0x0a, (byte) 0xff, 0x01}));
    }

    @Test
    public void cameraPermissionIsAskedThenHeld() throws Exception {
        // The first call asks for CAMERA and answers "0"; getCameraPermissionRs asks nothing and
        // answers "1" only once the permission is granted.
        assertEquals("0", call("getCameraPermission"));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(home.get()).getLastRequestedPermission().requestedPermissions);
        assertEquals("0", call("getCameraPermissionRs"));
        grant(Manifest.permission.CAMERA);
        assertEquals("1", call("getCameraPermissionRs"));
        assertEquals("1", call("getCameraPermission"));
    }

    @Test
    public void permissionsAreNotAskedWithoutAnActivity() throws Exception {
        home.close();
        // With no activity no request can be made, and both calls answer "0".
        assertEquals("0", call("getCameraPermission"));
        assertEquals("0", call("getWifiPermission"));
    }

    @Test
    public void locationPermissionAndService() throws Exception {
        // getWifiPermission asks for fine location and answers "1" once it is granted.
        assertEquals("0", call("getWifiPermission"));
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                shadowOf(home.get()).getLastRequestedPermission().requestedPermissions);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("1", call("getWifiPermission"));

        grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        call("init");
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With location switched off the answer is "0"; with it on and the GPS provider enabled it
        // is "1".
        shadowOf(location).setLocationEnabled(false);
        assertEquals("0", call("getAccessCoarseLocation"));
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals("1", call("getAccessCoarseLocation"));
    }
}
