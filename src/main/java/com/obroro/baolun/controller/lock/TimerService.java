/*
 * Polls the server for the user's current ride and publishes each reply through EventUtil. A start
 * with flag "3" polls every 3 seconds. Above KitKat Watch a loop thread inside the service does
 * this, and on older SDKs a repeating alarm restarts the service, with each start polling once.
 * CHECK_RIDING_ONCE polls a single time. An active ride posts its data and, on selected polls,
 * uploads a location fix passed through GCJ2WGS. A finished ride is posted once until riding
 * resumes.
 */
package com.obroro.baolun.controller.lock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps.model.LatLng;
import com.obroro.baolun.Config;
import com.obroro.baolun.controller.main.CamelBikeFragment;
import com.obroro.baolun.controller.map.LocationTask;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.ApiHelper;
import com.obroro.baolun.http.DefaultHttpUIDelegate;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.model.RidingModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.EventUtil;
import com.obroro.baolun.util.GCJ2WGS;
import com.obroro.baolun.util.Refer;

public class TimerService extends Service {
    private static final String TAG = "TimerService";
    /**
     * Value of the "flags" extra for a single poll that starts no loop.
     */
    public static final String CHECK_RIDING_ONCE = "check_once";
    /**
     * only for PUSH http with Thread for >API20
     * 仅用于http 线程 请求大于API20
     */
    private volatile boolean pushthread = false;
    private String logPath = "    TimerService    ";
    private int five_meter = -1;
    private int meter100 = -1;
    private int metter10 = -1;
    private String rideTime = null;
    private String bikeNumber = "";

    /**
     * Set after the first finished-ride post, so later polls that still see status 0 post nothing;
     * any active reply clears it.
     */
    private boolean stopCheck = false;

    /**
     * Counts OK replies, finished ones included, and decides when the location is uploaded.
     */
    private int time = 0;


    @Override
    public IBinder onBind(Intent intent) {
        // Meant to be started rather than bound; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Flag "3" picks the loop thread on newer SDKs. On older ones the alarm repeats the start,
        // so each start polls once.
        if (intent != null && intent.hasExtra("flags")) {
            if (intent.getStringExtra("flags").equals("3")) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                    getPushThread();
                } else {
                    getHttp();
                }
            } else if (CHECK_RIDING_ONCE.equals(intent.getStringExtra("flags"))) {
                getHttp();
            }

        }
        return super.onStartCommand(intent, startId, 3);
    }

    /**
     * PUSH request for http
     * push http请求
     */
    public void getPushThread() {
        // One thread per service; a repeated start while it runs adds none. It stops once the flag
        // is cleared.
        if (pushthread) {
            return;
        }
        pushthread = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (pushthread) {
                    try {
                        // Sleeps before each poll, so the first request comes 3 s after start; an
                        // interruption is logged and the loop goes on while the flag is set.
                        Thread.sleep(3000);
                        getHttp();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    /**
     * Created on the first poll and reused afterwards.
     */
    private ApiHelper apiHelper;

    /**
     * Last uploaded position after conversion, written in the location callback.
     */
    double mlatitude = 0;
    double mlongitude = 0;

    /**
     * request for http request
     * http请求
     */
    public void getHttp() {
        if (apiHelper == null) {
            apiHelper = new ApiHelper(this);
        }
        final String userId = ACache.get(this).getAsString(Config.USER_ID);

        // Each poll gets its own delegate, with a new toast holder and an empty loading text.
        Refer<Toast> toast = new Refer<>();
        DefaultHttpUIDelegate httpUIDelegate = new DefaultHttpUIDelegate(this, toast);

        apiHelper.getRiding(userId, httpUIDelegate, "", new ApiCallback<RidingModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RidingModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data != null) {
                    if (data.code.equals(Config.API_CODE_OK)) {
                        Log.i("even bus", "获取骑行信息   状态码" + data.code + " 骑行状态  " + data.getData().getR5_Status());
                        //0为骑行结束
                        if (data.getData().getR5_Status() == 0) {
                            Log.i("timer", data.codeMsg);
                            if (!stopCheck) {
                                EventUtil.post(data.getData());
                                stopCheck = true;
                            }
                        } else {
                            stopCheck = false;
                            EventUtil.post(data.getData());
                            // Uploads when time is 0, 5, 10 and so on; at 3-second polling that is
                            // about every 15 s of riding.
                            if (time == 0 || (time >= 5 && time % 5 == 0)) {
                                upLoaeLocation(userId, data.getData().getR6_BikeNo());
                            }
                        }
                        time++;
                    } else {
                        // Any code other than OK posts the finish event on every poll, without the
                        // stopCheck guard.
                        Log.i("timer", data.codeMsg);
                        EventUtil.post(CamelBikeFragment.RIDE_FINISH);

                        Log.d(TAG, "骑行停止");
                    }
                }
            }
        });


    }

    @Override
    public void onDestroy() {
        // Clearing the flag ends the loop after its current sleep and poll.
        pushthread = false;
        super.onDestroy();
    }

    /**
     * Status for 3
     * 请求参数为3
     *
     * @param mContext
     */
    public static void getConnet(Context mContext) {
        // Starts repeated polling by sending flag "3".
        Intent intent = new Intent(mContext, TimerService.class);
        intent.putExtra("flags", "3");
        getConnet(mContext, intent);
    }

    /**
     * http request with timer
     * 定时器 重复请求 进程
     *
     * @param mContext
     * @param intent
     */
    public static void getConnet(Context mContext, Intent intent) {
        // Newer SDKs start the service once, and its thread repeats. Older ones set a wake-up
        // alarm that fires every 3000 ms from now; request code 0 with FLAG_UPDATE_CURRENT reuses
        // one PendingIntent, so a repeat call replaces the alarm instead of adding one. Errors are
        // only printed.
        try {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
                mContext.startService(intent);
            } else {
                PendingIntent pIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 3000, pIntent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the repeating alarm that starts this service.
     *
     * @param mContext
     */
    public static void stop(Context mContext) {
        // Matches the alarm's PendingIntent by component and request code 0; extras play no part
        // in PendingIntent matching, so this intent without "flags" still cancels it.
        Intent intent = new Intent(mContext, TimerService.class);
        PendingIntent pIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pIntent);
    }


    private void upLoaeLocation(final String userId, final String bike_number) {

        // An empty bike number only logs a warning; no fix is requested.
        if (TextUtils.isEmpty(bike_number)) {
            Log.w(TAG, "upLoaeLocation: bike number is empty");
        } else {

            LocationTask locationTask = new LocationTask(getApplicationContext());

            locationTask.heightPrecisionLocation(new AMapLocationListener() {

                @Override
                public void onLocationChanged(AMapLocation aMapLocation) {
                    // Error code 0 means a fix; a failed one is not uploaded.
                    if (aMapLocation == null || aMapLocation.getErrorCode() != 0) {
                        return;
                    }
                    GCJ2WGS gcj2WGS = new GCJ2WGS();
                    // The fix's coordinates are passed through GCJ2WGS.delta before they are
                    // stored and sent.
                    LatLng latLng = gcj2WGS.delta(aMapLocation.getLatitude(), aMapLocation.getLongitude());

                    mlatitude = latLng.latitude;
                    mlongitude = latLng.longitude;

                    Refer<Toast> toast = new Refer<>();
                    DefaultHttpUIDelegate httpUIDelegate = new DefaultHttpUIDelegate(TimerService.this, toast);

                    // Sends the converted position with the bike number; the reply is not checked.
                    apiHelper.sendRidingLocation(userId, bike_number, mlatitude, mlongitude, httpUIDelegate, "", new ApiCallback<BaseDTOModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                            super.onApiCallback(response, data);

                        }
                    });
                }
            });
        }
    }
}
