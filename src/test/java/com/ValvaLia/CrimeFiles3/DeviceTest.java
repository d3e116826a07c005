package com.ValvaLia.CrimeFiles3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Contacts;
import android.telephony.SmsManager;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSmsManager;
import unnamed.AssetStore;
import unnamed.GameView;
import unnamed.ScriptEngine;
import unnamed.SoundManager;

/** Sound; SMS, contacts, vibration and connectivity with the activity started and its game thread stopped. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
	/**
	 * Broadcasts a connectivity change with the "noConnectivity" and "networkInfo" extras, then
	 * idles the main looper so the receiver has run before the caller asserts.
	 */
	private static void connectivity(boolean none, NetworkInfo info) {
		Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
		intent.putExtra("noConnectivity", none);
		intent.putExtra("networkInfo", info);
		CrimeFiles3.appContext.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void smsContactsVibrationAndConnectivity() throws Exception {
		// The game thread is stopped first so that it cannot change the statics checked below.
		GameRun run = new GameRun();
		run.stop();
		Activity activity = run.controller.get();

		CLevel.sendSms("5550100", "hello");
		// The result is 1 after the send and becomes 2 once the sent intent reports RESULT_OK.
		assertEquals(1, CLevel.smsResult);
		ShadowSmsManager.TextSmsParams sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("5550100", sent.getDestinationAddress());
		// The sent PendingIntent is fired by hand, and the looper is idled so its receiver runs.
		sent.getSentIntent().send(activity, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, CLevel.smsResult);

		// Rows of the old contacts provider (person, name, data); a row without a name is skipped.
		RoboCursor contacts = new RoboCursor();
		contacts.setColumnNames(Arrays.asList("person", "name", "data"));
		contacts.setResults(new Object[][] {{1, "Dora", "d@example.org"}, {2, null, "x"}, {3, "Carl Anders", "c@example.org"},
				{4, "Anna Berg", "5550101"}, {5, "Ben Adler", "b@example.org"}, {4, "Anna Berg", "5550102"}});
		shadowOf(activity.getContentResolver()).setCursor(Contacts.ContactMethods.CONTENT_URI, contacts);
		// Six rows give 5 entries: the nameless row is dropped, and both rows of person 4 are
		// kept.
		assertEquals(5, CLevel.loadContacts(0, 0));
		// Entries are sorted by name, and duplicates stay as separate entries.
		assertArrayEquals(new String[] {"Anna Berg", "Anna Berg", "Ben Adler", "Carl Anders", "Dora"}, CLevel.sortedKeys);
		// keyValues follows the sorted order, so index 3 is Carl Anders's data.
		assertEquals("c@example.org", CLevel.keyValues[3]);
		// Group 0 (Anna Berg) holds two entries; the slots of a list run downwards from -5.
		ScriptEngine.stringSlots = new char[8][];
		ScriptEngine.stringWidths = new short[8];
		assertTrue(CLevel.storeGroupValue(0, 1, -1));
		// Entry 1 of group 0 is stored but entry 2 is not.
		assertFalse(CLevel.storeGroupValue(0, 2, -1));
		CLevel.fillGroupEntries(0, 4, -5, -1);
		assertEquals("Dora", ScriptEngine.getStringAt(2));
		assertEquals(2, CLevel.searchText("an"));
		CLevel.fillGroupEntries(0, 2, -5, -1);
		assertEquals("Carl Anders", ScriptEngine.getStringAt(4));

		assertTrue(CrimeFiles3.vibrationSupported);
		assertTrue(CLevel.vibrate(1, 50));
		// Durations under 100 ms are raised to 100.
		assertEquals(100, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

		connectivity(true, null);
		assertTrue(CLevel.noConnection);
		connectivity(false, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertFalse(CLevel.noConnection);
		// State 1 is reported while wifi is the connected network.
		assertEquals(1, ConnectionMonitor.getConnectionState());
		// wifi lost while mobile data stays up: the active network counts
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		connectivity(false, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		assertFalse(CLevel.noConnection);
		// State 2 is reported once mobile data is the active network.
		assertEquals(2, ConnectionMonitor.getConnectionState());
	}

	/** Sound data stored as entries; loadPlayer hands it to MediaPlayer through a file descriptor. */
	@Test
	public void effectAndBackgroundPlayPauseResumeAndStop() {
		// Every data source reports 60 s and no preparation delay, so the shadow players can be
		// prepared.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// The context and game id are set before AssetStore is used, because no activity is
		// started in this test.
		GameView.appContext = RuntimeEnvironment.getApplication();
		CLevel.activeGameId = 0;
		byte[] sound = {1, 2, 3, 4};
		// s.map: an empty first run, then a one-byte run, so one effect (snd0) is preloaded.
		AssetStore.storeData("/s.map", new byte[] {0, 1, 0}, 0, 3, true);
		AssetStore.storeData("/snd0", sound, 0, 4, true);
		AssetStore.storeData("/music.mp3", sound, 0, 4, true);
		// Clearing the manager makes initSoundManager build a new one that reads the s.map stored
		// above.
		CrimeFiles3.soundManager = null;
		CrimeFiles3.initSoundManager();
		SoundManager sounds = CrimeFiles3.soundManager;
		sounds.playEffect(0, false);
		assertTrue(sounds.isEffectPlaying(0));
		sounds.pauseEffect(0);
		assertFalse(sounds.isEffectPlaying(0));
		// stopEffect also empties the effect's slot.
		SoundManager.stopEffect(0);
		assertNull(SoundManager.effectPlayers[0]);

		// The key flags that onHidden and onShown clear, as the view's surface set-up makes them.
		GameView.keyHeldFlags = new byte[35];
		GameView.keyPressFlags = new byte[35];
		GameView.keyReleaseFlags = new byte[35];
		SoundManager.playBackground("music.mp3", 0, true);
		assertTrue(sounds.isBackgroundPlaying());
		// Hiding the view pauses the background track, and showing it resumes the track.
		GameView.onHidden();
		assertFalse(sounds.isBackgroundPlaying());
		GameView.onShown();
		assertTrue(sounds.isBackgroundPlaying());
		// A new track releases the player of the one before.
		MediaPlayer first = SoundManager.bgPlayer;
		SoundManager.playBackground("music.mp3", 0, true);
		// END is the shadow's state after release().
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		SoundManager.stopBackground(0);
		assertFalse(sounds.isBackgroundPlaying());
		// close() also drops the background player.
		sounds.close();
		assertNull(SoundManager.bgPlayer);
	}
}
