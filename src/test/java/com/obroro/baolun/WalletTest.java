/*
 * Checks the wallet screens against the stub server. The tests cover the wallet's balance, deposit
 * and coupon count, the coupon marked used after a ride, and the details list. That list has one
 * ride row and recharge records paged ten at a time, with pull-to-refresh reloading the first
 * page. The last test checks the refusals a user without a deposit sees. Rides and recharges go
 * straight through ApiHelper by WalletRider's call, so the screens only read what the server
 * already holds. server.takeLog() is emptied before each step whose requests are checked.
 */
package com.obroro.baolun;

import com.obroro.baolun.model.CreateOrderModel;
import com.obroro.baolun.model.OrderInfoModel;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The wallet and its details, and the refusals the wallet screens show. */
public class WalletTest extends WalletRider {

    @Test
    public void walletShowsBalanceDepositAndCoupons() throws Exception {
        login(READY_USER);
        act("open controller.wallet.MyWalletActivity_");
        assertEquals("20.00元", text("tv_balance"));
        assertEquals("99.00元", text("deposit_amount"));
        assertEquals("1张", text("tv_coupon_count"));

        ride("100000001"); // the ride uses up the coupon on the server
        // The ride ended before the coupon screen opens, so that screen loads the coupon already
        // marked used.
        assertTrue(act("tap layout_coupon").contains("screen: MyCouponActivity_"));
        assertEquals(1, rows("list_coupon"));
        assertEquals("新用户骑行券", text("tv_coupon_title"));
        assertEquals("¥1.00", text("tv_coupon_money"));
        assertEquals("已使用", text("tv_coupon_status"));
        assertTrue(act("back").contains("screen: MyWalletActivity_"));
        // The count has a unit after it, so only its start is compared.
        assertTrue(text("tv_coupon_count").startsWith("0")); // the count the coupon screen returned
    }

    @Test
    public void walletDetailsListRidesAndPagedRecharges() throws Exception {
        login(READY_USER);
        ride("100000001");
        for (int i = 0; i < 6; i++) { // 6 recharges of 20 with 2 bonus: 12 records, two pages of 10
            // createOrder answers with the order number, and checkOrder then settles that order.
            // The two calls therefore run in this order for each recharge.
            final CreateOrderModel o = call((a, ui, cb) -> a.createOrder(uid(), "20", 1, "1", ui, "", cb));
            this.<OrderInfoModel>call((a, ui, cb) -> a.checkOrder(uid(), o.getData().getR2_OrderNo(), ui, "", cb));
        }
        // Emptying the log means only the details screen's page requests are checked below.
        server.takeLog();
        act("open controller.wallet.WalletDetailActivity_");
        // The first tab lists rides, so the one ride gives one row.
        assertEquals(1, rows("fragment_detail"));
        assertEquals("自行车编号 : 100000001", text("bike_num"));
        assertEquals("骑行花费: 0.00元", text("riding_cost"));

        act("tap rb_pay");
        // The pay tab loads page 1, which is 10 of the 12 records. Each gift row comes before its
        // recharge row, as the next checks show.
        assertEquals(10, rows("fragment_detail"));
        assertEquals("充值赠送", text("tv_action"));
        assertEquals("¥2.00", text("tv_refund_value"));
        assertEquals("支付宝充值", text("tv_action#2"));
        assertEquals("¥20.00", text("tv_refund_value#2"));
        // Reaching the last row loads page 2 and adds its 2 rows, 10 + 2 = 12.
        swipeToEnd("fragment_detail");
        assertEquals(12, rows("fragment_detail"));
        // A second swipe adds no rows and asks for no page 3.
        swipeToEnd("fragment_detail");
        assertEquals("已加载完所有数据", toast());
        assertEquals(12, rows("fragment_detail"));
        String log = String.join("\n", requests("/home/user/"));
        assertTrue(log, log.contains("getpayment.html {p1_UserId=" + uid() + ", p2_PageIndex=1}"));
        assertTrue(log, log.contains("rechargedetails.html {p1_UserId=" + uid() + ", p2_PageIndex=1}"));
        assertTrue(log, log.contains("rechargedetails.html {p1_UserId=" + uid() + ", p2_PageIndex=2}"));
        assertTrue(log, !log.contains("p2_PageIndex=3"));

        pullDown("fragment_detail"); // the first page again, in place of all rows
        assertEquals(10, rows("fragment_detail"));
        // The log was emptied at requests("/home/user/"), so exactly one page-1 request means the
        // refresh asked again from the start.
        assertEquals(Arrays.asList("> POST /home/user/rechargedetails.html {p1_UserId=" + uid() + ", p2_PageIndex=1}"),
                requests("rechargedetails"));
    }

    @Test
    public void walletScreensShowRefusals() throws Exception {
        login("13900000012"); // a new user: no deposit
        act("open controller.wallet.BalanceActivity_");
        String out = act("tap balance_pay");
        // No "screen:" line means the tap opened nothing.
        assertTrue(out, out.contains("toast: 请先缴纳押金") && !out.contains("screen:"));

        act("open controller.wallet.RefundActivity_");
        out = act("tap btn_cancel_refund");
        assertTrue(out, out.contains("toast: 没有进行中的退款") && !out.contains("screen:"));

        act("open controller.wallet.RechargeActivity_");
        server.takeLog();
        out = act("tap btn_pay"); // no amount chosen
        assertTrue(out, out.contains("toast: 请选择或输入支付金额"));
        // The refusal comes before any order request is sent.
        assertEquals(0, requests("addorder").size());
    }
}
