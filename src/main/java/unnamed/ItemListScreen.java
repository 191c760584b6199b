/*
 * Shows one party member's stats and, on a second page, that member's magic list with a sliding
 * detail popup. handleInput reads and then clears the keys, dropping the cached magic title,
 * description and laid-out text on any key press; tick refills that cache, moves the face slide
 * and advances animations; paint draws the current page and also steps the popup animation. State
 * 0 is the stats page, where left and right cycle through GameState.roles. State 1 is the list,
 * where up and down move a three-row window over the role's magicList.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemListScreen {
	private MainMenu game;
	/**
	 * Index into GameState.roles of the role being shown; it wraps at both ends.
	 */
	private byte selected;
	private GameLoop input = GameLoop.getInstance();
	private GameState store = GameState.getInstance();
	private byte state;
	/**
	 * cursor is the selected index in magicList, scrollOffset the item shown in the top row and
	 * visibleCursor the highlighted row; with visibleRows at 3, the up and down handling keeps
	 * cursor equal to scrollOffset + visibleCursor.
	 */
	private short scrollOffset;
	private byte cursor;
	private byte visibleCursor;
	private int itemCount;
	private String title;
	/**
	 * Starts at 0 and becomes 3 only through resetVisibleRows; it sets both how many header stat
	 * rows paint draws and the page size of the list.
	 */
	private int visibleRows;
	/**
	 * True while the detail popup is open; the list then ignores every key but right soft.
	 */
	private boolean expanded;
	private String description;
	private char[][] textLines;
	/**
	 * liftPixels and growPixels are the popup's animation offsets, stepped by paint; liftDone and
	 * growDone record that each has reached its end.
	 */
	private boolean liftDone;
	private boolean growDone;
	private int liftPixels;
	private int growPixels;
	/**
	 * slideOffset is the face portrait's x offset, moved toward 0 by slideStep in tick; facePose
	 * is the pose played while it slides.
	 */
	private int slideOffset = 20;
	private int slideStep = 2;
	private int facePose = 6;

	public ItemListScreen(MainMenu game) {
		this.game = game;
	}
	public final void resetVisibleRows() {
		visibleRows = 3;
	}
	public final void handleInput() {
		switch (state) {
		case 0:
			// Right soft, up or 2 leave this page by clearing the owner's active flag, which also
			// hides the highlight box and arrows in paint.
			if (this.input.isKeyHeld(GameLoop.KEY_RSOFT) || this.input.isKeyHeld(GameLoop.KEY_UP) || this.input.isKeyHeld(GameLoop.KEY_NUM2)) {
				this.game.active = false;
			}
			if (this.input.isKeyHeld(GameLoop.KEY_LEFT) || this.input.isKeyHeld(GameLoop.KEY_NUM4)) {
				if (this.selected > 0) {
					this.selected--;
				} else {
					this.selected = (byte)(GameState.roles.length - 1);
				}
				// Left starts a slide from +20 with pose 6, right starts one from -20 with pose 7;
				// tick brings either back to 0 in ten steps.
				this.facePose = 6;
				this.slideOffset = 20;
				this.slideStep = 2;
			}
			if (this.input.isKeyHeld(GameLoop.KEY_RIGHT) || this.input.isKeyHeld(GameLoop.KEY_NUM6)) {
				if (this.selected < GameState.roles.length - 1) {
					this.selected++;
				} else {
					this.selected = 0;
				}
				this.facePose = 7;
				this.slideOffset = -20;
				this.slideStep = -2;
			}
			if (this.input.isKeyHeld(GameLoop.KEY_FIRE) || this.input.isKeyHeld(GameLoop.KEY_NUM5)) {
				this.state = 1;
			}
			break;
		case 1:
			if (!this.expanded) {
				// Right soft goes back to the stats page and resets the list to its first item.
				if (this.input.isKeyHeld(GameLoop.KEY_RSOFT)) {
					this.state = 0;
					this.cursor = 0;
					this.scrollOffset = 0;
					this.visibleCursor = 0;
				}
				if ((this.input.isKeyHeld(GameLoop.KEY_FIRE) || this.input.isKeyHeld(GameLoop.KEY_NUM5)) && this.itemCount > 0) {
					this.expanded = true;
				}
				if (this.input.isKeyHeld(GameLoop.KEY_UP) || this.input.isKeyHeld(GameLoop.KEY_NUM2)) {
					if (this.cursor > 0) {
						this.cursor--;
						if (this.visibleCursor > 0) {
							this.visibleCursor--;
						} else {
							this.visibleCursor = 0;
							if (this.scrollOffset > 0) {
								this.scrollOffset--;
							}
						}
					} else if (this.itemCount > 0) {
						// At the top, up wraps to the last item; e.g. 5 items and 3 rows give
						// cursor 4, scrollOffset 2 and visibleCursor 2, so the last item sits in
						// the bottom row.
						if (this.itemCount < this.visibleRows) {
							this.cursor = (byte)(this.itemCount - 1);
							this.scrollOffset = 0;
							this.visibleCursor = (byte)(this.itemCount - 1);
						} else {
							this.cursor = (byte)(this.itemCount - 1);
							this.scrollOffset = (byte)(this.itemCount - 1 - (this.visibleRows - 1));
							this.visibleCursor = (byte)(this.visibleRows - 1);
						}
					}
				}
				if (this.input.isKeyHeld(GameLoop.KEY_DOWN) || this.input.isKeyHeld(GameLoop.KEY_NUM8)) {
					if (this.cursor < this.itemCount - 1) {
						this.cursor++;
						if (this.visibleCursor < this.visibleRows - 1) {
							this.visibleCursor++;
						} else {
							this.visibleCursor = (byte)(this.visibleRows - 1);
							// The list scrolls only once the highlight is pinned to the bottom
							// row; e.g. with 5 items, moving cursor from 2 to 3 moves scrollOffset
							// from 0 to 1.
							if (this.cursor > this.visibleRows - 1 && this.scrollOffset < this.itemCount - this.visibleRows) {
								this.scrollOffset++;
							}
						}
					} else {
						// Down from the last item, or with an empty list, wraps to the top.
						this.cursor = 0;
						this.scrollOffset = 0;
						this.visibleCursor = 0;
					}
				}
			} else {
				if (this.input.isKeyHeld(GameLoop.KEY_RSOFT)) {
					this.expanded = false;
				}
			}
			break;
		}
		// Dropping the cached strings makes tick re-read them for the new cursor or role.
		if (this.input.hasKeyPressed()) {
			this.textLines = null;
			this.description = null;
			this.title = null;
		}
		GameLoop.clearKeys();
	}
	/**
	 * Moves the face slide toward 0 and, once it gets there, resets the pose to 0. On the list
	 * page it refills the title, description and laid-out text, then advances the role's face and
	 * overlay animations.
	 */
	public final void tick() {
		// Both start values (+20 and -20) are multiples of the step, so the offset lands exactly
		// on 0.
		if (Math.abs(this.slideOffset) > 0) {
			this.slideOffset -= this.slideStep;
		} else {
			this.slideOffset = 0;
			this.facePose = 0;
		}
		switch (this.state) {
		case 1:
			// itemCount is refreshed every tick, and no magic entry is read while the list is
			// empty.
			this.itemCount = GameState.roles[this.selected].magicList.size();
			if (this.itemCount > 0) {
				if (this.title == null) {
					this.title = ((Magic)GameState.roles[this.selected].magicList.elementAt(this.cursor)).name;
				}
				if (this.description == null) {
					this.description = ((Magic)GameState.roles[this.selected].magicList.elementAt(this.cursor)).description;
					// Text is laid out only when the description has just been refetched, after
					// resetting the shared renderer.
					if (this.textLines == null) {
						this.game.textRenderer.reset();
						this.textLines = this.game.textRenderer.layoutText(this.description, 6);
					}
				}
			}
			break;
		}
		advanceIfPresent(GameState.roles[this.selected].faceAnim, this.facePose);
		advanceIfPresent(GameState.roles[this.selected].overlayAnim, 0);
	}
	/**
	 * Lets a role with no face or overlay animation skip the update.
	 */
	private static void advanceIfPresent(AnimationPlayer anim, int keyFrame) {
		if (anim != null) {
			anim.advance(keyFrame);
		}
	}
	/**
	 * Draws the shared header (level, attack, defense, hit) and then the page for the current
	 * state. The popup opens or closes one stage per paint call.
	 */
	public final void paint(Graphics graphics, int x, int y) {
		// The hpBar width is the full width that every stat bar below scales to.
		int width = this.game.hpBar.getWidth();
		Actor2 role = GameState.roles[this.selected];
		GameUtil.drawFrame(graphics, this.game.kuang1Slices, 145, 73, 40, 13);
		GameUtil.drawFrame(graphics, this.game.kuang1Slices, 129, 90, 56, 13);
		GameUtil.drawFrame(graphics, this.game.kuang1Slices, 129, 104, 56, 13);
		GameUtil.drawFrame(graphics, this.game.kuang1Slices, 129, 118, 56, 13);
		graphics.setClip(0, 0, 240, 320);
		if (this.game.active) {
			graphics.setColor(16771588);
			graphics.drawRect(51, 74, 43, 53);
		}
		// decorImage holds six equal-width labels side by side; the header rows use labels 0 to 2
		// and the bar rows use labels 3 to 5.
		int slotWidth = this.game.decorImage.getWidth() / 6;
		int height = this.game.decorImage.getHeight();
		GameUtil.drawImage(graphics, this.game.slotImage, 107, 83, 36);
		GameUtil.drawNumber(graphics, role.level, 161, 76, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 17);
		// 18 by 11 tiles of 8 pixels fill a 144x88 area starting at (44, 141).
		for (int tileX = 0; tileX < 18; tileX++) {
			for (int tileY = 0; tileY < 11; tileY++) {
				graphics.drawImage(this.game.backgroundImage, 44 + (tileX << 3), 141 + (tileY << 3), 0);
			}
		}
		graphics.setColor(5729652);
		graphics.drawLine(44, 140, 196, 140);
		graphics.setColor(11447523);
		// Only visibleRows rows are drawn, so while visibleRows is still 0 the attack, defense and
		// hit rows are skipped.
		for (int idx = 0; idx < this.visibleRows; idx++) {
			GameUtil.drawRegion(graphics, this.game.decorImage, idx * slotWidth, 0, slotWidth, height, 0, 106, 90 + idx * (height - 1), 20);
			if (idx == 0) {
				// Attack is shown as the base value, then a glyph cut from fhImage, then the
				// weapon bonus; defense below follows the same pattern with the equipment bonus.
				GameUtil.drawNumber(graphics, role.baseAttack, 152, 93, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 24);
				GameUtil.drawRegion(graphics, this.game.fhImage, 5, 0, 5, 9, 0, 157, 93, 17);
				GameUtil.drawNumber(graphics, this.store.getWeaponBonus(role), 162, 93, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 20);
			}
			if (idx == 1) {
				GameUtil.drawNumber(graphics, role.baseDefense, 152, 107, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 24);
				GameUtil.drawRegion(graphics, this.game.fhImage, 5, 0, 5, 9, 0, 157, 107, 17);
				GameUtil.drawNumber(graphics, this.store.getEquipmentBonus(role), 162, 107, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 20);
			}
			if (idx == 2) {
				GameUtil.drawNumber(graphics, this.store.getHit(role), 142, 121, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 24);
			}
		}
		int slotRow;
		switch (this.state) {
		case 0: {
			graphics.setColor(5729652);
			graphics.drawLine(44, 168, 196, 168);
			if (this.game.active) {
				// The two arrows at x 48 and 96 shift in opposite directions as getAnimFrame
				// changes.
				GameUtil.drawImage(graphics, this.game.arrowImage, 48 - this.game.getAnimFrame(), 97, 24);
				GameUtil.drawRegion(graphics, this.game.arrowImage, 0, 0, this.game.arrowImage.getWidth(), this.game.arrowImage.getHeight(), 2, 96 + this.game.getAnimFrame(), 97, 20);
			}
			// Three slots 25 px apart. Each shows the icon of the role's weapon, equipment or
			// accessory, found by the role's equipSlot, only when one is set.
			for (int idx = 0; idx < 3; idx++) {
				graphics.fillRoundRect(52 + idx * 25, 144, 21, 21, 3, 3);
				graphics.drawRoundRect(52 + idx * 25, 144, 21, 21, 3, 3);
				if (idx == 0 && this.store.weapons[GameState.roles[this.selected].equipSlot] != null) {
					GameUtil.drawRegion(graphics, this.game.weaponIcons, this.store.weapons[GameState.roles[this.selected].equipSlot].iconIndex * 18, 0, 18, 18, 0, 54 + idx * 25, 146, 20);
				}
				if (idx == 1 && this.store.equipments[GameState.roles[this.selected].equipSlot] != null) {
					GameUtil.drawRegion(graphics, this.game.equipIcons, this.store.equipments[GameState.roles[this.selected].equipSlot].iconIndex * 18, 0, 18, 18, 0, 54 + idx * 25, 146, 20);
				}
				if (idx == 2 && this.store.accessories[GameState.roles[this.selected].equipSlot] != null) {
					GameUtil.drawRegion(graphics, this.game.accessoryIcons, this.store.accessories[GameState.roles[this.selected].equipSlot].iconIndex * 18, 0, 18, 18, 0, 54 + idx * 25, 146, 20);
				}
			}
			Image moneyIcon = this.game.moneyImage;
			slotRow = 155;
			int halfWidth = moneyIcon.getWidth() / 2;
			int moneyHeight = moneyIcon.getHeight();
			if (moneyIcon != null) {
				// Draws the right half of moneyIcon at (142, 155).
				GameUtil.drawRegion(graphics, moneyIcon, halfWidth * 1, 0, halfWidth, moneyHeight, 0, 142, slotRow, 3);
			}
			GameUtil.drawNumber(graphics, this.store.gold, 152, 151, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 4);
			for (int row = 0; row < 3; row++) {
				GameUtil.drawRegion(graphics, this.game.decorImage, slotWidth * 3 + row * slotWidth, 0, slotWidth, height, 0, 51, 177 + row * 19, 20);
				GameUtil.drawFrame(graphics, this.game.kuang3Slices, 70, 177 + row * 19, 72, 16);
				if (row == 0) {
					int barWidth;
					// A full stat uses the whole width; otherwise the width scales, e.g. width 60,
					// hp 30 and max 120 give 30 * 60 / 120 = 15 pixels.
					if (role.hp == this.store.getMaxHp(role)) {
						barWidth = width;
					} else {
						barWidth = role.hp * width / this.store.getMaxHp(role);
					}
					GameUtil.drawImage(graphics, this.game.iconThree, 73, 184, 20);
					// The clip limits the filled image to barWidth pixels over the empty bar, and
					// the full-screen clip is restored afterwards.
					graphics.setClip(73, 184 + row * 19, barWidth, this.game.iconThree.getHeight());
					GameUtil.drawImage(graphics, this.game.hpIcon, 73, 184, 20);
					graphics.setClip(0, 0, 240, 320);
					// The current value is right-anchored at 52 + 2 * slotWidth + 17 and the
					// maximum is left-anchored 10 pixels further right, with a separator glyph
					// from numberImage centred 6 pixels right of the current value.
					GameUtil.drawNumber(graphics, role.hp, 52 + (slotWidth << 1) + 50 - 33, 175 + row * (height + 7) + 15 - 10, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 24);
					GameUtil.drawNumber(graphics, this.store.getMaxHp(role), 52 + (slotWidth << 1) + 60 - 33, 175 + row * (height + 7) + 15 - 10, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 20);
					GameUtil.drawRegion(graphics, this.game.numberImage, 60, 0, 6, 7, 0, 52 + (slotWidth << 1) + 50 - 33 + 6, 175 + row * (height + 7) + 15 - 10, 17);
				}
				if (row == 1) {
					int barWidth;
					if (role.mp == this.store.getMaxMp(role)) {
						barWidth = width;
					} else {
						barWidth = role.mp * width / this.store.getMaxMp(role);
					}
					GameUtil.drawImage(graphics, this.game.iconTwo, 73, 184 + row * 19, 20);
					graphics.setClip(73, 184 + row * 19, barWidth, this.game.hpBar.getHeight());
					GameUtil.drawImage(graphics, this.game.mpIcon, 73, 184 + row * 19, 20);
					graphics.setClip(0, 0, 240, 320);
					GameUtil.drawNumber(graphics, role.mp, 52 + (slotWidth << 1) + 50 - 33, 175 + row * (height + 7) + 15 - 14, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 24);
					GameUtil.drawNumber(graphics, this.store.getMaxMp(role), 52 + (slotWidth << 1) + 60 - 33, 175 + row * (height + 7) + 15 - 14, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 20);
					GameUtil.drawRegion(graphics, this.game.numberImage, 60, 0, 6, 7, 0, 52 + (slotWidth << 1) + 50 - 33 + 6, 175 + row * (height + 7) + 15 - 14, 17);
				}
				if (row == 2) {
					int barWidth;
					// Experience uses nextExp as its maximum instead of a GameState lookup.
					if (role.exp == role.nextExp) {
						barWidth = width;
					} else {
						barWidth = role.exp * width / role.nextExp;
					}
					GameUtil.drawImage(graphics, this.game.iconOne, 73, 184 + row * 19, 20);
					graphics.setClip(73, 184 + row * 19, barWidth, this.game.hpBar.getHeight());
					GameUtil.drawImage(graphics, this.game.expBar, 73, 184 + row * 19, 20);
					graphics.setClip(0, 0, 240, 320);
					GameUtil.drawNumber(graphics, role.exp, 52 + (slotWidth << 1) + 50 - 33, 175 + row * (height + 7) + 15 - 19, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 24);
					GameUtil.drawNumber(graphics, role.nextExp, 52 + (slotWidth << 1) + 60 - 33, 175 + row * (height + 7) + 15 - 19, this.game.numberImage, this.game.digitWidth, this.game.digitHeight, 20);
					GameUtil.drawRegion(graphics, this.game.numberImage, 60, 0, 6, 7, 0, 52 + (slotWidth << 1) + 50 - 33 + 6, 175 + row * (height + 7) + 15 - 19, 17);
				}
			}
			GameUtil.drawFrame(graphics, this.game.kuang1Slices, 145, 177, 48, 56);
			graphics.setClip(145, 177, 48, 54);
			// The face is clipped to its frame, so the sliding offset hides it beyond the frame
			// edges.
			role.faceAnim.draw(graphics, this.facePose, 169 + this.slideOffset, 226, false);
			graphics.setClip(52, 75, 41, 51);
			role.overlayAnim.draw(graphics, 0, 52, 75, false);
			break;
		}
		case 1: {
			for (int idx = 0; idx < 3; idx++) {
				// Three row frames 25 pixels apart; the highlighted frame is drawn over them at
				// visibleCursor.
				GameUtil.drawFrame(graphics, this.game.kuang3Slices, 52, 150 + idx * 25, 136, 24);
			}
			GameUtil.drawFrame(graphics, this.game.kuang1Slices, 52, 150 + this.visibleCursor * 25, 136, 24);
			graphics.setClip(0, 0, 240, 320);
			int rowHeight = 25;
			slotRow = 153;
			int textX = 56;
			if (this.itemCount > 0) {
				graphics.setColor(325371);
				int first = this.scrollOffset;
				int shown = 0;
				// Walks from scrollOffset to the end of the list but draws only the first three
				// names, one per row.
				while (first < this.itemCount) {
					String name = ((Magic)role.magicList.elementAt(first)).name;
					if (first < this.scrollOffset + 3 && shown < 3) {
						graphics.drawString(name, textX, slotRow + shown * rowHeight, 20);
					}
					first++;
					shown++;
				}
				graphics.setColor(325371);
				graphics.drawString(this.title, textX, slotRow + this.visibleCursor * rowHeight, 20);
			}
			// Slide the detail popup open while expanded, closed otherwise
			if (this.expanded) {
				// liftPixels lifts the title toward the top row, and growPixels grows toward
				// the bottom row. For visibleCursor 0, 1 and 2 both finish in 5 frames (lift:
				// none, 5x5, 5x10; grow: 5x10, 5x5, none), and each sets its flag when done.
				if (this.visibleCursor * 25 - this.liftPixels > 0) {
					if (this.visibleCursor == 0) {
						this.liftPixels = this.liftPixels;
					}
					if (this.visibleCursor == 1) {
						this.liftPixels += 5;
					}
					if (this.visibleCursor == 2) {
						this.liftPixels += 10;
					}
				} else {
					this.liftDone = true;
				}
				if (this.visibleCursor * 25 + this.growPixels < (this.visibleRows - 1) * 25) {
					if (this.visibleCursor == 0) {
						this.growPixels += 10;
					}
					if (this.visibleCursor == 1) {
						this.growPixels += 5;
					}
					if (this.visibleCursor == 2) {
						this.growPixels += 5;
					}
				} else {
					this.growDone = true;
				}
			} else {
				this.growDone = false;
				this.liftDone = false;
				// Closing clears both done flags at once, so the description disappears while the
				// frame shrinks. For the same row the steps match the opening steps, and a value
				// pushed below 0 is set to 0 on the next paint.
				if (this.liftPixels > 0) {
					if (this.visibleCursor == 0) {
						this.liftPixels -= 5;
					}
					if (this.visibleCursor == 1) {
						this.liftPixels -= 5;
					}
					if (this.visibleCursor == 2) {
						this.liftPixels -= 10;
					}
				} else {
					this.liftPixels = 0;
				}
				if (this.growPixels > 0) {
					if (this.visibleCursor == 0) {
						this.growPixels -= 10;
					}
					if (this.visibleCursor == 1) {
						this.growPixels -= 5;
					}
					if (this.visibleCursor == 2) {
						this.growPixels -= 5;
					}
				} else {
					this.growPixels = 0;
				}
			}
			// The popup frame stays up until both offsets are back to 0.
			if (this.liftPixels > 0 || this.growPixels > 0) {
				GameUtil.drawFrame(graphics, this.game.kuang2Slices, 48, 149, 137, 76);
				graphics.setColor(325371);
				// When fully open, liftPixels equals visibleCursor * 25, so the title sits at y
				// 151 whichever row was picked.
				graphics.drawString(this.title, 56, 161 + this.visibleCursor * 25 - this.liftPixels - 10, 20);
				if (this.textLines != null && this.growDone && this.liftDone) {
					this.game.textRenderer.drawScrolling(graphics, this.textLines, 56, 161 + this.visibleCursor * 25 - this.liftPixels + 15, 20, 2, 16777215);
				}
			}
			if (this.game.active) {
				// The first arrow shows when cursor is above 2 and the second while items remain
				// below the cursor; both move with getAnimFrame.
				if (this.cursor > 2) {
					GameUtil.drawRegion(graphics, this.game.arrowImage, 0, 0, this.game.arrowImage.getWidth(), this.game.arrowImage.getHeight(), 5, 120, 155 - this.game.getAnimFrame(), 20);
				}
				if (this.cursor < this.itemCount - 1) {
					GameUtil.drawRegion(graphics, this.game.arrowImage, 0, 0, this.game.arrowImage.getWidth(), this.game.arrowImage.getHeight(), 6, 120, 235 + this.game.getAnimFrame(), 20);
				}
			}
			break;
		}
		}
	}
}
