package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Fishing at the village pond: OK or 5 stops the marker, inside the red zone a fish bites. */
public class FishingTest {
    private MapScene map;
    private GameState state;

    @Before
    public void setUp() {
        Play.start();
        map = MapPlay.enter(0, 240, 400);
        state = GameState.getInstance();
        // To the fishing spot on the pond's shore, facing it.
        Play.walk(Play.LEFT, 25);
        Play.walk(Play.UP, 60);
    }

    /** Casts with one bait and stops the marker when it has reached offset. */
    private void fishAt(int offset) {
        state.addItem(12, 1, true);
        Play.key(Play.OK);
        assertTrue(state.fishingActive);
        assertEquals("the bar", 0x00868B, Play.pixel(70, 275));
        assertEquals("its red zone", 0xFF0000, Play.pixel(120, 275));
        while (map.fishingGame.offset < offset) {
            Play.frames(1);
        }
        Play.key(Play.FIVE);
        assertFalse(state.fishingActive);
    }

    @Test
    public void stoppingTheMarkerInTheRedZoneCatchesAFish() {
        Play.key(Play.OK);
        assertEquals("no bait: opcode 80 jumps to its label", "56,2,", MapPlay.run(200));
        // The marker's tip is at 60 + offset; the red zone spans 115 to 125.
        fishAt(56);
        assertTrue("caught", state.fishCaught);
        MapPlay.run(200);
        assertEquals("the bait for a fish", 1, state.itemBag.size());
        assertEquals(15, ((ItemRecord) state.itemBag.elementAt(0)).id);
    }

    @Test
    public void stoppingItOutsideLetsTheFishGo() {
        fishAt(20);
        assertFalse(state.fishCaught);
        assertEquals("opcode 81 jumps to its label", "81,57,2,18,", MapPlay.run(200));
        assertEquals("the bait is used up", 0, state.itemBag.size());
    }
}
