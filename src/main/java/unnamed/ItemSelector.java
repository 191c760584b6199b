/*
 * Three-row scrolling list of the items in the current category of GameController.categories, with
 * page switching between categories, a wrapped description panel and a sliding tab icon. update()
 * turns key presses into moves of selectedIndex, scrollOffset and cursorRow, and drops the cached
 * name, detail and wrapped lines on any key. refresh() refills those caches from the current page
 * and selection, and paint() draws the panels, list, highlight, arrows, category value, dividers
 * and description. The owner MenuScreen supplies the images and bounce offset, and this class
 * clears its active flag and resets its idle counters.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemSelector {
   MenuScreen owner;
   private int visibleRows = 3;
   /**
    * Index of the first visible item. cursorRow is the selection's row on screen, and every move
    * in update() keeps selectedIndex equal to scrollOffset plus cursorRow.
    */
   private int scrollOffset;
   private byte selectedIndex;
   private byte cursorRow;
   private int itemCount;
   private String selectedName;
   private String detail;
   private String[] lines;
   private byte pageIndex;
   private GameEngine engine = GameEngine.getInstance();
   private int iconOffset = 0;
   /**
    * Holds -1 while no tab slide is running; otherwise it holds the page whose icon is being
    * covered.
    */
   private int lastPageIndex = -1;
   private int slideOffset = 0;
   private int baseY;
   private int baseX = 10;

   public ItemSelector(MenuScreen owner) {
      this.owner = owner;
   }

   public final void update() {
      // This key leaves the list: it hands control back to the owner and resets the selection to
      // the top.
      if (this.engine.isKeyPressed(262144)) {
         this.owner.active = false;
         this.selectedIndex = 0;
         this.scrollOffset = 0;
         this.cursorRow = 0;
      }

      if (this.engine.isKeyPressed(16384) || this.engine.isKeyPressed(16)) {
         this.owner.idleTimer = 0;
         this.owner.idleCounter = 0;
         if (this.pageIndex > 0) {
            --this.pageIndex;
         } else {
            this.pageIndex = (byte)(GameController.categories.length - 1);
         }

         // With one category the page wraps to itself, so the selection is kept; otherwise the
         // selection restarts at the top of the new page.
         if (GameController.categories.length > 1) {
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            this.cursorRow = 0;
         }
      }

      if (this.engine.isKeyPressed(32768) || this.engine.isKeyPressed(64)) {
         this.owner.idleTimer = 0;
         this.owner.idleCounter = 0;
         if (this.pageIndex < GameController.categories.length - 1) {
            ++this.pageIndex;
         } else {
            this.pageIndex = 0;
         }

         if (GameController.categories.length > 1) {
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            this.cursorRow = 0;
         }
      }

      if (this.engine.isKeyPressed(4096) || this.engine.isKeyPressed(4)) {
         this.owner.idleTimer = 0;
         this.owner.idleCounter = 0;
         if (this.selectedIndex > 0) {
            --this.selectedIndex;
            if (this.cursorRow > 0) {
               --this.cursorRow;
            } else {
               this.cursorRow = 0;
               if (this.scrollOffset > 0) {
                  --this.scrollOffset;
               }
            }
         } else if (this.itemCount < this.visibleRows) {
            // Moving up from the first item wraps to the last. With 3 rows, 2 items give index 1,
            // offset 0, row 1, while 5 items give index 4, offset 2, row 2.
            this.selectedIndex = (byte)(this.itemCount - 1);
            this.scrollOffset = 0;
            this.cursorRow = (byte)(this.itemCount - 1);
         } else {
            this.selectedIndex = (byte)(this.itemCount - 1);
            this.scrollOffset = (byte)(this.itemCount - 1 - (this.visibleRows - 1));
            this.cursorRow = (byte)(this.visibleRows - 1);
         }
      }

      if (this.engine.isKeyPressed(8192) || this.engine.isKeyPressed(256)) {
         this.owner.idleTimer = 0;
         this.owner.idleCounter = 0;
         if (this.selectedIndex < this.itemCount - 1) {
            ++this.selectedIndex;
            if (this.cursorRow < this.visibleRows - 1) {
               ++this.cursorRow;
            } else {
               this.cursorRow = (byte)(this.visibleRows - 1);
               // The cursor is pinned to the last row, so the window scrolls instead. The second
               // check keeps scrollOffset at or below itemCount minus visibleRows.
               if (this.selectedIndex > this.visibleRows - 1 && this.scrollOffset < this.itemCount - this.visibleRows) {
                  ++this.scrollOffset;
               }
            }
         } else {
            // Moving down past the last item wraps back to the top.
            this.selectedIndex = 0;
            this.scrollOffset = 0;
            this.cursorRow = 0;
         }
      }

      // Any key drops the cached name, detail and wrapped lines, so refresh() rebuilds them for
      // the new selection or page.
      if (this.engine.anyKeyPressed()) {
         this.lines = null;
         this.detail = null;
         this.selectedName = null;
      }

      GameEngine.clearKeys();
   }

   public final void refresh() {
      // Each cache is filled only while it is null, so the text is built once per selection until
      // update() clears it. The detail is the name and description joined by a comma, wrapped to
      // the screen width less four glyph widths.
      this.itemCount = GameController.categories[this.pageIndex].items.size();
      if (this.itemCount > 0) {
         if (this.selectedName == null) {
            this.selectedName = ((ItemEntry)GameController.categories[this.pageIndex].items.elementAt(this.selectedIndex)).name;
         }

         if (this.detail == null) {
            this.detail = new StringBuffer(String.valueOf(this.selectedName)).append(",").append(((ItemEntry)GameController.categories[this.pageIndex].items.elementAt(this.selectedIndex)).description).toString();
         }

         int width = 320 - 4 * Utils.font.stringWidth("哈");
         if (this.lines == null) {
            this.lines = Utils.wrapText(this.detail, width);
         }
      }

   }

   public final void paint(Graphics graphics, int y) {
      this.baseY = y + 3;
      if (this.owner.active) {
         // The bounce offset moves the two side arrows in opposite directions; the second copy is
         // drawn with transform 2.
         this.iconOffset = this.owner.bounceOffset();
      } else {
         this.iconOffset = 0;
      }

      Utils.drawImage(graphics, this.owner.sideArrowImage, this.baseX + (this.owner.tabIcons[this.pageIndex].getWidth() >> 1) - 10 + this.iconOffset, this.baseY + this.owner.tabIcons[this.pageIndex].getHeight() + 5, 24);
      Utils.drawRegion(graphics, this.owner.sideArrowImage, 0, 0, this.owner.sideArrowImage.getWidth(), this.owner.sideArrowImage.getHeight(), 2, this.baseX + (this.owner.tabIcons[this.pageIndex].getWidth() >> 1) + 10 - this.iconOffset, this.baseY + this.owner.tabIcons[this.pageIndex].getHeight() + 5, 20);
      int listX = this.baseX + 10 + this.owner.tabIcons[this.pageIndex].getWidth();
      int listY = y + 10;
      if (this.owner.active) {
         // The up arrow appears once the selection is past the first screenful. The down arrow
         // appears while items follow the selection and the list is longer than the window.
         if (this.selectedIndex > this.visibleRows - 1) {
            Utils.drawRegion(graphics, this.owner.arrowImage, 0, 0, this.owner.arrowImage.getWidth(), this.owner.arrowImage.getHeight(), 0, listX + 80, listY - this.owner.bounceOffset(), 33);
         }

         if (this.itemCount - (this.selectedIndex + 1) > 0 && this.itemCount > this.visibleRows) {
            Utils.drawRegion(graphics, this.owner.arrowImage, 0, 0, this.owner.arrowImage.getWidth(), this.owner.arrowImage.getHeight(), 3, listX + 80, listY + this.visibleRows * 23 + this.owner.bounceOffset(), 17);
         }

         graphics.setColor(65535);
         if (this.itemCount > 0) {
            // The highlight is 4 pixels wider and taller than a 160 by 22 row panel and follows
            // cursorRow in 23-pixel steps.
            graphics.fillRoundRect(listX - 2, listY - 2 + this.cursorRow * 23, 164, 26, 8, 8);
         }
      }

      for (int row = 0; row < this.visibleRows; ++row) {
         GameController.getInstance();
         GameController.drawPanel(graphics, this.owner.panelImage, this.owner.panelImage, null, true, listX, listY + row * 23, 160, 22, 1, 1, 1, 806761, 34443);
      }

      Category category = GameController.categories[this.pageIndex];
      int textY = listY + 2;
      int textX = listX + 10;
      if (this.itemCount > 0) {
         graphics.setColor(16777215);
         int index = this.scrollOffset;

         // Walks from scrollOffset to the end but draws only the rows inside the window. The
         // selected name is then redrawn in a second colour on the cursor row.
         for (int row = 0; index < this.itemCount; ++row) {
            String name = ((ItemEntry)category.items.elementAt(index)).name;
            if (index < this.scrollOffset + this.visibleRows && row < this.visibleRows) {
               graphics.drawString(name, textX, textY + row * 23, 20);
            }

            ++index;
         }

         graphics.setColor(255);
         graphics.drawString(this.selectedName, textX, textY + this.cursorRow * 23, 20);
      }

      // The shift binds looser than the minus, so this is (160 - panel width) / 4 + 1; a 40-pixel
      // panel gives 31. Dividers are laid from each edge toward the middle.
      int dividerCount = (160 - this.owner.panelImage.getWidth() >> 2) + 1;
      int dividerY = listY + this.visibleRows * 23 + 40;
      int countY = dividerY - 5;
      int cellWidth = this.owner.iconSheet.getWidth();
      // The icon sheet is ten equal cells stacked vertically; the cell four heights down is drawn
      // beside the category value.
      int cellHeight = this.owner.iconSheet.getHeight() / 10;
      Utils.drawRegion(graphics, this.owner.iconSheet, 0, cellHeight * 4, cellWidth, cellHeight, 0, this.baseX + 10, countY, 36);
      this.owner.drawCategoryValue(graphics, GameController.categories[this.pageIndex], this.baseX + 40, countY, 24, 36);

      for (int k = 0; k < dividerCount; ++k) {
         Utils.drawRegion(graphics, this.owner.dividerImage, 0, 0, this.owner.dividerImage.getWidth(), this.owner.dividerImage.getHeight(), 3, this.owner.panelImage.getWidth() + k * this.owner.dividerImage.getWidth(), dividerY, 20);
         Utils.drawRegion(graphics, this.owner.dividerImage, 0, 0, this.owner.dividerImage.getWidth(), this.owner.dividerImage.getHeight(), 3, 320 - this.owner.panelImage.getWidth() - k * this.owner.dividerImage.getWidth(), dividerY, 24);
      }

      if (this.selectedName != null && this.lines != null) {
         this.owner.drawTextLines(graphics, this.lines, Utils.font.stringWidth("哈哈"), dividerY + 5, 320 - Utils.font.stringWidth("哈哈哈哈"), 2, 2, 16777215);
      }

      this.owner.drawSoftKeys(graphics, true, true);

      // slide the new tab icon in over the previous one
      byte page = this.pageIndex;
      // The first paint only records the page. A later paint that finds a different page starts
      // the slide.
      if (this.lastPageIndex == -1) {
         this.lastPageIndex = page;
      }

      if (this.lastPageIndex != page) {
         Utils.drawImage(graphics, this.owner.tabIcons[this.lastPageIndex], this.baseX, this.baseY, 20);
         // The old icon is drawn first, then the clip box grows by 5 per frame until the offset
         // reaches half the new icon's width, so the final draw reveals the new icon bit by bit. A
         // 60-pixel icon gets six clipped frames (offsets 0 to 25) before the reset.
         if (this.slideOffset < this.owner.tabIcons[page].getWidth() >> 1) {
            graphics.setClip(this.baseX + 15, this.baseY + 30, this.slideOffset << 1, this.slideOffset * 3);
            this.slideOffset += 5;
         } else {
            this.lastPageIndex = -1;
            this.slideOffset = 0;
         }
      }

      Utils.drawImage(graphics, this.owner.tabIcons[this.pageIndex], this.baseX, this.baseY, 20);
   }
}
