/*
 * Keeps shared animation data keyed by path with a reference count, plus a separate image cache.
 * acquire loads an AnimData on the first request for a path and raises the count on every call.
 * release lowers the count and drops the animation once it reaches zero. Each counted release also
 * empties the image cache, so images fetched through loadImage are loaded again on their next
 * request.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

final class AssetManager {
   private static Hashtable animCache = new Hashtable();
   private static Hashtable refCounts = new Hashtable();
   private static Hashtable imageCache = new Hashtable();

   /**
    * A cached path is reused without reloading. Two acquires of the same path share one instance
    * and leave its count at 2, so each acquire must be matched by a release.
    */
   static AnimData acquire(String path, String basePath) {
      if (animCache == null) {
         System.out.println("ssssssccccssssss");
      }

      if (path == null) {
         System.out.println("sdddsfsegerhrtghrt");
      }

      AnimData anim;
      if (animCache.containsKey(path)) {
         anim = (AnimData)animCache.get(path);
      } else {
         anim = AnimData.load(path, basePath);
         animCache.put(path, anim);
      }

      Integer count;
      if ((count = (Integer)refCounts.get(path)) == null) {
         count = new Integer(1);
      } else {
         count = new Integer(count.intValue() + 1);
      }

      refCounts.put(path, count);
      return anim;
   }

   /**
    * Paths that were never acquired, or were already released down to zero, return here before the
    * image cache is touched.
    */
   static void release(String path) {
      if (path != null) {
         Integer count;
         if ((count = (Integer)refCounts.get(path)) == null) {
            return;
         }

         if ((count = new Integer(count.intValue() - 1)).intValue() == 0) {
            refCounts.remove(path);
            animCache.remove(path);
         } else {
            refCounts.put(path, count);
         }

         imageCache.clear();
         imageCache = null;
         imageCache = new Hashtable();
      }
   }

   /**
    * A failed load is not cached, so later calls try again.
    */
   static Image loadImage(String path) {
      Image image = null;
      if (imageCache.containsKey(path)) {
         image = (Image)imageCache.get(path);
      } else {
         try {
            image = GameUtil.loadImage(path);
         } catch (Exception e) {
            e.printStackTrace();
         }

         if (image != null) {
            imageCache.put(path, image);
         }
      }

      return image;
   }
}
