/*
 * Shows the outcome of a payment and decides where the user goes next. The "orderInfo" extra must
 * be present and be either a JSON string, as goToPayResult sends, or an OrderInfoModel.Data;
 * anything else throws. From JSON it reads the pay type and success flag and sets the success or
 * fail image; from the model it reads only the pay type, so isSuccess stays false. The confirm and
 * back buttons and the hardware back key then branch on payType, and type "3" asks the server for
 * the user status before moving to a verification screen.
 */
package com.obroro.baolun.controller.wallet;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.controller.Fragment.PayResultInfoItem;
import com.obroro.baolun.controller.my.IdentityVerifyActivity_;
import com.obroro.baolun.controller.my.VerifyFinishActivity_;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.OrderInfoModel;
import com.obroro.baolun.model.UserStatusModel;
import com.obroro.baolun.util.StatusUtil;

import java.io.Serializable;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_payresult)
public class PayResultActivity extends BaseBackActivity {

    /**
     * Fragment taken from the layout; it receives the whole intent through setData at the end of
     * initUI.
     */
    PayResultInfoItem payResultInfoItem;
    /**
     * Set only from the JSON "payResult" flag; when it is false, onClick just finishes.
     */
    private boolean isSuccess;
    /**
     * For JSON input, the integer p3_PayType as text, so 1 gives "1"; a missing key gives
     * fastjson's default of 0, so "0".
     */
    public String payType;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);
        ImageView ivPayState = (ImageView) findViewById(R.id.iv_pay);

        payResultInfoItem = (PayResultInfoItem) getFragmentManager().findFragmentById(R.id.result_info_fragment);

        Intent intent = getIntent();
        if (!intent.hasExtra("orderInfo")) {
            throw new RuntimeException("error go to pay result ");
        }

        Serializable orderInfo = getIntent().getSerializableExtra("orderInfo");
        if (orderInfo instanceof String) {
            String baoPayJson = getIntent().getStringExtra("orderInfo");
            // An empty JSON string returns before setData, leaving payType null and the fragment
            // without data.
            if (TextUtils.isEmpty(baoPayJson)) {
                return;
            }
            JSONObject jsonObject = JSONObject.parseObject(baoPayJson);
            int p3PayType = jsonObject.getIntValue("p3_PayType");
            payType = String.valueOf(p3PayType);
            isSuccess = jsonObject.getBooleanValue("payResult");
            ivPayState.setImageResource(isSuccess ? R.drawable.pay_success : R.drawable.pay_fail);
        } else if (orderInfo instanceof OrderInfoModel.Data) {
            OrderInfoModel.Data orderInfoModelData = (OrderInfoModel.Data) getIntent().getSerializableExtra("orderInfo");
            payType = orderInfoModelData.getP3_PayType();
        } else {
            throw new RuntimeException(" intent data type not confirmed");
        }

        payResultInfoItem.setData(intent);
    }

    @Override
    @Click({R.id.btn_confirm, R.id.iv_back})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.btn_confirm:
                // A failed payment or an unknown pay type just closes the screen.
                if (!isSuccess || TextUtils.isEmpty(payType)) {
                    finish();
                    return;
                }
                // Pay type "1" reports RESULT_OK to the caller. Type "3" routes by the user
                // status. Any other type closes the screen.
                if (payType.equals("1")) {
                    setResult(RESULT_OK);
                    finish();
                } else if (payType.equals("3")) {
                    getUserStatus(userId);
                } else {
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the server for the user status. "3" caches certification "3" and opens the
     * finished-verification screen; "2" caches "2" and opens identity verification. Both use
     * CLEAR_TOP and finish this screen. Any other status, a failed response or a non-OK code
     * leaves the screen open.
     */
    private void getUserStatus(String userId) {
        apiHelper.getUserStatus(userId, getHttpUIDelegate(), "查询中", new ApiCallback<UserStatusModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserStatusModel data) {
                super.onApiCallback(response, data);
                if (!response.isSuccessful() || data == null || !data.code.equals(Config.API_CODE_OK)) {
                    return;
                }
                String status = data.getData().getR1_Status();
                if (status.equals("3")) {
                    mACache.put(Config.CERTIFICATION, "3");
                    Intent intent = new Intent(PayResultActivity.this, VerifyFinishActivity_.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                if (data.getData().getR1_Status().equals("2")) {
                    mACache.put(Config.CERTIFICATION, "2");
                    Intent intent = new Intent(PayResultActivity.this, IdentityVerifyActivity_.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret;
        // The back key is fully handled here on ACTION_DOWN and never reaches super. A pay type
        // other than "1" or "3" closes the screen.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            // Unlike the confirm button, which sets RESULT_OK for type "1", the back key for type
            // "1" opens the wallet screen with CLEAR_TOP before finishing.
            if (payType != null) {
                if (payType.equals("1")) {
                    Intent intent = new Intent(this, MyWalletActivity_.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                } else if (payType.equals("3")) {
                    getUserStatus(userId);
                } else {
                    finish();
                }
            } else {
                finish();
            }
            ret = true;
        } else {
            ret = super.dispatchKeyEvent(event);
        }
        return ret;
    }

    /**
     * Sends the JSON as a string so that initUI takes the String branch and reads p3_PayType and
     * payResult from it.
     */
    public static void goToPayResult(Activity activity, JSONObject jsonObject) {
        Intent intent = new Intent(activity, PayResultActivity_.class);
        intent.putExtra("orderInfo", jsonObject.toString());
        activity.startActivity(intent);
    }
}
