package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The village's north door leads to the mountain path. */
public class MapTravelTest {
    @Test
    public void theNorthDoorTakesTheHeroToTheMountainPathWithItsMusic() {
        Play.start();
        MapPlay.enter(0, 240, 400);
        GameState state = GameState.getInstance();
        state.soundEnabled = true;
        state.musicPath = null;
        // Past the elder's right side to the north wall, then left into the door.
        Play.walk(Play.RIGHT, 5);
        Play.walk(Play.UP, 100);
        Play.walk(Play.LEFT, 5);
        Play.walk(Play.UP, 5);
        Play.until(LoadingScreen.class, 60);
        Play.until(MapScene.class, 300);
        MapScene map = state.stage;
        assertEquals(1, map.mapId);
        assertEquals("at the south door of map 1", 240, map.hero.posX);
        assertEquals(440, map.hero.posY);
        assertEquals("facing up", 1, map.hero.dir);
        assertEquals("/music/map1.mid", state.musicPath);
        assertEquals("played without end", -1, state.musicLoop);
    }
}
