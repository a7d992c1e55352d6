/**
 * Shared screen state: state and frame drive each subclass's render steps, and resources lists the
 * images that LoadingScreen loads before calling load.
 */
abstract class Screen {
	GameCanvas canvas;
	byte state;
	int frame;
	String[] resources;
	static int SCREEN_WIDTH = 176;
	static int SCREEN_HEIGHT = 208;

	public Screen() {
	}

	public abstract void load();

	public abstract void release();

	public abstract void keyPressed(int key);

	public abstract void keyReleased(int key);

	public abstract void render();
}
