package com.obroro.baolun;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Launch, log in and the main map. */
public class StartJobsTest extends Trip {

    @Test
    public void guideOnFirstLaunchOnlyThenMain() {
        assertEquals("GuideActivity", shown());
        enter();
        assertEquals("MainActivity_", shown());
        assertEquals("1", cached("first"));
        run("back");
        assertNull(activity());
        run("open controller.WelcomeActivity");
        run("wait 2");
        assertEquals("WelcomeActivity", shown());
        assertTrue(run("wait 1.5").contains("screen: MainActivity_"));
    }

    @Test
    public void deniedCameraIsToldAndKept() {
        run("tap btn_enter");
        assertTrue(run("tap deny").contains("toast: 照相机权限被拒绝"));
        assertFalse(app.getSharedPreferences("userinfo", 0).getBoolean("camera", true));
    }

    @Test
    public void unlockAsksForLoginAndLoginUpdatesTheMainScreen() {
        enter();
        assertTrue(unlock("100000001").contains("toast: 请先登录"));
        run("wait 2");
        assertEquals("LoginActivity_", shown());
        assertTrue(run("tap btn_login").contains("toast: 请输入手机号码"));
        run("type et_phone " + READY_USER);
        assertTrue(run("tap btn_login").contains("toast: 请输入验证码"));
        assertTrue(run("tap btn_send_code").contains("toast: 验证码已发送"));
        run("type et_code " + smsCode(READY_USER));
        String out = run("tap btn_login") + run("wait 1");
        assertTrue(out, out.contains("screen: MainActivity_") && out.contains("toast: 登录成功"));
        assertTrue(log().contains("login " + READY_USER + " user 1"));
        assertEquals("1", cached("user_id"));
        assertEquals(READY_USER, cached("user_phone"));
        assertEquals(32, cached("access_token").length());
        // the open main screen took the login: unlocking now goes to the unlock screen
        assertTrue(run("tap btn_unlock").contains("screen: LockingActivity_"));
    }

    @Test
    public void mainMapShowsTheNearbyBikes() {
        String log = enterWithFix();
        assertEquals("MainActivity_", shown());
        // the fix comes back as GCJ-02 (the map's coordinates) and is sent as such
        assertTrue(log, log.contains("nearbybike.html {p2_Latitude=39.9100956"));
        // the map shows a marker a bike, titled with its number, where the server says it stands
        String screen = run("screen");
        assertEquals(screen, 4, screen.split("\n    marker ").length - 1);
        assertTrue(screen, screen.contains("marker \"100000002\" 39.90810,116.39880") && screen.contains("marker \"100000003\" 39.91050,116.39600"));
        assertTrue(view("layout_unlock").isShown());
    }
}
