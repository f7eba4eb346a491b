package com.obroro.baolun;

import com.alipay.sdk.app.PayTask;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.model.LoginModel;
import com.obroro.baolun.model.UserStatusModel;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Paying the deposit and its refund, and how the WeChat answer maps the order's pay type. */
public class DepositTest extends WalletRider {

    @Test
    public void newUserPaysTheDepositByWeChat() throws Exception {
        login("13900000011");
        act("open controller.wallet.DepositDetailActivity_");
        assertEquals("缴纳押金", text("balance_pay"));
        assertTrue(act("tap balance_pay").contains("screen: DepositActivity_"));
        assertEquals("¥99.00", text("tv_price"));
        String out = run("tap btn_pay") + run("wait 1"); // WeChat answers cancelled
        assertTrue(out, out.contains("screen: PayResultActivity_"));
        assertEquals("支付失败", text("tv_pay_result"));
        assertEquals("1", serverStatus().getR1_Status());
        assertTrue(act("tap btn_confirm").contains("screen: DepositDetailActivity_"));

        act("tap balance_pay"); // the second try is paid
        WXAPIFactory.paid = true;
        server.takeLog();
        out = run("tap btn_pay") + run("wait 1");
        assertTrue(out, out.contains("screen: PayResultActivity_"));
        assertEquals("¥99.00", text("tv_amount"));
        assertEquals("微信（押金）", text("tv_payment"));
        assertEquals("支付成功", text("tv_pay_result"));
        String order = String.join("\n", requests("/home/order/"));
        assertTrue(order, order.contains("addorder.html {p1_UserId=" + uid() + ", p2_Money=99.00, p3_MoneyType=3, p4_MoneyWay=3"));
        assertEquals("2", serverStatus().getR1_Status()); // deposit paid, identity not yet checked
        assertTrue(act("tap btn_confirm").contains("screen: IdentityVerifyActivity_"));
        out = act("back");
        assertTrue(out, out.contains("screen: DepositDetailActivity_")); // one result screen, not one for each try
    }

    /**
     * A paid answer that reaches the open WeChat pay screen has the cached order (one the user cancelled before)
     * checked; the order's pay type names the payment on the result: 3 deposit, 1 recharge.
     */
    @Test
    public void weChatAnswerMapsThePayTypeOfTheOrder() throws Exception {
        login("13900000013");
        act("open controller.my.DepositActivity_");
        assertTrue((run("tap btn_pay") + run("wait 1")).contains("screen: PayResultActivity_"));
        assertEquals("支付失败", text("tv_pay_result"));
        act("tap btn_confirm");
        paidAnswer();
        assertTrue(text("tv_amount").endsWith("¥99.00"));
        assertTrue(text("tv_payment").startsWith("微信（押金）"));
        assertEquals("2", serverStatus().getR1_Status());

        act("open controller.wallet.RechargeActivity_");
        run("tap layout_amout_item#2");
        String out = run("tap btn_pay") + run("wait 1");
        assertTrue(out, out.contains("toast: 支付失败"));
        paidAnswer();
        assertTrue(text("tv_amount").endsWith("¥20.00"));
        assertTrue(text("tv_payment").startsWith("微信（余额充值）"));
        assertEquals("22.00", serverStatus().getR3_Balance());
    }

    /**
     * WeChat's late paid answer for a deposit order cancelled before and then paid by Alipay: the server refuses the
     * order, the failed result shows and back closes it. A paid result of another order type (7) closes on confirm.
     */
    @Test
    public void payResultsWithoutAKnownTypeClose() throws Exception {
        login("13900000015");
        act("open controller.my.DepositActivity_");
        assertTrue((run("tap btn_pay") + run("wait 1")).contains("screen: PayResultActivity_"));
        act("tap btn_confirm");
        PayTask.paid = true;
        act("open controller.my.DepositActivity_");
        run("tap layout_alipay");
        assertTrue((run("tap btn_pay") + run("wait 1")).contains("screen: PayResultActivity_"));
        assertEquals("支付成功", text("tv_pay_result"));
        act("open wxapi.WXPayEntryActivity");
        String out = act("open wxapi.WXPayEntryActivity _wxapi_command_type:int=5 _wxapi_baseresp_errcode:int=0");
        assertTrue(out, out.contains("screen: PayResultActivity_"));
        assertEquals("支付失败", text("tv_pay_result"));
        assertTrue(act("back").contains("screen: WXPayEntryActivity"));

        act("open controller.wallet.PayResultActivity_ orderInfo={\"payResult\":true,\"p1_Payment\":\"微信\","
                + "\"p2_Amount\":\"30.00\",\"p3_PayType\":7,\"p4_PayTime\":\"1500000000\"}");
        assertEquals("微信（骑行卡）", text("tv_payment"));
        assertTrue(act("tap btn_confirm").contains("screen: WXPayEntryActivity"));
    }

    /** WeChat brings its pay screen back, then sends the paid answer to it. */
    void paidAnswer() {
        act("open wxapi.WXPayEntryActivity");
        String out = act("open wxapi.WXPayEntryActivity _wxapi_command_type:int=5 _wxapi_baseresp_errcode:int=0");
        assertTrue(out, out.contains("screen: PayResultActivity_"));
        assertEquals("支付成功", text("tv_pay_result"));
    }

    @Test
    public void refundWithConfirmDetailsAndCancel() throws Exception {
        login(READY_USER);
        act("open controller.wallet.DepositDetailActivity_");
        assertEquals("99.00", text("tv_balance_value"));
        assertEquals("退押金", text("balance_pay"));
        String out = act("tap balance_pay");
        assertTrue(out, out.contains("dialog: com.obroro.baolun.controller.map.MyCustomDialog"));
        assertTrue(act("tap btn_confirmd").contains("screen: RefundActivity_"));
        UserStatusModel.Data s = serverStatus();
        assertEquals("1", s.getR1_Status());
        assertEquals("2", s.getR2_RefundType()); // refund in progress

        assertTrue(act("tap tv_check_detail").contains("screen: RefundDetailActivity_"));
        assertEquals(2, rows("list_refund"));
        assertEquals("退款至系统", text("tv_action"));
        assertEquals("退还押金", text("action_extra"));
        assertEquals("¥99.00", text("tv_refund_value"));
        assertEquals("缴纳押金", text("action_extra#2"));
        act("back");

        out = act("tap btn_cancel_refund");
        assertTrue(out, out.contains("toast: 取消成功") && out.contains("screen: DepositDetailActivity_"));
        assertEquals("退押金", text("balance_pay"));
        assertTrue(view("balance_pay").isEnabled());
        assertEquals("3", serverStatus().getR1_Status());

        act("tap tv_detail");
        assertEquals(1, rows("list_refund"));
        this.<BaseDTOModel>call((a, ui, cb) -> a.refund(uid(), ui, "", cb)); // asked again from elsewhere
        pullDown("list_refund");
        assertEquals(2, rows("list_refund"));
        assertEquals("退还押金", text("action_extra"));

        act("back"); // the screen below still offers the refund
        this.<BaseDTOModel>call((a, ui, cb) -> a.sendCode(READY_USER, "0", "0", ui, "", cb)); // logged in on another phone
        this.<LoginModel>call((a, ui, cb) -> a.Login(READY_USER, smsCode(READY_USER), "1.0", "other", 1, "35", ui, "", cb));
        out = act("tap balance_pay"); // the ride check is refused with this phone's old token
        assertTrue(out, out.contains("toast: 签名错误，请重新登录") && !out.contains("dialog:"));
    }
}
