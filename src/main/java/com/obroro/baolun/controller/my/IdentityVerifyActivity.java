/*
 * Submits the user's real name and ID card number for identity verification. The confirm click
 * normalises and checks the input locally. Only when a user id and an access token are cached does
 * it call getIdVerify; on success the returned certification is stored in ACache and
 * VerifyFinishActivity_ replaces this screen. If login data is missing, the user is sent to
 * LoginActivity_ through gotoLogin.
 */
package com.obroro.baolun.controller.my;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.controller.login.LoginActivity_;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.AlipayModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.StatusUtil;
import com.obroro.baolun.util.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_identity)
public class IdentityVerifyActivity extends BaseBackActivity {
    @ViewById(R.id.et_realname)
    EditText mEtRealName;
    @ViewById(R.id.et_idcard)
    EditText mEtIdCard;
	private String logPath = "    IdentityVerifyActivity  ";
    private ACache mACache;

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
        findViewById(R.id.iv_deposit).setEnabled(false);

    }

    @Override
    @Click({R.id.btn_confirm})
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_confirm:
                String userId = mACache.getAsString(Config.USER_ID);
                String realName = mEtRealName.getText().toString();
                String idCard = mEtIdCard.getText().toString();
                // 转化小写的X为大写的X
                if (idCard.endsWith("x")) {
                    idCard = idCard.replace('x', 'X');
                }
                //验证身份证号码的正确性
                if (!StringUtils.checkIdCard(idCard)) {
                    toast(R.string.incorrect_idcard);
                    mEtIdCard.setText("");
                    break;
                } else if (TextUtils.isEmpty(realName)) {
                    toast(R.string.not_complete);
                    break;
                } else {
                    // Both a cached user id and an access token are required; if either is
                    // missing, the user gets the same not-logged-in toast and login redirect.
                    if (userId != null) {
                        if (mACache.getAsString(Config.ACCESS_TOKEN)!=null) {
							apiHelper
                                    .getIdVerify(userId,
                                            realName,
                                            idCard,
                                            getHttpUIDelegate(),
                                            "认证中",
                                            new ApiCallback<AlipayModel>() {

                                                @Override
                                                protected void onApiCallback(HttpResponse httpResponse,
                                                        AlipayModel data) {
                                                    super.onApiCallback(httpResponse, data);
                                                    if (httpResponse.isSuccessful()) {
                                                        // A non-OK code shows the server's message and
                                                        // leaves the form as it is; a failed HTTP response
                                                        // does nothing.
                                                        if (data.code.equals(Config.API_CODE_OK)) {
                                                            String certification = data.getData().getR1_Certification();
                                                            // The returned certification is saved under
                                                            // Config.CERTIFICATION before leaving this screen.
                                                            mACache.put(Config.CERTIFICATION, certification);
                                                            startActivity(new Intent(IdentityVerifyActivity.this,
                                                                    VerifyFinishActivity_.class));
                                                            // Finished so that going back from the finish screen
                                                            // does not return to the filled form.
                                                            finish();
                                                        } else {
                                                            toast(data.codeMsg);
                                                        }
                                                    }

                                                }

                                            });
						} else {
                            toast(R.string.not_login);
                            gotoLogin();
                        }

					} else {
                        toast(R.string.not_login);
                        gotoLogin();
					}
				}
				break;
			default:
				break;
		}

	}

    private void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity_.class);
        // SINGLE_TOP reuses a login screen already at the top of the task instead of stacking
        // another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }
}
