/*
 * Stand-in for the Ggee SDK's record of one bought payment, which is not rebuilt here.
 */
package com.norratro;

public class PurchasedInfo {

	final String userId;
	private final String orderDate;
	private final String itemCode;

	PurchasedInfo(String userId, String orderDate, String itemCode) {
		this.userId = userId;
		this.orderDate = orderDate;
		this.itemCode = itemCode;
	}

	public String getPurchasedOrderDate() {
		return orderDate;
	}

	public String getPurchasedItemCode() {
		return itemCode;
	}
}
