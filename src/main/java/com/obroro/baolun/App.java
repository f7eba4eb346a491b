/*
 * Application subclass that stores itself in a static field during onCreate, so self() and
 * getInstance() return it from anywhere but return null before onCreate has run. Startup then
 * creates one shared BaseHandler, prepares the share SDK and the Sugar database, registers the
 * share-platform keys from string resources and starts crash reporting. runOnUIThread uses the
 * shared handler for calls from other threads. The Bluetooth service field is only a holder that
 * other code fills through the setter.
 */
package com.obroro.baolun;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;

import com.orm.SugarContext;
import com.tencent.bugly.Bugly;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.UMShareAPI;
import com.obroro.baolun.common.BaseHandler;
import com.obroro.baolun.controller.bluetooth.BluetoothLeService;
import com.obroro.baolun.pref.UserPreferences;

import java.util.concurrent.Executor;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EApplication;

@EApplication
@SuppressLint("Registered")
public class App extends Application {
    BaseHandler handler;
    private static App app;
    @Bean UserPreferences pref;
    public static App self() {
        return app;
    }
    private BluetoothLeService bluetoothLeService;
    @Override
    public void onCreate() {
        super.onCreate();
        // Assigned before the rest of startup, so the static accessors already work when any later
        // step runs.
        app = this;
        handler = new BaseHandler(BaseHandler.NULL);
        UMShareAPI.get(this);
        SugarContext.init(this);
        setKey();
        initBugly();
    }

    private void initBugly() {
        Bugly.init(getApplicationContext(), getString(R.string.bugly_app_id), true);
    }

    private void setKey() {
        PlatformConfig.setWeixin(getString(R.string.weixin_app_id), getString(R.string.weixin_secrete));
        PlatformConfig.setQQZone(
                getString(R.string.qq_id), getString(R.string.qq_key));
    }

    public void runOnUIThread(Runnable run) {
        // Runs the task inline when already on the main looper; from any other thread it is queued
        // on the shared handler instead.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            handler.post(run);
        }
    }
    @Override
    public void onTerminate() {
        super.onTerminate();
        SugarContext.terminate();
    }

    public BaseHandler getHandler() {
        return handler;
    }

    @SuppressLint("InlinedApi")
    public static Executor getBackExecutor() {
        return AsyncTask.THREAD_POOL_EXECUTOR;
    }

    public static App getInstance() {
        return app;
    }

    public BluetoothLeService getBluetoothLeService() {
        return bluetoothLeService;
    }

    public void setBluetoothLeService(BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
    }

    @Override
    public PackageManager getPackageManager() {
        return super.getPackageManager();
    }
}
