/*
 * Exercises paying the deposit by WeChat and by Alipay, the two pay-result screens and where their
 * confirm button leads, refunding and cancelling a refund from the deposit detail screen, and the
 * deposit record list. The server side is StubServer, driven and read through helpers such as
 * post, status and order. The app's cache is checked for the account step under key "0" and for
 * the refund type. Without the PaidPayTask and ResultAtFinish shadows the Alipay path ends in the
 * failure toast; with them it reaches the success result screen, and the result set when an
 * activity finishes is captured.
 */
package com.obroro.mingyao.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.map.MyCustomDialog;
import com.obroro.mingyao.controller.my.DepositActivity_;
import com.obroro.mingyao.controller.my.IdentityVerifyActivity_;
import com.obroro.mingyao.controller.my.VerifyFinishActivity_;
import com.obroro.mingyao.controller.wallet.DepositDetailActivity_;
import com.obroro.mingyao.controller.wallet.MyWalletActivity_;
import com.obroro.mingyao.controller.wallet.PayResultActivity_;
import com.obroro.mingyao.controller.wallet.RefundActivity_;
import com.obroro.mingyao.controller.wallet.RefundDetailActivity;
import com.obroro.mingyao.controller.wallet.RefundDetailActivity_;
import com.obroro.mingyao.model.RefundDetailModel;
import com.obroro.mingyao.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

public class DepositTest extends WalletTestBase {

    /**
     * Resets the server and logs in the first account. When verified is true, it also submits
     * identity details so the server holds the account as verified.
     */
    private void newUser(boolean verified) {
        StubServer.reset();
        loginAs("13800000001");
        if (verified) post("getIdVerify", "userId", uid, "realName", "王五", "idCard", "330106199003071236");
    }

    /** The intent WeChat opens the app's result screen with after a payment (errCode 0: paid there). */
    private Intent weChatResult() {
        // Builds the extras the WeChat entry activity reads: the PayResp bundle with errCode 0,
        // the message content, SDK version, app package, a checksum over those three from the
        // SDK's helper, and the pay command type. The same content, sdk and pkg values feed both
        // the extras and the checksum, so they agree.
        PayResp resp = new PayResp();
        resp.errCode = 0;
        Bundle b = new Bundle();
        resp.toBundle(b);
        String content = "weixin://sendresp", pkg = "com.tencent.mm";
        int sdk = 0x28000000;
        return new Intent(app, WXPayEntryActivity.class).putExtras(b)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token").putExtra("_mmessage_content", content)
                .putExtra("_mmessage_sdkVersion", sdk).putExtra("_mmessage_appPackage", pkg)
                .putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.a.a(content, sdk, pkg))
                .putExtra("_wxapi_command_type", ConstantsAPI.COMMAND_PAY_BY_WX);
    }

    @Test
    public void payScreenMakesTheOrderWeChatFirstAndAnUnpaidPaymentStaysUnpaid() {
        loginAs("13800000001");
        DepositActivity_ d = start(DepositActivity_.class, null);
        assertEquals("¥199.00", text(d, R.id.tv_price));
        // The deposit shows as ¥199.00 with WeChat selected by default.
        assertTrue(d.findViewById(R.id.iv_check_weixin).isSelected());
        click(d, R.id.btn_pay);
        // Paying by WeChat creates the order and closes the screen. The order number is then read
        // from the wx_order_no cache entry.
        waitFor("order", d::isFinishing);
        // The new order is unpaid: its lookup answers code 10031 with amount 199.00 and pay type
        // 3.
        JSONObject o = order(cache.getAsString("wx_order_no"));
        assertEquals("10031", o.getString("code"));
        assertEquals("199.00", o.getJSONObject("data").getString("P2_Amount"));
        assertEquals("3", o.getJSONObject("data").getString("P3_PayType"));

        DepositActivity_ d2 = start(DepositActivity_.class, null);
        tap(d2.findViewById(R.id.layout_alipay));
        assertTrue(d2.findViewById(R.id.iv_check_alipay).isSelected());
        assertFalse(d2.findViewById(R.id.iv_check_weixin).isSelected());
        click(d2, R.id.btn_pay);
        // Alipay without the shadows fails: the pay-failed toast shows, the screen stays open, and
        // the server's refund type is still 1.
        waitForToast(str(R.string.pay_failed));
        assertFalse(d2.isFinishing()); // still there to pay again
        assertEquals("1", status().getString("R2_RefundType"));
    }

    @Test
    @Config(shadows = {PaidPayTask.class, ResultAtFinish.class})
    public void payResultScreenRoutesOnTheAccountState() {
        // Runs once for an unverified and once for a verified new user. Confirm leads to identity
        // verification or to the finished screen, and the cached step becomes 2 or 3.
        for (boolean verified : new boolean[]{false, true}) {
            newUser(verified);
            DepositActivity_ d = start(DepositActivity_.class, null);
            tap(d.findViewById(R.id.layout_alipay));
            click(d, R.id.btn_pay);
            PayResultActivity_ p = run(next(d, PayResultActivity_.class));
            assertEquals(str(R.string.pay_success), text(p, R.id.tv_payresult));
            assertEquals("¥199.00", text(p, R.id.tv_amount));
            click(p, R.id.btn_confirm);
            next(p, verified ? VerifyFinishActivity_.class : IdentityVerifyActivity_.class);
            assertEquals(verified ? "3" : "2", cache.getAsString("0"));
        }
    }

    @Test
    public void weChatResultScreenRoutesOnTheAccountState() {
        // c picks the case: 0 paid and unverified, 1 paid and verified, 2 unpaid, 3 paid and
        // verified starting from the pay screen alone. c % 2 == 1 makes cases 1 and 3 verified.
        for (int c = 0; c < 4; c++) { // paid unverified, paid verified, not paid, paid verified from the pay screen alone
            boolean paid = c != 2;
            newUser(c % 2 == 1);
            DepositActivity_ d;
            // Cases 0 to 2 reach the pay screen through the detail screen's pay button, after
            // waiting for its label.
            if (c < 3) {
                DepositDetailActivity_ detail = start(DepositDetailActivity_.class, null);
                waitText(detail, R.id.balance_pay, str(R.string.tv_pay_deposit));
                click(detail, R.id.balance_pay);
                d = run(next(detail, DepositActivity_.class));
            } else {
                cache.remove("0"); // as on a new install: no screen has stored the account's step
                d = start(DepositActivity_.class, null);
            }
            click(d, R.id.btn_pay);
            waitFor("order", d::isFinishing);
            // Only paid cases post the payment notice, so the result screen's status then reports
            // the order paid.
            if (paid) post("payNotify", "orderNo", cache.getAsString("wx_order_no"));
            WXPayEntryActivity w = run(weChatResult());
            waitText(w, R.id.tv_payresult, str(paid ? R.string.pay_success : R.string.pay_failed));
            assertEquals("¥199.00", text(w, R.id.tv_amount));
            click(w, R.id.btn_confirm);
            if (paid) {
                // Case 0, unverified, goes on to identity verification. Cases 1 and 3 go to the
                // wallet.
                next(w, c == 0 ? IdentityVerifyActivity_.class : MyWalletActivity_.class);
            } else {
                // For the unpaid case, confirm leads to a status reply whose text grows past the
                // failure string. Once it has, nothing has started and the result screen is still
                // open.
                waitFor("status", () -> text(w, R.id.tv_payresult).length() > str(R.string.pay_failed).length());
                assertNull(nextStarted(w));
                assertFalse(w.isFinishing());
            }
        }
    }

    @Test
    @Config(shadows = {PaidPayTask.class, ResultAtFinish.class})
    public void depositDetailRefundsAfterTheWarningAndTheRefundCanBeCancelled() {
        loginAs("13800000003");
        MyWalletActivity_ hub = start(MyWalletActivity_.class, null);
        click(hub, R.id.layout_deposit);
        Intent toDetail = next(hub, DepositDetailActivity_.class);
        DepositDetailActivity_ d = run(toDetail);
        // Waiting for 199.00 shows the server status was applied, so the button label read next is
        // the refund one.
        waitText(d, R.id.tv_balance_value, "199.00"); // the server's status, not the button's first label
        assertEquals(str(R.string.tv_refound_deposite), text(d, R.id.balance_pay));
        click(d, R.id.balance_pay);
        // The refund click first shows a MyCustomDialog warning. Confirming it starts the refund
        // screen.
        waitFor("warning", () -> ShadowDialog.getLatestDialog() instanceof MyCustomDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.btn_confirmd).performClick();
        Intent i = next(d, RefundActivity_.class);
        // After the request, the server's refund type is 2, the cache holds step 1 and refund type
        // 2, and the button now offers to cancel.
        assertEquals("2", status().getString("R2_RefundType"));
        assertEquals("1", cache.getAsString("0"));
        assertEquals("2", cache.getAsString("refund_type"));
        assertEquals(str(R.string.tv_cancke_refound), text(d, R.id.balance_pay));

        RefundActivity_ r = run(i);
        click(r, R.id.btn_cancel_refund);
        waitFor("cancelled", r::isFinishing);
        assertEquals("3", status().getString("R1_Status"));
        assertEquals("3", cache.getAsString("0"));
        // Hands the refund screen's result back to the detail screen, as the framework would on
        // return, so its button goes back to the refund label.
        shadowOf(d).receiveResult(i, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
        assertEquals(str(R.string.tv_refound_deposite), text(d, R.id.balance_pay));
        // back finishes the detail screen into the hub. ResultAtFinish captured its result, whose
        // foregift extra is 199.00.
        back(d, hub, toDetail);
        assertEquals("199.00", ResultAtFinish.data.getStringExtra("foregift"));
    }

    @Test
    public void depositRecordsList() throws Exception {
        loginAs("13800000004");
        DepositDetailActivity_ d = start(DepositDetailActivity_.class, null);
        click(d, R.id.tv_detail);
        RefundDetailActivity_ r = run(next(d, RefundDetailActivity_.class));
        RecyclerView list = (RecyclerView) r.findViewById(R.id.list_refund);
        // This account has two records: the refund to Alipay first, then the payment, each with
        // its status string.
        waitFor("records", () -> list.getChildCount() == 2);
        assertTrue(texts(list.getChildAt(0)).containsAll(java.util.Arrays.asList("退款至支付宝", "¥199.00", str(R.string.deposit_status2))));
        assertTrue(texts(list.getChildAt(1)).containsAll(java.util.Arrays.asList("充值自支付宝", "¥199.00", str(R.string.deposit_status1))));

        post("cancelRefund", "userId", uid);
        pullDown(r.findViewById(R.id.swipeRefresh));
        // After the refund is cancelled on the server and the list is pulled, 1 record is left.
        waitFor("records after the refund's cancelled", () -> list.getChildCount() == 1);

        // A record of type 5, which has no label of its own, is shown through a fresh adapter. It
        // must still show the refund-to-Alipay text, so such types fall back to that text.
        RefundDetailModel.Data.R1DetailListBean other = new RefundDetailModel.Data.R1DetailListBean(); // a type with no label
        other.setType("5");
        other.setPayment("1");
        other.setPayTime("1700000000");
        other.setAmount("199.00");
        list.setAdapter(new RefundDetailActivity.RefundDetailAdapter(R.layout.refund_item, new java.util.ArrayList<Object>(java.util.Collections.singletonList(other))));
        waitFor("other record", () -> list.getChildCount() == 1 && texts(list.getChildAt(0)).contains("退款至支付宝"));
    }
}
