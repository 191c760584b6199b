/*
 * Three-row scrolling list over GameController's optionEntries, with a highlight, scroll arrows
 * and a wrapped text panel. update() moves selected, topIndex and cursorRow together, keeping
 * selected equal to topIndex plus cursorRow, and clears the cached label and text on any key.
 * paint() draws at fixed positions and re-reads the selected label whenever its cache is empty.
 * itemCount and lines are package fields that this class reads but does not fill; the owner
 * MenuScreen supplies the images, idle counters and active flag.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class OptionList {
   MenuScreen owner;
   private int visibleRows = 3;
   int itemCount;
   private int topIndex;
   private int cursorRow;
   int selected;
   String selectedText;
   String previewText;
   String[] lines;
   private GameEngine engine = GameEngine.getInstance();

   public OptionList(MenuScreen owner) {
      this.owner = owner;
   }

   public final void update() {
      // This key returns control to the owner and resets the list to its top.
      if (this.engine.isKeyPressed(262144)) {
         this.owner.active = false;
         this.selected = 0;
         this.topIndex = 0;
         this.cursorRow = 0;
      }

      if (this.engine.isKeyPressed(4096) || this.engine.isKeyPressed(4)) {
         this.owner.idleTimer = 0;
         this.owner.idleCounter = 0;
         // With no entries, up and down change nothing and leave the indices as they were.
         if (this.itemCount > 0) {
            if (this.selected > 0) {
               --this.selected;
               if (this.cursorRow > 0) {
                  --this.cursorRow;
               } else {
                  this.cursorRow = 0;
                  if (this.topIndex > 0) {
                     --this.topIndex;
                  }
               }
            } else if (this.itemCount < this.visibleRows) {
               // Wraps from the first entry to the last. With fewer entries than rows, no
               // scrolling is needed.
               this.selected = (byte)(this.itemCount - 1);
               this.topIndex = 0;
               this.cursorRow = (byte)(this.itemCount - 1);
            } else {
               // Example: 6 entries and 3 rows give selected 5, topIndex 3 and cursorRow 2, so the
               // last three entries show.
               this.selected = (byte)(this.itemCount - 1);
               this.topIndex = (byte)(this.itemCount - 1 - (this.visibleRows - 1));
               this.cursorRow = (byte)(this.visibleRows - 1);
            }
         }
      }

      if (this.engine.isKeyPressed(8192) || this.engine.isKeyPressed(256)) {
         this.owner.idleTimer = 0;
         this.owner.idleCounter = 0;
         if (this.itemCount > 0) {
            if (this.selected < this.itemCount - 1) {
               ++this.selected;
               if (this.cursorRow < this.visibleRows - 1) {
                  ++this.cursorRow;
               } else {
                  this.cursorRow = (byte)(this.visibleRows - 1);
                  // The cursor stays on the bottom row and the window slides, never past itemCount
                  // minus visibleRows.
                  if (this.selected > this.visibleRows - 1 && this.topIndex < this.itemCount - this.visibleRows) {
                     ++this.topIndex;
                  }
               }
            } else {
               this.selected = 0;
               this.topIndex = 0;
               this.cursorRow = 0;
            }
         }
      }

      if (this.engine.anyKeyPressed()) {
         this.selectedText = null;
         this.previewText = null;
         this.lines = null;
      }

      GameEngine.clearKeys();
   }

   public final void paint(Graphics graphics, int y) {
      int top = y + 5;
      if (this.owner.active && this.itemCount > 0) {
         graphics.setColor(65535);
         graphics.fillRoundRect(18, top - 1 + this.cursorRow * 23, 284, 26, 8, 8);
      }

      for (int row = 0; row < this.visibleRows; ++row) {
         GameController.getInstance();
         GameController.drawPanel(graphics, this.owner.panelImage, this.owner.panelImage, null, true, 20, top + row * 23, 280, 22, 1, 1, 1, 806761, 34443);
      }

      // The arrows follow the window itself: up when entries are hidden above, down when entries
      // remain below. With 5 entries, topIndex 1 shows the down arrow and topIndex 2 does not.
      if (this.topIndex > 0) {
         Utils.drawRegion(graphics, this.owner.arrowImage, 0, 0, this.owner.arrowImage.getWidth(), this.owner.arrowImage.getHeight(), 0, 160, top - this.owner.bounceOffset(), 33);
      }

      if (this.itemCount > this.topIndex + this.visibleRows) {
         Utils.drawRegion(graphics, this.owner.arrowImage, 0, 0, this.owner.arrowImage.getWidth(), this.owner.arrowImage.getHeight(), 3, 160, top + this.visibleRows * 23 + this.owner.bounceOffset(), 17);
      }

      if (this.itemCount > 0) {
         graphics.setColor(16777215);
         int index = this.topIndex;

         for (int row = 0; index < this.itemCount; ++row) {
            String label = ((OptionEntry)GameController.getInstance().optionEntries.elementAt(index)).label;
            if (index < this.topIndex + this.visibleRows && row < this.visibleRows) {
               graphics.drawString(label, 30, top + 2 + row * 23, 20);
            }

            ++index;
         }

         graphics.setColor(255);
         // Redraws the selected label over its own row in a second colour. A key press clears the
         // cached label, so it is read again for the new selection.
         if (this.selectedText == null) {
            this.selectedText = ((OptionEntry)GameController.getInstance().optionEntries.elementAt(this.selected)).label;
         }
         graphics.drawString(this.selectedText, 30, top + 2 + this.cursorRow * 23, 20);
      }

      // The count is the same as in the item list, but the dividers sit at fixed y 118 and the
      // text starts at 123, whatever the y argument; only the rows use y.
      int dividerCount = (160 - this.owner.panelImage.getWidth() >> 2) + 1;
      for (int k = 0; k < dividerCount; ++k) {
         Utils.drawRegion(graphics, this.owner.dividerImage, 0, 0, this.owner.dividerImage.getWidth(), this.owner.dividerImage.getHeight(), 3, this.owner.panelImage.getWidth() + k * this.owner.dividerImage.getWidth(), 118, 20);
         Utils.drawRegion(graphics, this.owner.dividerImage, 0, 0, this.owner.dividerImage.getWidth(), this.owner.dividerImage.getHeight(), 3, 320 - this.owner.panelImage.getWidth() - k * this.owner.dividerImage.getWidth(), 118, 24);
      }

      if (this.selectedText != null && this.lines != null) {
         this.owner.drawTextLines(graphics, this.lines, Utils.font.stringWidth("哈哈"), 123, 320 - Utils.font.stringWidth("哈哈哈哈"), 2, 3, 16777215);
      }

      this.owner.drawSoftKeys(graphics, false, true);
   }
}
