/*
 * Wraps a string into lines by pixel width and draws them in a box. If the lines fit the box
 * height they are centred vertically. Otherwise a window of lines from firstLine up to, but not
 * including, lastLine is drawn, with triangles marking hidden text above or below. setText and the
 * line copy in paint both hold the object lock, so paint never sees a half-built list.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class ScrollingText
{
    private int marginX;
    private int marginY;
    private int width;
    private int height;
    private Vector lines;
    private int color;
    private Font font;
    /**
     * firstLine and lastLine bound the shown window, and scrolling moves both together so its size
     * stays fixed.
     */
    private int firstLine;
    private int lastLine;

    public ScrollingText(final int x, final int y, final int width, final int height) {
        this.lines = new Vector();
        this.color = 65535;
        this.marginX = 10;
        this.marginY = 10;
        this.width = width;
        this.height = height;
        // Font.getFont(0, 0, 8) is the system face, plain style, small size.
        this.font = Font.getFont(0, 0, 8);
    }

    public final void setFont(final Font font) {
        this.font = font;
    }

    /**
     * Replaces the lines. text must not be null, because toCharArray is called on it.
     */
    public final synchronized void setText(final String text) {
        if (this.lines != null) {
            this.lines.removeAllElements();
        }
        this.lines = null;
        // Lines break once their pixel width reaches the box width minus marginX.
        int wrapWidth = this.width - this.marginX;
        final Font font = this.font;
        final Vector result = new Vector();
        final char[] chars = text.toCharArray();
        StringBuffer sb = new StringBuffer(10);
        int breakHere = 0;
        final int length = chars.length;
        int j = 0;
        while (j < length) {
            final char ch;
            if ((ch = chars[j]) != '\n') {
                sb.append(ch);
                if (font.stringWidth(sb.toString()) >= wrapWidth) {
                    // line is full: drop the character and handle it again on the next line
                    breakHere = 1;
                    sb.deleteCharAt(sb.length() - 1);
                    --j;
                }
                // The last character flushes the final line, so text with no trailing newline is
                // not lost.
                if (j == length - 1) {
                    breakHere = 1;
                }
            }
            else {
                // A newline ends the line and is not copied into it.
                breakHere = 1;
            }
            if (breakHere != 0) {
                result.addElement(sb.toString());
                sb = new StringBuffer(10);
                breakHere = 0;
            }
            ++j;
        }
        if (result.size() * this.font.getHeight() >= this.height) {
            this.firstLine = 0;
            this.lastLine = this.height / this.font.getHeight();
        }
        this.lines = result;
    }

    public final void paint(final Graphics g) {
        g.setColor(this.color);
        g.setFont(this.font);
        String[] array;
        synchronized (this) {
            // The lines are copied under the lock and drawn outside it.
            array = new String[this.lines.size()];
            for (int i = 0; i < this.lines.size(); ++i) {
                array[i] = (String)this.lines.elementAt(i);
            }
        }
        if (array.length * this.font.getHeight() >= this.height) {
            for (int j = this.firstLine; j < this.lastLine; ++j) {
                g.drawString(array[j], this.marginX + this.width >> 1, this.marginY + (j - this.firstLine) * this.font.getHeight(), 17);
            }
            final int centerX = this.width >> 1;
            g.setColor(16777215);
            // The top triangle shows only when lines are hidden above, and the bottom one only
            // when lines remain below the window.
            if (this.firstLine > 0) {
                g.fillTriangle(centerX, 1, centerX - 6, 7, centerX + 6, 7);
            }
            if (this.lastLine != array.length) {
                g.fillTriangle(centerX - 6, this.height + 1, centerX + 6, this.height + 1, centerX, this.height + 7);
            }
        }
        else {
            for (int j = 0; j < array.length; ++j) {
                // The block is centred vertically. For example, 3 lines with a font 16 high in a
                // height of 100 start at 10 + (100 - 48) / 2 = 36.
                g.drawString(array[j], this.marginX + this.width >> 1, this.marginY + (this.height - array.length * this.font.getHeight()) / 2 + this.font.getHeight() * j, 17);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    public final void scrollUp() {
        if (this.firstLine > 0) {
            --this.firstLine;
            --this.lastLine;
        }
    }

    public final synchronized void scrollDown() {
        // The window stops once its end reaches the last line.
        if (this.lastLine < this.lines.size()) {
            ++this.firstLine;
            ++this.lastLine;
        }
    }
}
