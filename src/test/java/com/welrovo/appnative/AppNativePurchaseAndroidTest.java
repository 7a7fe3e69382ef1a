/*
 * Checks receipt verification on Robolectric by pointing the JVM's HTTP proxy at a loopback
 * HttpServer, calling AppNativePurchaseConnectVerifyReceipt, then polling the "UnityPlayer" log
 * tag for the message the game object received. The responder records each raw query string and
 * replies with the status and body the test sets, blocking on a latch first so a check can be held
 * in flight. Each test starts from ReceiptChecker.cancel() and an empty log.
 */
package com.welrovo.appnative;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AppNativePurchaseAndroidTest {

	// The receipt server as the tests' own responder: the one place that answers paid.
	private HttpServer responder;
	/**
	 * Volatile because the server's handler thread reads these while the test thread changes them.
	 */
	private volatile int status = 200;
	private volatile String answer = "1";
	/**
	 * A count of 0 lets await return at once; a test swaps in a count of 1 to hold the reply back.
	 */
	private volatile CountDownLatch hold = new CountDownLatch(0);
	/**
	 * Added to from the server thread and read from the test thread, so it uses a thread-safe
	 * list.
	 */
	private final List<String> queries = new CopyOnWriteArrayList<>();

	@Before
	public void cleanState() throws IOException {
		ReceiptChecker.cancel();
		ShadowLog.clear();
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		responder = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		responder.createContext("/app/receipt_verify.php", exchange -> {
			queries.add(exchange.getRequestURI().getRawQuery());
			try {
				// The wait is capped, so a latch that is never counted down still lets the reply
				// go out after 10 seconds.
				hold.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] body = answer.getBytes();
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		responder.start();
		// Any plain-http request the plugin makes is routed to this server, whatever host it
		// names.
		proxyTo(responder.getAddress().getPort());
	}

	@After
	public void stop() {
		responder.stop(0);
		// Cleared so that later tests in the same JVM do not inherit the proxy.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private static void proxyTo(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	private static boolean verify() {
		return AppNativePurchaseAndroid.AppNativePurchaseConnectVerifyReceipt(
				"item1", "receipt-data", "sig+/=", "payload 1", "Shop", "OnVerified");
	}

	// What the game object is sent, once the AsyncTask and the main looper have run.
	private static String sent() throws InterruptedException {
		// Polls for up to 200 × 25 ms = 5 s, idling the main looper each round so posted callbacks
		// run; if nothing arrives, get(0) throws.
		for (int i = 0; i < 200 && ShadowLog.getLogsForTag("UnityPlayer").isEmpty(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		String message = ShadowLog.getLogsForTag("UnityPlayer").get(0).msg;
		// Clearing the log means the next call sees only newer messages.
		ShadowLog.clear();
		return message;
	}

	@Test
	public void verifiedReceiptTellsTheGameTrue() throws Exception {
		assertTrue(verify());
		assertEquals("Shop.OnVerified(true/item1)", sent());
		// The signature's '+', '/' and '=' become %2B, %2F and %3D, and the space in the payload
		// becomes %20 rather than '+'.
		assertEquals("receipt=cmVjZWlwdC1kYXRh&signature=sig%2B%2F%3D&devpayload=payload%201", queries.get(0));
	}

	@Test
	public void standInReceiptServerAnswersUnpaid() throws Exception {
		// Binds port 0 just long enough to learn a free port, which is then handed to
		// ReceiptServer.
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// Reflection is needed because ReceiptServer sits in the default package, which cannot be
		// imported.
		Class.forName("ReceiptServer").getMethod("main", String[].class)
				.invoke(null, (Object) new String[] {String.valueOf(port)});
		// Overrides the proxy set in cleanState, so the responder receives nothing in this test.
		proxyTo(port);
		verify();
		assertEquals("Shop.OnVerified(false/item1)", sent());
	}

	@Test
	public void otherAnswersAndErrorsTellTheGameFalse() throws Exception {
		// Any body other than "1" must yield false, and so must a 500 status even with body "1".
		for (String other : new String[] {"-2", "-3", "unknown"}) {
			answer = other;
			verify();
			assertEquals(other, "Shop.OnVerified(false/item1)", sent());
		}
		answer = "1";
		status = 500;
		verify();
		assertEquals("Shop.OnVerified(false/item1)", sent());
	}

	@Test
	public void secondCheckWhileOneRunsIsRefused() throws Exception {
		hold = new CountDownLatch(1);
		// The first request is held by the latch, so the second call arrives while the first is
		// still in flight.
		verify();
		verify();
		hold.countDown();
		assertEquals("Shop.OnVerified(true/item1)", sent());
		// Gives a second check time to surface before asserting that only one query and one
		// message occurred.
		Thread.sleep(300);
		ShadowLooper.idleMainLooper();
		assertEquals(1, queries.size());
		assertTrue(ShadowLog.getLogsForTag("UnityPlayer").isEmpty());
	}
}
