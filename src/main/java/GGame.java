/*
 * Starts the game: the constructor builds the canvas, selects screen 1 on it and makes it current,
 * so startApp has nothing to do.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GGame extends MIDlet
{
    private Display display;
    private GameCanvas canvas;

    public GGame() { canvas = new GameCanvas(this); display = Display.getDisplay(this); canvas.setScreen(1); display.setCurrent(canvas); }

    public void startApp() { }
    public void pauseApp() { }
    public void destroyApp(boolean unconditional) { notifyDestroyed(); }
}
