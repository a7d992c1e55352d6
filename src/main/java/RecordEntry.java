/**
 * Plain holder for one record's values. The constructor copies each argument into the field of the
 * same name without checks, and payload keeps the array reference passed in.
 */
class RecordEntry {
		byte kind;
		String name;
		byte level;
		short width;
		short height;
		int score;
		int timeLimit;
		int delay;
		byte flags;
		short bonus;
		short bonusAmount;
		byte[] payload;

		public RecordEntry(byte kind, String name, byte level, short width, short height, int score, int timeLimit,
				int delay, byte flags, short bonus, short bonusAmount, byte[] payload) {
			this.kind = kind;
			this.level = level;
			this.name = name;
			this.width = width;
			this.height = height;
			this.score = score;
			this.timeLimit = timeLimit;
			this.delay = delay;
			this.flags = flags;
			this.bonus = bonus;
			this.bonusAmount = bonusAmount;
			this.payload = payload;
		}
}
