/*
 * Checks the balance screen's amounts and recharge-agreement link, the wallet detail screen's
 * expense and recharge tabs with load-more and pull-to-refresh, and the cases where recharge is
 * refused. Accounts are prepared through WalletTestBase helpers such as recharge before a screen
 * starts. List sizes are read from each tab's BaseQuickAdapter data.
 */
package com.obroro.mingyao.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.main.CamelBikeFragment;
import com.obroro.mingyao.controller.my.UserGuideActivity_;
import com.obroro.mingyao.controller.wallet.BalanceActivity_;
import com.obroro.mingyao.controller.wallet.RechargeActivity_;
import com.obroro.mingyao.controller.wallet.WalletDetailActivity_;

import org.junit.Test;

import java.net.URL;
import java.util.Scanner;

public class BalanceTest extends WalletTestBase {

    private static RecyclerView list(Activity a, int container) {
        // Both tabs use the same list id, so the search starts from the tab's container to reach
        // that tab's own RecyclerView.
        return (RecyclerView) a.findViewById(container).findViewById(R.id.fragment_detail);
    }

    private static int rows(RecyclerView rv) {
        // Returns -1 while the list or its adapter does not exist yet, so waits can poll before
        // the fragment is built.
        return rv == null || rv.getAdapter() == null ? -1 : ((BaseQuickAdapter<?, ?>) rv.getAdapter()).getData().size();
    }

    @Test
    public void showsTheAmountsTheAgreementAndTheRecordsInBothTabsWithLoadMore() throws Exception {
        loginAs("13800000003");
        // 8 more recharges bring the account to 12 recharge records: a first page of 10 and a
        // second page of 2.
        for (int k = 0; k < 8; k++) recharge("1.00"); // 12 recharge records: two pages
        BalanceActivity_ b = start(BalanceActivity_.class, null);
        // Waiting for the balance shows the status reply arrived before the other amounts are
        // read. Spending must equal the server's R6_AllUse.
        waitText(b, R.id.tv_balance_value, "28.00");
        assertEquals("38.00", text(b, R.id.tv_pay_value));
        assertEquals("3.20", text(b, R.id.tv_gift_value));
        assertEquals(status().getString("R6_AllUse"), text(b, R.id.tv_expense_value));

        click(b, R.id.pay_protocol);
        Intent web = next(b, UserGuideActivity_.class);
        String url = web.getStringExtra("url");
        // The agreement URL must start with the configured server URL. Fetching it must return the
        // page with the agreement heading.
        assertTrue(url.startsWith(str(R.string.server_url)) && url.endsWith("file=recharge_agreement"));
        assertTrue(new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next().contains("<h3>充值协议</h3>"));
        Activity page = run(web);
        assertTrue(texts(page.getWindow().getDecorView()).contains(str(R.string.pay_protocol_2)));

        click(b, R.id.tv_detail);
        WalletDetailActivity_ d = run(next(b, WalletDetailActivity_.class));
        // The expense tab shows first, with 3 records.
        waitFor("expense records", () -> rows(list(d, R.id.real_content)) == 3);
        assertTrue(texts(list(d, R.id.real_content)).contains("自行车编号 : 571000001"));
        assertTrue(texts(list(d, R.id.real_content)).contains("骑行时长: 9分钟0秒"));

        click(d, R.id.rb_pay);
        RecyclerView pay = list(d, R.id.pay_layout);
        waitFor("first page of recharges", () -> rows(pay) == 10);
        assertEquals(View.GONE, d.findViewById(R.id.real_content).getVisibility());
        assertTrue(d.getSupportFragmentManager().findFragmentByTag("1").isVisible());
        assertTrue(texts(pay).contains("支付宝充值"));
        // Each pass scrolls to the end to fetch page 2 (12 rows) and scrolls again to get the
        // all-loaded toast. It then pulls down from the top to reload page 1 (10 rows). The second
        // pass shows paging works again after a refresh that followed the last page.
        for (int k = 0; k < 2; k++) { // load more; then, after a pull past the last page, again from page 1
            pay.scrollToPosition(pay.getAdapter().getItemCount() - 1);
            waitFor("second page", () -> {
                // Idling inside the condition lets the load-more request and the adapter update
                // run between polls.
                idleFor(50);
                return rows(pay) == 12;
            });
            pay.scrollToPosition(pay.getAdapter().getItemCount() - 1);
            waitForToast("已加载完所有数据");
            View swipe = d.findViewById(R.id.pay_layout).findViewById(R.id.fragment_refresh);
            // The refresh layout must still be enabled after the last page, or the pull below
            // could not reload.
            assertTrue(swipe.isEnabled());
            pay.scrollToPosition(0);
            pullDown(swipe);
            waitFor("first page again", () -> rows(pay) == 10);
        }

        click(d, R.id.rb_expense);
        assertEquals(View.VISIBLE, d.findViewById(R.id.real_content).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.pay_layout).getVisibility());
    }

    @Test
    public void anEmptyRecordListTakesTheRowsOfAPull() throws Exception {
        loginAs("13800000002");
        WalletDetailActivity_ d = start(WalletDetailActivity_.class, null);
        click(d, R.id.rb_pay);
        View swipe = d.findViewById(R.id.pay_layout).findViewById(R.id.fragment_refresh);
        // An account with no recharges gets an empty list whose refresh stays enabled. A recharge
        // made afterwards appears once the list is pulled.
        waitFor("empty list", swipe::isEnabled);
        recharge("5.00");
        pullDown(swipe);
        waitFor("the recharge", () -> texts(list(d, R.id.pay_layout)).contains("支付宝充值"));
    }

    @Test
    public void rechargeIsRefusedWithoutADepositOrWhileRiding() {
        loginAs("13800000001");
        BalanceActivity_ b = start(BalanceActivity_.class, null);
        // Waiting until the pay button is enabled means the account status has loaded before the
        // click.
        waitFor("status", () -> b.findViewById(R.id.balance_pay).isEnabled());
        click(b, R.id.balance_pay);
        // This account has no deposit, so the no-deposit toast shows and nothing starts.
        waitForToast(str(R.string.no_deposit));
        assertNull(nextStarted(b));

        loginAs("13800000003");
        BalanceActivity_ b2 = start(BalanceActivity_.class, null);
        waitFor("status", () -> b2.findViewById(R.id.balance_pay).isEnabled());
        // isRiding is a static flag. The finally block resets it, so a failed check here cannot
        // leave later code seeing a ride.
        CamelBikeFragment.isRiding = true;
        try {
            click(b2, R.id.balance_pay);
            waitForToast(str(R.string.cant_pay_during_riding));
            assertNull(nextStarted(b2));
        } finally {
            CamelBikeFragment.isRiding = false;
        }
        // With the flag cleared, the same account reaches the recharge screen.
        click(b2, R.id.balance_pay);
        next(b2, RechargeActivity_.class);
    }
}
