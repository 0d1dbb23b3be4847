/*
 * Displays the about page from its layout with the back behaviour of its base class, and sets a
 * white status bar once its views are bound.
 */
package com.obroro.mingyao.controller.my;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;

@EActivity(R.layout.activity_about_camel)
public class AboutCamelActivity extends BaseBackActivity {

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

}
