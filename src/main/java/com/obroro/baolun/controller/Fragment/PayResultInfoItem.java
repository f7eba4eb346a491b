/*
 * Shows the outcome of a payment in a fragment: amount, payment channel, pay time and success or
 * failure. onCreateView inflates the layout once and keeps the four TextViews. setData then fills
 * them from the intent's "orderInfo" extra, so it must be called after the view exists. The extra
 * is either a JSON string or an OrderInfoModel.Data, and each branch sets the texts and yields a
 * pay time in seconds, which is formatted at the end. The JSON branch also writes the pay type
 * code into the host activity, which it casts to PayResultActivity.
 */
package com.obroro.baolun.controller.Fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.obroro.baolun.R;
import com.obroro.baolun.controller.wallet.PayResultActivity;
import com.obroro.baolun.model.OrderInfoModel;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PayResultInfoItem extends Fragment {

    /**
     * Cached root view; later onCreateView calls return it instead of inflating again.
     */
    private View mainView = null;
    private Context context = null;
    public TextView mTvAmount;
    public TextView mTvPayment;
    public TextView mTvPayTime;
    public TextView tvPayResult;
    private String payType;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // onAttach normally sets context first; the activity is only the fallback.
        if(context==null){
            context = getActivity();
        }
        if (mainView == null) {
            // With a null root the attach flag has no effect, so the view is returned unattached
            // and without parent layout params.
            mainView = inflater.inflate(R.layout.layout_result_info_item, null, true);
            mTvAmount = mainView.findViewById(R.id.tv_amount);
            mTvPayment = mainView.findViewById(R.id.tv_payment);
            mTvPayTime = mainView.findViewById(R.id.tv_paytime);
            tvPayResult = mainView.findViewById(R.id.tv_pay_result);
        }
        return mainView;
    }

    public void setData(Intent intent) {
        // Throws rather than skipping, so callers must pass the result intent; without an
        // "orderInfo" extra nothing is changed.
        if (intent == null) {
            throw new RuntimeException("intent is null ");
        }

        String time = null;
        if (intent.hasExtra("orderInfo")) {
            Serializable serializableExtra = intent.getSerializableExtra("orderInfo");
            // A String extra is Serializable too, so the two forms are told apart by runtime type.
            // An empty string sets nothing and leaves time null.
            if (serializableExtra instanceof String) {
                String orderInfo = intent.getStringExtra("orderInfo");
                if (!TextUtils.isEmpty(orderInfo)) {
                    JSONObject info = JSONObject.parseObject(orderInfo);
                    String payment = info.getString("p1_Payment");
                    mTvPayment.setText(payment);
                    mTvAmount.setText(getString(R.string.currency_unit));
                    mTvAmount.append(info.getString("p2_Amount"));
                    // A missing p3_PayType reads as 0 with fastjson's getIntValue. Any code other
                    // than 1, 3, 7 or 11 leaves just the p1_Payment text.
                    int p3_payType = info.getIntValue("p3_PayType");
                    ((PayResultActivity)context).payType = String.valueOf(p3_payType);       //获取付款类型
                    if (p3_payType == 1) {
                        mTvPayment.append(getString(R.string.pay_type_1));
                    } else if (p3_payType == 3) {
                        mTvPayment.append(getString(R.string.pay_type_3));
                    } else if (p3_payType == 7) {
                        mTvPayment.append(getString(R.string.pay_type_7));
                    } else if (p3_payType == 11) {
                        mTvPayment.append(getString(R.string.pay_type_11));
                    }
                    // p4_PayTime is read as seconds since the epoch and kept as text for the
                    // shared formatting below.
                    long payTime = info.getLong("p4_PayTime");
                    time = String.valueOf(payTime);

                    // getBooleanValue gives false when payResult is missing, which shows the
                    // failure text.
                    boolean payResult = info.getBooleanValue("payResult");
                    tvPayResult.setText(payResult ? R.string.pay_success : R.string.pay_failed);
                }
            } else if (serializableExtra instanceof OrderInfoModel.Data) {
                OrderInfoModel.Data data = (OrderInfoModel.Data) intent.getSerializableExtra("orderInfo");
                // The channel text starts from the pay_type_ali_pay string, and the type suffix is
                // appended to it.
                mTvPayment.setText(R.string.pay_type_ali_pay);
                mTvAmount.setText(getString(R.string.currency_unit));
                mTvAmount.append(data.getP2_Amount());
                // Stores the code in this fragment's own payType, not the activity's as the JSON
                // branch does. Codes other than "1", "3" and "7" add no suffix.
                payType = data.getP3_PayType();
                switch (payType) {
                    case "1":
                        mTvPayment.append(getString(R.string.pay_type_1));
                        break;
                    case "3":
                        mTvPayment.append(getString(R.string.pay_type_3));
                        break;
                    case "7":
                        mTvPayment.append(getString(R.string.pay_type_7));
                        break;
                }

                time = data.getP4_PayTime();
                // This branch shows success without reading any result field.
                tvPayResult.setText(R.string.pay_success);
            } else {
                // Any other extra type ends in an exception rather than a half-filled screen.
                throw new RuntimeException(" intent data type not confirmed");
            }

            // time is null when the JSON string was empty, which leaves the pay time text as it
            // was.
            if (time != null) {
                Long payTimeSeconds = Long.valueOf(time);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // Seconds times 1000 give the milliseconds Date expects, e.g. 90 becomes 90000;
                // the text uses the device's default time zone.
                String date = sdf.format(new Date(payTimeSeconds * 1000L));
                mTvPayTime.setText(date);
            }
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept so setData can reach the host activity.
        this.context = context;
    }
}
