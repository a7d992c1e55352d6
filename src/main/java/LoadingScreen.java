/**
 * Spreads image loading over frames. begin returns false for a null next screen. Otherwise it
 * releases the previous screen, counts the next screen's resources, makes itself current and
 * resets frame, which then indexes the next resource to load. Each render draws the progress bar
 * if there are resources, a previous screen and autoAdvance is set. It then loads one resource,
 * and once none remain it calls the next screen's load and makes that screen current. With three
 * resources the inner fill goes 0, 45, 90, then the full 136 pixels on the switching render; with
 * none, the switch happens on the first render.
 */
public class LoadingScreen extends Screen {

	GameCanvas canvas3;
	Screen previousScreen;
	Screen nextScreen;
	int resourceCount;
	boolean autoAdvance;
	public final int BAR_WIDTH = 140;
	public final int BAR_HEIGHT = 6;

	public LoadingScreen(GameCanvas gameView) {
		canvas3 = gameView;
	}

	public void load() {
	}

	public boolean begin(Screen previousScreen, Screen nextScreen, boolean autoAdvance) {
		if (nextScreen == null) {
			return false;
		}
		this.previousScreen = previousScreen;
		this.nextScreen = nextScreen;
		this.autoAdvance = autoAdvance;
		if (this.previousScreen != null) {
			this.previousScreen.release();
		}
		if (nextScreen.resources != null) {
			this.resourceCount = nextScreen.resources.length;
		} else {
			this.resourceCount = 0;
		}
		canvas3.currentScreen = this;
		this.frame = 0;
		return true;
	}

	private boolean loadNextResource() {
		if (frame < this.resourceCount) {
			canvas3.loadImage(nextScreen.resources[frame]);
			frame++;
			return true;
		}
		return false;
	}

	public void render() {
		if (resourceCount > 0 && previousScreen != null && autoAdvance) {
			drawProgress(frame, resourceCount);
		}

		if (!loadNextResource()) {
			enterNextScreen();
		}
	}

	public void release() {
	}

	public void keyPressed(int key) {
	}

	public void keyReleased(int key) {
	}

	private void drawProgress(int loadedCount, int resourceCount) {
		int x = (SCREEN_WIDTH - BAR_WIDTH) >> 1;
		int y = ((GameCanvas.REF_HEIGHT - BAR_HEIGHT) >> 1) + 3;

		canvas3.graphics.setColor(0x041f30);
		canvas3.graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

		canvas3.graphics.setColor(0xFFFFFF);
		canvas3.graphics.fillRect(x, y, BAR_WIDTH, BAR_HEIGHT);
		canvas3.graphics.setColor(0x041f30);
		canvas3.graphics.fillRect(x + 1, y + 1, BAR_WIDTH - 2, BAR_HEIGHT - 2);

		canvas3.graphics.setColor(0xb76134);
		canvas3.graphics.fillRect(x + 2, y + 2, (BAR_WIDTH - 4) * loadedCount / resourceCount, BAR_HEIGHT - 4);
	}

	private void enterNextScreen() {
		if (nextScreen != null) {
			nextScreen.load();
			canvas3.currentScreen = nextScreen;
		}
	}

}
