/*
 * Exercises the car selection on the title screen through key presses, with state 7 choosing the
 * left car and state 9 the right. It reads the selected indices from the screen's private fields
 * by reflection. A chosen pair is stored in app.session and survives a restart, after which the
 * title goes straight to the race, so setUp clears both indices to -1 before opening the title.
 * One test swaps AppContext.carRecords for a shorter list and puts the original back afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;

import org.junit.Before;
import org.junit.Test;

public class SelectionTest {
    private AppContext app;

    @Before
    public void setUp() throws Exception {
        app = Phone.boot();
        app.session.leftIndex = -1;
        app.session.rightIndex = -1;
        app = Phone.title();
    }

    private int index(String side) throws Exception {
        return ((Integer) Phone.field(app.getScreen(), side)).intValue();
    }

    /**
     * Each step is a four-frame press plus eleven more frames, 600 ms in all, before an index is
     * read.
     */
    private void step(int key) {
        Phone.press(key);
        Phone.frames(11, 40);
    }

    @Test
    public void twoCarsPickedByKeysStartTheRace() throws Exception {
        Phone.press(Phone.FIRE);
        Phone.settle();
        assertEquals("car selection", 7, app.getScreen().state);
        Phone.frames(11, 40);
        step(Phone.RIGHT);
        assertEquals("7 is the right car's, so the left one skips to 8", 8, index("leftIndex"));
        CarView left = (CarView) Phone.field(app.getScreen(), "leftSlot");
        assertTrue("the car is drawn and taken out of its view", left.node.getParent() == null);
        Phone.press(Phone.FIRE);
        assertEquals(9, app.getScreen().state);
        assertFalse("the same press does not take the right car", ((Boolean) Phone.field(app.getScreen(), "raceStarting")).booleanValue());
        step('4');
        assertEquals(6, index("rightIndex"));
        // '5' takes the right car; the screen switch comes some frames later, so the loop waits up
        // to 100 frames for it.
        Phone.press('5');
        for (int i = 0; i < 100 && !(app.getScreen() instanceof RaceScreen); i++) {
            Phone.frames(1, 40);
        }
        assertTrue(app.getScreen() instanceof RaceScreen);
        assertEquals("Nova", app.raceState.leftCar.getModel());
        assertEquals("Tor", app.raceState.rightCar.getModel());
        assertEquals(8, app.session.leftIndex);
        assertEquals(6, app.session.rightIndex);
        Phone.waitRunning();
        RaceScreen race = (RaceScreen) app.getScreen();
        assertEquals("Iris Nova", race.player.getName());
        assertEquals("Tor", race.opponent.getLabel());

        // A fresh canvas over the same record stores must read the kept pair back.
        app = Phone.restart();
        assertEquals("the pair is kept", 8, app.session.leftIndex);
        assertEquals(6, app.session.rightIndex);
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 100 && !(app.getScreen() instanceof RaceScreen); i++) {
            Phone.frames(1, 40);
        }
        assertTrue("with a kept pair the title goes straight to the race", app.getScreen() instanceof RaceScreen);
        assertEquals("Nova", app.raceState.leftCar.getModel());
        Phone.waitRunning();
        // Leaves the game on the title with no menu open for the next test.
        Phone.title();
    }

    @Test
    public void withFewerThanEightCarsTheDefaultPairIsTakenRoundTheList() throws Exception {
        RecordLoader all = AppContext.carRecords;
        // Builds a list from resource 1004 with its first two bytes replaced by 5 and 0; as the
        // asserts show, the loader then sees five cars.
        InputStream rest = AppContext.resources.openStream(1004);
        rest.skip(2);
        AppContext.carRecords = new RecordLoader();
        AppContext.carRecords.load(new SequenceInputStream(new ByteArrayInputStream(new byte[] {5, 0}), rest));
        try {
            app.setScreen(0, 7);
            Phone.settle();
            Phone.frames(11, 40);
            // The default pair 6 and 7 is taken round five cars: 6 becomes 1 and 7 becomes 2.
            // RIGHT from 1 then skips 2, which the other side holds, and lands on 3.
            assertEquals("6 of five cars", 1, index("leftIndex"));
            assertEquals(2, index("rightIndex"));
            step(Phone.RIGHT);
            assertEquals(3, index("leftIndex"));
        } finally {
            // carRecords is static, so it is restored whatever the asserts do.
            AppContext.carRecords = all;
            Phone.title();
        }
    }

    @Test
    public void steppingSkipsTheOtherSideAndWrapsAtBothEnds() throws Exception {
        app.session.leftIndex = 0;
        app.session.rightIndex = 9;
        app.setScreen(0, 7);
        Phone.settle();
        Phone.frames(11, 40);
        step(Phone.LEFT);
        assertEquals("0 wraps to 9, which is taken, so 8", 8, index("leftIndex"));
        step(Phone.RIGHT);
        assertEquals("8 to 9 is taken, past the end wraps to 0", 0, index("leftIndex"));
        Phone.press(Phone.FIRE);
        step('6');
        assertEquals("9 wraps to 0, which is taken, so 1", 1, index("rightIndex"));
        step('4');
        assertEquals("1 to 0 is taken, below 0 wraps to 9", 9, index("rightIndex"));
        Phone.press(Phone.CLEAR);
        assertEquals("back on 9 returns to 7", 7, app.getScreen().state);
        GameLoop selection = app.getScreen();
        // The second CLEAR leaves the selection; the same press must not also reach the new title
        // as a menu key.
        Phone.press(Phone.CLEAR);
        Phone.waitRunning();
        assertTrue("back on 7 pops the screen", app.getScreen() != selection);
        assertEquals(0, app.getScreen().state);
        assertFalse("the same press does not open the title's menu", app.menu.active);
    }

    @Test
    public void theIconListStoresItsChoiceInTheSettings() throws Exception {
        // FIRE stores the chosen index in settings.cursor and returns the title to state 0.
        app.setScreen(0, 17);
        Phone.settle();
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals("from the first entry up twice wraps to the fourth", 3, app.settings.cursor);
        assertEquals(0, app.getScreen().state);
    }
}
