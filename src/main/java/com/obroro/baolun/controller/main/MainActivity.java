/*
 * Hosts the app's single tab and keeps a Bluetooth LE lock connection alive for the order cached
 * in ACache. initUI builds the handler and the GATT broadcast receiver. onResume then reuses,
 * scans for or binds BluetoothLeService, and MyHandler runs bind, reconnect and token requests as
 * messages. Decrypted frames from the receiver flow through parseData: a token frame triggers a
 * lock-state query, and a lock frame with a battery value ends in lockSucess, which finishes the
 * order on the server and clears the cached order keys. onDestroy unbinds, closes the service and
 * downgrades an active riding status to "3", which checkRideState later looks for.
 */
package com.obroro.baolun.controller.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.tencent.bugly.beta.Beta;
import com.obroro.baolun.App;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseFragmentActivity;
import com.obroro.baolun.controller.bluetooth.BluetoothLeService;
import com.obroro.baolun.controller.bluetooth.SampleGattAttributes;
import com.obroro.baolun.controller.lock.CloseAccountByBluetoothActivity;
import com.obroro.baolun.controller.lock.LockingActivity;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.model.RidingModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.EventUtil;
import com.obroro.baolun.util.GCJ2WGS;
import com.obroro.baolun.util.HexUtils;
import com.obroro.baolun.util.MyFragmentTabHost;
import com.obroro.baolun.util.StatusUtil;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@SuppressLint("Registered")
@EActivity(R.layout.activity_main)
public class MainActivity extends BaseFragmentActivity implements CamelBikeFragment.OnFragmentListener, BluetoothLeService.IUnlockFailed {
    /**
     * Prefix appended to the "mtag" log tag in this activity and its service callbacks.
     */
    private String logPath = "    MainActivity";
    View contentView = null;
    String address = "";

    private static final int GET_TOKEN = 0;
    private static final int BIND_B_SERVICE = 3;
    private static final int UPDATE_ORDER = 10;
    private static final int RECONECT = 12;

    /**
     * Fixed 16-byte command written on every GET_TOKEN message, together with the key cached under
     * Config.B_KEY.
     */
    private static byte[] gettoken = new byte[]{0x06, 1, 01, 01, 00, 00, 00, 00, 0, 0, 0, 0, 0, 0, 0, 0};

    public static final int SDK_PERMISSION_REQUEST = 127;
    private BluetoothLeService bluetoothService = null;
    /**
     * Four token bytes that are copied into every lock-state command. They come from a 0602 frame
     * in parseData or from the service when it is already connected.
     */
    private byte[] token = new byte[4];
    private MyHandler handler;
    private String mac = null, userId = null;
    private String bluetoothLockNumber = null;  //设备编号
    private String orderNumber = null;          //订单编号
    private BroadcastReceiver broadcastReceiver = null;
    private byte[] sendDataBytes = null;
    private MyFragmentTabHost mTabHost;
    /**
     * Mirrors the GATT connection state reported by the receiver. onServiceConnected starts the
     * reconnect loop only while it is false.
     */
    private boolean isConnected = false;

    private View indicator;
    private ACache mACache;
    /**
     * Request code for the enable-Bluetooth dialog, matched in onActivityResult.
     */
    private int RequestBP = 2;

    /**
     * Only forwards to super; the real setup runs in initUI.
     */
    public void onCreate(@Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
    }


    /**
     * Runs once the views are bound. It sets up the tab, requests permissions and checks for an
     * upgrade, then creates the handler and registers the receiver that later lifecycle methods
     * rely on.
     */
    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, -1, true);
        contentView = findViewById(android.R.id.content);
        initTabHost();
        getPersimmions();
        Beta.checkUpgrade(false, false);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
        } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The "showpic" flag is consumed here. It is set to "false" before the ride check, so
            // the check runs only once per "true" value, and only in portrait.
            if ("true".equals(mACache.getAsString("showpic"))) {
                mACache.put("showpic", "false");
                if (checkLogin()) {
                    checkRideState();
                }
            }
        }
        // The handler must exist before the receiver is registered, because every GATT broadcast
        // posts a message to it.
        handler = new MyHandler(this, connection);
        definReceiver();
        // Registered here and unregistered in onDestroy.
        registerReceiver(broadcastReceiver, SampleGattAttributes.makeGattUpdateIntentFilter());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Dropping the flag on back makes a later launch skip the ride check unless "showpic" is
        // set to "true" again.
        mACache.remove("showpic");
    }

    private void initTabHost() {
        mTabHost = (MyFragmentTabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
        indicator = getIndicatorView(getString(R.string.app_name),
                R.layout.camelbike_indicator);
        mTabHost.addTab(mTabHost.newTabSpec("camelbike").setIndicator(indicator),
                CamelBikeFragment.class, null);
    }

    /**
     * Inflates the tab indicator layout and writes the label into its tabText view.
     */
    private View getIndicatorView(String name, int layoutId) {
        View v = getLayoutInflater().inflate(layoutId, null);
        TextView tv = (TextView) v.findViewById(R.id.tabText);
        tv.setText(name);
        return v;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fullscreen is reapplied on each resume because the flag can be cleared while the
        // activity is in the background.
        contentView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        if (checkLogin()) {

            // Nothing Bluetooth-related happens unless the user is logged in and an order id is
            // cached.
            orderNumber = mACache.getAsString(Config.p2_LogId);
            if (orderNumber != null) {
                mac = mACache.getAsString(Config.B_MAC);
                bluetoothLockNumber = mACache.getAsString(Config.DENUMBER);
                bluetoothService = App.getInstance().getBluetoothLeService();
                if (bluetoothService != null) {
                    bluetoothService.setUnlockFailed(this);
                    // A disconnected service starts a scan for the cached MAC. A connected one
                    // already holds a token, so the lock state can be queried at once.
                    if (!bluetoothService.isConnected()) {
                        bluetoothService.setmBluetoothDeviceAddress(mac);
                        bluetoothService.startScan();

                    } else {
                        token = bluetoothService.getToken();
                        getLockState();
                    }
                } else {
                    // obtainMessage(what, obj) leaves arg1 at 0, so MyHandler binds through the
                    // activity context rather than through the service.
                    handler.obtainMessage(BIND_B_SERVICE, 0).sendToTarget();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            // Clears every pending message and runnable, including the 5-second reconnect repost,
            // and drops the handler's context reference.
            handler.removeCallbacksAndMessages();
        }

        // unbindService throws IllegalArgumentException when nothing is bound; it is swallowed,
        // and nulling the field skips the call on any later pass.
        try {
            if (connection != null) {
                unbindService(connection);
                connection = null;
            }
        } catch (RuntimeException e) {
        }

        // The shared service is closed and removed from App, so the next onResume takes the bind
        // path.
        BluetoothLeService bluetoothLeService = App.getInstance().getBluetoothLeService();
        if (bluetoothLeService != null) {
            bluetoothLeService.close();
            App.getInstance().setBluetoothLeService(null);
        }

        try {
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
        } catch (IllegalArgumentException | NullPointerException ignored) {
        }

        // An active status of "0" or "1" is rewritten to "3". checkRideState posts the server's
        // ride data only when it finds "3".
        if ("0".equals(mACache.getAsString(Config.RIDING_STATUS))
                || "1".equals(mACache.getAsString(Config.RIDING_STATUS))) {
            mACache.put(Config.RIDING_STATUS, "3");
        }
    }

    /**
     * Logged in means a non-empty ACCESS_TOKEN. mACache is created lazily so the check also works
     * before initUI has set it.
     */
    public boolean checkLogin() {
        if (mACache == null)
            mACache = ACache.get(this);
        String token = mACache.getAsString(Config.ACCESS_TOKEN);
        return !TextUtils.isEmpty(token);
    }

    /**
     * Shared with MyHandler, which binds with it. The service is published to App only when
     * initBluetooth succeeds for this SDK level.
     */
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            bluetoothService = ((BluetoothLeService.LocalBinder) service).getService();

            if (bluetoothService.initBluetooth(Build.VERSION.SDK_INT)) {
                App.getInstance().setBluetoothLeService(bluetoothService);
                BluetoothAdapter bluetoothAdapter = bluetoothService.getmBluetoothAdapter();
                // If the adapter is off, the user is asked to enable it and onActivityResult
                // restarts reconnection; if it is on, the reconnect loop starts right away.
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBT, RequestBP);
                } else {
                    if (bluetoothAdapter == null) {
                        Log.e("mtag", logPath + "bluetoothadapter==null");
                    } else {
                        Log.d("mtag", logPath + "   bluetoothadapter   蓝牙是否可用" + bluetoothAdapter.isEnabled() + "调用扫描");
                        if (!isConnected) {
                            handler.obtainMessage(RECONECT, 0, -1, mac).sendToTarget();
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the App reference makes onResume bind again instead of using a dead
            // service.
            App.getInstance().setBluetoothLeService(null);
        }
    };

    /**
     * Static, so it holds no implicit activity reference. UPDATE_ORDER and B_LOCK_SUCESS cast the
     * stored Context back to MainActivity.
     */
    public static class MyHandler extends Handler {

        /**
         * Set to null by removeCallbacksAndMessages(); the UPDATE_ORDER, B_LOCK_SUCESS and arg1 0
         * bind cases read it.
         */
        private Context context;
        private ACache mACache;
        /**
         * Counts connect calls over the handler's lifetime. It starts at 0 and is only incremented
         * in RECONECT.
         */
        private int connectTimes;
        /**
         * The handler's own copy of the connection state, kept in step by the receiver through
         * setConnected.
         */
        boolean isConnected;
        private String logPath;
        private ServiceConnection connection;

        protected MyHandler(Context c, ServiceConnection connection) {
            context = c;
            this.connection = connection;
            logPath = MyHandler.class.getSimpleName();
            connectTimes = 0;
            isConnected = false;
            mACache = ACache.get(c);
        }

        public void setConnected(boolean connected) {
            isConnected = connected;
        }

        public void removeCallbacksAndMessages() {
            removeCallbacksAndMessages(null);
            context = null;
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            BluetoothLeService bluetoothService;
            switch (msg.what) {
                // Retry loop. While not connected and the MAC is non-empty, each pass connects and
                // reposts itself after 5000 ms; arg1 and arg2 are ignored. For example, five
                // failed passes raise connectTimes to 5, after which later RECONECT messages do
                // nothing. A connected broadcast stops the loop earlier.
                case RECONECT:
                    if (!isConnected) {
                        if (msg.obj instanceof String) {
                            final String mac = (String) msg.obj;
                            if (!TextUtils.isEmpty(mac)) {
                                if (connectTimes < 5) {
                                    bluetoothService = App.getInstance().getBluetoothLeService();
                                    if (bluetoothService != null) {
                                        bluetoothService.closeTempt();
                                        bluetoothService.connect(mac);
                                        connectTimes++;
                                    }
                                    postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            obtainMessage(RECONECT, mac).sendToTarget();
                                        }
                                    }, 5000);
                                }
                            }
                        }
                    }
                    break;
                // arg1 1 binds through the existing service's context, and any other value binds
                // through the stored activity context; both use the same connection, so
                // onServiceConnected runs either way.
                case BIND_B_SERVICE:
                    bluetoothService = App.getInstance().getBluetoothLeService();
                    if (msg.arg1 == 1) {
                        if (bluetoothService != null) {
                            bluetoothService.bindService(new Intent(context, BluetoothLeService.class), connection, Service.BIND_AUTO_CREATE);
                        }
                    } else {
                        context.bindService(new Intent(context, BluetoothLeService.class), connection, Service.BIND_AUTO_CREATE);
                    }
                    break;
                // Posted 500 ms after service discovery, so the token request is written once the
                // characteristics are available.
                case GET_TOKEN:
                    if (App.getInstance().getBluetoothLeService() != null) {
                        App.getInstance().getBluetoothLeService().writeCharacteristic(gettoken, mACache.getAsBinary(Config.B_KEY));
                    }
                    break;
                // Both cases cast the stored context, so the handler must have been built with a
                // MainActivity.
                case UPDATE_ORDER:
                    ((MainActivity) context).updateOrder();
                    break;
                // Message B_LOCK_SUCESS carries the battery value from a 02 02 frame as a String in
                // obj.
                case LockingActivity.B_LOCK_SUCESS:
                    ((MainActivity) context).lockSucess((String) msg.obj);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs after the enable-Bluetooth dialog whatever its result, restarting reconnection when
        // a MAC is known. The arg1 state is ignored, because RECONECT checks the handler's own
        // flag.
        if (requestCode == RequestBP) {
            if (mac != null) {
                handler.obtainMessage(RECONECT, isConnected ? 1 : 0, -1, mac).sendToTarget();
            }
        }
    }

    @Override
    public void back(int type) {

    }

    @Override
    public void address(String address) {
        this.address = address;
    }


    /**
     * On API 23 and above, collects ungranted location and camera permissions, adds storage and
     * phone-state through addPermission, and asks for all of them in one request under
     * SDK_PERMISSION_REQUEST.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void getPersimmions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> permissions = new ArrayList<String>();

            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            if (this.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.CAMERA);
            }
            String permissionInfo = "";
            if (addPermission(permissions, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionInfo += "Manifest.permission.WRITE_EXTERNAL_STORAGE Deny \n";
            }
            if (addPermission(permissions, Manifest.permission.READ_PHONE_STATE)) {
                permissionInfo += "Manifest.permission.READ_PHONE_STATE Deny \n";
            }
            if (permissions.size() > 0) {
                requestPermissions(permissions.toArray(new String[permissions.size()]), SDK_PERMISSION_REQUEST);
            }
        }
    }

    /**
     * Returns true without adding when the permission is already granted or a rationale should be
     * shown. Only a denied permission with no rationale is added, and it returns false; for
     * example, granted storage gives true and is not requested.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addPermission(ArrayList<String> permissionsList, String permission) {
        if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) { // 如果应用没有获得对应权限且无需说明理由,则添加到列表中,准备批量申请
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
            permissionsList.add(permission);
            return false;
        } else {
            return true;
        }
    }


    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            // Only a camera denial is acted on: it stores camera=false in the "userinfo"
            // preferences and shows a toast. Other results are ignored.
            case SDK_PERMISSION_REQUEST: {
                for (int i = 0; i < grantResults.length; i++) {
                    if (Manifest.permission.CAMERA.equals(permissions[i]) && grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        SharedPreferences shared = getSharedPreferences("userinfo",
                                Context.MODE_PRIVATE);
                        shared.edit().putBoolean("camera", false).apply();
                        toast("照相机权限被拒绝");
                    }
                }
            }
            break;
            default: {
            }
        }
    }

    @Override
    public void unlockFailed(int status, int newState) {

    }

    @Override
    public void scannerNull() {

    }

    /**
     * Called by the service on a timeout; it restarts the scan for the cached MAC.
     */
    @Override
    public void outOfTime() {
        bluetoothService.setmBluetoothDeviceAddress(mac);
        bluetoothService.startScan();
    }

    @Override
    public void notDiscoverable() {
        // Retries the scan after one second on the UI handler, if the service is still set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (bluetoothService != null) {
                    bluetoothService.startScan();
                }
            }
        }, 1000);
    }

    @Override
    public void findDevice() {
        // Called when the scan finds the device; it connects to the cached MAC unless already
        // connected.
        if (!bluetoothService.isConnected()) {
            bluetoothService.closeTempt();
            bluetoothService.connect(mac);
        }
    }

    /**
     * Maps GATT broadcasts to state changes. A disconnect clears both connection flags and
     * restarts the reconnect loop; service discovery schedules GET_TOKEN; a data frame goes to
     * parseData with the cached key.
     */
    private void definReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action != null) {
                    switch (action) {
                        case SampleGattAttributes.ACTION_GATT_CONNECTED:
                            isConnected = true;
                            handler.setConnected(true);
                            break;
                        case SampleGattAttributes.ACTION_GATT_DISCONNECTED:
                            isConnected = false;
                            handler.setConnected(false);
                            handler.obtainMessage(RECONECT, 0, -1, mac).sendToTarget();
                            break;
                        case SampleGattAttributes.ACTION_GATT_SERVICES_DISCOVERED:
                            handler.sendEmptyMessageDelayed(GET_TOKEN, 500);
                            break;
                        case SampleGattAttributes.ACTION_BLE_REAL_DATA:
                            if (intent.hasExtra("data")) {
                                parseData(intent.getStringExtra("data"), mACache.getAsBinary(Config.B_KEY));
                            }
                            break;
                    }
                }
            }
        };
    }

    /**
     * Frames are handled only while CamelBikeFragment.isRiding is set. The hex must decode to at
     * least 16 bytes, since the first 16 are copied and decrypted, and the uppercased hex of the
     * result is matched by prefix.
     */
    private void parseData(final String value, byte[] key) {
        if (!CamelBikeFragment.isRiding) {
            Log.w(MainActivity.class.getSimpleName(), "parseData: receive info when riding ");
            return;
        }
        byte[] values = HexUtils.hexStringToBytes(value);
        byte[] encrypted = new byte[16];
        System.arraycopy(values, 0, encrypted, 0, 16);
        byte[] decrypt = BluetoothLeService.Decrypt(encrypted, key);
        String transfer = HexUtils.bytesToHexString(decrypt);
        if (transfer != null) {
            final String decryptString = transfer.toUpperCase();
            // A 16-byte 06 02 frame carries the token in bytes 3 to 6: 06 02 xx t0 t1 t2 t3 gives
            // token {t0,t1,t2,t3}. The lock state is then queried, and the token and key are
            // stored on the service for reuse in onResume.
            if (decryptString.startsWith("0602")) {
                if (decrypt != null) {
                    if (decrypt.length == 16
                            && decrypt[0] == 0x06
                            && decrypt[1] == 0x02) {
                        if (token == null) {
                            token = new byte[4];
                        }
                        token[0] = decrypt[3];
                        token[1] = decrypt[4];
                        token[2] = decrypt[5];
                        token[3] = decrypt[6];
                        getLockState();
                        if (bluetoothService != null) {
                            bluetoothService.setToken(token);
                            bluetoothService.setKey(key);
                        }
                    }
                }
            } else if (decryptString.startsWith("0508")) {
                // Any 0508 frame except 05080101 triggers a battery request, but only while an
                // order id is cached and riding continues.
                if (!decryptString.startsWith("05080101")) {
                    if (mACache.getAsString(Config.p2_LogId) != null && CamelBikeFragment.isRiding) {
                        CloseAccountByBluetoothActivity.getBattery(bluetoothService, token, key);
                    }
                }
            } else if (decryptString.startsWith("050F")) {
                // A 050F0101 frame with riding status "1" requests the battery and clears only the
                // activity's connection flag; the handler's flag is left as it was.
                if (decryptString.startsWith("050F0101")) {
                    final String ridingstatus = mACache.getAsString(Config.RIDING_STATUS);
                    if ("1".equals(ridingstatus)) {
                        if (CamelBikeFragment.isRiding)
                            CloseAccountByBluetoothActivity.getBattery(bluetoothService, token, key);
                        isConnected = false;
                    }
                }
            } else if (decryptString.startsWith("0202")) {
                // Every 0202 frame except 020201FF reports success. Byte 3 is read as a signed
                // Java byte, so 0x64 becomes "100" and values from 0x80 upward come out negative.
                // It is passed to lockSucess through the handler.
                if (!decryptString.startsWith("020201FF")) {
                    if (decrypt != null) {
                        int battery = decrypt[3];
                        Message msg = handler.obtainMessage(LockingActivity.B_LOCK_SUCESS);
                        msg.obj = String.valueOf(battery);
                        msg.sendToTarget();
                    }
                }
            }
        }
    }


    /**
     * Needs the user id, lock number and order id, or it does nothing. It also reads
     * CamelBikeFragment.myPosition, which must be set.
     */
    private void lockSucess(String battery) {
        userId = mACache.getAsString(Config.USER_ID);
        if (userId != null && bluetoothLockNumber != null && orderNumber != null) {
            // US symbols force a "." decimal separator, and at most five decimals are kept:
            // 30.1234567 is formatted as "30.12346".
            final DecimalFormat decimalFormat = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US));
            LatLng latLng = CamelBikeFragment.myPosition;
            double[] wgs = GCJ2WGS.transform(latLng.latitude, latLng.longitude);
            apiHelper.finishOrder(userId, orderNumber, bluetoothLockNumber, battery, decimalFormat.format(wgs[0]), decimalFormat.format(wgs[1]),getHttpUIDelegate(), "",
                    new ApiCallback<BaseDTOModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                            super.onApiCallback(response, data);
                            if (response.isSuccessful()) {
                                if (data == null) {
                                    Log.e("mtag", logPath + "结束订单回调 data=null");
                                } else {
                                    if (Config.API_CODE_OK.equals(data.code)) {
                                        // The Bluetooth link is closed only when the server
                                        // answers with API_CODE_OK.
                                        LockingActivity.closeBluetooth();
                                    }
                                }
                            }
                        }
                    });
            // The cached order keys are removed as soon as the request is issued, without waiting
            // for its result, so a repeated 0202 frame finds no order and does nothing.
            mACache.remove(Config.DENUMBER);
            mACache.remove(Config.p2_LogId);
            mACache.remove(Config.B_KEY);
        }
    }

    /**
     * Rereads the order id and lock number from the cache on every call, while the user id is kept
     * once loaded. UNLOCKING_SUCCESS is posted only on API_CODE_OK.
     */
    private void updateOrder() {
        orderNumber = mACache.getAsString(Config.p2_LogId);
        if (userId == null) {
            userId = mACache.getAsString(Config.USER_ID);
        }
        bluetoothLockNumber = mACache.getAsString(Config.DENUMBER);
        if (orderNumber != null && userId != null && bluetoothLockNumber != null) {
            apiHelper.updateBluetoothOrder(userId, orderNumber, bluetoothLockNumber, getHttpUIDelegate(), "",
                    new ApiCallback<BaseDTOModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                            super.onApiCallback(response, data);
                            if (response.isSuccessful()) {
                                if (data == null) {
                                    Log.e("mtag", logPath + "更新订单成功 data=null");
                                } else {
                                    if (Config.API_CODE_OK.equals(data.code)) {
                                        EventUtil.post(LockingActivity.UNLOCKING_SUCCESS);
                                    }
                                }

                            }
                        }
                    });
        }
    }


    /**
     * Builds the 16-byte lock-state command with the token in bytes 4 to 7, so token must hold at
     * least four bytes. It is written with the key from Config.B_KEY when a service is registered.
     */
    private void getLockState() {
        sendDataBytes = new byte[]{0x05, 0x0E, 0x01, 0x01, token[0],
                token[1], token[2], token[3], 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0, 0x0};
        if (App.getInstance().getBluetoothLeService() != null) {
            App.getInstance().getBluetoothLeService().writeCharacteristic(sendDataBytes, mACache.getAsBinary(Config.B_KEY));
        }
    }

    private void checkRideState() {
        if (mACache.getAsString(Config.USER_ID) == null) {

        }
        if (checkLogin()) {
            apiHelper.getRiding(mACache.getAsString(Config.USER_ID), getHttpUIDelegate(), "", new ApiCallback<RidingModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, RidingModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null
                            && Config.API_CODE_OK.equals(data.code)) {
                        // Server state 0 posts the ride data only when the local status is "3",
                        // which onDestroy sets. State 1 with a local status other than "1" marks
                        // the ride active, caches the bike number and announces the unlock.
                        final int state = data.getData().getR5_Status();
                        if (state == 0) {
                            if (!"2".equals(mACache.getAsString(Config.RIDING_STATUS))) {
                                if ("3".equals(mACache.getAsString(Config.RIDING_STATUS))) {
                                    EventUtil.post(data.getData());
                                }
                            }
                        } else if (state == 1) {
                            if (!"1".equals(mACache.getAsString(Config.RIDING_STATUS))) {
                                mACache.put(Config.RIDING_STATUS, "1");
                                mACache.put(Config.DENUMBER, data.getData().getR6_BikeNo());
                                EventUtil.post(LockingActivity.UNLOCKING_SUCCESS);
                            }
                        }
                    }
                }
            });
        }
    }
}
