/*
 * Main map screen. Each location update centres the map on the first fix and refreshes the nearby
 * bike markers on the first fix or after moving more than MOVE_DISTANCE from the last query point.
 * The unlock panel and the riding panel swap according to the static isRiding, which events
 * change. UNLOCKING_SUCCESS starts a ride and TimerService, riding data updates the labels, and
 * RIDE_FINISH or a status of 0 runs rideFinish. rideFinish stops TimerService and opens the
 * settlement screen once. Coming back with flag 1 resets the screen to idle and queries nearby
 * bikes again.
 */
package com.obroro.baolun.controller.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseFragment;
import com.obroro.baolun.controller.lock.LockingActivity;
import com.obroro.baolun.controller.lock.LockingActivity_;
import com.obroro.baolun.controller.lock.RideFinishActivity_;
import com.obroro.baolun.controller.lock.TimerService;
import com.obroro.baolun.controller.map.BikeManager;
import com.obroro.baolun.controller.map.LocationTask;
import com.obroro.baolun.controller.map.OnLocationGetListener;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.NearbyBikeModel;
import com.obroro.baolun.model.PositionEntity;
import com.obroro.baolun.model.RidingModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.EventUtil;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主界面：地图上的附近单车，输入车辆编号开锁，骑行中显示骑行信息，骑行结束进入结算
 */
public class CamelBikeFragment extends BaseFragment implements OnLocationGetListener, View.OnClickListener {
    /** 正在骑行 */
    public static boolean isRiding = false;
    /** 最近一次定位(高德坐标) */
    public static LatLng myPosition;
    /** 定位所在的城市 */
    public static String cityCode;
    /** RideFinishActivity置1：已经还车，回到主界面时显示空闲状态 */
    public static int flag = 0;
    /** TimerService查询骑行失败时发出，按骑行结束处理 */
    public static final String RIDE_FINISH = "ride_finish";
    /**
     * Zoom level used when the camera centres on the position.
     */
    private static final float ZOOM = 16;

    private MapView mapView;
    private AMap aMap;
    private BikeManager bikeManager;
    private LocationTask locationTask;
    private OnFragmentListener listener;
    private EditText mEtBikeCode;
    private View layoutUnlock, layoutRiding;
    private TextView mTvBikeNo, mTvTime, mTvCost;
    /** 上次查询附近单车的位置 */
    private LatLng nearbyCenter;
    /** 已经打开结算界面，等它返回 */
    private boolean finishShown = false;

    /**
     * Set only when the host activity implements OnFragmentListener; otherwise addresses are not
     * reported.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentListener)
            listener = (OnFragmentListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered from onCreate to onDestroy, matching the unregister below, not only while the
        // view exists.
        EventUtil.register(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camelbike, container, false);
        mapView = (MapView) view.findViewById(R.id.map);
        // The MapView needs each lifecycle call forwarded: onCreate here, and onResume, onPause,
        // onSaveInstanceState and onDestroy in the matching callbacks below.
        mapView.onCreate(savedInstanceState);
        aMap = mapView.getMap();
        // BikeManager的图标在MapView建好之后才能加载
        bikeManager = new BikeManager(aMap);
        mEtBikeCode = (EditText) view.findViewById(R.id.et_bike_code);
        layoutUnlock = view.findViewById(R.id.layout_unlock);
        layoutRiding = view.findViewById(R.id.layout_riding);
        mTvBikeNo = (TextView) view.findViewById(R.id.tv_riding_bike_no);
        mTvTime = (TextView) view.findViewById(R.id.tv_riding_time);
        mTvCost = (TextView) view.findViewById(R.id.tv_riding_cost);
        view.findViewById(R.id.btn_unlock).setOnClickListener(this);
        // Rebuilds the panel from the static isRiding, so a recreated view still shows a ride in
        // progress.
        showRiding(isRiding);

        // A new LocationTask is made with each view and is destroyed in onDestroyView.
        locationTask = new LocationTask(getActivity().getApplicationContext());
        locationTask.setOnLocationGetListener(this);
        locationTask.startLocate();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        if (flag == 1) {
            // 从结算界面回来：回到空闲状态，刷新附近单车
            flag = 0;
            // Clearing nearbyCenter makes the next location fix recentre the camera and query
            // again, even without movement.
            finishShown = false;
            isRiding = false;
            showRiding(false);
            nearbyCenter = null;
            // With no fix yet, the query waits for the first onLocationGet instead.
            if (myPosition != null)
                getNearby(myPosition);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mapView != null)
            mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        locationTask.onDestroy();
        mapView.onDestroy();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventUtil.unregister(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_unlock) {
            String code = mEtBikeCode.getText().toString().trim();
            if (TextUtils.isEmpty(code)) {
                toast(R.string.empty_bike_code);
            } else if (getAppActivity().checkLogin(true)) {
                Intent intent = new Intent(getActivity(), LockingActivity_.class);
                // The typed bike code goes to the lock screen under the extra "url".
                intent.putExtra("url", code);
                startActivity(intent);
            }
        }
    }

    @Override
    public void onLocationGet(PositionEntity location) {
        myPosition = new LatLng(location.latitue, location.longitude);
        cityCode = location.city;
        if (listener != null)
            listener.address(location.address);
        // nearbyCenter is null on the first fix, after a failed query and after the flag reset, so
        // only then does the camera jump to the user.
        if (nearbyCenter == null)
            aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(myPosition, ZOOM));
        // 第一次定位，或离上次查询的位置超过MOVE_DISTANCE米时，重新查询附近单车
        if (nearbyCenter == null || AMapUtils.calculateLineDistance(nearbyCenter, myPosition) > Config.MOVE_DISTANCE)
            getNearby(myPosition);
    }

    @Override
    public void onRegecodeGet(PositionEntity aMapLocation) {
    }

    private void getNearby(final LatLng center) {
        // Set when the request is sent, not when it answers, so fixes that arrive meanwhile do not
        // send duplicate queries.
        nearbyCenter = center;
        // Read from the cache on each query; it may be null when nobody is logged in.
        String userId = ACache.get(getActivity()).getAsString(Config.USER_ID);
        apiHelper.getNearby(userId, center.latitude, center.longitude, getHttpUIDelegate(), "",
                new ApiCallback<NearbyBikeModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, NearbyBikeModel data) {
                        if (data != null && Config.API_CODE_OK.equals(data.code)) {
                            ArrayList<MarkerOptions> options = new ArrayList<>();
                            if (data.getData() != null) {
                                for (NearbyBikeModel.Data bike : data.getData()) {
                                    options.add(new MarkerOptions()
                                            .position(new LatLng(bike.getLatitude(), bike.getLongitude()))
                                            .title(bike.getBikeNo())
                                            .icon(bike.getGift() == 1 ? BikeManager.giftBitmapDescriptor : BikeManager.bitmapDescriptor));
                                }
                            }
                            // On success the list may be empty, when there is no data.
                            bikeManager.addBikeOptiption(options);
                        } else {
                            // 下次定位再查
                            nearbyCenter = null;
                        }
                    }
                });
    }

    /** 开锁成功，或RIDE_FINISH */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventString(String event) {
        // On unlock, the labels show only their prefixes until the first riding data fills them;
        // the bike number comes from the cached DENUMBER.
        if (LockingActivity.UNLOCKING_SUCCESS.equals(event)) {
            isRiding = true;
            // Cleared so the end of this new ride can open the settlement screen.
            finishShown = false;
            mTvBikeNo.setText(getString(R.string.lbl_bike_no) + nullToEmpty(ACache.get(getActivity()).getAsString(Config.DENUMBER)));
            mTvTime.setText(getString(R.string.lbl_riding_time));
            mTvCost.setText(getString(R.string.lbl_riding_cost));
            showRiding(true);
            TimerService.getConnet(getActivity());
        } else if (RIDE_FINISH.equals(event)) {
            rideFinish();
        }
    }

    /** TimerService和MainActivity发出的骑行信息 */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventRiding(RidingModel.Data data) {
        // Status 0 ends the ride; any other status counts as riding.
        if (data.getR5_Status() == 0) {
            rideFinish();
            return;
        }
        isRiding = true;
        showRiding(true);
        mTvBikeNo.setText(getString(R.string.lbl_bike_no) + nullToEmpty(data.getR6_BikeNo()));
        // Example: ride time "12" and amount "1.5" show the time label, 12 and the minute unit,
        // and the cost label, 1.5 and the currency unit.
        mTvTime.setText(getString(R.string.lbl_riding_time) + nullToEmpty(data.getR1_RideTime()) + getString(R.string.unit_minute));
        mTvCost.setText(getString(R.string.lbl_riding_cost) + nullToEmpty(data.getR2_Amount()) + getString(R.string.yuan));
    }

    private void rideFinish() {
        // Several end signals, such as RIDE_FINISH and repeated status-0 data, open settlement
        // only once, until a new unlock or the flag-1 reset clears finishShown. When detached,
        // nothing happens and the flag stays unset.
        if (finishShown || getActivity() == null)
            return;
        finishShown = true;
        isRiding = false;
        // TimerService is stopped before the settlement screen opens.
        getActivity().stopService(new Intent(getActivity(), TimerService.class));
        startActivity(new Intent(getActivity(), RideFinishActivity_.class));
    }

    private void showRiding(boolean riding) {
        // The two panels always swap, so exactly one of them is visible.
        layoutRiding.setVisibility(riding ? View.VISIBLE : View.GONE);
        layoutUnlock.setVisibility(riding ? View.GONE : View.VISIBLE);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * Implemented by the host activity; this fragment only calls address.
     */
    public interface OnFragmentListener {
        void back(int type);

        void address(String address);
    }
}
