import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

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

	/** Presses and releases a key, then lets two frames pass. */
	void press(int... keys) throws Exception {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
			MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
			frames(2);
		}
	}

	/** Lets n frames of the current scene pass. */
	void frames(int n) throws Exception {
		Thread.sleep(120L * n);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}
}
