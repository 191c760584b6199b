/*
 * Draws fifteen white slanted streaks, picking new random positions, lengths and slants on every
 * call, so no star keeps its place between frames.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StarField {
   private int[][] stars;

   public StarField() {
      this.stars = new int[15][4];
   }

   public final void renderStars(Graphics canvas) {
      for(int i = 0; i < this.stars.length; ++i) {
         this.stars[i][0] = GameUtil.random(0, 240);
         this.stars[i][1] = GameUtil.random(0, 320);
         this.stars[i][2] = GameUtil.random(5, 15);
         this.stars[i][3] = GameUtil.random(1, 5);
      }

      canvas.setColor(16777215);

      for(int i = 0; i < this.stars.length; ++i) {
         // Each line runs down by its length and left by its length minus its slant; length 10 and
         // slant 3 end 7 left and 10 down.
         canvas.drawLine(this.stars[i][0], this.stars[i][1], this.stars[i][0] - this.stars[i][2] + this.stars[i][3], this.stars[i][1] + this.stars[i][2]);
      }

   }
}
