package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game. SceneManager calls enter when it switches to the scene and release when it
 * leaves it; GameLoop calls handleInput then update once a frame, and GameCanvas paints it.
 */
public interface Scene {
    void enter();

    void release();

    void handleInput();

    void update();

    void paint(Graphics g);
}
