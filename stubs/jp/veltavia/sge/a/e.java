/*
 * Stand-in for the in-app billing helper's result (Google Play billing is not rebuilt): a store
 * response code and its message.
 */
package jp.veltavia.sge.a;

public class e {
	private final int response;
	private final String message;

	e(int response, String message) {
		this.response = response;
		this.message = message;
	}

	/** The store's response code. */
	public int a() {
		return response;
	}

	public boolean c() {
		return response == d.RESULT_OK;
	}

	public boolean d() {
		return !c();
	}

	@Override
	public String toString() {
		return "IabResult: " + message + " (response: " + response + ")";
	}
}
