class RecordData {

	byte kind;
	byte rank;
	String label;
	short width;
	short height;
	int x;
	int y;
	int score;
	byte flags;
	byte level;
	byte extra;
	byte[] payload;

	/**
	 * The constructor takes label before rank, unlike the field order, so arguments must follow
	 * the parameter list.
	 */
	public RecordData(byte kind, String label, byte rank, short width, short height, int x, int y, int score,
			byte flags, byte level, byte extra, byte[] payload) {
		this.kind = kind;
		this.rank = rank;
		this.label = label;
		this.width = width;
		this.height = height;
		this.x = x;
		this.y = y;
		this.score = score;
		this.flags = flags;
		this.level = level;
		this.extra = extra;
		this.payload = payload;
	}
}
