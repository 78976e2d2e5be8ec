/*
 * The start: runs SgeActivity under Robolectric, the Android host here, with the native engine's
 * stand-in (ShadowJNI). Robolectric plays no GL thread and a renderer is not rebuilt, so this plays
 * its part with a GL10 that does nothing. What the native stand-in receives is printed line by
 * line. Run through org.junit.runner.JUnitCore (see README.md).
 */
package jp.veltavia.sge;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
public class Start {
	/** A GL10 that does nothing. */
	static final GL10 GL = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class},
			(proxy, method, args) -> null);

	@Test
	public void start() throws Exception {
		ActivityController<SgeActivity> controller = Robolectric.buildActivity(SgeActivity.class).setup();
		SgeActivity activity = controller.get();
		GLView view = (GLView)activity.getSgeApp().getSGE().getCurrentView().getChildAt(0);
		GLView.Renderer renderer = view.new Renderer();

		renderer.onSurfaceCreated(GL, null);
		renderer.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
		view.requestRenderEx();
		renderer.onDrawFrame(GL);

		// A touch on the GL view, which lies below the action bar.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + 10, at[1] + 20, 0));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// GLView.onPause waits for its paused frame: the GL thread goes on drawing meanwhile.
		Thread glThread = drawUntilInterrupted(renderer);
		controller.pause().stop().destroy();
		glThread.interrupt();
		glThread.join();
	}

	static Thread drawUntilInterrupted(final GLView.Renderer renderer) {
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					renderer.onDrawFrame(GL);
					Thread.sleep(5);
				}
			} catch (InterruptedException e) {
				// 終了
			}
		});
		thread.start();
		return thread;
	}
}
