/*
 * Generates and draws a short-lived lightning bolt. While idle, update counts its calls and, on
 * every 70th call, builds 0 to 2 jagged lines. Each line is an array of x positions, one per pixel
 * row. render draws the lines once, then goes back to idle and discards them. A bolt is therefore
 * visible for only a single render after the update that created it.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class LightningEffect {
   private int boltLength = 0;
   private Random random = new Random();
   private int[][] lightLines = null;
   private int originX;
   private boolean active;
   private int frameCounter;
   private int stepSize;

   /**
    * While idle, a new bolt starts every 70 calls. Its origin x is in 30..149, and its base length
    * is in 120..269.
    */
   public final void update(boolean enabled, int x, int y, int size) {
      // These random values are drawn on every call, even while a bolt is active, but they are
      // used only when a new bolt starts.
      int randomX = Math.abs(this.random.nextInt()) % 120;
      int randomLength = Math.abs(this.random.nextInt()) % 150;
      randomX += 30;
      randomLength += 120;
      if (!this.active) {
         ++this.frameCounter;
         if (this.frameCounter % 70 == 0) {
            this.active = true;
            this.originX = randomX;
            this.boltLength = randomLength;
            // This gives 0..2 lines, so a bolt can have no lines at all and still count as active
            // for one render.
            int lineCount = Math.abs(this.random.nextInt()) % 3;
            this.lightLines = new int[lineCount][];

            for(int line = 0; line < lineCount; ++line) {
               int drift = Math.abs(this.random.nextInt()) % 2;
               // Each line has boltLength plus 0..19 points, one per pixel row.
               int length = Math.abs(this.random.nextInt()) % 20 + this.boltLength;
               this.lightLines[line] = new int[length];
               this.lightLines[line][0] = this.originX + Math.abs(this.random.nextInt()) % 10;

               // Each point wanders randomly left or right from the previous one
               for(int point = 1; point < length; ++point) {
                  this.stepSize = Math.abs(this.random.nextInt()) % 3 + 1;
                  // Example: with stepSize 2 and drift 1, a point moves 3 pixels right when the
                  // random int is positive and 3 pixels left otherwise. drift is fixed for the
                  // whole line, so a line with drift 1 jitters more widely.
                  this.lightLines[line][point] = this.lightLines[line][point - 1] + (this.random.nextInt() > 0 ? this.stepSize + drift : -this.stepSize - drift);
               }
            }
         }
      }

   }

   public final void render(Graphics graphics) {
      if (this.active) {
         System.out.println("canShow " + this.active);
         System.out.println("light.length " + this.lightLines.length);

         int line;
         for(line = 0; line < this.lightLines.length; ++line) {
            for(int point = 0; point < this.lightLines[line].length - 1; ++point) {
               graphics.setColor(16777215);
               // Array index point maps to screen y point+5. Each segment is drawn twice, once at
               // x-1 and once at x, in two colors.
               graphics.drawLine(this.lightLines[line][point] - 1, point + 5, this.lightLines[line][point + 1] - 1, point + 5 + 1);
               graphics.setColor(255);
               graphics.drawLine(this.lightLines[line][point], point + 5, this.lightLines[line][point + 1], point + 5 + 1);
            }
         }

         // Once active is cleared, update starts counting again toward the next bolt, continuing
         // from the frameCounter value it had before.
         this.active = false;
         if (!this.active) {
            this.lightLines = null;
         }

      }
   }
}
