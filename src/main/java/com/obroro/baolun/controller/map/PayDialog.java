/*
 * Offers a cancel choice and two payment choices, and reports a chosen payment as a string from
 * the R.array.PayWay resource before dismissing. context also serves as an alive flag: once
 * onDestroy clears it, show only dismisses and taps are ignored.
 */
package com.obroro.baolun.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;

import com.obroro.baolun.R;

public class PayDialog extends Dialog implements View.OnClickListener {
    private Context context;
    private int resource;
    private View cancel;
    private View aliPay;
    private View weChat;
    private IGetPayWay getPayWay;

    public PayDialog(@NonNull Context context, IGetPayWay getPayWay) {
        super(context, R.style.custom_dialog);
        initData(context, R.layout.dialog_pay, getPayWay);
    }

    /**
     * A custom layout must still contain the dialog_cancel, dialog_ali_pay and dialog_we_chat ids
     * that initView looks up.
     */
    public PayDialog(@NonNull Context context, int resource, IGetPayWay getPayWay) {
        super(context, R.style.custom_dialog);
        initData(context, resource, getPayWay);
    }

    private void initData(Context context, int resource, IGetPayWay getPayWay) {
        setContentView(resource);
        this.context = context;
        this.resource = resource;
        this.getPayWay = getPayWay;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set again here, so initView finds its views in this copy rather than in
        // the one set by the constructor.
        setContentView(resource);
        initView();
    }

    private void initView() {
        cancel = findViewById(R.id.dialog_cancel);
        aliPay = findViewById(R.id.dialog_ali_pay);
        weChat = findViewById(R.id.dialog_we_chat);

        cancel.setOnClickListener(this);
        aliPay.setOnClickListener(this);
        weChat.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (context != null) {
            int id = v.getId();
            if (getPayWay!=null) {

                // dialog_ali_pay maps to array entry 1 and dialog_we_chat to entry 0, so the
                // array's order decides which string each one sends.
                if (id == aliPay.getId()) {
                    getPayWay.onGetPayWay(context.getResources().getStringArray(R.array.PayWay)[1]);
                } else if (id == weChat.getId()) {
                    getPayWay.onGetPayWay(context.getResources().getStringArray(R.array.PayWay)[0]);
                }

            }

            // Cancel and a null listener both end here, where the dialog closes with no callback.
            dismiss();
        }
    }


    public void onDestroy() {
        context = null;
    }

    @Override
    public void show() {
        if (context == null) {
            dismiss();
        } else {
            super.show();
        }
    }

    public interface IGetPayWay {
        void onGetPayWay(String payWay);
    }
}
