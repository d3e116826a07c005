package com.ValvaLia.CrimeFiles3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import unnamed.AssetStore;
import unnamed.GameView;
import unnamed.IntHeap;
import unnamed.ScriptEngine;
import unnamed.ScriptImage;
import unnamed.ScriptObject;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/** Without a script image the object runtime starts and the per-frame tick runs. */
	@Test
	public void startsTheObjectRuntimeWithoutAScriptImage() throws Exception {
		GameRun run = new GameRun();
		assertTrue(run.waitFor(() -> ScriptObject.objectOrder != null, 5000));
		CLevel.pendingStart = true;
		assertTrue("update() ran", run.waitFor(() -> !CLevel.pendingStart, 5000));
		run.stop();
		assertFalse(CLevel.cameraRelative);
		assertTrue(CLevel.hideOverlay);
		assertNotNull(ScriptObject.objects[0]);
		assertEquals(0, ScriptObject.objectOrder[0]);
		assertEquals(1, ScriptObject.objectCount);
		assertEquals(1, ScriptObject.activeListSize);
		assertEquals(CLevel.clipWidth, GameView.frameBitmap.getWidth());
	}

	/** A script image stored as /allscripts1.bin starts the VM, which runs main and then its frames. */
	@Test
	public void startsTheScriptVmWithAScriptImage() throws Exception {
		ScriptImage image = new ScriptImage();
		int cls = image.addClass(0, 100);
		image.main();
		image.push(0); // main's local 0
		image.newObject(cls).store(0);
		image.load(0).push(7).fstore(50);
		image.load(0).ret(1);
		GameView.appContext = RuntimeEnvironment.getApplication();
		AssetStore.storeData("/allscripts1.bin", image.bytes(), 0, image.bytes().length, true);
		GameRun run = new GameRun();
		assertTrue(run.waitFor(() -> ScriptEngine.frameCount > 3, 5000));
		run.stop();
		assertTrue(CLevel.cameraRelative);
		int root = ScriptEngine.defaultObject;
		assertEquals(7, IntHeap.data[IntHeap.start[root] + ScriptEngine.symbolIndices[50]]);
	}
}
