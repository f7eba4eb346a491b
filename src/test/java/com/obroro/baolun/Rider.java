package com.obroro.baolun;

import org.junit.Before;

import start.Phone;

/**
 * Base of the app's tests: the phone host with the stub server, the app launched from its start,
 * and the login as a user does it (phone, SMS code read from the server's log, login).
 */
public abstract class Rider extends Phone {
    /** The seed's user with balance, deposit and identity check. */
    protected static final String READY_USER = "13800138000";

    @Before
    public void launch() throws Exception {
        start();
        run("wait 4");
    }

    protected String smsCode(String phone) {
        String code = null;
        for (String line : server.takeLog())
            if (line.startsWith("SMS " + phone + " "))
                code = line.substring(line.lastIndexOf(' ') + 1);
        return code;
    }

    protected void login(String phone) {
        run("open controller.login.LoginActivity_");
        run("type et_phone " + phone);
        run("tap btn_send_code");
        run("wait 1");
        run("type et_code " + smsCode(phone));
        run("tap btn_login");
        run("wait 1");
    }
}
