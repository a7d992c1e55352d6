/*
 * Drives whole battles through Phone with real key presses and polling waits, then reads
 * BattleScreen and GameScene fields to check states, unit positions, action points and campaign
 * results. The helpers chain: attack calls pickGenerals to reach the adjust screen, presses on
 * into the battle and returns once awaitTurn sees the battle screen current in state 1. hold and
 * walk step the cursor one paint at a time and wait for a finished paint, so the assertions after
 * them read settled values. Several tests overwrite unit arrays, troop counts or general stats on
 * the live objects, then go on by keys.
 */
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * Battles reached from the campaign by the player's own keys. Seed 2 starts the player's units in
 * column 1 on rows 4-6 and the defenders of city 5 (map 2.sta) in column 12 on rows 7-5; seed 1 has
 * city 5 attack city 1 in the first phase 1. Where a position would take long or random play to
 * reach, a test puts a unit in place on the running battle, then plays it by keys.
 */
public class BattleTest {

	@Test
	public void anAttackLoadsTheTargetsMapPansShowsTheBannerAndGivesSixPointsPerUnit() throws Exception {
		// The second argument picks the faction row, so this is seed 2 on the first faction.
		Phone phone = Phone.newGame(2, 0);
		GameScene g = phone.game();
		pickGenerals(phone, 2);
		assertEquals(5, g.targetCity);
		// Read before the purchase so the troop cost shows as a difference.
		int gold = g.cities[0].gold, food = g.cities[0].food;
		phone.press(Phone.FIRE, Phone.UP, Phone.FIRE); // troop tab: one hundred more for the first general
		// One step of 100 reads 900, so the first general starts at 800; that step costs the city
		// 2 gold and 30 food.
		assertEquals(900, g.generals[0].troops.count);
		assertEquals(gold - 2, g.cities[0].gold);
		assertEquals(food - 30, g.cities[0].food);

		// A state is added only when it differs from the last one, so the list gives the order of
		// the phases without repeats.
		List<Integer> states = new ArrayList<>();
		int[] seen = { 0, -1 }; // largest viewX while panning, last banner frame
		// Right and fire reach the OK prompt, and the second fire starts the battle.
		phone.press(Phone.RIGHT, Phone.FIRE, Phone.FIRE);
		Phone.waitFor("the first turn", () -> {
			BattleScreen b = phone.canvas.battleScreen;
			// Until the canvas shows the battle screen nothing is recorded and the poll tries
			// again.
			if (b == null || phone.canvas.currentScene != b) {
				return false;
			}
			if (states.isEmpty() || states.get(states.size() - 1) != b.state) {
				states.add((int) b.state);
			}
			// viewX is tracked only in state 0 and frame only in state 2, so each maximum belongs
			// to its own phase.
			if (b.state == 0) {
				seen[0] = Math.max(seen[0], b.viewX);
			} else if (b.state == 2) {
				seen[1] = Math.max(seen[1], b.frame);
			}
			return b.state == 1;
		});
		BattleScreen b = phone.canvas.battleScreen;
		assertEquals("pan, banner, input", Arrays.asList(0, 2, 1), states);
		// mapWidth - 128 is the largest viewX the clamp allows; for this 280-wide map that is 152.
		assertTrue("the pan starts at the enemy's edge", seen[0] >= b.mapWidth - 128);
		assertTrue("the banner shows for 8 paints", seen[1] >= 7);
		// The attack spent one action on the way in.
		assertEquals(2, g.actionsLeft);

		// 14 rows and a width of 280 pixels give 14 columns of 20 pixels.
		assertEquals("map 5 / 2", 14, b.tiles.length);
		assertEquals(280, b.mapWidth);
		// tiles is indexed [row][column]; terrain 10 has cost 0 here and move mode refuses it.
		assertEquals(10, b.tiles[8][5].type);
		assertEquals(0, b.tiles[8][5].movementCost);
		assertEquals(4, b.tiles[3][6].movementCost);
		// A unit row holds x, y, general index, then 0 for the player's side or 1 for the enemy's,
		// then the fallen flag; (20, 80) is column 1, row 4.
		assertArrayEquals(new int[] { 20, 80, 0, 0, 0 }, b.playerUnits[0]);
		assertArrayEquals(new int[] { 20, 100, 1, 0, 0 }, b.playerUnits[1]);
		assertEquals("only the ticked generals fight", 2, b.playerUnits.length);
		assertEquals(3, b.enemyUnits.length);
		for (int i = 0; i < 3; i++) {
			// Generals 9, 10 and 11 at x 240 (column 12) and y 140, 120 and 100.
			assertArrayEquals(new int[] { 240, 140 - 20 * i, 9 + i, 1, 0 }, b.enemyUnits[i]);
		}
		assertEquals("6 points per unit", 12, b.actionPoints);
		assertEquals(1, b.turnCount);
		// The cursor starts on the first unit with the view at the left edge.
		assertEquals("the cursor on the first unit", Arrays.asList(20, 80, 0), Arrays.asList((int) b.cursorX, (int) b.cursorY, b.viewX));
	}

	@Test
	public void arrowsMoveTheCursorAndScrollTheViewAndFireOnAnEnemyShowsItsPanel() throws Exception {
		Phone phone = Phone.newGame(2, 0);
		// Three generals, so the player holds rows 4 to 6 of column 1.
		BattleScreen b = attack(phone, 3);
		// From x 20 the first step reaches 0 and the second would go to -20, so it is clamped.
		hold(phone, Phone.LEFT);
		hold(phone, Phone.LEFT);
		assertEquals("stops at the left edge", Arrays.asList(0, 80, 0), Arrays.asList((int) b.cursorX, (int) b.cursorY, b.viewX));
		// Twelve steps of 20 go from 20 to 240; there the view is min(max(0, 180), 152) = 152.
		for (int x = 20; x <= 240; x += 20) {
			hold(phone, Phone.RIGHT);
			assertEquals(x, b.cursorX);
			assertEquals("the view follows", Math.min(Math.max(0, x - 60), b.mapWidth - 128), b.viewX);
		}
		hold(phone, Phone.DOWN);
		assertEquals(100, b.cursorY);
		// The same clamp vertically: max(0, 100 - 60) = 40.
		assertEquals(40, b.viewY);

		// (240, 100) is the third enemy, index 2, so fire opens its panel.
		phone.press(Phone.FIRE);
		assertEquals("the enemy's panel", 3, b.state);
		assertEquals(2, b.findUnitAtCursor());
		phone.press(Phone.SOFT2);
		assertEquals(1, b.state);
		// Fire reopens the panel and a second fire closes it.
		phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals("fire closes it too", 1, b.state);
	}

	@Test
	public void inMoveModeEachStepCostsItsTileAndIsRefusedOnImpassableOrOccupiedTilesOrWithTooFewPoints() throws Exception {
		Phone phone = Phone.newGame(2, 0);
		BattleScreen b = attack(phone, 3);
		// The array is the live unit row, so its entries follow the unit's moves.
		int[] unit = b.playerUnits[0];
		// Two fires on the first unit enter move mode.
		phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals("move mode", 4, b.state);
		// The second unit stands at (20, 100), so the step is refused and all 18 points, 6 for
		// each of three units, remain.
		walk(phone, Phone.DOWN);
		assertUnit(b, unit, 20, 80, 18, "the next unit stands below");
		// Seven steps at 1 point: 18 - 7 = 11.
		walk(phone, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertUnit(b, unit, 80, 160, 11, "7 plain tiles at 1");
		walk(phone, Phone.RIGHT);
		assertUnit(b, unit, 80, 160, 11, "terrain 10 is impassable");
		// Three plain steps for 3 and three steps at 2 for 6: 11 - 9 = 2.
		walk(phone, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.RIGHT, Phone.DOWN);
		assertUnit(b, unit, 120, 240, 2, "3 plain tiles, then terrain 0, 5, 5 at 2");
		walk(phone, Phone.RIGHT);
		assertUnit(b, unit, 120, 240, 2, "terrain 3 costs 4");
		// Puts the first enemy directly below the unit.
		b.enemyUnits[0][0] = 120;
		b.enemyUnits[0][1] = 260;
		walk(phone, Phone.DOWN);
		assertUnit(b, unit, 120, 240, 2, "an enemy below, but a fight needs 5 points");
		assertEquals(4, b.state);

		phone.press(Phone.FIRE);
		assertEquals("fire leaves move mode", 1, b.state);
		phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals(4, b.state);
		phone.press(Phone.SOFT2);
		assertEquals("soft2 leaves move mode", 1, b.state);
		assertUnit(b, unit, 120, 240, 2, "");

		// A copy with one more column of terrain 1 makes a grid 15 columns wide and 14 high.
		SizeTable[][] wide = new SizeTable[b.tiles.length][];
		for (int r = 0; r < wide.length; r++) {
			wide[r] = Arrays.copyOf(b.tiles[r], b.tiles[r].length + 1);
			wide[r][b.tiles[r].length] = new SizeTable(1);
		}
		b.tiles = wide;
		// Grows by one 20-pixel column to match the grid.
		b.mapWidth += 20;
		// The unit moves onto the new last column and the view is centred on it before move mode
		// is entered there.
		unit[0] = 280;
		b.centerView(280, 240);
		phone.press(Phone.FIRE, Phone.FIRE);
		assertEquals("move mode on the last column of a map wider than high", 4, b.state);
		// A step right would leave the grid, so it is refused and no points are spent.
		walk(phone, Phone.RIGHT);
		assertUnit(b, unit, 280, 240, 2, "the right edge");
	}

	@Test
	public void bumpingAnEnemyOpensTheStyleChoiceAndTheFightShowsLossesOnTheScaledTileAndFellsAUnitAtZeroTroops() throws Exception {
		Phone phone = Phone.newGame(2, 0);
		GameScene g = phone.game();
		BattleScreen b = attack(phone, 3);
		// Four blows from general 0 to general 9, with only the attack and defense values changing
		// between them.
		int[] blows = new int[4];
		int[][] abilities = { { 90, 78 }, { 99, 78 }, { 99, 90 }, { 99, 99 } };
		for (int i = 0; i < blows.length; i++) {
			g.generals[0].attack = (byte) abilities[i][0];
			g.generals[9].defense = (byte) abilities[i][1];
			// Reseeding with 7 before each call gives every call the same rolls.
			phone.canvas.random = new java.util.Random(7);
			blows[i] = b.calculateDamage((byte) 0, (byte) 9)[0];
		}
		assertTrue("attack 99 adds 500 to the blow, 90 only 100", blows[1] - blows[0] >= 4);
		assertTrue("defense 99 takes 300 off it, 90 only 100", blows[2] - blows[3] >= 2);
		g.generals[0].attack = 86;
		g.generals[9].defense = 78;
		// Puts the first enemy one step right of the first unit.
		b.enemyUnits[0][0] = 40;
		b.enemyUnits[0][1] = 80;
		// One soldier is 100 troops, so a single loss brings this enemy to zero.
		g.generals[9].troops.count = 100;
		phone.press(Phone.FIRE, Phone.FIRE);
		walk(phone, Phone.RIGHT);
		assertEquals("the style choice", 9, b.state);
		assertEquals(0, b.targetIndex);
		assertUnit(b, b.playerUnits[0], 20, 80, 18, "bumping is free");
		// Left from choice 0 wraps to 3, the last of four.
		phone.press(Phone.LEFT);
		assertEquals("wraps down", 3, b.menuChoice);
		phone.press(Phone.RIGHT);
		assertEquals("wraps up", 0, b.menuChoice);
		// Right to 1, then soft2 goes back to move mode; the next bump reopens the choice on 1.
		phone.press(Phone.RIGHT, Phone.SOFT2);
		assertEquals("soft2 cancels", 4, b.state);
		walk(phone, Phone.RIGHT);
		assertEquals(9, b.state);
		assertEquals(1, b.menuChoice);

		// Filled by the poll so the images seen in state 7 can be checked after the wait.
		Image[] images = new Image[2];
		phone.press(Phone.FIRE);
		Phone.waitFor("the fight", () -> {
			images[0] = b.overlayImage;
			images[1] = b.tileset;
			return b.state == 7 && images[0] != null;
		});
		// The fight took 5 of 18 points.
		assertEquals(13, b.actionPoints);
		assertEquals(32, images[0].getWidth());
		assertEquals(32, images[0].getHeight());
		int[] tile = new int[1];
		// Reads the first pixel of the tileset's 20-pixel strip for the terrain at row 4, column
		// 2, the defender's tile.
		images[1].getRGB(tile, 0, 1, b.tiles[4][2].type * 20, 0, 1, 1);
		int c = tile[0];
		// Keeps the top four bits of each channel and copies them into the low four, with full
		// alpha: 0x3A7B2C gives 0xFF337722.
		int expected = 0xFF000000 | (c & 0xF0F0F0) | (c & 0xF0F0F0) >> 4;
		int[] pixels = new int[32 * 32];
		images[0].getRGB(pixels, 0, 32, 0, 0, 32, 32);
		for (int p : pixels) {
			assertEquals("the tile's colour in 444", Integer.toHexString(expected), Integer.toHexString(p));
		}
		Phone.waitFor("the fall", () -> b.state == 11);
		assertEquals("one soldier lost, shown", 1, b.damageDealt[1]);
		// Losses are counted in soldiers of 100 troops, taken from the first general's 800.
		assertEquals(800 - 100 * b.damageDealt[0], g.generals[0].troops.count);
		// Per side, the general that fell: 9 for the enemy, -1 for none on the player's side.
		assertEquals(9, b.lastKilled[1]);
		assertEquals(-1, b.lastKilled[0]);
		Phone.waitFor("the next order", () -> b.state == 1);
		assertEquals("fallen", 1, b.enemyUnits[0][4]);
		assertEquals("the general is free", -1, g.generals[9].owner);
		assertEquals(0, b.enemyUnits[1][4]);
	}

	@Test
	public void theCommandMenuCancelsEndsTheTurnForTheEnemyToMoveAndAttackAndRetreats() throws Exception {
		Phone phone = Phone.newGame(2, 0);
		GameScene g = phone.game();
		BattleScreen b = attack(phone, 3);
		// Puts the first enemy two columns right of the second unit.
		b.enemyUnits[0][0] = 60;
		b.enemyUnits[0][1] = 100;
		// From (20, 80) to the empty tile (40, 80), where fire opens the command menu.
		hold(phone, Phone.RIGHT);
		phone.press(Phone.FIRE);
		assertEquals("the command menu", 3, b.state);
		// Up from entry 0 wraps to entry 2, the last of three.
		phone.press(Phone.UP);
		assertEquals("wraps to the last", 2, b.menuCursor);
		phone.press(Phone.DOWN);
		assertEquals(0, b.menuCursor);
		phone.press(Phone.FIRE);
		assertEquals("cancel", 1, b.state);

		int ada = g.generals[1].troops.count;
		boolean[] moved = new boolean[1];
		// Fire reopens the menu, and down and fire pick entry 1, which ends the turn.
		phone.press(Phone.FIRE, Phone.DOWN, Phone.FIRE);
		assertFalse("end turn", b.playerTurn);
		Phone.waitFor("the enemy's attack", () -> {
			// Records whether the move state 8 came before the attack state 7.
			moved[0] |= b.state == 8;
			return b.state == 7;
		});
		assertTrue(moved[0]);
		// The enemy went from (60, 100) to (40, 100), beside the second unit at (20, 100).
		assertEquals("moved next to the second unit", Arrays.asList(40, 100), Arrays.asList(b.enemyUnits[0][0], b.enemyUnits[0][1]));
		assertEquals(Arrays.asList(1, 9), Arrays.asList((int) b.attackerIndex, (int) b.defenderIndex));
		assertEquals(ada - 100 * b.damageDealt[0], g.generals[1].troops.count);
		Phone.waitFor("the second turn", () -> b.state == 1 && b.playerTurn);
		assertEquals(2, b.turnCount);
		// Six points for each of the three units again.
		assertEquals(18, b.actionPoints);

		hold(phone, Phone.LEFT);
		// Up from entry 0 wraps to entry 2, the retreat.
		phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals("retreat", 13, b.state);
		// When counterTarget is not -1 it picks the unit whose general is expected to leave the
		// faction.
		int deserter = b.counterTarget == -1 ? -1 : b.playerUnits[b.counterTarget][2];
		backToTheCampaign(phone);
		assertEquals(1, g.state);
		assertEquals("city 5 stays", 1, g.cities[4].owner);
		for (int i = 0; i < 3; i++) {
			assertEquals(i == deserter ? -1 : 0, g.generals[i].owner);
			assertEquals("back at 100 troops", 100, g.generals[i].troops.count);
			assertEquals(1, g.generals[i].city);
		}
	}

	@Test
	public void aWonAttackTakesTheCityMovesTheSurvivorsInAndFreesTheFallenGeneral() throws Exception {
		Phone phone = Phone.newGame(2, 0);
		GameScene g = phone.game();
		// Reaching phase 1 first lets the generals be moved before pickGenerals, which then does
		// not play on.
		phone.playUntilPhase(1);
		g.generals[10].city = 6; // city 5 keeps one general
		g.generals[11].city = 6;
		// Two generals attack the one left in city 5.
		BattleScreen b = attack(phone, 2);
		assertEquals(1, b.enemyUnits.length);
		b.enemyUnits[0][0] = 40;
		b.enemyUnits[0][1] = 80;
		g.generals[9].troops.count = 100;
		phone.press(Phone.FIRE, Phone.FIRE);
		walk(phone, Phone.RIGHT);
		phone.press(Phone.FIRE);
		Phone.waitFor("the result", () -> b.state == 12);
		assertTrue("won", b.playerWon);
		backToTheCampaign(phone);
		assertEquals(1, g.state);
		assertEquals("the city is taken", 0, g.cities[4].owner);
		// The two fighters move into city 5; general 2, not chosen, stays in city 1.
		assertEquals(Arrays.asList(5, 5, 1), Arrays.asList((int) g.generals[0].city, (int) g.generals[1].city, (int) g.generals[2].city));
		assertEquals("the fallen general is free", -1, g.generals[9].owner);
		assertEquals(5, g.generals[9].city);
		assertEquals(1, g.cityGeneralCount);
	}

	@Test
	public void aLostAttackLeavesTheCityAndTheFallenGeneralBecomesFree() throws Exception {
		Phone phone = Phone.newGame(2, 0);
		GameScene g = phone.game();
		// A single general attacks; with 100 troops one lost soldier fells it.
		BattleScreen b = attack(phone, 1);
		b.enemyUnits[0][0] = 40;
		b.enemyUnits[0][1] = 80;
		g.generals[0].troops.count = 100;
		phone.press(Phone.FIRE, Phone.FIRE);
		walk(phone, Phone.RIGHT);
		phone.press(Phone.LEFT, Phone.FIRE); // style 3: the defender hits back hardest
		Phone.waitFor("the fall", () -> b.state == 11);
		assertEquals(0, b.lastKilled[0]);
		Phone.waitFor("the result", () -> b.state == 12);
		assertFalse("lost", b.playerWon);
		// The player's only unit carries the fallen flag.
		assertEquals(1, b.playerUnits[0][4]);
		backToTheCampaign(phone);
		assertEquals(1, g.state);
		assertEquals(1, g.cities[4].owner);
		assertEquals(0, g.cities[0].owner);
		assertEquals("the fallen general is free", -1, g.generals[0].owner);
		assertEquals(1, g.generals[0].city);
		// The enemy general keeps faction 1.
		assertEquals(1, g.generals[9].owner);
	}

	@Test
	public void anAiAttackOnACityWithPlayerGeneralsIsDefendedAndAbandoningItLosesTheCity() throws Exception {
		Phone phone = Phone.newGame(1, 0);
		GameScene g = phone.game();
		phone.playUntilPhase(1);
		// Key code 52, the 4 key, ends the turn whenever state equals the phase, until the attack
		// alert, state 37.
		Phone.waitFor("an AI attack", () -> {
			if (g.state == g.phase) {
				phone.press(52);
			}
			return g.state == 37;
		});
		assertEquals(Arrays.asList(5, 1), Arrays.asList((int) g.currentCity, (int) g.targetCity));
		// Fire answers the alert and the battle opens as a defence.
		phone.press(Phone.FIRE);
		BattleScreen b = awaitTurn(phone);
		assertFalse("a defence", b.playerAttacks);
		assertEquals(Arrays.asList(0, 1, 2), unitGenerals(b.playerUnits));
		assertEquals(Arrays.asList(9, 10, 11), unitGenerals(b.enemyUnits));
		assertEquals(18, b.actionPoints);

		hold(phone, Phone.LEFT);
		phone.press(Phone.FIRE, Phone.UP, Phone.FIRE);
		assertEquals("retreat", 13, b.state);
		backToTheCampaign(phone);
		// The campaign goes on in state 14 of phase 1 at city 5, the attacker.
		assertEquals("back to the AI's turns", Arrays.asList(14, 1, 5), Arrays.asList((int) g.state, (int) g.phase, (int) g.currentCity));
		assertEquals("city 1 is lost", 1, g.cities[0].owner);
		for (int i = 0; i < 3; i++) {
			assertEquals("the attackers move in", 1, g.generals[9 + i].city);
			assertEquals("the defenders are free", -1, g.generals[i].owner);
		}
	}

	/** From the first turn, plays to phase 1 and picks the first target and generals, up to state 5. */
	private static void pickGenerals(Phone phone, int count) throws Exception {
		GameScene g = phone.game();
		// In phase 1 already, nothing is played, so a test may rearrange generals first.
		if (g.phase != 1) {
			phone.playUntilPhase(1);
		}
		// Key code 50, the 2 key, opens the targets and fire takes the first.
		phone.press(50, Phone.FIRE);
		for (int i = 0; i < count; i++) {
			// Fire ticks the highlighted general and down moves to the next.
			phone.press(Phone.FIRE, Phone.DOWN);
		}
		// Right and fire confirm the list and open the adjust screen.
		phone.press(Phone.RIGHT, Phone.FIRE);
		assertEquals(5, g.state);
	}

	/** Attacks the first target with the first generals and waits for the first order. */
	private static BattleScreen attack(Phone phone, int count) throws Exception {
		pickGenerals(phone, count);
		// Right and fire reach the OK prompt and the last fire starts the battle.
		phone.press(Phone.RIGHT, Phone.FIRE, Phone.FIRE);
		return awaitTurn(phone);
	}

	private static BattleScreen awaitTurn(Phone phone) throws Exception {
		// Waits until the battle screen is current and in state 1, so the pan and banner are over.
		Phone.waitFor("the battle", () -> phone.canvas.battleScreen != null
				&& phone.canvas.currentScene == phone.canvas.battleScreen && phone.canvas.battleScreen.state == 1);
		return phone.canvas.battleScreen;
	}

	private static void backToTheCampaign(Phone phone) throws Exception {
		Phone.waitFor("the campaign", () -> phone.canvas.currentScene == phone.game());
	}

	/**
	 * Holds a direction key until a paint acts on it (the cursor or the state changes) or three
	 * paints pass, releases it and lets that paint finish.
	 */
	private static void hold(Phone phone, int key) throws Exception {
		// The values before the press, which the poll compares against.
		BattleScreen b = phone.canvas.battleScreen;
		int x = b.cursorX, y = b.cursorY, state = b.state;
		// The last frame seen and the count of paints since the press.
		int[] paints = { b.frame, 0 };
		// Pressing and releasing through the display access keeps the key down across several
		// paints.
		DisplayAccess keys = MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess();
		keys.keyPressed(key);
		try {
			Phone.waitFor("a step", () -> {
				if (b.frame != paints[0]) {
					paints[0] = b.frame;
					paints[1]++;
				}
				// After three paints with no change the wait ends, so a refused step does not
				// hang.
				return b.cursorX != x || b.cursorY != y || b.state != state || paints[1] > 2;
			});
		} finally {
			// Released in finally so a failed wait does not leave the key down.
			keys.keyReleased(key);
		}
		// One more paint lets the frame that handled the key finish before fields are read.
		int frame = b.frame;
		Phone.waitFor("the next paint", () -> b.frame != frame);
	}

	private static void walk(Phone phone, int... keys) throws Exception {
		for (int key : keys) {
			hold(phone, key);
		}
	}

	private static void assertUnit(BattleScreen b, int[] unit, int x, int y, int points, String why) {
		// Move mode keeps the cursor on the unit, so both are compared with the points.
		assertEquals(why, Arrays.asList(x, y, x, y, points),
				Arrays.asList(unit[0], unit[1], (int) b.cursorX, (int) b.cursorY, b.actionPoints));
	}

	private static List<Integer> unitGenerals(int[][] units) {
		List<Integer> ids = new ArrayList<>();
		// Entry 2 of a unit row is its general index.
		for (int[] u : units) {
			ids.add(u[2]);
		}
		return ids;
	}
}
