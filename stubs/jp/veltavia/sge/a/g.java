/*
 * Stand-in for the in-app billing helper's purchase (Google Play billing is not rebuilt).
 */
package jp.veltavia.sge.a;

/**
 * Holds one purchase's fields exactly as its constructor receives them. The stored JSON text is
 * never parsed or checked against them, and toString prints it.
 */
public class g {
	private final String itemType, orderId, packageName, sku, developerPayload, token, originalJson, signature;
	private final long purchaseTime;
	private final int purchaseState;

	g(String itemType, String orderId, String packageName, String sku, long purchaseTime, int purchaseState,
			String developerPayload, String token, String originalJson, String signature) {
		this.itemType = itemType;
		this.orderId = orderId;
		this.packageName = packageName;
		this.sku = sku;
		this.purchaseTime = purchaseTime;
		this.purchaseState = purchaseState;
		this.developerPayload = developerPayload;
		this.token = token;
		this.originalJson = originalJson;
		this.signature = signature;
	}

	public String a() { return itemType; }
	public String b() { return orderId; }
	public String c() { return packageName; }
	/** The product id. */
	public String d() { return sku; }
	public long e() { return purchaseTime; }
	public int f() { return purchaseState; }
	public String g() { return developerPayload; }
	public String h() { return token; }
	public String i() { return originalJson; }
	public String j() { return signature; }

	@Override
	public String toString() {
		return "PurchaseInfo:" + originalJson;
	}
}
