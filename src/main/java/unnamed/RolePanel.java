/*
 * Shows a status panel: a tiger animation in a card, an energy bar cut to the share of energy over
 * maxEnergy, and the current and maximum values on either side of a separator cell. The
 * constructor loads every image before setting initialized, and handleConfirm, updateAnimFrame and
 * paint all return early while it is false. Each frame, updateAnimFrame picks the animation key
 * from the energy level and steps it, and paint draws that same key. handleConfirm closes the
 * panel on bit 0x400 or KEY_RSOFT.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 角色面板：绘制老虎动画、能量槽以及当前值/最大值数字。
public final class RolePanel {
    private GameLoop keyState;
    private GameState gameData;
    private PanelRenderer background;          // 面板底板。
    private Image hpImage;// 能量槽素材。
    private Image numberImage;
    private Image buttonImage;             // 侧边按钮图。
    private Image labelImage;
    private AnimationPlayer tigerAnim;     // 老虎动画。
    private boolean initialized;

    // 数字图块的宽高。
    private int cellWidth = 6;
    private int cellHeight = 7;
    private int animFrame = 6;
    private int panelWidth = 164;
    private int panelHeight = 134;
    private int panelX = 38;
    private int panelY = 58;
    
    public RolePanel() {
        keyState = GameLoop.getInstance();
        gameData = GameState.getInstance();
        loadResources();
        initialized = true;
    }

    public final void loadResources() {
    	
        tigerAnim = new AnimationPlayer("/role/tiger.ani", "/role/");
        hpImage = GameUtil.loadImage("/sys/menuElements/ui_hp.ps");
        numberImage = GameUtil.loadImage("/sys/menuElements/number_1.ps");
        labelImage = GameUtil.loadImage("/sys/menuElements/zi_2.ps");
        buttonImage = GameUtil.loadImage("/sys/menuElements/anniu_1.ps");

        background = new PanelRenderer();
    }
    
    // 检测是否需要退出回主菜单。
    public final void handleConfirm() {
    	if (!initialized) {
    		return;
    	}
        // 1024 is bit 0x400 of GameCanvas.keyState, set by the * key or the * touch area.
        if (keyState.isKeyHeld(1024) || keyState.isKeyHeld(GameLoop.KEY_RSOFT)) {
            gameData.rolePanelOpen = false;
            gameData.stage.state = 0;
            background.releaseImages();
            GameUtil.resetState();
            keyState.clearKeys();
        }
    }

    public final void updateAnimFrame() {
    	if (!initialized) {
    		return;
    	}
    	// Energy of 10 or less selects key 0 of the tiger animation, and anything higher selects
    	// key 6.
    	if(gameData.energy<=10) {
    		animFrame = 0;
    	}else {
    		animFrame = 6;
    	}
    	tigerAnim.advance(animFrame);
    }

    public final void paint(Graphics g) {
    	if (!initialized) {
    		return;
    	}
        background.drawPanel(g, panelX, panelY, 0, panelWidth, panelHeight, false, false);
        // 绘制承载动画的圆角卡片。
        g.setColor(0x4E55EB);
        g.fillRoundRect(panelX + 40, panelY + 30, 84, 60, 6, 6);
        g.setColor(0xFFEA04);
        g.drawRoundRect(panelX + 40, panelY + 30, 84, 60, 6, 6);
        g.drawRoundRect(panelX + 40 + 1, panelY + 30 + 1, 82, 58, 6, 6);

        if (tigerAnim != null) {
            tigerAnim.draw(g, animFrame, 120, panelY + 30 + 60 - 10, false);
        }

        // 能量槽水平居中，按当前值占最大值的比例裁剪显示。
        int barWidth = hpImage.getWidth();
        int barHeight = hpImage.getHeight();

        int hpFill;

        // A full bar skips the division. Otherwise the width scales: energy 30 of 120 with an
        // 80-pixel image gives 20 pixels. If maxEnergy is 0 while energy differs, the integer
        // division throws ArithmeticException.
        if (gameData.energy == gameData.maxEnergy) {
            hpFill = barWidth;
        } else {
            hpFill = gameData.energy * barWidth / gameData.maxEnergy;
        }
        g.setColor(0x000000);
        // 能量槽放在卡片之下。
        g.fillRect((240 - barWidth) >> 1,   
        panelY + 30 + 60 + 20 - 1, barWidth, barHeight);
        // The clip limits the centred bar image to hpFill pixels from its left edge, and the black
        // strip, one pixel taller above, shows the empty part. The clip is then reset to the full
        // 240x320 screen.
        g.setClip((240 - barWidth) >> 1,   
        panelY + 30 + 60 + 20, hpFill, barHeight);
        GameUtil.drawImage(g, hpImage, 120, panelY + 30 + 60 + 20, Graphics.HCENTER | Graphics.TOP);
        g.setClip(0, 0, 240, 320);
        // 数字图中的第 11 格。
        GameUtil.drawRegion(g, numberImage, cellWidth * 10, 0, cellWidth, cellHeight, 0, 120, panelY + 30 + 60 + 20, Graphics.HCENTER | Graphics.BOTTOM);
        // 当前值在左侧，最大值在右侧。
        GameUtil.drawNumber(g, gameData.energy,  117, panelY + 30 + 60 + 13, numberImage, cellWidth, cellHeight, 8);
        // The two values sit at x 117 and 123, three pixels either side of the separator cell
        // drawn at x 120.
        GameUtil.drawNumber(g, gameData.maxEnergy, 123, panelY + 30 + 60 + 13, numberImage, cellWidth, cellHeight, 4);

        ImageBank.getInstance().drawSideButtons(g, false, true, keyState, buttonImage, labelImage, 1, 4);
    }
}
