package unnamed;

public final class RecordData {

	public int id;
	public int strength;
	public int defense;
	public int agility;
	public int hp;
	public int mp;
	public int exp;
	public int gold;
	public int rarity;
	public String name;
	public String description;
	public int price;

	/**
	 * Column layout: 0 name, 1 strength, 2 defense, 3 agility, 4 hp, 5 mp, 6 exp, 7 gold, 8
	 * rarity, 9 description. id and price are not set here.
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
		this.exp = table.indices[index];
		index = 7;
		table2 = table;
		this.gold = table.indices[index];
		index = 8;
		table2 = table;
		this.rarity = table.indices[index];
		index = 9;
		table2 = table;
		this.description = table.getString(index);
	}
}
