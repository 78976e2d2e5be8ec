/*
 * Bridges the Android activity and the native engine. It holds the context and builds the GL view
 * inside a FrameLayout that overlays are added to, and it forwards lifecycle, focus and back-key
 * events to the native listener handle as int arrays. onCreate must run first, because it fetches
 * that handle and splits it into the two ints that every later event puts at the front of its
 * array, including the events Touch sends. Dialogs go to the activity's UI thread, and
 * runOnUiThreadWait blocks its caller until the action has run. The accessors cast the context, so
 * it must be a FragmentActivity.
 */
package jp.veltavia.sge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.concurrent.CountDownLatch;

/**
 * SgeFW共有オブジェクト. Holds the activity, the GL view and its overlays, and the handle of the
 * native listener for system events.
 */
public class SGE {
	/** システムイベント（GLViewとTouchが送るものはそれぞれのクラスに） */
	private static final int OnStart = 0;
	private static final int OnResume = 1;
	private static final int OnStop = 2;
	private static final int OnRestart = 3;
	private static final int OnDestroy = 4;
	private static final int OnWindowFocusChanged = 5;
	/**
	 * These codes share one number space with those GLView and Touch send on the same handle
	 * (Touch uses 9), so a new code must not reuse theirs.
	 */
	private static final int OnKeyDown = 12;

	private Context context;
	private boolean gles3;
	private GLView glView;
	private FrameLayout currentView;
	/**
	 * Low and high 32 bits of the native handle, kept as ints because every message is an int
	 * array.
	 */
	private int sysEventNativeClassL;
	private int sysEventNativeClassH;
	private boolean isFinish;
	/** setup()からdispose()までの課金処理 */
	private Billing billing;
	/** 画面の向き（GLViewが変化を通知した後に更新） */
	int nowOrientation;

	public SGE(Context context, boolean gles3) {
		this.context = context;
		this.gles3 = gles3;
		// Debug.isDebug reads false until an SGE has been constructed.
		Debug.debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	/**
	 * Hands this SGE to native code and builds the content view: the GL view, with overlays added
	 * on top of it later.
	 */
	public View onCreate() {
		long nativeClass = JNI.onCreate(this);
		// Example: handle 0x0000000100000002 gives L = 2 and H = 1. Receivers rebuild it as (H <<
		// 32) | (L & 0xffffffffL), as the tests do with purchase times.
		sysEventNativeClassL = (int)(nativeClass & 0xffffffffL);
		sysEventNativeClassH = (int)((nativeClass >> 32) & 0xffffffffL);

		glView = new GLView(context, this, gles3 ? 3 : 2);
		currentView = new FrameLayout(context);
		// The GL view is child 0, so overlays land at index 1 and later, which is where the tests
		// look for them.
		currentView.addView(glView);
		return currentView;
	}

	public void onStart() {
		onListenerResult(OnStart);
	}

	public void onResume() {
		glView.onResume();
		onListenerResult(OnResume);
	}

	/**
	 * GLView sends the pause event itself.
	 */
	public void onPause() {
		glView.onPause();
	}

	public void onStop() {
		onListenerResult(OnStop);
	}

	public void onRestart() {
		onListenerResult(OnRestart);
	}

	public void onDestroy() {
		onListenerResult(OnDestroy);
		// The flag is set only after the OnDestroy event has been sent.
		isFinish = true;
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		// The fourth int carries focus as 1 or 0.
		JNI.onListenerResult(new int[]{sysEventNativeClassL, sysEventNativeClassH, OnWindowFocusChanged, hasFocus ? 1 : 0});
	}

	/**
	 * @return true when the back key was sent to native code, false for the default handling
	 */
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Only the back key is forwarded. Other keys return false, so the activity handles them as
		// usual.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		JNI.onListenerResult(new int[]{sysEventNativeClassL, sysEventNativeClassH, OnKeyDown, keyCode});
		return true;
	}

	public void onNewIntent(Intent intent) {
		// Later getIntent calls see the newest intent instead of the launch one.
		getActivity().setIntent(intent);
	}

	/**
	 * @return true when the set-up Billing took the result
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// With no Billing set, the result is not taken.
		return billing != null && billing.handleActivityResult(requestCode, resultCode, data);
	}

	void setBilling(Billing billing) {
		this.billing = billing;
	}

	public void runOnUiThread(Runnable action) {
		getActivity().runOnUiThread(action);
	}

	/**
	 * Runs the action on the UI thread and returns once it has run.
	 */
	public void runOnUiThreadWait(final Runnable action) {
		// When the caller is already on the UI thread the action runs directly. Posting it and
		// waiting would deadlock, because the UI thread would wait for itself.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			action.run();
			return;
		}
		final CountDownLatch done = new CountDownLatch(1);
		runOnUiThread(new Runnable() {
			public void run() {
				try {
					action.run();
				} finally {
					// countDown sits in finally so that an action which throws still releases the
					// waiting thread.
					done.countDown();
				}
			}
		});
		try {
			// If interrupted, this logs and returns, possibly before the action has run.
			done.await();
		} catch (InterruptedException e) {
			Debug.printStackTrace(e);
		}
	}

	/**
	 * The dialog reports on the nativeClass handle it is given, not on the system-event handle.
	 */
	public void showDatePickerDialog(final long nativeClass, final String title, final int year, final int month, final int day) {
		runOnUiThread(new Runnable() {
			public void run() {
				DatePickerDialog dialog = new DatePickerDialog();
				dialog.setParam(nativeClass, title, year, month, day);
				// The fragment tag is how the dialog is found again in the fragment manager.
				dialog.show(getFragmentActivity().getSupportFragmentManager(), "DatePickerDialog");
			}
		});
	}

	public void showEditTextAlert(final long nativeClass, final String title, final String message, final String placeholder,
			final String btn0, final String btn1, final int type, final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				EditTextAlert dialog = new EditTextAlert();
				dialog.setParam(nativeClass, title, message, placeholder, btn0, btn1, type, text);
				dialog.show(getFragmentActivity().getSupportFragmentManager(), "EditTextAlert");
			}
		});
	}

	/**
	 * Sends {L, H, code} on the system-event handle.
	 */
	public void onListenerResult(int code) {
		JNI.onListenerResult(new int[]{sysEventNativeClassL, sysEventNativeClassH, code});
	}

	public Context getContext() {
		return context;
	}

	public Activity getActivity() {
		return (Activity)context;
	}

	public FragmentActivity getFragmentActivity() {
		return (FragmentActivity)context;
	}

	public FrameLayout getCurrentView() {
		return currentView;
	}

	public String getFilePath() {
		return context.getFilesDir().getPath();
	}

	public boolean isFinish() {
		return isFinish;
	}

	public int getOrientation() {
		return context.getResources().getConfiguration().orientation;
	}

	public int getSysEventNativeClassL() {
		return sysEventNativeClassL;
	}

	public int getSysEventNativeClassH() {
		return sysEventNativeClassH;
	}
}
