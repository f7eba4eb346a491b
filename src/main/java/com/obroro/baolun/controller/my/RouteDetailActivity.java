/*
 * Shows one finished ride on a white-status-bar screen. The ride arrives as a serialized
 * RouteDetailModel.Data under the "detail" extra, and each field goes into its own TextView as a
 * localized label, the value and a unit. Start and end times arrive as epoch seconds and are shown
 * as local date-time text.
 */
package com.obroro.baolun.controller.my;

import android.os.Bundle;
import android.widget.TextView;

import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.model.RouteDetailModel;
import com.obroro.baolun.util.StatusUtil;

import java.text.SimpleDateFormat;

/**
 * 行程详情：显示"detail"带来的一次行程
 */
public class RouteDetailActivity extends BaseBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_detail);
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
        RouteDetailModel.Data detail = (RouteDetailModel.Data) getIntent().getSerializableExtra("detail");
        // With no extra there is nothing to show, so the screen closes first; the return keeps the
        // setRow calls from dereferencing null.
        if (detail == null) {
            finish();
            return;
        }
        setRow(R.id.tv_route_bike_no, getString(R.string.lbl_bike_no) + detail.getR2_BikeNo());
        setRow(R.id.tv_route_start, getString(R.string.lbl_start_time) + "：" + formatTime(detail.getR3_StartTime()));
        setRow(R.id.tv_route_end, getString(R.string.lbl_end_time) + "：" + formatTime(detail.getR4_EndTime()));
        setRow(R.id.tv_route_time, getString(R.string.lbl_ride_time) + "：" + detail.getR5_RideTime() + getString(R.string.unit_minute));
        setRow(R.id.tv_route_distance, getString(R.string.lbl_distance) + "：" + detail.getR7_Distance() + getString(R.string.unit_km));
        setRow(R.id.tv_route_amount, getString(R.string.lbl_cost) + "：" + detail.getR6_Amount() + getString(R.string.yuan));
    }

    private void setRow(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /** 秒数转为日期时间，不是数字时原样显示 */
    private static String formatTime(String seconds) {
        // The value is in seconds and the formatter takes milliseconds, hence the multiplication
        // by 1000; for example "60" shows 1970-01-01 00:01 in UTC. A null or non-numeric value
        // makes parseLong throw, and the input is returned unchanged.
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Long.parseLong(seconds) * 1000);
        } catch (NumberFormatException e) {
            return seconds;
        }
    }
}
