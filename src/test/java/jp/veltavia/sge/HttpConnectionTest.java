/*
 * Runs HttpConnection against a local HttpServer on a free port. The body is taken from progress
 * results and the final status from the done result. The server echoes the method and body on
 * /echo, answers 404 with "not here" on any other path, and always adds an X-Sge header. A result
 * hook reads that header through getResponseHeaderFields while the callbacks run.
 */
package jp.veltavia.sge;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HttpConnectionTest extends SgeTestBase {
	private HttpServer server;
	private String url;
	private HttpConnection connection;
	/** The response headers, as read during the callbacks. */
	private final List<String> headers = new CopyOnWriteArrayList<>();

	/** Answers /echo with the request's method and body, anything else with 404 and an error body. */
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system choose a free port, and url is built from the bound one.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			boolean echo = exchange.getRequestURI().getPath().equals("/echo");
			byte[] answer = echo ? (exchange.getRequestMethod() + ":" + new String(body, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8)
					: "not here".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("X-Sge", "yes");
			exchange.sendResponseHeaders(echo ? 200 : 404, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		ShadowJNI.onResult = result -> {
			// Fields are null until headers are known, so those results add nothing.
			String[] fields = connection.getResponseHeaderFields();
			if (fields != null) {
				headers.addAll(Arrays.asList(fields));
			}
		};
	}

	@After
	public void stopServer() {
		// Clearing the hook keeps it from reading connection in other tests.
		ShadowJNI.onResult = null;
		server.stop(0);
	}

	/** Runs a request and returns its results once OnDone or OnError has come, with the body read from OnProgress. */
	private List<ShadowJNI.Result> request(String path, String method, byte[] body, ByteArrayOutputStream read) throws Exception {
		// Clearing keeps codes from an earlier request from ending the wait at once.
		ShadowJNI.results.clear();
		connection = new HttpConnection(H);
		connection.request(path, method, new String[]{"X-Test", "1"}, body, false, 5000);
		// Polls up to 500 times 10 ms, about 5 s, until code 0 (error) or 1 (done) appears.
		for (int i = 0; i < 500 && !codes(H).contains(0) && !codes(H).contains(1); i++) {
			Thread.sleep(10);
		}
		List<ShadowJNI.Result> results = results(H);
		for (ShadowJNI.Result r : results) {
			if (r.ints[2] == 2) {
				// Code 2 results carry the bytes in extra and their count in ints[5].
				read.write((byte[])r.extra, 0, r.ints[5]);
			}
		}
		return results;
	}

	@Test
	public void getAndPostReportBodyThenDone() throws Exception {
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		List<ShadowJNI.Result> r = request(url + "/echo", "GET", null, read);
		assertEquals(Arrays.asList(2, 1), codes(H));
		assertEquals("GET:", read.toString("UTF-8"));
		// The 4-byte body "GET:" arrives in one progress result whose ints 3 to 5 are 100, 4 and
		// 4.
		assertArrayEquals(new int[]{100, 4, 4}, Arrays.copyOfRange(r.get(0).ints, 3, 6));
		assertEquals(200, r.get(1).ints[3]);
		assertTrue(headers.contains("yes"));

		read.reset();
		r = request(url + "/echo", "POST", "a=1".getBytes(StandardCharsets.UTF_8), read);
		assertEquals("POST:a=1", read.toString("UTF-8"));
		assertEquals(200, r.get(r.size() - 1).ints[3]);
	}

	@Test
	public void notFoundGivesItsErrorBodyAndClosedPortAnError() throws Exception {
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		List<ShadowJNI.Result> r = request(url + "/missing", "GET", null, read);
		assertEquals("not here", read.toString("UTF-8"));
		// A 404 still ends with code 1 carrying the status, and its error body is read.
		assertEquals(Arrays.asList(1, 404), Arrays.asList(r.get(r.size() - 1).ints[2], r.get(r.size() - 1).ints[3]));

		// Binding and closing a socket gives a port nothing listens on, so the request yields only
		// code 0.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int closed = socket.getLocalPort();
		socket.close();
		request("http://127.0.0.1:" + closed + "/", "GET", null, read);
		assertEquals(Arrays.asList(0), codes(H));
	}
}
