/*
 * Lists a user's expense records (type 0) or pay records (type 1) in a paged RecyclerView with
 * pull-to-refresh and load more. Each request carries a load type: "first" from onCreateView,
 * "refresh" from the swipe listener and "more" from the load-more listener. The callbacks hand
 * rows to addList, which creates the adapter, appends or replaces rows, or falls back to an empty
 * view. Page info from each answer sets the counters that decide whether load more asks for
 * another page. A Handler ends load more only once the list is idle, and swipe refresh is off
 * while a page loads.
 */
package com.obroro.baolun.controller.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.umeng.socialize.utils.DeviceConfig;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseFragment;
import com.obroro.baolun.common.recyclerview.VerticalSpaceDecoration;
import com.obroro.baolun.controller.wallet.RefundDetailActivity;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.ApiHelper;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.ExpenseModel;
import com.obroro.baolun.model.PayModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class WalletDetailFragment extends BaseFragment {
    private View view = null;
    private String TAG = "mTag WalletDetail ";
    /**
     * 0 means expense rows; in the refresh and load-more listeners any other value means pay rows.
     * Must be set through setType before onCreateView.
     */
    private int type = 0;
    private ACache acache = null;
    /**
     * Read in onAttach; both requests are skipped while token or userId is null.
     */
    private String token = null;
    private String userId = null;
    private RecyclerView mRvDetail;
    private List<Object> dataList = null;
    private SwipeRefreshLayout mSwipeRefresh;
    /**
     * Page counters taken from the last successful page; mToTalCount and mPageSize decide whether
     * a newly built adapter allows load more.
     */
    private int mCurrentPage;
    private int mTotalPage;
    private int mToTalCount;
    private int mPageSize;
    /**
     * Built by the first non-empty page or by an empty view, then reused or replaced by addList.
     */
    private RefundDetailActivity.RefundDetailAdapter adapter = null;

    /**
     * Created on the first request and shared by both request kinds, so onDetach can cancel all of
     * them at once.
     */
    private ApiHelper apiHelper = null;

    /**
     * Swipe refresh is disabled while a page loads. The next page is requested while mCurrentPage
     * is below mTotalPage. Otherwise message 1 ends load more for good and refresh is on again.
     */
    BaseQuickAdapter.RequestLoadMoreListener loadMoreListener = new BaseQuickAdapter.RequestLoadMoreListener() {
        @Override
        public void onLoadMoreRequested() {
            mSwipeRefresh.setEnabled(false);
            if(mCurrentPage < mTotalPage){
                if(type==0){
                    getExpenseDetail(getActivity(), mCurrentPage + 1, "more");
                }else{
                    getPayDetail(getActivity(), mCurrentPage + 1, "more");
                }
            }else {
                toast("已加载完所有数据");
                mSwipeRefresh.setEnabled(true);
                handler.sendEmptyMessage(1);
            }
        }
    };
    /**
     * Message 0 finishes the current load more; message 1 finishes it and turns load more off.
     * While the list scrolls or is in a layout pass, the message is posted again 1000 ms later
     * until it can run.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what){
                case 0:
                    if (adapter!=null) {
                        if (mRvDetail.getScrollState() != RecyclerView.SCROLL_STATE_IDLE
                                || mRvDetail.isComputingLayout()) {
                            sendEmptyMessageDelayed(0, 1000);
                        }else{
                            adapter.loadMoreComplete();
                        }
                    }
                    break;
                case 1:
                    if(adapter!=null){
                        if(mRvDetail.getScrollState()!= RecyclerView.SCROLL_STATE_IDLE
                                || mRvDetail.isComputingLayout()){
                            sendEmptyMessageDelayed(1,1000);
                        }else{
                            adapter.loadMoreComplete();
                            adapter.setEnableLoadMore(false);
                        }
                    }
                    break;
            }

        }
    };

    /**
     * Reloads page 1 with "refresh", which replaces the rows. The spinner is hidden as soon as the
     * request starts, not when it finishes.
     */
    SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {

        @Override
        public void onRefresh() {
            if(type == 0){
                getExpenseDetail(getActivity(),1,"refresh");
            }else{
                getPayDetail(getActivity(),1,"refresh");
            }
            mSwipeRefresh.setRefreshing(false);
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Uses the fragment's own inflater rather than the one passed in.
        LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
        // The view is built once and kept; when the view is created again, the same view is
        // returned and page 1 is fetched again.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.layout_detail, container, false);
            mRvDetail = view.findViewById(R.id.fragment_detail);
            mRvDetail.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                }
            });
            // Only expense rows get the 15.6 dp spacing, so type must already be set here.
            if(type==0) {
                mRvDetail.addItemDecoration(new VerticalSpaceDecoration(DisplayUtil.dip2px(getContext(), 15.6f)));
            }
            mSwipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.fragment_refresh);
        }
        mSwipeRefresh.setOnRefreshListener(refreshListener);
        // Refresh stays off until a page succeeds and the callback turns it on.
        mSwipeRefresh.setEnabled(false);
        if (type == 0) {
            getExpenseDetail(getActivity(),1,"first");
            // setPageInfo later replaces this with the page index from the answer.
            mCurrentPage = 1;
        } else if (type == 1) {
            getPayDetail(getActivity(),1,"first");
            mCurrentPage = 1;
        }
        return view;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * userId is read only when the token is non-empty, so an empty or missing token leaves userId
     * null and no request is sent.
     */
    public void getACache(Context context) {
        acache = ACache.get(context);
        token = acache.getAsString(Config.ACCESS_TOKEN);
        if (!TextUtils.isEmpty(token)) {
            userId = acache.getAsString(Config.USER_ID);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        getACache(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The requests go through this fragment's own helper, so its answers are dropped here.
        if (apiHelper != null) {
            apiHelper.cancelAll();
        }
    }

    /**
     * 获取支付明细
     *
     * @param context
     * @param pageNum
     */
    private void getPayDetail(Context context, int pageNum,final String loadType) {
        if(token==null || userId==null) return;
        if (apiHelper == null) {
            apiHelper = new ApiHelper(context);
        }
        apiHelper.getPayDetail(userId,pageNum, getHttpUIDelegate(), getString(R.string.getting_pay_detail),new ApiCallback<PayModel>() {
            @Override
            protected void onApiCallback(HttpResponse resp, PayModel entity) {
                super.onApiCallback(resp, entity);
                if(resp.isSuccessful()){
                    if(entity!=null ){
                        // "10000" is the success code. A non-empty list stores the page info, adds
                        // the rows and enables refresh. An empty list, or any other code before any
                        // rows are shown, shows the pay_null empty view instead.
                        if(Config.API_CODE_OK.equals(entity.code)){
                            if(entity.getData()!=null && entity.getData().getR1_DetailList()!=null && entity.getData().getR1_DetailList().size()>0){
                                List<Object> rows = new ArrayList<>(entity.getData().getR1_DetailList().size());
                                rows.addAll(entity.getData().getR1_DetailList());
                                // Page info is stored before addList, so a newly built adapter
                                // sees the current total and page size.
                                setPageInfo(entity.getData().getPage());
                                addList(R.layout.refund_item,rows,getActivity(),loadType);
                                // A newly built adapter gets no loadMoreComplete inside addList,
                                // so it is called here when the list is idle.
                                if (mRvDetail.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                                        && !mRvDetail.isComputingLayout()) {
                                    if(adapter!=null) {
                                        adapter.loadMoreComplete();
                                    }
                                }
                                mSwipeRefresh.setEnabled(true);
                                return;
                            }else{
                                addList("",R.drawable.pay_null);
                            }
                        }else{
                            toast(entity.codeMsg);
                            // With rows already on screen, a non-success code only shows the
                            // toast.
                            if(adapter==null) addList("",R.drawable.pay_null);
                        }
                    }
                }
                // Reached for failed responses, empty lists, non-success codes and a null entity,
                // so any load-more spinner still ends through message 0 and refresh is on again.
                if(adapter!=null){
                    handler.sendEmptyMessage(0);
                }
                // Only a "more" load turned refresh off, so only it turns refresh back on here.
                if("more".equals(loadType)) mSwipeRefresh.setEnabled(true);
            }
        });
    }

    /**
     * 分页信息
     * @param page 分页实体
     */
    public void setPageInfo(PayModel.Data.PageBean page){
        // The page index from the answer becomes the current page, so load more asks for index
        // plus 1. E.g. index 2 of 3 pages asks for page 3; after page 3, 3 is not below 3 and load
        // more ends.
        this.mCurrentPage = page.getPageIndex();
        mTotalPage = page.getTotalPage();
        mToTalCount = page.getTotalCount();
        mPageSize = page.getPageSize();
    }

    /**
     * 开支数据适配器
     */
    void addList(int resId, List<Object> objectList, Context context,final String loadType){
        // Three cases: no adapter yet with rows builds one; an existing adapter with rows gets
        // them appended or swapped in; no rows, or no activity, falls back to the empty view.
        if(adapter==null && getActivity() !=null && objectList!=null && objectList.size()>0){
            mRvDetail.setLayoutManager(new LinearLayoutManager(context));
            adapter = new RefundDetailActivity.RefundDetailAdapter(resId,objectList);
            adapter.setOnLoadMoreListener(loadMoreListener);
            // The empty view follows the item layout: consume_null for expense rows, pay_null for
            // pay rows.
            switch (resId){
                case R.layout.expense_item:
                    adapter.setEmptyView(getEmptyView("123", R.drawable.consume_null));
                    break;
                case R.layout.refund_item:
                    adapter.setEmptyView(getEmptyView("", R.drawable.pay_null));
                    break;
            }
            // E.g. 25 records with 10 per page enable load more; 8 records with 10 per page do
            // not.
            adapter.setEnableLoadMore(mToTalCount > mPageSize); //总数大于每页大小时，可加载更多
            mRvDetail.setAdapter(adapter);
        }else if (getActivity()!=null && objectList != null && objectList.size() > 0) {
            // "first" and "more" append, and "refresh" replaces all rows with page 1; both paths
            // end any pending load more.
            if (!"refresh".equals(loadType)){
                adapter.addData(objectList);
                adapter.loadMoreComplete();
            }else{
                adapter.setNewData(objectList);
                adapter.loadMoreComplete();
            }
        }else{
            addList("",R.drawable.pay_null);
        }
    }

    /**
     * 空白页面
     *
     * @param text
     * @param resId
     */
    void addList(String text, int resId) {
        List<Object> objectList = new ArrayList<>();
        mRvDetail.setLayoutManager(new LinearLayoutManager(DeviceConfig.context));
        // Always swaps in a new empty adapter, dropping any rows already shown; load more is set
        // from the last stored page info.
        adapter = new RefundDetailActivity.RefundDetailAdapter(android.R.attr.resource, objectList);
        adapter.setOnLoadMoreListener(loadMoreListener);
        adapter.setEmptyView(getEmptyView(text, resId));
        adapter.setEnableLoadMore(mToTalCount > mPageSize); //总数大于每页大小时，可加载更多
        mRvDetail.setAdapter(adapter);
    }

    /**
     * 获取空Item 页面的view
     *
     * @param text
     * @param resId
     * @return
     */
    private View getEmptyView(String text, int resId) {
        // The RecyclerView's parent only supplies layout params; the view stays unattached until
        // the adapter takes it through setEmptyView. Needs an attached activity for the inflater.
        View emptyView = getActivity().getLayoutInflater().inflate(R.layout.layout_credit_empty_view, (ViewGroup) mRvDetail.getParent(), false);
        TextView mTvMsg = emptyView.findViewById(R.id.tv_msg);
        ImageView mIvEmpty = emptyView.findViewById(R.id.iv_empty);
        mIvEmpty.setImageResource(resId);
        mTvMsg.setText(text);
        return emptyView;
    }

    /**
     * 获取开支明细
     *
     * @param context
     * @param pageNum
     */
    private void getExpenseDetail(Context context, int pageNum, final String loadType) {
        if (token == null || userId == null) return;
        if (apiHelper == null) {
            apiHelper = new ApiHelper(context);
        }
        apiHelper.getExpenseDetail(userId, pageNum, getHttpUIDelegate(), getString(R.string.getting_expense), new ApiCallback<ExpenseModel>() {
            @Override
            protected void onApiCallback(HttpResponse resp, ExpenseModel entity) {
                super.onApiCallback(resp, entity);
                if (resp.isSuccessful()) {
                    // A null entity returns before the tail below, so no message 0 is sent and
                    // refresh is not turned back on.
                    if (entity == null) return;
                    if (Config.API_CODE_OK.equals(entity.code)) {
                        if (entity.getData().getR1_DetailList() != null && entity.getData().getR1_DetailList().size() > 0) {
                            // Rows go into a List<Object> so both row types can share one adapter
                            // type.
                            List<Object> rows = new ArrayList<>(entity.getData().getR1_DetailList().size());
                            for (ExpenseModel.Data.R1DetailListBean data : entity.getData().getR1_DetailList()) {
                                rows.add(data);
                            }
                            // Page info goes first so the adapter built in addList sees the
                            // current counts.
                            setPageInfo(entity.getData().getPage());
                            addList(R.layout.expense_item, rows, getActivity(),loadType);
                            if (mRvDetail.getScrollState() == RecyclerView.SCROLL_STATE_IDLE
                                    && !mRvDetail.isComputingLayout()) {
                                if (adapter != null) {
                                    adapter.loadMoreComplete();
                                }
                            }
                            mSwipeRefresh.setEnabled(true);
                            return;
                        } else {
                            // Replaces whatever was shown with the consume_null empty view.
                            addList("", R.drawable.consume_null);
                        }
                    } else {
                        toast(entity.codeMsg);
                        // With rows already shown, only the toast appears.
                        if (adapter == null) addList("", R.drawable.consume_null);
                    }
                }
                // Runs after failed responses, non-success codes and empty lists, so a pending
                // load-more is still finished and refresh is on again.
                if (adapter != null) {
                    handler.sendEmptyMessage(0);
                }
                if ("more".equals(loadType)) mSwipeRefresh.setEnabled(true);

            }
        });
    }

    /**
     * 分页信息
     * @param page 分页实体
     */
    private void setPageInfo(ExpenseModel.Data.PageBean page) {
        // The page index becomes mCurrentPage, so the next load more asks for the page after it.
        this.mCurrentPage = page.getPageIndex();
        mTotalPage = page.getTotalPage();
        mToTalCount = page.getTotalCount();
        mPageSize = page.getPageSize();
    }
}
