/*
 * Shows the wallet's balance, total recharged, total gifted and total spent, and controls the pay
 * button that opens RechargeActivity_. initUI reads the token and user id from ACache and, if a
 * token exists, starts getUserStatus. The response fills the four text views, writes the
 * certification status and refund type back to the cache, sets canPay and cant_pay, and enables
 * the button. The pay and detail clicks check login first. Both back paths return balance and
 * status to the caller. A successful recharge result runs the status query again, and a logout
 * event clears the token and user id.
 */
package com.obroro.baolun.controller.wallet;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaeger.library.StatusBarUtil;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.controller.login.LoginActivity_;
import com.obroro.baolun.controller.main.CamelBikeFragment;
import com.obroro.baolun.controller.my.UserGuideActivity_;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.UserStatusModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.EventUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("Registered")
@EActivity(R.layout.activity_balance)
public class BalanceActivity extends BaseBackActivity {
	/**
	 * Filled from ACache in initUI. A null token makes getUserStatus return at once, and logout or
	 * a failed login check sets token and userId back to null.
	 */
	private ACache cache = null;
	private String userId = null;
	private String token = null;

	private String TAG = "mTag BalanceActivity ";
	private TextView balanceValue = null;
	private TextView payValue = null;
	private TextView giftValue = null;
	private TextView expenseValue = null;

	private Button btPay = null;
	/**
	 * Starts false, and only the status "3" branch of getUserStatus sets it true. clickButton
	 * reads it to choose between opening the recharge screen and toasting cant_pay.
	 */
	private boolean canPay = false;
	/**
	 * Last certification status held here, compared with each new response so the cache is written
	 * only on change. setResult returns it to the caller.
	 */
	private String status = null;
	private String refundType = null;

	/**
	 * Toasted when pay is pressed while canPay is false. getUserStatus replaces it with a resource
	 * string for refund types "1" to "3" and for status "2".
	 */
	private String cant_pay = "\u60a8\u4e0d\u80fd\u5145\u503c";
	/**
	 * Amounts are kept as the strings the server sends. The three totals fall back to "0.00" when
	 * empty, but balance is stored as received.
	 */
	private String balance = null;
	private String allCharge = null;
	private String allGive = null;
	private String allUse = null;
	private String h5_recharge_agreement;

	private Handler handler = new Handler();
	/**
	 * Request code for RechargeActivity_; onActivityResult matches it to refresh the status after
	 * a recharge.
	 */
	private int INTENT_PAY = 0;

	@AfterViews
	void initUI() {
		StatusBarUtil.setColor(this, getResources().getColor(R.color.center_status_bar), 0);
		h5_recharge_agreement = getString(R.string.h5_recharge_agreement);
		cache = ACache.get(this);
		token = cache.getAsString(Config.ACCESS_TOKEN);
		if (!TextUtils.isEmpty(token)) {

			userId = cache.getAsString(Config.USER_ID);

			getUserStatus();
		}

		balanceValue = (TextView) findViewById(R.id.tv_balance_value);
		payValue = (TextView) findViewById(R.id.tv_pay_value);
		giftValue = (TextView) findViewById(R.id.tv_gift_value);
		expenseValue = (TextView) findViewById(R.id.tv_expense_value);
		btPay = (Button) findViewById(R.id.balance_pay);
		btPay.setOnClickListener(this);
		// The button stays disabled until a successful status response calls enableButton. From
		// then on, blocked states are reported by toast on click rather than by disabling.
		btPay.setEnabled(false);
		findViewById(R.id.tv_detail).setOnClickListener(this);
		findViewById(R.id.pay_protocol).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goToPayProtocol();

			}
		});
	}

	// Opens the recharge agreement page in the in-app web view
	private void goToPayProtocol(){
		Intent intent = new Intent(this, UserGuideActivity_.class);
		intent.putExtra("url","http://h5.example/index.php?s=/home/Notice/index.html&file="+h5_recharge_agreement);
		intent.putExtra("title",getString(R.string.pay_protocol_2));
		startActivity(intent);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.balance_pay:
			if (checkLogin()) {
				clickButton();
			} else {
				goToLogin();
			}
			break;
		case R.id.tv_detail:
			if (checkLogin()) {
				goToDetail();
			} else {
				goToLogin();
			}
			break;

		default:
			break;
		}
	}

	@Override
	protected void back() {
		setResult();
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult();
		super.onBackPressed();
	}

	/**
	 * refund_type is added only for status "1", the only branch that reads refundType. Both back
	 * and onBackPressed call this before finishing, so the caller gets the latest values.
	 */
	void setResult() {
		Intent intent = new Intent().putExtra("balance", balance)
				.putExtra("status", status);
		if ("1".equals(status)) {
			intent.putExtra("refund_type", refundType);
		}

		setResult(RESULT_OK, intent);
	}

	private void goToDetail() {
		startActivity(new Intent(this, WalletDetailActivity_.class).setFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any login launch still queued by goToLogin, so LoginActivity_ is not started for
		// an activity that is gone.
		handler.removeCallbacksAndMessages(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == INTENT_PAY && resultCode == RESULT_OK) {
			getUserStatus();
		}
	}

	void getUserStatus() {
		if (token == null || cache == null) {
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
							// status starts null and String.equals(null) is false, so the first
							// response always writes CERTIFICATION to the cache. Later responses
							// write only when the value changes.
							if (!status.equals(BalanceActivity.this.status)) {
								BalanceActivity.this.status = status;
								cache.put(Config.CERTIFICATION, status);
							}
							balance = data.getData().getR3_Balance();
							// Example: an empty R4 value shows "0.00". A null balance is skipped
							// by showText, leaving the earlier text on screen.
							if (!TextUtils
									.isEmpty(data.getData().getR4_AllRecharge())) {
								allCharge = data.getData().getR4_AllRecharge();
							} else {
								allCharge = "0.00";
							}

							if (!TextUtils.isEmpty(data.getData().getR5_AllGive())) {
								allGive = data.getData().getR5_AllGive();
							} else {
								allGive = "0.00";
							}

							if (!TextUtils.isEmpty(data.getData().getR6_AllUse())) {
								allUse = data.getData().getR6_AllUse();
							} else {
								allUse = "0.00";
							}

							showText(allCharge, allGive, allUse, balance);

							// "3" allows paying, "2" blocks with the not-verified message, and "1"
							// blocks only for refund types "1" to "3". Any other value leaves
							// canPay as it was. Example: status "1" with refund type "2" gives
							// canPay false and the returning-money message.
							switch (status) {
							case "1":
								refundType = data.getData().getR2_RefundType();
								if (refundType != null) {
									cache.put(Config.REFUND_TYPE,
											refundType);
									switch (refundType) {
									case "1":
										canPay = false;
										cant_pay = getString(R.string.no_deposit);
										break;
									case "2":
										canPay = false;
										cant_pay = getString(R.string.returning_money);
										break;
									case "3":
										canPay = false;
										cant_pay = getString(R.string.returned_money);
										break;
									default:
										break;
									}
								}
								break;
							case "2":
								canPay = false;
								cant_pay = getString(R.string.no_veriyfy);
								break;
							case "3":
								canPay = true;
								break;
							default:
								break;
							}
							enableButton();
						} else {
							toast(data.codeMsg);
						}

					}
				});
	}

	private void showText(String allCharge, String allGive, String allUse,
			String balance) {
		if (balance != null) {
			balanceValue.setText(balance);
		}
		if (allCharge != null) {
			payValue.setText(allCharge);
		}
		if (allGive != null) {
			giftValue.setText(allGive);
		}
		if (allUse != null) {

			expenseValue.setText(allUse);

		}
	}

	private void enableButton() {
		btPay.setEnabled(true);
	}

	void clickButton() {
		// If login was lost, credentials are cleared so later getUserStatus calls return early.
		if (!checkLogin()) {
			token = null;
			userId = null;
			return;
		}
		if (canPay) {
			// A ride flagged by the static CamelBikeFragment.isRiding blocks recharge even when
			// canPay is true.
			if (CamelBikeFragment.isRiding) {
				toast(R.string.cant_pay_during_riding);
			} else {
				goToPay();
			}
		} else {
			toast(cant_pay);
		}
	}

	private void goToLogin() {
		toast(R.string.not_login);
		// A zero delay queues the launch after the current click handling, after the toast is
		// shown. onDestroy clears the handler.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startActivity(new Intent(BalanceActivity.this,
						LoginActivity_.class).setFlags(
								Intent.FLAG_ACTIVITY_SINGLE_TOP));
			}
		}, 0);
	}

	void goToPay() {
		startActivityForResult(new Intent(this, RechargeActivity_.class),
				INTENT_PAY);
	}

	/**
	 * Runs on the main thread for any String event. Only values starting with the LOG_OUT prefix
	 * clear the credentials.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void getInfo(String info) {
		if (info != null && info.startsWith(EventUtil.LOG_OUT)) {
			token = null;
			userId = null;
		}
	}
}
