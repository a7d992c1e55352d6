/**
 * Plain data holder. The constructor stores every argument unchanged, including troops.
 */
class General {
	byte id;
	String name;
	byte attack;
    byte defense;
    byte owner;
    byte city;
    ModeConfig troops;
    
    public General(byte id, String name, byte attack, byte defense, byte owner, byte city, ModeConfig troops) {
    	this.id = id;
		this.name = name;
		this.attack = attack;
		this.defense = defense;
		this.owner = owner;
		this.city = city;
		this.troops = troops;
    }
}
