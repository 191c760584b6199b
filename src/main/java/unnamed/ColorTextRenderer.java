/*
 * Turns text carrying color marker characters into wrapped lines plus a color index for each
 * character, then draws it. layoutText must run first: it loads marker characters and RGB triples
 * from a table resource, strips the markers, and fills colorIndices and colorRanges for drawText.
 * It also stores the maxChars that drawScrolling needs. drawScrolling shows two lines at a time,
 * holds them, then slides up one line at a time and wraps back to the first line.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ColorTextRenderer {
   private int[] colorIndices;
   private int[][] colorRanges;
   private int maxChars;
   private byte currentLine = 0;
   private int frameTick = 0;
   private byte scrollY = 0;
   private boolean scrolling = false;

   public final char[][] layoutText(String text, int maxChars) {
      BinaryTableReader reader = new BinaryTableReader("/data/colorfont.bin");
      String[] names = new String[reader.getCount()];
      char[] markers = new char[reader.getCount()];
      Vector[] positions = new Vector[reader.getCount()];
      // One RGB triple per record, each replaced below by array field 1 of its record.
      this.colorRanges = new int[reader.getCount()][3];

      int i;
      for(i = 0; i < reader.getCount(); ++i) {
         // The first character of string field 0 is the record's marker.
         names[i] = reader.getRecord(i).getString(0);
         markers[i] = names[i].charAt(0);
         positions[i] = new Vector();
         this.colorRanges[i] = reader.getRecord(i).getArray(1);
      }

      StringBuffer buffer = new StringBuffer(text);

      // strip marker characters and remember where each one was
      int j;
      for(i = 0; i < buffer.length(); ++i) {
         // Starts at 1, so record 0's marker is never stripped, and index 0 serves as the color of
         // unmarked characters.
         for(j = 1; j < markers.length; ++j) {
            if (buffer.charAt(i) == markers[j]) {
               buffer.deleteCharAt(i);
               // After the deletion, i is the index of the character that followed the marker, so
               // the recorded position names that character.
               positions[j].addElement(Integer.toString(i));
            }
         }
      }

      String plain = buffer.toString();
      int[] indices = new int[plain.length()];

      // Each character gets the index of the marker recorded at its position, else 0, so a marker
      // colors only the one character after it.
      for(i = 0; i < indices.length; ++i) {
         for(j = 0; j < positions.length; ++j) {
            for(int k = 0; k < positions[j].size(); ++k) {
               if (i == Integer.parseInt(positions[j].elementAt(k).toString())) {
                  indices[i] = j;
               }
            }
         }
      }

      this.colorIndices = indices;
      // The wrap width is maxChars widths of a full-width glyph.
      String[] lines = GameUtil.wrapText(plain, maxChars * GameUtil.font.stringWidth("哈"));
      this.maxChars = maxChars;
      char[][] result = new char[lines.length][];

      for(i = 0; i < result.length; ++i) {
         result[i] = lines[i].toCharArray();
      }

      System.gc();
      return result;
   }

   public final int[] getColorIndices() {
      return this.colorIndices;
   }

   public final int[][] getColorRanges() {
      return this.colorRanges;
   }

   public final void drawText(Graphics canvas, char[][] text, int x, int y, int lineSpacing) {
      int charIndex = 0;
      int offsetX = 0;
      int glyphWidth = GameUtil.font.stringWidth("哈");

      // charIndex runs across all lines, so colorIndices lines up only when the lines hold the
      // plain text's characters in their original order.
      for(int line = 0; line < text.length; ++line) {
         for(int col = 0; col < text[line].length; ++col) {
            for(int k = 0; k < this.colorRanges.length; ++k) {
               if (this.colorIndices[charIndex] == k) {
                  canvas.setColor(this.colorRanges[k][0], this.colorRanges[k][1], this.colorRanges[k][2]);
               }
            }

            // With right-anchored drawing, each character's right edge moves by its own width plus
            // one; col 0 resets offsetX, so every line starts with its right edge at x +
            // glyphWidth.
            offsetX += GameUtil.font.charWidth(text[line][col]) + 1;
            if (col == 0) {
               offsetX = 0;
            }

            canvas.drawChar(text[line][col], x + glyphWidth + offsetX, y + lineSpacing * line, Graphics.TOP | Graphics.RIGHT);
            ++charIndex;
         }
      }

   }

   public final void drawScrolling(Graphics canvas, char[][] content, int x, int y, int lines, int color2, int textColor) {
      // Clips to maxChars + 1 glyphs wide and two lines tall.
      canvas.setClip(x, y, (this.maxChars + 1) * GameUtil.font.stringWidth("哈"), 2 * GameUtil.fontHeight - 2);
      // Only text longer than two lines scrolls.
      if (2 < content.length) {
         ++this.frameTick;
         if (!this.scrolling) {
            if (this.frameTick >= 20) {
               this.scrolling = true;
            }
         } else {
            // Example: with fontHeight 12, scrollY reaches 12 after 36 frames of scrolling, which
            // follow the 20-frame hold.
            if (this.frameTick % 3 == 0) {
               ++this.scrollY;
            }

            if (this.scrollY >= GameUtil.fontHeight) {
               this.scrolling = false;
               ++this.currentLine;
               this.scrollY = 0;
               this.frameTick = 0;
               if (this.currentLine == content.length) {
                  this.currentLine = 0;
               }
            }
         }
      }

      int offsetX = 0;

      for(int line = 0; line < content.length; ++line) {
         offsetX = 0;

         for(int col = 0; col < content[line].length; ++col) {
            for(int k = 0; k < this.colorRanges.length; ++k) {
               canvas.setColor(textColor);
            }

            offsetX += GameUtil.font.charWidth(content[line][col]) + 1;
            // Rows are placed relative to currentLine, so that line sits at the top of the clip
            // and shifts up by scrollY.
            canvas.drawChar(content[line][col], x + offsetX, y - this.scrollY + GameUtil.fontHeight * (line - this.currentLine), Graphics.TOP | Graphics.RIGHT);
         }
      }

      // Restores a 240 by 320 clip.
      canvas.setClip(0, 0, 240, 320);
   }

   public final void reset() {
      this.colorIndices = null;
      this.colorRanges = null;
      this.currentLine = 0;
      this.scrollY = 0;
   }
}
