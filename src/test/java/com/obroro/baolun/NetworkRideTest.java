package com.obroro.baolun;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Unlocking over the network, riding and ending the ride by locking; the refusals of openLock. */
public class NetworkRideTest extends Trip {
    /** A user of the seed whose balance is below zero (deposit paid, identity checked). */
    static final String OWING_USER = "13900000001";

    /** The backend, restarted from the seed with one more user: in debt (deposit paid, identity checked). */
    void serverWithOwingUser() throws Exception {
        File seed = File.createTempFile("seed", ".txt");
        seed.deleteOnExit();
        String text = new String(Files.readAllBytes(Paths.get("stubs/server/seed.txt")), StandardCharsets.UTF_8);
        Files.write(seed.toPath(), (text + "\nuser " + OWING_USER + " -5.00 1 1\n").getBytes(StandardCharsets.UTF_8));
        server.stop();
        server = StubServer.start(0, seed.getPath());
        System.setProperty("baolun.base_url", "http://127.0.0.1:" + server.port() + "/index.php?s=");
    }

    /** Logged in, Bluetooth off: the user unlocks bike 100000001 (not Bluetooth-only) and chooses the network. */
    String unlockOverNetwork(String user) {
        login(user);
        run("bluetooth off");
        String out = unlock("100000001");
        assertTrue(out, out.contains("screen: LockingActivity_") && out.contains("\"蓝牙开锁需要打开手机蓝牙，是否使用蓝牙开锁？\""));
        return run("tap btn_canceld");
    }

    @Test
    public void networkUnlockStartsTheRide() {
        enter();
        unlockOverNetwork(READY_USER);
        String log = waitFor("\"r1_Status\":1", 2);
        assertTrue(log, log.matches("(?s).*getbicycleinfo.html \\{p1_UserId=1, p2_BikeNo=100000001}.*"
                + "openlock.html \\{p1_UserId=1, p2_Url=100000001}.*ride \\d+ user 1 bike 100000001 riding.*"
                + "checklock.html \\{p1_UserId=1, p2_Denumber=100000001}.*\"r1_Status\":1.*"));
        assertEquals("开锁成功", text("tv_msg"));
        assertEquals("100000001", cached("denumber"));
        assertEquals("1", cached("riding_status"));
        assertTrue(waitForScreen("MainActivity_", 5));
        assertTrue(view("layout_riding").isShown());
        assertEquals("车辆编号：100000001", text("tv_riding_bike_no"));
    }

    @Test
    public void ridingShowsTheServersRideAndUploadsThePosition() {
        run(HERE);
        enter();
        unlockOverNetwork(READY_USER);
        String log = waitFor("geolocation.html", 8);
        assertTrue(log, log.contains("ridinginfo.html {p1_UserId=1}"));
        // the fix (GCJ-02 from the location service) goes up as WGS-84 again
        assertTrue(log, log.matches("(?s).*geolocation.html \\{lat=39.9086\\d*, lng=116.3975\\d*, p1_UserId=1, p2_BikeNo=100000001}.*"));
        assertTrue(waitForScreen("MainActivity_", 3));
        assertEquals("骑行时间：1分钟", text("tv_riding_time"));
        assertEquals("骑行费用：1.00元", text("tv_riding_cost"));
        // the server opened the lock over its own link; closing it by hand tells the server, the next poll shows the bill
        assertTrue(run("lock").contains("C1:5A:10:00:00:01 open"));
        assertTrue(run("lock close 77").startsWith("closed"));
        log = waitFor("\"r5_Status\":0", 4);
        assertTrue(log, log.contains("lock C1:5A:10:00:00:01 closed, battery 77") && log.contains("settled ride"));
        assertTrue(waitForScreen("RideFinishActivity_", 2));
        assertEquals("0.00", text("tv_ride_cost")); // the new user's coupon pays the first ride
        assertEquals("1分", text("tv_ride_time"));
        assertEquals("20.00元", text("tv_balance"));
    }

    @Test
    public void refusedUnlockTellsWhyAndClosesTheUnlockScreen() throws Exception {
        serverWithOwingUser();
        enter();
        String out = unlockOverNetwork(OWING_USER);
        assertTrue(out, out.contains("screen: MainActivity_") && out.contains("toast: 余额不足，请先充值"));
        assertFalse(log().contains(" riding"));
        // with a ride open, a link to another bike (as a scanned code) is refused
        unlockOverNetwork(READY_USER);
        assertTrue(waitForScreen("MainActivity_", 5));
        run("open controller.lock.LockingActivity_ url=100000003");
        run("wait 1"); // the bike check is answered and the Bluetooth question shown
        out = run("tap btn_canceld");
        assertTrue(out, out.contains("screen: MainActivity_") && out.contains("toast: 您有未结束的行程"));
        assertFalse(log().contains("bike 100000003 riding"));
    }
}
