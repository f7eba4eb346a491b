/*
 * Fault report screen. After the views bind, it reads the position passed in the intent and, for
 * the fault type only, fetches fault types and adds one check box per type, tagged with the type
 * id. Submit checks the bike number, then the login, then sends the number, the checked ids joined
 * by commas, the notes, the report type and the position. Success toasts and closes the screen.
 * getReportType and getRepair are the hooks a subclass overrides to change the type and the repair
 * text.
 */
package com.obroro.baolun.controller.callcenter;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.model.FaultModel;
import com.obroro.baolun.util.StatusUtil;

import java.util.ArrayList;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 车辆故障上报：车辆编号、故障类型(getFaultList)、描述，连同打开时带来的位置提交(faultRepair)
 */
@EActivity(R.layout.activity_report)
public class BugSubmitActivity extends BaseBackActivity {
    /** faultRepair的p6_Type：1 车辆故障，2 违章停放 */
    static final String TYPE_FAULT = "1";
    /**
     * Values sent as the report type; initUI compares against TYPE_FAULT to decide whether the
     * fault list is loaded.
     */
    static final String TYPE_ILLEGALLY_PARK = "2";

    @ViewById(R.id.et_bike_number)
    EditText mEtBikeNumber;
    @ViewById(R.id.et_notes)
    EditText mEtNotes;
    @ViewById(R.id.layout_fault)
    LinearLayout mLayoutFault;
    @ViewById(R.id.list_fault)
    LinearLayout mListFault;

    /**
     * Filled in server order when the list arrives; getRepair reads the boxes in the same order.
     */
    private final ArrayList<CheckBox> faultBoxes = new ArrayList<>();
    /**
     * Missing intent extras default to 0 and are sent as "0.0".
     */
    private double latitude, longitude;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
        latitude = getIntent().getDoubleExtra("latitude", 0);
        longitude = getIntent().getDoubleExtra("longitude", 0);
        // A subclass whose getReportType returns another type skips the request, so layout_fault
        // keeps the visibility set in the layout.
        if (TYPE_FAULT.equals(getReportType()))
            getFaultList();
    }

    protected String getReportType() {
        return TYPE_FAULT;
    }

    /** 选中的故障类型id，以逗号分隔 */
    protected String getRepair() {
        // Example: boxes tagged 3, 5 and 7 with 3 and 7 checked give "3,7"; with nothing checked
        // the result is "".
        StringBuilder sb = new StringBuilder();
        for (CheckBox box : faultBoxes) {
            if (box.isChecked())
                sb.append(sb.length() == 0 ? "" : ",").append(box.getTag());
        }
        return sb.toString();
    }

    private void getFaultList() {
        apiHelper.getFaultList(userId, getHttpUIDelegate(), getString(R.string.loading), new ApiCallback<FaultModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, FaultModel data) {
                if (data != null && Config.API_CODE_OK.equals(data.code)) {
                    // A success with no list returns before layout_fault is shown; an empty list
                    // still shows the section with no boxes.
                    if (data.getData() == null)
                        return;
                    for (FaultModel.Data fault : data.getData()) {
                        CheckBox box = new CheckBox(BugSubmitActivity.this);
                        box.setText(fault.getName());
                        box.setTag(fault.getId());
                        mListFault.addView(box);
                        faultBoxes.add(box);
                    }
                    mLayoutFault.setVisibility(View.VISIBLE);
                } else {
                    toastApi(data);
                }
            }
        });
    }

    @Override
    @Click(R.id.btn_submit)
    public void onClick(View view) {
        super.onClick(view);
        // The method also overrides the base onClick, so it can be called for other views; only
        // the submit button gets past here.
        if (view.getId() != R.id.btn_submit)
            return;
        String bikeNumber = mEtBikeNumber.getText().toString().trim();
        // The bike number is checked before the login, so an empty number never triggers the login
        // redirect.
        if (TextUtils.isEmpty(bikeNumber)) {
            toast(R.string.empty_bike_code);
            return;
        }
        if (!checkLogin(true))
            return;
        // Two arguments are passed as null, and the position goes as decimal strings from
        // String.valueOf(double).
        apiHelper.faultRepair(userId, bikeNumber, getRepair(), null, mEtNotes.getText().toString().trim(), getReportType(),
                String.valueOf(latitude), String.valueOf(longitude), null, getHttpUIDelegate(), getString(R.string.submitting),
                new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        if (data != null && Config.API_CODE_OK.equals(data.code)) {
                            toast(R.string.submit_success);
                            // The screen only closes on success; on failure the typed input stays
                            // for another try.
                            finish();
                        } else {
                            toastApi(data);
                        }
                    }
                });
    }
}
