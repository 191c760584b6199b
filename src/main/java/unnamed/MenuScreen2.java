/*
 * Runs the title menu as a scene. loadResources loads images plus the help, about and extra-entry
 * text, then one state byte steers updateInput (key handling), updateAnimation (per-frame work)
 * and drawScreen (painting), so all three must agree on what each state means. From carousel state
 * 3 the player can start a new game through a ScriptDialog, open the save-slot list, read help or
 * about text, or reach exit prompts that end in GameEngine.quit. Whether the resource text defines
 * an extra menu entry changes which carousel index leads to which state and which image row is
 * drawn. Music, intro and scene flags are shared with the GameState and GameEngine singletons.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;

public final class MenuScreen2 implements Scene {
    /**
     * Failures from platformRequest are printed and swallowed, so callers go on to quit regardless.
     */
    private static void openUrl(String url) {
        try {
            // Runs on the MIDlet obtained from Main; linkUrl comes from the addMenuLink value read
            // in loadResources.
            Main.getInstance().platformRequest(url);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * GameState singleton; holds the music flags, skipIntro, the save-slot tables and changeScene,
     * which is used to leave this menu.
     */
    private GameState gameData;
    /**
     * GameEngine singleton used for key polling, music playback and quit, and for the introShown
     * and inMenu flags that outlive this scene.
     */
    private GameEngine keyInput;
    /**
     * Set to 2 only when state 5 is painted, and bounds saveIndex in updateInput; before that
     * first paint it is 0, so the down key cannot move the selection.
     */
    private int saveCount;
    /**
     * Filled by buildMenuOrder; its length (5 or 6) sets where selectedIndex wraps, and its values
     * are frame rows of menuBackground.
     */
    private byte[] menuOrder;
    /**
     * Receives handleFailure and handleSuccess on each frame that the script dialog reports that
     * outcome in state 4.
     */
    private GameCanvas effects;
    private int tick;
    /**
     * Screen mode read by all three per-frame methods: 0 intro pause, 1 music prompt, 2 wait for
     * confirm, 3 carousel, 4 new-game dialog, 5 save list, 6 music options, 7 help, 8 about, 9
     * open link and quit, 10 exit prompt, 11 link prompt before quitting.
     */
    private byte state;
    private boolean ready;
    /**
     * Carousel position, kept in 0..menuOrder.length-1 by wrapping in both directions.
     */
    private int selectedIndex;
    /**
     * Music option cursor in state 6: 0 for on, 1 for off; each step moves the highlight down 50
     * pixels.
     */
    private byte optionIndex;
    /**
     * Top offset of the save list; slot i is framed at 10 + listTop + 10 + i*70, which gives 50
     * and 120 with the value 30.
     */
    private byte listTop;
    /**
     * Save cursor in state 5; it is reset to 0 on leaving the list and after choosing an empty
     * slot.
     */
    private byte saveIndex;
    /**
     * Overlay flag; updateAnimation clears it whenever frameCounter wraps, so a message lasts at
     * most 11 frames and can vanish sooner.
     */
    private boolean showMessage;
    private String messageText;
    private String[] helpLines;
    private String[] aboutLines;
    /**
     * Lines that the help panel paints; they stay null until updateAnimation copies helpLines in
     * while subState is 1, which is why the help scroll code checks for null.
     */
    private String[] displayLines;
    /**
     * Help view step: 0 shows the header card and 1 shows the scrolling text; confirm moves 0 to
     * 1, and back returns 1 to 0.
     */
    private byte subState;
    /**
     * Number of header bars drawn on the help card, capped by columnCount.
     */
    private byte itemCount;
    private byte columnCount;
    /**
     * Vertical shift of the help text; it is never positive, changes in steps of 4 and is reset to
     * 0 on back.
     */
    private int scrollY;
    /**
     * Vertical shift of the about text; it is never positive and changes in steps of 4.
     */
    private short listOffset;
    private byte lineIndex;
    private Image titleImage;
    private Image titleShadowImage;
    private Image arrowLeft;
    private Image arrowRight;
    private Image barImage;
    private Image menuBackground;
    private Image cornerImage;
    private Image frameImage;
    private Image softkeyBar;
    /**
     * Goal for scrollPos in the intro state. loadResources leaves it at 100, and it must stay at
     * most 120 so that adding 10 to the byte scrollPos cannot pass 127 and wrap.
     */
    private byte scrollTarget;
    private byte scrollPos;
    /**
     * Counts from 0 to 10 and wraps, acting as the timer for the message overlay.
     */
    private int frameCounter;
    private byte touchAnchor;
    private byte touchPrev;
    /**
     * Top of the help panel, set to 40 by drawHelpPanel; updateInput uses it for the scroll limit,
     * so it is 0 until the text view has been painted once.
     */
    private int panelY;
    private int textY;
    /**
     * Scripted sequence started with 5 when a new game is chosen; its running, failed and
     * succeeded flags drive the input and animation of state 4.
     */
    private ScriptDialog menu;
    /**
     * True when the resource text gives a non-empty addMenu value; it adds a carousel entry at
     * index 2, drawn from addMenuImage.
     */
    private boolean hasAddMenu;
    private String addMenuText;
    private Image addMenuImage;
    private String linkUrl;
    private Image exitImage;
    /**
     * Width and one-sixth of the height of menuBackground, recomputed at the start of every
     * drawScreen; both are 0 until the first paint.
     */
    private byte menuImageWidth;
    private byte menuFrameHeight;

    /**
     * Help text width in glyphs: wrapping uses this many widths of one wide character, and
     * drawHelpPanel centres the text block using half of it.
     */
    private int charCount;

    /**
     * Sets layout defaults and fetches the two singletons so loadResources can use them; no images
     * are loaded here.
     */
    public MenuScreen2() {
        this.columnCount = 3;
        this.gameData = GameState.getInstance();
        this.keyInput = GameEngine.getInstance();
        this.listTop = 30;
        this.menuImageWidth = 0;
        this.menuFrameHeight = 0;
        this.charCount = 8;
    }

    /**
     * Must run before the first drawScreen, because painting dereferences the images and menuOrder
     * set here.
     */
    public final void loadResources() {
        this.exitImage = GraphicsUtil.loadImage("/sys/exit176208.png");
        // Resets shared game state before marking that no game is running.
        this.gameData.resetState();
        this.menu = new ScriptDialog();
        this.effects = new GameCanvas();
        this.ready = false;
        this.gameData.inGame = false;
        this.itemCount = 1;


        this.scrollTarget = 0;
        this.selectedIndex = 0;
        this.scrollTarget = 0;
        GraphicsUtil.loadImage("/sys/menuElements/coner1.ps");
        this.cornerImage = GraphicsUtil.loadImage("/sys/menuElements/coner2.ps");
        GraphicsUtil.loadImage("/sys/menuElements/coner3.ps");
        this.frameImage = GraphicsUtil.loadImage("/sys/menuElements/frameline.ps");
        this.arrowLeft = GraphicsUtil.loadImage("/sys/menuElements/jiantou1.ps");
        this.arrowRight = GraphicsUtil.loadImage("/sys/menuElements/jiantou2.ps");
        this.menuBackground = GraphicsUtil.loadImage("/sys/menuElements/menv6.ps");
        this.softkeyBar = GraphicsUtil.loadImage("/sys/menuElements/menv1.ps");
        this.titleImage = GraphicsUtil.loadImage("/start/title.ps");
        this.titleShadowImage = GraphicsUtil.loadImage("/start/title_a.ps");
        this.barImage = GraphicsUtil.loadImage("/sys/menuElements/menv3.ps");
        // scrollTarget rises to 20, 60 and 100 as loading proceeds; the final 100 is what the
        // intro animates toward, in ten steps of 10.
        this.scrollTarget = 20;


        String text = GraphicsUtil.loadText("/sys/about.txt");
        // Each help section is the text between its start and end markers; only the first section
        // is kept, as helpLines.
        String h1 = GraphicsUtil.extractBetween(text, "help1:", "help1End");
        String h2 = GraphicsUtil.extractBetween(text, "help2:", "help2End");
        String h3 = GraphicsUtil.extractBetween(text, "help3:", "help3End");
        String h4 = GraphicsUtil.extractBetween(text, "help4:", "help4End");
        String h5 = GraphicsUtil.extractBetween(text, "help5:", "help5End");
        // The wrap width is charCount widths of one wide glyph; with a 12-pixel glyph that is 8 *
        // 12 = 96 pixels.
        this.helpLines = GraphicsUtil.wrapText(h1, "\r\n", GraphicsUtil.font.stringWidth("哈") * this.charCount);
        System.out.println("111111111111111111111111");
        GraphicsUtil.wrapText(h2, "\r\n", GraphicsUtil.font.stringWidth("哈") * this.charCount);
        GraphicsUtil.wrapText(h3, "\r\n", GraphicsUtil.font.stringWidth("哈") * this.charCount);
        GraphicsUtil.wrapText(h4, "\r\n", GraphicsUtil.font.stringWidth("哈") * this.charCount);
        GraphicsUtil.wrapText(h5, "\r\n", GraphicsUtil.font.stringWidth("哈") * this.charCount);
        this.scrollTarget = 60;
        text = GraphicsUtil.loadText("/sys/m.ps");
        // The about block is wrapped to 310 pixels, nearly the full 320-pixel width, and the same
        // file supplies the addMenu label and its link.
        String about = GraphicsUtil.extractBetween(text, "aboutus", "aboutusend");
        this.aboutLines = GraphicsUtil.wrapText(about, "\r\n", 310);
        this.addMenuText = GraphicsUtil.extractValue(text, "addMenu");
        this.linkUrl = GraphicsUtil.extractValue(text, "addMenuLink");


        // A missing or empty addMenu value disables the extra entry, so neither its image nor its
        // link is used.
        if (this.addMenuText == null || this.addMenuText.equals("")) {
            this.hasAddMenu = false;
        } else {
            this.hasAddMenu = true;
        }

        // addMenuImage is loaded only here, and drawScreen reads it only when hasAddMenu is true.
        if (this.hasAddMenu)
            this.addMenuImage = GraphicsUtil.loadImage("/sys/addmenu.ps");
        this.scrollTarget = 100;


        // Layout 2 has six entries for the menu with the extra entry and layout 3 has five; both
        // skip frame row 2.
        if (hasAddMenu)
            buildMenuOrder(2);
        else
            buildMenuOrder(3);


        // The intro pause runs only when introShown is still false on GameEngine; this sets it, so
        // later visits open straight on the carousel while it stays set.
        if (keyInput.introShown) {
            state = 3;
        } else {
            state = 0;
            keyInput.introShown = true;
        }

        keyInput.inMenu = true;
        // Asks the VM to collect garbage now that the loading temporaries are no longer
        // referenced.
        System.gc();
    }


    // Maps each menu position to its frame row in the menu image.
    private void buildMenuOrder(int type) {
        if (type == 0) {
            this.menuOrder = new byte[]{0, 1, 2, 3, 4, 5, 6};
        }

        if (type == 1) {
            this.menuOrder = new byte[]{0, 1, 2, 3, 4, 5};
        }

        // Entries after the second are read at selectedIndex - 1 by drawScreen, so with six
        // entries the last value only sets the length and never picks a row.
        if (type == 2) {
            this.menuOrder = new byte[]{0, 1, 3, 4, 5, 6};
        }

        // Without the extra entry, the five rows map one to one onto carousel indexes 0 to 4.
        if (type == 3) {
            this.menuOrder = new byte[]{0, 1, 3, 4, 5};
        }
    }

    public final void onPause() {
    }

    /**
     * Reads key codes for the current state and usually clears them afterwards so one press acts
     * once. States 0, 4 and 9 never clear keys here, and state 7 clears them only after confirm or
     * back.
     */
    public final void updateInput() {
        switch (this.state) {
            case 1:
                // State 1: 131072 turns music on and starts it, 262144 turns it off; either one
                // leads to the carousel.
                if (this.keyInput.isKeyPressed(131072)) {
                    this.gameData.musicOn = true;
                    this.keyInput.playMusic(this.gameData.musicId, this.gameData.musicLoop);
                    this.state = 3;
                } else if (this.keyInput.isKeyPressed(262144)) {
                    this.gameData.musicOn = false;
                    this.state = 3;
                }

                GameEngine.clearKeys();
                break;
            case 2:
                if (this.keyInput.isKeyPressed(65536) || this.keyInput.isKeyPressed(32)
                        || this.keyInput.isKeyPressed(131072)) {
                    this.state = 3;
                }

                GameEngine.clearKeys();
                break;
            case 3:
                // Codes 16384 and 16 step back and 32768 and 64 step forward, wrapping at both
                // ends; a confirm code acts only when neither direction is pressed.
                if (this.keyInput.isKeyPressed(16384) || this.keyInput.isKeyPressed(16)) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    } else {
                        this.selectedIndex = this.menuOrder.length - 1;

                    }
                } else if (!this.keyInput.isKeyPressed(32768) && !this.keyInput.isKeyPressed(64)) {
                    if (this.keyInput.isKeyPressed(65536) || this.keyInput.isKeyPressed(32) || this.keyInput.isKeyPressed(131072)) {
                        // Indexes map to states by position: 0 is a new game and 1 is the save
                        // list. With the extra entry, 2 opens the link and quits through state 9,
                        // and 3, 4 and 5 reach help, about and exit; without it, 2, 3 and 4 do.
                        if (this.selectedIndex == 0) {
                            this.state = 4;
                            // With skipIntro set the dialog is never started, and updateAnimation
                            // changes scene straight away.
                            if (!this.gameData.skipIntro) {
                                this.menu.start(5);
                            }
                        } else if (this.selectedIndex == 1) {
                            // Save info is loaded before entering state 5 so the slot list can
                            // show names and times.
                            GameState.getInstance().loadSaveInfo();
                            this.state = 5;
                        } else if (this.selectedIndex == 2) {
                            if (this.hasAddMenu) {
                                this.state = 9;
                            } else {
                                this.state = 7;
                            }
                        } else if (this.selectedIndex == 3) {
                            if (this.hasAddMenu) {
                                this.state = 7;
                            } else {
                                this.state = 8;
                            }
                        } else if (this.selectedIndex == 4) {
                            if (this.hasAddMenu) {
                                this.state = 8;
                            } else {
                                this.state = 10;
                            }
                        } else if (this.selectedIndex == 5) {
                            if (this.hasAddMenu) {
                                this.state = 10;
                            }
                        }
                    }
                } else if (this.selectedIndex < menuOrder.length - 1) {
                    ++this.selectedIndex;
                } else {
                    this.selectedIndex = 0;
                }

                GameEngine.clearKeys();
                break;
            case 4:
                // Only codes 131072 and 262144 are forwarded to the dialog, and only while it is
                // running; keys are not cleared in this state.
                if (this.menu.running) {
                    if (this.keyInput.isKeyPressed(131072)) {
                        this.menu.keyPressed(131072);
                    }

                    if (this.keyInput.isKeyPressed(262144)) {
                        this.menu.keyPressed(262144);
                    }
                }
                break;
            case 5:
                if (this.keyInput.isKeyPressed(262144)) {
                    this.state = 3;
                    this.saveIndex = 0;
                } else if (this.keyInput.isKeyPressed(4096) || this.keyInput.isKeyPressed(4)) {
                    if (this.saveIndex > 0) {
                        --this.saveIndex;
                    }
                } else if (this.keyInput.isKeyPressed(8192) || this.keyInput.isKeyPressed(256)) {
                    if (this.saveIndex < this.saveCount - 1) {
                        ++this.saveIndex;
                    }
                } else if (this.keyInput.isKeyPressed(65536) || this.keyInput.isKeyPressed(32) || this.keyInput.isKeyPressed(131072)) {
                    // A slot counts as filled only when slotUsed holds 1; the loadingSave flag is
                    // set before loadSlot and before the switch to scene 4.
                    if (GameState.getInstance().slotUsed[this.saveIndex] == 1) {
                        GameState.getInstance().loadingSave = true;
                        GameState.getInstance().loadSlot(this.saveIndex);
                        GameState.getInstance().changeScene((byte) 4);
                    } else {
                        // Choosing an empty slot shows the message overlay and moves the cursor
                        // back to the first slot.
                        this.showMessage = true;
                        this.messageText = "没有存档";
                        this.saveIndex = 0;
                    }
                }

                GameEngine.clearKeys();
                break;
            case 6:
                // Confirm applies the highlighted option and stays in this state; up picks option
                // 0, down picks option 1, and 262144 returns to the carousel.
                if (!this.keyInput.isKeyPressed(65536) && !this.keyInput.isKeyPressed(32) && !this.keyInput.isKeyPressed(131072)) {
                    if (this.keyInput.isKeyPressed(262144)) {
                        this.state = 3;
                    } else if (!this.keyInput.isKeyPressed(4096) && !this.keyInput.isKeyPressed(4)) {
                        if (this.keyInput.isKeyPressed(8192) || this.keyInput.isKeyPressed(256)) {
                            this.optionIndex = 1;
                        }
                    } else {
                        this.optionIndex = 0;
                    }
                } else if (this.optionIndex == 0) {
                    this.gameData.musicOn = true;
                    this.keyInput.playMusic(this.gameData.musicId, this.gameData.musicLoop);
                } else {
                    this.keyInput.stopMusic();
                    this.gameData.musicOn = false;
                }

                GameEngine.clearKeys();
                break;
            case 7:
                if (this.keyInput.isKeyPressed(65536) || this.keyInput.isKeyPressed(32) || this.keyInput.isKeyPressed(131072)) {
                    // Confirm only opens the text view; once the text view is open, confirm does
                    // nothing more.
                    if (this.subState == 0) {
                        this.subState = 1;
                    }
                    GameEngine.clearKeys();
                } else if (this.keyInput.isKeyPressed(262144)) {
                    // Back steps out one level: from the text view to the header card, or from the
                    // card to the carousel with its cursors reset; scrollY is reset in both cases.
                    switch (this.subState) {
                        case 0:
                            this.state = 3;
                            this.lineIndex = 0;
                            this.touchAnchor = 0;
                            this.touchPrev = 0;
                            break;
                        case 1:
                            this.subState = 0;
                    }

                    this.scrollY = 0;
                    GameEngine.clearKeys();
                    break;
                } else if (!this.keyInput.isKeyPressed(4096) && !this.keyInput.isKeyPressed(4)) {
                    if ((this.keyInput.isKeyPressed(8192) || this.keyInput.isKeyPressed(256)) && this.displayLines != null) {
                        // Moves the text up by 4 while its bottom edge is below the threshold.
                        // With a 12-pixel font, panelY 40 and 10 lines, the bottom is 57 + 120 +
                        // scrollY and the threshold is 84, so scrolling continues while scrollY >
                        // -93 and stops at -96.
                        int linesTop = this.panelY + (GraphicsUtil.font.getHeight() + 5);
                        int lineHeight = GraphicsUtil.font.getHeight();
                        int lineCount = this.displayLines.length;
                        int scrollThreshold = this.panelY + (GraphicsUtil.font.getHeight() + 3) + 9 + 20;
                        if (linesTop + lineHeight * lineCount + this.scrollY > scrollThreshold) {
                            this.scrollY -= 4;
                        }
                    }
                } else if (this.scrollY < 0) {
                    this.scrollY += 4;
                }
                break;
            case 8:
                // Confirm keys do nothing on the about screen.
                if (!this.keyInput.isKeyPressed(65536) && !this.keyInput.isKeyPressed(32) && !this.keyInput.isKeyPressed(131072)) {
                    if (this.keyInput.isKeyPressed(262144)) {
                        this.state = 3;
                    } else if (!this.keyInput.isKeyPressed(4096) && !this.keyInput.isKeyPressed(4)) {
                        if (this.keyInput.isKeyPressed(8192) || this.keyInput.isKeyPressed(256)) {
                            // Uses the same scheme as help with a fixed limit of 240: with a
                            // 12-pixel font and 30 lines the text bottom is 377 + listOffset, so
                            // scrolling stops at -140.
                            if (GraphicsUtil.font.getHeight() + 5 + GraphicsUtil.font.getHeight() * this.aboutLines.length + this.listOffset > 240) {
                                this.listOffset -= 4;
                            }
                        }
                    } else if (this.listOffset < 0) {
                        this.listOffset += 4;
                    }
                }

                GameEngine.clearKeys();
                break;
            // State 9 takes no input; updateAnimation opens the link and quits on the next frame.
            case 9:
                break;
            case 10:
                // Exit prompt: 131072 goes on to the link prompt, and 262144 returns to the
                // carousel.
                if (this.keyInput.isKeyPressed(131072)) {
                    this.state = 11;
                }

                if (this.keyInput.isKeyPressed(262144)) {
                    this.state = 3;
                }

                GameEngine.clearKeys();
                break;
            case 11:
                // Both answers quit; 131072 first asks the platform to open linkUrl.
                if (this.keyInput.isKeyPressed(131072)) {
                    openUrl(this.linkUrl);
                    this.keyInput.quit();
                }

                if (this.keyInput.isKeyPressed(262144)) {
                    this.keyInput.quit();
                }

                GameEngine.clearKeys();
        }

    }

    /**
     * Per-frame work that does not depend on keys: the message timer, the intro pause, dialog
     * outcomes and the deferred actions of states 7 and 9.
     */
    public final void updateAnimation() {
        if (this.frameCounter < 10) {
            ++this.frameCounter;
        } else {
            this.frameCounter = 0;
            this.showMessage = false;
        }

        switch (state) {
            case 0:
                // The intro adds 10 per frame, clamped to the target; once the target is reached,
                // both values reset to 0 and the carousel opens. With target 100 that is ten steps
                // and then the switch, while drawScreen shows only the background fill.
                if (this.scrollPos < this.scrollTarget) {
                    this.scrollPos += 10;
                    if (this.scrollPos > this.scrollTarget) {
                        this.scrollPos = this.scrollTarget;
                    }
                } else {
                    this.scrollPos = 0;
                    this.scrollTarget = 0;
                    this.state = 3;
                    this.scrollTarget = 0;
                }
                break;
            case 1:
                break;
            case 2:
                ++this.tick;
                break;
            case 3:
                break;
            case 4:
                // The outcome flags are checked every frame, so the effects handlers run on each
                // frame that a flag stays set.
                if (!this.gameData.skipIntro) {
                    if (this.menu.failed) {
                        this.effects.handleFailure();
                    }

                    if (this.menu.succeeded) {
                        this.effects.handleSuccess();
                    }
                } else {
                    // With skipIntro set, a new game switches to scene 4 at once.
                    this.gameData.changeScene((byte) 4);
                }
                break;
            case 5:

                break;
            case 6:
                break;
            case 7:
                switch (this.subState) {
                    case 0:
                        break;
                    case 1:
                        // The help text is attached only once the text view is opened.
                        this.displayLines = this.helpLines;
                        break;
                }
                break;
            case 8:
                break;
            case 9:
                // Opens the link and quits on the first animation frame after the extra entry is
                // chosen.
                openUrl(this.linkUrl);
                this.keyInput.quit();
                break;
            case 10:
                break;
        }

    }

    /**
     * Paints state 7: the header card for subState 0, or the clipped scrolling text with arrows
     * for subState 1. It sets panelY, which updateInput then uses for its scroll limit.
     */
    private void drawHelpPanel(Graphics g) {
        int fillSize;
        byte cx;
        byte cy;

        // Line pitch is the font height plus 3 pixels.
        fillSize = GraphicsUtil.font.getHeight() + 3;
        if (subState == 0) {
            g.setColor(65535);
            g.fillRoundRect(99, 19, 122, 36, 8, 8);
            g.setColor(0);
            g.fillRoundRect(101, 21, 118, 31, 8, 8);
            byte i = 0;
            byte j = 0;
            // i and j advance together, so at most min(itemCount, columnCount) bars are drawn,
            // each 40 pixels below the last; with itemCount 1 only row 5 of barImage's eight rows
            // appears.
            while (i < itemCount) {
                if (i >= 0 + columnCount) {
                    break;
                }
                if (j >= columnCount) {
                    break;
                }
                cx = (byte) barImage.getWidth();
                cy = (byte) (barImage.getHeight() / 8);
                GraphicsUtil.drawRegion(g, barImage, 0, cy * 5 + i * cy, cx, cy, 0, 160, 25 + j * 40, 17);
                i++;
                j++;
            }
            drawSoftkeys(g, true, true);
        } else {
            GraphicsUtil.drawRegion(g, barImage, 0, barImage.getHeight() / 8 * 5, barImage.getWidth(), barImage.getHeight() / 8, 0, 160, 24, 17);
            panelY = 40;
            // The arrows sit just above and below the text window and shift by getShakeOffset so
            // they pulse.
            GraphicsUtil.drawImage(g, arrowRight, 160, panelY + fillSize + 9 - getShakeOffset(), 33);
            GraphicsUtil.drawRegion(g, arrowRight, 0, 0, arrowRight.getWidth(), arrowRight.getHeight(), 3, 160, panelY + 130 + getShakeOffset(), 17);
            // Clips to the text window, from panelY + fillSize + 9 down to panelY + 130, so
            // scrolled lines do not overdraw the header or the arrows.
            g.setClip(0, panelY + fillSize + 9, 320, 130 - fillSize - 9);
            g.setColor(16777215);
            int i = 0;
            while (displayLines != null) {
                if (i >= displayLines.length) {
                    break;
                }
                int y = panelY + fillSize + 9 + fillSize * i + scrollY;
                // The left edge is the centre minus half the wrap width; with a 12-pixel glyph and
                // charCount 8 that is 160 - 48 = 112.
                g.drawString(displayLines[i], 160 - GraphicsUtil.font.stringWidth("哈") * (charCount >> 1), y, 20);
                i++;
            }
            // Restores the full-screen clip before the softkeys and any later drawing.
            g.setClip(0, 0, 320, 240);
            drawSoftkeys(g, false, true);
        }
    }

    /**
     * Paints state 8: row 4 of menuBackground as a header, then aboutLines starting at x 0 and
     * shifted by listOffset, without a clip.
     */
    private void drawAboutPanel(Graphics g) {
        int lineHeight = GraphicsUtil.font.getHeight();
        GraphicsUtil.drawRegion(g, menuBackground, 0, menuFrameHeight << 2, menuImageWidth, menuFrameHeight, 0, 160, 14, 17);
        int i = 0;
        textY = 20;
        g.setColor(16777215);
        while (aboutLines != null) {
            if (i >= aboutLines.length) {
                break;
            }

            // The first line lands at 20 + lineHeight + 9, and each later line lands one
            // lineHeight lower.
            int y = textY + lineHeight + 9 + lineHeight * i + listOffset;
            g.drawString(aboutLines[i], 0, y, 20);
            i++;
        }
        g.setClip(0, 0, 320, 240);
        drawSoftkeys(g, false, true);
    }

    /**
     * Clears to the background, paints the view for the current state, then draws the message
     * overlay on top.
     */
    public final void drawScreen(Graphics g) {
        // menuBackground holds six stacked rows; the row size is taken on every paint, and the
        // help, about and carousel drawing read these values.
        menuImageWidth = (byte) menuBackground.getWidth();
        menuFrameHeight = (byte) (menuBackground.getHeight() / 6);
        GameEngine.fillBackground(g, 0);
        g.setColor(16777215);

        int menuRow;
        int offset;
        int y;
        switch (this.state) {
            case 0:
                break;
            case 1:
                g.setColor(16777215);
                g.drawString("是否开启音乐？", 160, 120, 33);
                g.setColor(65535);
                g.drawString("开", 2, 238, 36);
                g.drawString("关", 318, 238, 40);
            case 2:
                break;
            case 3:
                GraphicsUtil.drawImage(g, titleImage, 0, 0, 17);

                int centerX = 160;
                int centerY = 120;
                byte anchor = 3;
                GraphicsUtil.drawImage(g, titleShadowImage, centerX, centerY, 3);
                // The arrows on either side of the current entry move 3 pixels outward on frames
                // where getShakeOffset returns 3.
                int arrowX = 95 - getShakeOffset();
                GraphicsUtil.drawImage(g, arrowLeft, arrowX, 204, 10);
                int leftArrowX = 0;
                int leftArrowY = 0;
                int arrowW = arrowLeft.getWidth();
                int arrowH = arrowLeft.getHeight();
                byte arrowDir = 2;
                int rightArrowX = 225 + getShakeOffset();
                int rightArrowY = 204;
                GraphicsUtil.drawRegion(g, arrowLeft, leftArrowX, leftArrowY, arrowW, arrowH, arrowDir, rightArrowX, rightArrowY, 6);
                // With the extra entry, index 2 draws addMenuImage and higher indexes use the
                // previous menuOrder slot. For example, index 4 reads menuOrder[3], row 4, the
                // same row that index 3 draws without the extra entry.
                if (this.hasAddMenu) {
                    if (this.selectedIndex < 2) {
                        menuRow = menuOrder[selectedIndex];
                        GraphicsUtil.drawRegion(g, menuBackground, 0, menuRow * menuFrameHeight, menuImageWidth, menuFrameHeight, 0, 160, 202, anchor);
                    } else if (this.selectedIndex == 2) {
                        GraphicsUtil.drawRegion(g, addMenuImage, 0, 0, addMenuImage.getWidth(), addMenuImage.getHeight(), 0, 160, 202, 3);
                    } else {
                        menuRow = menuOrder[selectedIndex - 1];
                        GraphicsUtil.drawRegion(g, menuBackground, 0, menuRow * menuFrameHeight, menuImageWidth, menuFrameHeight, 0, 160, 202, anchor);
                    }
                } else {
                    menuRow = menuOrder[selectedIndex];
                    GraphicsUtil.drawRegion(g, menuBackground, 0, menuRow * menuFrameHeight, menuImageWidth, menuFrameHeight, 0, 160, 202, anchor);
                }
                break;
            case 4:
                this.menu.paint(g);
                break;
            case 5:
                // The slot count is fixed at 2 here; updateInput reads it for the cursor bound.
                saveCount = 2;
                byte titleY = 20;
                int lineHeight = GraphicsUtil.fontHeight;
                byte bgW = (byte) menuBackground.getWidth();
                byte bgH = (byte) (menuBackground.getHeight() / 6);
                GraphicsUtil.drawRegion(g, menuBackground, 0, bgH * 1, bgW, bgH, 0, 160, titleY, 17);
                g.setColor(65535);
                // Highlight behind the selected slot, one pixel above its frame and 70 pixels
                // further down per slot.
                g.fillRoundRect(5, 10 + listTop + 10 + saveIndex * 70 - 1, 310, 60, 8, 8);
                for (int i = 0; i < saveCount; i++) {
                    int frameY = 10 + listTop + 10 + i * 70;
                    byte frameH = 60;
                    GameState.drawFrame(g, cornerImage, cornerImage, frameImage, false, 5, frameY, 310, frameH, 1, 2, 8, 411487, 34443);
                    g.setColor(65535);
                    // Slot details appear only after loadSaveInfo has filled the tables. A filled
                    // slot shows name and level on one line and a date and time on the next; an
                    // empty slot shows only its numbered label.
                    if (GameState.getInstance().saveInfoLoaded) {
                        if (GameState.getInstance().slotUsed[i] == 1) {
                            String line1 = new StringBuffer(String.valueOf(GameState.getInstance().slotNames[i])).append(" 等级 ").append(GameState.getInstance().slotLevels[i]).toString();
                            String line2 = new StringBuffer(String.valueOf(GameState.getInstance().slotYears[i])).append("/").append(GameState.getInstance().slotMonths[i]).append("/").append(GameState.getInstance().slotDays[i]).append(" ").append(GameState.getInstance().slotHours[i]).append(":").append(GameState.getInstance().slotMinutes[i]).append(":").append(GameState.getInstance().slotSeconds[i]).toString();
                            g.drawString(line1, 160, 10 + listTop + 20 + i * 70, 17);
                            g.drawString(line2, 160, 10 + listTop + 20 + i * 70 + lineHeight, 17);
                        } else {
                            String label = new StringBuffer("存档").append(i + 1).append(":").toString();
                            g.drawString(label, 160, 10 + listTop + 20 + i * 70, 17);
                            g.drawString("", 160, 10 + listTop + 20 + i * 70 + lineHeight, 17);
                        }
                    } else {
                        String label = new StringBuffer("存档").append(i + 1).append(":").toString();
                        g.drawString(label, 160, 10 + listTop + 20 + i * 70, 17);
                    }
                }
                drawSoftkeys(g, true, true);
                break;
            case 6:
                y = 80;
                GraphicsUtil.drawRegion(g, menuBackground, 0, menuFrameHeight << 1, menuImageWidth, menuFrameHeight, 0, 160, 14, 17);
                g.setColor(65535);
                // The highlight sits at y 80 or 130 for optionIndex 0 or 1, matching the two
                // labels below.
                g.fillRoundRect(99, y + optionIndex * 50 - 1, 122, 35, 8, 8);
                g.setColor(0);
                g.fillRoundRect(101, y + optionIndex * 50 + 2, 116, 29, 8, 8);
                offset = 0;
                // The label that matches the current music setting is drawn in the highlight
                // colour and nudged by one pixel.
                if (gameData.musicOn) {
                    g.setColor(65535);
                    offset = 1;
                } else {
                    g.setColor(16777215);
                }
                g.drawString("开启音乐", 160 + offset, y + 6 + offset, 17);
                offset = 0;
                if (!gameData.musicOn) {
                    g.setColor(65535);
                    offset = 1;
                } else {
                    g.setColor(16777215);
                }
                g.drawString("关闭音乐", 160 + offset, y + 56 + offset, 17);
                drawSoftkeys(g, true, true);
                break;
            case 7:
                drawHelpPanel(g);
                break;
            case 8:
                drawAboutPanel(g);
                break;
            case 9:
                break;
            case 10:
                // The exit image is centred vertically on 120, and the two choices sit in the
                // bottom corners.
                g.drawImage(exitImage, 160, 120 - exitImage.getHeight() / 2, 17);
                g.drawString("确认退出", 160, 120, 17);
                g.drawString("是", 2, 238, 36);
                g.drawString("否", 318, 238, 40);
                break;
            case 11:
                g.drawImage(exitImage, 160, 120 - exitImage.getHeight() / 2, 17);
                g.drawString("更多精彩游戏", 160, 100, 17);
                g.drawString("尽在游戏频道", 160, 100 + GraphicsUtil.fontHeight + 3, 17);
                g.drawString("wap.gamechannel.example", 160, 100 + (GraphicsUtil.fontHeight << 1) + 3, 17);
                g.drawString("是", 2, 238, 36);
                g.drawString("否", 318, 238, 40);
        }

        // Drawn last so the message covers any state's view.
        if (this.showMessage) {
            GraphicsUtil.drawOutlinedString(g, this.messageText, 160, 120, 16711680, 16777215, 17);
        }
    }

    /**
     * softkeyBar holds five stacked rows: row 2 goes at the bottom left at x 5, and row 3 at 315
     * minus the bar width so its right edge ends at 315.
     */
    private void drawSoftkeys(Graphics g, boolean showLeft, boolean showRight) {
        if (showLeft) {
            GraphicsUtil.drawRegion(g, softkeyBar, 0, 2 * (softkeyBar.getHeight() / 5), softkeyBar.getWidth(), softkeyBar.getHeight() / 5, 0, 5, 235, 36);
        }

        if (showRight) {
            GraphicsUtil.drawRegion(g, softkeyBar, 0, 3 * (softkeyBar.getHeight() / 5), softkeyBar.getWidth(), softkeyBar.getHeight() / 5, 0, 315 - softkeyBar.getWidth(), 235, 36);
        }
    }

    private static int getShakeOffset() {
        // Returns 3 on every third engine frame (0, 3, 6, ...) and 0 otherwise.
        return GameEngine.getInstance().getFrameCount() % 3 == 0 ? 3 : 0;
    }
}
