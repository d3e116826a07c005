package com.ValvaLia.CrimeFiles3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.AssetStore;
import unnamed.FileStorage;
import unnamed.GameView;

/** Record and asset stores, the registry record, and a game package served on loopback. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
	@Before
	public void setUp() {
		// AssetStore needs the context, and reloadEntries rebuilds its index from this test's
		// storage.
		GameView.appContext = RuntimeEnvironment.getApplication();
		AssetStore.reloadEntries();
	}

	/**
	 * An entry header is a Pascal-string name followed by the offset and the size, each as a
	 * little-endian int.
	 */
	private static void entry(ByteArrayOutputStream out, String name, int offset, int size) {
		CLevel.writePascalString(out, name, 1, 1);
		CLevel.writeIntLittleEndian(out, offset);
		CLevel.writeIntLittleEndian(out, size);
	}

	/** Header (format 0, id, version, name), then the bundle: count, entry headers, data. */
	private static byte[] pack() throws Exception {
		byte[] raw = "plain text".getBytes();
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream z = new GZIPOutputStream(gz)) {
			z.write("packed text".getBytes());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0, 0});
		CLevel.writeIntLittleEndian(out, 77);
		// This value reads back as version "1.2.3": 1*1000000 + 2*1000 + 3.
		CLevel.writeIntLittleEndian(out, 1002003);
		CLevel.writePascalString(out, "pack", 1, 1);
		out.write(new byte[] {2, 0});
		// An entry's offset counts from the end of its own header.
		entry(out, "raw.txt", 1 + 5 + 8, raw.length);
		// b.bin's data follows raw.txt's 10 bytes.
		entry(out, "b.bin", raw.length, gz.size());
		out.write(raw);
		gz.writeTo(out);
		return out.toByteArray();
	}

	@Test
	public void servedPackageIsInstalledAndItsAssetsOpen() throws Exception {
		CrimeFiles3.scriptView = new GameView(GameView.appContext);
		byte[] body = pack();
		String[] query = new String[1];
		// Port 0 lets the system pick a free port.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/pkg", ex -> {
			query[0] = ex.getRequestURI().getQuery();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		try {
			// No base URL exists for a server-relative path: it fails at once, and the downloader
			// is free again for the next request.
			assertEquals(1, CLevel.requestGameUrl("/pkg", 5));
			// A result of 0 means the download and install succeeded; the query and version checks
			// below depend on it.
			assertEquals(0, CLevel.requestGameUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/pkg", 5));
		} finally {
			server.stop(0);
		}
		assertEquals("game=5&rle=0&touch=1", query[0]);
		assertEquals("1.2.3", AssetStore.getVersionString(5));
		CLevel.activeGameId = 5;
		try {
			assertEquals("plain text", new String(CLevel.openResource("raw.txt").readAllBytes()));
			// Lookup ignores case and the leading slash, and the gzip entry comes back inflated.
			assertEquals("packed text", new String(CLevel.openResource("/B.BIN").readAllBytes()));
			// Sounds are read by name, the sound folder's prefix dropped.
			assertArrayEquals("plain text".getBytes(), CLevel.readResource("/snd/raw.txt", false));
		} finally {
			CLevel.activeGameId = 0;
			// The loading screen's sprite set has no name here, and its error report stays behind.
			GameView.crashReport = "";
		}
	}

	@Test
	public void recordsAreWrittenReadListedAndDeletedAndLargeEntriesChunked() throws Exception {
		// Offset 1 and length 3 skip the 9, and record names ignore case.
		FileStorage.open("Rec1", true).writeChunk(new byte[] {9, 1, 2, 3}, 1, 3);
		assertArrayEquals(new byte[] {1, 2, 3}, FileStorage.open("REC1", false).readAll(0));
		assertTrue(Arrays.asList(FileStorage.listFiles()).contains("rec1"));
		FileStorage.delete("rec1");
		// Opening with true writes nothing, so the deleted record still reports 0.
		assertEquals(0, FileStorage.open("rec1", true).exists());
		// The array is 1 MB + 10, so the marked byte at 1 MB + 3 falls in a later chunk.
		byte[] big = new byte[1024 * 1024 + 10];
		big[1024 * 1024 + 3] = 7;
		assertEquals(0, AssetStore.storeData("/Big.dat", big, 0, big.length, true));
		assertTrue(AssetStore.exists("big.datchunk1"));
		// readBytes joins the chunks back into one array.
		assertArrayEquals(big, AssetStore.readBytes("/big.dat"));
		AssetStore.deleteEntry("big.dat", true);
		assertFalse(AssetStore.exists("big.dat"));
		// 50 KB chunks, the last one shorter
		assertEquals(60000, AssetStore.storeChunked("odd", 60000, false));
		// With 50 KB chunks, 60000 = 51200 + 8800, so "odd1" holds 8800 bytes.
		assertEquals(60000 - 50 * 1024, AssetStore.getEntryLength("odd1"));
	}

	/** Store names are lowercased, so the kept and removed names are matched in lower case. */
	@Test
	public void purgeKeepsPurchaseSavesAndRemoveAppDeletesItsC4mRecord() {
		byte[] one = {1};
		AssetStore.storeApp(4, "four", 1, 0, new byte[] {0, 0}, 0, 2);
		AssetStore.storeData("C4M4", one, 0, 1, true);
		// removeApp(4) also deletes the "c4m4" record.
		AssetStore.removeApp(4);
		assertFalse(AssetStore.exists("c4m4"));
		AssetStore.storeData("IAstate", one, 0, 1, true);
		AssetStore.storeData("purchaseSave", one, 0, 1, true);
		AssetStore.storeData("other", one, 0, 1, true);
		// purgeAll keeps only the purchase saves named here.
		AssetStore.purgeAll();
		assertTrue(AssetStore.exists("iastate"));
		assertTrue(AssetStore.exists("purchasesave"));
		assertFalse(AssetStore.exists("other"));
	}

	@Test
	public void registryRecordRoundTrips() {
		CLevel.activeGameId = 3;
		CLevel.registryId = 1234;
		CLevel.completionCode = 999;
		CLevel.paused = true;
		CLevel.saveSettings(9);
		// The fields are cleared so that loadRegistry has to restore each of them.
		CLevel.registryId = 0;
		CLevel.registryFlagA = false;
		CLevel.lastLevelId = -1;
		CLevel.paused = false;
		CLevel.loadRegistry();
		// paused is read before the statics are reset for later tests.
		boolean paused = CLevel.paused;
		CLevel.activeGameId = 0;
		CLevel.completionCode = -1;
		CLevel.paused = false;
		assertEquals(1234, CLevel.registryId);
		assertTrue(CLevel.registryFlagA);
		assertEquals(9, CLevel.lastLevelId);
		assertTrue(paused);
	}
}
