/*
 * Plays one background track or a playlist, plus up to 64 numbered sound effects, each in a
 * prepared MediaPlayer, with all state in static fields. Resources are copied to a temporary
 * private file so MediaPlayer can open them by file descriptor. For a playlist the next track is
 * prepared ahead in nextBgPlayer, and onCompletion swaps it in, advances the index and prepares
 * the one after.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.ValvaLia.CrimeFiles3.CLevel;
import com.ValvaLia.CrimeFiles3.CrimeFiles3;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

// Plays background music playlists and sound effects through MediaPlayer.

public class SoundManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
  public static MediaPlayer bgPlayer;

  public static boolean paused = false;
  public static boolean soundsMuted = false;

  /**
   * Slot i holds the player for effect id i, and effectPaths[i] its resource so it can be
   * reloaded.
   */
  public static MediaPlayer effectPlayers[] = new MediaPlayer[64];

  public static String effectPaths[] = new String[64];
  public static int effectVolume = 100;

  public static boolean loopPlaylist = false;
  public static int bgVolume = 100;

  private static String playlistPaths[] = null;
  /**
   * Per-track flags parallel to playlistPaths: -1 loops that track forever, any other value plays
   * it once.
   */
  private static int playlistLoops[] = null;

  private static int playlistIndex = 0;

  public static byte mapKeyALength;
  /**
   * Two length-prefixed byte sequences read from the map resource; the second's length sets how
   * many effects the constructor loads.
   */
  public static byte mapKeyA[];
  public static byte mapKeyBLength;
  public static byte mapKeyB[];

  public static MediaPlayer nextBgPlayer;

  public SoundManager()
  {
    try
    {
      InputStream is = CLevel.openResource("/s.map");

      // Layout is a length byte, that many bytes, then a second length byte and its bytes. Any
      // failure returns early, leaving later effects unloaded and the effect volume unset.
      mapKeyALength = (byte) is.read();
      mapKeyA = new byte[mapKeyALength];
      for (int i = 0; i < mapKeyALength; i++)
        mapKeyA[i] = (byte) is.read();
      mapKeyBLength = (byte) is.read();
      mapKeyB = new byte[mapKeyBLength];
      for (int i = 0; i < mapKeyBLength; i++)
        mapKeyB[i] = (byte) is.read();
      is.close();

      for (int i = 0; i < mapKeyBLength; i++)
      {
        // Effect id i loads from "snd" + i when activeGameId is 0, otherwise from the bare number,
        // e.g. "snd3" or "3".
        effectPaths[i] = effectName(i);
        effectPlayers[i] = loadPlayer(effectPaths[i]);
      }
    }
    catch (Exception ex)
    {
      return;
    }
    setEffectVolume(100);
  }

  // Copies the resource to a temporary file so MediaPlayer can read it through a file descriptor.
  private static MediaPlayer loadPlayer(String fileName)
  {
    MediaPlayer player = null;
    try
    {
      byte data[] = CLevel.readResource(fileName, false);
      if (data == null)
      {
        System.err.println("unable to load " + fileName);
        return null;
      }

      // The copy exists only while the player is prepared and is deleted right after; a missing
      // resource returns null.
      String dummyName = "dummy_" + fileName;
      FileOutputStream output = GameView.appContext.openFileOutput(dummyName, Context.MODE_PRIVATE);
      output.write(data, 0, data.length);
      output.close();

      FileInputStream input = GameView.appContext.openFileInput(dummyName);
      FileDescriptor fd = input.getFD();

      player = new MediaPlayer();
      player.setDataSource(fd);
      player.setAudioStreamType(AudioManager.STREAM_MUSIC);
      player.prepare();

      input.close();
      GameView.appContext.deleteFile(dummyName);

      System.err.println("load success " + fileName);
      return player;
    }
    catch (Exception e)
    {
      System.err.println("load ex " + fileName + " " + e.toString());
    }
    return player;
  }

  public static void setBgVolume(int i)
  {
    bgVolume = i;
    // Clamped to 0..100 and scaled to 0.0..1.0, so 150 becomes 100 and volume 1.0, and 50 gives
    // 0.5; with no bgPlayer the exception is swallowed and the stored level applies at the next
    // play.
    if (bgVolume > 100)
      bgVolume = 100;
    else if (bgVolume < 0)
      bgVolume = 0;
    try
    {
      float volume = (float) bgVolume / 100;
      bgPlayer.setVolume(volume, volume);
    }
    catch (Exception e)
    {
    }
  }

  public static void playBackground(String snd, int layers, boolean loop)
  {
    // stopBackground clears playlist state, so a single track never advances; a null player from
    // loadPlayer only logs the exception.
    stopBackground(0);
    try
    {
      bgPlayer = loadPlayer(snd);
      bgPlayer.setLooping(loop);
      setBgVolume(bgVolume);
      bgPlayer.start();
    }
    catch (Exception e)
    {
      System.err.println("bg play exception " + e.toString());
    }
  }

  public static void playTwoTracks(String s1, String s2, boolean s2loop)
  {
    stopBackground(0);
    // The first track plays once; with s2loop the second loops forever, so the list never ends.
    playPlaylist(new String[] { s1, s2 }, new int[] { 1, s2loop ? -1 : 1 }, false);
  }

  public static void playPlaylist(String files[], int loops[], boolean loop)
  {
    stopBackground(0);

    playlistPaths = files;
    playlistLoops = loops;
    loopPlaylist = loop;
    playlistIndex = 0;

    try
    {
      bgPlayer = loadPlayer(playlistPaths[playlistIndex]);
      bgPlayer.setLooping(playlistLoops[playlistIndex] == -1);
      bgPlayer.setOnCompletionListener(CrimeFiles3.soundManager);

      int nextIndex = nextPlaylistIndex();
      if (nextIndex != -1)
      {
        nextBgPlayer = loadPlayer(playlistPaths[nextIndex]);
        nextBgPlayer.setLooping(playlistLoops[nextIndex] == -1);
        nextBgPlayer.setOnCompletionListener(CrimeFiles3.soundManager);
      }

      setBgVolume(bgVolume);
      bgPlayer.start();

      // If the game is already paused, the new track is paused just after starting.
      if (CrimeFiles3.isPaused())
      {
        paused = true;
        pauseBackground();
      }
    }
    catch (Exception e)
    {
      System.err.println("bg play exception " + e.toString());
    }
  }

  public static boolean loadEffect(int id, String snd)
  {
    if (id >= 0 && id < 64)
    {
      stopEffect(id);

      effectPaths[id] = snd;
      effectPlayers[id] = loadPlayer(snd);
      if (effectPlayers[id] != null)
        return true;
    }
    return false;
  }

  public static int getBgVolume()
  {
    return bgVolume;
  }

  public static void stopBackground(int loops)
  {
    // Clearing the playlist first makes nextPlaylistIndex return -1, so nothing further is queued;
    // with a null bgPlayer the exception is swallowed after nextBgPlayer is already released.
    playlistPaths = null;
    playlistLoops = null;
    playlistIndex = 0;

    try
    {
      if (nextBgPlayer != null)
      {
        nextBgPlayer.stop();
        nextBgPlayer.release();
        nextBgPlayer = null;
      }
      // bgPlayer is stopped and released; the next track loads a new player.
      bgPlayer.stop();
      bgPlayer.release();
      bgPlayer = null;
    }
    catch (Exception e)
    {
    }

  }

  /** Stops and releases the background players and every effect player. */
  public void close()
  {
    stopBackground(0);
    try
    {
      bgPlayer.release();
    }
    catch (Exception e)
    {
    }
    bgPlayer = null;
    for (int i = 0; i < 64; i++)
      stopEffect(i);
  }

  public static void pauseBackground()
  {
    try
    {
      bgPlayer.pause();
    }
    catch (Exception e)
    {
    }
  }

  public static void stopEffect(int id)
  {
    try
    {
      if (effectPlayers[id] != null)
      {
        effectPlayers[id].stop();
        effectPlayers[id].release();
        effectPlayers[id] = null;
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public static void resumeBackground()
  {
    try
    {
      bgPlayer.start();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Gives the index after playlistIndex, wrapping to 0 when loopPlaylist is set; with three tracks
   * at index 2 it returns 0, or -1 without looping or with no playlist.
   */
  private static int nextPlaylistIndex()
  {
    if (playlistPaths == null)
      return -1;
    int ni = playlistIndex + 1;
    if (ni >= playlistPaths.length)
    {
      if (loopPlaylist)
        ni = 0;
      else
        ni = -1;
    }
    return ni;
  }

  private String effectName(int id)
  {
    return (CLevel.activeGameId == 0) ? ("snd" + Integer.toString(id)) : Integer.toString(id);
  }

  private void reloadEffect(int id)
  {
    if (id >= 0 && id < 64)
    {
      stopEffect(id);
      effectPlayers[id] = loadPlayer(effectPaths[id]);
    }
  }

  /**
   * An effect already playing restarts from its start; volume and listeners are set only when it
   * starts from a stop.
   */
  public void playEffect(int id, boolean loop)
  {
    if (id >= 0 && id < 64)
    {
      if (effectPlayers[id] == null)
      {
        return;
      }

      try
      {
        effectPlayers[id].setLooping(loop);
        if (effectPlayers[id].isPlaying())
        {
          effectPlayers[id].seekTo(0);
        }
        else
        {
          float volume = (float) effectVolume / 100;
          effectPlayers[id].setVolume(volume, volume);
          effectPlayers[id].setOnCompletionListener(this);
          effectPlayers[id].setOnErrorListener(this);

          effectPlayers[id].start();
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }

  public boolean isBackgroundPlaying()
  {
    try
    {
      if (bgPlayer != null)
        return bgPlayer.isPlaying();
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public boolean isEffectPlaying(int id)
  {
    try
    {
      // id -1 asks whether any effect plays; an empty slot or out-of-range id ends in the caught
      // exception and false.
      if (id == -1)
      {
        for (int i = 0; i < 64; ++i)
        {
          if (effectPlayers[i] == null)
          {
            continue;
          }

          if (effectPlayers[i].isPlaying())
          {
            return true;
          }
        }
      }
      else
      {
        return effectPlayers[id].isPlaying();
      }
    }
    catch (Exception e)
    {
    }
    return false;
  }

  public void pauseAllEffects()
  {
    for (int i = 0; i < 64; i++)
      pauseEffect(i);
  }

  public void pauseEffect(int id)
  {
    try
    {
      if (id >= 0 && id < 64)
      {
        if (effectPlayers[id] != null)
        {
          if (effectPlayers[id].isPlaying())
          {
            // Seeking to 0 makes the next playEffect start from the beginning; a player that
            // throws is replaced by a fresh load from effectPaths.
            effectPlayers[id].pause();
            effectPlayers[id].seekTo(0);
          }
        }
      }
    }
    catch (Exception e)
    {
      reloadEffect(id);
    }
  }

  public int getEffectVolume()
  {
    return effectVolume;
  }

  public void setEffectVolume(int i)
  {
    effectVolume = i;
    if (effectVolume > 100)
      effectVolume = 100;
    else if (effectVolume < 0)
      effectVolume = 0;

    float volume = (float) effectVolume / 100;
    for (int j = 0; j < 64; j++)
    {
      try
      {
        if (effectPlayers[j] != null)
        {
          effectPlayers[j].setVolume(volume, volume);
        }
      }
      catch (Exception e)
      {
      }
    }

  }

  @Override
  public void onCompletion(MediaPlayer mp)
  {
    // Only background completions matter. With no preloaded track the finished player is kept and
    // playback ends.
    if (mp == bgPlayer)
    {
      if (nextBgPlayer != null)
      {
        try
        {
          bgPlayer.stop();
          bgPlayer.release();
        }
        catch (Exception e)
        {
        }
        try
        {
          bgPlayer = nextBgPlayer;
          nextBgPlayer = null;

          setBgVolume(bgVolume);
          bgPlayer.start();

          // With three tracks and loopPlaylist set, when track 1 ends track 2 starts,
          // playlistIndex becomes 2 and track 0 is preloaded; without looping nothing is preloaded
          // and the list stops after track 2.
          playlistIndex = nextPlaylistIndex();
          int nextIndex = nextPlaylistIndex();
          if (nextIndex != -1)
          {
            nextBgPlayer = loadPlayer(playlistPaths[nextIndex]);
            nextBgPlayer.setLooping(playlistLoops[nextIndex] == -1);
            nextBgPlayer.setOnCompletionListener(CrimeFiles3.soundManager);
          }
        }
        catch (Exception e)
        {
          System.err.println("bg play exception " + e.toString());
        }
      }
    }
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    // Returning false makes MediaPlayer go on to call onCompletion for the failed player.
    return false;
  }
}
