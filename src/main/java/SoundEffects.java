/*
 * Loads the logo images and the sound-choice images from /img/logo/, plus one MIDI player for
 * /sound/g.mid. When the sound choice is released, it plays that clip once at a volume taken from
 * the canvas. Images that fail to load come back as null rather than throwing, so the image arrays
 * can hold null entries. playSound and stopSound reuse the same player, stopping it before each
 * start.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundEffects
{
  Graphics graphics;
  GameCanvas canvas;
  public final int choicePhase = 1;
  int phase = 0, exitStage = 999;
  Image headerImage = null;
  /**
   * These are computed once, when the object is built, so later changes to GameCanvas.screenWidth
   * or screenHeight do not move the centre.
   */
  int centerX = GameCanvas.screenWidth / 2, centerY = GameCanvas.screenHeight / 2;
  Image logoBackground;
  Image[] numberImages;
  Image[] symbolImages;
  Image[] soundImages = new Image[2];
  int frameA = 0, frameB = 1, frameC = 2, tickCount;
  Player player = null;

  public SoundEffects(GameCanvas c, int width, int height)
  {
    this.canvas = c;
  }

  public final void loadSoundChoice()
  {
    try
    {
      for (int i = 0; i < 2; i++)
        soundImages[i] = loadLogo("s" + i);

      // The player is created only on the first call; later calls keep the existing one, so the
      // clip is not loaded again.
      if (player == null)
        try {
          player = Manager.createPlayer(getClass().getResourceAsStream("/sound/g.mid"), "audio/midi");
        } catch (Exception e) {
          e.printStackTrace();
        }
    }
    catch (Exception e)
    {
    }
  }

  /**
   * After dropping the images, plays the effect at canvas.volumeLevel; zero or less only stops it.
   */
  public final void releaseSoundChoice()
  {
    headerImage = null;
    soundImages = null;

    playSound(canvas.volumeLevel);
  }

  private static Image loadLogo(String filename) {
    Image image;

    try {
      image = Image.createImage("/img/logo/" + filename + ".png");
    }
    catch(Exception e) {
      System.out.println("load_Image:" + filename + " don't exist!");
      return null;
    }

    return image;
  }

  public final void loadLogoImages() {
    try
    {
      logoBackground = loadLogo("bg");

      numberImages = new Image[5];

      for (int i = 0; i < numberImages.length; i++)
      {
        // Files 0 to 4 fill numberImages and files 5 to 7 fill symbolImages, so the logo file
        // names run through the digits 0 to 7.
        numberImages[i] = loadLogo("" + i);
      }

      symbolImages = new Image[3];

      for (int i = 0; i < symbolImages.length; i++)
      {
        symbolImages[i] = loadLogo("" + (i + 5));
      }
    }
    catch (Exception e)
    {
    }

    tickCount = 0;
  }

  private synchronized void playSound(int level)
  {
    if (level > 0)
    {
      try
      {
        stopSound();
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      try
      {
        if (player != null)
        {
          player.realize();
          player.prefetch();

          VolumeControl controller = (VolumeControl)player.getControl(
            "VolumeControl");

          // The volume scales linearly, 25 per step: level 4 gives 100, the top of the
          // VolumeControl range, and any higher level asks for more than 100, which VolumeControl
          // caps at 100.
          controller.setLevel(level * 25);

          player.setLoopCount(1);
          player.start();
        }
      }
      catch (MediaException e) {
      }
    } else {
      stopSound();
    }
  }

  private void stopSound()
  {
    try
    {
      if (player != null)
        player.stop();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
}
