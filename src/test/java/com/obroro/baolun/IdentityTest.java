package com.obroro.baolun;

import com.obroro.baolun.model.CreateOrderModel;
import com.obroro.baolun.model.OrderInfoModel;
import com.obroro.baolun.model.UserInfoModel;
import com.obroro.baolun.pref.ACache;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The identity check the ID number check before anything is sent. */
public class IdentityTest extends WalletRider {

    @Test
    public void identityCheckAfterTheDeposit() throws Exception {
        login("13900000014");
        final CreateOrderModel o = call((a, ui, cb) -> a.createOrder(uid(), "99.00", 3, "3", ui, "", cb));
        this.<OrderInfoModel>call((a, ui, cb) -> a.checkOrder(uid(), o.getData().getR2_OrderNo(), ui, "", cb));
        assertEquals("2", serverStatus().getR1_Status()); // deposit paid, identity not checked

        act("open controller.my.IdentityVerifyActivity_");
        run("type et_realname 张三");
        run("type et_idcard 110101199003071233");
        assertTrue(act("tap btn_confirm").contains("screen: VerifyFinishActivity_"));
        UserInfoModel.Data cached = (UserInfoModel.Data) ACache.get(app).getAsObject("user_info"); // from getUserInfo
        assertEquals("张三", cached.getR5_RealName());
        assertEquals("3", cached.getR4_Status());
        assertEquals("3", serverStatus().getR1_Status());
    }

    /** StringUtils.checkIdCard through the screen: a wrong check digit or length stops it here; X passes. */
    @Test
    public void idNumberIsCheckedBeforeItIsSent() throws Exception {
        login("13900000015");
        act("open controller.my.IdentityVerifyActivity_");
        run("type et_realname 张三");
        server.takeLog();
        for (String wrong : new String[]{"110101199003071234", "11010119900307123"}) { // check digit, length
            run("type et_idcard " + wrong);
            assertTrue(wrong, act("tap btn_confirm").contains("toast: 身份证号码不正确"));
            assertEquals("", text("et_idcard"));
        }
        run("type et_realname");
        run("type et_idcard 110101199003071233");
        assertTrue(act("tap btn_confirm").contains("toast: 请填写完整信息"));
        assertEquals(0, requests("checkid").size());

        run("type et_realname 张三");
        run("type et_idcard 110105201501011239"); // a right number, but of a child: the server refuses it
        String out = act("tap btn_confirm");
        assertTrue(out, out.contains("toast: 未满16周岁不能认证") && !out.contains("screen:"));
        run("type et_idcard 11010519491231002x"); // X as check digit, typed small
        assertTrue(act("tap btn_confirm").contains("screen: VerifyFinishActivity_"));
        String sent = String.join("\n", requests("checkid"));
        assertTrue(sent, sent.contains("p3_IdCard=11010519491231002X"));
    }
}
