class RecordData {

	byte id;
	byte owner;
	String name;
	short farm;
	short trade;
	int population;
	int gold;
	int food;
	byte actions;
	byte mapX;
	byte mapY;
	byte[] neighbours;

	/**
	 * The constructor takes name before owner, unlike the field order, so arguments must follow
	 * the parameter list.
	 */
	public RecordData(byte id, String name, byte owner, short farm, short trade, int population, int gold, int food,
			byte actions, byte mapX, byte mapY, byte[] neighbours) {
		this.id = id;
		this.owner = owner;
		this.name = name;
		this.farm = farm;
		this.trade = trade;
		this.population = population;
		this.gold = gold;
		this.food = food;
		this.actions = actions;
		this.mapX = mapX;
		this.mapY = mapY;
		this.neighbours = neighbours;
	}
}
