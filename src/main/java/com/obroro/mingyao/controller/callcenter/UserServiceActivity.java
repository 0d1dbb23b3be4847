/*
 * User-guide menu with a white status bar. After the base class handles the click, the handbook
 * row starts HandbookActivity_ and the common-question row starts AllQuestionActivity_.
 */
package com.obroro.mingyao.controller.callcenter;

import android.content.Intent;
import android.view.View;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.controller.my.HandbookActivity_;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;

/**
 * 用户指南：骑行手册、常见问题
 */
@EActivity(R.layout.activity_user_service)
public class UserServiceActivity extends BaseBackActivity {

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    @Click({R.id.layout_handbook, R.id.layout_common_question})
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Any other id starts nothing here beyond what super.onClick did.
        switch (v.getId()) {
            case R.id.layout_handbook:
                startActivity(new Intent(this, HandbookActivity_.class));
                break;
            case R.id.layout_common_question:
                startActivity(new Intent(this, AllQuestionActivity_.class));
                break;
        }
    }
}
