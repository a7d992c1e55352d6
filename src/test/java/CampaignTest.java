/*
 * Checks the campaign layer of GameScene by key presses through Phone: the faction choice, city
 * turns and yearly growth, phase 0 commands and their costs, the system menu with save and load,
 * per-game faction data, and the end of the game. Public fields are read directly and the private
 * infoVisible through the field helper. After a key that starts a timed screen, each test polls
 * the scene's state or frame before going on.
 */
import java.lang.reflect.Field;

import org.junit.Test;

import static org.junit.Assert.*;

public class CampaignTest {

	@Test
	public void newGameChoosesAFactionRowOrGoesBackToTheMenu() throws Exception {
		Phone phone = Phone.atMenu();
		phone.press(Phone.FIRE);
		GameScene choice = phone.game();
		// frame > 28 lets the opening frames pass before keys are sent.
		Phone.waitFor("the faction choice", () -> phone.canvas.currentScene == choice && choice.frame > 28);
		assertEquals(1, choice.cursor);
		// Two downs from row 1 reach 2 and then wrap to 0.
		phone.press(Phone.DOWN, Phone.DOWN);
		assertEquals("down wraps", 0, choice.cursor);
		phone.press(Phone.UP);
		assertEquals("up wraps", 2, choice.cursor);
		phone.press(Phone.SOFT2);
		Phone.waitFor("the menu", () -> phone.canvas.currentScene == phone.canvas.menuScene);

		phone.press(Phone.FIRE);
		GameScene g = phone.game();
		Phone.waitFor("the faction choice", () -> phone.canvas.currentScene == g && g.frame > 28);
		// Up from row 1 to row 0, then fire picks it.
		phone.press(Phone.UP, Phone.FIRE);
		assertEquals("row 0 is faction 1", 1, g.playerFaction);
		Phone.waitFor("the first turn", () -> g.state == 0);
		assertEquals("faction 1's first city after city 1's turn", 5, g.currentCity);
		// The count starts from the current city's own actions value.
		assertEquals(g.cities[4].actions, g.actionsLeft);
		assertSame("the 16 image slots wrap to the first", phone.canvas.images[0], phone.canvas.nextImageSlot());
	}

	@Test
	public void aCityTurnEndsOnKeyFourOrNoActionsAndTheYearTurns() throws Exception {
		Phone phone = Phone.newGame(2, 0);
		GameScene g = phone.game();
		assertEquals(0, g.playerFaction);
		assertEquals(1, g.currentCity);
		// infoVisible is private, so it is read by reflection.
		boolean info = (Boolean) field(g, "infoVisible");
		// Down flips it and key code 56, the 8 key, flips it back.
		phone.press(Phone.DOWN);
		assertEquals(!info, field(g, "infoVisible"));
		phone.press(56);
		assertEquals(info, field(g, "infoVisible"));
		// Key code 52, the 4 key, ends city 1's turn.
		phone.press(52);
		assertEquals(2, g.currentCity);
		// Each pass farms with key 1; the wait ends on the result or when the last action hands
		// the turn to city 3.
		for (int i = g.actionsLeft; i > 0; i--) {
			phone.press(49, Phone.FIRE);
			Phone.waitFor("the farm result", () -> g.state == 0 || g.currentCity == 3);
		}
		Phone.waitFor("no actions left: city 3's turn", () -> g.currentCity == 3);

		RecordData city = g.cities[0];
		phone.playUntilPhase(1);
		int food = city.food;
		phone.playUntilPhase(2);
		// Between phase 1 and phase 2 food rises by the farm value.
		assertEquals("food grows by agriculture", food + city.farm, city.food);
		int gold = city.gold;
		phone.playUntilPhase(0);
		assertEquals(210, g.year);
		// Between phase 2 and the next phase 0 gold rises by the trade value.
		assertEquals("gold grows by commerce", gold + city.trade, city.gold);
	}

	@Test
	public void phaseZeroDevelopsAndExchangesAtTheirCosts() throws Exception {
		Phone phone = Phone.newGame(1, 0);
		GameScene g = phone.game();
		RecordData city = g.cities[0];
		int gold = city.gold;
		int farm = city.farm;
		int trade = city.trade;
		// Farming costs 100 gold.
		phone.press(49, Phone.FIRE);
		Phone.waitFor("the farm result", () -> g.state == 0);
		assertEquals(gold - 100, city.gold);
		assertTrue(city.farm > farm);
		// Trade costs 200 more, 300 in all.
		phone.press(50, Phone.FIRE);
		Phone.waitFor("the trade result", () -> g.state == 0);
		assertEquals(gold - 300, city.gold);
		assertTrue(city.trade > trade);
		assertEquals(1, g.actionsLeft);

		int food = city.food;
		// Key 3 opens the exchange and down moves gold toward food; right and fire pick cancel.
		phone.press(51);
		phone.hold(Phone.DOWN, 4);
		phone.press(Phone.RIGHT, Phone.FIRE);
		assertEquals("cancel discards the exchange", gold - 300, city.gold);
		assertEquals(food, city.food);
		phone.press(51);
		phone.hold(Phone.DOWN, 4);
		phone.press(Phone.FIRE);
		assertTrue("gold went into food", city.gold < gold - 300);
		// Each gold buys 10 food: 5 gold would give 50.
		assertEquals((gold - 300 - city.gold) * 10, city.food - food);

		// The last action passed the turn on, and currentCity is 1-based.
		RecordData next = g.cities[g.currentCity - 1];
		next.gold = 99;
		phone.press(49);
		assertEquals("refused below 100 gold", 0, g.state);
		assertTrue(g.showingNeedGold);
		assertEquals(99, next.gold);
	}

	@Test
	public void systemMenuResumesSavesAndQuitsAndLoadReopensTheGame() throws Exception {
		Phone phone = Phone.newGame(1, 0);
		GameScene g = phone.game();
		// Soft1 opens the system menu; fire on its first entry resumes.
		phone.press(Phone.SOFT1);
		assertEquals(35, g.state);
		phone.press(Phone.FIRE);
		assertEquals("resume", 0, g.state);

		// Key 4 moves to city 2 so the save is taken there.
		phone.press(52);
		int actions = g.actionsLeft;
		phone.press(50, Phone.FIRE);
		Phone.waitFor("the trade result", () -> g.state == 0 && g.actionsLeft == actions - 1);
		int gold = g.cities[1].gold;
		// The second entry saves.
		phone.press(Phone.SOFT1, Phone.DOWN, Phone.FIRE);
		assertEquals("saving", 36, g.state);
		Phone.waitFor("the save bar", () -> g.state == 0);
		assertNotNull(SaveStore.load());
		// The third entry quits to the menu.
		phone.press(Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("the menu", () -> phone.canvas.currentScene == phone.canvas.menuScene);

		// Left and fire on the menu load the save into a new scene.
		phone.press(Phone.LEFT, Phone.FIRE);
		GameScene loaded = phone.game();
		Phone.waitFor("the loaded game", () -> phone.canvas.currentScene == loaded);
		assertNotSame(g, loaded);
		assertEquals(209, loaded.year);
		assertEquals(0, loaded.phase);
		assertEquals(2, loaded.currentCity);
		assertEquals(actions - 1, loaded.actionsLeft);
		assertEquals(gold, loaded.cities[1].gold);
		assertEquals(0, loaded.state);
	}

	@Test
	public void raisedFactionValuesDoNotCarryIntoTheNextNewGame() throws Exception {
		Phone phone = Phone.newGame(2, 0);
		// The fifth value of faction 0 as the canvas data holds it.
		String start = phone.canvas.data.factions[0][4];
		phone.playUntilPhase(2);
		GameScene g = phone.game();
		// Key 1 in phase 2 raises the value.
		phone.press(49, Phone.FIRE);
		Phone.waitFor("the raise result", () -> g.state == 2);
		assertTrue(Integer.parseInt(g.factionData[0][4]) > Integer.parseInt(start));
		assertEquals(start, phone.canvas.data.factions[0][4]);
		phone.press(Phone.SOFT1, Phone.DOWN, Phone.DOWN, Phone.FIRE);
		Phone.waitFor("the menu", () -> phone.canvas.currentScene == phone.canvas.menuScene);
		phone.press(Phone.FIRE);
		GameScene next = phone.game();
		Phone.waitFor("the faction choice", () -> phone.canvas.currentScene == next);
		// A new game starts again from the canvas value.
		assertEquals(start, next.factionData[0][4]);
	}

	@Test
	public void owningAllCitiesOrNoneEndsTheGame() throws Exception {
		Phone phone = Phone.newGame(1, 0);
		GameScene g = phone.game();
		for (int i = 0; i < g.cities.length; i++) {
			// With every city owned by the player the end message, state 38, follows.
			g.cities[i].owner = g.playerFaction;
		}
		Phone.waitFor("the end message", () -> g.state == 38);
		// Hint 51 ends the text when the player owns every city, hint 52 when none.
		assertTrue(g.getSiegeWarning().endsWith(phone.canvas.data.hints[51]));
		for (int i = 0; i < g.cities.length; i++) {
			g.cities[i].owner = 1;
		}
		assertTrue(g.getSiegeWarning().endsWith(phone.canvas.data.hints[52]));
		// frame > 5 lets the message settle before fire returns to the menu.
		Phone.waitFor("the end message to settle", () -> g.frame > 5);
		phone.press(Phone.FIRE);
		Phone.waitFor("the menu", () -> phone.canvas.currentScene == phone.canvas.menuScene);
	}

	private static Object field(Object owner, String name) throws Exception {
		// getDeclaredField looks only in the object's own class.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}
}
