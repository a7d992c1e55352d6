/**
 * Base for canvas screens: update draws one frame, load and unload manage images, and keys arrive
 * through the two handlers.
 */
abstract class Scene {

	byte state;
	int frame;
	GameCanvas canvas;
	String[] resources;
	static int screenWidth = 128;
	static int screenHeight = 128;

	// 必须实现的方法
	public abstract void load();

	public abstract void unload();

	public abstract void onKeyPressed(int keyCode);

	public abstract void onKeyReleased(int keyCode);

	public abstract void update();
}
