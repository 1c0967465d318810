/*
 * Bound Android service that keeps one GATT connection to a device picked by MAC address and
 * exchanges strings with it. start() stores the adapter and context. connect() then opens the
 * link, and mGattCallback finds the services and uses getServices() to pick the read and write
 * characteristics, plus three REG ones for connect type 1. It also enables notifications on the
 * read characteristic and sets connectState to "8". sendInfo() writes text or hex to a chosen
 * characteristic, while incoming notifications land in the shared static blueInfo, which
 * getBlueInfo() hands out and clears. Both send and receive close the link and return "-99" while
 * connectState is negative.
 */
package io.example.H5PlusPlugin;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;
import java.util.UUID;

public class BlueConnect extends Service {

    private final static String TAG = BlueConnect.class.getSimpleName();
    public final static UUID UUID_HEART_RATE_MEASUREMENT = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb");

    /**
     * Characteristic set used for any connect type other than 1.
     */
    private static final UUID UUID_SERVICES = UUID.fromString("0003cdd0-0000-1000-8000-00805f9b0131");
    private static final UUID UUID_READ = UUID.fromString("0003cdd1-0000-1000-8000-00805f9b0131");
    private static final UUID UUID_WRITE = UUID.fromString("0003cdd2-0000-1000-8000-00805f9b0131");
    /**
     * Set chosen when connectType is 1; only this set comes with the three REG characteristics
     * below.
     */
    private static final UUID UUID1_SERVICES = UUID.fromString("00001000-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID1_WRITE = UUID.fromString("00001001-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID1_READ = UUID.fromString("00001002-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID1_REG_WRITE5 = UUID.fromString("00001005-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID1_REG_READ = UUID.fromString("00001004-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID1_REG_WRITE3 = UUID.fromString("00001003-0000-1000-8000-00805f9b34fb");

    /**
     * Latest notification payload, replaced (not appended) by each notification; it is static and
     * guarded by the BlueConnect.class lock because the GATT callback thread writes it while
     * getBlueInfo() reads and clears it.
     */
    private static String blueInfo = "";
    /**
     * Set by each connect() call and read later, on the callback thread, when getServices() and
     * onServicesDiscovered() run.
     */
    private int connectType = 1;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private Context mApplicationContext;

    /**
     * Filled by getServices() after discovery and nulled by disconnect(); sendInfo() and
     * getBlueInfo() treat a null handle as nothing to write or read.
     */
    private BluetoothGattCharacteristic mRead;
    private BluetoothGattCharacteristic mWrite;
    private BluetoothGattCharacteristic mRegWrite;
    private BluetoothGattCharacteristic mRegRead;
    private BluetoothGattCharacteristic mRegWrite3;

    private BluetoothDevice device;


    /**
     * 连接状态
     * -99  未连接
     * 0 正在连接mBluetoothGatt
     * 2 已连接，正在扫描服务
     * 8  蓝牙准备就绪，可以收发信息
     */
    private String connectState = "-99";

    /*
    * 蓝牙连接后的状态：-9x
    -98 蓝牙连接 service异常，service获取失败
    -97 找到service,但没有读写特征值列表
    -96 蓝牙连接 读写异常，读写特征值获取失败
    -94 蓝牙连接 reg异常，reg获取失败
    */

    public class LocalBinder extends Binder {
        BlueConnect getService() {
            return BlueConnect.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closing here releases the GATT client; because mBluetoothGatt becomes null, the next
        // connect() opens a new link even for the same connectAddress.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        return super.onUnbind(intent);
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Only the first non-null adapter and context are kept; later calls change nothing, and the
     * result is always true.
     */
    public boolean start(BluetoothAdapter ba, Context context) {
        if (mBluetoothAdapter == null) {
            mBluetoothAdapter = ba;
            mApplicationContext = context;
        }
        return true;
    }

    /**
     * address 蓝牙地址
     *
     * @return 返回连接操作结果，真、假
     */
    public boolean connect(String address, int ct) {
        boolean rs = true;
        connectType = ct;
        connectState = "0";

        //发起连接
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "mBluetoothAdapter未初始化或address为空.");
            rs = false;
        } else {
            // A live link to the same address is reused and reported as "8" with no new discovery;
            // a different address closes the old link and waits 100 ms before opening the new one.
            if (mBluetoothGatt != null) {
                if (address.equals(connectAddress)) {
                    connectState = "8";
                    return rs;
                } else {
                    disconnect();
                    delay(100);
                }
            }

            //根据蓝牙mac地址，直接连接设备
            try {
                Log.w(TAG, "=address====" + address);
                // getRemoteDevice throws on a malformed MAC string, which ends the call with false
                // here.
                device = mBluetoothAdapter.getRemoteDevice(address);
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "getRemoteDevice获取失败.");
                return false;
            }

            if (device == null) {
                Log.w(TAG, "device是null，不能连接");
                rs = false;
            } else {
                try {
                    //使用BluetoothGattCallback获取连接结果回调及数据Sent和数据Received回调，并实现该回调接口函数
                    mBluetoothGatt = device.connectGatt(mApplicationContext, false, mGattCallback);
                    // Recorded only once connectGatt returned; the outcome arrives later in
                    // mGattCallback, so true means the attempt started, not that the link is up.
                    connectAddress = address;
                } catch (Exception e) {
                    rs = false;
                }
            }
        }
        return rs;
    }

    /**
     * 获取读写特征值
     *
     * @param gatt bluethgatt
     */
    private void getServices(BluetoothGatt gatt) {
        // Example: connectType 1 looks for service 00001000 with write 00001001 and read 00001002,
        // while connectType 2 looks for service 0003cdd0 with read 0003cdd1 and write 0003cdd2.
        UUID uServices = UUID_SERVICES;
        UUID uRead = UUID_READ;
        UUID uWrite = UUID_WRITE;
        // Connect type 1 uses the UUID1 set; any other type uses the first set.
        if (connectType == 1) {
            uServices = UUID1_SERVICES;
            uRead = UUID1_READ;
            uWrite = UUID1_WRITE;
        }

        List<BluetoothGattService> services = gatt.getServices();
        if (services != null) {
            // Only the first service with a matching UUID is scanned, then the method returns; if
            // no service matches, the characteristic fields and connectState are left untouched.
            for (int i = 0; i < services.size(); ++i) {
                BluetoothGattService tmp = services.get(i);
                UUID uuid = tmp.getUuid();
                System.out.println("=service uuid====" + uuid.toString());
                if (uuid.equals(uServices)) {
                    System.out.println("已找到service");
                    List<BluetoothGattCharacteristic> listBgc = tmp.getCharacteristics();
                    if (listBgc == null) {
                        connectState = "-97";
                        Log.w(TAG, "listBgc是null");
                        return;
                    } else {
                        // Each characteristic is tested against read, then write, then, for type 1
                        // only, the three REG UUIDs; any other characteristic is ignored.
                        for (int j = 0; j < listBgc.size(); ++j) {
                            BluetoothGattCharacteristic tmpBgc = listBgc.get(j);
                            UUID bgcUuid = tmpBgc.getUuid();
                            if (uRead.equals(bgcUuid)) {
                                mRead = tmpBgc;
                            } else if (uWrite.equals(bgcUuid)) {
                                mWrite = tmpBgc;
                            } else if (connectType == 1) {
                                if (UUID1_REG_READ.equals(bgcUuid)) {
                                    mRegRead = tmpBgc;
                                } else if (UUID1_REG_WRITE5.equals(bgcUuid)) {
                                    mRegWrite = tmpBgc;
                                } else if (UUID1_REG_WRITE3.equals(bgcUuid)) {
                                    mRegWrite3 = tmpBgc;
                                }
                            }
                        }
                        return;
                    }
                }
            }
        } else {
            // "-98" is set only when the list itself is null; an empty list sets no error state.
            connectState = "-98";
            Log.w(TAG, "services是null");
        }
    }

    // 连接状态回调函数
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The state moves to "2" and discovery starts; its result comes back in
            // onServicesDiscovered.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectState = "2";
                Log.w(TAG, "蓝牙已连接成功，正在扫描服务.");
                // 发现服务
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.w(TAG, "蓝牙连接已断开.");
                // Closes the GATT client and clears the characteristics, so the next connect()
                // builds a fresh link.
                disconnect();
                // Set again here because disconnect() leaves the state alone when mBluetoothGatt
                // is already null.
                connectState = "-99";
            }
        }

        // 发现服务函数
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                getServices(gatt);
                // Ready needs both read and write, and for connectType 1 all three REG
                // characteristics as well, or the state becomes "-94"; a failed discovery status
                // only logs and leaves the state at "2".
                if (mRead != null && mWrite != null) {
                    // 启用Characteristic通知
                    BluetoothGattDescriptor bTmp = mRead.getDescriptor(
                            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    // Writing ENABLE_NOTIFICATION_VALUE to this descriptor asks the device to send
                    // notifications, and setCharacteristicNotification below makes the local stack
                    // pass them to onCharacteristicChanged.
                    if (bTmp != null) {
                        bTmp.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(bTmp);
                    }
                    gatt.setCharacteristicNotification(mRead, true);
                    if (connectType == 1) {
                        if (mRegRead != null && mRegWrite != null && mRegWrite3 != null) {
                            connectState = "8";
                        } else {
                            connectState = "-94";
                            Log.w(TAG, "获取REG读写服务失败");
                        }
                    } else {
                        connectState = "8";
                    }
                } else {
                    connectState = "-96";
                    Log.w(TAG, "获取读写服务失败");
                }
            } else {
                Log.w(TAG, "onServicesDiscovered 返回状态status====" + status);
            }
        }

        // 接受Characteristic被写的通知,收到蓝牙模块的数据后会触发onCharteristicChanged
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            synchronized (BlueConnect.class) {
                // Bytes are decoded with the platform default charset and every CR LF pair is
                // removed, e.g. "OK\r\n" becomes "OK".
                blueInfo = new String(characteristic.getValue()).replace("\r\n", "");
            }

            Log.i(TAG, "数据改变 onCharacteristicChanged() - uuid="
                    + characteristic.getUuid().toString() + "\n"
                    + " len=" + characteristic.getValue().length
                    + " [" + blueInfo + "]");
        }
    };

    /**
     * 清空读写特征值并断开、关闭当前的GATT连接
     */
    public void disconnect() {
        // Handles are cleared even when there is no GATT object, so afterwards sendInfo() returns
        // "0" and getBlueInfo(1) returns "" instead of using old handles.
        mRead = null;
        mWrite = null;
        mRegRead = null;
        mRegWrite = null;
        mRegWrite3 = null;

        if (mBluetoothGatt == null) {
            Log.w(TAG, "mBluetoothGatt 是空的");
            return;
        } else {
            try {
                // close() after disconnect() frees the client; the state becomes "-99" only when
                // both calls succeed.
                mBluetoothGatt.disconnect();
                mBluetoothGatt.close();
                mBluetoothGatt = null;
                device = null;
                connectState = "-99";
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "断开连接失败");
            }
        }
    }

    /**
     * Address of the last link started by connect(), compared there to decide whether to reuse
     * mBluetoothGatt.
     */
    private String connectAddress = "";

    /**
     * regFlag 1 writes hex to the 00001005 REG characteristic and regFlag 2 writes to 00001003,
     * while any other value writes txt plus CR LF to mWrite; e.g. sendInfo("AT", 0) sends the
     * bytes of "AT\r\n". Returns "-99" when not connected, "1" when the write was queued and "0"
     * otherwise.
     */
    public String sendInfo(String txt, int regFlag) {
        String rs = "";
        // connectState is parsed as an integer; before any connect() it is "-99".
        if (Integer.parseInt(connectState) < 0) {
            // A negative state also closes any half-open link, so the caller must call connect()
            // again.
            Log.w(TAG, "蓝牙未连接，不能进行sendInfo");
            try {
                disconnect();
            } catch (Exception e) {
            }
            rs = "-99";
        } else {
            BluetoothGattCharacteristic writeGatt = mWrite;
            byte[] v ;
            System.out.println("=sendInfo====" + txt);
            System.out.println("=regFlag====" + regFlag);
            if (regFlag == 1) {
                writeGatt = mRegWrite;
                v = hexStringToByteArray(txt);
            } else if (regFlag == 2) {
                writeGatt = mRegWrite3;
                v = hexStringToByteArray(txt);
            } else {
                txt = txt + "\r\n";
                v = txt.getBytes();
            }

            // While connecting ("0") or discovering ("2"), or for a REG flag on a connect type
            // without REG, the characteristic is null, and nothing is queued.
            if (writeGatt == null) {
                return "0";
            }
            writeGatt.setValue(v);
            try {
                // true only means the write was queued with the stack; no write-completion
                // callback is handled here.
                boolean r = mBluetoothGatt.writeCharacteristic(writeGatt);
                if (r) {
                    rs = "1";
                    Log.w(TAG, "发送成功");
                } else {
                    rs = "0";
                    Log.w(TAG, "发送失败");
                }
            } catch (Exception e) {
                e.printStackTrace();
                rs = "0";
            }
        }
        return rs;
    }

    /**
     * Returns the raw state string: "-99", "0", "2", "8", or one of the "-9x" error codes.
     */
    public String getContState() {
        System.out.println("=connectState====" + connectState);
        return connectState;
    }

    /**
     * regFlag 1 reads the REG characteristic and returns its current bytes as lowercase hex; any
     * other value returns the last notification text and clears it, so a second call gives ""
     * until a new notification arrives.
     */
    public String getBlueInfo(int regFlag) {
        String t;
        if (Integer.parseInt(connectState) < 0) {
            Log.w(TAG, "蓝牙未连接，不能进行sendInfo");
            try {
                disconnect();
            } catch (Exception e) {
            }

            t = "-99";
        } else {
            System.out.println("=regFlag====" + regFlag);
            if (regFlag == 1) {
                BluetoothGattCharacteristic charReadReg = mRegRead;
                // No REG characteristic (connect type other than 1, or discovery not finished):
                // nothing to read.
                if (charReadReg == null) {
                    return "";
                }
                mBluetoothGatt.readCharacteristic(charReadReg);
                byte[] value = charReadReg.getValue();
                try {
                    if (value != null) {
                        System.out.println("=value====" + toHexString(value));
                        t = toHexString(value);
                    } else {
                        System.out.println("=value====");
                        t = "";
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    t = "";
                }
            } else {
                // Taken and cleared under the same lock as the write, so no notification is lost.
                synchronized (BlueConnect.class) {
                    t = blueInfo;
                    blueInfo = "";
                }
                System.out.println("=getBlueInfo=blueInfo====" + blueInfo + ";=t====" + t);
            }
        }
        return t;
    }

    /**
     * Two hex characters make one byte. Example: "0a1F" gives {0x0A, 0x1F}. For an odd length, the
     * last lone character is dropped. Example: "0a1" gives {0x0A}.
     */
    public static byte[] hexStringToByteArray(String s) {
        // An empty string gives an empty array; a null one throws at length(), before the try.
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            try {
                data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                        + Character.digit(s.charAt(i + 1), 16));
            } catch (Exception e) {
                break;
            }
        }
        return data;
    }

    public static String toHexString(byte[] byteArray) {
        if (byteArray == null || byteArray.length < 1)
            return "";
        final StringBuilder hexString = new StringBuilder();
        for (int i = 0; i < byteArray.length; i++) {
            // Each byte becomes exactly two characters, with a leading zero below 0x10, e.g.
            // {0x0A, 0xFF} gives "0aff"; null or empty input gives "".
            if ((byteArray[i] & 0xff) < 0x10)
                hexString.append("0");
            hexString.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return hexString.toString().toLowerCase();
    }

    /**
     * Blocks the calling thread; connect() uses it between closing one link and opening the next.
     */
    private void delay(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
