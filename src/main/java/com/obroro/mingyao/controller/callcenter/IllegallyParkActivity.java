package com.obroro.mingyao.controller.callcenter;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 违停举报（extras "latitude"/"longitude"：当前位置）
 */
@EActivity(R.layout.activity_illegally_park)
public class IllegallyParkActivity extends BaseBackActivity {
    @ViewById(R.id.et_bike_no)
    EditText mEtBikeNo;
    @ViewById(R.id.et_content)
    EditText mEtContent;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    @Click(R.id.btn_submit)
    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() != R.id.btn_submit) return;
        String bikeNo = mEtBikeNo.getText().toString().trim();
        if (TextUtils.isEmpty(bikeNo)) {
            toast("请输入单车编号");
            return;
        }
        String content = mEtContent.getText().toString().trim();
        double latitude = getIntent().getDoubleExtra("latitude", 0);
        double longitude = getIntent().getDoubleExtra("longitude", 0);
        apiHelper.submitReport(ACache.get(this).getAsString("user_id"), bikeNo, "park", content, latitude, longitude,
                getHttpUIDelegate(), "提交中", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful() && data != null) {
                            if ("10000".equals(data.code)) {
                                toast("提交成功，感谢您的反馈");
                                finish();
                            } else {
                                toast(data.codeMsg);
                            }
                        }
                    }
                });
    }
}
