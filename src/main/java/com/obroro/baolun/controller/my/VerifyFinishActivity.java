/*
 * Final screen of the verification flow: it refreshes the cached user profile from the server and
 * leads back to the main screen. initUI starts the profile request only when a user id is cached,
 * and it disables the deposit and identify step icons. The complete button reopens MainActivity_
 * with CLEAR_TOP and closes this screen.
 */
package com.obroro.baolun.controller.my;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;

import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.controller.main.MainActivity_;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.UserInfoModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_verify)
public class VerifyFinishActivity extends BaseBackActivity {
    private ACache mACache;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, android.R.color.white, false);
        mACache = ACache.get(this);
        String user_id = mACache.getAsString(Config.USER_ID);
        // With no cached user id, no request is made and the cached profile is left as it was.
        if (!TextUtils.isEmpty(user_id)) {
            getUserInfo(user_id);
        }
        // The step icons are disabled so that tapping them does nothing on this screen.
        findViewById(R.id.iv_deposit).setEnabled(false);
        findViewById(R.id.iv_identify).setEnabled(false);
    }

    @Click(R.id.btn_complete)
    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_complete:
                // CLEAR_TOP brings an existing main screen forward and removes the screens above
                // it.
                startActivity(new Intent(this, MainActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                break;
            default:
        }
    }

    private void getUserInfo(String user_id) {
        apiHelper.getUserInfo(user_id, getHttpUIDelegate(), "获取中", new ApiCallback<UserInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserInfoModel user) {
                super.onApiCallback(response, user);
                // The cache is updated only for a successful HTTP response whose body code equals
                // API_CODE_OK; otherwise the old profile stays.
                if (response.isSuccessful() && user.code.equals(Config.API_CODE_OK)) {
                    UserInfoModel.Data userInfo = user.getData();
                    mACache.put(Config.USER_INFO, userInfo);
                }
            }
        });
    }

}
