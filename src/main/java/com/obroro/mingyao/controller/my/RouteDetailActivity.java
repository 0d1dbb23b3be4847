/*
 * Fills the ride detail screen from the RouteDetailModel.Data in the "detail" extra, formatting
 * start and end times and appending units to cost, duration and distance.
 */
package com.obroro.mingyao.controller.my;

import android.os.Bundle;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.model.RouteDetailModel;
import com.obroro.mingyao.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 一次骑行的详情（extra "detail"：RouteDetailModel.Data）
 */
public class RouteDetailActivity extends BaseBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_detail);
        StatusUtil.setStatus(this, "#FFFFFF", true);
        RouteDetailModel.Data detail = (RouteDetailModel.Data) getIntent().getSerializableExtra("detail");
        // Without the extra every view keeps its layout text.
        if (detail == null) return;
        setText(R.id.tv_route_cost, detail.getR7_Cost() + "元");
        setText(R.id.tv_route_bike, detail.getR2_BikeNo());
        setText(R.id.tv_route_start, formatTime(detail.getR3_StartTime()));
        setText(R.id.tv_route_end, formatTime(detail.getR4_EndTime()));
        setText(R.id.tv_route_ride_time, detail.getR5_RideTime() + "分钟");
        setText(R.id.tv_route_distance, detail.getR6_Distance() + "公里");
    }

    /**
     * Each id must name a TextView in activity_route_detail, otherwise the cast throws
     * ClassCastException, or findViewById returns null and setText throws.
     */
    private void setText(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }

    /** 服务器时间为秒 */
    private String formatTime(String seconds) {
        // Example: "60" becomes 60000 ms after the epoch; a null or non-numeric string makes
        // parseLong throw, which ends onCreate with an exception.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(Long.parseLong(seconds) * 1000));
    }
}
