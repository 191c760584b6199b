/*
 * Drives battles end to end from a new game. setUp walks the hero onto the mountain path and
 * clicks through its cut-scene; meetBandit or meetChief then starts a fight, and each test feeds
 * command keys one round at a time. battleState reads the battle scene's private state byte, and
 * round and playUntil step frames until that state reaches commands (1) or an end (4, 5), which
 * keeps key input in step with the battle. Results are checked on the shared GameState singleton:
 * enemy HP, hero HP and MP, gold, experience, bag counts, and whether map actors are shown
 * afterwards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Battles from a new game: met on the mountain path, fought with keys, left by victory, escape or defeat. */
public class BattleTest {
    /**
     * The shared singleton, fetched after the map is entered so that its stage is the mountain
     * path.
     */
    private GameState state;
    /**
     * The party's first role, from which damage, healing, MP and experience are read.
     */
    private Actor2 hero;

    @Before
    public void setUp() {
        Play.toMap();
        state = GameState.getInstance();
        // From the village entry round the elder to the north door, onto the mountain path.
        Play.walk(Play.RIGHT, 10);
        Play.walk(Play.UP, 75);
        Play.walk(Play.LEFT, 10);
        Play.walk(Play.UP, 40);
        // Waits up to 200 frames for the path's map, then 60 more before the cut-scene takes OK
        // presses.
        Play.until(MapScene.class, 200);
        Play.frames(60);
        // Up to 400 OK presses, stopping as soon as the script player goes idle, so the cut-scene
        // is over before any test moves.
        for (int i = 0; i < 400 && ScriptPlayer.getInstance().active; i++) {
            Play.key(Play.OK);
        }
        hero = GameState.roles[0];
    }

    /** The battle state: 1 commands, 4 victory, 5 defeat. */
    static int battleState() {
        // Reads the current scene by reflection; the cast fails if that scene has no Byte field
        // named state.
        return ((Byte) Play.field(Play.scene(), "state")).intValue();
    }

    static void keys(int[] keys) {
        for (int i = 0; i < keys.length; i++) {
            Play.key(keys[i]);
        }
    }

    /** Gives the round's command keys, then plays until the next command, victory or defeat. */
    static void round(int[] keys) {
        keys(keys);
        playUntil(1);
    }

    /** Plays until the battle is in the given state, or has ended. */
    static void playUntil(int wanted) {
        // At most 300 frames. It also stops on victory or defeat, so a round that ends the battle
        // does not wait for a command state that never comes. On timeout it returns silently, and
        // callers assert the state themselves.
        for (int i = 0; i < 300 && battleState() != wanted && battleState() != 4 && battleState() != 5; i++) {
            Play.frames(1);
        }
    }

    /** The bandit sees the hero walking up the path and runs into him. */
    private void meetBandit() {
        MapScene map = state.stage;
        for (int i = 0; i < 300 && !state.battlePending; i++) {
            // One step at a time: up while the hero is below row 310, then left along the path,
            // until the bandit's touch sets battlePending or 300 steps pass.
            Play.walk(map.hero.posY > 310 ? Play.UP : Play.LEFT, 1);
        }
        Play.until(BattleScreen.class, 200);
        // Two frames after the switch let the battle screen draw and set its first state.
        Play.frames(2);
    }

    /** Up the path to the chief, whose talk starts his battle. */
    private void meetChief() {
        // The wandering bandit is kept out of the way, so that he does not run into the hero first.
        bandit().shown = false;
        Play.walk(Play.UP, 85);
        // Up to ten OK presses, stopping once the chief's talk has set battlePending.
        for (int i = 0; i < 10 && !state.battlePending; i++) {
            Play.key(Play.OK);
        }
        Play.until(BattleScreen.class, 200);
        Play.frames(2);
    }

    private Actor2 bandit() {
        Actor2[] sprites = state.stage.sprites;
        for (int i = 0; i < sprites.length; i++) {
            // Only a sprite in phase 1 belonging to event 3 counts. The method returns null when
            // none matches, so a caller that reads shown from it fails with a
            // NullPointerException.
            if (sprites[i].phase == 1 && sprites[i].body.eventId == 3) {
                return sprites[i];
            }
        }
        return null;
    }

    @Test
    public void theBanditChasesTheHeroAndTheMapFlashesIntoTheBattle() {
        MapScene map = state.stage;
        boolean white = false;
        for (int i = 0; i < 300 && !state.battlePending; i++) {
            Play.walk(map.hero.posY > 310 ? Play.UP : Play.LEFT, 1);
        }
        assertTrue("the bandit touched the hero", state.battlePending);
        // Samples the pixel at 120, 100 on each of nine frames, because the white flash covers
        // only some of them.
        for (int i = 0; i < 9; i++) {
            Play.frames(1);
            white |= Play.pixel(120, 100) == 0xFFFFFF;
        }
        assertTrue("the map flashes white", white);
        assertTrue(Play.scene() instanceof LoadingScreen);
        Play.until(BattleScreen.class, 200);
        Play.frames(2);
        assertEquals("山贼", state.enemies[0].name);
        assertEquals("field 2 of map 1 in map.bin", "bg1", Play.field(Play.scene(), "mapName"));
        int[][] heroes = (int[][]) Play.field(Play.scene(), "heroPositions");
        int[][] enemies = (int[][]) Play.field(Play.scene(), "monsterPositions");
        // The first hero's x must be past 120 and the first enemy's x below zero.
        assertTrue("party right, enemies left", heroes[0][0] > 120 && enemies[0][0] < 0);
        assertEquals("等待指令", Play.field(Play.scene(), "message"));
    }

    @Test
    public void skillPotionAndAttackEachTakeTheirTurn() {
        // Two of item 0, so the test can see one being taken.
        state.addItem(0, 2, true);
        meetBandit();
        Actor bandit = state.enemies[0];
        // RIGHT, OK, OK, OK pick the skill and confirm it on the bandit. The bandit is left with
        // 20 after a 40-point hit, so he starts at 60; MP is 30 after a cost of 10, so it starts
        // at 40.
        round(new int[] {Play.RIGHT, Play.OK, Play.OK, Play.OK});
        assertEquals("剑气 hits for 40", 20, bandit.hp);
        assertEquals("and costs 10 MP", 30, hero.mp);
        int hp = hero.hp;
        assertTrue("the bandit hit back", hp < 120);
        // RIGHT, RIGHT and four OKs choose the potion and its target; the count drops as soon as
        // the command is given, before the turn plays out.
        keys(new int[] {Play.RIGHT, Play.RIGHT, Play.OK, Play.OK, Play.OK, Play.OK});
        assertEquals("one 小还丹 taken", 1, ((ItemRecord) state.potions.elementAt(0)).count);
        // Waiting for state 3 lets the healing be read after it applies and before the next
        // command round.
        playUntil(3);
        // For example, a hero left at 90 would reach 90 + 50 = 140, which is capped at 120.
        assertEquals("it gives 50 HP up to the maximum", Math.min(120, hp + 50), hero.hp);
        playUntil(1);
        round(new int[] {Play.OK, Play.OK});
        // With 20 HP left, 9 damage leaves 11 and 18 damage leaves 2.
        assertTrue("attack 12 against defence 3: 9, or 18 when strong", bandit.hp == 11 || bandit.hp == 2);
    }

    @Test
    public void victoryPaysAndTheScriptGoesOnOnTheMap() {
        meetBandit();
        round(new int[] {Play.RIGHT, Play.OK, Play.OK, Play.OK});
        round(new int[] {Play.RIGHT, Play.OK, Play.OK, Play.OK});
        // The first 剑气 leaves the bandit at 20 and the second takes the rest, so the battle ends
        // in victory (4).
        assertEquals("two 剑气 of 40 beat the bandit", 4, battleState());
        String[] lines = (String[]) Play.field(Play.scene(), "resultLines");
        assertEquals("战斗胜利", lines[0]);
        // The reward lines are the last two of resultLines, whatever lines come before them.
        assertEquals("获得:100金币", lines[lines.length - 2]);
        assertEquals("获得:50经验", lines[lines.length - 1]);
        Play.key(Play.OK);
        assertEquals("the first confirm opens the chest on the first line", "战斗胜利", Play.field(Play.scene(), "message"));
        // One OK per result line steps through them all and pays out gold and experience.
        for (int i = 0; i < lines.length; i++) {
            Play.key(Play.OK);
        }
        assertEquals(100, state.gold);
        assertEquals(50, hero.exp);
        assertFalse(state.battlePending);
        Play.until(MapScene.class, 200);
        Play.frames(30);
        // Up to 20 OK presses close the texts of the post-battle script.
        for (int i = 0; i < 20 && ScriptPlayer.getInstance().active; i++) {
            Play.key(Play.OK);
        }
        Play.frames(2);
        assertFalse("after 打败了山贼 opcode 4 removes the bandit", bandit().shown);
        // Re-entering map 1 at its south door rebuilds its actors, so the bandit's visibility now
        // comes from his stored variable.
        MapPlay.enter(1, 240, 440);
        assertFalse("his variable keeps him away when the path is entered again", bandit().shown);
    }

    @Test
    public void theBeatenChiefStaysAwayWhenThePathIsEnteredAgain() {
        meetChief();
        // HP of 1 lets a single attack end the fight.
        state.enemies[0].hp = 1;
        round(new int[] {Play.OK, Play.OK});
        assertEquals(4, battleState());
        // Presses OK until the map scene is back, at most 20 times.
        for (int i = 0; i < 20 && !(Play.scene() instanceof MapScene); i++) {
            Play.key(Play.OK);
        }
        Play.until(MapScene.class, 200);
        for (int i = 0; i < 40 && ScriptPlayer.getInstance().active; i++) {
            Play.key(Play.OK);
        }
        assertEquals(500, state.gold);
        MapPlay.enter(1, 240, 440);
        assertFalse("his variable keeps him away", MapPlay.actor(4).shown);
    }

    @Test
    public void escapingReturnsToTheMapWithNoReward() {
        meetBandit();
        // The escape succeeding after LEFT, OK rests on escapeRoll being 0.
        state.escapeRoll = 0;
        keys(new int[] {Play.LEFT, Play.OK});
        assertTrue(state.escaped);
        Play.until(MapScene.class, 200);
        Play.frames(30);
        assertEquals(0, state.gold);
        assertEquals(0, hero.exp);
        assertTrue("the bandit stays", bandit().shown);
        for (int i = 0; i < 20 && ScriptPlayer.getInstance().active; i++) {
            Play.key(Play.OK);
        }
        // Back where the path was entered, as before the first run at the hero.
        hero.posX = 240;
        hero.posY = 400;
        meetBandit();
        assertEquals("his next run at the hero is a battle again", "山贼", state.enemies[0].name);
    }

    @Test
    public void defeatResetsTheGameAtTheTitle() {
        meetChief();
        // LEFT, OK ask to flee from the chief.
        keys(new int[] {Play.LEFT, Play.OK});
        assertEquals("opcode 3 forbids escaping the boss", "不能逃跑", Play.field(Play.scene(), "message"));
        Play.frames(10);
        // RIGHT moves the selection after the refusal message, before the attack rounds.
        Play.key(Play.RIGHT);
        // Plain attacks for up to 20 rounds while commands are still being asked for; the chief is
        // expected to win.
        for (int i = 0; i < 20 && battleState() == 1; i++) {
            round(new int[] {Play.OK, Play.OK});
        }
        assertEquals(5, battleState());
        Play.frames(5);
        assertEquals("全军覆没", Play.field(Play.scene(), "message"));
        Play.key(Play.OK);
        Play.until(MenuScreen.class, 200);
        // The reset brings the first role back to 120 HP.
        assertEquals(120, GameState.roles[0].hp);
        assertFalse(state.battlePending);
        // A new game starts in the village and the hero walks.
        state.changeScene((byte) 4);
        Play.until(MapScene.class, 200);
        Play.frames(60);
        assertEquals(0, state.stage.mapId);
        Play.walk(Play.DOWN, 5);
        // Five steps down from the new game's start are expected to reach row 420.
        assertEquals(420, state.stage.hero.posY);
    }
}
