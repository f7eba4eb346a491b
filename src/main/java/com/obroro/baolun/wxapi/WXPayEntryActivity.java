/*
 * Receives WeChat payment results from the SDK and sends each result either to a bound PayService
 * or to a server-side order check that opens a result screen. onCreate creates the API, passes it
 * the launching intent and binds the service, and onNewIntent passes any later intent to the API
 * as well. A result can arrive before the service binds, so it is parked in isSuccess and replayed
 * in onServiceConnected. When the service is bound but not paying, the order number cached under
 * WX_ORDER_NO is checked with the server. The checked pay type sets the payment label and what
 * Back does.
 */
package com.obroro.baolun.wxapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSONObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.baolun.Config;
import com.obroro.baolun.R;
import com.obroro.baolun.common.BaseBackActivity;
import com.obroro.baolun.controller.Fragment.PayResultInfoItem;
import com.obroro.baolun.controller.my.DepositActivity;
import com.obroro.baolun.controller.my.IdentityVerifyActivity_;
import com.obroro.baolun.controller.my.VerifyFinishActivity_;
import com.obroro.baolun.controller.service.PayService;
import com.obroro.baolun.controller.wallet.MyWalletActivity_;
import com.obroro.baolun.controller.wallet.PayResultActivity_;
import com.obroro.baolun.http.ApiCallback;
import com.obroro.baolun.http.core.HttpResponse;
import com.obroro.baolun.model.OrderInfoModel;
import com.obroro.baolun.model.UserStatusModel;
import com.obroro.baolun.pref.ACache;
import com.obroro.baolun.util.EventUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class WXPayEntryActivity extends BaseBackActivity implements IWXAPIEventHandler {

	private static final String TAG = "WXPayEntryActivity";

	private IWXAPI api;
	private ACache mACache;
	private String orderNo;
	private String userId;
	/**
	 * Holds -1 when nothing is pending, 0 for a failure and 1 for a success that onResp saw while
	 * payService was still null; only onServiceConnected reads it.
	 */
	private int isSuccess = -1;
	private PayService payService;
	/**
	 * Set only from a successfully checked order; it is read by setResultSuccessInfo and by the
	 * Back key handling.
	 */
	private String payType;
	private PayResultInfoItem payResultInfoItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, getString(R.string.weixin_app_id));
		// handleIntent delivers the payment result to onResp on this instance.
		api.handleIntent(getIntent(), this);
		Intent intent = new Intent(this, PayService.class);
		// The binding finishes asynchronously, so onResp may run while payService is still null.
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			payService = ((PayService.PayServiceBinder) service).getService();

			/**
			 * 更改订单信息
			 */
			if (isSuccess == 0) {

				payService.payFailed(Config.WXPAY);
				finish();

			} else if (isSuccess == 1) {

				payService.paySuccess(Config.WXPAY);
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			payService = null;
		}
	};

	@Override
	public void onReq(BaseReq req) {

	}

	/**
	 * Routes on R1_Status. For "3" it opens a screen based on CERTIFICATION: "2" opens
	 * VerifyFinish and "1" opens the wallet and drops REFUND_TYPE. Both branches first rewrite
	 * CERTIFICATION to "3", so at most one of them runs. mACache is set only in onResp, and
	 * payType is "3" only after that code runs.
	 */
	private void getUserStatus(String userId) {

		apiHelper.getUserStatus(userId, getHttpUIDelegate(), getString(R.string.in_query), new ApiCallback<UserStatusModel>() {

			@Override
			protected void onApiCallback(HttpResponse response, UserStatusModel data) {
				super.onApiCallback(response, data);
				if (response.isSuccessful() && data.code.equals(Config.API_CODE_OK)) {

					Log.d(TAG, "status:" + data.getData().getR1_Status());
					if (data.getData().getR1_Status().equals("3")) {

						//认证流程
						if (mACache.getAsString(Config.CERTIFICATION).equals("2")) {

							mACache.put(Config.CERTIFICATION, "3");
							startActivity(new Intent(WXPayEntryActivity.this, VerifyFinishActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							finish();
						}

						//提现流程
						if (mACache.getAsString(Config.CERTIFICATION).equals("1")) {

							mACache.put(Config.CERTIFICATION, "3");
							mACache.remove(Config.REFUND_TYPE);
							startActivity(new Intent(WXPayEntryActivity.this, MyWalletActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
							finish();
						}
					}
					// Storing "2" here is what a later status "3" response matches to reach the
					// verification-finished screen.
					if (data.getData().getR1_Status().equals("2")) {

						mACache.put(Config.CERTIFICATION, "2");
						startActivity(new Intent(WXPayEntryActivity.this, IdentityVerifyActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
						finish();
					} else if ("1".equals(data.getData().getR1_Status())) {

						// Status "1" only caches the refund type and does not navigate, so the
						// activity stays open.
						mACache.put(Config.CERTIFICATION, "1");
						mACache.put(Config.REFUND_TYPE, data.getData().getR2_RefundType());
					}
				}
			}
		});
	}

	/**
	 * Packs the result into a JSON string sent as the "orderInfo" extra to PayResultActivity_.
	 */
	void setResultSuccessInfo(String payment, String payTime, boolean payResult, String payAmount) {

		JSONObject jsonObject = new JSONObject();

		// payType is taken from the checked order before this is called; without a checked order
		// (a failed check) it is null and the type goes out as 0.
		jsonObject.put("p3_PayType", payType == null ? 0 : Integer.parseInt(payType));
		jsonObject.put("p1_Payment", payment);
		jsonObject.put("p2_Amount", payAmount);
		jsonObject.put("p4_PayTime", payTime);
		jsonObject.put("payResult", payResult);

		Intent intent = new Intent(WXPayEntryActivity.this, PayResultActivity_.class);
		intent.putExtra("orderInfo", jsonObject.toString());
		this.startActivity(intent);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the intent makes later getIntent calls return the latest SDK result instead of
		// the launching one.
		this.setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onResp(BaseResp resp) {

		Log.i("Debug", "onPayFinish, errCode = " + resp.errCode);
		if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {

			Log.i("Debug", "getType= " + resp.getType());

			Log.d(TAG, "resp.errCode:" + String.valueOf(resp.errCode));

			Log.d(TAG, "errcode" + String.valueOf(resp.errCode));
			// WeChat reports success with errCode 0; any other code takes the failure branch.
			if (resp.errCode == 0) {

				//支付成功
				if (payService != null && payService.isPaying() && payService.getOrderNo() != null) {

					payService.paySuccess(getResources().getStringArray(R.array.PayWay)[0]);
					finish();
				} else if (payService == null) {

					isSuccess = 1;
				} else {

					// This is the only place mACache is assigned.
					mACache = ACache.get(this);
					userId = this.mACache.getAsString(Config.USER_ID);
					orderNo = mACache.getAsString(Config.WX_ORDER_NO);
					Log.i("mTag", String.valueOf(orderNo));
					if (!TextUtils.isEmpty(orderNo)) {

						//支付成功
						mACache.remove(Config.WX_ORDER_NO);

						apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(), getString(R.string.loading), new ApiCallback<OrderInfoModel>() {

							@Override
							protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
								super.onApiCallback(response, data);
								if (response.isSuccessful()) {

									if (data != null) {

										if (data.code.equals(Config.API_CODE_OK)) {

											EventUtil.post(DepositActivity.PAY_DEPOSIT_SUCCESS);

											payType = data.getData().getP3_PayType();
											String payment = getString(R.string.pay_type_wei_xin);
											// "1" and "3" add a suffix to the WeChat label, and
											// other types keep the bare label. "7" opens the
											// result screen without order details and returns
											// before any amount or time is built.
											switch (payType) {

												case "1":
													payment += getString(R.string.pay_type_1);
													break;

												case "3":
													payment += getString(R.string.pay_type_3);
													break;

												case "7":
													goToResultActivity();
													return;

											}

											// The server amount is prefixed with the currency unit
											// string, e.g. unit plus "20".
											String amount = getString(R.string.currency_unit) + data.getData().getP2_Amount();

											/**
											 * 时间戳转换
											 */
											String time = data.getData().getP4_PayTime();
											// The server time is in seconds and Date expects
											// milliseconds, so 1500 becomes 1500000.
											Long payTimeSeconds = Long.valueOf(time);
											SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
											String payTime = sdf.format(new Date(payTimeSeconds * 1000));

											setResultSuccessInfo(payment, payTime, true, amount);
										} else {

											// A non-OK API code still opens the result screen,
											// marked failed with amount "0.0". The time is raw
											// epoch milliseconds, not a formatted date.
											setResultSuccessInfo(getString(R.string.pay_type_wei_xin), String.valueOf(System.currentTimeMillis()), false, "0.0");
										}
									}
								} else {

									// An HTTP failure shows a toast and opens the same failed
									// result screen as a non-OK code.
									toast(R.string.erro_onrespond);
									setResultSuccessInfo(getString(R.string.pay_type_wei_xin), String.valueOf(System.currentTimeMillis()), false, "0.0");
								}
							}
						});
					}
				}
			} else {

				//支付失败
				if (resp.errStr != null && !resp.errStr.isEmpty()) {

					// The SDK error text is shown only when it is non-empty.
					toast(resp.errStr);
				}

				if (payService != null) {
					//失败
					payService.payFailed(Config.WXPAY);
					finish();
				} else {

					// Recorded so the failure is reported to the service once it connects.
					isSuccess = 0;
				}
			}
		}
	}

	/**
	 * The result screen opens without an "orderInfo" extra.
	 */
	void goToResultActivity() {

		startActivity(new Intent(WXPayEntryActivity.this, PayResultActivity_.class));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Back is always consumed. For type "3", navigation waits on the status query. Other types
		// close the screen.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

			if (payType != null) {

				if (payType.equals("1")) {

					finish();
				} else if (payType.equals("3")) {

					// The activity stays open unless the status query reaches a branch that calls
					// finish.
					getUserStatus(userId);
				} else {

					finish();
				}
			} else {

				finish();
			}

			return true;
		} else {

			return super.dispatchKeyEvent(event);
		}
	}

	@Override
	protected void onDestroy() {

		super.onDestroy();
		// Pairs with bindService in onCreate, so the connection is released however the activity
		// ends.
		unbindService(connection);
	}
}
