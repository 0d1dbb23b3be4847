/*
 * Payment result screen built from the OrderInfoModel.Data passed as the "orderInfo" extra,
 * showing the amount, the payment method and the payment time. Leaving depends on the pay type:
 * "1" returns to the wallet with FLAG_ACTIVITY_CLEAR_TOP, "3" asks the server for the user status
 * and moves on to a verification screen, and other types are only logged. The back key and the
 * back/confirm buttons take the same routes.
 */
package com.obroro.mingyao.controller.wallet;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseBackActivity;
import com.obroro.mingyao.controller.my.IdentityVerifyActivity_;
import com.obroro.mingyao.controller.my.VerifyFinishActivity_;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.OrderInfoModel;
import com.obroro.mingyao.model.UserStatusModel;
import com.obroro.mingyao.pref.ACache;
import com.obroro.mingyao.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 支付结果
 */
@EActivity(R.layout.activity_payresult)
public class PayResultActivity extends BaseBackActivity {
	@ViewById(R.id.tv_amount)
	TextView mTvAmount;
	@ViewById(R.id.tv_paytime)
	TextView mTvPayTime;
	@ViewById(R.id.tv_payment)
	TextView mTvPayment;
	private OrderInfoModel.Data orderInfo;
	private ACache mACache;
	private String userId;
	private String payType;

	private String logPath = " PayResultActivity  ";

	@AfterViews
	void initUI() {
		StatusUtil.setStatus(this, getResources().getColor(R.color.app_style),
				false);
		mACache = ACache.get(PayResultActivity.this);
		userId = mACache.getAsString("user_id");
		orderInfo = (OrderInfoModel.Data) getIntent().getSerializableExtra(
				"orderInfo");
		mTvPayment.setText(R.string.pay_type_ali_pay);
		mTvAmount.setText(getString(R.string.currency_unit));
		mTvAmount.append(orderInfo.getP2_Amount());
		payType = orderInfo.getP3_PayType();
		// The payment label is the ali-pay string followed by a suffix for type "1", "3" or "7";
		// any other type keeps only the base text.
		if (payType.equals("1")) {
			mTvPayment.append(getString(R.string.pay_type_1));
		} else if (payType.equals("3")) {
			mTvPayment.append(getString(R.string.pay_type_3));
		}else if(payType.equals("7")){
			mTvPayment.append(getString(R.string.pay_type_7));
		}
		String time = orderInfo.getP4_PayTime();
		// Pay time is taken as seconds since the epoch and multiplied by 1000 for Date, so "60"
		// becomes 60000 ms, formatted in the device time zone.
		Long payTime = Long.valueOf(time);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		mTvPayTime.setText(sdf.format(new Date(payTime * 1000)));
		((TextView) findViewById(R.id.tv_payresult))
				.setText(R.string.pay_success);
	}

	@Override
	@Click( { R.id.iv_back, R.id.btn_confirm })
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
		case R.id.btn_confirm:
			if (payType.equals("1")) {
				Intent intent = new Intent(PayResultActivity.this,
						MyWalletActivity_.class);
				// CLEAR_TOP makes an existing wallet instance in the task come forward and closes
				// the screens above it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			} else if (payType.equals("3")) {
				getUserStatus(userId);
			} else {
				Log.e("mTag", logPath + payType);
			}
			break;

		}

	}

	/**
	 * 充押金后调用接口查询，判断跳转页面
	 * 
	 * @param userId
	 */
	private void getUserStatus(String userId) {
		// Status "3" is cached and opens VerifyFinish; status "2" is cached and opens
		// IdentityVerify; any other status leaves this screen open.
		apiHelper.getUserStatus(userId, getHttpUIDelegate(), "查询中",
				new ApiCallback<UserStatusModel>() {
					@Override
					protected void onApiCallback(HttpResponse response,
							UserStatusModel data) {
						super.onApiCallback(response, data);
						if (response.isSuccessful() && data != null
								&& data.code.equals("10000")) {
							if (data.getData().getR1_Status().equals("3")) {
								mACache.put("0", "3");
								startActivity(new Intent(PayResultActivity.this,
										VerifyFinishActivity_.class)
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
								finish();
							}
							if (data.getData().getR1_Status().equals("2")) {
								mACache.put("0", "2");
								startActivity(new Intent(PayResultActivity.this,
										IdentityVerifyActivity_.class)
										.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
								finish();
							}
						}
					}
				});
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the back key's down event is handled here and consumed; other events go to the
		// default dispatch.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// A null payType just finishes; types other than "1" or "3" consume the key without
			// leaving.
			if (payType != null) {
				if (payType.equals("1")) {
					Intent intent = new Intent(PayResultActivity.this,
							MyWalletActivity_.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finish();
				}
				if (payType.equals("3")) {
					getUserStatus(userId);
				}
			} else {
				finish();
			}
		} else {
			return super.dispatchKeyEvent(event);
		}
		return true;
	}
}
