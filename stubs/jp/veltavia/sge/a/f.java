/*
 * Stand-in for the in-app billing helper's inventory (Google Play billing is not rebuilt).
 */
package jp.veltavia.sge.a;

import java.util.ArrayList;
import java.util.List;

public class f {
	final List<g> purchases = new ArrayList<g>();
	final List<i> details = new ArrayList<i>();

	/** The owned purchases. */
	public List<g> a() {
		return purchases;
	}

	/** The details of the queried products. */
	public List<i> b() {
		return details;
	}
}
