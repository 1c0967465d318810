/*
 * Entry point the web layer calls for Bluetooth. It checks the coarse-location permission, creates
 * a BluetoothSearch and a BlueConnect in init(), and forwards search, connect, send and read calls
 * to them. Startup progress lives in the static _blueState ("2", "3", "4" or "5"), and initFlag
 * limits init() to one run per instance. init() can be reached from start(), from a later
 * getBlueState() poll once permission is held, or from a permission result. Camera and
 * fine-location permissions are also requested and reported here.
 */
package io.example.H5PlusPlugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import io.dcloud.H59234505.SDK_WebApp;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class BlueControl extends Activity {
    private final static String TAG = BlueControl.class.getSimpleName();

    /**
     * Static, so shared across instances, while initFlag and the two helper objects belong to each
     * instance.
     */
    private static String _blueState;
    private BluetoothSearch bluetoothSearch;
    private BlueConnect blueConnect;
    private Context mApplicationContext;
    private Activity activity;
    private String[] permissions = { Manifest.permission.ACCESS_COARSE_LOCATION };
    private String[] cameraPermissions = { Manifest.permission.CAMERA };
    private String[] accessWifiStatePermissions = { Manifest.permission.ACCESS_FINE_LOCATION };
    Map<String, String> permissionsRs = new HashMap<String, String>();
    private boolean initFlag = false;

    //启动方法
    public boolean start(Context context){
        /**
         * 蓝牙启动的状态
         * 2：初始化出问题了
         * 3：系统版本23及以上，权限未获取且没有可用的activity
         * 4：系统版本23及以上，权限未获取，已请求权限
         * 5：初始化成功
         * */
        mApplicationContext = context;
        // The activity is needed to show the permission dialog; a null result leads to state "3".
        activity = SDK_WebApp.getActivity();
        try {
            Log.w(TAG, "Build.VERSION.SDK_INT:"+ Build.VERSION.SDK_INT+";Build.VERSION_CODES.M:"+ Build.VERSION_CODES.M
            );
            // Runtime permissions only exist from API 23; on older systems init() runs at once.
            if(Build.VERSION.SDK_INT >= 23){
                Log.w(TAG, "手机系统大于 23，需要判断权限是否获取");
                if(mApplicationContext.checkSelfPermission(permissions[0]) != PackageManager.PERMISSION_GRANTED ){
                    if(activity == null) {
                        _blueState = "3";
                    }
                    else{
                        _blueState = "4";
                        // 123 is the request code onRequestPermissionsResult checks before calling
                        // init().
                        ActivityCompat.requestPermissions(activity,permissions,123);//需要应用(此插件项目所在app主页)持有当前页面的实例(activity)
                    }
                } else
                {
                    init();
                }
            }
            else
            {
                init();
            }
        }
        catch (Exception e) {
            System.out.println(e);
            // Any exception in the checks or in init() sets "2"; start() returns true in every
            // case, so callers must poll getBlueState().
            _blueState = "2";
        }
        return true;
    }

    private void init() {
        if (!initFlag) {
            // Set before the work, so a later call is ignored even when this one ended with state
            // "2".
            initFlag = true;
            bluetoothSearch = new BluetoothSearch();
            blueConnect = new BlueConnect();
            // The adapter reaches blueConnect only when the search object started, and only then
            // is the state "5".
            if (bluetoothSearch.start(mApplicationContext)) {
                blueConnect.start(bluetoothSearch.getBluetoothAdapter(), mApplicationContext);
                _blueState = "5";
            } else {
                _blueState = "2";
            }
        }
    }

    //查询蓝牙初始化状态(3，4时若权限已获取则初始化)
    public String getBlueState(){
        // Needs start() to have run first, since a null _blueState would throw here.
        if((_blueState.equals("3") || _blueState.equals("4")) &&
                Build.VERSION.SDK_INT >= 23) {
            if(mApplicationContext.checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED){
                init();
            }
        }
        return _blueState;
    }

    //查询蓝牙列表
    public JSONArray getBlueList() {
        // While initialization waits for permission there is no search object and no device yet.
        return bluetoothSearch == null ? new JSONArray() : bluetoothSearch.getBlueList();
    }

    //开始搜索蓝牙
    public void startSearch(String type) {
        // Any state other than "5" ignores the call silently.
        if ("5".equals(_blueState))
            bluetoothSearch.startSearch(type);
    }

    //停止查询蓝牙列表
    public void stopSearch() {
        if (bluetoothSearch != null)
            bluetoothSearch.stopSearch();
    }

    //根据地址连接蓝牙
    public boolean connect(int index, int connectType) {
        // blueConnect and bluetoothSearch stay null until init() has run, so this and the
        // forwarding methods below need state "5" first.
        return blueConnect.connect(bluetoothSearch.getAddress(index), connectType);
    }


    //断开蓝牙
    public void disconnect(){
        blueConnect.disconnect();
    }

    //发送内容
    public String sendInfo(String txt, int flag) {
        return blueConnect.sendInfo(txt, flag);
    }

    //返回蓝牙连接状态
    public String getContState(){
        return blueConnect.getContState();
    }

    public String getBlueInfo(int regFlag) {
        return blueConnect.getBlueInfo(regFlag);
    }

    /**
     * @return 空字符串
     */
    public String getWriteState(){
               return "";
    }

    /**
     * @return 空字符串
     */
    public String getReadState(){
                return "";
    }

    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        return intentFilter;
    }

    //有无权限可以搜索,防止扫不到
    public String getAccessCoarseLocation() {
        return bluetoothSearch.getAccessCoarseLocation();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.w(TAG, "请求返回2："+grantResults);
        // Only the location request (123) leads to init(); results for code 122 are ignored here.
        if(requestCode == 123){

            // A denial, or a dialog closed with no answer, is not asked again: the state stays at
            // "4", and getBlueState() finishes the start once the permission is held.
            if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                init();
            }
        }
    }

    /**
     * Returns 1 when the camera permission is already held (or the API is below 23). Returns 0
     * after requesting it, or with no activity to ask with; the answer can be checked later with
     * getCameraPermissionRs().
     */
    public int getCameraPermission(Context context){
        if(Build.VERSION.SDK_INT >= 23) {
            // The stored context is also what getCameraPermissionRs() checks with.
            mApplicationContext = context;
            activity = SDK_WebApp.getActivity();
            if (mApplicationContext.checkSelfPermission(cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED)
            {
                if (activity != null)
                    ActivityCompat.requestPermissions(activity, cameraPermissions, 122);
                return 0;
            } else
            {
                return 1;
            }
        }
        else return 1;
    }

    //查询相机权限是否已获取
    public int getCameraPermissionRs() {
        // Only checks and never asks; on API 23 and up it needs a context already stored by
        // start() or a permission method.
        if(Build.VERSION.SDK_INT >= 23) {
            if (mApplicationContext.checkSelfPermission(cameraPermissions[0]) != PackageManager.PERMISSION_GRANTED)
            {return 0;}
            else {return 1;}
        }
        else return 1;
    }

    /**
     * Asks for fine location and returns "1" if it is held or the API is below 23. It returns "0"
     * after the request is shown, or with no activity to show it. It uses request code 122, the
     * same as the camera request, not 123.
     */
    public String getWifiPermission(Context context) {
        if (Build.VERSION.SDK_INT >= 23) {
            mApplicationContext = context;
            activity = SDK_WebApp.getActivity();
            if (mApplicationContext.checkSelfPermission(accessWifiStatePermissions[0]) != PackageManager.PERMISSION_GRANTED)
            {
                if (activity != null)
                    ActivityCompat.requestPermissions(activity, accessWifiStatePermissions, 122);
            } else {
                return "1";
            }
        } else {
            return "1";
        }
        return "0";
    }

    private ActivityCompat.OnRequestPermissionsResultCallback mOnRequestPermissionsResultCallback = new ActivityCompat.OnRequestPermissionsResultCallback() {

        @Override
        public void onRequestPermissionsResult(int requestCode,String[] permissions,int[] grantResults){
            Log.w(TAG, "请求返回1："+grantResults);
            // Unlike the Activity callback above, this one calls init() for any request code whose
            // first result is granted.
            if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                init();
            }

        }
    };
}
