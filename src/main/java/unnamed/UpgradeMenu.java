/*
 * Lets the player pick a party member and spend that member's stat points on three stats, then
 * draws the upgrade panel. update runs a four-state machine. State 0 cycles selectedIndex over
 * GameState.battlers, and states 1 to 3 move points between the battler's statPoints and one
 * pending counter. A commit key turns the pending counts into bonuses, while cancelling or
 * returning to state 0 refunds them. paint reads the same fields plus the owning MenuScreen's
 * images, so init must load cornerImage1 before the first paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class UpgradeMenu {
   MenuScreen canvas;
   /**
    * Index into GameState.battlers; it changes only in state 0, where it wraps at both ends.
    */
   private byte selectedIndex;
   /**
    * 0 selects a battler; 1, 2 and 3 edit pendingFirst, pendingSecond and pendingThird, and paint
    * makes the arrows of stat row state - 1 blink.
    */
   private byte state;
   /**
    * Points taken out of the selected battler's statPoints but not yet committed; the three
    * pending counts plus statPoints always equal what the battler had before editing began.
    */
   private int pendingFirst;
   private int pendingSecond;
   private int pendingThird;
   private GameEngine input = GameEngine.getInstance();
   private int animOffset = 0;
   /**
    * Index of the image being slid out during a selection change, or -1 when no slide is running.
    */
   private int prevSelectedIndex = -1;
   /**
    * Grows by 5 per paint while a slide runs; it sets the size of the clip that reveals the new
    * image.
    */
   private int slideStep = 0;
   private int panelX;
   private int menuY;
   /**
    * Left edge shared by the selection arrows, the item image and the stat rows.
    */
   private int menuX = 10;

   public UpgradeMenu(MenuScreen canvas) {
      this.canvas = canvas;
   }

   public final void init() {
      this.canvas.cornerImage1 = GraphicsUtil.loadImage("/sys/menuElements/list1.ps");
   }

   public final void update() {
      switch(this.state) {
      case 0:
         // Any of these five keys starts editing the first stat.
         if (this.input.isKeyPressed(8192) || this.input.isKeyPressed(131072) || this.input.isKeyPressed(256) || this.input.isKeyPressed(65536) || this.input.isKeyPressed(32)) {
            this.state = 1;
         }

         // These keys leave the selection state by clearing the canvas flag; selectedIndex is
         // kept.
         if (this.input.isKeyPressed(262144) || this.input.isKeyPressed(4096) || this.input.isKeyPressed(4)) {
            this.canvas.hasPendingAction = false;
         }

         if (this.input.isKeyPressed(16384) || this.input.isKeyPressed(16)) {
            if (this.selectedIndex > 0) {
               --this.selectedIndex;
            } else {
               // Wrap-around: with three battlers, moving back from index 0 lands on 2. The cast
               // is needed because selectedIndex is a byte.
               this.selectedIndex = (byte)(GameState.battlers.length - 1);
            }
         }

         if (this.input.isKeyPressed(32768) || this.input.isKeyPressed(64)) {
            if (this.selectedIndex < GameState.battlers.length - 1) {
               ++this.selectedIndex;
            } else {
               this.selectedIndex = 0;
            }
         }
         break;
      case 1:
         // Unlike state 2, this state advances on all five keys, so three of them also fire the
         // commit check below in the same update.
         if (this.input.isKeyPressed(8192) || this.input.isKeyPressed(131072) || this.input.isKeyPressed(256) || this.input.isKeyPressed(65536) || this.input.isKeyPressed(32)) {
            this.state = 2;
         }

         if (this.input.isKeyPressed(4096) || this.input.isKeyPressed(4)) {
            this.state = 0;
         }

         // Adding moves one point from the battler's pool into the pending count and only happens
         // while the pool is non-empty. Removing at 189 moves it back, so no point is created or
         // lost.
         if ((this.input.isKeyPressed(32768) || this.input.isKeyPressed(64)) && GameState.battlers[this.selectedIndex].statPoints > 0) {
            ++this.pendingFirst;
            GameState.battlers[this.selectedIndex].statPoints--;
         }

         if ((this.input.isKeyPressed(16384) || this.input.isKeyPressed(16)) && this.pendingFirst > 0) {
            --this.pendingFirst;
            GameState.battlers[this.selectedIndex].statPoints++;
         }
         break;
      case 2:
         // Only two keys advance to the last stat; the other three keys are handled by the commit
         // check.
         if (this.input.isKeyPressed(8192) || this.input.isKeyPressed(256)) {
            this.state = 3;
         }

         if (this.input.isKeyPressed(4096) || this.input.isKeyPressed(4)) {
            this.state = 1;
         }

         if ((this.input.isKeyPressed(32768) || this.input.isKeyPressed(64)) && GameState.battlers[this.selectedIndex].statPoints > 0) {
            ++this.pendingSecond;
            GameState.battlers[this.selectedIndex].statPoints--;
         }

         if ((this.input.isKeyPressed(16384) || this.input.isKeyPressed(16)) && this.pendingSecond > 0) {
            --this.pendingSecond;
            GameState.battlers[this.selectedIndex].statPoints++;
         }
         break;
      // State 3 has no forward transition; leaving it needs the back keys, commit or cancel.
      case 3:
         if (this.input.isKeyPressed(4096) || this.input.isKeyPressed(4)) {
            this.state = 2;
         }

         if ((this.input.isKeyPressed(32768) || this.input.isKeyPressed(64)) && GameState.battlers[this.selectedIndex].statPoints > 0) {
            ++this.pendingThird;
            GameState.battlers[this.selectedIndex].statPoints--;
         }

         if ((this.input.isKeyPressed(16384) || this.input.isKeyPressed(16)) && this.pendingThird > 0) {
            --this.pendingThird;
            GameState.battlers[this.selectedIndex].statPoints++;
         }
      }

      // This check runs after the switch, so a key that changed the state during this update is
      // tested again here against the new state.
      if (this.state != 0) {
         if (this.input.isKeyPressed(65536) || this.input.isKeyPressed(32) || this.input.isKeyPressed(131072)) {
            Battler battler = GameState.battlers[this.selectedIndex];
            // The gain per point depends on the battler's type.
            if (battler.type == 0) {
               battler.firstBonus += this.pendingFirst << 1;
               battler.secondBonus += this.pendingSecond << 1;
               battler.thirdBonus += this.pendingThird << 1;
            }

            // For this type, pending counts of 2, 1 and 0 add 6 to firstBonus, 2 to secondBonus
            // and nothing to thirdBonus.
            if (battler.type == 1) {
               battler.firstBonus += this.pendingFirst * 3;
               battler.secondBonus += this.pendingSecond << 1;
               battler.thirdBonus += this.pendingThird;
            }

            // This type mirrors type 1: the first stat gains 1 per point and the third gains 3. A
            // battler whose type is none of 0 to 2 gains nothing, but the pending points are still
            // cleared, so they are spent.
            if (battler.type == 2) {
               battler.firstBonus += this.pendingFirst;
               battler.secondBonus += this.pendingSecond << 1;
               battler.thirdBonus += this.pendingThird * 3;
            }

            // Committed points stay removed from statPoints; only the counters reset.
            this.pendingThird = 0;
            this.pendingSecond = 0;
            this.pendingFirst = 0;
            this.state = 0;
         }

         // Cancel hands every pending point back, so editing without committing changes nothing.
         // With no pending points it does nothing and the state is kept.
         if (this.input.isKeyPressed(262144) && this.pendingFirst + this.pendingSecond + this.pendingThird > 0) {
            GameState.battlers[this.selectedIndex].statPoints = this.pendingFirst + this.pendingSecond + this.pendingThird + GameState.battlers[this.selectedIndex].statPoints;
            this.pendingThird = 0;
            this.pendingSecond = 0;
            this.pendingFirst = 0;
            this.state = 0;
         }
      } else if (this.pendingFirst + this.pendingSecond + this.pendingThird > 0) {
         GameState.battlers[this.selectedIndex].statPoints = this.pendingFirst + this.pendingSecond + this.pendingThird + GameState.battlers[this.selectedIndex].statPoints;
         this.pendingThird = 0;
         this.pendingSecond = 0;
         this.pendingFirst = 0;
         this.state = 0;
      }

      GameEngine.clearKeys();
   }

   public final void paint(Graphics g, int y) {
      // panelX is reset on every paint; menuY follows the caller's y.
      this.panelX = 138;
      this.menuY = y;
      if (this.state == 0) {
         // In the selection state the two arrows around the selected image move with the blink
         // frame; while editing they stay still.
         this.animOffset = this.canvas.getBlinkFrame();
      } else {
         this.animOffset = 0;
      }

      GraphicsUtil.drawImage(g, this.canvas.arrowImage1, this.menuX + (this.canvas.itemImages[this.selectedIndex].getWidth() >> 1) - 12 + this.animOffset, this.menuY + 10 + this.canvas.itemImages[this.selectedIndex].getHeight(), 24);
      GraphicsUtil.drawRegion(g, this.canvas.arrowImage1, 0, 0, this.canvas.arrowImage1.getWidth(), this.canvas.arrowImage1.getHeight(), 2, this.menuX + (this.canvas.itemImages[this.selectedIndex].getWidth() >> 1) + 12 - this.animOffset, this.menuY + 10 + this.canvas.itemImages[this.selectedIndex].getHeight(), 20);
      Battler battler = GameState.battlers[this.selectedIndex];
      int panelX = this.panelX;
      int panelY = this.menuY;
      int level = battler.level;
      int hp = battler.hp;
      int maxHp = battler.maxHp;
      int mp = battler.mp;
      int maxMp = battler.maxMp;
      int exp = battler.exp;
      int maxExp = battler.maxExp;
      // Shift binds looser than minus, so this is (70 - 2 * cap width) >> 2; a cap 5 wide gives 60
      // >> 2 = 15 middle pieces.
      int barSegments = 70 - (this.canvas.hpBarImage1.getWidth() << 1) >> 2;
      int labelWidth = this.canvas.cornerImage1.getWidth();
      // cornerImage1 is a vertical strip of 10 equal label frames. Frames 0 to 3 label the level
      // and the three bar rows, frame 4 the points row, frames 5 to 8 the stat rows and frame 9
      // the extra label.
      int labelHeight = this.canvas.cornerImage1.getHeight() / 10;

      for(int i = 0; i < 4; ++i) {
         GraphicsUtil.drawRegion(g, this.canvas.cornerImage1, 0, i * labelHeight, labelWidth, labelHeight, 0, panelX - 10, panelY + 40 + i * (this.canvas.hpBarImage1.getHeight() + 10) - 15, 36);
      }

      int valueX = panelX + labelWidth + 30;
      // Equal to panelY + 10, which puts the level figure above the first bar row.
      int valueY = panelY + 40 - 15 - 15;
      int rowHeight = this.canvas.hpBarImage1.getHeight() + 10;
      // The digit strip holds 11 equal glyphs, so each glyph is a width / 11 slice.
      byte digitWidth = (byte)(this.canvas.normalImage.getWidth() / 11);
      byte digitHeight = (byte)this.canvas.normalImage.getHeight();
      GraphicsUtil.drawNumber(g, level, valueX - 5, valueY, this.canvas.normalImage2, 8, 6, 24);
      // Glyph 10 of the digit strip sits between the current and the maximum value.
      GraphicsUtil.drawRegion(g, this.canvas.normalImage, digitWidth * 10, 0, digitWidth, digitHeight, 0, valueX, valueY + rowHeight, 17);
      GraphicsUtil.drawNumber(g, hp, valueX - 5, valueY + rowHeight, this.canvas.normalImage, 6, 6, 24);
      GraphicsUtil.drawNumber(g, maxHp, valueX + 5, valueY + rowHeight, this.canvas.normalImage, 6, 6, 20);
      GraphicsUtil.drawRegion(g, this.canvas.normalImage, digitWidth * 10, 0, digitWidth, digitHeight, 0, valueX, valueY + rowHeight * 2, 17);
      GraphicsUtil.drawNumber(g, mp, valueX - 5, valueY + rowHeight * 2, this.canvas.normalImage, 6, 6, 24);
      GraphicsUtil.drawNumber(g, maxMp, valueX + 5, valueY + rowHeight * 2, this.canvas.normalImage, 6, 6, 20);
      GraphicsUtil.drawRegion(g, this.canvas.normalImage, digitWidth * 10, 0, digitWidth, digitHeight, 0, valueX, valueY + rowHeight * 3, 17);
      GraphicsUtil.drawNumber(g, exp, valueX - 5, valueY + rowHeight * 3, this.canvas.normalImage, 6, 6, 24);
      GraphicsUtil.drawNumber(g, maxExp, valueX + 5, valueY + rowHeight * 3, this.canvas.normalImage, 6, 6, 20);
      // Each of the three bars is built from a left cap, barSegments middle pieces and a right cap
      // drawn from the same cap image with transform 2.
      GraphicsUtil.drawImage(g, this.canvas.hpBarImage1, panelX + labelWidth, panelY - 5 + 40, 20);
      GraphicsUtil.drawImage(g, this.canvas.hpBarImage1, panelX + labelWidth, panelY - 5 + 40 + this.canvas.hpBarImage1.getHeight() + 10, 20);
      GraphicsUtil.drawImage(g, this.canvas.hpBarImage1, panelX + labelWidth, panelY - 5 + 40 + 2 * (this.canvas.hpBarImage1.getHeight() + 10), 20);

      for(int i = 0; i < barSegments; ++i) {
         GraphicsUtil.drawImage(g, this.canvas.hpBarImage2, panelX + labelWidth + this.canvas.hpBarImage1.getWidth() + i * this.canvas.hpBarImage2.getWidth(), panelY - 5 + 40, 20);
         GraphicsUtil.drawImage(g, this.canvas.hpBarImage2, panelX + labelWidth + this.canvas.hpBarImage1.getWidth() + i * this.canvas.hpBarImage2.getWidth(), panelY - 5 + 40 + this.canvas.hpBarImage2.getHeight() + 10, 20);
         GraphicsUtil.drawImage(g, this.canvas.hpBarImage2, panelX + labelWidth + this.canvas.hpBarImage1.getWidth() + i * this.canvas.hpBarImage2.getWidth(), panelY - 5 + 40 + 2 * (this.canvas.hpBarImage2.getHeight() + 10), 20);
      }

      GraphicsUtil.drawRegion(g, this.canvas.hpBarImage1, 0, 0, this.canvas.hpBarImage1.getWidth(), this.canvas.hpBarImage1.getHeight(), 2, panelX + labelWidth + this.canvas.hpBarImage1.getWidth() + barSegments * this.canvas.hpBarImage2.getWidth(), panelY - 5 + 40, 20);
      GraphicsUtil.drawRegion(g, this.canvas.hpBarImage1, 0, 0, this.canvas.hpBarImage1.getWidth(), this.canvas.hpBarImage1.getHeight(), 2, panelX + labelWidth + this.canvas.hpBarImage1.getWidth() + barSegments * this.canvas.hpBarImage2.getWidth(), panelY - 5 + 40 + this.canvas.hpBarImage2.getHeight() + 10, 20);
      GraphicsUtil.drawRegion(g, this.canvas.hpBarImage1, 0, 0, this.canvas.hpBarImage1.getWidth(), this.canvas.hpBarImage1.getHeight(), 2, panelX + labelWidth + this.canvas.hpBarImage1.getWidth() + barSegments * this.canvas.hpBarImage2.getWidth(), panelY - 5 + 40 + 2 * (this.canvas.hpBarImage2.getHeight() + 10), 20);
      int hpLength;
      // A full stat takes the fixed 58 length directly, which also covers a zero maximum with a
      // zero current value without dividing.
      if (hp == maxHp) {
         hpLength = 58;
      } else {
         // Integer division rounds down: 30 of 120 HP gives 30 * 58 / 120 = 14 pixels.
         hpLength = hp * 58 / maxHp;
      }

      int mpLength;
      if (mp == maxMp) {
         mpLength = 58;
      } else {
         mpLength = mp * 58 / maxMp;
      }

      int expLength;
      if (exp == maxExp) {
         expLength = 58;
      } else {
         expLength = exp * 58 / maxExp;
      }

      // The fills are 2 pixels high and start 6 pixels into each bar, so 58 is their full length.
      g.setColor(16711680);
      g.fillRect(panelX + labelWidth + 6, panelY + 40 - 5 + 3, hpLength, 2);
      g.setColor(2818210);
      g.fillRect(panelX + labelWidth + 6, panelY + 40 - 5 + this.canvas.hpBarImage2.getHeight() + 10 + 3, mpLength, 2);
      g.setColor(65280);
      g.fillRect(panelX + labelWidth + 6, panelY + 40 - 5 + 2 * (this.canvas.hpBarImage2.getHeight() + 10) + 3, expLength, 2);
      int pointsY = this.menuY + 100;
      GraphicsUtil.drawRegion(g, this.canvas.cornerImage1, 0, labelHeight * 4, labelWidth, labelHeight, 0, this.menuX, pointsY, 36);
      this.canvas.drawBattlerInfo(g, battler, this.menuX + 40, pointsY + 3, 24, 36);
      // The frame line is tiled from the left edge rightward and from x 320 leftward, so both runs
      // meet near x 160. A corner 16 wide gives (144 >> 2) + 1 = 37 tiles per side.
      int lineCount = (160 - this.canvas.cornerImage2.getWidth() >> 2) + 1;
      int lineY = pointsY + 5;

      for(int i = 0; i < lineCount; ++i) {
         GraphicsUtil.drawRegion(g, this.canvas.frameLineImage, 0, 0, this.canvas.frameLineImage.getWidth(), this.canvas.frameLineImage.getHeight(), 3, this.canvas.cornerImage2.getWidth() + i * this.canvas.frameLineImage.getWidth(), lineY, 20);
         GraphicsUtil.drawRegion(g, this.canvas.frameLineImage, 0, 0, this.canvas.frameLineImage.getWidth(), this.canvas.frameLineImage.getHeight(), 3, 320 - this.canvas.cornerImage2.getWidth() - i * this.canvas.frameLineImage.getWidth(), lineY, 24);
      }

      int rowX = this.menuX;
      int rowY = lineY + 5;
      int firstStat = GameState.getInstance().getFirstStat(battler);
      int secondStat = GameState.getInstance().getSecondStat(battler);
      int thirdStat = GameState.getInstance().getThirdStat(battler);
      int points = battler.statPoints;
      int leftArrowX = rowX + 45 + 25;
      int rightArrowX = leftArrowX + 35;

      // Four rows 13 pixels apart; the first three are the editable stats and the last shows the
      // remaining points and money.
      for(int row = 0; row < 4; ++row) {
         int rowLabelWidth = this.canvas.cornerImage1.getWidth();
         int rowLabelHeight = this.canvas.cornerImage1.getHeight() / 10;
         GraphicsUtil.drawRegion(g, this.canvas.cornerImage1, 0, (row + 5) * rowLabelHeight, rowLabelWidth, rowLabelHeight, 0, rowX, rowY + row * 13, 20);
         GraphicsUtil.drawRegion(g, this.canvas.cornerImage1, 0, rowLabelHeight * 9, rowLabelWidth, rowLabelHeight, 0, rowX + rowLabelWidth - 4, rowY + 39, 20);
         // The points row gets no arrows because it cannot be edited.
         if (row != 3) {
            // The row being edited has its arrows pushed outward by the blink frame; other rows
            // draw them at rest.
            if (this.state != row + 1) {
               GraphicsUtil.drawRegion(g, this.canvas.arrowImage2, 0, 0, this.canvas.arrowImage2.getWidth(), this.canvas.arrowImage2.getHeight(), 6, leftArrowX, rowY + row * 13, 20);
               GraphicsUtil.drawRegion(g, this.canvas.arrowImage2, 0, 0, this.canvas.arrowImage2.getWidth(), this.canvas.arrowImage2.getHeight(), 5, rightArrowX, rowY + row * 13, 20);
            } else {
               GraphicsUtil.drawRegion(g, this.canvas.arrowImage2, 0, 0, this.canvas.arrowImage2.getWidth(), this.canvas.arrowImage2.getHeight(), 6, leftArrowX - this.canvas.getBlinkFrame(), rowY + row * 13, 20);
               GraphicsUtil.drawRegion(g, this.canvas.arrowImage2, 0, 0, this.canvas.arrowImage2.getWidth(), this.canvas.arrowImage2.getHeight(), 5, rightArrowX + this.canvas.getBlinkFrame(), rowY + row * 13, 20);
            }
         }
      }

      // Pending counts sit midway between the two arrows, offset 6 to the right.
      int pendingX = (leftArrowX + rightArrowX >> 1) + 6;
      GraphicsUtil.drawNumber(g, firstStat, rowX + 45, rowY + 3, this.canvas.normalImage1, 8, 6, 1);
      GraphicsUtil.drawNumber(g, this.pendingFirst, pendingX, rowY + 3, this.canvas.normalImage1, 8, 6, 1);
      GraphicsUtil.drawNumber(g, secondStat, rowX + 45, rowY + 13 + 3, this.canvas.normalImage1, 8, 6, 1);
      GraphicsUtil.drawNumber(g, this.pendingSecond, pendingX, rowY + 13 + 3, this.canvas.normalImage1, 8, 6, 1);
      GraphicsUtil.drawNumber(g, thirdStat, rowX + 45, rowY + 26 + 3, this.canvas.normalImage1, 8, 6, 1);
      GraphicsUtil.drawNumber(g, this.pendingThird, pendingX, rowY + 26 + 3, this.canvas.normalImage1, 8, 6, 1);
      // Free points are drawn from battler.statPoints, which already excludes the pending points.
      GraphicsUtil.drawNumber(g, points, rowX + 45 + 30, rowY + 39 + 3, this.canvas.normalImage1, 8, 6, 1);
      this.canvas.coinAnimation.draw(g, 0, rightArrowX - 10, rowY + 55, false);
      GraphicsUtil.drawNumber(g, GameState.getInstance().money, rightArrowX + 30, rowY + 39 + 3, this.canvas.normalImage1, 8, 6, 1);
      this.canvas.drawFrame(g, true, true);
      byte current = this.selectedIndex;
      // On the first paint, or after a slide ends, the current index is adopted so no slide
      // starts.
      if (this.prevSelectedIndex == -1) {
         this.prevSelectedIndex = current;
      }

      // When the selection changes, the old image is drawn in full and the new one at 423 is
      // clipped to a rectangle of 2 * slideStep by 3 * slideStep that grows by 5 per paint. For a
      // new image 60 wide, steps 0 to 25 give six clipped frames, and at 30 the slide resets.
      if (this.prevSelectedIndex != current) {
         GraphicsUtil.drawImage(g, this.canvas.itemImages[this.prevSelectedIndex], this.menuX, this.menuY + 5, 20);
         if (this.slideStep < this.canvas.itemImages[current].getWidth() >> 1) {
            // The clip is not restored in this method, so it also limits the draw at 423.
            g.setClip(this.menuX + 15, this.menuY + 10, this.slideStep << 1, this.slideStep * 3);
            this.slideStep += 5;
         } else {
            this.prevSelectedIndex = -1;
            this.slideStep = 0;
         }
      }

      GraphicsUtil.drawImage(g, this.canvas.itemImages[this.selectedIndex], this.menuX, this.menuY + 5, 20);
   }
}
