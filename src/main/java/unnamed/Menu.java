package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The fishing game of script opcode 80: a marker runs step pixels a frame along a bar of barWidth
 * until OK or 5 stops it or timeLeft runs out; MapScene drives and draws it.
 */
public final class Menu {
    public GameLoop keys = GameLoop.getInstance();
    public GameState owner = GameState.getInstance();
    public int step = 4;
    public int offset;
    public boolean reversed;
    public int barWidth = 120;
    public int barHeight = 10;
    public int timeLeft = 150;
    public Image timeDigits = GameUtil.loadImage("/sys/menuElements/number_2.ps");
    public Image markerImage = GameUtil.loadImage("/sys/menuElements/arrow.ps");

    /** Called once the game has ended: drops the images. */
    public final void release() {
        this.timeDigits = null;
        this.markerImage = null;
    }
}
