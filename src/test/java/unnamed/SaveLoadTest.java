/*
 * Exercises save slots end to end. setUp wipes the record stores and starts a new game on the
 * first map, and saveAtTheSavePoint walks the hero to the save point and saves into slot 1. The
 * tests read back the slot headers and load the game from the title's continue entry, from the
 * in-game system tab and directly through GameState. They also check that an empty slot loads
 * nothing and that the activation record survives a slot load.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;

/** Saving at a save point and loading from the title. */
public class SaveLoadTest {
    private GameState state;

    @Before
    public void setUp() {
        EmuHost.init();
        // Clearing the stores makes every slot start empty, so the unsaved slots' flags read 0 and
        // loadActive starts false.
        EmuHost.clearStores();
        Play.toMap();
        state = GameState.getInstance();
    }

    /** Walks to the save point, saves in the second slot and closes the slots. */
    private void saveAtTheSavePoint() {
        Actor2 hero = state.stage.hero;
        GameCanvas.keyState = Play.RIGHT;
        // RIGHT stays held until the hero reaches x 408; the walk that follows replaces the key
        // state, which also releases RIGHT.
        while (hero.posX < 408) {
            Play.frames(1);
        }
        Play.walk(Play.UP, 10);
        Play.key(Play.OK);
        assertTrue("the save point opens the slots", GameState.saveMenuOpen);
        // DOWN moves from the first slot to the second, index 1.
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.frames(8);
        Play.key(Play.RSOFT);
        assertFalse(GameState.saveMenuOpen);
    }

    @Test
    public void aSavePointSavesTheGameIntoTheChosenSlot() {
        state.gold = 321;
        saveAtTheSavePoint();
        // Only slot 1 was written; its header also records the hero's name, level 1 and the
        // current year.
        assertEquals(0, state.rmsFlags[0]);
        assertEquals(1, state.rmsFlags[1]);
        assertEquals("\u4e91\u98de", state.rmsNames[1]);
        assertEquals(1, state.rmsLevels[1]);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), state.rmsYears[1]);
        Play.frames(5);
        assertFalse("the script has ended", ScriptPlayer.getInstance().active);
    }

    @Test
    public void continueOnTheTitleRestoresTheSavedGame() {
        state.gold = 321;
        state.addItem(0, 4, true);
        state.setWeapon(0, 1);
        GameState.roles[0].level = 3;
        ScriptPlayer.getInstance().getVars()[7] = 5;
        saveAtTheSavePoint();
        state.reset();
        state.changeScene((byte) 2);
        Play.until(MenuScreen.class, 60);
        // The frames let the title settle before the keys; the two DOWN/OK pairs pick the title's
        // second entry and then slot 1.
        Play.frames(150);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.until(MapScene.class, 60);
        assertEquals(0, state.stage.mapId);
        // The restored position is where the walk to the save point stopped.
        assertEquals(408, GameState.roles[0].posX);
        assertEquals(396, GameState.roles[0].posY);
        assertEquals(3, GameState.roles[0].level);
        assertEquals(321, state.gold);
        assertEquals(4, ((ItemRecord) state.itemBag.elementAt(0)).count);
        assertEquals(1, state.weapons[0].id);
        assertEquals(5, ScriptPlayer.getInstance().getVars()[7]);
    }

    @Test
    public void theSystemTabOfTheMenuLoadsDuringPlay() {
        saveAtTheSavePoint();
        Play.walk(Play.LEFT, 20);
        state.gold = 5;
        Play.key(Play.LSOFT);
        // LSOFT opens the menu and three RIGHTs reach its fourth tab; the keys after that load
        // slot 1.
        for (int i = 0; i < 3; i++) {
            Play.key(Play.RIGHT);
        }
        Play.key(Play.OK);
        Play.key(Play.OK);
        Play.key(Play.DOWN);
        Play.key(Play.OK);
        Play.until(LoadingScreen.class, 5);
        Play.until(MapScene.class, 60);
        assertEquals(408, GameState.roles[0].posX);
        // Gold was 0 when this game was saved, so 0 shows the saved game replaced the 5 set
        // afterwards.
        assertEquals(0, state.gold);
    }

    @Test
    public void savesAreReadBackByANewGameAndOverwritten() {
        saveAtTheSavePoint();
        GameState.roles[0].level = 4;
        // Writes slot 1 directly over the save made at the save point; reset then clears memory,
        // so the header and game must come back from the stores.
        state.saveSlot(1);
        state.saveSlotInfo(1);
        state.reset();
        state.loadSlotInfo();
        assertEquals(4, state.rmsLevels[1]);
        assertEquals(0, state.rmsFlags[2]);
        state.loadGame(1);
        assertEquals(4, GameState.roles[0].level);
    }

    @Test
    public void anEmptySlotLoadsNothing() {
        SaveSlotMenu slots = new SaveSlotMenu();
        slots.start((byte) 1, 3, true);
        GameCanvas.keyState = Play.OK;
        slots.update();
        GameCanvas.keyState = 0;
        assertFalse(slots.isActive());
        // OK on the empty slot closes the menu without leaving the map.
        assertTrue(Play.scene() instanceof MapScene);
    }

    @Test
    public void theActivationIsKeptApartFromTheSlots() {
        state.loadActive();
        assertFalse(state.released);
        state.released = true;
        state.saveActive();
        state.released = false;
        saveAtTheSavePoint();
        // Slot 1 was saved and is loaded with released false in memory, yet loadActive still reads
        // true, so the slot records do not carry the activation.
        state.loadGame(1);
        state.loadActive();
        assertTrue(state.released);
    }
}
