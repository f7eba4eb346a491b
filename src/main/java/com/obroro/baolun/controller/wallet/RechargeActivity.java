/*
 * Lets a user top up their balance: a two-column grid of preset amounts loaded from the server, a
 * free-entry amount field and a WeChat/Alipay toggle feed a createOrder request, and the result is
 * handed to PayService to start the chosen payment. initUi wires everything once the views are
 * bound. It registers the WeChat API, loads the presets, binds PayService and registers a local
 * receiver for payment results, and onDestroy undoes the last two. The balance label is filled
 * either from an intent extra or from a user-info request whose callback posts SET_AMOUNT to the
 * handler. isPaying and the handler's enable/disable messages block a second order while one is
 * pending.
 */
package com.obroro.baolun.controller.wallet;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseActivity;
import com.obroro.baolun.common.recyclerview.SpaceItemDecoration;
import com.obroro.baolun.controller.service.PayService;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.ApiHelper;
import com.obroro.baolun.http.DefaultHttpUIDelegate;
import com.obroro.baolun.http.HttpUIDelegate;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.CreateOrderModel;
import com.obroro.baolun.model.RechargeModel;
import com.obroro.baolun.model.UserInfoModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.DisplayUtil;
import com.obroro.baolun.util.StatusUtil;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_recharge)
public class RechargeActivity extends BaseActivity implements View.OnFocusChangeListener {
    /**
     * Grid of preset amounts; each cell is drawn by AmountAdapter from the shared list.
     */
    @ViewById(R.id.rv_check)
    RecyclerView mRvCheck;

    /**
     * Balance label, looked up in initUi rather than injected; written by getAmount and by the
     * SET_AMOUNT message.
     */
    TextView rechargeTvAmount = null;
    private ACache mACache;
    private String userId;
    /**
     * Intent extra key. When present with a float other than -1, that value is shown as the
     * balance and no user-info request is sent.
     */
    public static String AMOUNT = "amount";

    @ViewById(R.id.iv_check_weixin)
    RadioButton mIvWeixin;
    @ViewById(R.id.iv_check_alipay)
    RadioButton mIvAlipay;
    @ViewById(R.id.et_amount)
    EditText mEtAmount;
    @ViewById(R.id.btn_pay)
    View btnPay;

    private AmountAdapter mAdapter;

    /**
     * Selected payment channel; false means WeChat, which initUi also shows as selected.
     */
    public boolean isAlipay = false;

    private IWXAPI api;
    /**
     * Set from each successful createOrder response and passed to the WeChat pay action.
     */
    private String orderNo;


    @AfterViews
    void initUi() {
        mACache = ACache.get(this);
        userId = mACache.getAsString(Config.USER_ID);
        mEtAmount.setOnFocusChangeListener(this);
        StatusUtil.setStatus(this,"#FFFFFF",true);
        // The WeChat API is registered with the app id from resources before any order can be
        // paid.
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp(getString(R.string.weixin_app_id));

        mRvCheck.setLayoutManager(new GridLayoutManager(this, 2));
        mRvCheck.addItemDecoration(new SpaceItemDecoration(DisplayUtil.dip2px(this, 10)));
        mAdapter = new AmountAdapter(R.layout.amount_item, list);
        mRvCheck.setAdapter(mAdapter);
        // Tapping a preset toggles it through clearChecked, which also locks or unlocks the amount
        // field. notifyDataSetChanged redraws every cell so the old highlight clears. payAmount
        // keeps the tapped value even when that tap unchecks the item, but Click then ignores it
        // and parses the field instead.
        mRvCheck.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter adapter, View view, int position) {
                RechargeModel.RechargeItem item = (RechargeModel.RechargeItem) adapter.getItem(position);
                payAmount = item.getRenum();
                clearChecked(payAmount);
                mAdapter.notifyDataSetChanged();
            }
        });
        // Created once and reused; onDestroy hides its dialog.
        if (rechargeUIDelegate == null) {
            rechargeUIDelegate = new DefaultHttpUIDelegate(getApplicationContext(), toast);
        }
        getRechargeInfo(apiHelper, rechargeUIDelegate);
        rechargeTvAmount = (TextView) findViewById(R.id.recharge_tv_amount);
        btPay = (Button) findViewById(R.id.btn_pay);
        // Only local broadcasts with one of the two pay actions reach the receiver.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PayService.ACTION_ALI_PAY);
        intentFilter.addAction(PayService.ACTION_WECHAT_PAY);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, intentFilter);
        // The binding supplies payService; the Alipay path starts nothing until this connection
        // has delivered the binder.
        bindService(new Intent(this, PayService.class), connection, Context.BIND_AUTO_CREATE);
        mIvWeixin.setSelected(true);

        getAmount();
    }

    /**
     * Two sources for the balance, tried in order. With extra 50.0 the label shows "50.0" plus the
     * currency suffix and the method returns. With no extra, or -1, it falls through to the
     * user-info request. The local float shadows the amount field inside the first block.
     */
    private void getAmount(){
        if(amount==null&&getIntent().hasExtra(AMOUNT)){
            float amount=0;
            try{
                amount=getIntent().getFloatExtra(AMOUNT,-1);
            }catch (NumberFormatException e){

            }
            if (amount!=-1){
                rechargeTvAmount.setText(amount +getString(R.string.yuan));
                return;
            };
        }
        if(userId==null){
            userId = mACache.getAsString(Config.USER_ID);
        }
        if(delegate==null)
            delegate=getHttpUIDelegate();
        // The cached user id, the access token and a delegate must all exist; otherwise no request
        // is sent and the label keeps its layout text.
        if(userId!=null&&mACache.getAsString(Config.ACCESS_TOKEN)!=null&&delegate!=null){
            apiHelper.getUserInfo(userId, delegate, getString(R.string.geting_amount), new ApiCallback<UserInfoModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, UserInfoModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful()) {
                        if (data != null && data.code.equals(Config.API_CODE_OK)) {
                            UserInfoModel.Data userData = data.getData();
                            if (userData != null) {
                                // The fetched user data is also cached under USER_INFO.
                                mACache.put(Config.USER_INFO, userData);
                                String amountString = userData.getR2_Money();
                                if(amountString!=null){
                                    try {
                                        // The field is written first and the label is updated in
                                        // handleMessage. A balance that cannot be parsed is
                                        // dropped silently.
                                        amount = Float.parseFloat(amountString);
                                        handler.sendEmptyMessage(SET_AMOUNT);
                                    }catch (NullPointerException | NumberFormatException e){
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }
    /**
     * Closes any loading dialogs still open for the two requests, then releases the binding and
     * the receiver that initUi set up; both calls rely on initUi having run.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (rechargeUIDelegate != null) {
            rechargeUIDelegate.hideDialog(null, rechargeTitle);
        }
        if (delegate != null) {
            delegate.hideDialog(null, getString(R.string.geting_amount));
        }
        unbindService(connection);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
    }

    private DefaultHttpUIDelegate rechargeUIDelegate = null;
    private String rechargeTitle = "";
    private String logPath = "    RechargeActivity    ";
    /**
     * Last fetched balance; it stays null until the user-info call succeeds.
     */
    private Float amount = null;
    private HttpUIDelegate delegate = null;
    /**
     * Message codes for the handler below.
     */
    private static final int SET_AMOUNT = 0x00;
    private final int ENABLE_PAY_BUTTON = 1;
    private final int DISABLE_PAY_BUTTON = 2;
    /**
     * Backing list for the grid. A successful recharge-info response replaces it, and clearChecked
     * and hasChecked walk whichever list is current.
     */
    ArrayList<RechargeModel.RechargeItem> list = new ArrayList<>(4);

    /**
     * The parameters shadow the fields of the same names. On success the response list becomes
     * both the field and the adapter data, so selection flags set on the field show up in the
     * grid. Null data leaves the old list; an HTTP failure only toasts.
     */
    private void getRechargeInfo(ApiHelper apiHelper, DefaultHttpUIDelegate rechargeUIDelegate) {
        if (apiHelper != null && rechargeUIDelegate != null) {
            apiHelper.getRechargeAmounts(rechargeUIDelegate, new ApiCallback<RechargeModel>() {

                @Override
                protected void onApiCallback(HttpResponse response, RechargeModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful()) {
                        if (data != null) {
                            list = data.getData();
                            initAmount(list);
                        }
                    } else {
                        toast(getString(R.string.erro_onrespond));
                    }

                }
            });
            // Clears every pending message and callback on the handler right after the request is
            // issued.
            handler.removeCallbacksAndMessages(null);
        }
    }

    private void initAmount(ArrayList<RechargeModel.RechargeItem> amounts) {
        if (amounts != null) {
            mAdapter.setNewData(amounts);
        }
    }

    public class AmountAdapter extends BaseQuickAdapter<RechargeModel.RechargeItem, BaseViewHolder> {

        public AmountAdapter(int layoutResId, List<RechargeModel.RechargeItem> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, RechargeModel.RechargeItem amount) {
            baseViewHolder.setText(R.id.tv_amount, amount.getRenum() + getString(R.string.yuan));
            if (amount.getGiftnum() <= 0) {
                baseViewHolder.setText(R.id.tv_gift_amount, "");
            } else {
                baseViewHolder.setText(R.id.tv_gift_amount, getString(R.string.gift) + amount.getGiftnum() + getString(R.string.yuan));
            }
            if (amount.isCheck()) {
                baseViewHolder.setBackgroundRes(R.id.layout_amout_item, R.drawable.shape_amount_item_checked);
                baseViewHolder.getView(R.id.tv_amount).setSelected(true);
            } else {
                baseViewHolder.setBackgroundRes(R.id.layout_amout_item, R.drawable.shape_amount_item);
                baseViewHolder.getView(R.id.tv_amount).setSelected(false);
            }
        }
    }

    private float payAmount = 0.0f;

    /**
     * At most one item stays checked. With presets 50, 100 and 200 and nothing checked, tapping
     * 100 checks it, unchecks the rest and locks the field. Tapping 100 again unchecks it and
     * unlocks the field. Items are matched by exact float equality with getRenum.
     */
    private void clearChecked(float num) {
        for (int i = 0; i < list.size(); i++) {
            if (num == list.get(i).getRenum()) {
                if (list.get(i).isCheck()) {
                    list.get(i).setCheck(false);
                    setEditable(true);
                } else {
                    list.get(i).setCheck(true);
                    setEditable(false);
                }
            } else {
                list.get(i).setCheck(false);
            }
        }
    }

    /**
     * Decides in Click whether payAmount comes from the grid or from the typed text.
     */
    private boolean hasChecked() {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isCheck()) {
                return true;
            }
        }
        return false;
    }

    /**
     * "1" (Config.AlIPAY) means Alipay and "3" (Config.WXPAY) means WeChat. The createOrder callback
     * compares against these same constants.
     */
    private String getPayment() {
        return isAlipay ? Config.AlIPAY : Config.WXPAY;
    }

    /**
     * Unlocking restores both focus flags and requests focus, which also darkens the text through
     * onFocusChange.
     */
    private void setEditable(boolean editable) {
        if (editable) {
            mEtAmount.setFocusableInTouchMode(true);
            mEtAmount.setFocusable(true);
            mEtAmount.requestFocus();
        } else {
            mEtAmount.setFocusable(false);
            mEtAmount.setFocusableInTouchMode(false);
        }
    }

    /**
     * Created when the activity is constructed, so messages run on that thread's looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SET_AMOUNT:
                        rechargeTvAmount.setText(amount +getString(R.string.yuan));
                    break;
                case ENABLE_PAY_BUTTON:
                    if (btPay != null)
                        btPay.setEnabled(true);
                    break;
                // Acts only when the button is currently enabled; an already disabled button makes
                // the message return with no change.
                case DISABLE_PAY_BUTTON:
                    if (btPay != null) {
                        if (btPay.isEnabled())
                            btPay.setEnabled(false);
                        else
                            return;
                    }
                    break;

            }
        }
    };
    /**
     * Each branch acts only when the channel actually changes, so tapping the current channel does
     * nothing.
     */
    @Click({R.id.layout_weixin, R.id.layout_alipay})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_alipay:
                if (!isAlipay) {
                    mIvAlipay.setSelected(true);
                    mIvWeixin.setSelected(false);
                    isAlipay = true;
                }
                break;
            case R.id.layout_weixin:
                if (isAlipay) {
                    mIvAlipay.setSelected(false);
                    mIvWeixin.setSelected(true);
                    isAlipay = false;
                }
                break;
        }
    }

    @Click({R.id.iv_back, R.id.btn_pay})
    void Click(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_pay:
                // Rejects zero and negative amounts. Without a checked preset item the amount
                // typed in the field is paid.
                if (!hasChecked()) {
                    // Empty or non-numeric text becomes 0 and is rejected below. Typing "30.5"
                    // sends the string "30.5"; a preset 100 is sent as "100.0".
                    try {
                        payAmount = Float.parseFloat(mEtAmount.getText().toString());
                    } catch (NumberFormatException e) {
                        payAmount = 0;
                    }
                }
                if (payAmount <= 0) {
                    toast("请选择或输入支付金额");
                    break;
                }
                Pay(payAmount + "", getPayment());
                break;

        }
    }
    private PayService payService;
    /**
     * payService is set only when the binder is a PayServiceBinder and is cleared on disconnect.
     */
    ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service != null && service instanceof PayService.PayServiceBinder) {
                payService = ((PayService.PayServiceBinder) service).getService();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            payService = null;
        }
    };
    /**
     * Found by the same id as btnPay, so both fields refer to the pay button.
     */
    private Button btPay =null;
    /**
     * True from sending createOrder until its callback runs.
     */
    private boolean isPaying = false;
    /**
     * Returns without feedback when the user id or the delegate is missing or an order is already
     * pending. Otherwise it disables the button through the handler and sends the amount and
     * channel code.
     */
    private void Pay(String amount, String type) {
        if (userId == null||amount==null||type==null){
            return;
        }
        if(getHttpUIDelegate()==null)
            return;
        if(isPaying)
            return;
        handler.sendEmptyMessage(DISABLE_PAY_BUTTON);
        isPaying = true;
        apiHelper.createOrder(userId, amount, 1, type, "", getHttpUIDelegate(),"", new ApiCallback<CreateOrderModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, CreateOrderModel data) {
                super.onApiCallback(response, data);
                // Without a body the order is not made; the pay button comes back below.
                if (response.isSuccessful() && data != null) {
                    if (data.code.equals(Config.API_CODE_OK)) {
                        orderNo = data.getData().getR2_OrderNo();
                        // The channel is read again when the response arrives, so a toggle made
                        // while the request was pending decides the payment route.
                        if (getPayment().equals(Config.WXPAY)) {
                            PayService.startActionWeChatPay(RechargeActivity.this, data.getData().getR1_OrderInfo(), orderNo);
                            btnPay.setEnabled(false);
                        }
                        if (getPayment().equals(Config.AlIPAY)){
                            // With no bound service the Alipay payment is not started.
                            if(payService!=null){
                                payService.setContext(RechargeActivity.this);
                                PayService.startActionAliPay(RechargeActivity.this, data.getData().getR1_OrderInfo(),data.getData().getR2_OrderNo());
                                btnPay.setEnabled(false);
                            }
                        }

                    } else {
                        toast(data.codeMsg);
                    }
                }
                // Runs for every outcome. The posted message is handled after this callback
                // returns, so the button ends up enabled again even after the setEnabled(false)
                // calls above.
                isPaying = false;
                handler.sendEmptyMessage(ENABLE_PAY_BUTTON);
            }
        });
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            mEtAmount.setTextColor(Color.parseColor("#333333"));
        } else {
            mEtAmount.setTextColor(Color.parseColor("#999999"));
        }
    }
    /**
     * Only intents carrying a result extra produce a toast. RESULT_SUCCESS gives the success toast
     * and any other value gives the failure toast. No state or button is changed here.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (PayService.ACTION_ALI_PAY.equals(action) || PayService.ACTION_WECHAT_PAY.equals(action)) {
                    if (intent.hasExtra(PayService.keyResult)) {
                        boolean isSuccess = PayService.RESULT_SUCCESS.equals(intent.getStringExtra(PayService.keyResult));
                        if (isSuccess) {
                            Log.i("mTag", "onReceive: pay success");
                            toast("支付成功");
                        } else {
                            Log.i("mTag", "onReceive: pay failed");
                            toast("支付失败");
                        }
                    }
                }
            }
        }
    };
}
