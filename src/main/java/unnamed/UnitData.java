/*
 * Record of one unit's stats, asset paths, cost and effect ids. load fills it from a StringTable
 * by fixed positions: strings come from 0, 14 and 16, integers from indices 1 to 3, 5 to 10 and 17
 * to 20, and the effect array from 21.
 */
package unnamed;

public final class UnitData {
   public int id;
   public String name;
   public int attack;
   public int defense;
   public int speed;
   public int maxHp;
   public int maxMp;
   public int accuracy;
   public int evasion;
   public int critRate;
   public int level;
   public String spritePath;
   public String soundPath;
   public int cost;
   public int rarity;
   public int maxCount;
   public int unlockLevel;
   public int[] effectIds;
   public int flags;

   /**
    * Positions 4, 11 to 13 and 15 are never read, and id and flags keep whatever value they held
    * before.
    */
   public final void load(StringTable table) {
      this.name = table.getString(0);
      this.attack = table.indices[1];
      this.defense = table.indices[2];
      this.speed = table.indices[3];
      this.maxHp = table.indices[5];
      this.maxMp = table.indices[6];
      this.accuracy = table.indices[7];
      this.evasion = table.indices[8];
      this.critRate = table.indices[9];
      this.level = table.indices[10];
      this.spritePath = table.getString(14);
      this.soundPath = table.getString(16);
      this.cost = table.indices[17];
      this.rarity = table.indices[18];
      this.maxCount = table.indices[19];
      this.unlockLevel = table.indices[20];
      this.effectIds = table.getIntArray(21);
   }
}
