/*
 * Drives unlocking a scanned bike lock, over Bluetooth when the server allows it and through a
 * network request otherwise. initUI takes the lock number from the scanned url and asks the server
 * for the lock's MAC, password and key. A bound BluetoothLeService then scans and connects, and it
 * exchanges encrypted 16-byte frames whose replies arrive as broadcasts and are dispatched by
 * parseData. Almost every step is posted as a message to one main-thread Handler, which retries,
 * times out and falls back, while boolean fields record which kind of order exists so that one
 * path does not start once the other has created an order. Results go to the shared ACache and an
 * EventUtil event, and a countdown then closes the screen.
 */
package com.obroro.baolun.controller.lock;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroro.baolun.App;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.controller.bluetooth.BluetoothLeService;
import com.obroro.baolun.controller.bluetooth.SampleGattAttributes;
import com.obroro.baolun.controller.main.CamelBikeFragment;
import com.obroro.baolun.controller.map.MyCustomDialog;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.BOderModel;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.model.LockModel;
import com.obroro.baolun.model.LockStatusModel;
import com.obroro.baolun.model.MacModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.EventUtil;
import com.obroro.baolun.util.GCJ2WGS;
import com.obroro.baolun.util.HexUtils;
import com.obroro.baolun.util.StatusUtil;
import com.obroro.baolun.util.StringUtils;
import com.obroro.baolun.view.RingView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_unlocking)
public class LockingActivity extends BaseBackActivity {

    /**
     * Message codes for handler. Values 0 to 3 are left free because count() sends those as
     * countdown ticks, so no code here may fall in that range.
     */
    public static final int B_LOCK_STATE = 14;
    public static final int B_LOCK_SUCESS = 23;
    private static final int CHECK_BN_PERMISION = 15;
    /**
     * Two-second spacing for status polls, token retries and the repeated CHECK_SERVICE check.
     */
    private static final long CHECK_DELAY = 2000L;
    private static final int CHECK_ENERGY = 28;
    public static final int CHECK_LOCK = 127;
    private static final int CHECK_LOCK_NORESPONSE = 25;
    public static final int CHECK_SERVICE = 11;
    private static final int CHECK_TOKEN = 27;
    private static final int CREATE_B_ORDER = 18;
    public static final int GET_MAC = 17;
    public static final int GET_TOKEN = 12;
    private static final int INTERNET_UNLOCK = 24;
    /**
     * Three-second spacing for reconnect attempts, the first CHECK_TOKEN and the first
     * CHECK_SERVICE after a GATT connect.
     */
    private static final long RECHECK = 3000L;
    public static final int RECONECT = 22;
    private static final int REMOVE_ORDER = 26;
    private static final int START_TIME = 21;
    /**
     * Shares the value 21 with START_TIME, so a message posted under either name reaches the
     * UNLOCK case.
     */
    private static final int UNLOCK = 21;
    private static final int UNLOCK_FAILED_TRUE = 16;
    private static final int UNLOCK_SUCESS = 10;
    private static final int UPDATE_B_ORDER = 19;

    /**
     * Prefix added to debug log lines tagged "mTag".
     */
    private String logPath = "LockingActivity   ";
    private static final String TAG = "LockingActivity";
    /**
     * Event string posted through EventUtil once the lock is confirmed open, by either path.
     */
    public static final String UNLOCKING_SUCCESS = "unlocking_success";//开锁成功
    @ViewById(R.id.tv_msg)
    TextView mTvMsg;
    @ViewById(R.id.tv_skip)
    TextView mTvSkip;
    private MyCustomDialog useBluetoothDialog = null;//提示弹框
    /**
     * Set just before createBluetoothOrder is requested; together with iscreateNOrder it stops a
     * second order and blocks network unlock.
     */
    private boolean isCreateOrder = false;
    /**
     * Once true, RECONECT, connect and the disconnect broadcast stop driving the Bluetooth
     * connection.
     */
    private boolean iscreateNOrder = false;//是否已调用网络开锁接口
    /**
     * Set by a successful unlock reply in parseData; later UNLOCK messages then skip resending the
     * command.
     */
    private boolean isUnlockSucess = false;
    private int unlockFailedTimes = 0;
    /**
     * True once GATT services are discovered; CHECK_SERVICE keeps sending RECONECT while it is
     * false.
     */
    private boolean isfind = false;
    /**
     * Cleared the first time a failure dialog shows, so later failures only update the text.
     */
    private boolean isShownDialog = true;//是否已经显示，开锁失败的弹框
    private boolean isReseted = false;
    private boolean isPaused = false;
    private boolean doGetToken = false;//是否已经发送获取token的命令
    private boolean isShownUsed = false;//防止蓝牙开锁接口多次请求
    /**
     * Lets checkLockStatus requeue one extra immediate CHECK_LOCK while the server still reports
     * the lock closed.
     */
    private boolean isResponseClosed;

    MyCustomDialog unlockFieldDialog = null;//开锁失败的提示弹框

    private String url = null;//二维码地址，传入到开锁接口时，也是需要这个参数

    /**
     * Counts the handled CHECK_LOCK messages; at 14 polling stops and failure is shown.
     */
    private int check_times = 0;
    /**
     * null until a status poll sees R1_Status 1; the Bluetooth path leaves it untouched.
     */
    private Boolean isunlock = null;//是否已确认开锁成功

    private int connectTimes = 0;//蓝牙开锁连接次数
    private int checkBluetoothNetPermision = 0;//蓝牙开锁网络权限验证次数
    private ACache mACache;
    private int gettoken_time = 0;//蓝牙获取令牌的次数
    private int no_response = 0;//锁状态请求失败次数，达到5次则不再请求，弹框提示开锁失败
    private ImageView ivLeftWheel;
    private ImageView ivRightWheel;
    private RingView ringView;
    private String userId;//用户id
    /**
     * Read from a resource integer; the lock number is the last this many characters of the url.
     */
    private int lock_num_length;//锁编号长度
    private MyCustomDialog outOfTimeDialog;

    /**
     * Main-thread handler that runs every step of both unlock flows. Each case rechecks the state
     * flags when it runs, because a message posted earlier can arrive after the flow has moved on.
     * unlockFaided() and the GATT connect broadcast cancel pending retries by removing all
     * messages.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 0 to 3 come from count(): 0 finishes the activity, and 1 to 3 fall to the
            // default case, which shows the seconds left.
            super.handleMessage(msg); // 3 2 1 0
            switch (msg.what) {
                case 0:
                    finish();
                    break;
                // If no services are found three seconds after a connect, RECONECT is sent and the
                // check repeats every two seconds; since isBConnected is already true, RECONECT
                // then takes its failure branch.
                case CHECK_SERVICE:
                    if (!isfind){
                        sendEmptyMessage(LockingActivity.RECONECT);
                        handler.sendEmptyMessageDelayed(CHECK_SERVICE, CHECK_DELAY);
                    }
                    break;
                case GET_TOKEN:
                    if (token==null){
                        //请求获取token
                        getToken(key);
                        // Schedules CHECK_TOKEN only once per connection; the disconnect broadcast
                        // clears doGetToken.
                        if (!doGetToken){
                            handler.sendEmptyMessageDelayed(CHECK_TOKEN, RECHECK);//   发送验证令牌
                            doGetToken = true;
                        }
                    }
                    break;
                case UNLOCK_SUCESS:
                    unlockSucess();
                    break;
                case UNLOCK_FAILED_TRUE:
                    unlockFaided(true);
                    break;
                case B_LOCK_STATE:
                    getLockState(key);//再次确认锁状态
                    break;
                case CHECK_ENERGY:
                    CloseAccountByBluetoothActivity.getBattery(bluetoothLeService, token, key);//发送获取电量指令，结果在parseData解析
                    break;
                case REMOVE_ORDER:
                    // Drops the cached Bluetooth order id, reached after a "050D0101" reply.
                    if (mACache.getAsString(Config.p2_LogId)!=null){
                        Log.d("mTag",logPath+"移除蓝牙订单号");
                        mACache.remove(Config.p2_LogId);
                    }
                    break;
                case INTERNET_UNLOCK://网络开锁
                    unlockFaided();
                    break;
                case UPDATE_B_ORDER: //修改订单状态
                    updateOrder();
                    break;
                case CREATE_B_ORDER: //生成订单号
                    createOrder();
                    break;
                case CHECK_TOKEN: //读取令牌
                    // Up to three more token requests two seconds apart: with gettoken_time at 0,
                    // 1 and 2 a request is sent, and at 3 the failure branch runs.
                    if (token == null && gettoken_time<3){
                        gettoken_time++;
                        handler.sendEmptyMessage(GET_TOKEN);
                        handler.sendEmptyMessageDelayed(CHECK_TOKEN, CHECK_DELAY);   //每次间隔两秒，发送一次获取Token命令
                    } else if (token == null && gettoken_time>=3){
                        if (isDelingUnlocking) {//锁获取失败，提示失败信息
                            unlockFaided(true);
                        } else {//主界面开锁获取失败，请求网络开锁
                            if(isPureBluetooth){
                                unlockFaided(true);
                            }else{
                                unLocking(url);
                            }
                        }
                    }
                    break;
                case UNLOCK://开锁
                    if (!isUnlockSucess) {
                        unlock(paswd, key);
                    }
                    break;

                case RECONECT: // 蓝牙重连

                    //没有创建网络开锁订单
                    if (!iscreateNOrder){
                        if (!isBConnected && connectTimes < 8) {//蓝牙未连接,且没有超过8次的连接次数
                            connectTimes++;
                            // Attempts are three seconds apart, so eight attempts span about 24
                            // seconds before the fallback below.
                            connect(mac);
                            handler.sendEmptyMessageDelayed(RECONECT, RECHECK);//每次间隔三秒，发送一次重连命令
                        }else {
                            if (isDelingUnlocking){
                                unlockFaided(true);
                            }else {
                                unlockFaided();
                            }
                        }
                    }
                    break;
                case CHECK_LOCK://读取锁状态
                    // Keeps polling until the server confirms the lock is open; msg.obj carries
                    // the lock number and is copied to the next message.
                    if(isunlock == null || !isunlock){
                        // Fourteen polls two seconds apart give roughly 28 seconds before the
                        // failure text and dialog appear.
                        if (check_times < 14){
                            String denumber = (String) msg.obj;
                            checkLockStatus(denumber);
                            Message message = handler.obtainMessage();
                            message.what = CHECK_LOCK;
                            message.obj = msg.obj;
                            check_times++;
                            handler.sendMessageDelayed(message , CHECK_DELAY);
                        }else {
                            mTvMsg.setText(getString(R.string.unlock_failed));
                            if (isShownDialog){
                                showChooseDialog(getString(R.string.unlock_failed_not_sure));
                                isShownDialog = false;
                            }
                            mTvSkip.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                case CHECK_LOCK_NORESPONSE://检测锁无返回状态
                    // A single status query with no rescheduling, used after a failed request so
                    // that the retries are counted by no_response.
                    if (isunlock == null || !isunlock) {
                        String denumber = (String) msg.obj;
                        checkLockStatus(denumber);
                    }
                    break;
                case GET_MAC:
                    getMac();
                    break;
                case CHECK_BN_PERMISION://蓝牙开锁网络权限验证
                    // Skipped once the server has granted Bluetooth unlock.
                    if (!canBluetoothUnlock){
                        getMacPermission(url);
                    }
                    break;
                default:
                    // Countdown tick from count(), showing the seconds left: 3, then 2, then 1.
                    mTvSkip.setText(msg.what + "秒后自动跳转");
                    break;
            }
        }
    };
    private String exist ="取消";
    private String rescan ="重新扫描";
    private String netUnlock ="网络开锁";
    private String titleOutOfTime ="超时";
    private String contentOutOfTime ="未检测到该设备";
    /**
     * Shown when the scan times out and no order exists; any previous copy is dismissed first so
     * only one dialog is on screen. Pure Bluetooth locks are offered cancel or rescan, and other
     * locks network unlock or rescan. Rescan restarts scanning for mac only when the service is
     * bound and mac is non-empty.
     */
    void showOutOfTimeDialog(){
        if (outOfTimeDialog !=null){
            outOfTimeDialog.dismiss();
        }
        //纯蓝牙锁只能取消或重新扫描
        if (isPureBluetooth){
            outOfTimeDialog = new MyCustomDialog(this, new String[]{exist ,rescan}
                    , titleOutOfTime, contentOutOfTime
                    , new MyCustomDialog.OnCustomDialogListener() {
                @Override
                public void back(View v) {
                    if(v.getId() == R.id.btn_canceld) {//取消
                        // Cancel on a pure Bluetooth lock ends on the failure screen and its
                        // countdown.
                        unlockFaided(true);
                    }else if(v.getId() == R.id.btn_confirmd) { //重新扫描
                        if (bluetoothLeService!=null&&!TextUtils.isEmpty(mac)){
                            bluetoothLeService.setmBluetoothDeviceAddress(mac);
                            bluetoothLeService.startScan();
                        }
                    }
                }
            }
            );
        }else{
            outOfTimeDialog = new MyCustomDialog(this, new String[]{netUnlock ,rescan}
                    , titleOutOfTime, contentOutOfTime
                    , new MyCustomDialog.OnCustomDialogListener() {
                @Override
                public void back(View v) {
                    if(v.getId() == R.id.btn_canceld) {//网络开锁
                        // Network unlock must not be offered once an order exists. outOfTime only
                        // shows this dialog before any order; an order made while it was open
                        // makes the tap do nothing.
                        if (isCreateOrder||iscreateNOrder){
                            return;
                        }
                        unLocking(url);
                    }else if(v.getId() == R.id.btn_confirmd) { //重新扫描
                        if (bluetoothLeService!=null&&!TextUtils.isEmpty(mac)){
                            bluetoothLeService.setmBluetoothDeviceAddress(mac);
                            bluetoothLeService.startScan();
                        }
                    }
                }
            }
            );
        }
        outOfTimeDialog.show();
    }
    /**
     * 开锁失败，显示失败信息
     */
    private void unlockFaided(boolean isOutOfThirthy) {
        // Only true has an effect: it hides the progress ring, shows the failure text and starts
        // the countdown that closes the screen after about three seconds. False leaves the screen
        // unchanged.
        if (isOutOfThirthy){//开锁失败，提示失败信息
            ringView.setVisibility(View.GONE);
            mTvMsg.setText(getString(R.string.unlock_failed));
            count();
            mTvSkip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty body, so back presses do nothing while this screen is shown.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 检测车锁是否已开锁
     * @param denumber 锁编号
     */
    private void checkLockStatus(String denumber) {
        // Asks the server whether lock denumber is open. A successful request with no body
        // requeues CHECK_LOCK, and so does a status other than 1 the first time it is seen. Status
        // 1 caches the lock number and riding status "1", posts UNLOCKING_SUCCESS, spins the
        // wheels and starts the countdown. A server error code shows its message and counts down.
        apiHelper.checkLock(userId, denumber, getHttpUIDelegate(), "", new ApiCallback<LockStatusModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, LockStatusModel data) {
                super.onApiCallback(response, data);
                if(response.isSuccessful() ) {
                    if (data == null){
                        handler.obtainMessage(CHECK_LOCK, denumber).sendToTarget();
                    } else if(Config.API_CODE_OK.equals(data.code)) {

                        if (data.getData().getR1_Status() == 1){
                            mTvMsg.setText("开锁成功");
                            isunlock = true;
                            mACache.put(Config.DENUMBER , denumber);
                            mACache.put(Config.RIDING_STATUS , "1");
                            EventUtil.post(UNLOCKING_SUCCESS);
                            //动画
                            wheelRotation();
                            ringView.setVisibility(View.GONE);
                            count();
                            mTvSkip.setVisibility(View.VISIBLE);
                        }else {
                            if (!isResponseClosed){
                                handler.obtainMessage(CHECK_LOCK , denumber).sendToTarget();
                                isResponseClosed = true;
                            }
                        }

                    } else {
                        mTvMsg.setText(data.codeMsg);
                        count();
                        mTvSkip.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A failed request is retried up to five times, two seconds apart, through
                    // CHECK_LOCK_NORESPONSE; the sixth failure shows the failure dialog once.
                    if (no_response < 5){
                        no_response++;
                        handler.sendMessageDelayed(handler.obtainMessage(CHECK_LOCK_NORESPONSE ,denumber ),CHECK_DELAY);
                    } else {
                        mTvMsg.setText(R.string.unlock_failed);
                        if (isShownDialog){
                            showChooseDialog(getString(R.string.unlock_failed_not_sure));
                            isShownDialog = false;
                        }
                        mTvSkip.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Failure dialog: either button dismisses it and posts message 0, which finishes the activity.
     */
    private void showChooseDialog(String message) {
        unlockFieldDialog = new MyCustomDialog(this, new String[]{"取消", "确定"}
                , getString (R.string.unlock_failed),message
                , new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View v) {
                if (unlockFieldDialog != null) {
                    unlockFieldDialog.dismiss();
                }
                handler.sendEmptyMessage(0);
            }
        }
        );
        unlockFieldDialog.show();
    }


    /**
     * A background thread posts 3, 2, 1 and 0 to handler one second apart. The handler shows the
     * seconds left and finishes the activity on 0. Each call starts its own thread, so two calls
     * send two sets of ticks.
     */
    private void count() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 3; i >= 0; i--) {
                    handler.sendMessage(handler.obtainMessage(i));
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Clears state left by an earlier ride before the views exist: the riding status is reset
        // to "0", and the cached order id, key and booking flag are removed, so createOrder finds
        // no existing order.
        mACache = ACache.get(this);
        // 重置骑行状态
        mACache.put(Config.RIDING_STATUS , "0");
        // 删除蓝牙订单号
        mACache.remove(Config.p2_LogId);
        mACache.remove(Config.B_KEY);
        backVisible = false;
        mACache.remove(Config.BOOK_FLAG);
    }

    @AfterViews
    void initUI() {
        ivLeftWheel = (ImageView) findViewById(R.id.iv_left_wheel);
        ivRightWheel = (ImageView) findViewById(R.id.iv_right_wheel);
        ringView = (RingView) findViewById(R.id.ringview);

        // 获取用户id，用于开锁接口
        mACache = ACache.get(this);
        userId =  mACache.getAsString(Config.USER_ID);
        StatusUtil.setStatus(this,"#FFFFFF" , true);
        // The scanned QR content; it must not be null, because its length is read below.
        url = getIntent().getStringExtra("url");
        lock_num_length = getResources().getInteger(R.integer.lock_num_length);
        // A url shorter than lock_num_length cannot hold a lock number, so the scan is rejected
        // with the incorrect-scan text.
        if (url.length() < lock_num_length){
            unlockFaided(true , getString(R.string.incorect_scan));
        }else {
            // Keeps the last lock_num_length characters: for a length of 8 and a url ending in
            // "=A12345678" this gives "12345678". GET_MAC then starts the flow.
            bluetoothLockNumber = url.substring(url.length() - lock_num_length , url.length());
            handler.sendEmptyMessage(GET_MAC);
        }
    }

    /**
     * Network unlock. It runs at most once per activity, and not at all once a Bluetooth order
     * exists, because iscreateNOrder is set before the request. Every outcome except low balance,
     * an existing order or another error code starts CHECK_LOCK polling with the lock number.
     */
    private void unLocking(String url) {
        if (!(isCreateOrder || iscreateNOrder)){
            iscreateNOrder = true;
            if (userId == null){
                userId = mACache.getAsString(Config.USER_ID);
            }
            if (url.length() < lock_num_length){
                unlockFaided(true , getResources().getString(R.string.incorect_scan));
            }
            // Same suffix rule as initUI: the last lock_num_length characters form the lock
            // number.
            final String lockNum = url.substring(url.length() - lock_num_length , url.length());
            apiHelper.unlocking(userId, url, getUnlockHttpDelegate(handler,lockNum), "网络开锁中"
                    , new ApiCallback<LockModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, LockModel data) {
                            if(response.isSuccessful() ) {
                                if(data == null){//无返回数据
                                    handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
                                } else  if(data.code.equals(Config.API_CODE_OK)) {// 请求成功
                                    handler.obtainMessage(CHECK_LOCK,lockNum).sendToTarget();
                                } else if (data.code.equals(Config.API_CODE_LACK_MONEY)) {
                                    toast(data.codeMsg);
                                    finish();
                                } else if (Config.API_CODE_ORDERED.equals(data.code)){
                                    toast(data.codeMsg);
                                    finish();
                                }else {
                                    mTvMsg.setText(data.codeMsg);
                                    count();
                                    mTvSkip.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // A failed request also starts polling the lock status.
                                handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
                            }
                        }
                    }
            );
        }
    }
    /**
     * Failure with custom text; unlike the one-argument form it leaves the progress ring visible.
     */
    private void unlockFaided(boolean isOutOfThirthy, String msg) {
        if (isOutOfThirthy){//开锁失败，提示失败信息
            mTvMsg.setText(msg);
            count();
            mTvSkip.setVisibility(View.VISIBLE);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key press so it never reaches the activity's default handling.
        if (event.getAction() == KeyEvent.ACTION_DOWN
                && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Binds the service or rescans through initBLE, registers the GATT broadcast receiver, and
     * asks for coarse location unless an unlock has already succeeded. No connect, discovery or
     * data event reaches parseData until the receiver is registered.
     */
    private void intiBlueTooth() {
        initBLE();
        registerReceiver(broadcastReceiver, SampleGattAttributes.makeGattUpdateIntentFilter());
        if(unlockstate == null  || !unlockstate){
            requestBluetoothPermission();
        }
    }

    /**
     * Enters the Bluetooth unlock phase once an order exists; with isDelingUnlocking set, later
     * failures end on the failure screen instead of falling back to network unlock.
     */
    private void unLocking(String mac, boolean isOutOfThirthy) {
        isDelingUnlocking = true;
        isSucess = false;
        //连接
        handler.sendEmptyMessage(RECONECT);
    }
    /**
     * Starts a GATT connect on the app-wide service, but only when no network unlock was called
     * and no link is up. With no service or a bad MAC, the scan-from-home flow falls back through
     * unlockFaided(), while the Bluetooth unlock phase fails only when mac is non-null.
     */
    private void connect(String mac) {
        if (!iscreateNOrder && !isBConnected) {
            BluetoothLeService bluetoothService = App.getInstance().getBluetoothLeService();
            if (bluetoothService != null && StringUtils.checkMac(mac)){
                bluetoothService.closeTempt();
                bluetoothService.connect(mac);
            }else if (!isDelingUnlocking){
                unlockFaided();
            }else if (mac != null){
                unlockFaided(true);
            }
        }
    }

    /**
     * Binds BluetoothLeService on first use, and onServiceConnected then starts the scan; when the
     * service is already bound, scanning for mac restarts directly.
     */
    private void initBLE() {
        if (bluetoothLeService == null){
            bindService(new Intent(this, BluetoothLeService.class), connection, Context.BIND_AUTO_CREATE);
        } else if (!TextUtils.isEmpty(mac)){
            bluetoothLeService.setmBluetoothDeviceAddress(mac);
            bluetoothLeService.startScan();
        }
    }

    private void requestBluetoothPermission() {
        // Request code 101 is stored by requestPermission and compared again in
        // onRequestPermissionsResult.
        requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
    }

    private int REQUEST_CODE_PERMISSION = 0x99;
    public void requestPermission(String[] permissions, int requestCode) {
        // Each request replaces the stored code, so only the result of the newest request is
        // checked.
        REQUEST_CODE_PERMISSION = requestCode;
        if (!checkPermissions(permissions)) {
            List<String> needPermissions = getDeniedPermissions(permissions);
            // 对于denied（被拒绝）的权限，开始申请权限
            ActivityCompat.requestPermissions(this, needPermissions.toArray(new String[needPermissions.size()]),
                    REQUEST_CODE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied result leads to the settings dialog; granted results do nothing here.
        if (requestCode == REQUEST_CODE_PERMISSION && !verifyPermissions(grantResults)) {
            //权限请求失败
            permissionFail(REQUEST_CODE_PERMISSION);
            showTipsDialog();
        }
    }
    public void permissionFail(int requestCode) {
        //权限请求失败回调函数
    }

    /**
     * 检测所有权限是否已授予，有未授予的返回false
     */
    private boolean checkPermissions(String[] permissions) {
        // Runtime permissions exist only from Android 6.0 (API 23), so on older versions every
        // permission counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//检测所有需要的权限
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 筛选申请权限
     */
    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            // A permission is requested again when it is denied or when the system reports that a
            // rationale should be shown.
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                needRequestPermissionList.add(permission);
            }
        }
        return needRequestPermissionList;
    }


    /**
     * 验证权限是否全部申请结果
     */
    private boolean verifyPermissions(int[] grantResults) {
        // An empty result array, which Android delivers when the request is interrupted, counts as
        // granted here.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 缺少权限提示，可跳到APP设置界面授权
     */
    private void showTipsDialog() {
        // Cancel finishes the activity; confirm opens the app's system settings page and leaves
        // this dialog showing.
        canceBluetoothDialog =  new MyCustomDialog(this, new String[]{"取消" ,"确定"}
                , "提示信息","当前应用缺少必要权限，该功能暂时无法使用。如若需要，请单击【确定】按钮前往设置中心进行权限授权。"
                , new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View v) {
                switch (v.getId()){
                    case R.id.btn_canceld:
                        if (canceBluetoothDialog != null){
                            canceBluetoothDialog.dismiss();
                            canceBluetoothDialog = null;
                        }
                        finish();
                        break;
                    case R.id.btn_confirmd:
                        startAppSettings();
                        break;
                    default:
                        break;
                }
            }
        }
        );
        canceBluetoothDialog.show();
    }
    private MyCustomDialog canceBluetoothDialog = null;
    /**
     * 网络开锁、蓝牙开锁提示弹框
     */
    private void showChooseDialog(){

        // Asks the user to turn on Bluetooth when the adapter is off and the lock can also be
        // opened over the network. Declining unlocks a non-pure lock over the network; accepting
        // rechecks the server permission and starts the Bluetooth setup. Both buttons dismiss the
        // dialog.
        useBluetoothDialog = new MyCustomDialog(this, new String[]{getString(R.string.not_use) ,"确定"}
                , getString(R.string.open_bluetooth),getString(R.string.bluetooth_require)
                , new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View v) {
                switch (v.getId()){
                    case R.id.btn_canceld://取消申请蓝牙模式
                        if (!isPureBluetooth){
                            // Reads the url from the intent again; it is the same extra that
                            // initUI stored in the url field.
                            unLocking(getIntent().getStringExtra("url"));
                        }
                        break;
                    case R.id.btn_confirmd://同意申请蓝牙模式
                        handler.sendEmptyMessage(CHECK_BN_PERMISION);
                        intiBlueTooth();
                        break;
                    default:
                        break;
                }
                useBluetoothDialog.dismiss();
            }
        }
        );
        useBluetoothDialog.show();
    }

    /**
     * 启动应用的设置
     */
    private void startAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A "package:" URI selects this app's details page in system settings.
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is the enable-Bluetooth request started in onServiceConnected.
        if (requestCode == 1) {
            // Bluetooth was turned on: the server permission is rechecked if not yet granted, then
            // mac is scanned for, or the service is bound first.
            if (resultCode == RESULT_OK) {
                if (!canBluetoothUnlock){
                    handler.sendEmptyMessage(CHECK_BN_PERMISION);
                }
                if (bluetoothLeService != null){
                    bluetoothLeService.setmBluetoothDeviceAddress(mac);
                    bluetoothLeService.startScan();
                }else {
                    initBLE();
                }
            } else if (resultCode == RESULT_CANCELED){
                // The user refused to turn Bluetooth on.
                showTipsDialog();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (isPaused) {
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override

    protected void onDestroy() {
        super.onDestroy();
        // Drops pending retries and countdown ticks so none of them runs against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered, which happens when the flow never reached intiBlueTooth; the catch
            // absorbs that case.
            if (broadcastReceiver != null && !broadcastReceiver.getDebugUnregister()){
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
        }catch (IllegalArgumentException e){
        }
        ivLeftWheel.clearAnimation();
        ivRightWheel.clearAnimation();
        try {
            // unbindService likewise throws if the service was never bound.
            if (connection != null) unbindService(connection);
        }catch (IllegalArgumentException e){
        }
        // The Bluetooth link is closed only when no Bluetooth order id is cached; while an order
        // id is cached, the app-wide service stays connected.
        if (mACache.getAsString(Config.p2_LogId) == null ){
            closeBluetooth();
        }
        if (canceBluetoothDialog != null ){
            canceBluetoothDialog.dismiss();
        }
        if (useBluetoothDialog != null){
            useBluetoothDialog.dismiss();
        }

        if (outOfTimeDialog !=null){
            outOfTimeDialog.dismiss();
            outOfTimeDialog = null;
        }
    }
    /**
     * Closes the app-wide BluetoothLeService stored on App, if one has been published.
     */
    public static void closeBluetooth() {
        BluetoothLeService bluetoothService = App.getInstance().getBluetoothLeService();
        if (bluetoothService !=null ){
            bluetoothService.close();
        }
    }
    /**
     * 获取蓝牙开锁的权限
     * @param url 二维码地址
     */
    private void getMacPermission(String url) {
        // Server check that this user may unlock the scanned lock over Bluetooth; it throws when
        // either id is null.
        if (userId == null || url ==null){
            throw new RuntimeException("网络请求蓝牙权限，参数空指针");
        }
        apiHelper.getBlueToothPermision(userId, url, getHttpUIDelegate() , "", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);
                // On success, canBluetoothUnlock stops any further CHECK_BN_PERMISION requests.
                if(response != null && response.isSuccessful() && data != null && Config.API_CODE_OK.equals(data.code)){
                    canBluetoothUnlock = true;
                    checkPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION});
                } else {
                    if(response ==null){
                        toast(R.string.error_client);
                    }else if(!response.isSuccessful()){
                        toast(R.string.request_fail);
                    }else{
                        if(data!=null) {
                            // The USED code gets one delayed retry after a resource-defined delay,
                            // and a second USED reply shows the failure dialog. Any other error
                            // code shows the dialog at once. These branches return without
                            // counting a retry.
                            if (Config.API_CODE_USED.equals(data.code)){
                                if (!isShownUsed){
                                    handler.sendEmptyMessageDelayed(CHECK_BN_PERMISION , getResources().getInteger(R.integer.check_bluetooth_net_permision_used));
                                    isShownUsed = true;
                                    return;
                                }else {
                                    if (isShownDialog){
                                        showChooseDialog(data.codeMsg);
                                        isShownDialog = false;
                                    }
                                    return;
                                }
                            }else {
                                if (isShownDialog){
                                    showChooseDialog(data.codeMsg);
                                    isShownDialog = false;
                                }
                                return;
                            }
                        } else {
                            toast(R.string.no_data);
                        }
                    }
                    // A null response, an HTTP failure or an empty body is retried at once up to a
                    // resource-defined count; after that, INTERNET_UNLOCK falls back through
                    // unlockFaided().
                    if (checkBluetoothNetPermision < getResources().getInteger(R.integer.check_bluetooth_net_permission_times)){
                        handler.sendEmptyMessage(CHECK_BN_PERMISION);
                        checkBluetoothNetPermision ++;
                    }else {
                        handler.sendEmptyMessage(INTERNET_UNLOCK);
                    }
                }
            }
        });
    }
    /**
     * Set once the server allows Bluetooth unlock; CHECK_BN_PERMISION and onActivityResult skip
     * the check after that.
     */
    boolean canBluetoothUnlock = false;
    /**
     * Fetches the MAC, password, key and pure flag for the scanned lock. When Bluetooth is on, or
     * the lock is pure Bluetooth, setup starts at once; otherwise the user is asked whether to use
     * Bluetooth. Any failure ends on the failure screen.
     */
    private void getMac() {
        if (userId == null || bluetoothLockNumber == null){
            throw new NullPointerException("null pointer when get mac");
        }
        apiHelper.getMac(userId, bluetoothLockNumber, getHttpUIDelegate(), "", new ApiCallback<MacModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MacModel data) {
                super.onApiCallback(response, data);
                if(response.isSuccessful() ){
                    if(data != null) {
                        if (Config.API_CODE_OK.equals(data.code)) {
                            mac = data.getData().getMacaddress();
                            paswd = data.getData().getPass();
                            key = data.getData().getKey();
                            // The pure flag decides whether network unlock is offered as a
                            // fallback anywhere in this class.
                            isPureBluetooth = data.getData().isPure();

                            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                            if ( adapter!= null && adapter.isEnabled()){
                                handler.sendEmptyMessage(CHECK_BN_PERMISION);
                                intiBlueTooth();
                            }else if (isPureBluetooth){
                                Log.i(TAG, "onApiCallback: pure bluetooth");
                                handler.sendEmptyMessage(CHECK_BN_PERMISION);
                                intiBlueTooth();
                            } else {
                                //显示蓝牙弹框
                                showChooseDialog();
                            }
                        } else {//获取mac失败
                            toast(data.codeMsg);
                            unlockFaided(true);
                        }
                    } else {
                        unlockFaided(true);
                    }
                } else {
                    unlockFaided(true);
                }
            }
        });
    }
    /**
     * 打开开锁、创建订单
     */
    private void createOrder() {
        // A Bluetooth order is created only when neither path has started one and no order id is
        // cached. isCreateOrder is set before the request so that repeated CREATE_B_ORDER messages
        // do not create a second order.
        if(!(isCreateOrder || iscreateNOrder) && mACache.getAsString(Config.p2_LogId) == null) {// 还没生成订单
            isCreateOrder = true;
            apiHelper.createBluetoothOrder(userId , bluetoothLockNumber, getHttpUIDelegate(), ""
                    , new ApiCallback<BOderModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, BOderModel data) {
                            super.onApiCallback(response, data);
                            if(response.isSuccessful() ){
                                if(data != null && Config.API_CODE_OK.equals(data.code)) {// 订单创建成功
                                    // Keeps the first order number; a later success that finds
                                    // orderNumber already set is only logged.
                                    if(orderNumber == null) { // 没有生成订单号
                                        orderNumber = data.getData().getData();
                                        // The order id, lock number and key go to ACache;
                                        // onDestroy leaves the Bluetooth link open while the order
                                        // id is cached.
                                        mACache.put(Config.p2_LogId,orderNumber);
                                        mACache.put(Config.DENUMBER, bluetoothLockNumber);
                                        mACache.put(Config.B_KEY,key);
                                        if (orderNumber != null){
                                            // If already connected, the unlock frame is sent now;
                                            // otherwise the Bluetooth unlock phase starts and the
                                            // lock is reconnected.
                                            if (isBConnected){
                                                unlock(paswd,key);
                                            }else {
                                                unLocking(mac, true);
                                            }
                                        }else {
                                            unlockFaided(true);
                                        }
                                    } else {
                                        Log.e("mTag",logPath+"order Number !=null ,有生成过一个订单");
                                    }
                                }else {
                                    unlockFaided(true);
                                }
                            }else {
                                unlockFaided(true);
                            }
                        }
                    });

        }
    }

    /**
     * 更新订单
     */
    private void updateOrder() {
        // Reports the opened lock to the server for orderNumber. On success the key and token are
        // handed to the bound service before UNLOCK_SUCESS shows success. Does nothing when no
        // order exists.
        if (orderNumber != null){
            apiHelper.updateBluetoothOrder(userId , orderNumber,bluetoothLockNumber, getHttpUIDelegate(), "" , new ApiCallback<BaseDTOModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful()){
                        if (data != null && Config.API_CODE_OK.equals(data.code)){
                            if (bluetoothLeService != null){
                                bluetoothLeService.setKey(key);
                                bluetoothLeService.setToken(token);
                            }
                            handler.sendEmptyMessage(UNLOCK_SUCESS);
                        } else {
                            unlockFaided(true);
                        }
                    } else {
                        unlockFaided(true);
                    }
                }
            });
        }
    }
    /**
     * 上传电量和位置，结束订单
     *
     * @param battery 电量
     */
    private void lockSuccess(String battery) {
        // Needs a non-empty battery string and a known map position from CamelBikeFragment;
        // otherwise nothing is sent.
        if(!TextUtils.isEmpty(battery) && CamelBikeFragment.myPosition != null) {
            // 请求网络，关账户
            double lat = CamelBikeFragment.myPosition.latitude;
            double lng = CamelBikeFragment.myPosition.longitude;
            double[] result = GCJ2WGS.transform(lat , lng);
            // US symbols force '.' as the decimal separator whatever the device locale, and
            // "#.#####" keeps at most five decimals, so 31.2304161 becomes "31.23042".
            DecimalFormat df = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US));
            Log.i(TAG, "onLocationGet: finish order");
            apiHelper.finishOrder(userId, orderNumber, bluetoothLockNumber, battery, df.format(result[0]), df.format(result[1]), getHttpUIDelegate(),"", new ApiCallback<BaseDTOModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                    super.onApiCallback(response, data);
                    if(response.isSuccessful() ){
                        if(data != null && Config.API_CODE_OK.equals(data.code)) {
                        }
                    }
                }
            });
        }
    }
    /**
     * 车锁开锁成功后做的事情
     *
     */
    private void unlockSucess() {
        // Bluetooth success: setting unlockstate to true stops intiBlueTooth from asking for the
        // permission again.
        mTvMsg.setText("开锁成功");
        unlockstate = true;
        mACache.put(Config.DENUMBER , bluetoothLockNumber);
        EventUtil.post(UNLOCKING_SUCCESS);
        count();
        mTvSkip.setVisibility(View.VISIBLE);
        ringView.setVisibility(View.GONE);
        wheelRotation();
    }

    // 蓝牙开锁失败，改用网络开锁；纯蓝牙锁没有网络开锁，提示失败
    private void unlockFaided() {
        // Cancels every pending retry first. With no order yet, a pure Bluetooth lock fails and
        // any other lock is unlocked over the network; once an order exists, nothing further
        // happens.
        handler.removeCallbacksAndMessages(null);
        // 订单没有创建的情况下
        if (!isCreateOrder && !iscreateNOrder){
            if (isPureBluetooth){
                unlockFaided(true);
            }else {
                unLocking(url);
            }
        }
    }

    /**
     * 发送获取令牌命令
     *
     * @param key   密钥
     */
    public void getToken(byte[] key) {
        // Writes the gettoken frame with key; the reply arrives as ACTION_BLE_REAL_DATA, and
        // parseData fills token. With no service or no key, the Bluetooth phase fails and the scan
        // flow falls back.
        BluetoothLeService service = App.getInstance().getBluetoothLeService();
        if (service!=null && key != null){
            service.writeCharacteristic( gettoken, key);
        }else {
            if (isDelingUnlocking) {
                unlockFaided(true);
            }else {
                unlockFaided();
            }
        }
    }

    /**
     * 解析车锁返回数据
     *
     * @param data 数据
     * @param key 网络密钥
     */
    private void parseData(String data , byte[] key) {
        // Only the first 16 bytes of the hex payload are decrypted, so data must hold at least 32
        // hex digits. Replies are told apart by the leading hex digits of the decrypted block.
        byte[] hexStringToBytes = HexUtils.hexStringToBytes(data);

        // 解密
        byte[] temp = new byte[16];
        System.arraycopy(hexStringToBytes, 0, temp, 0, temp.length);

        byte[] decrypt = BluetoothLeService.Decrypt(temp, key);

        // For example, a block that starts with the bytes 0x06 0x02 becomes "0602...", which
        // matches the first branch.
        String decryptString = HexUtils.bytesToHexString(decrypt).toUpperCase();

        if (decryptString.startsWith("0602")) {// 动态令牌
            if(decrypt != null && decrypt.length == 16) {
                if(token == null) {
                    token = new byte[4];
                }
                // The token is bytes 3 to 6 of the block; once it is set, the lock state query
                // posted as B_LOCK_STATE can be built.
                if(decrypt[0] == 0x06 && decrypt[1] == 0x02) {
                    token[0] = decrypt[3];
                    token[1] = decrypt[4];
                    token[2] = decrypt[5];
                    token[3] = decrypt[6];
                    handler.sendEmptyMessage(B_LOCK_STATE); //查询锁状态
                }
            }
        } else if(decryptString.startsWith("0202")) { //锁订单返回
            if(decryptString.startsWith("020201FF")) {
            } else {
                if (decrypt != null){
                    // Byte 3 is passed as a signed decimal string: 0x50 gives "80" and 0x9C gives
                    // "-100".
                    lockSuccess(String.valueOf(decrypt[3]));
                }
            }
        } else if (decryptString.startsWith("0502")) {
            // "05020101" ends in failure. Any other 0502 reply counts as opened: the ride is
            // cached and, if no network unlock was called, UPDATE_B_ORDER reports it.
            if (decryptString.startsWith("05020101")) {
                unlockFaided(true);
            } else {
                isUnlockSucess = true;
                if (!iscreateNOrder){
                    mACache.put(Config.p2_LogId,orderNumber);
                    mACache.put(Config.DENUMBER , bluetoothLockNumber);
                    mACache.put(Config.B_KEY , key);
                    mACache.put(Config.B_MAC , mac);
                    handler.sendEmptyMessage(UPDATE_B_ORDER);
                }
            }
        } else if(decryptString.startsWith("050F")) {
            if(decryptString.startsWith("050F0101")) {
                // Lock state reply "050F0101": with a Bluetooth order in progress UNLOCK is sent;
                // with no order yet one is created, and that order then sends the unlock; after a
                // network unlock the reply is only logged.
                if (isCreateOrder && !iscreateNOrder && isDelingUnlocking){// 订单已经生成，发送开锁命令
                    handler.sendEmptyMessage(UNLOCK );
                }else if (!isCreateOrder&& !iscreateNOrder){
                    handler.sendEmptyMessage(CREATE_B_ORDER);
                    if(handler.hasMessages(CREATE_B_ORDER)) {
                    }
                } else if(iscreateNOrder){
                    Log.d("mtag",logPath+"检测到网络开锁暂未成功");
                }

            } else {
                // Any other 050F reply shows a toast and closes the screen two seconds later.
                toast("锁已开启");
                // 2秒后关闭activity
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                } , 2000);
            }
        } else if( decryptString.startsWith("050D") ) {
            // "050D0101" removes the cached order id; any other 050D reply resends UNLOCK.
            if (decryptString.startsWith("050D0101")){
                handler.sendEmptyMessage(REMOVE_ORDER);
            }else {
                handler.sendEmptyMessage(UNLOCK);
            }
        } else if(decryptString.startsWith("0508")) {
            // Any 0508 reply except "05080101" asks for the battery level through CHECK_ENERGY.
            if(!decryptString.startsWith("05080101")) {
                handler.sendEmptyMessage(CHECK_ENERGY);
            }
        } else if(decryptString.startsWith("0505")) { //查询脚撑
            if(decryptString.startsWith("05050101")) {
            }
        } else if(decryptString.startsWith("CB0503")) {
            BluetoothLeService bluetoothService = App.getInstance().getBluetoothLeService();
            if(bluetoothService != null){
                // Needs paswd of at least six bytes and a token already set; the frame follows the
                // same 16-byte layout as unlock, with a different second byte.
                bluetoothService.writeCharacteristic( new byte[] {0x05, 0x04, 0x06, paswd[0], paswd[1], paswd[2], paswd[3], paswd[4], paswd[5], token[0], token[1], token[2], token[3], 0x00, 0x00, 0x00} , key);
            }
        }
    }
    //发送开锁命令
    private void unlock(byte[] paswd, byte[] key) {
        // Does nothing when paswd or key is missing; token must be set, because its four bytes go
        // into the frame.
        if (paswd != null && key != null){
            BluetoothLeService bluetoothService = App.getInstance().getBluetoothLeService();
            if(bluetoothService != null) {
                // A 16-byte frame: three fixed header bytes, six password bytes, four token bytes
                // and three zero bytes of padding.
                sendDataBytes = new byte[] {
                        0x05, 0x01, 0x06, paswd[0], paswd[1], paswd[2], paswd[3], paswd[4], paswd[5], token[0], token[1], token[2], token[3], 0x00, 0x00, 0x00};
                bluetoothService.writeCharacteristic(sendDataBytes, key);
            } else {
                unlockFaided(true);
            }
        }
    }

    /**
     * @param key 网络密钥
     */
    private void getLockState(byte[] key) {
        if (key != null){
            BluetoothLeService bluetoothService = App.getInstance().getBluetoothLeService();
            if (bluetoothService != null) {
                // The token occupies bytes 4 to 7, and the remaining eight bytes are zero.
                sendDataBytes = new byte[] { //查询
                        0x05, 0x0E, 0x01, 0x01, token[0], token[1], token[2],
                        token[3], 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,0x00};
                bluetoothService.writeCharacteristic(sendDataBytes, key);
                return;
            }
        }
        // With no key or no service, the Bluetooth flow shows a final failure, while the
        // scan-from-home flow falls back to network unlock (a pure Bluetooth lock fails).
        if (isDelingUnlocking){
            unlockFaided(true);
        }else {
            unlockFaided();
        }
    }

    /**
     * Set by onServiceConnected and cleared on disconnect; App also holds it once initBluetooth
     * succeeds.
     */
    BluetoothLeService bluetoothLeService;
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registers callbacks for scan and connect events, then calls initBluetooth. Only when
            // that succeeds is the service published on App; scanning then starts, or the user is
            // first asked to enable Bluetooth with request code 1.
            bluetoothLeService = ((BluetoothLeService.LocalBinder)service).getService();
            bluetoothLeService.setUnlockFailed(new BluetoothLeService.IUnlockFailed() {
                @Override
                public void unlockFailed(int status , int newState) {
                    toast("蓝牙连接失败 status :" + status + " new State : " +newState);
                }

                @Override
                public void scannerNull() {
                    // Scanner unavailable: a non-pure lock outside the Bluetooth phase is unlocked
                    // over the network; otherwise the unlock fails.
                    toast("扫描失败 scanner null,网络开锁");
                    if (!isDelingUnlocking&&!isPureBluetooth){
                        unLocking(url);
                    }else {
                        unlockFaided(true);
                    }
                }

                @Override
                public void outOfTime() {
                    Log.w(TAG, "outOfTime: scan out of time");
                    // Offers the dialog only while no order of either kind exists.
                    if (!isCreateOrder&&!iscreateNOrder){
                        showOutOfTimeDialog();
                    }
                }

                @Override
                public void notDiscoverable() {
                    // 蓝牙设备不可见，重新连接
                    Log.w("mTag", "蓝牙设备不可见");
                    if (mac != null){
                        handler.obtainMessage(RECONECT , mac).sendToTarget();
                    }
                }

                @Override
                public void findDevice() {
                    // 发现设备后连接
                    if (mac == null){
                        throw new RuntimeException("mac is null when find device !");
                    }
                    toast(deviceFind);
                    // The RECONECT case does not read the mac in msg.obj; it reconnects using the
                    // mac field.
                    handler.obtainMessage(RECONECT , mac).sendToTarget();
                }
            });

            if(bluetoothLeService.initBluetooth(Build.VERSION.SDK_INT)){
                App.getInstance().setBluetoothLeService(bluetoothLeService);
                BluetoothAdapter adapter = bluetoothLeService.getmBluetoothAdapter();
                if (adapter != null && !adapter.isEnabled()){
                    Intent enableBT = new  Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBT, 1);
                }else {
                    bluetoothLeService.setmBluetoothDeviceAddress(mac);
                    bluetoothLeService.startScan();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            bluetoothLeService = null;
        }
    };
    private String deviceFind = "发现设备";
    // 广播
    private BroadcastReceiver broadcastReceiver =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts from BluetoothLeService set the connection flags that RECONECT and
            // CHECK_SERVICE read.
            switch (action) {
                case SampleGattAttributes.ACTION_GATT_CONNECTED:
                    // A new link cancels pending reconnect and token retries unless a network
                    // unlock was called, then waits three seconds for service discovery.
                    if (!iscreateNOrder){
                        handler.removeCallbacksAndMessages(null);
                    }

                    handler.sendEmptyMessageDelayed(CHECK_SERVICE , RECHECK);

                    isBConnected = true;
                    isSucess = true;
                    isfind = false;
                    // A new connection starts without a token, so GET_TOKEN sends a fresh request.
                    token = null;
                    break;
                case SampleGattAttributes.ACTION_GATT_DISCONNECTED:
                    isBConnected = false;
                    isfind = false;
                    doGetToken = false;
                    token = null;
                    // Reconnects after a drop unless a network unlock was called.
                    if (!iscreateNOrder){
                        handler.sendEmptyMessage(RECONECT);
                    }
                    break;
                case SampleGattAttributes.ACTION_GATT_SERVICES_DISCOVERED:
                    isfind = true;
                    // 发送获取令牌命令
                    if(token == null){
                        // The token request goes out half a second after discovery.
                        handler.sendEmptyMessageDelayed(GET_TOKEN, 500);
                    }
                    break;
                case SampleGattAttributes.ACTION_BLE_REAL_DATA:// 蓝牙返回数据
                    if (intent.hasExtra("data")) {
                        final String data = intent.getStringExtra("data");
                        // Each data notification is decrypted with the key fetched in getMac.
                        parseData(data, key);
                    }
                    break;
                default:
                    break;

            }
        }
    };



    private byte[] paswd = null;
    private byte[] key = null;
    private String mac = null;

    /**
     * True once a Bluetooth order is being unlocked; failures then end on the failure screen
     * instead of falling back to network unlock.
     */
    private boolean isDelingUnlocking = false;//是否在蓝牙开锁过程中
    /**
     * null until a Bluetooth unlock succeeds; once true, intiBlueTooth skips the permission
     * request.
     */
    private Boolean unlockstate = null;

    private boolean isBConnected = false;
    private String orderNumber = null;
    private String bluetoothLockNumber = null;
    private boolean isSucess = false;
    /**
     * Fixed 16-byte frame sent by getToken.
     */
    byte[] gettoken = new byte[] {
            0x06, 0x01, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
    };
    /**
     * The last frame sent by unlock or getLockState.
     */
    byte[] sendDataBytes = null;
    /**
     * Four bytes copied from a 0602 reply; reset to null on every connect and disconnect.
     */
    private byte[] token = null;
    /**
     * Stays true until getMac reads the server's pure flag, so a failure before then ends without
     * network unlock.
     */
    boolean isPureBluetooth = true;
    /**
     * Both wheel images spin with the progressbar_rotate animation, which onDestroy clears.
     */
    private void wheelRotation() {
        if (ivRightWheel != null && ivRightWheel != null) {
            ivLeftWheel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.progressbar_rotate));
            ivRightWheel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.progressbar_rotate));
        }
    }
}
