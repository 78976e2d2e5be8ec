package jp.veltavia.sge;

import android.view.MotionEvent;

/**
 * Sends touches to native code on the SGE's system-event handle.
 */
class Touch {
	private static final int OnTouch = 9;

	/**
	 * Sends {L, H, 9, actionMasked, actionIndex, pointerCount, then id, x, y of each pointer}.
	 */
	static boolean onTouchEvent(MotionEvent event, SGE sge) {
		int count = event.getPointerCount();
		int[] params = new int[6 + count * 3];
		params[0] = sge.getSysEventNativeClassL();
		params[1] = sge.getSysEventNativeClassH();
		params[2] = OnTouch;
		params[3] = event.getActionMasked();
		params[4] = event.getActionIndex();
		params[5] = count;
		for (int i=0; i<count; i++) {
			params[6 + i*3] = event.getPointerId(i);
			params[7 + i*3] = (int)event.getX(i);
			params[8 + i*3] = (int)event.getY(i);
		}
		JNI.onListenerResult(params);
		return true;
	}
}
