/*
 * Splash sequence that advances one step per render call. It shows a centred first logo on white
 * for 15 frames, then a second centred logo on white for 22 frames, then a third logo on black
 * with the credits lines below it for 8 frames. After that it hands itself to the loading screen,
 * which releases it and opens the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen extends Screen {

	private GameCanvas canvas2;

	static final int FADE_IN_FRAMES = 15;
	static final int TEXT_DELAY = 8;

	static final byte STEP_FADE_IN = 0;
	static final byte STEP_SHOW_LOGO = 1;
	static final byte STEP_CREDITS = 2;

	static final int LOGO_Y = 60;
	static final int CREDITS_START_Y = 110;
	static final int LINE_HEIGHT = 14;

	private Image logoFrameA;
	private Image logoFrameB;
	private Image logoFrameC;

	public IntroScreen(GameCanvas gameView) {
		canvas2 = gameView;
		state = STEP_FADE_IN;
		frame = 0;

		// LoadingScreen loads these in index order, and load takes three images back in that same
		// order, so the order here decides which image fills which frame.
		resources = new String[3];
		resources[0] = "/monternet.png";
		resources[1] = "/proxy.png";
		resources[2] = "/digired.png";

	}

	public void render() {
		switch (state) {
		case STEP_FADE_IN:
			canvas2.graphics.setColor(0xFFFFFF);
			canvas2.graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);

			// Centred horizontally, and vertically centred then raised 10 pixels.
			canvas2.drawImageAt(SCREEN_WIDTH / 2 - logoFrameA.getWidth() / 2, SCREEN_HEIGHT / 2 - logoFrameA.getHeight() / 2 - 10, logoFrameA.getWidth(), logoFrameA.getHeight(),0, 0,logoFrameA);

			frame++;
			if(frame==FADE_IN_FRAMES){
				frame = 0;
				state = STEP_SHOW_LOGO;
			}
			break;
		case STEP_SHOW_LOGO:
			canvas2.graphics.setColor(0xFFFFFF);
			canvas2.graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			canvas2.drawImageAt(SCREEN_WIDTH / 2 - logoFrameB.getWidth() / 2, (SCREEN_HEIGHT - logoFrameB.getHeight()) / 2, logoFrameB.getWidth(), logoFrameB.getHeight(),0, 0,logoFrameB);

			frame++;
			if(frame==22){
				// Starting at -8 makes the credits step last 8 renders: frame counts from -7 up to
				// 0, and the hand-off fires on the render that reaches 0.
				frame = -TEXT_DELAY;
				state = STEP_CREDITS;
			}
			break;
		case STEP_CREDITS:
			canvas2.graphics.setColor(0x000000);
			canvas2.graphics.fillRect(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
			canvas2.drawImageAt(SCREEN_WIDTH / 2 - logoFrameC.getWidth() / 2, LOGO_Y, logoFrameC.getWidth(), logoFrameC.getHeight(),0, 0,logoFrameC);

			canvas2.graphics.setColor(0xFFFFFF); // white
			canvas2.graphics.setFont(canvas2.smallFont);
			for (int line = canvas2.data.credits.length - 1; line >= 0; line--) {
				canvas2.graphics.drawString(canvas2.data.credits[line], (SCREEN_WIDTH >> 1), CREDITS_START_Y + (line * LINE_HEIGHT), Graphics.TOP | Graphics.HCENTER);
			}

			frame++;
			if (frame == 0) {
				// begin releases this screen and makes the loading screen current, so this is the
				// last render of the intro.
				canvas2.loadingScreen.begin(this, canvas2.menuScreen, true);
			}
			break;
	   }
	}

	public void load() {
		logoFrameA = canvas2.nextImageSlot();
		logoFrameB = canvas2.nextImageSlot();
		logoFrameC = canvas2.nextImageSlot();
	}

	public void release() {
		if (canvas2 != null) {
			canvas2.clearImages();
		}
		logoFrameA = null;
		logoFrameB = null;
		logoFrameC = null;
		// Also frees the shared credits list held in GameData, which the credits step draws from.
		canvas2.data.credits = null;
	}

	public void keyPressed(int key) {
	}

	public void keyReleased(int key) {
	}
}
