package jp.veltavia.sge;

/**
 * The bridge into the engine's native library. Every result reaches native code through
 * onListenerResult, whose ints start with the low and high halves of the listener's handle and
 * the event code.
 */
class JNI {
	static {
		System.loadLibrary("sge");
	}

	/**
	 * Hands the SGE to native code.
	 *
	 * @return the handle of the native listener for the SGE's system events
	 */
	static native long onCreate(SGE sge);

	static native void onListenerResult(int[] params);

	static native void onListenerResult(int[] params, String str);

	static native void onListenerResult(int[] params, String[] strs);

	static native void onListenerResult(int[] params, byte[] data);
}
