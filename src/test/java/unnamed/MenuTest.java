/*
 * Drives the map's in-game menu through its four tabs after the elder's gifts have filled the bags
 * and added 石头 to the party. Each test opens a tab with openTab, presses keys, and checks screen
 * pixels against the colour constants. It also reads menu internals by reflection through
 * Play.field, such as roleTab, equipmentTab and systemTab. Changes are verified on the shared
 * GameState: equipped slots, bag entries formatted by entry, HP and MP limits, battle potion
 * slots, energy, sound and music.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu the left soft key opens on the map: status, equipment, items and system. */
public class MenuTest {
    /**
     * Colours the tests look for at fixed screen points: text, the yellow highlight, the three
     * equipment icons and the magic popup's background.
     */
    static final int WHITE = 0xFFFFFF, YELLOW = 0xFFDC00, WEAPON_ICON = 0xC8C8DC, ARMOUR_ICON = 0x966E46,
            ACCESSORY_ICON = 0x78DC78, POPUP = 0x465082;
    private GameState state;
    private MapScene map;
    private Actor2 hero;

    /** A new game after the elder's gifts: gold, items, weapons, armour, accessories, magic, a mission and 石头. */
    @Before
    public void setUp() {
        map = Play.toMap();
        state = GameState.getInstance();
        // Holds UP for 60 frames to stand below the elder, then releases it before talking.
        GameCanvas.keyState = Play.UP;
        Play.frames(60);
        GameCanvas.keyState = 0;
        Play.key(Play.OK);
        // Up to 300 OK presses accept his offer and run his reward script to its end.
        for (int i = 0; i < 300 && ScriptPlayer.getInstance().active; i++) {
            Play.key(Play.OK);
        }
        Play.frames(10);
        hero = GameState.roles[0];
        // Two roles confirm that the gifts, 石头 among them, were given.
        assertEquals(2, GameState.roles.length);
    }

    /** Opens the menu and enters tab n (0 status, 1 equipment, 2 items, 3 system). */
    private void openTab(int n) {
        Play.key(Play.LSOFT);
        // map.state 1 means the menu is open on its tab row.
        assertEquals(1, map.state);
        for (int i = 0; i < n; i++) {
            Play.key(Play.RIGHT);
        }
        Play.key(Play.OK);
    }

    private MainMenu menu() {
        return (MainMenu) Play.field(map, "mainMenu");
    }

    /** The bag entry of the given id and its count, as "name x count", or null. */
    static String entry(Vector bag, int id) {
        for (int i = 0; i < bag.size(); i++) {
            Object o = bag.elementAt(i);
            // Matches on the id field by reflection, so any bag record with id, name and count
            // fields works; the first match wins.
            if (((Integer) Play.field(o, "id")).intValue() == id) {
                return Play.field(o, "name") + " x" + Play.field(o, "count");
            }
        }
        return null;
    }

    @Test
    public void statusShowsEachMembersEquipmentBarsAndMagic() {
        // The three setters called with 0, 0 are expected to equip the hero so that all three
        // icons are drawn.
        state.setWeapon(0, 0);
        state.setEquipment(0, 0);
        state.setAccessory(0, 0);
        openTab(0);
        Play.frames(2);
        assertEquals(WEAPON_ICON, Play.pixel(63, 155));
        assertEquals(ARMOUR_ICON, Play.pixel(88, 155));
        assertEquals(ACCESSORY_ICON, Play.pixel(113, 155));
        // One pixel of the HP digits, at 104, 186, is expected to be white.
        assertEquals("the HP number is seven pixels high", WHITE, Play.pixel(104, 186));
        // RIGHT turns to the second member.
        Play.key(Play.RIGHT);
        assertFalse("石头 has nothing equipped", Play.pixel(63, 155) == WEAPON_ICON);
        // Two OKs open 石头's magic list and then the popup for its first entry.
        Play.key(Play.OK);
        Play.key(Play.OK);
        Play.frames(10);
        assertEquals("the magic popup is open", POPUP, Play.pixel(50, 200));
        Object status = Play.field(menu(), "roleTab");
        assertEquals("棍击", Play.field(status, "title"));
        assertEquals("重击敌人", Play.field(status, "description"));
    }

    @Test
    public void magicHighlightStaysInTheThreeRowWindow() {
        // Four more magics make the list longer than the three-row window.
        for (int id = 1; id < 5; id++) {
            hero.magicList.addElement(state.loadMagic(id, 1, false));
        }
        openTab(0);
        Play.key(Play.OK);
        for (int i = 0; i < 4; i++) {
            Play.key(Play.DOWN);
        }
        // After four DOWN presses the highlight must stay inside the window, at y 201 and not at
        // 251.
        assertEquals(YELLOW, Play.pixel(53, 201));
        assertFalse(Play.pixel(53, 251) == YELLOW);
    }

    @Test
    public void theMagicPopupClosesWhenTheRowMovesWhileItCloses() {
        for (int id = 1; id < 4; id++) {
            hero.magicList.addElement(state.loadMagic(id, 1, false));
        }
        openTab(0);
        Play.key(Play.OK);
        // Two DOWN presses reach the third row before OK opens its popup.
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.frames(10);
        assertEquals(POPUP, Play.pixel(50, 200));
        // RSOFT starts closing the popup and the two UP presses arrive while it closes; 20 frames
        // later it must be gone.
        Play.key(Play.RSOFT);
        Play.key(Play.UP);
        Play.key(Play.UP);
        Play.frames(20);
        assertFalse(Play.pixel(50, 200) == POPUP);
    }

    @Test
    public void aRotationIsUndoneBeforeTheNextKeyCounts() {
        // 小月 joins with her sprites loaded, giving three members to rotate through.
        Actor2 xiaoyue = GameState.loadRole(2);
        xiaoyue.loadSprites();
        state.addRole(xiaoyue);
        openTab(1);
        Play.key(Play.RIGHT);
        // Twelve frames let the rotation finish; LEFT then RIGHT must undo it and redo it, leaving
        // selectedRole at 0.
        Play.frames(12);
        Play.key(Play.LEFT);
        Play.key(Play.RIGHT);
        Play.frames(12);
        assertEquals("the hero is back in front", Byte.valueOf((byte) 0), Play.field(Play.field(menu(), "equipmentTab"), "selectedRole"));
    }

    @Test
    public void equipmentEquipsFromTheBagAtTheRightLevelAndUnequips() {
        openTab(1);
        // Into the hero's weapon slot, then down the weapon list to 宝剑.
        Play.key(Play.OK);
        Play.key(Play.OK);
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.key(Play.OK);
        // The level check refuses it and the slot stays empty.
        assertEquals("宝剑 needs level 10; 短棍 is not listed for a sword", "等级不够", menu().message);
        assertNull(state.weapons[0]);
        Play.key(Play.UP);
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertEquals("木剑", state.weapons[0].name);
        // 木剑 adds 5 to the hero's weapon bonus, and its only unit leaves the bag.
        assertEquals(5, state.getWeaponBonus(hero));
        assertNull(entry(state.weaponBag, 0));
        assertEquals("the next sword stays", "宝剑 x1", entry(state.weaponBag, 4));
        // OK, OK on the equipped slot unequip 木剑 back into the bag.
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertNull(state.weapons[0]);
        assertEquals("木剑 x1", entry(state.weaponBag, 0));
        // At level 10 the same 宝剑 is accepted.
        hero.level = 10;
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertEquals("宝剑", state.weapons[0].name);
    }

    @Test
    public void unequippingAStackedWeaponKeepsItsCount() {
        // A second 木剑, so that equipping one leaves one in the bag.
        state.addWeapon(0, 1, true);
        openTab(1);
        Play.key(Play.OK);
        Play.key(Play.OK);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertEquals("木剑 x1", entry(state.weaponBag, 0));
        Play.key(Play.UP);
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertNull(state.weapons[0]);
        // Unequipping adds back to the stacked entry, making x2 without a new bag row, so the bag
        // still holds three kinds.
        assertEquals("木剑 x2", entry(state.weaponBag, 0));
        assertEquals(3, state.weaponBag.size());
    }

    @Test
    public void discardingTheTopRowsLastWeaponKeepsTheListInView() {
        state.addWeapon(1, 1, true);
        openTab(1);
        Play.key(Play.OK);
        Play.key(Play.OK);
        for (int i = 0; i < 3; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.UP);
        Play.key(Play.OK);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        assertNull("宝剑 is discarded", entry(state.weaponBag, 4));
        Object equipment = Play.field(menu(), "equipmentTab");
        // Once the discarded row is gone, the scrolled list must return to offset 0 with row 0 in
        // view.
        assertEquals(Short.valueOf((short) 0), Play.field(equipment, "scrollOffset"));
        assertEquals(Byte.valueOf((byte) 0), Play.field(equipment, "rowInView"));
    }

    @Test
    public void unequippingAnAccessoryClampsHpToTheMaximumLeft() {
        openTab(1);
        Play.key(Play.OK);
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertEquals("护身符", state.accessories[0].name);
        // The charm raises the maximum HP from 120 to 170.
        assertEquals(170, state.getMaxHp(hero));
        hero.hp = 170;
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertNull(state.accessories[0]);
        // At 170 HP, unequipping clamps HP to the new maximum of 120, while MP stays at 40.
        assertEquals(120, hero.hp);
        assertEquals(40, hero.mp);
    }

    /** Uses the bag's first item, 小还丹, on the second member, 石头. */
    private void useFirstItemOnStone() {
        openTab(2);
        Play.key(Play.OK);
        Play.key(Play.OK);
        // LEFT turns the target to 石头, and 12 frames let the rotation end.
        Play.key(Play.LEFT);
        Play.frames(12);
        Play.key(Play.OK);
        Play.key(Play.OK);
    }

    @Test
    public void itemsHealOneMemberOrTheWholePartyAndTheLastUnitLeaves() {
        Actor2 stone = GameState.roles[1];
        hero.hp = 10;
        stone.hp = 100;
        useFirstItemOnStone();
        assertEquals(10, hero.hp);
        // 100 + 50 = 150, and the stack of three 小还丹 drops to two.
        assertEquals("小还丹 on 石头", 150, stone.hp);
        assertEquals("小还丹 x2", entry(state.itemBag, 0));
        for (int i = 0; i < 3; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.OK);
        Play.key(Play.OK);
        Play.key(Play.OK);
        // From 10 the hero gains 100 to reach 110, while 石头's 150 is unchanged.
        assertEquals("回春散 heals the party up to its maximum", 110, hero.hp);
        assertEquals(150, stone.hp);
        Play.key(Play.OK);
        assertNull("the last 回春散 leaves the bag", entry(state.itemBag, 2));
        // The battle potion slot at index 2 stays in the list with a count of 0.
        assertEquals("its battle slot holds none", 0, ((ItemRecord) state.potions.elementAt(2)).count);
        Play.key(Play.OK);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        // OK, DOWN, OK discard item 8.
        assertNull("discarded", entry(state.itemBag, 8));
    }

    @Test
    public void afterAUseOnAnotherMemberTheNextGoesToTheOneInFront() {
        Actor2 stone = GameState.roles[1];
        hero.hp = 10;
        stone.hp = 10;
        useFirstItemOnStone();
        int healed = stone.hp;
        Play.key(Play.OK);
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertEquals(healed, stone.hp);
        // Both start at 10. After one 小还丹 on 石头 he has 60, and the next use must give the hero the
        // same 60.
        assertEquals("the hero is shown in front", healed, hero.hp);
    }

    @Test
    public void questItemsAreRefusedAndMountFoodWaitsForTheMount() {
        // Adds item 13, the 虎粮 that is fed later.
        state.addItem(13, 1, true);
        openTab(2);
        for (int i = 0; i < 4; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.OK);
        // Quest items such as 鱼饵 answer 不能使用.
        assertEquals("鱼饵", "不能使用", menu().message);
        Play.frames(12);
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        assertTrue("虎粮 before the mount", menu().messageShown);
        // Two RSOFT presses leave the menu; with showHud set, the mount food is expected to be
        // usable afterwards.
        Play.key(Play.RSOFT);
        Play.key(Play.RSOFT);
        state.showHud = true;
        openTab(2);
        for (int i = 0; i < 6; i++) {
            Play.key(Play.DOWN);
        }
        Play.key(Play.OK);
        Play.key(Play.OK);
        Play.key(Play.OK);
        Play.key(Play.OK);
        // Feeding sets energy to 20 and uses up the single unit.
        assertEquals(20, state.energy);
        assertNull(entry(state.itemBag, 13));
    }

    @Test
    public void systemOpensTheSlotsListsMissionsAndSwitchesMusic() throws Exception {
        openTab(3);
        Play.key(Play.OK);
        Play.frames(2);
        // The save slots are drawn with the yellow highlight at 49, 100.
        assertEquals("the save slots", YELLOW, Play.pixel(49, 100));
        Play.key(Play.RSOFT);
        Play.frames(2);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.frames(2);
        Object system = Play.field(menu(), "systemTab");
        // The second system entry lists missions, and the elder's mission is the one selected.
        assertEquals("清剿山贼", Play.field(system, "selectedTitle"));
        assertEquals("村长托付：赶走山路上的山贼。", Play.field(system, "selectedText"));
        Play.key(Play.RSOFT);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.key(Play.OK);
        // In the music setting, the first option enables sound and creates a player; the second
        // disables sound and drops the player.
        assertTrue(state.soundEnabled);
        assertNotNull("the map's music plays", Play.field(MusicPlayer.getInstance(), "player"));
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        assertFalse(state.soundEnabled);
        assertNull(Play.field(MusicPlayer.getInstance(), "player"));
        Play.key(Play.RSOFT);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.walk(Play.DOWN, 5);
        // After five steps down, help is expected to have scrolled to 20.
        assertEquals("help scrolls one step a press", 20, Play.field(system, "scrollY"));
    }

    @Test
    public void backToTheTitleStopsTheMusicAndResetsTheGame() {
        state.soundEnabled = true;
        // Starts the map's music so that returning to the title has a player to stop.
        Play.loop.playMusic(state.musicPath, state.musicLoop);
        openTab(3);
        for (int i = 0; i < 4; i++) {
            // Four DOWN presses reach the last system entry.
            Play.key(Play.DOWN);
        }
        Play.key(Play.OK);
        assertNull(Play.field(MusicPlayer.getInstance(), "player"));
        Play.until(MenuScreen.class, 100);
        // The reset empties gold, the party beyond the hero, and the missions.
        assertEquals(0, state.gold);
        assertEquals(1, GameState.roles.length);
        assertEquals(0, state.missions.size());
    }
}
