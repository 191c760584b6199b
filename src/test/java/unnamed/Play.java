package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Plays the game in a test: the scenes start as GameLoop.start starts them, and each frame runs
 * what the loop thread runs (handleInput, then update) and paints through GameCanvas.
 */
final class Play {
    static final int UP = 0x1000, DOWN = 0x2000, LEFT = 0x4000, RIGHT = 0x8000, OK = 0x10000, LSOFT = 0x20000,
            RSOFT = 0x40000, STAR = 0x400, ZERO = 1, FIVE = 0x20;
    static GameLoop loop;
    static GameCanvas canvas;
    static Image screen;

    /** Starts the game at its splash screen, with a fresh state. */
    static void start() {
        EmuHost.init();
        screen = Image.createImage(240, 320);
        loop = GameLoop.getInstance();
        canvas = new GameCanvas(loop);
        GameState.getInstance().reset();
        ScriptPlayer.getInstance().active = false;
        GameCanvas.keyState = 0;
        loop.sceneManager = new SceneManager();
        loop.sceneManager.start();
    }

    /** A new game on the first map, once its fade-in and name have gone. */
    static MapScene toMap() {
        start();
        GameState.getInstance().changeScene((byte) 4);
        until(MapScene.class, 100);
        frames(60);
        return GameState.getInstance().stage;
    }

    /** Holds the keys for the given frames, then lets them go for one. */
    static void walk(int bits, int frames) {
        GameCanvas.keyState = bits;
        frames(frames);
        GameCanvas.keyState = 0;
        frames(1);
    }

    /** A field of a game object that has no accessor. */
    static Object field(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static Scene scene() {
        return loop.sceneManager.getScene();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            if (loop.sceneManager.getScene() != null && loop.sceneReady) {
                loop.sceneManager.getScene().handleInput();
                loop.sceneManager.getScene().update();
            }
            paint();
        }
    }

    static void paint() {
        Graphics g = screen.getGraphics();
        canvas.paint(g);
    }

    /** Holds the keys for one frame, then lets them go for another. */
    static void key(int bits) {
        GameCanvas.keyState |= bits;
        frames(1);
        GameCanvas.keyState &= ~bits;
        frames(1);
    }

    /** Runs frames until the scene is of the given class; fails after max frames. */
    static void until(Class scene, int max) {
        for (int i = 0; i < max && !scene.isInstance(scene()); i++) {
            frames(1);
        }
        if (!scene.isInstance(scene())) {
            throw new AssertionError("expected " + scene.getName() + " but is " + scene());
        }
    }

    /** The colour of a screen pixel. */
    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    private Play() {
    }
}
