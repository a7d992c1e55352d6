/*
 * JUnit tests that drive the game MIDlet through Phone and check the menu scene's cursor, state,
 * warning and frame fields after timed key presses. Each test gets its MIDlet from Phone.start or
 * Phone.atMenu, which calls startApp again when one already runs, so every test begins at a new
 * canvas. The load test first deletes the record store so that no saved game exists.
 */
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.*;

public class MenuTest {

	@Test
	public void startShowsTheSplashScreensThenTheCreditsThenTheMenuOnNewGame() throws Exception {
		Phone phone = Phone.start();
		IntroScene intro = phone.canvas.introScene;
		Phone.waitFor("the intro", () -> phone.canvas.currentScene == intro);
		Phone.waitFor("the second splash", () -> intro.state == IntroScene.stateFade);
		Phone.waitFor("the credits", () -> intro.state == IntroScene.stateHold);
		assertNotNull(phone.canvas.data.credits);
		Phone.waitFor("the menu", () -> phone.canvas.currentScene == phone.canvas.menuScene);
		assertEquals(4, phone.canvas.menuScene.cursor);
		assertNull("the intro is let go", phone.canvas.introScene);
	}

	@Test
	public void leftAndRightMoveTheArrowAndWrapAtBothEnds() throws Exception {
		Phone phone = Phone.atMenu();
		MenuScene menu = phone.canvas.menuScene;
		// The cursor starts at 4, so RIGHT wraps to 0 and LEFT wraps back to 4. Key 52 steps left
		// twice (4, 3, 2), and key 54 steps right to 3.
		phone.press(Phone.RIGHT);
		assertEquals(0, menu.cursor);
		phone.press(Phone.LEFT);
		assertEquals(4, menu.cursor);
		phone.press(52, 52);
		assertEquals(2, menu.cursor);
		phone.press(54);
		assertEquals(3, menu.cursor);
	}

	@Test
	public void helpAndDataPagesTurnBothWaysAndWrap() throws Exception {
		Phone phone = Phone.atMenu();
		MenuScene menu = phone.canvas.menuScene;
		int helpPages = phone.canvas.data.helpPages.length;
		// Three LEFTs take the cursor from 4 to 1, and FIRE opens state 2 at page 0.
		phone.press(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
		assertEquals("help pages", 2, menu.state);
		assertEquals(0, menu.cursor);
		phone.press(Phone.UP);
		assertEquals("wraps to the last page", helpPages - 1, menu.cursor);
		phone.press(Phone.DOWN);
		assertEquals("wraps to the first page", 0, menu.cursor);
		phone.press(56, Phone.SOFT1, 50);
		assertEquals(1, menu.cursor);
		// SOFT2 leaves the pages for state 0 and puts the cursor back at 4.
		phone.press(Phone.SOFT2);
		assertEquals(0, menu.state);
		assertEquals(4, menu.cursor);

		// Two LEFTs give cursor 2, and key 53 opens the data pages.
		phone.press(Phone.LEFT, Phone.LEFT, 53);
		assertEquals("data pages", 1, menu.state);
		phone.press(53);
		// The modulo covers a single data page, where the step wraps back to 0.
		assertEquals(1 % phone.canvas.data.dataPages.length, menu.cursor);
		phone.press(Phone.SOFT2);
		assertEquals(0, menu.state);
	}

	@Test
	public void loadWithNoSavedGameWarnsAndStaysOnTheMenu() throws Exception {
		try {
			// Opening with create false throws when no store exists, and the empty catch accepts
			// that case.
			RecordStore.openRecordStore("sanguo2", false).closeRecordStore();
			RecordStore.deleteRecordStore("sanguo2");
		} catch (RecordStoreNotFoundException none) {
		}
		Phone phone = Phone.atMenu();
		MenuScene menu = phone.canvas.menuScene;
		phone.press(Phone.LEFT, Phone.FIRE);
		assertTrue(menu.showWarning);
		assertSame(menu, phone.canvas.currentScene);
		assertEquals(4, menu.cursor);
		Phone.waitFor("the warning to go", () -> !menu.showWarning);
		assertTrue(menu.frame >= 7);
		assertSame(menu, phone.canvas.currentScene);
	}

	@Test
	public void pauseStopsTheRepaintTimerAndResumeStartsAgain() throws Exception {
		Phone phone = Phone.atMenu();
		MenuScene menu = phone.canvas.menuScene;
		// The two frames let a paint already under way finish before the frame count is sampled.
		MIDletBridge.getMIDletAccess(phone.midlet).pauseApp();
		phone.frames(2);
		int frame = menu.frame;
		phone.frames(5);
		assertEquals("no paints while paused", frame, menu.frame);
		Phone resumed = Phone.start();
		Phone.waitFor("the intro", () -> resumed.canvas.currentScene == resumed.canvas.introScene);
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		Phone phone = Phone.atMenu();
		phone.press(Phone.RIGHT, Phone.FIRE);
		Phone.waitFor("another MIDlet", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
	}
}
