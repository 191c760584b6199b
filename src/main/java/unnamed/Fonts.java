/*
 * Holds two static flags and the small plain system font; loading the class also requests the
 * medium and large system fonts.
 */
package unnamed;

import javax.microedition.lcdui.Font;

public final class Fonts {
   public static boolean enabled = false;
   public static int level = 0;
   public static final Font smallFont = Font.getFont(0, 0, 8);

   static {
      Font.getFont(0, 0, 0);
      Font.getFont(0, 0, 16);
   }
}
