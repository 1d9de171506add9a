/*
 * Stand-in for the Ggee platform SDK (billing, social screens, sign-in), which is not rebuilt
 * here. Sign-in is read from the settings ggee.applicationId, ggee.uid and ggee.requestToken
 * (Java system properties; unset means not signed in). Each screen is an Intent started from the
 * current activity, its action naming the screen; nothing is bought unless the purchase screen
 * is answered RESULT_OK with a "paymentId" extra.
 */
package com.norratro;

import android.app.Activity;
import android.content.Intent;

import com.norratro.network.GgeeNetworkException;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GgeeSdk {

	private static final GgeeSdk INSTANCE = new GgeeSdk();

	private Activity mActivity;
	private Purchase mPendingPurchase;
	private int mPendingRequestCode;

	public static GgeeSdk getInstance() {
		return INSTANCE;
	}

	public void setCurrentActivity(Activity activity) {
		mActivity = activity;
	}

	public String getApplicationId() {
		return System.getProperty("ggee.applicationId");
	}

	public String getUid() {
		return System.getProperty("ggee.uid");
	}

	public String getRequestToken() throws GgeeNetworkException {
		return System.getProperty("ggee.requestToken");
	}

	public void startPurchaseActivityForResult(Purchase purchase, int requestCode) {
		startPurchaseScreen("com.norratro.PURCHASE", purchase, requestCode);
	}

	public void startCoinSelectPurchaseActivityForResult(Purchase purchase, int requestCode) {
		startPurchaseScreen("com.norratro.COIN_SELECT", purchase, requestCode);
	}

	public void startCoinChargePurchaseActivityForResult(Purchase purchase, int requestCode) {
		startPurchaseScreen("com.norratro.COIN_CHARGE", purchase, requestCode);
	}

	private void startPurchaseScreen(String screen, Purchase purchase, int requestCode) {
		Intent intent = new Intent(screen)
				.putExtra("itemCode", purchase.itemCode)
				.putExtra("itemList", purchase.itemList)
				.putExtra("iconDir", purchase.iconDir)
				.putExtra("coinId", purchase.coinId);
		mPendingPurchase = purchase;
		mPendingRequestCode = requestCode;
		mActivity.startActivityForResult(intent, requestCode);
	}

	public void startShowTermsPurchaseActivityForResult(int requestCode) {
		mActivity.startActivityForResult(new Intent("com.norratro.PURCHASE_TERMS"), requestCode);
	}

	/**
	 * Ends the pending purchase: RESULT_OK with a "paymentId" extra records it as bought and
	 * reports 0; any other result reports Purchase.CANCELED.
	 */
	public void onPurchaseActivityResult(int requestCode, int resultCode, Intent data) {
		Purchase purchase = mPendingPurchase;
		if (purchase == null || requestCode != mPendingRequestCode) {
			return;
		}
		mPendingPurchase = null;
		String paymentId = data == null ? null : data.getStringExtra("paymentId");
		if (resultCode != Activity.RESULT_OK || paymentId == null) {
			purchase.listener.onResult(purchase, Purchase.CANCELED, null, null);
			return;
		}
		String itemCode = data.getStringExtra("itemCode");
		if (itemCode == null) {
			itemCode = purchase.itemCode;
		}
		String orderDate = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
		Purchase.record(paymentId, new PurchasedInfo(purchase.userId, orderDate, itemCode));
		purchase.listener.onResult(purchase, 0, itemCode, paymentId);
	}

	public void onSocialActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void startSocialActivity() {
		mActivity.startActivity(new Intent("com.norratro.SOCIAL_TOP"));
	}

	public void startSocialActivity(String userId) {
		mActivity.startActivity(new Intent("com.norratro.SOCIAL_USER").putExtra("userId", userId));
	}

	public void startSocialCircleActivity() {
		mActivity.startActivity(new Intent("com.norratro.SOCIAL_CIRCLE"));
	}
}
