/*
 * Plays GameScene's phase commands and AI turns with the game's own keys and checks gold, food,
 * troops, owners and general counts after each step. at and playTo bring a game to a city's turn
 * in a phase, and playTo fails on any AI attack on the way; hold keeps a key down for the timed
 * gold transfer. The private fields attackers and amount are read by reflection, and general and
 * ids look generals up by name.
 */
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

/**
 * GameScene's city commands in phases 1 and 2, view and event, and the AI cities' turns, played
 * through the real MIDlet with the game's own keys. Seeds: 3 keeps the AI quiet up to phase 2 of
 * the first year; 10 has city 5 take a free general in phase 0; 1 has city 5 attack city 1 in
 * the first phase 1.
 */
public class CommandTest {
	private static final int UP = Phone.UP, DOWN = Phone.DOWN, LEFT = Phone.LEFT, RIGHT = Phone.RIGHT,
			FIRE = Phone.FIRE, SOFT2 = Phone.SOFT2;
	/**
	 * Key codes 49 to 54 are the number keys 1 to 6.
	 */
	private static final int K1 = 49, K2 = 50, K3 = 51, K4 = 52, K5 = 53, K6 = 54;

	@Test
	public void trainingRaisesTheChosenGeneralsTroopsButNotPast1000() throws Exception {
		Phone phone = at(3, 1);
		GameScene g = phone.game();
		General abe = general(g, "Abe");
		phone.press(K1);
		assertEquals("the general list", 31, g.state);
		// Down then up end on the first row, Abe's.
		phone.press(DOWN, UP, FIRE);
		assertEquals(16, g.state);
		phone.press(FIRE);
		assertEquals("the result", 17, g.state);
		// From 800 only 200 fit under the cap of 1000.
		assertEquals("a roll of 500 is trimmed to what fits under 1000", 200, gamesAmount(g));
		assertEquals(1000, abe.troops.count);
		assertEquals(2, g.actionsLeft);
		Phone.waitFor("the phase menu", () -> g.state == 1);
		// Training took no gold from city 1's 2000.
		assertEquals(2000, g.cities[0].gold);
	}

	@Test
	public void attackPicksANeighbourTicksGeneralsBuysTroopsAndStartsTheBattle() throws Exception {
		Phone phone = at(3, 1);
		GameScene g = phone.game();
		RecordData c1 = g.cities[0];
		General abe = general(g, "Abe"), amy = general(g, "Amy");
		phone.press(K2);
		assertEquals(15, g.state);
		// The list of targets: cities 5, 9 and 13.
		assertArrayEquals("the enemy neighbours", new byte[] { 5, 9, 13 }, attackers(g));
		// Right to 1, left to 0, and left again wraps to 2.
		phone.press(RIGHT, LEFT, LEFT);
		assertEquals("left wraps to the last target", 2, g.cursor);
		// Right wraps back to 0, city 5.
		phone.press(RIGHT, FIRE);
		assertEquals(5, g.targetCity);
		assertEquals("the general list", 4, g.state);
		assertArrayEquals("the defenders: owned generals only", ids(g, "Dee", "Eli", "Eve"), g.getAvailableGenerals());
		// Ticks row 0, ticks and unticks row 1, ticks row 2, then confirms with right and fire.
		phone.press(FIRE, DOWN, FIRE, FIRE, DOWN, FIRE, RIGHT, FIRE);
		assertEquals("the adjust screen", 5, g.state);
		assertArrayEquals(ids(g, "Abe", "Amy"), g.getChosenGenerals());

		int gold = c1.gold, food = c1.food;
		// Fire opens Abe's row; each up adds 100 from 800, and the third is refused at 1000.
		phone.press(FIRE, UP, UP, UP);
		assertEquals(6, g.state);
		assertEquals("+100 twice, then stops at 1000", 1000, abe.troops.count);
		// Each 100 troops costs the general's goldCost and foodCost.
		assertEquals(gold - 2 * abe.troops.goldCost, c1.gold);
		assertEquals(food - 2 * abe.troops.foodCost, c1.food);
		phone.press(DOWN);
		assertEquals("-100 refunds", 900, abe.troops.count);
		assertEquals(gold - abe.troops.goldCost, c1.gold);
		// Fire closes Abe's row, down and fire open Amy's, up adds 100 to her 600, fire closes.
		phone.press(FIRE, DOWN, FIRE, UP, FIRE);
		assertEquals(700, amy.troops.count);
		assertEquals("a horse costs more", gold - abe.troops.goldCost - amy.troops.goldCost, c1.gold);
		assertEquals(food - abe.troops.foodCost - amy.troops.foodCost, c1.food);

		phone.press(RIGHT, FIRE);
		assertEquals("OK / back", 7, g.state);
		phone.press(FIRE);
		assertEquals("the action is spent on the way in", 2, g.actionsLeft);
		assertNotNull(phone.canvas.battleScreen);
		Phone.waitFor("the battle", () -> phone.canvas.currentScene == phone.canvas.battleScreen);
	}

	@Test
	public void aTargetWithNoOwnedGeneralsFallsAtOnceAndPlaysAsThePlayers() throws Exception {
		Phone phone = at(3, 1);
		GameScene g = phone.game();
		// Left from the first target wraps to the last, city 13.
		phone.press(K2, LEFT, FIRE);
		assertEquals(13, g.targetCity);
		assertEquals("no battle: the capture message", 15, g.state);
		assertTrue(g.messageShown);
		// Hint 40 followed by the city's name.
		assertEquals(phone.canvas.data.hints[40] + "C13", g.message);
		assertEquals(0, g.cities[12].owner);
		assertEquals(2, g.actionsLeft);
		assertNull(phone.canvas.battleScreen);
		Phone.waitFor("the phase menu", () -> g.state == 1);
		phone.press(K2);
		// City 13 is the player's now, so only 5 and 9 remain.
		assertArrayEquals("no longer a target", new byte[] { 5, 9 }, attackers(g));
		// Soft2 leaves without spending an action.
		phone.press(SOFT2);
		assertEquals(2, g.actionsLeft);
		playTo(phone, 1, 13);
		// City 13 now has a player turn of its own, with 3 actions.
		assertEquals("its turn is the player's", 3, g.actionsLeft);
		assertEquals(0, g.cityGeneralCount);
	}

	@Test
	public void transferMovesTickedGeneralsAndGoldToAFriendlyNeighbour() throws Exception {
		Phone phone = at(3, 1);
		GameScene g = phone.game();
		RecordData c1 = g.cities[0], c2 = g.cities[1];
		int gold2 = c2.gold;
		phone.press(K3);
		assertEquals(32, g.state);
		// For transfer the list holds the friendly neighbours, cities 2 and 3.
		assertArrayEquals("the friendly neighbours", new byte[] { 2, 3 }, attackers(g));
		phone.press(FIRE);
		assertEquals(2, g.targetCity);
		assertEquals("picking the city costs the action", 2, g.actionsLeft);
		assertEquals(33, g.state);
		phone.press(DOWN, FIRE, FIRE, FIRE, RIGHT, FIRE);
		assertEquals("the gold screen", 34, g.state);
		assertEquals("Ada, ticked, unticked and ticked again, moves alone", 2, general(g, "Ada").city);
		assertEquals(1, general(g, "Abe").city);
		assertEquals(2, g.cityGeneralCount);

		// Gold moves while the key is down; the wait stops at 50 or more.
		hold(phone, DOWN, () -> g.transferred >= 50, 0);
		assertEquals("10 a frame", 0, g.transferred % 10);
		assertEquals(gold2 + g.transferred, c2.gold);
		assertEquals(2000 - g.transferred, c1.gold);
		// Up sends it back; three more frames at 0 show it goes no lower.
		hold(phone, UP, () -> g.transferred == 0, 3);
		assertEquals("up takes back only what was sent", 2000, c1.gold);
		assertEquals(gold2, c2.gold);
		hold(phone, DOWN, () -> g.transferred >= 30, 0);
		int sent = g.transferred;
		// Fire ends the transfer and keeps what was sent.
		phone.press(FIRE);
		assertEquals(1, g.state);
		assertEquals(2000 - sent, c1.gold);
		assertEquals(gold2 + sent, c2.gold);
	}

	@Test
	public void raisingTheFactionValueCosts150GoldUnlessCancelled() throws Exception {
		Phone phone = at(3, 2);
		GameScene g = phone.game();
		RecordData c1 = g.cities[0];
		int gold = c1.gold;
		phone.press(K1);
		assertEquals(21, g.state);
		// Right and fire pick cancel.
		phone.press(RIGHT, FIRE);
		assertEquals("cancel costs nothing", 2, g.state);
		assertEquals(3, g.actionsLeft);
		assertEquals(gold, c1.gold);
		// Fire on the default choice pays 150 and adds a roll.
		phone.press(K1, FIRE);
		assertEquals(22, g.state);
		assertEquals(gold - 150, c1.gold);
		// amount holds the roll of 2.
		assertEquals("60 + a roll of 2", "62", g.factionData[0][4]);
		assertEquals(2, gamesAmount(g));
		assertEquals(2, g.actionsLeft);
		Phone.waitFor("the phase menu", () -> g.state == 2);
	}

	@Test
	public void recruitingFromANeighbourJoinsARefusesOrFindsNoOne() throws Exception {
		Phone phone = at(3, 2);
		GameScene g = phone.game();
		RecordData c1 = g.cities[0];
		General roy = general(g, "Roy"), dee = general(g, "Dee");
		phone.press(K2);
		assertEquals(27, g.state);
		phone.press(FIRE);
		assertEquals(28, g.state);
		assertArrayEquals("every general there, free ones too", ids(g, "Dee", "Eli", "Eve", "Roy", "Sam"),
				g.getAvailableGenerals());
		// Three downs from Dee reach Roy, the fourth row.
		phone.press(DOWN, DOWN, DOWN, FIRE);
		assertEquals(29, g.state);
		phone.press(FIRE);
		assertEquals(30, g.state);
		assertEquals("Roy" + phone.canvas.data.outcomeTexts[0], g.message);
		assertEquals(0, roy.owner);
		assertEquals(1, roy.city);
		// Roy cost 500 of 2000.
		assertEquals(1500, c1.gold);
		assertEquals(4, g.cityGeneralCount);
		Phone.waitFor("the phase menu", () -> g.state == 2);

		// Fire on the first target and first row picks Dee, who refuses.
		phone.press(K2, FIRE, FIRE, FIRE);
		assertEquals(30, g.state);
		assertEquals("Dee" + phone.canvas.data.outcomeTexts[1], g.message);
		assertEquals(1, dee.owner);
		assertEquals(5, dee.city);
		assertEquals("paid all the same", 1000, c1.gold);
		assertEquals(1, g.actionsLeft);
		Phone.waitFor("the phase menu", () -> g.state == 2);

		// Left wraps to city 13, where there is no one to recruit.
		phone.press(K2, LEFT, FIRE);
		assertEquals(27, g.state);
		assertEquals("C13" + phone.canvas.data.outcomeTexts[2], g.message);
		assertEquals("free of charge", 1000, c1.gold);
		assertEquals(1, g.actionsLeft);
		Phone.waitFor("the phase menu", () -> g.state == 2);
	}

	@Test
	public void viewShowsAnyCitysGeneralsAndDetailsForFree() throws Exception {
		Phone phone = Phone.newGame(3, 0);
		GameScene g = phone.game();
		phone.press(K5);
		assertEquals(24, g.state);
		// The view list holds all 14 cities.
		assertEquals("every city", 14, attackers(g).length);
		// Four rights from the first city reach city 5.
		phone.press(RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
		assertEquals(5, g.targetCity);
		assertEquals(25, g.state);
		assertArrayEquals(ids(g, "Dee", "Eli", "Eve", "Roy", "Sam"), g.getAvailableGenerals());
		assertEquals("2100 troops", phone.canvas.data.strengthNames[2], g.cityNote);
		phone.press(FIRE);
		assertEquals("the details", 26, g.state);
		phone.press(FIRE, SOFT2);
		assertEquals(24, g.state);
		phone.press(LEFT, LEFT, FIRE);
		assertEquals(13, g.targetCity);
		assertNull("no generals", g.getAvailableGenerals());
		assertEquals(phone.canvas.data.strengthNames[0], g.cityNote);
		phone.press(FIRE);
		assertEquals(26, g.state);
		// Two soft2 presses leave the details and the list; no action was spent.
		phone.press(SOFT2, SOFT2);
		assertEquals(0, g.state);
		assertEquals(3, g.actionsLeft);
	}

	@Test
	public void anEventShowsForTwelveFramesThenCostsAnAction() throws Exception {
		Phone phone = Phone.newGame(3, 0);
		GameScene g = phone.game();
		phone.press(K6);
		assertEquals(23, g.state);
		// Ray, a free general in the city, joins with eventTexts[10].
		assertEquals("this seed's event: a free general in the city joins", "Ray" + phone.canvas.data.eventTexts[10],
				g.message);
		assertEquals(0, general(g, "Ray").owner);
		assertEquals(4, g.cityGeneralCount);
		// Key 4 is ignored while the event shows.
		phone.press(K4);
		assertEquals("keys wait for the event", 23, g.state);
		assertEquals(3, g.actionsLeft);
		// When the event ends its action is spent.
		Phone.waitFor("the phase menu", () -> g.state == 0);
		assertEquals(2, g.actionsLeft);
		assertEquals(1, g.currentCity);
	}

	@Test
	public void aiCitiesTakeTheirTurnsAndMayTakeAFreeGeneral() throws Exception {
		Phone phone = Phone.newGame(10, 0);
		GameScene g = phone.game();
		General roy = general(g, "Roy");
		Phone.waitFor("city 5's turn", () -> {
			// Key 4 ends each player turn until the AI banner, state 14.
			if (g.state == 0) {
				phone.press(K4);
			}
			return g.state == 14;
		});
		assertEquals("the banner", 5, g.currentCity);
		assertEquals(-1, roy.owner);
		Phone.waitFor("the new general", () -> g.state == 39);
		assertEquals(5, g.currentCity);
		assertEquals("Roy" + phone.canvas.data.hints[46] + "Blue" + phone.canvas.data.hints[47], g.message);
		assertEquals(1, roy.owner);
		// Troops end between 300 and 1000 in steps of 100.
		assertTrue("boosted by 0 to 800", roy.troops.count >= 300 && roy.troops.count <= 1000 && roy.troops.count % 100 == 0);
		Phone.waitFor("city 6's turn", () -> g.currentCity == 6);
		assertEquals("its banner", 14, g.state);

		General tim = general(g, "Tim");
		// City 13 is owned by no faction.
		tim.city = 13;
		// Replaces the canvas random for the turns that follow.
		phone.canvas.random = new java.util.Random() {
			public int nextInt() {
				return 0; // every roll gives its lowest value: every recruit roll wins
			}
		};
		Phone.waitFor("city 14's turn", () -> g.currentCity == 14);
		// Even with winning rolls Tim stays free.
		assertEquals("the unowned city 13 takes no general", -1, tim.owner);
	}

	@Test
	public void anAiAttackOnACityWithoutPlayerGeneralsTakesItAfterTheAlert() throws Exception {
		Phone phone = at(1, 1);
		GameScene g = phone.game();
		// Sends all three generals of city 1 to city 2, leaving none to train or attack.
		phone.press(K3, FIRE, FIRE, DOWN, FIRE, DOWN, FIRE, RIGHT, FIRE, FIRE);
		assertEquals(0, g.cityGeneralCount);
		assertEquals(1, g.state);
		phone.press(K1);
		assertTrue("train: no generals", g.showingNoGeneral);
		phone.press(K2);
		assertTrue("attack: no generals", g.showingNoGeneral);
		assertEquals(1, g.state);
		assertEquals(2, g.actionsLeft);
		// Key 4 ends turns from the phase menu until the attack alert, state 37.
		Phone.waitFor("the alert", () -> {
			if (g.state == 1) {
				phone.press(K4);
			}
			return g.state == 37;
		});
		assertEquals(5, g.currentCity);
		assertEquals(1, g.targetCity);
		assertFalse(g.confirmed);
		assertEquals(0, g.cities[0].owner);
		// Fire confirms and city 1 falls without a battle.
		phone.press(FIRE);
		assertTrue(g.confirmed);
		assertEquals("the city falls", 1, g.cities[0].owner);
		for (String name : new String[] { "Dee", "Eli", "Eve" }) {
			assertEquals(name + " moves in", 1, general(g, name).city);
		}
		assertEquals("free generals stay free", -1, general(g, "Ray").owner);
		assertNull(phone.canvas.battleScreen);
		Phone.waitFor("the turn to go on", () -> g.currentCity == 6);
		assertNull(g.getSiegeWarning());
	}

	@Test
	public void ticksStopAtFiveAndAnInlandCityHasNoTarget() throws Exception {
		Phone phone = at(3, 1);
		GameScene g = phone.game();
		// City 1, then city 2, send their generals to city 3, which then holds 7.
		phone.press(K3, DOWN, FIRE, FIRE, DOWN, FIRE, DOWN, FIRE, RIGHT, FIRE, FIRE, K4);
		playTo(phone, 1, 2);
		phone.press(K3, DOWN, FIRE, FIRE, DOWN, FIRE, RIGHT, FIRE, FIRE, K4);
		playTo(phone, 1, 3);
		assertEquals(7, g.cityGeneralCount);
		phone.press(K2);
		// City 3 has no enemy neighbour, so attack is refused.
		assertTrue("no enemy neighbour", g.showingNoGeneral);
		assertEquals(1, g.state);
		phone.press(K3, DOWN, DOWN, FIRE);
		assertEquals(4, g.targetCity);
		// Seven rows are ticked but only five move, as the count after shows.
		tickAll(phone, 7);
		phone.press(RIGHT, FIRE);
		assertEquals("five moved, two stayed", 2, g.cityGeneralCount);
		phone.press(FIRE, K4);
		playTo(phone, 1, 4);
		assertEquals(7, g.cityGeneralCount);
		// At city 4, seven ticks again leave five to fight.
		phone.press(K2, FIRE);
		assertEquals(4, g.state);
		tickAll(phone, 7);
		phone.press(RIGHT, FIRE);
		assertEquals(5, g.state);
		assertEquals("five fight", 5, g.getChosenGenerals().length);
	}

	@Test
	public void withoutGoldTroopsBoostAndRecruitAreRefused() throws Exception {
		Phone phone = at(3, 1);
		GameScene g = phone.game();
		RecordData c4 = g.cities[3];
		playTo(phone, 1, 4);
		phone.press(K3, FIRE, RIGHT, FIRE);
		// Right and fire with nothing ticked go straight to the gold screen.
		assertEquals("no general ticked: gold only", 34, g.state);
		// Holding down sends all of city 4's gold to city 3; three more frames show it stops at 0.
		hold(phone, DOWN, () -> c4.gold == 0, 3);
		assertEquals("the transfer stops at 0", 0, c4.gold);
		assertEquals(1700, g.cities[2].gold);
		// Fire ends the transfer, then an attack with the first general reaches the troop screen.
		phone.press(FIRE, K2, FIRE, FIRE, RIGHT, FIRE, FIRE);
		assertEquals(6, g.state);
		General cid = general(g, "Cid");
		phone.press(UP);
		assertEquals("no gold, no troops", 500, cid.troops.count);
		assertEquals(0, c4.gold);
		// Three soft2 presses back out of the attack and key 4 ends the turn.
		phone.press(SOFT2, SOFT2, SOFT2, K4);
		playTo(phone, 2, 4);
		phone.press(K1);
		assertTrue(g.showingNeedGold);
		assertEquals("fame refused", 2, g.state);
		phone.press(K2);
		assertEquals("hire refused", 2, g.state);
		assertEquals(3, g.actionsLeft);
		// The faction value stays at 60.
		assertEquals("60", g.factionData[0][4]);
	}

	/** Starts a new game on faction 0 with the seed and plays to the phase's turn at city 1. */
	private static Phone at(long seed, int phase) throws Exception {
		Phone phone = Phone.newGame(seed, 0);
		// Phase 0 needs no play; the new game already starts there.
		if (phase != 0) {
			phone.playUntilPhase(phase);
		}
		assertEquals(1, phone.game().currentCity);
		return phone;
	}

	/** Ends turns with key 4 until the player's turn at the city in the phase; fails on an AI attack. */
	private static void playTo(Phone phone, int phase, int city) throws Exception {
		GameScene g = phone.game();
		Phone.waitFor("phase " + phase + " at city " + city, () -> {
			// An AI attack alert fails the wait at once.
			assertNotEquals("an AI attack", 37, g.state);
			// Done when the menu for this phase is up at the city.
			if (g.state == phase && g.phase == phase && g.currentCity == city) {
				return true;
			}
			// Key 4 is pressed only from a phase menu with actions left.
			if (g.state == g.phase && g.actionsLeft > 0) {
				phone.press(K4);
			}
			return false;
		});
	}

	/** Holds a key down until the condition holds, then lets it go. */
	private static void hold(Phone phone, int key, Callable<Boolean> until, int moreFrames) throws Exception {
		// Pressed through the display access so the key stays down across frames.
		MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyPressed(key);
		try {
			Phone.waitFor("the held key", until);
			// The key stays down for moreFrames frames after the condition holds.
			phone.frames(moreFrames);
		} finally {
			MIDletBridge.getMIDletAccess(phone.midlet).getDisplayAccess().keyReleased(key);
			// One frame after the release lets the scene see the key go up.
			phone.frames(1);
		}
	}

	/** Ticks each of the first n rows of a general list (fire, then down). */
	private static void tickAll(Phone phone, int n) throws Exception {
		for (int i = 0; i < n; i++) {
			phone.press(FIRE, DOWN);
		}
	}

	private static General general(GameScene g, String name) {
		// The first general with the name is returned; a missing name fails the test.
		for (General x : g.generals) {
			if (x.name.equals(name)) {
				return x;
			}
		}
		throw new AssertionError("no general " + name);
	}

	private static byte[] ids(GameScene g, String... names) {
		byte[] ids = new byte[names.length];
		for (int i = 0; i < names.length; i++) {
			ids[i] = general(g, names[i]).id;
		}
		return ids;
	}

	private static byte[] attackers(GameScene g) throws Exception {
		return (byte[]) privateField(g, "attackers");
	}

	private static int gamesAmount(GameScene g) throws Exception {
		return (Integer) privateField(g, "amount");
	}

	private static Object privateField(GameScene g, String name) throws Exception {
		// Reads a field declared on GameScene itself.
		Field f = GameScene.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(g);
	}
}
