/*
 * Runs the dialogue and option box shown during map conversations. showDialog loads an optional
 * speaker portrait (a still image or an animation) and an emotion animation from data tables, lays
 * the text out into lines, and splits them into pages of perPage lines. update reveals one
 * character every other frame and can turn pages by itself; handleOptionInput turns a confirm
 * press into finishing the page, turning it, or closing the dialog through reset; draw renders the
 * box, name, revealed text, page arrow and options. These methods share the page state in
 * currentLine, lineCursor, pageIndex, pageCount, charIndex and revealed. showOptions starts a
 * choice, and callers read getResult after isSelectionMade turns true.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Dialog and options box for map conversations.
 */
public final class DialogBox {
    /**
     * True while dialogue text is active; set by showDialog and cleared by reset.
     */
    private boolean ready;
    private int boxTop;
    private boolean optionsShown;
    private int pageIndex = 0;
    /**
     * Counts the pages still to show, including the current one; each page turn lowers it.
     */
    private int pageCount; // Number of pages
    private int selected;
    /**
     * Holds the default passed to showOptions until a confirm replaces it with the chosen option's
     * value.
     */
    private int result;
    private String[] options;
    private int[] optionValues;
    private byte perPage;
    private int[] revealed; // Characters revealed per line
    private char[][] lines;
    private String speakerName = "";
    private Image portrait;
    /**
     * Offset of the current page's first character within the full text, used to index the colour
     * table.
     */
    private int charIndex;
    private int textX = 48;
    private int textYOffset = 7;
    private int lineHeight;
    private int charsPerLine = 8;
    private int currentLine; // Index of the line being revealed
    private int lineCursor; // Line being revealed within the current page
    private Image boxImage;
    private Image arrowImage;
    /**
     * Countdown, in update calls, before an auto-advancing page turns; restored to 25 after each
     * turn.
     */
    private int autoTimer = 25;
    private boolean selectionMade;
    private ColorTextRenderer textLayout;
    private AnimationPlayer faceAnim;
    private int faceFrame;
    private int faceX, faceY;
    private AnimationPlayer portraitAnim;
    private boolean autoAdvance;

    public DialogBox(MapScene map) {
        this.arrowImage = GameUtil.loadImage("/sys/menuElements/arrow.ps");
        this.boxImage = GameUtil.loadImage("/sys/menuElements/duihuakuang1.ps");
    }

    /**
     * Show a selection box.
     */
    public final void showOptions(String[] options, int count, int defaultResult, int[] values) {
        this.options = options;
        // The option count also bounds the selection, so options and values must hold at least
        // count entries.
        this.perPage = (byte) count;
        this.result = defaultResult;
        this.optionValues = values;
        this.selected = 0;
        setLayout(perPage);
        this.optionsShown = true;
    }

    /**
     * Display dialogue text.
     */
    public final void showDialog(int portraitId, String content, boolean autoAdvance, int emotionId, int emotionX, int emotionY) {
        // Dialogue always shows two lines per page, whatever an earlier showOptions set.
        this.perPage = 2;
        this.autoAdvance = autoAdvance;

        if (portraitId != -1) {
            BinaryTableReader faceTable = new BinaryTableReader("/data/face.bin");
            DataTable faceRecord = faceTable.getRecord(portraitId);
            speakerName = faceRecord.getString(0);
            try {
                String imagePath = faceRecord.getString(1);
                String animPath = faceRecord.getString(2);

                // An empty image path selects the animated portrait; an image path selects the
                // still one.
                if (imagePath.length() == 0) {
                    if (animPath != null) {
                        // The path is cut before "xml" and "ani" is appended, so "hero.xml"
                        // becomes "hero.ani".
                        int dotIndex = animPath.indexOf("xml");
                        if (dotIndex != -1) {
                            String base = animPath.substring(0, dotIndex);
                            animPath = base + "ani";
                        }
                        System.out.println("1111111111111=======" + animPath);
                        portraitAnim = new AnimationPlayer("/role/" + animPath, "/role/");
                    }
                } else {
                    // A path such as "face.png" becomes "face.ps" the same way.
                    int dotIndex = imagePath.indexOf("png");
                    if (dotIndex != -1) {
                        String base = imagePath.substring(0, dotIndex);
                        imagePath = base + "ps";
                    }
                    portrait = GameUtil.loadImage(GameState.rolePath + imagePath);
                    System.out.println("222222222=======" + imagePath);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                GameLoop.getInstance();
				String msg = "加载对话头像图片出错";
            }
        }

        // Both -1 and 0 mean no emotion animation.
        if (emotionId != -1 && emotionId != 0) {
            BinaryTableReader emotionTable = new BinaryTableReader("/data/biaoqing.bin");
            DataTable emotionRecord = emotionTable.getRecord(emotionId);
            // Field 2 of the emotion record gives the frame the emotion animation plays.
            faceFrame = emotionRecord.indices[2];
            try {
                String path = emotionRecord.getString(1);
                int dotIndex = path.indexOf("xml");
                if (dotIndex != -1) {
                    String base = path.substring(0, dotIndex);
                    path = base + "ani";
                }
                faceAnim = new AnimationPlayer(GameState.rolePath + path, GameState.rolePath);
                faceX = emotionX;
                faceY = emotionY;
            } catch (Exception ex) {
                ex.printStackTrace();
                GameLoop.getInstance();
				String msg = "加载表情出错";
            }
        }

        textLayout = new ColorTextRenderer();
        lines = textLayout.layoutText(content, charsPerLine);
        revealed = new int[lines.length];
        setLayout(perPage);
        int lineCount = lines.length;
        int linesPerPage = perPage;
        // Ceiling of lines over lines per page: 5 lines at 2 per page give 4 / 2 + 1 = 3 pages, 4
        // lines give 2, and no lines give 0.
        pageCount = lineCount % linesPerPage == 0 ?
            (lineCount - lineCount % linesPerPage) / linesPerPage
            : (lineCount - lineCount % linesPerPage) / linesPerPage + 1;
        ready = true;
    }

    public final boolean isReady() {
        return ready;
    }

    public final boolean isOptionsShown() {
        return optionsShown;
    }

    public final boolean isSelectionMade() {
        return selectionMade;
    }

    public final int getResult() {
        return result;
    }

    private void setLayout(byte perPage) {
        // Line height is the font height, raised to at least 20.
        lineHeight = GameUtil.fontHeight;
        if (lineHeight < 20) lineHeight = 20;
        // The box is one line taller than the lines it shows, so 2 lines at height 20 give 60.
        boxTop = (perPage + 1) * lineHeight;
    }

    /**
     * pageCount and option state are left as they are; showDialog recomputes pageCount for the
     * next dialogue.
     */
    private void reset() {
		ready = false;
        speakerName = "";
        portrait = null;
        pageIndex = 0;
        revealed = null;
        lines = null;
        charIndex = 0;
        lineCursor = 0;
        currentLine = 0;
        autoAdvance = false;
        // Besides clearing state, this empties the GameUtil cache and releases both animations
        // before requesting collection.
        GameUtil.resetState();

        if (faceAnim != null) {
            faceAnim.release();
            faceAnim = null;
        }
        if (portraitAnim != null) {
            portraitAnim.release();
            portraitAnim = null;
        }

        System.gc();
    }

    /**
     * Handle dialog and selection input.
     */
    public final void handleOptionInput() {
        if (ready) {
            selectionMade = false;
            if (GameLoop.getInstance().isKeyHeld(GameLoop.KEY_FIRE)
                || GameLoop.getInstance().isKeyHeld(GameLoop.KEY_NUM5)) {
                int limit = currentLine == revealed.length - 1 && revealed.length % perPage > 0 ? revealed.length % perPage : perPage;
                // While the cursor line is still being revealed, a press finishes every line of
                // the page at once instead of turning it.
                if (lineCursor < limit && revealed[currentLine] < lines[lineCursor + pageIndex * perPage].length) {
					// Show all text immediately if not at end
                    for (int i = 0; i < perPage; i++) {
                        if (i + pageIndex * perPage < lines.length) {
                            revealed[i + pageIndex * perPage] = lines[i + pageIndex * perPage].length;
                        }
                    }
                } else if (pageCount > 1) {
					// Go to next page
					charIndex = 0;
					currentLine++;
                    // Once a page is complete, currentLine sits on its last line, so the increment
                    // lands on the next page's first line. charIndex becomes the total characters
                    // of all earlier lines, which is where the colour lookup in drawText starts.
                    for (int i = 0; i < currentLine; i++) {
						charIndex += lines[i].length;
                    }
                    pageCount--;
                    pageIndex++;
                    lineCursor = 0;
                } else {
					// No more pages, reset dialog
					reset();
                }
            }
			// Clearing the keys stops one press from acting again next frame and from also
			// confirming an option below in the same call.
			GameLoop.clearKeys();
        }

        if (optionsShown) {
            if (GameLoop.getInstance().isKeyHeld(GameLoop.KEY_FIRE)
                || GameLoop.getInstance().isKeyHeld(GameLoop.KEY_NUM5)) {
                selectionMade = true;
                // The stored value, not the position, becomes the result, so values must line up
                // with options.
                result = optionValues[selected];
                optionsShown = false;
            }
            if (GameLoop.getInstance().isKeyHeld(GameLoop.KEY_UP)
                || GameLoop.getInstance().isKeyHeld(GameLoop.KEY_NUM2)) {
                // Moving up from the first option wraps to the last and moving down from the last
                // wraps to the first; with 3 options, up from 0 selects 2.
                if (selected > 0) {
					selected--;
                } else {
					selected = perPage - 1;
                }
            } else if (GameLoop.getInstance().isKeyHeld(GameLoop.KEY_DOWN)
                || GameLoop.getInstance().isKeyHeld(GameLoop.KEY_NUM8)) {
                if (selected < perPage - 1) {
					selected += 1;
                } else {
					selected = 0;
                }
            }
			GameLoop.clearKeys();
        }
    }

    /**
     * Advance dialog animation.
     */
    public final void update() {
        // Auto-advance turns a page 25 calls after its text is fully shown, without input, and
        // closes the dialog after the last page. Every other call reveals text as below.
        if (ready && autoAdvance && revealed[currentLine] == lines[currentLine].length && --autoTimer == 0) {
				selectionMade = false;
                if (pageCount <= 1) {
					reset();
                } else {
					// As a confirm press turns the page in handleOptionInput.
					charIndex = 0;
					currentLine++;
					for (int i = 0; i < currentLine; i++) {
						charIndex += lines[i].length;
					}
					pageIndex++;
					lineCursor = 0;
                }
				// The count falls on both branches, so a dialog closed on its last page ends with
				// pageCount at 0.
				pageCount--;
				autoTimer = 25;
        } else {
            if (ready) {
                // One more character is revealed on every even frame.
                if (GameLoop.getInstance().getFrameCount() % 2 == 0) {
					revealed[currentLine] += 1;
                }

                // The count is clamped to the line's length, and the cursor moves to the next line
                // only while it stays within the page and within the text.
                if (revealed[currentLine] >= lines[lineCursor + pageIndex * perPage].length) {
					revealed[currentLine] = lines[lineCursor + pageIndex * perPage].length;
                    if (lineCursor < perPage - 1 && currentLine < revealed.length - 1) {
						currentLine++;
						lineCursor++;
                    }
                }
            }

            // Animations advance only when no auto page turn happened in this call.
            if (faceAnim != null) {
                faceAnim.advance(faceFrame);
            }
            if (portraitAnim != null) {
                portraitAnim.advance(0);
            }

            if (optionsShown) return;
        }
    }

    /**
     * Draw text with per-character colors from the text layout.
     */
    private void drawText(Graphics g, int page, int linesPerPage, int left, int top) {
        // Each character's entry in the colour index array names a row of colour ranges holding
        // its red, green and blue values.
        int[] colIndex = textLayout.getColorIndices();
        int[][] colors = textLayout.getColorRanges();
        // pos walks the colour index array in step with the characters drawn, starting from the
        // current page's first character.
        int pos = charIndex;
        int xPos = 0;
        int indent = GameUtil.font.charWidth('a');

        // Only lines up to the cursor are drawn, so lines not yet reached stay blank.
        for (int line = 0; line < lineCursor + 1; line++) {
            if (line + page * linesPerPage < lines.length) {
                for (int ch = 0; ch < revealed[line + page * linesPerPage]; ch++) {
                    for (int ci = 0; ci < colors.length; ci++) {
                        if (colIndex[pos] == ci) {
                            g.setColor(colors[ci][0], colors[ci][1], colors[ci][2]);
                        }
                    }

                    // The newest revealed character is drawn 2 pixels higher, unless it is the
                    // last character of its line.
                    int cursorOffset = ch < lines[line + page * linesPerPage].length - 1 ?
                        (ch == revealed[line + page * linesPerPage] - 1 ? -2 : 0) : 0;

                    int charWidth = GameUtil.font.charWidth(lines[line + page * linesPerPage][ch]);
                    // The running x adds each character's width plus one pixel, and the first
                    // character of a line resets it to 0.
                    xPos = charWidth + xPos + 1;
                    if (ch == 0) {
						xPos = 0;
                    }
                    // Anchor 17 is TOP | HCENTER, so each character is centred on its x; row n of
                    // the page sits (n + 1) line heights below top.
                    g.drawChar(lines[line + page * linesPerPage][ch], left + indent + xPos, top + lineHeight * (line + 1) + cursorOffset, 17);
                    pos++;
                }
            }
        }
    }

    /**
     * Draw the dialog box.
     */
    public final void draw(Graphics g) {
        if (ready || optionsShown) {
            if (faceAnim != null)
                faceAnim.draw(g, faceFrame, faceX + 5, faceY - 50, false);
            // Coordinates here assume a 240 by 320 screen; with boxTop 60 the text area starts at
            // y 242.
            int top = 320 - boxTop - 18;
            GameUtil.fillBar(g, 240, boxTop + 18 - 8, 0x28219a);
            g.drawImage(boxImage, 120, 320 - boxImage.getHeight(), 17);

            if (ready) {
                if (portrait != null) {
                    GameUtil.drawImage(g, portrait, 230, top + lineHeight + 5, 40);
                } else if (portraitAnim != null) {
                    portraitAnim.draw(g, 0, 155, 157, false);
                } else {
                    portraitAnim = null;
                    g.drawString(speakerName + ":", textX, top + textYOffset, 20);
                }
                g.setColor(0x4A62);
				g.drawString(speakerName + ":", textX, top + textYOffset, 0x14);
                g.setColor(0xffffff);
                drawText(g, pageIndex, perPage, textX, top + textYOffset);

                // The arrow shows while more pages remain and moves 3 pixels on even frames so it
                // appears to bounce.
                if (pageCount > 1) {
                    GameUtil.drawRegion(g, arrowImage, 0, 0, arrowImage.getWidth(), arrowImage.getHeight(),
                        7, 120, 315 + (GameLoop.getInstance().getFrameCount() % 2 == 0 ? 3 : 0), 33);
                }
            }

            // Every option is drawn in black, then the selected one is drawn again in red over it.
            if (optionsShown) {
                for (int i = 0; i < perPage; i++) {
					g.setColor(0);
					g.drawString(options[i], textX + 20, top + textYOffset + lineHeight * (i + 1), 20);
                }
				g.setColor(0xff0000);
				g.drawString(options[selected], textX + 20, top + textYOffset + lineHeight * (selected + 1), 20);
            }
        }
    }
}
