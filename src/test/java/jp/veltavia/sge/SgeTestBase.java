package jp.veltavia.sge;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

/** A started SgeActivity, and what the native stand-in received. */
@RunWith(RobolectricTestRunner.class)
public abstract class SgeTestBase {
	/** The handle of a native listener. */
	static final long H = 0x0000000200000005L;

	ActivityController<SgeActivity> controller;
	SgeActivity activity;
	SGE sge;

	@Before
	public void startActivity() {
		ShadowJNI.results.clear();
		controller = Robolectric.buildActivity(SgeActivity.class).setup();
		activity = controller.get();
		sge = activity.getSgeApp().getSGE();
	}

	/** The results sent on a handle, in order. */
	static List<ShadowJNI.Result> results(long handle) {
		List<ShadowJNI.Result> list = new ArrayList<>();
		for (ShadowJNI.Result r : ShadowJNI.results) {
			if (r.ints[0] == (int)handle && r.ints[1] == (int)(handle >> 32)) {
				list.add(r);
			}
		}
		return list;
	}

	/** The event codes sent on a handle, in order. */
	static List<Integer> codes(long handle) {
		List<Integer> list = new ArrayList<>();
		for (ShadowJNI.Result r : results(handle)) {
			list.add(r.ints[2]);
		}
		return list;
	}

	long sysHandle() {
		return ((long)sge.getSysEventNativeClassH() << 32) | (sge.getSysEventNativeClassL() & 0xffffffffL);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes the call as native code does, off the UI thread, while the UI thread runs what it posts. */
	static void asNative(Runnable call) throws Exception {
		asNative(call, () -> { });
	}

	/** The same, with the host's part played on the UI thread meanwhile. */
	static void asNative(Runnable call, Runnable host) throws Exception {
		FutureTask<Void> task = new FutureTask<>(call, null);
		new Thread(task).start();
		while (!task.isDone()) {
			idle();
			host.run();
			Thread.sleep(5);
		}
		idle();
		task.get();
	}
}
