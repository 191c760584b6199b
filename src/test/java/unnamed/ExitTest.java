/*
 * Runs the real Main MIDlet in MicroEmulator with its loop on its own thread and drives the title
 * with timed key presses. It then polls for up to three seconds until the MIDlet's context is
 * gone, which marks that the MIDlet has ended.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import main.Main;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Leaving the game from the title, with the loop on its own thread. */
public class ExitTest {
    @Test
    public void exitFromTheTitleEndsTheMidlet() throws Exception {
        EmuHost.init();
        Main main = EmuHost.start(Main.class);
        EmuHost.waitForScene(SplashScreen.class);
        // An extra wait on the splash before RSOFT is pressed.
        Thread.sleep(1500);
        EmuHost.press(Play.RSOFT);
        EmuHost.waitForScene(MenuScreen.class);
        EmuHost.press(Play.LSOFT);
        EmuHost.press(Play.UP);
        EmuHost.press(Play.OK);
        EmuHost.press(Play.LSOFT);
        EmuHost.press(Play.RSOFT);
        for (int i = 0; i < 300 && MIDletBridge.getMIDletContext(main) != null; i++) {
            Thread.sleep(10);
        }
        assertNull("the MIDlet has ended", MIDletBridge.getMIDletContext(main));
    }
}
