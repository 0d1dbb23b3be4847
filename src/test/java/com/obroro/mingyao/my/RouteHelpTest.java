/*
 * Covers the ride history list and its detail screen, the settings and guide screens' links,
 * expanding answers in the question list, and the three report forms that post to StubServer. For
 * the reports, each form's local check, the server's bike lookup and the stored report are
 * verified in turn. The stored report is read back from StubServer.lastReport and cleared after
 * each form, so the next form starts from an empty report.
 */
package com.obroro.mingyao.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.obroro.mingyao.R;
import com.obroro.mingyao.controller.address.UsedAddressActivity_;
import com.obroro.mingyao.controller.callcenter.AllQuestionActivity_;
import com.obroro.mingyao.controller.callcenter.BugSubmitActivity_;
import com.obroro.mingyao.controller.callcenter.IllegallyParkActivity_;
import com.obroro.mingyao.controller.callcenter.UnlockingActivity_;
import com.obroro.mingyao.controller.callcenter.UserServiceActivity_;
import com.obroro.mingyao.controller.my.AboutCamelActivity_;
import com.obroro.mingyao.controller.my.HandbookActivity_;
import com.obroro.mingyao.controller.my.MyRouteActivity_;
import com.obroro.mingyao.controller.my.RouteDetailActivity;
import com.obroro.mingyao.controller.my.SettingActiviy_;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

public class RouteHelpTest extends MyTestBase {

    @Test
    public void myRoutesListTheRidesNewestFirstAndOpenADetail() {
        login("13800000003");
        MyRouteActivity_ r = open(MyRouteActivity_.class);
        // This account has 3 rides. Row 0 is the newest, and its texts joined with "|" end in
        // cost, bike number and duration.
        waitRows(r, R.id.rv_route, 3);
        assertTrue(rowTexts(r, R.id.rv_route).get(0).endsWith("|1.00元|单车编号：571000001|骑行9分钟"));
        // tapRow sends touch down and up at the centre of the second row, so the list's own
        // item-tap handling runs. The intent that handling started is then run by hand.
        tapRow(r, R.id.rv_route, 1);
        RouteDetailActivity d = start(RouteDetailActivity.class, next(r, RouteDetailActivity.class));
        assertEquals("571000006", text(d, R.id.tv_route_bike));
        assertEquals("42分钟", text(d, R.id.tv_route_ride_time));
        assertEquals("2.00元", text(d, R.id.tv_route_cost));
        // Only the distance's format is fixed: one digit from 1 to 9, two decimals, then 公里.
        assertTrue(text(d, R.id.tv_route_distance).matches("[1-9]\\.\\d\\d公里"));

        // An account with no rides gets the empty view's text instead of rows.
        login("13800000001"); // no rides yet
        MyRouteActivity_ none = open(MyRouteActivity_.class);
        waitFor("empty view", () -> texts(none.getWindow().getDecorView()).contains("暂无行程记录"));
    }

    @Test
    public void settingsOpenAboutAndUsedAddresses() {
        login("13800000003");
        SettingActiviy_ s = open(SettingActiviy_.class);
        assertEquals(View.VISIBLE, s.findViewById(R.id.btn_logout).getVisibility());
        assertTrue(texts(follow(s, R.id.layout_about, AboutCamelActivity_.class).getWindow().getDecorView()).contains("关于我们"));
        follow(s, R.id.layout_used_address, UsedAddressActivity_.class);
    }

    @Test
    public void guideLeadsToTheHandbookAndAllQuestions() {
        UserServiceActivity_ g = open(UserServiceActivity_.class);
        HandbookActivity_ h = follow(g, R.id.layout_handbook, HandbookActivity_.class);
        // The handbook's link opens all questions. The guide's common-question row, clicked on the
        // guide still held here, opens the same screen.
        AllQuestionActivity_ q = follow(h, R.id.layout_allquestion, AllQuestionActivity_.class);
        click(g, R.id.layout_common_question);
        next(g, AllQuestionActivity_.class);

        LinearLayout list = q.findViewById(R.id.layout_questions);
        String[] titles = q.getResources().getStringArray(R.array.question_titles);
        // The question list builds one child per entry of question_titles.
        assertEquals(titles.length, list.getChildCount());
        View first = list.getChildAt(0);
        TextView answer = first.findViewById(R.id.tv_answer);
        assertEquals(titles[0], ((TextView) first.findViewById(R.id.tv_question)).getText().toString());
        // Answers start hidden. Clicking a question shows the answer at the same index of
        // question_answers.
        assertEquals(View.GONE, answer.getVisibility());
        first.findViewById(R.id.tv_question).performClick();
        assertEquals(View.VISIBLE, answer.getVisibility());
        assertEquals(q.getResources().getStringArray(R.array.question_answers)[0], answer.getText().toString());
    }

    /** The service sheet's three reports: the bike number is needed, the server checks it and keeps the report. */
    @Test
    public void theThreeReportsReachTheServer() {
        login("13800000003");
        // Each entry pairs a report activity with the type string the server must store for it.
        Object[][] reports = {{UnlockingActivity_.class, "unlocking"}, {BugSubmitActivity_.class, "trouble"},
                {IllegallyParkActivity_.class, "park"}};
        for (Object[] rep : reports) {
            @SuppressWarnings("unchecked") Class<? extends Activity> c = (Class<? extends Activity>) rep[0];
            Intent i = new Intent(app, c); // as the service sheet opens them, with the position where it has one
            // The unlocking form is opened without a position, so its stored latitude must be 0.
            // The other two get LAT and LON.
            if (c != UnlockingActivity_.class) i.putExtra("latitude", LAT).putExtra("longitude", LON);
            Activity a = start(c, i);
            click(a, R.id.btn_submit);
            // Submitting with no bike number is refused by a toast before any request, so
            // lastReport is still null.
            assertEquals("请输入单车编号", ShadowToast.getTextOfLatestToast());
            assertNull(StubServer.lastReport());
            // An unknown bike number does reach the server, which answers with the not-found
            // toast.
            type(a, R.id.et_bike_no, "570999999");
            click(a, R.id.btn_submit);
            waitForToast("未找到该车辆，请核对车辆编号");

            type(a, R.id.et_bike_no, "571000002");
            type(a, R.id.et_content, "车铃坏了");
            LinearLayout options = a.findViewById(R.id.layout_options);
            // On forms that have options, the content is prefixed with the checked option's text
            // and a full-width semicolon. checked is that expected prefix, or empty when the form
            // has no options layout.
            String checked = options == null ? "" : ((CheckBox) options.getChildAt(0)).getText() + "；";
            if (options != null) ((CheckBox) options.getChildAt(0)).setChecked(true);
            click(a, R.id.btn_submit);
            waitForToast("提交成功，感谢您的反馈");
            assertTrue(a.isFinishing());
            JSONObject r = JSON.parseObject(StubServer.lastReport());
            // The stored fields, joined with "|", must read user 1003, the bike, the report type,
            // then the content with any option prefix.
            assertEquals("1003|571000002|" + rep[1] + "|" + checked + "车铃坏了",
                    r.getString("userId") + "|" + r.getString("bikeNo") + "|" + r.getString("type") + "|" + r.getString("content"));
            assertEquals(c == UnlockingActivity_.class ? 0 : LAT, r.getDoubleValue("latitude"), 1e-9);
            // Clears the stored report so the next form's null check holds.
            StubServer.reset();
        }
    }
}
