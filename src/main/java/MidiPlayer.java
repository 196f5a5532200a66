import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background thread that creates and starts a MIDI player each time play() wakes it.
 */
public final class MidiPlayer implements Runnable
{
  private boolean playRequested, loops;
  private Player player = null;
  private static int soundType;
  int currentTrack = 99;
  private int baseVolume, masterVolume;

  public MidiPlayer()
  {
    try
    {
      baseVolume = 127;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    // The thread starts at once and blocks in run() until play() sets playRequested.
    new Thread(this).start();
  }

  public final void setMasterVolume(int volume)
  {
    masterVolume = volume;
  }

  /**
   * A masterVolume of zero or less stops playback instead of queuing a track.
   */
  public final synchronized void play(boolean loop, int music)
  {
    if (masterVolume > 0)
    {
      try
      {
        // The old player is released first, so run() creates a new one for this request.
        if (player != null)
        {
          player.stop();
          player.deallocate();
          player.close();
          player = null;
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      playRequested = true;

      loops = loop;
      soundType = music;
      currentTrack = soundType;
      notify();
    }
    else
      stop();
  }

  public final synchronized void stop()
  {
    playRequested = false;

    try
    {
      if (player != null)
      {
        player.stop();
        player.deallocate();
        player.close();
        player = null;
      }

      // currentTrack returns to 99, the value it starts with.
      currentTrack = 99;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  public final void run()
  {
    while (true)
    {
      // sleep until play() requests a track, then set it up under the same lock, so that play()
      // and stop() wait for it and never close or replace a player that is being set up
      synchronized (this)
      {
        // Looping on playRequested covers spurious wakeups and a notify sent before wait began.
        try
        {
          while (!playRequested) wait();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        try
        {
          if (player == null)
            try {
              player = Manager.createPlayer(getClass().getResourceAsStream("/sound/15.mid"), "audio/midi");
            } catch (Exception e) {
              e.printStackTrace();
            }

          if (player != null)
          {
            player.prefetch();

            VolumeControl controller = (VolumeControl)player.getControl("VolumeControl");
            // 127 / 4 is 31, so masterVolume 3 gives level 93; VolumeControl clamps anything above
            // 100.
            controller.setLevel(baseVolume / 4 * masterVolume);

            if (loops)
              player.setLoopCount(-1);
            else
              player.setLoopCount(1);

            player.start();
          }
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }

        // Cleared even when no track could be set up, so the next pass waits for another play().
        playRequested = false;
      }
    }
  }
}
