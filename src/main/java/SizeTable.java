class SizeTable {

	byte type;
	short movementCost;
	byte x;
	byte y;

	public SizeTable(int typeId) {
		type = (byte) typeId;

		// Type ids outside 0–9 leave movementCost at 0. type keeps only the low byte of typeId.
		switch (typeId) {
			default:
				break;
			case 1:
			case 4:
			case 8:
				movementCost = 1;
				break;
			case 0:
			case 5:
			case 6:
				movementCost = 2;
				break;
			case 2:
			case 3:
			case 7:
			case 9:
				movementCost = 4;
				break;
		}
	}
}
