import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the MIDI track of a channel, as GameState.startMusic gave it. With no sound device the
 * player fails and the game goes on silently.
 */
public final class SoundManager
{
  public static byte[][] tracks = new byte[1][];
  public static int[] volumes = new int[1];
  private static Player player;
  private static int playing = -1;
  private static int paused = -1;

  public static void playTrack(int channel)
  {
    stop();
    try
    {
      player = Manager.createPlayer(new ByteArrayInputStream(tracks[channel]), "audio/midi");
      player.setLoopCount(-1);
      player.realize();
      // A player may offer no volume control; it then plays at its own level.
      VolumeControl volume = (VolumeControl) player.getControl("VolumeControl");
      if (volume != null)
        volume.setLevel(volumes[channel]);
      player.start();
      playing = channel;
    }
    catch (Exception e)
    {
      player = null;
    }
  }

  private static void stop()
  {
    if (player != null)
      player.close();
    player = null;
    playing = -1;
  }

  public static void pause()
  {
    paused = playing;
    stop();
  }

  public static void resume()
  {
    if (paused >= 0)
      playTrack(paused);
  }

  public static void playSound()
  {
    if (!GameState.soundEnabled)
      return;
    try
    {
      Manager.playTone(72, 100, 100);
    }
    catch (MediaException e)
    {
    }
  }
}
