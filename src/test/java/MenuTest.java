/*
 * Walks the title screen's menu by key presses in the headless phone. It checks the result through
 * the menu's private fields, read by reflection, and through the soft-key values on AppContext.
 * Each press is held for four 40 ms frames, so every step advances the game as a player would.
 * Phone.title() runs before each test and closes any open menu, so the tests share one booted game
 * but each starts with the menu shut.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    private AppContext app;

    @Before
    public void onTheTitle() throws Exception {
        app = Phone.title();
    }

    private int menuField(String name) throws Exception {
        return ((Integer) Phone.field(app.menu, name)).intValue();
    }

    private void down(int times) {
        for (int i = 0; i < times; i++) {
            Phone.press(Phone.DOWN);
        }
    }

    @Test
    public void theMenuOpensSetsSoundAndKeepsItAcrossARestart() throws Exception {
        // The sound setting is kept in storage across runs, so the test flips whatever value it
        // finds instead of assuming one.
        boolean sound = app.settings.soundOn;
        Phone.press(Phone.CLEAR);
        assertTrue(app.menu.active);
        assertEquals(4, app.leftSoftKey);
        down(3);
        Phone.press(Phone.FIRE);
        assertEquals("settings", 1, menuField("menuState"));
        assertEquals("the press that opens the settings leaves the sound", sound, app.settings.soundOn);
        Phone.press(Phone.FIRE);
        assertEquals(!sound, app.settings.soundOn);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("back leaves the settings", 0, menuField("menuState"));
        // These counts of UP and DOWN presses rely on the order of the menu's rows; reordering the
        // rows breaks this test and the ones below.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("the quit dialog", 25, menuField("titleId"));
        assertEquals(16, app.leftSoftKey);
        assertEquals(32, app.rightSoftKey);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("no restores the list's soft keys", 4, app.leftSoftKey);
        assertTrue(app.menu.active);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertFalse("resume closes the menu", app.menu.active);
        assertEquals("and gives the title its soft keys back", -1, app.leftSoftKey);

        // restart builds a new canvas over the same record stores, so reading the flipped value
        // back shows it was written to storage, not only held in memory.
        app = Phone.restart();
        assertEquals(!sound, app.settings.soundOn);
    }

    @Test
    public void theSelectionWrapsAroundBothEnds() throws Exception {
        Phone.press(Phone.CLEAR);
        Phone.press(Phone.UP);
        // UP from the first row wraps to the last, index 6, so the list has seven rows; the digit
        // 8 then moves down and wraps back to 0.
        assertEquals(6, menuField("selectedIndex"));
        Phone.press('8');
        assertEquals(0, menuField("selectedIndex"));
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(app.menu.active);
    }

    @Test
    public void helpTextScrollsWhileHeldAndStopsAtBothEnds() throws Exception {
        Phone.press(Phone.CLEAR);
        down(4);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertEquals("the first options box", 5, menuField("menuState"));
        // The largest scroll is the text height minus the box's 246, shifted left eight bits; for
        // example 20 lines give (400 - 246) << 8 = 39424.
        int overflow = (app.lineCount * 20 - 246) << 8;
        assertTrue("the text is taller than the box", overflow > 0);
        // keyPressed without a matching release keeps DOWN held across all the frames that follow,
        // unlike Phone.press.
        app.keyPressed(Phone.DOWN);
        Phone.frames(10, 40);
        assertEquals(10 * 40 * 16, menuField("scrollOffset"));
        // 400 more frames add 256000 units at the same rate, so the offset is expected to have
        // stopped at overflow rather than grown past it.
        Phone.frames(400, 40);
        assertEquals(overflow, menuField("scrollOffset"));
        app.keyReleased(Phone.DOWN);
        app.keyPressed(Phone.UP);
        Phone.frames(400, 40);
        assertEquals(0, menuField("scrollOffset"));
        app.keyReleased(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("fire goes back to the options", 3, menuField("menuState"));
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.SOFT_RIGHT);
        assertFalse(app.menu.active);
    }

    @Test
    public void yesOnRestartSwitchesOnlyOnceTheFadeIsBlack() throws Exception {
        Phone.press(Phone.CLEAR);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(111, menuField("titleId"));
        GameLoop title = app.getScreen();
        // Yes raises busy and records target 0, but the title and the menu stay in front until the
        // fade reaches black; settle then runs frames until busy clears.
        Phone.press(Phone.SOFT_LEFT);
        assertTrue(app.busy);
        assertEquals(0, menuField("pendingTarget"));
        Phone.frames(3, 40);
        assertTrue("nothing switches before the fade", app.getScreen() == title && app.menu.active);
        Phone.settle();
        assertFalse(app.menu.active);
        assertTrue(app.getScreen() != title);
        assertEquals("the car selection", 7, app.getScreen().state);
    }
}
