/*
 * Checks that the activity's lifecycle, GL renderer, touch and back-key events reach native code
 * in the expected order. Each test starts from the activity that SgeTestBase set up and drives the
 * controller, the GL view or its renderer directly. It then reads back the results recorded on the
 * system-event handle, with the code in ints[2] and values from ints[3]. GL pauses need a second
 * thread that keeps drawing, because GLView.onPause waits for a paused frame.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

public class SgeTest extends SgeTestBase {
	@Test
	public void lifecycleSendsSystemEvents() {
		// Setup alone has already sent codes 0 and 1.
		assertEquals(Arrays.asList(0, 1), codes(sysHandle()));
		controller.pause().stop().restart().resume().windowFocusChanged(false);
		Intent intent = new Intent("next");
		controller.newIntent(intent);
		assertSame(intent, activity.getIntent());
		assertFalse(sge.isFinish());
		controller.destroy();
		assertEquals(Arrays.asList(0, 1, 2, 3, 0, 1, 5, 4), codes(sysHandle()));
		// Index 6 is the result with code 5 in the list above; ints[3] is its first value.
		assertEquals(0, results(sysHandle()).get(6).ints[3]);
		assertTrue(sge.isFinish());
	}

	@Test
	public void glViewSendsSurfaceDrawAndPauseEvents() throws Exception {
		GLView view = (GLView)sge.getCurrentView().getChildAt(0);
		GLView.Renderer renderer = view.new Renderer();
		renderer.onSurfaceCreated(Start.GL, null);
		renderer.onSurfaceChanged(Start.GL, 300, 400);
		renderer.onSurfaceChanged(Start.GL, 300, 200);
		renderer.onDrawFrame(Start.GL);
		view.requestRenderEx();
		renderer.onDrawFrame(Start.GL);
		List<ShadowJNI.Result> r = results(sysHandle());
		// From index 3: the result with code 10 carries the orientation, the first 7 carries 300
		// by 400, and the one with code 11 carries 0.
		assertEquals(Arrays.asList(0, 1, 6, 10, 7, 11, 7, 8), codes(sysHandle()));
		assertEquals(sge.getOrientation(), r.get(3).ints[3]);
		assertArrayEquals(new int[]{300, 400}, Arrays.copyOfRange(r.get(4).ints, 3, 5));
		assertEquals(0, r.get(5).ints[3]);
		assertEquals(sge.getOrientation(), sge.nowOrientation);

		// Without frames being drawn meanwhile, controller.pause() would block on GLView.onPause.
		Thread glThread = Start.drawUntilInterrupted(renderer);
		controller.pause();
		glThread.interrupt();
		glThread.join();
		controller.stop().destroy();
		view.requestRenderEx();
		renderer.onDrawFrame(Start.GL);
		assertEquals(Arrays.asList(8, 14, 15, 2, 4), codes(sysHandle()).subList(7, 12));
		// Twelve in all shows that the render request and draw after destroy send nothing.
		assertEquals(12, codes(sysHandle()).size());
	}

	@Test
	public void pauseIsNotHeldByARenderRequestedMeanwhile() throws Exception {
		GLView view = (GLView)sge.getCurrentView().getChildAt(0);
		GLView.Renderer renderer = view.new Renderer();
		renderer.onSurfaceChanged(Start.GL, 300, 400);
		view.requestRenderEx();
		Thread pausing = new Thread(view::onPause);
		// A daemon thread cannot keep the JVM alive if the pause never returns.
		pausing.setDaemon(true);
		pausing.start();
		// The second render request must land while onPause is already waiting.
		while (pausing.getState() != Thread.State.WAITING) {
			Thread.sleep(1);
		}
		view.requestRenderEx();
		Thread glThread = Start.drawUntilInterrupted(renderer);
		pausing.join(5000);
		glThread.interrupt();
		glThread.join();
		// The pause has to finish within the 5-second join, not merely time out.
		assertFalse(pausing.isAlive());
		List<Integer> codes = codes(sysHandle());
		assertEquals(Arrays.asList(8, 14, 15), codes.subList(codes.size() - 3, codes.size()));
	}

	@Test
	public void adrenoNumberKeepsAllItsDigits() {
		// The reflective call must return all three digits of "320".
		assertEquals(320, (int)ReflectionHelpers.callInstanceMethod(sge.getCurrentView().getChildAt(0), "getAdrenoID",
				ReflectionHelpers.ClassParameter.from(String.class, "Adreno (TM) 320")));
	}

	@Test
	public void touchAndBackKeyReachNativeCode() {
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		ids[0].id = 0;
		ids[1].id = 3;
		at[0].x = 10.6f;
		at[0].y = 20;
		at[1].x = 30;
		at[1].y = 40;
		long now = SystemClock.uptimeMillis();
		// The pointer index 1 in the index bits marks the second pointer, id 3, as the one going
		// down.
		int action = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		assertTrue(sge.getCurrentView().getChildAt(0).dispatchTouchEvent(
				MotionEvent.obtain(now, now, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0)));
		// Expected order is the code, the masked action, the pointer index, the count, then id, x
		// and y per pointer; x 10.6 arrives as 10.
		assertArrayEquals(new int[]{9, MotionEvent.ACTION_POINTER_DOWN, 1, 2, 0, 10, 20, 3, 30, 40},
				Arrays.copyOfRange(results(sysHandle()).get(2).ints, 2, 12));

		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertArrayEquals(new int[]{12, KeyEvent.KEYCODE_BACK}, Arrays.copyOfRange(results(sysHandle()).get(3).ints, 2, 4));
		assertFalse(activity.getSgeApp().onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// Setup sent two results, the touch one and the back key one; the KEYCODE_A press adds
		// none.
		assertEquals(4, results(sysHandle()).size());
	}
}
