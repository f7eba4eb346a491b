/*
 * Shows four share targets as icons. A tap dismisses the dialog and then passes the tapped view to
 * the listener, which tells the targets apart by id.
 */
package com.obroro.baolun.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obroro.baolun.R;

public class ShareDialog extends Dialog implements View.OnClickListener{

    private OnClickDialogListener onClickDialogListener;


    public ShareDialog(Context context, OnClickDialogListener onClickDialogListener) {
        super(context, R.style.custom_dialog);
        this.onClickDialogListener = onClickDialogListener;
    }

    private LinearLayout mLayUnlock;
    private LinearLayout mLayTrouble;
    private LinearLayout mLayPark;
    private LinearLayout mLayMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_popup_window);
        initView();
    }

    /**
     * The icons stay local because only their click wiring is needed here; their view ids identify
     * them later in onClick.
     */
    private void initView() {
        View weixin = findViewById(R.id.iv_weixin);
        View friend = findViewById(R.id.iv_pengyou);
        View qq = findViewById(R.id.iv_qq);
        View qzone = findViewById(R.id.iv_qq_zone);

        weixin.setOnClickListener(this);
        friend.setOnClickListener(this);
        qq.setOnClickListener(this);
        qzone.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // Each case dismisses before calling back, so the listener runs with the dialog already
        // closed; other ids are ignored.
        switch (v.getId()){
            case R.id.iv_pengyou:
                dismiss();
                onClickDialogListener.back(v);
                break;
            case R.id.iv_qq:
                dismiss();
                onClickDialogListener.back(v);
                break;
            case R.id.iv_qq_zone:
                dismiss();
                onClickDialogListener.back(v);
                break;
            case R.id.iv_weixin:
                dismiss();
                onClickDialogListener.back(v);
                break;
        }
    }
    /**
     * One callback serves all four targets; the argument's id is the only thing that distinguishes
     * them.
     */
    public interface OnClickDialogListener{
        void back(View v);
    }

}
