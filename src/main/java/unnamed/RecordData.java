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
		int index = 0;
		DataTable table2 = table;
		this.name = table.getString(index);
		index = 1;
		table2 = table;
		this.strength = table.indices[index];
		index = 2;
		table2 = table;
		this.defense = table.indices[index];
		index = 4;
		table2 = table;
		this.hp = table.indices[index];
		index = 5;
		table2 = table;
		this.mp = table.indices[index];
		index = 3;
		table2 = table;
		this.agility = table.indices[index];
		index = 6;
		table2 = table;
		this.levelReq = table.indices[index];
		index = 7;
		table2 = table;
		this.price = table.indices[index];
		index = 8;
		table2 = table;
		this.iconIndex = table.indices[index];
		index = 9;
		table2 = table;
		this.description = table.getString(index);
	}
}
