/*
 * Runs a three-slot save and load menu, driven once per frame. start loads slot summaries from
 * GameState and the frame and button images. update handles one key press per call, moving the
 * selection or saving or loading the chosen slot. tick keeps the confirmed state for a few frames
 * after a save and then reloads the summaries. paint draws one framed row per slot, showing either
 * its saved name, level and time or a plain label. GameState's slot arrays are the shared state
 * that update and paint both read.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Save/load slot picker over three slots. Modes 0 and 2 write the chosen slot and mode 1 reads it
 * back; mode 2 also draws a panel and clears GameState.saveMenuOpen when backing out.
 */
public final class SaveSlotMenu {
    /**
     * Set by start: 0 and 2 save, 1 loads; for other values update and tick do nothing.
     */
    private byte mode;
    private boolean confirmed;   // “已确认保存”标志（进入缓冲状态）
    private int slotCount;
    private boolean active;
    /**
     * Selected row, kept between 0 and slotCount - 1 by update and reset to 0 on backing out.
     */
    private byte selected;
    private GameLoop input = GameLoop.getInstance();
    private Image frameImage;
    private Image[] frameSprites;
    private Image selectImage;
    private Image[] selectSprites;
    private PanelRenderer panel;
    private Image textImage;
    private Image buttonImage;
    /**
     * Counts tick calls after a save; see tick.
     */
    private int holdCount;   // 确认后的停留计数

    public SaveSlotMenu() {
        System.out.println("$$$$$$$$$$$$$$$$$$$$$$$$");
    }

    /**
     * Must run before update or paint, since it sets mode and creates the sprites they use. The
     * panel exists only in mode 2, so only there does paint draw a background.
     */
    public final void start(byte mode, int index, boolean active) {
        this.mode = mode;
        if (mode == 2) {
            this.panel = new PanelRenderer();
        } else {
            this.panel = null;
        }
        this.selected = 0;
        this.slotCount = 3;
        this.active = active;

        // Slot summaries are read before anything is shown, so paint has current data.
        GameState.getInstance().loadSlotInfo();

        // 加载 UI 资源
        selectImage = GameUtil.loadImage("/sys/menuElements/UI_kuang1.ps");
        frameImage  = GameUtil.loadImage("/sys/menuElements/UI_kuang3.ps");

        if (frameImage != null) {
            // Each frame image is a strip of nine 8×8 pieces side by side: piece i is cut at x = i
            // * 8, so the strip must be at least 72 px wide.
            this.frameSprites = new Image[9];
            for (int i = 0; i < 9; i++) {
                this.frameSprites[i] = Image.createImage(frameImage, i * 8, 0, 8, 8, 0);
            }
        } else {
            // A missing image only logs a message and leaves the sprite array as it was.
            System.out.println("图片不存在");
        }

        if (selectImage != null) {
            this.selectSprites = new Image[9];
            for (int i = 0; i < 9; i++) {
                this.selectSprites[i] = Image.createImage(selectImage, i * 8, 0, 8, 8, 0);
            }
        } else {
            System.out.println("图片不存在");
        }

        this.buttonImage = GameUtil.loadImage("/sys/menuElements/anniu_1.ps");
        this.textImage   = GameUtil.loadImage("/sys/menuElements/zi_2.ps");
    }

    /**
     * Only the first matching key acts per call, in the order back, up, down, confirm; every
     * branch ends with GameLoop.clearKeys.
     */
    public final void update() {
        switch (mode) {
            case 0: {
                if (input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                    active = false;
                    selected = 0;
                } else if (input.isKeyHeld(GameLoop.KEY_UP) || input.isKeyHeld(GameLoop.KEY_NUM2)) {
                    // Selection stops at the ends rather than wrapping: down on slot 2 of 3 stays
                    // at 2.
                    if (selected > 0) selected--;
                } else if (input.isKeyHeld(GameLoop.KEY_DOWN) || input.isKeyHeld(GameLoop.KEY_NUM8)) {
                    if (selected < slotCount - 1) selected++;
                } else if (input.isKeyHeld(GameLoop.KEY_FIRE) || input.isKeyHeld(GameLoop.KEY_NUM5) || input.isKeyHeld(0x20000)) {
                    // 选择相应存档位后，开始保存
                    GameState.getInstance().saveSlot(selected);
                    // The slot is written before its summary, then confirmed starts the hold
                    // counted in tick.
                    GameState.getInstance().saveSlotInfo(selected);
                    confirmed = true;   // 保存完成（保持确认状态）
                }
                GameLoop.clearKeys();
                break;
            }
            case 1: {
                if (input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                    this.active = false;
                    this.selected = 0;
                } else if (input.isKeyHeld(GameLoop.KEY_UP) || input.isKeyHeld(GameLoop.KEY_NUM2)) {
                    if (this.selected > 0) this.selected--;
                } else if (input.isKeyHeld(GameLoop.KEY_DOWN) || input.isKeyHeld(GameLoop.KEY_NUM8)) {
                    if (this.selected < this.slotCount - 1) this.selected++;
                } else if (input.isKeyHeld(GameLoop.KEY_FIRE) || input.isKeyHeld(GameLoop.KEY_NUM5) || input.isKeyHeld(0x20000)) {
                    // 确定选择哪一个档位
                    if (GameState.getInstance().rmsFlags[this.selected] == 1) {
                        GameState.getInstance().restoring = true;
                        if (GameState.getInstance().stage != null) {
                            GameLoop.getInstance().stopMusic();
                        }
                        GameState.getInstance().loadGame(this.selected);
                        GameState.getInstance().loadActive();
                        GameUtil.resetState();
                        GameState.getInstance().changeScene((byte) 4);
                    } else {
                        this.active = false;
                        this.selected = 0;
                    }
                }
                GameLoop.clearKeys();
                break;
            }
            case 2: {
                if (input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                    // Unlike the other modes, backing out here clears saveMenuOpen and leaves active
                    // unchanged.
                    selected = 0;
                    GameState.getInstance().saveMenuOpen = false;
                } else if (input.isKeyHeld(GameLoop.KEY_UP) || input.isKeyHeld(GameLoop.KEY_NUM2)) {
                    if (selected > 0) selected--;
                } else if (input.isKeyHeld(GameLoop.KEY_DOWN) || input.isKeyHeld(GameLoop.KEY_NUM8)) {
                    if (selected < slotCount - 1) selected++;
                } else if (input.isKeyHeld(GameLoop.KEY_FIRE) || input.isKeyHeld(GameLoop.KEY_NUM5) || input.isKeyHeld(0x20000)) {
                    GameState.getInstance().saveSlot(selected);
                    GameState.getInstance().saveSlotInfo(selected);
                    confirmed = true;   // 保存完成（保持确认状态）
                }
                GameLoop.clearKeys();
                break;
            }
        }
    }

    public final boolean isActive() {
        return this.active;
    }

    /**
     * After a save in modes 0 and 2, holdCount goes from 1 to 5 over five calls; the sixth call
     * clears confirmed, resets the count and reloads summaries so paint shows the new save. Mode 1
     * never sets confirmed.
     */
    public final void tick() {
        switch (mode) {
            case 0: {
                if (this.confirmed) {
                    if (this.holdCount < 5) {
                        this.holdCount++;
                    } else {
                        this.confirmed = false;
                        this.holdCount = 0;
                        // 重新读取存档信息
                        GameState.getInstance().loadSlotInfo();
                    }
                }
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                if (this.confirmed) {
                    if (this.holdCount < 5) {
                        this.holdCount++;
                    } else {
                        this.confirmed = false;
                        this.holdCount = 0;
                        // 重新读取存档信息
                        GameState.getInstance().loadSlotInfo();
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws count rows 48 px apart from y 76, each a 146×46 frame at x 47; the selected row gets a
     * second frame and white text, the others cyan. Text is anchored TOP|HCENTER (17) at x 120.
     */
    public final void paint(Graphics g, int count, int baseY) {
        if (panel != null) {
            // Mode 2 only: a 164×184 panel behind the rows.
            panel.drawPanel(g, 32, 48, 0, 164, 184, false, true);
        }
        for (int i = 0; i < count; i++) {
            // 绘制格子框
            GameUtil.drawFrame(g, frameSprites, 47, 76 + i * 48, 146, 46);
            // 绘制底框（选中时）
            if (i == selected) {
                GameUtil.drawFrame(g, selectSprites, 47, 76 + selected * 48, 146, 46);
                g.setColor(0x00FFFFFF);
            } else {
                g.setColor(0x0004F6FB);
            }

            // While slotInfoLoaded is false, every row shows the plain numbered label whatever rmsFlags
            // holds.
            if (GameState.getInstance().slotInfoLoaded) {
                if (GameState.getInstance().rmsFlags[i] == 1) {
                    // A saved slot shows its name and level on one line and its save time one
                    // fontHeight lower: with baseY 50, row 1's first line is at 50 + 14 + 48 - 10
                    // = 102.
                    String text = new StringBuffer(String.valueOf(GameState.getInstance().rmsNames[i])).append(" 等级 ").append(GameState.getInstance().rmsLevels[i]).toString();
                    String date = new StringBuffer(String.valueOf(GameState.getInstance().rmsYears[i])).append("/").append(GameState.getInstance().rmsMonths[i]).append("/").append(GameState.getInstance().rmsDays[i]).append(" ").append(GameState.getInstance().rmsHours[i]).append(":").append(GameState.getInstance().rmsMinutes[i]).append(":").append(GameState.getInstance().rmsSeconds[i]).toString();
                    g.drawString(text, 120, baseY + 10 + 4 + i * 48 - 10, 17);
                    g.drawString(date, 120, baseY + 10 + 4 + i * 48 + GameUtil.fontHeight - 10, 17);
                } else {
                    // 空存档，显示为存档X
                    g.drawString(new StringBuffer("存档").append(i + 1).append(":").toString(), 120, baseY + 10 + 10 + i * 48 - 10, 17);
                }
            } else {
                // Plain labels use the frames' 48 px pitch: slot 1 is at baseY + 58.
                g.drawString(new StringBuffer("存档").append(i + 1).append(":").toString(), 120, baseY + 10 + 10 + i * 48 - 10, 17);
            }
        }

        // 绘制侧边按钮
        ImageBank.getInstance();
        // The side buttons use the button and text images loaded in start.
        ImageBank.drawSideButtons(g, true, true, this.input, buttonImage, textImage, 1, 4);
    }
}
