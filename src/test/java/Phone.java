import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

/**
 * Starts the MIDlet in MicroEmulator's headless host and drives it as the phone does: keys go
 * through the emulator's event queue, and the MIDlet's own repaint timer paints.
 */
class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7;

	final MIDlet midlet;
	final GameCanvas canvas;

	private Phone(MIDlet midlet, GameCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** Starts the MIDlet (again, where one runs) and waits for its new canvas. */
	static Phone start() throws Exception {
		System.setProperty("java.awt.headless", "true");
		MIDlet running = MIDletBridge.getCurrentMIDlet();
		final Object before = running instanceof GameAppBase ? Display.getDisplay(running).getCurrent() : null;
		if (running instanceof GameAppBase) {
			((GameAppBase) running).startApp();
		} else {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "GameAppBase" });
		}
		waitFor("the MIDlet's canvas", () -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			Object c = m instanceof GameAppBase ? Display.getDisplay(m).getCurrent() : null;
			return c instanceof GameCanvas && c != before;
		});
		MIDlet m = MIDletBridge.getCurrentMIDlet();
		return new Phone(m, (GameCanvas) Display.getDisplay(m).getCurrent());
	}

	/** Starts the MIDlet and waits for the menu after the intro. */
	static Phone atMenu() throws Exception {
		Phone phone = start();
		waitFor("the menu", () -> phone.canvas.currentScene == phone.canvas.menuScene
				&& phone.canvas.menuScene.frame > 1);
		return phone;
	}

	GameScene game() {
		return canvas.gameScene;
	}

	/**
	 * From the menu, starts a new game on the faction row picked by moving the cursor down
	 * (0: faction 0, 1: faction 2, 2: faction 1), with the given random seed, and waits for the
	 * first turn at city 1.
	 */
	static Phone newGame(long seed, int down) throws Exception {
		Phone phone = atMenu();
		phone.press(FIRE);
		waitFor("the faction choice", () -> phone.canvas.currentScene == phone.game() && phone.game().frame > 28);
		for (int i = 0; i < down; i++) {
			phone.press(DOWN);
		}
		phone.canvas.random = new java.util.Random(seed);
		phone.press(FIRE);
		waitFor("the first turn", () -> phone.game().state <= 2 && phone.game().currentCity > 0);
		return phone;
	}

	/**
	 * Ends the player's city turns with key 4 and lets the AI cities play, until the given phase
	 * starts at one of the player's cities.
	 */
	void playUntilPhase(int phase) throws Exception {
		GameScene g = game();
		waitFor("phase " + phase, () -> {
			if (g.state == g.phase && g.phase != phase) {
				press(52);
			}
			assertNotEquals("an AI attack", 37, g.state);
			return g.state == phase && g.phase == phase;
		});
	}

	/** Presses and releases a key, then lets two frames pass. */
	void press(int... keys) throws Exception {
		for (int key : keys) {
			// one display for both, as a key that exits may free it before its release
			DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
			display.keyPressed(key);
			display.keyReleased(key);
			frames(2);
		}
	}

	/** Holds a key down for about n frames. */
	void hold(int key, int n) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		frames(n);
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
		frames(2);
	}

	/** Lets n frames of the current scene pass. */
	void frames(int n) throws Exception {
		Thread.sleep(120L * n);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
