/*
 * Holds app-wide constants: cache keys used with ACache, relative API paths, payment-type and API
 * result codes, paging and map values. It also holds raCodeMsg, the fallback table that
 * BaseActivity consults when a response carries a code but no message. Several fields are static
 * but not final, so any code may reassign them at runtime.
 */
package com.obroro.baolun;

import java.util.Map;
import java.util.TreeMap;

public final class Config {
    /**
     * Keys for values stored in the local cache; BaseActivity reads ACCESS_TOKEN and USER_ID in
     * every onCreate.
     */
    public static final String ACCESS_TOKEN = "access_token";
    public static final String USER_INFO = "user_info";
    public static final String BOOK_FLAG = "book_flag";
    public static final String BASE_WEB_URL = "http://api.example/index.php?s=/home/Notice/index.html&file=";
    public static final String USER_PHONE = "user_phone";
    public static final String DENUMBER = "denumber";
    public static final String REFUND_TYPE = "refund_type";

    public static final boolean showLog = false;
    /**
     * Payment method codes are strings, not ints, so they are compared with equals against values
     * from other sources.
     */
    public static final String AlIPAY = "1";
    public static final String SYSTEM = "2";
    public static final String WXPAY = "3";
    public static final int I_DEFAULT_PAGE_COUNT = 20;
    public static final String CERTIFICATION = "0";
    public static final String USER_ID = "user_id";
    public static final String BASE_URL = "https://api.example/index.php?s=";
    public static final String GET_RECHARGE_AMOUNTS = "/home/User/getReList.html";//请求充值数字
    /**
     * Not final, unlike most neighbours, so this path can be replaced at runtime.
     */
    public static String GET_CARD_INFO = "/Home/User/getUserCard.html";    //请求卡片数据
    public static String GET_CARD_LIST = "/Home/User/getCardList.html";    //请求卡片列表
    public static final String GET_PAY_DETAIL = "/Home/User/rechargeDetails.html";  //充值详情
    public static final String GET_DEPOSIT_DETAIL = "/Home/User/refundDetails.html";//退款详情
    public static final String COUPON_SIZE = "coupon_size";                //优惠券数量
    public static final String FIRST_FLAG = "first";                       //是否第一次返回
    public static final String FOREGIFT = "foregift";                      //保证金
    public static final String B_KEY = "KEY";                              //车的密钥
    public static final String B_MAC = "MAC";                              //车的蓝牙地址
    public static final String GET_BYCYCLE_PERMISION = "/home/Lock/checkOpenAuth.html";//申请开锁
    public static final String GET_CREATE_B_ORDER = "/home/Lock/addLog.html";//创建订单
    public static final String GET_PRICE_BASE_TIME = "/home/User/getBicyclePrice.html";//订单费用预估
    public static final String RIDING_STATUS = "riding_status";             //正在骑行的状态
    public static final String FINISH_B_ORDER = "/home/Lock/upLogByClose.html";//骑行结束，更新订单
    public static final String GET_BYCYCLE_MAC = "/home/Lock/getBicycleInfo.html";//获取车的MAC地址
    public static final String BOOK_NUM = "book_number";
    public static final String EXPENSE_DETAIL = "/Home/User/getPayMent.html ";//App用户消费列表
    public static final String UPDATE_B_ORDER = "/home/Lock/upLogByOpen.html";// 开锁更新订单
    public static final String WX_ORDER_NO = "wx_order_no";                  // 微信订单号
    /**
     * Stays null until some code assigns it, so readers have to handle the null case.
     */
    public static int[] payItems = null; // 支付方式

    public static String p2_LogId = "p2_LogId";

    public static final double MOVE_DISTANCE = 300;
    /**
     * Result codes are kept as strings; raCodeMsg below is keyed the same way, by the code string
     * from BaseDTOModel.
     */
    public static final String API_CODE_USED = "10087";
    public static final String API_CODE_OK = "10000";
    public static final String API_CODE_ORDERED = "10047";
    public static final String API_CODE_LACK_MONEY = "10048"; //余额不足
    /**
     * Sorted map from result code to a fallback message. BaseActivity.dialogApi and toastApi look
     * up model.code here only when the response has no codeMsg, and a code missing from the map
     * shows nothing.
     */
    public static final Map<String, String> raCodeMsg = new TreeMap<String, String>();
    public static final int SEARCH_ZOOM = 20;
    public static String return_deposite_way = "return_deposit_way";


    static {
        // Filled once when the class loads; the map itself stays mutable, so entries can still be
        // added later.
        raCodeMsg.put("10010", "发送失败");
    }

    public static final String PREF_USER = "user";
}
