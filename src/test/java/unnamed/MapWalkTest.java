/*
 * Walks the hero on the first map with keys and checks his position, how the camera follows, and
 * the stops that walls and an actor impose.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Walking on the first map. */
public class MapWalkTest {
    private MapScene map;
    private Actor2 hero;

    @Before
    public void setUp() {
        map = Play.toMap();
        hero = map.hero;
    }

    @Test
    public void arrowsAndDigitsWalkAndTheCameraFollows() {
        int cameraY = map.camera.cameraY;
        Play.walk(Play.UP, 40);
        // Forty steps up end on row 240, and the camera's y must drop with him.
        assertEquals(240, hero.posY);
        assertTrue("the camera follows", map.camera.cameraY < cameraY);
        Play.walk(0x40, 5);
        assertEquals("6 walks right", 260, hero.posX);
    }

    @Test
    public void wallsAndActorsStopTheHero() {
        // Holds LEFT until x is at most 120; walk(0, 1) then releases it for one frame.
        GameCanvas.keyState = Play.LEFT;
        while (hero.posX > 120) {
            Play.frames(1);
        }
        Play.walk(0, 1);
        Play.walk(Play.UP, 30);
        assertTrue("the merchant stands in the way " + hero.posX + "," + hero.posY, hero.posY > 300 && hero.posY < 320);
        Play.walk(Play.LEFT, 40);
        // A wall is expected to stop him at x 24, not at the map's edge.
        assertEquals("the west wall stops him", 24, hero.posX);
    }
}
