/*
 * Base Activity shared by the app's screens. onCreate creates an ApiHelper, loads the saved token
 * and user id from ACache and registers for event-bus events, and onDestroy undoes each of these.
 * After that, login state changes only through the login and log-out events, which update the
 * fields and call the showLogin and showLogOut hooks. A title TextView, found after each
 * setContentView, follows getBarTitle. One reused Toast and lazily built HTTP delegates give
 * subclasses a common way to report results.
 */
package com.obroro.baolun.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.controller.login.LoginActivity_;
import com.obroro.baolun.http.ApiHelper;
import com.obroro.baolun.http.DefaultHttpUIDelegate;
import com.obroro.baolun.http.HttpUIDelegate;
import com.obroro.baolun.http.UnlockHttpDelegate;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.model.LoginModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.EventUtil;
import com.obroro.baolun.util.Refer;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("Registered")
public class BaseActivity extends Activity {
    /**
     * One holder shared with both HTTP delegates, so every message from this activity reuses the
     * same Toast.
     */
    protected final Refer<Toast> toast = new Refer<>();
    public ApiHelper apiHelper;
    private Handler handler = new Handler();
    protected TextView tv_title;
    /**
     * Index 0 is reserved for the shared handler created with BaseHandler.NULL; other handlers
     * follow in creation order.
     */
    protected ArrayList<BaseHandler> mHandlers;
    protected ACache mACache;
    /**
     * Built on first request only; later calls to getUnlockHttpDelegate get this same object even
     * when they pass a different handler or id.
     */
    private UnlockHttpDelegate mUnlockHttpDelegate = null;
    protected String token;
    protected String userId;
    protected HttpUIDelegate httpUIDelegate;
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Looked up after inflation; a layout without a tv_title view leaves it null, and every
        // later title update checks for that.
        tv_title = findViewById_(R.id.tv_title);
        if (tv_title != null)
            tv_title.setText(getBarTitle());
    }

    protected CharSequence getBarTitle() {
        return getTitle();
    }

    protected void resetWindowsBackground() {
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        tv_title = findViewById_(R.id.tv_title);
        if (tv_title != null)
            tv_title.setText(getBarTitle());
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // Passes getBarTitle instead of the new title, so a subclass that overrides getBarTitle
        // keeps its own text even after setTitle.
        super.onTitleChanged(getBarTitle(), color);
        if (tv_title != null)
            tv_title.setText(getBarTitle());
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById_(@IdRes int id) {
        return (T) super.findViewById(id);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    public void toast(@StringRes int text) {
        toast(getString(text));
    }

    public void toast(String text) {
        // Creates the Toast on first use, then only replaces its text and shows it again, so rapid
        // messages overwrite each other instead of queueing.
        if (toast.obj == null) {
            toast.obj = Toast.makeText(this, text, Toast.LENGTH_SHORT);
            toast.obj.show();
        } else {
            toast.obj.setText(text);
            toast.obj.show();
        }
    }

    public void dialogMsg(String msg) {
        new PromptDialog(this).setMessage(msg).show();
    }

    public void dialogApi(BaseDTOModel model) {
        String msg = null;
        // The message comes from the server's codeMsg first, then from the raCodeMsg entry for the
        // code, and a null model uses the error_service string. For example, code 10010 with no
        // codeMsg shows the table entry, while code 10000 with no codeMsg finds nothing and no
        // dialog appears.
        if (model != null) {
            msg = model.codeMsg;
            if (msg == null)
                msg = Config.raCodeMsg.get(model.code);
        } else {
            msg = getString(R.string.error_service);
        }

        if (msg != null)
            dialogMsg(msg);
    }

    public void toastApi(BaseDTOModel model) {
        String msg = null;
        if (model != null) {
            msg = model.codeMsg;
            if (msg == null)
                msg = Config.raCodeMsg.get(model.code);
        } else {
            msg = getString(R.string.error_service);
        }

        if (msg != null)
            toast(msg);
    }

    public HttpUIDelegate getHttpUIDelegate() {
        if (httpUIDelegate == null)
            httpUIDelegate = new DefaultHttpUIDelegate(this, toast);
        return httpUIDelegate;
    }

    public UnlockHttpDelegate getUnlockHttpDelegate(Handler mHandler, String b_id) {
        if (mUnlockHttpDelegate == null) {
            mUnlockHttpDelegate = new UnlockHttpDelegate(this, toast, mHandler, b_id);
        }
        return mUnlockHttpDelegate;
    }
    /**
     * 显示输入法
     */
    public void showSoftInput(View textView) {
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without a window token the view is not attached yet, so only focus is requested and the
        // keyboard is not shown.
        if (imm != null && textView.getWindowToken() != null) {
            imm.showSoftInput(textView, 0);
        }
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        View view;
        // Matches only this exact class name during inflation and gives it the app colour followed
        // by three fixed ARGB colours; any other tag goes to the default factory.
        if ("android.support.v4.widget.SwipeRefreshLayout".equals(name)) {
            view = new SwipeRefreshLayout(context, attrs);
            ((SwipeRefreshLayout)view).setColorSchemeColors(getResources().getColor(R.color.app_style),
                    0xffffff00, 0xff0000ff, 0xff00ff00);
        } else {
            view = super.onCreateView(name, context, attrs);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the transparent window background is in place before any
        // content is attached.
        resetWindowsBackground();
        super.onCreate(savedInstanceState);
        createApiHelper();
        mACache = ACache.get(this);
        token = mACache.getAsString(Config.ACCESS_TOKEN);
        // userId is read only when a token exists, so without a token both stay empty and
        // checkLogin returns false.
        if (!TextUtils.isEmpty(token)) {
            userId = mACache.getAsString(Config.USER_ID);
        }
        EventUtil.register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Flags each handler from makeHandler as destroyed and drops the list, then cancels
        // pending requests and the delayed login redirect.
        if (mHandlers != null) {
            for (BaseHandler handler : mHandlers)
                handler.isDestroy = true;
            mHandlers = null;
        }
        if (apiHelper != null) {
            apiHelper.cancelAll();
        }
        handler.removeCallbacksAndMessages(null);
        EventUtil.unregister(this);
    }
    protected void createApiHelper() {
        apiHelper = new ApiHelper(this);
    }

    public BaseHandler makeHandler(Handler.Callback callback) {
        if (mHandlers == null)
            mHandlers = new ArrayList<>();

        BaseHandler baseHandler;
        // A NULL callback yields the one shared handler at index 0, created on first need; any
        // other callback gets a new handler appended. For example, makeHandler(cb) followed by
        // makeHandler(NULL) twice leaves the list as [shared, cb] and returns the same shared
        // handler both times.
        if (callback == BaseHandler.NULL) {
            if (mHandlers.isEmpty() || mHandlers.get(0).callback != BaseHandler.NULL) {
                baseHandler = new BaseHandler(Looper.getMainLooper(), callback);
                mHandlers.add(0, baseHandler);
            } else {
                baseHandler = mHandlers.get(0);
            }
        } else {
            baseHandler = new BaseHandler(Looper.getMainLooper(), callback);
            mHandlers.add(baseHandler);
        }
        return baseHandler;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
    protected boolean checkLogin() {
        return checkLogin(false);
    }
    protected boolean checkLogin(boolean flag) {
        // Logged in means both token and userId are non-empty. With flag set and no login, a toast
        // appears and the login screen opens 2000 ms later, unless onDestroy removes the pending
        // callback first.
        boolean result = !(TextUtils.isEmpty(token) || TextUtils.isEmpty(userId));
        if (flag && !result) {
            toast(R.string.not_login);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(BaseActivity.this, LoginActivity_.class));
                }
            }, 2000);
        }
        return result;
    }
    protected void showLogin(LoginModel.Data infoData) {
    }
    protected void showLogOut() {
    }
    /**
     * Delivered on the main thread. Any string that starts with the LOG_OUT prefix makes this
     * method clear only the in-memory fields, not the cache.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getEvenString(String s) {
        if (!TextUtils.isEmpty(s)) {
            if (s.startsWith(EventUtil.LOG_OUT)) {
                token = null;
                userId = null;
                showLogOut();
            }
        }
    }

    /**
     * Has no thread mode, so EventBus delivers it on the posting thread. showLogin is called even
     * when the data is null, and in that case token and userId stay unchanged.
     */
    @Subscribe
    public void getEvenLogin(LoginModel.Data infoData) {
        if (infoData != null) {
            token = infoData.getR2_AccessToken();
            userId = infoData.getR1_UserId();
        }
        showLogin(infoData);
    }
}
