/*
 * Checks battle rules by playing real battles frame by frame. fight loads fresh enemies with a
 * chosen HP and enters scene 5 with battlePending set, and join adds a party member with its
 * skills. Each test then sends commands through BattleTest.keys and runs to a battle state with
 * BattleTest.playUntil. Results are read at state 3, the next round's commands start at 1, victory
 * is checked at 4 and defeat at 5. setUp restarts the game first, so hero is the new game's first
 * role.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Before;
import org.junit.Test;

/** The rules battles rest on: damage, escape, rewards and level-up, potions and skills. */
public class BattleRulesTest {
    private GameState state;
    private Actor2 hero;

    @Before
    public void setUp() {
        Play.start();
        state = GameState.getInstance();
        hero = GameState.roles[0];
    }

    /** Opens a battle on the mountain path as opcode 3 does, against the given enemies. */
    private void fight(int[] enemies, int hp) {
        state.stage = new MapScene();
        state.stage.mapId = 1;
        state.enemies = new Actor[enemies.length];
        for (int i = 0; i < enemies.length; i++) {
            state.enemies[i] = GameState.loadEnemy(enemies[i]);
            // Both hp and maxHp are overwritten, so the given value sets how long a fight lasts: 1
            // ends it in one blow, and 999 keeps it open for several rounds.
            state.enemies[i].hp = state.enemies[i].maxHp = hp;
        }
        state.battlePending = true;
        state.changeScene((byte) 5);
        Play.until(BattleScreen.class, 100);
        // until waits up to 100 frames for BattleScreen, then two more frames pass before any keys
        // are sent.
        Play.frames(2);
    }

    private Actor2 join(int role, int[] magic) {
        Actor2 member = GameState.loadRole(role);
        for (int i = 0; i < magic.length; i++) {
            member.magicList.addElement(state.loadMagic(magic[i], 1, false));
        }
        state.addRole(member);
        return member;
    }

    @Test
    public void damageIsAttackOverDefenceAndAtLeastOne() {
        Actor bandit = GameState.loadEnemy(0);
        assertEquals("attack 12 - defence 3", 9, GapCalculator.heroDamage(bandit, hero));
        assertEquals(9, CombatUtil.heroDamage(bandit, hero));
        assertEquals("bandit 14 - defence 5", 9, GapCalculator.monsterDamage(hero, bandit));
        state.setWeapon(0, 1);
        // Slot 0 now wields weapon 1 and wears equipment 2. The weapon's 12 gives 9 + 12 = 21, and
        // the armour drops the bandit's raw damage to one or below.
        state.setEquipment(0, 2);
        assertEquals("铁剑 adds 12", 21, GapCalculator.heroDamage(bandit, hero));
        assertEquals("铁甲 leaves nothing: 1", 1, GapCalculator.monsterDamage(hero, bandit));
        // A strong attack deals double, even when the walk ends on its last frame.
        fight(new int[] {0}, 60);
        // critRoll 0 forces the strong attack; with 铁剑 still held, the double hit is 2 x 21 = 42.
        hero.critRoll = 0;
        BattleTest.keys(new int[] {Play.OK, Play.OK});
        AnimationPlayer walk = ((AnimationPlayer[]) Play.field(Play.scene(), "heroAnims"))[0];
        // While state 2 lasts, the walk is pushed to its last frame on every frame, so the hit
        // must land even when the walk ends at once.
        while (BattleTest.battleState() == 2) {
            walk.setFrame(0, walk.getLastFrame(0));
            Play.frames(1);
        }
        assertEquals(60 - 42, state.enemies[0].hp);
    }

    @Test
    public void aFailedEscapeLetsTheEnemiesAct() {
        fight(new int[] {0}, 60);
        state.escapeRoll = 30;
        BattleTest.keys(new int[] {Play.LEFT, Play.OK});
        assertEquals("a roll of 30 or more fails", "逃跑失败", Play.field(Play.scene(), "message"));
        BattleTest.playUntil(3);
        BattleTest.playUntil(1);
        assertFalse("the bandit hit", hero.hp == 120);
        assertEquals(60, state.enemies[0].hp);
        // The roll is used up: it reads -1 after the failed escape.
        assertEquals(-1, state.escapeRoll);
    }

    @Test
    public void victoryGivesFiftyTimesTheBossValuesItsDropsAndALevel() {
        // The second member enters dead, so it must get none of the 200 exp; enemy 1 at 1 hp falls
        // to the first attack.
        join(1, new int[0]).hp = 0;
        fight(new int[] {1}, 1);
        BattleTest.keys(new int[] {Play.OK, Play.OK});
        BattleTest.playUntil(4);
        assertArrayEquals(new String[] {"战斗胜利", "获得:仙丹", "获得:皮甲", "获得:力量戒指", "获得:500金币", "获得:200经验", "云飞等级提升到2级"},
                (String[]) Play.field(Play.scene(), "resultLines"));
        assertEquals(500, state.gold);
        assertEquals("仙丹", ((ItemRecord) state.potions.elementAt(3)).name);
        assertEquals(1, ((ItemRecord) state.potions.elementAt(3)).count);
        assertEquals(2, hero.level);
        // Of the 200 gained, 100 is left over after reaching level 2, with 220 needed for the next
        // level.
        assertEquals("100 of the next 220", 100, hero.exp);
        assertEquals(220, hero.nextExp);
        assertEquals("the new maximum, refilled", 170, hero.hp);
        assertEquals("the dead member gets nothing", 0, GameState.roles[1].exp);
        Play.frames(40);
        assertEquals("and lies still", 11, ((byte[]) Play.field(Play.scene(), "heroActions"))[1]);
    }

    @Test
    public void potionsReviveRestoreMpEachTimeAndAreNotGivenBack() {
        Actor2 second = join(1, new int[0]);
        second.hp = 0;
        second.mp = 0;
        state.addItem(4, 3, true);
        state.addItem(8, 2, true);
        // Item 4 is stocked 3 and item 8 is stocked 2; the bandit's 999 hp keeps the fight open
        // for three rounds.
        fight(new int[] {0}, 999);
        // 回魂丹 (revive column 0) on the fallen member.
        BattleTest.keys(new int[] {Play.RIGHT, Play.RIGHT, Play.OK, Play.RIGHT, Play.RIGHT, Play.OK, Play.OK, Play.DOWN, Play.OK});
        BattleTest.playUntil(3);
        assertFalse(second.dead);
        assertEquals(50, second.hp);
        assertEquals(10, second.mp);
        BattleTest.playUntil(1);
        // Backing out of the next round's commands gives back nothing drunk before.
        BattleTest.keys(new int[] {Play.RSOFT});
        // 2 - 1 = 1: the revive took one item 8.
        assertEquals(1, ((ItemRecord) state.potions.elementAt(8)).count);
        for (int round = 0; round < 2; round++) {
            hero.mp = 0;
            // Each round the hero's mp is zeroed before he drinks item 4, so 30 shows the full
            // restore both times; item 4 ends at 3 - 2 = 1.
            BattleTest.keys(new int[] {Play.RIGHT, Play.RIGHT, Play.OK, Play.RIGHT, Play.OK, Play.OK, Play.UP, Play.OK, Play.OK, Play.OK});
            BattleTest.playUntil(3);
            assertEquals("小灵丹 gives 30 MP in round " + round, 30, hero.mp);
            BattleTest.playUntil(1);
        }
        assertEquals(1, ((ItemRecord) state.potions.elementAt(4)).count);
    }

    @Test
    public void backingOutOfAPotionGivesBackOnlyWhatIsUndone() {
        join(1, new int[0]);
        state.addItem(0, 3, true);
        state.addItem(4, 1, true);
        fight(new int[] {0}, 999);
        // The hero takes a 小还丹; the second member picks a 小灵丹 and backs out of its target.
        BattleTest.keys(new int[] {Play.RIGHT, Play.RIGHT, Play.OK, Play.OK, Play.OK, Play.OK});
        BattleTest.keys(new int[] {Play.RIGHT, Play.RIGHT, Play.OK, Play.RIGHT, Play.OK, Play.OK, Play.RSOFT});
        assertEquals("the hero's 小还丹 stays taken", 2, ((ItemRecord) state.potions.elementAt(0)).count);
        // Item 0 went from 3 to 2 for the hero and stays there. Item 4 is still 1, because the
        // second member's pick was undone before it was used.
        assertEquals(1, ((ItemRecord) state.potions.elementAt(4)).count);
        // He picks a 小还丹 and backs out of it, then out of the round's commands: all come back.
        BattleTest.keys(new int[] {Play.RSOFT, Play.OK, Play.OK, Play.RSOFT, Play.RSOFT, Play.RSOFT, Play.RSOFT});
        // Undoing the whole round as well returns the hero's 小还丹, so item 0 is back at 3.
        assertEquals(3, ((ItemRecord) state.potions.elementAt(0)).count);
    }

    @Test
    public void skillsChargeMpOnceAndHealTheirOwnTargets() {
        hero.magicList.addElement(state.loadMagic(1, 1, false));
        hero.magicList.addElement(state.loadMagic(2, 1, false));
        Actor2 second = join(1, new int[] {4, 5});
        Actor2 third = join(2, new int[0]);
        second.hp = 50;
        state.addItem(0, 1, true);
        fight(new int[] {0}, 999);
        // 疗伤 on the second member, 棍击 on the bandit, and an attack that ends after it.
        BattleTest.keys(new int[] {Play.RIGHT, Play.OK, Play.RIGHT, Play.RIGHT, Play.OK, Play.DOWN, Play.OK});
        BattleTest.keys(new int[] {Play.RIGHT, Play.OK, Play.OK, Play.OK});
        BattleTest.keys(new int[] {Play.OK, Play.OK});
        BattleTest.playUntil(3);
        // 50 + 80 = 130, so 疗伤 heals its own target by 80.
        assertEquals(130, second.hp);
        // Hero mp falls by 15 for 疗伤, and the second member's falls by a single 8 for 棍击, even
        // though an attack is carried out after it.
        assertEquals("疗伤 costs 15", 25, hero.mp);
        assertEquals("棍击 costs 8, once", 12, second.mp);
        BattleTest.playUntil(1);
        // 疗伤 on the second member again, 回春 on all, then a potion picked for the third.
        hero.hp = second.hp = third.hp = 10;
        second.mp = 25;
        BattleTest.keys(new int[] {Play.RIGHT, Play.OK, Play.RIGHT, Play.RIGHT, Play.OK, Play.UP, Play.DOWN, Play.OK});
        BattleTest.keys(new int[] {Play.RIGHT, Play.OK, Play.RIGHT, Play.RIGHT, Play.OK, Play.OK});
        BattleTest.keys(new int[] {Play.RIGHT, Play.RIGHT, Play.OK, Play.OK, Play.OK, Play.DOWN, Play.OK});
        BattleTest.playUntil(3);
        assertEquals("回春 heals everyone", 60, hero.hp);
        assertEquals("10 + 80 + 50", 140, second.hp);
        assertEquals("10 + 50 + 50, at most 90", 90, third.hp);
        assertEquals(0, second.mp);
    }

    @Test
    public void theDefeatTunePlaysOnce() {
        state.soundEnabled = true;
        hero.hp = 1;
        fight(new int[] {1}, 300);
        BattleTest.keys(new int[] {Play.OK, Play.OK});
        BattleTest.playUntil(5);
        Play.frames(1);
        // The MusicPlayer's player one frame after defeat must be the same object five frames
        // later, so the defeat tune is not started again.
        Object tune = Play.field(MusicPlayer.getInstance(), "player");
        Play.frames(5);
        assertSame(tune, Play.field(MusicPlayer.getInstance(), "player"));
    }
}
