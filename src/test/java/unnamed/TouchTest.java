/*
 * Checks that pointer presses on GameCanvas set the static keyState to the key for the touched
 * area, and that releases clear it. A release must clear the key even when the touch ends
 * elsewhere.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Touching the screen acts as the keys. */
public class TouchTest {
    @Test
    public void screenAreasPressAndReleaseTheirKeys() {
        Play.start();
        // Each row is x, y and the expected key. The soft keys sit at the bottom corners, ZERO and
        // STAR sit beside the right soft key, the direction keys at the edges, and OK in the
        // middle.
        int[][] areas = {
            {5, 300, Play.LSOFT}, {235, 300, Play.RSOFT}, {185, 305, Play.ZERO}, {165, 305, Play.STAR},
            {120, 10, Play.UP}, {120, 300, Play.DOWN}, {10, 160, Play.LEFT}, {230, 160, Play.RIGHT}, {120, 160, Play.OK}};
        for (int i = 0; i < areas.length; i++) {
            Play.canvas.pointerPressed(areas[i][0], areas[i][1]);
            assertEquals(areas[i][2], GameCanvas.keyState);
            Play.canvas.pointerReleased(areas[i][0], areas[i][1]);
            assertEquals(0, GameCanvas.keyState);
        }
    }

    @Test
    public void aTouchSlidOffItsButtonStillReleasesItsKey() {
        Play.start();
        Play.canvas.pointerPressed(120, 10);
        // The release lands in OK's area from the table above, yet the key pressed at the top must
        // still be cleared.
        Play.canvas.pointerReleased(120, 160);
        assertEquals(0, GameCanvas.keyState);
    }
}
