package com.obroro.mingyao.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.wallet.BalanceActivity_;
import com.obroro.mingyao.controller.wallet.RechargeActivity;
import com.obroro.mingyao.controller.wallet.RechargeActivity_;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class RechargeTest extends WalletTestBase {

    @Test
    public void theOrderIsMadeButAnUnpaidPaymentCreditsNothing() {
        loginAs("13800000003");
        RechargeActivity_ r = start(RechargeActivity_.class,
                new Intent(app, RechargeActivity_.class).putExtra(RechargeActivity.AMOUNT, 15f));
        assertEquals("充值金额：15.00元", text(r, R.id.tv_amount));
        click(r, R.id.btn_recharge); // WeChat: there is no WeChat app to pay in
        waitForToast("支付未完成");
        JSONObject o = order(cache.getAsString("wx_order_no"));
        assertEquals("10031", o.getString("code"));
        assertEquals("15.00", o.getJSONObject("data").getString("P2_Amount"));
        assertEquals("1", o.getJSONObject("data").getString("P3_PayType"));

        click(r, R.id.rb_amount_50);
        click(r, R.id.rb_alipay);
        assertEquals("充值金额：50元", text(r, R.id.tv_amount));
        click(r, R.id.btn_recharge);
        waitForToast("支付未完成，余额未变");
        assertFalse(r.isFinishing());
        assertEquals("20.00", status().getString("R3_Balance"));
    }

    @Test
    @Config(shadows = {PaidPayTask.class, ResultAtFinish.class})
    public void aPaymentConfirmedByTheProviderRaisesTheBalance() {
        loginAs("13800000003");
        BalanceActivity_ b = start(BalanceActivity_.class, null);
        waitFor("status", () -> b.findViewById(R.id.balance_pay).isEnabled());
        click(b, R.id.balance_pay);
        Intent i = next(b, RechargeActivity_.class);
        RechargeActivity_ r = run(i);
        click(r, R.id.rb_amount_50);
        click(r, R.id.rb_alipay);
        click(r, R.id.btn_recharge);
        waitForToast("充值成功");
        assertTrue(r.isFinishing());
        shadowOf(b).receiveResult(i, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        waitText(b, R.id.tv_balance_value, "70.00");
        assertEquals("80.00", text(b, R.id.tv_pay_value));
    }
}
