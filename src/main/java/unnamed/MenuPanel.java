/*
 * Draws and drives the in-game system menu: a list of actions and, once one is confirmed, a dialog
 * for the save-slot menu, the mission list, the music toggle or scrolling help. The busy flag
 * picks between list mode and dialog mode, and state picks the dialog. Each frame, update acts on
 * keys, updateLoad refreshes what the dialog needs (save-slot activity, mission count, the
 * selected mission's title and wrapped text), and paint draws the current mode. update depends on
 * recordCount from updateLoad, and the help dialog depends on loadHelp having filled helpLines.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// ============================================================
// MenuPanel — 系统菜单面板
// ============================================================
public final class MenuPanel {

	// ---- 对话框状态常量 ----
	private static final byte DIALOG_IDLE = 0;
	private static final byte DIALOG_LOAD = 1;
	private static final byte DIALOG_MISSIONS = 2;
	private static final byte DIALOG_SETTINGS = 3;
	private static final byte DIALOG_HELP = 4;

	// ---- 实例字段 ----
	private MainMenu menu;
	/**
	 * Holds a DIALOG_ constant; update and paint read it only while busy is true, and updateLoad
	 * reads it on every call.
	 */
	private byte state;
	/**
	 * False shows the action list and true shows an open dialog; the mission, settings and help
	 * dialogs close on the right soft key.
	 */
	private boolean busy;
	private byte itemCount;
	private byte selected = 0;
	private byte rowCount = 0;
	private String selectedText;
	private char[][] wrappedLines;
	private byte soundIndex;
	private GameLoop input = GameLoop.getInstance();
	private SaveSlotMenu subMenu;
	private String[] labels;
	private String[] fullMenuItems = new String[] { "保存进度", "读取进度", "查看任务", "游戏设置", "游戏帮助", "返回主菜单" };
	private String[] menuItemsNoSettings = new String[] { "保存进度", "读取进度", "查看任务", "游戏帮助", "返回主菜单" };
	private String[] menuItemsNoSave = new String[] { "读取进度", "查看任务", "游戏设置", "游戏帮助", "返回主菜单" };
	private String[] menuItemsShort = new String[] { "读取进度", "查看任务", "游戏帮助", "返回主菜单" };
	private int charsPerLine = 6;
	private String[] helpLines;
	private int scrollY;
	/**
	 * Four mission rows fit at once, matching the four slot frames paint draws for the list.
	 */
	private int visibleLines = 4;
	private short listOffset;
	private byte missionIndex;
	private byte cursorOnScreen;
	/**
	 * Mission count, set by updateLoad and read by update's wrap-around and by paint.
	 */
	private int recordCount;
	private String selectedTitle;

	/**
	 * The item list depends on the musicAvailable flag: five entries when it is set, otherwise four.
	 * itemCount must equal labels.length, because paint indexes labels by row.
	 */
	public MenuPanel(MainMenu menu) {
		this.menu = menu;
		GameState.getInstance().dialogOpen = false;
		subMenu = new SaveSlotMenu();
		state = DIALOG_IDLE;
		if (GameState.getInstance().musicAvailable) {
			itemCount = 5;
			labels = menuItemsNoSave;
		} else {
			itemCount = 4;
			labels = menuItemsShort;
		}
	}

	/**
	 * Must run before the help dialog opens, since update and paint read helpLines.length. The
	 * wrap width is charsPerLine times the pixel width of one full-width character, so each line
	 * holds about six of them.
	 */
	public final void loadHelp() {
		String text = GameUtil.readText("/sys/about.txt");
		String section = GameUtil.extractSection(text, "help1:", "help1End");
		helpLines = GameUtil.wrapLines(section, "\r\n", GameUtil.font.stringWidth("哈") * charsPerLine);
	}

	/**
	 * Called once per frame. In list mode it acts on the keys, clears them and returns; in dialog
	 * mode it passes them to the open dialog.
	 */
	public final void update() {
		// 按键位掩码：262144 关闭，131072/65536/32 确认，4096/4 向上，8192/256 向下
		if (!busy) {
			// The right soft key hides the whole panel through menu.active and puts the cursor
			// back on the first row.
			if (input.isKeyHeld(GameLoop.KEY_RSOFT)) {
				menu.active = false;
				selected = 0;
			} else if (!input.isKeyHeld(131072) && !input.isKeyHeld(GameLoop.KEY_FIRE) && !input.isKeyHeld(GameLoop.KEY_NUM5)
					&& !input.isKeyHeld(131072)) {
				// Reached only when no confirm key is down; selected stays within 0 to itemCount -
				// 1.
				if (input.isKeyHeld(GameLoop.KEY_UP) || input.isKeyHeld(GameLoop.KEY_NUM2)) {
					if (selected > 0) {
						selected--;
					}
				} else if ((input.isKeyHeld(GameLoop.KEY_DOWN) || input.isKeyHeld(GameLoop.KEY_NUM8)) && selected < itemCount - 1) {
					selected++;
				}

			} else {
				// The action depends on the musicAvailable flag because the two label arrays list the same
				// actions at different positions.
				busy = true;
				// From here busy is true, so later calls to update, updateLoad and paint use
				// dialog mode. Row 0 starts the save-slot menu, whose activity updateLoad then
				// copies back into busy.
				if (selected == 0) {
					System.out.println("ddddddddddddddddddddddddddddddd");
					state = DIALOG_LOAD;
					subMenu.start((byte) 1, 3, busy);
				} else if (selected == 1) {
					if (GameState.getInstance().musicAvailable) {
						state = DIALOG_MISSIONS;
					} else {
						state = DIALOG_MISSIONS;
					}
				} else if (selected == 2) {
					if (GameState.getInstance().musicAvailable) {
						state = DIALOG_SETTINGS;
					} else {
						state = DIALOG_HELP;
					}
				} else if (selected == 3) {
					if (GameState.getInstance().musicAvailable) {
						state = DIALOG_HELP;
					} else {
						exitToMenu();
					}
				} else if (selected == 4) {
					if (GameState.getInstance().musicAvailable) {
						exitToMenu();
					} else {
						exitToMenu();
					}
				} else if (selected == 5 && GameState.getInstance().musicAvailable) {
					GameState.getInstance();
				}
			}

			GameLoop.clearKeys();
			return;
		}

		// Dialog mode. States 0 and 1 both forward keys to the save-slot menu; the help case and
		// case 5 reach the clearKeys after the switch, while default returns without clearing.
		switch (state) {
		case DIALOG_IDLE:
			subMenu.update();
			return;
		case DIALOG_LOAD:
			subMenu.update();
			return;
		// This is the mission list. missionIndex indexes missions, listOffset is the first row
		// shown, and cursorOnScreen is the row inside the window. The code keeps listOffset +
		// cursorOnScreen == missionIndex.
		case DIALOG_MISSIONS:
			if (input.isKeyHeld(GameLoop.KEY_RSOFT)) {
				busy = false;
				listOffset = 0;
				missionIndex = 0;
				cursorOnScreen = 0;
				selectedText = null;
				wrappedLines = null;
			}

			if (input.isKeyHeld(GameLoop.KEY_UP) || input.isKeyHeld(GameLoop.KEY_NUM2)) {
				if (missionIndex > 0) {
					missionIndex--;
					if (cursorOnScreen > 0) {
						cursorOnScreen--;
					} else {
						cursorOnScreen = 0;
						if (listOffset > 0) {
							listOffset--;
						}
					}
				} else if (recordCount < visibleLines) {
					// Up from the first mission wraps to the last. If every mission fits in
					// visibleLines rows, the window stays at the top and the cursor goes to the
					// last row.
					missionIndex = (byte) (recordCount - 1);
					listOffset = 0;
					cursorOnScreen = (byte) (recordCount - 1);
				} else {
					// Otherwise the window ends on the last mission: with 7 missions this gives
					// missionIndex 6, listOffset 3 and cursorOnScreen 3, so 3 + 3 == 6.
					missionIndex = (byte) (recordCount - 1);
					listOffset = (byte) (recordCount - 1 - (visibleLines - 1));
					cursorOnScreen = (byte) (visibleLines - 1);
				}
			}

			if (input.isKeyHeld(GameLoop.KEY_DOWN) || input.isKeyHeld(GameLoop.KEY_NUM8)) {
				if (missionIndex < recordCount - 1) {
					missionIndex++;
					if (cursorOnScreen < visibleLines - 1) {
						cursorOnScreen++;
					} else {
						cursorOnScreen = (byte) (visibleLines - 1);
						// Example: with 6 missions at missionIndex 3, listOffset 0 and cursor 3,
						// down gives missionIndex 4; since 4 > 3 and 0 < 6 - 4, listOffset becomes
						// 1, and 1 + 3 == 4.
						if (missionIndex > visibleLines - 1 && listOffset < recordCount - visibleLines) {
							listOffset++;
						}
					}
				} else {
					missionIndex = 0;
					listOffset = 0;
					cursorOnScreen = 0;
				}
			}

			// Any key drops the cached title and text, so updateLoad rebuilds them for the new
			// missionIndex.
			if (input.hasKeyPressed()) {
				wrappedLines = null;
				selectedText = null;
				selectedTitle = null;
			}

			GameLoop.clearKeys();
			return;
		// This is the sound toggle. Up and down only choose a row, and confirm applies it. Option
		// 0 turns sound on and plays the current music again. Option 1 turns sound off and stops
		// it.
		case DIALOG_SETTINGS:
			// Only the right soft key closes this dialog; a confirm leaves busy true, so the
			// choice can be changed again.
			if (input.isKeyHeld(GameLoop.KEY_RSOFT)) {
				busy = false;
			} else if (!input.isKeyHeld(131072) && !input.isKeyHeld(GameLoop.KEY_FIRE) && !input.isKeyHeld(GameLoop.KEY_NUM5)
					&& !input.isKeyHeld(131072)) {
				if (input.isKeyHeld(GameLoop.KEY_UP) || input.isKeyHeld(GameLoop.KEY_NUM2)) {
					soundIndex = 0;
				} else if (input.isKeyHeld(GameLoop.KEY_DOWN) || input.isKeyHeld(GameLoop.KEY_NUM8)) {
					soundIndex = 1;
				}
			} else if (soundIndex == 0) {
				GameState.getInstance().soundEnabled = true;
				input.playMusic(menu.gameData.musicPath, menu.gameData.musicLoop);
			} else if (soundIndex == 1) {
				GameState.getInstance().soundEnabled = false;
				input.stopMusic();
			}

			GameLoop.clearKeys();
			return;
		case DIALOG_HELP:
			if (busy) {
				if (input.isKeyHeld(GameLoop.KEY_RSOFT)) {
					busy = false;
					scrollY = 0;
					break;
				}
				if (input.isKeyHeld(GameLoop.KEY_UP) || input.isKeyHeld(GameLoop.KEY_NUM2)) {
					if (scrollY > 0) {
						scrollY -= 20;
					}
				} else if ((input.isKeyHeld(GameLoop.KEY_DOWN) || input.isKeyHeld(GameLoop.KEY_NUM8))
						&& scrollY < (helpLines.length - 2) * GameUtil.fontHeight + 3) {
					// The down limit is (helpLines.length - 2) * fontHeight + 3. With 10 lines and
					// fontHeight 16 it is 131, so scrollY goes 0, 20, ... 120 and then one step
					// past the limit to 140.
					scrollY += 20;
				}
			}
			// Keys are cleared after the switch, as in the other dialogs, so one press scrolls once.
			break;
		case 5:
			break;
		default:
			return;
		}

		GameLoop.clearKeys();
	}

	/**
	 * Called each frame alongside update to refresh what the open dialog needs. For the save-slot
	 * states it ticks subMenu and copies subMenu.isActive() into busy, which is how that dialog
	 * closes.
	 */
	public final void updateLoad() {
		switch (state) {
		case DIALOG_IDLE:
			subMenu.tick();
			this.busy = subMenu.isActive();
			break;
		case DIALOG_LOAD:
			subMenu.tick();
			this.busy = subMenu.isActive();
			break;
		case DIALOG_MISSIONS:
			if (!this.busy) {
				selectedTitle = null;
				selectedText = null;
				wrappedLines = null;
			}

			this.recordCount = GameState.getInstance().missions.size();
			// Title and text are fetched lazily for missionIndex; update nulls them after any key,
			// so they follow the cursor.
			if (this.recordCount > 0) {
				if (selectedTitle == null) {
					selectedTitle = ((Mission) GameState.getInstance().missions.elementAt(this.missionIndex)).title;
				}

				if (selectedText == null) {
					selectedText = ((Mission) GameState.getInstance().missions.elementAt(this.missionIndex)).text;
				}
			}

			// Text is laid out only while the dialog is open and once per selection, since
			// wrappedLines stays set until a key or a close clears it.
			if (this.busy && wrappedLines == null && selectedText != null) {
				menu.textRenderer.reset();
				wrappedLines = menu.textRenderer.layoutText(selectedText, 6);
			}
			break;
		case DIALOG_SETTINGS:
			GameState.getInstance();
			break;
		default:
			break;
		}

	}

	public final void paint(Graphics graphics, int x, int y) {
		int textOffset = 20;
		// A label's top is textOffset + 78 + row * 24 - 8, inside its 22-pixel frame at 78 + row *
		// 24. textOffset is 10 for 5 or 6 items, 30 for 4 and 20 otherwise, so row 0 of a 4-item
		// list has its top at 100.
		if (itemCount == 6) {
			textOffset = 10;
		}

		if (itemCount == 5) {
			textOffset = 10;
		}

		if (itemCount == 4) {
			textOffset = 30;
		}

		if (!this.busy) {
			rowCount = 5;
			graphics.setColor(65535);
			for (int row = 0; row < itemCount; ++row) {
				GameUtil.drawFrame(graphics, menu.kuang3Slices, 62, 78 + row * 24, 121, 22);
				graphics.setColor(6750207);
				graphics.drawString(labels[row], 120, textOffset + 78 + row * 24 + 2 - 10, 17);
				if (selected == row && menu.active) {
					GameUtil.drawFrame(graphics, menu.kuang1Slices, 62, 78 + row * 24, 121, 22);
					graphics.setColor(16777215);
					graphics.drawString(labels[selected], 120, textOffset + 78 + selected * 24 + 2 - 10, 17);
				}

				if (GameState.getInstance().musicAvailable) {
					GameState.getInstance();
				}
			}
		} else {
			rowCount = 3;
			switch (state) {
			case DIALOG_IDLE:
				subMenu.paint(graphics, rowCount, 78);
				break;
			case DIALOG_LOAD:
				subMenu.paint(graphics, rowCount, 78);
				break;
			case DIALOG_MISSIONS: {
				int rowY = 78;
				int dialogX = 42;
				for (int slot = 0; slot < 4; ++slot) {
					GameUtil.drawFrame(graphics, menu.kuang3Slices, dialogX + 6, 80 + slot * 24, 145, 22);
				}
				GameUtil.drawFrame(graphics, menu.kuang2Slices, dialogX + 4, 179, 147, 54);
				int rowsShown = 4;
				int itemHeight = 23;
				int textY = rowY + 15 - 10;
				int textX = dialogX + 5 + 4;
				if (recordCount > 0) {
					graphics.setColor(6750207);
					// Only rows listOffset to listOffset + 3 are drawn, each at screen row idx -
					// listOffset, 23 pixels apart.
					for (int idx = listOffset; idx < recordCount; ++idx) {
						String title = ((Mission) GameState.getInstance().missions.elementAt(idx)).title;
						if (idx >= listOffset && idx < listOffset + rowsShown) {
							graphics.drawString(title, textX, textY + (idx - listOffset) * itemHeight, 20);
						}
					}
					graphics.setColor(16777215);
					// The highlight follows cursorOnScreen, and the white title drawn over it is
					// selectedTitle, which updateLoad fetches for missionIndex; the two agree
					// because listOffset + cursorOnScreen == missionIndex.
					GameUtil.drawFrame(graphics, menu.kuang1Slices, dialogX + 6, 80 + cursorOnScreen * 24, 145, 22);
					graphics.drawString(selectedTitle, textX, textY + cursorOnScreen * itemHeight, 20);
				} else {
					graphics.setColor(16763904);
					graphics.drawString("（空）", textX + 55, textY + itemHeight, 17);
				}
				if (wrappedLines != null) {
					menu.textRenderer.drawScrolling(graphics, wrappedLines, dialogX + 5, rowY + 109, 20, 2, 16777215);
				}
				break;
			}
			case DIALOG_SETTINGS: {
				byte selectedIdx = soundIndex;
				int rowY = 78;
				for (int opt = 0; opt < 2; ++opt) {
					GameUtil.drawFrame(graphics, menu.kuang3Slices, 72, 119 + opt * 29, 102, 22);
					if (opt == selectedIdx) {
						GameUtil.drawFrame(graphics, menu.kuang1Slices, 72, 119 + selectedIdx * 29, 102, 22);
					}
				}
				// The label matching the current soundEnabled value is nudged one pixel right and
				// down: onShift is 1 when sound is on, and offShift is 1 when it is off.
				int onShift = GameState.getInstance().soundEnabled ? 1 : 0;
				if (selectedIdx == 0) {
					graphics.setColor(325371);
				} else {
					graphics.setColor(9803157);
				}
				// With onShift 0 this label's top is 78 + 50 + 3 - 10 = 121 and the other's is
				// 149, each 2 pixels into its frame at y 119 and 148. The selected row's label
				// uses colour 325371 and the other uses 9803157.
				graphics.drawString("开启音乐", 120 + onShift, rowY + 50 + 3 + onShift - 10, 17);
				int offShift = GameState.getInstance().soundEnabled ? 0 : 1;
				if (selectedIdx == 0) {
					graphics.setColor(9803157);
				} else {
					graphics.setColor(325371);
				}
				graphics.drawString("关闭音乐", 120 + offShift, rowY + 50 + 28 + 3 + offShift - 10, 17);
				break;
			}
			case DIALOG_HELP: {
				int rowY = 78;
				int dialogX = 42;
				int lineSpacing = GameUtil.fontHeight + 2;
				
				// 绘制滚动箭头
				GameUtil.drawRegion(graphics, menu.arrowImage, 0, 0, menu.arrowImage.getWidth(), 
					menu.arrowImage.getHeight(), 5, 120, rowY + 15 - menu.getAnimFrame(), 33);
				GameUtil.drawRegion(graphics, menu.arrowImage, 0, 0, menu.arrowImage.getWidth(), 
					menu.arrowImage.getHeight(), 6, 120, rowY + 15 + 140 + menu.getAnimFrame(), 17);
				
				// 设置裁剪区域并绘制帮助文本
				graphics.setClip(dialogX + 15, rowY + 15, 124, 140);
				// The clip keeps help text inside the 124 by 140 box at (57, 93). Line i is drawn
				// at 95 + i * lineSpacing - scrollY, and afterwards the clip is reset to the full
				// 240 by 320 screen.
				graphics.setColor(255, 204, 0);
				for (int i = 0; i < helpLines.length; ++i) {
					graphics.drawString(helpLines[i], dialogX + 15 + 2, -scrollY + rowY + 15 + 2 + i * lineSpacing, 20);
				}
				graphics.setClip(0, 0, 240, 320);
				
				int lineX = dialogX + 1;
				int lineY = rowY + 629;
				graphics.setColor(2296148);
				graphics.drawLine(lineX, lineY, lineX + 153, lineY);
				graphics.setColor(9672959);
				graphics.drawLine(lineX, lineY + 1, lineX + 153, lineY + 1);
				graphics.setColor(16777215);
				graphics.drawLine(lineX, lineY + 2, lineX + 153, lineY + 2);
				graphics.setColor(9672959);
				graphics.drawLine(lineX, lineY + 3, lineX + 153, lineY + 3);
				graphics.setColor(5133803);
				graphics.fillRect(lineX, lineY + 4, 154, 13);
				graphics.fillRect(lineX + 2, lineY + 17, 150, 5);
				break;
			}
			default:
				break;
			}
		}

	}

	/**
	 * This leaves the game by resetting GameState, clearing stage and changing to scene 2.
	 */
	private void exitToMenu() {
		if (menu.gameData.musicAvailable && menu.gameData.soundEnabled) {
			input.stopMusic();
		}

		input.stopMusic();
		ScriptPlayer.getInstance().active = false;
		GameState.getInstance().reset();
		GameState.getInstance().stage = null;
		GameState.getInstance().changeScene((byte) 2);
	}
}
