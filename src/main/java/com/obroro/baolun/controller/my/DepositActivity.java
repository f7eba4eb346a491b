/*
 * Lets the user pay the deposit amount cached under Config.FOREGIFT through WeChat or Alipay.
 * initUI sets up the channel selector, shows the amount, registers a local broadcast receiver for
 * both pay actions and binds PayService. The pay button calls payCashPledge, which creates an
 * order on the server and, on success, builds jsonObject and starts the matching PayService
 * action. PayService reports the outcome by local broadcast; the receiver completes jsonObject,
 * opens PayResultActivity and finishes with a result. onDestroy undoes the registration and
 * binding made in initUI.
 */
package com.obroro.baolun.controller.my;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.controller.service.PayService;
import com.obroro.baolun.controller.wallet.PayResultActivity;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.HttpUIDelegate;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.CreateOrderModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_deposit)
public class DepositActivity extends BaseBackActivity {
    public static final String PAY_DEPOSIT_SUCCESS = "PAY_DEPOSIT_SUCCESS";
    /**
     * Result code set by back(); its value 0 is the same as Activity.RESULT_CANCELED.
     */
    public static final int PAY_DEPOSITE = 0;
    private static final String TAG = "DepositActivity";
    @ViewById(R.id.btn_pay)
    View btnPay;
    @ViewById(R.id.tv_price)
    TextView mTvPrice;
    RadioButton rbWeiXinPay;
    RadioButton rbAliPay;
    /**
     * True means Alipay is chosen, false means WeChat; it starts false to match the WeChat button
     * selected in initUI, and getPayment reads it.
     */
    public boolean isChecked = false;
    /**
     * Deposit amount read from ACache. It is shown in mTvPrice, sent to createOrder and returned
     * to the caller on success; if it is null, payCashPledge does nothing.
     */
    private String foregift;
    /**
     * Set only while bound to PayService; the Alipay path needs it, the WeChat path does not.
     */
    private PayService payService;
    /**
     * Order summary for PayResultActivity. It stays null until an order is created, so the
     * receiver shows no result screen before then.
     */
    private JSONObject jsonObject;

    @AfterViews
    void initUI() {
        rbAliPay = (RadioButton)findViewById(R.id.iv_check_alipay);
        rbWeiXinPay = (RadioButton)findViewById(R.id.iv_check_weixin);
        // WeChat is the default channel, matching isChecked false.
        rbWeiXinPay.setSelected(true);
        findViewById(R.id.layout_alipay).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Acts on press only when the choice actually changes; returning false lets the
                // layout keep handling the touch.
                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    if (!isChecked) {
                        rbAliPay.setSelected(true);
                        rbWeiXinPay.setSelected(false);
                        isChecked = true;

                        // performClick routes to onClick, whose default branch does nothing for
                        // the layouts.
                        v.performClick();
                    }
                }

                return false;
            }
        });
        findViewById(R.id.layout_weixin).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN){
                    if (isChecked) {
                        rbAliPay.setSelected(false);
                        rbWeiXinPay.setSelected(true);
                        isChecked = false;
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP){
                    // The WeChat row fires its click on release instead, whether or not the choice
                    // changed.
                    v.performClick();
                }

                return false;
            }
        });
        //初始化
        mACache = ACache.get(this);
        userId = mACache.getAsString(Config.USER_ID);
        foregift = mACache.getAsString(Config.FOREGIFT);
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);
        // Sets the currency unit, then append adds the amount after it, so a cached "99" shows as
        // the unit followed by 99.
        mTvPrice.setText(R.string.currency_unit);
        mTvPrice.append(foregift);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PayService.ACTION_WECHAT_PAY);
        intentFilter.addAction(PayService.ACTION_ALI_PAY);
        // Registered here, before the pay button can start a payment; unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        // Binding fills payService asynchronously through connection; until then an Alipay attempt
        // shows error_create_service.
        bindService(new Intent(this, PayService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    @Click({R.id.btn_pay, R.id.layout_alipay, R.id.layout_weixin})
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_pay:
                payCashPledge(getPayment());
                break;
            default:
                break;
        }
    }



    /**
     * Maps isChecked to the channel code that is passed to createOrder and compared against PayWay
     * in the order callback.
     */
    private String getPayment() {
        return isChecked
                ? Config.AlIPAY : Config.WXPAY;
    }

    @Override
    protected void back() {
        super.back();
        setResult(PAY_DEPOSITE);
    }

    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i("mTag", "onServiceConnected:  on service connected");
            PayService.PayServiceBinder binder = (PayService.PayServiceBinder) service;
            if (binder != null) {
                // Keeps the service instance so payCashPledge can hand it this activity before an
                // Alipay payment.
                payService = binder.getService();
                Log.i("mTag", "onServiceConnected: ");
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so payCashPledge shows an error instead of starting Alipay through a
            // disconnected service.
            payService = null;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes both registrations from initUI. The dialog is hidden and the delegate dropped, so
        // a late order callback finds it null.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(connection);
        if (httpUIDelegate != null) {
            httpUIDelegate.hideDialog(null, "");
            httpUIDelegate = null;
        }
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("mTag", "onReceive: " + intent.getAction());
            // Both action branches are handled the same way apart from the payment label; a
            // broadcast without keyResult just finishes.
            if (PayService.ACTION_WECHAT_PAY.equals(intent.getAction())) {
                if (intent.hasExtra(PayService.keyResult)) {
                    String payResult = intent.getStringExtra(PayService.keyResult);
                    // Any result other than RESULT_SUCCESS is treated as a failure.
                    if (PayService.RESULT_SUCCESS.equals(payResult)) {
                        // jsonObject is non-null only after an order was created in this activity;
                        // otherwise no result screen is opened and no result is set.
                        if (DepositActivity.this.jsonObject != null){
                            DepositActivity.this.jsonObject.put("payResult", true);
                            //将交易方式传入
                            DepositActivity.this.jsonObject.put("p1_Payment","微信");
                            PayResultActivity.goToPayResult(DepositActivity.this,DepositActivity.this.jsonObject);
                            Intent resultIntent = new Intent();
                            // The caller gets the amount back only when it is non-empty.
                            if (!TextUtils.isEmpty(foregift)){
                                resultIntent.putExtra("foregift",foregift);
                            }
                            DepositActivity.this.setResult(Activity.RESULT_OK,resultIntent);
                            finish();
                        }



                    } else {
                        if (DepositActivity.this.jsonObject != null){
                            DepositActivity.this.jsonObject.put("payResult",false);
                            DepositActivity.this.jsonObject.put("p1_Payment","微信");
                            PayResultActivity.goToPayResult(DepositActivity.this,DepositActivity.this.jsonObject);
                            DepositActivity.this.setResult(Activity.RESULT_CANCELED);
                            finish();
                        }

                    }
                }
                // Reached for every broadcast of this action, so the activity also closes when the
                // result extra is missing or no order exists.
                finish();
            } else if (PayService.ACTION_ALI_PAY.equals(intent.getAction())) {
                if (intent.hasExtra(PayService.keyResult)) {
                    String payResult = intent.getStringExtra(PayService.keyResult);
                    if (PayService.RESULT_SUCCESS.equals(payResult)) {
                        if (DepositActivity.this.jsonObject != null){
                            DepositActivity.this.jsonObject.put("payResult", true);
                            //将交易方式传入
                            DepositActivity.this.jsonObject.put("p1_Payment","支付宝");
                            PayResultActivity.goToPayResult(DepositActivity.this,DepositActivity.this.jsonObject);
                            Intent resultIntent = new Intent();
                            if (!TextUtils.isEmpty(foregift)){
                                resultIntent.putExtra("foregift",foregift);
                            }
                            DepositActivity.this.setResult(Activity.RESULT_OK,resultIntent);
                            finish();
                        }



                    } else {
                        if (DepositActivity.this.jsonObject != null){
                            DepositActivity.this.jsonObject.put("payResult",false);
                            DepositActivity.this.jsonObject.put("p1_Payment","支付宝");
                            PayResultActivity.goToPayResult(DepositActivity.this,DepositActivity.this.jsonObject);
                            DepositActivity.this.setResult(Activity.RESULT_CANCELED);
                            finish();
                        }


                    }
                }
                finish();
            }
        }
    };
    /**
     * Set for each payment attempt by payCashPledge and cleared in onDestroy; the order callback
     * checks it before hiding the dialog.
     */
    HttpUIDelegate httpUIDelegate = null;


    /**
     * 支付押金
     *
     * @param type 支付方式
     */
    private void payCashPledge(String type) {
        // Nothing is sent if the user id or deposit amount is missing from the cache, or if no
        // delegate is available.
        httpUIDelegate = getHttpUIDelegate();
        if (userId != null && foregift != null && httpUIDelegate != null) {
            apiHelper.createOrder(
                    userId,
                    foregift,
                    3,
                    type,
                    "",
                    httpUIDelegate,
                    "提交订单中",
                    new ApiCallback<CreateOrderModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse httpResponse, CreateOrderModel data) {
                            super.onApiCallback(httpResponse, data);
                            // The progress dialog is hidden first, whatever the outcome.
                            if (DepositActivity.this.httpUIDelegate != null){
                                DepositActivity.this.httpUIDelegate.hideDialog(httpResponse,"");
                            }
                            if (httpResponse.isSuccessful()) {
                                if (data != null) {
                                    // Server-side rejections show codeMsg; a failed HTTP response
                                    // or a null body shows nothing.
                                    if (data.code.equals(Config.API_CODE_OK)) {
                                        if (data.getData() != null) {
                                            DepositActivity.this.jsonObject = new JSONObject();
                                            DepositActivity.this.jsonObject.put("p3_PayType",
                                                    DepositActivity.this.getResources().getIntArray(R.array.PayType)[1]);
                                            DepositActivity.this.jsonObject.put("p2_Amount", String.valueOf(foregift));
                                            // Pay time in whole seconds, e.g. 12345678 ms becomes
                                            // 12345.
                                            DepositActivity.this.jsonObject.put("p4_PayTime", String.valueOf((System.currentTimeMillis() / 1000l)));
                                            final String orderNo = data.getData().getR2_OrderNo();
                                            String[] payWayArray = getResources().getStringArray(R.array.PayWay);
                                            // type is compared with PayWay entries to pick the
                                            // channel: entry 3 starts a WeChat payment, entry 1 an
                                            // Alipay one, and any other value starts nothing.
                                            if (payWayArray[3].equals(type)) {

                                                PayService.startActionWeChatPay(DepositActivity.this, data.getData().getR1_OrderInfo(), orderNo);

                                                // Disabled once a payment starts, so a second tap
                                                // cannot create another order; it is not re-enabled
                                                // here because the result broadcast finishes the
                                                // activity.
                                                DepositActivity.this.btnPay.setEnabled(false);
                                            } else if (payWayArray[1].equals(type)) {
                                                if (payService != null) {
                                                    // The Alipay path needs the bound service to hold
                                                    // this activity as its context before starting.
                                                    payService.setContext(DepositActivity.this);
                                                    PayService.startActionAliPay(DepositActivity.this,
                                                            data.getData().getR1_OrderInfo(),
                                                            orderNo);

                                                    DepositActivity.this.btnPay.setEnabled(false);

                                                } else {
                                                    // Reached when the service is not yet bound or has
                                                    // disconnected; the order already exists but no
                                                    // payment starts.
                                                    DepositActivity.this.toast(R.string.error_create_service);
                                                }
                                            }
                                        }

                                    } else {
                                        DepositActivity.this.toast(data.codeMsg);
                                    }

                                }
                            }

                        }
                    }
            );
        }

    }

}
