/*
 * Shows the outcome of ending a ride and offers a gift that depends on location, the route details
 * and invitation sharing. After the views are bound it marks the ride as finished, then requests
 * the ride summary and the user's invitation code. If the summary reports a gift, the returned
 * position, radius and destination codes feed a delayed nearby POI search through the handler. Any
 * hit reveals the gift panel, and its open button claims the gift and shows the amount dialog. The
 * cached riding status is set to "2" on entry and removed on leaving, on a successful claim, or
 * when the search finds nothing.
 */
package com.obroro.baolun.controller.lock;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.controller.main.CamelBikeFragment;
import com.obroro.baolun.controller.map.ShareDialog;
import com.obroro.baolun.controller.my.RouteDetailActivity;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.DefaultHttpUIDelegate;
import com.obroro.baolun.http.HttpUIDelegate;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.model.MyInvitationModel;
import com.obroro.baolun.model.RideFinishModel;
import com.obroro.baolun.model.RouteDetailModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.StatusUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 还车
 */

@EActivity(R.layout.activity_ride_finish)
public class RideFinishActivity extends BaseBackActivity implements PoiSearch.OnPoiSearchListener {
    @ViewById(R.id.tv_ride_cost)
    TextView mTvCost;
    @ViewById(R.id.tv_ride_time)
    TextView mTvTime;
    @ViewById(R.id.tv_balance)
    TextView mTvBalance;
    /**
     * Shows a fixed coupon-used text, not the ticket info itself, whenever the summary carries any
     * ticket info.
     */
    @ViewById(R.id.tv_coupon_used)
    TextView mTvCoupanUsed;
    /**
     * Made visible only after the ride-finish reply has the OK code, so a failed request leaves
     * the page content hidden.
     */
    @ViewById(R.id.layout_page)
    LinearLayout mLayPage;

    /**
     * Gift overlay found by id in initUI; showOpenGift reveals it and hidRedRedPackage hides it.
     */
    private RelativeLayout layoutRedPacakge = null;
    private String logPath = "    RideFinishActivity  ";
    /**
     * Kept so onDestroy can close this request's progress dialog if the activity ends while the
     * request is still running.
     */
    private DefaultHttpUIDelegate closingDelegate = null;
    /**
     * Progress delegate of the invitation request, kept for the same cleanup in onDestroy.
     */
    private HttpUIDelegate loadingDelegete = null;

    /**
     * 红包扫描
     */
    private PoiSearch poiSearch;
    /**
     * Gift search inputs, copied from the ride summary before the handler message fires: latLng is
     * the centre, range the radius as a string, desList the decoded destination labels.
     */
    private PoiSearch.Query query;
    private LatLonPoint latLng;
    private PoiSearch.SearchBound searchBound;
    private String range;
    private List<String> desList;

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Closes both progress dialogs and the gift amount dialog so none outlives the window.
        if (closingDelegate != null) {
            closingDelegate.hideDialog(null, getString(R.string.closing));
        }
        if (loadingDelegete != null) {
            loadingDelegete.hideDialog(null, getString(R.string.closing));
        }
        hideRedPackageAmount();

        // Drops a pending message 1 when the activity ends within the one-second delay, so the
        // search never starts against a destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * routeId stays null until the finish reply arrives, so tapping the route does nothing before
     * then.
     */
    private String userId;
    private String routeId;

    /**
     * AndroidAnnotations runs this once after the views are bound, so the injected TextViews are
     * non-null here. The flag and status are written before any request, so other screens see a
     * finished ride even if the requests fail.
     */
    @AfterViews
    void initUI() {
        /**
         * 记录已经还车，用于主界面显示
         */
        CamelBikeFragment.flag = 1;
        mACache = ACache.get(this);
        userId = mACache.getAsString(Config.USER_ID);
        // Status "2" stays cached until the back icon, the back key, a successful claim or an
        // empty search removes it.
        mACache.put(Config.RIDING_STATUS,"2");

        StatusUtil.setStatus(this, "#FFFFFF", true);

        ((TextView) findViewById(R.id.tv_red_package)).setText(getString(R.string.ride_pacakge));
        layoutRedPacakge = (RelativeLayout) findViewById(R.id.layout_gift);

        /**
         * 结束骑行，获取骑行信息
         */
        getRideFinishInfo();

        getInvitation();
    }

    /**
     * Result code set on both exit paths, the back icon and the hardware back key.
     */
    public static final int RIDE_FINISH = 0x002;
    /**
     * Gift value from the summary. Any value other than "0", null included, starts the search, and
     * the same string is passed to GiftDialog.
     */
    private String gift = null;

    private void getRideFinishInfo() {
        // Clears earlier hits so only the coming search decides whether the gift panel shows.
        poiList.clear();
        closingDelegate = new DefaultHttpUIDelegate(this, toast);
        apiHelper.rideFinish(userId, closingDelegate, getString(R.string.closing), new ApiCallback<RideFinishModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RideFinishModel data) {
                super.onApiCallback(response, data);

                // A failed HTTP response or a null body is ignored here; only a reply with a code
                // other than OK toasts the server message.
                if (response.isSuccessful() && data != null) {
                    if (data.code.equals(Config.API_CODE_OK)) {
                        String rideTime = data.getData().getR2_RideTime();
                        String amount = data.getData().getR1_Amount();
                        String balance = data.getData().getR5_Balance();
                        String tickInfo = data.getData().getTickInfo();

                        routeId = data.getData().getR3_RouteId();
                        if (amount != null) {
                            mTvCost.setText(amount);
                        }

                        // Time is shown with the minute suffix 分 and balance with the yuan suffix
                        // 元.
                        mTvTime.setText(rideTime + "分");
                        mTvBalance.setText(balance + "元");

                        if (tickInfo != null) {
                            mTvCoupanUsed.setText(getText(R.string.coupon_used).toString());
                        }

                        gift = data.getData().getR4_Gift();
                        // The gift case reads the position coordinates directly, so the summary
                        // must include a position whenever the gift is not "0".
                        if (!"0".equals(gift)) {
                            double mLatitude = data.getData().getR6_Position().getLatitude();
                            double mLongitude = data.getData().getR6_Position().getLongitude();
                            // Kept as the server's string and parsed to int only when the handler
                            // runs.
                            range = data.getData().getR8_Range();
                            latLng = new LatLonPoint(mLatitude, mLongitude);
                            // Decoded to labels now so the handler only has to join them.
                            desList = getDestination(data.getData().getR7_Destination());
                            // delayed search for nearby POIs of the gift destinations
                            handler.sendMessageDelayed(handler.obtainMessage(1), 1000);
                        }
                        mLayPage.setVisibility(View.VISIBLE);
                    } else {
                        toast(data.codeMsg);
                    }
                }
            }
        });
    }

    /**
     * Created on the main thread with no looper argument, so messages are handled there. Message 1
     * joins the labels with "|" into the POI type filter; for example, the labels for codes 1 and
     * 3 become "公交站|学校".
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < desList.size(); i++) {
                        stringBuilder.append(desList.get(i)).append("|");
                    }
                    // Removes the trailing separator. An empty list skips the search, so the panel
                    // never shows. range must parse as an integer or valueOf throws.
                    if (stringBuilder.length() >= 1) {
                        stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                        doSearchQuery(stringBuilder.toString(), latLng, Integer.valueOf(range));
                    }
                    break;
            }
        }
    };

    /**
     * Reached only from a search with hits; the status bar takes the drawer background colour to
     * match the overlay.
     */
    private void showOpenGift() {
        StatusUtil.setStatus(this, getResources().getColor(R.color.drawer_bg), true);

        if (layoutRedPacakge.getVisibility() != View.VISIBLE) {
            layoutRedPacakge.setVisibility(View.VISIBLE);
        }
    }

    private UMWeb web;

    /**
     * AndroidAnnotations sends taps on these five ids here; the base class handles each tap first.
     */
    @Click({R.id.hide_red_package, R.id.bt_open, R.id.iv_back, R.id.layout_route, R.id.tv_share})
    @Override
    public void onClick(View view) {
        super.onClick(view);

        switch (view.getId()) {
            case R.id.hide_red_package:
                hidRedRedPackage();
                break;
            case R.id.bt_open://开红包
                getGift();
                break;
            // Same exit as the hardware back key in onKeyDown: clear the status, set RIDE_FINISH
            // and finish.
            case R.id.iv_back:
                mACache.remove(Config.RIDING_STATUS);
                setResult(RIDE_FINISH);
                finish();
                break;
            case R.id.layout_route://点击行程跳转详情页面
                // Empty until the finish reply has set routeId.
                if (!TextUtils.isEmpty(routeId)) {
                    getRouteDetail(routeId);
                }
                break;
            case R.id.tv_share:
                //分享
                ShareDialog dialog = new ShareDialog(this, new ShareDialog.OnClickDialogListener() {
                    @Override
                    public void back(View v) {
                        switch (v.getId()) {
                            case R.id.iv_weixin:
                                new ShareAction(RideFinishActivity.this).setPlatform(SHARE_MEDIA.WEIXIN)
                                        .withMedia(getWeb())
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            case R.id.iv_pengyou:
                                new ShareAction(RideFinishActivity.this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE)
                                        .withMedia(getWeb())
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            case R.id.iv_qq:
                                new ShareAction(RideFinishActivity.this).setPlatform(SHARE_MEDIA.QQ)
                                        .withMedia(getWeb())
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                            case R.id.iv_qq_zone:
                                new ShareAction(RideFinishActivity.this).setPlatform(SHARE_MEDIA.QZONE)
                                        .withMedia(getWeb())
                                        .setCallback(umShareListener)
                                        .share();
                                break;
                        }

                    }
                });
                // Before showing, the window is set to sit at the bottom at full width and content
                // height, with no decor padding.
                Window window = dialog.getWindow();
                //设置显示动画
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.popWindow_animation);
                WindowManager.LayoutParams wl = window.getAttributes();
                window.getDecorView().setPadding(0, 0, 0, 0);
//设置宽度铺满全屏
                wl.width = WindowManager.LayoutParams.MATCH_PARENT;
                wl.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(wl);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.show();

                break;
        }
    }

    /**
     * 关闭红包窗口
     */
    private void hidRedRedPackage() {
        layoutRedPacakge.setVisibility(View.GONE);
    }

    /**
     * 领取优惠
     */
    private void getGift() {
        // Only an OK code goes on; any other outcome leaves the gift panel open so the user can
        // tap again.
        apiHelper.getGift(userId, getHttpUIDelegate(), "领取中", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);

                /**
                 * 判断用户领取的结果
                 * 成功：则弹出领取到的金额
                 */
                if (response.isSuccessful() && data != null) {
                    if (data.code.equals(Config.API_CODE_OK)) {
                        toast("领取成功");
                        // Clears the hits and the status, then replaces the panel with the amount
                        // dialog.
                        poiList.clear();
                        mACache.remove(Config.RIDING_STATUS);
                        hidRedRedPackage();
                        showRedPackageAmount();
                    }
                }
            }
        });
    }

    /**
     * Non-null only while the amount dialog is up; hideRedPackageAmount clears it.
     */
    private GiftDialog giftDialog = null;

    private void showRedPackageAmount() {
        // Only the dialog's CLOSE callback dismisses it from here; onDestroy also dismisses it.
        giftDialog = new GiftDialog(this, gift, new GiftDialog.OnCustomDialogListener() {
            @Override
            public void back(int type) {
                if (type == GiftDialog.CLOSE) {
                    hideRedPackageAmount();
                }
            }
        });
        giftDialog.show();
    }

    private void hideRedPackageAmount() {
        // The null check makes a second call, such as onDestroy after a close, do nothing.
        if (giftDialog != null) {
            giftDialog.dismiss();
            giftDialog = null;
        }
    }


    private ACache mACache;

    /**
     * Splits comma-separated codes and maps each through getDes, so "1,3" gives two labels, one
     * code gives one, and null gives an empty list. A code that is not numeric throws
     * NumberFormatException.
     */
    private List<String> getDestination(String destination) {
        List<String> desList = new ArrayList<>();
        if (destination != null) {
            if (!destination.contains(",")) {
                desList.add(getDes(destination));
            } else {
                String[] des = destination.split(",");
                for (String de : des) {
                    desList.add(getDes(de));
                }
            }
        }

        return desList;
    }

    /**
     * Maps codes 1 to 5 to the POI type names bus stop, subway station, school, hospital and bank,
     * used as search types; any other number gives an empty string.
     */
    public static String getDes(String str) {
        String result = "";
        switch (Integer.parseInt(str)) {
            case 1:
                result = "公交站";
                break;
            case 2:
                result = "地铁站";
                break;
            case 3:
                result = "学校";
                break;
            case 4:
                result = "医院";
                break;
            case 5:
                result = "银行";
                break;
        }
        return result;
    }

    /**
     * Builds a POI query by type only, with an empty keyword, limited to the first page of at most
     * 10 items. With a centre it bounds the search to radius juli around it. Results arrive
     * asynchronously in onPoiSearched.
     */
    private void doSearchQuery(String type, LatLonPoint latLonPoint, int juli) {
        String city = CamelBikeFragment.cityCode;
        // Uses the city code cached by CamelBikeFragment, with an empty string when it is null.
        if (city == null) {
            city = "";
        }
        query = new PoiSearch.Query("", type, city);
        query.setPageSize(10);// 设置每页最多返回多少条poiitem
        query.setPageNum(0);// 设置查第一页

        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);

        if (latLonPoint != null) {
            searchBound = new PoiSearch.SearchBound(latLonPoint, juli);// 设置周边搜索的中心点以及区域
            poiSearch.setBound(searchBound);
        }
        poiSearch.searchPOIAsyn();// 异步搜索
    }

    /**
     * Holds hits until a new finish request or a claim clears it; its size decides whether the
     * panel shows.
     */
    ArrayList<PoiItem> poiList = new ArrayList<>();

    @Override
    public void onPoiSearched(PoiResult poiResult, int i) {
        // Only a success code with a non-null result is handled. A failed search shows nothing and
        // keeps the riding status.
        if (i == AMapException.CODE_AMAP_SUCCESS) {
            if (poiResult != null) {
                ArrayList<PoiItem> list = poiResult.getPois();
                poiList.addAll(list);
                if (poiList.size() > 0) {
                    showOpenGift();
                } else {
                    // A successful search with no hits ends the gift flow, so the status is
                    // dropped here.
                    mACache.remove(Config.RIDING_STATUS);
                }
            }
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    /**
     * Toasts the result, error or cancel of a share; start is ignored.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA share_media) {

        }

        @Override
        public void onResult(SHARE_MEDIA share_media) {
            toast("分享成功啦");

        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            toast("分享失败了");
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            toast("分享取消了");
        }
    };

    private void getRouteDetail(String routeId) {
        String userId = mACache.getAsString(Config.USER_ID);
        // On an OK code with data, opens RouteDetailActivity with the data under the extra
        // "detail"; other codes toast a failure, and failed HTTP does nothing.
        apiHelper.getRouteDetail(userId, routeId, getHttpUIDelegate(), "加载中",
                new ApiCallback<RouteDetailModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, RouteDetailModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful() && data != null) {
                            if (data.code.equals(Config.API_CODE_OK)) {
                                RouteDetailModel.Data routeDetailData = data.getData();
                                if (routeDetailData != null) {
                                    Intent intent = new Intent(RideFinishActivity.this, RouteDetailActivity.class);
                                    intent.putExtra("detail", routeDetailData);
                                    startActivity(intent);
                                }

                            } else {
                                toast("获取行程详情失败");
                            }

                        }


                    }
                });
    }

    /**
     * The back key takes the same exit as the back icon and consumes the event; other keys go to
     * the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                mACache.remove(Config.RIDING_STATUS);
                setResult(RIDE_FINISH);
                finish();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Null until the invitation request succeeds; getWeb reads it when first building the link.
     */
    private String invitation = null;

    private void getInvitation() {
        String userId = ACache.get(this).getAsString(Config.USER_ID);
        loadingDelegete = getHttpUIDelegate();
        String token = mACache.getAsString(Config.ACCESS_TOKEN);
        // The request is sent only when the user id, the delegate and the access token are all
        // present; otherwise invitation stays null and shares carry an empty code.
        if (userId != null && loadingDelegete != null && token != null) {
            apiHelper.myInvitation(userId, loadingDelegete, this.getString(R.string.loading), new ApiCallback<MyInvitationModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, MyInvitationModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful() && data != null) {
                        if (data.code.equals(Config.API_CODE_OK)) {
                            invitation = data.getData().getR1_Invitation();
                        }
                    }
                }
            });
        }
    }

    public UMWeb getWeb() {
        // Built once per activity. The cached web link keeps the code read on the first share, empty
        // while the invitation has not come.
        if (web == null) {
            // URL-encoded so characters such as & or spaces in the code cannot break the query
            // string.
            String code = invitation == null ? "" : URLEncoder.encode(invitation);
            web = new UMWeb("http://app.example/index.php?s=/home/Notice/index.html&file=share_download&code=" + code);
            web.setTitle("好友邀请");//标题
            web.setThumb(new UMImage(this, R.mipmap.ic_launcher_app));  //缩略图
            web.setDescription("结伴骑行，相约旧识的路。");//描述
        }
        return web;
    }
}
