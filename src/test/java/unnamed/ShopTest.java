/*
 * Drives the merchant's gold shop and the paid shop. The gold shop is reached by walking to the
 * merchant and talking until the map is in state 2; the paid shop opens with the right soft key
 * into state 3. The gold-shop tests buy and sell, and check the refusals and cursor rules. The
 * paid-shop tests read the shop's private pending task to see whether a purchase is running,
 * cancel it or complete it with onSuccess. They then check the rewards, the refusals and the save
 * reminder.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The merchant's gold shop and the paid shop. */
public class ShopTest {
    private GameState state;
    private MapScene map;

    @Before
    public void setUp() {
        map = Play.toMap();
        state = GameState.getInstance();
    }

    /** Walks to the merchant and talks until his script opens the shop. */
    private ShopMenu2 talkToTheMerchant() {
        GameCanvas.keyState = Play.LEFT;
        // LEFT stays held until x is at most 120, then 30 frames of UP face the merchant.
        while (map.hero.posX > 120) {
            Play.frames(1);
        }
        GameCanvas.keyState = Play.UP;
        Play.frames(30);
        GameCanvas.keyState = 0;
        Play.frames(1);
        // OK is pressed up to 20 times to page through his dialog until the shop opens; the assert
        // fails if it never does.
        for (int i = 0; i < 20 && map.state != 2; i++) {
            Play.key(Play.OK);
        }
        assertEquals(2, map.state);
        return map.shop;
    }

    /** Opens the paid shop with the map's right soft key (MapScene state 3). */
    private ShopMenu openThePaidShop() {
        Play.key(Play.RSOFT);
        assertEquals(3, map.state);
        assertTrue(state.paidShopOpen);
        return (ShopMenu) Play.field(map, "paidShop");
    }

    /**
     * Null when no purchase is pending, as after a cancel or a refused offer.
     */
    private static MiniGameRunner purchase(ShopMenu shop) {
        return (MiniGameRunner) Play.field(shop, "pendingTask");
    }

    @Test
    public void goldShopSellsItsStockForGoldAndTheBagSellsForATenth() {
        state.gold = 250;
        ShopMenu2 shop = talkToTheMerchant();
        // DOWN and two OKs buy one at 100 gold: 250 becomes 150, then 50, and a third buy at 50 is
        // refused with the gold untouched.
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertEquals(150, state.gold);
        assertEquals("木剑 x1", MenuTest.entry(state.weaponBag, 0));
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertEquals("bought again, it stacks", "木剑 x2", MenuTest.entry(state.weaponBag, 0));
        assertEquals(50, state.gold);
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertEquals("金币不够", Play.field(shop, "message"));
        assertEquals(50, state.gold);
        assertEquals("木剑 x2", MenuTest.entry(state.weaponBag, 0));
        Play.key(Play.RSOFT);
        Play.key(Play.RSOFT);
        // The two RSOFTs back out of the buy list; RIGHT picks the sell side, and selling one
        // returns a tenth of 100, so 50 becomes 60.
        Play.key(Play.RIGHT);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertEquals(60, state.gold);
        assertEquals("木剑 x1", MenuTest.entry(state.weaponBag, 0));
        Play.key(Play.RSOFT);
        Play.key(Play.RSOFT);
        assertEquals(0, map.state);
        // Two frames let the map drop the closed shop and the merchant's script finish.
        Play.frames(2);
        assertNull(map.shop);
        assertFalse("the merchant's script ends", ScriptPlayer.getInstance().active);
        assertNull(state.shopWeapons);
    }

    @Test
    public void questItemsAreNotSoldReturnSellsNothingAndTheLastUnitLeaves() {
        // Item 12 is the quest item and item 0 a normal one, so the sell list holds both.
        state.addItem(12, 1, true);
        state.addItem(0, 1, true);
        ShopMenu2 shop = talkToTheMerchant();
        Play.key(Play.RIGHT);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertEquals("任务道具，不能出售", Play.field(shop, "message"));
        assertEquals(0, state.gold);
        assertEquals("鱼饵 x1", MenuTest.entry(state.itemBag, 12));
        // Choosing 返回 sells nothing; OK, UP, OK then sell item 0 for 5, a tenth of 50.
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        assertEquals("返回 sells nothing", 0, state.gold);
        assertEquals("小还丹 x1", MenuTest.entry(state.itemBag, 0));
        Play.key(Play.OK);
        Play.key(Play.UP);
        Play.key(Play.OK);
        assertEquals("a tenth of 50", 5, state.gold);
        assertNull(MenuTest.entry(state.itemBag, 0));
        // The emptied bag entry is gone, but the potion list keeps its record at count 0.
        assertEquals(0, ((ItemRecord) state.potions.elementAt(0)).count);
    }

    @Test
    public void sellingTheLastUnitOnTheTopRowKeepsTheHighlightOnTheList() {
        // Seven weapons make the sell list scroll.
        for (int id = 0; id < 7; id++) {
            state.addWeapon(id, 1, true);
        }
        ShopMenu2 shop = talkToTheMerchant();
        Play.key(Play.RIGHT);
        // Seven DOWNs and then three UPs leave weapon 3 on the top visible row, cursorRow 0;
        // selling it removes that row while the offset stays 2.
        for (int i = 0; i < 7; i++) {
            Play.key(Play.DOWN);
        }
        for (int i = 0; i < 3; i++) {
            Play.key(Play.UP);
        }
        Play.key(Play.OK);
        Play.key(Play.OK);
        assertNull(MenuTest.entry(state.weaponBag, 3));
        assertEquals(Integer.valueOf(2), Play.field(shop, "scrollOffset"));
        assertEquals(Byte.valueOf((byte) 0), Play.field(shop, "cursorRow"));
    }

    @Test
    public void paidOffersStartAnSmsPurchaseThatStaysUnpaid() {
        // showHud opens the offers gated on it; without it, the second row answers 时机未到, as the
        // last test shows.
        state.showHud = true;
        ShopMenu shop = openThePaidShop();
        // Each of the six rows starts a running purchase with its notice drawn; RSOFT cancels it,
        // clearing the pending task, and DOWN moves to the next row.
        for (int row = 0; row < 6; row++) {
            Play.key(Play.OK);
            assertTrue("offer " + row, purchase(shop).running);
            Play.frames(1);
            assertEquals("the billing notice", 0, Play.pixel(30, 150));
            Play.key(Play.RSOFT);
            assertNull(purchase(shop));
            Play.key(Play.DOWN);
        }
        // No reward was given: gold, weapons, bonus, levels and experience all keep their new-game
        // values.
        assertEquals(0, state.gold);
        assertEquals(0, state.weaponBag.size());
        assertFalse(state.bonusEnabled);
        assertEquals(1, GameState.roles[0].level);
        assertEquals(1, state.level);
        assertEquals(0, state.experience);
        Play.key(Play.RSOFT);
        assertEquals(0, map.state);
        assertFalse(state.paidShopOpen);
        // Leaving with nothing bought shows no save text.
        assertNull("no reminder to save", map.textLines);
    }

    @Test
    public void aPaidAnswerAppliesEachReward() {
        state.showHud = true;
        ShopMenu shop = openThePaidShop();
        for (int row = 0; row < 6; row++) {
            Play.key(Play.OK);
            // onSuccess completes each purchase as a paid answer would.
            purchase(shop).onSuccess();
            Play.frames(1);
            Play.key(Play.DOWN);
        }
        // The six rewards together give 28000 gold, weapon 17, equipment 35, accessory 19, 99 of
        // item 8 and the bonus flag. They also raise role level from 1 to 6, and state level from
        // 1 to 2 with experience 3.
        assertEquals(28000, state.gold);
        assertEquals("倚天剑 x1", MenuTest.entry(state.weaponBag, 17));
        assertNotNull(MenuTest.entry(state.equipBag, 35));
        assertNotNull(MenuTest.entry(state.accessoryBag, 19));
        assertEquals("回魂丹 x99", MenuTest.entry(state.itemBag, 8));
        assertTrue(state.bonusEnabled);
        assertEquals(6, GameState.roles[0].level);
        assertEquals(2, state.level);
        assertEquals(3, state.experience);
        Play.key(Play.RSOFT);
        // After the paid purchases, leaving the shop sets the text lines the message names.
        assertNotNull("请尽快保存！", map.textLines);
    }

    @Test
    public void offersNotYetOpenOrUsedUpAreRefused() {
        ShopMenu shop = openThePaidShop();
        // Row 1 without showHud is refused with 时机未到 and starts nothing; with showHud and
        // bonusEnabled already set, it answers 已经购买！ instead.
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        assertEquals("时机未到", map.message);
        Play.frames(1);
        assertNull(purchase(shop));
        state.showHud = true;
        state.bonusEnabled = true;
        Play.key(Play.OK);
        assertEquals("已经购买！", map.message);
        assertNull(purchase(shop));
        // With state.level at 4, row 3 refuses as well; the 12 frames let the earlier message
        // clear first.
        state.level = 4;
        Play.key(Play.DOWN);
        Play.key(Play.DOWN);
        Play.frames(12);
        assertNull(map.message);
        Play.key(Play.OK);
        assertEquals("double experience twice at most", "已经购买！", map.message);
        assertNull(purchase(shop));
    }
}
