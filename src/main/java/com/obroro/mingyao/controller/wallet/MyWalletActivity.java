/*
 * Wallet screen that shows the balance, coupon count and deposit state, filling them from values
 * kept in ACache and refreshing them from the server. On view setup it reads cached keys (user id,
 * status under key "0", refund type, coupon size, user info) and requests the user status; each
 * resume repeats that request when an access token is cached. Status and user-info replies write
 * back into the cache and into the fields status, refundType, balance and canrefound, which
 * checkRideState reads before refunding or recharging. Tapping a row opens the balance, coupon or
 * deposit screen for a result, and onActivityResult copies the returned values into the labels.
 */
package com.obroro.mingyao.controller.wallet;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.obroro.mingyao.R;
import com.obroro.mingyao.common.BaseActivity;
import com.obroro.mingyao.controller.map.MyCustomDialog;
import com.obroro.mingyao.controller.my.DepositActivity_;
import com.obroro.mingyao.controller.my.MyCouponActivity_;
import com.obroro.mingyao.http.ApiCallback;
import com.obroro.mingyao.http.HttpUIDelegate;
import com.obroro.mingyao.http.core.HttpResponse;
import com.obroro.mingyao.model.BaseDTOModel;
import com.obroro.mingyao.model.RidingModel;
import com.obroro.mingyao.model.UserInfoModel;
import com.obroro.mingyao.model.UserStatusModel;
import com.obroro.mingyao.pref.ACache;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.EventBus;

/**
 * 我的钱包页
 * 
 */
@EActivity(R.layout.activity_mywallet)
public class MyWalletActivity extends BaseActivity {
	/**
	 * Not injected: initUI looks it up by hand, so it stays null until initUI has run.
	 */
	TextView mCouponCount = null;// 优惠券
	/**
	 * Deposit label (deposit_amount), also looked up in initUI; the status reply rewrites it
	 * according to status and refund type.
	 */
	TextView mTvRefund = null;
	@ViewById(R.id.tv_balance)
	TextView mTvBalance;// 余额

	private ACache mACache;
	private String userId;
	private String status = null;
	private String mForegift;// 押金
	private String refundType = null;
	/**
	 * True when the parsed balance is zero or more; checkRideState requires it before it calls
	 * refund.
	 */
	private boolean canrefound = false;
	private String balance = null;
	/**
	 * Request codes that onActivityResult matches on; the deposit screen is started with the
	 * literal 0 instead.
	 */
	private int INTENT_GO_TO_BALANCE = 1;
	private int INTENT_GO_TO_COUPON = 2;
	private int INTENT_GO_TO_CARD_BAG = 3;

	private String logPath = "  MyWalletAcitvity";

	@AfterViews
	void initUI() {
		mTvRefund = (TextView) findViewById(R.id.deposit_amount);
		mACache = ACache.get(this);
		userId = mACache.getAsString("user_id");
		getUserStatus(userId);
		// Cached status is kept under the key "0"; getUserStatus, refund and PayResultActivity all
		// write it there.
		status = mACache.getAsString("0");
		mForegift = mACache.getAsString("foregift");
		refundType = mACache.getAsString("refund_type");

		mCouponCount = (TextView) findViewById(R.id.tv_coupon_count);

		String count = mACache.getAsString("coupon_size");

		// A cached size of "2" shows as "2张"; with nothing cached the layout's own text stays.
		if (!TextUtils.isEmpty(count)) {
			mCouponCount.setText(count);
			mCouponCount.append("张");
		}
		UserInfoModel.Data userInfo = (UserInfoModel.Data) mACache
				.getAsObject("user_info");
		// Cached user info without money falls back to a fetch; intent 1 tells getUserInfo to fill
		// the balance label and set canrefound.
		if (userInfo == null || userInfo.getR2_Money() == null) {
			getUserInfo(1);
		} else {
			if (!TextUtils.isEmpty(userInfo.getR2_Money())) {
				mTvBalance.setText(userInfo.getR2_Money());
				mTvBalance.append(getString(R.string.yuan));
			}
		}

		if (checkLogin()) {
			getMyCoupon();
		}
	}

	private void getMyCoupon() {

	}

	/**
	 * Logged in means a non-empty access token is cached; a null cache counts as logged out.
	 */
	boolean checkLogin() {
		if (mACache != null
				&& !TextUtils.isEmpty(mACache
						.getAsString("access_token"))) {
			return true;
		}
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The status request is repeated whenever the screen resumes, so the balance and deposit
		// labels are refreshed each time it comes back.
		String token = mACache.getAsString("access_token");
		if (!TextUtils.isEmpty(token)) {
			getUserStatus(userId);
		}
	}

	/**
	 * The card bag row only shows a toast; the coupon row is started inline with
	 * INTENT_GO_TO_COUPON.
	 */
	@Click( { R.id.iv_back, R.id.layout_card_bag, R.id.layout_deposit,
			R.id.layout_coupon, R.id.layout_balance })
	void onClick(View view) {
		switch (view.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.layout_balance:
			goToBalance();
			break;
		case R.id.layout_coupon:
			startActivityForResult(new Intent(this, MyCouponActivity_.class),
					INTENT_GO_TO_COUPON);
			break;
		case R.id.layout_card_bag:
			goToCard();
			break;
		case R.id.layout_deposit:
			goToDeposit();
			break;
		}
	}

	private void goToCard() {
		Log.i(EventBus.TAG, "goToCard: ");
		toast(R.string.development_is_under_way);
	}

	private void goToBalance() {
		startActivityForResult(
				new Intent(MyWalletActivity.this, BalanceActivity_.class),
				INTENT_GO_TO_BALANCE);

	}

	private void goToDeposit() {
		Intent intent = new Intent(this, DepositDetailActivity_.class);
		// Request code 0 is the onActivityResult branch that reads a "foregift" extra into the
		// deposit label.
		startActivityForResult(intent, 0);
	}

	private void showTips() {
		MyCustomDialog dialog = new MyCustomDialog(MyWalletActivity.this,
				new String[] { "取消", "充押金" }, "温馨提示", getText(
						R.string.return_money_statement).toString(),
				new MyCustomDialog.OnCustomDialogListener() {

					@Override
					public void back(View view) {
						switch (view.getId()) {

						case R.id.btn_confirmd:
							Intent intent = new Intent(MyWalletActivity.this,
									DepositActivity_.class);
							startActivity(intent);
							break;

						default:
							break;
						}

					}
				});
		dialog.show();
	}

	/**
	 * 查询用户状态，刷新余额和押金显示
	 */

	private void getUserStatus(String userId) {
		// The userId argument is not used: the id is read again from the cache, and no request is
		// sent unless both token and id are cached.
		if (mACache.getAsString("access_token") != null) {
			String cachedUserId = mACache.getAsString("user_id");
			if (cachedUserId != null) {
				apiHelper.getUserStatus(cachedUserId, getHttpUIDelegate(), "查询中",
						new ApiCallback<UserStatusModel>() {
							@Override
							protected void onApiCallback(HttpResponse response,
									UserStatusModel data) {

								super.onApiCallback(response, data);
								if (response.isSuccessful()) {
									// Only code "10000" with a parsed body counts as success.
									if (data != null && data.code.equals("10000")) {
										status = data.getData().getR1_Status();
										refundType = data.getData()
												.getR2_RefundType();
										balance = data.getData()
												.getR3_Balance();
										try {
											// A balance of "0.00" sets canrefound true and "-5"
											// sets it false; a value that fails to parse leaves
											// canrefound as it was.
											if (Float.parseFloat(balance) >= 0f) {
												canrefound = true;
											} else {
												canrefound = false;
											}
										} catch (NumberFormatException e) {

										}
										mACache.put("0",
												status);
										// Writing the balance into the cached user info means
										// initUI finds money there on the next visit and skips
										// getUserInfo.
										UserInfoModel.Data userInfo = (UserInfoModel.Data) mACache
												.getAsObject("user_info");
										if (userInfo != null) {
											userInfo.setR2_Money(balance);
											mACache.put("user_info", userInfo);
										}
										mTvBalance.setText(balance);
										mTvBalance.append(getString(R.string.yuan));
										// Status "2" or "3" drops the cached refund_type and shows
										// the cached foregift amount with the currency suffix.
										if (status.equals("3")
												|| status.equals("2")) {
											mACache
													.remove("refund_type");
											mTvRefund.setText(mACache
													.getAsString("foregift"));
											mTvRefund
													.append(getString(R.string.yuan));
										} else {// 其他状态按refund_type取值
											mACache
													.put(
															"refund_type",
															refundType);
											// Refund type "2" shows the foregift amount, "3" the
											// deposit-return text and "1" the no-verify text; "0"
											// or any other value leaves the label unchanged.
											if ("2".equals(refundType)) {
												mTvRefund
														.setText(mACache
																.getAsString("foregift"));
												mTvRefund
														.append(getString(R.string.yuan));
											} else if ("3"
													.equals(refundType)) {
												mTvRefund
														.setText(getString(R.string.deposit_return));
											} else if ("1"
													.equals(refundType)) {
												mTvRefund
														.setText(getString(R.string.no_verify));
											} else if ("0"
													.equals(refundType)) {
												// 0不处理
											}
										}
									}
								}
							}
						});
			}
		}

	}

	/**
	 * 申请退款
	 */
	private void refund() {
		// Nothing is sent when there is no UI delegate or no user id in the field or the cache.
		HttpUIDelegate httpUIDelegate = getHttpUIDelegate();
		if (userId == null) {
			userId = mACache.getAsString("user_id");
		}
		if (httpUIDelegate == null || userId == null) {
			return;
		} else
			apiHelper.refund(userId, getHttpUIDelegate(), "申请退款中",
					new ApiCallback<BaseDTOModel>() {
						@Override
						protected void onApiCallback(HttpResponse response,
								BaseDTOModel data) {
							super.onApiCallback(response, data);
							if (response.isSuccessful() && data != null) {
								if (data.code.equals("10000")) {
									toast("退款申请成功");
									startActivity(new Intent(
											MyWalletActivity.this,
											RefundActivity_.class));
									// The cache is updated locally so that later reads of "0" and
									// "refund_type" reflect the submitted refund before the next
									// status reply arrives.
									mACache.put("0", "1");
									mACache.put("refund_type", "2");
								} else {
									toast(data.codeMsg);
								}
							}

						}
					});
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Deposit screen result: a "foregift" extra replaces the deposit label.
		if (requestCode == 0) {
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("foregift")) {

					mTvRefund.setText(data.getStringExtra("foregift"));
					mTvRefund.append(getString(R.string.yuan));
				}
			}

		} else if (requestCode == INTENT_GO_TO_COUPON) {
			if (resultCode == RESULT_OK) {
				// setCouponCount writes only the number, without the 张 suffix that initUI appends.
				String count = data.getStringExtra("count");
				if (!TextUtils.isEmpty(count)) {
					setCouponCount(count);
				}
			}
		} else if (requestCode == INTENT_GO_TO_BALANCE) {
			if (resultCode == RESULT_OK) {
				if (data != null) {
					if (data.hasExtra("balance")) {
						// The balance label is rewritten only when the returned value differs from
						// the current field.
						if (balance == null
								|| !balance.equals(data
										.getStringExtra("balance"))) {
							balance = data.getStringExtra("balance");
							setBalance(balance);
						}
					}
					if (data.hasExtra("status")) {
						if (status == null
								|| !status.equals(data.getStringExtra("status"))) {
							status = data.getStringExtra("status");
						}
						// refund_type is read only when a status extra is also present; the status
						// extra updates the field but no label.
						if (data.hasExtra("refund_type")) {
							if (refundType == null
									|| !refundType.equals(data
											.getStringExtra("refund_type"))) {
								refundType = data.getStringExtra("refund_type");
								setRefundType(refundType);
							}

						}

					}
				}
			}
		} else if (requestCode == INTENT_GO_TO_CARD_BAG) {
			if (resultCode == RESULT_OK) {
				updateCardBag();
			}
		}
	}

	private void updateCardBag() {
		Log.i(EventBus.TAG, "updateCardBag: update card bag");
	}

	/**
	 * Only type "3" changes the label; other types keep the current text.
	 */
	private void setRefundType(String refundType) {
		if ("3".equals(refundType)) {
			mTvRefund.setText(getString(R.string.deposit_return));
		}
	}

	private void setBalance(String balance) {
		mTvBalance.setText(balance);
		mTvBalance.append(getString(R.string.yuan));
	}

	private void setCouponCount(String count) {
		if (!TextUtils.isEmpty(count)) {
			mCouponCount.setText(count);
		}

	}

	/**
	 * The intent argument selects the action: 1 refunds and 2 opens recharge. Ride state 0 means
	 * not riding and lets the action go ahead; state 1 means riding and shows the matching refusal
	 * toast.
	 */
	private void checkRideState(final int intent) {
		if (mACache.getAsString("user_id") != null
				&& mACache.getAsString("access_token") != null) {
			apiHelper.getRiding(mACache.getAsString("user_id"),
					getHttpUIDelegate(), "",
					new ApiCallback<RidingModel>() {
						@Override
						protected void onApiCallback(HttpResponse response,
								RidingModel data) {
							super.onApiCallback(response, data);
							if (response.isSuccessful() && data != null
									&& "10000".equals(data.code)) {
								int state = data.getData().getR5_Status();
								if (state == 0) {
									// The action runs only when the cached riding_status is not
									// already "2", and it is set to "2" first, so a second call
									// against the same cache does nothing.
									if (!"2".equals(mACache
											.getAsString("riding_status"))) {
										mACache.put("riding_status",
												"2");
										Float money = null;
										if (balance != null
												&& !balance.isEmpty()) {
											try {
												money = Float
														.parseFloat(balance);

											} catch (NumberFormatException e) {

											}
										}

										// A refund needs canrefound and a parsed balance of zero
										// or more; with balance "12.5" and intent 2,
										// RechargeActivity opens with AMOUNT 12.5f.
										if (intent == 1 && canrefound
												&& money != null && money >= 0) {
											refund();
										} else if (intent == 2) {

											Intent intent = new Intent(
													MyWalletActivity.this,
													RechargeActivity_.class);
											if (money != null) {
												intent.putExtra(
														RechargeActivity.AMOUNT,
														money);
											}
											startActivity(intent);
										}
									}
								} else if (state == 1) {
									if (intent == 1) {
										toast(getString(R.string.cant_refound_during_riding));
									} else if (intent == 2) {
										toast(getString(R.string.cant_pay_during_riding));
									}
								}

							}
						}
					});
		}
	}

	/**
	 * 获取用户余额
	 */
	private void getUserInfo(final int intent) {
		// Falls back to the cached user id; no request is sent if the id, the delegate or the
		// token is missing.
		if (userId == null) {
			userId = mACache.getAsString("user_id");
		}
		HttpUIDelegate httpUIDelegate = getHttpUIDelegate();
		String acessToken = mACache
				.getAsString("access_token");
		if (userId == null || httpUIDelegate == null || acessToken == null) {
			return;
		} else
			apiHelper.getUserInfo(userId, getHttpUIDelegate(), "",
					new ApiCallback<UserInfoModel>() {

						@Override
						protected void onApiCallback(HttpResponse response,
								UserInfoModel data) {
							super.onApiCallback(response, data);
							if (response.isSuccessful() && data != null
									&& data.code.equals("10000")) {
								UserInfoModel.Data userData = data.getData();
								// The user data is cached whatever intent is, so initUI can use it
								// next time; only intent 1 touches the label and canrefound.
								mACache.put("user_info", userData);
								String money = userData.getR2_Money();
								if (intent == 1) {
									if (!TextUtils.isEmpty(userData.getR2_Money())) {
										mTvBalance.setText(userData.getR2_Money());
										mTvBalance
												.append(getString(R.string.yuan));
									}
									// money comes from the same field as the text above; an empty
									// or missing value does not permit a refund.
									if (!TextUtils.isEmpty(money) && Float.parseFloat(money) >= 0f) {
										canrefound = true;
									} else {
										canrefound = false;
									}
								}

							}
						}
					});
	}

}
