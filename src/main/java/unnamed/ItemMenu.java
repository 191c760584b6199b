/*
 * Runs an equipment screen where the player picks a role, then one of three slots, and then
 * equips, unequips, replaces or discards items from the matching bag. update polls keys from the
 * GameLoop singleton and advances the state machine. prepareDisplay derives what to show: the
 * portrait rotation, slot name, list size, icon and cached description. paint draws the result.
 * itemCount is set only by prepareDisplay but bounds update's list navigation, so prepareDisplay
 * must run between updates, and populateLists must run first to build the per-role weapon lists
 * and row counts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Equipment screen as a small state machine. State 0 picks a role (selectedRole), state 1 picks a slot
 * category (0 weapons, 1 equipBag, 2 accessoryBag), state 2 browses the equipped slot (subState 0)
 * or the bag list (subState 1), and state 3 shows an action popup.
 */
public final class ItemMenu {
    /**
     * Owning menu. Its active flag gates update's state machine, and it supplies the frame slices,
     * icon sheets, arrow and digit images, the text renderer and the message fields used for the
     * level warning.
     */
    private MainMenu screen;
    /**
     * Shared game data: the weapons, equipments and accessories slot arrays, all indexed by a
     * role's equipSlot, and the three bags they exchange items with.
     */
    private GameState data = GameState.getInstance();

    /**
     * Number of slot rows in state 1 and the bound for cursor. It is 0 until populateLists sets it
     * to 3, so before that call the down key cannot move cursor at all.
     */
    private int visibleCount;
    /**
     * Bag rows shown per page in state 2. populateLists sets it to 2, and every scroll and
     * jump-to-last computation in update and the consume methods is written in terms of it.
     */
    private int pageSize;
    /**
     * Key source and pause switch. update pauses input through this field to start a portrait
     * rotation, and prepareDisplay calls setPaused(false) on GameLoop.getInstance() once the
     * rotation reaches its end.
     */
    private GameLoop input = GameLoop.getInstance();
    /**
     * Index into GameState.roles and listsByType for the role whose slots are shown. It is set
     * only by the left and right keys in state 0, to 0, 1 or 2.
     */
    private byte selectedRole;
    /**
     * Slot row chosen in state 1, from 0 to visibleCount - 1. It becomes category on entry to
     * state 2 and keeps placing the highlighted icon box and the sliding slot name in states 2 and
     * 3.
     */
    private byte cursor;
    private byte state;
    private byte category;
    /**
     * In state 2, 0 means the equipped slot has focus and 1 means the bag list has it. State 3
     * keeps the value, so the popup knows whether to act on the slot or on the bag entry at
     * listIndex.
     */
    private byte subState;
    /**
     * Action code taken from options when the popup confirms. It indexes actionNames: 0 equip, 1
     * unequip, 2 discard, 3 replace.
     */
    private byte choice;
    /**
     * Labels indexed by action code. Paint in state 3 looks up actionNames[options[k]], so every
     * code stored in options must stay in 0..3.
     */
    private String[] actionNames = {"装备", "卸载", "丢弃", "替换"};
    /**
     * Action codes the popup offers: {1} for an occupied slot, {3, 2} for a bag entry when the
     * slot is occupied, and {0, 2} when the slot is empty.
     */
    private byte[] options;
    /**
     * Highlighted entry in options. Up and down wrap around, and the value returns to 0 when the
     * popup confirms or is cancelled.
     */
    private byte optionIndex;
    /**
     * Index of the list entry drawn on the top row of the page.
     */
    private short scrollOffset;
    /**
     * Absolute index of the focused entry in the current list: the role's weapon list, equipBag or
     * accessoryBag. The popup actions and the consume methods read it.
     */
    private byte listIndex;
    /**
     * Page row of the focused entry. The navigation, jump and consume steps move it together with
     * listIndex and scrollOffset so that listIndex equals scrollOffset + rowInView.
     */
    private byte rowInView;
    /**
     * Size of the list for the current category. Only prepareDisplay refreshes it, in state 2, and
     * update uses the last value for its bounds and for the jump to the last entry.
     */
    private int itemCount;
    /**
     * Name of the item equipped in the current category, or the empty-slot placeholder.
     * prepareDisplay sets it in state 2, and paint draws it at the sliding position.
     */
    private String slotName;
    /**
     * Column of the current item in its 18-pixel-wide icon strip. prepareDisplay sets -1 for an
     * empty slot, and paint then skips the icon.
     */
    private int iconIndex;
    /**
     * Name of the focused bag entry, cached until the next key press clears it. Paint redraws it
     * in the highlight color over the focused row.
     */
    private String itemTitle;
    /**
     * Text laid out in the bottom frame, cached like itemTitle. For accessories it starts with the
     * entry's name and a comma.
     */
    private String itemDescription;
    /**
     * Lines produced by textRenderer.layoutText for itemDescription. They stay null after a key
     * press until prepareDisplay rebuilds them.
     */
    private char[][] descriptionLines;
    /**
     * Per-role portrait offsets added to the base point (90, 141) in paint. At the start role 0
     * sits in front and lower at (120, 171), role 1 to the right at (150, 141) and role 2 to the
     * left at (90, 141).
     */
    private int[] xOffsets = {30, 60, 0};
    private int[] yOffsets = {30, 0, 0};
    /**
     * Where xOffsets[0] stops: 30 at the start position, 60 after a right rotation and 0 after a
     * left one.
     */
    private final int[] xTargets = {30, 60, 0};
    /**
     * Set when a left press starts bringing role 1 to the front, and it stays set while the
     * portraits rest there. Only a completed swap back to the start clears it, and update reads it
     * to know that the next right press should return.
     */
    private boolean movingLeft;
    /**
     * Set when a right press starts bringing role 2 to the front, which needs a third role. Like
     * movingLeft, it stays set at rest and is cleared only when the swap back completes.
     */
    private boolean movingRight;
    /**
     * Set by the opposite key to rotate back to the start position. prepareDisplay clears it
     * together with the moving flag once xOffsets[0] is back at 30.
     */
    private boolean swapping;
    /**
     * Paint order of the portraits: drawOrder[k] is drawn k-th, so later entries cover earlier
     * ones. update rewrites it before each rotation when there are more than two roles.
     */
    private int[] drawOrder = {0, 1, 2};
    /**
     * Animation frame for each role, passed to faceAnim.advance and draw. It holds fixed values
     * while a rotation moves and is reset to 0 when the rotation ends.
     */
    private int[] frames = new int[3];
    /**
     * One weapon list per role, holding the weaponBag Items whose type matches that role's
     * weaponType. The lists share the Item references with weaponBag rather than copies.
     */
    private Vector[] listsByType;
    /**
     * Icon sheet for the current category. prepareDisplay picks it only in state 1, or in state 0
     * with a single role, and states 2 and 3 keep the one picked there.
     */
    private Image icon;
    /**
     * False while a rotation is moving. Paint shows the direction arrows only when it is true.
     */
    private boolean atCenter = true;
    /**
     * Upward shift in pixels of the sliding slot name. Paint in state 2 raises it by 12 per call
     * until it reaches at least cursor * 23, and paint in state 1 lowers it by 12 per call back to
     * 0.
     */
    private int scrollPixelX;
    private int scrollPixelY;
    /**
     * Pixels per rotation call. With a 30-pixel gap between targets, a rotation takes 10 calls of
     * prepareDisplay.
     */
    private int step = 3;

    public ItemMenu(MainMenu screen) {
        this.screen = screen;
    }

    /**
     * Must run before state 2 is reached with category 0, since listsByType is only created here.
     * A weapon goes to role i's list when its type equals that role's weaponType.
     */
    public final void populateLists() {
        // The lists are rebuilt from scratch on every call, so they always start as a fresh filter
        // of the current weaponBag.
        listsByType = new Vector[GameState.roles.length];

        for (int i = 0; i < GameState.roles.length; ++i) {
            listsByType[i] = new Vector();

            // A weapon whose type matches the weaponType of several roles is added to each of
            // their lists.
            for (int j = 0; j < data.weaponBag.size(); ++j) {
                Item item;
                if ((item = (Item)data.weaponBag.elementAt(j)).type
                        == GameState.roles[i].weaponType) {
                    listsByType[i].addElement(item);
                }
            }
        }

        // Three slot rows and two visible bag rows. Both fields are 0 until this call.
        visibleCount = 3;
        pageSize = 2;
    }

    /**
     * Handles one call's worth of keys for the current state. When screen.active is false the
     * state machine is skipped, but the description cache and the key flags are still cleared
     * below.
     */
    public final void update() {
        if (screen.active) {
            switch (state) {
                case 0:
                    // Leaving state 0 hands control back to the owner by clearing screen.active
                    // rather than changing state.
                    if (input.isKeyHeld(GameLoop.KEY_RSOFT) || input.isKeyHeld(GameLoop.KEY_UP)
                            || input.isKeyHeld(GameLoop.KEY_NUM2)) {
                        screen.active = false;
                    }

                    // selectedRole stays in 0..2. Input is paused while prepareDisplay runs the
                    // rotation and resumed when it finishes.
                    if ((input.isKeyHeld(GameLoop.KEY_LEFT) || input.isKeyHeld(GameLoop.KEY_NUM4))
                            && GameState.roles.length > 1) {
                        // Left while movingRight is set starts the swap back to role 0. Otherwise
                        // it starts the rotation that brings role 1 forward. With only two roles
                        // drawOrder keeps its start value, and only its first two entries are
                        // drawn.
                        if (movingRight) {
                            if (GameState.roles.length > 2) {
                                drawOrder[0] = 1;
                                drawOrder[1] = 2;
                                drawOrder[2] = 0;
                            }

                            selectedRole = 0;
                            swapping = true;
                            input.setPaused(true);
                        } else {
                            if (GameState.roles.length > 2) {
                                drawOrder[0] = 2;
                                drawOrder[1] = 1;
                                drawOrder[2] = 0;
                            }

                            selectedRole = 1;
                            movingLeft = true;
                            input.setPaused(true);
                        }
                    }

                    // Right mirrors left: after a left rotation it swaps back to role 0, and from
                    // the start position it brings role 2 forward, which needs a third role.
                    if ((input.isKeyHeld(GameLoop.KEY_RIGHT) || input.isKeyHeld(GameLoop.KEY_NUM6))
                            && GameState.roles.length > 1) {
                        if (movingLeft) {
                            if (GameState.roles.length > 2) {
                                drawOrder[0] = 2;
                                drawOrder[1] = 0;
                                drawOrder[2] = 1;
                            }

                            selectedRole = 0;
                            swapping = true;
                            input.setPaused(true);
                        } else if (GameState.roles.length > 2) {
                            drawOrder[0] = 1;
                            drawOrder[1] = 0;
                            drawOrder[2] = 2;
                            selectedRole = 2;
                            movingRight = true;
                            input.setPaused(true);
                        }
                    }

                    if (input.isKeyHeld(GameLoop.KEY_FIRE) || input.isKeyHeld(GameLoop.KEY_NUM5)
                            || input.isKeyHeld(GameLoop.KEY_DOWN) || input.isKeyHeld(GameLoop.KEY_NUM8)) {
                        state = 1;
                    }
                    break;
                case 1:
                    // Cancel, and up from the top row, both return to state 0 with the slide
                    // offsets cleared. Only cancel resets cursor, because up only leaves from row
                    // 0.
                    if (input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                        state = 0;
                        scrollPixelX = 0;
                        scrollPixelY = 0;
                        cursor = 0;
                    }

                    if (input.isKeyHeld(GameLoop.KEY_UP) || input.isKeyHeld(GameLoop.KEY_NUM2)) {
                        if (cursor == 0) {
                            state = 0;
                            scrollPixelX = 0;
                            scrollPixelY = 0;
                        } else if (cursor > 0) {
                            cursor--;
                        }
                    }

                    // cursor stops at visibleCount - 1, which is row 2 once populateLists has run.
                    if ((input.isKeyHeld(GameLoop.KEY_DOWN) || input.isKeyHeld(GameLoop.KEY_NUM8))
                            && cursor < visibleCount - 1) {
                        cursor++;
                    }

                    // Entering state 2 fixes category from cursor. subState is 0 at that point,
                    // because leaving state 2 always resets it, so focus starts on the equipped
                    // slot.
                    if (input.isKeyHeld(131072) || input.isKeyHeld(GameLoop.KEY_FIRE)
                            || input.isKeyHeld(GameLoop.KEY_NUM5) || input.isKeyHeld(GameLoop.KEY_RIGHT)
                            || input.isKeyHeld(GameLoop.KEY_NUM6)) {
                        state = 2;
                        category = cursor;
                    }
                    break;
                case 2:
                    // Going back to state 1 also resets the list position, so the next visit
                    // starts at the top of the list.
                    if (input.isKeyHeld(GameLoop.KEY_RSOFT) || input.isKeyHeld(GameLoop.KEY_LEFT)
                            || input.isKeyHeld(GameLoop.KEY_NUM4)) {
                        state = 1;
                        subState = 0;
                        listIndex = 0;
                        scrollOffset = 0;
                        rowInView = 0;
                    }

                    switch (subState) {
                        case 0:
                            // Down moves focus from the slot to the first list entry and leaves
                            // listIndex, scrollOffset and rowInView as they are. Every path back
                            // to the slot leaves them at 0. Nothing happens when the list is
                            // empty.
                            if (input.isKeyHeld(GameLoop.KEY_DOWN)
                                    || input.isKeyHeld(GameLoop.KEY_NUM8)) {
                                switch (category) {
                                    case 0:
                                        if (listsByType[selectedRole].size() > 0) {
                                            subState = 1;
                                        }
                                        break;
                                    case 1:
                                        if (data.equipBag.size() > 0) {
                                            subState = 1;
                                        }
                                        break;
                                    case 2:
                                        if (data.accessoryBag.size() > 0) {
                                            subState = 1;
                                        }
                                }
                            }

                            // Up wraps focus to the last list entry instead. The category's list
                            // is checked directly here, but the position set below uses itemCount
                            // from the last prepareDisplay call.
                            if (input.isKeyHeld(GameLoop.KEY_UP) || input.isKeyHeld(GameLoop.KEY_NUM2)) {
                                switch (category) {
                                    case 0:
                                        if (listsByType[selectedRole].size() > 0) {
                                            subState = 1;
                                        }
                                        break;
                                    case 1:
                                        if (data.equipBag.size() > 0) {
                                            subState = 1;
                                        }
                                        break;
                                    case 2:
                                        if (data.accessoryBag.size() > 0) {
                                            subState = 1;
                                        }
                                }

                                // If the list fits on one page, the last entry sits on row
                                // itemCount - 1 with no scroll; otherwise it sits on the bottom
                                // row. With 5 entries and pageSize 2 this gives listIndex 4,
                                // scrollOffset 3 and rowInView 1. With 0 entries all three are 0
                                // and focus stays on the slot.
                                if (itemCount < pageSize) {
                                    if (itemCount > 0) {
                                        listIndex = (byte)(itemCount - 1);
                                        rowInView = (byte)(itemCount - 1);
                                    } else {
                                        listIndex = 0;
                                        rowInView = 0;
                                    }

                                    scrollOffset = 0;
                                } else {
                                    listIndex = (byte)(itemCount - 1);
                                    scrollOffset =
                                            (byte)(itemCount - 1
                                            - (pageSize - 1));
                                    rowInView = (byte)(pageSize - 1);
                                }
                            }

                            // Confirm on an occupied slot opens the popup with only the unequip
                            // action, code 1. On an empty slot nothing happens and options stays
                            // null.
                            if (input.isKeyHeld(GameLoop.KEY_FIRE)
                                    || input.isKeyHeld(GameLoop.KEY_NUM5)) {
                                options = null;
                                switch (category) {
                                    case 0:
                                        if (data.weapons[GameState.roles[selectedRole].equipSlot]
                                                != null) {
                                            state = 3;
                                            options = new byte[1];
                                            options[0] = 1;
                                        }
                                        break;
                                    case 1:
                                        if (data.equipments[GameState.roles[selectedRole].equipSlot]
                                                != null) {
                                            state = 3;
                                            options = new byte[1];
                                            options[0] = 1;
                                        }
                                        break;
                                    case 2:
                                        if (data.accessories[GameState.roles[selectedRole].equipSlot]
                                                != null) {
                                            state = 3;
                                            options = new byte[1];
                                            options[0] = 1;
                                        }
                                }
                            }
                            break;
                        case 1:
                            // Up from the first entry returns focus to the slot. Otherwise the
                            // highlight moves up one row, or the page scrolls when it is already
                            // on the top row.
                            if (input.isKeyHeld(GameLoop.KEY_UP) || input.isKeyHeld(GameLoop.KEY_NUM2)) {
                                if (listIndex > 0) {
                                    listIndex--;
                                    if (rowInView > 0) {
                                        rowInView--;
                                    } else {
                                        rowInView = 0;
                                        if (scrollOffset > 0) {
                                            scrollOffset--;
                                        }
                                    }
                                } else {
                                    subState = 0;
                                }
                            }

                            // Down past the last entry wraps focus back to the slot and resets the
                            // position. With 4 entries and pageSize 2, down from listIndex 1 (row
                            // 1, offset 0) gives listIndex 2 at row 1, offset 1; the next gives 3
                            // at offset 2; the next wraps.
                            if (input.isKeyHeld(GameLoop.KEY_DOWN)
                                    || input.isKeyHeld(GameLoop.KEY_NUM8)) {
                                if (listIndex < itemCount - 1) {
                                    listIndex++;
                                    if (rowInView < pageSize - 1) {
                                        rowInView++;
                                    } else {
                                        rowInView = (byte)(pageSize - 1);
                                        if (listIndex > pageSize - 1
                                                && scrollOffset
                                                < itemCount - pageSize) {
                                            scrollOffset++;
                                        }
                                    }
                                } else {
                                    listIndex = 0;
                                    scrollOffset = 0;
                                    rowInView = 0;
                                    subState = 0;
                                }
                            }

                            // Confirm on a bag entry always opens the popup. It offers replace and
                            // discard (codes 3, 2) when the slot is occupied, or equip and discard
                            // (0, 2) when it is empty.
                            if (input.isKeyHeld(GameLoop.KEY_FIRE)
                                    || input.isKeyHeld(GameLoop.KEY_NUM5)) {
                                options = null;
                                switch (category) {
                                    case 0:
                                        if (data.weapons[GameState.roles[selectedRole].equipSlot]
                                                != null) {
                                            state = 3;
                                            options = new byte[2];
                                            options[0] = 3;
                                            options[1] = 2;
                                        } else {
                                            state = 3;
                                            options = new byte[2];
                                            options[0] = 0;
                                            options[1] = 2;
                                        }
                                        break;
                                    case 1:
                                        if (data.equipments[GameState.roles[selectedRole].equipSlot]
                                                != null) {
                                            state = 3;
                                            options = new byte[2];
                                            options[0] = 3;
                                            options[1] = 2;
                                        } else {
                                            state = 3;
                                            options = new byte[2];
                                            options[0] = 0;
                                            options[1] = 2;
                                        }
                                        break;
                                    case 2:
                                        if (data.accessories[GameState.roles[selectedRole].equipSlot]
                                                != null) {
                                            state = 3;
                                            options = new byte[2];
                                            options[0] = 3;
                                            options[1] = 2;
                                        } else {
                                            state = 3;
                                            options = new byte[2];
                                            options[0] = 0;
                                            options[1] = 2;
                                        }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    // Cancel returns to state 2 with subState unchanged, so focus stays where the
                    // popup was opened.
                    if (input.isKeyHeld(GameLoop.KEY_RSOFT)) {
                        state = 2;
                        optionIndex = 0;
                    }

                    // Up and down wrap within options. options is always assigned on the paths
                    // that enter state 3.
                    if (input.isKeyHeld(GameLoop.KEY_UP) || input.isKeyHeld(GameLoop.KEY_NUM2)) {
                        if (optionIndex > 0) {
                            optionIndex--;
                        } else {
                            optionIndex = (byte)(options.length - 1);
                        }
                    }

                    if (input.isKeyHeld(GameLoop.KEY_DOWN) || input.isKeyHeld(GameLoop.KEY_NUM8)) {
                        if (optionIndex < options.length - 1) {
                            optionIndex++;
                        } else {
                            optionIndex = 0;
                        }
                    }

                    if (input.isKeyHeld(GameLoop.KEY_FIRE) || input.isKeyHeld(GameLoop.KEY_NUM5)) {
                        // choice selects the branch only for bag entries. For the slot (subState
                        // 0) the only offered action is unequip, so choice is not checked there.
                        choice = options[optionIndex];

                        switch (subState) {
                            case 0:
                                // Unequip puts the equipped item back into its bag before clearing
                                // the slot, since the slot entry supplies the id. For weapons, the
                                // Item returned by addWeapon is also added to the role's list when
                                // no entry with that id is present.
                                switch (category) {
                                    case 0:
                                        if (data.weapons[GameState.roles[selectedRole].equipSlot] != null) {
                                            Item item = data.addWeapon(data.weapons[GameState.roles[selectedRole].equipSlot].id, 1, true);
                                            addToList(selectedRole, item);
                                            data.weapons[GameState.roles[selectedRole].equipSlot] = null;
                                        }
                                        break;
                                    case 1:
                                        if (data.equipments[GameState.roles[selectedRole].equipSlot] != null) {
                                            data.addEquipment(data.equipments[GameState.roles[selectedRole].equipSlot].id, 1, true);
                                            data.equipments[GameState.roles[selectedRole].equipSlot] = null;
                                        }
                                        break;
                                    case 2:
                                        if (data.accessories[GameState.roles[selectedRole].equipSlot] != null) {
                                            data.addAccessory(data.accessories[GameState.roles[selectedRole].equipSlot].id, 1, true);
                                            // Before the accessory slot is cleared, a nonzero hp
                                            // on it clamps the role's hp down to its base maximum,
                                            // and a nonzero mp clamps its mp likewise.
                                            if (data.accessories[GameState.roles[selectedRole].equipSlot].hp != 0 && GameState.roles[selectedRole].hp >= GameState.roles[selectedRole].maxHp) {
                                                GameState.roles[selectedRole].hp = GameState.roles[selectedRole].maxHp;
                                            }

                                            if (data.accessories[GameState.roles[selectedRole].equipSlot].mp != 0 && GameState.roles[selectedRole].mp >= GameState.roles[selectedRole].maxMp) {
                                                GameState.roles[selectedRole].mp = GameState.roles[selectedRole].maxMp;
                                            }

                                            data.accessories[GameState.roles[selectedRole].equipSlot] = null;
                                        }
                                }

                                // The popup closes to state 2 with focus still on the slot.
                                state = 2;
                                break;
                            case 1:
                                RecordData2 equip;
                                RecordData acc;
                                Item item;
                                switch (category) {
                                    case 0:
                                        // Weapon bag entries are read from the role's list, not
                                        // from weaponBag, because listIndex counts positions in
                                        // that filtered list.
                                        item = (Item)listsByType[selectedRole].elementAt(listIndex);
                                        switch (choice) {
                                            case 0: // 装备
                                                // Equip applies only to an empty slot. The weapon is
                                                // set by id, and then one unit leaves the bag
                                                // through consumeWeapon.
                                                if (data.weapons[GameState.roles[selectedRole].equipSlot] == null) {
                                                    // The item's levelReq is compared with the role's
                                                    // level. On failure only a message is set, nothing
                                                    // is equipped, and state still returns to 2.
                                                    if (item.levelReq > GameState.roles[selectedRole].level) {
                                                        screen.messageShown = true;
                                                        screen.message = "等级不够";
                                                    } else {
                                                        data.setWeapon(GameState.roles[selectedRole].equipSlot, item.id);
                                                        this.consumeWeapon();
                                                    }
                                                }
                                                break;
                                            // Discard removes one unit and leaves the slot
                                            // untouched.
                                            case 2: // 丢弃
                                                this.consumeWeapon();
                                                break;
                                            case 3: // 替换
                                                // Replace returns the old weapon to the bag and list
                                                // before setWeapon overwrites the slot it is read
                                                // from. addToList only ever appends, so listIndex
                                                // still points at the chosen weapon when
                                                // consumeWeapon runs.
                                                if (data.weapons[GameState.roles[selectedRole].equipSlot] != null) {
                                                    if (item.levelReq > GameState.roles[selectedRole].level) {
                                                        screen.messageShown = true;
                                                        screen.message = "等级不够";
                                                    } else {
                                                        System.out.println("  " + data.weapons[GameState.roles[selectedRole].equipSlot].id);
                                                        Item item2 = data.addWeapon(data.weapons[GameState.roles[selectedRole].equipSlot].id, 1, true);
                                                        this.addToList(selectedRole, item2);
                                                        data.setWeapon(GameState.roles[selectedRole].equipSlot, item.id);
                                                        this.consumeWeapon();
                                                    }
                                                }
                                        }
                                        break;
                                    case 1:
                                        // For equipment, levelReq is the value compared with
                                        // level, and count is the stack count, as the list paint
                                        // shows.
                                        equip = (RecordData2)GameState.getInstance().equipBag.elementAt(listIndex);
                                        // Equipment actions index equipBag directly with
                                        // listIndex, because the list shown for this category is
                                        // the bag itself.
                                        switch (choice) {
                                            case 0: // 装备
                                                if (data.equipments[GameState.roles[selectedRole].equipSlot] == null) {
                                                    if (equip.levelReq > GameState.roles[selectedRole].level) {
                                                        screen.messageShown = true;
                                                        screen.message = "等级不够";
                                                    } else {
                                                        data.setEquipment(GameState.roles[selectedRole].equipSlot, equip.id);
                                                        this.consumeEquipment();
                                                    }
                                                }
                                                break;
                                            case 2: // 丢弃
                                                this.consumeEquipment();
                                                break;
                                            case 3: // 替换
                                                // Replace returns the old piece with addEquipment
                                                // before setEquipment overwrites the slot entry that
                                                // supplies its id.
                                                if (data.equipments[GameState.roles[selectedRole].equipSlot] != null) {
                                                    if (equip.levelReq > GameState.roles[selectedRole].level) {
                                                        screen.messageShown = true;
                                                        screen.message = "等级不够";
                                                    } else {
                                                        data.addEquipment(data.equipments[GameState.roles[selectedRole].equipSlot].id, 1, true);
                                                        data.setEquipment(GameState.roles[selectedRole].equipSlot, equip.id);
                                                        this.consumeEquipment();
                                                    }
                                                }
                                        }
                                        break;
                                    case 2:
                                        // For accessories, levelReq is the value compared with level,
                                        // and count is the stack count, as the list paint shows.
                                        acc = (RecordData)GameState.getInstance().accessoryBag.elementAt(listIndex);
                                        switch (choice) {
                                            case 0: // 装备
                                                // For accessories the level check comes first. Its
                                                // break leaves the choice switch, so the slot is
                                                // never touched when the level is too low.
                                                if (acc.levelReq > GameState.roles[selectedRole].level) {
                                                    screen.messageShown = true;
                                                    screen.message = "等级不够";
                                                    break;
                                                }

                                                if (data.accessories[GameState.roles[selectedRole].equipSlot] == null) {
                                                    data.setAccessory(GameState.roles[selectedRole].equipSlot, acc.id);
                                                    this.consumeAccessory();
                                                }
                                                break;
                                            case 2: // 丢弃
                                                this.consumeAccessory();
                                                break;
                                            case 3: // 替换
                                                if (data.accessories[GameState.roles[selectedRole].equipSlot] != null) {
                                                    if (acc.levelReq > GameState.roles[selectedRole].level) {
                                                        screen.messageShown = true;
                                                        screen.message = "等级不够";
                                                    } else {
                                                        data.addAccessory(data.accessories[GameState.roles[selectedRole].equipSlot].id, 1, true);
                                                        data.setAccessory(GameState.roles[selectedRole].equipSlot, acc.id);
                                                        this.consumeAccessory();
                                                    }
                                                }
                                        }
                                }

                                // Whatever the action did, the popup closes to state 2. If the
                                // last unit was removed at index 0, the consume method has already
                                // moved focus back to the slot.
                                state = 2;
                                break;
                            default:
                                break;
                        }

                        // The next popup starts on its first option.
                        optionIndex = 0;
                    }
                    break;
                default:
                    break;
            }
        }

        // Any key press drops the cached title, description and layout, so prepareDisplay rebuilds
        // them for the new focus.
        if (input.hasKeyPressed()) {
            descriptionLines = null;
            itemDescription = null;
            itemTitle = null;
        }

        // Key flags are cleared at the end of every call, including calls where screen.active
        // skipped the state machine.
        GameLoop.clearKeys();
    }

    /**
     * Takes one unit of the focused weapon out of weaponBag, matching by id because listIndex
     * indexes the role's filtered list, not weaponBag. A stack above 1 only loses one from count.
     * The last unit is removed from both the list and the bag, and the focus is pulled back one
     * entry.
     */
    private void consumeWeapon() {
        for (int i = 0; i < GameState.getInstance().weaponBag.size(); ++i) {
            // Nothing is matched when the role's list is empty.
            if (listsByType[selectedRole].size() > 0
                    && ((Item)listsByType[selectedRole].elementAt(listIndex)).id == ((Item)GameState.getInstance().weaponBag.elementAt(i)).id) {
                if (((Item)GameState.getInstance().weaponBag.elementAt(i)).count > 1) {
                    ((Item)GameState.getInstance().weaponBag.elementAt(i)).count--;
                } else {
                    listsByType[selectedRole].removeElementAt(listIndex);
                    GameState.getInstance().weaponBag.removeElementAt(i);

                    // After removing an entry, listIndex steps back one. scrollOffset falls by one
                    // unless listIndex is now on the first page and rowInView above 0, in which case
                    // rowInView falls and scrollOffset is restored. With pageSize 2, removing index
                    // 3 (offset 2, row 1) gives index 2, offset 1, row 1. Removing index 1 (offset
                    // 0, row 1) gives index 0, offset 0, row 0.
                    if (listIndex > 0) {
                        listIndex--;
                        scrollOffset--;
                        if (listIndex < pageSize - 1 && rowInView > 0) {
                            rowInView--;
                            scrollOffset++;
                        }
                    } else {
                        // Removing the entry at index 0 returns focus to the slot, even if other
                        // entries remain.
                        listIndex = 0;
                        subState = 0;
                    }
                    // The next weapon now sits at listIndex and must not be removed too.
                    break;
                }
            }
        }
    }

    /**
     * Same as consumeWeapon for equipBag, where count is the stack count.
     */
    private void consumeEquipment() {
        // Unlike consumeWeapon, no id search is needed, because listIndex indexes equipBag itself.
        if (((RecordData2)GameState.getInstance().equipBag.elementAt(listIndex)).count > 1) {
            ((RecordData2)GameState.getInstance().equipBag.elementAt(listIndex)).count--;
        } else {
            GameState.getInstance().equipBag.removeElementAt(listIndex);
            if (listIndex > 0) {
                listIndex--;
                scrollOffset--;
                if (listIndex < pageSize - 1 && rowInView > 0) {
                    rowInView--;
                    scrollOffset++;
                }
            } else {
                listIndex = 0;
                subState = 0;
            }
        }
    }

    /**
     * Same as consumeWeapon for accessoryBag, where count is the stack count.
     */
    private void consumeAccessory() {
        // listIndex indexes accessoryBag directly, since the list shown for accessories is the
        // bag.
        if (((RecordData)GameState.getInstance().accessoryBag.elementAt(listIndex)).count > 1) {
            ((RecordData)GameState.getInstance().accessoryBag.elementAt(listIndex)).count--;
        } else {
            GameState.getInstance().accessoryBag.removeElementAt(listIndex);
            if (listIndex > 0) {
                listIndex--;
                scrollOffset--;
                if (listIndex < pageSize - 1 && rowInView > 0) {
                    rowInView--;
                    scrollOffset++;
                }
            } else {
                listIndex = 0;
                subState = 0;
            }
        }
    }

    /**
     * Derives what paint needs for the current state. In state 0 it steps the portrait rotation.
     * In state 2 it fills slotName, itemCount, iconIndex and the cached text. In state 1, or state
     * 0 with one role, it picks the icon sheet. State 3 changes nothing.
     */
    public final void prepareDisplay() {
        switch (state) {
            case 0:
                if (GameState.roles.length > 1) {
                    // Each role's face animation advances with the frame chosen for it, which is 0
                    // at rest.
                    for (int i = 0; i < GameState.roles.length; ++i) {
                        GameState.roles[i].faceAnim.advance(frames[i]);
                    }

                    // Right rotation. Going forward moves xOffsets[0] from 30 to 60 in steps of 3,
                    // ending with role 2 in front at (30, 30). The swap runs the same steps
                    // backwards until xOffsets[0] is 30 again. Input resumes at either end, and
                    // movingRight stays set after the forward run so update knows role 2 is in
                    // front.
                    if (movingRight) {
                        if (swapping) {
                            if (xOffsets[0] <= xTargets[0]) {
                                atCenter = true;
                                for (int k = 0; k < frames.length; ++k) {
                                    frames[k] = 0;
                                }
                                swapping = false;
                                movingRight = false;
                                GameLoop.getInstance().setPaused(false);
                            } else {
                                atCenter = false;
                                xOffsets[0] -= step;
                                yOffsets[0] += step;
                                frames[0] = 4;
                                xOffsets[1] += step << 1;
                                yOffsets[1] = 0;
                                frames[1] = 7;
                                xOffsets[2] -= step;
                                yOffsets[2] -= step;
                                frames[2] = 5;
                            }
                        } else if (xOffsets[0] >= xTargets[1]) {
                            atCenter = true;
                            for (int k = 0; k < frames.length; ++k) {
                                frames[k] = 0;
                            }
                            GameLoop.getInstance().setPaused(false);
                        } else {
                            atCenter = false;
                            xOffsets[0] += step;
                            yOffsets[0] -= step;
                            frames[0] = 5;
                            // Role 1 crosses from the right side to the left, 60 pixels, so it
                            // moves 2 * step per call while the other roles move step on each
                            // axis.
                            xOffsets[1] -= step << 1;
                            yOffsets[1] = 0;
                            frames[1] = 6;
                            xOffsets[2] += step;
                            yOffsets[2] += step;
                            frames[2] = 4;
                        }
                    }

                    // Left rotation mirrors the right one. Going forward moves xOffsets[0] from 30
                    // down to 0, which brings role 1 to the front at (30, 30) and role 2 to the
                    // right at (60, 0). The swap reverses the steps until xOffsets[0] is back at
                    // 30.
                    if (movingLeft) {
                        if (swapping) {
                            if (xOffsets[0] < xTargets[0]) {
                                atCenter = false;
                                xOffsets[0] += step;
                                yOffsets[0] += step;
                                frames[0] = 4;
                                xOffsets[1] += step;
                                yOffsets[1] -= step;
                                frames[1] = 5;
                                xOffsets[2] -= 2 * step;
                                yOffsets[2] = 0;
                                frames[2] = 6;
                            } else {
                                atCenter = true;
                                for (int k = 0; k < frames.length; ++k) {
                                    frames[k] = 0;
                                }
                                swapping = false;
                                movingLeft = false;
                                GameLoop.getInstance().setPaused(false);
                            }
                        } else if (xOffsets[0] > xTargets[2]) {
                            atCenter = false;
                            xOffsets[0] -= step;
                            yOffsets[0] -= step;
                            frames[0] = 5;
                            xOffsets[1] -= step;
                            yOffsets[1] += step;
                            frames[1] = 4;
                            xOffsets[2] += 2 * step;
                            yOffsets[2] = 0;
                            frames[2] = 7;
                        } else {
                            atCenter = true;
                            for (int k = 0; k < frames.length; ++k) {
                                frames[k] = 0;
                            }
                            GameLoop.getInstance().setPaused(false);
                        }
                    }
                    return;
                } else {
                    // With a single role there is no rotation. Its portrait is placed at
                    // yOffsets[0] = 10, and control falls through to the icon sheet choice below.
                    yOffsets[0] = 10;
                }
                break;
            case 1:
                break;
            case 2:
                switch (category) {
                    case 0:
                        // The weapon in selectedRole's slot gives slotName, and itemCount becomes
                        // that role's list size, which update then uses for its bounds.
                        if (data.weapons[GameState.roles[selectedRole].equipSlot] == null) {
                            slotName = "（未装备）";
                        } else {
                            slotName = data.weapons[GameState.roles[selectedRole].equipSlot].name;
                        }

                        itemCount = listsByType[selectedRole].size();

                        switch (subState) {
                            case 0:
                                if (data.weapons[GameState.roles[selectedRole].equipSlot] != null) {
                                    // The description is filled only when null, so it is read once
                                    // per key press rather than on every call.
                                    if (itemDescription == null) {
                                        itemDescription = data.weapons[GameState.roles[selectedRole].equipSlot].description;
                                    }

                                    iconIndex = data.weapons[GameState.roles[selectedRole].equipSlot].iconIndex;
                                } else {
                                    iconIndex = -1;
                                    itemDescription = "未装备";
                                }
                                break;
                            case 1:
                                // In the list, the entry at listIndex supplies the title,
                                // description and icon. With an empty list nothing here changes.
                                if (itemCount > 0) {
                                    if (itemTitle == null) {
                                        itemTitle = ((Item)listsByType[selectedRole].elementAt(listIndex)).name;
                                    }

                                    if (itemDescription == null) {
                                        itemDescription = ((Item)listsByType[selectedRole].elementAt(listIndex)).description;
                                    }

                                    iconIndex = ((Item)listsByType[selectedRole].elementAt(listIndex)).iconIndex;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 1:
                        if (data.equipments[GameState.roles[selectedRole].equipSlot] == null) {
                            slotName = "（未装备）";
                        } else {
                            slotName = data.equipments[GameState.roles[selectedRole].equipSlot].name;
                        }

                        itemCount = GameState.getInstance().equipBag.size();
                        switch (subState) {
                            case 0:
                                if (data.equipments[GameState.roles[selectedRole].equipSlot] != null) {
                                    if (itemDescription == null) {
                                        itemDescription = data.equipments[GameState.roles[selectedRole].equipSlot].description;
                                    }

                                    // Equipment and accessories both keep their icon column in iconIndex.
                                    iconIndex = data.equipments[GameState.roles[selectedRole].equipSlot].iconIndex;
                                } else {
                                    iconIndex = -1;
                                    itemDescription = "未装备";
                                }
                                break;
                            case 1:
                                if (itemCount > 0) {
                                    if (itemTitle == null) {
                                        itemTitle = ((RecordData2)GameState.getInstance().equipBag.elementAt(listIndex)).name;
                                    }

                                    if (itemDescription == null) {
                                        itemDescription = ((RecordData2)GameState.getInstance().equipBag.elementAt(listIndex)).description;
                                    }

                                    iconIndex = ((RecordData2)GameState.getInstance().equipBag.elementAt(listIndex)).iconIndex;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        if (data.accessories[GameState.roles[selectedRole].equipSlot] == null) {
                            slotName = "（未装备）";
                        } else {
                            slotName = data.accessories[GameState.roles[selectedRole].equipSlot].name;
                        }

                        itemCount = GameState.getInstance().accessoryBag.size();

                        switch (subState) {
                            case 0:
                                if (data.accessories[GameState.roles[selectedRole].equipSlot] != null) {
                                    if (itemDescription == null) {
                                        itemDescription = data.accessories[GameState.roles[selectedRole].equipSlot].description;
                                    }

                                    iconIndex = data.accessories[GameState.roles[selectedRole].equipSlot].iconIndex;
                                } else {
                                    iconIndex = -1;
                                    itemDescription = "未装备";
                                }
                                break;
                            case 1:
                                if (itemCount > 0) {
                                    if (itemTitle == null) {
                                        itemTitle = ((RecordData)GameState.getInstance().accessoryBag.elementAt(listIndex)).name;
                                    }

                                    // Accessory descriptions are prefixed with the entry's name
                                    // and a comma; the other categories use the description alone.
                                    if (itemDescription == null) {
                                        itemDescription = itemTitle + ","
                                                + ((RecordData)GameState.getInstance().accessoryBag.elementAt(listIndex)).description;
                                    }

                                    iconIndex = ((RecordData)GameState.getInstance().accessoryBag.elementAt(listIndex)).iconIndex;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }

                // Layout runs once per cache reset: a key press nulls descriptionLines, and it is
                // rebuilt here from the new itemDescription after the renderer is reset.
                if (descriptionLines == null && itemDescription != null) {
                    screen.textRenderer.reset();
                    descriptionLines = screen.textRenderer.layoutText(itemDescription, 7);
                }
                return;
            default:
                return;
        }

        // Reached only from state 1, or state 0 with one role. category here is the value paint
        // last copied from cursor in state 1.
        switch (category) {
            case 0:
                icon = screen.weaponIcons;
                break;
            case 1:
                icon = screen.equipIcons;
                break;
            case 2:
                icon = screen.accessoryIcons;
        }
    }

    /**
     * Draws the frame shared by all states, then the view of the current state, and in states 2
     * and 3 the highlighted icon box of the chosen slot row. It also changes scrollPixelX and, in
     * state 1, category, so the order of paint and update calls affects the state.
     */
    public final void paint(Graphics graphics, int x, int y) {
        // One list row is the font height plus one pixel.
        int rowHeight = GameUtil.fontHeight + 1;

        GameUtil.drawFrame(graphics, screen.kuang2Slices, 49, 179, 144, 54);

        switch (state) {
            case 0:
                int k;
                GameUtil.drawFrame(graphics, screen.kuang1Slices, 63, 99, 120, 72);

                if (screen.active) {
                    graphics.setColor(16771588);
                    // Arrows appear only at rest and with more than one role. The left arrow shows
                    // at the start position or after a right rotation, and the right arrow,
                    // mirrored with transform 2 (Sprite.TRANS_MIRROR), shows at the start position
                    // or after a left rotation. Each is offset by the owner's animation frame.
                    if (atCenter && GameState.roles.length > 1) {
                        if (movingRight || !movingRight && !movingLeft) {
                            GameUtil.drawImage(graphics, screen.arrowImage, 105 - screen.getAnimFrame(), 139, 24);
                        }

                        if (movingLeft || !movingRight && !movingLeft) {
                            GameUtil.drawRegion(graphics, screen.arrowImage, 0, 0, screen.arrowImage.getWidth(), screen.arrowImage.getHeight(), 2, 135 + screen.getAnimFrame(), 139, 20);
                        }
                    }
                } else {
                    graphics.setColor(9672959);
                }

                // Portraits are drawn in drawOrder at (90 + x, 141 + y), so later entries overlap
                // earlier ones.
                for (k = 0; k < GameState.roles.length; ++k) {
                    GameState.roles[drawOrder[k]].faceAnim.draw(graphics, frames[drawOrder[k]], 90 + xOffsets[drawOrder[k]], 144 + yOffsets[drawOrder[k]] - 3, false);
                }

                graphics.setColor(16777215);
                graphics.drawString("请选择人物", 120, 190, 17);
                break;
            case 1:
                // Draws the three slot rows. Only the highlight frame at cursor depends on
                // screen.active.
                for (int i = 0; i < visibleCount; ++i) {
                    graphics.setColor(13817087);
                    graphics.fillRoundRect(47, 98 + i * 23, 21, 21, 3, 3);
                    graphics.drawRoundRect(47, 98 + i * 23, 21, 21, 3, 3);
                    GameUtil.drawFrame(graphics, screen.kuang3Slices, 72, 98 + i * 24, 121, 22);
                }

                if (screen.active) {
                    GameUtil.drawFrame(graphics, screen.kuang1Slices, 72, 98 + cursor * 24, 121, 22);
                }

                graphics.setColor(65535);

                String weaponSlotName;
                // Each row shows the name equipped for selectedRole and, when the slot is filled,
                // its icon: column iconIndex * 18 of an 18 by 18 strip.
                if (data.weapons[GameState.roles[selectedRole].equipSlot] == null) {
                    weaponSlotName = "（未装备）";
                } else {
                    weaponSlotName = data.weapons[GameState.roles[selectedRole].equipSlot].name;
                    GameUtil.drawRegion(graphics, screen.weaponIcons, data.weapons[GameState.roles[selectedRole].equipSlot].iconIndex * 18, 0, 18, 18, 0, 49, 100, 20);
                }

                graphics.drawString(weaponSlotName, 132, 100, 17);

                String equipmentSlotName;
                if (data.equipments[GameState.roles[selectedRole].equipSlot] == null) {
                    equipmentSlotName = "（未装备）";
                } else {
                    equipmentSlotName = data.equipments[GameState.roles[selectedRole].equipSlot].name;
                    GameUtil.drawRegion(graphics, screen.equipIcons, data.equipments[GameState.roles[selectedRole].equipSlot].iconIndex * 18, 0, 18, 18, 0, 49, 123, 20);
                }

                graphics.drawString(equipmentSlotName, 132, 124, 17);

                String accessorySlotName;
                if (data.accessories[GameState.roles[selectedRole].equipSlot] == null) {
                    accessorySlotName = "（未装备）";
                } else {
                    accessorySlotName = data.accessories[GameState.roles[selectedRole].equipSlot].name;
                    GameUtil.drawRegion(graphics, screen.accessoryIcons, data.accessories[GameState.roles[selectedRole].equipSlot].iconIndex * 18, 0, 18, 18, 0, 49, 146, 20);
                }

                graphics.drawString(accessorySlotName, 132, 148, 17);
                // The slot name slid up in state 2 glides back down. scrollPixelX drops 12 per
                // call, and the name is drawn only while the value is still above 0, so from 48 it
                // is drawn at 36, 24 and 12 and then stops.
                if (scrollPixelX > 0) {
                    scrollPixelX -= 12;
                } else {
                    scrollPixelX = 0;
                }

                if (scrollPixelY > 0) {
                    scrollPixelY -= 12;
                } else {
                    scrollPixelY = 0;
                }

                if (scrollPixelX > 0 || scrollPixelY > 0) {
                    graphics.drawString(slotName, 132, 98 + cursor * 23 - scrollPixelX + 3, 17);
                    graphics.setClip(0, 0, 240, 320);
                }

                String categoryName = null;
                // Copying cursor into category on every paint keeps prepareDisplay's icon sheet
                // choice in step with the highlighted row.
                category = cursor;

                switch (category) {
                    case 0:
                        categoryName = "武器";
                        break;
                    case 1:
                        categoryName = "防具";
                        break;
                    case 2:
                        categoryName = "饰品";
                }

                graphics.setColor(16777215);
                graphics.drawString(categoryName, 120, 200, 17);
                break;
            case 2:
                GameUtil.drawFrame(graphics, screen.kuang1Slices, 72, 88, 121, 83);
                // Slides the slot name up from its state 1 row toward the top. scrollPixelX grows
                // by 12 until it is at least cursor * 23, which is 24 for row 1 and 48 for row 2;
                // row 0 needs no slide.
                if (98 + cursor * 23 - scrollPixelX > 98) {
                    scrollPixelX += 12;
                }

                int listX;
                int listY;
                int col;
                String text;
                switch (subState) {
                    case 1:
                        // The focus box is drawn at listY + rowInView * rowHeight, the same top
                        // edge as the focused entry's text.
                        graphics.setColor(325371);
                        graphics.drawRoundRect(73, 103 + rowInView * rowHeight + rowHeight, 118, 21, 3, 3);
                        break;
                }

                // Only rows from scrollOffset up to pageSize entries are drawn, while col counts
                // every row visited.
                listY = rowHeight + 103;
                listX = 77;
                col = 0;
                if (itemCount > 0) {
                    graphics.setColor(16777215);

                    text = null;
                    int count = 0;

                    for (k = scrollOffset; k < itemCount; ++k) {
                        switch (category) {
                            case 0:
                                text = ((Item)listsByType[selectedRole].elementAt(k)).name;
                                count = ((Item)listsByType[selectedRole].elementAt(k)).count;
                                break;
                            case 1:
                                text = ((RecordData2)GameState.getInstance().equipBag.elementAt(k)).name;
                                count = ((RecordData2)GameState.getInstance().equipBag.elementAt(k)).count;
                                break;
                            case 2:
                                text = ((RecordData)GameState.getInstance().accessoryBag.elementAt(k)).name;
                                count = ((RecordData)GameState.getInstance().accessoryBag.elementAt(k)).count;
                        }

                        if (k < pageSize + scrollOffset
                                && col < pageSize) {
                            graphics.drawString(text, listX, listY + col * rowHeight, 20);
                            // Each visible entry's stack count is drawn with the owner's digit
                            // images, 105 pixels to the right of its name.
                            GameUtil.drawNumber(graphics, count, listX + 105, listY + 3 + col * rowHeight + 3, screen.numberImage, screen.digitWidth, screen.digitHeight, 24);
                        }

                        ++col;
                    }

                    graphics.setColor(16763904);

                    // The focused entry's cached title is drawn again in the highlight color over
                    // its row.
                    if (subState == 1) {
                        graphics.drawString(itemTitle, listX, listY + rowInView * rowHeight, 20);
                    }
                } else {
                    graphics.setColor(16763904);
                    // An empty list shows a placeholder in the first list row instead of entries.
                    graphics.drawString("（空）", listX + 55, listY + rowHeight, 17);
                }

                switch (subState) {
                    case 0:
                        graphics.setColor(2630042);
                        break;
                    case 1:
                        graphics.setColor(5133803);
                }

                // With focus on the slot, a box frames the slid slot name instead. rowInView is 0
                // then, so only cursor and scrollPixelX place the box.
                if (subState != 1) {
                    graphics.setColor(325371);
                    graphics.drawRect(74, 98 + cursor * 23 - scrollPixelX + 3 + rowInView * rowHeight, 116, 19);
                }

                graphics.setColor(65535);

                // slotName follows scrollPixelX, so once the slide ends it sits near the top of
                // the frame whichever row was chosen.
                graphics.drawString(slotName, 132, 98 + cursor * 23 - scrollPixelX + 3, 17);
                graphics.setClip(0, 0, 240, 320);
                if (descriptionLines != null) {
                    // The laid-out description scrolls in the bottom frame, two lines at a time
                    // per the call's arguments.
                    screen.textRenderer.drawScrolling(graphics, descriptionLines, 52, 191, 20, 2, 16777215);
                }
                break;
            case 3:
                GameUtil.drawFrame(graphics, screen.kuang1Slices, 85, 88, 71, 85);
                if (options != null) {
                    graphics.setColor(325371);
                    // Options are centred in an 84-pixel band. The shift binds more loosely than
                    // the minus, so the offset is (84 - rowHeight * n) / 2. With rowHeight 14 and
                    // two options it is 28, which puts the rows at 126 and 140.
                    graphics.drawRect(87, 98 + (84 - rowHeight * options.length >> 1) + optionIndex * rowHeight, 66, rowHeight);
                    graphics.setColor(16777215);

                    for (k = 0; k < options.length; ++k) {
                        graphics.drawString(actionNames[options[k]], 120, 98 + (84 - rowHeight * options.length >> 1) + k * rowHeight, 17);
                    }
                }

                graphics.setColor(16777215);
                graphics.drawString("请选择", 120, 200, 17);
                break;
        }

        // In states 2 and 3 the chosen slot's icon box is drawn highlighted at cursor, using the
        // sheet picked in state 1. iconIndex -1 leaves the box empty.
        if (state != 0 && state != 1) {
            graphics.setColor(13817087);
            graphics.fillRoundRect(47, 98 + cursor * 23, 21, 21, 3, 3);
            graphics.setColor(16771588);
            graphics.drawRoundRect(47, 98 + cursor * 23, 21, 21, 3, 3);
            graphics.drawRoundRect(48, 99 + cursor * 23, 19, 19, 3, 3);
            if (iconIndex != -1) {
                GameUtil.drawRegion(graphics, icon, iconIndex * 18, 0, 18, 18, 0, 49, 100 + cursor * 23, 20);
            }
        }
    }

    /**
     * Sets item.count to 1 and appends the item. An empty list always takes it; a non-empty list
     * takes it only when no element has item.id, since a stacked weapon is already listed.
     */
    private void addToList(int role, Item item) {
        boolean found = false;
        if (listsByType[role].size() > 0) {
            for (int k = 0; k < listsByType[role].size(); ++k) {
                if (((Item)listsByType[role].elementAt(k)).id == item.id) {
                    found = true;
                    break;
                }
            }

            if (found) {
                return;
            }
        }

        // Only a new id reaches this point. The list keeps the same reference that was passed in,
        // so count is set on that object.
        item.count = 1;
        listsByType[role].addElement(item);
    }
}
