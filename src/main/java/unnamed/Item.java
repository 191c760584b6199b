package unnamed;

/**
 * A weapon: a record of /data/weapon.bin, held in GameState.weaponBag (count is the stack) and in
 * GameState.weapons when equipped. type is the weapon kind a role may wield (Actor2.weaponType).
 */
public final class Item {
    public int id;
    public String name;
    public int type;
    public int levelReq;
    public int attack;
    public int iconIndex;
    public int price;
    public String description;
    public int count;

    public final void readFrom(DataTable table) {
        this.name = table.getString(0);
        this.type = table.indices[1];
        this.levelReq = table.indices[2];
        this.attack = table.indices[3];
        this.iconIndex = table.indices[4];
        this.price = table.indices[5];
        this.description = table.getString(6);
    }
}
