/*
 * Coupon list. After a login check it requests page 1, and each answer requests the next page
 * until the page number reaches the total page count, appending every page to the adapter. Only
 * the page-1 answer sets the result count and the empty view. The adapter turns end times in
 * seconds into dates and maps the status codes to text.
 */
package com.obroro.baolun.controller.my;

import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.controller.wallet.RefundDetailActivity;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.MyCouponModel;
import com.obroro.baolun.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 我的优惠券。返回时以"count"带回可用的张数
 */
@EActivity(R.layout.activity_my_coupon)
public class MyCouponActivity extends BaseBackActivity {
    @ViewById(R.id.list_coupon)
    RecyclerView mListCoupon;

    /**
     * Starts empty; every page's coupons are appended to it.
     */
    private CouponAdapter adapter;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
        mListCoupon.setLayoutManager(new LinearLayoutManager(this));
        adapter = new CouponAdapter(new ArrayList<MyCouponModel.Data.Coupon>());
        mListCoupon.setAdapter(adapter);
        // When not logged in, no request is sent and no result is set.
        if (checkLogin(true)) {
            getCoupons(1);
        }
    }

    /** 逐页取完全部优惠券 */
    private void getCoupons(final int page) {
        // Pages are requested one after another, each from the previous answer's callback, so they
        // arrive in order. A failed page toasts and stops the paging.
        apiHelper.myCoupon(userId, page, getHttpUIDelegate(), getString(R.string.loading), new ApiCallback<MyCouponModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MyCouponModel data) {
                if (data != null && Config.API_CODE_OK.equals(data.code) && data.getData() != null) {
                    MyCouponModel.Data coupons = data.getData();
                    if (page == 1) {
                        // The count returned to the caller comes from page 1 only.
                        setResult(RESULT_OK, new Intent().putExtra("count", String.valueOf(coupons.getR2_Count())));
                        adapter.setEmptyView(RefundDetailActivity.RefundDetailAdapter.getEmptyView((ViewGroup) mListCoupon.getParent(),
                                getString(R.string.no_coupon), R.drawable.detail_empty, MyCouponActivity.this));
                    }
                    if (coupons.getR1_CouponList() != null)
                        adapter.addData(coupons.getR1_CouponList());
                    // Example: totalPage 3 requests pages 1, 2 and 3 and stops at 3. Missing page
                    // info stops after the current page.
                    if (coupons.getPage() != null && page < coupons.getPage().getTotalPage())
                        getCoupons(page + 1);
                } else {
                    toastApi(data);
                }
            }
        });
    }

    static class CouponAdapter extends BaseQuickAdapter<MyCouponModel.Data.Coupon, BaseViewHolder> {
        /**
         * Formats in the default locale and time zone; one instance per adapter.
         */
        private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        CouponAdapter(List<MyCouponModel.Data.Coupon> data) {
            super(R.layout.item_coupon, data);
        }

        @Override
        protected void convert(BaseViewHolder holder, MyCouponModel.Data.Coupon coupon) {
            holder.setText(R.id.tv_coupon_title, coupon.getTitle());
            holder.setText(R.id.tv_coupon_money, "¥" + coupon.getMoney());
            String end = coupon.getEndtime();
            try {
                // End times are taken as seconds since the epoch and multiplied by 1000 for
                // milliseconds; a value that is not a number is shown as it came.
                end = sdf.format(Long.parseLong(end) * 1000);
            } catch (NumberFormatException ignored) {
            }
            holder.setText(R.id.tv_coupon_end, holder.getConvertView().getContext().getString(R.string.coupon_end_time) + end);
            // "1" and "2" pick their own status text; any other value, including null, gets status
            // 0 text.
            int status = "1".equals(coupon.getStatus()) ? R.string.coupon_status_1
                    : "2".equals(coupon.getStatus()) ? R.string.coupon_status_2 : R.string.coupon_status_0;
            holder.setText(R.id.tv_coupon_status, holder.getConvertView().getContext().getString(status));
        }
    }
}
