/*
 * Runs HttpLoader against an HttpServer on a loopback port the system picks: /echo answers 201
 * with the method and body it received, /stall holds its exchange open until the test releases it.
 * setUp builds the script heap, one object and connection slot 1 before each test, and tearDown
 * releases any stalled handler before destroying connections and stopping the server. Each test
 * waits by polling the event queue or the loader's state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ValvaLia.CrimeFiles3.CLevel;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpLoader against a server on loopback; the completion event goes to the script object. */
@RunWith(RobolectricTestRunner.class)
public class HttpLoaderTest {
	private HttpServer server;
	private String base;
	/**
	 * stalled opens once a /stall request reaches the server; release lets that handler return.
	 */
	private final CountDownLatch stalled = new CountDownLatch(1);
	private final CountDownLatch release = new CountDownLatch(1);
	private HttpLoader loader;
	private int obj;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/echo", ex -> {
			byte[] out = (ex.getRequestMethod() + ":" + new String(ex.getRequestBody().readAllBytes())).getBytes();
			ex.sendResponseHeaders(201, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		// This handler never sends a response, so the request ends only by timeout or cancel.
		server.createContext("/stall", ex -> {
			stalled.countDown();
			try {
				release.await();
			} catch (InterruptedException e) {
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		// The heap and event queue as loadScript sets them up; symbol 16 of the object names its
		// connection, symbol 17 receives the response code.
		ScriptEngine.globalSize = 100;
		ScriptEngine.symbolIndices = new ScriptImage().symbols;
		ScriptEngine.initMemory();
		CLevel.cameraRelative = true;
		obj = IntHeap.allocate(20);
		IntHeap.data[IntHeap.start[obj] + 17] = 1;
		loader = new HttpLoader();
		CLevel.connections[1] = loader;
	}

	@After
	public void tearDown() {
		// Counting release down first lets a still-blocked /stall handler return instead of
		// waiting forever.
		release.countDown();
		CLevel.destroyConnections(true);
		CLevel.cameraRelative = false;
		server.stop(0);
	}

	/**
	 * Polls every 20 ms up to 400 times, about 8 seconds, then asserts, so a condition never met
	 * fails the test rather than hanging it.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}

	@Test
	public void getAndPostLandInTheirBuffersAndQueueTheCompletionEvent() throws Exception {
		ScriptObject.scriptData = new byte[16];
		// The echoed body is expected at offset 4 of scriptData, read back below as the four bytes
		// of "GET:".
		assertEquals(1, loader.startRequest(obj, base + "/echo", 4, 8));
		// A completion adds three queue entries: entry 1 holds 13 and entry 2 the object handle.
		await(() -> ScriptEngine.eventQueueSize == 3);
		assertEquals("GET:", new String(ScriptObject.scriptData, 4, 4));
		assertEquals(13, ScriptEngine.eventQueue[1]);
		assertEquals(obj, ScriptEngine.eventQueue[2]);
		assertEquals(201, IntHeap.data[IntHeap.start[obj] + 18]);
		// Asked in upper case, the name still finds the server's length header, 4 for "GET:".
		assertEquals("4", loader.getHeader("CONTENT-LENGTH"));
		assertNull(loader.getHeader("X-None"));
		loader.postData = "a b".getBytes();
		loader.startPostRequest(obj, base + "/echo", 0, 3, 0, 0);
		// The second completion brings the queue to six entries.
		await(() -> ScriptEngine.eventQueueSize == 6);
		assertEquals("POST:a b", new String(loader.responseData));
	}

	@Test
	public void timeoutEndsTheRequest() throws Exception {
		// With 300 ms the stalled request ends with -1 at offset 18 in place of a status code.
		loader.timeout = 300;
		loader.startRequest(obj, base + "/stall", 0, 0);
		await(() -> ScriptEngine.eventQueueSize == 3);
		assertEquals(-1, IntHeap.data[IntHeap.start[obj] + 18]);
	}

	@Test
	public void cancelEndsTheRunningRequestAndDestroyKeepsTheSlots() throws Exception {
		loader.startRequest(obj, base + "/stall", 0, 0);
		// Waiting here makes sure the request is in flight before cancel is called.
		stalled.await();
		loader.cancel();
		await(() -> !loader.isBusy());
		assertEquals(20, loader.checkState(obj));
		CLevel.destroyConnections(true);
		loader.join(3000);
		assertFalse(loader.isAlive());
		assertNull(CLevel.connections[1]);
	}
}
