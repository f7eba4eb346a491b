/*
 * Runs WeChat and Alipay payments on an IntentService worker thread and reports results to the app
 * through local broadcasts. Callers start a payment with startActionWeChatPay or
 * startActionAliPay, which queue an intent carrying the order info and order number. isPaying
 * drops new requests until a payment ends in paySuccess or payFailed. Alipay returns its result
 * inline and goes straight to checkOrder, while WeChat only sends the request; a bound client
 * later calls the public paySuccess, which checks the saved orderNo with the server. Receivers
 * register with getIntentFilter and read keyResult and, on success, keyOrderData.
 */
package com.obroro.baolun.controller.service;

import android.app.Activity;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.ApiHelper;
import com.obroro.baolun.http.DefaultHttpUIDelegate;
import com.obroro.baolun.http.HttpUIDelegate;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.AlipayResultModel;
import com.obroro.baolun.model.OrderInfoModel;
import com.obroro.baolun.model.WXPayModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.Refer;

import java.util.Map;

public class PayService extends IntentService {
    /**
     * These action strings serve both as the service intent actions and as the broadcast actions
     * that carry results.
     */
    public static final String ACTION_ALI_PAY = "com.obroro.baolun.controller.action.service.BAZ";
    public static final String ACTION_WECHAT_PAY = "com.obroro.baolun.controller.service.action.FOO";
    private static final String EXTRA_ORDER_INFO = "com.obroro.baolun.controller.service.extra.PARAM1";
    private static final String EXTRA_ORDER_NUMBER = "com.obroro.baolun.controller.service.extra.PARAM2";
    public static String RESULT_SUCCESS = "RESULT_SUCCESS";
    public static String RESULT_FAILED = "RESULT_FAILED";
    public static String keyResult = "keyResult";
    public static String keyOrderData = "keyOrderData";
    /**
     * The Activity that Alipay's PayTask runs against; set by a bound client through setContext
     * and cleared in onBind.
     */
    public Context context;
    private IWXAPI iwxapi;
    private ApiHelper apiHelper;
    private String userId;
    private String token;
    private HttpUIDelegate httpUIDelegate;
    /**
     * Set when a payment starts and cleared only by paySuccess, payFailed or setPaying.
     */
    private boolean isPaying = false;
    /**
     * Order number of the WeChat payment in progress, read by the public paySuccess; cleared on
     * success but kept on failure.
     */
    private String orderNo;
    private PayServiceBinder mBinder = new PayServiceBinder();

    public PayService() {
        super("PayService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        iwxapi = WXAPIFactory.createWXAPI(this, null);
        iwxapi.registerApp(getString(R.string.weixin_app_id));
        apiHelper = new ApiHelper(this);
        ACache mACache = ACache.get(this);
        userId = mACache.getAsString(Config.USER_ID);
        // userId and token are read once when the service is created, so later logins are not seen
        // until the service is recreated.
        token = mACache.getAsString(Config.ACCESS_TOKEN);
        httpUIDelegate = new DefaultHttpUIDelegate(this, new Refer<>());
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public static void startActionWeChatPay(Context context, String orderInfo, String oderNumber) {
        Intent intent = new Intent(context, PayService.class);
        intent.setAction(ACTION_WECHAT_PAY);
        intent.putExtra(EXTRA_ORDER_INFO, orderInfo);
        intent.putExtra(EXTRA_ORDER_NUMBER, oderNumber);
        context.startService(intent);

    }

    public static void startActionAliPay(Context context, String orderInfo, String orderNumber) {
        Intent intent = new Intent(context, PayService.class);
        intent.setAction(ACTION_ALI_PAY);
        intent.putExtra(EXTRA_ORDER_INFO, orderInfo);
        intent.putExtra(EXTRA_ORDER_NUMBER, orderNumber);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_WECHAT_PAY.equals(action)) {
                final String orderInfo = intent.getStringExtra(EXTRA_ORDER_INFO);
                final String orderNumber = intent.getStringExtra(EXTRA_ORDER_NUMBER);
                // A request that arrives while another payment is in progress is dropped, not
                // queued.
                if (!isPaying) {
                    isPaying = true;
                    handleActionWeChat(orderInfo, orderNumber);
                }
            } else if (ACTION_ALI_PAY.equals(action)) {
                final String orderInfo = intent.getStringExtra(EXTRA_ORDER_INFO);
                final String orderNumber = intent.getStringExtra(EXTRA_ORDER_NUMBER);
                if (!isPaying) {
                    isPaying = true;
                    handleActionAliPay(orderInfo, orderNumber);
                }
            }
        }
    }

    /**
     * Entry point for a client that learns the payment result outside this service, such as
     * WeChat's callback; it checks the stored orderNo with the server.
     */
    public void paySuccess(String payWay) {
        checkOrder(orderNo, payWay);
    }

    private void paySuccess(String payWay, OrderInfoModel.Data data) {
        // The first PayWay entry selects the WeChat action; any other value, including Alipay's
        // second entry, broadcasts under the Alipay action.
        if (getResources().getStringArray(R.array.PayWay)[0].equals(payWay)) {
            Intent intent = new Intent(ACTION_WECHAT_PAY);
            intent.putExtra(keyResult, RESULT_SUCCESS);
            intent.putExtra(keyOrderData, data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            Intent intent = new Intent(ACTION_ALI_PAY);
            intent.putExtra(keyResult, RESULT_SUCCESS);
            intent.putExtra(keyOrderData, data);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        }
        orderNo = null;
        isPaying = false;
    }

    public void payFailed(String payWay) {
        if (getResources().getStringArray(R.array.PayWay)[0].equals(payWay)) {
            Intent intent = new Intent(ACTION_WECHAT_PAY);
            intent.putExtra(keyResult, RESULT_FAILED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        } else {
            Intent intent = new Intent(ACTION_ALI_PAY);
            intent.putExtra(keyResult, RESULT_FAILED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            Log.i("mTag", "payFailed: com.obroro.baolun.controller.action.service.BAZ");
        }
        // orderNo is kept here, unlike on success, so the same order can still be checked later.
        isPaying = false;
    }

    /**
     * Handle the WeChat pay action in the provided background thread with the provided
     * parameters.
     */
    private void handleActionWeChat(String orderInfo, String orderNumber) {
        // A missing order info throws on the worker thread before any state is saved.
        if (orderInfo == null) {
            throw new RuntimeException("order info is null ");
        }
        Log.i("mTag", "handleActionWeChat: order info " + orderInfo);
        orderNo = orderNumber;
        // The order number is also written to the cache, so it is still available if this service
        // instance is gone when WeChat reports back.
        ACache.get(this).put(Config.WX_ORDER_NO, orderNumber);
        // Turns backslash-escaped single quotes into plain ones before JSON parsing, for example
        // it\'s becomes it's.
        orderInfo = orderInfo.replace("\\'", "\'");
        WXPayModel wxPay = JSON.parseObject(orderInfo, WXPayModel.class);

        PayReq payReq = new PayReq();
        payReq.appId = wxPay.getAppid();
        payReq.partnerId = wxPay.getPartnerid();
        payReq.prepayId = wxPay.getPrepayid();
        payReq.packageValue = "Sign=WXPay";
        payReq.nonceStr = wxPay.getNoncestr();
        payReq.timeStamp = wxPay.getTimestamp();
        payReq.sign = wxPay.getSign();
        // The result is not returned here; isPaying stays set until paySuccess or payFailed is
        // called from outside.
        iwxapi.sendReq(payReq);
    }

    /**
     * Handle the Alipay pay action in the provided background thread with the provided
     * parameters.
     */
    private void handleActionAliPay(String orderInfo, String orderNumber) {
        // Without a context set through setContext, nothing runs and no result is broadcast, so
        // isPaying stays set.
        if (context != null) {
            final PayTask aliPay = new PayTask((Activity) context);
            // payV2 blocks this worker thread until the Alipay screen returns; the true argument
            // asks it to show its loading indicator.
            Map<String, String> result = aliPay.payV2(orderInfo, true);
            Log.i("Tag", result.toString());
            AlipayResultModel payResult = new AlipayResultModel(result);
            // 判断resultStatus 为9000则代表支付成功
            if (payResult.getResultStatus().equals("9000")) {
                // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                checkOrder(orderNumber, getResources().getStringArray(R.array.PayWay)[1]);
            } else {
                // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                payFailed(getResources().getStringArray(R.array.PayWay)[1]);
            }
        }

    }

    private void checkOrder(String orderNumber, final String payWay) {
        // With no cached user id or token, no query is sent and no broadcast follows.
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(token)) {
            apiHelper.checkOrder(userId, orderNumber, httpUIDelegate, "查询中", new ApiCallback<OrderInfoModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, OrderInfoModel orderInfoModel) {
                    super.onApiCallback(response, orderInfoModel);
                    if (response.isSuccessful()) {
                        // A successful response broadcasts success only when the body is present
                        // and its code is API_CODE_OK; every other outcome broadcasts failure.
                        if (orderInfoModel != null && orderInfoModel.code.equals(Config.API_CODE_OK))
                                paySuccess(payWay, orderInfoModel.getData());
                            else
                                payFailed(payWay);
                    } else
                        payFailed(payWay);
                }
            });
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Binding clears the context, so a client must call setContext again after binding before
        // an Alipay payment.
        context = null;
        return mBinder;
    }

    public boolean isPaying() {
        return isPaying;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String mOrderNo) {
        orderNo = mOrderNo;
    }

    public void setPaying(boolean paying) {
        isPaying = paying;
    }

    /**
     * Receivers register with this filter to get both WeChat and Alipay result broadcasts.
     */
    public static IntentFilter getIntentFilter() {
        IntentFilter payFilter = new IntentFilter();
        payFilter.addAction(ACTION_WECHAT_PAY);
        payFilter.addAction(ACTION_ALI_PAY);
        return payFilter;
    }


    /**
     * Hands a bound client this service instance so it can call setContext, paySuccess and the
     * state accessors directly.
     */
    public class PayServiceBinder extends Binder {
        public PayService getService() {
            return PayService.this;
        }
    }
}
