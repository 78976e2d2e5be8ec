/*
 * Stand-in for the engine's native library, which is not rebuilt: a Robolectric shadow of JNI.
 * It keeps the SGE that it is handed, and keeps and prints every result that the Java side sends.
 */
package jp.veltavia.sge;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

@Implements(JNI.class)
public class ShadowJNI {
	/** One call of onListenerResult: its ints, and its string, strings or bytes (or null). */
	public static class Result {
		public final int[] ints;
		public final Object extra;

		Result(int[] ints, Object extra) {
			this.ints = ints.clone();
			this.extra = extra;
		}

		@Override
		public String toString() {
			String s = Arrays.toString(ints);
			if (extra instanceof String[]) {
				return s + " " + Arrays.toString((String[])extra);
			}
			if (extra instanceof byte[]) {
				return s + " " + ((byte[])extra).length + " bytes";
			}
			return extra == null ? s : s + " \"" + extra + "\"";
		}
	}

	/** Every result received, in order. */
	public static final List<Result> results = new CopyOnWriteArrayList<>();
	/** Called with each result as it arrives, on the thread that sent it (a test's own hook). */
	public static volatile Consumer<Result> onResult;
	/** The SGE that onCreate was handed last. */
	public static SGE sge;
	private static long handles;

	/** Returns a new handle whose low and high halves both count. */
	@Implementation
	protected static long onCreate(SGE owner) {
		sge = owner;
		handles++;
		return (handles << 32) | (0x5e000000L + handles);
	}

	@Implementation
	protected static void onListenerResult(int[] params) {
		keep(params, null);
	}

	@Implementation
	protected static void onListenerResult(int[] params, String str) {
		keep(params, str);
	}

	@Implementation
	protected static void onListenerResult(int[] params, String[] strs) {
		keep(params, strs.clone());
	}

	@Implementation
	protected static void onListenerResult(int[] params, byte[] data) {
		keep(params, data.clone());
	}

	private static void keep(int[] params, Object extra) {
		Result result = new Result(params, extra);
		results.add(result);
		Consumer<Result> hook = onResult;
		if (hook != null) {
			hook.accept(result);
		}
		System.out.println("JNI.onListenerResult " + result);
	}
}
