/*
 * Runs a four-tab bag menu over the shared game state, with weapon, armor, item and skill lists.
 * Each list is browsed with a three-row scrolling cursor and acted on through a two-option command
 * frame and a member panel. update turns the pressed keys into cursor moves and changes to
 * GameState's lists, equipment arrays and party members. updateLabels runs the result timer and
 * rebuilds the cached name, description and wrapped text for the cursor entry, and paint draws
 * tabs, rows, panels and any popup. update nulls those caches on any key and updateLabels refills
 * them, so updateLabels has to run between update and paint for the text to follow the cursor.
 * Once resultShowing is set, update ignores input until updateLabels has counted down and cleared
 * the mode flags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InventoryMenu {
    /**
     * Owning menu screen. This class writes its tabIndex, scrollOffset and hasPendingAction, and
     * reads its images, blink frame, animations and description scroller.
     */
    private MenuScreen host;

    /**
     * Only stores the parent. visibleRows stays 0 and every image stays null until loadImages
     * runs, and paint dereferences those images, so loadImages must be called before paint.
     */
    public InventoryMenu(MenuScreen parent) { this.host = parent; }
    // -- Instance fields --
    private Image battleMenuImage; // 战斗菜单图片
    /**
     * Vertical strip of four equal command labels. Each user takes one label as the strip height
     * divided by 4 and picks it by row index 0 to 3.
     */
    private Image menuFrameImage;
    /**
     * Number of list rows shown at once. It is 3 after loadImages and serves as the page size for
     * the scrolling in update and for the row loops in paint.
     */
    private int visibleRows;
    /**
     * Highlighted tab, 0 to 3. It changes only while no list is active and is copied into category
     * at the end of each update that does not return early.
     */
    private byte tabIndex;
    /**
     * Tab whose list is in use: 0 reads weapons, 1 armors, 2 items and 3 skills from GameState.
     */
    private byte category;
    /**
     * Index of the first entry drawn. The scrolling code keeps cursor equal to scrollOffset plus
     * rowCursor.
     */
    private int scrollOffset; // 选项偏移
    /**
     * Absolute index into the open list. Every action, every removal and every cached text reads
     * the entry at this index.
     */
    private byte cursor;
    /**
     * Visible row, from 0 to visibleRows - 1, where paint draws the highlight and redraws the
     * cursor name.
     */
    private byte rowCursor;
    /**
     * Size of the open list, refreshed only by updateLabels. The scrolling in update therefore
     * works with the count from the last updateLabels call.
     */
    private int itemCount;
    /**
     * Cached name of the cursor entry. Null means stale, and updateLabels refills it from the
     * entry at cursor.
     */
    private String selectedName;
    /**
     * Cached "name,description" text that updateLabels builds and hands to the wrapper. It is
     * nulled together with selectedName.
     */
    private String selectedInfo;
    /**
     * selectedInfo wrapped to the description width. It is recomputed only when null, so every
     * path that moves the cursor or removes an entry nulls it.
     */
    private String[] wrappedLines;
    /**
     * Index into GameState.partyMembers of the member the open panel acts on. Panels reuse it, and
     * neither back nor the result timer resets it.
     */
    private byte charIndex;
    /**
     * True while the player is inside a list rather than on the tab row. update branches on it
     * first, and paint uses it for the row highlight and the tab colour.
     */
    private boolean listActive;
    /**
     * True while the member panel is open over the list, for equipping, unequipping, using or
     * learning.
     */
    private boolean subMenuOpen;
    /**
     * While set, update returns at once and updateLabels advances frameTimer. When the timer ends,
     * updateLabels clears this flag along with the panel and mode flags.
     */
    private boolean resultShowing; // 显示结果
    /**
     * Set when confirm at list level finds the cursor weapon both matched by id in equippedWeapons
     * and flagged equipped. Back or the result timer clears it.
     */
    private boolean unequipMode; // 武器已装备，卸载
    /**
     * Set when an equippedArmors slot holds the cursor armor's id and that armor has an ownerSlot
     * other than -1. Back or the result timer clears it.
     */
    private boolean armorUnequipMode; // 防具已装备，卸载
    /**
     * True while the two-option command frame is open. Option 0 opens the member panel or acts,
     * and option 1 discards the entry.
     */
    private boolean commandOpen;
    /**
     * True when a party member's slot equals the cursor weapon's ownerSlot. Only that member is
     * offered the weapon.
     */
    private boolean matchFound;
    /**
     * Set at confirm when the chosen member already has a skill with the cursor skill's id. It
     * blocks learning and switches the panel message.
     */
    private boolean magicEquipped;
    /**
     * Indices of the party members whose equipment slot holds no armor. The array is rebuilt each
     * time list-level confirm opens the armor command frame.
     */
    private int[] freeSlots;
    /**
     * Position in freeSlots. Each step sets charIndex to freeSlots[freeSlotCursor].
     */
    private int freeSlotCursor;
    /**
     * Indexed directly by equipment slot number, so only slots 0 to 2 have a marker.
     */
    private Image[] slotIcons; // 人物装备标记图标
    /**
     * Counts updateLabels calls while a result shows. It climbs from 0 to 8, and the next call
     * clears the result, so a result lasts nine calls.
     */
    private int frameTimer;
    /**
     * updateLabels sets it to 2 for every category, and commandCursor wraps within it.
     */
    private byte commandCount; // 控件数量
    /**
     * Selected command option. It wraps at both ends and is reset to 0 whenever a frame or panel
     * closes.
     */
    private byte commandCursor;// 选项
    /**
     * Text for the popup box, built at the moment an action is refused.
     */
    private String popupMessage;
    /**
     * paint draws popupMessage in a box on top of everything while this is set. Only the result
     * timer clears it.
     */
    private boolean popupShowing;
    /**
     * Shared key state. update polls it and calls GameEngine.resetKeys at its end.
     */
    private GameEngine input = GameEngine.getInstance();
    /**
     * Skill name for the learned line in the skill panel. It is set once at list-level confirm.
     */
    private String studyName;
    /**
     * Horizontal shift of the two tab arrows. It takes the host's blink frame while the tab row
     * has focus and is 0 otherwise.
     */
    private int shakeOffset;

    public final void loadImages() {
        // Source of the tab icons drawn by paint, cut from a fixed region of this image.
        battleMenuImage = GraphicsUtil.loadImage("/sys/menuElements/battlemenu.ps");
        menuFrameImage = GraphicsUtil.loadImage("/sys/menuElements/menv4.ps");
        // One marker per equipment slot 0 to 2. paint draws it at the right edge of each row owned
        // by that slot.
        slotIcons = new Image[3];
        slotIcons[0] = GraphicsUtil.loadImage("/sys/menuElements/yj.ps");
        slotIcons[1] = GraphicsUtil.loadImage("/sys/menuElements/nz.ps");
        slotIcons[2] = GraphicsUtil.loadImage("/sys/menuElements/ll.ps");

        // Three rows fit the list area, which paint lays out at a 23 px pitch.
        visibleRows = 3;
    }
    // -- 列表消息循环--
    public final void update() {
        // Input is ignored while a result or popup shows. This early return also skips the cache
        // reset, the category copy and GameEngine.resetKeys at the end of update.
        if (resultShowing) {
            return;
        }
        // Inside a list, the shared cursor movement runs only at list level. The category switch
        // below then handles the command frames and member panels.
        if (listActive) {
            // 不是特殊页 上下选择
            if (!subMenuOpen && !commandOpen) {
                // The 4096 or 4 keys step back. Inside the window only rowCursor moves; on the top
                // row the window scrolls up instead; at entry 0 the cursor wraps to the last
                // entry.
                if (input.isKeyPressed(4096) || input.isKeyPressed(4)) {
                    host.tabIndex = 0;
                    host.scrollOffset = 0;
                    if (cursor > 0) {
                        cursor--;
                        if (rowCursor > 0) {
                            rowCursor--;
                        } else {
                            rowCursor = 0;
                            if (scrollOffset > 0) {
                                scrollOffset--;
                            }
                        }
                    } else if (itemCount < visibleRows) {
                        cursor = (byte) (itemCount - 1);
                        scrollOffset = 0;
                        rowCursor = (byte) (itemCount - 1);
                    } else {
                        // Wrapping to the end fills the last page. With 5 entries and 3 rows,
                        // cursor becomes 4, scrollOffset 4 - 2 = 2 and rowCursor 2.
                        cursor = (byte) (itemCount - 1);
                        scrollOffset = (byte) ((itemCount - 1) - (visibleRows - 1));
                        rowCursor = (byte) (visibleRows - 1);
                    }
                }

                // The 8192 or 256 keys step forward, with the same window rules as stepping back.
                if (input.isKeyPressed(8192) || input.isKeyPressed(256)) {
                    host.tabIndex = 0;
                    host.scrollOffset = 0;
                    if (cursor < itemCount - 1) {
                        cursor++;
                        if (rowCursor < visibleRows - 1) {
                            rowCursor++;
                        } else {
                            rowCursor = (byte) (visibleRows - 1);
                            // The window scrolls only after the cursor has passed the last visible
                            // row, and never past itemCount - visibleRows. With 5 entries and 3
                            // rows, stepping from cursor 2 to 3 raises scrollOffset from 0 to 1.
                            if (cursor > visibleRows - 1) {
                                if (scrollOffset < itemCount - visibleRows) {
                                    scrollOffset++;
                                }
                            }
                        }
                    } else {
                        // Past the last entry, cursor, window and row all go back to the start.
                        cursor = 0;
                        scrollOffset = 0;
                        rowCursor = 0;
                    }
                }
                // Back leaves the list for the tab row and resets the position, so reopening any
                // list starts at entry 0. The category switch below still runs in this same
                // update.
                if (input.isKeyPressed(262144)) {
                    listActive = false;
                    cursor = 0;
                    scrollOffset = 0;
                    rowCursor = 0;
                }
            }
            // 4个页面消息循环
            byte i;
            // Loop counters shared by all four cases. The byte i also serves as a member index.
            int i2;
            // categorySwitch lets the whole-party item loop leave this switch right after removing
            // the item.
            categorySwitch: switch (category) {
                // Weapons. At list level, confirm either opens the unequip panel for the current
                // owner or opens the command frame; command option 0 then opens the equip panel.
                case 0: // 武器
                    if (!subMenuOpen) {
                        if (commandOpen) {// 装备命令界面
                            // Back closes only the command frame and clears its cursor and match.
                            if (input.isKeyPressed(262144)) {
                                commandOpen = false;
                                matchFound = false;
                                commandCursor = 0;
                            }

                            if (input.isKeyPressed(4096) || input.isKeyPressed(4)) {
                                // Writes the command index to standard output; nothing on screen
                                // depends on it.
                                System.out.println("commandIndex    " + commandCursor);
                                // Options wrap around: with commandCount 2, stepping back from 0
                                // gives 1 and stepping forward from 1 gives 0.
                                if (commandCursor > 0) {
                                    commandCursor--;
                                } else {
                                    commandCursor = (byte) (commandCount - 1);
                                }
                            }

                            if (input.isKeyPressed(8192) || input.isKeyPressed(256)) {
                                if (commandCursor < commandCount - 1) {
                                    commandCursor++;
                                } else {
                                    commandCursor = 0;
                                }
                            }

                            if (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32)) {
                                // Option 0 looks for the member whose slot equals the weapon's
                                // ownerSlot, so each weapon fits one slot. The panel opens even
                                // when no member matches and then shows only text.
                                if (commandCursor == 0) {// 装备
                                    for (i = 0; i < GameState.partyMembers.length; i++) {
                                        if (GameState.partyMembers[i].slot == ((ItemData) (GameState.getInstance().weapons.elementAt(cursor))).ownerSlot) {
                                            charIndex = i;
                                            matchFound = true;
                                            break;
                                        }
                                    }
                                    subMenuOpen = true;
                                } else {// 丢弃
                                    // Option 1 removes the weapon outright. The position and
                                    // cached texts are reset because the old cursor could now be
                                    // past the end.
                                    GameState.getInstance().weapons.removeElementAt(cursor);
                                    cursor = 0;
                                    scrollOffset = 0;
                                    rowCursor = 0;
                                    wrappedLines = null;
                                    selectedInfo = null;
                                    selectedName = null;
                                    // The list closes as soon as it empties, unless a result is
                                    // showing. In that case updateLabels closes it once it sees
                                    // itemCount 0.
                                    if (GameState.getInstance().weapons.size() == 0 && !resultShowing) {
                                        listActive = false;
                                        subMenuOpen = false;
                                    }
                                    commandCursor = 0;
                                }
                                // Confirm always closes the frame, after option 0 has opened the
                                // panel or option 1 has removed the entry.
                                commandOpen = false;
                            }
                            // Leaving the switch here keeps the list-level confirm below from
                            // reading the same key and reopening the frame in this update.
                            break;
                        }
                        // 判断点击 确定键
                        if (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32)) {
                            // 判断是否已装备
                            for (i2 = 0; i2 < GameState.getInstance().equippedWeapons.length; i2++) {
                                // A weapon counts as equipped only when some slot holds a weapon
                                // with the same id and this bag entry's equipped flag is set. Both
                                // are checked because several bag entries can share an id.
                                if (GameState.getInstance().equippedWeapons[i2] != null && ((ItemData) (GameState.getInstance().weapons.elementAt(cursor))).id ==
                                        (GameState.getInstance().equippedWeapons[i2].id) && ((ItemData) (GameState.getInstance().weapons.elementAt(cursor))).equipped) {
                                    // The owner is the member whose slot equals the matching slot
                                    // index. The loop does not stop early, so the last such member
                                    // wins.
                                    for (i = 0; i < GameState.partyMembers.length; i++) {
                                        if (GameState.partyMembers[i].slot == i2) {
                                            charIndex = i;
                                        }
                                    }
                                    unequipMode = true;
                                    subMenuOpen = true;
                                    // This break leaves only the slot loop. The unequipMode flag
                                    // then keeps the command frame from opening.
                                    break;
                                }
                            }
                            // 选择谁装备
                            if (!unequipMode) {
                                commandOpen = true;
                            }
                        }
                        break;
                    }
                    // 装备界面
                    if (!unequipMode) {
                        // 点击后
                        if (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32)) {
                            // 仙阶 >人物
                            if (matchFound) {
                                // The equip goes ahead only when the member's level reaches
                                // requiredLevel. With requiredLevel 3, a level 3 member equips and
                                // a level 2 member gets the popup.
                                if (((ItemData) (GameState.getInstance().weapons.elementAt(cursor))).requiredLevel <= GameState.partyMembers[charIndex].level) {
                                    // 已有装备，清除旧装备的标记
                                    if (GameState.getInstance().equippedWeapons[GameState.partyMembers[charIndex].slot] != null) {
                                        // Clears the equipped flag on every bag weapon sharing the
                                        // id of the weapon now in the slot, duplicates included.
                                        // The row marker in paint then moves to the new entry.
                                        for (i2 = 0; i2 < GameState.getInstance().weapons.size(); i2++) {
                                            if (((ItemData) (GameState.getInstance().weapons.elementAt(i2))).id == GameState.getInstance().equippedWeapons[GameState.partyMembers[charIndex].slot].id) {
                                                ((ItemData) (GameState.getInstance().weapons.elementAt(i2))).equipped = false;
                                            }
                                        }
                                    }
                                    // 重置武器
                                    GameState.getInstance().equippedWeapons[GameState.partyMembers[charIndex].slot] = null;
                                    // 装备武器
                                    GameState.getInstance().equippedWeapons[GameState.partyMembers[charIndex].slot] = (ItemData) (GameState.getInstance().weapons.elementAt(cursor));
                                    // 标记为已装备
                                    ((ItemData) (GameState.getInstance().weapons.elementAt(cursor))).equipped = true;
                                    // Freezes input and lets the result timer close the panel.
                                    resultShowing = true;
                                } else {
                                    popupShowing = true;
                                    // The popup text includes the required level, and
                                    // resultShowing keeps it up until the timer clears it.
                                    popupMessage = "需要仙阶 ".concat(String.valueOf((((ItemData) GameState.getInstance().weapons.elementAt(cursor)).requiredLevel))) + " 级";
                                    resultShowing = true;
                                }
                            }
                            // 无人适用，返回
                            else {
                                // With no matching member, confirm only closes the text-only
                                // panel.
                                subMenuOpen = false;
                            }
                        }
                    } else {// 卸载
                        // Unequip acts only if the member's slot still holds a weapon.
                        if (GameState.getInstance().equippedWeapons[GameState.partyMembers[charIndex].slot] != null && (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32))) {
                            // The flag is cleared only when the slot holds this very entry,
                            // compared by reference. The slot itself is emptied either way.
                            if (GameState.getInstance().equippedWeapons[GameState.partyMembers[charIndex].slot] ==
                                    (GameState.getInstance().weapons.elementAt(cursor))) {
                                ((ItemData) (GameState.getInstance().weapons.elementAt(cursor))).equipped = false;
                            }
                            GameState.getInstance().equippedWeapons[GameState.partyMembers[charIndex].slot] = null;
                            resultShowing = true;
                        }
                    }
                    // Back from either weapon panel resets all weapon panel modes and the command
                    // cursor.
                    if (input.isKeyPressed(262144)) {
                        subMenuOpen = false;
                        matchFound = false;
                        unequipMode = false;
                        commandCursor = 0;
                    }
                    break;
                // Armors. Wearing one is recorded in three places: the equippedArmors slot, the
                // member's armorId and the armor's ownerSlot, which is -1 when unowned.
                case 1:// 防具
                    if (!subMenuOpen) {// 主页面
                        if (commandOpen) {
                            if (input.isKeyPressed(262144)) {
                                commandOpen = false;
                                commandCursor = 0;
                            }

                            if (input.isKeyPressed(4096) || input.isKeyPressed(4)) {
                                if (commandCursor > 0) {
                                    commandCursor--;
                                } else {
                                    commandCursor = (byte) (commandCount - 1);
                                }
                            }

                            if (input.isKeyPressed(8192) || input.isKeyPressed(256)) {
                                if (commandCursor < commandCount - 1) {
                                    commandCursor++;
                                } else {
                                    commandCursor = 0;
                                }
                            }

                            if (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32)) {
                                if (commandCursor == 0) {// 装备选择
                                    // Option 0 needs at least one member with an empty armor slot.
                                    // The panel starts on the first such member.
                                    if (freeSlots.length == 0) {
                                        popupShowing = true;
                                        popupMessage = "都已装备防具";
                                        resultShowing = true;
                                    } else {
                                        subMenuOpen = true;
                                        charIndex = (byte) (freeSlots[0]);
                                        freeSlotCursor = 0;
                                    }
                                } else {
                                    // Option 1 removes the armor and resets position and texts, as
                                    // in the weapon discard.
                                    GameState.getInstance().armors.removeElementAt(cursor);
                                    cursor = 0;
                                    scrollOffset = 0;
                                    rowCursor = 0;
                                    wrappedLines = null;
                                    selectedInfo = null;
                                    selectedName = null;
                                    if (GameState.getInstance().armors.size() == 0 && !resultShowing) {
                                        listActive = false;
                                        subMenuOpen = false;
                                    }
                                    commandCursor = 0;
                                }
                                commandOpen = false;
                            }
                            break;
                        }
                        // 是否已装备
                        if (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32)) {
                            for (i2 = 0; i2 < GameState.getInstance().equippedArmors.length; i2++) {
                                // An armor counts as worn when a slot holds an armor with the same
                                // id and this entry has an owner. The owner is then found through
                                // ownerSlot, not through the matching slot index.
                                if (GameState.getInstance().equippedArmors[i2] != null && ((MenuItem) (GameState.getInstance().armors.elementAt(cursor))).id ==
                                        (GameState.getInstance().equippedArmors[i2].id) && ((MenuItem) (GameState.getInstance().armors.elementAt(cursor))).ownerSlot != -1) {
                                    for (i = 0; i < GameState.partyMembers.length; i++) {
                                        if (((MenuItem) (GameState.getInstance().armors.elementAt(cursor))).ownerSlot == GameState.partyMembers[i].slot) {
                                            charIndex = i;
                                        }
                                    }
                                    armorUnequipMode = true;
                                    subMenuOpen = true;
                                    // This break leaves only the slot loop. The armorUnequipMode
                                    // flag skips the free-slot scan below.
                                    break;
                                }
                            }
                            // 选择谁装备
                            if (!armorUnequipMode) {
                                // The first pass counts members on empty slots to size freeSlots,
                                // and the second pass fills it with their indices. With members 0,
                                // 1 and 2 on slots 0, 1 and 2 and only slot 1 filled, freeSlots
                                // becomes {0, 2}.
                                i2 = 0;
                                for (int i3 = 0; i3 < GameState.getInstance().equippedArmors.length; i3++) {
                                    if (GameState.getInstance().equippedArmors[i3] == null) {
                                        for (int i4 = 0; i4 < GameState.partyMembers.length; i4++) {
                                            if (GameState.partyMembers[i4].slot == i3) {
                                                i2++;
                                            }
                                        }
                                    }
                                }

                                freeSlots = new int[i2];
                                i2 = 0;
                                for (i = 0; i < GameState.getInstance().equippedArmors.length; i++) {
                                    if (GameState.getInstance().equippedArmors[i] == null) {
                                        for (int i3 = 0; i3 < GameState.partyMembers.length; i3++) {
                                            if (GameState.partyMembers[i3].slot == i) {
                                                freeSlots[i2] = i3;
                                                i2++;
                                            }
                                        }
                                    }
                                }
                                // The frame opens only after freeSlots is ready, because its
                                // option 0 reads freeSlots.
                                commandOpen = true;

                            }
                        }
                        break;
                    }
                    // 装备界面
                    if (!armorUnequipMode)// 装备
                    {
                        // The 16384 or 16 keys step back and 32768 or 64 step forward through
                        // freeSlots, wrapping around. Only members with an empty armor slot can be
                        // picked.
                        if (input.isKeyPressed(16384) || input.isKeyPressed(16)) {
                            if (freeSlotCursor > 0) {
                                freeSlotCursor--;
                            } else {
                                freeSlotCursor = (freeSlots.length - 1);
                            }
                            charIndex = (byte) (freeSlots[freeSlotCursor]);
                        }

                        if (input.isKeyPressed(32768) || input.isKeyPressed(64)) {
                            if (freeSlotCursor < freeSlots.length - 1) {
                                freeSlotCursor++;
                            } else {
                                freeSlotCursor = 0;
                            }
                            charIndex = (byte) (freeSlots[freeSlotCursor]);
                        }

                        if (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32)) {
                            // 仙阶 >人物
                            if (((MenuItem) (GameState.getInstance().armors.elementAt(cursor))).requiredLevel <= (GameState.partyMembers[charIndex].level)) {
                                GameState.getInstance().equippedArmors[GameState.partyMembers[charIndex].slot] = null;
                                GameState.getInstance().equippedArmors[GameState.partyMembers[charIndex].slot] = (MenuItem) (GameState.getInstance().armors.elementAt(cursor));
                                GameState.partyMembers[charIndex].armorId = GameState.getInstance().equippedArmors[GameState.partyMembers[charIndex].slot].armorId;
                                ((MenuItem) (GameState.getInstance().armors.elementAt(cursor))).ownerSlot = GameState.partyMembers[charIndex].slot;
                                resultShowing = true;
                            } else {
                                popupShowing = true;
                                popupMessage = "需要仙阶 ".concat(String.valueOf((((MenuItem) GameState.getInstance().armors.elementAt(cursor)).requiredLevel))) + " 级";
                                resultShowing = true;
                            }
                        }
                    } else {// 卸载
                        // Unequip clears the armor's owner, the slot and the member's armorId
                        // together. It acts only if the slot is filled.
                        if (GameState.getInstance().equippedArmors[GameState.partyMembers[charIndex].slot] != null && (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32))) {
                            ((MenuItem) (GameState.getInstance().armors.elementAt(cursor))).ownerSlot = -1;
                            GameState.getInstance().equippedArmors[GameState.partyMembers[charIndex].slot] = null;
                            GameState.partyMembers[charIndex].armorId = -1;
                            resultShowing = true;
                        }
                    }
                    // Back from either armor panel resets the panel modes and the command cursor.
                    if (input.isKeyPressed(262144)) {
                        subMenuOpen = false;
                        armorUnequipMode = false;
                        commandCursor = 0;
                    }
                    break;
                // Items. Confirm opens the command frame. Option 0 opens the target panel, runs a
                // special action or shows a popup, depending on the entry's type; option 1
                // discards it.
                case 2:// 道具
                    if (!subMenuOpen) {// 主页面
                        if (commandOpen) {
                            if (input.isKeyPressed(262144)) {
                                commandOpen = false;
                                commandCursor = 0;
                            }

                            if (input.isKeyPressed(4096) || input.isKeyPressed(4)) {
                                if (commandCursor > 0) {
                                    commandCursor--;
                                } else {
                                    commandCursor = (byte) (commandCount - 1);
                                }
                            }

                            if (input.isKeyPressed(8192) || input.isKeyPressed(256)) {
                                if (commandCursor < commandCount - 1) {
                                    commandCursor++;
                                } else {
                                    commandCursor = 0;
                                }
                            }

                            if (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32)) {
                                if (commandCursor == 0) {// 使用
                                    // Types 4, 5 and 7 are refused here with a popup. Type 6 has
                                    // its own handling, and every other type opens the target
                                    // panel.
                                    if ((((ItemRecord) GameState.getInstance().items.elementAt(cursor))).type != 5 && (((ItemRecord) GameState.getInstance().items.elementAt(cursor))).type != 4 && (((ItemRecord) GameState.getInstance().items.elementAt(cursor))).type != 7) {
                                        if ((((ItemRecord) GameState.getInstance().items.elementAt(cursor))).type != 6) {
                                            subMenuOpen = true;
                                        } else // 任务道具
                                        {
                                            // The type 6 entry with id 16 leaves the menu: it
                                            // clears the scene, sets the scene mode, places and
                                            // turns the player, loads map 4 and clears menuOpen.
                                            // Other type 6 entries only show a popup.
                                            if ((((ItemRecord) GameState.getInstance().items.elementAt(cursor))).id == 16) {
                                                GameState.getInstance().clearScene();
                                                GameState.getInstance().sceneState.mode = 21;
                                                GameState.getInstance().player.x = 138;
                                                GameState.getInstance().player.y = 331; // 地图坐标Y
                                                GameState.getInstance().player.facing = 2;
                                                GameState.getInstance().loadMap((byte) 4);
                                                GameState.getInstance().sceneState.active = false;
                                                GameState.getInstance().menuOpen = false;
                                            } else {
                                                resultShowing = true;
                                                popupShowing = true;
                                                popupMessage = "任务道具";
                                            }
                                        }
                                    } else {
                                        resultShowing = true;
                                        popupShowing = true;
                                        popupMessage = "战斗中使用";
                                    }
                                } else {// 丢弃
                                    // Discard removes the whole stack, because commandOpen is
                                    // still true when removeUsedItem checks it. Type 6 entries
                                    // cannot be discarded.
                                    if ((((ItemRecord) GameState.getInstance().items.elementAt(cursor))).type != 6) {
                                        removeUsedItem();// 移除
                                        commandCursor = 0;
                                    } else {
                                        resultShowing = true;
                                        popupShowing = true;
                                        popupMessage = "不能丢弃";
                                    }
                                }
                                commandOpen = false;
                            }
                            // As with weapons, this break keeps the list-level confirm from
                            // reopening the frame.
                            break;
                        }
                        // At list level, confirm opens the command frame with no further check.
                        if (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32)) {
                            commandOpen = true;
                        }
                        break;
                    }
                    // 选择使用对象
                    if (input.isKeyPressed(262144)) {
                        subMenuOpen = false;
                    }

                    // Target selection cycles over all members, wrapping around. Whether the
                    // member is alive is checked only at confirm.
                    if (input.isKeyPressed(16384) || input.isKeyPressed(16)) {
                        if (charIndex > 0) {
                            charIndex--;
                        } else {
                            charIndex = (byte) (GameState.partyMembers.length - 1);
                        }
                    }

                    if (input.isKeyPressed(32768) || input.isKeyPressed(64)) {
                        if (charIndex < GameState.partyMembers.length - 1) {
                            charIndex++;
                        } else {
                            charIndex = 0;
                        }
                    }

                    // Without a confirm key, nothing more happens in this update.
                    if (!input.isKeyPressed(65536) && !input.isKeyPressed(131072) && !input.isKeyPressed(32)) {
                        break;
                    }

                    // With an empty list, confirm closes the panel and list and returns at once.
                    // That skips the cache reset, the category copy and GameEngine.resetKeys at
                    // the end of update.
                    if (GameState.getInstance().items.size() == 0) {
                        cursor = 0;
                        scrollOffset = 0;
                        rowCursor = 0;
                        listActive = false;
                        subMenuOpen = false;
                        return;
                    }
                    // resultShowing is set before any removal. removeUsedItem therefore keeps the
                    // list open even if it empties, and updateLabels closes it afterwards.
                    resultShowing = true;

                    // Tier 1 items act on every living member at once. Then one unit is removed
                    // and the switch is left through categorySwitch.
                    if ((((ItemRecord) GameState.getInstance().items.elementAt(cursor))).tier == 1) // 作用于全体队员
                    {
                        // i5 walks through every member, and removal happens once after the loop.
                        // A tier 1 entry therefore costs one unit however many members it helps.
                        int i5 = 0;
                        do {
                            if (i5 >= GameState.partyMembers.length) {
                                removeUsedItem();// 移除
                                break categorySwitch;
                            }

                            // Only living members receive the effect.
                            if (GameState.partyMembers[i5].hp > 0) {
                                applyItemToChar(i5);
                            }
                            i5++;
                        } while (true);
                    }

                    // Types 0 and 1 need a living target. applyItemToChar runs before
                    // removeUsedItem because both read the entry at cursor, and removal may delete
                    // it and reset cursor to 0.
                    if ((((ItemRecord) GameState.getInstance().items.elementAt(cursor))).type == 0 || (((ItemRecord) GameState.getInstance().items.elementAt(cursor))).type == 1) {
                        if (GameState.partyMembers[charIndex].hp > 0) {
                            applyItemToChar(charIndex);
                            removeUsedItem();// 移除
                        } else {
                            popupShowing = true;
                            resultShowing = true;
                            popupMessage = "不能使用";
                        }
                        break;
                    }

                    // Type 3 needs a dead target. It clears the dead flag first and then applies
                    // the entry's gains.
                    if ((((ItemRecord) GameState.getInstance().items.elementAt(cursor))).type == 3) {// 复活道具
                        if (GameState.partyMembers[charIndex].hp <= 0) {
                            ((Battler) (GameState.partyMembers[charIndex])).dead = false;
                            applyItemToChar(charIndex);
                            removeUsedItem(); // 移除
                        } else {
                            popupShowing = true;
                            resultShowing = true;
                            popupMessage = "不能使用";
                        }
                    }
                    // Any other type reaches this point with only resultShowing set, so the panel
                    // just closes when the timer ends.
                    break;
                // Skills. The bag list holds learnable entries with a stack count in flags.
                // Learning adds the entry to the chosen member's own skills list.
                case 3:// 仙诀
                    if (!subMenuOpen) {// 主页面
                        if (commandOpen) {
                            // Back from the frame also drops studyName, so the next list-level
                            // confirm captures a fresh name.
                            if (input.isKeyPressed(262144)) {
                                commandOpen = false;
                                magicEquipped = false;
                                commandCursor = 0;
                                studyName = null;
                            }

                            if (input.isKeyPressed(4096) || input.isKeyPressed(4)) {
                                if (commandCursor > 0) {
                                    commandCursor--;
                                } else {
                                    commandCursor = (byte) (commandCount - 1);
                                }
                            }

                            if (input.isKeyPressed(8192) || input.isKeyPressed(256)) {
                                if (commandCursor < commandCount - 1) {
                                    commandCursor++;
                                } else {
                                    commandCursor = 0;
                                }
                            }

                            if (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32)) {
                                // Option 0 opens the member panel. Option 1 removes the whole
                                // entry, because commandOpen is still true inside removeMagicItem.
                                if (commandCursor == 0) {// 学习
                                    subMenuOpen = true;
                                } else {
                                    removeMagicItem();// 移除
                                    commandCursor = 0;
                                    studyName = null;
                                }
                                commandOpen = false;
                            }
                            break;
                        }

                        if (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32)) {
                            commandOpen = true;
                            // The name is captured once and kept until the result timer or a back
                            // out or discard clears it. The "learned" line then still names the
                            // right skill after the entry was removed and cursor reset to 0.
                            if (studyName == null) {
                                studyName = ((UnitData) GameState.getInstance().skills.elementAt(cursor)).name;
                            }
                        }
                    } else {// 学习
                        // Back from the member panel clears the refusal flag and the captured
                        // name.
                        if (input.isKeyPressed(262144)) {
                            subMenuOpen = false;
                            magicEquipped = false;
                            studyName = null;
                        }

                        // Stepping to another member resets magicEquipped when that member has any
                        // skills. The id loop here only writes a log line; the flag is set again
                        // only at confirm.
                        if (input.isKeyPressed(16384) || input.isKeyPressed(16)) {
                            if (charIndex > 0) {
                                charIndex--;
                            } else {
                                charIndex = (byte) (GameState.partyMembers.length - 1);
                            }
                            UnitData skill = (UnitData) GameState.getInstance().skills.elementAt(cursor);
                            if (GameState.partyMembers[charIndex].skills.size() > 0) {
                                magicEquipped = false;
                                for (int i1 = 0; i1 < GameState.partyMembers[charIndex].skills.size(); i1++) {
                                    if (skill.id == ((UnitData) (GameState.partyMembers[charIndex].skills.elementAt(i1))).id) {
                                        System.out.println("已经装备");
                                        break;
                                    }
                                }
                            }
                        }
                        if (input.isKeyPressed(32768) || input.isKeyPressed(64)) {
                            if (charIndex < GameState.partyMembers.length - 1) {
                                charIndex++;
                            } else {
                                charIndex = 0;
                            }
                            UnitData skill = (UnitData) GameState.getInstance().skills.elementAt(cursor);
                            if (GameState.partyMembers[charIndex].skills.size() > 0) {
                                magicEquipped = false;
                                for (int i1 = 0; i1 < GameState.partyMembers[charIndex].skills.size(); i1++) {
                                    if (skill.id == ((UnitData) (GameState.partyMembers[charIndex].skills.elementAt(i1))).id) {
                                        System.out.println("已经装备");
                                        break;
                                    }
                                }
                            }
                        }
                        if (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32)) {
                            // Same empty-list exit as in the item panel, including the early
                            // return.
                            if (GameState.getInstance().skills.size() == 0) {
                                cursor = 0;
                                scrollOffset = 0;
                                rowCursor = 0;
                                listActive = false;
                                subMenuOpen = false;
                                magicEquipped = false;
                                return;
                            } else {
                                UnitData skill = (UnitData) GameState.getInstance().skills.elementAt(cursor);
                                // Looks for the skill id among the member's skills, and a match
                                // shows a popup and blocks learning. A member with no skills
                                // leaves magicEquipped at its earlier value, which back and the
                                // result timer reset.
                                if (GameState.partyMembers[charIndex].skills.size() > 0) {
                                    magicEquipped = false;
                                    for (int i1 = 0; i1 < GameState.partyMembers[charIndex].skills.size(); i1++) {
                                        if (skill.id == ((UnitData) (GameState.partyMembers[charIndex].skills.elementAt(i1))).id) {
                                            System.out.println("已经装备");
                                            popupShowing = true;
                                            resultShowing = true;
                                            popupMessage = "已经装备";
                                            magicEquipped = true;
                                            break;
                                        }
                                    }
                                }
                                // Writes the flag to standard output; nothing on screen depends on
                                // it.
                                System.out.println("haveMagicWeapon ".concat(String.valueOf(magicEquipped)));
                                // The member gets a reference to the same entry object that stays
                                // in the bag list while its count is above 1. removeMagicItem then
                                // lowers flags by one or removes the entry.
                                if (!magicEquipped) {
                                    GameState.partyMembers[charIndex].skills.addElement(skill);
                                    removeMagicItem();
                                }
                                // The result is shown whether the skill was learned or refused.
                                resultShowing = true;
                            }
                        }
                    }
                    break;
            }
        } else {
            // 切换分类
            if (input.isKeyPressed(16384) || input.isKeyPressed(16)) {
                host.tabIndex = 0;
                host.scrollOffset = 0;
                if (tabIndex > 0) {
                    tabIndex--;
                } else {
                    tabIndex = 3;
                }
            }
            if (input.isKeyPressed(32768) || input.isKeyPressed(64)) {
                host.tabIndex = 0;
                host.scrollOffset = 0;
                if (tabIndex < 3) {
                    tabIndex++;
                } else {
                    tabIndex = 0;
                }
            }
            // 返回
            if (input.isKeyPressed(262144) || input.isKeyPressed(4096) || input.isKeyPressed(4)) {
                // Back, or the key pair that steps the list cursor back, clears
                // host.hasPendingAction. paint reads that flag for the tab highlight and the arrow
                // blinking.
                host.hasPendingAction = false;
            }
            // 点击 第二层选项
            if (input.isKeyPressed(65536) || input.isKeyPressed(131072) || input.isKeyPressed(32) || input.isKeyPressed(8192) || input.isKeyPressed(256)) {
                // Confirm, or the forward list key, opens the list of the highlighted tab only if
                // that GameState list has entries. An empty list leaves control on the tab row.
                category = tabIndex;
                listActive = true;
                switch (category) {
                    case 0:
                        if (GameState.getInstance().weapons.size() == 0) {
                            listActive = false;
                        }
                        break;
                    case 1:
                        if (GameState.getInstance().armors.size() == 0) {
                            listActive = false;
                        }
                        break;
                    case 2:
                        if (GameState.getInstance().items.size() == 0) {
                            listActive = false;
                        }
                        break;
                    case 3:
                        if (GameState.getInstance().skills.size() == 0) {
                            listActive = false;
                        }
                        break;
                }
            }
        }
        // Any key drops the cached texts so that updateLabels rebuilds them for the entry now at
        // cursor. This runs after the key handling, so moves and removals are already applied.
        if (input.isAnyKeyPressed()) {
            wrappedLines = null;
            selectedInfo = null;
            selectedName = null;
        }

        // tabIndex changes only while no list is active, so this copy never switches a list that
        // is in use.
        category = tabIndex;
        // Clears the key state so each press is handled in one update only.
        GameEngine.resetKeys();
    }

    /**
     * Uses up one unit of the item at cursor: count drops by one when more than one remains and no
     * command frame is open, and otherwise the entry is removed. A discard from the command frame
     * therefore removes the whole stack, while a use from the target panel takes one unit.
     */
    private void removeUsedItem() // 移除
    {
        int count = ((ItemRecord) GameState.getInstance().items.elementAt(cursor)).count;
        if (count > 1 && !commandOpen) { // 当前道具数量
            ((ItemRecord) GameState.getInstance().items.elementAt(cursor)).count--;
        } else {
            // Removal resets the position and cached texts, because the old cursor may now be past
            // the end.
            GameState.getInstance().items.removeElementAt(cursor);
            cursor = 0;
            scrollOffset = 0;
            rowCursor = 0;
            wrappedLines = null;
            selectedInfo = null;
            selectedName = null;
            // The list closes here only when no result shows. Otherwise updateLabels closes it
            // once it sees itemCount 0.
            if (GameState.getInstance().items.size() == 0 && !resultShowing) {
                listActive = false;
                subMenuOpen = false;
            }
        }
    }

    /**
     * Same rule as removeUsedItem, applied to the skills list, with the flags field acting as the
     * count.
     */
    private void removeMagicItem() // 移除
    {
        int count = ((UnitData) GameState.getInstance().skills.elementAt(cursor)).flags;
        if (count > 1 && !commandOpen) {// 当前道具数量
            ((UnitData) GameState.getInstance().skills.elementAt(cursor)).flags--;
        } else {
            GameState.getInstance().skills.removeElementAt(cursor);
            cursor = 0;
            scrollOffset = 0;
            rowCursor = 0;
            wrappedLines = null;
            selectedInfo = null;
            selectedName = null;
            if (GameState.getInstance().skills.size() == 0 && !resultShowing) {
                listActive = false;
                subMenuOpen = false;
            }
        }
    }

    /**
     * Adds the cursor item's gains to member i. HP and MP are capped at their maxima and attack
     * and defense are not capped; for example, 80 of 100 HP with a gain of 50 ends at 100. The
     * item is read at cursor, so this must run before removeUsedItem.
     */
    private void applyItemToChar(int i) {
        Battler member = GameState.partyMembers[i];
        member.hp = member.hp + GameState.getInstance().getHpGain((ItemRecord) GameState.getInstance().items.elementAt(cursor), GameState.partyMembers[i]);
        if (GameState.partyMembers[i].hp > (GameState.partyMembers[i].maxHp)) {
            GameState.partyMembers[i].hp = GameState.partyMembers[i].maxHp;
        }

        member = GameState.partyMembers[i];
        member.mp = member.mp + GameState.getInstance().getMpGain((ItemRecord) GameState.getInstance().items.elementAt(cursor), GameState.partyMembers[i]);
        if (GameState.partyMembers[i].mp > (GameState.partyMembers[i].maxMp)) {
            GameState.partyMembers[i].mp = GameState.partyMembers[i].maxMp;
        }

        member = GameState.partyMembers[i];
        member.attack = member.attack + GameState.getInstance().getAttackGain((ItemRecord) GameState.getInstance().items.elementAt(cursor), GameState.partyMembers[i]);
        member = GameState.partyMembers[i];
        member.defense = member.defense + GameState.getInstance().getDefenseGain((ItemRecord) GameState.getInstance().items.elementAt(cursor));
    }

    // -- 文本初始化--
    public final void updateLabels() {
        // Advances the host's animations on every call, including while a result is showing.
        host.updateAnimations();
        // While a result shows, frameTimer runs from 0 to 8. The next call clears the popup, the
        // panel and all mode flags, which returns input to update.
        if (resultShowing) {
            if (frameTimer < 8) {
                frameTimer++;
            } else {
                popupShowing = false;
                frameTimer = 0;
                resultShowing = false;
                unequipMode = false;
                armorUnequipMode = false;
                subMenuOpen = false;
                matchFound = false;
                magicEquipped = false;
                studyName = null;
            }
        }
        // For the open category, refreshes itemCount and rebuilds the cursor entry's name and
        // "name,description" text when update has nulled them.
        switch (category) {
            case 0:
                commandCount = 2;
                itemCount = GameState.getInstance().weapons.size();
                if (itemCount > 0) {
                    if (selectedName == null) {
                        selectedName = ((ItemData) GameState.getInstance().weapons.elementAt(cursor)).name;
                    }
                    if (selectedInfo == null) {
                        // String.valueOf turns a null name or description into the text null
                        // rather than throwing.
                        selectedInfo = String.valueOf(selectedName).concat(",").concat(String.valueOf(((ItemData) GameState.getInstance().weapons.elementAt(cursor)).description));
                    }
                }
                break;
            case 1:
                commandCount = 2;
                itemCount = GameState.getInstance().armors.size();
                if (itemCount > 0) {
                    if (selectedName == null) {
                        selectedName = ((MenuItem) GameState.getInstance().armors.elementAt(cursor)).name;
                    }
                    if (selectedInfo == null) {
                        selectedInfo = String.valueOf(selectedName).concat(",").concat(String.valueOf(((MenuItem) GameState.getInstance().armors.elementAt(cursor)).description));
                    }

                }
                if (subMenuOpen) {
                    if (armorUnequipMode) {
                        // Writes a line to standard output while the armor unequip panel is open;
                        // nothing is drawn from it.
                        System.out.println(String.valueOf(selectedName).concat(",").concat(String.valueOf(GameState.partyMembers[charIndex].name)) + "已装备");
                    }
                }
                break;
            case 2:
                commandCount = 2;
                itemCount = GameState.getInstance().items.size();
                if (itemCount > 0) {
                    if (selectedName == null) {
                        selectedName = ((ItemRecord) GameState.getInstance().items.elementAt(cursor)).name;
                    }
                    if (selectedInfo == null) {
                        selectedInfo = String.valueOf(selectedName).concat(",").concat(String.valueOf(((ItemRecord) GameState.getInstance().items.elementAt(cursor)).description));
                    }
                }
                break;
            case 3:
                commandCount = 2;
                itemCount = GameState.getInstance().skills.size();
                if (itemCount > 0) {
                    if (selectedName == null) {
                        selectedName = ((UnitData) GameState.getInstance().skills.elementAt(cursor)).name;
                    }
                    if (selectedInfo == null) {
                        // Skill entries build their text from the soundPath field.
                        selectedInfo = String.valueOf(selectedName).concat(",").concat(String.valueOf(((UnitData) GameState.getInstance().skills.elementAt(cursor)).soundPath));
                    }
                }
                break;
        }
        // Closes a list that was emptied while a result showed, since the removal paths leave it
        // open in that case.
        if (itemCount <= 0 && resultShowing) {
            listActive = false;
        }

        // The wrap width leaves four glyph widths of margin on a 320 px line. With a 16 px glyph,
        // lines wrap at 256 px.
        int wrapWidth = 320 - 4 * GraphicsUtil.font.stringWidth("哈");
        // Wrapping runs only when the cache is empty, which is only after a key press or a
        // removal.
        if (wrappedLines == null) {
            wrappedLines = GraphicsUtil.wrapText(selectedInfo, wrapWidth); // 把文字拆分为多行
        }
    }

    /**
     * Draws the command frame at a fixed place and highlights the label at commandCursor. Its two
     * labels are taken from rows of the four-row menuFrameImage strip.
     */
    private void drawCommandFrame(Graphics g, int x, int y, int width, int height) {
        int bottomRow = 0, topRow = 0;
        int labelWidth = menuFrameImage.getWidth();
        // Each label is a quarter of the strip, so a 96 px strip gives 24 px labels.
        int labelHeight = menuFrameImage.getHeight() / 4;
        // rowGap is the vertical spacing between the two command rows: 20 px plus a quarter of a
        // row height. For example, rows 24 px high give 26.
        int rowGap = 20 + (labelHeight / 4);
        GameState.getInstance();
        GameState.drawFrame(g, host.cornerImage3, host.cornerImage3, host.frameLineImage, false, 107, 70, 106, 100, 1, 2, 8, 806761, 34443);
        g.setColor(65535);
        // The highlight is 3 px larger than the label on every side and moves down one rowGap per
        // option. Option 1 with rowGap 26 puts its top at y 113.
        g.fillRoundRect((160 - (labelWidth >> 1)) - 3, 87 + (commandCursor * rowGap), labelWidth + 6, labelHeight + 6, 8, 8);
        g.setColor(806761);
        g.fillRect(160 - (labelWidth >> 1), 90 + (commandCursor * rowGap), labelWidth, labelHeight);
        // The top label uses strip row topRow and the bottom label row bottomRow. Weapons and
        // armors use rows 0 and 2, items and skills rows 3 and 2.
        switch (category) {
            case 0:
                topRow = 0;
                bottomRow = 2;
                break;
            case 1:
                topRow = 0;
                bottomRow = 2;
                break;
            case 2:
                topRow = 3;
                bottomRow = 2;
                break;
            case 3:
                topRow = 3;
                bottomRow = 2;
                break;
        }
        // Both labels are centred on x 160, the top one at y 90 and the bottom one rowGap lower,
        // so they line up with the highlight.
        GraphicsUtil.drawRegion(g, menuFrameImage, 0, topRow * labelHeight, labelWidth, labelHeight, 0, 160, 90, 17);
        GraphicsUtil.drawRegion(g, menuFrameImage, 0, bottomRow * labelHeight, labelWidth, labelHeight, 0, 160, rowGap + 90, 17);
    }


    // -- 核心函数：绘制整个界面 --
    public final void paint(Graphics g, int y) {
        // 顶部页签图标
        int areaY = y; // 全文通用Y坐标
        // y is the top of the tab row, and everything below is laid out from it.
        int i2 = 0;
        // The tab frame uses the highlight colour only while the host flags the tab row and no
        // list is open.
        int tabColor = host.hasPendingAction && !listActive ? 65535 : 806761; // 页签选中框颜色
        GameState.getInstance();
        // The frame starts 3 px before its icon. Icons sit 30 px apart from x 33, so tab 2 is
        // framed at x 90.
        GameState.drawFrame(g, host.cornerImage2, host.cornerImage2, null, true, 33 + (tabIndex * 30) - 3, areaY - 3, 26, 26, 1, 1, 1, tabColor, 34443);
        for (i2 = 0; i2 < 4; i2++) // 绘制四个页面小图标
        {
            // The first three icons come from one column at 18 px steps from y 200, and the fourth
            // from the next column over.
            if (i2 < 3) {
                GraphicsUtil.drawRegion(g, battleMenuImage, 0, 200 + i2 * 18, 20, 18, 0, 33 + i2 * 30, areaY, 20);
            } else {
                GraphicsUtil.drawRegion(g, battleMenuImage, 20, 200, 20, 18, 0, 33 + i2 * 30, areaY, 20);
            }
        }
        // The two tab arrows move with the blink frame only while the tab row has focus.
        shakeOffset = host.hasPendingAction && !listActive ? host.getBlinkFrame() : 0;
        GraphicsUtil.drawImage(g, host.arrowImage1, 18 - shakeOffset, areaY + 3, 20);
        GraphicsUtil.drawRegion(g, host.arrowImage1, 0, 0, host.arrowImage1.getWidth(), host.arrowImage1.getHeight(), 2, 158 + shakeOffset, areaY + 3, 24);
        // The list starts 23 px below the tab row: the 18 px icon height plus a 5 px gap.
        int listTop = areaY + 18 + 5; // 列表框的起始Y坐标；
        // Highlights the cursor row. Rows are 23 px apart and the highlight starts 2 px above its
        // row, so rowCursor 2 places it at listTop + 44.
        if (itemCount > 0 && listActive) {
            g.setColor(65535);
            g.fillRoundRect(18, (listTop - 2) + (rowCursor * 23), 284, 26, 8, 8);
        }
        // Draws visibleRows empty row frames, whether or not the list has that many entries.
        for (i2 = 0; i2 < visibleRows; i2++) {
            GameState.getInstance();
            GameState.drawFrame(g, host.cornerImage2, host.cornerImage2, null, true, 20, listTop + (i2 * 23), 280, 22, 1, 1, 1, 806761, 34443);
        }
        // The arrow above the list shows once the cursor index reaches visibleRows, that is 3. It
        // follows the cursor, not scrollOffset.
        if (cursor > visibleRows - 1) {
            GraphicsUtil.drawRegion(g, host.arrowImage2, 0, 0, host.arrowImage2.getWidth(), host.arrowImage2.getHeight(), 0, 160, listTop - host.getBlinkFrame(), 33);
        }
        // The arrow below shows while entries remain after the cursor and the list is longer than
        // the window. With 5 entries and cursor 3 one entry remains, so it shows.
        if (itemCount - (cursor + 1) > 0 && itemCount > visibleRows) {
            GraphicsUtil.drawRegion(g, host.arrowImage2, 0, 0, host.arrowImage2.getWidth(), host.arrowImage2.getHeight(), 3, 160, listTop + (visibleRows * 23) + host.getBlinkFrame(), 17);
        }
        int rowHeight = 23;
        int textY = listTop + 2;
        int textX = 30;

        int i12;
        switch (category) {
            case 0:
                if (itemCount > 0) {
                    g.setColor(16777215); // 白色
                    // row counts rows from scrollOffset, and only the first visibleRows entries
                    // are drawn.
                    for (int k = scrollOffset, row = 0; k < itemCount; k++) {
                        // 当前武器
                        String bagItemName = ((ItemData) GameState.getInstance().weapons.elementAt(k)).name;
                        // Only entries inside the window are drawn. The loop still runs on to
                        // itemCount and counts a row for each entry.
                        if (k < scrollOffset + visibleRows && row < visibleRows) {
                            g.drawString(bagItemName, textX, textY + (row * rowHeight), 20);
                            // 标记已装备该武器的人物
                            for (i12 = 0; i12 < GameState.partyMembers.length; i12++) {
                                // Puts a member's slot marker on the row when that member's slot
                                // weapon has this entry's id and the entry is flagged equipped.
                                if (GameState.getInstance().equippedWeapons[GameState.partyMembers[i12].slot] != null) {
                                    if (((ItemData) (GameState.getInstance().weapons.elementAt(k))).id == (GameState.getInstance().equippedWeapons[(GameState.partyMembers[i12].slot)].id) && ((ItemData) (GameState.getInstance().weapons.elementAt(k))).equipped) {
                                        GraphicsUtil.drawImage(g, slotIcons[GameState.partyMembers[i12].slot], 290, textY + (row * rowHeight), 24);
                                    }
                                }
                            }
                        }
                        row++;
                    }
                    g.setColor(255); // 蓝色
                    // Redraws the cursor entry's name over its row in another colour. This relies
                    // on cursor equalling scrollOffset plus rowCursor.
                    g.drawString(selectedName, textX, textY + (rowCursor * rowHeight), 20);
                }
                break;
            case 1:
                if (itemCount > 0) {
                    g.setColor(16777215);// 白色
                    for (int k = scrollOffset, row = 0; k < itemCount; k++) {
                        // 当前防具
                        String weapon = ((MenuItem) GameState.getInstance().armors.elementAt(k)).name;
                        if (k < scrollOffset + visibleRows && row < visibleRows) {
                            g.drawString(weapon, textX, textY + (row * rowHeight), 20);
                            // Armor markers come straight from the entry's ownerSlot.
                            if (((MenuItem) GameState.getInstance().armors.elementAt(k)).ownerSlot != -1) {
                                GraphicsUtil.drawImage(g, slotIcons[((MenuItem) (GameState.getInstance().armors.elementAt(k))).ownerSlot], 290, textY + (row * rowHeight), 24);
                            }
                        }
                        row++;
                    }
                    g.setColor(255); // 蓝色
                    g.drawString(selectedName, textX, textY + (rowCursor * rowHeight), 20);
                }
                break;
            case 2:
                if (itemCount > 0) {
                    g.setColor(16777215);// 白色
                    for (int k = scrollOffset, row = 0; k < itemCount; k++) {
                        String item = ((ItemRecord) GameState.getInstance().items.elementAt(k)).name;
                        // Items show their stack count at the right edge of the row.
                        i2 = ((ItemRecord) GameState.getInstance().items.elementAt(k)).count;
                        if (k < scrollOffset + visibleRows && row < visibleRows) {
                            g.drawString(item, textX, textY + (row * rowHeight), 20);
                            GraphicsUtil.drawNumber(g, i2, 290, textY + (row * rowHeight) + 5, host.normalImage, 6, 6, 24);
                        }
                        row++;
                    }
                    g.setColor(255); // 蓝色
                    g.drawString(selectedName, textX, textY + (rowCursor * rowHeight), 20);
                }
                break;
            case 3:
                if (itemCount > 0) {
                    g.setColor(16777215);// 白色
                    for (int k = scrollOffset, row = 0; k < itemCount; k++) {
                        String magicItem = ((UnitData) GameState.getInstance().skills.elementAt(k)).name;
                        // Skills show their flags count at the right edge, the same value
                        // removeMagicItem decrements.
                        i2 = ((UnitData) GameState.getInstance().skills.elementAt(k)).flags;
                        if (k < scrollOffset + visibleRows && row < visibleRows) {
                            g.drawString(magicItem, textX, textY + (row * rowHeight), 20);
                            GraphicsUtil.drawNumber(g, i2, 290, textY + (row * rowHeight) + 5, host.normalImage, 6, 6, 24);
                        }
                        row++;
                    }
                    g.setColor(255); // 蓝色
                    g.drawString(selectedName, textX, textY + (rowCursor * rowHeight), 20);
                }
                break;
        }

        areaY = areaY + 2;
        // Counts the border pieces drawn from each side toward the middle. Minus binds tighter
        // than the shift, so a 16 px corner gives (144 >> 2) + 1 = 37.
        int segmentCount = (160 - host.cornerImage2.getWidth() >> 2) + 1;
        // The description area starts 110 px below the tab row (2 + 18 + 90).
        areaY = areaY + 18 + 90; // 底部说明区的Y坐标
        for (int i9 = 0; i9 < segmentCount; i9++) {
            // 左侧装饰线
            GraphicsUtil.drawRegion(g, (Image) host.frameLineImage, 0, 0, host.frameLineImage.getWidth(), host.frameLineImage.getHeight(), 3,
                    host.cornerImage2.getWidth() + (i9 * host.frameLineImage.getWidth()), areaY, 20);
            // 右侧装饰线
            GraphicsUtil.drawRegion(g, (Image) host.frameLineImage, 0, 0, host.frameLineImage.getWidth(), host.frameLineImage.getHeight(), 3,
                    320 - host.cornerImage2.getWidth() - (i9 * host.frameLineImage.getWidth()), areaY, 24);
        }
        // The description is drawn only when both the name and its wrapped lines are cached.
        if (selectedName != null && wrappedLines != null) {
            // Scrolls the wrapped description with a margin of two glyph widths on the left and a
            // width four glyph widths short of 320.
            host.paintScrollingText(g, wrappedLines, GraphicsUtil.font.stringWidth("哈哈"), areaY + 5, 320 - GraphicsUtil.font.stringWidth("哈哈哈哈"), 2, 2, 16777215);
        }

        host.coinAnimation.paint(g, 0, 20, areaY - 3, false);
        // 灵石数量
        GraphicsUtil.drawNumber(g, GameState.getInstance().spiritStones, 65, areaY - 15, host.normalImage1, 8, 6, 1);
        host.paintArrows(g, true, true); // 左右装饰箭头
        // Default member panel frame, 160 px high at y 40. The text-only weapon case shrinks it.
        int frameHeight = 160, frameY = 40;
        switch (category) {
            case 0: // 武器
                if (subMenuOpen) {
                    // With neither unequip nor a match, the weapon panel holds only text, so its
                    // frame is 120 px high at y 60.
                    if (!unequipMode && !matchFound) {
                        frameHeight = 120;
                        frameY = 60;
                    }
                    GameState.getInstance();
                    GameState.drawFrame(g, host.cornerImage3, host.cornerImage3, host.frameLineImage, false, 54, frameY, 212, frameHeight, 1, 2, 8, 806761, 34443);
                    Battler member = GameState.partyMembers[charIndex];
                    // The panel shows this member's weapon power beside the icon.
                    int power = GameState.getInstance().getWeaponPower(member);
                    // buttonOffset puts the button 40 px below the member's portrait.
                    int buttonOffset = host.itemImages[charIndex].getHeight() + 40;
                    int labelWidth = menuFrameImage.getWidth();
                    int labelHeight = menuFrameImage.getHeight() / 4;
                    // Unequip and equip share one layout: portrait, icon row 5 of the ten-row
                    // strip with the power value, and a highlighted button. Unequip uses label row
                    // 1 and equip uses label row 0.
                    if (unequipMode) {// 卸载
                        g.setColor(65535);
                        g.fillRoundRect((160 - (labelWidth >> 1)) - 3, frameY + buttonOffset - 3, labelWidth + 6, labelHeight + 6, 8, 8);
                        g.setColor(806761);
                        g.fillRoundRect(160 - (labelWidth >> 1), frameY + buttonOffset, labelWidth, labelHeight, 8, 8);
                        GraphicsUtil.drawImage(g, (Image) host.itemImages[charIndex], 160, frameY + 10, 17);
                        g.setColor(65535);
                        int iconWidth = host.cornerImage1.getWidth();
                        int iconHeight = host.cornerImage1.getHeight() / 10;// 图标
                        GraphicsUtil.drawRegion(g, host.cornerImage1, 0, iconHeight * 5, iconWidth, iconHeight, 0, 74, frameY + buttonOffset - 20, 20);
                        GraphicsUtil.drawNumber(g, power, iconWidth + 89, frameY + buttonOffset - 17, host.normalImage1, 8, 6, 1);
                        GraphicsUtil.drawRegion(g, menuFrameImage, 0, menuFrameImage.getHeight() * 1 / 4, labelWidth, labelHeight, 0, 160, frameY + buttonOffset, 17);
                    } else if (matchFound) {
                        g.setColor(65535);
                        g.fillRoundRect((160 - (labelWidth >> 1)) - 3, frameY + buttonOffset - 3, labelWidth + 6, labelHeight + 6, 8, 8);
                        g.setColor(806761);
                        g.fillRoundRect(160 - (labelWidth >> 1), frameY + buttonOffset, labelWidth, labelHeight, 8, 8);
                        GraphicsUtil.drawImage(g, (Image) host.itemImages[charIndex], 160, frameY + 10, 17);
                        int iconWidth = host.cornerImage1.getWidth();
                        int iconHeight = host.cornerImage1.getHeight() / 10;
                        GraphicsUtil.drawRegion(g, host.cornerImage1, 0, iconHeight * 5, iconWidth, iconHeight, 0, 74, frameY + buttonOffset - 20, 20);
                        GraphicsUtil.drawNumber(g, power, iconWidth + 89, frameY + buttonOffset - 17, host.normalImage1, 8, 6, 1);
                        GraphicsUtil.drawRegion(g, menuFrameImage, 0, menuFrameImage.getHeight() * 0 / 4, labelWidth, labelHeight, 0, 160, frameY + buttonOffset, 17);
                    } else {
                        // With no matching member, only a line of text is drawn under the frame
                        // top.
                        g.setColor(16777215);
                        g.drawString("无人适用", 160, frameY + 10, 17);
                    }
                } else if (commandOpen && !unequipMode) {
                    drawCommandFrame(g, 107, 70, 106, 100);
                }
                break;
            case 1: // 防具
                // The armor panel always uses the full frame. Its button sits at an absolute y of
                // portrait height plus 80, not relative to a frame top.
                if (subMenuOpen) {
                    GameState.getInstance();
                    GameState.drawFrame(g, host.cornerImage3, host.cornerImage3, host.frameLineImage, false, 54, 40, 212, 160, 1, 2, 8, 806761, 34443);
                    Battler member = GameState.partyMembers[charIndex];
                    int defense = GameState.getInstance().getArmorDefense(member);
                    int buttonOffset = host.itemImages[charIndex].getHeight() + 40;
                    // Arrows on both sides of the portrait mark that the member can be changed.
                    // They are sized from the first portrait for every member.
                    GraphicsUtil.drawImage(g, host.arrowImage1, (160 - (host.itemImages[0].getWidth() >> 1)) - 20 + host.getBlinkFrame(), 50 + (host.itemImages[0].getHeight() >> 1), 6);
                    GraphicsUtil.drawRegion(g, host.arrowImage1, 0, 0, host.arrowImage1.getWidth(), host.arrowImage1.getHeight(), 2, 160 + (host.itemImages[0].getWidth() >> 1) + 20 - host.getBlinkFrame(), 50 + (host.itemImages[0].getHeight() >> 1), 10);
                    int labelWidth = menuFrameImage.getWidth();
                    int labelHeight = menuFrameImage.getHeight() / 4;
                    // Unequip shows icon row 6 with label row 1, and equip shows icon row 5 with
                    // label row 0. Both show the member's armor defense.
                    if (armorUnequipMode) {
                        g.setColor(65535);
                        g.fillRoundRect((160 - (labelWidth >> 1)) - 3, (buttonOffset + 40) - 3, labelWidth + 6, labelHeight + 6, 8, 8);
                        g.setColor(806761);
                        g.fillRoundRect(160 - (labelWidth >> 1), buttonOffset + 40, labelWidth, labelHeight, 8, 8);
                        GraphicsUtil.drawImage(g, (Image) host.itemImages[charIndex], 160, 50, 17);
                        g.setColor(65535);
                        int iconWidth = host.cornerImage1.getWidth();
                        int iconHeight = host.cornerImage1.getHeight() / 10;
                        GraphicsUtil.drawRegion(g, host.cornerImage1, 0, iconHeight * 6, iconWidth, iconHeight, 0, 74, buttonOffset + 40 - 20, 20);
                        GraphicsUtil.drawNumber(g, defense, iconWidth + 89, buttonOffset + 40 - 17, host.normalImage1, 8, 6, 1);
                        GraphicsUtil.drawRegion(g, menuFrameImage, 0, menuFrameImage.getHeight() * 1 / 4, labelWidth, labelHeight, 0, 160, buttonOffset + 40, 17);
                    } else {
                        g.setColor(65535);
                        g.fillRoundRect((160 - (labelWidth >> 1)) - 3, (buttonOffset + 40) - 3, labelWidth + 6, labelHeight + 6, 8, 8);
                        g.setColor(806761);
                        g.fillRoundRect(160 - (labelWidth >> 1), buttonOffset + 40, labelWidth, labelHeight, 8, 8);
                        GraphicsUtil.drawImage(g, (Image) host.itemImages[charIndex], 160, 50, 17);
                        int iconWidth = host.cornerImage1.getWidth();
                        int iconHeight = host.cornerImage1.getHeight() / 10;
                        GraphicsUtil.drawRegion(g, host.cornerImage1, 0, iconHeight * 5, iconWidth, iconHeight, 0, 74, buttonOffset + 40 - 20, 20);
                        GraphicsUtil.drawNumber(g, defense, iconWidth + 89, buttonOffset + 40 - 17, host.normalImage1, 8, 6, 1);
                        GraphicsUtil.drawRegion(g, menuFrameImage, 0, menuFrameImage.getHeight() * 0 / 5, labelWidth, labelHeight, 0, 160, buttonOffset + 40, 17);
                    }
                } else if (commandOpen && !armorUnequipMode) {
                    drawCommandFrame(g, 107, 70, 106, 100);
                }
                break;
            case 2:
                // The item panel needs a non-empty list because it reads the entry at cursor.
                if (subMenuOpen && GameState.getInstance().items.size() > 0) {
                    // Tier 1 entries show every member side by side in 56 px columns at a 58 px
                    // pitch from x 4. With three members the last column ends at x 176.
                    if (((ItemRecord) GameState.getInstance().items.elementAt(cursor)).tier == 1) {
                        GameState.getInstance();
                        GameState.drawFrame(g, host.cornerImage3, host.cornerImage3, host.frameLineImage, false, 0, 40, 320, 160, 1, 2, 8, 806761, 34443);
                        for (int k = 0; k < GameState.partyMembers.length; k++) {
                            drawCharacterStats(g, 4 + (k * 58), 40, 56, GameState.partyMembers[k], k);
                        }
                        // This break leaves the switch and skips the single-member frame below.
                        // The popup is still drawn afterwards.
                        break;
                    }
                    GameState.getInstance();
                    GameState.drawFrame(g, host.cornerImage3, host.cornerImage3, host.frameLineImage, false, 54, 40, 212, 160, 1, 2, 8, 806761, 34443);
                    // Every other tier shows the selected member alone in the centred frame.
                    drawCharacterStats(g, 54, 40, 212, GameState.partyMembers[charIndex], charIndex);
                } else if (commandOpen) {
                    drawCommandFrame(g, 107, 70, 106, 100);
                }
                break;
            case 3:
                if (subMenuOpen) {
                    GameState.getInstance();
                    GameState.drawFrame(g, host.cornerImage3, host.cornerImage3, host.frameLineImage, false, 54, 40, 212, 160, 1, 2, 8, 806761, 34443);
                    // The skill panel shows the selected member's portrait with change arrows,
                    // like the armor panel.
                    GraphicsUtil.drawImage(g, (Image) host.itemImages[charIndex], 160, 50, 17);
                    GraphicsUtil.drawImage(g, host.arrowImage1, (160 - (host.itemImages[0].getWidth() >> 1)) - 20 + host.getBlinkFrame(), 50 + (host.itemImages[0].getHeight() >> 1), 6);
                    GraphicsUtil.drawRegion(g, host.arrowImage1, 0, 0, host.arrowImage1.getWidth(), host.arrowImage1.getHeight(), 2, 160 + (host.itemImages[0].getWidth() >> 1) + 20 - host.getBlinkFrame(), 50 + (host.itemImages[0].getHeight() >> 1), 10);
                    // The message line sits 30 px below the portrait.
                    int messageY = 40 + host.itemImages[charIndex].getHeight() + 30;
                    if (!magicEquipped) {
                        g.setColor(16777215); // 白色
                        // The learned line appears only during a result, and the selection prompt
                        // otherwise. A refused learn shows the outlined text instead.
                        if (resultShowing) {
                            g.drawString("学会" + studyName, 160, messageY, 17);
                        } else {
                            g.drawString("请选择人物", 160, messageY, 17);
                        }
                    } else {
                        GraphicsUtil.drawOutlinedText(g, "不能重复修炼", 160, messageY, 16711680, 16777215, 17);
                    }
                } else if (commandOpen) {
                    drawCommandFrame(g, 107, 70, 106, 100);
                }

                break;
        }
        // The popup is drawn last so that it covers any panel. Its text is centred at x 160, y
        // 110.
        if (popupShowing) {// 弹出界面
            GameState.getInstance();
            GameState.drawFrame(g, host.cornerImage3, host.cornerImage3, host.frameLineImage, false, 90, 90, 140, 60, 1, 2, 8, 411487, 34443);
            GraphicsUtil.drawOutlinedText(g, popupMessage, 90 + 70, 90 + 20, 16711680, 16777215, 17);
        }

    }

    /**
     * Draws member's portrait (memberIndex picks it) and HP and MP bars at x in a box width wide.
     * The layout depends on the cursor item's tier; tier 1 uses narrow columns.
     */
    private void drawCharacterStats(Graphics g, int x, int y, int width, Battler member, int memberIndex) {
        // barLength is the bar's inner length: the box width less 40, or less 8 in the narrow
        // tier 1 columns.
        int barInset, centerX, hp = member.hp, maxHp = member.maxHp, mp = member.mp, maxMp = member.maxMp, barLength = width - 40;
        // The first bar is drawn at top + 40, which is 60 px below the portrait height. The second
        // bar sits one cap height plus 10 px lower.
        int top = host.itemImages[0].getHeight() + 20;
        barInset = 20;
        // Tier 1 columns are narrow, so the bar spans nearly the whole column with a 4 px inset.
        if (((ItemRecord) GameState.getInstance().items.elementAt(cursor)).tier == 1) {
            barLength = width - 8;
            barInset = 4;
        }
        GraphicsUtil.drawImage(g, (Image) host.itemImages[memberIndex], x + (width >> 1), 50, 17);
        // Only tier 0 entries draw the member-change arrows, fixed around x 160 because that
        // layout is centred.
        if (((ItemRecord) GameState.getInstance().items.elementAt(cursor)).tier == 0) {
            GraphicsUtil.drawImage(g, host.arrowImage1, (160 - (host.itemImages[0].getWidth() >> 1)) - 20 + host.getBlinkFrame(), 50 + (host.itemImages[0].getHeight() >> 1), 6);
            g.drawRegion((Image) host.arrowImage1, 0, 0, host.arrowImage1.getWidth(), host.arrowImage1.getHeight(), 2, 160 + (host.itemImages[0].getWidth() >> 1) + 20 - host.getBlinkFrame(), 50 + (host.itemImages[0].getHeight() >> 1), 10);
        }
        GraphicsUtil.drawImage(g, (Image) host.hpBarImage1, x + barInset, top + 40, 20);
        GraphicsUtil.drawImage(g, (Image) host.hpBarImage1, x + barInset, top + 40 + host.hpBarImage1.getHeight() + 10, 20);
        // This is the number of middle pieces between the two end caps, (barLength - 2 * capWidth)
        // >> 2. For example, a 212 px box with 10 px caps gives (172 - 20) >> 2 = 38.
        int pieceCount = barLength - (host.hpBarImage1.getWidth() << 1) >> 2;
        for (int i2 = 0; i2 < pieceCount; i2++) {
            GraphicsUtil.drawImage(g, (Image) host.hpBarImage2, x + barInset + host.hpBarImage1.getWidth() + (i2 * host.hpBarImage2.getWidth()), top + 40, 20);
            GraphicsUtil.drawImage(g, (Image) host.hpBarImage2, x + barInset + host.hpBarImage1.getWidth() + (i2 * host.hpBarImage2.getWidth()), top + 40 + host.hpBarImage2.getHeight() + 10, 20);
        }
        // The right cap is the left cap drawn with transform 2, placed right after the last middle
        // piece.
        GraphicsUtil.drawRegion(g, (Image) host.hpBarImage1, 0, 0, host.hpBarImage1.getWidth(), host.hpBarImage1.getHeight(), 2, x + barInset + host.hpBarImage1.getWidth() + (pieceCount * host.hpBarImage2.getWidth()), top + 40, 20);
        GraphicsUtil.drawRegion(g, (Image) host.hpBarImage1, 0, 0, host.hpBarImage1.getWidth(), host.hpBarImage1.getHeight(), 2, x + barInset + host.hpBarImage1.getWidth() + (pieceCount * host.hpBarImage2.getWidth()), top + 40 + host.hpBarImage2.getHeight() + 10, 20);
        // The fill is current/max of barLength - 12 px, and full when the two are equal. For
        // example, 50 of 200 HP with barLength 172 gives 50 * 160 / 200 = 40.
        int hpFill = hp == maxHp ? barLength - 12 : hp * (barLength - 12) / maxHp,
                mpFill = mp == maxMp ? barLength - 12 : mp * (barLength - 12) / maxMp;
        // Each fill starts 6 px inside its bar and 3 px below its top, and is 2 px thick.
        g.setColor(16711680);
        g.fillRect(x + barInset + 6, top + 40 + 3, hpFill, 2);
        g.setColor(2818210);
        g.fillRect(x + barInset + 6, top + 40 + host.hpBarImage2.getHeight() + 10 + 3, mpFill, 2);
        centerX = x + (width >> 1);
        // Numbers are drawn only in the wide layout. The current value is right-anchored 5 px left
        // of centre and the maximum is left-anchored 5 px right of it, with glyph 10 of the
        // 11-glyph number strip between them.
        if (((ItemRecord) GameState.getInstance().items.elementAt(cursor)).tier != 1) {
            byte glyphWidth = (byte) (host.normalImage.getWidth() / 11);
            byte glyphHeight = (byte) host.normalImage.getHeight();
            GraphicsUtil.drawRegion(g, host.normalImage, glyphWidth * 10, 0, glyphWidth, glyphHeight, 0, centerX, top + 40, 17);
            GraphicsUtil.drawNumber(g, hp, centerX - 5, top + 40, host.normalImage, 6, 6, 24);
            GraphicsUtil.drawNumber(g, maxHp, centerX + 5, top + 40, host.normalImage, 6, 6, 20);
            GraphicsUtil.drawRegion(g, host.normalImage, glyphWidth * 10, 0, glyphWidth, glyphHeight, 0, centerX, top + 40 + host.hpBarImage2.getHeight() + 10 + 3, 17);
            GraphicsUtil.drawNumber(g, mp, centerX - 5, top + 40 + host.hpBarImage2.getHeight() + 10 + 3, host.normalImage, 6, 6, 24);
            GraphicsUtil.drawNumber(g, maxMp, centerX + 5, top + 40 + host.hpBarImage2.getHeight() + 10 + 3, host.normalImage, 6, 6, 20);
        }
    }
}
