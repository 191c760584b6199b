/*
 * Runs the front menu as a state machine on currentState, which moves through the music prompt,
 * the scrolling intro, the main menu and its pages (start game, save slots, music settings, help,
 * about, update link, exit confirmation and the link page). Call enter first: it loads every image
 * and text, builds the command list and picks the first state. Each frame, handleInput acts on
 * held keys and then clears them, update advances animations or leaves the screen, and paint draws
 * the current state on a 240x320 layout. The GameState and GameLoop singletons are shared with the
 * rest of the game and carry sound, music, intro and key state across screens.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import main.Main;

/**
 * Front menu screen.
 *
 * The class owns several presentation states: music prompt, intro story,
 * main menu, game start, a page delegated to {@link SaveSlotMenu}, music
 * settings, help, about, update link, exit confirmation, and a link
 * confirmation shown on exit.
 */
public final class MenuScreen implements Scene {
	/** Asks whether music should be enabled. */
	private static final byte STATE_MUSIC_PROMPT = 0;
	/** Intro story scrolling over the title animation. */
	private static final byte STATE_INTRO = 1;
	/** Top-level command menu. */
	private static final byte STATE_MAIN_MENU = 2;
	/** Leaves the menu and switches to the game. */
	private static final byte STATE_START_GAME = 3;
	/** Page delegated to {@link SaveSlotMenu}. */
	private static final byte STATE_SAVE_LOAD = 4;
	/** Music on/off settings page. */
	private static final byte STATE_SETTINGS = 5;
	/** Help/instructions page. */
	private static final byte STATE_HELP = 6;
	/** About page. */
	private static final byte STATE_ABOUT = 7;
	/** Opens the link of the optional update menu item. */
	private static final byte STATE_UPDATE_PROMPT = 8;
	/** Exit confirmation page. */
	private static final byte STATE_EXIT = 9;
	/** Browser launch confirmation page shown after confirming exit. */
	private static final byte STATE_LINK = 10;

	/** Main menu commands; the non-negative values are also label rows. */
	private static final byte MENU_UPDATE = -1;
	private static final byte MENU_START_GAME = 0;
	private static final byte MENU_CONTINUE = 1;
	private static final byte MENU_SETTINGS = 2;
	private static final byte MENU_HELP = 3;
	private static final byte MENU_ABOUT = 4;
	private static final byte MENU_EXIT = 5;

	/** Layouts of the main menu command list. */
	private static final int MODE_WITH_UPDATE_AND_SAVE = 0;
	/**
	 * Chosen only in enter, from whether the update label exists and from the save flag, and
	 * passed to setMenuActions.
	 */
	private static final int MODE_NORMAL_SAVE = 1;
	private static final int MODE_WITH_UPDATE_NO_SAVE = 2;
	private static final int MODE_NORMAL_NO_SAVE = 3;

	/**
	 * Intro animation; released either when the game starts or in release, so both places null it.
	 */
	private AnimationPlayer titleAnim;
	private AnimationPlayer menuAnim;
	private Image titleImage;
	private Image menuBackground;
	private Image buttonImage;
	private Image selectedButtonImage;
	private Image labelImage;
	/**
	 * Nine 16x16 tiles cut from frameStripImage and passed to GameUtil.drawFrame around the
	 * command label.
	 */
	private Image[] cornerTiles;
	private Image pageArrowImage;
	private Image pageArrowRotatedImage;
	private Image exitImage;
	private Image addMenuImage;
	/**
	 * Holds one of the STATE_ constants; handleInput, update and paint all switch on it.
	 */
	private byte currentState;
	private Image frameStripImage;
	private CloudManager cloudManager;
	private Image skipCreditsImage;
	private boolean hasUpdate;
	private String addMenuText;
	private String linkUrl;
	private String[] storyLines;
	private String[] aboutLines;
	private String[] helpLines;
	/**
	 * Width of a help line in wide glyphs; with a 12-pixel glyph this wraps at 144 pixels.
	 */
	private int helpCharsPerLine = 12;
	private int textScroll;
	private int aboutTextY;
	/**
	 * Command values in display order; menuIndex indexes this array and wraps at both ends.
	 */
	private byte[] menuActions;
	private PanelRenderer backdrop;
	/**
	 * Set to true in enter before the story is loaded, so the music prompt always continues to the
	 * intro and the title animation is released on game start.
	 */
	private boolean settingsLoaded;
	private int menuIndex;
	/**
	 * Shared singletons fetched at construction; settings carries sound and save flags, keys
	 * carries key state, music and the intro flag.
	 */
	private GameState settings = GameState.getInstance();
	private GameLoop keys = GameLoop.getInstance();
	/** Page shown for the second main menu command. */
	private SaveSlotMenu subScreen;
	/** Selected entry on the music settings page. */
	private int musicIndex;

	/**
	 * Loads all assets, then fixes the command layout and the opening state; sceneReady is set
	 * last so it is raised only after loading finishes.
	 */
	public final void enter() {
		this.exitImage = GameUtil.loadImage("/sys/exit.png");
		this.cloudManager = new CloudManager();
		GameState.getInstance().loadSlotInfo();
		this.settingsLoaded = true;
		this.settings.hasSave = true;
		this.titleAnim = new AnimationPlayer("/sys/menuElements/title0.ani", "/sys/menuElements/");
		this.menuAnim = new AnimationPlayer("/sys/menuElements/title1.ani", "/role/");
		this.titleImage = GameUtil.loadImage("/sys/menuElements/title_06.ps");
		if (this.settingsLoaded) {
			String storyText = GameUtil.readText("/sys/story1.txt");
			// The story section between its markers is split at CRLF and wrapped to the width of
			// ten wide glyphs, for example 120 pixels when one glyph is 12 pixels wide.
			this.storyLines = GameUtil.wrapLines(GameUtil.extractSection(storyText, "story1:", "story1End"), "\r\n", GameUtil.font.stringWidth("哈") * 10);
			this.skipCreditsImage = GameUtil.loadImage("/sys/menuElements/UI_tiaoguo.ps");
		}

		this.menuBackground = GameUtil.loadImage("/map/map.ps");
		this.labelImage = GameUtil.loadImage("/sys/menuElements/zi_4.ps");
		this.selectedButtonImage = GameUtil.loadImage("/sys/menuElements/zi_2.ps");
		this.buttonImage = GameUtil.loadImage("/sys/menuElements/anniu_1.ps");
		String menuText = GameUtil.readText("/sys/m.ps");
		// About text is wrapped at a fixed 230 pixels, which fits the 240-pixel screen when drawn
		// at x 5.
		this.aboutLines = GameUtil.wrapLines(GameUtil.extractSection(menuText, "aboutus", "aboutusend"), "\r\n", 230);
		// Both the update label and its link come from the same key/value text as the about
		// section.
		this.addMenuText = GameUtil.findValue(menuText, "addMenu");
		this.linkUrl = GameUtil.findValue(menuText, "addMenuLink");
		this.pageArrowImage = GameUtil.loadImage("/sys/menuElements/arrow.ps");
		this.pageArrowRotatedImage = GameUtil.loadImage("/sys/menuElements/bigArrow.ps");
		GameUtil.loadImage("/sys/menuElements/ditiao.ps");
		this.frameStripImage = GameUtil.loadImage("/sys/menuElements/UI_juanzou.ps");
		String aboutText = GameUtil.readText("/sys/about.txt");
		// Same rule with helpCharsPerLine glyphs, so 144 pixels for a 12-pixel glyph.
		this.helpLines = GameUtil.wrapLines(GameUtil.extractSection(aboutText, "help1:", "help1End"), "\r\n", GameUtil.font.stringWidth("哈") * this.helpCharsPerLine);

		// An empty update label suppresses the optional update command.
		if (this.addMenuText == null || this.addMenuText.equals("")) {
			this.hasUpdate = false;
			System.out.println("2222222222222222222222222222222222222");
		} else {
			this.hasUpdate = true;
			System.out.println("11111111111111111111111111111111111111");
		}

		if (this.hasUpdate) {
			// addMenuImage exists only when hasUpdate is true, and drawMainMenu reads it only
			// under that same condition or when the update command is selected.
			this.addMenuImage = GameUtil.loadImage("/sys/addmenu.ps");
		}

		// Slice the 16x16 frame tiles drawn around the command label.
		if (this.frameStripImage != null) {
			this.cornerTiles = new Image[9];

			for (int i = 0; i < 9; ++i) {
				// Tile i starts at x 16*i, so tile 3 starts at x 48 and the strip must be at least
				// 144 pixels wide.
				this.cornerTiles[i] = Image.createImage(this.frameStripImage, i << 4, 0, 16, 16, 0);
			}
		}

		// The update label adds one command; the save flag decides whether the settings command is
		// included.
		if (this.settings.hasSave) {
			if (this.hasUpdate) {
				this.setMenuActions(MODE_WITH_UPDATE_AND_SAVE);
			} else {
				this.setMenuActions(MODE_NORMAL_SAVE);
			}

			// Reset to -1 before any playMusic call made from this screen.
			this.settings.musicLoop = -1;
		} else if (this.hasUpdate) {
			this.setMenuActions(MODE_WITH_UPDATE_NO_SAVE);
		} else {
			this.setMenuActions(MODE_NORMAL_NO_SAVE);
		}

		// After the first return to the menu in a session, skip the
		// story presentation and enter the actual menu directly.
		this.backdrop = new PanelRenderer();
		// The flag lives on the GameLoop singleton, so it outlasts this screen and the intro plays
		// only for the first menu built.
		if (this.keys.introShown) {
			this.currentState = STATE_MAIN_MENU;
		} else {
			this.currentState = STATE_INTRO;
			this.keys.introShown = true;
		}

		this.keys.sceneReady = true;
		System.gc();
	}

	/**
	 * Build the main menu command list for the given layout mode.
	 */
	private void setMenuActions(int mode) {
		byte[] actions;
		if (mode == MODE_WITH_UPDATE_AND_SAVE) {
			actions = new byte[7];
			actions[0] = MENU_START_GAME;
			actions[1] = MENU_CONTINUE;
			actions[2] = MENU_UPDATE;
			actions[3] = MENU_SETTINGS;
			actions[4] = MENU_HELP;
			actions[5] = MENU_ABOUT;
			actions[6] = MENU_EXIT;
			this.menuActions = actions;
		}

		if (mode == MODE_NORMAL_SAVE) {
			actions = new byte[6];
			actions[0] = MENU_START_GAME;
			actions[1] = MENU_CONTINUE;
			actions[2] = MENU_SETTINGS;
			actions[3] = MENU_HELP;
			actions[4] = MENU_ABOUT;
			actions[5] = MENU_EXIT;
			this.menuActions = actions;
		}

		if (mode == MODE_WITH_UPDATE_NO_SAVE) {
			actions = new byte[6];
			actions[0] = MENU_START_GAME;
			actions[1] = MENU_CONTINUE;
			actions[2] = MENU_UPDATE;
			actions[3] = MENU_HELP;
			actions[4] = MENU_ABOUT;
			actions[5] = MENU_EXIT;
			this.menuActions = actions;
		}

		if (mode == MODE_NORMAL_NO_SAVE) {
			actions = new byte[5];
			actions[0] = MENU_START_GAME;
			actions[1] = MENU_CONTINUE;
			actions[2] = MENU_HELP;
			actions[3] = MENU_ABOUT;
			actions[4] = MENU_EXIT;
			this.menuActions = actions;
		}
	}

	/**
	 * Keys are cleared at the end of every call, so a held key acts once per frame and repeats
	 * only if it is reported held again.
	 */
	public final void handleInput() {
		switch (this.currentState) {
			case STATE_MUSIC_PROMPT:
				// Left command enables music; right command starts with music off.
				// Both continue to the intro when it is enabled.
				if (this.keys.isKeyHeld(131072)) {
					this.settings.soundEnabled = true;
					this.keys.playMusic(this.settings.musicPath, this.settings.musicLoop);
					// settingsLoaded is true after enter, so in practice this always leads to the
					// intro.
					if (this.settingsLoaded) {
						this.currentState = STATE_INTRO;
					} else {
						this.currentState = STATE_MAIN_MENU;
					}
				} else if (this.keys.isKeyHeld(GameLoop.KEY_RSOFT)) {
					this.settings.soundEnabled = false;
					if (this.settingsLoaded) {
						this.currentState = STATE_INTRO;
					} else {
						this.currentState = STATE_MAIN_MENU;
					}
				}

				GameLoop.clearKeys();
				break;
			case STATE_INTRO:
				if (this.keys.isKeyHeld(131072)) {
					this.currentState = STATE_MAIN_MENU;
				}
				break;
			case STATE_MAIN_MENU:
				if (this.keys.isKeyHeld(GameLoop.KEY_UP) || this.keys.isKeyHeld(GameLoop.KEY_NUM2) || this.keys.isKeyHeld(GameLoop.KEY_LEFT)
						|| this.keys.isKeyHeld(GameLoop.KEY_NUM4)) {
					// Moving up from the first command wraps to the last; with seven commands,
					// index 0 becomes 6.
					if (this.menuIndex > 0) {
						--this.menuIndex;
					} else {
						this.menuIndex = this.menuActions.length - 1;
					}
				}

				if (this.keys.isKeyHeld(GameLoop.KEY_DOWN) || this.keys.isKeyHeld(GameLoop.KEY_NUM8) || this.keys.isKeyHeld(GameLoop.KEY_RIGHT)
						|| this.keys.isKeyHeld(GameLoop.KEY_NUM6)) {
					if (this.menuIndex < this.menuActions.length - 1) {
						++this.menuIndex;
					} else {
						this.menuIndex = 0;
					}
				}

				if (this.keys.isKeyHeld(GameLoop.KEY_FIRE) || this.keys.isKeyHeld(GameLoop.KEY_NUM5)) {
					// Dispatch compares the command value, so the update entry can sit at any
					// position in the layout.
					if (this.menuActions[this.menuIndex] == MENU_UPDATE) {
						this.currentState = STATE_UPDATE_PROMPT;
					} else if (this.menuActions[this.menuIndex] == MENU_START_GAME) {
						this.currentState = STATE_START_GAME;
					} else if (this.menuActions[this.menuIndex] == MENU_CONTINUE) {
						// A fresh SaveSlotMenu is built each time the page opens and is dropped
						// when the player backs out.
						this.subScreen = new SaveSlotMenu();
						this.subScreen.start((byte) 1, 3, true);
						this.currentState = STATE_SAVE_LOAD;
					} else if (this.menuActions[this.menuIndex] == MENU_SETTINGS) {
						this.currentState = STATE_SETTINGS;
					} else if (this.menuActions[this.menuIndex] == MENU_HELP) {
						this.currentState = STATE_HELP;
					} else if (this.menuActions[this.menuIndex] == MENU_ABOUT) {
						this.currentState = STATE_ABOUT;
					} else if (this.menuActions[this.menuIndex] == MENU_EXIT) {
						this.currentState = STATE_EXIT;
					}
				}

				GameLoop.clearKeys();
				break;
			case STATE_SAVE_LOAD:
				// While the page is open, all other input goes to subScreen.update; only the right
				// soft key is handled here.
				if (this.keys.isKeyHeld(GameLoop.KEY_RSOFT)) {
					this.currentState = STATE_MAIN_MENU;
					this.subScreen = null;
				} else {
					this.subScreen.update();
				}
				break;
			case STATE_SETTINGS:
				if (this.keys.isKeyHeld(GameLoop.KEY_RSOFT)) {
					this.currentState = STATE_MAIN_MENU;
				} else if (!this.keys.isKeyHeld(131072) && !this.keys.isKeyHeld(GameLoop.KEY_FIRE) && !this.keys.isKeyHeld(GameLoop.KEY_NUM5)
						&& !this.keys.isKeyHeld(131072)) {
					if (this.keys.isKeyHeld(GameLoop.KEY_UP) || this.keys.isKeyHeld(GameLoop.KEY_NUM2)) {
						this.musicIndex = 0;
					} else if (this.keys.isKeyHeld(GameLoop.KEY_DOWN) || this.keys.isKeyHeld(GameLoop.KEY_NUM8)) {
						this.musicIndex = 1;
					}
				} else if (this.musicIndex == 0) {
					GameState.getInstance().soundEnabled = true;
					this.keys.playMusic(this.settings.musicPath, this.settings.musicLoop);
				} else if (this.musicIndex == 1) {
					GameState.getInstance().soundEnabled = false;
					this.keys.stopMusic();
				}

				GameLoop.clearKeys();
				break;
			case STATE_HELP:
				if (this.keys.isKeyHeld(GameLoop.KEY_RSOFT)) {
					this.currentState = STATE_MAIN_MENU;
					this.textScroll = 0;
				} else if (this.keys.isKeyHeld(GameLoop.KEY_UP) || this.keys.isKeyHeld(GameLoop.KEY_NUM2)) {
					// Steps are 20 pixels. Entering from the main menu the scroll is -10, so it
					// moves through -10, 10, 30, and going up stops at -10.
					if (this.textScroll > 0) {
						this.textScroll -= 20;
					}
				} else if (this.keys.isKeyHeld(GameLoop.KEY_DOWN) || this.keys.isKeyHeld(GameLoop.KEY_NUM8)) {
					// Upper limit example: with 20 lines and a 12-pixel font the bound is 219, so
					// scrolling stops once the value reaches 230.
					if (this.textScroll < (this.helpLines.length - 2) * GameUtil.fontHeight + 3) {
						this.textScroll += 20;
					}
				}
				break;
			case STATE_ABOUT:
				if (this.keys.isKeyHeld(GameLoop.KEY_RSOFT)) {
					this.currentState = STATE_MAIN_MENU;
				}
				break;
			case STATE_EXIT:
				// Confirming exit does not quit yet; it opens the link page, where either soft key
				// stops the loop.
				if (this.keys.isKeyHeld(131072)) {
					this.currentState = STATE_LINK;
				}

				if (this.keys.isKeyHeld(GameLoop.KEY_RSOFT)) {
					this.currentState = STATE_MAIN_MENU;
				}
				break;
			case STATE_LINK:
				if (this.keys.isKeyHeld(131072)) {
					// The link is requested before the loop stops; openLink swallows failures, so
					// stop always runs.
					openLink(this.linkUrl);
					this.keys.stop();
				}

				if (this.keys.isKeyHeld(GameLoop.KEY_RSOFT)) {
					this.keys.stop();
				}
				break;
			default:
				break;
		}

		GameLoop.clearKeys();
	}

	/**
	 * Only the intro, start-game and update states do work here; the others rely on handleInput to
	 * change state.
	 */
	public final void update() {
		switch (this.currentState) {
			case STATE_MUSIC_PROMPT:
				return;
			case STATE_INTRO:
				// The intro ends either at the animation's last frame or by key press, while the
				// story rises 2 pixels per frame.
				this.titleAnim.advance(0);
				if (this.titleAnim.isLastFrame(0)) {
					this.currentState = STATE_MAIN_MENU;
				}

				this.textScroll += 2;
				return;
			case STATE_MAIN_MENU:
				this.textScroll = -10;
				if (this.hasUpdate) {
					if (this.settings.hasSave) {
						return;
					}
					break;
				}
				return;
			case STATE_START_GAME:
				if (this.settingsLoaded) {
					// The title animation is freed before changing scene; release checks for null,
					// so it is not freed twice.
					this.titleAnim.release();
					this.titleAnim = null;
				}

				this.settings.changeScene((byte) 3);
				return;
			case STATE_SAVE_LOAD:
				return;
			case STATE_UPDATE_PROMPT:
				// Runs on the first frame in this state: the link is requested and the game loop
				// is stopped.
				openLink(this.linkUrl);
				this.keys.stop();
				break;
			default:
				break;
		}
	}

	/**
	 * Coordinates assume a 240x320 screen; the soft-key labels use anchor LEFT|BOTTOM at x 2 and
	 * RIGHT|BOTTOM at x 238 in the bottom corners.
	 */
	public final void paint(Graphics g) {
		int lineHeight = GameUtil.fontHeight + 2;
		switch (this.currentState) {
			case STATE_MUSIC_PROMPT: {
				g.setColor(6750207);
				g.drawString("是否开启音乐？", 120, 160, 33);
				g.drawString("(关闭音乐，游戏更加流畅)", 120, 170, 17);
				g.setColor(16763904);
				String leftLabel = "开";
				String rightLabel = "关";
				g.drawString(leftLabel, 2, 318, 36);
				g.drawString(rightLabel, 238, 318, 40);
				return;
			}
			case STATE_INTRO:
				this.titleAnim.draw(g, 0, 0, 320, false);
				g.setClip(0, 210, 240, 110);

				for (int i = 0; i < this.storyLines.length; ++i) {
					g.setColor(16777215);
					g.drawString(this.storyLines[i], 120, -this.textScroll + i * lineHeight + 290, 17);
				}

				// With anchor TOP|RIGHT and x equal to its own width, the skip image sits flush in
				// the bottom-left corner.
				g.drawImage(this.skipCreditsImage, this.skipCreditsImage.getWidth(), 320 - this.skipCreditsImage.getHeight(), 24);
				return;
			case STATE_MAIN_MENU:
				this.drawMainMenu(g);
				return;
			case STATE_START_GAME:
				return;
			case STATE_SAVE_LOAD:
				this.labelImage.getWidth();
				this.labelImage.getHeight();
				this.backdrop.drawPanel(g, 32, 48, 0, 164, 184, false, true);
				this.subScreen.paint(g, 3, 78);
				ImageBank.getInstance();
				ImageBank.drawSideButtons(g, true, true, this.keys, this.buttonImage, this.selectedButtonImage, 1, 4);
				return;
			case STATE_SETTINGS: {
				this.backdrop.drawPanel(g, 32, 48, 0, 164, 184, false, true);
				int selected = this.musicIndex;
				this.labelImage.getWidth();
				this.labelImage.getHeight();

				for (int row = 0; row < 2; ++row) {
					g.setColor(5133803);
					// Rows are 32 pixels apart, at y 128 and 160; the labels at 131 and 163 fall
					// inside them.
					g.fillRoundRect(79, 128 + (row << 5), 80, 22, 6, 6);
					g.setColor(13817087);
					g.drawRoundRect(79, 128 + (row << 5), 80, 22, 6, 6);
					if (row == selected) {
						g.setColor(16771588);
						g.drawRoundRect(79, 128 + (row << 5), 80, 22, 6, 6);
						g.drawRoundRect(78, 128 + (row << 5) - 1, 82, 24, 6, 6);
					}
				}

				int onOffset;
				if (GameState.getInstance().soundEnabled) {
					g.setColor(16763904);
					// The label of the active sound setting is drawn one pixel right and down, in
					// the other colour.
					onOffset = 1;
				} else {
					g.setColor(6750207);
					onOffset = 0;
				}

				g.drawString("开启音乐", onOffset + 120, onOffset + 131, 17);
				int offOffset;
				if (!GameState.getInstance().soundEnabled) {
					g.setColor(16763904);
					offOffset = 1;
				} else {
					g.setColor(6750207);
					offOffset = 0;
				}

				g.drawString("关闭音乐", offOffset + 120, offOffset + 163, 17);
				ImageBank.getInstance();
				ImageBank.drawSideButtons(g, false, true, this.keys, this.buttonImage, this.selectedButtonImage, 1, 4);
				return;
			}
			case STATE_HELP:
				this.drawHelpPage(g);
				return;
			case STATE_ABOUT:
				this.drawAboutPage(g);
				return;
			case STATE_UPDATE_PROMPT:
				return;
			case STATE_EXIT: {
				// With anchor HCENTER|TOP, the top is moved up by half the height, so the image is
				// centred vertically on y 160.
				g.drawImage(this.exitImage, 120, 160 - this.exitImage.getHeight() / 2, 17);
				g.setColor(16777215);
				g.drawString("确认退出", 120, 160, 17);
				String yesLabel = "是";
				String noLabel = "否";
				g.drawString(yesLabel, 2, 318, 36);
				g.drawString(noLabel, 238, 318, 40);
				return;
			}
			case STATE_LINK: {
				g.drawImage(this.exitImage, 120, 160 - this.exitImage.getHeight() / 2, 17);
				g.setColor(16777215);
				g.drawString("更多精彩游戏", 120, 140, 17);
				g.drawString("尽在游戏平道", 120, 140 + GameUtil.fontHeight + 3, 17);
				// With a 12-pixel font the three lines land at y 140, 155 and 167.
				g.drawString("wap.gamesite.example", 120, 140 + (GameUtil.fontHeight << 1) + 3, 17);
				String yesLabel = "是";
				String noLabel = "否";
				g.drawString(yesLabel, 2, 318, 36);
				g.drawString(noLabel, 238, 318, 40);
				break;
			}
			default:
				break;
		}
	}

	/**
	 * Frees only the title animation; the null check covers the case where starting the game
	 * already freed it.
	 */
	public final void release() {
		if (this.titleAnim != null) {
			this.titleAnim.release();
			this.titleAnim = null;
		}

	}

	/**
	 * Lines start at 80 + fontHeight + 9 and step by fontHeight, for example 101, 113, 125 with a
	 * 12-pixel font; a null aboutLines draws nothing.
	 */
	private void drawAboutPage(Graphics g) {
		int fontHeight = GameUtil.font.getHeight();
		this.labelImage.getWidth();
		this.labelImage.getHeight();
		this.aboutTextY = 80;
		g.setColor(16777215);

		for (int i = 0; this.aboutLines != null && i < this.aboutLines.length; ++i) {
			g.drawString(this.aboutLines[i], 5, this.aboutTextY + fontHeight + 9 + fontHeight * i, 20);
		}

		g.setClip(0, 0, 240, 320);
		ImageBank.getInstance();
		ImageBank.drawSideButtons(g, false, true, this.keys, this.buttonImage, this.selectedButtonImage, 1, 4);
	}

	/**
	 * With a 120-pixel label strip, rowHeight is 20, the text clip starts at y 65 and is 250
	 * pixels high, and the arrows sit just above and below it, moving 2 pixels outward on blink
	 * frames.
	 */
	private void drawHelpPage(Graphics g) {
		// Help text scrolls inside a clipped area between two blinking arrows.
		int lineHeight = GameUtil.fontHeight + 2;
		this.labelImage.getWidth();
		int rowHeight = this.labelImage.getHeight() / 6;
		int areaHeight = 320 - (rowHeight + 30 + 40);
		GameUtil.drawRegion(g, this.pageArrowImage, 0, 0, this.pageArrowImage.getWidth(), this.pageArrowImage.getHeight(), 5, 120, rowHeight + 30 + 15 - this.getBlinkOffset(), 33);
		GameUtil.drawRegion(g, this.pageArrowImage, 0, 0, this.pageArrowImage.getWidth(), this.pageArrowImage.getHeight(), 6, 120, rowHeight + 30 + areaHeight + 15 + this.getBlinkOffset(), 17);
		g.setClip(5, rowHeight + 30 + 15, 230, areaHeight);
		g.setColor(255, 204, 0);

		for (int i = 0; i < this.helpLines.length; ++i) {
			// Line i is at 65 + i*lineHeight - textScroll, so at scroll -10 the first line is at y
			// 75.
			g.drawString(this.helpLines[i], 7, -this.textScroll + i * lineHeight + 30 + rowHeight + 15, 20);
		}

		g.setClip(0, 0, 240, 320);
		ImageBank.getInstance();
		ImageBank.drawSideButtons(g, false, true, this.keys, this.buttonImage, this.selectedButtonImage, 1, 4);
	}

	/**
	 * Cloud positions advance inside paint, so their speed follows the paint rate, not update.
	 */
	private void drawMainMenu(Graphics g) {
		// Main menu composition: background, title image, clouds,
		// animated title, label frame and the selected command's label,
		// with blinking arrows beside it when the update entry exists.
		if (this.menuBackground != null) {
			GameUtil.drawImage(g, this.menuBackground, 0, 0, 20);
		}

		g.drawImage(this.titleImage, 1, -9, 0);
		CloudManager clouds = this.cloudManager;
		clouds.update();

		for (int i = 0; i < clouds.cloudCount; ++i) {
			GameUtil.drawImage(g, clouds.clouds[i], clouds.startX[i], clouds.startY[i], 20);
		}

		this.menuAnim.draw(g, 0, 0, 320, false);
		int labelWidth = this.labelImage.getWidth();
		// The label strip holds six equal rows, one per command value 0 to 5; a 120-pixel strip
		// gives 20-pixel rows. MENU_UPDATE is negative, so its label is cut from addMenuImage
		// instead, using the same width and row height.
		int labelHeight = this.labelImage.getHeight() / 6;
		// The 128-pixel frame starting at x 56 is centred on x 120, the same centre as the label.
		GameUtil.drawFrame(g, this.cornerTiles, 56, 265, 128, 48);
		if (this.menuActions[this.menuIndex] == MENU_UPDATE) {
			GameUtil.drawRegion(g, this.addMenuImage, 0, 0, labelWidth, labelHeight, 0, 120, 281, 17);
		} else {
			// A command value selects its label row, so MENU_HELP (3) with 20-pixel rows reads
			// from source y 60.
			GameUtil.drawRegion(g, this.labelImage, 0, this.menuActions[this.menuIndex] * labelHeight, labelWidth, labelHeight, 0, 120, 281, 17);
		}

		// Drawn whenever the update command exists, whichever command is selected; addMenuImage
		// is loaded only in that case.
		if (this.hasUpdate) {
			g.setClip(0, 0, 240, 320);
			// Because - binds tighter than >>, the left arrow's right edge is at (240 - width)/2 -
			// 3; an 80-pixel label puts it at 77, and the right arrow's left edge at 163, with
			// both moving 2 pixels outward on blink frames.
			GameUtil.drawImage(g, this.pageArrowRotatedImage, (240 - this.addMenuImage.getWidth() >> 1) - 3 - this.getBlinkOffset(), 284, 24);
			GameUtil.drawRegion(g, this.pageArrowRotatedImage, 0, 0, this.pageArrowRotatedImage.getWidth(), this.pageArrowRotatedImage.getHeight(), 2,
					(240 + this.addMenuImage.getWidth() >> 1) + 3 + this.getBlinkOffset(), 284, 20);
		}

	}

	/**
	 * Asks the platform to open the URL through platformRequest; any exception is printed and not
	 * rethrown.
	 */
	private static void openLink(String url) {
		try {
			Main.getInstance().platformRequest(url);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns 2 on frames 0, 4, 8 and so on, and 0 otherwise, giving a short periodic nudge to the
	 * arrows.
	 */
	private int getBlinkOffset() {
		if (this.keys.getFrameCount() % 4 == 0) {
			return 2;
		}

		return 0;
	}
}
