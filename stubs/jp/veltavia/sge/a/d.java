/*
 * Stand-in for the in-app billing helper and the store behind it (Google Play billing, a billing
 * service, is not rebuilt). It answers unpaid: the store lists no products and holds no
 * purchases, and a purchase is cancelled by the user. Only a test's own call lists a product or
 * lets the next purchase be paid; a paid purchase is owned until it is consumed.
 */
package jp.veltavia.sge.a;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class d {
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;
	static final int RESULT_ITEM_NOT_OWNED = 8;

	/** The store. */
	private static final List<i> products = new ArrayList<i>();
	private static final List<g> owned = new ArrayList<g>();
	private static boolean payNext;
	private static int orders;

	public interface d_2 {
		void onIabSetupFinished(jp.veltavia.sge.a.e result);
	}

	public interface e {
		void onQueryInventoryFinished(jp.veltavia.sge.a.e result, f inventory);
	}

	public interface c {
		void onIabPurchaseFinished(jp.veltavia.sge.a.e result, g purchase);
	}

	public interface a {
		void onConsumeFinished(g purchase, jp.veltavia.sge.a.e result);
	}

	private final Context context;
	private boolean debugLog;
	private int purchaseRequestCode;
	private c purchaseListener;
	private String purchaseSku;
	private String purchasePayload;

	/** A test's own call: the store lists this product. */
	public static synchronized void listProduct(i product) {
		products.add(product);
	}

	/** A test's own call: the next purchase is paid. */
	public static synchronized void payNextPurchase() {
		payNext = true;
	}

	/** A test's own call: the store as it is at first. */
	public static synchronized void clearStore() {
		products.clear();
		owned.clear();
		payNext = false;
	}

	public d(Context context, String base64PublicKey) {
		this.context = context;
	}

	/** Debug logging. */
	public void a(boolean debugLog) {
		this.debugLog = debugLog;
	}

	private jp.veltavia.sge.a.e result(int response, String message) {
		if (debugLog) {
			Log.d("IabHelper", message);
		}
		return new jp.veltavia.sge.a.e(response, message);
	}

	/** Setup. */
	public void a(d_2 listener) {
		listener.onIabSetupFinished(result(RESULT_OK, "Setup successful."));
	}

	/** Query of the owned purchases. */
	public void a(e listener) {
		a(false, null, listener);
	}

	/** Query of the owned purchases and, when asked, the details of the listed products. */
	public void a(boolean querySkuDetails, List<String> skus, e listener) {
		f inventory = new f();
		synchronized (d.class) {
			inventory.purchases.addAll(owned);
			if (querySkuDetails) {
				for (i product : products) {
					if (skus.contains(product.a())) {
						inventory.details.add(product);
					}
				}
			}
		}
		listener.onQueryInventoryFinished(result(RESULT_OK, "Inventory refresh successful."), inventory);
	}

	/** Purchase: the store's screen answers through the activity result. */
	public void a(Activity activity, String sku, int requestCode, c listener, String payload) {
		purchaseRequestCode = requestCode;
		purchaseListener = listener;
		purchaseSku = sku;
		purchasePayload = payload;
		activity.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku), requestCode);
	}

	/**
	 * Activity result.
	 *
	 * @return whether it was the purchase's
	 */
	public boolean a(int requestCode, int resultCode, Intent data) {
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		c listener = purchaseListener;
		purchaseListener = null;
		g purchase = null;
		synchronized (d.class) {
			if (resultCode == Activity.RESULT_OK && payNext) {
				payNext = false;
				long time = System.currentTimeMillis();
				String orderId = "order." + (++orders);
				String token = UUID.randomUUID().toString();
				String json = "{\"orderId\":\"" + orderId + "\",\"packageName\":\"" + context.getPackageName()
						+ "\",\"productId\":\"" + purchaseSku + "\",\"purchaseTime\":" + time
						+ ",\"purchaseState\":0,\"developerPayload\":\"" + purchasePayload
						+ "\",\"purchaseToken\":\"" + token + "\"}";
				purchase = new g("inapp", orderId, context.getPackageName(), purchaseSku, time, 0, purchasePayload, token, json, "");
				owned.add(purchase);
			}
		}
		if (purchase == null) {
			listener.onIabPurchaseFinished(result(RESULT_USER_CANCELED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(result(RESULT_OK, "Success"), purchase);
		}
		return true;
	}

	/** Consume of an owned purchase. */
	public void a(g purchase, a listener) {
		boolean removed;
		synchronized (d.class) {
			removed = owned.remove(purchase);
		}
		listener.onConsumeFinished(purchase, removed
				? result(RESULT_OK, "Successful consume of sku " + purchase.d())
				: result(RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.d()));
	}

	/** Dispose. */
	public void a() {
		purchaseListener = null;
	}
}
