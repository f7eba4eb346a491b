/*
 * Builds and sends the app's server requests and keeps the handles needed to cancel them. Each
 * public endpoint method fills an HttpRequestParams with its fields and hands it to post or get.
 * Those wrap the caller's ApiCallback in ApicancelCallbackWarpper, start the request through Http
 * and register the returned HttpCancel with attachCancel. Handles live either in the untagged
 * cancels list or in cancelMap under the tag set by attachTag, and the cancelTag and once flags
 * decide whether an earlier request with the same tag is cancelled and whether the tag lasts past
 * one request. When a response comes back, the wrapper forwards it and removes its own handle
 * without cancelling it, and cancelAll cancels and forgets every handle still held.
 */
package com.obroro.baolun.http;

import android.content.Context;
import android.util.Log;

import com.obroro.baolun.Config;
import com.obroro.baolun.http.core.HttpCancel;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.AdoptBikeModel;
import com.obroro.baolun.model.AdoptListModel;
import com.obroro.baolun.model.AdoptPriceModel;
import com.obroro.baolun.model.AlipayModel;
import com.obroro.baolun.model.BOderModel;
import com.obroro.baolun.model.BankListModel;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.model.CheckReserveModel;
import com.obroro.baolun.model.CreateOrderModel;
import com.obroro.baolun.model.CreditHistoryModel;
import com.obroro.baolun.model.EarningsDetailModel;
import com.obroro.baolun.model.ExpenseModel;
import com.obroro.baolun.model.FaultModel;
import com.obroro.baolun.model.GetPicModel;
import com.obroro.baolun.model.LastRideModel;
import com.obroro.baolun.model.LockModel;
import com.obroro.baolun.model.LockStatusModel;
import com.obroro.baolun.model.LoginModel;
import com.obroro.baolun.model.MacModel;
import com.obroro.baolun.model.MsgListModel;
import com.obroro.baolun.model.MyCouponModel;
import com.obroro.baolun.model.MyCreditModel;
import com.obroro.baolun.model.MyEarningsModel;
import com.obroro.baolun.model.MyInvitationModel;
import com.obroro.baolun.model.MyRouteModel;
import com.obroro.baolun.model.NearbyBikeModel;
import com.obroro.baolun.model.OrderInfoModel;
import com.obroro.baolun.model.PayModel;
import com.obroro.baolun.model.PriceModel;
import com.obroro.baolun.model.QueryBankModel;
import com.obroro.baolun.model.RechargeModel;
import com.obroro.baolun.model.RefundDetailModel;
import com.obroro.baolun.model.ReserveModel;
import com.obroro.baolun.model.RideFinishModel;
import com.obroro.baolun.model.RidingModel;
import com.obroro.baolun.model.RouteDetailModel;
import com.obroro.baolun.model.UserImgModel;
import com.obroro.baolun.model.UserInfoModel;
import com.obroro.baolun.model.UserStatusModel;
import com.obroro.baolun.model.WalletDetailModel;
import com.obroro.baolun.model.WithdrawalsModel;
import com.obroro.baolun.pref.UserPreferences;
import com.obroro.baolun.pref.UserPreferences_;

import java.util.ArrayList;
import java.util.Collection;
import java.util.TreeMap;

/**
 * The fluent setters attachTag, cancelTag and once change instance state that the next request
 * reads. They must be called before the request they should affect, and the settings stay in force
 * for later calls unless once clears the tag.
 */
public class ApiHelper {

    /**
     * Passed to every Http call, and used once in the constructor to look up the preferences
     * instance.
     */
    Context context;
    /**
     * Read by makeCancelCallbackWarpper and attachCancel when a request starts; null sends the
     * request's handle to the untagged cancels list instead of cancelMap.
     */
    String attachTag;//绑定标签
    /**
     * Only consulted when attachTag is non-null. The untagged list is never purged this way, so
     * untagged requests never cancel each other.
     */
    boolean cancelTag=true;//绑定标签时，同一个标签先取消掉以前的请求
    /**
     * Because this defaults to true, a caller who wants several requests under one tag must call
     * once(false). Otherwise only the first request after attachTag is tagged and the rest go into
     * the untagged list.
     */
    boolean once=true;//最后的请求是否只有一次，如果只有一次，那么请求之后attachTag就会被清空

    UserPreferences pref;

    /**
     * A new instance starts with no tag, cancelTag and once both true, and empty handle
     * collections.
     */
    public ApiHelper(Context context) {
        this.context=context;
        // Fetched once here from the context and kept for the helper's lifetime.
        this.pref = UserPreferences_.getInstance_(context);
    }

    /**
     * Stands between Http and the caller's callback, so that finishing a request also drops its
     * HttpCancel from whichever collection holds it. It keeps its own copy of the tag, taken when
     * it is built, because once may have reset the outer attachTag before the response arrives.
     */
    private class ApicancelCallbackWarpper<T> extends ApiCallback<T> {
        /**
         * Set by attachCancel after Http has returned the handle; clearcancel looks for this exact
         * object by identity.
         */
        HttpCancel cancel;
        /**
         * The caller's callback; when it is null, responses are dropped but the handle is still
         * removed.
         */
        ApiCallback<T> warpper;
        /**
         * Shadows the outer field; null means the handle sits in the untagged cancels list.
         */
        String attachTag;

        public ApicancelCallbackWarpper(ApiCallback<T> warpper, String attachTag) {
            this.warpper = warpper;
            this.attachTag=attachTag;
        }

        /**
         * Forwards the response with the destroy flag unchanged. It then removes this request's
         * handle from its list without cancelling it, since the request has already completed.
         */
        @Override
        public void onApiCallback(HttpResponse response, T data, boolean destroy) {
            if (warpper != null)
                warpper.onApiCallback(response, data, destroy);
            clearcancel();
        }

        /**
         * The two-argument form reaches the caller's three-argument method with destroy set to
         * false, then removes the handle the same way.
         */
        @Override
        public void onApiCallback(HttpResponse response, T data) {
            if (warpper != null)
                warpper.onApiCallback(response, data, false);
            clearcancel();
        }

        /**
         * Passes isCancel false so that a finished request is only forgotten, never cancelled, and
         * searches only the list for the wrapper's own tag.
         */
        public void clearcancel() {
            clearCancel(attachTag,cancel,false);
        }
    }

    /**
     * Handles of requests sent with no tag. Only non-null handles that were not yet cancelled at
     * registration are added here.
     */
    ArrayList<HttpCancel> cancels=new ArrayList<HttpCancel>();
    /**
     * Per-tag handle lists. Only non-null tags are used as keys, which matters because a TreeMap
     * with natural ordering rejects null keys. When a tag's requests finish or are cancelled its
     * list is emptied but its entry stays; entries are dropped only by clearAllcancel.
     */
    TreeMap<String,ArrayList<HttpCancel>> cancelMap=new TreeMap<>();
    /**
     * Stores the handle on the wrapper, then files it. Example: attachTag("a").once(false)
     * followed by two requests files handle A under "a"; the second call cancels A, empties the
     * list and files B. If once is left true, the tag is cleared after A, so B goes untagged and A
     * keeps running.
     */
    private <T> void attachCancel(HttpCancel cancel,ApicancelCallbackWarpper<T> callback){
        callback.cancel=cancel;
        if(attachTag==null){
            // A null or already-cancelled handle is not tracked at all, though the wrapper still
            // keeps it.
            if(cancel!=null&&!cancel.isCanceled())
                cancels.add(cancel);
        }else{
            if(cancelTag){
                //取消以前请求
                ArrayList<HttpCancel> cancels=cancelMap.get(attachTag);
                if(cancels!=null){
                    for(HttpCancel pend:cancels){
                        // Skips handles that are already cancelled so cancel is never called twice
                        // on one handle.
                        if(!pend.isCanceled()){
                            pend.cancel();
                        }
                    }
                    // The emptied list stays in the map, so the add below reuses it.
                    cancels.clear();
                }
            }
            //加入一个请求
            if(cancel!=null&&!cancel.isCanceled()){
                // The tag's list is created on first use and kept afterwards.
                ArrayList<HttpCancel> cancels=cancelMap.get(attachTag);
                if(cancels==null){
                    cancels=new ArrayList<>();
                    cancelMap.put(attachTag, cancels);
                }
                cancels.add(cancel);
            }
            // Later requests are untagged until attachTag is called again; the wrapper built for
            // this request already holds its own copy of the tag, so its cleanup still finds the
            // right list.
            if(once){
                attachTag=null;
            }
        }
    }

    //清楚所有的请求
    private void clearAllcancel(boolean isCancel){
        // With isCancel true, each still-active handle in both collections is cancelled; either
        // way every list is emptied and the map cleared, so nothing stays tracked. Wrappers of
        // those requests later search empty lists and remove nothing.
        for(HttpCancel c:cancels){
            //取消
            if(isCancel&&!c.isCanceled())
                c.cancel();
        }
        // Cleared after the loop rather than inside it, since removing during a for-each over an
        // ArrayList throws ConcurrentModificationException.
        cancels.clear();
        for(ArrayList<HttpCancel> cs:cancelMap.values()){
            for(HttpCancel c:cs){
                //取消
                if(isCancel&&!c.isCanceled()) {
                    c.cancel();
                }
            }
            // Each tag's list is emptied after its own loop, for the same reason, before the map
            // itself is cleared.
            cs.clear();
        }
        cancelMap.clear();
    }

    //清除一个请求
    private void clearCancel(HttpCancel cancel,boolean isCancel){
        // Finds one handle by identity, first in the untagged list and then in each tag's list,
        // and removes only the first match. It cancels that handle first only when isCancel is
        // true. A handle found nowhere leaves every collection unchanged.
        int len=cancels.size();
        for(int i=0;i<len;i++){
            HttpCancel cancel1=cancels.get(i);
            if(cancel==cancel1){
                if(isCancel&&!cancel1.isCanceled())
                    cancel1.cancel();
                // Removing by index and returning at once means the cached length is never used
                // after the list shrinks.
                cancels.remove(i);
                return;
            }
        }
        //如果没在没有去带标签的请求里面找到
        Collection<ArrayList<HttpCancel>> values = cancelMap.values();
        // Tags are visited in the TreeMap's sorted key order; the search stops at the first
        // identical handle in any tag.
        for(ArrayList<HttpCancel> cs:values){
            int len1=cs.size();
            for(int i=0;i<len1;i++){
                HttpCancel cancel1=cs.get(i);
                if(cancel==cancel1){
                    if(isCancel&&!cancel1.isCanceled())
                        cancel1.cancel();
                    cs.remove(i);
                    return;
                }
            }
        }
    }

    //通过标签清除一个请求
    private void clearCancel(String attachTag,boolean isCancel){
        // Empties the whole list for one tag, or the untagged list when the tag is null, first
        // cancelling still-active handles when isCancel is true. An unknown tag finds no list and
        // nothing happens; the map entry itself is kept.
        ArrayList<HttpCancel> cs=null;
        if(attachTag==null){
            cs=cancels;
        }else{
            cs=cancelMap.get(attachTag);
        }
        if(cs!=null){
            for(HttpCancel c:cs){
                if(isCancel&&!c.isCanceled())
                    c.cancel();
            }
            cs.clear();
        }
    }

    /**
     * Looks only in the list for the given tag, or in the untagged list for null, and removes the
     * first handle identical to the given one. Example: tag "a" holds [A, B]; calling this with B
     * and isCancel false leaves [A], and B is not cancelled. A missing list or handle leaves
     * everything as is.
     */
    private void clearCancel(String attachTag,HttpCancel cancel,boolean isCancel){
        ArrayList<HttpCancel> cs=null;
        if(attachTag==null){
            cs=cancels;
        }else{
            cs=cancelMap.get(attachTag);
        }
        if(cs!=null){
            int len=cs.size();
            for(int i=0;i<len;i++){
                HttpCancel cancel1=cs.get(i);
                // Identity comparison, so two distinct handle objects are never treated as the
                // same request.
                if(cancel==cancel1){
                    if(isCancel&&!cancel1.isCanceled())
                        cancel1.cancel();
                    cs.remove(i);
                    return;
                }
            }
        }
    }

    //把所有请求都取消
    public void cancelAll(){
        // Cancels every tracked request and forgets all handles, tagged or not; the tag and both
        // flags keep their current values.
        clearAllcancel(true);
    }

    /**
     * Captures the tag current at this moment. post, get and cacheApi call this before
     * attachCancel, which may reset the tag, so the wrapper and the registration both use the same
     * tag.
     */
    public <T> ApicancelCallbackWarpper<T> makeCancelCallbackWarpper(ApiCallback<T> callback){
        return new ApicancelCallbackWarpper<>(callback, attachTag);
    }

    /**
     * 绑定一个标签，之后的请求按这个标签分组管理
     */
    public ApiHelper attachTag(String attachTag){
        // Returns this so the setting can be chained straight into a request method, for example
        // attachTag("x").getNearby(...). Passing null sends later requests back to the untagged
        // list.
        this.attachTag = attachTag;
        return this;
    }

    /**
     * 当使用attachTag方法绑定了标签之后，当再次发送请求的时候，是否会把以前相同标签的请求取消掉
     */
    public ApiHelper cancelTag(boolean cancelTag){
        // Takes effect when the next tagged request is registered. With false, requests under one
        // tag pile up in its list until each one finishes or cancelAll runs.
        this.cancelTag=cancelTag;
        return this;
    }

    /**
     * 当使用attachTag给绑定了一个标签之后，这个标签相关的请求只会发一次，发完之后就会被清除标签
     */
    public ApiHelper once(boolean once){
        // With false, the tag stays set for every later request until attachTag is called again.
        // Each new request under it then also cancels the previous ones while cancelTag is true.
        this.once=once;
        return this;
    }


    /**
     * Common path for the endpoint methods: wraps the callback, starts the request through
     * Http.post with the path, delegate, title, isNeedHmac flag and clazz as the expected response
     * type, and records the returned handle.
     */
    private <T> void post(String url, HttpRequestParams params,HttpUIDelegate uiDelegate,
                          String title, boolean isNeedHmac, Class<T> clazz,ApiCallback<T> callback) {
        ApicancelCallbackWarpper<T> callbackWarpper = makeCancelCallbackWarpper(callback);
        HttpCancel cancel = Http.post(context, url, params, uiDelegate, title, isNeedHmac, clazz, callbackWarpper);
        attachCancel(cancel, callbackWarpper);
    }

    /**
     * Same wrap, send and register sequence as post, but through Http.get; getPics and
     * getRechargeAmounts use it.
     */
    private <T> void get(String url, HttpRequestParams params,HttpUIDelegate uiDelegate,
                         String title, boolean isNeedHmac, Class<T> clazz,ApiCallback<T> callback) {
        ApicancelCallbackWarpper<T> callbackWarpper = makeCancelCallbackWarpper(callback);
        HttpCancel cancel = Http.get(context, url, params, uiDelegate, title, isNeedHmac, clazz, callbackWarpper);
        attachCancel(cancel, callbackWarpper);
    }

    /**
     * Same wrap, send and register sequence, passing the cache options (isPost, checkCache,
     * isRequestTime, onlyKey and cacheVaildTime) straight to Http.cacheApi.
     */
    private <T> void cacheApi(boolean isPost,String url, HttpRequestParams params,HttpUIDelegate uiDelegate,
                              String title, boolean isNeedHmac,boolean checkCache, boolean isRequestTime,String onlyKey,
                              Class<T> clazz,long cacheVaildTime, ApiCallback<T> callback) {
        ApicancelCallbackWarpper<T> callbackWarpper = makeCancelCallbackWarpper(callback);
        HttpCancel cancel = Http.cacheApi(context, isPost, url, params, uiDelegate, title, isNeedHmac,
                checkCache, isRequestTime, onlyKey, clazz, cacheVaildTime, callbackWarpper);
        attachCancel(cancel, callbackWarpper);
    }
    /**验证码
     * @param p1_Phone
     * @param p2_Time
     * @param p3_Random
     * @param uiDelegate
     * @param title
     * @param callback
     */

    public void sendCode(String p1_Phone,String p2_Time,String p3_Random,
                         HttpUIDelegate uiDelegate, String title, ApiCallback<BaseDTOModel> callback){
        // The null check only chooses between an error log line and a debug log line; the request
        // is sent in both cases. This request passes isNeedHmac false.
        if(p1_Phone==null||p2_Time==null||p3_Random==null||uiDelegate==null||title==null||callback==null)
            Log.e("mtag","发送验证码  p1_Phone= "+p1_Phone+" p2_Time= "+p2_Time+"   p3_Random   "+p3_Random+"   uiDelegate  "+uiDelegate+"   message=    "+title+"   callback= "+callback);
        else
            Log.d("mtag","发送验证码");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_Phone",p1_Phone);
        params.put("p2_Time",p2_Time);
        params.put("p3_Random",p3_Random);
        post("/home/login/sendCode.html" , params, uiDelegate, title,false, BaseDTOModel.class, callback);
    }

    /**
     * 登陆
     */
    public void Login(String p1_Phone,String p2_VerificationCode,String p3_AppVersion,String p4_DeviceName,
                      int p5_Source,String p6_SDKVersion,HttpUIDelegate uiDelegate,String message, ApiCallback<LoginModel> callback){
        // Sends the phone number, the verification code and the app and device details, with
        // p5_Source as the only int field. Like sendCode it passes isNeedHmac false; the result
        // comes back typed as LoginModel.
        Log.i("Debug","登录");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_Phone",p1_Phone);
        params.put("p2_VerificationCode",p2_VerificationCode);
        params.put("p3_AppVersion",p3_AppVersion);
        params.put("p4_DeviceName",p4_DeviceName);
        params.put("p5_Source",p5_Source);
        params.put("p6_SDKVersion",p6_SDKVersion);
        post("/home/login/login.html",params,uiDelegate,message,false,
                LoginModel.class,callback);
    }

    /**
     * 登出
     */
    public void LogOut(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<BaseDTOModel>callback){
        // Only the user id is sent; unlike login, this request passes isNeedHmac true.
        HttpRequestParams params=new HttpRequestParams();
        Log.i ("Debug","登出");
        params.put("p1_UserId",p1_UserId);
        post("/home/login/logout.html",params,uiDelegate,message,true,
                BaseDTOModel.class,callback);
    }

    /**
     * 缴纳押金
     * @param p1_UserId
     * @param p2_Status
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void payAlipay(String p1_UserId,String p2_Status,HttpUIDelegate uiDelegate,String message,ApiCallback<AlipayModel>callback){
        // Posts the user id and p2_Status to the foregift endpoint and expects an AlipayModel
        // back.
        Log.i("Debug","支付(调试)");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Status",p2_Status);
        post("/home/login/foregift.html",params,uiDelegate,message,true,AlipayModel.class,callback);
    }

    /**
     * 身份认证
     */
    public void getIdVerify(String p1_UserId,String p2_RealName,String p3_IdCard,HttpUIDelegate uiDelegate,String message,ApiCallback<AlipayModel>callback){
        // Sends the real name and ID card number with the user id to the checkID endpoint. The
        // response is typed as AlipayModel, the same model payAlipay uses.
        Log.d("mtag","身份认证");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_RealName",p2_RealName);
        params.put("p3_IdCard",p3_IdCard);
        post("/home/login/checkID.html",params,uiDelegate,message,true,AlipayModel.class,callback);
    }

    /**
     * 获取用户信息
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void getUserInfo(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<UserInfoModel> callback) {
        // Single-field request; the result comes back as UserInfoModel through the wrapped
        // callback.
        Log.i("mtag", "获取用户信息");
        HttpRequestParams params = new HttpRequestParams();
        params.put("p1_UserId", p1_UserId);
        post("/home/User/getUserInfo.html", params, uiDelegate, message, true, UserInfoModel.class, callback);
    }

    /**
     * 我的行程
     * @param p1_UserId
     * @param p2_PageIndex
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void getMyRoute(String p1_UserId,int p2_PageIndex,HttpUIDelegate uiDelegate,String message,ApiCallback<MyRouteModel> callback){
        // Paged request: p2_PageIndex goes out as an int next to the user id, and the page comes
        // back as MyRouteModel.
        Log.i("Debug","我的行程");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_PageIndex",p2_PageIndex);
        post("/home/User/getStroke.html",params,uiDelegate,message,true,MyRouteModel.class,callback);
    }

    /**
     * 行程详情
     * @param p1_UserId
     * @param p2_RouteId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void getRouteDetail(String p1_UserId,String p2_RouteId,HttpUIDelegate uiDelegate,String message,ApiCallback<RouteDetailModel> callback){
        // Looks up one trip by p2_RouteId for the given user and returns a RouteDetailModel.
        Log.i("Debug","获取形成详情");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_RouteId",p2_RouteId);
        post("/home/User/strokeInfo.html",params,uiDelegate,message,true,RouteDetailModel.class,callback);
    }

    /**
     * 支付宝测试接口
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void getAliPay(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<AlipayModel>callback){
        // Posts to the Alipay test endpoint with isNeedHmac false and writes no log line, unlike
        // most requests here that carry a user id.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/Alipay/test.html",params,uiDelegate,message,false,AlipayModel.class,callback);
    }


    /**
     * 开锁
     * @param p1_UserId
     * @param p2_Url
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void unlocking(String p1_UserId,String p2_Url,HttpUIDelegate uiDelegate,String message,ApiCallback<LockModel> callback){
        // Sends p2_Url with the user id to the open-lock endpoint; the log line is prefixed with
        // lotPath, and the answer is typed as LockModel.
        Log.d("mtag",lotPath +"开锁");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Url",p2_Url);
        post("/home/Lock/openLock.html",params,uiDelegate,message,true,LockModel.class,callback);
    }

    /**
     * 查询开锁状态
     * @param p1_UserId
     * @param p2_Denumber
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void checkLock(String p1_UserId,String p2_Denumber,HttpUIDelegate uiDelegate,String message,ApiCallback<LockStatusModel> callback){
        // Asks for the lock state by p2_Denumber; the answer is a LockStatusModel.
        Log.i("Debug","查询开锁状态");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Denumber",p2_Denumber);
        post("/home/Lock/checkLock.html",params,uiDelegate,message,true,LockStatusModel.class,callback);
    }

    /**
     * 退款
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public  void refund(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<BaseDTOModel> callback){
        // Requests a refund for the user; the response is typed only as BaseDTOModel, and no log
        // line is written.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/User/refund.html",params,uiDelegate,message,true,BaseDTOModel.class,callback);
    }

    /**
     * 获得骑行中信息
     */
    public void getRiding(String p1_UserId,HttpUIDelegate uiDelegate,String message,
                          ApiCallback<RidingModel> callback){
        // Fetches the user's current ride as a RidingModel; the log line carries the lotPath
        // prefix.
        Log.d("mtag",lotPath+"获得骑行中信息");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/Lock/ridingInfo.html",params,uiDelegate,message,true,RidingModel.class,callback);
    }

    /**
     * 骑行中发送手机位置信息
     * @param p1_UserId
     * @param p2_BikeNo
     * @param p3_Lng
     * @param p4_Lat
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public  void sendRidingLocation(String p1_UserId,String p2_BikeNo,
            double p4_Lat, double p3_Lng,
                                   HttpUIDelegate uiDelegate,String message,ApiCallback<BaseDTOModel> callback){
        // Latitude (p4_Lat) comes before longitude (p3_Lng) in the signature, so callers must pass
        // them in that order. The values go out under the plain keys lng and lat rather than
        // p-prefixed ones, and the path starts with /Home instead of /home.
        Log.i("Debug","发送手机定时上传位置信息");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_BikeNo",p2_BikeNo);
        params.put("lng",p3_Lng);
        params.put("lat",p4_Lat);
        post("/Home/Lock/geoLocation.html",params,uiDelegate,message,true,BaseDTOModel.class,callback);
    }

    /**
     * 获得附近的单车的经纬度位置信息
     * @param p1_UserId
     * @param p2_Latitude
     * @param p3_Longitude
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void getNearby(String p1_UserId,double p2_Latitude,double p3_Longitude,
                          HttpUIDelegate uiDelegate,String message,ApiCallback<NearbyBikeModel> callback){
        // Latitude and longitude go out as doubles under p2_Latitude and p3_Longitude, in the same
        // order as the signature, and the bikes come back as NearbyBikeModel.
        Log.i("Debug","获得骑行中信息");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Latitude",p2_Latitude);
        params.put("p3_Longitude",p3_Longitude);
        post("/home/Lock/nearbyBike.html",params,uiDelegate,message,true,NearbyBikeModel.class,callback);
    }

    /**
     * 修改头像
     * @param p1_UserId
     * @param p2_UploadFile
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void updateImg(String p1_UserId,String p2_UploadFile,HttpUIDelegate uiDelegate,
                          String message,ApiCallback<UserImgModel> callback){
        // p2_UploadFile is sent as a string parameter next to the user id; the result comes back
        // as UserImgModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_UploadFile",p2_UploadFile);
        post("/home/User/updateUserImg.html",params,uiDelegate,message,true,UserImgModel.class,callback);
    }

    /**
     * 骑行结算
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void rideFinish(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<RideFinishModel> callback){
        // Posts only the user id to the settlement endpoint and returns a RideFinishModel.
        Log.i("mTag","结算");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/Lock/feeSettlement.html",params,uiDelegate,message,true,RideFinishModel.class,callback);
    }

    /**
     * Overload that adds p5_AdoptId; otherwise it matches the one below and posts to the same
     * addOrder endpoint. p3_MoneyType is the only int field.
     */
    public void createOrder(String p1_UserId,String p2_Money,int p3_MoneyType,String p4_MoneyWay,String p5_AdoptId,
                            HttpUIDelegate uiDelegate,String message,ApiCallback<CreateOrderModel> callback){
        Log.i("Debug","支付");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Money",p2_Money);
        params.put("p3_MoneyType",p3_MoneyType);
        params.put("p4_MoneyWay",p4_MoneyWay);
        params.put("p5_AdoptId",p5_AdoptId);
        post("/home/Order/addOrder.html",params,uiDelegate,message,true,CreateOrderModel.class,callback);
    }

    /**
     * Overload without p5_AdoptId, so that key is not put into the request at all; the log line
     * includes the money type.
     */
    public void createOrder(String p1_UserId,String p2_Money,int p3_MoneyType,String p4_MoneyWay,
                            HttpUIDelegate uiDelegate,String message,ApiCallback<CreateOrderModel> callback){
        Log.i("Debug","支付  )"+" typ: "+p3_MoneyType);
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Money",p2_Money);
        params.put("p3_MoneyType",p3_MoneyType);
        params.put("p4_MoneyWay",p4_MoneyWay);
        post("/home/Order/addOrder.html",params,uiDelegate,message,true,CreateOrderModel.class,callback);
    }

    /**
     * Posts only the user id to the getGift endpoint and expects the base model, without logging.
     */
    public void getGift(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<BaseDTOModel> callback){
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/Lock/getGift.html",params,uiDelegate,message,true,BaseDTOModel.class,callback);
    }

    /**
     * 支付时查看是否支付成功
     */
    public void checkOrder(String p1_UserId,String p2_OrderNo,HttpUIDelegate uiDelegate,String message,ApiCallback<OrderInfoModel> callback){
        // Looks up one order by p2_OrderNo; its state comes back as OrderInfoModel.
        Log.i("Debug","查询订单");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_OrderNo",p2_OrderNo);
        post("/home/Order/checkOrder.html",params,uiDelegate,message,true,OrderInfoModel.class,callback);
    }


    /**
     * 更改昵称
     * @param p1_UserId
     * @param p2_Nickname
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void changeNickname(String p1_UserId,String p2_Nickname,HttpUIDelegate uiDelegate,String message,ApiCallback<BaseDTOModel> callback){
        // Sends the new p2_Nickname with the user id; the response is typed as BaseDTOModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Nickname",p2_Nickname);
        post("/home/User/updateNickname.html",params,uiDelegate,message,true,BaseDTOModel.class,callback);
    }


    /**
     * //获取用户状态
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void getUserStatus(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<UserStatusModel> callback){
        // Single-field request whose result is a UserStatusModel.
        Log.i ("Debug","获取用户状态");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/User/getUserStatus.html",params,uiDelegate,message,true,UserStatusModel.class,callback);
    }

    /**
     * 取消退款
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void cancelRefund(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<BaseDTOModel> callback){
        // Posts only the user id to the cancelRefund endpoint and expects the base model.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/User/cancelRefund.html",params,uiDelegate,message,true,BaseDTOModel.class,callback);
    }

    /**
     * 钱包明细
     * @param p1_UserId
     * @param p2_PageIndex
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void walletDetail(String p1_UserId,int p2_PageIndex,HttpUIDelegate uiDelegate,String message,ApiCallback<WalletDetailModel> callback){
        // Paged like getMyRoute: p2_PageIndex is an int, and the page comes back as
        // WalletDetailModel.
        Log.i("Debug","钱包明细");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_PageIndex",p2_PageIndex);
        post("/home/User/walletDetails.html",params,uiDelegate,message,true,WalletDetailModel.class,callback);
    }

    /**
     * //获取故障列表
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void getFaultList(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<FaultModel> callback){
        // Fetches the fault categories for the user as a FaultModel; the log text describes a
        // status.
        Log.i("Debug","获取故障状态");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/User/getFaultRepairCate.html",params,uiDelegate,message,true,FaultModel.class,callback);
    }

    /**
     * //上传故障图片
     * @param p1_UserId
     * @param p2_UploadFile
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void updateRepairImg(String p1_UserId,String p2_UploadFile,HttpUIDelegate uiDelegate,String message,ApiCallback<UserImgModel> callback){
        // Same shape as updateImg, but posted to the repair image endpoint.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_UploadFile",p2_UploadFile);
        post("/home/User/updateRepairImg.html",params,uiDelegate,message,true,UserImgModel.class,callback);
    }

    /**
     * //提交故障报修
     * @param p1_UserId
     * @param p2_Basenum
     * @param p3_Repair
     * @param p4_ImgUrl
     * @param p5_Notes
     * @param p6_Type
     * @param p7_Lat
     * @param p8_Lng
     * @param p9_UseType
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void faultRepair(String p1_UserId,String p2_Basenum,String p3_Repair,String p4_ImgUrl,String p5_Notes,String p6_Type,String p7_Lat,String p8_Lng,String p9_UseType,
                            HttpUIDelegate uiDelegate,String message,ApiCallback<BaseDTOModel> callback){
    // All nine fields, coordinates included, are strings and go out under their own p-prefixed
    // keys; the result is the base model.
    HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Basenum",p2_Basenum);
        params.put("p3_Repair",p3_Repair);
        params.put("p4_ImgUrl",p4_ImgUrl);
        params.put("p5_Notes",p5_Notes);
        params.put("p6_Type",p6_Type);
        params.put("p7_Lat",p7_Lat);
        params.put("p8_Lng",p8_Lng);
        params.put("p9_UseType",p9_UseType);
        post("/home/User/faultRepair.html",params,uiDelegate,message,true,BaseDTOModel.class,callback);
    }

    /**
     * 获取认养价格
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void getAdoptionPrice(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<AdoptPriceModel> callback){
        // Single-field request returning the adoption price as AdoptPriceModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/Adopt/getAdoptionPrice.html",params,uiDelegate,message,true,AdoptPriceModel.class,callback);
    }

    /**
     * 认养车列表
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void getAdoptList(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<AdoptListModel> callback){
        // Single-field request returning the adoptable bikes as AdoptListModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/Adopt/adoptBikeList.html",params,uiDelegate,message,true,AdoptListModel.class,callback);
    }

    /**
     * //扫码认养
     * @param p1_UserId
     * @param p2_CateId
     * @param p3_BikeNo
     * @param p4_Count
     * @param p5_CityId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void adoptBike(String p1_UserId,String p2_CateId,String p3_BikeNo,String p4_Count,String p5_CityId,
                          HttpUIDelegate uiDelegate,String message,ApiCallback<AdoptBikeModel> callback){
        // p4_Count travels as a string like the other four fields; the answer is typed as
        // AdoptBikeModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_CateId",p2_CateId);
        params.put("p3_BikeNo",p3_BikeNo);
        params.put("p4_Count",p4_Count);
        params.put("p5_CityId",p5_CityId);
        post("/home/Adopt/adoptBike.html",params,uiDelegate,message,true,AdoptBikeModel.class,callback);
    }

    /**
     * 预约车辆
     * @param p1_UserId
     * @param p2_BikeNo
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void reserveBike(String p1_UserId,String p2_BikeNo,HttpUIDelegate uiDelegate,String message,ApiCallback<ReserveModel> callback){
        // Reserves the bike given by p2_BikeNo for the user and returns a ReserveModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_BikeNo",p2_BikeNo);
        post("/home/Reservebike/reserveBike.html",params,uiDelegate,message,true,ReserveModel.class,callback);
    }

    /**
     * //查询预约状态
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void checkReserve(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<CheckReserveModel> callback){
        // Asks for the user's current reservation, typed as CheckReserveModel.
        Log.i("Debug"," 查询预约状态");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/Reservebike/getReserveInfo.html",params,uiDelegate,message,true,CheckReserveModel.class,callback);
    }

    /**
     * 取消预约
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void cancelBook(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<BaseDTOModel> callback){
        // Posts only the user id to the cancelReserve endpoint and expects the base model.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/Reservebike/cancelReserve.html",params,uiDelegate,message,true,BaseDTOModel.class,callback);
    }

    /**
     * 获取消息列表
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void getMsg(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<MsgListModel> callback){
        // Single-field request returning the news list as MsgListModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/News/getNewsList.html",params,uiDelegate,message,true,MsgListModel.class,callback);
    }

    /**
     * 获取上次行程
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void getLastRide(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<LastRideModel> callback){
        // Single-field request returning the user's most recent trip as LastRideModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/User/getLastStroke.html",params,uiDelegate,message,true,LastRideModel.class,callback);
    }

    /**
     * 查询银行卡类型
     * @param p1_UserId
     * @param p2_CardNo
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void queryBank(String p1_UserId,String p2_CardNo,HttpUIDelegate uiDelegate,String message,ApiCallback<QueryBankModel> callback){
        // Sends the card number with the user id to the bank type endpoint; the answer is a
        // QueryBankModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_CardNo",p2_CardNo);
        post("/home/Profit/getBankType.html",params,uiDelegate,message,true,QueryBankModel.class,callback);
    }

    /**
     * 绑定银行卡
     * @param p1_UserId
     * @param p2_Phone
     * @param p3_Name
     * @param p4_CardNo
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void bindBankCard(String p1_UserId,String p2_Phone,String p3_Name,String p4_CardNo,HttpUIDelegate uiDelegate,String message,ApiCallback<BaseDTOModel> callback){
        // Sends the phone number, the name and the card number together with the user id; the
        // response is the base model.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Phone",p2_Phone);
        params.put("p3_Name",p3_Name);
        params.put("p4_CardNo",p4_CardNo);
        post("/home/Profit/addUserBankCard.html",params,uiDelegate,message,true,BaseDTOModel.class,callback);
    }

    /**
     * 查询银行卡列表
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void getBankCardList(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<BankListModel> callback){
        // Single-field request returning the user's cards as BankListModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/Profit/getUserBankList.html",params,uiDelegate,message,true,BankListModel.class,callback);
    }

    /**
     * 获取提现额和当前提现状态
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void getWithdrawals(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<WithdrawalsModel> callback){
        // Single-field request whose answer is typed as WithdrawalsModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/Profit/getWithdrawals.html",params,uiDelegate,message,true,WithdrawalsModel.class,callback);
    }

    /**
     * 取消提现
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void cancelWithdrawals(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<BaseDTOModel> callback){
        // Posts only the user id to the cancelWithdrawals endpoint and expects the base model.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/Profit/cancelWithdrawals.html",params,uiDelegate,message,true,BaseDTOModel.class,callback);
    }

    /**
     * 提现
     * @param p1_UserId
     * @param p2_CardId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void withdrawals(String p1_UserId, String p2_CardId, String p3_Money, HttpUIDelegate uiDelegate, String message, ApiCallback<BaseDTOModel> callback){
        // p3_Money travels as a string, as in recharge and createOrder, next to the card id
        // p2_CardId.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_CardId",p2_CardId);
        params.put("p3_Money",p3_Money);
        post("/home/Profit/withdrawals.html",params,uiDelegate,message,true,BaseDTOModel.class,callback);
    }

    /**
     * 充值
     * @param p1_UserId
     * @param p2_Money
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void recharge(String p1_UserId,String p2_Money,HttpUIDelegate uiDelegate,String message,ApiCallback<BaseDTOModel> callback){
        // Sends p2_Money as a string to the prepaidBalance endpoint; the response is typed as
        // BaseDTOModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Money",p2_Money);
        post("/home/Profit/prepaidBalance.html",params,uiDelegate,message,true,BaseDTOModel.class,callback);
    }

    /**
     * 获取我的收益
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void myearnings(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<MyEarningsModel> callback){
        // Single-field request to the myProfit endpoint, typed as MyEarningsModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/Profit/myProfit.html",params,uiDelegate,message,true,MyEarningsModel.class,callback);
    }

    /**
     * 我的积分
     * @param p1_UserId
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void myCredit(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<MyCreditModel> callback){
        // Single-field request to the myPoints endpoint, typed as MyCreditModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/User/myPoints.html",params,uiDelegate,message,true,MyCreditModel.class,callback);
    }


    /**
     * 积分记录
     * @param p1_UserId
     * @param p2_Type
     * @param p3_PageIndex
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void myCreditHistory(String p1_UserId,String  p2_Type,int p3_PageIndex,HttpUIDelegate uiDelegate,String message,ApiCallback<CreditHistoryModel> callback){
        // p2_Type travels as a string and p3_PageIndex as an int; the page comes back as
        // CreditHistoryModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Type",p2_Type);
        params.put("p3_PageIndex",p3_PageIndex);
        post("/home/User/pointsLog.html",params,uiDelegate,message,true,CreditHistoryModel.class,callback);
    }

    /**
     * 修改手机号码
     * @param p1_UserId
     * @param p2_Mobile
     * @param p3_IDCard
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void changePhone(String p1_UserId,String  p2_Mobile,String  p3_IDCard,String  p4_Code,HttpUIDelegate uiDelegate,String message,ApiCallback<BaseDTOModel> callback){
        // Sends four string fields, including the code p4_Code, to the updateMobile endpoint.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Mobile",p2_Mobile);
        params.put("p3_IDCard",p3_IDCard);
        params.put("p4_Code",p4_Code);
        post("/home/User/updateMobile.html",params,uiDelegate,message,true,BaseDTOModel.class,callback);
    }

    /**
     * 我的优惠券
     * @param p1_UserId
     * @param p2_PageIndex
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void myCoupon(String p1_UserId,int p2_PageIndex,HttpUIDelegate uiDelegate,String message,ApiCallback<MyCouponModel> callback){
        // Paged request whose page number is the int p2_PageIndex; the answer is a MyCouponModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_PageIndex",p2_PageIndex);
        post("/home/User/couponList.html",params,uiDelegate,message,true,MyCouponModel.class,callback);
    }

    /**
     * Posts only the user id to the getMyCouponCode endpoint and expects a MyInvitationModel.
     */
    public void myInvitation(String p1_UserId,HttpUIDelegate uiDelegate,String message,ApiCallback<MyInvitationModel> callback){
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        post("/home/User/getMyCouponCode.html",params,uiDelegate,message,true,MyInvitationModel.class,callback);
    }

    /**
     * 兑换优惠卷
     * @param p1_UserId
     * @param p2_Invitation
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void exchangeCoupon(String p1_UserId,String p2_Invitation,HttpUIDelegate uiDelegate,String message,ApiCallback<BaseDTOModel> callback){
        // Sends the code in p2_Invitation with the user id; the response is the base model.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Invitation",p2_Invitation);
        post("/home/User/exchangeCoupon.html",params,uiDelegate,message,true,BaseDTOModel.class,callback);
    }

    /**
     * 红包和积分的明细
     * @param p1_UserId
     * @param p2_QueryTime
     * @param p3_Type
     * @param p4_PageIndex
     * @param uiDelegate
     * @param message
     * @param callback
     */
    public void earningsDetail(String  p1_UserId,String  p2_QueryTime,String p3_Type,int p4_PageIndex,
                               HttpUIDelegate uiDelegate,String message,ApiCallback<EarningsDetailModel> callback){
        // Carries p2_QueryTime and p3_Type as strings and p4_PageIndex as an int; the page comes
        // back as EarningsDetailModel.
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_QueryTime",p2_QueryTime);
        params.put("p3_Type",p3_Type);
        params.put("p4_PageIndex",p4_PageIndex);
        post("/home/Profit/profitList.html",params,uiDelegate,message,true,EarningsDetailModel.class,callback);
    }

    /**
     * 获取轮播图片
     * @param uiDelegate
     * @param callback
     */
    public void getPics(HttpUIDelegate uiDelegate, ApiCallback<GetPicModel> callback){
        // Without a delegate, no request is made and the callback is never called; only an error
        // line is logged. Otherwise it sends a GET with empty params and an empty title.
        if(uiDelegate==null){
            Log.e("mtag",lotPath +"获取轮播图片 uiDelegate==null");
        }else{
            HttpRequestParams params=new HttpRequestParams();
            get("/home/Login/advImg.html",params,uiDelegate,"",true,GetPicModel.class,callback);
        }
    }

    /**
     * 判断是否可以用蓝牙解锁
     * @param p1_UserId
     * @param p2_Url
     * @param uiDelegate
     * @param title
     * @param callback
     */
    public void getBlueToothPermision(String p1_UserId,String  p2_Url,HttpUIDelegate uiDelegate,String title,ApiCallback<BaseDTOModel> callback){
        // The path comes from Config.GET_BYCYCLE_PERMISION rather than a literal; the response is
        // the base model.
        Log.d("Debug",lotPath+"获取是否可以用蓝牙开锁");
        HttpRequestParams params=new HttpRequestParams();
        params.put("p1_UserId",p1_UserId);
        params.put("p2_Url",p2_Url);
        post(Config.GET_BYCYCLE_PERMISION,params,uiDelegate,title,true,BaseDTOModel.class,callback);
    }

    /**
     * 获取单车的一些基本信息
     * @param p1_UserId
     * @param p2_BikeNo
     * @param httpUIDelegate
     * @param message
     * @param apiCallback
     */
    public void getMac(String p1_UserId,String p2_BikeNo,HttpUIDelegate httpUIDelegate,String message,ApiCallback<MacModel> apiCallback){
        // Sends the bike number with the user id to the Config.GET_BYCYCLE_MAC path and expects a
        // MacModel.
        HttpRequestParams params=new HttpRequestParams();
        Log.d("Debug",lotPath+"获取单车的mac地址");
        params.put("p1_UserId",p1_UserId);
        params.put("p2_BikeNo",p2_BikeNo);
        post(Config.GET_BYCYCLE_MAC,params,httpUIDelegate,message,true,MacModel.class,apiCallback);
    }

    /**
     * 生成蓝牙开锁订单
     * @param p1_UserId
     * @param p2_BikeNo
     * @param httpUIDelegate
     * @param message
     * @param apiCallback
     */
    public void createBluetoothOrder(String p1_UserId,String p2_BikeNo,HttpUIDelegate httpUIDelegate,String message,ApiCallback<BOderModel> apiCallback){
        // Posts to the Config.GET_CREATE_B_ORDER path; the answer is a BOderModel.
        HttpRequestParams params=new HttpRequestParams();
        Log.d("Debug",lotPath+"生成蓝牙开锁订单");
        params.put("p1_UserId",p1_UserId);
        params.put("p2_BikeNo",p2_BikeNo);
        post(Config.GET_CREATE_B_ORDER,params,httpUIDelegate,message,true,BOderModel.class,apiCallback);
    }

    /**
     * 更新蓝牙开锁订单
     * @param p1_UserId
     * @param p2_LogId
     * @param p3_BikeNum
     * @param httpUIDelegate
     * @param message
     * @param apiCallback
     */
    public void updateBluetoothOrder(String p1_UserId,String p2_LogId,String p3_BikeNum,
                                     HttpUIDelegate httpUIDelegate,String message,ApiCallback<BaseDTOModel> apiCallback){
        // Sends p2_LogId and p3_BikeNum with the user id to the Config.UPDATE_B_ORDER path.
        HttpRequestParams params=new HttpRequestParams();
        Log.d("Debug",lotPath+"更新蓝牙开锁订单");
        params.put("p1_UserId",p1_UserId);
        params.put("p2_LogId",p2_LogId);
        params.put("p3_BikeNum",p3_BikeNum);
        post(Config.UPDATE_B_ORDER,params,httpUIDelegate,message,true,BaseDTOModel.class,apiCallback);
    }

    /**
     * 结束蓝牙订单
     * @param p1_UserId
     * @param p2_LogId
     * @param p3_BikeNum
     * @param httpUIDelegate
     * @param message
     * @param apiCallback
     */
    public void finishOrder(String p1_UserId,String p2_LogId,String p3_BikeNum,String p4_Battery,String p5_Lat,String p6_Lng,HttpUIDelegate httpUIDelegate,String message,ApiCallback<BaseDTOModel> apiCallback){
        // All six values are strings and are put into the params in a different order from the
        // signature, with the user id after the log id and bike number.
        HttpRequestParams params=new HttpRequestParams();
        Log.d("Debug",lotPath+"结束蓝牙订单");
        Log.i("mtag",p1_UserId+"  "+p2_LogId+"  "+p3_BikeNum);
        params.put("p2_LogId",p2_LogId);
        params.put("p3_BikeNum",p3_BikeNum);
        params.put("p1_UserId",p1_UserId);
        params.put("p4_Battery",p4_Battery);
        params.put("p5_Lat",p5_Lat);
        params.put("p6_Lng",p6_Lng);
        post(Config.FINISH_B_ORDER,params,httpUIDelegate,message,true,BaseDTOModel.class,apiCallback);
    }

    /**
     * 获取充值金额的选项
     * @param uiDelegate
     * @param callback
     */
    public void getRechargeAmounts(HttpUIDelegate uiDelegate, ApiCallback<RechargeModel> callback){
        // Like getPics, this skips the request when the delegate is null, so the callback is never
        // called; otherwise it sends a GET with empty params and an empty title.
        if(uiDelegate==null){
            Log.e("mtag",lotPath +"获取充值金额的选项 uiDelegate==null");
        }else{
            Log.d("mTag",lotPath+"获取充值金额");
            HttpRequestParams params=new HttpRequestParams();
            get(Config.GET_RECHARGE_AMOUNTS,params,uiDelegate,"",true,RechargeModel.class,callback);
        }
    }

    /**
     * 获取骑行价格和骑行基础时间
     * @param p1_UserId
     * @param p2_BikeNo
     * @param uiDelegate
     * @param callback
     */
    public void getPriceAndBaseTime(String p1_UserId, String p2_BikeNo, HttpUIDelegate uiDelegate, ApiCallback<PriceModel> callback){
        // When any argument is null, no request is made and the callback is never called; the
        // values are only logged. Otherwise it posts with an empty title.
        if(p1_UserId==null||p2_BikeNo==null||uiDelegate==null||callback==null){
            Log.e("mtag",lotPath+"p1_UserId="+p1_UserId+"p2_BikeNo="+p2_BikeNo+"uiDelegate="+uiDelegate+"callback="+callback);
        }else{
            Log.e("mtag",lotPath+"  获取骑行价格和骑行基础时间  p1_UserId= "+p1_UserId+" p2_BikeNo= "+p2_BikeNo);
            HttpRequestParams params=new HttpRequestParams();
            params.put("p1_UserId",p1_UserId);
            params.put("p2_BikeNo",p2_BikeNo);
            post(Config.GET_PRICE_BASE_TIME,params,uiDelegate,"",true,PriceModel.class,callback);
        }
    }
    /**
     * 获取消费详情
     * @param p1_UserId
     * @param p2_PageIndex
     * @param uiDelegate
     * @param callback
     */
    public void getExpenseDetail(String p1_UserId, int p2_PageIndex, HttpUIDelegate uiDelegate, String title, ApiCallback<ExpenseModel> callback){
        // Does nothing, without logging, unless the user id, the delegate and the title are
        // non-null and p2_PageIndex is at least 1, so paging here starts at 1. The callback is not
        // checked and is never called when the request is skipped.
        if(p1_UserId!=null&&p2_PageIndex>=1&&uiDelegate!=null&&title!=null){
            Log.i("mTag",lotPath+"getExpenseDetail: 获取消费详情");
            HttpRequestParams params=new HttpRequestParams();
            params.put("p1_UserId",p1_UserId);
            params.put("p2_PageIndex",p2_PageIndex);
            post(Config.EXPENSE_DETAIL,params,uiDelegate,title,true,ExpenseModel.class,callback);
        }
    }

    /**
     * 获取押金退款详情
     * @param p1_UserId
     * @param p2_PageIndex
     * @param uiDelegate
     * @param title
     */
    public void getDepositDetail(String p1_UserId,int p2_PageIndex,HttpUIDelegate uiDelegate,String title,ApiCallback<RefundDetailModel> callback){
        // Same guard as getExpenseDetail: a null user id, delegate or title, or a page index below
        // 1, means no request and no callback.
        if(p1_UserId!=null&&p2_PageIndex>=1&&uiDelegate!=null&&title!=null){
            Log.i("mTag",lotPath+"getExpenseDetail: 获取押金详情");
            HttpRequestParams params=new HttpRequestParams();
            params.put("p1_UserId",p1_UserId);
            params.put("p2_PageIndex",p2_PageIndex);
            post(Config.GET_DEPOSIT_DETAIL,params,uiDelegate,title,true,RefundDetailModel.class,callback);
        }
    }

    /**
     * 获取充值详情
     * @param p1_UserId
     * @param p2_PageIndex
     * @param uiDelegate
     * @param title
     */
    public void getPayDetail(String p1_UserId,int p2_PageIndex,HttpUIDelegate uiDelegate,String title,ApiCallback<PayModel> callback){
        // Same guard again; when it passes, the page of top-up records comes back typed as
        // PayModel.
        if(p1_UserId!=null&&p2_PageIndex>=1&&uiDelegate!=null&&title!=null){
            Log.i("mTag",lotPath+"getExpenseDetail: 获取充值详情");
            HttpRequestParams params=new HttpRequestParams();
            params.put("p1_UserId",p1_UserId);
            params.put("p2_PageIndex",p2_PageIndex);
            post(Config.GET_PAY_DETAIL,params,uiDelegate,title,true,PayModel.class,callback);
        }
    }



    /**
     * Log prefix. Although it is declared last, Java runs field initializers before the
     * constructor body, so it is set before any method reads it.
     */
    private String lotPath="ApiHelper ";
}
