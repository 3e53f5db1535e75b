/*
 * Plays races on RaceScreen from a RaceState built directly, without going through the car
 * selection. Setup seeds AppContext.random and clears the stats. It then opens the race, passes
 * its opening menu and intro with FIRE, and runs frames until racing state 3, so each test starts
 * mid-race with the clock running. Helpers move the cars within reach, play one blow to its end,
 * or run frames until a given state. Several tests set fields such as deaths, remainingTime or
 * progress directly to reach late states quickly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {
    private AppContext app;
    private RaceScreen race;

    // Granite Tor (power 10) against Iris Nova, three laps, scoring
    @Before
    public void racing() throws Exception {
        app = Phone.title();
        // A fixed seed makes the key-driven race end the same way on every run; its exact counts
        // of wins, points and defeats depend on it.
        AppContext.random = new Random(7);
        app.stats.reset();
        app.raceState = new RaceState(0, 6, null, AppContext.carRecords.getEntry(6), 8, null,
            AppContext.carRecords.getEntry(8), 5, 10, 0, true, 3, 0, 3);
        app.setScreen(1, -1);
        Phone.waitRunning();
        race = (RaceScreen) app.getScreen();
        assertTrue("the race opens with its menu", app.menu.active);
        Phone.press(Phone.FIRE);
        assertEquals("the intro", 2, race.state);
        long shown = ((Long) Phone.field(race, "phaseTime")).longValue();
        Phone.frames(5, 40);
        // Five frames of 40 ms move the phase clock by exactly 200 ms.
        assertEquals("the player's name slides in", shown + 200, ((Long) Phone.field(race, "phaseTime")).longValue());
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 200 && race.state != 3; i++) {
            Phone.frames(1, 40);
        }
        assertEquals(3, race.state);
    }

    /**
     * Runs 40 ms frames one at a time up to the limit, then asserts the state, so a run that never
     * arrives fails showing the state it did reach.
     */
    private void until(int state, int frames) {
        for (int i = 0; i < frames && race.state != state; i++) {
            Phone.frames(1, 40);
        }
        assertEquals(state, race.state);
    }

    /**
     * Puts the cars 131072 apart, one on each side of the origin, close enough for blows to land;
     * the knock-down test shows that from -655360 a blow misses.
     */
    private void closeIn() {
        race.player.setPosition(-65536, 0);
        race.opponent.setPosition(65536, 0);
    }

    @Test
    public void aRacePlayedFromTheKeysEndsInAResult() throws Exception {
        // In racing state 3, RIGHT is held while '1' is pressed on every third pass and '3' on the
        // others. FIRE moves on from states 5 and 15, and any other state just advances a frame.
        // The 5000 passes bound the run.
        for (int i = 0; i < 5000 && race.state != 16; i++) {
            if (race.state == 3) {
                app.keyPressed(Phone.RIGHT);
                Phone.press(i % 3 == 0 ? '1' : '3');
                app.keyReleased(Phone.RIGHT);
            } else if (race.state == 15 || race.state == 5) {
                Phone.press(Phone.FIRE);
            } else {
                Phone.frames(1, 40);
            }
        }
        assertEquals(16, race.state);
        assertSame("three knock-downs of the rival win the match", race.player, race.target);
        assertEquals(3, race.opponent.deaths);
        assertTrue(race.player.statOf(-1, 0) > race.player.statOf(-1, 1));
        assertTrue(race.player.statOf(-1, 1) > 0);
        assertEquals(1, app.stats.roundWins);
        assertEquals(10, app.stats.points);
        assertEquals(1, app.stats.defeats);
        Phone.frames(30, 40);
        Phone.press(Phone.FIRE);
        assertEquals("a plain race asks to play again", 28, race.state);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.settle();
        Phone.frames(20, 40);
        Phone.settle();
        assertTrue("no goes back to the car selection", app.getScreen() instanceof TitleScreen);
        assertEquals(7, app.getScreen().state);
    }

    @Test
    public void aSkippedIntroRacesWithItsBarsAndTheClockRunsWhileBlowsLand() throws Exception {
        Phone.frames(1, 40);
        assertEquals("the player's health bar", 0x2A4DFF, Phone.pixel(5, 12));
        closeIn();
        long start = race.remainingTime;
        for (int i = 0; i < 3; i++) {
            // Three moves of type 6 get 25 frames each, which is 75 frames or 3000 ms in all, and
            // the clock must fall by exactly that.
            race.player.startMove((byte) 6, race.player.getSide(), true);
            Phone.frames(25, 40);
        }
        assertTrue("blows landed", race.player.statOf(1, 1) > 0);
        assertEquals("no blow stops the race", 75 * 40, start - race.remainingTime);
        assertEquals("a time below zero shows as none left", "0:00", AppContext.formatTime(-3000L));
    }

    // a move from the player at the rival, who stands still, played out
    private void blow(byte move) {
        race.opponent.setAnim(52);
        race.player.startMove(move, race.player.getSide(), true);
        // The move is still running while the player's phase equals 64 plus its number, so the
        // loop stops when the move ends or after 200 frames.
        for (int i = 0; i < 200 && race.state == 3 && race.player.getPhase() == 64 + move; i++) {
            Phone.frames(1, 40);
        }
    }

    @Test
    public void blowsThatLandTakeHealthAndAKnockDownStartsTheChase() {
        closeIn();
        int health = race.opponent.healthNow();
        blow((byte) 7);
        assertEquals("a heavy blow of power 10", health - 28, race.opponent.healthNow());
        assertEquals(1, race.opponent.progress);
        assertEquals(1, race.player.statOf(2, 1));
        // At -655360 the player is far outside reach, so the second blow must leave the rival's
        // health unchanged.
        race.player.setPosition(-655360, 0);
        blow((byte) 7);
        assertEquals("out of reach nothing lands", health - 28, race.opponent.healthNow());
        assertEquals(50, race.player.statOf(2, 4));
        // Repeats close blows, at most ten, until the first knock-down.
        for (int i = 0; i < 10 && race.opponent.deaths == 0; i++) {
            closeIn();
            blow((byte) 7);
        }
        assertEquals(1, race.opponent.deaths);
        assertTrue(race.opponent.isReady());
        // After a knock-down the race passes through states 4, 5 and 6 before racing resumes at 3,
        // each within its own frame limit.
        until(4, 100);
        assertSame(race.opponent, race.focusRacer);
        until(5, 200);
        until(6, 2000);
        until(3, 400);
        assertFalse("the rival got up on the count", race.opponent.isReady());
        assertEquals(race.opponent.healthMax(), race.opponent.healthNow());
    }

    @Test
    public void aThirdKnockDownEndsTheMatch() {
        // Setting the player's count to three skips the fighting; one frame lets the race act on
        // it before waiting for state 15.
        race.player.deaths = 3;
        Phone.frames(1, 40);
        until(15, 40);
        assertSame(race.opponent, race.target);
        assertFalse(app.stats.lastRoundWon);
        assertEquals(1, app.stats.rounds);
        assertEquals("a loss moves the rank down", 1, app.stats.rank);
    }

    @Test
    public void theLapRunsOutToTheCarThatTookLessDamage() {
        closeIn();
        blow((byte) 6);
        // With 10 ms left, the next 40 ms frame runs the lap clock out.
        race.remainingTime = 10;
        until(8, 100);
        assertEquals(1, race.playerWins);
        until(9, 100);
        until(3, 400);
        assertEquals("a new lap restarts the clock", 60000L, race.remainingTime);
        assertEquals(race.opponent.healthMax(), race.opponent.healthNow());
        race.remainingTime = 10;
        until(8, 100);
        assertEquals("with no damage the rival keeps the lap", 1, race.playerWins);
        until(9, 100);
        until(3, 400);
        race.remainingTime = 10;
        until(15, 200);
    }

    @Test
    public void aDrawnMatchGoesToLessProgressThenLessDamageThenThePlayer() {
        closeIn();
        race.player.setAnim(52);
        race.opponent.startMove((byte) 6, race.opponent.getSide(), true);
        // 70 is 64 plus move 6, so the loop runs while the rival's blow lasts.
        for (int i = 0; i < 200 && race.opponent.getPhase() == 70; i++) {
            Phone.frames(1, 40);
        }
        assertTrue(race.player.statOf(-1, 6) > 0);
        // From here the outcome is forced by setting fields. Each setState(15) picks a target, and
        // target is set back to null before the next call so that every result comes from that
        // call alone.
        race.playerWins = 1;
        race.player.progress = 1;
        race.opponent.progress = 2;
        race.setState(15);
        assertSame(race.player, race.target);
        assertEquals(1, app.stats.draws);
        race.target = null;
        race.player.progress = 3;
        race.setState(15);
        assertSame(race.opponent, race.target);
        race.target = null;
        race.player.progress = 2;
        race.setState(15);
        assertSame("with equal progress the player took more damage", race.opponent, race.target);
        race.target = null;
        race.playerWins = 2;
        race.setState(15);
        assertSame("more than half of the laps win outright", race.player, race.target);
    }

    @Test
    public void aRaceLeftWhileItLoadsLetsGoOfWhatItHolds() {
        // A RaceScreen that was never entered is updated with exitRequested raised; the flag is
        // reset in finally because the one AppContext is shared by every test.
        RaceScreen loading = new RaceScreen();
        app.exitRequested = true;
        try {
            loading.update();
        } finally {
            app.exitRequested = false;
        }
        loading.onLeave();
        assertFalse(loading.loaded);
    }

    @Test
    public void aTimedCameraMoveIsDoneOnlyWhenItsLongerLegIs() {
        CameraAnimator anim = new CameraAnimator();
        anim.snapTo(0, 0, 0, 0, 0, 0);
        anim.moveTo(655360, 0, 0, 0, 0, -655360, 1000L, 2000L);
        // The two durations are 1000 and 2000 ms, so after the first 1000 ms the longer one is
        // still running.
        anim.update(1000L);
        assertFalse("the target still moves", anim.done);
        anim.update(1000L);
        assertTrue(anim.done);
        int[] leg = new int[6];
        anim.setPath(leg);
        // Halfway: 655360 / 2 = 327680, and -655360 / 2 = -327680.
        assertEquals("the next leg's eye is halfway to the target", 327680, leg[0]);
        assertEquals(-327680, leg[2]);
    }
}
