/*
 * Moves up to five clouds that share one image. Each batch spawns at random positions right of x =
 * 240 and drifts left three pixels per update. A new batch spawns only after every cloud in the
 * current batch has moved past the left edge.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Image;

public final class CloudManager {
   private Image sourceImage;
   Image[] clouds = new Image[5];
   int[] startX = new int[5];
   int[] startY = new int[5];
   private boolean needsSpawn;
   private int finishedCount;
   int cloudCount;
   private Random random;

   public CloudManager() {
      this.sourceImage = GameUtil.loadImage("/role/MAP_yun.ps");
      for(int i = 0; i < this.clouds.length; ++i) {
         this.clouds[i] = this.sourceImage;
         // 所有元素共用同一张图片
      }

      // The array keeps the image alive; only this field's reference is dropped.
      this.sourceImage = null;
      // Makes the first update spawn a batch instead of moving clouds.
      this.needsSpawn = true;
   }

   public final void update() {
      // 需要时随机生成云的数量和起始位置
      if (this.needsSpawn) {
         // randomInRange(1, 5) returns 1 to 5, so between one and all five slots are used.
         this.cloudCount = this.randomInRange(1, this.clouds.length);
         System.out.println(new StringBuffer("showNum ").append(this.cloudCount).toString());

         for(int i = 0; i < this.cloudCount; ++i) {
            // x falls in 240..359 and y in 0..319.
            this.startX[i] = 240 + this.randomInRange(0, 120);
            System.out.println(new StringBuffer("startX[i]").append(this.startX[i]).toString());
            this.startY[i] = this.randomInRange(0, 320);
            System.out.println(new StringBuffer("startY[i]").append(this.startY[i]).toString());
         }

         this.needsSpawn = false;
      } else {
         // 云向左移动，移出屏幕后计数
         for(int i = 0; i < this.cloudCount; ++i) {
            this.startX[i] -= 3;
            // Because each step is 3 pixels, the right edge lands in -3..-1 during exactly one
            // update, so each cloud counts once; example: width 40 and x = -41 give an edge of -1.
            if (this.startX[i] + this.clouds[i].getWidth() < 0 && this.startX[i] + this.clouds[i].getWidth() >= -3) {
               ++this.finishedCount;
               System.out.println(new StringBuffer("recordFinshNum").append(this.finishedCount).toString());
               if (this.finishedCount >= this.cloudCount) {
                  this.finishedCount = 0;
                  this.needsSpawn = true;
               }
            }
         }
      }

   }

   private int randomInRange(int min, int range) { // 生成指定范围的随机整数
      if (this.random == null) {
         this.random = new Random();
      }

      // Returns a value from min through min + range - 1.
      return min + Math.abs(this.random.nextInt()) % range;
   }
}
