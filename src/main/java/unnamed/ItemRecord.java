package unnamed;

/**
 * Typed view over a {@link DataTable} record; {@link #readFrom} pulls
 * every field out of a table in one shot.
 */
public final class ItemRecord {
    public int id;
    public String name;
    public byte type;
    public byte quality;
    public int price;
    public String description;
    public int iconIndex;
    public boolean unlocked;
    public int count;
    public int energyGain;
    public int mpGain;
    public int hpGain;
    public int speed;

    public ItemRecord() {
    }

    /**
     * Fill this record from {@code table} in one pass.
     */
    public final void readFrom(DataTable table) {
        // Slots 2, 4, 5 and 6 are not read, and id keeps whatever it held before.
        this.name = table.getString(0);
        // The casts keep only the low byte, so a stored 200 becomes -56.
        this.type = (byte) table.indices[1];
        this.quality = (byte) table.indices[3];
        this.price = table.indices[7];
        this.description = table.getString(8);
        this.iconIndex = table.indices[9];
        this.unlocked = table.isSet(10);
        this.count = table.indices[11];
        this.energyGain = table.indices[12];
        this.mpGain = table.indices[13];
        this.hpGain = table.indices[14];
        this.speed = table.indices[15];
    }
}
