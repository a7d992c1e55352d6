class SizeTable {

	byte code;
	short pixelSize;
	byte slot;
	byte group;

	public SizeTable(int typeId) {
		code = (byte) typeId;

		// Type ids outside 0–9 leave pixelSize at 0. code keeps only the low byte of typeId.
		switch (typeId) {
			default:
				break;
			case 1:
			case 4:
			case 8:
				pixelSize = 1;
				break;
			case 0:
			case 5:
			case 6:
				pixelSize = 2;
				break;
			case 2:
			case 3:
			case 7:
			case 9:
				pixelSize = 4;
				break;
		}
	}
}
