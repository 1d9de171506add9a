/*
 * Stand-in for the Ggee SDK's billing, which is not rebuilt here. Its answers come from an
 * in-memory record of the payments bought through the purchase screens (see GgeeSdk), empty at
 * start: nothing is paid without a screen's answer.
 */
package com.norratro;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class Purchase {

	/** The code a purchase ends with when it is not paid. */
	public static final int CANCELED = 1;

	private static final Map<String, PurchasedInfo> sPurchased = new LinkedHashMap<>();
	private static volatile String sSavedPaymentId = "";

	final String userId;
	String itemCode;
	String itemList;
	String iconDir;
	String purchaseOption;
	int coinId;
	PurchaseOnResultListener listener;

	public Purchase(String userId) {
		this.userId = userId;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public void setItemList(String itemList) {
		this.itemList = itemList;
	}

	public void setIconDir(String iconDir) {
		this.iconDir = iconDir;
	}

	public void setPurchaseOption(String purchaseOption) {
		this.purchaseOption = purchaseOption;
	}

	public void setCoinId(int coinId) {
		this.coinId = coinId;
	}

	public void setResultListener(PurchaseOnResultListener listener) {
		this.listener = listener;
	}

	static void record(String paymentId, PurchasedInfo info) {
		synchronized (sPurchased) {
			sPurchased.put(paymentId, info);
		}
		sSavedPaymentId = paymentId;
	}

	public static String getSavedPaymentId() {
		return sSavedPaymentId;
	}

	public static void clearSavedPaymentId() {
		sSavedPaymentId = "";
	}

	private static void require(String value, String name) {
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException(name + " is empty");
		}
	}

	/** This user's record of paymentId, or null when it is not bought. */
	private PurchasedInfo bought(String paymentId) {
		require(userId, "userId");
		require(paymentId, "paymentId");
		synchronized (sPurchased) {
			PurchasedInfo info = sPurchased.get(paymentId);
			return info != null && info.userId.equals(userId) ? info : null;
		}
	}

	public boolean queryIsPurchasedPaymentId(String paymentId) {
		return bought(paymentId) != null;
	}

	public PurchasedInfo queryPurchasedInfoByPaymentId(String paymentId) throws IOException {
		return bought(paymentId);
	}

	public boolean completeItemPurchase(String paymentId) {
		PurchasedInfo info = bought(paymentId);
		return info != null && Objects.equals(info.getPurchasedItemCode(), itemCode);
	}

	/**
	 * @return this user's bought payment ids of this item code, as a JSON array
	 */
	public String queryHistoryString(String ymd, int flg) throws IOException {
		require(userId, "userId");
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
		format.setLenient(false);
		if (ymd == null || !ymd.matches("\\d{8}") || format.parse(ymd, new ParsePosition(0)) == null) {
			throw new IllegalArgumentException("ymd is not yyyyMMdd: " + ymd);
		}
		List<String> paymentIds = new ArrayList<>();
		synchronized (sPurchased) {
			for (Map.Entry<String, PurchasedInfo> entry : sPurchased.entrySet()) {
				PurchasedInfo info = entry.getValue();
				if (info.userId.equals(userId) && Objects.equals(info.getPurchasedItemCode(), itemCode)) {
					paymentIds.add(entry.getKey());
				}
			}
		}
		return new JSONArray(paymentIds).toString();
	}

	public String queryUserCoinBalance() {
		require(userId, "userId");
		return "0";
	}

	public String queryItemList() {
		require(userId, "userId");
		return "[]";
	}

	public String queryCoinList(String itemCode) {
		require(userId, "userId");
		return "[]";
	}

	public String queryItemInfo() {
		require(userId, "userId");
		return "{\"itemCode\":" + JSONObject.quote(itemCode) + "}";
	}

	/** A new payment id for this item, not bought until a purchase screen is paid with it. */
	public String queryPaymentId() {
		require(userId, "userId");
		return UUID.randomUUID().toString();
	}

	public String queryPurchaseOption() {
		require(userId, "userId");
		return "{}";
	}

	/** Nothing is paid without a purchase screen, so this always ends unpaid. */
	public int startItemPurchase() {
		require(userId, "userId");
		return CANCELED;
	}
}
