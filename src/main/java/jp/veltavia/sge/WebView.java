/*
 * Embeds an Android WebView inside the SGE current view and reports its page events to native
 * code. Most public methods hand their private underscore counterpart to sge.runOnUiThreadWait,
 * while the credential and post-data setters only store values for later loads. One state int
 * carries caller option bits in its low 16 bits and load-tracking bits above them. show must run
 * first to build the view, install the event client, load the URL and add a padded container, and
 * hide tears it all down. Each event is sent to JNI.onListenerResult with the split native handle
 * and an event code.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

public class WebView {
	/**
	 * Bits below 0x10000 are options passed to show or load; bits from 0x10000 up are internal
	 * load tracking that load_ keeps when options are replaced.
	 */
	private static final int STT_OPEN_BROWSER = 0x1;
	private static final int STT_HTML_CODE = 0x2;
	private static final int STT_CLEAR_CACHE = 0x4;
	private static final int STT_DISABLE_LONGPRESS = 0x8;
	private static final int STT_FIT_WIDTH = 0x800;
	/**
	 * STT_LOAD means a load is being tracked and its events reported; STT_CANCEL is a cancel made
	 * during the should-start callback; STT_CANCELED turns the finish report into OnCancel.
	 */
	private static final int STT_LOAD = 0x10000;
	private static final int STT_CANCEL = 0x20000;
	private static final int STT_CANCELED = 0x40000;
	private static final int STT_SHOULDSTARTLOAD = 0x10000000;
	private static final int STT_BUGWORKAROUND = 0x1000;
	private static final int STT_SYS_MASK = 0xffff0000;
	
	/**
	 * Event codes sent as the third element of the int array given to JNI.onListenerResult.
	 */
	private static final int OnError = 0;
	private static final int OnCancel = 1;
	private static final int OnShouldStartLoad = 2;
	private static final int OnPageStart = 3;
	private static final int OnPageFinish = 4;
	
	private SGE sge;
	/**
	 * The 64-bit native handle is stored as two ints so it fits the int array sent back, e.g.
	 * 0x0000000112345678 gives L=0x12345678 and H=0x1.
	 */
	private int nativeClassL;
	private int nativeClassH;

	private android.webkit.WebView webView;
	private FrameLayout lay;
	private String htmlCode;
	private String username, password, host, realm;
	private byte[] postdata;
	private int state;
	
	public WebView(SGE sge, long nativeClass) {
		this.sge = sge;
		nativeClassL = (int) (nativeClass & 0xffffffffL);
		nativeClassH = (int) ((nativeClass >> 32) & 0xffffffffL);
	}

	/**
	 * Acts only while a load is tracked; when called inside shouldOverrideUrlLoading it also sets
	 * STT_CANCEL so that callback reports OnCancel.
	 */
	private void cancel_() {
		if ((state & STT_LOAD) != 0) {
			if ((state & STT_SHOULDSTARTLOAD) != 0)
				state |= STT_CANCEL;
			state |= STT_CANCELED;
			
			webView.stopLoading();
		}
	}	
	private void hide_() {
		// Needs a prior show_, since lay and webView are used directly; the client is cleared
		// before destroy so no callback runs against a destroyed view.
		sge.getCurrentView().removeView(lay);
		lay.removeView(webView);
		lay = null;
		
		if ((state & STT_LOAD) != 0)
			webView.stopLoading();
		webView.setWebViewClient(null);
		webView.destroy();
		webView = null;
	}	
	/**
	 * Picks one load path: post data first, then inline HTML, then a plain URL, and marks the load
	 * as tracked.
	 */
	private void loadSel(String url) {
		state |= STT_LOAD;
		
		if ((state & STT_CLEAR_CACHE) != 0)
			webView.clearCache(true);
		
		if((state & STT_FIT_WIDTH) != 0) {
			webView.getSettings().setLoadWithOverviewMode(true);
			webView.getSettings().setUseWideViewPort(true);
		}
		
		if (postdata != null) {
			webView.postUrl(url, postdata);
			// Post data is used once; later loads go back to GET or HTML.
			postdata = null;
		} else {		
			if ((state & STT_HTML_CODE) != 0) {
				// The HTML is kept so the mailto branch can load it again after its reload.
				htmlCode = url;
				webView.loadDataWithBaseURL("about:blank", url, "text/html", "utf-8", null);
			} else {
				htmlCode = null;
				webView.loadUrl(url);
			}
		}
	}	
	/**
	 * A negative flag keeps the current options; otherwise the low bits are replaced, e.g. state
	 * 0x10009 with flag 0x2 gives 0x10002, and any tracked load is cancelled first.
	 */
	private void load_(String url, int flag) {
		if (flag >= 0) {
			state &= STT_SYS_MASK;
			state |= flag;
		}
		cancel_();
		loadSel(url);
	}	
	private void move_(int left, int top, int right, int bottom) {
		lay.setPadding(left, top, right, bottom);
	}
	private void reload_() {
		webView.reload();
	}
	private void show_(final String url, final int left, final int top, final int right, final int bottom, int bgColor) {
		final Context context = sge.getContext(); 
		webView = new android.webkit.WebView(context);
		
		// Stored credentials are wiped from the WebView database, then the given ones are saved
		// for host and realm, where onReceivedHttpAuthRequest reads them back.
		if (username != null) {
			WebViewDatabase webDB = WebViewDatabase.getInstance(context);
			webDB.clearHttpAuthUsernamePassword();
			webView.setHttpAuthUsernamePassword(host, realm, username, password);
		}
		
		webView.setBackgroundColor(bgColor);

		webView.setWebViewClient(new WebViewClient() {
			// Cookie string last read for a loaded resource, written back when the page finishes.
			private String loginCookie;

			@Override
			public void onLoadResource(android.webkit.WebView view, String url) {
				Debug.logI("onLoadResource: " + url);
				loginCookie = CookieManager.getInstance().getCookie(url); // cookie backup
			}

			@Override
			public void onPageFinished(android.webkit.WebView view, String url) {
				Debug.logI("onPageFinished: " + url);
				super.onPageFinished(view, url);
				
				if (loginCookie != null)
					CookieManager.getInstance().setCookie(url, loginCookie); // cookie restore

				// Reports finish, or cancel if cancel_ ran, only for a tracked load, then clears
				// both bits for the next load.
				if ((state & STT_LOAD) != 0)
					JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, ((state & STT_CANCELED) == 0) ? OnPageFinish : OnCancel }, url);
				state &= ~(STT_LOAD | STT_CANCELED);
				
				webViewLoadComplete(view); // optimization
				
				System.gc(); // ensure memory free 
			}

			@Override
			public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon) {
				Debug.logI("onPageStarted: " + url);
				super.onPageStarted(view, url, favicon);
				
				if ((state & STT_LOAD) != 0)
					JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnPageStart }, url);
			}

			@Override
			public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl) {
				Debug.logI("onReceivedError: " + description + " URL:" + failingUrl);

				// Errors are reported whether or not a load is tracked.
				state &= ~(STT_LOAD | STT_CANCELED);
				JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnError }, failingUrl);
			}

			@Override
			public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler, String host, String realm) {
				Debug.logI("onReceivedHttpAuthRequest: host=" + host + " / realm=" + realm);

				if (handler.useHttpAuthUsernamePassword() && view != null) {
					String[] up = null;
					String domain = host;
					// Drops a port suffix before lookup, e.g. "host:8080" becomes "host".
					int pos = host.lastIndexOf(":");
					if (pos >= 0)
						domain = host.substring(0, pos);						
					up = view.getHttpAuthUsernamePassword(domain, realm);
					// Only a stored pair of exactly two entries is used; otherwise the default
					// handling runs.
					if (up != null && up.length == 2) {
						handler.proceed(up[0], up[1]);
						return;
					}
					
					Debug.logD("Could not find username/password for domain: " + host + " with realm = " + realm);
				}
				
				super.onReceivedHttpAuthRequest(view, handler, host, realm);
			}

			@Override
			public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url) {
				boolean ret = false;
				Debug.logI("shouldOverrideUrlLoading: " + url);
				
				// Each navigation starts a new tracked load with no cancel pending.
				state &= ~STT_CANCELED;
				state |= STT_LOAD;

				// if mailto:xxxxx then open system mailto
				if(url.startsWith("mailto:")){
					// A mailto link goes to the system, is not tracked, and the page is reloaded,
					// with saved HTML loaded again.
					Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
					if (intent != null) {
			            state &= ~STT_LOAD;
			            context.startActivity(intent);
			            view.reload();
			            
			            // restore if html code
			            if (htmlCode != null)
			            	webView.loadDataWithBaseURL("about:blank", htmlCode, "text/html", "utf-8", null);
			            
			            return true;
					}
				}

				// onShouldStartLoad
				state |= STT_SHOULDSTARTLOAD;				
				JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnShouldStartLoad }, url);
				state &= ~STT_SHOULDSTARTLOAD;
				
				if ((state & STT_CANCEL) != 0) {
					// Clearing STT_LOAD here means later events for this navigation are not
					// reported.
					state &= ~(STT_LOAD | STT_CANCEL | STT_CANCELED);
					JNI.onListenerResult(new int[] { nativeClassL, nativeClassH, OnCancel }, url);
				} else if ((state & STT_OPEN_BROWSER) != 0) {					
					// With the open-browser option the URL goes to an external activity and true
					// keeps it out of this WebView.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					if (intent != null) {
						state &= ~STT_LOAD;
						context.startActivity(intent);
						ret = true;
					}
				}

				return ret;				
			}
		});

		// disable long press click
		if ((state & STT_DISABLE_LONGPRESS) != 0) {
			webView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
		}
		
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDomStorageEnabled(true);

		// keep the DOM storage database in the app's private directory
		String dbPath = context.getDir("localstorage", Context.MODE_PRIVATE).getPath();
		webView.getSettings().setDatabasePath(dbPath);

		// Open webView on a bottom with focus
        webView.requestFocus(View.FOCUS_DOWN);
		
        // *** load ***
        loadSel(url);
		
		// *** create WebView's container ***
		lay = new FrameLayout(context);
		// With this option the container gets an almost fully transparent background.
		if((state & STT_BUGWORKAROUND) != 0)
			lay.setBackgroundColor(0x01000000); // part of bug workaround
		lay.setPadding(left, top, right, bottom);

		// add webView
		lay.addView(webView);

		// add to current view
		sge.getCurrentView().addView(lay);
	}
	
	@SuppressWarnings("deprecation")
	private void webViewLoadComplete(android.webkit.WebView view) {
		view.clearAnimation();
		view.clearDisappearingChildren();
		view.destroyDrawingCache();
		view.freeMemory();		
	}
	
	/**
	 * Each public wrapper hands its private method to runOnUiThreadWait with the arguments
	 * captured as finals.
	 */
	public void cancel() {
		sge.runOnUiThreadWait(new Runnable() {
			public void run() {
				cancel_();
			}
		});
	}	
	public void hide() {
		sge.runOnUiThreadWait(new Runnable() {
			public void run() {
				hide_();
			}
		});
	}	
	public void load(final String url, final int flag) {
		sge.runOnUiThreadWait(new Runnable() {
			public void run() {
				load_(url, flag);
			}
		});
	}	
	public void move(final int left, final int top, final int right, final int bottom) {
		sge.runOnUiThreadWait(new Runnable() {
			public void run() {
				move_(left, top, right, bottom);
			}
		});
	}
	public void reload() {
		sge.runOnUiThreadWait(new Runnable() {
			public void run() {
				reload_();
			}
		});
	}
	/**
	 * Only stored; show_ reads them, so they must be set before show.
	 */
	public void setAuthUsernamePassword(String username, String password, String host, String realm) {
		this.username = username;
		this.password = password;
		this.host = host;
		this.realm = realm;
	}
	/**
	 * Read by the next loadSel and then cleared.
	 */
	public void setPostData(byte[] data) {
		this.postdata = data;
	}	
	public void show(final String url, final int left, final int top, final int right, final int bottom, int options,
			final int bgColor) {
		// save WebView settings
		state = options;
		
		// post
		sge.runOnUiThreadWait(new Runnable() {
			public void run() {
				show_(url, left, top, right, bottom, bgColor);
			}
		});
	}
	
}
