package unnamed;

public final class RecordData2 {
   public int id;
   public String name;
   public int attack;
   public int defense;
   public int speed;
   public int luck;
   public String description;
   public int value;

   /**
    * Reads columns 0, 1, 3, 4, 5 and 6 only. id and value are left untouched.
    */
   public final void loadFrom(DataTable table) {
      this.name = table.getString(0);
      this.attack = table.indices[1];
      this.defense = table.indices[3];
      this.speed = table.indices[4];
      this.luck = table.indices[5];
      this.description = table.getString(6);
   }
}
