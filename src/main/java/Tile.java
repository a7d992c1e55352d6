/**
 * Maps a terrain type to a movement cost: 1 for types 0, 3, 4, 5, 8 and 15; 2 for types 1, 2 and 9
 * to 12; 4 for any other type.
 */
class Tile {
	// 地形类型
	byte type;
	short movementCost;
	byte x;
	byte y;

	public Tile(int type) {
		this.type = (byte) type;
		switch (type) {
		case 0:
		case 3:
		case 4:
		case 5:
		case 8:
		case 15:
			this.movementCost = 1;
			break;
		case 9:
		case 10:
		case 11:
		case 12:
		case 1:
		case 2:
			this.movementCost = 2;
			break;
		default:
			this.movementCost = 4;
			break;

		}
	}
}
