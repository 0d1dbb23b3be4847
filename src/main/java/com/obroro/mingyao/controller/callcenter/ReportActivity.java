/*
 * Shared submit path for the report screens. submit sends the stored user_id, the bike number, the
 * type, content and location through apiHelper, with the screen's HTTP delegate showing "提交中". The
 * reply's code decides between a thank-you toast and the server's codeMsg. checkedOptions builds
 * option-based content from a column of CheckBoxes.
 */
package com.obroro.mingyao.controller.callcenter;

import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.pref.ACache;

/**
 * 上报界面的共同部分：单车编号必填，连同内容和位置交给服务器，成功后关闭界面。
 */
public abstract class ReportActivity extends BaseBackActivity {

    protected void submit(EditText bikeNoView, String type, String content, double latitude, double longitude) {
        String bikeNo = bikeNoView.getText().toString().trim();
        // Input that is only whitespace is empty after trimming, so nothing is sent.
        if (TextUtils.isEmpty(bikeNo)) {
            toast("请输入单车编号");
            return;
        }
        // user_id is read from ACache at the moment of submitting.
        apiHelper.submitReport(ACache.get(this).getAsString("user_id"), bikeNo, type, content, latitude, longitude,
                getHttpUIDelegate(), "提交中", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        // The base callback handling runs before the checks below.
                        super.onApiCallback(response, data);
                        // A failed response or a null body shows nothing here and leaves the
                        // screen open.
                        if (response.isSuccessful() && data != null) {
                            // Only "10000" counts as success. Comparing from the literal side
                            // avoids a NullPointerException when code is null.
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

    /** 勾选的选项，后接填写的内容 */
    protected static String checkedOptions(LinearLayout options, EditText text) {
        StringBuilder content = new StringBuilder();
        for (int i = 0; i < options.getChildCount(); i++) {
            // Every child of options must be a CheckBox, or the cast throws.
            CheckBox option = (CheckBox) options.getChildAt(i);
            // Example: "Brake" and "Bell" checked, with the text "front wheel", gives
            // "Brake；Bell；front wheel". Nothing checked and empty text gives "".
            if (option.isChecked()) content.append(option.getText()).append("；");
        }
        return content.append(text.getText().toString().trim()).toString();
    }
}
