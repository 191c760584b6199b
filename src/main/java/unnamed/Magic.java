package unnamed;

/**
 * A skill, a record of /data/magic.bin. targetSide 0 hits enemies and 1 helps the party; range 0
 * is one target and 1 all; damage and healAmount are fixed amounts; moveX, moveY is where the hero
 * stands for a skill on all enemies.
 */
public final class Magic {
    public int id;
    public String name;
    public String description;
    public int mpCost, targetSide, range, healAmount, damage, moveX, moveY;

    public final void readFrom(DataTable table) {
        this.name = table.getString(0);
        this.description = table.getString(1);
        this.mpCost = table.indices[2];
        this.targetSide = table.indices[3];
        this.range = table.indices[4];
        this.healAmount = table.indices[5];
        this.damage = table.indices[6];
        this.moveX = table.indices[7];
        this.moveY = table.indices[8];
    }
}
