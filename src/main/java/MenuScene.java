/*
 * Title menu with three states. In state 0, the cover is drawn with a bobbing arrow, and the
 * arrow's cursor 0–4 picks quit, help, data, load save or new game. States 1 and 2 page through
 * the data and help texts, and there cursor is reused as the page index. Starting or loading a
 * game builds a new GameScene and hands over through the loading scene, which unloads this menu
 * first.
 */
import javax.microedition.lcdui.Image;

public class MenuScene extends Scene {

	// 引用
	private GameCanvas host;

	// 游戏资源
	private Image coverImage;
	private Image arrowImage;
	private Image arrow3Image;
	private Image mainImage;

	// 共享状态
	int cursor;
	boolean showWarning;

	// 常量
	private static final byte ITEM_PLAY = 0;
	private static final byte ITEM_HELP = 1;
	private static final byte ITEM_QUIT = 2;

	// 构造函数
	public MenuScene(GameCanvas host) {
		this.host = host;

		resources = new String[4];
		resources[0] = "/cover.png";
		resources[1] = "/arrow.png";
		resources[2] = "/arrow3.png";
		resources[3] = "/main.png";

		// Cursor 4 puts the arrow on "new game" at start.
		cursor = 4;
	}

	public void update() {
		frame++;
		switch (state) {
			default:
				break;
			case 0:
				host.drawImageRegion(0, 0, coverImage.getWidth(), coverImage.getHeight(), 0, 0, coverImage);

				// A failed load resets frame to 0, and update increments frame before testing it,
				// so the warning shows for frames 1 to 6.
				if (showWarning) {
					if (frame < 7) {
						host.gameScene.drawText(host.data.menuTexts[0], true);

					} else {
						showWarning = false;
					}
				}
				// 绘制按钮文字
				host.graphics.setColor(0xEECE77);
				host.graphics.setFont(host.smallFont);
				host.graphics.drawString(host.data.menuTexts[1], 0, screenHeight - 14, 0);

				// 绘制箭头
				host.drawImageRegion(18 + 15 * cursor + (frame / 5) % 2, 75 + (frame / 5) % 2,
						arrowImage.getWidth(), arrowImage.getHeight(), 0, 0,
						arrowImage);
				break;
			case 1:
			case 2:
				host.drawImageRegion(0, 0, mainImage.getWidth(), mainImage.getHeight(), 0, 0, mainImage);
				if (state == 1) {
					drawPage(host.data.dataPages);
				} else {
					drawPage(host.data.helpPages);
				}

				break;
		}
	}

	public void drawPage(String[][] array) {
		// A full-screen translucent box with no text sits behind the page lines.
		host.drawButton(null, 0, 0, screenWidth, screenHeight, 0, 0);
		// 绘制当前页文字
		for (int i = 0; i < array[cursor].length; i++) {
			host.graphics.setColor(0xffffff);
			host.graphics.drawString(array[cursor][i], 2, 3 + i * 14, 0);
		}

		host.graphics.setColor(0xE87A41);
		// The footer shows the 1-based page number over the page count, for example 2/5 when
		// cursor is 1.
		host.graphics.drawString((cursor + 1) + "/" + array.length, 55, 114, 0);
		host.graphics.drawString(host.data.hints[25], 104, 114, 0);
		host.graphics.drawString(host.data.pageHint, 2, 114, 0);
	}

	public void load() {
		// Drops the intro scene and any earlier game scene with its data, so garbage collection
		// can reclaim them before the menu images are taken.
		if (host.introScene != null) {
			host.introScene = null;
		}

		if (host.gameScene.generals != null) {
			host.gameScene.generals = null;
		}

		if (host.gameScene.cities != null) {
			host.gameScene.cities = null;
		}

		if (host.gameScene.factionData != null) {
			host.gameScene.factionData = null;
		}

		if (host.gameScene != null) {
			host.gameScene = null;
		}

		System.gc();

		// Same order as resources, which LoadingScene loaded just before this call.
		coverImage = host.nextImageSlot();
		arrowImage = host.nextImageSlot();
		arrow3Image = host.nextImageSlot();
		mainImage = host.nextImageSlot();
		cursor = 4;
	}

	public void unload() {
		if (host != null)
			host.clearImageCache();
		coverImage = null;
		arrowImage = null;
		arrow3Image = null;
		mainImage = null;
	}

	public void onKeyPressed(int key) {
		switch (state) {
			default:
				break;
			case 0:
				switch (key) {
					default:
						break;
					case GameCanvas.KEY_SOFTKEY1:
					case GameCanvas.KEY_FIRE:
					// 53 is the code for the 5 key, so the keypad also works for phones without
					// navigation keys.
					case 53:
						// 中键
						switch (cursor) {
							default:
								break;
							case 0: // 退出游戏
								host.exitApp();
								break;
							case 1: // 查看 helpPages
								cursor = 0;
								state = 2;
								break;
							case 2: // 查看 dataPages
								cursor = 0;
								state = 1;
								break;
							case 3: // 读取存档，失败时显示提示
								// A fresh GameScene loads the save; on success skipLoad is set and
								// loading shows a progress bar.
								host.gameScene = new GameScene(host);
								if (host.gameScene.loadGame()) {
									host.gameScene.skipLoad = true;
									host.loadingScene.enter(this, host.gameScene, true);
								} else {
									// On failure the menu returns to state 0 with the arrow on
									// "new game" and the warning restarted.
									showWarning = true;
									frame = 0;
									cursor = 4;
									state = 0;
								}

								break;
							case 4: // 开始新游戏
								host.gameScene = new GameScene(host);
								host.loadingScene.enter(this, host.gameScene, true);
								break;
						}
						break;
					case GameCanvas.KEY_RIGHT:
					case 54:
						// 右
						if (cursor == 4) {
							cursor = 0;
						} else {
							cursor++;
						}
						break;
					case GameCanvas.KEY_LEFT:
					case 52:
						// 左
						if (cursor == 0) {
							cursor = 4;
						} else {
							cursor--;
						}
						break;
				}
				break;
			case 1:
			case 2:
				// maxLen is the last page index of whichever page set the current state shows.
				int maxLen = host.data.dataPages.length - 1;
				if (state == 2) {
					maxLen = host.data.helpPages.length - 1;
				}
				switch (key) {
					default:
						break;
					case GameCanvas.KEY_SOFTKEY1:
					case GameCanvas.KEY_DOWN:
					case 53:
					case 56:
						// 下一页
						if (cursor == maxLen) {
							cursor = 0;
						} else {
							cursor++;
						}
						break;
					case GameCanvas.KEY_UP:
					case 50:
						// 上一页
						if (cursor == 0) {
							cursor = maxLen;
						} else {
							cursor--;
						}
						break;
					case GameCanvas.KEY_SOFTKEY2:
						// The right soft key leaves the pages and returns to the menu with the
						// arrow on "new game".
						cursor = 4;
						frame = 0;
						state = 0;
						break;
				}
				break;
		}

	}

	public void onKeyReleased(int keyCode) {

	}
}
