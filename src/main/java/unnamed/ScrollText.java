/*
 * Shows a block of text over a tinted background, wrapped to the view width and scrolled when it
 * is too tall. setText breaks the text into lines and, when they fill the view, sets a window of
 * scrollTop to visibleEnd; paint draws either that window with arrow markers or all lines centred
 * vertically, and scrollUp and scrollDown move the window by one line. setText and paint
 * synchronize on the instance around the line list, and scrollDown does as well.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Simple scrolling text view
 */
public final class ScrollText {
    private Vector lines = new Vector();
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private int width;
    private int textColor = 0xffffff;
    private int marginX = 10, marginY = 10;
    private Image background;
    /**
     * The window covers lines scrollTop up to but excluding visibleEnd.
     */
    private int scrollTop, visibleEnd;
    private int height;  // view height

    public ScrollText(int x, int y, int width, int height) {
        this.width = width;
        this.height = height;
        setFont(font);
        background = GameUtil.loadImage("/map/map.ps");

        if (background != null) {
            ImageTinter.getInstance();
			// The background is replaced by a tinted copy made with this colour.
			ImageTinter.setTintColor(0x40000000);
			background = ImageTinter.getInstance().tint(background);
        }
    } 

    public final void setFont(Font font) {
        this.font = font;
    }

    public final synchronized void setText(String text) {
        if (lines != null) {
			lines.removeAllElements();
        }
        lines = null;
        // A line may be at most width minus marginX wide.
        int maxWidth = width - marginX;
        Font font = this.font;    
        Vector words = new Vector();
        char[] chars = text.toCharArray();
        StringBuffer word = new StringBuffer(10);   
		boolean newLine = false;
        int len = chars.length;
        for (int i = 0; i < len; i++) {
            char c = chars[i];

            // A newline ends the current line without adding itself, so two newlines in a row
            // produce an empty line.
            if (c == '\n') {
				newLine = true;
            } else {
                word.append(c);

                // When a character makes the line too wide it is removed and i is moved back, so
                // the same character starts the next line.
                if (font.stringWidth(word.toString()) >= maxWidth) {
					newLine = true;
                    word.deleteCharAt(word.length() - 1);
                    i--;
                }
                // The final character closes the last line; an empty text gives no lines.
                if (i == len - 1) {
					newLine = true;
                }
            }

            if (newLine) {
                words.addElement(word.toString());
                word = new StringBuffer(10);
				newLine = false;
            }
        }
        
        // The window is set only when the lines fill the view: height 100 and font height 15 give
        // visibleEnd 6 for 7 or more lines. Otherwise the previous window stays.
        if (words.size() * this.font.getHeight() >= this.height) {
            this.scrollTop = 0;
            this.visibleEnd = this.height / this.font.getHeight();
        }

        lines = words;
    }

    /**
     * Render the text, scrollable when it overflows the view.
     */
    public final void paint(Graphics gfx) {
        if (background != null) {
            GameUtil.drawImage(gfx, background, 0, 0, 20); //0x14
        }

        gfx.setColor(textColor);  
        gfx.setFont(font);
        String[] lines;
        int lineHeight = font.getHeight();
        synchronized (this) {
            lines = new String[this.lines.size()];
            for (int i = 0; i < this.lines.size(); ++i) {
                lines[i] = (String) this.lines.elementAt(i);
            }
        }

        // This repeats the overflow test from setText, so only text that set a window is drawn
        // through it.
        if (lines.length * lineHeight >= this.height) {
            for (int i = scrollTop; i < visibleEnd; i++) {
                // With width 200 and marginX 10, lines are centred on x 105.
                gfx.drawString(lines[i], (marginX + width) >> 1, marginY + lineHeight * (i - scrollTop), 17); // TOP | HCENTER
            }

            int centerX = width >> 1;
            gfx.setColor(0xffffff);

            if (scrollTop > 0) {
                gfx.fillTriangle(centerX, 1, centerX - 6, 7, centerX + 6, 7);
            }
            if (visibleEnd != lines.length) {
                gfx.fillTriangle(centerX - 6, height + 1, centerX + 6, height + 1, centerX, height + 7);
            }
        } else {
            // Short text is centred vertically: 3 lines of 15 in height 100 start at 10 + 55 / 2 =
            // 37.
            int y = marginY + (height - lines.length * lineHeight) / 2;
            for (int i = 0; i < lines.length; i++) {
                gfx.drawString(lines[i], (marginX + width) >> 1, y + lineHeight * i, 17);
            }
        }

        // The clip is reset to the full 240 by 320 screen after painting.
        gfx.setClip(0, 0, 240, 320);
    }

    public final void scrollUp() {
        if (scrollTop > 0) {
            scrollTop--;
            visibleEnd--;
        }
    }

    public final synchronized void scrollDown() {
        // The window stops once its end reaches the last line.
        if (visibleEnd < lines.size()) {
            scrollTop++;
            visibleEnd++;
        }
    }
}
