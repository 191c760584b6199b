/*
 * Plain holder for one menu entry's id, title and hint text.
 */
package unnamed;

public final class MenuOption {
   public int id;
   public String title;
   public String hint;
}
