/*
 * Feeds the unlock screen and the main screen hand-made lock replies and checks what each does. A
 * lock holding another password refuses the unlock frame, so the ride never starts. A battery
 * reply ends an open ride unless it is the failure reply. lockSays encrypts a frame the way the
 * lock would and sends it as the broadcast the app listens for, so both tests reach parseData
 * without a real Bluetooth notification.
 */
package com.obroro.baolun;

import android.content.Intent;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import lockdevice.LockDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The lock's replies the unlock screen and the main screen act on (their parseData). */
public class LockFramesTest extends Trip {
    /** What the lock's notification brings the app: the frame, AES-encrypted with the lock's key, in hex. */
    void lockSays(int... bytes) throws Exception {
        // A frame is exactly one 16-byte AES block: bytes not given stay zero, and more than 16
        // arguments would run past the array.
        byte[] frame = new byte[16];
        for (int i = 0; i < bytes.length; i++) frame[i] = (byte) bytes[i];
        // NoPadding needs whole blocks as input, and the fixed 16-byte frame always is one.
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, "AES"));
        StringBuilder hex = new StringBuilder();
        // Each byte becomes two lowercase hex digits, 32 in all; %02x formats a negative byte
        // unsigned, so 0xFF gives "ff".
        for (byte b : aes.doFinal(frame)) hex.append(String.format("%02x", b));
        app.sendBroadcast(new Intent("com.nokelock..ACTION_BLE_REAL_DATA").putExtra("data", hex.toString()));
        settle();
    }

    @Test
    public void lockRefusingTheUnlockFrameFailsTheUnlock() {
        enter();
        // the lock holds another password than the server's record of it
        LockDevice.add(MAC, KEY, "000000".getBytes(StandardCharsets.US_ASCII), 100);
        unlockOverBluetooth();
        // Polls with up to three one-second waits for the failure text before asserting it.
        for (int i = 0; i < 3 && !"开锁失败".equals(text("tv_msg")); i++) run("wait 1");
        assertEquals("开锁失败", text("tv_msg"));
        String log = log();
        // The addlog request shows the order was made, and the missing uplogbyopen request shows
        // the open was never reported.
        assertTrue(log, log.contains("addlog.html") && !log.contains("uplogbyopen"));
        assertTrue(run("lock").contains(MAC + " locked"));
        assertTrue(waitForScreen("MainActivity_", 4));
        assertTrue(view("layout_unlock").isShown());
    }

    @Test
    public void batteryReplyEndsTheRideExceptTheFailureReply() throws Exception {
        enterWithFix();
        unlockOverBluetooth();
        assertTrue(waitForScreen("MainActivity_", 5));
        // Reads the log once so the checks below see only what these replies cause.
        log();
        // The failure reply must not end the ride, so no uplogbyclose may follow.
        lockSays(0x02, 0x02, 0x01, 0xFF);
        run("wait 1");
        assertFalse(log().contains("uplogbyclose"));
        // 0x50 is 80, which the close request carries as p4_Battery=80.
        lockSays(0x02, 0x02, 0x01, 0x50);
        assertTrue(waitFor("uplogbyclose.html", 2).contains("p3_BikeNum=100000002, p4_Battery=80,"));
    }
}
