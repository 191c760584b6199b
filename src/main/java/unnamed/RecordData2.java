/*
 * Holds one item record's name, stats, price, icon, description and count, filled in from a
 * DataTable row.
 */
package unnamed;

public final class RecordData2 {
   public int id;
   public String name;
   public int defense;
   public int levelReq;
   public int price;
   public int iconIndex;
   public String description;
   public int count;

   /**
    * Reads columns 0, 1, 3, 4, 5 and 6 only. id and count are left untouched.
    */
   public final void loadFrom(DataTable table) {
      // Strings are read with getString, and numbers are read from the indices array at the same
      // column position.
      this.name = table.getString(0);
      this.defense = table.indices[1];
      this.levelReq = table.indices[3];
      this.price = table.indices[4];
      this.iconIndex = table.indices[5];
      this.description = table.getString(6);
   }
}
