/**
 * Plain data holder. The constructor stores every argument unchanged, including mode.
 */
class General {
	byte id;
	String name;
	byte attack;
    byte defense;
    byte owner;
    byte city;
    ModeConfig mode;
    
    public General(byte id, String name, byte attack, byte defense, byte owner, byte city, ModeConfig mode) {
    	this.id = id;
		this.name = name;
		this.attack = attack;
		this.defense = defense;
		this.owner = owner;
		this.city = city;
		this.mode = mode;
    }
}
