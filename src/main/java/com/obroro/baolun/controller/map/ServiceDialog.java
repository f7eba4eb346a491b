/*
 * Lists four service options as rows. Tapping any row dismisses the dialog and then hands the
 * tapped view to the listener, which tells the options apart by id. The listener is stored by the
 * constructor and must be non-null before any tap.
 */
package com.obroro.baolun.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.obroro.baolun.R;

public class ServiceDialog extends Dialog implements View.OnClickListener{

    private LinearLayout mLayUnlock;
    private LinearLayout mLayTrouble;
    private LinearLayout mLayPark;
    private LinearLayout mLayMore;
    private OnClickDialogListener onClickDialogListener;

    public ServiceDialog(Context context, OnClickDialogListener onClickDialogListener) {
        super(context, R.style.custom_dialog);
        this.onClickDialogListener = onClickDialogListener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.service_popup_window);
        initView();
    }

    /**
     * Runs after setContentView in onCreate, because the rows come from service_popup_window.
     */
    private void initView() {
        mLayUnlock = (LinearLayout) findViewById(R.id.layout_unlocking);
        mLayTrouble = (LinearLayout) findViewById(R.id.layout_trouble);
        mLayPark = (LinearLayout) findViewById(R.id.layout_illegally_park);
        mLayMore = (LinearLayout) findViewById(R.id.layout_more);

        mLayUnlock.setOnClickListener(this);
        mLayTrouble.setOnClickListener(this);
        mLayPark.setOnClickListener(this);
        mLayMore.setOnClickListener(this);


    }

    @Override
    public void onClick(View v) {
        // All four cases act the same; the switch only filters, so a click from any other view
        // does nothing.
        switch (v.getId()){
            case R.id.layout_illegally_park:
                dismiss();
                onClickDialogListener.back(v);
                break;
            case R.id.layout_more:
                dismiss();
                onClickDialogListener.back(v);
                break;
            case R.id.layout_trouble:
                dismiss();
                onClickDialogListener.back(v);
                break;
            case R.id.layout_unlocking:
                dismiss();
                onClickDialogListener.back(v);
                break;
        }
    }
    /**
     * Receives the tapped row after the dialog has already been dismissed.
     */
    public interface OnClickDialogListener{
        void back(View v);
    }

}
