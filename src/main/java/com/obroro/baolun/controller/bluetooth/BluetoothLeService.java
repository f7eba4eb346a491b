/*
 * Android bound service that finds one BLE peripheral by MAC address, opens a GATT connection to
 * it, turns on notifications for a read characteristic and writes commands, either raw or
 * AES-encrypted, to a write characteristic. Callers bind through LocalBinder and must call
 * initBluetooth first, because scanning and connecting both stop when mBluetoothAdapter is null.
 * They then set the target address, call startScan and then connect. A scan match stores the
 * device that connect reuses. GATT events go out as broadcast Intents, and failures go to the
 * IUnlockFailed listener. mBluetoothGatt and gattStack hold the open connection: closeTempt
 * releases it, and close also unpairs devices and drops the adapter.
 */
package com.obroro.baolun.controller.bluetooth;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.obroro.baolun.App;
import com.obroro.baolun.Config;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.HexUtils;
import com.obroro.baolun.util.StringUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class BluetoothLeService extends Service {
    private static final String TAG = BluetoothLeService.class.getSimpleName();
    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothGattCharacteristic write_characteristic;
    private String logPath = "    " + TAG + "  ";

    /**
     * Each BluetoothGatt created by connect is pushed here. connect refuses while the stack is
     * non-empty, so it holds at most one handle, and closeTempt pops and closes every entry. After
     * close() this is null.
     */
    private Stack<BluetoothGatt> gattStack = new Stack<>();
    /**
     * Set only by connect and cleared only by closeTempt. While it is non-null, connect returns
     * false, and the write methods need it to be non-null.
     */
    public BluetoothGatt mBluetoothGatt;
    /**
     * Target MAC address. Both scan callbacks compare against it with case-sensitive
     * String.equals, startScan refuses to run while it is null, and connect overwrites it on
     * success. broadcastUpdate(action) attaches it as the "address" extra.
     */
    private String mBluetoothDeviceAddress;

    private BluetoothManager manager;

    /**
     * token and key are only stored and returned through their accessors. Nothing in this class
     * reads them.
     */
    private byte[] token;
    private byte[] key;

    public String getmBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    public void setmBluetoothDeviceAddress(String mBluetoothDeviceAddress) {
        this.mBluetoothDeviceAddress = mBluetoothDeviceAddress;
    }

    public byte[] getToken() {
        return token;
    }

    public void setToken(byte[] token) {
        this.token = token;
    }

    public byte[] getKey() {
        return key;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public interface IUnlockFailed {
        //开锁失败
        void unlockFailed(int status, int newState);

        //未找到设备，可能是手机蓝牙没打开，或未扫描到设备
        void scannerNull();

        //扫描超时
        void outOfTime();

        //扫描到目标设备
        void findDevice();

        //不可见,无法连接
        void notDiscoverable();
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        // Handler() binds to the Looper of the thread that builds the service, so the listener is
        // called on that thread and not on the Bluetooth callback thread. Message what 0 carries
        // status in arg1 and newState in arg2.
        private Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == 0) {
                    if (unlockFailed != null) {
                        unlockFailed.unlockFailed(msg.arg1, msg.arg2);
                    }
                }
            }
        };

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {

            // Discovery is started on mBluetoothGatt, not on the gatt argument. If closeTempt has
            // already nulled the field, no discovery runs and only the broadcast goes out.
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                if (mBluetoothGatt != null) {
                    mBluetoothGatt.discoverServices();
                }
                broadcastUpdate(SampleGattAttributes.ACTION_GATT_CONNECTED);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Handles are released before the broadcast. A receiver that reacts by calling
                // connect would otherwise be refused, because gattStack or mBluetoothGatt would
                // still be set.
                closeTempt();
                broadcastUpdate(SampleGattAttributes.ACTION_GATT_DISCONNECTED);
            }


            // Any non-success status is reported with its newState, whatever state was reached.
            // This happens after the broadcasts above.
            if (status != BluetoothGatt.GATT_SUCCESS) {

                if (status == 19) {
                    handler.obtainMessage(0, status, newState).sendToTarget();
                } else {
                    handler.obtainMessage(0, status, newState).sendToTarget();
                }
            }

        }


        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // write_characteristic is set only here, so both write methods return false until
                // discovery has succeeded on a device that exposes this service.
                BluetoothGattService service = gatt.getService(SampleGattAttributes.bltServerUUID);
                if (service != null) {
                    BluetoothGattCharacteristic read_characteristic = service.getCharacteristic(SampleGattAttributes.readDataUUID);
                    write_characteristic = service.getCharacteristic(SampleGattAttributes.writeDataUUID);
                    // If either characteristic is missing, SERVICES_DISCOVERED is not broadcast.
                    // write_characteristic can still be left non-null when only the read
                    // characteristic is absent.
                    if (read_characteristic == null || write_characteristic == null) {
                        return;
                    }
                    int charaProp = read_characteristic.getProperties();
                    // Notifications need both the local setCharacteristicNotification call and a
                    // write of ENABLE_NOTIFICATION_VALUE to the remote client configuration
                    // descriptor. Without the descriptor write, onCharacteristicChanged is not
                    // called.
                    if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
                        gatt.setCharacteristicNotification(read_characteristic, true);
                        BluetoothGattDescriptor descriptor = read_characteristic.getDescriptor(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                    // Sent even when the read characteristic lacks PROPERTY_NOTIFY, in which case
                    // no real data will arrive.
                    broadcastUpdate(SampleGattAttributes.ACTION_GATT_SERVICES_DISCOVERED);
                }
            }
        }


        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Each notification is sent as a hex string in the "data" extra. These broadcasts
            // carry no address.
            broadcastUpdate(SampleGattAttributes.ACTION_BLE_REAL_DATA, HexUtils.bytesToHexString(characteristic.getValue()));
        }
    };

    /**
     * connect looks addresses up here before falling back to getRemoteDevice. close() unpairs each
     * entry and then sets the map to null.
     */
    private HashMap<String, BluetoothDevice> devices = new HashMap<>();

    /**
     * Used on API 20 and below, or when the Lollipop scanner classes are missing. The first
     * advertisement whose address equals mBluetoothDeviceAddress is stored, and the scan is
     * stopped.
     */
    private BluetoothAdapter.LeScanCallback scanCallBack = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device.getAddress().equals(mBluetoothDeviceAddress)) {
                setDevice(device);
                stopScan();
            }
        }
    };
    private ScanCallback scannerCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            // ScanResult only exists from API 21, so the device is read only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (result.getDevice() != null && result.getDevice().getAddress().equals(mBluetoothDeviceAddress)) {
                    setDevice(result.getDevice());
                    stopScan();
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            printTrace();
        }
    };


    /**
     * Runs the scan timeout on the Looper of the thread that builds the service.
     */
    Handler handler = new Handler();


    /**
     * startScan sets this and stopScan clears it. The timeout runnable checks it, so a scan
     * already ended by a match does not also report outOfTime.
     */
    private boolean isScanning = false;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public boolean startScan() {

        if (this.mBluetoothDeviceAddress == null) {
            return false;
        }

        if (mBluetoothAdapter != null) {
            // KITKAT_WATCH is API 20. The legacy scan filters on the service UUID, while the newer
            // scanner below is started without a filter, so matching rests only on the address.
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH) {
                this.mBluetoothAdapter.startLeScan(new UUID[]{SampleGattAttributes.bltServerUUID}, this.scanCallBack);
            } else {
                try {
                    BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                    if (scanner != null) {
                        scanner.startScan(scannerCallback);
                    } else {
                        // getBluetoothLeScanner returns null when Bluetooth is off. Only when a
                        // listener is registered does the method return false here; with no
                        // listener it falls through, marks scanning and posts the timeout.
                        if (unlockFailed != null) {
                            unlockFailed.scannerNull();
                            return false;
                        }
                    }
                } catch (NoClassDefFoundError error) {
                    Log.i(TAG, "startScan:  start scan failed" + error.getMessage());
                    mBluetoothAdapter.startLeScan(new UUID[]{SampleGattAttributes.bltServerUUID}, this.scanCallBack);
                }
            }
        }

        setScanning(true);

        // Stops the scan after 10 000 ms if nothing matched. Posted runnables are never removed,
        // so one posted by an earlier call fires 10 s after that call and stops whatever scan is
        // running then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isScanning()) {
                    Log.i(TAG, "run:扫描超时,停止扫描");
                    stopScan();
                    if (unlockFailed != null) {
                        unlockFailed.outOfTime();
                    }
                }
            }
        }, 10000);

        return true;
    }

    public boolean isScanning() {
        return isScanning;
    }

    private void setScanning(boolean scanning) {
        isScanning = scanning;
    }

    public boolean stopScan() {

        // Cleared before the null check, so a pending timeout stays silent even when there is no
        // adapter.
        setScanning(false);

        if (this.mBluetoothAdapter == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mBluetoothAdapter.getBluetoothLeScanner() != null) {
                // Stopping needs the same callback instance that startScan registered.
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(this.scannerCallback);
            }
        } else {
            this.mBluetoothAdapter.stopLeScan(this.scanCallBack);
        }

        return true;
    }

    private IUnlockFailed unlockFailed = null;

    /**
     * Used for connection-state broadcasts; receivers read the device from the "address" extra.
     */
    private void broadcastUpdate(final String action) {

        final Intent intent = new Intent(action);

        intent.putExtra("address", this.mBluetoothDeviceAddress);

        sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, final String data) {

        final Intent intent = new Intent(action);

        intent.putExtra("data", data);

        sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // The Bluetooth connection is kept open when an order id is cached, and closed otherwise.
        if (ACache.get(this).getAsString(Config.p2_LogId) == null) closeTempt();
        return super.onUnbind(intent);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    /**
     * API 17 and below take getDefaultAdapter because BluetoothManager only exists from API 18.
     * manager stays null on that path, and isConnected reads it. Calling this again after close()
     * restores the adapter, but devices and gattStack stay null.
     */
    public boolean initBluetooth(int sdk_int) {
        if (sdk_int <= 17) {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        } else {
            manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = manager.getAdapter();

        }

        if (mBluetoothAdapter != null) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Returns the system default adapter, not mBluetoothAdapter, so it works before initBluetooth
     * and after close().
     */
    public BluetoothAdapter getmBluetoothAdapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * The listener hears findDevice before the device is stored. connect reuses the stored device
     * only when its address equals the one passed in.
     */
    private void setDevice(BluetoothDevice device) {
        if (unlockFailed != null) {
            unlockFailed.findDevice();
        }
        this.device = device;
    }

    /**
     * Set once the checks pass and reset on every later return, so an overlapping call returns
     * false at once.
     */
    private boolean isConnecting = false;

    public boolean connect(String address) {
        // getRemoteDevice throws on a malformed address, so the address must pass
        // StringUtils.checkMac before reaching it.
        if (isConnecting || mBluetoothAdapter == null || address == null || !StringUtils.checkMac(address)) {
            return false;
        }

        if (mBluetoothAdapter.isDiscovering()) return false;

        // A phone that is not connectable and discoverable asks, through reflection, to become
        // discoverable, and then always returns false so the caller must retry. For example, in
        // SCAN_MODE_CONNECTABLE, discover() returns true, notDiscoverable is called, and the
        // method returns false.
        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
            if (discover()) {
                if (unlockFailed != null) {
                    unlockFailed.notDiscoverable();
                }
            }
            return false;
        }

        isConnecting = true;


        // Lookup order: the device stored by a scan match with the same address, then the devices
        // map, then a new handle from the adapter.
        if (device == null || !address.equals(device.getAddress())) {
            if (devices != null && devices.containsKey(address)) {
                device = this.devices.get(address);
            } else {
                device = mBluetoothAdapter.getRemoteDevice(address);
            }
        }

        if (device == null) {
            isConnecting = false;
            return false;
        }

        // Only one connection at a time: the caller must run closeTempt or disconnect first.
        if (this.gattStack != null && !this.gattStack.empty()) {
            isConnecting = false;
            return false;
        }

        if (mBluetoothGatt != null) {
            isConnecting = false;
            return false;
        }


        // Retries connectGatt until it returns a handle, and gives up only if Bluetooth is
        // switched off. autoConnect false asks for a direct connection.
        while (this.mBluetoothGatt == null) {
            if (!mBluetoothAdapter.isEnabled()) {
                this.isConnecting = false;
                return false;
            }
            this.mBluetoothGatt = this.device.connectGatt(this, false, this.mGattCallback);
        }

        if (gattStack == null) {
            isConnecting = false;
            return false;
        }

        // Pushed so closeTempt can close it later.
        this.gattStack.push(this.mBluetoothGatt);


        this.mBluetoothGatt.connect();

        // Later connection broadcasts carry this address.
        this.mBluetoothDeviceAddress = address;

        this.isConnecting = false;
        return true;
    }

    /**
     * Uses the timeout field, which is 3600 seconds unless setTimeout changed it.
     */
    protected boolean discover() {
        return setDiscoverableTimeout(getDiscoverableTimeout());
    }


    private int timeout = 3600;

    public int getDiscoverableTimeout() {
        return this.timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    //通过反射将本机蓝牙设为可被发现，持续 timeout 秒
    public boolean setDiscoverableTimeout(int timeout) {
        BluetoothAdapter adapter = this.mBluetoothAdapter;
        boolean value = true;
        try {
            Method setDiscoverableTimeout = BluetoothAdapter.class
                    .getMethod("setDiscoverableTimeout", int.class);
            setDiscoverableTimeout.setAccessible(true);
            Method setScanMode = BluetoothAdapter.class.getMethod(
                    "setScanMode", int.class, int.class);
            setScanMode.setAccessible(true);

            // The timeout is set before the scan mode, with the same duration for both. The result
            // is true only if both calls complete; any reflection or invocation exception gives
            // false.
            setDiscoverableTimeout.invoke(adapter, timeout);
            setScanMode.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE, timeout);
        } catch (Exception e) {
            value = false;
            e.printStackTrace();
        }
        return value;
    }

    //通过反射将本机蓝牙设为仅可连接、不可被发现
    public void closeDiscoverableTimeout() {
        BluetoothAdapter adapter = this.mBluetoothAdapter;
        try {
            Method setDiscoverableTimeout = BluetoothAdapter.class
                    .getMethod("setDiscoverableTimeout", int.class);
            setDiscoverableTimeout.setAccessible(true);
            Method setScanMode = BluetoothAdapter.class.getMethod(
                    "setScanMode", int.class, int.class);
            setScanMode.setAccessible(true);

            // A one-second timeout together with SCAN_MODE_CONNECTABLE leaves the phone
            // connectable but no longer discoverable.
            setDiscoverableTimeout.invoke(adapter, 1);
            setScanMode.invoke(adapter, BluetoothAdapter.SCAN_MODE_CONNECTABLE, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUnlockFailed(IUnlockFailed unlockFailed) {
        this.unlockFailed = unlockFailed;
    }

    /**
     * Only requests the disconnect. The resulting STATE_DISCONNECTED callback runs closeTempt, so
     * the handle is released later, not here.
     */
    public void disconnect() {

        if (this.mBluetoothGatt != null) {
            this.mBluetoothGatt.disconnect();
        }
    }


    /**
     * 功能描述.关闭服务连接器
     */
    public void close() {

        // Releases the GATT handles and stops any scan first, then unpairs the known devices,
        // cancels discovery and drops all state. After this, scan and connect return false until
        // initBluetooth runs again.
        closeTempt();

        if (isScanning()) {
            stopScan();
        }

        if (this.mBluetoothAdapter == null) return;

        if (devices != null && !devices.isEmpty()) {
            Set<String> set = devices.keySet();
            for (String s : set) {
                closeDevice(devices.get(s));
                devices.remove(s);
            }
            devices.clear();
        }

        if (device != null) closeDevice(device);

        if (mBluetoothAdapter.isDiscovering()) {
            mBluetoothAdapter.cancelDiscovery();
        }

        this.mBluetoothDeviceAddress = null;

        this.devices = null;

        this.gattStack = null;

        this.mBluetoothAdapter = null;

        // Clears the App-wide reference so it no longer hands out this closed service.
        App.getInstance().setBluetoothLeService(null);

    }

    public void closeTempt() {
        // While classic discovery is running this returns without releasing anything, even when it
        // is called from the disconnect callback.
        if (this.mBluetoothAdapter != null && this.mBluetoothAdapter.isDiscovering()) {
            return;
        }
        // Clearing the characteristic makes both write methods return false until the next
        // successful service discovery.
        if (write_characteristic != null) {
            write_characteristic = null;
        }

        if (this.mBluetoothGatt != null) {
            this.mBluetoothGatt.close();
            this.mBluetoothGatt = null;
        }

        // Every handle pushed by connect is closed, then the stack is left empty so connect will
        // accept a new connection.
        if (this.gattStack != null) {
            while (!gattStack.empty()) {
                BluetoothGatt gatt = this.gattStack.pop();
                gatt.close();
            }
            this.gattStack.clear();
        }
        this.isConnecting = false;

    }

    //通过反射解除配对，结果不作为返回值
    private boolean closeDevice(BluetoothDevice device) {
        // Unpairs the device through the hidden removeBond method. Reflection failures are
        // swallowed.
        if (device != null) {
            try {
                Class<BluetoothDevice> clz = BluetoothDevice.class;
                Method m = clz.getMethod("removeBond");
                m.setAccessible(true);
                Object result = m.invoke(device);
                ((Boolean) result).booleanValue();
            } catch (NoSuchMethodException e) {

            } catch (InvocationTargetException e) {

            } catch (IllegalAccessException e) {

            }
        }
        return false;
    }

    public boolean isConnected() {
        // Asks BluetoothManager for the GATT state of the stored device. Below API 18 status stays
        // 0, which is STATE_DISCONNECTED, so the result is false.
        if (this.mBluetoothGatt == null || this.device == null) return false;

        String gattStatus = "";

        int status = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            status = manager.getConnectionState(device, BluetoothProfile.GATT);
        }

        switch (status) {
            case BluetoothProfile.STATE_CONNECTED:
                gattStatus = "BluetoothProfile.STATE_CONNECTED 设备已连接";
                Log.i("mTag", " gattStatus  : " + gattStatus);
                // Only STATE_CONNECTED gives true; every other state is just logged.
                return true;

            case BluetoothProfile.STATE_CONNECTING:
                gattStatus = "BluetoothProfile.STATE_CONNECTING 连接中";
                break;

            case BluetoothProfile.STATE_DISCONNECTED:
                gattStatus = "BluetoothProfile.STATE_DISCONNECTED 连接已断开";
                break;

            case BluetoothProfile.STATE_DISCONNECTING:
                gattStatus = "BluetoothProfile.STATE_DISCONNECTING 连接断开中";
                break;

            default:
                gattStatus = "other 未知连接状态";
                break;
        }

        Log.i("mTag", " gattStatus  : " + gattStatus);

        return false;
    }

    public void printTrace() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Set by a scan match or by connect, and read by isConnected and close.
     */
    private BluetoothDevice device = null;

    /**
     * The same binder is returned to every client, and getService hands back this instance.
     */
    private final IBinder mBinder = new LocalBinder();


    /**
     * 功能描述.加密发送
     *
     * @param bytesContent 未加密的指令
     * @param aes          密钥
     * @return 是否写入成功
     * @Description: 这里的字节串为未加密的指令，将使用aes进行加密，
     */
    public boolean writeCharacteristic(byte[] bytesContent, byte[] aes) {

        // Needs both an open connection and a discovered write characteristic.
        if (mBluetoothGatt == null || write_characteristic == null) {
            return false;
        }

        // Encrypt returns null on any failure. With NoPadding the command length must be a
        // multiple of 16. A 16-byte command gives 16 bytes of ciphertext, while a 20-byte command
        // makes doFinal throw, so null comes back and this returns false.
        byte[] intPutBuffer = Encrypt(bytesContent, aes);
        if (intPutBuffer != null) {
            write_characteristic.setValue(intPutBuffer);
        } else {
            return false;
        }

        // The return value only says whether the write request was started, not whether the
        // peripheral received it.
        return mBluetoothGatt.writeCharacteristic(write_characteristic);
    }


    /**
     * 功能描述.直接发送
     *
     * @param bytesContent 要发送的指令
     * @return 是否写入成功
     * @Description: 这里的字节串不做加密，原样写入
     */
    public boolean writeCharacteristic2(byte[] bytesContent) {

        if (mBluetoothGatt == null || write_characteristic == null) {
            return false;
        }

        // The bytes are written exactly as given and logged in hex.
        write_characteristic.setValue(bytesContent);
        Log.e(BluetoothLeService.class.getSimpleName(), "bytes:" + HexUtils.bytesToHexString(bytesContent));

        return mBluetoothGatt.writeCharacteristic(write_characteristic);
    }

    /*AES/ECB/NoPadding加密*/
    public static byte[] Encrypt(byte[] sSrc, byte[] sKey) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(sKey, "AES");
            //"算法/模式/补码方式"
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            return cipher.doFinal(sSrc);
        } catch (Exception e) {
            return null;
        }
    }

    /*AES/ECB/NoPadding解密*/
    public static byte[] Decrypt(byte[] sSrc, byte[] sKey) {
        try {
            SecretKeySpec skeySpec = new SecretKeySpec(sKey, "AES");
            //"算法/模式/补码方式"
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            return cipher.doFinal(sSrc);
        } catch (Exception e) {
            return null;
        }
    }


}
