import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game once per test run in MicroEmulator's headless phone, as the phone starts the
 * MIDlet, then stops the game's own frame loop so that tests step the frames themselves.
 */
final class Phone {
    /**
     * Negative codes are the phone's special keys; digit and other keys are sent as their
     * characters, such as '5'.
     */
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    static GameLoop started; // the screen that the start shows
    private static boolean booted;

    /**
     * Synchronized, with the static flag, so the phone starts only once per test JVM, however many
     * test classes call this.
     */
    static synchronized AppContext boot() throws InterruptedException {
        if (!booted) {
            booted = true;
            Thread phone = new Thread(new Runnable() {
                public void run() {
                    // The system class loader lets the game share the tests' classes, so
                    // AppContext.get() here returns the running game.
                    Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "352", "416",
                        "Game", "--propertiesjad", "race.jad"});
                }
            });
            // A daemon thread, so the headless phone does not keep the JVM alive after the tests
            // end.
            phone.setDaemon(true);
            phone.start();
            // Waits up to 200 × 50 ms = 10 s for the canvas and its first screen.
            for (int i = 0; i < 200 && (AppContext.get() == null || AppContext.get().getScreen() == null); i++) {
                Thread.sleep(50);
            }
            waitRunning();
            started = AppContext.get().getScreen();
            // Held for 300 ms so the game's own frame loop sees the flag and ends; it is then
            // cleared so the frames the tests run do not see it.
            AppContext.get().exitRequested = true;
            Thread.sleep(300);
            AppContext.get().exitRequested = false;
        }
        return AppContext.get();
    }

    // a new canvas over the same record stores, as when the program starts again
    static AppContext restart() throws InterruptedException {
        AppContext app = new AppContext(MIDletBridge.getCurrentMIDlet());
        javax.microedition.lcdui.Display.getDisplay(MIDletBridge.getCurrentMIDlet()).setCurrent(app);
        app.active = true;
        app.setScreen(0, -1);
        waitRunning();
        return app;
    }

    static void waitRunning() throws InterruptedException {
        // Up to 200 × 20 ms = 4 s.
        for (int i = 0; i < 200 && !AppContext.get().getScreen().running; i++) {
            Thread.sleep(20);
        }
        // then until its start, which sets running before it enters the screen, has ended
        synchronized (AppContext.get().getScreen()) {
        }
    }

    // n frames of dt ms each, each one drawn by the phone, as the game's loop has it drawn
    static void frames(int n, long dt) {
        AppContext app = AppContext.get();
        for (int i = 0; i < n; i++) {
            // Each frame is drawn before the next step, so pixel() reads the frame that was just
            // stepped.
            app.step(dt);
            app.repaint();
            app.serviceRepaints();
        }
    }

    // the colour of a pixel of the phone's screen as last drawn
    static int pixel(int x, int y) throws Exception {
        java.lang.reflect.Field f = org.microemu.app.Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        org.microemu.EmulatorContext context = (org.microemu.EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
        org.microemu.device.j2se.J2SEMutableImage image = (org.microemu.device.j2se.J2SEMutableImage) context.getDisplayComponent().getDisplayImage();
        // The mask drops alpha, so colours compare as 0xRRGGBB.
        return ((java.awt.image.BufferedImage) image.getImage()).getRGB(x, y) & 0xFFFFFF;
    }

    // a key held for four frames, as a player holds it, then let go
    static void press(int keyCode) {
        AppContext.get().keyPressed(keyCode);
        // Four frames, 160 ms of game time.
        frames(4, 40);
        AppContext.get().keyReleased(keyCode);
    }

    // the title screen, with no menu open
    static AppContext title() throws InterruptedException {
        AppContext app = boot();
        if (app.menu.active) {
            app.menu.close();
        }
        // Clears a title mode left by an earlier test; setScreen(0, 7) leaves 7.
        app.titleMode = -1;
        app.setScreen(0, 0);
        settle();
        return app;
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on the owner's own class, not inherited ones.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // runs frames until the fade has passed and the screen in front is running
    static void settle() throws InterruptedException {
        // Up to 100 frames (4 s). The wait comes inside the loop because a fade can switch the
        // screen partway through.
        for (int i = 0; i < 100 && AppContext.get().busy; i++) {
            frames(1, 40);
            waitRunning();
        }
        waitRunning();
    }
}
