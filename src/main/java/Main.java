/*
 * Entry MIDlet that creates the GameScreen with the display at construction. startApp shows the
 * screen and starts its thread, and destroyApp stops that thread; pausing does nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
    public Display display = Display.getDisplay(this);
    private GameScreen gameScreen;

    public Main() {
        this.gameScreen = new GameScreen(this, display);
    }

    public final void startApp() {
        this.display.setCurrent(this.gameScreen);
        this.gameScreen.startThread();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        this.gameScreen.stopThread();
    }
}
