/*
 * Hosts the OpenGL ES surface, picks the client version when constructed, and turns renderer
 * callbacks into numeric event codes for native code. It renders only on request. requestRender
 * sets reqRender and arms a CountDownLatch; onDrawFrame clears the flag, sends the draw or paused
 * code, and counts the latch down. onPause waits on that latch for one last paused frame before
 * the GL thread stops. Surface size and orientation changes are forwarded in a fixed order.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.view.MotionEvent;

import java.util.concurrent.CountDownLatch;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

class GLView extends GLSurfaceView {
	private SGE sge;
	private boolean isPause;
	private boolean reqRender;
	/**
	 * Shared by requestRender callers and the GL thread. It starts at count 0, so waitDraw returns
	 * at once before any frame is requested.
	 */
	private CountDownLatch signal_draw;
	private int glW, glH;
	private int glesNum;

	private static int EGL_OPENGL_ES2_BIT = 4;
	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	public GLView(Context context, SGE owner, int gles) {
		super(context);

		signal_draw = new CountDownLatch(0);
		glesNum = 0;

		sge = owner;
		// A requested version below 3 is recorded as 20 without probing. Otherwise the probe
		// decides, and a result under 30 drops the context version to 2 while glesNum keeps the
		// probed number.
		if (gles < 3) {
			glesNum = 20;
		} else {
			glesNum = testGLES();
			if (glesNum < 30) {
				Debug.logI("OpenGL ES 3.0 に対応していないので 2.0 にします。");
				gles = 2;
			}
		}

		getHolder().setFormat(PixelFormat.TRANSLUCENT);
		setEGLContextClientVersion(gles);
		// 8 bits each for red, green, blue and alpha, with no depth or stencil buffer, on a
		// translucent holder.
		setEGLConfigChooser(8, 8, 8, 8, 0, 0);
	    setRenderer(new Renderer());
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	/**
	 * Returns 200 for a bare "Adreno" or an "AMD Z430" renderer, the parsed model number for other
	 * Adreno strings, and 0 otherwise.
	 */
	private int getAdrenoID(String renderer) {
		if (renderer.equals("Adreno") || renderer.indexOf("AMD Z430") >= 0) {
			return 200;
		}
		return renderer.indexOf("Adreno") >= 0 ? getNum(renderer) : 0;
	}

	/**
	 * Joins the first run of digits, skipping dots inside it, and stops at the next other
	 * character. "OpenGL ES 3.1 build" gives 31 and "Adreno (TM) 330" gives 330; a string with no
	 * digits gives 0.
	 */
	private int getNum(String str) {
		int len = str.length();
		int result = 0;
		boolean inDigits = false;
		for (int i=0; i<len; i++) {
			int ch = str.charAt(i);
			if (ch >= '0' && ch <= '9') {
				result = result*10 + (ch-'0');
				inDigits = true;
			} else if (inDigits && ch != '.') {
				break;
			}
		}
		return result;
	}

	private int testGLES() {
		int gles;
		Debug.logI("Build.VERSION.SDK_INT: " + Build.VERSION.SDK_INT);
		// Below API level 18 there is no probe and 20 is assumed.
		if (Build.VERSION.SDK_INT < 18) {
			gles = 20;
		} else {
			EGL10 egl = (EGL10)EGLContext.getEGL();
			EGLDisplay eglDisplay  = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
			int version[] = new int[2];
			egl.eglInitialize(eglDisplay, version);
			final int[] attributes = new int[] {EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT, EGL10.EGL_NONE};
			EGLConfig[] configs = new EGLConfig[1];
			int[] numConfigs = new int[1];
			egl.eglChooseConfig(eglDisplay, attributes, configs, 1, numConfigs);
			EGLConfig eglConfig = configs[0];
		    // glGetString needs a current context, so a throwaway context is made current on a
		    // window surface backed by an unattached SurfaceTexture.
		    SurfaceTexture surfaceTex = new SurfaceTexture(0);
			EGLSurface eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceTex, null);

			final int[] contextAttrs = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
			EGLContext eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttrs);
			egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
			String glVersion = GLES20.glGetString(GLES20.GL_VERSION);
			String glRenderer = GLES20.glGetString(GLES20.GL_RENDERER);
			Debug.logI("GL_VERSION: " + glVersion);
			Debug.logI("GL_RENDERER: " + glRenderer);

			gles = getNum(glVersion);
			int adreno = getAdrenoID(glRenderer);
			// Adreno 3xx renderers on API level 18 are held at 20, whatever version they report.
			if (adreno >= 300 && adreno < 400 && Build.VERSION.SDK_INT <= 18) {
				gles = 20;
			}

			// Unbinds first, then destroys the context and surface, then releases the texture.
			egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
			egl.eglDestroyContext(eglDisplay, eglContext);
			egl.eglDestroySurface(eglDisplay, eglSurface);
			surfaceTex.release();
		}
		return gles;
	}

	private void waitDraw() {
		try {
			signal_draw.await();
		} catch (InterruptedException e) {
		}
	}

	public int getGLES() {
		return glesNum;
	}

	@Override
	public void onPause() {
		Debug.logI("GLView#onPause()");
		// Skipped until onSurfaceChanged has reported a size. It waits for any frame in flight and
		// sends code 14. Then it requests one paused frame and waits for it, so that frame is
		// drawn before super.onPause stops the GL thread.
		if (glW > 0 && glH > 0) {
			waitDraw();
			sge.onListenerResult(14); //onPause
			isPause = true;
			requestRender();
			waitDraw();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		Debug.logI("GLView#onResume()");
		isPause = false;
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Once sge reports it has finished, touches are consumed and not passed on.
		return sge.isFinish() || Touch.onTouchEvent(event, sge);
	}

	@Override
	public synchronized void requestRender() {
		// A fresh latch unless one is still pending, so a request made meanwhile shares it and
		// every waiter is released by the frame; onDrawFrame counts it down once handled.
		if (signal_draw.getCount() == 0) {
			signal_draw = new CountDownLatch(1);
		}
		// onDrawFrame acts only when this is set, so frames the view draws by itself, such as
		// after a surface change, send no code and leave the latch alone.
		reqRender = true;
		super.requestRender();
	}

	/**
	 * Works like requestRender but is ignored once sge reports it has finished.
	 */
	public void requestRenderEx() {
		if (!sge.isFinish()) {
			requestRender(); //終了済みの時だけ無視
		}
	}

	//Renderer
	protected class Renderer implements GLSurfaceView.Renderer {
	    public void onDrawFrame(GL10 gl) {
	    	if (reqRender) {
	    		reqRender = false;
	    		// While paused, code 15 is sent instead of 8, and the surface is cleared to opaque
	    		// black at the last reported size.
	    		if (isPause) {
	    			sge.onListenerResult(15);
	    			gl.glViewport(0, 0, glW, glH);
	    			gl.glClearColor(0, 0, 0, 1);
	    			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
	    		} else {
	    			sge.onListenerResult(8); //onDrawFrame
	    		}
	    		signal_draw.countDown();
	    	}
	    }

		public void onSurfaceChanged(GL10 gl, int w, int h) {
			Debug.logI("GLView#Renderer#onSurfaceChanged: w = " + w + " / h = " + h);

			int classL = sge.getSysEventNativeClassL();
			int classH = sge.getSysEventNativeClassH();
			int orientation = sge.getOrientation();
			// Sends code 10 with the new orientation, then code 7 with the size, then code 11 with
			// the previous orientation. nowOrientation is updated only after all three, so code 11
			// still carries the old value.
			if (sge.nowOrientation != orientation) {
				int[] params = {classL, classH, 10, orientation}; //onChangedOrientation
				JNI.onListenerResult(params);
			}
			int[] params = {classL, classH, 7, w, h}; //onSurfaceChanged
			JNI.onListenerResult(params);
			if (sge.nowOrientation != orientation) {
				int[] params1 = {classL, classH, 11, sge.nowOrientation}; //onOldOrientation
				JNI.onListenerResult(params1);
				sge.nowOrientation = orientation;
			}

			// Stored last; onPause treats a zero width or height as no surface yet.
			glW = w;
			glH = h;
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			Debug.logI("GLView#Renderer#onSurfaceCreated");

			int[] params = {sge.getSysEventNativeClassL(), sge.getSysEventNativeClassH(), 6}; //onSurfaceCreated
			JNI.onListenerResult(params);
		}
	}
}
