/*
 * Runs the campaign map of a turn-based strategy game as one state machine: render draws the
 * screen for the current state every frame and uses the shared frame counter to pace blinking and
 * to end timed states, while keyPressed moves between states and applies player actions to the
 * city and general tables. A year has three phases. changeCity walks the cities in order: a
 * player-owned city goes back to its phase screen with its action budget, and every other city
 * passes through STATE_NEXT, where random recruiting and conquest happen. City and general records
 * are read from two resource files and can be written to record storage and read back in a fixed
 * order. Most screens return to phase when they finish, so phase also serves as the idle state of
 * a turn.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * frame and state are inherited from Screen and shared by every draw and key method here; the
 * timed states count frame up in render and reset it to 0 when they hand over.
 */
class GameScreen extends Screen
{
	/**
	 * Row or option index on the current screen. Its range depends on state: 0 to 2 on the faction
	 * choice, 0 to 1 in yes/no boxes, and list length minus one in general lists.
	 */
	private byte cursor;

	/**
	 * One-based number of the city whose turn is running. It is 0 before a faction is chosen,
	 * which is why render skips clampStats in state 8.
	 */
	byte currentCity;

	/**
	 * Index of the bottom tab under the arrow, wrapped between 0 and maxIndex. STATE_DEFEND_PICK
	 * also stores the chosen candidate row here for STATE_ACT, and changeCity counts key presses
	 * in it on the city list.
	 */
	private byte subCursor;

	/**
	 * Parallel to cityGenerals: true marks a row picked in STATE_SELECT or STATE_TRANSFER_ARMY.
	 * Each loadCityGenerals call rebuilds the array, which clears every pick.
	 */
	private boolean[] selected;

	/**
	 * General indices brought to the battle screens. They come from the picked rows or from
	 * startBattle, and drawMenu lists them.
	 */
	private byte[] selectedGenerals;

	/**
	 * General indices that collectCandidates found in targetCity. A failed search leaves the array
	 * unchanged; only the city-list path sets it to null.
	 */
	private byte[] candidates;

	private int candidateCount;

	/**
	 * Number of entries copied into selectedGenerals; it bounds the cursor in STATE_SELECT_DONE.
	 */
	private int selectedCount;

	/**
	 * Sum of health of the owned generals in the city last passed to loadCityGenerals, shown in
	 * the city panel.
	 */
	private int totalPower;

	/**
	 * Gain rolled by the last confirmed action, appended to the result caption of the selection
	 * box.
	 */
	private int amount;

	/**
	 * Actions still available to the current city. render moves on to the next city as soon as
	 * this drops to zero or below.
	 */
	int actionsLeft;

	/**
	 * Latch set when buildFailureText first returns text. From then on render forces STATE_INTRO
	 * every frame.
	 */
	private boolean started;

	boolean restored;

	/**
	 * 0 turns gold into food, 1 turns food into gold and 2 does nothing. A key press sets it and
	 * keyReleased resets it to 2, so the exchange repeats on every rendered frame while the key is
	 * held.
	 */
	private byte transferDirection;

	/**
	 * 1 sends troops to targetCity, 0 takes them back and 2 holds. keyReleased resets it the same
	 * way as transferDirection.
	 */
	private byte troopDirection;

	/**
	 * Working copies of the current city's timeLimit and delay that the exchange screen edits.
	 * They are written back only when the player confirms.
	 */
	int goldAmount;

	int foodAmount;

	/**
	 * Total sent to targetCity on the troop screen so far. Taking troops back stops once it falls
	 * below 10.
	 */
	int transferredAmount;

	/**
	 * Each warning flag shows its itemLabels caption for seven frames over the phase screen, and
	 * the next key press clears it through clearKeys.
	 */
	boolean warnFirst;

	boolean showFailure;

	boolean warnSecond;

	/**
	 * False while STATE_CONQUER waits for a key; true while it plays the captured-city caption.
	 */
	boolean conquestReady;

	boolean showingMessage;

	boolean showHints;

	short year;

	/**
	 * Phase of the year, 0 to 2. Each value equals its state constant, so state = phase returns to
	 * that phase's action screen.
	 */
	byte phase;

	String seasonName;

	String message;

	String cityInfo;

	private GameCanvas game;

	/**
	 * Generals loaded from /0.gen. In this class width holds the city number a general stands in,
	 * slot holds its owning faction or -1, and parent.health changes in steps of 100 and is capped
	 * at 1000.
	 */
	ParamRecord[] generals;

	/**
	 * Cities loaded from /0.city and indexed by city number minus one. level is the owning faction
	 * or -1, bonus and bonusAmount are the map position, and payload lists the kinds that
	 * findTargets treats as reachable.
	 */
	RecordEntry[] cities;

	/**
	 * One-based number of the city an action is aimed at; collectCandidates and the info screens
	 * read it.
	 */
	byte targetCity;

	/**
	 * One row per faction: column 0 is the name, column 3 the faction number as text and column 5
	 * the map colour in hex. Columns 1 and 2 are shown on the faction choice screen.
	 */
	String[][] cityTable;

	byte playerFaction;

	/**
	 * General index chosen in STATE_FORMATION and trained in STATE_ASSIGN.
	 */
	private byte selectedGeneral;

	/**
	 * Highest subCursor value for the current list screen. It is set from the length of the tab
	 * label array that screen draws.
	 */
	private byte maxIndex;

	/**
	 * Per-faction value copied from GameData.TYPE_CODES. STATE_RESOURCE raises it, random events
	 * change it, and the higher it is the likelier STATE_ACT wins over an owned general.
	 */
	private byte[] factionStrength;

	/**
	 * Indices of the owned generals in the city last loaded by loadCityGenerals.
	 */
	private byte[] cityGenerals;

	private int cityGeneralCount;

	/**
	 * One-based city numbers that the cursor steps through in the map-picking states. findTargets
	 * fills it, or the full city list does.
	 */
	private byte[] targets;

	/**
	 * States 0 to 2 double as phase values. STATE_CITY is the faction choice screen that the
	 * constructor starts in.
	 */
	static final byte STATE_START = 0;

	static final byte STATE_SEASON = 1;

	static final byte STATE_SEASON_END = 2;

	static final byte STATE_CITY = 8;

	private static final byte STATE_SELECT = 4;

	private static final byte STATE_SELECT_DONE = 5;

	private static final byte STATE_MENU = 6;

	private static final byte STATE_MENU_SUB = 7;

	private static final byte STATE_TRADE_GOLD = 9;

	private static final byte STATE_TRADE_GOLD_DONE = 10;

	private static final byte STATE_TRADE_FOOD = 11;

	private static final byte STATE_TRADE_FOOD_DONE = 12;

	private static final byte STATE_TRADE_DIRECT = 13;

	static final byte STATE_NEXT = 14;

	private static final byte STATE_FIND_TARGETS = 15;

	private static final byte STATE_FORMATION = 31;

	private static final byte STATE_ASSIGN = 16;

	private static final byte STATE_ASSIGN_DONE = 17;

	private static final byte STATE_RESOURCE = 21;

	private static final byte STATE_RESOURCE_DONE = 22;

	private static final byte STATE_NOTICE = 23;

	private static final byte STATE_ATTACK_LIST = 24;

	private static final byte STATE_ATTACK_LIST_PICK = 25;

	private static final byte STATE_ATTACK_PICK = 26;

	private static final byte STATE_DEFEND = 27;

	private static final byte STATE_DEFEND_PICK = 28;

	private static final byte STATE_ACT = 29;

	private static final byte STATE_ACT_DONE = 30;

	private static final byte STATE_ATTACK_CHOICE = 32;

	private static final byte STATE_TRANSFER_ARMY = 33;

	private static final byte STATE_TRANSFER_DONE = 34;

	private static final byte STATE_OPTIONS = 35;

	private static final byte STATE_SAVING = 36;

	private static final byte STATE_CONQUER = 37;

	private static final byte STATE_INTRO = 38;

	private static final byte STATE_MESSAGE = 39;

	/**
	 * Starts on the faction choice screen with currentCity at 0, so the first
	 * changeCity(++currentCity) lands on city 1. factionStrength is copied element by element, so
	 * later changes leave GameData.TYPE_CODES untouched.
	 */
	public GameScreen(GameCanvas game)
	{
		this.game = game;
		cursor = 1;
		phase = 0;
		year = 209;
		state = 8;
		currentCity = 0;
		cityTable = game.data.itemNames;
		factionStrength = new byte[GameData.TYPE_CODES.length];
		for ( int index = 0; index < factionStrength.length; index++ ) {
			factionStrength[index] = GameData.TYPE_CODES[index];
		}
	}

	public void render()
	{
		// clampStats indexes cities by currentCity - 1, which is -1 on the faction choice screen,
		// so it runs only in the other states.
		if ( state != 8 ) {
			clampStats();
			game.drawImageAt(0, 0, game.menuScreen.mainImage.getWidth(),
					game.menuScreen.mainImage.getHeight(), 0, 0,
					game.menuScreen.mainImage);
		}
		// The end check runs every frame until it first yields text. After that the else branch
		// pins the state to STATE_INTRO for good.
		if ( !started ) {
			if ( buildFailureText() != null ) {
				started = true;
				state = 38;
			}
		} else {
			state = 38;
		}
		switch ( state ) {
			case STATE_CITY :
				drawIntro();
				break;
			case STATE_SEASON_END :
			case STATE_SEASON :
			case STATE_START :
			case STATE_NOTICE :
				// An empty action budget ends the city's turn here. changeCity picks the next city
				// and, after the last one, the next phase.
				if ( actionsLeft <= 0 ) {
					frame = 0;
					changeCity(++currentCity, false, 0);
					break;
				}
				game.drawRoundButton(String.valueOf(year) + seasonName, 1, 0,
						90, 15, 16, 4);
				// STATE_NOTICE replaces the city panel with a picture over a tiled background. The
				// other phase states list the current city's stats and one order icon per
				// remaining action, 7 pixels apart.
				if ( state != STATE_NOTICE ) {
					drawFrame(0, 16, 80, 132);
					game.graphics.drawString(
							game.data.buttonLabels[10]
									+ cities[currentCity - 1].name
									+ game.data.buttonLabels[11], 16, 19, 0);
					game.graphics
							.drawString(
									game.data.buttonLabels[4]
											+ cities[currentCity - 1].population, 5,
									34, 0);
					game.graphics
							.drawString(
									game.data.buttonLabels[5]
											+ cities[currentCity - 1].width, 5,
									48, 0);
					game.graphics
							.drawString(
									game.data.buttonLabels[6]
											+ cities[currentCity - 1].height,
									5, 62, 0);
					game.graphics.drawString(
							game.data.buttonLabels[41] + totalPower, 5, 76, 0);
					game.graphics.drawString(
							game.data.buttonLabels[7] + cityGeneralCount, 5, 90,
							0);
					game.graphics
							.drawString(
									game.data.buttonLabels[8]
											+ cities[currentCity - 1].timeLimit,
									5, 104, 0);
					game.graphics
							.drawString(
									game.data.buttonLabels[9]
											+ cities[currentCity - 1].delay, 5,
									118, 0);
					for ( int index = 0; index < actionsLeft; index++ ) {
						game.drawImageAt(5 + index * 7, 132,
								game.menuScreen.orderImage.getWidth(),
								game.menuScreen.orderImage.getHeight(), 0, 0,
								game.menuScreen.orderImage);
					}
				} else {
					drawTiledBackground(0, 0, Screen.SCREEN_WIDTH,
							Screen.SCREEN_HEIGHT);
					game.drawImageAt(Screen.SCREEN_WIDTH / 2
							- game.menuScreen.interior6Image.getWidth() / 2,
							Screen.SCREEN_HEIGHT / 2
									- game.menuScreen.interior6Image
											.getHeight()
									- 15,
							game.menuScreen.interior6Image.getWidth(),
							game.menuScreen.interior6Image.getHeight(), 0, 0,
							game.menuScreen.interior6Image);
				}
				// Each phase shows its own 2 by 4 grid of action names; the notice screen shows
				// none.
				if ( state == STATE_START ) {
					drawNameTable(game.data.levelNames);
				} else if ( state == STATE_SEASON ) {
					drawNameTable(game.data.tileNames);
				} else if ( state == STATE_SEASON_END ) {
					drawNameTable(game.data.spriteNames);
				}
				if ( warnFirst ) {
					frame++;
					if ( frame < 7 ) {
						drawTitle(game.data.itemLabels[0], false);
					} else {
						warnFirst = false;
						frame = 0;
					}
				}
				if ( warnSecond ) {
					frame++;
					if ( frame < 7 ) {
						drawTitle(game.data.itemLabels[1], false);
					} else {
						warnSecond = false;
						frame = 0;
					}
				}
				// The random event plays in two steps: frames 0 to 6 show the heading, frames 7 to
				// 11 show the result, and frame 12 charges one action and returns to the phase.
				if ( state == STATE_NOTICE && showingMessage ) {
					frame++;
					if ( frame < 7 ) {
						drawTitle(game.data.buttonLabels[12], true);
					} else if ( frame < 12 ) {
						drawTitle(message, false);
					} else {
						showingMessage = false;
						actionsLeft--;
						frame = 0;
						state = phase;
						return;
					}
				}
				break;
			// Both states show the map with a caption for five frames. Then STATE_NEXT lets the
			// city try to recruit; a successful recruit replays this case as STATE_MESSAGE with
			// the announcement. In phase 1 it may also start a conquest. STATE_MESSAGE skips both
			// and moves straight on to the next city.
			case STATE_MESSAGE :
			case STATE_NEXT :
				frame++;
				game.drawRoundButton(String.valueOf(year) + seasonName, 1, 0,
						90, 15, 16, 4);
				drawMap();
				if ( frame < 5 ) {
					if ( state == STATE_MESSAGE ) {
						game.drawButton(message, 0, Screen.SCREEN_HEIGHT - 15,
								Screen.SCREEN_WIDTH, 15);
					} else {
						game.drawButton(
								cities[currentCity - 1].name
										+ game.data.buttonLabels[13], 0,
								Screen.SCREEN_HEIGHT - 15, Screen.SCREEN_WIDTH,
								15);
					}
				} else {
					if ( state == STATE_NEXT ) {
						message = tryRecruit();
						if ( message != null ) {
							frame = 0;
							state = STATE_MESSAGE;
							return;
						}
						if ( phase == STATE_SEASON ) {
							if ( checkConquest() ) {
								frame = 0;
								state = STATE_CONQUER;
								return;
							}
						}
					}
					changeCity((byte) (currentCity + 1), false, 0);
				}
				break;
			// The heading shows for the first seven frames while the general list stays on screen
			// underneath.
			case STATE_SELECT :
				if ( frame < 7 ) {
					drawTitle(game.data.buttonLabels[19], true);
				}
				drawGeneralList(cityGenerals, game.data.longNames, true);
				frame++;
				break;
			case STATE_SELECT_DONE :
			case STATE_MENU :
			case STATE_MENU_SUB :
				drawMenu();
				break;
			case STATE_INTRO :
				frame++;
				drawMessageBox(buildFailureText());
				break;
			default :
				break;
			case STATE_SAVING :
				frame++;
				if ( frame < 21 ) {
					drawProgressBar(frame, 20);
				} else {
					frame = 0;
					state = phase;
				}
				break;
			// Until a key is pressed, the prompt names targets[0], the first player-owned city
			// that checkConquest found. Once keyPressed sets conquestReady, the caption shows for
			// seven frames and control returns to STATE_NEXT, which starts its five-frame sequence
			// again.
			case STATE_CONQUER :
				frame++;
				game.drawRoundButton(String.valueOf(year) + seasonName, 1, 0,
						90, 15, 16, 4);
				drawMap();
				if ( !conquestReady ) {
					drawTitle(game.data.buttonLabels[42]
							+ cities[targets[0] - 1].name
							+ game.data.buttonLabels[43], true);
					game.drawButton(game.data.buttonLabels[44], 1,
							Screen.SCREEN_HEIGHT - 15, Screen.SCREEN_WIDTH, 15);
				} else if ( frame < 7 ) {
					drawTitle(
							cities[targetCity - 1].name + " " +
									game.data.hintLines[17], true);
				} else {
					conquestReady = false;
					frame = 0;
					state = STATE_NEXT;
				}
				break;
			// Each action state and its result state share one selection box. drawSelectionBox
			// shows the result caption and returns to phase only when state equals the result
			// state passed in, here 10.
			case STATE_TRADE_GOLD_DONE :
			case STATE_TRADE_GOLD :
				frame++;
				game.drawRoundButton(String.valueOf(year) + seasonName, 1, 0,
						90, 15, 16, 4);
				drawSelectionBox(game.data.menuLabels,
						cities[currentCity - 1].name +
								game.data.title + amount, 10,
						game.menuScreen.interior3Image);
				break;
			case STATE_TRADE_FOOD_DONE :
			case STATE_TRADE_FOOD :
				frame++;
				game.drawRoundButton(String.valueOf(year) + seasonName, 1, 0,
						90, 15, 16, 4);
				drawSelectionBox(game.data.enemyNames,
						cities[currentCity - 1].name +
								game.data.version + amount, 12,
						game.menuScreen.interior7Image);
				break;
			// transferGold runs once per rendered frame, so a held key keeps exchanging until
			// keyReleased sets the direction back to 2.
			case STATE_TRADE_DIRECT :
				frame++;
				game.drawRoundButton(String.valueOf(year) + seasonName, 1, 0,
						90, 15, 16, 4);
				transferGold();
				drawSummary();
				break;
			case STATE_ASSIGN_DONE :
			case STATE_ASSIGN :
				frame++;
				game.drawRoundButton(String.valueOf(year) + seasonName, 1, 0,
						90, 15, 16, 4);
				drawSelectionBox(game.data.nameList,
						generals[selectedGeneral].label +
								game.data.subtitle + amount, 17,
						game.menuScreen.interior9Image);
				break;
			case STATE_RESOURCE_DONE :
			case STATE_RESOURCE :
				frame++;
				game.drawRoundButton(String.valueOf(year) + seasonName, 1, 0,
						90, 15, 16, 4);
				drawSelectionBox(game.data.statLabels,
						game.data.footer + amount, 22,
						game.menuScreen.interior2Image);
				break;
			// Four map-picking states share the target cursor and differ only in the caption.
			// showFailure shows message for seven frames and then returns to phase.
			case STATE_FIND_TARGETS :
			case STATE_ATTACK_LIST :
			case STATE_DEFEND :
			case STATE_ATTACK_CHOICE :
				String label = "";
				if ( state == STATE_FIND_TARGETS ) {
					label = game.data.buttonLabels[14];
				} else if ( state == STATE_ATTACK_LIST ) {
					label = game.data.buttonLabels[16];
				} else if ( state == STATE_DEFEND ) {
					label = game.data.buttonLabels[17];
				} else if ( state == STATE_ATTACK_CHOICE ) {
					label = game.data.buttonLabels[18];
				}
				drawCursor(label);
				if ( showFailure ) {
					if ( frame < 7 ) {
						drawTitle(message, false);
					} else {
						showFailure = false;
						frame = 0;
						state = phase;
					}
				}
				// While showHints is set, the verifyTokens lines are drawn from the top of the
				// screen, 14 pixels apart.
				if ( showHints ) {
					for ( int index = 0; index < game.data.verifyTokens.length; index++ ) {
						game.graphics.drawString(game.data.verifyTokens[index],
								10, 10 + 14 *
										index, 0);
					}
				}
				frame++;
				break;
			case STATE_ATTACK_LIST_PICK :
				drawGeneralList(candidates, game.data.glossary, false);
				frame++;
				break;
			case STATE_ATTACK_PICK :
				drawCityInfo();
				break;
			case STATE_DEFEND_PICK :
				drawGeneralList(candidates, game.data.flagNames, false);
				frame++;
				break;
			case STATE_ACT_DONE :
			case STATE_ACT :
				frame++;
				game.drawRoundButton(String.valueOf(year) + seasonName, 1, 0,
						90, 15, 16, 4);
				drawSelectionBox(game.data.extraNames, message, 30,
						game.menuScreen.interior4Image);
				break;
			case STATE_FORMATION :
				drawGeneralList(cityGenerals, game.data.flagNames, false);
				if ( frame < 7 ) {
					drawTitle(game.data.author, true);
				}
				frame++;
				break;
			case STATE_TRANSFER_ARMY :
				drawGeneralList(cityGenerals, game.data.longNames, true);
				frame++;
				break;
			// As on the exchange screen, transferTroops runs every frame, moving 10 per frame
			// while a direction key is held.
			case STATE_TRANSFER_DONE :
				transferTroops();
				drawFightScreen();
				frame++;
				break;
			// The options panel is 15 pixels tall per suffix entry plus 14, and the arrow follows
			// cursor at the same 15-pixel pitch.
			case STATE_OPTIONS :
				frame++;
				game.drawRoundButton(null, Screen.SCREEN_WIDTH - 58, -10, 68,
						game.data.suffixes.length * 15 + 14, 16, 4);
				game.drawImageAt(Screen.SCREEN_WIDTH - 56, 4 + 15 * cursor,
						game.menuScreen.arrow3Image.getWidth(),
						game.menuScreen.arrow3Image.getHeight(), 0, 0,
						game.menuScreen.arrow3Image);
				for ( int index = 0; index < game.data.suffixes.length; index++ ) {
					game.graphics.drawString(game.data.suffixes[index],
							Screen.SCREEN_WIDTH - 50,
							2 + 15 * index, 0);
				}
				break;
		}
	}

	/**
	 * Writes the first 11 characters of text as a heading and the rest below it, so text must be
	 * at least 11 characters long. The prompt at the bottom blinks.
	 */
	public void drawMessageBox(String text)
	{
		game.drawButton(null, 0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
		game.graphics.setColor(16777215);
		game.graphics.drawString(text.substring(0, 11), 60, 30, 0);
		String rest = text.substring(11);
		// the remainder is wrapped into lines of 8 characters
		for ( int line = 0; line < rest.length() / 8 + 1; line++ ) {
			// For a 20-character rest the loop runs 20 / 8 + 1 = 3 times and takes characters 0-8,
			// 8-16 and 16-20. A rest of exactly 16 characters yields an empty third line.
			int end = line * 8 + 8;
			if ( end > rest.length() ) {
				end = rest.length();
			}
			game.graphics.drawString(rest.substring(line * 8, end), 48, 44 +
					line * 14, 0);
		}
		// (frame / 3) % 10 is 0 for frames 0-2, 30-32 and so on, so the prompt disappears briefly
		// once every 30 frames.
		if ( (frame / 3) % 10 != 0 ) {
			game.drawButton(game.data.buttonLabels[45], 1,
					Screen.SCREEN_HEIGHT - 15, Screen.SCREEN_WIDTH, 15);
		}
	}

	/**
	 * Counts the cities owned by the player's faction. It returns a closing message when that
	 * count is 0 or exactly 14, and null otherwise. Both messages share the year and faction text
	 * and differ only in the last label: 52 when no city is owned, 51 for fourteen.
	 */
	public String buildFailureText()
	{
		int matches = 0;
		String message = null;
		for ( int index = 0; index < cities.length; index++ ) {
			if ( cities[index].level == playerFaction ) {
				matches++;
			}
		}
		if ( matches == 0 ) {
			message = game.data.buttonLabels[48]
					+ year + game.data.buttonLabels[3]
					+ game.data.buttonLabels[49]
					+ cityTable[playerFaction][0]
					+ game.data.buttonLabels[50]
					+ game.data.labels[playerFaction]
					+ game.data.buttonLabels[52];
		} else if ( matches == 14 ) {
			message = game.data.buttonLabels[48]
					+ year + game.data.buttonLabels[3]
					+ game.data.buttonLabels[49]
					+ cityTable[playerFaction][0]
					+ game.data.buttonLabels[50]
					+ game.data.labels[playerFaction]
					+ game.data.buttonLabels[51];
		}
		return message;
	}

	/**
	 * Keeps the current city's four stored values in screen-sized ranges: delay and timeLimit
	 * within 0 to 9999, width and height within 0 to 999. Only the current city is clamped, once
	 * per rendered frame outside the faction screen.
	 */
	public void clampStats()
	{
		if ( cities[currentCity - 1].delay < 0 ) {
			cities[currentCity - 1].delay = 0;
		} else if ( cities[currentCity - 1].delay > 9999 ) {
			cities[currentCity - 1].delay = 9999;
		}
		if ( cities[currentCity - 1].timeLimit < 0 ) {
			cities[currentCity - 1].timeLimit = 0;
		} else if ( cities[currentCity - 1].timeLimit > 9999 ) {
			cities[currentCity - 1].timeLimit = 9999;
		}
		if ( cities[currentCity - 1].width < 0 ) {
			cities[currentCity - 1].width = 0;
		} else if ( cities[currentCity - 1].width > 999 ) {
			cities[currentCity - 1].width = 999;
		}
		if ( cities[currentCity - 1].height < 0 ) {
			cities[currentCity - 1].height = 0;
		} else if ( cities[currentCity - 1].height > 999 ) {
			cities[currentCity - 1].height = 999;
		}
	}

	/**
	 * Counts cities not owned by the player's faction, including cities with no owner. tryRecruit
	 * and checkConquest use the count as the range of their random roll, so both events get rarer
	 * as the player owns fewer cities.
	 */
	public int countUnassigned()
	{
		int count = 0;
		for ( int index = 0; index < cities.length; index++ ) {
			if ( cities[index].level != playerFaction ) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Gives a computer-controlled city with an owner a chance to enlist the first general with no
	 * owner standing in it. The more cities the player lacks, the smaller the chance. It returns the
	 * announcement, or null when nothing happened.
	 */
	public String tryRecruit()
	{
		String result = null;
		// randomInt(1, n) must return exactly 1, and a city with no owner (level -1) never
		// recruits. Only the first unowned general standing in the city is taken. It joins the
		// city's owner and gains randomInt(0, 8) * 100 health through applyRandomGain, which skips
		// generals already at 800 or more.
		if ( game.randomInt(1, countUnassigned()) == 1 && cities[currentCity - 1].level != -1 ) {
			for ( int index = 0; index < generals.length; index++ ) {
				if ( generals[index].width == currentCity
						&& generals[index].slot == -1 ) {
					generals[index].slot = cities[currentCity - 1].level;
					byte[] picked = new byte[1];
					picked[0] = (byte) index;
					applyRandomGain(picked, 0, 8);
					return generals[index].label + game.data.buttonLabels[46]
							+ cityTable[generals[index].slot][0]
							+ game.data.buttonLabels[47];
				}
			}
		}
		return result;
	}

	/**
	 * Decides whether the city whose turn is running attacks. findTargets(false) fills targets
	 * with reachable player-owned cities, and collectCandidates(0) gathers up to five owned
	 * generals in the current city; that is why targetCity is set to currentCity first. Only when
	 * both succeed and randomInt(0, countUnassigned()) returns 0 does targetCity move to
	 * targets[0] and the method return true.
	 */
	public boolean checkConquest()
	{
		boolean selectionOk = findTargets(false);
		targetCity = currentCity;
		boolean hasCandidates = collectCandidates((byte) 0);
		if ( selectionOk && hasCandidates
				&& game.randomInt(0, countUnassigned()) == 0 ) {
			targetCity = targets[0];
			return true;
		}
		return false;
	}

	/**
	 * Takes at most five owned generals of cityId. With six or more, the first five indices are
	 * copied; otherwise the whole list is used and the small-group flag is passed to
	 * TacticsScreen. The chosen generals gain randomInt(0, 3) * 100 health before the loading
	 * screen starts the battle.
	 */
	public void startBattle(byte cityId)
	{
		boolean smallGroup = false;
		loadCityGenerals(cityId);
		if ( cityGenerals.length >= 6 ) {
			int count = 0;
			selectedGenerals = new byte[5];
			for ( int index = 0; index < cityGenerals.length; index++ ) {
				selectedGenerals[index] = cityGenerals[index];
				// count reaches 5 on the fifth copy, so the loop stops with selectedGenerals full
				// and never writes index 5.
				if ( ++count > 4 ) {
					break;
				}
			}
		} else {
			selectedGenerals = cityGenerals;
			smallGroup = true;
		}
		applyRandomGain(selectedGenerals, 0, 3);
		game.overlay = new TacticsScreen(game, false, smallGroup, false);
		game.loadingScreen.begin(null, game.overlay, true);
	}

	/**
	 * Draws a white-bordered bar centred horizontally; barY is (208 - 6) / 2 + 3 = 104. The inner
	 * fill is (140 - 4) * current / max pixels wide, for example 68 at frame 10 of 20, so max must
	 * not be 0.
	 */
	private void drawProgressBar(int current, int max)
	{
		int barWidth = 140;
		int barHeight = 6;
		int barX = (Screen.SCREEN_WIDTH - barWidth) / 2;
		int barY = (208 - barHeight) / 2 + barHeight / 2;
		game.graphics.setColor(4, 31, 48);
		game.graphics.fillRect(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
		game.graphics.setColor(255, 255, 255);
		game.graphics.fillRect(barX, barY, barWidth, barHeight);
		game.graphics.setColor(4, 31, 48);
		game.graphics.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
		game.graphics.setColor(12017972);
		game.graphics.fillRect(barX + 2, barY + 2,
				(barWidth - 4) * current / max, barHeight - 4);
	}

	/**
	 * Loads both tables once. generals serves as the marker, so cities is taken to be loaded
	 * whenever generals is set.
	 */
	public void ensureLoaded()
	{
		if ( generals == null ) {
			generals = loadGenerals("/0.gen");
			cities = loadCities("/0.city");
		}
	}

	/**
	 * Centres text using an estimate of 12 pixels per character: a 5-character string starts 30
	 * pixels left of centre. With highlight set, the colour turns lighter on every third frame.
	 */
	public void drawTitle(String text, boolean highlight)
	{
		game.drawFilledButton(null, 0, Screen.SCREEN_HEIGHT / 2 - 10,
				Screen.SCREEN_WIDTH, 20, 0, 0, -1);
		if ( highlight ) {
			if ( frame % 3 == 2 ) {
				game.graphics.setColor(4689863);
			} else {
				game.graphics.setColor(1585734);
			}
		} else {
			game.graphics.setColor(1585734);
		}
		game.graphics.drawString(text, Screen.SCREEN_WIDTH / 2 - text.length() *
				12 / 2, Screen.SCREEN_HEIGHT / 2 - 12 / 2, 0);
	}

	/**
	 * Moves troops in steps of 10 between the current city's timeLimit and targetCity's. Sending
	 * needs more than 9 left at home. Taking back needs more than 9 in transferredAmount, so no
	 * more can come back than was sent. Direction 2 does nothing.
	 */
	public void transferTroops()
	{
		if ( troopDirection == 1 ) {
			if ( cities[currentCity - 1].timeLimit > 9 ) {
				cities[currentCity - 1].timeLimit -= 10;
				cities[targetCity - 1].timeLimit += 10;
				transferredAmount += 10;
			}
		} else if ( troopDirection == 0 ) {
			if ( transferredAmount > 9 ) {
				transferredAmount -= 10;
				cities[targetCity - 1].timeLimit -= 10;
				cities[currentCity - 1].timeLimit += 10;
			}
		}
	}

	/**
	 * Exchanges 10 gold for 100 food in either direction, and only while the giving side still has
	 * a full unit. Starting from 35 gold and 50 food, three frames with direction 0 give 5 gold
	 * and 350 food; a fourth frame does nothing.
	 */
	public void transferGold()
	{
		if ( transferDirection == 0 ) {
			if ( goldAmount > 9 ) {
				goldAmount -= 10;
				foodAmount += 100;
			}
		} else if ( transferDirection == 1 ) {
			if ( foodAmount > 99 ) {
				goldAmount += 10;
				foodAmount -= 100;
			}
		}
	}

	/**
	 * Shows the current city's timeLimit and the amount sent to targetCity. The two large glyphs
	 * bob in opposite directions every five frames, and the numbers blink off one frame in four.
	 * smallFont is restored afterwards because later drawing expects it.
	 */
	public void drawFightScreen()
	{
		drawFrame(29, 18, 118, 119);
		game.drawImageAt(34, 22, game.menuScreen.interior8Image.getWidth(),
				game.menuScreen.interior8Image.getHeight(), 0, 0,
				game.menuScreen.interior8Image);
		for ( int index = 0; index < 2; index++ ) {
			game.drawButtonColor(null, 32, 73 + index * 32,
					Screen.SCREEN_WIDTH - 64, 19, 1157627903);
		}
		game.graphics.drawString(cities[currentCity - 1].name +
				game.data.buttonLabels[8], 34, 76, 0);
		game.graphics.drawString(
				game.data.buttonLabels[20] + cities[targetCity - 1].name +
						game.data.buttonLabels[0], 34, 109, 0);
		game.graphics.setFont(game.largeFont);
		game.graphics.drawString(game.data.buttonLabels[21], 82,
				91 + frame / 5 % 2, 0);
		game.graphics.drawString(game.data.buttonLabels[22], 102,
				91 - frame / 5 % 2, 0);
		if ( frame % 4 != 3 ) {
			game.graphics.drawString(
					new StringBuffer().append(cities[currentCity - 1].timeLimit)
							.append("").toString(), 80, 74, 0);
			game.graphics.drawString(
					new StringBuffer().append(transferredAmount).append("")
							.toString(), 80, 107, 0);
		}
		game.graphics.setFont(game.smallFont);
		game.drawImageAt(65, 131, game.menuScreen.arrow3Image.getWidth(),
				game.menuScreen.arrow3Image.getHeight(), 0, 0,
				game.menuScreen.arrow3Image);
		drawTab(game.data.buttonLabels[24], 70, 130);
		game.drawButton(game.data.buttonLabels[26], 0, Screen.SCREEN_HEIGHT -
				15, Screen.SCREEN_WIDTH, 15);
	}

	/**
	 * Uses the drawFightScreen layout for the exchange working values. The arrow sits at 45 + 52 *
	 * cursor, under the first tab for cursor 0 and under the second for cursor 1.
	 */
	public void drawSummary()
	{
		drawFrame(29, 18, 118, 119);
		game.drawImageAt(34, 22, game.menuScreen.interior5Image.getWidth(),
				game.menuScreen.interior5Image.getHeight(), 0, 0,
				game.menuScreen.interior5Image);
		for ( int index = 0; index < 2; index++ ) {
			game.drawButtonColor(null, 32, 73 + index * 32,
					Screen.SCREEN_WIDTH - 64, 19, 1157627903);
		}
		game.graphics.drawString(game.data.buttonLabels[8], 34, 76, 0);
		game.graphics.drawString(game.data.buttonLabels[9], 34, 109, 0);
		game.graphics.setFont(game.largeFont);
		game.graphics.drawString(game.data.buttonLabels[21], 72,
				91 + frame / 5 % 2, 0);
		game.graphics.drawString(game.data.buttonLabels[22], 92,
				91 - frame / 5 % 2, 0);
		if ( frame % 4 != 3 ) {
			game.graphics.drawString(
					new StringBuffer().append(goldAmount).append("").toString(),
					54, 74, 0);
			game.graphics.drawString(
					new StringBuffer().append(foodAmount).append("").toString(),
					54, 107, 0);
		}
		game.graphics.setFont(game.smallFont);
		game.drawImageAt(45 + 52 * cursor, 131,
				game.menuScreen.arrow3Image.getWidth(),
				game.menuScreen.arrow3Image.getHeight(), 0, 0,
				game.menuScreen.arrow3Image);
		drawTab(game.data.buttonLabels[24], 50, 130);
		drawTab(game.data.buttonLabels[27], 102, 130);
		game.drawButton(game.data.buttonLabels[28], 0, Screen.SCREEN_HEIGHT -
				15, Screen.SCREEN_WIDTH, 15);
	}

	/**
	 * Yes/no box whose height grows with the number of lines: the full frame is 4 * (20 + 3n) - 18
	 * pixels high, 110 for 4 lines, and the tabs sit 7 pixels above its bottom edge. Past frame 6
	 * the full box is drawn. When state equals actionState, the result caption is added.
	 */
	public void drawSelectionBox(String[] lines, String action, int actionState,
			Image portrait)
	{
		if ( frame > 6 ) {
			drawFrame(29, 18, 118, 4 * (20 + lines.length * 3) - 18);
			game.drawImageAt(34, 23, portrait.getWidth(), portrait.getHeight(),
					0, 0, portrait);
			for ( int line = 0; line < lines.length; line++ ) {
				game.graphics.drawString(lines[line], 34, 66 + 13 * line, 0);
			}
			game.drawImageAt(45 + 54 * cursor, 4 * (20 + lines.length * 3) - 6,
					game.menuScreen.arrow3Image.getWidth(),
					game.menuScreen.arrow3Image.getHeight(), 0, 0,
					game.menuScreen.arrow3Image);
			drawTab(game.data.buttonLabels[24], 50, 4 * (20 + lines.length * 3) -
					7);
			drawTab(game.data.buttonLabels[27], 104, 4 * (20 + lines.length * 3) -
					7);
			if ( state == actionState ) {
				game.drawButton(action, 0, Screen.SCREEN_HEIGHT - 15,
						Screen.SCREEN_WIDTH, 15);
				// Confirming sets frame to 7, so the result caption stays up for about eleven
				// rendered frames before this return to phase.
				if ( frame > 17 ) {
					frame = 0;
					state = phase;
					return;
				}
			}
		}
		// opening animation: the frame grows before the content is shown
		if ( frame < 7 && frame > 4 ) {
			drawFrame((frame - 4) * 10, (frame - 4) * 6, 148 - (frame - 4) * 10,
					4 * (20 + lines.length * 3) - (frame - 4) * 6);
			game.drawImageAt(34, 23, portrait.getWidth(), portrait.getHeight(),
					0, 0, portrait);
			for ( int line = 0; line < lines.length; line++ ) {
				game.graphics.drawString(lines[line], 34, 66 + 13 * line, 0);
			}
		}
		// Frames 0 to 4 grow a bare frame from the top-left corner, 37 pixels wider and 20 + 3n
		// pixels taller per frame.
		if ( frame < 5 ) {
			drawFrame(0, 0, frame * 37, frame * (20 + lines.length * 3));
		}
	}

	/**
	 * Reads a count byte, then for each general a byte, a UTF name and four bytes, followed by two
	 * bytes for UnitStats: the first offset by 20, the second multiplied by 100. The count is a
	 * signed byte, so at most 127 records. A read failure is printed and the method returns
	 * whatever records holds: null if the count was never read, with later entries null otherwise.
	 */
	public ParamRecord[] loadGenerals(String path)
	{
		ParamRecord[] records = null;
		String[] names = null;
		DataInputStream input = null;
		try {
			InputStream stream = getClass().getResourceAsStream(path);
			input = new DataInputStream(stream);
			byte count = input.readByte();
			records = new ParamRecord[count];
			names = new String[count];
			for ( int index = 0; index < count; index++ ) {
				records[index] = new ParamRecord(input.readByte(),
						input.readUTF(), input.readByte(), input.readByte(),
						input.readByte(), input.readByte(),
						new UnitStats((byte) (20 + input.readByte()),
								input.readByte() * 100));
			}
			if ( input != null ) {
				input.close();
			}
		} catch (Exception ex) {
			System.out.println("[NewEmperor.java]getAllGeneral error:" + ex);
		}
		return records;
	}

	/**
	 * Each record is a byte id, a UTF name, a byte level, five shorts, a byte, two shorts and a
	 * length-prefixed byte list. The timeLimit short is multiplied by 1000 before construction, so
	 * a stored 2 becomes 2000. Failures are handled as in loadGenerals.
	 */
	public RecordEntry[] loadCities(String path)
	{
		RecordEntry[] records = null;
		String[] names = null;
		byte[] payload = null;
		DataInputStream input = null;
		try {
			InputStream stream = getClass().getResourceAsStream(path);
			input = new DataInputStream(stream);
			byte count = input.readByte();
			records = new RecordEntry[count];
			names = new String[count];
			for ( int index = 0; index < count; index++ ) {
				byte id = input.readByte();
				String name = input.readUTF();
				byte level = input.readByte();
				short delay = input.readShort();
				short width = input.readShort();
				short timeLimit = input.readShort();
				short height = input.readShort();
				short score = input.readShort();
				byte bonus = input.readByte();
				short bonusAmount = input.readShort();
				short extra = input.readShort();
				byte payloadCount = input.readByte();
				// A new payload array is made for every record, so no two cities are built from
				// the same list.
				payload = new byte[payloadCount];
				for ( int part = 0; part < payloadCount; part++ ) {
					payload[part] = input.readByte();
				}
				records[index] = new RecordEntry(id, name, level, delay, width,
						timeLimit * 1000, height, score, bonus, bonusAmount,
						extra, payload);
			}
			if ( input != null ) {
				input.close();
			}
		} catch (Exception ex) {
			System.out.println("[NewEmperor.java]getAllCity error:" + ex);
		}
		return records;
	}

	/**
	 * Writes the changeable state in the fixed order that loadSave reads back: year, phase,
	 * current city, actions left and faction; then each faction strength; then level, width,
	 * height, timeLimit and delay per city; then owner, city and health per general. No counts are
	 * written. writeByte keeps only the low 8 bits of actionsLeft. Errors are printed and
	 * otherwise ignored.
	 */
	public void saveGame()
	{
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(buffer);
			out.writeShort(year);
			out.writeByte(phase);
			out.writeByte(currentCity);
			out.writeByte(actionsLeft);
			out.writeByte(playerFaction);
			for ( int index = 0; index < factionStrength.length; index++ ) {
				out.writeByte(factionStrength[index]);
			}
			for ( int index = 0; index < cities.length; index++ ) {
				out.writeByte(cities[index].level);
				out.writeShort(cities[index].width);
				out.writeShort(cities[index].height);
				out.writeInt(cities[index].timeLimit);
				out.writeInt(cities[index].delay);
			}
			for ( int index = 0; index < generals.length; index++ ) {
				out.writeByte(generals[index].slot);
				out.writeByte(generals[index].width);
				out.writeInt(generals[index].parent.health);
			}
			RmsStorage.save(buffer.toByteArray());
			if ( buffer != null ) {
				buffer.close();
			}
			if ( out != null ) {
				out.close();
			}
		} catch (Exception ex) {
			System.out.println("NewEmperor.java]setSave error:" + ex);
		}
	}

	/**
	 * Returns false when storage holds nothing or any read fails. The static tables are loaded
	 * first if needed, because the save holds only changeable fields and no counts. The loops
	 * therefore rely on the resource files giving the same numbers of cities and generals as when
	 * the game was saved.
	 */
	public boolean loadSave()
	{
		byte[] data = RmsStorage.load();
		if ( data != null ) {
			try {
				ByteArrayInputStream input = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(input);
				year = in.readShort();
				phase = in.readByte();
				currentCity = in.readByte();
				byte savedActions = in.readByte();
				playerFaction = in.readByte();
				if ( generals == null ) {
					generals = loadGenerals("/0.gen");
					cities = loadCities("/0.city");
				}
				for ( int index = 0; index < factionStrength.length; index++ ) {
					factionStrength[index] = in.readByte();
				}
				for ( int index = 0; index < cities.length; index++ ) {
					cities[index].level = in.readByte();
					cities[index].width = in.readShort();
					cities[index].height = in.readShort();
					cities[index].timeLimit = in.readInt();
					cities[index].delay = in.readInt();
				}
				for ( int index = 0; index < generals.length; index++ ) {
					generals[index].slot = in.readByte();
					generals[index].width = in.readByte();
					generals[index].parent.health = in.readInt();
				}
				// changeCity resets actionsLeft from the city's own count and sets the state, so
				// the saved action count is put back only afterwards.
				changeCity(currentCity, false, 0);
				actionsLeft = savedActions;
				if ( input != null ) {
					input.close();
				}
				if ( in != null ) {
					in.close();
				}
				return true;
			} catch (Exception ex) {
				return false;
			}
		}
		return false;
	}

	/**
	 * Shows targetCity's owner and owner strength, or a no-owner line when level is -1. Its stats
	 * follow, then cityInfo, the troop rating computed when the city was picked. The glossary tabs
	 * are 120 pixels apart and the arrow follows subCursor.
	 */
	public void drawCityInfo()
	{
		drawTiledBackground(0, 121, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT - 121);
		drawFrame(0, 0, Screen.SCREEN_WIDTH, 121);
		game.graphics.drawString(
				game.data.buttonLabels[10] + cities[targetCity - 1].name +
						game.data.buttonLabels[11], 40, 4, 0);
		if ( cities[targetCity - 1].level != -1 ) {
			game.graphics.drawString(
					game.data.buttonLabels[29] +
							cityTable[cities[targetCity - 1].level][0], 4, 18, 0);
			game.graphics.drawString(
					game.data.buttonLabels[30] +
							factionStrength[cities[targetCity - 1].level], 68,
					18, 0);
		} else {
			game.graphics.drawString(game.data.buttonLabels[31], 4, 18, 0);
		}
		game.graphics.drawString(
				game.data.buttonLabels[5] + cities[targetCity - 1].width, 4, 32,
				0);
		game.graphics.drawString(
				game.data.buttonLabels[6] + cities[targetCity - 1].height, 4, 46,
				0);
		game.graphics.drawString(
				game.data.buttonLabels[8] + cities[targetCity - 1].timeLimit, 4,
				60, 0);
		game.graphics.drawString(
				game.data.buttonLabels[9] + cities[targetCity - 1].delay, 4, 74, 0);
		game.graphics.drawString(game.data.buttonLabels[41] + cityInfo, 4, 87, 0);
		game.graphics.setColor(16777215);
		for ( int index = 0; index < game.data.glossary.length; index++ ) {
			drawTab(game.data.glossary[index], 13 + 120 * index, 150);
		}
		game.drawImageAt(6 + subCursor * 120, 153,
				game.menuScreen.arrow3Image.getWidth(),
				game.menuScreen.arrow3Image.getHeight(), 0, 0,
				game.menuScreen.arrow3Image);
	}

	/**
	 * Shows up to four rows of list with each general's label, tier and flags, greys out unowned
	 * generals, and draws a bottom row of option tabs. A null list shows only a line naming
	 * targetCity, as after the city-list path finds no generals.
	 */
	public void drawGeneralList(byte[] list, String[] options, boolean selecting)
	{
		drawTiledBackground(0, 121, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT - 121);
		drawFrame(0, 0, Screen.SCREEN_WIDTH, 121);
		byte rowCursor = cursor;
		// The highlight band stops at the fourth row: any cursor of 3 or more draws it on row 3,
		// matching the scrolled view below.
		if ( rowCursor > 2 ) {
			rowCursor = 3;
		}
		if ( list != null ) {
			game.graphics.drawString(game.data.buttonLabels[32], 3, 3, 0);
			game.drawButtonColor(null, 3, 18 + rowCursor * (12 + 13),
					Screen.SCREEN_WIDTH - 6, 12 + 13, -1157614695);
		} else {
			game.graphics.drawString(
					cities[targetCity - 1].name + game.data.buttonLabels[33],
					19, 44, 0);
		}
		int first = 0;
		int from = 0;
		int scroll = 0;
		if ( list != null ) {
			// at most four rows are visible; the list scrolls with the cursor
			int end = list.length;
			if ( end > 4 ) {
				// With cursor 6 in a list of 9, rows 3 to 6 are drawn, and scroll 3 puts row 6 in
				// the last visible slot.
				if ( cursor > 3 ) {
					from = cursor - 3;
					end = cursor + 1;
					scroll = cursor - 3;
				} else {
					from = 0;
					end = 4;
				}
			}
			for ( int row = from; row < end; row++ ) {
				String label = generals[list[row]].label;
				// Spaces go between the two characters of a two-character label so it lines up
				// with longer labels.
				if ( label.length() == 2 ) {
					label = generals[list[row]].label.substring(0, 1) +
							"   " +
							generals[list[row]].label.substring(1);
				}
				if ( generals[list[row]].slot == -1 ) {
					game.graphics.setColor(10066329);
				}
				game.graphics.drawString(label + "     " +
						generals[list[row]].tier + "       " +
						generals[list[row]].flags, 3,
						25 + (row - scroll) * (12 + 13), 0);
				game.graphics.setColor(16777215);
				// When selecting, a picked row gets a fixed icon, a tinted band and an order mark.
				// Unpicked rows alternate every two frames between the map-image cell at range *
				// 24 and the next cell.
				if ( selecting ) {
					if ( selected[row] ) {
						game.drawImageAt(Screen.SCREEN_WIDTH - 34,
								17 + (row - scroll) * (12 + 13), 24, 24,
								generals[list[row]].parent.range * 24, 0,
								game.menuScreen.mapImage);
						game.drawButtonColor(null, 3,
								18 + (row - scroll) * (12 + 13),
								Screen.SCREEN_WIDTH - 6, 12 + 13, 1157627903);
						game.drawImageAt(Screen.SCREEN_WIDTH - 38,
								20 + (row - scroll) *
										(12 + 13),
								game.menuScreen.orderImage.getWidth(),
								game.menuScreen.orderImage.getHeight(), 0, 0,
								game.menuScreen.orderImage);
					} else if ( frame / 2 % 2 == 0 ) {
						game.drawImageAt(Screen.SCREEN_WIDTH - 34,
								17 + (row - scroll) * (12 + 13), 24, 24,
								generals[list[row]].parent.range * 24, 0,
								game.menuScreen.mapImage);
					} else {
						game.drawImageAt(Screen.SCREEN_WIDTH - 34,
								17 + (row - scroll) * (12 + 13), 24, 24,
								(generals[list[row]].parent.range + 1) *
										24, 0,
								game.menuScreen.mapImage);
					}
				} else {
					game.drawImageAt(Screen.SCREEN_WIDTH - 34,
							17 + (row - scroll) * (12 + 13), 24, 24,
							generals[list[row]].parent.range * 24, 0,
							game.menuScreen.mapImage);
					// Outside selection, background tiles cover part of the icon of an unowned
					// general.
					if ( generals[list[row]].slot == -1 ) {
						drawTiledBackground(Screen.SCREEN_WIDTH - 35,
								18 + (row - scroll) * (12 + 13), 15, 15);
					}
				}
			}
		}
		game.graphics.setColor(16777215);
		int optionWidth = 60;
		// Exactly two options are spaced 120 pixels apart; any other count uses 60-pixel spacing.
		if ( options.length == 2 ) {
			optionWidth = 120;
		}
		for ( int option = 0; option < options.length; option++ ) {
			drawTab(options[option], 13 + optionWidth * option, 150);
		}
		game.drawImageAt(6 + subCursor * optionWidth, 153,
				game.menuScreen.arrow3Image.getWidth(),
				game.menuScreen.arrow3Image.getHeight(), 0, 0,
				game.menuScreen.arrow3Image);
	}

	/**
	 * Draws the roster for selectedGenerals: a top bar with the current city's timeLimit and
	 * delay, each general's label, ability name and health, a side caption and three bottom tabs.
	 * In STATE_MENU the stores and the health under cursor blink off one frame in four; in that
	 * state up and down keys change that general's health. STATE_MENU_SUB adds a small two-entry
	 * popup.
	 */
	public void drawMenu()
	{
		frame++;
		game.drawRoundButton(null, -10, -10, Screen.SCREEN_WIDTH / 2 + 75,
				25, 16, 16);
		game.graphics.drawString(game.data.buttonLabels[8], 3, 1, 0);
		game.graphics.drawString(game.data.buttonLabels[9], 63, 1, 0);
		if ( state == STATE_MENU ) {
			if ( frame % 4 != 3 ) {
				game.graphics.drawString(
						new StringBuffer()
								.append(cities[currentCity - 1].timeLimit)
								.append("").toString(),
						24, 2, 0);
				game.graphics.drawString(
						new StringBuffer().append(cities[currentCity - 1].delay)
								.append("").toString(),
						84, 2, 0);
			}
		} else {
			game.graphics.drawString(
					new StringBuffer().append(cities[currentCity - 1].timeLimit)
							.append("").toString(),
					24, 2, 0);
			game.graphics.drawString(
					new StringBuffer().append(cities[currentCity - 1].delay)
							.append("").toString(),
					84, 2, 0);
		}
		drawFrame(0, 18, Screen.SCREEN_WIDTH / 2 + 65, 80);
		game.drawRoundButton(null, Screen.SCREEN_WIDTH / 2 + 69, -10,
				Screen.SCREEN_WIDTH / 2 - 39, 109, 16, 16);
		// vertical caption, one character per line
		if ( state == STATE_MENU ) {
			// Label 34 must have at least seven characters and label 35 at least four, one per
			// row.
			game.graphics.drawString(game.data.buttonLabels[34].substring(0, 1),
					159, 1, 0);
			game.graphics.drawString(game.data.buttonLabels[34].substring(1, 2),
					159, 15, 0);
			game.graphics.drawString(game.data.buttonLabels[34].substring(2, 3),
					159, 29, 0);
			game.graphics.drawString(game.data.buttonLabels[34].substring(3, 4),
					159, 43, 0);
			game.graphics.drawString(game.data.buttonLabels[34].substring(4, 5),
					159, 57, 0);
			game.graphics.drawString(game.data.buttonLabels[34].substring(5, 6),
					159, 71, 0);
			game.graphics.drawString(game.data.buttonLabels[34].substring(6, 7),
					159, 85, 0);
		} else {
			game.graphics.drawString(game.data.buttonLabels[35].substring(0, 1),
					159, 20, 0);
			game.graphics.drawString(game.data.buttonLabels[35].substring(1, 2),
					159, 35, 0);
			game.graphics.drawString(game.data.buttonLabels[35].substring(2, 3),
					159, 50, 0);
			game.graphics.drawString(game.data.buttonLabels[35].substring(3, 4),
					159, 65, 0);
		}
		if ( state != STATE_MENU ) {
			game.drawButtonColor(null, 3, 20 + cursor * (12 + 3),
					Screen.SCREEN_WIDTH / 2 + 65, 12 + 3, 1157627903);
		}
		for ( int index = 0; index < selectedGenerals.length; index++ ) {
			String label = generals[selectedGenerals[index]].label;
			if ( label.length() == 2 ) {
				label = generals[selectedGenerals[index]].label.substring(0, 1) +
						"    " +
						generals[selectedGenerals[index]].label.substring(1);
			}
			game.graphics.drawString(label, 3, 21 + index * (12 + 3), 0);
			game.graphics.drawString(
					getAbilityName(generals[selectedGenerals[index]].parent.range),
					93, 21 + index * (12 + 3), 0);
			if ( cursor == index && state == STATE_MENU ) {
				if ( frame % 4 != 3 ) {
					// Health is right-aligned to x = 89 at 6 pixels per digit, so 800 starts at 71
					// and 1000 at 65.
					game.graphics.drawString(
							new StringBuffer()
									.append(generals[selectedGenerals[index]].parent.health)
									.append("")
									.toString(),
							89 -
									new StringBuffer()
											.append(generals[selectedGenerals[index]].parent.health)
											.append("")
											.toString()
											.length() *
											6,
							22 + index * (12 + 3), 0);
				}
			} else {
				game.graphics.drawString(
						new StringBuffer()
								.append(generals[selectedGenerals[index]].parent.health)
								.append("").toString(),
						89 -
								new StringBuffer()
										.append(generals[selectedGenerals[index]].parent.health)
										.append("")
										.toString()
										.length() *
										6,
						22 + index * (12 + 3), 0);
			}
		}
		game.graphics.setColor(16777215);
		drawTab(game.data.buttonLabels[23], 13, 150);
		drawTab(game.data.buttonLabels[36], 73, 150);
		drawTab(game.data.buttonLabels[25], 133, 150);
		// In the popup the arrow follows subCursor 0 or 1 on 13-pixel rows. Otherwise it sits
		// under one of the three tabs, 60 pixels apart.
		if ( state == STATE_MENU_SUB ) {
			game.drawRoundButton(null, 73, 139, 33, 29, 2, 2);
			game.graphics.drawString(game.data.buttonLabels[24], 80, 141, 0);
			game.graphics.drawString(game.data.buttonLabels[27], 80, 154, 0);
			game.drawImageAt(74, 143 + subCursor * 13,
					game.menuScreen.arrow3Image.getWidth(),
					game.menuScreen.arrow3Image.getHeight(), 0, 0,
					game.menuScreen.arrow3Image);
		} else {
			game.drawImageAt(6 + subCursor * 60, 153,
					game.menuScreen.arrow3Image.getWidth(),
					game.menuScreen.arrow3Image.getHeight(), 0, 0,
					game.menuScreen.arrow3Image);
		}
	}

	/**
	 * Maps codes 20, 22 and 24 to soundNames 0, 1 and 2; any other code gives an empty name.
	 */
	public String getAbilityName(byte code)
	{
		String name = "";
		switch ( code ) {
			case 22 :
				name = game.data.soundNames[1];
				break;
			case 24 :
				name = game.data.soundNames[2];
				break;
			case 20 :
				name = game.data.soundNames[0];
				break;
		}
		return name;
	}

	/**
	 * Random event for a city that returns the text to show. Category 0 tries to enlist an unowned
	 * general standing in the city for the player. Other categories apply one of five effects,
	 * with amount rolled from low to low + 10 and a 0 bumped to 1. The text is the effect's gain
	 * or loss label plus the absolute amount: amount -2 on delay gives forLines[5] followed by
	 * 200.
	 */
	public String applyEffect(byte cityId, byte low)
	{
		String result = "";
		byte effect = (byte) game.randomInt(0, 4);
		byte category = (byte) game.randomInt(0, 3);
		short amount = (short) game.randomInt(low, low + 10);
		byte slotFree = (byte) game.randomInt(0, 1);
		String prefix = "";
		if ( amount == 0 ) {
			amount = 1;
		}
		if ( category == 0 ) {
			// Enlisting also needs an owned general already in the current city and a second roll
			// of 0. slotFree then marks success, so it stays 0 when no unowned general stands in
			// cityId.
			if ( cityGeneralCount > 0 && slotFree == 0 ) {
				int probe = 0;
				for ( int index = 0; index < generals.length; index++ ) {
					if ( generals[index].width == cityId ) {
						if ( generals[index].slot == -1 ) {
							generals[index].slot = playerFaction;
							loadCityGenerals(currentCity);
							result = generals[index].label +
									game.data.forLines[10];
							slotFree++;
							break;
						}
					}
				}
				if ( slotFree == 0 ) {
					result = game.data.forLines[11];
				}
			} else {
				result = game.data.forLines[11];
			}
		} else {
			switch ( effect ) {
				case 3 :
					// Positive rolls above 3 drop to 1 before scaling, so width and height rise by
					// at most 30: a roll of 5 becomes +10, and -3 becomes -30.
					if ( amount > 3 ) {
						amount = 1;
					}
					amount *= 10;
					cities[cityId - 1].height += amount;
					if ( amount > 0 ) {
						prefix = game.data.forLines[2];
					} else {
						prefix = game.data.forLines[3];
					}
					break;
				case 4 :
					// The owner's strength loses 1 instead when it is already over 90 or the roll
					// is above 3, so it can only rise by 1 to 3.
					if ( factionStrength[cities[cityId - 1].level] > 90 ||
							amount > 3 ) {
						amount = -1;
					}
					factionStrength[cities[cityId - 1].level] += amount;
					if ( amount > 0 ) {
						prefix = game.data.forLines[8];
					} else {
						prefix = game.data.forLines[9];
					}
					break;
				case 1 :
					// Delay changes in hundreds and timeLimit in tens, and neither roll is capped.
					amount *= 100;
					cities[cityId - 1].delay += amount;
					if ( amount > 0 ) {
						prefix = game.data.forLines[4];
					} else {
						prefix = game.data.forLines[5];
					}
					break;
				case 0 :
					amount *= 10;
					cities[cityId - 1].timeLimit += amount;
					if ( amount > 0 ) {
						prefix = game.data.forLines[6];
					} else {
						prefix = game.data.forLines[7];
					}
					break;
				case 2 :
					if ( amount > 3 ) {
						amount = 1;
					}
					amount *= 10;
					cities[cityId - 1].width += amount;
					if ( amount > 0 ) {
						prefix = game.data.forLines[0];
					} else {
						prefix = game.data.forLines[1];
					}
					break;
			}
			result = prefix + Math.abs(amount);
		}
		return result;
	}

	/**
	 * Builds a tab from left and right image halves 13 pixels apart and writes label one pixel
	 * inside.
	 */
	public void drawTab(String label, int x, int y)
	{
		game.drawImageAt(x, y, 14, 15, 0, 0, game.menuScreen.buttonLeftImage);
		game.drawImageAt(x + 13, y, 14, 15, 0, 0,
				game.menuScreen.buttonRightImage);
		game.graphics.drawString(label, x + 1, y + 1, 0);
	}

	/**
	 * Draws a 2 by 4 grid of buttons, 41 pixels apart across and 16 down, so names needs at least
	 * 2 rows of 4 entries. Each first character is drawn twice in dark as a shadow and once in
	 * light on top. The rest of the name follows in dark only, 9 pixels to the right.
	 */
	public void drawNameTable(String[][] names)
	{
		for ( int row = 0; row < 2; row++ ) {
			for ( int col = 0; col < 4; col++ ) {
				game.graphics.setFont(game.smallFont);
				game.drawImageAt(7 + 41 * col, 162 + 16 * row,
						game.menuScreen.buttonImage.getWidth(),
						game.menuScreen.buttonImage.getHeight(), 0, 0,
						game.menuScreen.buttonImage);
				game.graphics.setColor(1118481);
				game.graphics.drawString(names[row][col].substring(0, 1),
						7 + 41 * col + 3, 162
								+ 16 * row + 1, 0);
				game.graphics.drawString(names[row][col].substring(0, 1),
						7 + 41 * col + 2, 162
								+ 16 * row + 2, 0);
				game.graphics.drawString(names[row][col].substring(1), 7 + 41 *
						col + 1 + 9, 162 + 16 * row + 1, 0);
				game.graphics.setColor(16711422);
				game.graphics.drawString(names[row][col].substring(0, 1),
						7 + 41 * col + 2, 162
								+ 16 * row + 1, 0);
			}
		}
	}

	/**
	 * Collects the cities reachable from the current one, as listed by kind in its payload, that
	 * the player owns (false) or does not own (true). The first pass counts every match and sizes
	 * targets; the second records only the first matching city for each payload entry. Returns
	 * false, leaving targets unchanged, when nothing matches.
	 */
	public boolean findTargets(boolean enemyTargets)
	{
		int matches = 0;
		for ( int payloadIndex = 0; payloadIndex < cities[currentCity - 1].payload.length; payloadIndex++ ) {
			for ( int cityIdx = 0; cityIdx < cities.length; cityIdx++ ) {
				if ( cities[cityIdx].kind == cities[currentCity - 1].payload[payloadIndex] ) {
					if ( enemyTargets ) {
						if ( cities[cityIdx].level != playerFaction ) {
							matches++;
						}
					} else {
						if ( cities[cityIdx].level == playerFaction ) {
							matches++;
						}
					}
				}
			}
		}
		if ( matches > 0 ) {
			targets = new byte[matches];
			int found = 0;
			for ( int payloadIdx = 0; payloadIdx < cities[currentCity - 1].payload.length; payloadIdx++ ) {
				for ( int cityIdx2 = 0; cityIdx2 < cities.length; cityIdx2++ ) {
					if ( cities[cityIdx2].kind == cities[currentCity - 1].payload[payloadIdx] ) {
						if ( enemyTargets ) {
							if ( cities[cityIdx2].level != playerFaction ) {
								// Matches for the enemy search store the city's kind, and matches
								// for the owned search store its position plus one. Both are later
								// read as one-based city numbers.
								targets[found] = cities[cityIdx2].kind;
								found++;
								break;
							}
						} else {
							if ( cities[cityIdx2].level == playerFaction ) {
								targets[found] = (byte) (cityIdx2 + 1);
								found++;
								break;
							}
						}
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Shows the map under a caption that puts label between the first three characters of label 37
	 * and its next two, so label 37 needs at least five characters. It then names the city at
	 * targets[cursor] and draws an arrow that bobs one pixel every five frames.
	 */
	public void drawCursor(String label)
	{
		game.drawRoundButton(
				game.data.buttonLabels[37].substring(0, 3) + label +
						game.data.buttonLabels[37].substring(3, 5), 0,
				Screen.SCREEN_HEIGHT - 14, Screen.SCREEN_WIDTH - 30, 14, 16, 4);
		drawMap();
		// outlined city name
		game.graphics.setColor(1118481);
		// Four dark copies, each shifted one pixel in a different direction, form the outline
		// under the final light copy.
		game.graphics.drawString(cities[targets[cursor] - 1].name,
				cities[targets[cursor] - 1].bonus - 8,
				cities[targets[cursor] - 1].bonusAmount - 15, 0);
		game.graphics.drawString(cities[targets[cursor] - 1].name,
				cities[targets[cursor] - 1].bonus - 10,
				cities[targets[cursor] - 1].bonusAmount - 15, 0);
		game.graphics.drawString(cities[targets[cursor] - 1].name,
				cities[targets[cursor] - 1].bonus - 9,
				cities[targets[cursor] - 1].bonusAmount - 14, 0);
		game.graphics.drawString(cities[targets[cursor] - 1].name,
				cities[targets[cursor] - 1].bonus - 9,
				cities[targets[cursor] - 1].bonusAmount - 16, 0);
		game.graphics.setColor(15658734);
		game.graphics.drawString(cities[targets[cursor] - 1].name,
				cities[targets[cursor] - 1].bonus - 9,
				cities[targets[cursor] - 1].bonusAmount - 15, 0);
		game.drawImageAt(
				cities[targets[cursor] - 1].bonus + 7 + frame / 5 % 2,
				cities[targets[cursor] - 1].bonusAmount + 7 +
						frame / 5 % 2,
				game.menuScreen.arrowImage.getWidth(),
				game.menuScreen.arrowImage.getHeight(), 0, 0,
				game.menuScreen.arrowImage);
	}

	/**
	 * Marks every city with a 6 by 6 square at (bonus, bonusAmount), filled with its owner's hex
	 * colour from cityTable column 5 and left empty when the city has no owner; every square gets
	 * a grey outline. The current city's square flashes white when frame / 2 % 3 is 0, that is on
	 * frames 0, 1, 6, 7 and so on.
	 */
	public void drawMap()
	{
		for ( int index = 0; index < cities.length; index++ ) {
			if ( cities[index].level != -1 ) {
				game.graphics.setColor(Integer.parseInt(
						cityTable[cities[index].level][5], 16));
				game.graphics.fillRect(cities[index].bonus,
						cities[index].bonusAmount, 6, 6);
			}
			game.graphics.setColor(4473924);
			game.graphics.drawRect(cities[index].bonus,
					cities[index].bonusAmount, 6, 6);
		}
		if ( frame / 2 % 3 == 0 ) {
			game.graphics.setColor(16777215);
			game.graphics.fillRect(cities[currentCity - 1].bonus + 1,
					cities[currentCity - 1].bonusAmount +
							1, 5, 5);
		}
	}

	/**
	 * Covers the area with whole tiles plus one extra in each direction so a partial remainder is
	 * filled. A 100-pixel width with 16-pixel tiles takes 100 / 16 + 1 = 7 columns, 112 pixels, so
	 * tiles can spill past the area.
	 */
	public void drawTiledBackground(int startX, int startY, int areaW, int areaH)
	{
		for ( int row = 0; row < (areaH / game.menuScreen.gridImage.getHeight()) +
				1; row++ ) {
			for ( int col = 0; col < (areaW / game.menuScreen.gridImage.getWidth()) +
					1; col++ ) {
				game.drawImageAt(startX + game.menuScreen.gridImage.getWidth() *
						col,
						startY + game.menuScreen.gridImage.getHeight() *
								row,
						game.menuScreen.gridImage.getWidth(),
						game.menuScreen.gridImage.getHeight(), 0, 0,
						game.menuScreen.gridImage);
			}
		}
	}

	/**
	 * Faction choice screen. The main image is uncovered from the centre outward, frame * 16
	 * pixels wide; frame rises twice per call, so the opening grows 32 pixels per call. Past frame
	 * 28 the full picture returns with a band at cursor * 69, the cursor faction's cities filled
	 * and blinking, and its name and two table values.
	 */
	public void drawIntro()
	{
		int centerX = Screen.SCREEN_WIDTH / 2;
		if ( frame == 0 ) {
			game.graphics.setColor(0);
			game.graphics.fillRect(0, 0, Screen.SCREEN_WIDTH,
					Screen.SCREEN_HEIGHT);
		}
		game.drawImageAt(centerX - frame * 8, 0, frame * 16,
				game.menuScreen.mainImage.getHeight(), centerX -
						frame * 8, 0, game.menuScreen.mainImage);
		frame++;
		if ( frame > 5 ) {
			if ( frame % 3 == 2 ) {
				game.graphics.setColor(16777215);
			} else {
				game.graphics.setColor(14606046);
			}
			game.graphics.setFont(game.smallFont);
			drawTitle(game.data.buttonLabels[38], true);
		}
		frame++;
		if ( frame > 28 ) {
			game.drawImageAt(0, 0, game.menuScreen.mainImage.getWidth(),
					game.menuScreen.mainImage.getHeight(), 0, 0,
					game.menuScreen.mainImage);
			game.drawImageAt(0, 0, game.menuScreen.flagImage.getWidth(),
					game.menuScreen.flagImage.getHeight(), 0, 0,
					game.menuScreen.flagImage);
			game.drawButton(null, 0, cursor * 69, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT / 3);
			int faction = 2;
			// Cursor rows 0, 1 and 2 map to cityTable rows 1, 0 and 2; keyPressed uses the same
			// mapping when the choice is confirmed.
			if ( cursor == 0 ) {
				faction = 1;
			} else if ( cursor == 1 ) {
				faction = 0;
			}
			for ( int index = 0; index < cities.length; index++ ) {
				if ( cities[index].level == Byte.parseByte(cityTable[faction][3]) ) {
					game.graphics.setColor(Integer.parseInt(cityTable[faction][5], 16));
					game.graphics.fillRect(cities[index].bonus,
							cities[index].bonusAmount, 6, 6);
					game.graphics.setColor(4473924);
					game.graphics.drawRect(cities[index].bonus,
							cities[index].bonusAmount, 6, 6);
					if ( frame / 5 % 3 == 0 ) {
						game.graphics.setColor(16777215);
						game.graphics.fillRect(cities[index].bonus +
								1,
								cities[index].bonusAmount + 1, 5, 5);
					}
				}
			}
			game.graphics.setColor(15724527);
			game.graphics.drawString(
					game.data.buttonLabels[29] + cityTable[faction][0], 60, cursor * 69 + 12, 0);
			game.drawImageAt(56, cursor * 69 + 30, game.menuScreen.cityImage.getWidth(),
					game.menuScreen.cityImage.getHeight(), 0, 0,
					game.menuScreen.cityImage);
			game.graphics
					.drawString(
							game.data.buttonLabels[39] + cityTable[faction][1],
							54 + game.menuScreen.cityImage.getWidth() + 6, cursor * 69 + 32, 0);
			game.drawImageAt(54 + game.menuScreen.cityImage.getWidth() +
					32, cursor * 69 + 30,
					game.menuScreen.generalImage.getWidth(),
					game.menuScreen.generalImage.getHeight(), 0, 0,
					game.menuScreen.generalImage);
			game.graphics.drawString(
					game.data.buttonLabels[39] + cityTable[faction][2],
					54 + game.menuScreen.cityImage.getWidth() + 50, cursor * 69 + 32, 0);
		}
	}

	/**
	 * With confirmed false it moves the turn to cityId. Passing cities.length + 1 wraps to city 1
	 * and advances the phase: 0 goes to 1; 1 adds each city's width to its delay and goes to 2; 2
	 * adds height to timeLimit, returns to 0 and raises the year. A player-owned city gets its
	 * actionCount and loaded generals; any other city goes to STATE_NEXT. With confirmed true it
	 * serves as the per-key hook that keyPressed calls last.
	 */
	public void changeCity(byte cityId, boolean confirmed, int key)
	{
		if ( !confirmed ) {
			frame = 0;
			if ( cityId == cities.length + 1 ) {
				cityId = 1;
				switch ( phase ) {
					case STATE_START :
						phase++;
						break;
					case STATE_SEASON :
						for ( int index = 0; index < cities.length; index++ ) {
							cities[index].delay += cities[index].width;
						}
						phase++;
						break;
					case STATE_SEASON_END :
						phase = 0;
						year++;
						for ( int index = 0; index < cities.length; index++ ) {
							cities[index].timeLimit += cities[index].height;
						}
						break;
				}
				seasonName = getSeasonName(phase);
			}
			currentCity = cityId;
			if ( cities[cityId - 1].level == playerFaction ) {
				actionsLeft = cities[cityId - 1].actionCount;
				loadCityGenerals(currentCity);
				state = phase;
			} else {
				state = STATE_NEXT;
			}
		} else {
			// pressing key 4 repeatedly on the city list toggles the hint text
			if ( state == STATE_ATTACK_LIST && key == 52 ) {
				subCursor++;
				// The count restarts at 0 on the 44th press of key 52, and only that press turns
				// hints on; every other press turns them off.
				if ( subCursor == 44 ) {
					subCursor = 0;
					showHints = true;
				} else {
					showHints = false;
				}
			}
		}
	}

	/**
	 * Fills the panel and draws the corners with the clip held to the panel so they cannot spill
	 * outside. It then resets the clip to the full screen before adding edge strips between the
	 * 12-pixel corners, so any earlier clip is lost.
	 */
	public void drawFrame(int frameX, int frameY, int frameW, int frameH)
	{
		game.graphics.setColor(1585734);
		game.graphics.fillRect(frameX, frameY, frameW, frameH);
		game.graphics.setColor(16777215);
		game.graphics.setFont(game.smallFont);
		game.graphics.setClip(frameX, frameY, frameW, frameH);
		// the four corners reuse one image with different transforms
		game.drawTransformedImage(frameX - 1, frameY - 1,
				game.menuScreen.infoFrame1Image.getWidth(),
				game.menuScreen.infoFrame1Image.getHeight(), 0,
				0, game.menuScreen.infoFrame1Image, 8192);
		game.graphics.drawImage(game.menuScreen.infoFrame1Image,
				frameX + frameW - 12, frameY - 1, 0);
		// 180 is the DirectGraphics rotation by 180 degrees, and 16384 below is its vertical flip.
		DirectUtils.getDirectGraphics(game.graphics).drawImage(
				game.menuScreen.infoFrame1Image, frameX - 1,
				frameY + frameH - 12, 0, 180);
		DirectUtils.getDirectGraphics(game.graphics).drawImage(
				game.menuScreen.infoFrame1Image, frameX +
						frameW - 12,
				frameY + frameH - 12, 0, 16384);
		game.graphics.setClip(0, 0, Screen.SCREEN_WIDTH, Screen.SCREEN_HEIGHT);
		if ( frameW > 23 ) {
			// The piece count assumes 20-pixel strips. frameW 118 gives (118 - 24) / 20 = 4, so
			// pieces 0 to 4; the last is trimmed so the run ends 11 pixels before the right edge.
			for ( int piece = 0; piece <= (frameW - 23 - 1) / 20; piece++ ) {
				if ( piece == (frameW - 23 - 1) / 20 ) {
					game.drawImageAt(
							frameX + 12 + piece *
									game.menuScreen.infoFrame2Image.getWidth(),
							frameY,
							frameW - 23 -
									piece *
											game.menuScreen.infoFrame2Image.getWidth(),
							game.menuScreen.infoFrame2Image.getHeight(), 0, 0,
							game.menuScreen.infoFrame2Image);
					game.drawImageAt(
							frameX + 12 + piece *
									game.menuScreen.infoFrame2Image.getWidth(),
							frameY + frameH - 3,
							frameW - 23 -
									piece *
											game.menuScreen.infoFrame2Image.getWidth(),
							game.menuScreen.infoFrame2Image.getHeight(), 0, 0,
							game.menuScreen.infoFrame2Image);
				} else {
					game.drawImageAt(
							frameX + 12 + piece *
									game.menuScreen.infoFrame2Image.getWidth(),
							frameY,
							game.menuScreen.infoFrame2Image.getWidth(),
							game.menuScreen.infoFrame2Image.getHeight(), 0, 0,
							game.menuScreen.infoFrame2Image);
					game.drawImageAt(
							frameX + 12 + piece *
									game.menuScreen.infoFrame2Image.getWidth(),
							frameY + frameH - 3,
							game.menuScreen.infoFrame2Image.getWidth(),
							game.menuScreen.infoFrame2Image.getHeight(), 0, 0,
							game.menuScreen.infoFrame2Image);
				}
			}
		}
		if ( frameH > 23 ) {
			// Vertical edges follow the same rule, using the height of the side strip image.
			for ( int piece = 0; piece <= (frameH - 23 - 1) / 20; piece++ ) {
				if ( piece == (frameH - 23 - 1) / 20 ) {
					game.drawImageAt(frameX,
							frameY + 12 + piece *
									game.menuScreen.infoFrame3Image.getHeight(),
							game.menuScreen.infoFrame3Image.getWidth(),
							frameH - 23 -
									piece *
											game.menuScreen.infoFrame3Image.getHeight(), 0, 0,
							game.menuScreen.infoFrame3Image);
					game.drawImageAt(frameX + frameW - 3,
							frameY + 12 + piece *
									game.menuScreen.infoFrame3Image.getHeight(),
							game.menuScreen.infoFrame3Image.getWidth(),
							frameH - 23 -
									piece *
											game.menuScreen.infoFrame3Image.getHeight(), 0, 0,
							game.menuScreen.infoFrame3Image);
				} else {
					game.drawImageAt(frameX,
							frameY + 12 + piece *
									game.menuScreen.infoFrame3Image.getHeight(),
							game.menuScreen.infoFrame3Image.getWidth(),
							game.menuScreen.infoFrame3Image.getHeight(), 0, 0,
							game.menuScreen.infoFrame3Image);
					game.drawImageAt(frameX + frameW - 3,
							frameY + 12 + piece *
									game.menuScreen.infoFrame3Image.getHeight(),
							game.menuScreen.infoFrame3Image.getWidth(),
							game.menuScreen.infoFrame3Image.getHeight(), 0, 0,
							game.menuScreen.infoFrame3Image);
				}
			}
		}
	}

	/**
	 * Lists generals standing in targetCity: mode 2 takes all of them, any other mode only owned
	 * ones, and mode 0 stops at five. Stored values are the generals' kind fields, which callers
	 * use as general indices. Returns false, with candidates untouched, when none qualify.
	 */
	public boolean collectCandidates(byte mode)
	{
		candidateCount = 0;
		for ( int index = 0; index < generals.length; index++ ) {
			if ( generals[index].width == targetCity ) {
				if ( mode != 2 ) {
					if ( generals[index].slot != -1 ) {
						candidateCount++;
					}
				} else if ( mode == 2 ) {
					candidateCount++;
				}
			}
		}
		// Capping the count keeps the array at five, and the fill loop returns as soon as the
		// fifth entry is stored.
		if ( mode == 0 && candidateCount > 5 ) {
			candidateCount = 5;
		}
		if ( candidateCount > 0 ) {
			candidates = new byte[candidateCount];
			int filled = 0;
			for ( int second = 0; second < generals.length; second++ ) {
				if ( generals[second].width == targetCity ) {
					if ( mode != 2 ) {
						if ( generals[second].slot != -1 ) {
							candidates[filled] = generals[second].kind;
							filled++;
							if ( mode == 0 ) {
								if ( filled == 5 ) {
									return true;
								}
							}
						}
					} else if ( mode == 2 ) {
						candidates[filled] = generals[second].kind;
						filled++;
					}
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Each call raises the candidates' health through applyRandomGain before returning the same
	 * array, so a second call grants the gain again.
	 */
	public byte[] getCandidates()
	{
		applyRandomGain(candidates, 0, 3);
		return candidates;
	}

	/**
	 * Only generals under 800 health gain, by randomInt(low, high) * 100, capped at 1000. A
	 * general at 750 rolling 3 reaches 1050 and is cut to 1000; one at 800 gains nothing.
	 */
	public void applyRandomGain(byte[] list, int low, int high)
	{
		for ( int index = 0; index < list.length; index++ ) {
			if ( generals[list[index]].parent.health < 800 ) {
				generals[list[index]].parent.health += game.randomInt(low, high) *
						100;
				if ( generals[list[index]].parent.health > 1000 ) {
					generals[list[index]].parent.health = 1000;
				}
			}
		}
	}

	public byte[] getSelected()
	{
		return selectedGenerals;
	}

	/**
	 * Sums the health of owned generals in the city and returns one of four rating strings: 0
	 * gives questNames[0], 1 to 2099 gives [1], 2100 to 5099 gives [2], and 5100 or more gives
	 * [3]. The tests overlap, but the else-if order decides, so 2050 rates [1] and 5050 rates [2].
	 * A negative total gives an empty string.
	 */
	public String getTroopLevel(byte cityId)
	{
		int total = 0;
		String result = "";
		for ( int index = 0; index < generals.length; index++ ) {
			if ( generals[index].width == cityId ) {
				if ( generals[index].slot != -1 ) {
					total += generals[index].parent.health;
				}
			}
		}
		if ( total == 0 ) {
			result = game.data.questNames[0];
		} else if ( total > 0 && total < 2100 ) {
			result = game.data.questNames[1];
		} else if ( total > 2000 && total < 5100 ) {
			result = game.data.questNames[2];
		} else if ( total > 5000 ) {
			result = game.data.questNames[3];
		}
		return result;
	}

	/**
	 * Counts the owned generals in cityId and sums their health into totalPower. It then stores
	 * their indices in cityGenerals and replaces selected with a fresh all-false array of the same
	 * length. Both passes must use the same test so the second fills the array exactly.
	 */
	public void loadCityGenerals(byte cityId)
	{
		cityGeneralCount = 0;
		totalPower = 0;
		for ( int index = 0; index < generals.length; index++ ) {
			if ( generals[index].width == cityId ) {
				if ( generals[index].slot != -1 ) {
					cityGeneralCount++;
					totalPower += generals[index].parent.health;
				}
			}
		}
		cityGenerals = new byte[cityGeneralCount];
		selected = new boolean[cityGenerals.length];
		int count = 0;
		for ( int second = 0; second < generals.length; second++ ) {
			if ( generals[second].width == cityId ) {
				if ( generals[second].slot != -1 ) {
					cityGenerals[count] = generals[second].kind;
					count++;
				}
			}
		}
	}

	/**
	 * True while the city holds five or fewer owned generals; the result is passed to
	 * TacticsScreen as its first flag.
	 */
	public boolean canRecruit(byte cityId)
	{
		int count = 0;
		for ( int index = 0; index < generals.length; index++ ) {
			if ( generals[index].width == cityId ) {
				if ( generals[index].slot != -1 ) {
					count++;
				}
			}
		}
		if ( count > 5 ) {
			return false;
		}
		return true;
	}

	/**
	 * Phases 0, 1 and 2 give variantNames 0 to 2; any other value gives an empty name.
	 */
	public String getSeasonName(int season)
	{
		String name = "";
		switch ( season ) {
			case STATE_START :
				name = game.data.variantNames[0];
				break;
			case STATE_SEASON :
				name = game.data.variantNames[1];
				break;
			case STATE_SEASON_END :
				name = game.data.variantNames[2];
				break;
		}
		return name;
	}

	/**
	 * Called on every key press in the phase screens, so a warning caption disappears as soon as
	 * the player acts.
	 */
	public void clearKeys()
	{
		warnFirst = false;
		warnSecond = false;
	}

	/**
	 * Drops any leftover overlay and resets the frame counter and season name. The static tables
	 * are loaded unless restored is set; in that case the flag is cleared and the tables are left
	 * as they are.
	 */
	public void load()
	{
		if ( game.overlay != null ) {
			game.overlay = null;
		}
		if ( !restored ) {
			ensureLoaded();
		} else {
			restored = false;
		}
		frame = 0;
		seasonName = getSeasonName(phase);
	}

	/**
	 * Clears the canvas images and the season name; load sets the name again.
	 */
	public void release()
	{
		if ( game != null ) {
			game.clearImages();
		}
		seasonName = null;
	}

	/**
	 * Handles one key for the current state. Codes 48 to 57 are keypad digits 0 to 9. In most
	 * states -1 or 50 and -2 or 56 step the cursor back and forward, -3 or 52 and -4 or 54 step
	 * the tab arrow, -5, -6 and 53 confirm, and -7 goes back. Every path except the STATE_INTRO
	 * exit ends in changeCity(currentCity, true, key).
	 */
	public void keyPressed(int key)
	{
		switch ( state ) {
			case STATE_START :
			case STATE_SEASON :
			case STATE_SEASON_END :
				clearKeys();
				// In the three phase screens the digit keys pick actions, and the action a digit
				// starts depends on the phase. Costly actions check the current city's timeLimit
				// first and raise a warning when it is too low.
				switch ( key ) {
					case -6 :
					case 56 :
						cursor = 0;
						frame = 0;
						state = STATE_OPTIONS;
						break;
					case 49 :
						switch ( state ) {
							case STATE_START :
								// Key 1 in phase 0 needs more than 99, matching the 100 it later
								// costs; key 2 below needs more than 199 for its 200 charge.
								if ( cities[currentCity - 1].timeLimit > 99 ) {
									cursor = 0;
									frame = 0;
									state = STATE_TRADE_GOLD;
								} else {
									warnFirst = true;
									state = phase;
								}
								break;
							case STATE_SEASON :
								if ( cityGeneralCount > 0 ) {
									maxIndex = (byte) (game.data.flagNames.length - 1);
									cursor = 0;
									subCursor = 0;
									frame = 0;
									state = STATE_FORMATION;
								} else {
									warnSecond = true;
									state = phase;
								}
								break;
							case STATE_SEASON_END :
								// Key 1 in phase 2 needs 150; key 2 needs 500 plus at least one
								// reachable city that the player does not own.
								if ( cities[currentCity - 1].timeLimit > 149 ) {
									cursor = 0;
									frame = 0;
									state = STATE_RESOURCE;
								} else {
									warnFirst = true;
									state = phase;
								}
								break;
						}
						break;
					case 50 :
						switch ( state ) {
							case STATE_START :
								if ( cities[currentCity - 1].timeLimit > 199 ) {
									cursor = 0;
									frame = 0;
									state = STATE_TRADE_FOOD;
								} else {
									warnFirst = true;
									state = phase;
								}
								break;
							case STATE_SEASON :
								if ( cityGeneralCount > 0 ) {
									if ( findTargets(true) ) {
										cursor = 0;
										frame = 0;
										state = STATE_FIND_TARGETS;
									} else {
										warnSecond = true;
										state = phase;
									}
								} else {
									warnSecond = true;
									state = phase;
								}
								break;
							case STATE_SEASON_END :
								if ( cities[currentCity - 1].timeLimit > 499 ) {
									if ( findTargets(true) ) {
										cursor = 0;
										frame = 0;
										state = STATE_DEFEND;
									} else {
										warnFirst = true;
										state = phase;
									}
								} else {
									warnFirst = true;
									state = phase;
								}
								break;
						}
						break;
					case 51 :
						switch ( state ) {
							case STATE_START :
								cursor = 0;
								transferDirection = 2;
								// The exchange edits copies, so cancelling leaves the city
								// unchanged. Direction 2 keeps transferGold idle until a direction
								// key is held.
								goldAmount = cities[currentCity - 1].timeLimit;
								foodAmount = cities[currentCity - 1].delay;
								state = STATE_TRADE_DIRECT;
								break;
							case STATE_SEASON :
							case STATE_SEASON_END :
								cursor = 0;
								if ( findTargets(false) ) {
									state = STATE_ATTACK_CHOICE;
								} else {
									warnFirst = true;
									state = phase;
								}
								break;
						}
						break;
					case 52 :
						switch ( state ) {
							case STATE_START :
								cursor = 0;
								if ( findTargets(false) ) {
									state = STATE_ATTACK_CHOICE;
								} else {
									warnFirst = true;
									state = phase;
								}
								break;
							case STATE_SEASON :
								cursor = 0;
								transferDirection = 2;
								goldAmount = cities[currentCity - 1].timeLimit;
								foodAmount = cities[currentCity - 1].delay;
								state = STATE_TRADE_DIRECT;
								break;
							case STATE_SEASON_END :
								if ( cityGeneralCount > 0 ) {
									maxIndex = (byte) (game.data.flagNames.length - 1);
									cursor = 0;
									subCursor = 0;
									frame = 0;
									state = STATE_FORMATION;
								} else {
									warnSecond = true;
									state = phase;
								}
								break;
						}
						break;
					// Key 5 ends the turn by zeroing the action count; the next render sees it and
					// moves to the following city.
					case 53 :
						actionsLeft = 0;
						state = phase;
						break;
					case 54 :
						frame = 0;
						// The city list covers every city, so targets gets each city's kind rather
						// than the reachable subset that findTargets builds.
						targets = new byte[cities.length];
						for ( int second = 0; second < targets.length; second++ ) {
							targets[second] = cities[second].kind;
						}
						state = STATE_ATTACK_LIST;
						break;
					// Key 7 runs a random event with rolls starting at -3, so it can hurt as well
					// as help. The notice screen charges the action when its message ends.
					case 55 :
						frame = 0;
						message = applyEffect(currentCity, (byte) -3);
						showingMessage = true;
						state = STATE_NOTICE;
						break;
				}
				break;
			case STATE_SELECT :
			case STATE_ATTACK_LIST_PICK :
			case STATE_ATTACK_PICK :
			case STATE_DEFEND_PICK :
			case STATE_FORMATION :
			case STATE_TRANSFER_ARMY :
				switch ( key ) {
					case -7 :
						cursor = 0;
						subCursor = 0;
						if ( state == STATE_SELECT ) {
							state = STATE_FIND_TARGETS;
						} else {
							if ( state == STATE_TRANSFER_ARMY ) {
								state = STATE_ATTACK_CHOICE;
							} else {
								if ( state == STATE_ATTACK_LIST_PICK ||
										state == STATE_ATTACK_PICK ) {
									state = STATE_ATTACK_LIST;
								} else {
									if ( state == STATE_DEFEND_PICK ||
											state == STATE_FORMATION ) {
										state = phase;
									}
								}
							}
						}
						break;
					case -6 :
					case -5 :
					case 53 :
						switch ( subCursor ) {
							case 0 :
								switch ( state ) {
									case STATE_SELECT :
									case STATE_TRANSFER_ARMY :
										// Picking toggles a row; turning a row on is refused once
										// five rows are already picked.
										if ( selected[cursor] ) {
											selected[cursor] = false;
										} else {
											int count = 0;
											for ( int index = 0; index < selected.length; index++ ) {
												if ( selected[index] ) {
													count++;
												}
											}
											if ( count < 5 ) {
												selected[cursor] = true;
											}
										}
										break;
									case STATE_ATTACK_LIST_PICK :
										subCursor = 0;
										state = STATE_ATTACK_PICK;
										break;
									case STATE_ATTACK_PICK :
										cursor = 0;
										subCursor = 0;
										state = STATE_ATTACK_LIST_PICK;
										break;
									case STATE_FORMATION :
										selectedGeneral = cityGenerals[cursor];
										cursor = 0;
										frame = 0;
										state = STATE_ASSIGN;
										break;
									case STATE_DEFEND_PICK :
										// The chosen candidate row is kept in subCursor, which
										// STATE_ACT later uses to index candidates; the yes/no
										// cursor starts at 0.
										subCursor = cursor;
										cursor = 0;
										frame = 0;
										state = STATE_ACT;
										break;
								}
								break;
							case 1 :
								frame = 0;
								cursor = 0;
								subCursor = 0;
								switch ( state ) {
									case STATE_SELECT :
										// Confirming copies the picked rows, in list order, into
										// selectedGenerals. With nothing picked the state stays
										// STATE_SELECT with its cursors reset.
										int anySelected = 0;
										selectedCount = 0;
										for ( int index = 0; index < cityGenerals.length; index++ ) {
											if ( selected[index] ) {
												anySelected = 1;
												selectedCount++;
											}
										}
										if ( anySelected != 0 ) {
											selectedGenerals = new byte[selectedCount];
											int chosen = 0;
											for ( int pick = 0; pick < cityGenerals.length; pick++ ) {
												if ( selected[pick] ) {
													selectedGenerals[chosen] = cityGenerals[pick];
													chosen++;
												}
											}
											state = STATE_SELECT_DONE;
										}
										break;
									case STATE_ATTACK_LIST_PICK :
									case STATE_ATTACK_PICK :
										state = STATE_ATTACK_LIST;
										break;
									case STATE_DEFEND_PICK :
									case STATE_FORMATION :
										state = phase;
										break;
									case STATE_TRANSFER_ARMY :
										// Picked generals move to targetCity at once, and the
										// troop screen then starts with nothing sent.
										for ( int second = 0; second < cityGenerals.length; second++ ) {
											if ( selected[second] ) {
												generals[cityGenerals[second]].width = targetCity;
											}
										}
										transferredAmount = 0;
										state = STATE_TRANSFER_DONE;
										break;
								}
								break;
							case 2 :
								cursor = 0;
								subCursor = 0;
								if ( state == STATE_SELECT ) {
									state = STATE_FIND_TARGETS;
								} else if ( state == STATE_TRANSFER_ARMY ) {
									state = STATE_ATTACK_CHOICE;
								}
								break;
						}
						break;
					case -4 :
					case 54 :
						// The tab arrow wraps between 0 and maxIndex, which each list screen set
						// from its own tab labels when it was entered.
						if ( subCursor == maxIndex ) {
							subCursor = 0;
						} else {
							subCursor++;
						}
						break;
					case -3 :
					case 52 :
						if ( subCursor == 0 ) {
							subCursor = maxIndex;
						} else {
							subCursor--;
						}
						break;
					case -2 :
					case 56 :
						// Screens built from the city's own generals wrap over cityGenerals. The
						// pick screens wrap over candidates and ignore the key when it is null.
						if ( state == STATE_SELECT || state == STATE_FORMATION ||
								state == STATE_TRANSFER_ARMY ) {
							if ( cursor == cityGenerals.length - 1 ) {
								cursor = 0;
							} else {
								cursor++;
							}
						} else {
							if ( candidates != null ) {
								if ( cursor == candidates.length - 1 ) {
									cursor = 0;
								} else {
									cursor++;
								}
							}
						}
						break;
					case -1 :
					case 50 :
						if ( cursor == 0 ) {
							if ( state == STATE_SELECT || state == STATE_FORMATION ||
									state == STATE_TRANSFER_ARMY ) {
								cursor = (byte) (cityGenerals.length - 1);
							} else {
								if ( candidates != null ) {
									cursor = (byte) (candidates.length - 1);
								}
							}
						} else {
							cursor--;
						}
						break;
				}
				break;
			case STATE_SELECT_DONE :
			case STATE_MENU :
				switch ( key ) {
					case -7 :
						cursor = 0;
						subCursor = 0;
						state = STATE_SELECT;
						break;
					case -6 :
					case -5 :
					case 53 :
						switch ( subCursor ) {
							case 0 :
								frame = 0;
								if ( state == STATE_SELECT_DONE ) {
									state = STATE_MENU;
								} else {
									state = STATE_SELECT_DONE;
								}
								break;
							case 1 :
								subCursor = 0;
								// The tactics screen is built here but started only from the
								// popup's first entry. The second entry returns to the roster and
								// leaves this overlay in place.
								game.overlay = new TacticsScreen(game,
										canRecruit(targetCity), false, true);
								state = STATE_MENU_SUB;
								break;
							case 2 :
								cursor = 0;
								subCursor = 0;
								state = STATE_SELECT;
								break;
						}
						break;
					case -4 :
					case 54 :
						if ( subCursor == 2 ) {
							subCursor = 0;
						} else {
							subCursor++;
						}
						break;
					case -3 :
					case 52 :
						if ( subCursor == 0 ) {
							subCursor = 2;
						} else {
							subCursor--;
						}
						break;
					case -2 :
					case 56 :
						// In STATE_MENU, down and up trade a general's health against the city's
						// stores. Down drops 100 health and refunds speed to timeLimit and cost to
						// delay; up buys 100 health for the same amounts. A general at 500 with
						// speed 10 and cost 20, in a city holding 300 and 50, goes to 600 and
						// leaves 290 and 30.
						if ( state == STATE_SELECT_DONE ) {
							if ( cursor == selectedCount - 1 ) {
								cursor = 0;
							} else {
								cursor++;
							}
						} else {
							int health = generals[selectedGenerals[cursor]].parent.health;
							byte speed = generals[selectedGenerals[cursor]].parent.speed;
							byte cost = generals[selectedGenerals[cursor]].parent.cost;
							if ( health > 100 ) {
								health -= 100;
								generals[selectedGenerals[cursor]].parent.health = health;
								cities[currentCity - 1].timeLimit += speed;
								cities[currentCity - 1].delay += cost;
							}
						}
						break;
					case -1 :
					case 50 :
						if ( state == STATE_SELECT_DONE ) {
							if ( cursor == 0 ) {
								cursor = (byte) (selectedCount - 1);
							} else {
								cursor--;
							}
						} else {
							int health = generals[selectedGenerals[cursor]].parent.health;
							byte speed = generals[selectedGenerals[cursor]].parent.speed;
							byte cost = generals[selectedGenerals[cursor]].parent.cost;
							// Buying is refused at 1000 health or when either store cannot cover
							// its part.
							if ( health < 1000 ) {
								if ( cities[currentCity - 1].timeLimit >= speed ) {
									if ( cities[currentCity - 1].delay >= cost ) {
										health += 100;
										generals[selectedGenerals[cursor]].parent.health = health;
										cities[currentCity - 1].timeLimit -= speed;
										cities[currentCity - 1].delay -= cost;
									}
								}
							}
						}
						break;
				}
				break;
			case STATE_MENU_SUB :
				switch ( key ) {
					case -6 :
					case -5 :
					case 53 :
						switch ( subCursor ) {
							case 0 :
								// Starting the battle spends an action; the loading screen
								// switches to the overlay built when the roster was confirmed.
								frame = 0;
								cursor = 0;
								subCursor = 0;
								actionsLeft--;
								game.loadingScreen.begin(null, game.overlay, true);
								break;
							case 1 :
								cursor = 0;
								subCursor = 0;
								state = STATE_SELECT_DONE;
								break;
						}
						break;
					case -2 :
					case 56 :
						if ( subCursor == 1 ) {
							subCursor = 0;
						} else {
							subCursor++;
						}
						break;
					case -1 :
					case 50 :
						if ( subCursor == 0 ) {
							subCursor = 1;
						} else {
							subCursor--;
						}
						break;
				}
				break;
			case 8 :
				// Keys are ignored until the intro has passed frame 28 and the choice panel is
				// visible.
				if ( frame > 28 ) {
					switch ( key ) {
						case -6 :
						case -5 :
						case 53 :
							int faction = 2;
							if ( cursor == 0 ) {
								faction = 1;
							} else if ( cursor == 1 ) {
								faction = 0;
							}
							// The faction number comes from column 3 of the chosen table row, and
							// currentCity goes from 0 to 1 to begin the first turn.
							playerFaction = Byte.parseByte(cityTable[faction][3]);
							frame = 0;
							cursor = 0;
							changeCity(++currentCity, false, 0);
							break;
						case -7 :
							game.loadingScreen.begin(this, game.menuScreen, true);
							break;
						case -2 :
						case 56 :
							// cursor wraps across the three rows, 0 to 2.
							if ( cursor > 1 ) {
								cursor = 0;
							} else {
								cursor++;
							}
							break;
						case -1 :
						case 50 :
							if ( cursor < 1 ) {
								cursor = 2;
							} else {
								cursor--;
							}
							break;
					}
				}
				break;
			case STATE_TRADE_GOLD :
			case STATE_TRADE_FOOD :
			case STATE_TRADE_DIRECT :
			case STATE_ASSIGN :
			case STATE_RESOURCE :
			case STATE_ACT :
				switch ( key ) {
					case -6 :
					case -5 :
					case 53 :
						switch ( cursor ) {
							case 0 :
								cursor = 0;
								// frame 7 skips the opening animation, so the result caption shows
								// straight away.
								frame = 7;
								actionsLeft--;
								if ( state == STATE_TRADE_GOLD ) {
									// A roll of 5 gives (5 + 10) * 4 = 60 added to width, at a
									// cost of 100 timeLimit. The next branch adds the same kind of
									// roll to height for 200.
									amount = (game.randomInt(0, 10) + 10) * 4;
									cities[currentCity - 1].timeLimit -= 100;
									cities[currentCity - 1].width += amount;
									state = STATE_TRADE_GOLD_DONE;
								} else if ( state == STATE_TRADE_FOOD ) {
									amount = (game.randomInt(0, 10) + 10) * 4;
									cities[currentCity - 1].timeLimit -= 200;
									cities[currentCity - 1].height += amount;
									state = STATE_TRADE_FOOD_DONE;
								} else if ( state == STATE_TRADE_DIRECT ) {
									cities[currentCity - 1].timeLimit = goldAmount;
									cities[currentCity - 1].delay = foodAmount;
									state = phase;
								} else if ( state == STATE_ASSIGN ) {
									// The general gains randomInt(0, 9) * 100, trimmed so health
									// ends at no more than 1000: at 800, a roll of 5 gives 500,
									// cut to 200.
									amount = game.randomInt(0, 9) *
											100;
									if ( generals[selectedGeneral].parent.health +
											amount > 1000 ) {
										amount =
												1000 -
														generals[selectedGeneral].parent.health;
									}
									generals[selectedGeneral].parent.health +=
											amount;
									state = STATE_ASSIGN_DONE;
								} else if ( state == STATE_RESOURCE ) {
									cities[currentCity - 1].timeLimit -= 150;
									// Strength grows by the roll only while it is under 95. At 95
									// or more nothing is added and the caption shows 0.
									amount = game.randomInt(1, 5);
									if ( factionStrength[playerFaction] < 95 ) {
										factionStrength[playerFaction] += amount;
									} else {
										amount = 0;
									}
									state = STATE_RESOURCE_DONE;
								} else if ( state == STATE_ACT ) {
									cities[currentCity - 1].timeLimit -= 500;
									int success = 0;
									// An unowned general joins on a roll of 0 from randomInt(0,
									// 1). An owned one needs randomInt(0, 100 - strength) to
									// return 0, so the range is 0 to 10 at strength 90 and 0 to 50
									// at strength 50. On success the general moves to the current
									// city under the player and the city's list is reloaded.
									if ( generals[candidates[subCursor]].slot == -1 ) {
										if ( game.randomInt(0, 1) == 0 ) {
											success = 1;
										}
									} else if ( game.randomInt(0,
											100 -
													factionStrength[playerFaction]) == 0 ) {
										success = 1;
									}
									if ( success != 0 ) {
										generals[candidates[subCursor]].slot = playerFaction;
										generals[candidates[subCursor]].width =
												cities[currentCity - 1].kind;
										loadCityGenerals(currentCity);
										message = generals[candidates[subCursor]].label +
												game.data.outcomeLines[0];
									} else {
										message = generals[candidates[subCursor]].label +
												game.data.outcomeLines[1];
									}
									state = STATE_ACT_DONE;
								}
								break;
							case 1 :
								cursor = 0;
								frame = 0;
								state = phase;
								break;
						}
						break;
					case -4 :
					case 54 :
						if ( cursor == 1 ) {
							cursor = 0;
						} else {
							cursor++;
						}
						break;
					case -3 :
					case 52 :
						if ( cursor == 0 ) {
							cursor = 1;
						} else {
							cursor--;
						}
						break;
					case -2 :
					case 56 :
						// Only the exchange screen uses the vertical keys, choosing the direction
						// that transferGold applies each frame until the key is released.
						if ( state == STATE_TRADE_DIRECT ) {
							transferDirection = 0;
						}
						break;
					case -1 :
					case 50 :
						if ( state == STATE_TRADE_DIRECT ) {
							transferDirection = 1;
						}
						break;
				}
				break;
			case STATE_NEXT :
			default :
				break;
			case STATE_FIND_TARGETS :
			case STATE_ATTACK_LIST :
			case STATE_DEFEND :
			case STATE_ATTACK_CHOICE :
				switch ( key ) {
					case -7 :
						frame = 0;
						state = phase;
						break;
					case -6 :
					case -5 :
					case 53 :
						// targets holds one-based city numbers, which every branch below reads
						// through targetCity.
						targetCity = targets[cursor];
						cursor = 0;
						subCursor = 0;
						frame = 0;
						if ( state == STATE_FIND_TARGETS ) {
							// With owned generals in the target, the player picks an army. An
							// undefended target is taken at once for one action, and showFailure
							// displays the capture message for seven frames before returning to
							// phase.
							if ( collectCandidates((byte) 0) ) {
								loadCityGenerals(currentCity);
								maxIndex = (byte) (game.data.longNames.length - 1);
								state = STATE_SELECT;
							} else {
								actionsLeft--;
								message = game.data.buttonLabels[40] +
										cities[targetCity - 1].name;
								cities[targetCity - 1].level = playerFaction;
								showFailure = true;
								state = STATE_FIND_TARGETS;
							}
						} else if ( state == STATE_ATTACK_LIST ) {
							// The city list stores the target's troop rating and its full general
							// list, or null when there is none, for the info and pick screens.
							cityInfo = getTroopLevel(targetCity);
							if ( !collectCandidates((byte) 2) ) {
								candidates = null;
							}
							maxIndex = (byte) (game.data.glossary.length - 1);
							state = STATE_ATTACK_LIST_PICK;
						} else if ( state == STATE_DEFEND ) {
							if ( collectCandidates((byte) 2) ) {
								maxIndex = (byte) (game.data.flagNames.length - 1);
								state = STATE_DEFEND_PICK;
							} else {
								message = cities[targetCity - 1].name +
										game.data.outcomeLines[2];
								showFailure = true;
								state = STATE_DEFEND;
							}
						} else if ( state == STATE_ATTACK_CHOICE ) {
							// Moving troops costs an action even when no generals can go; in that
							// case the troop screen opens directly.
							loadCityGenerals(currentCity);
							actionsLeft--;
							if ( cityGeneralCount > 0 ) {
								maxIndex = (byte) (game.data.longNames.length - 1);
								state = STATE_TRANSFER_ARMY;
							} else {
								transferredAmount = 0;
								state = STATE_TRANSFER_DONE;
							}
						}
						break;
					case -4 :
					case -2 :
					case 54 :
					case 56 :
						// Both axes step through the same target list, wrapping at either end.
						if ( cursor == (byte) (targets.length - 1) ) {
							cursor = 0;
						} else {
							cursor++;
						}
						break;
					case -3 :
					case -1 :
					case 50 :
					case 52 :
						if ( cursor == 0 ) {
							cursor = (byte) (targets.length - 1);
						} else {
							cursor--;
						}
						break;
				}
				break;
			case STATE_TRANSFER_DONE :
				switch ( key ) {
					case -6 :
					case -5 :
					case 53 :
						frame = 0;
						state = phase;
						break;
					case -2 :
					case 56 :
						troopDirection = 1;
						break;
					case -1 :
					case 50 :
						troopDirection = 0;
						break;
				}
				break;
			case STATE_OPTIONS :
				switch ( key ) {
					case -6 :
					case -5 :
					case 53 :
						switch ( cursor ) {
							case 0 :
								frame = 0;
								cursor = 0;
								state = phase;
								break;
							case 1 :
								frame = 0;
								cursor = 0;
								// saveGame runs once here; the progress bar that follows only
								// plays for 20 frames before returning to phase.
								saveGame();
								state = STATE_SAVING;
								break;
							case 2 :
								game.loadingScreen.begin(this, game.menuScreen, true);
								break;
						}
						break;
					case -2 :
					case 56 :
						if ( cursor == (byte) (game.data.suffixes.length -
								1) ) {
							cursor = 0;
						} else {
							cursor++;
						}
						break;
					case -1 :
					case 50 :
						if ( cursor == 0 ) {
							cursor = (byte) (game.data.suffixes.length - 1);
						} else {
							cursor--;
						}
						break;
				}
				break;
			case STATE_CONQUER :
				// Any key resolves the conquest. If the player has no general in the target city,
				// the generals found by checkConquest move in and the city passes to the
				// attacker's owner. Otherwise startBattle opens a tactics battle over that city.
				int found = 0;
				for ( int index = 0; index < generals.length; index++ ) {
					if ( generals[index].width == targetCity &&
							generals[index].slot == playerFaction ) {
						found++;
						break;
					}
				}
				if ( found == 0 ) {
					for ( int index = 0; index < candidates.length; index++ ) {
						generals[candidates[index]].width = targetCity;
					}
					cities[targetCity - 1].level = cities[currentCity - 1].level;
					frame = 0;
					conquestReady = true;
					state = STATE_CONQUER;
				} else {
					startBattle(targetCity);
				}
				break;
			case STATE_INTRO :
				// After the first five frames any key leaves for the main menu, and the early
				// return skips the changeCity hook.
				if ( frame > 5 ) {
					game.loadingScreen.begin(this, game.menuScreen, true);
					return;
				}
				break;
		}
		changeCity(currentCity, true, key);
	}

	/**
	 * Setting the directions back to 2 stops the per-frame exchange or troop movement as soon as
	 * the key is released.
	 */
	public void keyReleased(int key)
	{
		if ( state == STATE_TRADE_DIRECT ) {
			transferDirection = 2;
		}
		if ( state == STATE_TRANSFER_DONE ) {
			troopDirection = 2;
		}
	}
}
