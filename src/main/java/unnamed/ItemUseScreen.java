/*
 * Runs the menu's item screen: a scrolling list of the bag's items, an action menu to use or drop
 * the selected one, and a use screen that applies it to party members while their portraits slide
 * between three slots. update reads keys and moves between mode 0 (list), 1 (action menu) and 2
 * (use), tick refreshes the cached item text and steps every animation once per frame, and paint
 * draws whichever mode is current. All three share selected, row, scrollTop, the slot offsets and
 * the slide flags, so a change in update shows up in the next tick and paint. The bag and the
 * roles are read from the GameState singleton on each call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemUseScreen {
    private MainMenu menu;
    /**
     * scrollTop is the bag index drawn in the first list row, selected is the bag index of the
     * chosen item, and row is its row on screen, so selected equals scrollTop plus row after each
     * list move.
     */
    private short scrollTop;
    private byte selected, row;
    /**
     * itemCount is refreshed from the bag size in each tick, and the list key handling in update
     * relies on that refreshed value.
     */
    private int itemCount;
    private String itemName;
    /**
     * visibleRows is the page height of the list. It stays 0 until init sets it to 4.
     */
    private int visibleRows;
    private GameLoop keys = GameLoop.getInstance();
    private GameState party = GameState.getInstance();
    /** 物品描述文本 */
    private String description;
    /** 物品描述文本分段  */
    private char[][] descLines;
    /** 物品使用选择菜单  */
    private String[] labels;
    /** 物品使用选择菜单项索引  */
    private byte[] menuOptions;
    /**
     * mode picks the branch in update, tick and paint. menuCursor indexes menuOptions, and
     * menuChoice holds the action that was last confirmed.
     */
    private byte menuCursor, mode, menuChoice;
    /**
     * offsets and yOffsets hold the x and y shift of each role's portrait slot, and tick moves
     * them by step each frame during a slide. limits holds the three x targets of role 0: 30 for
     * its starting slot, 60 at the end of a right slide and 0 at the end of a left slide.
     */
    private int offsets[], yOffsets[], limits[];
    /**
     * swapLeft and swapRight tell which slide is in effect, swapPending marks the slide back to
     * the starting layout, and idle is false while a slide runs, which hides the single-target
     * stat bars.
     */
    private boolean swapLeft, swapRight, swapPending, idle;
    private int order[];// 角色绘制顺序
    /**
     * poses holds the animation pose passed to each role's face animation. Sliding sets 4 to 7,
     * and a finished slide resets all of them to 0.
     */
    private int poses[];
    private byte activeRole;// 单体物品作用的角色
    /**
     * served is set once the item's effect has been applied, and the next confirm press consumes
     * it. atRest gates the direction arrows.
     */
    private boolean served, atRest;
    /**
     * animations holds one effect player per target. tick releases each entry after its last frame
     * and sets it to null.
     */
    private AnimationPlayer[] animations;
    private AnimationPlayer tigerAnim;
    private int step;

    public ItemUseScreen(MainMenu menu) {
        labels = new String[] { "使用", "丢弃", "不能操作" };
        // Starting layout: role 0 at (30,30), role 1 at (60,0) and role 2 at (0,0). resetSwap
        // writes back the same numbers.
        offsets = new int[] { 30, 60, 0 };
        yOffsets = new int[] { 30, 0, 0 };
        limits = new int[] { 30, 60, 0 };
        idle = true;
        order = new int[] { 0, 1, 2 };
        poses = new int[3];
        atRest = true;
        step = 3;// 交换每次步进距离
        this.menu = menu;
    }

    public final void init() {
        // The tiger animation is built only when the HUD flag is set. tick and paint check it for
        // null before they use it.
        if (party.showHud) {
            tigerAnim = new AnimationPlayer("/role/tiger.ani", "/role/");
        }
        visibleRows = 4;
    }

    public final void update() {
        if (menu.active) {
            switch (mode) {
                case 0: // 物品列表
                    // The right soft key closes the list and clears the cached text, and the same
                    // call then handles any other held key.
                    if (keys.isKeyHeld(GameLoop.KEY_RSOFT)) {
                        menu.active = false;
                        scrollTop = selected = row = 0;
                        description = null;
                        descLines = null;
                    }
                    // Up from the first item wraps to the last one. With 6 items and 4 rows, it
                    // ends at selected 5, scrollTop 6-1-3 = 2 and row 3. With fewer items than
                    // rows, the page stays at 0 and row equals selected.
                    if (keys.isKeyHeld(GameLoop.KEY_UP) || keys.isKeyHeld(GameLoop.KEY_NUM2)) {
                        if (selected > 0) {
                            selected--;
                            if (row > 0) {
                                row--;
                            } else {
                                row = 0;
                                if (scrollTop > 0) {
                                    scrollTop--;
                                }
                            }
                        } else if (itemCount < visibleRows) {
                            selected = (byte) (itemCount - 1);
                            scrollTop = 0;
                            row = (byte) (itemCount - 1);
                        } else {
                            selected = (byte) (itemCount - 1);
                            scrollTop = (byte) (itemCount - 1 - (visibleRows - 1));
                            row = (byte) (visibleRows - 1);
                        }
                    }
                    // Down moves the cursor row until the bottom row, and after that it scrolls
                    // the page while scrollTop is below itemCount - visibleRows. Down from the
                    // last item wraps to the top with everything at 0.
                    if (keys.isKeyHeld(GameLoop.KEY_DOWN) || keys.isKeyHeld(GameLoop.KEY_NUM8)) {
                        if (selected < itemCount - 1) {
                            selected++;
                            if (row < visibleRows - 1) {
                                row++;
                            } else {
                                row = (byte) (visibleRows - 1);
                                if (selected > visibleRows - 1 && scrollTop < itemCount - visibleRows) {
                                    scrollTop++;
                                }
                            }
                        } else {
                            selected = (byte) (scrollTop = row = 0);
                        }
                    }
                    if (keys.isKeyHeld(GameLoop.KEY_FIRE) || keys.isKeyHeld(GameLoop.KEY_NUM5) || keys.isKeyHeld(GameLoop.KEY_RIGHT) || keys.isKeyHeld(GameLoop.KEY_NUM6)) {
                        // Type 3 items and items with a count under 1 are refused with a message.
                        // Other types open the action menu, and type 4 opens it only when the HUD
                        // flag is set. Both open paths offer the same two actions, use and drop.
                        if (((ItemRecord) party.itemBag.elementAt(selected)).type == 3 || ((ItemRecord) party.itemBag.elementAt(selected)).count < 1) {
                            menu.messageShown = true;
                            menu.message = "不能使用";
                        }
                        else if (((ItemRecord) party.itemBag.elementAt(selected)).type != 4 && ((ItemRecord) party.itemBag.elementAt(selected)).count >= 1) {
                            mode = 1;
                            menuOptions = new byte[] { 0, 1 };
                        } else if (!party.showHud) {
                            menu.messageShown = true;
                            menu.message = "不能使用";
                        } else {
                            mode = 1;
                            menuOptions = new byte[] { 0, 1 };
                        }
                    }
                    break;
                case 1: // 动作选择
                    // Right soft, Left and 4 return to the list and leave the item selection
                    // unchanged.
                    if (keys.isKeyHeld(GameLoop.KEY_RSOFT) || keys.isKeyHeld(GameLoop.KEY_LEFT) || keys.isKeyHeld(GameLoop.KEY_NUM4)) {
                        mode = 0;
                        menuCursor = 0;
                    }
                    if (keys.isKeyHeld(GameLoop.KEY_UP) || keys.isKeyHeld(GameLoop.KEY_NUM2)) {
                        if (menuCursor > 0) {
                            menuCursor--;
                        } else {
                            menuCursor = (byte) (menuOptions.length - 1);
                        }
                    }
                    if (keys.isKeyHeld(GameLoop.KEY_DOWN) || keys.isKeyHeld(GameLoop.KEY_NUM8)) {
                        if (menuCursor < menuOptions.length - 1) {
                            menuCursor++;
                        } else {
                            menuCursor = 0;
                        }
                    }
                    if (keys.isKeyHeld(GameLoop.KEY_FIRE) || keys.isKeyHeld(GameLoop.KEY_NUM5)) {
                        switch (menuChoice = menuOptions[menuCursor]) {
                            case 0: // 使用
                                mode = 2;
                                // A new use starts with no effect left from the last one.
                                animations = null;
                                // Use sets the starting y layout for non-type-4 items. A
                                // single-target item with several roles puts role 0 low at y 30,
                                // and a lone role or a group item keeps every slot at y 0. A type
                                // 4 item keeps the current values.
                                if (((ItemRecord) party.itemBag.elementAt(selected)).type != 4) {
                                    if (((ItemRecord) party.itemBag.elementAt(selected)).quality == 0) {// 0单体药品；1群体药品
                                        if (GameState.roles.length > 1) {
                                            yOffsets = new int[] { 30, 0, 0 };
                                        } else {
                                            yOffsets = new int[3];
                                        }
                                    } else {
                                        yOffsets = new int[] { 0, 0, 0 };
                                    }
                                }
                                menuCursor = 0;
                                break;
                            case 1: // 丢弃
                                // Drop removes one unit straight away and returns to the list.
                                // consumeItem may also close the menu when the bag empties.
                                consumeItem();
                                menuCursor = 0;
                                mode = 0;
                                break;
                        }
                    }
                    break;
                case 2: // 使用者选择
                    // After the effect has been applied, only the confirm key is read. It consumes
                    // one unit, leaves the use screen and restores the starting layout.
                    if (served) {
                        if (keys.isKeyHeld(GameLoop.KEY_FIRE) || keys.isKeyHeld(GameLoop.KEY_NUM5)) {
                            consumeItem();
                            served = false;
                            mode = 0;
                            resetSwap();
                        }
                    } else {
                        // Backing out before confirming returns to the action menu. Nothing has
                        // been applied or consumed at that point.
                        if (keys.isKeyHeld(GameLoop.KEY_RSOFT)) {
                            mode = 1;
                            resetSwap();
                        }
                        if (keys.isKeyHeld(GameLoop.KEY_FIRE) || keys.isKeyHeld(GameLoop.KEY_NUM5)) {
                            int i;
                            // A group item (quality 1) heals every role and starts one effect per
                            // role. A single-target item starts one effect: a type 4 item adds its
                            // energy gain to the party, and any other type heals the role at
                            // activeRole.
                            if (((ItemRecord) GameState.getInstance().itemBag.elementAt(selected)).quality == 1) {// 群体物品，都使用
                                animations = new AnimationPlayer[GameState.roles.length];
                                for (i = 0; i < GameState.roles.length; i++) {
                                    animations[i] = new AnimationPlayer("/role/pika.ani", "/role/");
                                    applyRecovery(GameState.roles[i]);
                                }
                            } else {// 单体物资
                                animations = new AnimationPlayer[1];
                                animations[0] = new AnimationPlayer("/role/pika.ani", "/role/");
                                if (((ItemRecord) GameState.getInstance().itemBag.elementAt(selected)).type == 4) {
                                    party.addEnergy(((ItemRecord) GameState.getInstance().itemBag.elementAt(selected)).energyGain);
                                } else {
                                    applyRecovery(GameState.roles[activeRole]);
                                }
                            }
                            served = true;
                        }
                        // Only single-target items let Left and Right change the target. Each
                        // press picks a new draw order and activeRole, pauses the game loop, and
                        // leaves the slide itself to tick.
                        if (((ItemRecord) party.itemBag.elementAt(selected)).quality != 1) {
                            if (keys.isKeyHeld(GameLoop.KEY_LEFT) || keys.isKeyHeld(GameLoop.KEY_NUM4)) {
                                if (GameState.roles.length > 1) {
                                    // Left with swapRight already set starts the return slide and
                                    // puts role 0 back in focus. Otherwise it starts the swapLeft
                                    // slide and picks the role that lands in front: role 2, or
                                    // role 1 when there are only two.
                                    if (swapRight) {
                                        if (GameState.roles.length > 2) order = new int[]{1, 2, 0};
                                        activeRole = 0;// 当前激活
                                        swapPending = true;// 返回标志
                                        GameLoop.getInstance().setPaused(true);
                                        idle = false;
                                    } else {
                                        if (GameState.roles.length > 2) {
                                            order = new int[]{2, 1, 0};
                                            activeRole = 2;
                                        } else {
                                            activeRole = 1;
                                        }
                                        swapLeft = true;
                                        GameLoop.getInstance().setPaused(true);
                                        idle = false;
                                    }
                                }
                            }
                            if (keys.isKeyHeld(GameLoop.KEY_RIGHT) || keys.isKeyHeld(GameLoop.KEY_NUM6)) {
                                if (GameState.roles.length > 1) {
                                    if (swapLeft) {
                                        if (GameState.roles.length > 2) order = new int[]{2, 0, 1};
                                        activeRole = 0;
                                        swapPending = true;
                                        GameLoop.getInstance().setPaused(true);
                                        idle = false;
                                    } else {
                                        // With only two roles Right does nothing here unless
                                        // swapLeft is set. Two roles only change focus through
                                        // Left.
                                        if (GameState.roles.length > 2) {
                                            order = new int[]{1, 0, 2};
                                            activeRole = 1;
                                            swapRight = true;
                                            GameLoop.getInstance().setPaused(true);
                                            idle = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Any key press clears the cached name, description and wrapped lines, so tick reloads
        // them for the item selected now.
        if (keys.hasKeyPressed()) {
            descLines = null;
            description = itemName = null;
        }
        // Held keys are cleared after every update, so each press is handled once.
        GameLoop.clearKeys();
    }

    public final void tick() {
        // A closed menu drops its cached text, so reopening it reloads the text for the current
        // selection.
        if (!menu.active) {
            itemName = null;
            description = null;
            descLines = null;
        }
        // An empty bag closes the menu. Otherwise the name and description are fetched only while
        // their cache is null, which avoids a bag lookup on every frame.
        itemCount = GameState.getInstance().itemBag.size();
        if (itemCount > 0) {
            if (itemName == null) {
                itemName = ((ItemRecord) GameState.getInstance().itemBag.elementAt(selected)).name;
            }
            if (description == null) {
                description = ((ItemRecord) GameState.getInstance().itemBag.elementAt(selected)).description;
            }
        } else {
            menu.active = false;
        }
        // The description is wrapped once per selection, and paint scrolls the resulting lines.
        if (menu.active && descLines == null && description != null) {
            menu.textRenderer.reset();
            descLines = menu.textRenderer.layoutText(description, 7);
        }
        switch (mode) {
            case 2: // 使用动画
                // A type 4 item only steps the tiger animation. Every other item steps each role's
                // face with its current pose and then advances any slide in progress.
                if (((ItemRecord) party.itemBag.elementAt(selected)).type == 4) {
                    if (party.showHud && tigerAnim != null) {
                        tigerAnim.advance(0);
                    }
                } else {// 物品使用
                    for (int i = 0; i < GameState.roles.length; i++) {
                        GameState.roles[i].faceAnim.advance(poses[i]);
                    }
                    // A right slide runs ten ticks at step 3. Role 0 goes from (30,30) to (60,0),
                    // role 1 from (60,0) to (0,0) and role 2 from (0,0) to (30,30). The return,
                    // flagged by swapPending, runs the same deltas in reverse until offsets[0]
                    // falls to 30. At either end the poses are cleared and the game loop is
                    // unpaused.
                    if (swapRight) {
                        if (swapPending) {// 返回激活位置
                            if (offsets[0] <= limits[0]) {
                                atRest = true;
                                for (int i = 0; i < poses.length; i++) {
                                    poses[i] = 0;
                                }
                                swapPending = false;
                                swapRight = false;
                                GameLoop.getInstance().setPaused(false);
                                idle = true;
                            } else {
                                atRest = false;
                                offsets[0] -= step;
                                yOffsets[0] += step;
                                poses[0] = 4;
                                offsets[1] += (step << 1);
                                yOffsets[1] = 0;
                                poses[1] = 7;
                                offsets[2] -= step;
                                yOffsets[2] -= step;
                                poses[2] = 5;
                            }
                        } else if (offsets[0] >= limits[1]) {// 锁定
                            atRest = true;
                            for (int i = 0; i < poses.length; i++) {
                                poses[i] = 0;
                            }
                            GameLoop.getInstance().setPaused(false);
                            idle = true;
                        } else {
                            atRest = false;
                            offsets[0] += step;
                            yOffsets[0] -= step;
                            poses[0] = 5;
                            offsets[1] -= (step << 1);
                            yOffsets[1] = 0;
                            poses[1] = 6;
                            offsets[2] += step;
                            yOffsets[2] += step;
                            poses[2] = 4;
                        }
                    }
                    // A left slide also runs ten ticks. Role 0 goes from (30,30) to (0,0), role 1
                    // from (60,0) to (30,30) and role 2 from (0,0) to (60,0). The return adds the
                    // same amounts until offsets[0] reaches 30 again, then clears swapLeft and
                    // swapPending.
                    if (swapLeft) {
                        if (swapPending) {
                            if (offsets[0] < limits[0]) {
                                atRest = false;
                                offsets[0] += step;
                                yOffsets[0] += step;
                                poses[0] = 4;
                                offsets[1] += step;
                                yOffsets[1] -= step;
                                poses[1] = 5;
                                offsets[2] -= (step << 1);
                                yOffsets[2] = 0;
                                poses[2] = 6;
                            } else {
                                atRest = true;
                                for (int i = 0; i < poses.length; i++) {
                                    poses[i] = 0;
                                }
                                swapPending = false;
                                swapLeft = false;
                                GameLoop.getInstance().setPaused(false);
                                idle = true;
                            }
                        } else if (offsets[0] > limits[2]) {
                            atRest = false;
                            offsets[0] -= step;
                            yOffsets[0] -= step;
                            poses[0] = 5;
                            offsets[1] -= step;
                            yOffsets[1] += step;
                            poses[1] = 4;
                            offsets[2] += (step << 1);
                            yOffsets[2] = 0;
                            poses[2] = 7;
                        } else {
                            atRest = true;
                            for (int i = 0; i < poses.length; i++) {
                                poses[i] = 0;
                            }
                            GameLoop.getInstance().setPaused(false);
                            idle = true;
                        }
                    }
                }
            default:
                break;
        }
        // Effect players keep running in every mode. An entry is released on the tick after its
        // last frame, and paint skips the null entries.
        if (animations != null) {// 推进动画，播完即释放
            for (int i = 0; i < animations.length; i++) {
                if (animations[i] != null) {
                    if (!animations[i].isLastFrame(0)) {
                        animations[i].advance(0);
                    } else {
                        animations[i].release();
                        animations[i] = null;
                    }
                }
            }
        }
    }

    public final void paint(Graphics g, int offsetX, int offsetY) {
        // The lower description frame is drawn first in every mode, and each case draws over it.
        GameUtil.drawFrame(g, menu.kuang2Slices, 46, 179, 147, 54);
        int i, listY;
        switch (mode) {
            case 0: // 物品栏
                // Four slot frames are drawn even when the bag holds fewer items. The active
                // selection gets a brighter frame at its row.
                for (i = 0; i < visibleRows; i++) {// 光标条
                    g.setColor(0xD2D4FF);
                    g.fillRoundRect(47, 82 + i * 24, 21, 21, 3, 3);
                    g.drawRoundRect(47, 82 + i * 24, 21, 21, 3, 3);
                    GameUtil.drawFrame(g, menu.kuang3Slices, 72, 82 + i * 24, 121, 22);
                }
                if (menu.active) {// 当前选择
                    GameUtil.drawFrame(g, menu.kuang1Slices, 72, 82 + row * 24, 121, 22);
                }
                g.setColor(0x66FFFF);
                listY = 85;
                int lineHeight = 23;
                int shown = 0;
                if (itemCount > 0) {
                    // Every item from scrollTop is visited, but only the first visibleRows are
                    // drawn. shown is the row within the page.
                    for (i = scrollTop; i < itemCount; i++) {
                        int iconIndex = ((ItemRecord) GameState.getInstance().itemBag.elementAt(i)).iconIndex;
                        String name = ((ItemRecord) GameState.getInstance().itemBag.elementAt(i)).name;//名称
                        int count = ((ItemRecord) GameState.getInstance().itemBag.elementAt(i)).count;//数量
                        if (i < scrollTop + visibleRows && shown < visibleRows) {
                            g.drawString(name, 75, listY + (shown * lineHeight), 20);
                            // Icons are 18 px cells in one strip, and iconIndex selects the column.
                            // For example iconIndex 2 starts at x 36.
                            GameUtil.drawRegion(g, menu.itemIcons, iconIndex * 18, 0, 18, 18, 0, 75 - 26, listY + (shown * lineHeight), 20);
                            // The count is drawn at x 185, near the right edge of the row frame,
                            // at the row's y plus 6.
                            GameUtil.drawNumber(g, count, 75 + 110, 85 + 3 + (shown * lineHeight) + 3, menu.numberImage, menu.digitWidth, menu.digitHeight, 24);
                        }
                        shown++;
                    }
                    g.setColor(0xFFCC00);
                    // The selected item's name is drawn again in gold over its row, using the
                    // cached itemName.
                    g.drawString(itemName, 75, listY + (row * lineHeight), 20);
                } else {
                    g.setColor(0xFFCC00);
                    g.drawString("（空）", 120, listY + 1 * lineHeight, 17);
                }
                if (menu.active) {
                    if (descLines != null) {// 内容
                        menu.textRenderer.drawScrolling(g, descLines, 47, 191, 20, 2, 0xFFFFFF);
                    }
                } else {
                    g.setColor(0xFFFFFF);
                    g.drawString("请选择", 120, 200, 17);
                }
                break;
            case 1: // 动作选择
                g.setColor(0xD2D4FF);
                g.fillRoundRect(47, 93 + row * 23, 21, 21, 3, 3);
                g.setColor(0xFFEA04);
                g.drawRoundRect(47, 93 + row * 23, 21, 21, 3, 3);
                g.drawRoundRect(48, 93 + row * 23 + 1, 19, 19, 3, 3);
                GameUtil.drawRegion(g, menu.itemIcons, ((ItemRecord) GameState.getInstance().itemBag.elementAt(selected)).iconIndex * 18, 0, 18, 18, 0, 75 - 26, 88 + row * 23 + 7, 20);
                GameUtil.drawFrame(g, menu.kuang1Slices, 85, 88, 71, 85);
                if (menuOptions != null) {
                    g.setColor(0x4F6FB);
                    // The action list is centred in the 85-pixel frame. With two options the
                    // offset is (85-1-46)>>1 = 19, so the cursor box sits at y 112 or 135 and the
                    // labels start at y 114 and 137.
                    g.drawRect(87, 93 + ((85 - 1 - 23 * menuOptions.length) >> 1) + menuCursor * 23, 66, 23);
                    GameUtil.drawFrame(g, menu.kuang2Slices, 46, 179, 147, 48);
                    g.setColor(0xFFFFFF);
                    for (i = 0; i < menuOptions.length; i++) {
                        g.drawString(labels[menuOptions[i]], 120, 95 + ((85 - 1 - 23 * menuOptions.length) >> 1) + i * 23, 17);
                    }
                }
                g.setColor(0xFFFFFF);
                g.drawString("请选择", 120, 200, 17);
                break;
            case 2: // 使用状况
                g.setColor(0x28219A);
                g.fillRoundRect(62, 103, 115, 69, 6, 6);
                g.setColor(0xFFEA04);
                g.drawRoundRect(62, 103, 115, 69, 6, 6);
                g.drawRoundRect(63, 104, 113, 67, 6, 6);
                if (((ItemRecord) party.itemBag.elementAt(selected)).type != 4) {// 道具使用
                    for (i = 0; i < GameState.roles.length; i++) {
                        // Portraits are drawn in the order held by order, so the last role listed
                        // overlaps the others. Each is placed at x 90 and y 136, shifted by its
                        // slot offsets.
                        GameState.roles[order[i]].faceAnim.draw(g, poses[order[i]], 90 + offsets[order[i]], 139 + yOffsets[order[i]] - 3, false);
                    }
                    // The arrows show only between slides. The unmirrored arrow is drawn at rest
                    // or after a right slide, and the mirrored one (transform 2) at rest or after
                    // a left slide. Both are shifted outward by the menu's animation frame.
                    if (atRest) {
                        if (swapRight || (!swapRight && !swapLeft)) {
                            GameUtil.drawImage(g, menu.arrowImage, 105 - menu.getAnimFrame(), 139, 24);
                        }
                        if (swapLeft || (!swapRight && !swapLeft)) {
                            GameUtil.drawRegion(g, menu.arrowImage, 0, 0, menu.arrowImage.getWidth(), menu.arrowImage.getHeight(), 2, 135 + menu.getAnimFrame(), 139, 20);
                        }
                    }
                    // A single-target item shows one pair of bars for activeRole, and only when no
                    // slide is running. A group item with several roles draws a narrow pair under
                    // each portrait, shifted by that role's slot offset.
                    if (((ItemRecord) party.itemBag.elementAt(selected)).quality == 0) {
                        if (idle) {
                            drawStatBars(g, GameState.roles[activeRole], 132, 148, 36);// 单体药品提示血量
                            if (animations != null && animations[0] != null) animations[0].draw(g, 0, 90 + offsets[order[0]], 139 + yOffsets[order[0]] - 3, false);
                        }
                    } else {
                        if (GameState.roles.length > 1) {
                            for (i = 0; i < GameState.roles.length; i++) {
                                if (animations != null && animations[i] != null) animations[i].draw(g, 0, 90 + offsets[order[i]], 139 + yOffsets[order[i]] - 3, false);
                                drawStatBars(g, GameState.roles[i], 65 + offsets[order[i]], 148, 25);
                            }
                        } else {
                            if (animations != null && animations[0] != null) animations[0].draw(g, 0, 90 + offsets[order[0]], 139 + yOffsets[order[0]] - 3, false);
                            drawStatBars(g, GameState.roles[0], 132, 148, 36);// 单体药品提示血量
                        }
                    }
                } else {
                    if (party.showHud && tigerAnim != null) {
                        tigerAnim.draw(g, 0, 120, 153, false);
                        if (idle) {
                            // The energy bar works like drawStatBars. With energy 15 of 60 and
                            // width 36 the clip is 15*36/60 = 9 px wide. The glyph at column 10 of
                            // the digit strip is drawn between the two numbers.
                            int tx = 132, ty = 148, barWidth = 36;
                            g.setColor(0x000000);
                            g.fillRect(tx, ty, barWidth, menu.hpBar.getHeight());
                            int fill;
                            if (party.energy == party.maxEnergy) {
                                fill = barWidth;
                            } else {
                                fill = party.energy * barWidth / party.maxEnergy;
                            }
                            g.setClip(tx, ty, fill, menu.hpBar.getHeight());
                            GameUtil.drawImage(g, menu.hpBar, tx, ty, 20);
                            g.setClip(0, 0, 240, 320);
                            GameUtil.drawRegion(g, menu.numberImage, 10 * menu.digitWidth, 0, menu.digitWidth, menu.digitHeight, 0, tx + 18, ty, 33);
                            GameUtil.drawNumber(g, party.energy, tx + 18 - 3, ty - 7, menu.numberImage, menu.digitWidth, menu.digitHeight, 8);
                            GameUtil.drawNumber(g, party.maxEnergy, tx + 18 + 3, ty - 7, menu.numberImage, menu.digitWidth, menu.digitHeight, 4);
                            if (animations != null && animations[0] != null) animations[0].draw(g, 0, 90 + offsets[order[0]], 139 + yOffsets[order[0]] - 3, false);
                        }
                    }
                }
                g.setColor(0xFFFFFF);
                // The bottom prompt switches once the effect has been applied, telling the player
                // that the next confirm press finishes the use.
                g.drawString(served ? "已经服用" : "请选择人物", 120, 200, 17);
                break;
            default:
                break;
        }
    }

    /**
     * Restores the starting slot layout, the identity draw order and role 0 as the target, so the
     * next use begins from the same position whatever slide was last run.
     */
    private void resetSwap() {
        offsets[0] = 30;
        offsets[1] = 60;
        offsets[2] = 0;
        yOffsets[0] = 30;
        yOffsets[1] = 0;
        yOffsets[2] = 0;
        swapRight = swapLeft = swapPending = false;
        order = new int[] { 0, 1, 2 };
        activeRole = 0;
    }

    private void applyRecovery(Actor2 role) {
        // Each gain is capped: hp at getMaxHp and mp at getMaxMp. drawStatBars
        // uses the same maxima, so a capped stat fills its bar.
        role.hp += GameState.getInstance().getHpGain((ItemRecord) GameState.getInstance().itemBag.elementAt(selected), role);
        if (role.hp > party.getMaxHp(role)) {
            role.hp = party.getMaxHp(role);
        }
        role.mp += GameState.getInstance().getMpGain((ItemRecord) GameState.getInstance().itemBag.elementAt(selected), role);
        if (role.mp > party.getMaxMp(role)) {
            role.mp = party.getMaxMp(role);
        }
    }

    /**
     * Takes one unit of the selected item. The record is removed when its count is 1 or less. The
     * update switch reads the bag again, so removing the last item also closes the menu and resets
     * mode here.
     */
    private void consumeItem() {
        if (((ItemRecord) GameState.getInstance().itemBag.elementAt(selected)).count > 1) {
            ((ItemRecord) GameState.getInstance().itemBag.elementAt(selected)).count--;
        } else {
            // The last unit leaves the bag, and the battle slot sharing the record holds none.
            ((ItemRecord) GameState.getInstance().itemBag.elementAt(selected)).count = 0;
            GameState.getInstance().itemBag.removeElementAt(selected);
            if (GameState.getInstance().itemBag.size() == 0) {
                menu.active = false;
                mode = 0;
            }
            // The selection moves up one. scrollTop, decremented first, is restored when the new
            // selection still fits on the first page and row is above 0, and then row moves up
            // instead.
            if (selected > 0) {
                selected--;
                scrollTop--;
                // Example with 4 rows: selected 2, scrollTop 0, row 2 becomes selected 1,
                // scrollTop 0, row 1. Selected 5, scrollTop 2, row 3 becomes selected 4, scrollTop
                // 1, row 3, so the page shifts instead.
                if (selected < visibleRows - 1 && row > 0) {
                    row--;
                    scrollTop++;
                }
            } else {
                selected = 0;
            }
        }
    }

    /**
     * Draws an hp bar and, 10 px below it, an mp bar, each over a black background of the given
     * width. The bar image is clipped to the filled share: hp 30 of max 120 at width 36 gives
     * 30*36/120 = 9 px. A full stat gets the whole width directly, and the clip is reset to the
     * 240x320 screen after each bar.
     */
    private void drawStatBars(Graphics g, Actor2 role, int x, int y, int width) {
        g.setColor(0x000000);// 背景
        g.fillRect(x, y, width, menu.hpBar.getHeight());
        int w;
        if (role.hp == party.getMaxHp(role)) {
            w = width;
        } else {
            w = role.hp * width / party.getMaxHp(role);
        }
        g.setClip(x, y, w, menu.hpBar.getHeight());
        GameUtil.drawImage(g, menu.hpBar, x, y, 20);
        g.setClip(0, 0, 240, 320);
        g.setColor(0x000000);
        g.fillRect(x, y + 10, width, menu.mpBar.getHeight());
        if (role.mp == party.getMaxMp(role)) {
            w = width;
        } else {
            w = role.mp * width / party.getMaxMp(role);
        }
        g.setClip(x, y + 10, w, menu.hpBar.getHeight());
        GameUtil.drawImage(g, menu.mpBar, x, y + 10, 20);
        g.setClip(0, 0, 240, 320);
    }
}
