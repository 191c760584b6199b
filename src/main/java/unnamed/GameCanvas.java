/*
 * Turns MIDP key events and screen touches into bits of the shared static keyState, which other
 * classes read as the set of inputs currently held. keyPressed and pointerPressed set a bit, and
 * keyReleased and pointerReleased clear the same bit, so a bit stays set until its matching
 * release. Touch areas are placed relative to the screen size stored by sizeChanged. A touch
 * release re-tests the point saved in pressPoint rather than where the finger lifts. paint draws
 * either a pause notice or the current scene, and showNotify and hideNotify pass visibility
 * changes to GameLoop's resume and pause.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas {
    private GameLoop game;

    /**
     * Digit keys 0 to 9 use bits 0x1 to 0x200, * uses 0x400, # uses 0x800, and key codes -1 to -7
     * use 0x1000 to 0x40000. Touch areas set the same bits as the keys they stand for, so readers
     * cannot tell a key from a touch.
     */
    public static int keyState;
    
    // 最近一次落在按钮区域外的触摸坐标
    private static int[] touchPoint = new int[2];

    // Where the touch now down began; its release clears that area's bit.
    private static int[] pressPoint = new int[2];

    // 屏幕尺寸
    private static int screenWidth, screenHeight;
    
    // 虚拟按钮尺寸
    private static int[] buttonSize = {40, 30};

    GameCanvas(GameLoop game) {
        // 初始化触摸坐标数组
        touchPoint[0] = 0;
        // Starts as (0,1). Releasing a touch begun outside every area later resets it to (0,0).
        touchPoint[1] = 1;

        // 设置全屏模式并保存游戏引用
        setFullScreenMode(true);
        this.game = game;
        
        // 获取屏幕尺寸
        sizeChanged(getWidth(), getHeight());
    }

    protected final void keyPressed(int keyCode) {
        // 处理方向键
        if (keyCode == -1) {
            // Each negative code sets one bit from 0x1000 up to 0x40000. This chain and the switch
            // below are independent, because no code matches both.
            keyState |= 0x1000;
        } else if (keyCode == -2) {
            keyState |= 0x2000;
        } else if (keyCode == -3) {
            keyState |= 0x4000;
        } else if (keyCode == -4) {
            keyState |= 0x8000;
        } else if (keyCode == -5) {
            keyState |= 0x10000;
        } else if (keyCode == -6) {
            keyState |= 0x20000;
        } else if (keyCode == -7) {
            keyState |= 0x40000;
        }
        
        // 处理数字键
        switch (keyCode) {
            // The printable keys arrive as their character codes: 48 to 57 for the digits, 42 for
            // * and 35 for #.
            case 48: // 0
                keyState |= 1;
                return;
            case 49: // 1
                keyState |= 2;
                return;
            case 50: // 2
                keyState |= 4;
                return;
            case 51: // 3
                keyState |= 8;
                return;
            case 52: // 4
                keyState |= 0x10;
                return;
            case 53: // 5
                keyState |= 0x20;
                return;
            case 54: // 6
                keyState |= 0x40;
                return;
            case 55: // 7
                keyState |= 0x80;
                return;
            case 56: // 8
                keyState |= 0x100;
                return;
            case 57: // 9
                keyState |= 0x200;
                return;
                
            case 42: // *
                keyState |= 0x400;
                break;
            case 35: // #
                keyState |= 0x800;
                return;
        }
    }

    protected final void keyReleased(int keyCode) {
        // 处理方向键
        if (keyCode == -1) {
            // Clears the bit that keyPressed set for the same code; a release without an earlier
            // press leaves keyState unchanged.
            keyState &= ~0x1000;
        } else if (keyCode == -2) {
            keyState &= ~0x2000;
        } else if (keyCode == -3) {
            keyState &= ~0x4000;
        } else if (keyCode == -4) {
            keyState &= ~0x8000;
        } else if (keyCode == -5) {
            keyState &= ~0x10000;
        } else if (keyCode == -6) {
            keyState &= ~0x20000;
        } else if (keyCode == -7) {
            keyState &= ~0x40000;
        }
        
        // 处理数字键
        switch (keyCode) {
            case 48: // 0
                keyState &= ~1;
                return;
            case 49: // 1
                keyState &= ~2;
                return;
            case 50: // 2
                keyState &= ~4;
                return;
            case 51: // 3
                keyState &= ~8;
                return;
            case 52: // 4
                keyState &= ~0x10;
                return;
            case 53: // 5
                keyState &= ~0x20;
                return;
            case 54: // 6
                keyState &= ~0x40;
                return;
            case 55: // 7
                keyState &= ~0x80;
                return;
            case 56: // 8
                keyState &= ~0x100;
                return;
            case 57: // 9
                keyState &= ~0x200;
                return;
            case 42: // *
                keyState &= ~0x400;
                break;
            case 35: // #
                keyState &= ~0x800;
                return;
        }
    }

    protected final void paint(Graphics g) {
    	GameLoop.clearScreen(g, 0);
        // 暂停时显示提示
        if (game.interrupted) {
            // While interrupted, a fixed 240x320 black screen replaces the scene, with the prompt
            // centred by anchor 17 (HCENTER|TOP).
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
            g.setColor(0x00FFFF);
            g.drawString("按任意键继续", 120, 160, 17);
            return;
        }
        // The scene is drawn only when a scene exists and sceneReady is set; otherwise only the
        // clearScreen fill shows.
        if (game.sceneManager != null && game.sceneManager.getScene() != null && game.sceneReady) {
            g.setFont(Fonts.smallFont);
            game.sceneManager.getScene().paint(g);
        }
    }
    
    protected final void pointerPressed(int x, int y) {
        // Saved before any hit-test, so pointerReleased can find the area this touch started in.
        pressPoint[0] = x;
        pressPoint[1] = y;
        // L按钮区域
        if (GameUtil.inRect(x, y, 0, screenHeight - buttonSize[1], buttonSize[0], buttonSize[1])) {
            // Areas are tested in order and the first match wins, so a point covered by two areas
            // sets only the earlier one's bit. L is the 40x30 bottom-left corner and sets the same
            // bit as key code -6; R, checked next, matches -7.
            keyState |= 0x20000;
            return;
        }
        
        // R按钮区域
        if (GameUtil.inRect(x, y, screenWidth - buttonSize[0], screenHeight - buttonSize[1], buttonSize[0], buttonSize[1])) {
            keyState |= 0x40000;
            return;
        }
        
        // 0按钮区域
        if (GameUtil.inRect(x, y, screenWidth - 60, screenHeight - 22, 17, 17)) {
            // On a 240x320 screen the 17x17 0 area starts at (180,298) and the * area at
            // (160,298).
            keyState |= 1;
            return;
        }
        
        // *按钮区域
        if (GameUtil.inRect(x, y, screenWidth - 80, screenHeight - 22, 17, 17)) {
            keyState |= 0x400;
            return;
        }

        // 方向键区域
        if (GameUtil.inRect(x, y, (screenWidth - 80) >> 1, 0, 80, 80)) {
            // The five 80x80 areas form a cross, and (w-80)>>1 centres an 80-wide box. On 240x320,
            // up starts at (80,0), down at (80,240), left at (0,120), right at (160,120) and the
            // centre at (80,120).
            keyState |= 0x1000;
            return;
        }
        
        if (GameUtil.inRect(x, y, (screenWidth - 80) >> 1, screenHeight - 80, 80, 80)) {
            keyState |= 0x2000;
            return;
        }
        
        if (GameUtil.inRect(x, y, 0, (screenHeight - 80) >> 1, 80, 80)) {
            keyState |= 0x4000;
            return;
        }
        
        if (GameUtil.inRect(x, y, screenWidth - 80, (screenHeight - 80) >> 1, 80, 80)) {
            keyState |= 0x8000;
            return;
        }
        
        if (GameUtil.inRect(x, y, (screenWidth - 80) >> 1, (screenHeight - 80) >> 1, 80, 80)) {
            keyState |= 0x10000;
        } else {
            // A touch outside every area sets no bit and is stored as a point instead.
            touchPoint[0] = x;
            touchPoint[1] = y;
        }
    }

    /**
     * The area the touch began in is cleared, wherever the finger is lifted, so a touch slid off
     * its button keeps no bit set.
     */
    protected final void pointerReleased(int x, int y) {
        // The lift point is overwritten by the press point, so the same area is found as on press,
        // provided the screen size has not changed in between.
        x = pressPoint[0];
        y = pressPoint[1];
        // L按钮区域
        if (GameUtil.inRect(x, y, 0, screenHeight - buttonSize[1], buttonSize[0], buttonSize[1])) {
            keyState &= ~0x20000;
            return;
        }
        
        // R按钮区域
        if (GameUtil.inRect(x, y, screenWidth - buttonSize[0], screenHeight - buttonSize[1], buttonSize[0], buttonSize[1])) {
            keyState &= ~0x40000;
            return;
        }
        
        // 0按钮区域
        if (GameUtil.inRect(x, y, screenWidth - 60, screenHeight - 22, 17, 17)) {
            keyState &= ~1;
            return;
        }
        
        // *按钮区域
        if (GameUtil.inRect(x, y, screenWidth - 80, screenHeight - 22, 17, 17)) {
            keyState &= ~0x400;
            return;
        }

        // 方向键区域
        if (GameUtil.inRect(x, y, (screenWidth - 80) >> 1, 0, 80, 80)) {
            keyState &= ~0x1000;
            return;
        }
        
        if (GameUtil.inRect(x, y, (screenWidth - 80) >> 1, screenHeight - 80, 80, 80)) {
            keyState &= ~0x2000;
            return;
        }
        
        if (GameUtil.inRect(x, y, 0, (screenHeight - 80) >> 1, 80, 80)) {
            keyState &= ~0x4000;
            return;
        }
        
        if (GameUtil.inRect(x, y, screenWidth - 80, (screenHeight - 80) >> 1, 80, 80)) {
            keyState &= ~0x8000;
            return;
        }
        
        if (GameUtil.inRect(x, y, (screenWidth - 80) >> 1, (screenHeight - 80) >> 1, 80, 80)) {
            keyState &= ~0x10000;
        } else {
            // 如果触摸点不在按钮区域，重置坐标
            touchPoint[0] = 0;
            touchPoint[1] = 0;
        }
    }

    protected final void sizeChanged(int width, int height) {
        // 保存屏幕尺寸
        screenWidth = width;
        screenHeight = height;
    }
    
    protected final void showNotify() {
        // 当应用从后台返回前台时调用
        game.resume();
    }
    
    protected final void hideNotify() {
        // 当应用进入后台时调用
    	game.pause();
    }
}
