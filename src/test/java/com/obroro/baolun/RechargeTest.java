/*
 * Drives the balance and recharge screens through the phone host's text commands and checks the
 * outcome against the stub server. One test cancels a recharge with the default payment, then pays
 * with the other, and checks the balance and totals the server holds. The other test checks that
 * the amount list keeps a single choice and that the order request carries the chosen or typed
 * amount. Each test logs in as the seed's ready user first, and WalletRider resets the payment
 * flags after each test.
 */
package com.obroro.baolun;

import com.alipay.sdk.app.PayTask;
import com.obroro.baolun.model.UserStatusModel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Balance and recharge, and the recharge screen's amount choice. */
public class RechargeTest extends WalletRider {

    /**
     * Maps a row number to its view id. For example, n=1 gives "tv_amount" and n=3 gives
     * "tv_amount#3", so the first row takes no suffix. The row's text view reports whether it is
     * selected.
     */
    boolean chosen(int n) {
        return view("tv_amount" + (n == 1 ? "" : "#" + n)).isSelected();
    }

    @Test
    public void rechargeCancelledThenPaid() throws Exception {
        login(READY_USER);
        act("open controller.wallet.BalanceActivity_");
        assertEquals("20.00", text("tv_balance_value"));
        assertTrue(act("tap balance_pay").contains("screen: RechargeActivity_"));
        assertEquals(4, rows("rv_check"));
        assertEquals("20.0元", text("tv_amount#2"));
        assertEquals("送2.0元", text("tv_gift_amount#2"));
        run("tap layout_amout_item#2");

        String out = run("tap btn_pay") + run("wait 1"); // WeChat (the default) answers cancelled
        assertTrue(out, out.contains("toast: 支付失败"));
        // The cancelled payment leaves the server's balance at 20.00.
        assertEquals("20.00", serverStatus().getR3_Balance());

        PayTask.paid = true;
        run("tap layout_alipay");
        out = run("tap btn_pay") + run("wait 1");
        assertTrue(out, out.contains("toast: 支付成功"));
        UserStatusModel.Data s = serverStatus();
        // The balance is 20.00 before, plus the 20 recharge, plus the 2.0 gift shown on row 2,
        // which makes 42.00.
        assertEquals("42.00", s.getR3_Balance());
        assertEquals("20.00", s.getR4_AllRecharge());
        assertEquals("2.00", s.getR5_AllGive());
    }

    @Test
    public void oneAmountIsChosenAtATimeAndThatOneIsOrdered() throws Exception {
        login(READY_USER);
        act("open controller.wallet.RechargeActivity_");
        run("tap layout_amout_item#2");
        assertTrue(chosen(2));
        run("tap layout_amout_item#3");
        assertTrue(chosen(3));
        assertFalse(chosen(1) || chosen(2) || chosen(4));
        run("tap layout_amout_item#3"); // a second tap takes the choice back
        assertFalse(chosen(1) || chosen(2) || chosen(3) || chosen(4));
        // Emptying the log means requests("addorder") below sees only this test's orders.
        server.takeLog();
        assertTrue(act("tap btn_pay").contains("toast: 请选择或输入支付金额"));
        run("type et_amount 30"); // an amount of one's own
        run("tap btn_pay");
        run("wait 1");
        String order = String.join("\n", requests("addorder"));
        // With no row chosen, the typed 30 is sent. The second check makes sure no order at 50 was
        // sent.
        assertTrue(order, order.contains("p2_Money=30.0, p3_MoneyType=1") && !order.contains("p2_Money=50"));
        run("tap layout_amout_item#4");
        assertTrue(chosen(4));
        assertFalse(chosen(3));
        server.takeLog();
        run("tap btn_pay");
        run("wait 1");
        order = String.join("\n", requests("addorder"));
        // A row tapped after typing wins over the typed 30, so the order carries row 4's 100.0.
        assertTrue(order, order.contains("p2_Money=100.0, p3_MoneyType=1, p4_MoneyWay=3"));
    }
}
