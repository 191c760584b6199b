/*
 * Shows one of two story texts as vertical columns of characters that scroll right, then leaves
 * the scene when the text has passed or a key is pressed. init picks the section by storyMode,
 * copies each line into a char array and sets engine.ready; update moves scrollX and paint draws
 * from it. In story mode, leaving stops the script runner, saves progress and moves to state 2;
 * otherwise it moves to state 4.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StoryScene implements Scene
{
    private String[] lines;
    private GameEngine engine;
    private int columnWidth;
    private char[][] chars;
    private int lineCount;
    private int scrollX;
    
    public StoryScene() {
        this.engine = GameEngine.getInstance();
        // scrollX is the x of the first column; later columns sit further left.
        this.scrollX = 15;
    }
    
    public final void init() {
        final String text = GraphicsUtil.readText("/sys/story1.txt");
        if (GameState.getInstance().storyMode) {
            this.lines = GraphicsUtil.extractSection(text, "story2:", "story2End");
        } else {
            this.lines = GraphicsUtil.extractSection(text, "story1:", "story1End");
        }
        // One column is one wide glyph plus a 20 pixel gap.
        this.columnWidth = GraphicsUtil.font.stringWidth("\u54c8") + 20;
        this.lines[1].length();
        this.lineCount = this.lines.length;
        this.chars = new char[this.lineCount][];
        for (int i = 0; i < this.lineCount; ++i) {
            this.chars[i] = new char[this.lines[i].length()];
            final char[] charArray = this.lines[i].toCharArray();
            for (int j = 0; j < this.lines[i].length(); ++j) {
                this.chars[i][j] = charArray[j];
            }
        }
        this.engine.ready = true;
    }
    
    public final void release() {
        this.lines = null;
    }
    
    public final void handleInput() {
        // This key leaves early, taking the same exit as update does at the end of the text.
        if (this.engine.isKeyDown(262144)) {
            if (GameState.getInstance().storyMode) {
                ScriptRunner.getInstance().running = false;
                this.lines = null;
                GameState.getInstance().saveProgress();
                GameState.getInstance().setState((byte)2);
                GameState.getInstance().storyMode = false;
                return;
            }
            GameState.getInstance().setState((byte)4);
        }
    }
    
    public final void update() {
        this.scrollX += 4;
        // Ends once the last column passes x 310: with 10 lines and a columnWidth of 36, scrollX
        // must exceed 670, which takes 164 updates from 15.
        if (this.scrollX - this.lines.length * this.columnWidth > 310) {
            if (GameState.getInstance().storyMode) {
                ScriptRunner.getInstance().running = false;
                GameState.getInstance().saveProgress();
                GameState.getInstance().setState((byte)2);
                GameState.getInstance().storyMode = false;
                return;
            }
            GameState.getInstance().setState((byte)4);
        }
    }
    
    public final void paint(final Graphics graphics) {
        // Checking for null means that after release or a skip only the label is drawn.
        if (this.lines != null) {
            graphics.setColor(16777215);
            // text is drawn in vertical columns, one line per column
            for (int i = 0; i < this.chars.length; ++i) {
                for (int j = 0; j < this.chars[i].length; ++j) {
                    // Column i sits at scrollX minus i widths; each next character is lineSpacing
                    // + 2 lower, starting at y 25.
                    graphics.drawChar(this.chars[i][j], this.scrollX - i * (GraphicsUtil.font.stringWidth("\u54c8") + 20), 25 + j * (GraphicsUtil.lineSpacing + 2), 0);
                }
            }
        }
        graphics.setColor(65535);
        // Anchor 40 is BOTTOM|RIGHT, which pins the label to the corner.
        graphics.drawString("\u8df3\u8fc7", 315, 236, 40);
    }
}
