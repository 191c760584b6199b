package unnamed;

public final class ItemData {
    public int cost;
    public int strength;
    public int defense;
    public int range;
    public int maxHealth;
    public String name;
    public String description;
    public int typeId;
    public boolean equipped;

    /**
     * Table slots map as 1 strength, 2 defense, 3 maxHealth, 4 cost and 7 range, with strings at 0
     * and 6. typeId and equipped are left untouched.
     */
    public final void parse(StringTable table) {
        this.name = table.getString(0);
        this.strength = table.indices[1];
        this.defense = table.indices[2];
        this.maxHealth = table.indices[3];
        this.range = table.indices[7];
        this.cost = table.indices[4];
        this.description = table.getString(6);
    }
}
