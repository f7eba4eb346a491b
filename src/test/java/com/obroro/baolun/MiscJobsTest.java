/*
 * Drives the invite, user guide, report, WeChat pay and pay result screens against the stub
 * server, and checks both the views and the requests the server logged. The static helpers take
 * the Rider as an argument so MiscRulesTest can import and reuse them. serverLog consumes the
 * server's log, so a test calls server.takeLog() just before the step it checks, which drops the
 * requests that came earlier. WXAPIFactory.paid is static, so a value set in one test would carry
 * over into later ones unless it is reset.
 */
package com.obroro.baolun;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amap.api.maps.model.LatLng;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Invite friends, user guide pages and reports, the WeChat pay answer, the pay result screen. */
public class MiscJobsTest extends Rider {

    @After
    public void unpay() {
        // Resets the paid answer after each test, because a test that sets it would otherwise make
        // WeChat report every later order as paid.
        WXAPIFactory.paid = false;
    }

    /** Enters the app from the guide (location allowed) and logs in. */
    static void enter(Rider r, String phone) {
        r.run("tap btn_enter");
        r.run("tap allow");
        r.login(phone);
    }

    static String text(Rider r, String id) {
        // Reads the text of a view found by id; the view must be a TextView or the cast fails.
        return ((TextView) r.view(id)).getText().toString();
    }

    static String serverLog(Rider r) {
        // Joins the entries taken from the server with newlines, so a single contains or matches
        // check can span several requests and replies.
        return String.join("\n", r.server.takeLog());
    }

    /** The user guide page as a link opens it with the user's position (the bridge's bug/ill need it). */
    static void openGuide(Rider r) throws Exception {
        // Starts the guide screen directly, as a link would. The new-task flag is needed because
        // the application context is not an activity.
        Context app = RuntimeEnvironment.getApplication();
        app.startActivity(new Intent().setClassName(app, "com.obroro.baolun.controller.my.UserGuideActivity_")
                .putExtra("url", "http://app.example/index.php?s=/home/Notice/index.html&file=service")
                .putExtra("title", "客服中心").putExtra("keyPosition", new LatLng(39.9087, 116.3975))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        r.settle();
    }

    @Test
    public void inviteFriendsShowsTheCodeAndShares() {
        enter(this, READY_USER);
        server.takeLog();
        assertTrue(run("open controller.my.InviteFriendActivity_").contains("screen: InviteFriendActivity_"));
        String code = text(this, "tv_invitation");
        assertFalse(code.isEmpty());
        // The code shown must be the same r1_Invitation the server sent back.
        assertTrue(serverLog(this).contains("\"r1_Invitation\":\"" + code + "\""));

        run("tap button_invite");
        assertTrue(screen().contains("iv_weixin"));
        assertTrue(run("tap iv_weixin").contains("toast: 分享成功啦"));
        assertFalse(screen().contains("iv_weixin"));
        // The share is seen only through the ShareAction log. There must be exactly one entry,
        // sent to WEIXIN and carrying the invite code.
        List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag("ShareAction");
        assertEquals(1, shared.size());
        assertTrue(shared.get(0).msg, shared.get(0).msg.contains("shares to WEIXIN") && shared.get(0).msg.contains("code=" + code));
    }

    @Test
    public void guidePagesAndTheirFaultReport() throws Exception {
        enter(this, READY_USER);
        run("open controller.wallet.BalanceActivity_");
        assertTrue(run("tap pay_protocol").contains("screen: UserGuideActivity_"));
        assertEquals("充值协议", text(this, "tv_web_title"));
        assertTrue(((WebView) view("webView")).getUrl().startsWith("http://h5.example/"));
        assertTrue(run("back").contains("screen: BalanceActivity_"));

        run("open controller.wallet.RefundDetailActivity_");
        ViewGroup bar = (ViewGroup) view("layout_title_bar");
        bar.getChildAt(bar.getChildCount() - 1).performClick(); // the title bar's "退款说明"
        settle();
        assertEquals("退款说明", text(this, "tv_web_title"));

        openGuide(this);
        assertTrue(run("js bug").contains("screen: BugSubmitActivity_"));
        ViewGroup faults = (ViewGroup) view("list_fault");
        // Seven rows in the fault list; the report logged below records this pick as repair 2.
        assertEquals(7, faults.getChildCount());
        assertEquals("刹车失灵", ((CheckBox) faults.getChildAt(1)).getText().toString());
        run("tap list_fault/2");
        run("type et_bike_number 100000001");
        server.takeLog();
        String out = run("tap btn_submit");
        assertTrue(out, out.contains("toast: 提交成功，感谢您的反馈") && out.contains("screen: UserGuideActivity_"));
        // Type 1 marks a fault report; the illegal-parking report in MiscRulesTest is logged as
        // type 2.
        assertTrue(serverLog(this).contains("report 1 user 1 bike 100000001 repair 2 type 1"));
    }

    @Test
    public void weChatAnswerIsCheckedWithTheServer() throws Exception {
        enter(this, READY_USER);
        run("open controller.wallet.RechargeActivity_");
        run("tap layout_amout_item#2"); // 20 yuan, 2 yuan bonus
        WXAPIFactory.paid = true;
        server.takeLog();
        String out = run("tap btn_pay") + run("wait 1"); // PayService asks WeChat from its own thread
        assertTrue(out, out.contains("toast: 支付成功"));
        String log = serverLog(this);
        // The rider's balance is 20.00. Adding the 20 paid and the 2 bonus gives the 42.00 the
        // server logs after checkorder confirms the order.
        assertTrue(log, log.contains("/home/order/checkorder.html") && log.contains("balance 42.00"));
        assertEquals("RechargeActivity_", activity().getClass().getSimpleName()); // WXPayEntryActivity has closed
    }

    @Test
    public void payResultLeadsByTheUserStatus() {
        enter(this, READY_USER);
        run("open controller.wallet.PayResultActivity_ orderInfo={\"p1_Payment\":\"微信\",\"p2_Amount\":\"99.00\","
                + "\"p3_PayType\":3,\"p4_PayTime\":\"1500000000\",\"payResult\":true}");
        assertEquals("¥99.00", text(this, "tv_amount"));
        assertEquals("微信（押金）", text(this, "tv_payment"));
        assertEquals("支付成功", text(this, "tv_pay_result"));
        server.takeLog();
        // Confirm goes to no fixed screen: it asks for the user status first, and this user's
        // status leads to VerifyFinishActivity_.
        assertTrue(run("tap btn_confirm").contains("screen: VerifyFinishActivity_"));
        assertTrue(serverLog(this).contains("/home/user/getuserstatus.html"));
    }
}
