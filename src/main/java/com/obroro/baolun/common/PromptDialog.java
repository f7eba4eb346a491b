/*
 * Shows a dialog in the custom style with one message and an OK button that dismisses it;
 * setMessage returns the dialog, so a caller can chain it into show().
 */
package com.obroro.baolun.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.obroro.baolun.R;

/**
 * 提示框：一条消息和一个确定按钮，点确定关闭
 */
public class PromptDialog extends Dialog {
    private final TextView mTvMessage;

    public PromptDialog(Context context) {
        super(context, R.style.custom_dialog);
        setContentView(R.layout.dialog_prompt);
        // The dialog_prompt layout must contain tv_prompt_message and btn_prompt_ok; the lookups
        // here are not null-checked.
        mTvMessage = (TextView) findViewById(R.id.tv_prompt_message);
        findViewById(R.id.btn_prompt_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public PromptDialog setMessage(String msg) {
        mTvMessage.setText(msg);
        return this;
    }
}
