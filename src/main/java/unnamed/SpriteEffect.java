package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An animated effect placed in the scene, with looping, repeated or one-shot
 * animation and optional linear movement.
 */
public final class SpriteEffect {
    private MapScene scene;

    public boolean active;
    AnimationPlayer animation;
    int x;
    int y;
    int repeatCount;
    boolean flip;
    boolean moving;
    int direction;
    int distance;
    int animId;
    int speed;
    int delay;
    int lastFrame;

    public SpriteEffect() {
    }

    public SpriteEffect(MapScene scene) {
        this.scene = scene;
    }

    public final void update() {
        if (!active) {
            return;
        }

        // repeatCount -1 loops forever, a positive count repeats that many times, and 0 ends the
        // effect on the next update. lastFrame records the frame before each advance.
        if (repeatCount == -1) {
            // Endless loop — just advance animation by one.
            lastFrame = animation.getFrame(animId) - 1;
            animation.advance(animId);
        } else if (repeatCount > 0) {
            // Repeat animation N times then stop.
            if (!animation.isLastFrame(animId)) {
                lastFrame = animation.getFrame(animId) - 1;
                animation.advance(animId);
            } else {
                // On the last frame, the update rewinds and uses up one repeat without advancing.
                animation.setFrame(animId, 0);
                repeatCount--;
            }
        } else {
            // Finished: deactivate and release the animation.
            ScriptPlayer player;
            // The finished effect is counted only while the script player runs a repeat block.
            // animation is null afterwards, and draw relies on active being false.
            if ((player = scene.scriptPlayer).repeating) {
                player.repeatCount++;
            }
            active = false;
            animation.release();
            animation = null;
        }

        if (moving) {
            // Each step uses up speed of distance; once too little is left, speed drops to 0 and
            // movement stops. Directions 1 and 2 move y up and down, 3 and 4 move x; other values
            // do not move.
            if ((distance -= speed) < 0) {
                speed = 0;
            }
            switch (direction) {
                case 1:  y -= speed; break;
                case 2:  y += speed; break;
                case 3:  x -= speed; break;
                case 4:  x += speed; break;
            }
        }
    }

    public final void draw(Graphics g) {
        if (active) {
            animation.draw(g, animId,
                    x - scene.camera.cameraX,
                    y - scene.camera.cameraY,
                    flip);
        }
    }
}
