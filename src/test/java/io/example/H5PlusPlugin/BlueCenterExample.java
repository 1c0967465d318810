/*
 * Drives the plug-in end to end under Robolectric and prints a transcript instead of asserting
 * anything. It finds the feature class registered as "BlueCenter" in the app's properties XML and
 * builds it by reflection, as the runtime would. It then runs a fixed sequence of bridge calls,
 * while the example itself plays the device through Robolectric shadows: start-up and permission
 * queries, an LE scan and a discovery search, connecting, writing, reading and disconnecting. The
 * order matters because later calls depend on earlier ones. createService picks a device from the
 * list the search built, and the example takes the link that call opened to answer as the device.
 */
package io.example.H5PlusPlugin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.os.Looper;

import io.dcloud.H59234505.SDK_WebApp;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.io.File;
import java.util.Arrays;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Plays the web-app runtime, the page, the person and the Bluetooth device around the plug-in,
 * and prints one line for each bridge call: action, arguments, answer.
 * Run with: mvn -B test -Dtest=BlueCenterExample
 */
@RunWith(RobolectricTestRunner.class)
public class BlueCenterExample {

    private static final String ADDRESS = "00:11:22:33:44:55";

    /**
     * Set in run from the class the properties file registers; call invokes every action on it
     * reflectively.
     */
    private StandardFeature feature;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Setting up the home activity makes SDK_WebApp.getActivity() return it, which the plug-in
        // needs to ask for permissions.
        Robolectric.buildActivity(SDK_WebApp.class).setup();

        // The runtime loads the class registered for the feature the page calls.
        NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/assets/data/dcloud_properties.xml")).getElementsByTagName("feature");
        // Every feature element is checked; if several carry the name, the last one wins, and if
        // none does, feature stays null and the context assignment below throws.
        for (int i = 0; i < features.getLength(); i++) {
            Element f = (Element) features.item(i);
            if ("BlueCenter".equals(f.getAttribute("name"))) {
                feature = (StandardFeature) Class.forName(f.getAttribute("value")).getDeclaredConstructor().newInstance();
            }
        }
        // The runtime would set this on load; here it is the Robolectric application, whose shadow
        // also grants permissions later.
        feature.mApplicationContext = app;

        call("init");
        // getBlueState is asked before and after coarse location is granted, so the transcript
        // shows the answer change once the permission is held.
        call("getBlueState");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        call("getBlueState");
        call("consoleLog", "hello");
        call("getAccessCoarseLocation");
        call("getWifiPermission");
        call("getCameraPermission");
        call("getCameraPermissionRs");

        // Robolectric's default adapter hands out shadowed devices for any address, and the
        // example gives each one a name.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice scale = device(adapter, ADDRESS, "Scale");
        // Mode "0" is answered through the single LE scan callback the shadow kept, fed two
        // devices; mode "1" below is fed by an ACTION_FOUND broadcast instead.
        call("searchDevice", "", "0");
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(scale, -50, new byte[0]);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device(adapter, "00:11:22:33:44:66", "Printer"), -60, new byte[0]);
        call("getBlueList");
        call("stopSearch");
        call("searchDevice", "", "1");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, scale));
        // The broadcast reaches receivers only after the main looper runs its queued work, so the
        // looper is idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        call("getBlueList");
        call("stopSearch");

        // Index "0" is the scale, the only device the second search found, and type "1" selects
        // the set of characteristics built below.
        call("createService", "0", "1");
        // The link the plug-in opened on the scale stays in the device's shadow; the example takes
        // it to play the device side.
        BluetoothGatt gatt = shadowOf(scale).getBluetoothGatts().get(0);
        // The offered service has one notify characteristic with a descriptor, three writable ones
        // and one readable one with a preset two-byte value.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString("00001000-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = characteristic(service, "1002", BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        read.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        characteristic(service, "1001", BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, "1003", BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, "1005", BluetoothGattCharacteristic.PROPERTY_WRITE);
        characteristic(service, "1004", BluetoothGattCharacteristic.PROPERTY_READ).setValue(new byte[] {0x0a, (byte) 0xff});
        shadowOf(gatt).addDiscoverableService(service);
        // notifyConnection reports the link as connected to the plug-in's callback; with the
        // service discoverable, getContState then shows whether the expected characteristics were
        // found.
        shadowOf(gatt).notifyConnection(ADDRESS);
        call("getContState");

        // Flag "0" sends text and flags "1" and "2" send hex; after each send the bytes the shadow
        // last saw written are printed.
        for (String flag : new String[] {"0", "1", "2"}) {
            call("sendInfo", flag.equals("0") ? "hi" : "0a1f", flag);
            System.out.println("  device received " + Arrays.toString(shadowOf(gatt).getLatestWrittenBytes()));
        }
        // A notification pushed as the device would; getBlueInfo "0" then returns it, and "1"
        // reads the preset readable value.
        read.setValue("weight 12.5\r\n");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, read);
        call("getBlueInfo", "0");
        call("getBlueInfo", "1");
        call("getWriteState");
        call("getReadState");
        // A real stack answers disconnect() later, once close() has dropped the callback; the shadow
        // would answer at once, inside the plug-in's own disconnect.
        shadowOf(gatt).setGattCallback(null);
        call("disconnect");
        call("getContState");
    }

    /** The page's bridge call: argument 0 is the callback id, the answer comes back through the IWebview. */
    private void call(String action, String... args) throws Exception {
        JSONArray array = new JSONArray().put("cb-" + action);
        for (String arg : args) {
            array.put(arg);
        }
        // Prints every answer the plug-in sends for this call, so a call that answers twice shows
        // two lines and one that never answers shows none.
        IWebview page = (callbackId, message, status, keepCallback) ->
                System.out.println(action + " " + array + " -> " + message);
        // Each action is a public method taking the page and the argument array; an exception
        // thrown inside it surfaces wrapped in InvocationTargetException.
        feature.getClass().getMethod(action, IWebview.class, JSONArray.class).invoke(feature, page, array);
    }

    private static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Expands a four-digit id into a full UUID on the same base as the service, adds the
     * characteristic with no permissions, and returns it so the caller can add a descriptor or set
     * a value.
     */
    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, String shortUuid, int property) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(
                UUID.fromString("0000" + shortUuid + "-0000-1000-8000-00805f9b34fb"), property, 0);
        service.addCharacteristic(c);
        return c;
    }
}
