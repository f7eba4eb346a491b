/*
 * Shows a title, a message and one or two buttons whose labels come from the array given to the
 * constructor. A tap on either button hands the tapped view to the listener and then dismisses the
 * dialog. The back key is ignored, so the buttons are the only way to close it.
 */
package com.obroro.baolun.controller.map;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obroro.baolun.R;

public class MyCustomDialog extends Dialog implements View.OnClickListener{

    public static final int CONFIRMD =1;
    public static final int CANCEL =2;

    private OnCustomDialogListener customDialogListener;
    private TextView mTvTitle,mContentTx;
    private Button mBtnCancel,mBtnConfirm;
    private String[] button ;
    private String title,content;

    public MyCustomDialog(Context context, String[] button,String title , String content,OnCustomDialogListener customDialogListener) {
        super(context, R.style.custom_dialog_no_exist);
        this.customDialogListener =customDialogListener;
        this.button=button;     //按钮的名称
        this.content=content;   //内容
        this.title=title;       //标题
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clear_dialog);
        initView();

    }


    private void initView() {
        mTvTitle= (TextView) findViewById(R.id.tv_dialog_title);
        mContentTx= (TextView) findViewById(R.id.content_tx);
        mBtnCancel= (Button) findViewById(R.id.btn_canceld);
        mBtnConfirm= (Button) findViewById(R.id.btn_confirmd);


        mTvTitle.setText(title);
        mContentTx.setText(content);

        // With two or more labels, button[0] goes to cancel and button[1] to confirm; any extra
        // labels are ignored.
        if (button.length>1){
            mBtnConfirm.setVisibility(View.VISIBLE);
            mBtnCancel.setVisibility(View.VISIBLE);
            mBtnCancel.setText(button[0]);
            mBtnConfirm.setText(button[1]);

        }
        // With one label only confirm is shown; with none, visibility and text stay as the layout
        // defines them.
        if (button.length==1){
            mBtnConfirm.setVisibility(View.VISIBLE);
            mBtnCancel.setVisibility(View.GONE);
            mBtnConfirm.setText(button[0]);

        }

        mBtnCancel.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);

    }

    /**
     * Left empty so the back key cannot close the dialog.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onClick(View v) {
        // Both buttons call the same back method, so the listener tells them apart by the view's
        // id.
        switch (v.getId()){
            case R.id.btn_canceld://取消
               customDialogListener.back(v);
                dismiss();
                break;
            case R.id.btn_confirmd://确认
                customDialogListener.back(v);
                dismiss();
                break;

        }
    }


    public interface OnCustomDialogListener{
        void back(View v);
    }

}
