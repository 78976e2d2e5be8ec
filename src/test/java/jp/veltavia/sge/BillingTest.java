/*
 * Drives Billing through setup, product details, purchase and consume under Robolectric, and
 * checks each result sent on H by its code at ints[2] and its extra. purchase starts a buy of gem,
 * checks that the store screen was started for REQUEST, feeds RESULT_OK back through the activity
 * and idles so the answer is delivered. The setups seen here send code 1, product details send 3,
 * and a purchase answer sends 4 or 5. A consume sends 7.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import jp.veltavia.sge.a.d;
import jp.veltavia.sge.a.i;

public class BillingTest extends SgeTestBase {
	/**
	 * Handed to Billing, and expected as the request code of the purchase screen.
	 */
	private static final int REQUEST = 10001;

	@Before
	public void emptyStore() {
		d.clearStore();
	}

	private Billing setup() {
		Billing billing = new Billing(sge, H, REQUEST);
		billing.setup("key");
		return billing;
	}

	/** Buys gem through the store's screen, whose answer comes back through the activity. */
	private void purchase(Billing billing) {
		billing.startPurchase("gem", "payload");
		ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(REQUEST, screen.requestCode);
		shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
		// Runs the posted callbacks so the purchase result exists before the assertions.
		idle();
	}

	@Test
	public void setupReportsOwnedPurchases() {
		setup();
		// A first setup sends one code-1 result with no extra.
		assertEquals(Arrays.asList(1), codes(H));
		assertEquals(null, results(H).get(0).extra);

		d.payNextPurchase();
		purchase(setup());
		setup();
		List<ShadowJNI.Result> r = results(H);
		// The order is setup, setup, purchase (5), setup. The last owned list must equal the first
		// three strings of the bought purchase.
		assertEquals(Arrays.asList(1, 1, 5, 1), codes(H));
		String[] owned = (String[])r.get(3).extra;
		String[] bought = (String[])r.get(2).extra;
		assertArrayEquals(new String[]{bought[0], bought[1], bought[2]}, owned);
	}

	@Test
	public void productDetailsCarryFiveStringsEach() throws Exception {
		d.listProduct(new i("gem", "inapp", "100", "Gem", "A gem"));
		d.listProduct(new i("coin", "inapp", "50", "Coin", "A coin"));
		d.listProduct(new i("other", "inapp", "10", "Other", "Not asked"));
		final Billing billing = setup();
		asNative(() -> billing.startProductDetails(new String[]{"gem", "coin"}));
		ShadowJNI.Result r = results(H).get(1);
		// Code 3 carries five strings per requested product, in request order, and the product not
		// asked for is left out.
		assertEquals(3, r.ints[2]);
		assertArrayEquals(new String[]{"gem", "inapp", "100", "Gem", "A gem", "coin", "inapp", "50", "Coin", "A coin"},
				(String[])r.extra);
	}

	@Test
	public void unpaidPurchaseReportsErrorAfterReview() {
		Billing billing = setup();
		purchase(billing);
		// ints[2] and ints[3] are 4 and 0, and the unpaid item cannot be consumed.
		assertArrayEquals(new int[]{4, 0}, Arrays.copyOfRange(results(H).get(1).ints, 2, 4));
		assertFalse(billing.startConsume("gem"));
	}

	@Test
	public void paidPurchaseIsReportedAndConsumedOnce() {
		Billing billing = setup();
		d.payNextPurchase();
		purchase(billing);
		ShadowJNI.Result r = results(H).get(1);
		assertEquals(6, r.ints.length);
		assertEquals(5, r.ints[2]);
		String[] s = (String[])r.extra;
		assertEquals(8, s.length);
		assertEquals("gem", s[5]);
		assertEquals("payload", s[6]);
		// The purchase time arrives as a long split into low ints[4] and high ints[5], and it must
		// match purchaseTime in the JSON at s[2].
		long time = ((long)r.ints[5] << 32) | (r.ints[4] & 0xffffffffL);
		assertTrue(s[2].contains("\"purchaseTime\":" + time));

		// Consuming an item not bought returns false and sends nothing. Consuming gem returns true
		// and, after idle, sends one code-7 result with the id, for three results in all.
		assertFalse(billing.startConsume("coin"));
		assertTrue(billing.startConsume("gem"));
		idle();
		assertEquals(7, results(H).get(2).ints[2]);
		assertEquals("gem", results(H).get(2).extra);
		assertEquals(3, results(H).size());
	}
}
