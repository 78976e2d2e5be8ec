/*
 * Stand-in for the in-app billing helper's product details (Google Play billing is not rebuilt).
 */
package jp.veltavia.sge.a;

public class i {
	private final String sku, type, price, title, description;

	public i(String sku, String type, String price, String title, String description) {
		this.sku = sku;
		this.type = type;
		this.price = price;
		this.title = title;
		this.description = description;
	}

	/** The product id. */
	public String a() { return sku; }
	public String b() { return type; }
	public String c() { return price; }
	public String d() { return title; }
	public String e() { return description; }
}
