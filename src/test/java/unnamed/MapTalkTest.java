/*
 * Tests the village elder's scripted talk from the spot just below him. It measures text typing as
 * ink pixels inside the dialog box, checks the portrait, name and emotion pixels, the page turns
 * and the two-way choice, and follows where each branch leads. Script paths are checked as the
 * opcode trails that MapPlay.run returns. Rewards are checked through GameState's bags and party,
 * and through the girl actor, whose visibility follows variable 1. The dialog and option boxes are
 * also driven directly with showDialog and showOptions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** Talking to the village elder from a new game: his dialog, his choice and his rewards. */
public class MapTalkTest {
    private MapScene map;
    private GameState state;

    @Before
    public void setUp() {
        Play.start();
        map = MapPlay.enter(0, 240, 400);
        state = GameState.getInstance();
        // Up from the entry the hero stops below the elder, facing him.
        Play.walk(Play.UP, 60);
    }

    /** OK until the elder's question is done and his choice is up. */
    private void toChoice() {
        Play.key(Play.OK);
        // Up to ten rounds of 30 frames plus an OK, ending once the options are up.
        for (int i = 0; i < 10 && !map.dialog.isOptionsShown(); i++) {
            Play.frames(30);
            Play.key(Play.OK);
        }
        assertTrue(map.dialog.isOptionsShown());
    }

    @Test
    public void okFacingTheElderShowsHisPortraitNameEmotionAndTypesHisWords() {
        // FIVE starts the talk just as OK does.
        Play.key(Play.FIVE);
        assertTrue(map.dialog.isReady());
        // Ink is counted before typing goes on; 30 frames later the count must have grown by more
        // than 300 pixels.
        int typed = MapPlay.ink(40, 262, 180, 300, MapPlay.BOX);
        Play.frames(30);
        assertTrue("the text is typed out", MapPlay.ink(40, 262, 180, 300, MapPlay.BOX) > typed + 300);
        assertEquals("his portrait (face.bin 1: face3)", 0xF0AA3C, Play.pixel(205, 250));
        assertTrue("his name", MapPlay.ink(40, 240, 100, 262, MapPlay.BOX) > 100);
        assertEquals("the emotion over his head (biaoqing.bin 1)", 0xFFFFFF, Play.pixel(125, 90));
        // The question takes two pages: OK turns to the second, OK after it closes the box.
        Play.key(Play.OK);
        Play.frames(30);
        assertTrue(map.dialog.isReady());
        Play.key(Play.OK);
        assertFalse(map.dialog.isReady());
        assertTrue("the choice follows", map.dialog.isOptionsShown());
        Play.key(Play.OK);
        Play.frames(40);
        int red = 0;
        for (int x = 40; x < 180; x++) {
            for (int y = 262; y < 300; y++) {
                int p = Play.pixel(x, y);
                // A pixel counts as red when its red channel exceeds its green channel by more
                // than 60.
                red += (p >> 16) > (p >> 8 & 0xFF) + 60 ? 1 : 0;
            }
        }
        assertTrue("a colour marker (^) turns a character red", red > 0);
    }

    @Test
    public void theChoiceMovesWithUpAndDownAndBranchesTheScript() {
        toChoice();
        // Two options: down, down wraps back to the first, up wraps to the last ("no").
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        Play.key(Play.UP);
        Play.key(Play.OK);
        // The refusal branch is expected to run only opcodes 2 and 18, and to pay nothing or add
        // no one.
        assertEquals("the refusal: his regret, then the end", "2,18,", MapPlay.run(200));
        assertEquals(0, state.gold);
        assertEquals(1, GameState.roles.length);
    }

    @Test
    public void anAutoDialogWithoutSpeakerTypesEachPageAndClosesByItself() {
        // Three lines of eight: the second page holds the third line.
        map.dialog.showDialog(-1, "\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d\u5341", true, 0, 0, 0);
        // The eighteen characters fill the first page's two lines and leave two for the next page.
        Play.frames(20);
        // The strip from 288 to 305 holds the first page's lower line; after the page turns, it
        // must show only the box colour.
        assertTrue("the first page is typed", MapPlay.ink(40, 288, 180, 305, MapPlay.BOX) > 300);
        Play.frames(30);
        assertTrue(map.dialog.isReady());
        assertEquals("the second page turns by itself", 0, MapPlay.ink(40, 288, 180, 305, MapPlay.BOX));
        assertTrue("and is typed", MapPlay.ink(40, 262, 180, 286, MapPlay.BOX) > 50);
        Play.frames(30);
        assertFalse("it closes by itself", map.dialog.isReady());
    }

    @Test
    public void aShorterChoiceAfterALaterPickStartsOnItsFirstOption() {
        // getResult returns the values 1, 2, 3; UP from the first of three options wraps to the
        // third.
        map.dialog.showOptions(new String[] {"a", "b", "c"}, 3, 0, new int[] {1, 2, 3});
        Play.key(Play.UP);
        Play.key(Play.OK);
        assertEquals(3, map.dialog.getResult());
        // The new two-option choice must start on its first row rather than keep the previous
        // pick's index of 2.
        map.dialog.showOptions(new String[] {"a", "b"}, 2, 0, new int[] {1, 2});
        Play.key(Play.OK);
        assertEquals(1, map.dialog.getResult());
    }

    @Test
    public void colourMarkersColourTheMapsCentredText() {
        // ^ comes before the second character, which is expected to be drawn in red in the centred
        // text.
        map.showText("\u4e00^\u4e8c\u4e09", false);
        Play.frames(2);
        int red = 0;
        for (int x = 90; x < 150; x++) {
            for (int y = 145; y < 175; y++) {
                int p = Play.pixel(x, y);
                red += (p >> 16) > (p >> 8 & 0xFF) + 60 ? 1 : 0;
            }
        }
        assertTrue("the marked character is red", red > 0);
    }

    @Test
    public void hisRewardsFillTheBagsAndTheMenuAndHisVariableShowsTheGirl() {
        Actor2 girl = MapPlay.actor(8);
        assertFalse(girl.shown);
        toChoice();
        // OK takes the first option, the acceptance, and run gives its script up to 600 frames.
        Play.key(Play.OK);
        MapPlay.run(600);
        assertEquals(500, state.gold);
        assertEquals("items", 6, state.itemBag.size());
        assertEquals("weapons", 3, state.weaponBag.size());
        assertEquals("armour", 2, state.equipBag.size());
        assertEquals("accessories", 2, state.accessoryBag.size());
        assertEquals("a magic learned", 2, GameState.roles[0].magicList.size());
        assertEquals("a mission", 1, state.missions.size());
        assertEquals("Shitou joins", 2, GameState.roles.length);
        assertTrue("var 1 = 1 fires trigger 0", girl.shown);
        // The menu's second tab draws every role of the party with its map animation.
        Play.key(Play.LSOFT);
        Play.key(Play.RIGHT);
        Play.frames(10);
        assertEquals(1, map.state);
    }

    @Test
    public void theGirlJoinsOnceAndStaysAwayWhenTheVillageIsEnteredAgain() {
        toChoice();
        Play.key(Play.OK);
        MapPlay.run(600);
        Play.walk(Play.LEFT, 10);
        Play.walk(Play.UP, 21);
        Play.walk(Play.LEFT, 20);
        Play.key(Play.OK);
        // The trail of her join: her script, then the opcodes that remove her and set the
        // variable.
        assertEquals("she joins, goes and sets var 1", "2,22,4,41,", MapPlay.run(300));
        MapPlay.enter(0, 240, 400);
        assertFalse("var 1 = 2 keeps her away", MapPlay.actor(8).shown);
        String party = "";
        for (int i = 0; i < GameState.roles.length; i++) {
            party += GameState.roles[i].name + ",";
        }
        assertEquals("云飞,石头,小月,", party);
        Play.walk(Play.UP, 60);
        Play.key(Play.OK);
        assertEquals("var 1 >= 1: the elder skips his quest", "54,2,", MapPlay.run(300));
    }

    @Test
    public void whileHiddenTheGirlStaysWhereTheQuestShowsHer() throws Exception {
        Actor2 girl = MapPlay.actor(8);
        Field count = GameLoop.class.getDeclaredField("frameCount");
        count.setAccessible(true);
        // A minute at the pace of the loop thread, which counts the frames.
        for (int i = 1; i <= 1200; i++) {
            // The private frameCount is set by reflection before each frame, as the loop thread
            // would do, so anything timed by it sees 1200 frames pass.
            count.setInt(Play.loop, i);
            Play.frames(1);
        }
        // She must still stand at 120, 120.
        assertEquals(120, girl.posX);
        assertEquals(120, girl.posY);
    }
}
