import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game's canvas, shows it and starts its loop.
 */
public final class Game extends MIDlet {
    private AppContext app;

    /**
     * Called on the first start and again after each resume; the context is built only the first
     * time, while app is still null.
     */
    protected void startApp() {
        if (app == null) {
            app = new AppContext(this);
            Display.getDisplay(this).setCurrent(app);
            app.active = true;
            app.start();
            return;
        }
        // back from a pause: the screen takes it up again, as the race does with its menu
        app.active = true;
        if (app.getScreen().running) {
            app.getScreen().onEnter();
        }
    }

    protected void pauseApp() {
        app.active = false;
    }

    protected void destroyApp(boolean unconditional) {
        // Only sets the flag; nothing is released here.
        app.exitRequested = true;
    }
}
