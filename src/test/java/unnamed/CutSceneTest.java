/*
 * Plays the mountain path's opening script one frame at a time, records what it shows along the
 * way, and checks the results once the script ends. Each frame folds six GameState weather flags
 * into a bitmask. It samples the black band pixel while the credits and hint text are up and the
 * grass pixel while the tint is on. It also keeps the camera's lowest y, whether the map shook,
 * and the first sprite effect seen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The mountain path's cut-scene, which runs by itself the first time the hero arrives. */
public class CutSceneTest {
    @Test
    public void arrivingOnTheMountainPathPlaysItsCutScene() {
        Play.start();
        MapScene map = MapPlay.enter(1, 240, 440);
        GameState state = GameState.getInstance();
        ScriptPlayer script = ScriptPlayer.getInstance();
        Actor2 chief = MapPlay.actor(4);
        // The bandit stays out of the way: his battle is not this test's job.
        MapPlay.actor(3).shown = false;
        assertTrue(script.active);
        // top starts at the camera's entry y and can only fall; bandPixel and tintPixel stay -1 if
        // they are never sampled.
        int weather = 0, top = map.camera.cameraY, bandPixel = -1, tintPixel = -1;
        boolean shaken = false;
        SpriteEffect effect = null;
        // Up to 600 frames, ending early once the script goes idle.
        for (int i = 0; i < 600 && script.active; i++) {
            Play.frames(1);
            boolean[] flags = {state.sparkEffect, state.flowerEffect, state.lightningEffect, state.leafEffect,
                    state.tintEffect, state.cloudEffect};
            for (int k = 0; k < flags.length; k++) {
                // Flag k sets bit k, so seeing all six at some point gives 0x3F.
                weather |= flags[k] ? 1 << k : 0;
            }
            if (state.creditsRunning && map.hintText != null) {
                bandPixel = Play.pixel(5, 100);
            }
            if (state.tintEffect) {
                tintPixel = Play.pixel(20, 60);
            }
            top = Math.min(top, map.camera.cameraY);
            shaken |= map.shaking;
            // Only the first effect ever listed is kept; later ones do not replace it.
            effect = effect == null && map.effects.size() > 0 ? (SpriteEffect) map.effects.elementAt(0) : effect;
        }
        assertFalse(script.active);
        assertEquals("the black bands", 0, bandPixel);
        assertEquals("the camera panned to the top", 0, top);
        assertEquals("the chief walked down", 160, chief.posY);
        assertEquals("the effect at x, y of opcode 30", 240, effect.x);
        assertEquals(100, effect.y);
        assertTrue(shaken);
        assertEquals("the hero walked up", 400, map.hero.posY);
        assertEquals("sparks, flowers, lightning, leaves, tint and clouds", 0x3F, weather);
        // Once tinted, the green channel must be below 0xAA.
        assertTrue("the tint darkens the grass", tintPixel != -1 && (tintPixel & 0xFF00) < 0xAA00);
        assertFalse("weather off at the end", state.sparkEffect || state.lightningEffect || state.tintEffect);
        int cameraY = map.camera.cameraY;
        Play.walk(Play.UP, 30);
        assertTrue("then he walks on", map.hero.posY < 400);
        assertTrue("and the camera follows him", map.camera.cameraY < cameraY);
    }
}
