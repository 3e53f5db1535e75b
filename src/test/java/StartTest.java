/*
 * Checks the start-up screen and the input and transition handling of AppContext. The key and fade
 * tests swap in a Probe screen by writing AppContext's private screen field directly, which skips
 * any fade and start. Each of these tests ends with setScreen(0, -1) so that a real screen is in
 * front for later tests. Probe ORs every key mask it receives, so a key held across the four
 * frames of a press shows as a single bit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        app = Phone.boot();
    }

    @Test
    public void theMidletStartsOnTheTitleScreen() throws Exception {
        GameLoop screen = Phone.started;
        assertTrue(screen instanceof TitleScreen);
        assertTrue(screen.running);
        assertEquals("the title", 0, screen.state);
        assertEquals(352, app.getWidth());
        assertEquals("1.0", org.microemu.MIDletBridge.getCurrentMIDlet().getAppProperty("MIDlet-Version"));
    }

    // a screen that only records the input it is given
    private static final class Probe extends GameLoop {
        int keys;
        int action;

        public void update() { }
        public void onEnter() { }
        public void onLeave() { }
        public void render(javax.microedition.lcdui.Graphics g) { }
        public void tick(long elapsed) { }
        public void setState(int next) { }
        public void onInput(int keys, int action) {
            this.keys |= keys;
            this.action = action;
        }
    }

    private Probe probe() throws Exception {
        Probe probe = new Probe();
        probe.running = true;
        java.lang.reflect.Field f = AppContext.class.getDeclaredField("screen");
        f.setAccessible(true);
        f.set(app, probe);
        return probe;
    }

    @Test
    public void keysReachTheScreenAsTheirMasks() throws Exception {
        Probe probe = probe();
        // Each row pairs a key code with the bit that onInput is expected to receive; every key in
        // the table has its own bit.
        int[][] cases = {{'5', 32}, {Phone.FIRE, 4096}, {'2', 4}, {Phone.UP, 8192}, {Phone.DOWN, 16384},
            {Phone.LEFT, 32768}, {Phone.RIGHT, 65536}, {'*', 1024}, {'#', 2048}, {Phone.CLEAR, 524288},
            {Phone.SOFT_LEFT, 131072}, {Phone.SOFT_RIGHT, 262144}};
        // setSoftKeys(4, 64) makes the right soft key deliver action 64.
        app.setSoftKeys(4, 64);
        for (int i = 0; i < cases.length; i++) {
            probe.keys = 0;
            Phone.press(cases[i][0]);
            assertEquals("key " + cases[i][0], cases[i][1], probe.keys);
        }
        app.keyPressed(Phone.SOFT_RIGHT);
        Phone.frames(1, 40);
        assertEquals(64, probe.action);
        Phone.frames(1, 40);
        assertEquals("an action acts in one frame only", -1, probe.action);
        // 262144 is SOFT_RIGHT's mask from the table, so the key that is still held is masked out.
        app.flushFlags(262144);
        probe.keys = 0;
        Phone.frames(1, 40);
        assertEquals("a flushed key stays clear while held", 0, probe.keys);
        app.keyReleased(Phone.SOFT_RIGHT);
        app.keyPressed(Phone.CLEAR);
        Phone.frames(1, 40);
        assertEquals("the clear key sends back", 8, probe.action);
        app.keyReleased(Phone.CLEAR);
        app.setScreen(0, -1);
        Phone.waitRunning();
    }

    @Test
    public void aFadeRaisesThePendingFlagOnceAndClearsAfterItIsTaken() throws Exception {
        probe();
        // A fade of 8 frames: after 7 frames no switch is pending, and on the 8th the pending flag
        // rises. The flag stays raised until finishTransition takes it, and the fade then needs 8
        // more frames before busy clears.
        app.startFade(0, 8, 66);
        assertTrue(app.busy);
        Phone.frames(7, 40);
        assertFalse(app.isTransitioning());
        Phone.frames(1, 40);
        assertTrue(app.isTransitioning());
        Phone.frames(5, 40);
        assertTrue("the fade holds at black until the switch is taken", app.isTransitioning());
        app.finishTransition();
        assertFalse(app.isTransitioning());
        assertTrue(app.busy);
        Phone.frames(8, 40);
        assertFalse(app.busy);

        // With 65 instead of 66, the fade runs 5 frames and ends with no pending switch and busy
        // cleared.
        app.startFade(0xFFFFFF, 5, 65);
        Phone.frames(5, 40);
        assertFalse("a flash raises no pending flag", app.isTransitioning());
        assertFalse(app.busy);
        app.setScreen(0, -1);
        Phone.waitRunning();
    }

    @Test
    public void screensSwitchByIdAndPopBackToTheTitle() throws Exception {
        app.setScreen(7, -1);
        Phone.waitRunning();
        assertTrue("screens 6 and 7 are not written: they go to screen 0", app.getScreen() instanceof TitleScreen);
        // The second argument sets titleMode and the state the title opens in.
        app.setScreen(0, 7);
        Phone.waitRunning();
        assertEquals(7, app.getScreen().state);
        assertEquals(7, app.titleMode);
        GameLoop selection = app.getScreen();
        // popScreen builds a new TitleScreen rather than reusing the selection's.
        app.popScreen();
        Phone.waitRunning();
        assertTrue(app.getScreen() instanceof TitleScreen);
        assertTrue(app.getScreen() != selection);
        // titleMode is cleared first, as Phone.title does, before asking for state 0.
        app.titleMode = -1;
        app.setScreen(0, 0);
        Phone.waitRunning();
        assertEquals(0, app.getScreen().state);
        assertSame(app, AppContext.get());
    }
}
