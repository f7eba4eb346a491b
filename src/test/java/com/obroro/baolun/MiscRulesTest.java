package com.obroro.baolun;

import com.obroro.baolun.pref.ACache;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static com.obroro.baolun.MiscJobsTest.enter;
import static com.obroro.baolun.MiscJobsTest.serverLog;
import static com.obroro.baolun.MiscJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Error paths of the invite and user guide screens and of Http: refused and failed answers, the report's own checks. */
public class MiscRulesTest extends Rider {

    /** The illegal-parking report: a missing bike number is told and not sent, the server's refusal is shown. */
    @Test
    public void illegalParkingReportChecksTheBikeNumber() throws Exception {
        enter(this, READY_USER);
        MiscJobsTest.openGuide(this);
        assertTrue(run("js ill").contains("screen: IllegallyParkActivity_"));
        assertFalse(screen().contains("layout_fault")); // no fault categories for this report
        server.takeLog();
        assertTrue(run("tap btn_submit").contains("toast: 请输入车辆编号"));
        assertTrue(server.takeLog().isEmpty());

        run("type et_bike_number 999999999");
        assertTrue(run("tap btn_submit").contains("toast: 车辆不存在"));
        assertEquals("IllegallyParkActivity_", activity().getClass().getSimpleName());

        run("type et_bike_number 100000002");
        assertTrue(run("tap btn_submit").contains("screen: UserGuideActivity_"));
        assertTrue(serverLog(this).contains("report 1 user 1 bike 100000002 repair 违章停放 type 2"));
    }

    /** Http signs with the cached token; a wrong one is refused with the server's code and the screen shows its message. */
    @Test
    public void wrongTokenIsRefused() {
        enter(this, READY_USER);
        ACache.get(activity()).put(Config.ACCESS_TOKEN, "0123456789abcdef");
        server.takeLog();
        String out = run("open controller.callcenter.BugSubmitActivity_");
        assertTrue(out, out.contains("toast: 签名错误，请重新登录"));
        assertTrue(serverLog(this).contains("\"code\":\"10002\""));
        assertFalse(screen().contains("layout_fault"));
    }

    /** The server is gone: the invite screen tells the request failed and has no code to share. */
    @Test
    public void stoppedServerLeavesTheInviteScreenWithoutACode() {
        enter(this, READY_USER);
        server.stop();
        assertTrue(run("open controller.my.InviteFriendActivity_").contains("toast: 请求失败"));
        assertEquals("", text(this, "tv_invitation"));
        run("tap button_invite");
        assertTrue(run("tap iv_weixin").contains("toast: 暂未获取到邀请码"));
        assertFalse(screen().contains("iv_weixin"));
        assertTrue(ShadowLog.getLogsForTag("ShareAction").isEmpty());
    }
}
