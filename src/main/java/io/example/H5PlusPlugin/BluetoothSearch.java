/*
 * Wraps the device's Bluetooth adapter to find nearby devices and hand them to a caller as JSON.
 * start must run first, because it sets the adapter and the context that later receiver
 * registration and permission checks use. startSearch then runs either a BLE scan or a classic
 * discovery. Both routes feed putDevice, which appends to two parallel lists, so entry i of
 * getBlueList matches getAddress(i). The search_ing flag blocks a new search until stopSearch or a
 * finished discovery clears it.
 */
package io.example.H5PlusPlugin;

import android.Manifest;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothSearch extends ListActivity {
    private static final String TAG = BluetoothSearch.class.getSimpleName();
    private Context mApplicationContext;
    private BluetoothAdapter mBluetoothAdapter;
    private boolean search_ing=false;  //true:搜索中 false搜索停止
    /**
     * Rebuilt empty by each startSearch. It grows together with _devices, one entry in each per
     * accepted device.
     */
    private JSONArray _dArr;
    /**
     * Kept so stopSearch stops the same kind of search that was started. "0" selects a BLE scan;
     * any other value, null included, selects classic discovery.
     */
    private String searchType;
    private ArrayList<BluetoothDevice> _devices;
    private BluetoothManager bluetoothManager;
    private String accessCoarseLocation="1";

    /**
     * Returns false only when neither the default adapter nor the BluetoothManager yields one. It
     * returns true even when the radio is still off.
     */
    public boolean start(Context context){
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.w(TAG,"=4====");
        if(mBluetoothAdapter==null)
        {
            Log.w(TAG,"mBluetoothAdapter是空的");
            // Falls back to this activity's own system service when the static default adapter is
            // null.
            bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            if(mBluetoothAdapter==null)
            {
                Log.w(TAG,"mBluetoothAdapter 2是空的");
                return false;
            }
        }

        mApplicationContext=context;
        // enable() only requests the switch. isEnabled may still read false right after it, so the
        // message can print while the radio is turning on.
        if(mBluetoothAdapter.isEnabled()==false){
            mBluetoothAdapter.enable();
            if(!mBluetoothAdapter.isEnabled()){
                System.out.println("蓝牙未打开");
            }
        }
        Log.w(TAG,"=5====");
        return true;
    }

    public BluetoothAdapter getBluetoothAdapter(){
       return mBluetoothAdapter ;
    }

    private  void putDevice(BluetoothDevice scanDevice){
        // Devices with a null or empty name are dropped, and so is any address already listed.
        String name=scanDevice.getName();
        if(name!=null && !"".equals(name)){
            String address=scanDevice.getAddress();
            if(isNeed(address)){
                String have="1";
                System.out.println("扫描到设备");
                System.out.println("=name===="+name+";=address===="+address);
                JSONObject td=new JSONObject();
                try {
                    td.putOpt("name", name);
                    td.putOpt("address", address);
                    td.putOpt("have", have);
                    // Both lists are appended in the same step, so their indexes stay aligned;
                    // "have" is always "1".
                    _dArr.put(td);
                    _devices.add(scanDevice);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
    /**
     * 开始搜索蓝牙
     */
    public void startSearch(String type){
        // A call made while a search runs is ignored, including one with a different type.
        if(search_ing==false){
            searchType=type;
            Log.w(TAG,"----> startSearch "+"=type===="+type);
            if(!mBluetoothAdapter.isEnabled()){
                mBluetoothAdapter.enable();
            }
            search_ing=true;
            // Fresh lists mean each search reports only what it finds itself.
            _devices=new ArrayList<BluetoothDevice>();
            _dArr = new JSONArray() ;
            if("0".equals(searchType)){
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }else{
                // The first classic search builds the filter and receiver and registers them.
                // Later searches re-register the saved receiver with the saved filter, since
                // stopSearch unregisters it.
                if(!mBroadcastReceiverFlag){
                    initBroadcastReceiver();
                }else{
                    mApplicationContext.registerReceiver(mBroadcastReceiver, inter);
                }
                mBluetoothAdapter.startDiscovery();
            }
        }
    }
    public void stopSearch(){
        search_ing=false;
        if("0".equals(searchType)){
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }else{
            mBluetoothAdapter.cancelDiscovery();
        }
        // Unregisters after either type, since a classic search that finished by itself leaves
        // the receiver registered. Before any classic search, or on a second stop, it is not
        // registered, and Android's refusal is ignored.
        try{
            mApplicationContext.unregisterReceiver(mBroadcastReceiver);
        }catch(IllegalArgumentException e){
        }
    }
    public JSONArray getBlueList(){
        return _dArr==null ? new JSONArray() : _dArr;
    }
    /**
     * Returns "" for a negative index or one at or past the list size. startSearch must have run
     * first, because _devices is created there.
     */
    public String getAddress(int index){
        String address="";
        for(int i=0;i<_devices.size();i++){
            if(i==index){
                BluetoothDevice bd=_devices.get(index);
                address=bd.getAddress();
                break;
            }
        }
        return address;
    }

    private boolean mBroadcastReceiverFlag=false;  //注册广播标识
    private BroadcastReceiver mBroadcastReceiver=null;
    private IntentFilter inter;
    /**
     * 初始化广播接收器
     */
    private void initBroadcastReceiver(){
        // Set before the receiver is built, so any later classic search takes the re-register
        // branch instead.
        mBroadcastReceiverFlag=true;
        System.out.println("---------------------------->进入 initBroadcastReceiver");
        inter=new IntentFilter();
        inter.addAction(BluetoothDevice.ACTION_FOUND);
        inter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        inter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        inter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        // Runs on the main thread. Only ACTION_FOUND and ACTION_DISCOVERY_FINISHED act; the other
        // two filtered actions are only printed.
        mBroadcastReceiver=new BroadcastReceiver(){
            public void onReceive(Context context, Intent intent) {
                String action=intent.getAction();
                System.out.println("=action===="+action);
                if(BluetoothDevice.ACTION_FOUND.equals(action)){
                    BluetoothDevice scanDevice=intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if(scanDevice!=null){
                        putDevice(scanDevice);
                    }
                }else if(BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)){
                    // Lets startSearch run again without a stopSearch call. The receiver itself
                    // stays registered.
                    search_ing=false;
                }
            }
        };
        mApplicationContext.registerReceiver(mBroadcastReceiver, inter);
    }
    /**
     * 添加之前判断address是否唯一
     * @param address
     * @return
     */
    private boolean isNeed(String address){
        // Linear scan by address, so the cost grows with the number of devices found. For example,
        // three listed devices with one matching address give false after at most three
        // comparisons.
        boolean result=true;
        for(int i=0;i<_devices.size();i++){
            BluetoothDevice bd=_devices.get(i);
            if(address.equals(bd.getAddress())){
                result=false;
                break;
            }
        }
    return result;
    }
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
    new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.w(TAG,"onLeSacn 已进入");
            // BLE callbacks may arrive off the main thread. Moving putDevice onto it keeps every
            // change to the shared lists on one thread, the same thread the classic receiver uses.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                putDevice(device);
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        putDevice(device);
                    }
                });
            }
        }
    };

    public String getAccessCoarseLocation(){
        // Yields "1" only when the coarse-location permission is granted and a location provider
        // is on. For example, permission granted but both providers off gives "0".
        accessCoarseLocation = mApplicationContext.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED && isLocationEnable(mApplicationContext) ? "1" : "0";
        return accessCoarseLocation;
    }


    public static final boolean isLocationEnable(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean networkProvider = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean gpsProvider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // Either the network or the GPS provider being enabled is enough.
        return networkProvider || gpsProvider;
    }

    //进入定位页面
    private void setLocationService() {
        // Opens the system location settings screen, tagged with request code 2 for the result.
        Intent locationIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        this.startActivityForResult(locationIntent, REQUEST_CODE_LOCATION_SETTINGS);
    }

    private static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    private static final int REQUEST_CODE_LOCATION_SETTINGS = 2;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }



}
