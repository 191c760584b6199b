/*
 * Plays a new game that is not activated up to the messenger on map 0, then checks both ways out
 * of the notice that opcode 68 waits on. The right soft key dismisses it and the script takes the
 * not-activated branch. A success callback sets released, and loadActive reads that back from the
 * save.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The messenger asks for the game's SMS activation, which the billing stand-in never sells. */
public class ActivationTest {
    private final GameState state = GameState.getInstance();

    /** A new game, not activated, talking to the messenger: opcode 68 waits for the notice. */
    private MapScene askTheMessenger() {
        Play.start();
        // Cleared so each test starts not activated, whatever the last test left in the shared
        // instance.
        state.released = false;
        MapScene map = MapPlay.enter(0, 240, 400);
        Play.walk(Play.RIGHT, 30);
        Play.walk(Play.UP, 30);
        Play.key(Play.OK);
        assertTrue("opcode 68 waits for the notice", state.muted);
        return map;
    }

    @Test
    public void theSmsNoticeShowsTakesASoftKeyAndTheScriptGoesOnNotActivated() {
        MapScene map = askTheMessenger();
        assertEquals("the notice", 0, Play.pixel(30, 150));
        assertEquals(0xFFFFFF, Play.pixel(20, 150));
        Play.key(Play.OK);
        assertTrue("OK does not answer it", state.muted);
        Play.key(Play.RSOFT);
        assertFalse(state.muted);
        assertNull(map.soundPlayer);
        // The not-activated path runs 69, 55 and 2; the activated one in the next test runs 68,
        // 69, 2 and 18.
        assertEquals("opcode 69 jumps to the not-activated words", "69,55,2,", MapPlay.run(200));
        assertFalse(state.released);
        Play.frames(1);
        assertTrue("no notice left", Play.pixel(30, 150) != 0);
    }

    @Test
    public void aPaidAnswerActivatesTheGameAndIsSaved() {
        askTheMessenger().soundPlayer.onSuccess();
        assertEquals("opcode 69 goes on to the activated words", "68,69,2,18,", MapPlay.run(200));
        assertTrue(state.released);
        state.released = false;
        // Cleared first, so the assertion holds only if loadActive restores the flag from the
        // saved record.
        state.loadActive();
        assertTrue("the active record is saved", state.released);
    }
}
