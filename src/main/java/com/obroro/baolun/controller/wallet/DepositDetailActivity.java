/*
 * Reuses the balance layout to show and manage the user's deposit. initUI hides the balance-only
 * parts and relabels the views, then getUserStatus asks the server for the certification status
 * and refund type. Each handled branch of the response leaves at most one of canPay, canRefund and
 * canCancel true and sets depositPaid. enableButton maps these flags onto the single button's
 * label and enabled state, and onButtonClick routes a press by the same flags. A refund first
 * checks the riding API and a confirm dialog. Results from DepositActivity_ and RefundActivity_
 * update the flags, and isSetResult decides whether back returns the foregift amount.
 */
package com.obroro.baolun.controller.wallet;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.controller.login.LoginActivity_;
import com.obroro.baolun.controller.main.CamelBikeFragment;
import com.obroro.baolun.controller.map.MyCustomDialog;
import com.obroro.baolun.controller.my.DepositActivity_;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.BaseDTOModel;
import com.obroro.baolun.model.RidingModel;
import com.obroro.baolun.model.UserStatusModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.EventUtil;
import com.obroro.baolun.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Deposit screen built on the balance layout: pay, refund or cancel a refund of the deposit.
 */
@EActivity(R.layout.activity_balance)
public class DepositDetailActivity extends BaseBackActivity {
	private Button button = null;
	private ACache acache = null;
	/**
	 * Deposit amount cached under FOREGIFT, read once in initUI. depositPaid copies it when the
	 * status says the deposit is still held.
	 */
	private String deposit = null;
	private String status = null;
	private String token = null;
	private String userId = null;
	private String balance = null;
	private String refundType = null;
	private TextView depositValue = null;
	private MyCustomDialog refundDialog = null;
	boolean canRefund = false; // 申请退款
	boolean canPay = false; // 去缴纳
	boolean canCancel = false; // 取消退款
	/**
	 * Set true once the user starts paying, refunding or cancelling; only then do the back paths
	 * return a foregift result. Cancelling DepositActivity_ resets it to false.
	 */
	boolean isSetResult = false;
	String cant = "不能进行押金操作";
	/**
	 * Amount shown and returned to the caller. Null or empty is shown and returned as "0.00".
	 */
	String depositPaid = null;
	private String TAG = "mTag DepositActivity ";

	/**
	 * Request codes that tell the two launched screens apart in onActivityResult.
	 */
	private int INTENT_GO_TO_REFUND_FINISH = 0;
	private int INTENT_GO_TO_DEPOSIT = 1;

	private Handler handler = new Handler();

	@AfterViews
	void initUI() {
		StatusUtil.setStatus(this, getResources().getColor(R.color.app_style),false);
		acache = ACache.get(this);
		token = acache.getAsString(Config.ACCESS_TOKEN);
		// Without a token there is no status query, so the button stays disabled.
		if (token != null) {
			deposit = acache.getAsString(Config.FOREGIFT);
			userId = acache.getAsString(Config.USER_ID);
			getUserStatus();
		}

		depositValue = (TextView) findViewById(R.id.tv_balance_value);
		// INVISIBLE keeps the balance block's space in the layout, while the protocol link below
		// uses GONE and takes no space.
		findViewById(R.id.balance_layout).setVisibility(View.INVISIBLE);
		View view = findViewById(R.id.balance_bg);
		view.setBackgroundResource(R.drawable.yajin_bg);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		view.setLayoutParams(params);
		((TextView) findViewById(R.id.title))
				.setText(getString(R.string.deposit_detail));
		((TextView) findViewById(R.id.tv_detail))
				.setText(getString(R.string.refund_detail));
		((TextView) findViewById(R.id.value_unit))
				.setText(getString(R.string.deposit_unit));
		findViewById(R.id.pay_protocol).setVisibility(View.GONE);
		((TextView) findViewById(R.id.statement))
				.setText(R.string.refund_time);

		initButton();

	}

	void initButton() {
		button = (Button) findViewById(R.id.balance_pay);
		button.setBackground(getResources().getDrawable(R.drawable.pay_selector));
		button.setText("退押金");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onButtonClick();
			}
		});
		// Disabled until enableButton runs with one of the three flags set.
		button.setEnabled(false);
	}

	@Click(R.id.tv_detail)
	void Click(View v) {
		switch (v.getId()) {
		case R.id.tv_detail:
			if (!checkLogin()) {
				goToLogin();
				return;
			}
			onDetailClick();
			break;
		default:
			break;
		}
	}

	@Override
	protected void back() {
		// Returns the foregift result only after a deposit action has started.
		if (isSetResult) {
			setResult();
		}
	}

	void setResult() {
		// Example: depositPaid null or "" returns "0.00". After refund type "2" it returns the
		// cached FOREGIFT amount.
		if (!TextUtils.isEmpty(depositPaid)) {
			setResult(RESULT_OK,
					new Intent().putExtra("foregift", depositPaid));
		} else {
			setResult(RESULT_OK,
					new Intent().putExtra("foregift", "0.00"));
		}
	}

	@Override
	public void onBackPressed() {
		if (isSetResult) {
			setResult();
		}
		super.onBackPressed();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RefundActivity_ returning OK switches the screen from the cancel mode set by
		// finishRefund back to refund mode.
		if (requestCode == INTENT_GO_TO_REFUND_FINISH
				&& resultCode == RESULT_OK) {

			canRefund = true;
			canCancel = false;
			canPay = false;
			enableButton();

		} else if (requestCode == INTENT_GO_TO_DEPOSIT && resultCode == RESULT_OK) {

			// Keeps the earlier depositPaid if the extra is missing. The status query that follows
			// may overwrite both the value and the text.
			if (data != null && data.hasExtra("foregift")) {
				depositPaid = data.getStringExtra("foregift");
			}
			depositValue.setText(depositPaid);
			getUserStatus();

		} else if (requestCode == INTENT_GO_TO_DEPOSIT && resultCode == RESULT_CANCELED) {
			// A cancelled payment means nothing changed, so back returns no result.
			isSetResult = false;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the refund dialog so its window is not left attached to a destroyed activity.
		clearDialog();
	}

	private void clearDialog() {
		if (refundDialog != null) {
			refundDialog.dismiss();
			refundDialog = null;
		}
	}

	private void onDetailClick() {
		startActivity(new Intent(this, RefundDetailActivity_.class)
				.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	private void onButtonClick() {

		if (!checkLogin()) {
			goToLogin();
			return;
		}
		// The order gives cancel priority over pay, and pay over refund.
		if (canCancel) {
			cancelRefund();
		} else if (canPay) {
			payDeposit();
		} else {
			// The local riding flag is checked before any network call. The server check in the
			// callback covers rides this flag does not show.
			if (CamelBikeFragment.isRiding) {
				toast(R.string.cant_refound_during_riding);
			} else {

				if (canRefund) {
					checkRidingStatus(new ApiCallback<RidingModel>() {
						@Override
						protected void onApiCallback(HttpResponse response,
								final RidingModel data) {
							super.onApiCallback(response, data);
							if (!response.isSuccessful()) {
								return;
							}
							if (data == null) {
								return;
							}
							if (!Config.API_CODE_OK.equals(data.code)) {
								toast(data.codeMsg);
								return;
							}
							// R5 status 0 opens the confirm dialog and 1 toasts. Any other value
							// does nothing.
							if (data.getData().getR5_Status() == 0) {// 目前没有骑行
								if (canRefund) {
									// Dismisses any earlier dialog so only one is shown and held
									// at a time.
									if (refundDialog != null) {
										refundDialog.dismiss();
										refundDialog = null;
									}

									refundDialog = new MyCustomDialog(
											DepositDetailActivity.this,
											new String[] {"取消",
													"退押金"},
											"温馨提示",
											"押金退还时间为1-7个工作日，在此期间您的账号将无法用车。是否仍然退押金？", new MyCustomDialog.OnCustomDialogListener() {

																@Override
																public void back(View v) {
																	switch (v.getId()) {
																	// Only the confirm button starts the refund; other
																	// buttons reach the default branch and do nothing
																	// here.
																	case R.id.btn_confirmd:
																		refund();
																		break;
																	default:
																		break;
																	}
																}
															});
									refundDialog.show();
								}
							} else if (data.getData().getR5_Status() == 1) {
								toast(R.string.cant_refound_during_riding);
							}
						}
					});
				}
			}
		}
	}

	private void refund() {

		if (token == null || userId == null) {
			return;
		}

		// Set before the request, so back returns a result even if the refund then fails.
		isSetResult = true;

		apiHelper.refund(userId, getHttpUIDelegate(),
				getString(R.string.refounding),
				new ApiCallback<BaseDTOModel>() {
					@Override
					protected void onApiCallback(HttpResponse response,
							BaseDTOModel data) {
						super.onApiCallback(response, data);
						if (!response.isSuccessful()) {
							return;
						}
						if (data == null) {
							return;
						}
						if (Config.API_CODE_OK.equals(data.code)) {
							// Caches the new certification status and refund type at once, so
							// cache readers see the refund before the next status query.
							acache.put(Config.CERTIFICATION, String.valueOf(0));
							acache.put(Config.REFUND_TYPE,
									String.valueOf(3));

							finishRefund();

						} else {
							toast(data.codeMsg);
						}

					}
				});
	}

	private void finishRefund() {

		// Switches the button to cancel mode before opening RefundActivity_. An OK result from
		// that screen switches it back to refund mode.
		canRefund = false;
		canPay = false;
		canCancel = true;
		enableButton();

		startActivityForResult(new Intent(this, RefundActivity_.class),
				INTENT_GO_TO_REFUND_FINISH);
	}

	private void checkRidingStatus(ApiCallback<RidingModel> ridingModelApiCallback) {
		// Returns without calling the callback, so no dialog or toast appears when logged out.
		if (token == null || userId == null) {
			return;
		}
		apiHelper.getRiding(userId, getHttpUIDelegate(),
				getString(R.string.checking_riding), ridingModelApiCallback);
	}

	private void payDeposit() {
		isSetResult = true;

		startActivityForResult(new Intent(this, DepositActivity_.class),
				INTENT_GO_TO_DEPOSIT);
	}

	private void cancelRefund() {
		// Set before the credential check, so back returns a result even when no request is sent.
		isSetResult = true;

		if (token == null || userId == null) {
			return;
		}
		apiHelper.cancelRefund(userId, getHttpUIDelegate(),
				getString(R.string.requesting_cancel),
				new ApiCallback<BaseDTOModel>() {
					@Override
					protected void onApiCallback(HttpResponse response,
							BaseDTOModel data) {
						super.onApiCallback(response, data);
						if (!response.isSuccessful()) {
							return;
						}
						if (data == null) {
							return;
						}
						if (Config.API_CODE_OK.equals(data.code)) {

							toast(R.string.canceled_refund);
							// A successful cancel puts the button back into refund mode.
							haveCanceled();
							enableButton();

						} else {
							toast(data.codeMsg);

						}
					}
				});
	}

	private void haveCanceled() {
		canRefund = true;
		canCancel = false;
		canPay = false;
	}

	void getUserStatus() {
		if (token == null || userId == null) {
			return;
		}
		apiHelper.getUserStatus(userId, getHttpUIDelegate(),
				getString(R.string.query_balance),
				new ApiCallback<UserStatusModel>() {
					@Override
					protected void onApiCallback(HttpResponse response,
							UserStatusModel data) {
						super.onApiCallback(response, data);
						if (!response.isSuccessful()) {
							return;
						}
						if (data == null) {
							return;
						}
						if (Config.API_CODE_OK.equals(data.code)) {
							if (data.getData() == null) {
								return;
							}

							String status = data.getData().getR1_Status();
							// status starts null, so the first response always writes
							// CERTIFICATION. Later responses write only on change.
							if (!status.equals(DepositDetailActivity.this.status)) {
								acache.put(Config.CERTIFICATION, status);
								DepositDetailActivity.this.status = status;
							}
							balance = data.getData().getR3_Balance();
							// Example: status "1" with refund type "1" offers payment and shows
							// "0.00". Type "2" offers cancel and shows the cached deposit, and
							// type "3" offers payment with "0.00". Status "2" enables nothing,
							// status "3" offers refund with the cached deposit, and other values
							// keep the previous flags.
							switch (status) {
							case "1":
								refundType = data.getData().getR2_RefundType();
								if (refundType != null) {
									acache.put(Config.REFUND_TYPE,
											refundType);
									switch (refundType) {
									case "1":
										canRefund = false;
										canPay = true;
										canCancel = false;
										cant = getString(R.string.no_verify);
										depositPaid = null;
										break;
									case "2":
										canRefund = false;
										canPay = false;
										canCancel = true;
										cant = null;
										depositPaid = deposit;
										break;
									case "3":
										canPay = true;
										canCancel = false;
										canRefund = false;
										depositPaid = "0.00";
										break;
									default:
										break;
									}
								}
								break;
							case "2":
								canPay = false;
								canRefund = false;
								canCancel = false;
								cant = getString(R.string.no_veriyfy);
								depositPaid = deposit;
								break;
							case "3":
								canPay = false;
								canRefund = true;
								canCancel = false;
								depositPaid = deposit;
								break;
							default:
								break;
							}
							// The amount is shown before the button so both reflect the same
							// response.
							setDeposit();
							enableButton();
						} else {
							toast(data.codeMsg);
						}

					}
				});
	}

	private void setDeposit() {
		if (!TextUtils.isEmpty(depositPaid)) {
			depositValue.setText(depositPaid);
		} else {
			depositValue.setText("0.00");
		}
	}

	private void enableButton() {
		// Null until initButton runs.
		if (button != null) {
			if (canPay) {
				button.setText(getString(R.string.tv_pay_deposit));
				if (!button.isEnabled()) {
					button.setEnabled(true);
				}
			} else if (canRefund) {
				button.setText(getString(R.string.tv_refound_deposite));
				if (!button.isEnabled()) {
					button.setEnabled(true);
				}
			} else if (canCancel) {
				button.setText(getString(R.string.tv_cancke_refound));
				if (!button.isEnabled()) {
					button.setEnabled(true);
				}
			} else {
				button.setText(getString(R.string.tv_refound_deposite));
				button.setEnabled(false);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getInfo(String info) {
		// Clears credentials and all three flags but does not call enableButton. The button keeps
		// its state, and onButtonClick's login check redirects to login.
		if (info != null && info.startsWith(EventUtil.LOG_OUT)) {
			token = null;
			userId = null;
			canPay = false;
			canRefund = false;
			canCancel = false;
			cant = getString(R.string.not_login);
		}
	}

	private void goToLogin() {
		toast(R.string.not_login);
		// A zero delay queues the launch after the current click handling, after the toast is
		// shown.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(DepositDetailActivity.this,
						LoginActivity_.class).setFlags(
								Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		}, 0);
	}

}
