/*
 * Drives a title menu and two paged text viewers from one screen object. render draws according to
 * the state field, and keyPressed moves selectedIndex and changes state. So selectedIndex is a
 * menu slot from 0 to 4 in STATE_MAIN, and a page index in the other two states. load drops the
 * previous world screen's references, fills the image fields once and resets the selection;
 * release clears them so a later load fills them again. Choosing slot 3 or 4 builds a new
 * GameScreen and hands control to it through the screen switcher.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class MenuScreen extends Screen {

    /**
     * Values of the state field; render and keyPressed both switch on them, and STATE_CITY and
     * STATE_ORDER share the same branches.
     */
    private static final byte STATE_MAIN = 0;
    private static final byte STATE_CITY = 1;
    private static final byte STATE_ORDER = 2;
    
    Image mainImage;
    Image buttonImage;
    Image cityImage;
    Image generalImage;
    Image arrowImage;
    Image infoFrame1Image;
    Image infoFrame2Image;
    Image infoFrame3Image;
    Image orderImage;
    Image gridImage;
    Image buttonLeftImage;
    Image buttonRightImage;
    Image mapImage;
    Image arrow3Image;
    Image flagImage;
    Image interior2Image;
    Image interior4Image;
    Image interior3Image;
    Image interior7Image;
    Image interior9Image;
    Image interior5Image;
    Image interior8Image;
    Image interior6Image;
    Image selectImage;
    Image fightImage;
    Image moveImage;
    Image lineup1Image;
    Image lineup2Image;
    Image lineup3Image;
    Image fightBkImage;
    Image coverImage;
    
    /**
     * Menu slot from 0 to 4 in STATE_MAIN, otherwise the page that drawPagedText shows; keyPressed
     * wraps it at both ends.
     */
    int selectedIndex;
    /**
     * Set when slot 3 finds cityInfo false; render then shows messages[0] until frame reaches 7.
     */
    boolean showingHint;
    
    private GameCanvas game;

	public MenuScreen(GameCanvas game) {
		this.game = game;
		// Image paths in the same order in which load fills the image fields.
		this.resources = new String[]{
		"/main.png",
		"/button.png",
		"/city.png",
		"/general.png",
		"/arrow.png",
		"/infoframe1.png",
		"/infoframe2.png",
		"/infoframe3.png",
		"/order.png",
		"/grid.png",
		"/buttonleft.png",
		"/buttonright.png",
		"/map.png",
		"/arrow3.png",
		"/flag.png",
		"/interior2.png",
		"/interior4.png",
		"/interior3.png",
		"/interior7.png",
		"/interior9.png",
		"/interior5.png",
		"/interior8.png",
		"/interior6.png",
		"/select.png",
		"/fight.png",
		"/move.png",
		"/lineup1.png",
		"/lineup2.png",
		"/lineup3.png",
		"/fightbk.png",
		"/cover.png"
		};
	}

	public void render() {
		++frame;
		switch (state) {
			case STATE_MAIN: {
				game.drawImageAt(0, 0, coverImage.getWidth(), coverImage.getHeight(), 0, 0, coverImage);
				if (showingHint) {
					// keyPressed sets frame to 0 together with the hint, and frame is bumped
					// before this test, so the title is drawn on frames 1 to 6 and the flag is
					// cleared on the seventh render.
					if (frame < 7) {
						game.worldScreen.drawTitle(game.data.messages[0], true);
					}
					else {
						showingHint = false;
					}
				}
				game.graphics.setColor(0xEECE77);
				game.graphics.setFont(game.smallFont);
				game.graphics.drawString(game.data.messages[1], 0, SCREEN_HEIGHT - 14, 0);
				// The arrow's x steps 23 px per slot, and both axes bob by one pixel every five
				// frames: slot 2 at frame 10 sits at (67, 140), and at frame 5 at (68, 141).
				game.drawImageAt(21 + 23 * selectedIndex + (frame / 5) % 2, 140 + (frame / 5) % 2, arrowImage.getWidth(), arrowImage.getHeight(), 0, 0, arrowImage);
				break;
			}
			case STATE_CITY:
			case STATE_ORDER:
				game.drawImageAt(0, 0, mainImage.getWidth(), mainImage.getHeight(), 0, 0, mainImage);
				if (state == STATE_CITY) {
					drawPagedText(game.data.tableRows);
				} else {
					drawPagedText(game.data.matrixRows);
				}
				break;
			default:
				break;
		}
	}
    
    public void drawPagedText(String[][] aRows) {
    	game.drawImageAt(null, 0, 0, SCREEN_WIDTH, SCREEN_HEIGHT, 0, 0);
    	// Needs selectedIndex to be a valid page of aRows; keyPressed sets it to 0 on entry and
    	// wraps it at the last row. Lines are drawn 14 px apart, starting at y = 3.
    	for (int i = 0; i < aRows[selectedIndex].length; ++i) {
	    	game.graphics.setColor(0xFFFFFF);
	    	game.graphics.drawString(aRows[selectedIndex][i], 4, 3 + 14 * i, 0);
    	}
    	game.graphics.setColor(0xEECC77);
    	game.graphics.drawRect(0, 0, SCREEN_WIDTH - 1, SCREEN_HEIGHT - 1);
    	// The page counter is one-based, so index 0 of 3 pages shows 1/3.
    	game.graphics.drawString((selectedIndex + 1) + "/" + aRows.length, SCREEN_WIDTH / 2 - 9, SCREEN_HEIGHT - 16, 0);
    	game.graphics.drawString(game.data.buttonLabels[25], SCREEN_WIDTH - 26, SCREEN_HEIGHT - 16, 0);
    	game.graphics.drawString(game.data.locale, 4, SCREEN_HEIGHT - 16, 0);
	}

	public void load() {
		// Drops the splash screen and any earlier world screen, including its generals, cities and
		// city table, before the menu takes over.
		if (game.splashScreen != null) {
			game.splashScreen = null;
		}
		if (game.worldScreen != null) {
			if (game.worldScreen.generals != null) {
				game.worldScreen.generals = null;
			}
			if (game.worldScreen.cities != null) {
				game.worldScreen.cities = null;
			}
			if (game.worldScreen.cityTable != null) {
				game.worldScreen.cityTable = null;
			}
			game.worldScreen = null;
		}
		// The fields are filled only while mainImage is null; release nulls it, so a later load
		// fills them again.
		if (mainImage == null) {
			mainImage = game.nextImageSlot();
			buttonImage = game.nextImageSlot();
			cityImage = game.nextImageSlot();
			generalImage = game.nextImageSlot();
			arrowImage = game.nextImageSlot();
			infoFrame1Image = game.nextImageSlot();
			infoFrame2Image = game.nextImageSlot();
			infoFrame3Image = game.nextImageSlot();
			orderImage = game.nextImageSlot();
			gridImage = game.nextImageSlot();
			buttonLeftImage = game.nextImageSlot();
			buttonRightImage = game.nextImageSlot();
			mapImage = game.nextImageSlot();
			arrow3Image = game.nextImageSlot();
			flagImage = game.nextImageSlot();
			interior2Image = game.nextImageSlot();
			interior4Image = game.nextImageSlot();
			interior3Image = game.nextImageSlot();
			interior7Image = game.nextImageSlot();
			interior9Image = game.nextImageSlot();
			interior5Image = game.nextImageSlot();
			interior8Image = game.nextImageSlot();
			interior6Image = game.nextImageSlot();
			selectImage = game.nextImageSlot();
			fightImage = game.nextImageSlot();
			moveImage = game.nextImageSlot();
			lineup1Image = game.nextImageSlot();
			lineup2Image = game.nextImageSlot();
			lineup3Image = game.nextImageSlot();
			fightBkImage = game.nextImageSlot();
			coverImage = game.nextImageSlot();
		}
		// The menu always reopens with the arrow on slot 4.
		selectedIndex = 4;
		showingHint = false;
	}

	public void release() {
		// Clears the images held by game, then nulls every field so the mainImage test in load
		// sees null.
		if (game != null) {
			game.clearImages();
		}
		mainImage = null;
		buttonImage = null;
		cityImage = null;
		generalImage = null;
		arrowImage = null;
		infoFrame1Image = null;
		infoFrame2Image = null;
		infoFrame3Image = null;
		orderImage = null;
		gridImage = null;
		buttonLeftImage = null;
		buttonRightImage = null;
		mapImage = null;
		arrow3Image = null;
		flagImage = null;
		interior2Image = null;
		interior4Image = null;
		interior3Image = null;
		interior7Image = null;
		interior9Image = null;
		interior5Image = null;
		interior8Image = null;
		interior6Image = null;
		selectImage = null;
		fightImage = null;
		moveImage = null;
		lineup1Image = null;
		lineup2Image = null;
		lineup3Image = null;
		fightBkImage = null;
		coverImage = null;
	}

	public void keyPressed(int keyCode) {
		int maxRowIndex;
		switch (state) {
			case STATE_MAIN:
				switch (keyCode) {
					case -3:
					case Canvas.KEY_NUM4:
						// The selection wraps: moving left from slot 0 goes to slot 4, and moving
						// right from slot 4 goes to slot 0.
						if (selectedIndex == 0) {
							selectedIndex = 4;
						} else {
							--selectedIndex;
						}
						break;
					case -4:
					case Canvas.KEY_NUM6:
						if (selectedIndex == 4) {
							selectedIndex = 0;
						} else {
							++selectedIndex;
						}
						break;
					case -6:
					case -5:
					case Canvas.KEY_NUM5: {
						// Slot 0 exits, slot 1 opens the matrixRows pages, slot 2 opens the
						// tableRows pages, and slots 3 and 4 build a new GameScreen; the page
						// views start at index 0.
						switch (selectedIndex) {
							case 0:
								game.exitGame();
								break;
							case 1:
								selectedIndex = 0;
								state = STATE_ORDER;
								break;
							case 2:
								selectedIndex = 0;
								state = STATE_CITY;
								break;
							case 3: {
								game.worldScreen = new GameScreen(game);
								// When cityInfo returns false, the menu stays up and the hint
								// restarts from frame 0; otherwise the new screen is marked
								// restored before the switch.
								if (!game.worldScreen.cityInfo()) {
									showingHint = true;
									selectedIndex = 4;
									frame = 0;
									state = STATE_MAIN;
								} else {
									game.worldScreen.restored = true;
									game.screenSwitcher.switchScreen(null, game.worldScreen, true);
								}
								break;
							}
							case 4: {
								game.worldScreen = new GameScreen(game);
								game.screenSwitcher.switchScreen(null, game.worldScreen, true);
								break;
							}
						}
						break;
					}
				}
				break;
			case STATE_CITY:
			case STATE_ORDER: {
				// Last page index of the table being shown; it matches the rows that render passes
				// to drawPagedText for each state.
				maxRowIndex = game.data.tableRows.length - 1;
				if (state == STATE_ORDER) {
					maxRowIndex = game.data.matrixRows.length - 1;
				}
				switch (keyCode) {
					case -1:
					case Canvas.KEY_NUM2:
						if (selectedIndex == 0) {
							selectedIndex = maxRowIndex;
						} else {
							--selectedIndex;
						}
						break;
					case -6:
					case -2:
					case Canvas.KEY_NUM5:
					case Canvas.KEY_NUM8:
						// Advancing past the last page wraps to page 0, just as going back from
						// page 0 wraps to maxRowIndex.
						if (selectedIndex == maxRowIndex) {
							selectedIndex = 0;
						} else {
							++selectedIndex;
						}
						break;
					case -7:
						// Returns to the main menu on slot 4 with frame reset; as the last case it
						// needs no break.
						selectedIndex = 4;
						frame = 0;
						state = STATE_MAIN;
				}
				break;
			}
		}
	}

	public void keyReleased(int keyCode) {
	}
}
