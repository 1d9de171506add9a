/*
 * Stand-in for the Ggee SDK's purchase screen callback, which is not rebuilt here.
 */
package com.norratro;

public interface PurchaseOnResultListener {

	void onResult(Purchase purchase, int code, String itemCode, String paymentId);
}
