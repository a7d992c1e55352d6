class ModeConfig {

	byte kind;
	int count;
	byte goldCost;
	byte foodCost;
	byte power;
	byte counterBonus;

	// 构造函数
	public ModeConfig(byte kind, int count) {
		this.kind = kind;
		this.count = count;

		// Only kinds 10, 12 and 14 set the cost and strength fields. Any other kind leaves all four
		// at 0.
		switch (kind) {
			default:
				break;
			case 10:
				goldCost = 2;
				foodCost = 30;
				power = 30;
				counterBonus = 10;
				break;
			case 12:
				goldCost = 1;
				foodCost = 30;
				power = 20;
				counterBonus = 40;
				break;
			case 14:
				goldCost = 10;
				foodCost = 120;
				power = 50;
				counterBonus = 0;
				break;
		}
	}
}
