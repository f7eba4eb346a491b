/*
 * Shows the signed-in user's deposit refund history as a pull-to-refresh list, with a title-bar
 * link to a web page that explains refunds. Once the views are bound, initUI reads the token and
 * user id from ACache and calls getMsg. getMsg requests the detail list and hands the rows to
 * dealList. dealList builds RefundDetailAdapter once and afterwards only swaps its data, and a
 * pull-to-refresh goes through the same getMsg path. RefundDetailAdapter formats each row by its
 * runtime class, so one adapter can render refund, trip-charge and top-up beans.
 */
package com.obroro.baolun.controller.wallet;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.umeng.socialize.utils.DeviceConfig;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.common.recyclerview.VerticalSpaceDecoration;
import com.obroro.baolun.controller.my.UserGuideActivity_;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.ApiHelper;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.ExpenseModel;
import com.obroro.baolun.model.PayModel;
import com.obroro.baolun.model.RefundDetailModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.DisplayUtil;
import com.obroro.baolun.util.StatusUtil;
import com.obroro.baolun.util.TimeUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * desc:退款明细
 */

@EActivity(R.layout.activity_refund_detail)
public class RefundDetailActivity extends BaseBackActivity implements SwipeRefreshLayout.OnRefreshListener {
    @ViewById(R.id.list_refund)
    RecyclerView mListRefund;

    @ViewById(R.id.swipeRefresh)
    SwipeRefreshLayout swipeRefresh;
    /**
     * Null until the first non-null list arrives; dealList uses this null to choose between
     * building the adapter and replacing its rows.
     */
    private RefundDetailAdapter adapter = null;

    private ACache aCache = null;
    /**
     * Stays null when no access token is cached, which makes getMsg do nothing and leaves the list
     * without an adapter.
     */
    private String token = null;
    /**
     * Read only when a token exists; getMsg needs both values before it sends any request.
     */
    String userId = null;

    private String TAG = "mTag RefundDetail ";


    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.white), true);
        RelativeLayout titleLayout = (RelativeLayout) findViewById(R.id.layout_title_bar);
        addTextView(titleLayout);

        // Spaces the list rows 15.7dp apart, converted to pixels for the current screen density.
        mListRefund.addItemDecoration(new VerticalSpaceDecoration(DisplayUtil.dip2px(this, 15.7f)));

        swipeRefresh.setOnRefreshListener(this);

        aCache = ACache.get(this);
        token = aCache.getAsString(Config.ACCESS_TOKEN);

        // The user id is loaded only together with a token, so a cached id without a token is
        // ignored.
        if (token != null) {
            userId = aCache.getAsString(Config.USER_ID);
        }
        // Runs after the cache reads so that getMsg sees the token and user id it checks.
        getMsg();
    }

    /**
     * 添加退款说明按钮
     */
    private void addTextView(RelativeLayout view) {
        // The link is built in code, not in the layout, and added to whatever title bar the caller
        // passes; tapping it opens the refund statement page.
        TextView refundDetail = new TextView(this);
        refundDetail.setText(getString(R.string.tag_refund_statement));
        refundDetail.setTextColor(getResources().getColor(R.color.red_package_color));
        refundDetail.setTextSize(15.36f);
        // Narrows the glyphs horizontally to 97% of their width without changing the text size.
        refundDetail.setScaleX(0.97f);
        // Pinned to the right edge of the title bar, vertically centred, with a 16dp end margin.
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        );
        param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        param.addRule(RelativeLayout.CENTER_VERTICAL);
        param.setMarginEnd(DisplayUtil.dip2px(this, 16f));
        refundDetail.setLayoutParams(param);
        refundDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToRefundStatement();
            }
        });
        view.addView(refundDetail);
    }
    private void goToRefundStatement() {
        skipToWeb(Config.return_deposite_way, getString(R.string.tag_refund_statement));
    }
    /**
     * Appends the given value as the file query parameter of a fixed notice page, so callers pass
     * a page name from Config rather than a full address; UserGuideActivity_ receives it in the
     * "url" extra, with the title in the "title" extra.
     */
    private void skipToWeb(String url, String title) {
        Intent intent = new Intent(this, UserGuideActivity_.class);
        String whiteUrl = "http://app.example/index.php?s=/home/Notice/index.html&file=" + url;
        intent.putExtra("url", whiteUrl);
        intent.putExtra("title", title);
        startActivity(intent);
    }
    void dealList(List<Object> list) {
        // The adapter is built on the first non-null list. Later calls, including
        // pull-to-refresh results, replace the rows already shown.
        if (list == null) {
            return;
        }
        if (adapter != null) {
            adapter.setNewData(list);
            return;
        }
        // The layout manager is set only here, together with the first adapter, because later
        // calls return early above.
        mListRefund.setLayoutManager(new LinearLayoutManager(this));
        adapter = new RefundDetailAdapter(R.layout.refund_item, list);
        // The empty view is inflated against the RecyclerView's parent for its layout params. It
        // appears when the list has no rows, for example after a successful response with an empty
        // detail list.
        adapter.setEmptyView(RefundDetailAdapter.getEmptyView((ViewGroup) mListRefund.getParent(), getString(R.string.no_refund_message), R.drawable.detail_empty, this));
        mListRefund.setAdapter(adapter);
    }

    @Override
    public void onRefresh() {
        // The spinner is cleared right after getMsg returns, not in the response callback; getMsg
        // passes its own progress message to the UI delegate.
        getMsg();
        swipeRefresh.setRefreshing(false);
    }

    /**
     * 获取退款详细列表
     */
    private void getMsg() {
        // Without a login nothing is requested, and on a refresh the rows already shown stay as
        // they are.
        if (token == null || userId == null) {
            return;
        }
        // apiHelper is inherited and created lazily on the first request, using the context held
        // by DeviceConfig rather than this activity.
        if (apiHelper == null) {
            apiHelper = new ApiHelper(DeviceConfig.context);
        }
        apiHelper.getDepositDetail(userId, 1, getHttpUIDelegate(),
                getString(R.string.getting_refund_detail), new ApiCallback<RefundDetailModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, RefundDetailModel data) {
                        // The base callback runs first, before any early return below, so its
                        // handling also applies to failed responses.
                        super.onApiCallback(response, data);
                        if (!response.isSuccessful() || data == null) {
                            return;
                        }
                        // Only the OK code reaches dealList; any other code shows the server's
                        // codeMsg as a toast and keeps the current rows.
                        if (Config.API_CODE_OK.equals(data.code)) {
                            // A null list is ignored, while an empty one still goes to dealList so
                            // the empty view can appear.
                            if (data.getData().getR1_DetailList() == null) {
                                return;
                            }
                            // Copied into a List<Object> because the adapter is typed to Object so
                            // that it can hold several bean classes; the capacity matches the
                            // source size.
                            List<Object> list = new ArrayList<>(data.getData().getR1_DetailList().size());
                            list.addAll(data.getData().getR1_DetailList());
                            dealList(list);
                        } else {
                            toast(data.codeMsg);
                        }
                    }
                });

    }

    /**
     * 多类型的适配器
     */
    public static class RefundDetailAdapter extends BaseQuickAdapter<Object, BaseViewHolder> {

        /**
         * Every row uses the same item layout; convert fills different view ids depending on the
         * bean class.
         */
        public RefundDetailAdapter(int layoutResId, List<Object> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, Object model) {
            // A null row fails at once with a NullPointerException, while an object of any
            // unlisted class leaves the recycled view as it was.
            if (model == null) {
                throw new NullPointerException("model is null ");
            }
            if (model instanceof RefundDetailModel.Data.R1DetailListBean) {
                RefundDetailModel.Data.R1DetailListBean bean = (RefundDetailModel.Data.R1DetailListBean) model;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

                baseViewHolder.setText(R.id.tv_action, getStatement(bean.getType(), bean.getPayment()));    //动作
                // Times arrive as a string of seconds since the epoch, and multiplying by 1000
                // gives milliseconds: "1500000000" becomes 1500000000000 before it is formatted in
                // the device's default time zone. A non-numeric value throws
                // NumberFormatException.
                baseViewHolder.setText(R.id.action_time, sdf.format(Long.parseLong(bean.getPayTime()) * 1000));
                baseViewHolder.setText(R.id.tv_refund_value, "¥" + bean.getAmount());
                // Types "3" and "4" map to deposit status string resources, any other to "其它".
                baseViewHolder.setText(R.id.action_extra, RefundDetailAdapter.getDepositStatus(bean.getType()));  //额外信息

            } else if (model instanceof ExpenseModel.Data.R1DetailListBean) {
                // 行程收费
                ExpenseModel.Data.R1DetailListBean bean = (ExpenseModel.Data.R1DetailListBean) model;
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

                // The log id is stored as the row view's tag, so code that holds the view can read
                // it back.
                baseViewHolder.getConvertView().setTag(bean.getLogid());
                baseViewHolder.setText(R.id.riding_date, sdf.format(Long.parseLong(bean.getAddtime()) * 1000));
                baseViewHolder.setText(R.id.bike_num, "自行车编号 : " + bean.getBasenum());
                // longtime must parse as an int; TimeUtils.parseTime turns it into the displayed
                // duration.
                baseViewHolder.setText(R.id.riding_time, "骑行时长: " + TimeUtils.parseTime(Integer.parseInt(bean.getLongtime())));
                baseViewHolder.setText(R.id.riding_cost, "骑行花费: " + bean.getNum() + "元");


            } else if (model instanceof PayModel.Data.R1DetailListBean) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                PayModel.Data.R1DetailListBean bean = (PayModel.Data.R1DetailListBean) model;
                // Only top-up rows get the underline background; the other row types keep the
                // layout's own.
                baseViewHolder.getView(R.id.refund_item).setBackgroundResource(R.drawable.shape_under_line);

                baseViewHolder.setText(R.id.tv_action, getPayPathway(bean.getPayment(), bean.getType()));    //支付方式
                baseViewHolder.setText(R.id.action_time, sdf.format(Long.parseLong(bean.getPayTime()) * 1000));
                baseViewHolder.setText(R.id.tv_refund_value, "¥" + bean.getAmount());
            }
        }


        /**
         * 支付途径
         * @param payment 1支付宝 3微信APP   0微信  2系统充值
         * @param type    6 红包        1充值           9充值赠送     5平台充值
         */
        private String getPayPathway(String payment, String type) {
            String status;
            // type is checked first, and payment matters only when type is "1". For example, type
            // "1" with payment "3" gives the WeChat APP top-up label, while type "7" falls to the
            // default and echoes both raw values. A null type throws NullPointerException, as any
            // switch on a null String does.
            switch (type) {

                case "6":
                    status = "红包";
                    break;
                case "1":
                    switch (payment) {
                        case "0":
                            status = "微信充值";
                            break;
                        case "1":
                            status = "支付宝充值";
                            break;
                        case "2":
                            status = "系统充值";
                            break;
                        case "3":
                            status = "微信APP充值";
                            break;
                        default:
                            // An unknown payment for type "1" echoes both raw codes, so unmapped
                            // values stay visible in the row.
                            status = "其它充值 type: " + type + " payment: " + payment;
                    }
                    break;
                case "9":
                    status = "充值赠送";
                    break;
                case "5":
                    status = "平台充值";
                    break;
                default:
                    status = "其它充值 type :" + type + " payment : " + payment;
                    break;
            }

            return status;
        }

        /**
         * 充值自 / 退款至          0微信   1支付宝   2系统   3微信APP
         *
         * @param type        3 充值自   其它则是退款
         * @param payItem     方式选项
         */
        private String getStatement(String type, String payItem) {
            String statement;
            // The prefix depends only on whether type equals "3", and every other type, including
            // null, reads as a refund; for example, type "4" with payItem "1" gives the
            // refund-to-Alipay text.
            if ("3".equals(type)) {
                statement = "充值自";
            } else {
                statement = "退款至";
            }
            String s;
            // payItem must be non-null, since a switch on a null String throws; an unknown code
            // appends the generic "other" word.
            switch (payItem) {
                case "0":
                    s = statement + "微信";
                    break;
                case "1":
                    s = statement + "支付宝";
                    break;
                case "2":
                    s = statement + "系统";
                    break;
                case "3":
                    s = statement + "微信APP";
                    break;
                default:
                    s = statement + "其它";
            }
            return s;
        }

        /**
         * 返回状态对应的字符串资源
         */
        private static int getDepositStatus(String type) {
            int status;
            // Returns a string resource id, not text, and convert passes it to the setText
            // overload that takes a resource id. A null type throws NullPointerException.
            switch (type) {
                case "3":
                    status = R.string.deposit_status1;
                    break;
                case "4":
                    status = R.string.deposit_status2;
                    break;
                default:
                    status = R.string.deposit_status_other;
            }

            return status;
        }

        public static View getEmptyView(ViewGroup viewGroup, String noMessageText, int emptyViewResource, Activity activity) {
            // Inflated with attachToRoot false, so it takes layout params from the given parent
            // but is attached only when the adapter shows it.
            View emptyView = activity.getLayoutInflater().inflate(R.layout.layout_credit_empty_view, viewGroup, false);
            TextView mTvMsg = (TextView) emptyView.findViewById(R.id.tv_msg);
            ImageView mIvEmpty = (ImageView) emptyView.findViewById(R.id.iv_empty);

            mIvEmpty.setImageResource(emptyViewResource);
            mTvMsg.setText(noMessageText);
            return emptyView;
        }


    }
}
