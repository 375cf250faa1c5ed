/*
 * MIDlet entry point: the constructor creates the single game canvas, publishes itself through the
 * static instance field and shows the canvas. The lifecycle callbacks resume or pause that canvas,
 * and shutdown destroys the MIDlet through the static instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {

    public static CatMID instance;
    private GameCanvas canvas;

    public CatMID()
    {
        canvas = new GameCanvas();
        instance = this;
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
        }
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.resumeGame();
        }
    }

    public void pauseApp() {
        if (canvas != null) {

            // Pauses only when the static game mode is not already the pause mode.
            if (GameCanvas.mode != GameCanvas.MODE_PAUSE) {
                canvas.pauseGame();
            } 
        }
    }

    public void destroyApp(boolean unconditional) 
    { }
    
    public static void shutdown()
    {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
}
