/*
 * Tests the GameUtil text helpers, image loading through GameUtil and AssetManager, and scene
 * switching on GameState. setUp initialises EmuHost so that resources such as /sys/m.ps and
 * /sys/bg.ps can be read.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The text, image and scene rules every screen rests on. */
public class UtilTest {
    @Before
    public void setUp() {
        EmuHost.init();
    }

    @Test
    public void configValuesMatchWholeKeys() {
        // addMenu is a prefix of addMenuLink, so findValue must match the whole key. Lines end in
        // CRLF.
        String config = "addMenuLink=http://localhost/\r\naddMenu=\r\nlogo=/a.ps, /b.ani\r\nlogoTime=5\r\n";
        assertEquals("", GameUtil.findValue(config, "addMenu"));
        assertEquals("http://localhost/", GameUtil.findValue(config, "addMenuLink"));
        // readList splits on commas and trims spaces. On an empty value it gives null, while
        // findValue gives "".
        assertArrayEquals(new String[] {"/a.ps", "/b.ani"}, GameUtil.readList(config, "logo"));
        assertArrayEquals(new int[] {5}, GameUtil.readIntList(config, "logoTime"));
        assertNull(GameUtil.readList(config, "addMenu"));
    }

    @Test
    public void sectionsAreCutAndWrappedToWidth() {
        String text = GameUtil.readText("/sys/m.ps");
        String about = GameUtil.extractSection(text, "aboutus", "aboutusend");
        assertTrue(about.startsWith("\u4e91"));
        // A section whose start marker is absent gives null.
        assertNull(GameUtil.extractSection(text, "help9:", "help9End"));
        // The width fits three of the test's characters. The first five-character line splits 3
        // then 2, the separator starts a new line, and null text gives an empty array.
        int width = GameUtil.font.stringWidth("\u54c8") * 3;
        String[] lines = GameUtil.wrapLines("\u4e00\u4e8c\u4e09\u56db\u4e94\r\n\u516d", "\r\n", width);
        assertArrayEquals(new String[] {"\u4e00\u4e8c\u4e09", "\u56db\u4e94", "\u516d"}, lines);
        assertEquals(0, GameUtil.wrapLines(null, "\r\n", width).length);
    }

    @Test
    public void aMissingImageIsNullAndTriedAgain() {
        assertNull(GameUtil.loadImage("/sys/none.ps"));
        // Asking AssetManager twice for the missing file gives null both times. A present file
        // then loads, 240 wide.
        assertNull(AssetManager.loadImage("/sys/none.ps"));
        assertNull(AssetManager.loadImage("/sys/none.ps"));
        assertEquals(240, AssetManager.loadImage("/sys/bg.ps").getWidth());
    }

    @Test
    public void sceneSwitchesGoThroughTheLoadingScreen() {
        Play.start();
        // The switch shows the loading screen first, then reaches the story screen within 60
        // frames.
        GameState.getInstance().changeScene((byte) 3);
        assertTrue(Play.scene() instanceof LoadingScreen);
        Play.until(StoryScreen.class, 60);
    }
}
