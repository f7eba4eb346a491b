/*
 * Base for screens that host fragments. onCreate builds an ApiHelper, reads the cached access
 * token and, only when that token is non-empty, the cached user id, then registers with EventUtil.
 * Login and logout events then keep token and userId current for the whole life of the screen.
 * Subclasses get toast, dialog and API-message helpers, a lazily built HttpUIDelegate that is
 * handed the same Toast holder, and checkLogin, which sends the user to the login screen after a
 * delay. onDestroy cancels API calls, drops queued handler callbacks and unregisters.
 */
package com.obroro.baolun.common;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.LayoutRes;
import android.support.annotation.StringRes;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.controller.login.LoginActivity_;
import com.obroro.baolun.http.ApiHelper;
import com.obroro.baolun.http.DefaultHttpUIDelegate;
import com.obroro.baolun.http.HttpUIDelegate;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.model.LoginModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.EventUtil;
import com.obroro.baolun.util.Refer;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 带Fragment的界面的基类，行为同BaseActivity
 */
@SuppressLint("Registered")
public class BaseFragmentActivity extends FragmentActivity {
    /**
     * One Toast holder per screen, also handed to DefaultHttpUIDelegate in getHttpUIDelegate.
     */
    protected final Refer<Toast> toast = new Refer<>();
    public ApiHelper apiHelper;
    /**
     * Posts the delayed login redirect from checkLogin; everything queued on it is removed in
     * onDestroy.
     */
    private Handler handler = new Handler();
    protected TextView tv_title;
    protected ACache mACache;
    /**
     * Filled from the cache in onCreate and replaced by the login and logout events; checkLogin
     * needs both token and userId non-empty.
     */
    protected String token;
    protected String userId;
    protected HttpUIDelegate httpUIDelegate;

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout is searched for tv_title; a layout without it leaves tv_title null, and
        // then no title is set.
        tv_title = (TextView) findViewById(R.id.tv_title);
        if (tv_title != null)
            tv_title.setText(getTitle());
    }

    public void toast(@StringRes int text) {
        toast(getString(text));
    }

    public void toast(String text) {
        // The first call creates the Toast and later calls only change its text, so a quick run of
        // messages replaces one Toast instead of queueing several.
        if (toast.obj == null) {
            toast.obj = Toast.makeText(this, text, Toast.LENGTH_SHORT);
        } else {
            toast.obj.setText(text);
        }
        toast.obj.show();
    }

    public void dialogMsg(@StringRes int msg) {
        dialogMsg(getString(msg));
    }

    public void dialogMsg(String msg) {
        new PromptDialog(this).setMessage(msg).show();
    }

    private String apiMessage(BaseDTOModel model) {
        // Lookup order: a null model gives the generic service error; otherwise the server's
        // codeMsg; otherwise the table entry for the code. Example: codeMsg null and a code
        // missing from Config.raCodeMsg give null, and dialogApi and toastApi then show nothing.
        if (model == null)
            return getString(R.string.error_service);
        return model.codeMsg != null ? model.codeMsg : Config.raCodeMsg.get(model.code);
    }

    public void dialogApi(BaseDTOModel model) {
        String msg = apiMessage(model);
        if (msg != null)
            dialogMsg(msg);
    }

    public void toastApi(BaseDTOModel model) {
        String msg = apiMessage(model);
        if (msg != null)
            toast(msg);
    }

    public HttpUIDelegate getHttpUIDelegate() {
        if (httpUIDelegate == null)
            httpUIDelegate = new DefaultHttpUIDelegate(this, toast);
        return httpUIDelegate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs first so subclasses that override createApiHelper have their helper before any
        // other setup.
        createApiHelper();
        mACache = ACache.get(this);
        token = mACache.getAsString(Config.ACCESS_TOKEN);
        // userId is only read when a token exists, so a cached user id without a token leaves
        // userId null.
        if (!TextUtils.isEmpty(token)) {
            userId = mACache.getAsString(Config.USER_ID);
        }
        EventUtil.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // createApiHelper is overridable and may leave apiHelper null.
        if (apiHelper != null) {
            apiHelper.cancelAll();
        }
        // Removes a login redirect still waiting from checkLogin, so it cannot start after this
        // screen is destroyed.
        handler.removeCallbacksAndMessages(null);
        EventUtil.unregister(this);
    }

    protected void createApiHelper() {
        apiHelper = new ApiHelper(this);
    }

    public boolean checkLogin(boolean flag) {
        // Logged in means both token and userId are non-empty; with flag false this is only a
        // check and shows nothing.
        boolean result = !(TextUtils.isEmpty(token) || TextUtils.isEmpty(userId));
        if (flag && !result) {
            toast(R.string.not_login);
            // The 2000 ms delay leaves the not-logged-in toast visible before the login screen
            // opens.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(BaseFragmentActivity.this, LoginActivity_.class));
                }
            }, 2000);
        }
        return result;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvenString(String s) {
        // Any non-empty string that starts with EventUtil.LOG_OUT clears the login state. All
        // other strings are ignored.
        if (!TextUtils.isEmpty(s) && s.startsWith(EventUtil.LOG_OUT)) {
            token = null;
            userId = null;
        }
    }

    /**
     * This subscriber uses the default thread mode, not MAIN, so it runs on the thread that posted
     * the login data.
     */
    @Subscribe
    public void getEvenLogin(LoginModel.Data infoData) {
        if (infoData != null) {
            token = infoData.getR2_AccessToken();
            userId = infoData.getR1_UserId();
        }
    }
}
