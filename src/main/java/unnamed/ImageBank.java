/*
 * Provides a singleton, created on first request, that caches images by path. Also offers a static
 * helper that draws a left and a right soft-key button, each made of a base image and a label cut
 * from a strip.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank {
   private static ImageBank instance;
   public Hashtable imageCache;

   public static final synchronized ImageBank getInstance() {
      if (instance == null) {
         instance = new ImageBank();
      }

      return instance;
   }

   /**
    * The table is created on first use. A failed load is not cached and is tried again.
    */
   public final Image getImage(String path) {
      if (this.imageCache == null) {
         this.imageCache = new Hashtable();
      }

      Image image = null;
      if (this.imageCache.containsKey(path)) {
         image = (Image)this.imageCache.get(path);
      } else {
         try {
            image = GameUtil.loadImage(path);
         } catch (Exception e) {
            e.printStackTrace();
         }

         if (image != null) {
            this.imageCache.put(path, image);
         }
      }

      return image;
   }

   /**
    * buttonStrip is read as four frames of equal height: the left label uses frame 0 and the right
    * label uses frame 1. For example, a strip 40 pixels high gives frameHeight 10, so the left
    * label comes from rows 0..9 and the right label from rows 10..19. A held key moves its label
    * one pixel in both directions.
    */
   public static void drawSideButtons(Graphics graphics, boolean drawLeft, boolean drawRight, GameLoop input, Image buttonBase, Image buttonStrip, int columns, int rows) {
      int rightShift = 0;
      int leftShift = 0;
      // A held key nudges its button label to look pressed
      if (input.isKeyHeld(GameLoop.KEY_RSOFT)) {
         rightShift = 1;
      }

      if (input.isKeyHeld(131072)) {
         leftShift = 1;
      }

      int width = buttonStrip.getWidth();
      int frameHeight = buttonStrip.getHeight() / 4;
      if (drawLeft) {
         GameUtil.drawImage(graphics, buttonBase, 7, 312, 36);
         GameUtil.drawRegion(graphics, buttonStrip, 0, frameHeight * 0, width, frameHeight, 0, 23 - leftShift, leftShift + 303, 36);
      }

      if (drawRight) {
         GameUtil.drawImage(graphics, buttonBase, 233, 312, 40);
         // The right label's x is 217 plus the shift, minus the strip width, so a wider strip
         // extends further to the left.
         GameUtil.drawRegion(graphics, buttonStrip, 0, frameHeight * 1, width, frameHeight, 0, rightShift + 217 - width, rightShift + 303, 36);
      }

   }
}
