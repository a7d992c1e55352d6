/**
 * Plain data holder. The constructor stores every argument unchanged, including parent.
 */
class ParamRecord {
	byte kind;
	String label;
	byte tier;
    byte flags;
    byte slot;
    byte width;
    UnitStats parent;
    
    public ParamRecord(byte kind, String label, byte tier, byte flags, byte slot, byte width, UnitStats parent) {
    	this.kind = kind;
		this.label = label;
		this.tier = tier;
		this.flags = flags;
		this.slot = slot;
		this.width = width;
		this.parent = parent;
    }
}
