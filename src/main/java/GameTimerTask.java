/*
 * Forwards each timer tick to the second constructor argument's run method; the constructor also
 * sleeps the calling thread for 5 ms.
 */
import java.util.TimerTask;

final class GameTimerTask extends TimerTask
{
  private GameCanvas canvas;

  public GameTimerTask(GameCanvas unusedCanvas, GameCanvas target)
  {
    canvas = target;
    
    try {
      Thread.sleep(5L);
    } catch (Exception exception) { }
  }

  public final void run()
  {
    canvas.run();
  }
}
