package com.obroro.baolun;

import org.junit.Test;

public class TmiscScratchTest extends Rider {
    void p(String c) { System.out.println(">> " + c + "\n" + run(c)); }

    @Test
    public void explore() throws Exception {
        long t = System.currentTimeMillis();
        p("screen");
        p("tap btn_enter");
        login(READY_USER);
        p("screen");
        p("open controller.my.InviteFriendActivity_");
        p("wait 1");
        p("screen");
        p("tap button_invite");
        p("screen");
        p("tap iv_weixin");
        p("screen");
        for (org.robolectric.shadows.ShadowLog.LogItem li : org.robolectric.shadows.ShadowLog.getLogsForTag("ShareAction")) System.out.println("LOG " + li.msg);
        System.out.println("TIME " + (System.currentTimeMillis() - t));
    }
}
