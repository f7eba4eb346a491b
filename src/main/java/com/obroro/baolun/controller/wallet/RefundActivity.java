/*
 * Shows a pending refund: one link opens the refund detail screen, and the cancel button asks the
 * server to cancel the refund for the cached user id. On a success code it stores "3" under
 * CERTIFICATION, returns RESULT_OK to the caller and closes. Any other server code shows the
 * server's message.
 */
package com.obroro.baolun.controller.wallet;

import android.content.Intent;
import android.view.View;

import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseActivity;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_refund)
public class RefundActivity extends BaseActivity{

    private ACache mACache;
    private String userId;

    @AfterViews
    void initUI(){
        StatusUtil.setStatus(this,"#FFFFFF",true);
        mACache = ACache.get(this);
        userId = mACache.getAsString(Config.USER_ID);
        findViewById(R.id.tv_check_detail).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // FLAG_ACTIVITY_SINGLE_TOP reuses the detail screen when it is already on top
               // instead of stacking another.
               startActivity(new Intent(RefundActivity.this,RefundDetailActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        });
    }
    @Click({R.id.iv_back, R.id.btn_cancel_refund})
    void onClick(View view){
        switch (view.getId()){
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_cancel_refund:
                // An HTTP failure shows nothing from this callback.
                apiHelper.cancelRefund(userId, getHttpUIDelegate(), "取消中", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {
                            if (data.code.equals(Config.API_CODE_OK)) {
                                toast("取消成功");
                                // The cache write happens before finishing, so the new state is
                                // stored when the caller receives RESULT_OK.
                                mACache.put(Config.CERTIFICATION,"3");
                                setResult(RESULT_OK);
                                RefundActivity.this.finish();
                            } else {
                                toast(data.codeMsg);
                            }
                        }
                    }
                });
                break;
        }
    }
}
