/*
 * Splash sequence timed by frame, which advances once per update. The first image shows on white
 * for 15 frames, then the second on black for 30 frames. Last comes the third image with the
 * credit lines for 8 frames, after which the loading scene switches to the menu.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScene extends Scene {

	private GameCanvas host;
	static final int menuGap = 15;
	static final int menuItemHeight = 8;
	/**
	 * These values of state select which splash stage update draws.
	 */
	static final byte stateIntro = 0;
	static final byte stateFade = 1;
	static final byte stateHold = 2;
	static final int logoY = 30;
	static final int logoHeight = 60;
	static final int textLeft = 14;

	private Image introImage;
	private Image fadeImage;
	private Image hintImage;

	public IntroScene(GameCanvas gameView) {
		host = gameView;
		state = stateIntro;
		frame = 0;
		resources = new String[3];
		resources[0] = "/monternet.png";
		resources[1] = "/proxy.png";
		resources[2] = "/digired.png";
	}

	public void update() {
		switch (state) {
			default:
				break;
			case stateIntro:
				host.graphics.setColor(0xFFFFFF);

				host.graphics.fillRect(0, 0, screenWidth, screenHeight);
				// The image is centred horizontally and placed 10 px above the vertical centre.
				host.drawImageRegion(
						screenWidth / 2 - introImage.getWidth() / 2,
						screenHeight / 2 - introImage.getHeight() / 2 - 10,
						introImage.getWidth(),
						introImage.getHeight(),
						0, 0,
						introImage);
				frame++;

				if (frame == 15) {
					frame = 0;
					state = stateFade;
				}
				break;
			case stateFade:
				host.graphics.setColor(0x000000);
				host.graphics.fillRect(0, 0, screenWidth, screenHeight);

				host.drawImageRegion(
						screenWidth / 2 - fadeImage.getWidth() / 2,
						(screenHeight - fadeImage.getHeight()) / 2,
						fadeImage.getWidth(),
						fadeImage.getHeight(),
						0, 0,
						fadeImage);
				frame++;

				if (frame == 30) {
					// Starting at -8 makes the hold stage last 8 frames, ending when frame reaches
					// 0.
					frame = -8;
					state = stateHold;
				}
				break;
			case stateHold: {
				host.graphics.setColor(0x000000);
				host.graphics.fillRect(0, 0, screenWidth, screenHeight);

				host.drawImageRegion(screenWidth / 2 - hintImage.getWidth() / 2,
						logoY, hintImage.getWidth(), hintImage.getHeight(), 0, 0, hintImage);

				host.graphics.setColor(0xFFFFFF);
				host.graphics.setFont(host.smallFont);
				// Draws each line of credits 14 px apart, starting at y = 60.
				for (int i = host.data.credits.length - 1; i >= 0; i--) {
					host.graphics.drawString(host.data.credits[i], screenWidth / 2,
							60 + i * 14,
							Graphics.HCENTER | Graphics.TOP);
				}

				frame++;

				if (frame == 0) {
					// enter calls unload, which releases this scene's images and credits, so
					// nothing after it may draw them.
					host.loadingScene.enter(this, host.menuScene, false);
					return;
				}

				break;
			}
		}
	}

	public void load() {
		// These take slots in the order of resources, which the loading scene has just loaded.
		introImage = host.nextImageSlot();
		fadeImage = host.nextImageSlot();
		hintImage = host.nextImageSlot();
	}

	/**
	 * Clears the shared image cache, so it must run before the next scene's images load. credits
	 * is released too, so the hold screen cannot be drawn again.
	 */
	public void unload() {
		if (host != null)
			host.clearImageCache();
		this.introImage = null;
		this.fadeImage = null;
		this.hintImage = null;
		host.data.credits = null;
	}

	public void onKeyPressed(int key) {
	}

	public void onKeyReleased(int keyCode) {
	}
}
