/**
 * Sets speed, range, cooldown and damage from the type, whose cases 20, 22 and 24 equal GameData's
 * TYPE_SMALL, TYPE_MEDIUM and TYPE_LARGE. Any other type leaves all four at zero.
 */
class UnitStats {
	byte type;
	int health;
	byte speed;
	byte range;
	byte cooldown;
	byte damage;
	
	public UnitStats(byte type, int hp) {
		this.type = type;
		this.health = hp;
		switch (type) {
		case 20:
			this.speed = 2;
			this.range = 30;
			this.cooldown = 30;
			this.damage = 10;
			break;
		case 22:
			this.speed = 1;
			this.range = 30;
			this.cooldown = 20;
			this.damage = 40;
			break;
		case 24:
			this.speed = 10;
			this.range = 120;
			this.cooldown = 50;
			this.damage = 0;
			break;
		}
	}
}
