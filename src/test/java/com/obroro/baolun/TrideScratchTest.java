package com.obroro.baolun;

import org.junit.Test;

public class TrideScratchTest extends Rider {
    void p(String cmd) { System.out.println(">> " + cmd + "\n" + run(cmd)); }
    @Test
    public void explore() throws Exception {
        p("screen");
        p("tap btn_enter");
        p("screen");
        p("back");
        p("screen");
        p("open controller.WelcomeActivity");
        p("wait 4");
        p("screen");
        login(READY_USER);
        p("screen");
        p("location 39.9087 116.3975");
        p("wait 2");
        p("log");
        p("screen");
    }
}
