/*
 * Drives the credit, negative-record and coupon screens through their paged lists, checking row
 * counts after each load-more and pull-down, the credit rules page, a failed coupon load and
 * redeeming codes. Each test logs in, opens a screen and then waits on the adapter's data list
 * rather than on the shown rows, because waitRows counts only that list. Paging is checked from
 * its counts: 12 credit records load as 10 + 2, 11 negatives as 10 + 1, and 21 coupons as 10 + 10
 * + 1.
 */
package com.obroro.mingyao.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.my.CreditActivity_;
import com.obroro.mingyao.controller.my.CreditHistoryActivity_;
import com.obroro.mingyao.controller.my.MyCouponActivity_;
import com.obroro.mingyao.controller.my.UserGuideActivity_;
import com.obroro.mingyao.model.CreditHistoryModel;
import com.obroro.mingyao.model.MyCouponModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** User 1005 has 12 credit records (11 of them negative) and 21 coupons: two and three pages. */
public class CreditCouponTest extends MyTestBase {

    /**
     * Returns the backing list of the RecyclerView's BaseQuickAdapter. The unchecked cast lets
     * callers name the row model type, so a wrong T fails only when an element is used.
     */
    @SuppressWarnings("unchecked")
    private static <T> List<T> data(android.app.Activity a, int rvId) {
        return ((BaseQuickAdapter<T, ?>) adapter(a, rvId)).getData();
    }

    @Test
    public void creditHistoryLoadsMoreRefreshesAndShowsTheRules() throws Exception {
        login("13800000005");
        CreditActivity_ c = open(CreditActivity_.class);
        // The first page holds 10 of the 12 records. The other 2 arrive only after scrolling to
        // the end triggers load-more.
        waitRows(c, R.id.rv_credit_history, 10);
        String first = rowTexts(c, R.id.rv_credit_history).get(0);
        assertTrue(first, first.startsWith("禁停区停车|") && first.endsWith("|-2"));
        scrollToEnd(c, R.id.rv_credit_history);
        waitRows(c, R.id.rv_credit_history, 12);
        List<CreditHistoryModel.Data.R1_CreditList> all = data(c, R.id.rv_credit_history);
        // Index 11 is the last record, the one that came with the second page.
        assertEquals("完成实名认证", all.get(11).getRemark());

        // A refresh is detected by a new adapter instance, so the old reference is kept. After the
        // pull, only the first page of 10 is left.
        Object before = adapter(c, R.id.rv_credit_history);
        pullDown(c.findViewById(R.id.refresh));
        waitFor("reloaded", () -> adapter(c, R.id.rv_credit_history) != before);
        waitRows(c, R.id.rv_credit_history, 10);

        UserGuideActivity_ rules = follow(c, R.id.tv_credit_rule_statment, UserGuideActivity_.class);
        assertEquals("信用分规则", text(rules, R.id.tv_title));
        // The rules link must load the web view with a URL ending in the credit statement file
        // parameter.
        assertTrue(shadowOf((WebView) rules.findViewById(R.id.web_view)).getLastLoadedUrl().endsWith("file=credit_statement"));
    }

    @Test
    public void negativeRecordsListOnlyNegativesWithLoadMore() {
        login("13800000005");
        CreditActivity_ c = open(CreditActivity_.class);
        CreditHistoryActivity_ h = follow(c, R.id.tv_negative_record, CreditHistoryActivity_.class);
        assertEquals("我的负面信用", text(h, R.id.tv_credit_title));
        // 11 negative records load as 10 on the first page, then 1 after load-more.
        waitRows(h, R.id.rv_credit_history, 10);
        scrollToEnd(h, R.id.rv_credit_history);
        waitRows(h, R.id.rv_credit_history, 11);
        // Every loaded record, from both pages, must carry type "2".
        for (CreditHistoryModel.Data.R1_CreditList r : CreditCouponTest.<CreditHistoryModel.Data.R1_CreditList>data(h, R.id.rv_credit_history))
            assertEquals("2", r.getType());
        assertTrue(rowTexts(h, R.id.rv_credit_history).get(0).endsWith("|-2"));
    }

    @Test
    public void couponsLoadTheNextPage() {
        login("13800000005");
        MyCouponActivity_ m = open(MyCouponActivity_.class);
        // The 21 coupons arrive 10 at a time, as 10, then 20, then 21. The second scrollToEnd is
        // what fetches the third page.
        waitRows(m, R.id.rv_coupon, 10);
        assertTrue(rowTexts(m, R.id.rv_coupon).get(0).startsWith("免费骑行|10|分钟|有效期至："));
        // The screen puts the total count, written as the number followed by 张, into its result
        // intent.
        assertEquals("21张", shadowOf(m).getResultIntent().getStringExtra("count"));
        scrollToEnd(m, R.id.rv_coupon);
        waitRows(m, R.id.rv_coupon, 20);
        scrollToEnd(m, R.id.rv_coupon);        // each page once: the third too
        waitRows(m, R.id.rv_coupon, 21);
        // Idling after the last page gives any extra load-more time to run, so a page loaded twice
        // would show in the checks below.
        idleFor(1500);
        Set<String> ends = new HashSet<>();
        for (MyCouponModel.Data.R1_CouponList c : CreditCouponTest.<MyCouponModel.Data.R1_CouponList>data(m, R.id.rv_coupon)) ends.add(c.getEndTime());
        // 21 distinct end times across 21 rows means no coupon was added twice.
        assertEquals(21, ends.size());
        assertEquals(21, data(m, R.id.rv_coupon).size());
    }

    @Test
    public void aFailedCouponListSaysSoAndTheScreenStays() throws Exception {
        login("13800000005");
        // The coupon list call gets status 500 with an empty body. The screen must show the
        // network-failure toast and stay open.
        serverAnswers("myCoupon", 500, "");
        MyCouponActivity_ m = open(MyCouponActivity_.class);
        waitForToast("网络连接失败，请检查网络后重试");
        assertFalse(m.isFinishing());
    }

    @Test
    public void redeemingACodeAddsACouponAndBadCodesAreRefused() {
        login("13800000003");
        MyCouponActivity_ m = open(MyCouponActivity_.class);
        // This account starts with 2 coupons.
        waitRows(m, R.id.rv_coupon, 2);
        click(m, R.id.btn_exchange);
        // An empty code is refused with a toast as soon as the click is handled, so the toast can
        // be read without waiting.
        assertEquals("邀请码不能为空", ShadowToast.getTextOfLatestToast());
        type(m, R.id.et_invitation, "NOSUCH");
        click(m, R.id.btn_exchange);
        waitForToast("兑换码无效");
        // The valid code is typed in lower case. Retyping it in upper case below is answered as
        // already used, so codes match regardless of case.
        type(m, R.id.et_invitation, "free60");
        click(m, R.id.btn_exchange);
        waitForToast("兑换成功");
        // On success the input is cleared, the list reloads to 3 rows and the result count
        // follows.
        assertEquals("", text(m, R.id.et_invitation));
        waitRows(m, R.id.rv_coupon, 3);
        assertEquals("3张", shadowOf(m).getResultIntent().getStringExtra("count"));
        type(m, R.id.et_invitation, "FREE60");
        click(m, R.id.btn_exchange);
        waitForToast("兑换码已被使用");
    }
}
