/*
 * Checks the mount on map 0. Before the beast tamer is met, '*' leaves the map in state 0. Talking
 * to him runs his script, which shows the HUD and puts three units in the first bag entry. After
 * that, '*' opens state 4 with the tiger drawn, and '0' toggles riding once bonusEnabled is set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The beast tamer gives the mount: '*' shows it, '0' rides it once it is bought. */
public class MountTest {
    @Test
    public void theTamerUnlocksTheMountStarShowsItAndZeroRidesItOnceBought() {
        Play.start();
        MapScene map = MapPlay.enter(0, 240, 400);
        GameState state = GameState.getInstance();
        Play.key(Play.STAR);
        assertEquals("no mount yet", 0, map.state);
        Play.walk(Play.UP, 30);
        Play.walk(Play.RIGHT, 30);
        Play.walk(Play.UP, 30);
        Play.key(Play.OK);
        assertEquals("his own record, face.bin 5", "驯兽师", Play.field(map.dialog, "speakerName"));
        assertEquals("2,64,6,41,10,18,", MapPlay.run(300));
        assertTrue(state.showHud);
        assertEquals("his tiger food", 3, ((ItemRecord) state.itemBag.elementAt(0)).count);
        Play.key(Play.STAR);
        assertEquals("the mount panel", 4, map.state);
        // Five frames let the panel paint before its pixel is read.
        Play.frames(5);
        assertEquals("the tiger", 0xC86E28, Play.pixel(120, 125));
        Play.key(Play.STAR);
        assertEquals(0, map.state);
        assertFalse(state.rolePanelOpen);
        Play.key(Play.ZERO);
        assertFalse("not bought: no ride", state.riding);
        // Only the paid shop sells the ride, and the billing stand-in never sells: a test buys it.
        state.bonusEnabled = true;
        Play.key(Play.ZERO);
        assertTrue(state.riding);
        int x = map.hero.posX;
        Play.walk(Play.LEFT, 4);
        // walk holds LEFT for 4 frames and releases it for a fifth, so 4 steps at 5 px give x -
        // 20.
        assertEquals("riding goes 5 px a step", x - 20, map.hero.posX);
        Play.key(Play.ZERO);
        assertFalse(state.riding);
    }
}
