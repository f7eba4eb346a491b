/*
 * Reuses the report layout and submit flow with the illegal-parking type; because the type is not
 * TYPE_FAULT, no fault list is loaded, and the repair field is a fixed string resource instead of
 * check box ids.
 */
package com.obroro.baolun.controller.callcenter;

import com.obroro.baolun.R;

import org.androidannotations.annotations.EActivity;

/**
 * 违停举报：同故障上报的界面和提交，没有故障类型，以"违章停放"上报
 */
@EActivity(R.layout.activity_report)
public class IllegallyParkActivity extends BugSubmitActivity {

    @Override
    protected String getReportType() {
        return TYPE_ILLEGALLY_PARK;
    }

    @Override
    protected String getRepair() {
        return getString(R.string.illegally_park_repair);
    }
}
