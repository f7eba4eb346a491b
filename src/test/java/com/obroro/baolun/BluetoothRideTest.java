package com.obroro.baolun;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Unlocking over Bluetooth, and ending the ride by locking. */
public class BluetoothRideTest extends Trip {
    @Test
    public void bluetoothUnlockOpensTheLockAndStartsTheRide() {
        enter();
        assertTrue(unlockOverBluetooth().contains("screen: LockingActivity_"));
        String log = waitFor("uplogbyopen.html", 3);
        // (the lock's token and state come first) the order, then the unlock frame, then the order's update
        String order = cached(Config.p2_LogId);
        assertTrue(log, log.matches("(?s).*getbicycleinfo.html \\{p1_UserId=1, p2_BikeNo=100000002}.*addlog.html \\{p1_UserId=1, p2_BikeNo=100000002}"
                + ".*\"data\":\\{\"data\":\"" + order + "\"}.*uplogbyopen.html \\{p1_UserId=1, p2_LogId=" + order + ", p3_BikeNum=100000002}"
                + ".*ride " + order + " riding \\(bluetooth\\).*"));
        assertTrue(run("lock").contains(MAC + " open"));
        assertEquals("开锁成功", text("tv_msg"));
        assertEquals(MAC, cached("MAC"));
        assertTrue(waitForScreen("MainActivity_", 4));
        assertEquals("车辆编号：" + BIKE, text("tv_riding_bike_no"));
    }

    @Test
    public void lockingTheBikeEndsTheRide() {
        enterWithFix();
        unlockOverBluetooth();
        assertTrue(waitForScreen("MainActivity_", 5));
        String ride = cached(Config.p2_LogId);
        // the rider stays on the main screen: the unlock screen's unbind kept the link, as an order id is cached;
        // a link lost with the phone's Bluetooth is tried again every 5 s until Bluetooth is back
        run("bluetooth off");
        run("wait 6");
        run("bluetooth on");
        run("wait 6");
        assertTrue(run("lock close 80").startsWith("closed"));
        String log = waitFor("uplogbyclose.html", 3);
        assertTrue(log, log.contains("uplogbyclose.html {p1_UserId=1, p2_LogId=" + ride + ", p3_BikeNum=100000002, p4_Battery=80, p5_Lat=39.90869, p6_Lng=116.39751}"));
        // the next poll finds the ride ended: the bill
        assertTrue(waitFor("\"r5_Status\":0", 4).contains("ridinginfo.html"));
        assertTrue(waitForScreen("RideFinishActivity_", 2));
        assertTrue(run("lock").contains(MAC + " locked"));
    }

    @Test
    public void lostLinkToTheBluetoothOnlyLockFailsWithoutNetworkUnlock() {
        enter();
        unlockOverBluetooth();
        run("bluetooth off"); // the link drops before the lock's token came; the reconnects fail
        for (int i = 0; i < 30 && "LockingActivity_".equals(shown()) && !"开锁失败".equals(text("tv_msg")); i++) run("wait 1");
        String log = log();
        assertFalse(log, log.contains("openlock.html"));
        assertEquals("开锁失败", text("tv_msg"));
    }
}
