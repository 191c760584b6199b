package unnamed;

/**
 * A battle enemy built from a record of /data/enemy.bin. attack and defense feed GapCalculator;
 * animFile is the battle animation under /battlePic/. The other fields are battle state.
 */
public final class Actor {
    public String name;
    public int hp, maxHp;
    public int attack, defense;
    public int gold, exp;
    public String animFile;
    public int dropItemId, dropItemRate, dropEquipmentId, dropEquipmentRate, dropAccessoryId, dropAccessoryRate;

    public int index;
    public boolean dead, returning, attacked, flipped, showDamage, damageCalculated;
    public boolean pending = true;
    public int target = -1, attackType = -1, attackRoll = -1;
    public int targetX, targetY, damage, damageTextOffset;

    public final void readFrom(DataTable table) {
        this.name = table.getString(0);
        this.maxHp = this.hp = table.indices[1];
        this.attack = table.indices[2];
        this.defense = table.indices[3];
        this.gold = table.indices[4];
        this.exp = table.indices[5];
        this.animFile = table.getString(6);
        this.dropItemId = table.indices[7];
        this.dropItemRate = table.indices[8];
        this.dropEquipmentId = table.indices[9];
        this.dropEquipmentRate = table.indices[10];
        this.dropAccessoryId = table.indices[11];
        this.dropAccessoryRate = table.indices[12];
    }
}
