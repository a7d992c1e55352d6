class ModeConfig {

	byte type;
	int value;
	byte speed;
	byte delay;
	byte duration;
	byte limit;

	// 构造函数
	public ModeConfig(byte modeIndex, int modeValue) {
		type = modeIndex;
		value = modeValue;

		// Only indices 10, 12 and 14 set the timing fields. Any other index leaves all four at 0.
		switch (modeIndex) {
			default:
				break;
			case 10:
				speed = 2;
				delay = 30;
				duration = 30;
				limit = 10;
				break;
			case 12:
				speed = 1;
				delay = 30;
				duration = 20;
				limit = 40;
				break;
			case 14:
				speed = 10;
				delay = 120;
				duration = 50;
				limit = 0;
				break;
		}
	}
}
