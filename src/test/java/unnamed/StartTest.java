/*
 * Drives the game frame by frame and key by key through the Play harness, from the splash screen
 * through the title menu into the first map. Each step is checked by the scene type or by fields
 * of the shared GameState singleton. setUp calls Play.start before every test. The toTitle helper
 * answers the music question and waits for the menu, so the later tests begin their key sequences
 * at the title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** From the splash screen to the first map, as a new player goes. */
public class StartTest {
    @Before
    public void setUp() {
        Play.start();
    }

    @Test
    public void splashAsksForMusicAndShowsEachLogoForItsTime() {
        assertTrue(Play.scene() instanceof SplashScreen);
        Play.frames(25);
        // The left soft key answers the music question with yes, as the soundEnabled check right
        // after shows.
        Play.key(Play.LSOFT);
        assertTrue(GameState.getInstance().soundEnabled);
        // Two logos of 20 frames each stay up after the answer.
        Play.frames(38);
        assertTrue(Play.scene() instanceof SplashScreen);
        // After 25 + 38 frames and two 20-frame logos, the menu must arrive within the next 80
        // frames.
        Play.until(MenuScreen.class, 80);
    }

    @Test
    public void rightSoftKeyLeavesMusicOff() {
        Play.frames(25);
        Play.key(Play.RSOFT);
        assertFalse(GameState.getInstance().soundEnabled);
        Play.until(MenuScreen.class, 120);
    }

    @Test
    public void titleIntroScrollsThenTheMenuOffersSettingsAndSaves() {
        toTitle();
        // The left soft key leaves the scrolling intro. The music flag is checked right after each
        // OK, so a settings change must take effect without leaving the screen.
        Play.key(Play.LSOFT);
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        assertFalse("music off at once", GameState.getInstance().soundEnabled);
        Play.key(Play.UP);
        Play.key(Play.OK);
        assertTrue("music on at once", GameState.getInstance().soundEnabled);
        Play.key(Play.RSOFT);
        // Clearing the flag first proves that the continue entry reads the slots at this point,
        // not earlier.
        GameState.getInstance().slotInfoLoaded = false;
        Play.key(Play.UP);
        Play.key(Play.OK);
        assertTrue("continue reads the save slots", GameState.getInstance().slotInfoLoaded);
    }

    @Test
    public void newGameTellsTheStoryThenEntersTheFirstMap() {
        toTitle();
        Play.key(Play.LSOFT);
        Play.key(Play.OK);
        Play.until(LoadingScreen.class, 10);
        Play.until(StoryScreen.class, 100);
        // Setting keyState directly holds FIVE down across frames until the next loading screen.
        // It is reset before the map so the held key does not carry into it.
        GameCanvas.keyState = Play.FIVE;
        Play.until(LoadingScreen.class, 300);
        GameCanvas.keyState = 0;
        Play.until(MapScene.class, 100);
        MapScene map = GameState.getInstance().stage;
        assertEquals(0, map.mapId);
        assertEquals(240, map.hero.posX);
        assertEquals(400, map.hero.posY);
        assertTrue("the map's name shows on entry", map.textLines != null);
    }

    @Test
    public void titleCloudsComeBackOnlyWhenAllHaveCrossed() {
        toTitle();
        Play.key(Play.LSOFT);
        CloudManager clouds = (CloudManager) Play.field(Play.scene(), "cloudManager");
        clouds.cloudCount = 2;
        clouds.startX[0] = 0;
        clouds.startX[1] = 200;
        // Cloud 0 moves 3 px a frame, as the assertion on cloud 1 shows. With a width of 90,
        // frames is 35. Cloud 0 leaves after 30 frames, while cloud 1 sits at 200 - 105 = 95 and
        // is still crossing, so no reset may happen.
        int frames = clouds.clouds[0].getWidth() / 3 + 5;
        Play.frames(frames);
        assertEquals("the second cloud keeps crossing", 200 - 3 * frames, clouds.startX[1]);
    }

    private static void toTitle() {
        Play.frames(25);
        Play.key(Play.LSOFT);
        Play.until(MenuScreen.class, 120);
    }
}
