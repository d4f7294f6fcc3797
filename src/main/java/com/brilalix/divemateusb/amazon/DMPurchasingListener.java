/*
 * Receives the Amazon in-app purchasing SDK's asynchronous responses and forwards each result to
 * one PurchaseHelper, choosing the call by the response's request status. Product data on success
 * goes to setProducts, and product data or purchase-update failures go to reset. A successful
 * purchase, a successful purchase update and successful user data all call requestPurchase with
 * the user id and marketplace. Statuses without a case only log or do nothing, so the helper hears
 * nothing for them.
 */
package com.brilalix.divemateusb.amazon;

import android.util.Log;

import app.billing.PurchaseHelper;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.HashSet;
import java.util.Set;

public class DMPurchasingListener implements PurchasingListener {

	/**
	 * Must be assigned before the SDK delivers any response, since every handled status
	 * dereferences it.
	 */
	public PurchaseHelper purchaseHandler;

	@Override
	public void onProductDataResponse(final ProductDataResponse response) {
		final ProductDataResponse.RequestStatus status = response.getRequestStatus();
		Log.d("SampleIAPEntitlementsApp",
				"onProductDataResponse: RequestStatus (" + status + ")");
		switch (status) {
		case SUCCESSFUL:
			Log.d("SampleIAPEntitlementsApp",
					"onProductDataResponse: successful.  The item data map in this response includes the valid SKUs");

			// Unavailable SKUs are only counted in the log; only the available product data map
			// reaches the helper.
			Log.d("SampleIAPEntitlementsApp",
					"onProductDataResponse: " + response.getUnavailableSkus().size()
							+ " unavailable skus");

			purchaseHandler.setProducts(response.getProductData());
			break;
		case FAILED:
		// FAILED and NOT_SUPPORTED share one branch, so the helper cannot tell an unsupported
		// platform from a transient failure.
		case NOT_SUPPORTED:
			Log.d("SampleIAPEntitlementsApp",
					"onProductDataResponse: failed, should retry request");
			purchaseHandler.reset();
			break;
		}

	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse response) {
		final String requestId = response.getRequestId().toString();
		final String userId = response.getUserData().getUserId();
		final PurchaseResponse.RequestStatus status = response.getRequestStatus();

		Log.d("SampleIAPEntitlementsApp", "onPurchaseResponse: requestId (" + requestId
				+ ") userId (" + userId + ") purchaseRequestStatus ("
				+ status + ")");

		switch (status) {
		case SUCCESSFUL:
			final Receipt receipt = response.getReceipt();

			// Identity comes from the response's user data rather than the receipt, matching the
			// calls made by the two other success paths.
			purchaseHandler.requestPurchase(response.getUserData().getUserId(),
					response.getUserData().getMarketplace());
			break;
		// Only logged; the helper is not notified, so no entitlement is granted here.
		case ALREADY_PURCHASED:
			Log.i("SampleIAPEntitlementsApp",
					"onPurchaseResponse: already purchased, you should verify the entitlement purchase on your side "
							+ "and make sure the purchase was granted to customer");
			break;
		case INVALID_SKU:
			Log.d("SampleIAPEntitlementsApp",
					"onPurchaseResponse: invalid SKU!  onProductDataResponse should have disabled buy button already.");

			String invalidSku = response.getReceipt().getSku();
			// A fresh one-element set each time, so setSkus receives only the SKU from this
			// response, not an accumulated list.
			Set<String> invalidSkus = new HashSet<String>();
			invalidSkus.add(invalidSku);

			purchaseHandler.setSkus(invalidSkus);
			break;
		case FAILED:
		case NOT_SUPPORTED:
			Log.d("SampleIAPEntitlementsApp",
					"onPurchaseResponse: failed so remove purchase request from local storage");

			// The failed purchase's SKU, taken from the receipt, is handed back to requestProduct.
			purchaseHandler.requestProduct(response.getReceipt().getSku());
			break;
		}
	}

	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse response) {
		Log.d("SampleIAPEntitlementsApp",
				"onPurchaseUpdatesResponse: requestId (" + response.getRequestId()
						+ ") purchaseUpdatesResponseStatus ("
						+ response.getRequestStatus() + ") userId ("
						+ response.getUserData().getUserId() + ")");

		final PurchaseUpdatesResponse.RequestStatus status = response
				.getRequestStatus();
		switch (status) {
		case SUCCESSFUL:
			// Same call as a successful purchase, so restored updates and new purchases take one
			// path through the helper.
			purchaseHandler.requestPurchase(response.getUserData().getUserId(),
					response.getUserData().getMarketplace());
			break;
		case FAILED:
		case NOT_SUPPORTED:
			Log.d("SampleIAPEntitlementsApp",
					"onProductDataResponse: failed, should retry request");
			purchaseHandler.reset();
			break;
		}

	}

	@Override
	public void onUserDataResponse(final UserDataResponse response) {
		Log.d("SampleIAPEntitlementsApp", "onGetUserDataResponse: requestId ("
				+ response.getRequestId() + ") userIdRequestStatus: "
				+ response.getRequestStatus() + ")");

		final UserDataResponse.RequestStatus status = response.getRequestStatus();

		switch (status) {
		case SUCCESSFUL:
			Log.d("SampleIAPEntitlementsApp",
					"onUserDataResponse: get user id (" + response.getUserData().getUserId()
							+ ", marketplace (" + response.getUserData().getMarketplace()
							+ ") ");

			purchaseHandler.requestPurchase(response.getUserData().getUserId(),
					response.getUserData().getMarketplace());
			break;
		case FAILED:
		case NOT_SUPPORTED:
			Log.d("SampleIAPEntitlementsApp",
					"onUserDataResponse failed, status code is " + status);
			// Failure still calls requestPurchase, passing null for both values, so the helper is
			// always called back after a user data request.
			purchaseHandler.requestPurchase(null, null);
			break;
		}
	}

}
