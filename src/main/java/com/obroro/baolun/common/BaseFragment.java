/*
 * Base Fragment that passes toasts, dialogs and the HTTP UI delegate through to its host, which
 * has to be a BaseFragmentActivity, so these calls work only while attached. It owns its own
 * ApiHelper, built in onAttach and cancelled in onDetach. onDetach also flags every handler from
 * makeHandler as destroyed.
 */
package com.obroro.baolun.common;

import android.content.Context;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;

import com.obroro.baolun.http.ApiHelper;
import com.obroro.baolun.http.HttpUIDelegate;
import com.obroro.baolun.model.BaseDTOModel;

import java.util.ArrayList;

public class BaseFragment extends Fragment {

    public ApiHelper apiHelper;
    protected ArrayList<BaseHandler> mHandlers;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    public BaseFragmentActivity getAppActivity() {
        // Cast without a check: a host of another type throws ClassCastException, and getActivity
        // returns null before attach or after detach.
        return (BaseFragmentActivity) getActivity();
    }

    public void toast(@StringRes int msg) {
        getAppActivity().toast(msg);
    }
    public void toast(String msg) {
        getAppActivity().toast(msg);
    }
    public void toastApi(BaseDTOModel model) {
        getAppActivity().toastApi(model);
    }

    public void dialogMsg(@StringRes int msg) {
        getAppActivity().dialogMsg(msg);
    }
    public void dialogMsg(String msg) {
        getAppActivity().dialogMsg(msg);
    }
    public void dialogApi(BaseDTOModel model) {
        getAppActivity().dialogApi(model);
    }
    public HttpUIDelegate getHttpUIDelegate() {
        return getAppActivity().getHttpUIDelegate();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Built from the attaching context, so apiHelper is still null before onAttach.
        createApiHelper(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mHandlers != null) {
            for (BaseHandler handler : mHandlers)
                handler.isDestroy = true;
            mHandlers = null;
        }
        if (apiHelper != null) {
            apiHelper.cancelAll();
        }
    }
    protected void createApiHelper(Context context) {
        apiHelper = new ApiHelper(context);
    }

    public BaseHandler makeHandler(Handler.Callback callback) {
        if (mHandlers == null)
            mHandlers = new ArrayList<>();

        BaseHandler baseHandler;
        // Same scheme as BaseActivity.makeHandler: one shared NULL-callback handler at index 0,
        // and a new handler for any other callback. Unlike the activity version, these handlers
        // are built without naming the main looper.
        if (callback == BaseHandler.NULL) {
            if (mHandlers.isEmpty() || mHandlers.get(0).callback != BaseHandler.NULL) {
                baseHandler = new BaseHandler(callback);
                mHandlers.add(0, baseHandler);
            } else {
                baseHandler = mHandlers.get(0);
            }
        } else {
            baseHandler = new BaseHandler(callback);
            mHandlers.add(baseHandler);
        }
        return baseHandler;
    }
}
