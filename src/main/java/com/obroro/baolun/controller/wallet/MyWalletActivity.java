/*
 * Shows the user's wallet (balance, coupon count and deposit state), first from values cached in
 * ACache and then refreshed by server calls. initUI reads the cached user id, certification
 * status, deposit amount, refund type and coupon size, fills the views, and starts the status,
 * user info and coupon requests. onResume repeats the status request whenever an access token is
 * cached. Server callbacks write their results back into the cache and the views, and set the
 * status, refundType, balance and canrefound fields that onActivityResult and checkRideState read
 * later. Clicks open the balance, coupon and deposit-detail screens for a result, and
 * onActivityResult updates the views from the extras each one returns.
 */
package com.obroro.baolun.controller.wallet;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseActivity;
import com.obroro.baolun.controller.map.MyCustomDialog;
import com.obroro.baolun.controller.my.DepositActivity_;
import com.obroro.baolun.controller.my.MyCouponActivity_;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.HttpUIDelegate;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.model.MyCouponModel;
import com.obroro.baolun.model.RidingModel;
import com.obroro.baolun.model.UserInfoModel;
import com.obroro.baolun.model.UserStatusModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

/**
 * 我的钱包
 */
@EActivity(R.layout.activity_mywallet)
public class MyWalletActivity extends BaseActivity {

    /**
     * Injected by AndroidAnnotations before initUI runs, so it is usable from initUI onward.
     */
    @ViewById(R.id.tv_balance)
    TextView mTvBalance;

    /**
     * Looked up with findViewById in initUI rather than injected; the coupon callback and
     * setCouponCount write to it, so both depend on initUI having run first.
     */
    TextView mCouponCount = null;
    TextView mTvRefund = null;

    /**
     * Certification status, seeded from the cache and replaced by the server's R1_Status; the
     * values "2" and "3" make getUserStatus skip the refund-type handling.
     */
    private String status = null;
    private String refundType = null;
    /**
     * True when the last parsed balance is zero or more, false when negative; for example "0.00"
     * gives true and "-3.5" gives false. An unparsable balance leaves the previous value in place.
     */
    private boolean canrefound = false;
    /**
     * Balance text from the server's R3_Balance or from the balance screen's result; it stays null
     * until one of them arrives.
     */
    private String balance = null;
    /**
     * Request codes for startActivityForResult; the deposit-detail screen uses 0, so these must
     * stay distinct from 0 and from each other.
     */
    private int INTENT_GO_TO_BALANCE = 1;
    private int INTENT_GO_TO_COUPON = 2;
    private int INTENT_GO_TO_CARD_BAG = 3;
    private ACache mACache;
    /**
     * Deposit amount parsed as a double from mForegift, for example "99" gives 99.0; mForegift
     * must be numeric whenever it is non-empty, because the parses are not guarded.
     */
    private double depositPaid;
    private String mForegift;
    private String logPath = "  MyWalletAcitvity";
    private String userId;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
        mTvRefund = (TextView) findViewById(R.id.deposit_amount);
        mACache = ACache.get(this);
        // The id is read before getUserStatus, but getUserStatus reads the id from the cache
        // itself and returns early when no access token is cached.
        userId = mACache.getAsString(Config.USER_ID);
        getUserStatus(userId);

        // These cached values stand until the status reply replaces status and refundType.
        status = mACache.getAsString(Config.CERTIFICATION);
        mForegift = mACache.getAsString(Config.FOREGIFT);
        refundType = mACache.getAsString(Config.REFUND_TYPE);

        mCouponCount = (TextView) findViewById(R.id.tv_coupon_count);
        // Count cached by an earlier getMyCoupon reply, shown with the suffix, so "3" displays as
        // "3张".
        String couponSize = mACache.getAsString(Config.COUPON_SIZE);
        if (!TextUtils.isEmpty(couponSize)) {
            mCouponCount.setText(couponSize);
            mCouponCount.append("张");
        }

        UserInfoModel.Data user = (UserInfoModel.Data) mACache.getAsObject(Config.USER_INFO);
        // With no cached user or no cached money, the user info is fetched with type 1, the only
        // type that also fills the balance view and sets canrefound.
        if (user == null || user.getR2_Money() == null) {
            getUserInfo(1);
        } else {
            if (!TextUtils.isEmpty(user.getR2_Money())) {
                mTvBalance.setText(user.getR2_Money());
                mTvBalance.append(getString(R.string.yuan));
            }
        }

        // Coupons are fetched only when the base class's checkLogin passes.
        if (checkLogin()) {
            getMyCoupon();
        }
    }

    private void getMyCoupon() {
        apiHelper.myCoupon(userId, 1, getHttpUIDelegate(), "", new ApiCallback<MyCouponModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MyCouponModel data) {
                super.onApiCallback(response, data);
                // Only a successful response with an OK code updates anything; on other responses
                // the cached count stays on screen.
                if (response.isSuccessful() && data != null && Config.API_CODE_OK.equals(data.code)) {
                    // The integer count becomes text (5 gives "5") and is cached, so the next
                    // initUI can show it before any request returns.
                    String couponSize = String.valueOf(data.getData().getR2_Count());
                    mACache.put(Config.COUPON_SIZE, couponSize);
                    mCouponCount.setText(couponSize);
                    mCouponCount.append("张");
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The status is refreshed on each resume while a token is cached, so values changed on
        // other screens show up on return; on first start, initUI and onResume both issue this
        // request.
        String token = mACache.getAsString(Config.ACCESS_TOKEN);
        if (!TextUtils.isEmpty(token)) {
            getUserStatus(userId);
        }
    }

    @Click({R.id.iv_back, R.id.layout_balance, R.id.layout_coupon, R.id.layout_deposit})
    void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_balance:
                goToBalance();
                break;
            case R.id.layout_coupon:
                // The coupon screen reports its count back through the "count" extra.
                startActivityForResult(new Intent(this, MyCouponActivity_.class), INTENT_GO_TO_COUPON);
                break;
            case R.id.layout_deposit:
                goToDeposit();
                break;
            default:
                break;
        }
    }


    /**
     * 进入余额页面
     */
    private void goToBalance() {
        startActivityForResult(new Intent(this, BalanceActivity_.class), INTENT_GO_TO_BALANCE);

    }

    /**
     * 进入押金详情
     */
    private void goToDeposit() {
        Intent intent = new Intent(this, DepositDetailActivity_.class);
        // Request code 0 is handled first in onActivityResult and reads the "foregift" extra.
        startActivityForResult(intent, 0);
    }


    /**
     * 全部退押金
     */
    private void showTips() {
        // Only the button with id btn_confirmd acts, opening the deposit screen; any other button
        // id does nothing in this listener.
        MyCustomDialog myCustomDialog = new MyCustomDialog(this, new String[]{"取消", "充押金"}, "温馨提示",
                getText(R.string.return_money_statement).toString(), new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View v) {
                switch (v.getId()) {
                    case R.id.btn_confirmd:
                        Intent intent = new Intent(MyWalletActivity.this, DepositActivity_.class);
                        startActivity(intent);
                        break;
                }
            }
        });
        myCustomDialog.show();
    }

    /**
     * 查询是否含有押金，退押 or 押金审核中 or 押金充值
     *
     * @param userId 用户id
     */
    private void getUserStatus(String userId) {
        // Both the access token and the cached user id are required; without either, nothing is
        // requested and the views keep their cached values.
        String accessToken = mACache.getAsString(Config.ACCESS_TOKEN);
        if (accessToken == null) {
            return;
        }
        String uid = mACache.getAsString(Config.USER_ID);
        if (uid == null) {
            return;
        }
        HttpUIDelegate uiDelegate = getHttpUIDelegate();
        apiHelper.getUserStatus(uid, uiDelegate, "查询中", new ApiCallback<UserStatusModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserStatusModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    // A non-OK code ends the callback with no fields, cache entries or views
                    // changed.
                    if (!data.code.equals(Config.API_CODE_OK)) {
                        return;
                    }
                    status = data.getData().getR1_Status();
                    refundType = data.getData().getR2_RefundType();
                    balance = data.getData().getR3_Balance();
                    // The parsed balance sets canrefound, for example "12.50" gives true; a
                    // NumberFormatException is swallowed and the previous flag is kept.
                    try {
                        float balanceF = Float.parseFloat(balance);
                        if (balanceF >= 0) {
                            canrefound = true;
                        } else {
                            canrefound = false;
                        }
                    } catch (NumberFormatException e) {
                    }
                    // The status is cached so the next initUI starts from it.
                    mACache.put(Config.CERTIFICATION, status);

                    // The cached user's money is kept in step with the balance, so initUI's cached
                    // branch shows the latest value next time.
                    UserInfoModel.Data user = (UserInfoModel.Data) mACache.getAsObject(Config.USER_INFO);
                    if (user != null) {
                        user.setR2_Money(balance);
                        mACache.put(Config.USER_INFO, user);
                    }
                    mTvBalance.setText(balance);
                    mTvBalance.append(getString(R.string.yuan));

                    // Statuses "2" and "3" drop the cached refund type, show the cached deposit
                    // amount and return before the refund-type branches.
                    if (status.equals("3") || status.equals("2")) {//审核状态
                        mACache.remove(Config.REFUND_TYPE);
                        mTvRefund.setText(mACache.getAsString(Config.FOREGIFT));
                        mTvRefund.append(getString(R.string.yuan));
                        return;
                    }
                    // Otherwise the refund type is cached and picks the deposit text: "2" shows
                    // the deposit amount, "3" and "1" show fixed strings, and "0" or any other
                    // value leaves the text as it was.
                    mACache.put(Config.REFUND_TYPE, refundType);
                    if ("2".equals(refundType)) {//2：全部退款；
                        mTvRefund.setText(mForegift);
                        mTvRefund.append(getString(R.string.yuan));
                        if (!TextUtils.isEmpty(mForegift)) {
                            depositPaid = Double.parseDouble(mForegift);
                        }
                    } else if ("3".equals(refundType)) {//3：押金在退款过程中（也相当于充押金页面信息），
                        mTvRefund.setText(getString(R.string.deposit_return));
                    } else if ("1".equals(refundType)) {//1：正在审核不能退款（也相当于充押金页面信息），
                        mTvRefund.setText(getString(R.string.no_verify));
                    } else if ("0".equals(refundType)) {//0：无押金（相当于充押金页面信息），
                    }
                }
            }
        });
    }

    /**
     * Submits a refund request for the user. On an OK code it opens the refund screen and caches
     * certification "1" and refund type "2", so later loads show the refund as pending; any other
     * code toasts the server's message.
     */
    private void refund() {
        HttpUIDelegate uiDelegate = getHttpUIDelegate();
        // The user id is reloaded from the cache when it is not yet set; with no cached id the
        // request is not sent.
        if (userId == null) {
            userId = mACache.getAsString(Config.USER_ID);
            if (userId == null) {
                return;
            }
        }
        if (uiDelegate == null) {
            return;
        }
        apiHelper.refund(userId, getHttpUIDelegate(), "申请退款中", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);
                if (!response.isSuccessful() || data == null) {
                    return;
                }
                if (data.code.equals(Config.API_CODE_OK)) {
                    toast("退款申请成功");
                    startActivity(new Intent(MyWalletActivity.this, RefundActivity_.class));
                    mACache.put(Config.CERTIFICATION, "1");
                    mACache.put(Config.REFUND_TYPE, "2");
                    return;
                }
                toast(data.codeMsg);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result from the deposit detail screen: with RESULT_OK and a "foregift" extra, the
        // deposit amount, depositPaid and the deposit text are all replaced.
        if (requestCode == 0) {
            if (resultCode == RESULT_OK && data.hasExtra("foregift")) {
                mForegift = data.getStringExtra("foregift");
                if (!TextUtils.isEmpty(mForegift)) {
                    depositPaid = Double.parseDouble(mForegift);
                }
                mTvRefund.setText(data.getStringExtra("foregift"));
                mTvRefund.append(getString(R.string.yuan));
            }
            return;
        }
        // The coupon screen's count replaces the shown count only when it is non-empty.
        if (requestCode == INTENT_GO_TO_COUPON) {
            if (resultCode == RESULT_OK) {
                String couponCount = data.getStringExtra("count");
                if (!TextUtils.isEmpty(couponCount)) {
                    setCouponCount(couponCount);
                }
            }
            return;
        }

        if (requestCode == INTENT_GO_TO_BALANCE) {
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    // The balance is replaced only when the returned value differs from the
                    // current one; a null current balance always takes the new value.
                    if (data.hasExtra("balance") && (balance == null || !balance.equals(data.getStringExtra("balance")))) {
                        balance = data.getStringExtra("balance");
                        setBalance(balance);
                    }
                    // Status and refund type are read only when a "status" extra is present, and a
                    // changed refund type alters the text only for "3" via setRefundType.
                    if (data.hasExtra("status")) {
                        if (status == null || !status.equals(data.getStringExtra("status"))) {
                            status = data.getStringExtra("status");
                        }
                        if (data.hasExtra("refund_type") && (refundType == null || !refundType.equals(data.getStringExtra("refund_type")))) {
                            refundType = data.getStringExtra("refund_type");
                            setRefundType(refundType);
                        }
                    }
                }
            }
            return;
        }
        // Request code 3 only logs.
        if (requestCode == INTENT_GO_TO_CARD_BAG) {
            if (resultCode == RESULT_OK) {
                updateCardBag();
            }
            return;
        }
    }

    private void updateCardBag() {
        Log.i(EventBus.TAG, "updateCardBag: update card bag");

    }

    /**
     * 设置退押金状态
     *
     * @param refundType 退押金状态
     */
    private void setRefundType(String refundType) {
        // Only refund type "3" changes the text; any other value leaves the previous deposit text.
        if ("3".equals(refundType)) {
            mTvRefund.setText(getString(R.string.deposit_return));
        }
    }

    /**
     * 设置余额
     *
     * @param balance 余额
     */
    private void setBalance(String balance) {
        mTvBalance.setText(balance);
        mTvBalance.append(getString(R.string.yuan));
    }

    /**
     * 设置优惠券数量
     *
     * @param size 优惠券数量
     */
    private void setCouponCount(String size) {
        if (!TextUtils.isEmpty(size)) {
            mCouponCount.setText(size);
            mCouponCount.append("张");
        }
    }

    /**
     * Checks the ride state before a refund (type 1) or a recharge (type 2). Status 0 with a
     * cached riding status other than "2" allows the action: type 1 refunds only when canrefound
     * is set and the balance parses to zero or more, and type 2 opens recharge. Status 1 shows a
     * toast. For example, balance "8.5" with type 2 opens recharge with AMOUNT 8.5f.
     */
    private void checkRideState(int type) {
        if (mACache.getAsString(Config.USER_ID) == null) {
            return;
        }
        if (mACache.getAsString(Config.ACCESS_TOKEN) == null) {
            return;
        }

        apiHelper.getRiding(mACache.getAsString(Config.USER_ID), getHttpUIDelegate(), "", new ApiCallback<RidingModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RidingModel data) {
                super.onApiCallback(response, data);
                if (!response.isSuccessful() || !Config.API_CODE_OK.equals(data.code)) {
                    return;
                }
                int STATUS = data.getData().getR5_Status();//状态 0：正常，1：骑行中
                if (STATUS == 0) {
                    if (!"2".equals(mACache.getAsString(Config.RIDING_STATUS))) {
                        // balanceF stays null for a null, empty or unparsable balance, which
                        // blocks the refund and leaves out the recharge extra.
                        Float balanceF = null;
                        if (balance != null && !balance.isEmpty()) {
                            try {
                                balanceF = Float.parseFloat(balance);
                            } catch (NumberFormatException e) {
                            }
                        }

                        if (type == 1 && canrefound && balanceF != null && balanceF >= 0) {
                            refund();
                            return;
                        }
                        if (type == 2) {//去充值
                            Intent intent = new Intent(MyWalletActivity.this, RechargeActivity_.class);
                            if (balanceF != null) {
                                intent.putExtra(RechargeActivity.AMOUNT, balanceF);
                            }
                            MyWalletActivity.this.startActivity(intent);
                        }
                    }
                } else if (STATUS == 1) {
                    if (type == 1) {//退押金
                        toast(getString(R.string.cant_refound_during_riding));
                    } else if (type == 2) {//充值
                        toast(getString(R.string.cant_pay_during_riding));
                    }
                }
            }
        });
    }

    /**
     * Fetches user info and caches it under USER_INFO; only type 1 (R2) also writes the balance
     * view and sets canrefound, for example money "-2" gives false. The money must be numeric when
     * non-empty, since this parse is not guarded.
     */
    private void getUserInfo(final int type) {
        final int R2 = 1;

        if (userId == null) {
            userId = mACache.getAsString(Config.USER_ID);
            if (userId == null) {
                return;
            }
        }
        HttpUIDelegate uiDelegate = getHttpUIDelegate();
        String accessToken = mACache.getAsString(Config.ACCESS_TOKEN);
        if (userId == null || uiDelegate == null || accessToken == null) {
            return;
        }
        apiHelper.getUserInfo(userId, getHttpUIDelegate(), "", new ApiCallback<UserInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserInfoModel data) {
                super.onApiCallback(response, data);
                if (!response.isSuccessful() || data == null) {
                    return;
                }
                if (data.code.equals(Config.API_CODE_OK)) {
                    UserInfoModel.Data user = data.getData();
                    mACache.put(Config.USER_INFO, user);
                    String money = user.getR2_Money();
                    if (type == R2) {
                        if (!TextUtils.isEmpty(user.getR2_Money())) {
                            mTvBalance.setText(user.getR2_Money());
                            mTvBalance.append(getString(R.string.yuan));
                            float f = Float.parseFloat(money);
                            canrefound = f >= 0 ? true : false;
                        }
                    }
                    return;
                }
            }
        });
    }

}
