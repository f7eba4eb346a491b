/*
 * Shows a received gift amount with a currency suffix. Neither the OK button nor the back key
 * closes the dialog; both report CLOSE to the listener, which has to dismiss it.
 */
package com.obroro.baolun.controller.lock;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obroro.baolun.R;

/**
 * 领取到的红包金额。按钮以类型2告诉调用者关闭
 */
public class GiftDialog extends Dialog {
    /**
     * The only type value this dialog sends to the listener.
     */
    public static final int CLOSE = 2;
    private final String gift;
    private final OnCustomDialogListener listener;

    public GiftDialog(Context context, String gift, OnCustomDialogListener listener) {
        super(context, R.style.custom_dialog_no_exist);
        this.gift = gift;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_gift);
        ((TextView) findViewById(R.id.tv_gift_amount)).setText(gift + getContext().getString(R.string.yuan));
        findViewById(R.id.btn_gift_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener given to the constructor must be non-null, since it is called here
                // unchecked.
                listener.back(CLOSE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // super is not called, so back does not cancel the dialog; it only notifies the listener.
        listener.back(CLOSE);
    }

    public interface OnCustomDialogListener {
        void back(int type);
    }
}
