package com.obroro.baolun;

import android.widget.TextView;

import com.obroro.baolun.controller.main.CamelBikeFragment;
import com.obroro.baolun.pref.ACache;

import org.junit.Before;

/** Steps shared by the ride tests, on top of Rider. */
public abstract class Trip extends Rider {
    /** The square in Beijing the seed's bikes 1000000xx stand around (WGS-84). */
    static final String HERE = "location 39.9087 116.3975";

    /** Bike 100000002 of the seed: a Bluetooth-only lock, its MAC and AES key. */
    static final String BIKE = "100000002", MAC = "C1:5A:10:00:00:02";
    static final byte[] KEY = hex("1F2E3D4C5B6A79880716253443526170");

    static byte[] hex(String s) {
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** Logged in with Bluetooth on, the rider unlocks the Bluetooth-only bike from the main screen. */
    String unlockOverBluetooth() {
        login(READY_USER);
        run("bluetooth on");
        return unlock(BIKE);
    }

    /** The ride's statics outlive a test in the same JVM: a new process starts without them. */
    @Before
    public void newProcess() {
        CamelBikeFragment.isRiding = false;
        CamelBikeFragment.myPosition = null;
        CamelBikeFragment.flag = 0;
    }

    /** First run: through the guide to the main screen, location allowed. */
    void enter() {
        run("tap btn_enter");
        run("tap allow");
    }

    /**
     * First run with a GPS fix, then the app is left and started again: location allowed before, the main screen's
     * map locates without waiting for the location service's next round. Returns the server's log up to the map's
     * first query of nearby bikes (the fix has reached the map).
     */
    String enterWithFix() {
        run(HERE);
        enter();
        run("back");
        run("open controller.WelcomeActivity");
        run("wait 4");
        return waitFor("nearbybike.html", 15);
    }

    /** Types a bike number on the main screen and taps unlock; returns what the phone printed. */
    String unlock(String bike) {
        run("type et_bike_code " + bike);
        return run("tap btn_unlock");
    }

    String shown() {
        return activity() == null ? null : activity().getClass().getSimpleName();
    }

    String text(String id) {
        return ((TextView) view(id)).getText().toString();
    }

    String cached(String key) {
        return ACache.get(app).getAsString(key);
    }

    /** The server's requests and answers since the last look. */
    String log() {
        return String.join("\n", server.takeLog());
    }

    /** Lets time pass a second at a time, at most the given seconds, until the named screen is on top. */
    boolean waitForScreen(String name, int seconds) {
        for (int i = 0; i < seconds && !name.equals(shown()); i++) run("wait 1");
        return name.equals(shown());
    }

    /** Lets time pass a second at a time, at most the given seconds, until the server's log has the text; returns that log. */
    String waitFor(String text, int seconds) {
        StringBuilder seen = new StringBuilder(log());
        for (int i = 0; i < seconds && seen.indexOf(text) < 0; i++) {
            run("wait 1");
            seen.append('\n').append(log());
        }
        return seen.toString();
    }
}
