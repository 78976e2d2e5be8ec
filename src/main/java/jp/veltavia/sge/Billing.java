/*
 * Bridges an in-app billing helper to native code: setup creates the helper, registers this object
 * with SGE and, when setup succeeds, queries inventory, whose owned purchases are cached in
 * purchaseList. Product-detail queries, purchases and consumes are posted through
 * sge.runOnUiThread. Every result goes back through JNI.onListenerResult as an int array that
 * starts with the two halves of the native pointer and an event code, sometimes followed by
 * strings. startConsume looks its purchase up in purchaseList, so it can only succeed after a
 * successful inventory query or purchase has filled that list. dispose releases the helper and
 * clears the registration with SGE.
 */
package jp.veltavia.sge;

import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.veltavia.sge.a.d;
import jp.veltavia.sge.a.e;
import jp.veltavia.sge.a.f;
import jp.veltavia.sge.a.g;
import jp.veltavia.sge.a.i;

public class Billing
{
	/**
	 * Created by setup and cleared by dispose; the other methods call it without a null check, so
	 * setup must run first.
	 */
	private d iabHelper;
	/**
	 * Purchases known from the last inventory query or the last successful purchase; cleared when
	 * an inventory or purchase result arrives and refilled only on success, and while null
	 * startConsume returns false.
	 */
	private List<g> purchaseList;
	/**
	 * Product id of the latest startPurchase; the review listener matches owned purchases against
	 * it after a purchase error.
	 */
	private String purchaseProductId;

	/**
	 * Event codes sent as the third int; each error code is even and its success partner is the
	 * next odd value.
	 */
	private static final int OnSetupError = 0;
	private static final int OnSetupFinish = 1;
	private static final int OnProductDetailsError = 2;
	private static final int OnProductDetailsFinish = 3;
	private static final int OnPurchaseError = 4;
	private static final int OnPurchaseFinish = 5;
	private static final int OnConsumeError = 6;
	private static final int OnConsumeFinish = 7;

	private int requestCode;
	private int nativeClassL;
	private int nativeClassH;
	private SGE sge;

	public Billing(SGE sge, long nativeClass, int requestCode)
	{
		this.sge = sge;
		// The 64-bit pointer is split into two ints for the int arrays: 0x0000000712345678 gives L
		// = 0x12345678 and H = 0x7.
		this.nativeClassL = (int)(nativeClass & 0xffffffffL);
		this.nativeClassH = (int)((nativeClass >> 32) & 0xffffffffL);
		this.requestCode = requestCode;
	}
	
	public void dispose()
	{
		if (iabHelper != null)
		{
			iabHelper.a();
			iabHelper = null;
		}
		sge.setBilling(null);
	}
	
	boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The requestCode parameter is the activity result's code and shadows the field that was
		// passed to the purchase flow.
		return iabHelper.a(requestCode, resultCode, data);
	}
	
	public void setup(String base64EncodedPublicKey)
	{
		// The helper is built before registering with SGE because the setup callback and
		// handleActivityResult both use iabHelper.
		iabHelper = new d(sge.getContext(), base64EncodedPublicKey);
		sge.setBilling(this);
		iabHelper.a(Debug.isDebug());
		iabHelper.a(new d.d_2()
		{
			public void onIabSetupFinished(e result)
			{
				Debug.logD("Setup finished.");
				// When d() is set, OnSetupError is sent with result.a() as the fourth int and
				// nothing else happens; otherwise an inventory query follows, and its listener
				// sends OnSetupFinish.
				if (result.d())
				{
					Debug.logE("Problem setting up in-app billing: " + result);
					JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnSetupError, result.a()});
					return;
				}
				Debug.logD("Setup successful. Querying inventory.");
				iabHelper.a(mGotInventoryListener);
			}
		});
	}
	
	public void startProductDetails(final String[] name)
	{
		// Posted through sge.runOnUiThread; the product details come back only through
		// mQueryFinishedListener.
		sge.runOnUiThread(new Runnable()
		{
			public void run()
			{
				startProductDetails_(name);
			}
		});
	}
	private void startProductDetails_(String[] name)
	{
		// Arrays.asList wraps the caller's array as a fixed-size list without copying it.
		List<String> additionalSkuList = Arrays.asList(name);
		iabHelper.a(true, additionalSkuList, mQueryFinishedListener);
	}
	
	public void startPurchase(final String name, final String payload)
	{
		sge.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Stored before the flow starts so the review listener can match it if the
				// purchase ends in an error; a second startPurchase made before the first result
				// arrives overwrites it.
				purchaseProductId = name;
				iabHelper.a(sge.getActivity(), name, requestCode, mPurchaseFinishedListener, payload);
			}
		});
	}

	public boolean startConsume(final String name)
	{
		// The lookup runs on the calling thread, and false is returned at once when no cached
		// purchase has this product id.
		final g purchase = getPurchaseFromPurchaseList(name);
		if (purchase == null)
			return false;
		sge.runOnUiThread(new Runnable()
		{
			public void run()
			{
				startConsume_(purchase);
			}
		});
		return true;
	}
	private void startConsume_(g purchase)
	{
		iabHelper.a(purchase, mConsumeFinishedListener);
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
	private d.e mGotInventoryListener = new d.e()
	{
		public void onQueryInventoryFinished(e result, f inventory) {
			Debug.logD("Query inventory finished. (GotInventoryListener)");
			// Cleared first so that a failed query leaves nothing for startConsume to find.
			purchaseList = null;

			if (result.d()) {
				Debug.logE("Failed to query inventory: " + result);
				JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnSetupError, result.a()});
			} else {
				Debug.logD("Query inventory was successful.");
				
				int[] lis = new int[]{nativeClassL, nativeClassH, OnSetupFinish};
				purchaseList = inventory.a();
				if (purchaseList.size() != 0)
				{
					int i;
					// Each purchase fills three consecutive strings starting at i*3; two purchases
					// give six strings, with the second purchase at indices 3 to 5. With no
					// purchases, only the int array is sent.
					String[] papa = new String[purchaseList.size()*3];
					for (i = purchaseList.size()-1; i >= 0; i--)
					{
						g p = purchaseList.get(i);
						papa[i*3+0] = p.a();
						papa[i*3+1] = p.j();
						papa[i*3+2] = p.i();
					}
					JNI.onListenerResult(lis, papa);
				}
				else
				{
					JNI.onListenerResult(lis);
				}
			}
		}
	};

	// Listener that's called when we finish querying the product details
	private d.e mQueryFinishedListener = new d.e() {
		public void onQueryInventoryFinished(e result, f inventory) {
			Debug.logD("Query inventory finished. (QueryFinishedListener)");

			// Is it a failure?
			if (result.d()) {
				Debug.logE("Failed to query inventory: " + result);
				JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnProductDetailsError, result.a()});
				return;
			}

			List<i> list = inventory.b();
			// Five strings per product, starting at i*5: three products give 15 strings, with the
			// last one at indices 10 to 14. An empty list sends an empty array with
			// OnProductDetailsFinish.
			String[] papa = new String[list.size()*5];
			int i;
			for (i = list.size()-1; i >= 0; i--)
			{
				i p = list.get(i);
				papa[i*5+0] = p.a();
				papa[i*5+1] = p.b();
				papa[i*5+2] = p.c();
				papa[i*5+3] = p.d();
				papa[i*5+4] = p.e();
			}
			JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnProductDetailsFinish}, papa);
		}
	};
	
	// Callback for when a purchase is finished
	private d.c mPurchaseFinishedListener = new d.c()
	{
		public void onIabPurchaseFinished(e result, g purchase)
		{
			Debug.logD("Purchase finished: " + result + ", purchase: " + purchase);
			// Cleared so that on the error path only a match found by the review query can refill
			// it.
			purchaseList = null;

			// When d() is set, no error is sent yet: an inventory query on the UI thread first
			// checks whether the product is owned anyway.
			if (result.d())
			{
				Debug.logD("購入されているか確認");
				sge.runOnUiThread(new Runnable()
				{
					public void run()
					{
						iabHelper.a(mPurchaseFinishedReviewListener);
					}
				});
			}
			else
			{
				Debug.logD("Purchase successful.");
				setOnPurchaseFinish(purchase);
			}
		}
	};

	// 購入エラー時に、対象の商品が既に購入済みかを在庫から確認する
	private d.e mPurchaseFinishedReviewListener = new d.e() {
		public void onQueryInventoryFinished(e result, f inventory) {
			// Only when c() is set is the inventory scanned for an entry whose d() equals
			// purchaseProductId; a match is reported as OnPurchaseFinish. When c() is clear or
			// nothing matches, OnPurchaseError is sent with result.a().
			if (result.c()) {
				List<g> list = inventory.a();
				g p;
				for (int i = list.size()-1; i >= 0; i--) {
					p = list.get(i);
					if (purchaseProductId.equals(p.d())) {
						Debug.logD("購入されていた");
						setOnPurchaseFinish(p);
						return;
					}
				}
			}
			Debug.logD("購入されていない");
			JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnPurchaseError, result.a()});
		}
	};

	private void setOnPurchaseFinish(g purchase) {
		// Replaces the cache with this purchase alone, so startConsume can find it while earlier
		// cached purchases are dropped.
		purchaseList = new ArrayList<g>();
		purchaseList.add(purchase);

		//64bitのlongを下位・上位の32bitに分けて渡す
		long etms = purchase.e();
		
		// Sends six ints (pointer halves, event code, purchase.f(), then the low and high halves
		// of e()) and eight strings; e() = 0x0000017F00000010 yields 0x10 and then 0x17F.
		JNI.onListenerResult(new int[]{
				nativeClassL,
				nativeClassH,
				OnPurchaseFinish,
				purchase.f(),
				(int)(etms & 0xffffffffL),
				(int)((etms >> 32) & 0xffffffffL)},
				new String[]{
				purchase.a(),
				purchase.j(),
				purchase.i(),
				purchase.b(),
				purchase.c(),
				purchase.d(),
				purchase.g(),
				purchase.h(),
				});
	}

	//Listener that's called when consumption finishes
	private d.a mConsumeFinishedListener = new d.a()
	{
		public void onConsumeFinished(g purchase, e result)
		{
			Debug.logD("Consumption finished. Purchase: " + purchase + ", result: " + result);

			// Success and error both pass purchase.d() as the string, and only the error adds
			// result.a() as a fourth int; the purchase is never removed from purchaseList.
			if (result.c())
			{
				Debug.logD("Consumption successful. Provisioning.");
				JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnConsumeFinish}, purchase.d());
			}
			else
			{
				// consume error
				Debug.logE("Error while consuming: " + result);
				JNI.onListenerResult(new int[]{nativeClassL, nativeClassH, OnConsumeError, result.a()}, purchase.d());
			}
			Debug.logD("End consumption flow.");
		}
	};
	
	/**
	 * Scans from the end and returns the first entry whose d() equals prod, so among duplicates
	 * the last one wins; prod must not be null because equals is called on it.
	 */
	private g getPurchaseFromPurchaseList(String prod)
	{
		if (purchaseList != null)
		{
			g res;
			for (int i = purchaseList.size()-1; i >= 0; i--)
			{
				res = purchaseList.get(i);
				if (prod.equals(res.d()))
					return res;
			}
		}
		return null;
	}
}
