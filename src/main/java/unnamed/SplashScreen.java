/*
 * Shows the startup logos and asks whether to play music. enter reads the logo list and display
 * times from a config file and loads each image or animation. paint shows the images first, from
 * the last listed backwards, then the animations the same way, and switches to scene 2 when none
 * remain. handleInput answers the music prompt and sets done, which lets the image logos start
 * counting down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements Scene {
    private Image background;
    private boolean done;
    private GameLoop input = GameLoop.getInstance();
    private GameState game = GameState.getInstance();
    /**
     * Becomes 1 once the music prompt is drawn; handleInput ignores keys before then.
     */
    private int state;

    private int loopCount = 0;
    /**
     * A single entry, 1, so the animation advances on every paint.
     */
    private int[] frameDelays = new int[] {1};
    private int frameCounter = 0;
    private int promptTimer = 0;

    private Image[] images;
    private AnimationPlayer[] animations;
    private int[] times;
    /**
     * imageCount and aniCount first count the loaded logos, then serve as the index of the one on
     * screen, counting down.
     */
    private int imageCount;
    private int aniCount;

    public final void enter() {
        this.background = GameUtil.loadImage("/sys/bg.ps");

        String config = GameUtil.readText("/sys/m.ps");
        String[] names = GameUtil.readList(config, "logo");
        // With no logo list, nothing is loaded, and paint only changes the scene on every frame.
        if (names == null) {
            GameState.getInstance().changeScene((byte) 2);
            return;
        }

        int[] timeValues = GameUtil.readIntList(config, "logoTime");
        // The times are padded with the first value until they match the names: three names and
        // times {40} give {40, 40, 40}. At least one time is required.
        while (timeValues.length < names.length) {
            timeValues = GameUtil.appendInt(timeValues, timeValues[0]);
        }

        this.times = new int[timeValues.length];

        for (int i = 0; i < names.length; i++) {
            if (names == null) {
                continue;
            }

            // This first pass only counts; names with any other ending are skipped in both passes.
            if (names[i].endsWith(".ps") || names[i].endsWith(".png") || names[i].endsWith(".jpg")) {
                this.imageCount++;
            } else if (names[i].endsWith(".ani")) {
                this.aniCount++;
            }
        }

        if (this.imageCount > 0) {
            this.images = new Image[this.imageCount];
            // The counters are reset so the second pass can use them as fill positions.
            this.imageCount = 0;
        }

        if (this.aniCount > 0) {
            this.animations = new AnimationPlayer[this.aniCount];
            this.aniCount = 0;
        }

        for (int i = 0; i < names.length; i++) {
            if (names == null) {
                continue;
            }

            if (names[i].endsWith(".ps") || names[i].endsWith(".png") || names[i].endsWith(".jpg")) {
                try {
                    this.images[this.imageCount] = GameUtil.loadImage(names[i]);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The time is taken from the name's list position i but stored at the image's own
                // position.
                this.times[this.imageCount] = timeValues[i];
                this.imageCount++;
            } else if (names[i].endsWith(".ani")) {
                if (this.animations[this.aniCount] == null) {
                    System.out.println(new StringBuffer("ani=====").append(names[i]).toString());
                    // The name is appended right after /sys, so listed names carry their own
                    // leading slash.
                    this.animations[this.aniCount] = new AnimationPlayer(new StringBuffer("/sys").append(names[i]).toString(), "/sys/");
                    this.animations[this.aniCount].enableBounds(true);
                }

                this.aniCount++;
            }
        }

        GameLoop.getInstance().sceneReady = true;
    }

    public final void release() {
        if (this.animations != null) {
            for (int i = 0; i < this.animations.length; i++) {
                this.animations[i].release();
            }
        }

        this.images = null;
    }

    public final void handleInput() {
        if (this.state == 1) {
            // Key 0x20000 turns music on and starts it; the right soft key turns it off. Either
            // one ends the prompt.
            if (this.input.isKeyHeld(0x20000)) {
                this.done = true;
                this.game.soundEnabled = true;
                this.input.playMusic("/sys/sound1.mid", 1);
            }

            if (this.input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                this.done = true;
                this.game.soundEnabled = false;
            }
        }
    }

    public final void update() {
    }

    public final void paint(Graphics g) {
        GameLoop.clearScreen(g, 0);
        g.drawImage(this.background, 0, 0, 0);

        if (this.imageCount > 0) {
            g.setColor(0x00FFFFFF);
            g.fillRect(0, 0, 240, 320);

            Image image = this.images[this.imageCount - 1];
            g.drawImage(image, 120, 160, 3);

            // Once the prompt is answered, each paint lowers the current image's time; at 0 the
            // next paint moves to the previous image, so a time of 2 lasts three paints.
            if (this.done) {
                if (this.times[this.imageCount - 1] > 0) {
                    this.times[this.imageCount - 1]--;
                } else {
                    this.imageCount--;
                }
            } else {
                this.promptTimer++;
                // The prompt appears after 21 paints and is redrawn on each paint until answered;
                // anchors 36 and 40 pin the labels to the bottom-left and bottom-right corners.
                if (this.promptTimer > 20) {
                    this.state = 1;

                    String onLabel = "\u5f00";
                    String offLabel = "\u5173";

                    int y = 285;
                    g.setColor(0);
                    g.drawLine(0, y, 240, y);

                    String prompt = "\u662f\u5426\u5f00\u542f\u97f3\u4e50";
                    g.drawString(prompt, 120, y + 5, 17);
                    g.drawString(onLabel, 2, 318, 36);
                    g.drawString(offLabel, 238, 318, 40);
                }
            }
        } else if (this.aniCount > 0) {
            AnimationPlayer animation = this.animations[this.aniCount - 1];
            animation.draw(g, 0, 120, 160, false);

            this.frameCounter++;
            if (this.frameDelays[this.frameCounter % this.frameDelays.length] == 1) {
                this.animations[this.aniCount - 1].advance(0);
                // An animation is dropped after its last frame, and the one before it plays next.
                if (this.animations[this.aniCount - 1].isLastFrame(0)) {
                    this.aniCount--;
                }
            }
        } else {
            // Once nothing is left to show, every paint requests scene 2.
            GameState.getInstance().changeScene((byte) 2);
        }
    }
}
