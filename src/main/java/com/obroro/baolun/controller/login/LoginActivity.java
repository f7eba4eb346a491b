/*
 * Phone and SMS code login. Send code checks the phone, then sends it with a Unix-seconds
 * timestamp and a random six-digit number. Login checks the phone and then the code, and sends
 * them with app version, device model, source 1 and SDK level. On success it caches token, user
 * id, phone, and deposit and certification status when present, toasts, and posts the user data
 * through EventUtil. That post lets open base screens update token and userId through
 * getEvenLogin. The screen then closes.
 */
package com.obroro.baolun.controller.login;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.model.LoginModel;
import com.obroro.baolun.util.EventUtil;
import com.obroro.baolun.util.StatusUtil;

import java.util.Random;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 手机号+短信验证码登录。成功后缓存token、用户id和手机号，并通知打开的界面
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseBackActivity {
    /** 登录来源：安卓 */
    private static final int SOURCE_ANDROID = 1;

    @ViewById(R.id.et_phone)
    EditText mEtPhone;
    @ViewById(R.id.et_code)
    EditText mEtCode;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
    }

    @Override
    @Click({R.id.btn_send_code, R.id.btn_login})
    public void onClick(View view) {
        super.onClick(view);
        // Read before the switch because both buttons need the phone.
        String phone = mEtPhone.getText().toString().trim();
        switch (view.getId()) {
            case R.id.btn_send_code:
                if (TextUtils.isEmpty(phone)) {
                    toast(R.string.empty_phone);
                    // This break leaves the switch, so no code is sent for an empty phone.
                    break;
                }
                sendCode(phone);
                break;
            case R.id.btn_login:
                String code = mEtCode.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    toast(R.string.empty_phone);
                } else if (TextUtils.isEmpty(code)) {
                    toast(R.string.empty_code);
                } else {
                    login(phone, code);
                }
                break;
            default:
                break;
        }
    }

    private void sendCode(String phone) {
        // Whole seconds since the epoch, e.g. 12345678 ms gives "12345".
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        // nextInt(900000) returns 0 to 899999, so the value is always 100000 to 999999: six
        // digits.
        String random = String.valueOf(100000 + new Random().nextInt(900000));
        apiHelper.sendCode(phone, time, random, getHttpUIDelegate(), getString(R.string.sending_code),
                new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        if (data != null && Config.API_CODE_OK.equals(data.code)) {
                            toast(R.string.code_sent);
                            mEtCode.requestFocus();
                        } else {
                            toastApi(data);
                        }
                    }
                });
    }

    private void login(final String phone, String code) {
        // If the package lookup fails, the version stays "" and login still goes ahead.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        apiHelper.Login(phone, code, version, Build.MODEL, SOURCE_ANDROID, String.valueOf(Build.VERSION.SDK_INT),
                getHttpUIDelegate(), getString(R.string.logging_in), new ApiCallback<LoginModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, LoginModel data) {
                        // A success code without a data object is treated as a failure and
                        // reported through toastApi.
                        if (data != null && Config.API_CODE_OK.equals(data.code) && data.getData() != null) {
                            LoginModel.Data user = data.getData();
                            mACache.put(Config.ACCESS_TOKEN, user.getR2_AccessToken());
                            mACache.put(Config.USER_ID, user.getR1_UserId());
                            // The server's phone is preferred; an empty one falls back to the
                            // number typed here.
                            mACache.put(Config.USER_PHONE, TextUtils.isEmpty(user.getR3_Phone()) ? phone : user.getR3_Phone());
                            // Optional fields are only written when present; otherwise the cache
                            // is not touched for them.
                            if (user.getR4_Foregift() != null)
                                mACache.put(Config.FOREGIFT, user.getR4_Foregift());
                            if (user.getR5_Status() != null)
                                mACache.put(Config.CERTIFICATION, user.getR5_Status());
                            toast(R.string.login_success);
                            // The event is posted after the cache writes and before finish, so
                            // subscribers act while this screen is still open.
                            EventUtil.post(user);
                            finish();
                        } else {
                            toastApi(data);
                        }
                    }
                });
    }
}
