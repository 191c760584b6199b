package unnamed;

public final class RecordData {

	public int id;
	public int strength;
	public int defense;
	public int agility;
	public int hp;
	public int mp;
	public int levelReq;
	public int price;
	public int iconIndex;
	public String name;
	public String description;
	public int count;

	/**
	 * Column layout: 0 name, 1 strength, 2 defense, 3 agility, 4 hp, 5 mp, 6 levelReq, 7 price,
	 * 8 iconIndex, 9 description. id and count are not set here.
	 */
	public final void readFrom(DataTable table) {
		this.name = table.getString(0);
		this.strength = table.indices[1];
		this.defense = table.indices[2];
		this.hp = table.indices[4];
		this.mp = table.indices[5];
		this.agility = table.indices[3];
		this.levelReq = table.indices[6];
		this.price = table.indices[7];
		this.iconIndex = table.indices[8];
		this.description = table.getString(9);
	}
}
