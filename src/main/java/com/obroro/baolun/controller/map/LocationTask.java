/*
 * Wraps the AMap location SDK. The constructor creates one shared client with this object as its
 * listener, and the start methods give that client new options. Each successful fix is turned into
 * a PositionEntity and passed to the listener set through setOnLocationGetListener.
 * heightPrecisionLocation instead runs a separate one-shot client whose raw result goes straight
 * to the caller. That listener must be set before any start call, because a successful fix calls
 * it with no null check, and no start call may follow onDestroy.
 */
package com.obroro.baolun.controller.map;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.obroro.baolun.model.PositionEntity;

public class LocationTask implements AMapLocationListener,OnLocationGetListener {
    private AMapLocationClient mLocationClient;
    private OnLocationGetListener mOnLocationGetlisGetListener;
    private Context mContext;
    public LocationTask(Context context){
        mLocationClient = new AMapLocationClient(context);
        mLocationClient.setLocationListener(this);
        mContext=context;
    }

    public void setOnLocationGetListener(OnLocationGetListener onLoctionGetListener){
        mOnLocationGetlisGetListener = onLoctionGetListener;
    }

    /**
     * Each start method builds fresh options, so calling one replaces the mode the other set on
     * the shared client.
     */
    public void startSingleLocate() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(true);
        // With the cache off, each result comes from a new fix rather than a stored one.
        option.setLocationCacheEnable(false);
        mLocationClient.setLocationOption(option);
        mLocationClient.startLocation();
    }
    public void startLocate() {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setOnceLocation(false);
        option.setLocationCacheEnable(false);
        // Repeats every 15 seconds (15*1000 ms) until stopLocate or onDestroy.
        option.setInterval(15*1000);
        mLocationClient.setLocationOption(option);
        mLocationClient.startLocation();
    }

    /**
     * Stops updates but keeps the client, so a start method can resume it; onDestroy releases it
     * for good.
     */
    public void stopLocate() {
        mLocationClient.stopLocation();
    }

    public void onDestroy() {
        mLocationClient.stopLocation();
        mLocationClient.onDestroy();
        Log.i("Tag","mLocationClient 已经销毁");
    }

    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Null results and any error code are dropped, so the listener hears only about successful
        // fixes.
        if (aMapLocation != null && aMapLocation.getErrorCode() == AMapLocation.LOCATION_SUCCESS) {
            PositionEntity entity = new PositionEntity();
            entity.latitue = aMapLocation.getLatitude();
            entity.longitude = aMapLocation.getLongitude();
            entity.accuracy = aMapLocation.getAccuracy();
            entity.city = aMapLocation.getCity();
            // address is filled only when a district is known, joined with the street and area
            // name without separators; otherwise it keeps its default.
            if (!TextUtils.isEmpty(aMapLocation.getDistrict())){
                entity.address=aMapLocation.getDistrict()+aMapLocation.getStreet()+aMapLocation.getAoiName();
            }
            mOnLocationGetlisGetListener.onLocationGet(entity);
        }
    }

    /**
     * Required by OnLocationGetListener; both of these implementations are empty.
     */
    @Override
    public void onRegecodeGet(PositionEntity aMapLocation) {

    }

    @Override
    public void onLocationGet(PositionEntity positionEntity) {

    }
    /**
     * 返回一次高精度的定位结果
     */
    public void heightPrecisionLocation(final AMapLocationListener onceLocationListener) {
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        option.setLocationCacheEnable(false);
        option.setWifiActiveScan(false);
        option.setNeedAddress(false);
        option.setOnceLocation(true);
        option.setOnceLocationLatest(true);
        // A separate client, so the options and listener of the shared client stay untouched. It
        // is local and is not kept by this class; it is destroyed once its one result is handed on.
        final AMapLocationClient mLocationClient = new AMapLocationClient(mContext);
        mLocationClient.setLocationOption(option);
        mLocationClient.setLocationListener(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                // Unlike the shared client's handler, this passes on every result unfiltered,
                // failures included.
                onceLocationListener.onLocationChanged(aMapLocation);
                mLocationClient.onDestroy();
            }
        });
        mLocationClient.startLocation();
    }
}
