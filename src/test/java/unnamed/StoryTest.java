/*
 * Plays two story scenes on map 1. The mountain helper starts the game, marks the cut-scene as
 * done through script variable 3, enters the map at a given spot and hides actor 3. Each test
 * walks the hero and presses OK to trigger a scene, then follows it through StoryScreen. The
 * checks are a pixel colour, the count of text pixels, and the state left afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The story chapter at the old stone of the mountain path, and the ending told by the hermit. */
public class StoryTest {
    private GameState state;

    /** The mountain path after its cut-scene, the hero at x, y; the bandit stays out of the way. */
    private MapScene mountain(int x, int y) {
        Play.start();
        state = GameState.getInstance();
        // Without this variable the map would play its cut-scene on entry, which the javadoc above
        // says the tests start after.
        state.scriptPlayer.getVars()[3] = 1;
        MapScene map = MapPlay.enter(1, x, y);
        MapPlay.actor(3).shown = false;
        return map;
    }

    /** The story text's pixels between the background and the button. */
    private int storyInk() {
        return MapPlay.ink(10, 240, 230, 300, 0);
    }

    @Test
    public void theChapterIsToldOverItsPictureThenTheHeroWalksOnFromItsPlace() {
        MapScene map = mountain(64, 100);
        Play.walk(Play.UP, 10);
        Play.key(Play.OK);
        Play.until(StoryScreen.class, 200);
        Play.frames(60);
        // Sixty frames into the story, the background pixel must have the picture's colour.
        assertEquals("the picture CG_6", 0x465A6E, Play.pixel(120, 100));
        assertTrue("story3 scrolls up", storyInk() > 0);
        // Up to 1000 frames are allowed for the scrolling text to finish.
        Play.until(MapScene.class, 1000);
        assertEquals(1, map.mapId);
        // The hero comes back at 64, 96, where the walk up left him 4 px above the start at 100,
        // not at an entry point.
        assertEquals(64, map.hero.posX);
        assertEquals(96, map.hero.posY);
        Play.frames(60);
        Play.walk(Play.DOWN, 5);
        assertTrue("he walks on", map.hero.posY > 96);
    }

    @Test
    public void theEndingThanksThePlayerThenANewGameStartsAtTheTitle() {
        MapScene map = mountain(400, 150);
        // Gold is set to a non-zero value so that the reset to 0 at the end shows.
        state.gold = 300;
        Play.walk(Play.UP, 5);
        Play.key(Play.OK);
        // OK is pressed every 30 frames, at most 10 times, until the dialog shows its options. The
        // next OK then picks the highlighted one.
        for (int i = 0; i < 10 && !map.dialog.isOptionsShown(); i++) {
            Play.frames(30);
            Play.key(Play.OK);
        }
        Play.key(Play.OK);
        Play.frames(5);
        assertNotNull("the closing text waits for OK", map.textLines);
        Play.key(Play.OK);
        Play.until(StoryScreen.class, 100);
        assertTrue(state.gameFinished);
        Play.frames(60);
        assertEquals("the ending picture", 0x465A6E, Play.pixel(120, 100));
        assertTrue("story2 scrolls up", storyInk() > 0);
        Play.until(MenuScreen.class, 1000);
        // After the ending, the flag is cleared, the stage is gone, gold is 0 and one role
        // remains.
        assertFalse(state.gameFinished);
        assertNull("the game was reset", state.stage);
        assertEquals(0, state.gold);
        assertEquals(1, GameState.roles.length);
    }
}
