package com.obroro.mingyao.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.my.DepositActivity_;
import com.obroro.mingyao.controller.my.MyCouponActivity_;
import com.obroro.mingyao.controller.wallet.BalanceActivity_;
import com.obroro.mingyao.controller.wallet.BuyCardActivity_;
import com.obroro.mingyao.controller.wallet.CardBagActivity_;
import com.obroro.mingyao.controller.wallet.DepositDetailActivity_;
import com.obroro.mingyao.controller.wallet.MyWalletActivity_;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class WalletHubTest extends WalletTestBase {

    @Test
    @Config(shadows = {PaidPayTask.class, ResultAtFinish.class})
    public void hubShowsTheServerFiguresAndEachRowOpensItsScreenAndUpdatesFromItsResult() {
        loginAs("13800000003");
        MyWalletActivity_ hub = start(MyWalletActivity_.class, null);
        waitText(hub, R.id.tv_balance, "20.00元");
        assertEquals("199.00元", text(hub, R.id.deposit_amount));

        click(hub, R.id.layout_coupon);
        Intent i = next(hub, MyCouponActivity_.class);
        MyCouponActivity_ coupons = run(i);
        waitFor("coupons", () -> "2".equals(cache.getAsString("coupon_size")));
        back(coupons, hub, i);
        assertEquals("2张", text(hub, R.id.tv_coupon_count));

        recharge("10.00");
        click(hub, R.id.layout_balance);
        i = next(hub, BalanceActivity_.class);
        BalanceActivity_ balance = run(i);
        waitText(balance, R.id.tv_balance_value, "30.00");
        back(balance, hub, i);
        assertEquals("30.00元", text(hub, R.id.tv_balance));

        click(hub, R.id.layout_deposit);
        next(hub, DepositDetailActivity_.class);
        click(hub, R.id.layout_card_bag);
        waitForToast(str(R.string.development_is_under_way));
        assertNull(nextStarted(hub));
    }

    @Test
    @Config(shadows = {PaidPayTask.class, ResultAtFinish.class})
    public void depositRowTakesTheDepositBackFromTheDetailScreen() {
        loginAs("13800000001");
        MyWalletActivity_ hub = start(MyWalletActivity_.class, null);
        waitText(hub, R.id.deposit_amount, str(R.string.no_verify));
        click(hub, R.id.layout_deposit);
        Intent i = next(hub, DepositDetailActivity_.class);
        DepositDetailActivity_ detail = run(i);
        waitText(detail, R.id.balance_pay, str(R.string.tv_pay_deposit));
        click(detail, R.id.balance_pay);
        next(detail, DepositActivity_.class);
        back(detail, hub, i);
        assertEquals("0.00元", text(hub, R.id.deposit_amount));
    }

    @Test
    public void cardBagOpensTheBuyCardList() {
        loginAs("13800000003");
        CardBagActivity_ bag = start(CardBagActivity_.class, null);
        RecyclerView explain = (RecyclerView) bag.findViewById(R.id.rv_card_explain);
        assertEquals(app.getResources().getStringArray(R.array.card_explain).length, explain.getAdapter().getItemCount());
        click(bag, R.id.card_situation);
        BuyCardActivity_ buy = run(next(bag, BuyCardActivity_.class));
        RecyclerView cards = (RecyclerView) buy.findViewById(R.id.rv_buy_card);
        idleFor(100);
        assertEquals(4, cards.getAdapter().getItemCount());
        assertTrue(texts(cards).containsAll(java.util.Arrays.asList("免费骑行月卡（1个月）", "2元")));
    }
}
