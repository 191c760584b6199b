/*
 * Checks the script rules on the village maps. setUp enters map 0 at (240, 400), and each test
 * walks to an actor and talks to it with talk(). It then compares the opcode traces, the last
 * opcode, variable values or an actor's state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The script rules the village's events rest on: labels and jumps, waits, variable triggers. */
public class ScriptRulesTest {
    private MapScene map;
    private ScriptPlayer script;

    @Before
    public void setUp() {
        Play.start();
        map = MapPlay.enter(0, 240, 400);
        script = ScriptPlayer.getInstance();
    }

    /** OK for one frame, then the script it starts, to its end. */
    private String talk() {
        // One frame of OK starts the talk; then the script runs for up to 1000 frames and its
        // trace is returned.
        GameCanvas.keyState = Play.OK;
        Play.frames(1);
        GameCanvas.keyState = 0;
        return MapPlay.run(1000);
    }

    @Test
    public void jumpsGoToLabelsAndChoiceTargets() {
        Play.walk(Play.UP, 60);
        String first = talk();
        assertTrue("opcode 37 falls through while var 1 < 1; OK takes the first option, which jumps"
                + " over the refusal: " + first, first.startsWith("37,2,38,2,77,"));
        assertEquals("now var 1 >= 1: opcode 37 jumps to label 54", "37,54,2,", talk());
    }

    @Test
    public void aWaitHoldsNPlusOneUpdatesAndADialogHoldsUntilItCloses() {
        Play.walk(Play.UP, 60);
        GameCanvas.keyState = Play.OK;
        Play.frames(1);
        GameCanvas.keyState = 0;
        // Two hundred frames with no key still leave the script on the dialog opcode.
        Play.frames(200);
        assertEquals("the dialog holds", 2, script.lastOp);
        assertTrue(map.dialog.isReady());
        // Restarting resets the state before map 1 is entered, whose script reaches opcode 53 on
        // its own.
        Play.start();
        MapPlay.enter(1, 240, 440);
        while (script.lastOp != 53) {
            Play.frames(1);
        }
        int frames = 0;
        // Counts each frame begun with opcode 53 as the last one, including the frame that moves
        // past it.
        for (; script.lastOp == 53; frames++) {
            Play.frames(1);
        }
        assertEquals("opcode 53 with 10: the update that reads it, 10 + 1 polls", 12, frames);
    }

    @Test
    public void writingAVariableFiresOnlyTheTriggersOnIt() {
        Actor2 girl = MapPlay.actor(8);
        // The tamer writes var 2, the elder var 1; the girl shows by trigger 0: var 1 == 1.
        Play.walk(Play.UP, 30);
        Play.walk(Play.RIGHT, 30);
        Play.walk(Play.UP, 30);
        talk();
        assertEquals(1, script.getVars()[2]);
        assertFalse(girl.shown);
        // From the tamer, LEFT and one step UP face the elder.
        Play.walk(Play.LEFT, 30);
        Play.walk(Play.UP, 1);
        talk();
        assertEquals(1, script.getVars()[1]);
        assertTrue(girl.shown);
    }

    @Test
    public void anAutoActorFacingAwayFromTheHeroBehindItTurnsToHim() {
        // The bandit of the mountain path wanders; var 3 = 1 skips the path's cut-scene.
        script.getVars()[3] = 1;
        map = MapPlay.enter(1, 240, 440);
        Actor2 bandit = MapPlay.actor(3);
        // Event mode 1, no body event and dir 1 make the bandit an auto actor facing away, and the
        // hero is placed 40 px straight below him.
        bandit.eventMode = 1;
        bandit.body.eventId = -1;
        bandit.dir = 1;
        map.hero.posX = bandit.posX;
        map.hero.posY = bandit.posY + 40;
        Play.frames(1);
        assertEquals("he faces down to him", 2, bandit.dir);
    }
}
