/*
 * Runs the real MIDlet under the emulator with the loop on its own thread, pauses it through the
 * MIDlet access and checks that the prompt is drawn. Restarting the MIDlet keeps the loop
 * interrupted until a key press, after which the menu screen comes.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import main.Main;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The MIDlet paused by the phone, with the loop on its own thread. */
public class PauseTest {
    @Test
    public void pausingShowsThePromptUntilAKeyIsPressed() throws Exception {
        EmuHost.init();
        Main main = EmuHost.start(Main.class);
        GameLoop loop = GameLoop.getInstance();
        EmuHost.waitForScene(SplashScreen.class);
        Thread.sleep(1500);
        EmuHost.press(Play.LSOFT);
        MIDletBridge.getMIDletAccess(main).pauseApp();
        assertTrue(loop.interrupted);
        Image screen = Image.createImage(240, 320);
        new GameCanvas(loop).paint(screen.getGraphics());
        int[] rgb = new int[240 * 100];
        // Reads rows 110 to 209 of the freshly painted canvas and looks for any pure cyan pixel,
        // with alpha masked off, as the prompt's mark.
        screen.getRGB(rgb, 0, 240, 0, 110, 240, 100);
        boolean prompt = false;
        for (int i = 0; i < rgb.length; i++) {
            prompt |= (rgb[i] & 0xFFFFFF) == 0x00FFFF;
        }
        assertTrue("按任意键继续 is shown", prompt);
        MIDletBridge.getMIDletAccess(main).startApp();
        // The sleep gives the loop thread time to act on startApp before the check.
        Thread.sleep(300);
        assertTrue("the pause holds until a key", loop.interrupted);
        EmuHost.press(Play.FIVE);
        assertFalse(loop.interrupted);
        EmuHost.waitForScene(MenuScreen.class);
    }
}
