/*
 * Runs a menu with a main list of items and, once an item is confirmed, a sub-screen for saving to
 * one of two slots, loading a slot, reading help text, or ending the game. The owner calls update
 * for key input, updateAnimation for timed work and render for drawing, and active chooses between
 * the main list and the sub-screen picked by state. render writes rowCount, which update uses as
 * the slot bound, and renderHelpPanel writes textY, which update uses to limit help scrolling, so
 * each update depends on the render before it. loadHelp must run before the first render.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HelpMenu
{
    /**
     * Supplies the frame images, arrow painting and blink frame; its hasPendingAction flag decides
     * whether the main-list highlight is drawn.
     */
    private MenuScreen owner;
    /**
     * Sub-screen used while active: 0 save, 1 load, 2 music toggle, 3 help.
     */
    private byte state;
    /**
     * False routes keys and drawing to the main list; true routes them to the sub-screen chosen by
     * state.
     */
    private boolean active;
    /**
     * Length of the main list: 4 in game, where item 0 is the extra save entry, and 3 otherwise.
     */
    private byte itemCount;
    private byte cursor;
    /**
     * Highlighted slot on the save screen.
     */
    private byte slotIndex;
    /**
     * Highlighted slot on the load screen.
     */
    private byte rowCursor;
    /**
     * Written only by render: 2 while a sub-screen is open, 5 on the main list. update bounds both
     * slot cursors by it, so the save and load cursors range over 0..1.
     */
    private byte rowCount;
    /**
     * 0 is the music-on row and 1 the music-off row; confirm applies it.
     */
    private byte toggleIndex;
    /**
     * Inside help, 0 shows the entry list and 1 shows the text.
     */
    private byte subState;
    private String[] helpText;
    /**
     * Lines drawn by the help text view. This stays null until updateAnimation copies helpText in
     * subState 1, and while it is null the down key does nothing.
     */
    private String[] visibleLines;
    private byte scrollOffset;
    private byte helpEntryCount;
    private byte visibleRows;
    private byte pageOffset;
    private byte pageIndex;
    /**
     * Pixel offset added to every help line's y. It stays at or below 0 and moves in steps of 4,
     * and a more negative value moves the text up.
     */
    private int textScroll;
    private Image menuIcon;
    private Image arrowIcon;
    /**
     * Set after a save; updateAnimation counts tick up and then reloads the slot info.
     */
    private boolean pendingReload;
    private GameEngine input;
    private int charsPerLine;
    private int tick;
    /**
     * Top of the help text view, written by renderHelpPanel on each draw and read by update to
     * limit scrolling.
     */
    private int textY;

    public HelpMenu(final MenuScreen owner) {
        this.cursor = 0;
        this.rowCount = 0;
        this.scrollOffset = 0;
        this.helpEntryCount = 1;
        this.visibleRows = 3;
        this.input = GameEngine.getInstance();
        this.charsPerLine = 8;
        this.owner = owner;
        // state starts at 0, the same value as cursor.
        this.state = this.cursor;
        if (GameState.getInstance().inGame) {
            this.itemCount = 4;
        }
        else {
            this.itemCount = 3;
        }
    }

    /**
     * Must run before the first render, because render draws menuIcon and arrowIcon without null
     * checks. Lines wrap at charsPerLine (8) widths of the sample glyph. Only the first section is
     * kept, as helpText.
     */
    public final void loadHelp() {
        final String aboutText = GraphicsUtil.readText("/sys/about.txt");
        final String[] sections = {GraphicsUtil.extractBetween(aboutText, "help1:", "help1End"), GraphicsUtil.extractBetween(aboutText, "help2:", "help2End"), GraphicsUtil.extractBetween(aboutText, "help3:", "help3End"), GraphicsUtil.extractBetween(aboutText, "help4:", "help4End"), GraphicsUtil.extractBetween(aboutText, "help5:", "help5End")};
        this.helpText = GraphicsUtil.wrapLines(sections[0], "\r\n", GraphicsUtil.font.stringWidth("\u54c8") * this.charsPerLine);
        final String[] otherPages = {GraphicsUtil.wrapLines(sections[1], "\r\n", GraphicsUtil.font.stringWidth("\u54c8") * this.charsPerLine), GraphicsUtil.wrapLines(sections[2], "\r\n", GraphicsUtil.font.stringWidth("\u54c8") * this.charsPerLine), GraphicsUtil.wrapLines(sections[3], "\r\n", GraphicsUtil.font.stringWidth("\u54c8") * this.charsPerLine), GraphicsUtil.wrapLines(sections[4], "\r\n", GraphicsUtil.font.stringWidth("\u54c8") * this.charsPerLine)};
        // menuIcon is a vertical strip of 8 equal frames, and frame n is cut at n times the height
        // divided by 8.
        this.menuIcon = GraphicsUtil.loadImage("/sys/menuElements/menv7.ps");
        this.arrowIcon = GraphicsUtil.loadImage("/sys/menuElements/jiantou2.ps");
    }

    /**
     * Handles one frame of input. Each path that acts ends with GameEngine.resetKeys, so one press
     * acts once. The help scroll keys return before that call, so a held key keeps scrolling.
     */
    public final void update() {
        if (this.active) {
            switch (this.state) {
                case 0: {
                    // Key 262144 closes the sub-screen and clears all three cursors, so the next
                    // screen opened starts on its first row.
                    if (this.input.isKeyPressed(262144)) {
                        this.active = false;
                        this.cursor = 0;
                        this.slotIndex = 0;
                        this.rowCursor = 0;
                    }
                    else if (this.input.isKeyPressed(4096) || this.input.isKeyPressed(4)) {
                        if (this.slotIndex > 0) {
                            --this.slotIndex;
                        }
                    }
                    else if (this.input.isKeyPressed(8192) || this.input.isKeyPressed(256)) {
                        // With rowCount at 2 from render, slotIndex can only move from 0 to 1.
                        if (this.slotIndex < this.rowCount - 1) {
                            ++this.slotIndex;
                        }
                    }
                    else if (this.input.isKeyPressed(65536) || this.input.isKeyPressed(131072) || this.input.isKeyPressed(32)) {
                        // Confirm saves to the highlighted slot and sets pendingReload.
                        // updateAnimation reloads slot info a few ticks later so the list shows
                        // the new save.
                        GameState.getInstance().saveSlot(this.slotIndex);
                        GameState.getInstance().writeSlotInfo(this.slotIndex);
                        // The save screen keeps showing the slots from before the save until
                        // updateAnimation reloads them.
                        this.pendingReload = true;
                    }
                    GameEngine.resetKeys();
                    return;
                }
                case 1: {
                    if (this.input.isKeyPressed(262144)) {
                        this.active = false;
                        this.cursor = 0;
                        this.slotIndex = 0;
                        this.rowCursor = 0;
                    }
                    else if (this.input.isKeyPressed(4096) || this.input.isKeyPressed(4)) {
                        if (this.rowCursor > 0) {
                            --this.rowCursor;
                        }
                    }
                    else if (this.input.isKeyPressed(8192) || this.input.isKeyPressed(256)) {
                        if (this.rowCursor < this.rowCount - 1) {
                            ++this.rowCursor;
                        }
                    }
                    else if (this.input.isKeyPressed(65536) || this.input.isKeyPressed(131072) || this.input.isKeyPressed(32)) {
                        // Only a slot marked 1 in slotUsed loads. loadingSave is set before the
                        // scene reset and the load, and setState(4) leaves the menu, so the method
                        // returns at once.
                        if (GameState.getInstance().slotUsed[this.rowCursor] == 1) {
                            GameState.getInstance().loadingSave = true;
                            GameState.getInstance().session.scene.reset();
                            GameState.getInstance().loadSlot(this.rowCursor);
                            GameState.getInstance().setState((byte)4);
                            GameEngine.resetKeys();
                            return;
                        }
                        // Confirming an empty slot closes the load screen and goes back to the
                        // main list.
                        this.active = false;
                        this.cursor = 0;
                        this.slotIndex = 0;
                        this.rowCursor = 0;
                    }
                    GameEngine.resetKeys();
                    return;
                }
                case 2: {
                    if (this.input.isKeyPressed(262144)) {
                        this.active = false;
                    }
                    else if (this.input.isKeyPressed(131072) || this.input.isKeyPressed(65536) || this.input.isKeyPressed(32) || this.input.isKeyPressed(131072)) {
                        // Confirm applies the highlighted row; the up and down keys pick row 0 or
                        // row 1 directly.
                        if (this.toggleIndex == 0) {
                            GameState.getInstance().musicEnabled = true;
                        }
                        else if (this.toggleIndex == 1) {
                            GameState.getInstance().musicEnabled = false;
                        }
                    }
                    else if (this.input.isKeyPressed(4096) || this.input.isKeyPressed(4)) {
                        this.toggleIndex = 0;
                    }
                    else if (this.input.isKeyPressed(8192) || this.input.isKeyPressed(256)) {
                        this.toggleIndex = 1;
                    }
                    GameEngine.resetKeys();
                    return;
                }
                case 3: {
                    if (this.active) {
                        if (this.input.isKeyPressed(65536) || this.input.isKeyPressed(32) || this.input.isKeyPressed(131072)) {
                            // Confirm only opens the text from the list; inside the text view it
                            // changes nothing.
                            if (this.subState == 0) {
                                this.subState = 1;
                            }
                            GameEngine.resetKeys();
                            return;
                        }
                        if (this.input.isKeyPressed(262144)) {
                            // The key steps back one level: from the text view to the list, or
                            // from the list to the main menu, clearing the page counters.
                            switch (this.subState) {
                                case 0: {
                                    this.active = false;
                                    this.scrollOffset = 0;
                                    this.pageOffset = 0;
                                    this.pageIndex = 0;
                                    break;
                                }
                                case 1: {
                                    this.subState = 0;
                                    break;
                                }
                            }
                            // Resetting the scroll on either step means reopened text starts at
                            // its top.
                            this.textScroll = 0;
                        }
                        else if (this.input.isKeyPressed(4096) || this.input.isKeyPressed(4)) {
                            // scrolling keeps the key state so holding the key scrolls on
                            if (this.textScroll < 0) {
                                // textScroll rises toward 0 and stops there, so the text never
                                // moves below its starting place.
                                this.textScroll += 4;
                            }
                            return;
                        }
                        else {
                            if ((!this.input.isKeyPressed(8192) && !this.input.isKeyPressed(256)) || this.visibleLines == null) {
                                return;
                            }
                            final int lineStep = GraphicsUtil.font.getHeight() + 3;
                            // Example with a font height of 16 and 10 lines: textBottom is textY +
                            // 181 + textScroll and limit is textY + 48, so scrolling continues
                            // while 181 + textScroll > 48 and stops at textScroll = -136.
                            final int textBottom = this.textY + GraphicsUtil.font.getHeight() + 5 + GraphicsUtil.font.getHeight() * this.visibleLines.length + this.textScroll;
                            final int limit = this.textY + lineStep + 9 + 20;
                            if (textBottom > limit) {
                                this.textScroll -= 4;
                            }
                            return;
                        }
                    }
                    else if (this.input.isKeyPressed(262144)) {
                        this.owner.hasPendingAction = false;
                        this.cursor = 0;
                        this.slotIndex = 0;
                        this.rowCursor = 0;
                    }
                    GameEngine.resetKeys();
                    return;
                }
                case 4: {
                    // State 4 falls through to the shared resetKeys below.
                    break;
                }
                default: {
                    // Any other state returns without clearing the keys.
                    return;
                }
            }
            GameEngine.resetKeys();
            return;
        }
        if (this.input.isKeyPressed(262144)) {
            // Clearing the owner's flag also hides the cursor highlight that render draws on the
            // main list.
            this.owner.hasPendingAction = false;
        }
        else if (this.input.isKeyPressed(131072) || this.input.isKeyPressed(65536) || this.input.isKeyPressed(32) || this.input.isKeyPressed(131072)) {
            // The confirmed item maps to a sub-screen by inGame. In game, items 0, 1 and 2 open
            // save, load and help and item 3 ends the game. Out of game, items 0 and 1 open load
            // and help and item 2 ends the game. Slot info is loaded before the save and load
            // screens so their rows are current.
            this.active = true;
            if (this.cursor == 0) {
                GameState.getInstance().loadSlotInfo();
                if (GameState.getInstance().inGame) {
                    this.state = 0;
                }
                else {
                    this.state = 1;
                }
            }
            else if (this.cursor == 1) {
                if (GameState.getInstance().inGame) {
                    GameState.getInstance().loadSlotInfo();
                    this.state = 1;
                }
                else {
                    this.state = 3;
                }
            }
            else if (this.cursor == 2) {
                if (GameState.getInstance().inGame) {
                    this.state = 3;
                }
                else {
                    // Ending the game stops the script runner, ends the game, drops the session
                    // and then switches to state 2.
                    ScriptRunner.getInstance().running = false;
                    GameState.getInstance().endGame();
                    GameState.getInstance().session = null;
                    GameState.getInstance().setState((byte)2);
                }
            }
            else if (this.cursor == 3) {
                ScriptRunner.getInstance().running = false;
                GameState.getInstance().endGame();
                GameState.getInstance().session = null;
                GameState.getInstance().setState((byte)2);
            }
            else if (this.cursor == 4) {
                ScriptRunner.getInstance().running = false;
                GameState.getInstance().endGame();
                GameState.getInstance().session = null;
                GameState.getInstance().setState((byte)2);
            }
        }
        else if (this.input.isKeyPressed(4096) || this.input.isKeyPressed(4)) {
            if (this.cursor > 0) {
                --this.cursor;
            }
        }
        else if ((this.input.isKeyPressed(8192) || this.input.isKeyPressed(256)) && this.cursor < this.itemCount - 1) {
            ++this.cursor;
        }
        GameEngine.resetKeys();
    }

    /**
     * Runs once per frame for work that is not input.
     */
    public final void updateAnimation() {
        switch (this.state) {
            case 0: {
                if (this.pendingReload) {
                    // With tick starting at 0, the first five calls after a save only count, and
                    // the sixth reloads the slot info and sets tick back to 0.
                    if (this.tick >= 5) {
                        this.pendingReload = false;
                        this.tick = 0;
                        GameState.getInstance().loadSlotInfo();
                        break;
                    }
                    ++this.tick;
                    break;
                }
                break;
            }
            case 2: {
                GameState.getInstance();
                break;
            }
            case 1: {
                break;
            }
            case 3: {
                switch (this.subState) {
                    case 1: {
                        // The reference is copied on every frame while the text view is open.
                        this.visibleLines = this.helpText;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Draws the open sub-screen, or the main list, at vertical offset dy. The anchor 17 is
     * Graphics.TOP | HCENTER, so every x of 160 centres on that column.
     */
    public final void render(final Graphics g, final int dy) {
        final int offsetY = (this.itemCount == 5) ? -15 : 0;
        if (this.active) {
            // This value bounds the slot cursors in the next update and the row loops below.
            this.rowCount = 2;
            switch (this.state) {
                case 0: {
                    final byte frameWidth = (byte)this.menuIcon.getWidth();
                    // Height of one of the 8 frames in the menuIcon strip; frame 0 is the save
                    // screen's header.
                    final byte frameHeight = (byte)(this.menuIcon.getHeight() / 8);
                    GraphicsUtil.drawRegion(g, this.menuIcon, 0, frameHeight * 0, frameWidth, frameHeight, 0, 160, dy + 5, 17);
                    g.setColor(65535);
                    // Slot rows are 60 high and 70 apart. For example, slot 1's highlight starts
                    // at dy + 15 + 10 + 70 - 1 = dy + 94, one pixel above its frame.
                    g.fillRoundRect(20, dy + 15 + 10 + this.slotIndex * 70 - 1, 280, 60, 8, 8);
                    for (int row = 0; row < this.rowCount; ++row) {
                        GameState.drawFrame(g, this.owner.cornerImage3, this.owner.cornerImage3, this.owner.frameLineImage, false, 20, dy + 15 + 10 + row * 70, 280, 60, 1, 2, 8, 411487, 34443);
                        g.setColor(65535);
                        final GameState gameState = GameState.getInstance();
                        // Until the slot info is loaded, every row shows only its numbered label.
                        if (gameState.slotInfoLoaded) {
                            if (gameState.slotUsed[row] == 1) {
                                // A used slot shows two lines: the name with its level, and
                                // lineSpacing below it the save date and time.
                                final String name = new StringBuffer(String.valueOf(gameState.slotNames[row])).append(" \u7b49\u7ea7 ").append(gameState.slotLevels[row]).toString();
                                final String date = new StringBuffer(String.valueOf(gameState.slotYears[row])).append("/").append(gameState.slotMonths[row]).append("/").append(gameState.slotDays[row]).append(" ").append(gameState.slotHours[row]).append(":").append(gameState.slotMinutes[row]).append(":").append(gameState.slotSeconds[row]).toString();
                                g.drawString(name, 160, dy + 15 + 20 + row * 70, 17);
                                g.drawString(date, 160, dy + 15 + 20 + row * 70 + GraphicsUtil.lineSpacing, 17);
                            }
                            else {
                                g.drawString(new StringBuffer("\u5b58\u6863").append(row + 1).append(":").toString(), 160, dy + 15 + 20 + row * 70, 17);
                            }
                        }
                        else {
                            g.drawString(new StringBuffer("\u5b58\u6863").append(row + 1).append(":").toString(), 160, dy + 15 + 20 + row * 70, 17);
                        }
                    }
                    this.owner.paintArrows(g, true, true);
                    break;
                }
                case 1: {
                    final byte frameWidth = (byte)this.menuIcon.getWidth();
                    final byte frameHeight = (byte)(this.menuIcon.getHeight() / 8);
                    // Frame 1 is the load screen's header; the rest draws the same two slot rows,
                    // keyed to rowCursor.
                    GraphicsUtil.drawRegion(g, this.menuIcon, 0, frameHeight * 1, frameWidth, frameHeight, 0, 160, dy + 5, 17);
                    g.setColor(65535);
                    g.fillRoundRect(20, dy + 15 + 10 + this.rowCursor * 70 - 1, 280, 60, 8, 8);
                    for (int row = 0; row < this.rowCount; ++row) {
                        GameState.drawFrame(g, this.owner.cornerImage3, this.owner.cornerImage3, this.owner.frameLineImage, false, 20, dy + 15 + 10 + row * 70, 280, 60, 1, 2, 8, 411487, 34443);
                        g.setColor(65535);
                        final GameState gameState = GameState.getInstance();
                        if (gameState.slotInfoLoaded) {
                            if (gameState.slotUsed[row] == 1) {
                                final String name = new StringBuffer(String.valueOf(gameState.slotNames[row])).append(" \u7b49\u7ea7 ").append(gameState.slotLevels[row]).toString();
                                final String date = new StringBuffer(String.valueOf(gameState.slotYears[row])).append("/").append(gameState.slotMonths[row]).append("/").append(gameState.slotDays[row]).append(" ").append(gameState.slotHours[row]).append(":").append(gameState.slotMinutes[row]).append(":").append(gameState.slotSeconds[row]).toString();
                                g.drawString(name, 160, dy + 15 + 20 + row * 70, 17);
                                g.drawString(date, 160, dy + 15 + 20 + row * 70 + GraphicsUtil.lineSpacing, 17);
                            }
                            else {
                                g.drawString(new StringBuffer("\u5b58\u6863").append(row + 1).append(":").toString(), 160, dy + 15 + 20 + row * 70, 17);
                            }
                        }
                        else {
                            g.drawString(new StringBuffer("\u5b58\u6863").append(row + 1).append(":").toString(), 160, dy + 15 + 20 + row * 70, 17);
                        }
                    }
                    break;
                }
                case 2: {
                    final int y = dy + 50;
                    GraphicsUtil.font.getHeight();
                    final byte frameWidth = (byte)this.menuIcon.getWidth();
                    final byte frameHeight = (byte)(this.menuIcon.getHeight() / 8);
                    GraphicsUtil.drawRegion(g, this.menuIcon, 0, frameHeight * 2, frameWidth, frameHeight, 0, 160, dy + 10, 17);
                    g.setColor(65535);
                    // The two toggle rows are 40 apart, and the highlight follows toggleIndex.
                    g.fillRoundRect(99, y + this.toggleIndex * 40 - 1, 122, 36, 8, 8);
                    g.setColor(411487);
                    g.fillRoundRect(101, y + this.toggleIndex * 40 + 1, 118, 31, 8, 8);
                    // the selected option is highlighted and shifted by one pixel
                    int offset;
                    // The text style follows musicEnabled rather than toggleIndex, so it shows the
                    // setting in force and not the row under the cursor.
                    if (GameState.getInstance().musicEnabled) {
                        g.setColor(65535);
                        offset = 1;
                    }
                    else {
                        g.setColor(16777215);
                        offset = 0;
                    }
                    g.drawString("\u5f00\u542f\u97f3\u4e50", offset + 160, y + 6 + offset, 17);
                    if (!GameState.getInstance().musicEnabled) {
                        g.setColor(65535);
                        offset = 1;
                    }
                    else {
                        g.setColor(16777215);
                        offset = 0;
                    }
                    g.drawString("\u5173\u95ed\u97f3\u4e50", offset + 160, y + 40 + 6 + offset, 17);
                    this.owner.paintArrows(g, true, true);
                    break;
                }
                case 3: {
                    this.renderHelpPanel(g, dy);
                    break;
                }
            }
        }
        else {
            // Five rows here, while a sub-screen is open only two.
            this.rowCount = 5;
            g.setColor(65535);
            // The highlight is drawn only while the owner's hasPendingAction is set.
            if (this.owner.hasPendingAction) {
                // Main rows are 30 apart. For example, cursor 2 puts the outer box at dy + 15 + 60
                // - 2 = dy + 73.
                g.fillRoundRect(98, dy + 15 + offsetY + this.cursor * 30 - 2, 124, 37, 8, 8);
                g.setColor(411487);
                g.fillRoundRect(101, dy + 15 + offsetY + this.cursor * 30 + 1, 118, 31, 8, 8);
            }
            for (int i = 0; i < this.itemCount; ++i) {
                final byte frameWidth = (byte)this.menuIcon.getWidth();
                final byte frameHeight = (byte)(this.menuIcon.getHeight() / 8);
                // the sprite sheet frame 2 is skipped in this menu
                if (GameState.getInstance().inGame) {
                    int skip = 0;
                    if (i > 1) {
                        skip = 1;
                    }
                    // In game, items 0 to 3 use frames 0, 1, 3 and 4; out of game, items 0 to 2
                    // use frames 1, 3 and 4. The save and load items therefore share frames 0 and
                    // 1 with the headers of the screens they open.
                    GraphicsUtil.drawRegion(g, this.menuIcon, 0, (i + skip) * frameHeight, frameWidth, frameHeight, 0, 160, dy + 15 + offsetY + i * 30 + 7, 17);
                }
                else {
                    int skip = 0;
                    if (i != 0) {
                        skip = 1;
                    }
                    GraphicsUtil.drawRegion(g, this.menuIcon, 0, (i + 1 + skip) * frameHeight, frameWidth, frameHeight, 0, 160, dy + 15 + offsetY + i * 30 + 7, 17);
                }
            }
            this.owner.paintArrows(g, true, true);
        }
    }

    /**
     * subState 0 draws the help entry list starting at frame 5, at most visibleRows of helpEntryCount
     * entries. subState 1 draws the scrollable text.
     */
    private void renderHelpPanel(final Graphics g, final int dy) {
        final int y = dy + 20;
        final int lineStep = GraphicsUtil.font.getHeight() + 3;
        if (this.subState == 0) {
            g.setColor(65535);
            // The list has no cursor, so the highlight always sits on the first row.
            g.fillRoundRect(99, y - 1, 122, 35, 8, 8);
            g.setColor(411487);
            g.fillRoundRect(101, y + 1, 118, 31, 8, 8);
            int i = 0;
            int row = 0;
            while (i < this.helpEntryCount) {
                if (i < 0 + this.visibleRows && row < this.visibleRows) {
                    final byte frameWidth = (byte)this.menuIcon.getWidth();
                    final byte frameHeight = (byte)(this.menuIcon.getHeight() / 8);
                    // Entry i uses frame 5 + i, with rows 40 apart.
                    GraphicsUtil.drawRegion(g, this.menuIcon, 0, frameHeight * 5 + i * frameHeight, frameWidth, frameHeight, 0, 160, y + 7 + row * 40, 17);
                }
                ++i;
                ++row;
            }
            this.owner.paintArrows(g, true, true);
        }
        else {
            // Frame 5 is also the header above the text.
            GraphicsUtil.drawRegion(g, this.menuIcon, 0, this.menuIcon.getHeight() / 8 * 5, this.menuIcon.getWidth(), this.menuIcon.getHeight() / 8, 0, 160, y + 4 - 15, 17);
            // With y = dy + 20 this is dy + 10, and update reads it to limit scrolling.
            this.textY = y - 10;
            // Anchor 33 is Graphics.BOTTOM | HCENTER. The blink frame is subtracted here and added
            // for the lower arrow, so the two arrows move in opposite directions.
            GraphicsUtil.drawImage(g, this.arrowIcon, 160, this.textY + lineStep + 9 - this.owner.getBlinkFrame(), 33);
            GraphicsUtil.drawRegion(g, this.arrowIcon, 0, 0, this.arrowIcon.getWidth(), this.arrowIcon.getHeight(), 3, 160, this.textY + 130 + this.owner.getBlinkFrame(), 17);
            // The text is clipped to a window running from textY + lineStep + 9 down to textY +
            // 130. With a font height of 16 that is from textY + 28, and 102 pixels high.
            g.setClip(0, this.textY + lineStep + 9, 320, 130 - lineStep - 9);
            g.setColor(16777215);
            for (int j = 0; this.visibleLines != null && j < this.visibleLines.length; ++j) {
                // The x is the left edge of a block charsPerLine glyphs wide, centred on 160; with
                // a glyph 12 wide it is 160 - 48 = 112. Anchor 20 is TOP | LEFT.
                g.drawString(this.visibleLines[j], 160 - GraphicsUtil.font.stringWidth("\u54c8") * (this.charsPerLine >> 1), this.textY + lineStep + 9 + lineStep * j + this.textScroll, 20);
            }
            // The clip is set back to the full 320 by 240 area for whatever is drawn next.
            g.setClip(0, 0, 320, 240);
            this.owner.paintArrows(g, false, true);
        }
    }
}
