/*
 * Tests the bridge between native calls and an Android WebView shown over the GL view. Calls are
 * made through asNative, off the UI thread, while the main looper runs what they post. Page events
 * from the WebViewClient are checked as codes and strings recorded on handle H.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

import java.util.Arrays;

public class WebViewTest extends SgeTestBase {
	private ViewGroup container() {
		// The web container is the second child of the current view.
		return (ViewGroup)sge.getCurrentView().getChildAt(1);
	}

	private android.webkit.WebView show(final WebView web, final String url, final int options) throws Exception {
		// The rectangle 1, 2, 3, 4 and colour 0xffffffff are fixed; the created WebView is the
		// container's first child.
		asNative(() -> web.show(url, 1, 2, 3, 4, options, 0xffffffff));
		return (android.webkit.WebView)container().getChildAt(0);
	}

	@Test
	public void pageLoadIsReportedOrCancelled() throws Exception {
		WebView web = new WebView(sge, H);
		android.webkit.WebView view = show(web, "http://example.test/", 0);
		ShadowWebView shadow = shadowOf(view);
		assertEquals("http://example.test/", shadow.getLastLoadedUrl());
		WebViewClient client = shadow.getWebViewClient();
		client.onPageStarted(view, "http://example.test/", null);
		client.onPageFinished(view, "http://example.test/");
		// Page start reports code 3 and page finish reports code 4, with the URL as the finish
		// result's string.
		assertEquals(Arrays.asList(3, 4), codes(H));
		assertEquals("http://example.test/", results(H).get(1).extra);

		asNative(() -> web.load("http://example.test/2", -1));
		asNative(web::cancel);
		client.onPageFinished(view, "http://example.test/2");
		// After cancel, the finish of the cancelled load reports code 1 instead of 4.
		assertEquals(Arrays.asList(3, 4, 1), codes(H));

		asNative(() -> web.move(5, 6, 7, 8));
		assertArrayEquals(new int[]{5, 6, 7, 8}, new int[]{container().getPaddingLeft(), container().getPaddingTop(),
				container().getPaddingRight(), container().getPaddingBottom()});
		asNative(web::hide);
		// Hiding removes the container, leaving only the GL view.
		assertEquals(1, sge.getCurrentView().getChildCount());
	}

	@Test
	public void htmlCodeMailtoAndPostData() throws Exception {
		WebView web = new WebView(sge, H);
		// Option 0x2 loads the string as HTML through loadDataWithBaseURL instead of as a URL.
		android.webkit.WebView view = show(web, "<p>page</p>", 0x2);
		ShadowWebView shadow = shadowOf(view);
		assertEquals("<p>page</p>", shadow.getLastLoadDataWithBaseURL().data);

		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(view, "mailto:someone@example.test"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:someone@example.test", mail.getDataString());
		shadow.getWebViewClient().onPageFinished(view, "about:blank");
		// The about:blank finish sends nothing on the handle.
		assertEquals(0, results(H).size());

		web.setPostData(new byte[]{1});
		asNative(() -> web.load("http://example.test/post", 0));
		// With post data set, the load does not go through loadUrl.
		assertEquals(null, shadow.getLastLoadedUrl());
		asNative(() -> web.load("http://example.test/get", 0));
		// The post data served only one load; the next load goes through loadUrl again.
		assertEquals("http://example.test/get", shadow.getLastLoadedUrl());
	}
}
