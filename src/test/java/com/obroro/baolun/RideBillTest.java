package com.obroro.baolun;

import android.view.View;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The bill after a ride, with its red packet, route detail and share. */
public class RideBillTest extends WalletRider {

    @Test
    public void rideBillGiftRouteAndShare() throws Exception {
        login(READY_USER);
        ride("100000002"); // a red-packet bike, ended where bus and metro stops are near
        assertTrue(act("open controller.lock.RideFinishActivity_").contains("screen: RideFinishActivity_"));
        assertEquals("0.00", text("tv_ride_cost")); // the new user's 1.00 coupon paid the first 30 minutes
        assertEquals("已使用优惠券抵扣", text("tv_coupon_used"));
        assertEquals("1分", text("tv_ride_time"));
        assertEquals("20.00元", text("tv_balance"));

        run("wait 1.5"); // the place search starts a second after the bill
        assertEquals("开", text("bt_open"));
        String out = act("tap bt_open");
        assertTrue(out, out.contains("toast: 领取成功") && out.contains("GiftDialog"));
        assertEquals("1.00元", text("tv_gift_amount"));
        assertEquals("21.00", serverStatus().getR3_Balance());
        run("tap btn_gift_ok");
        assertNull(dialog());

        assertTrue(act("tap layout_route").contains("screen: RouteDetailActivity"));
        assertEquals("车辆编号：100000002", text("tv_route_bike_no"));
        assertEquals("骑行费用：0.00元", text("tv_route_amount"));
        act("back");

        assertTrue(run("tap tv_share").contains("dialog: com.obroro.baolun.controller.map.ShareDialog"));
        out = run("tap iv_weixin");
        assertTrue(out, out.contains("toast: 分享成功啦"));
        assertNull(dialog());
    }

    @Test
    public void giftOverlayClosesWithoutTheGift() throws Exception {
        login(READY_USER);
        ride("100000002");
        act("open controller.lock.RideFinishActivity_");
        run("wait 1.5");
        assertEquals(View.VISIBLE, view("layout_gift").getVisibility());
        act("tap hide_red_package");
        assertFalse(run("screen").contains("layout_gift"));
    }
}
