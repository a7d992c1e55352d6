/*
 * Runs a turn-based tactical battle on a tile grid: load builds the map from StageLoader and
 * places player and enemy units, render is called every frame and switches on state to draw the
 * field and move the phase on, and keyPressed/keyReleased turn key input into cursor moves, menu
 * choices and state changes. Each side spends a shared movesLeft pool on terrain movement costs;
 * moving into a neighbouring enemy opens a formation picker, after which playHitEffect and
 * startCombat settle the losses through computeDamage and drawBattleScene animates them soldier by
 * soldier. Enemy turns walk each living enemy once toward a reachable target chosen by
 * chooseEnemyTarget. When one side has no living units, endTurn writes the outcome into
 * worldScreen regions and tileNames and switches screens. All unit rows share the layout x, y,
 * roster slot, sprite set, defeated flag, and frameCounter is reset on each state change so it
 * counts frames within the current state.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Image;

public class TacticsScreen extends Screen {
	GameCanvas game;
	Image headerImage;
	Image menuImage;
	Image buttonImage;
	Image arrowImage;
	Image frameImage;
	Image panelImage;
	Image iconImage;
	Image portraitImage;
	StageLoader mapBuilder;
	/**
	 * Indexed [row][col]; each tile's type picks its sprite column in mapImage and its
	 * movementCost is what a step onto it deducts from movesLeft.
	 */
	Tile tiles[][];

	// unit definitions & state; each row holds x, y, roster slot, sprite set and a defeated flag
	int playerUnits[][];
	/**
	 * Same five-column layout as playerUnits; load gives every enemy sprite set 1 and every player
	 * unit sprite set 0, which is how findUnitAtCursor and drawUnitSprite tell the sides apart.
	 */
	int enemyUnits[][];

	/**
	 * Roster slots, one per unit, copied into column 2 of the unit rows by load; the slot indexes
	 * worldScreen.tileNames for label, stats and troop.
	 */
	byte playerTypes[];
	byte enemyTypes[];

	/**
	 * Whichever side started the fight, startCombat stores the player unit's roster slot here and
	 * the enemy's in defenderSlot, so drawBattleScene always draws the player's troop on the left
	 * and the enemy's on the right.
	 */
	byte attackerSlot;
	byte defenderSlot;
	/**
	 * One flag per enemy unit; render clears all of them when the enemy banner ends and
	 * nextUnactedEnemy sets them, so each living enemy gets at most one action per enemy turn.
	 */
	boolean enemyActed[];
	/**
	 * Index 0 holds soldiers lost by the player side and index 1 by the enemy side, each capped at
	 * the soldiers that side had, so the marking loops in startCombat can always find enough
	 * occupied rows.
	 */
	byte damageDealt[];
	/**
	 * Index 0 is the player roster slot wiped out in the last fight, index 1 the enemy slot, and
	 * -1 means that side lost nobody.
	 */
	byte killedSlots[];

	/**
	 * Index into playerUnits of the unit being moved or fighting; chosenEnemy below is the index
	 * into enemyUnits of the enemy acting or being attacked.
	 */
	int selectedPlayer;
	int chosenEnemy;
	/**
	 * Four entries for the tiles above, below, left and right of the cursor: the tile's
	 * movementCost, or -1 for a living own unit, or -2 for a living enemy; render zeroes them
	 * after each use.
	 */
	int neighborThreat[];
	/**
	 * Indexes enemyUnits while the player attacks and playerUnits while an enemy attacks.
	 */
	byte targetIndex;
	/**
	 * Pixel x,y nodes from the acting enemy's tile to its target's tile, one tile apart;
	 * playHitEffect drops it once the attack starts.
	 */
	int movePath[][];
	/**
	 * Counts playHitEffect calls for the current attack; the fourth call starts the combat and
	 * resets it to 0.
	 */
	int shakeFrames;
	/**
	 * Formation 0 to 3 picked by the player in state 9; it sets the layout bonus in computeDamage
	 * and the row offsets in startCombat.
	 */
	byte optionIndex;
	byte enemyLayout;
	/**
	 * Top-left pixel of the visible window; viewRight and viewBottom are kept at viewX + 192 and
	 * viewY + 216 by setCursor and scrollMap.
	 */
	int viewX;
	int viewRight;
	int viewY;
	int viewBottom;
	/**
	 * Cursor position in map pixels, always on a 24-pixel grid; drawCursor derives cursorCol and
	 * cursorRow from it.
	 */
	public short cursorX;
	public short cursorY;
	public short cursorCol;
	public short cursorRow;
	/**
	 * Map size in pixels, the StageLoader's column and row counts times 24.
	 */
	public short mapWidth;
	public short mapHeight;
	/**
	 * 0 moves up, 1 down, 2 left, 3 right and 4 stops; keyPressed sets it and keyReleased resets
	 * it to 4, and scrollMap applies it once per frame, so holding a key keeps stepping.
	 */
	public byte scrollDirection;
	public boolean playerTurn;
	public int subMenuIndex;
	/**
	 * Highlighted row of the command menu built from game.data.prefixes; keyPressed wraps it at
	 * both ends.
	 */
	public int menuCursor;
	public int spareCounter;
	public int spareValue;
	/**
	 * turnNumber grows by one at each player-turn banner; movesLeft is the pool the current side
	 * spends, set to 6 per unit (fallen ones included) when the banner ends.
	 */
	public int turnNumber;
	public int movesLeft;
	Image overlayImage;
	/**
	 * One entry per battle row 0 to 9: -1 for an empty row, otherwise the soldier's formation
	 * offset, multiplied by 5 pixels when drawn.
	 */
	int[] playerOffsets;
	int[] enemyOffsets;
	boolean introDone;
	/**
	 * Set true by advanceTurn when every enemy is defeated and false when every player unit is;
	 * render and endTurn read it to choose the outcome text and what to write back.
	 */
	boolean enemyDone;
	/**
	 * Constructor flags that add region text to the end-of-battle messages and decide, with
	 * playerSide, which ownership changes endTurn makes.
	 */
	boolean hasLeftNotice;
	boolean hasRightNotice;
	boolean playerSide;
	/**
	 * Drives the march position in drawBattleScene; it copies frameCounter each frame but is held
	 * at 5 during the pause.
	 */
	int introFrame;
	/**
	 * Rows whose soldier was lost in the current fight; drawBattleScene draws those soldiers
	 * flying away instead of standing.
	 */
	boolean[] playerMarked;
	boolean[] enemyMarked;
	int playerHits;
	int enemyHits;
	int fightFrame;
	byte selectedEnemy;
	/**
	 * Current position of each flying soldier; 0 means the flight has not started and
	 * drawBattleScene then seeds it from the standing position.
	 */
	int[] playerFlyX;
	int[] enemyFlyX;
	int[] playerFlyY;
	int[] enemyFlyY;
	/**
	 * Cleared when a battle scene is entered in state 6.
	 */
	Image sceneImage;
	Image backdropImage;

	public static final byte STEP_FRAMES = 30;
	public static final byte MOVE_FRAMES = 6;
	public static short marginX = 16;
	public static short marginY = 8;
	/**
	 * scrollMap steps by tileSize while the rest of the grid maths uses the literal 24, so the two
	 * have to stay equal.
	 */
	public static short tileSize = 24;
	private static final short NOTICE_SIZE = 8;
	private static final short maxSlots = 9;
	static final int cellSize = 24;
	private static final int modeNone = 0;
	private static final int modeMove = 1;

	private static final int stateIdle = 0;
	private static final int stateActive = 1;

	public static final byte terrainPlain = 0;
	public static final byte terrainForest = 1;
	public static final byte terrainHill = 2;
	public static final byte terrainWater = 3;
	public static final byte terrainRoad = 4;

	/**
	 * These numbers 0 to 13 are the state values that render and keyPressed switch on; the
	 * switches use the literals rather than these names.
	 */
	public static final byte phaseWorldMap = 0;
	public static final byte phasePlayerMove = 1;
	public static final byte phasePlayerMenu = 2;
	public static final byte phaseUnitInfo = 3;
	public static final byte phaseActionMenu = 4;
	public static final byte phaseEnemyMove = 5;
	public static final byte phaseLoad = 6;
	public static final byte phaseBattleStart = 7;
	public static final byte phaseBattle = 8;
	public static final byte phaseAttackPreview = 9;
	public static final byte phaseTargetPick = 10;
	public static final byte phaseAttackResult = 11;
	public static final byte phaseTurnEnd = 12;
	public static final byte phaseNotice = 13;

	/**
	 * Starts with the cursor at column 2, row 1 and a 192 by 216 pixel view; load must run before
	 * render because the unit arrays, tiles and neighborThreat are only created there.
	 */
	public TacticsScreen(GameCanvas game, boolean hasLeftNotice, boolean hasRightNotice,
			boolean playerSide) {
		this.game = game;
		this.cursorX = 48;
		this.cursorY = 24;
		this.cursorCol = 0;
		this.cursorRow = 0;
		this.viewRight = (short) (this.viewX + 192);
		this.viewBottom = 216;
		this.hasLeftNotice = hasLeftNotice;
		this.hasRightNotice = hasRightNotice;
		this.playerSide = playerSide;
	}

	public void render() {
		// Wraps at 100, and since every state change resets it to 0, the per-state thresholds
		// below count frames since entering that state.
		this.frameCounter = ++this.frameCounter % 100;
		// State 6 is a one-frame setup and state 7 paints its own full-screen background, so both
		// skip the tile map.
		if (this.state != 6 && this.state != 7) {
			this.drawMap();
		}

		String message;
		int i;
		switch (this.state) {
		// Pans the camera along the path between the selected player unit and the chosen enemy,
		// one tile per frame, before the side banner of state 2.
		case 0:
			this.drawUnits(true);
			this.moveAlongPath(this.playerTurn);
			break;
		case 1:
			this.drawUnits(false);
			this.drawCursor();
			this.scrollMap();
			break;
		case 2:
		case 12:
			this.drawUnits(true);
			// Battle over: enemyDone picks the win or loss message, shown until frame 21 when
			// endTurn leaves the screen.
			if (this.state == 12) {
				if (this.enemyDone) {
					message = this.game.data.hintLines[8];
					if (this.hasLeftNotice) {
						message = message + this.game.data.hintLines[16]
								+ this.game.worldScreen.regions[this.game.worldScreen.input - 1].tableRows;
					}
				} else {
					message = this.game.data.hintLines[9];
					if (this.hasRightNotice) {
						message = message + this.game.worldScreen.regions[this.game.worldScreen.input - 1].tableRows
								+ this.game.data.hintLines[17];
					}
				}

				this.game.worldScreen.showMessage(message, false);
				if (this.frameCounter > 20) {
					this.endTurn();
				}

				return;
			} else {
				int bannerColor;
				if (this.playerTurn) {
					message = this.game.data.hintLines[10];
					bannerColor = -1438366533;
				} else {
					message = this.game.data.hintLines[11];
					bannerColor = -1715780540;
				}

				this.game.drawButtonColor((String) null, 0, SCREEN_HEIGHT / 2 - 10, SCREEN_WIDTH, 20, bannerColor);
				if (this.frameCounter % 3 == 1) {
					this.game.graphics.setColor(4473924);
				} else {
					this.game.graphics.setColor(16777215);
				}

				this.game.graphics.setFont(this.game.smallFont);
				// Centres the text by assuming 12 pixels per character; a 6-character message
				// starts at SCREEN_WIDTH / 2 - 36.
				this.game.graphics.drawString(message, SCREEN_WIDTH / 2 - message.length() / 2 * 12, SCREEN_HEIGHT / 2 - 6, 0);
				// After 8 banner frames control passes to the side whose turn it is; a player turn
				// puts the cursor on the selected unit, or on the first living one if it fell.
				if (this.frameCounter > 7) {
					this.frameCounter = 0;
					if (this.playerTurn) {
						if (this.playerUnits[this.selectedPlayer][4] == 1) {
							for (i = 0; i < this.playerUnits.length; ++i) {
								if (this.playerUnits[i][4] == 0) {
									this.selectedPlayer = i;
									break;
								}
							}
						}

						this.setCursor(this.playerUnits[this.selectedPlayer][0], this.playerUnits[this.selectedPlayer][1]);
						++this.turnNumber;
						// Counts every row including fallen units, so 3 units give 18 moves.
						this.movesLeft = 6 * this.playerUnits.length;
						this.state = 1;
					} else {
						for (i = 0; i < this.enemyActed.length; ++i) {
							this.enemyActed[i] = false;
						}

						this.movesLeft = 6 * this.enemyUnits.length;
						this.state = 5;
					}
				}
				break;
			}
		case 3:
			this.drawMapOverlay();
			// findUnitAtCursor also selects the player unit under the cursor, which the info panel
			// then shows.
			this.drawMenuPanel(this.findUnitAtCursor());
			break;
		case 4:
			this.drawMapOverlay();
			this.drawCursor();
			// Both drawThreatMarkers and scrollMap read neighborThreat, so it is filled first and
			// zeroed afterwards to keep the values from leaking into the next frame.
			this.computeNeighborThreat();
			this.drawThreatMarkers();
			this.drawTurnInfo();
			this.scrollMap();

			for (i = 0; i < this.neighborThreat.length; ++i) {
				this.neighborThreat[i] = 0;
			}
			break;
		case 5:
			this.drawUnits(true);
			// runEnemyTurn resets frameCounter, so enemy actions are spaced at least four frames
			// apart.
			if (this.frameCounter > 3) {
				this.runEnemyTurn();
			}
			break;
		case 6:
			this.sceneImage = null;
			this.backdropImage = null;
			this.frameCounter = 0;
			this.state = 7;
			break;
		case 7:
			this.drawBattleScene();
			break;
		case 8:
			for (i = 0; i < this.playerUnits.length; ++i) {
				if (this.playerUnits[i][4] == 0) {
					this.drawUnitSprite(this.playerUnits[i][0] - this.viewX, this.playerUnits[i][1] - this.viewY,
							this.game.worldScreen.tileNames[this.playerUnits[i][2]].troop.type, false,
							this.playerUnits[i][3]);
				}
			}

			for (i = 0; i < this.enemyUnits.length; ++i) {
				// The enemy standing on the cursor is the one walking, and drawMovingEnemy draws
				// it.
				if (this.enemyUnits[i][4] == 0 && (this.enemyUnits[i][0] != this.cursorX || this.enemyUnits[i][1] != this.cursorY)) {
					this.drawUnitSprite(this.enemyUnits[i][0] - this.viewX, this.enemyUnits[i][1] - this.viewY,
							this.game.worldScreen.tileNames[this.enemyUnits[i][2]].troop.type, true,
							this.enemyUnits[i][3]);
				}
			}

			this.drawMovingEnemy();
			break;
		case 9:
		case 10:
			this.drawUnits(false);
			// hintLines[12] holds a three-character label per formation; optionIndex 2 shows
			// characters 6 to 8.
			message = this.game.data.hintLines[12];
			this.game.drawButton(this.game.data.hintLines[13]
					+ message.substring(this.optionIndex * 3, this.optionIndex * 3 + 3), 0, SCREEN_HEIGHT - 15, SCREEN_WIDTH, 15);
			if (this.state == 9) {
				this.drawUnitStats(this.playerUnits, this.selectedPlayer, false);
				this.drawUnitStats(this.enemyUnits, this.targetIndex, true);

				// Four formation icons 46 pixels apart; the fourth reuses the second frame of
				// lineup3Image drawn through drawTransformedImage, and lineup2Image then marks the
				// chosen one.
				for (i = 0; i < 4; ++i) {
					this.game.drawImageAt(4 + 46 * i, 88, this.game.menuScreen.lineup1Image.getWidth(),
							this.game.menuScreen.lineup1Image.getHeight(), 0, 0, this.game.menuScreen.lineup1Image);
					if (i != 3) {
						this.game.drawImageAt(8 + 46 * i, 94, this.game.menuScreen.lineup3Image.getWidth() / 3,
								this.game.menuScreen.lineup3Image.getHeight(), i * 21, 0,
								this.game.menuScreen.lineup3Image);
					} else {
						this.game.drawTransformedImage(8 + 46 * i, 94,
								this.game.menuScreen.lineup3Image.getWidth() / 3,
								this.game.menuScreen.lineup3Image.getHeight(), 21, 0, this.game.menuScreen.lineup3Image,
								8192);
					}
				}

				this.game.drawImageAt(4 + this.optionIndex * 46, 88, this.game.menuScreen.lineup1Image.getWidth(),
						this.game.menuScreen.lineup1Image.getHeight(), 0, 0, this.game.menuScreen.lineup2Image);
			}

			if (this.state == 10) {
				// State 10 plays the attack animation from the moving unit toward the chosen
				// enemy; its fourth frame starts the combat.
				this.playHitEffect(this.cursorX, this.cursorY, this.enemyUnits[this.targetIndex][0], this.enemyUnits[this.targetIndex][1]);
			}
			break;
		case 11:
			for (i = 0; i < this.playerUnits.length; ++i) {
				// Units matched by roster slot in killedSlots are left to drawAttackResult, which
				// blinks them.
				if (this.playerUnits[i][4] == 0 && this.playerUnits[i][2] != this.killedSlots[0]) {
					this.drawUnitSprite(this.playerUnits[i][0] - this.viewX, this.playerUnits[i][1] - this.viewY,
							this.game.worldScreen.tileNames[this.playerUnits[i][2]].troop.type, false,
							this.playerUnits[i][3]);
				}
			}

			for (i = 0; i < this.enemyUnits.length; ++i) {
				if (this.enemyUnits[i][4] == 0 && this.enemyUnits[i][2] != this.killedSlots[1]) {
					this.drawUnitSprite(this.enemyUnits[i][0] - this.viewX, this.enemyUnits[i][1] - this.viewY,
							this.game.worldScreen.tileNames[this.enemyUnits[i][2]].troop.type, false,
							this.enemyUnits[i][3]);
				}
			}

			if (this.killedSlots != null) {
				this.drawAttackResult();
			}

			// After 11 frames the wiped-out units get defeated flag 1 and advanceTurn decides the
			// next phase.
			if (this.frameCounter > 10) {
				this.frameCounter = 0;
				if (this.killedSlots[0] != -1) {
					for (i = 0; i < this.playerUnits.length; ++i) {
						if (this.playerUnits[i][2] == this.killedSlots[0]) {
							this.playerUnits[i][4] = 1;
							break;
						}
					}
				}

				if (this.killedSlots[1] != -1) {
					for (i = 0; i < this.enemyUnits.length; ++i) {
						if (this.enemyUnits[i][2] == this.killedSlots[1]) {
							this.enemyUnits[i][4] = 1;
							break;
						}
					}
				}

				this.advanceTurn();
			}
			break;
		// Retreat sequence: a general notice for 10 frames, then a side-specific message, and
		// endTurn at frame 20.
		case 13:
			if (this.frameCounter < 10) {
				this.game.worldScreen.showMessage(this.game.data.hintLines[14], false);
			} else if (!this.playerSide) {
				if (this.frameCounter < 20) {
					message = this.game.data.hintLines[18];
					if (this.hasRightNotice) {
						message = message + this.game.worldScreen.regions[this.game.worldScreen.input - 1].tableRows
								+ this.game.data.hintLines[17];
					}

					this.game.worldScreen.showMessage(message, false);
				} else {
					this.endTurn();
				}
			} else if (this.selectedEnemy == -1) {
				this.endTurn();
			} else if (this.frameCounter < 20) {
				message = this.game.worldScreen.tileNames[this.playerUnits[this.selectedEnemy][2]].label
						+ this.game.data.hintLines[15];
				this.game.worldScreen.showMessage(message, false);
			} else {
				this.endTurn();
			}
			break;
		default:
			break;
		}

	}

	/**
	 * Player sprites always animate; enemies animate only when the flag is true, so in state 1
	 * they stand still while the player moves the cursor.
	 */
	public void drawUnits(boolean animateEnemies) {
		int i;
		for (i = 0; i < this.playerUnits.length; ++i) {
			if (this.playerUnits[i][4] == 0) {
				this.drawUnitSprite(this.playerUnits[i][0] - this.viewX, this.playerUnits[i][1] - this.viewY,
						this.game.worldScreen.tileNames[this.playerUnits[i][2]].troop.type, true, this.playerUnits[i][3]);
			}
		}

		for (i = 0; i < this.enemyUnits.length; ++i) {
			if (this.enemyUnits[i][4] == 0) {
				this.drawUnitSprite(this.enemyUnits[i][0] - this.viewX, this.enemyUnits[i][1] - this.viewY,
						this.game.worldScreen.tileNames[this.enemyUnits[i][2]].troop.type, animateEnemies, this.enemyUnits[i][3]);
			}
		}

	}

	/**
	 * Leaves out any unit on the cursor tile, because drawCursor or drawMenuPanel draws that tile
	 * itself in the states that call this.
	 */
	public void drawMapOverlay() {
		int i;
		for (i = 0; i < this.playerUnits.length; ++i) {
			if (this.playerUnits[i][4] == 0 && (this.playerUnits[i][0] != this.cursorX || this.playerUnits[i][1] != this.cursorY)) {
				this.drawUnitSprite(this.playerUnits[i][0] - this.viewX, this.playerUnits[i][1] - this.viewY,
						this.game.worldScreen.tileNames[this.playerUnits[i][2]].troop.type, false,
						this.playerUnits[i][3]);
			}
		}

		for (i = 0; i < this.enemyUnits.length; ++i) {
			if (this.enemyUnits[i][4] == 0 && (this.enemyUnits[i][0] != this.cursorX || this.enemyUnits[i][1] != this.cursorY)) {
				this.drawUnitSprite(this.enemyUnits[i][0] - this.viewX, this.enemyUnits[i][1] - this.viewY,
						this.game.worldScreen.tileNames[this.enemyUnits[i][2]].troop.type, false,
						this.enemyUnits[i][3]);
			}
		}

	}

	/**
	 * Writes the result back to the world map; worldScreen.input is a 1-based region number, hence
	 * input - 1 when indexing regions.
	 */
	public void endTurn() {
		this.game.worldScreen.frameCounter = 0;
		int i;
		if (this.playerSide) {
			// Enemies wiped out: the region goes to currentOwner and each surviving player unit
			// takes the faction of enemy unit 0.
			if (this.enemyDone && this.hasLeftNotice) {
				this.game.worldScreen.regions[this.game.worldScreen.input - 1].owner = this.game.worldScreen.currentOwner;

				for (i = 0; i < this.playerUnits.length; ++i) {
					if (this.playerUnits[i][4] == 0) {
						this.game.worldScreen.tileNames[this.playerUnits[i][2]].faction = this.game.worldScreen.tileNames[this.enemyUnits[0][2]].faction;
					}
				}
			}

			this.game.worldScreen.state = 1;
			if (this.game.worldScreen.pendingAction != 0) {
				this.game.worldScreen.selectRegion(this.game.worldScreen.targetRegion);
			}
		} else {
			if (this.hasRightNotice) {
				// Player side wiped out: the region takes the owner of targetRegion and surviving
				// enemies take player unit 0's faction.
				if (!this.enemyDone) {
					this.game.worldScreen.regions[this.game.worldScreen.input - 1].owner = this.game.worldScreen.regions[this.game.worldScreen.targetRegion - 1].owner;

					for (i = 0; i < this.enemyUnits.length; ++i) {
						if (this.enemyUnits[i][4] == 0) {
							this.game.worldScreen.tileNames[this.enemyUnits[i][2]].faction = this.game.worldScreen.tileNames[this.playerUnits[0][2]].faction;
						}
					}
				}
			} else {
				this.game.worldScreen.selectRegion(this.game.worldScreen.input);
			}

			this.game.worldScreen.state = 14;
		}

		this.game.loadingScreen.transition(this, this.game.worldScreen, true);
	}

	/**
	 * Leaves every living player unit with one soldier (troop.state 100). Off playerSide it clears
	 * their defender links and returns -1; otherwise it may return the slot of a random living unit.
	 */
	public byte chooseSoleAttacker() {
		int aliveCount = 0;
		int i;
		for (i = 0; i < this.playerUnits.length; ++i) {
			if (this.playerUnits[i][4] == 0) {
				++aliveCount;
				this.game.worldScreen.tileNames[this.playerUnits[i][2]].troop.state = 100;
			}
		}

		if (!this.playerSide) {
			for (i = 0; i < this.playerUnits.length; ++i) {
				if (this.playerUnits[i][4] == 0) {
					++aliveCount;
					this.game.worldScreen.tileNames[this.playerUnits[i][2]].defender = -1;
				}
			}

			return -1;
		} else {
			// Example: units 0 and 2 alive, unit 1 fallen, roll 1; i = 1 is fallen so pick becomes
			// 2, the loop then checks unit 2, which is alive, and the result is index 2.
			int pick = this.game.randomInt(0, aliveCount - 1);
			// The roll counts living units only, so each fallen slot up to the pick moves it one on.
			for (i = 0; i <= pick; ++i) {
				if (this.playerUnits[i][4] != 0) {
					++pick;
				}
			}
			// Only with more than one living unit, and only when randomInt(0, 2) returns 0, is a
			// unit singled out.
			if (aliveCount > 1 && this.game.randomInt(0, 2) == 0) {
				this.game.worldScreen.tileNames[this.playerUnits[pick][2]].defender = -1;
				return (byte) pick;
			} else {
				return -1;
			}
		}
	}

	public void drawAttackResult() {
		int i;
		// Lost player units blink on even frames with their text in the bottom bar; lost enemy
		// units blink the same way with text in the top bar.
		if (this.killedSlots[0] != -1) {
			for (i = 0; i < this.playerUnits.length; ++i) {
				if (this.playerUnits[i][4] == 0 && this.playerUnits[i][2] == this.killedSlots[0]
						&& this.frameCounter % 2 == 0) {
					this.drawUnitSprite(this.playerUnits[i][0] - this.viewX, this.playerUnits[i][1] - this.viewY,
							this.game.worldScreen.tileNames[this.playerUnits[i][2]].troop.type, true,
							this.playerUnits[i][3]);
				}
			}

			this.game.drawButton(this.game.worldScreen.tileNames[this.killedSlots[0]].label
					+ this.game.data.hintLines[0], 0, SCREEN_HEIGHT - 12 - 3, SCREEN_WIDTH, 15);
		}

		if (this.killedSlots[1] != -1) {
			for (i = 0; i < this.enemyUnits.length; ++i) {
				if (this.enemyUnits[i][4] == 0 && this.enemyUnits[i][2] == this.killedSlots[1]
						&& this.frameCounter % 2 == 0) {
					this.drawUnitSprite(this.enemyUnits[i][0] - this.viewX, this.enemyUnits[i][1] - this.viewY,
							this.game.worldScreen.tileNames[this.enemyUnits[i][2]].troop.type, true,
							this.enemyUnits[i][3]);
				}
			}

			this.game.drawButton((String) null, 0, 0, SCREEN_WIDTH, 15);
			int textX = SCREEN_WIDTH - 74;
			// Labels longer than two characters start 12 pixels further left.
			if (this.game.worldScreen.tileNames[this.killedSlots[1]].label.length() > 2) {
				textX = SCREEN_WIDTH - 86;
			}

			this.game.graphics.drawString(this.game.worldScreen.tileNames[this.killedSlots[1]].label
					+ this.game.data.hintLines[0], textX, 1, 0);
		}

	}

	/**
	 * Timeline: frames 0 to 4 march the two lines in, frames 5 to 10 hold them, at frame 11 the
	 * counter rewinds to 5 and they march on; from frame 15 the fight animates and lost soldiers
	 * fly off, from 18 the loss banners show, and at 34 the scene ends.
	 */
	public void drawBattleScene() {
		this.introFrame = this.frameCounter;

		int i;
		// The 59-pixel background is tiled three times across the screen.
		for (i = 0; i < 3; ++i) {
			this.game.graphics.drawImage(this.game.menuScreen.fightBkImage, i * 59, 0, 0);
		}

		if (this.frameCounter > 17) {
			this.game.drawButton((String) null, 0, 0, SCREEN_WIDTH, 15);
			this.game.graphics.drawString(this.game.data.hintLines[1]
					+ this.damageDealt[1] * 100 + this.game.data.hintLines[3], SCREEN_WIDTH - 78, 1, 0);
			this.game.drawButton(this.game.data.hintLines[2] + this.damageDealt[0] * 100
					+ this.game.data.hintLines[3], 0, SCREEN_HEIGHT - 12 - 3, SCREEN_WIDTH, 15);
		}

		if (this.frameCounter > 33) {
			this.frameCounter = 0;
			// Nobody wiped out means straight on to advanceTurn; otherwise state 11 blinks the
			// lost units first.
			if (this.killedSlots[0] == -1 && this.killedSlots[1] == -1) {
				this.advanceTurn();
			} else {
				this.state = 11;
			}
			return;
		}

		// both lines march in for the first frames, then hold position
		if (!this.introDone) {
			if (this.frameCounter > 10) {
				this.frameCounter = 5;
				this.introFrame = 5;
				this.introDone = true;
			} else if (this.frameCounter > 4) {
				this.introFrame = 5;
			}
		}

		// fightFrame counts fight frames and drives the flight arcs below.
		if (this.frameCounter > 14) {
			this.fightFrame++;
		}

		// soldiers that were hit fly off the field
		for (i = 9; i >= 0; --i) {
			// Frames divisible by 5 neither draw nor move the flying soldiers, which makes them
			// flicker.
			if (this.frameCounter > 14 && this.frameCounter % 5 != 0) {
				if (this.playerMarked[i]) {
					if (this.playerFlyX[i] == 0) {
						// Starts from the standing position: at introFrame 20 and offset 8 this is
						// 400 / 4 + 40 = 140.
						this.playerFlyX[i] = this.introFrame * this.introFrame / 4 + this.playerOffsets[i] * 5;
					}

					if (this.playerFlyY[i] == 0) {
						this.playerFlyY[i] = 50 + i * 10;
					}

					this.playerFlyX[i] -= this.fightFrame / 5;
					// Rise per frame is 4 - fightFrame² / 50: at fightFrame 10 it climbs 2, at 15
					// it stops, at 16 it falls by 1, so each soldier arcs up and then drops.
					this.playerFlyY[i] -= 4 - this.fightFrame * this.fightFrame / 50;
					this.game.drawTransformedImage(this.playerFlyX[i], this.playerFlyY[i], 24, 24, 0, 0,
							this.game.menuScreen.mapImage, 8192);
				}

				if (this.enemyMarked[i]) {
					if (this.enemyFlyX[i] == 0) {
						this.enemyFlyX[i] = SCREEN_WIDTH - 20 - this.enemyOffsets[i] * 5 - this.introFrame * this.introFrame / 7;
					}

					if (this.enemyFlyY[i] == 0) {
						this.enemyFlyY[i] = 50 + i * 10;
					}

					this.enemyFlyX[i] += this.fightFrame / 5;
					this.enemyFlyY[i] -= 4 - this.fightFrame * this.fightFrame / 50;
					this.game.drawImageAt(this.enemyFlyX[i], this.enemyFlyY[i], 24, 24, 624, 0,
							this.game.menuScreen.mapImage);
				}
			}
		}

		// Standing soldiers switch between two sprite columns every two frames; for troop type 20
		// the player uses columns 6 and 5 and the enemy columns 20 and 21.
		for (i = 0; i < 10; ++i) {
			if (this.frameCounter > 14) {
				if (this.frameCounter / 2 % 2 == 0) {
					// After frame 14 lost soldiers are drawn only by the flight loop above.
					if (!this.playerMarked[i] && this.playerOffsets[i] != -1) {
						this.game.drawTransformedImage(this.introFrame * this.introFrame / 4 + this.playerOffsets[i] * 5, 50 + i * 10,
								24, 24, (26 - this.game.worldScreen.tileNames[this.attackerSlot].troop.type) * 24, 0,
								this.game.menuScreen.mapImage, 8192);
					}

					if (!this.enemyMarked[i] && this.enemyOffsets[i] != -1) {
						this.game.drawImageAt(
								SCREEN_WIDTH - 20 - this.enemyOffsets[i] * 5 - this.introFrame * this.introFrame / 7, 50 + i * 10, 24,
								24, this.game.worldScreen.tileNames[this.defenderSlot].troop.type * 24, 0,
								this.game.menuScreen.mapImage);
					}
				} else {
					if (!this.playerMarked[i] && this.playerOffsets[i] != -1) {
						this.game.drawTransformedImage(this.introFrame * this.introFrame / 4 + this.playerOffsets[i] * 5, 50 + i * 10,
								24, 24, (25 - this.game.worldScreen.tileNames[this.attackerSlot].troop.type) * 24, 0,
								this.game.menuScreen.mapImage, 8192);
					}

					if (!this.enemyMarked[i] && this.enemyOffsets[i] != -1) {
						this.game.drawImageAt(
								SCREEN_WIDTH - 20 - this.enemyOffsets[i] * 5 - this.introFrame * this.introFrame / 7, 50 + i * 10, 24,
								24, (this.game.worldScreen.tileNames[this.defenderSlot].troop.type + 1) * 24, 0,
								this.game.menuScreen.mapImage);
					}
				}
			} else if (this.frameCounter / 2 % 2 == 0) {
				if (this.playerOffsets[i] != -1) {
					this.game.drawTransformedImage(this.introFrame * this.introFrame / 4 + this.playerOffsets[i] * 5, 50 + i * 10, 24,
							24, (26 - this.game.worldScreen.tileNames[this.attackerSlot].troop.type) * 24, 0,
							this.game.menuScreen.mapImage, 8192);
				}

				if (this.enemyOffsets[i] != -1) {
					this.game.drawImageAt(
							SCREEN_WIDTH - 20 - this.enemyOffsets[i] * 5 - this.introFrame * this.introFrame / 7, 50 + i * 10, 24,
							24, this.game.worldScreen.tileNames[this.defenderSlot].troop.type * 24, 0,
							this.game.menuScreen.mapImage);
				}
			} else {
				if (this.playerOffsets[i] != -1) {
					this.game.drawTransformedImage(this.introFrame * this.introFrame / 4 + this.playerOffsets[i] * 5, 50 + i * 10, 24,
							24, (25 - this.game.worldScreen.tileNames[this.attackerSlot].troop.type) * 24, 0,
							this.game.menuScreen.mapImage, 8192);
				}

				if (this.enemyOffsets[i] != -1) {
					this.game.drawImageAt(
							SCREEN_WIDTH - 20 - this.enemyOffsets[i] * 5 - this.introFrame * this.introFrame / 7, 50 + i * 10, 24,
							24, (this.game.worldScreen.tileNames[this.defenderSlot].troop.type + 1) * 24, 0,
							this.game.menuScreen.mapImage);
				}
			}
		}

	}

	/**
	 * Picks the phase after an action: state 12 if either side has no living unit, a side change
	 * through state 0 when movesLeft is spent, else another move for the same side.
	 */
	public void advanceTurn() {
		int firstPlayer = -1;

		int i;
		for (i = 0; i < this.playerUnits.length; ++i) {
			if (this.playerUnits[i][4] == 0) {
				firstPlayer = i;
				break;
			}
		}

		if (firstPlayer == -1) {
			this.enemyDone = false;
			this.state = 12;
		} else {
			int firstEnemy = -1;

			for (i = 0; i < this.enemyUnits.length; ++i) {
				if (this.enemyUnits[i][4] == 0) {
					firstEnemy = i;
					break;
				}
			}

			if (firstEnemy == -1) {
				this.enemyDone = true;
				this.state = 12;
			} else if (this.playerTurn) {
				if (this.movesLeft <= 0) {
					this.playerTurn = false;
					this.frameCounter = 0;
					this.state = 0;
				} else {
					// If the selected unit fell, selection moves to the first living player unit.
					if (this.playerUnits[this.selectedPlayer][4] == 1) {
						int nextAlive = 0;

						for (i = 0; i < this.playerUnits.length; ++i) {
							if (this.playerUnits[i][4] == 0) {
								nextAlive = i;
								break;
							}
						}

						if (nextAlive == this.selectedPlayer) {
							this.enemyDone = false;
							this.state = 12;
							return;
						}

						this.selectedPlayer = nextAlive;
					}

					this.setCursor(this.playerUnits[this.selectedPlayer][0], this.playerUnits[this.selectedPlayer][1]);
					this.state = 1;
				}
			} else if (this.movesLeft <= 0) {
				this.playerTurn = true;
				this.frameCounter = 0;
				this.state = 0;
			} else {
				this.frameCounter = 0;
				this.state = 5;
			}

		}
	}

	public void computeNeighborThreat() {
		int i;
		// The cursor's own column and row come from dividing its pixel position by 24.
		if (this.cursorY / 24 == 0) {
			this.neighborThreat[0] = this.tiles[0][this.cursorX / 24].movementCost;
		} else {
			this.neighborThreat[0] = this.tiles[this.cursorY / 24 - 1][this.cursorX / 24].movementCost;
		}

		// At a map edge the missing neighbour takes the cost of the unit's own tile, so marker and
		// step logic never index outside tiles.
		if (this.cursorY / 24 == this.tiles.length - 1) {
			this.neighborThreat[1] = this.tiles[this.cursorY / 24][this.cursorX / 24].movementCost;
		} else {
			this.neighborThreat[1] = this.tiles[this.cursorY / 24 + 1][this.cursorX / 24].movementCost;
		}

		if (this.cursorX / 24 == 0) {
			this.neighborThreat[2] = this.tiles[this.cursorY / 24][0].movementCost;
		} else {
			this.neighborThreat[2] = this.tiles[this.cursorY / 24][this.cursorX / 24 - 1].movementCost;
		}

		if (this.cursorX / 24 == this.tiles[0].length - 1) {
			this.neighborThreat[3] = this.tiles[this.cursorY / 24][this.cursorX / 24].movementCost;
		} else {
			this.neighborThreat[3] = this.tiles[this.cursorY / 24][this.cursorX / 24 + 1].movementCost;
		}

		// -1 marks a neighbouring own unit, -2 a neighbouring enemy
		for (i = 0; i < this.playerUnits.length; ++i) {
			// The unit on the cursor is the one moving, so it is left out.
			if (this.playerUnits[i][4] == 0 && (this.playerUnits[i][0] != this.cursorX || this.playerUnits[i][1] != this.cursorY)) {
				if (this.playerUnits[i][1] == this.cursorY - 24 && this.playerUnits[i][0] == this.cursorX) {
					this.neighborThreat[0] = -1;
				} else if (this.playerUnits[i][1] == this.cursorY + 24 && this.playerUnits[i][0] == this.cursorX) {
					this.neighborThreat[1] = -1;
				} else if (this.playerUnits[i][0] == this.cursorX - 24 && this.playerUnits[i][1] == this.cursorY) {
					this.neighborThreat[2] = -1;
				} else if (this.playerUnits[i][0] == this.cursorX + 24 && this.playerUnits[i][1] == this.cursorY) {
					this.neighborThreat[3] = -1;
				}
			}
		}

		// Enemies are checked after own units, so an enemy mark of -2 replaces anything set
		// before.
		for (i = 0; i < this.enemyUnits.length; ++i) {
			if (this.enemyUnits[i][4] == 0) {
				if (this.enemyUnits[i][1] == this.cursorY - 24 && this.enemyUnits[i][0] == this.cursorX) {
					this.neighborThreat[0] = -2;
				} else if (this.enemyUnits[i][1] == this.cursorY + 24 && this.enemyUnits[i][0] == this.cursorX) {
					this.neighborThreat[1] = -2;
				} else if (this.enemyUnits[i][0] == this.cursorX - 24 && this.enemyUnits[i][1] == this.cursorY) {
					this.neighborThreat[2] = -2;
				} else if (this.enemyUnits[i][0] == this.cursorX + 24 && this.enemyUnits[i][1] == this.cursorY) {
					this.neighborThreat[3] = -2;
				}
			}
		}

	}

	public void drawMovingEnemy() {
		// Advances one node every three frames and stops on the next-to-last node, the tile beside
		// the target; with 4 nodes it shows nodes 0 to 2 over frames 0 to 8 and attacks from node
		// 2 toward node 3 from frame 9.
		if (this.frameCounter / 3 < this.movePath.length - 1) {
			this.enemyUnits[this.chosenEnemy][0] = this.movePath[this.frameCounter / 3][0];
			this.enemyUnits[this.chosenEnemy][1] = this.movePath[this.frameCounter / 3][1];
			this.setCursor(this.enemyUnits[this.chosenEnemy][0], this.enemyUnits[this.chosenEnemy][1]);
			this.drawUnitSprite(this.enemyUnits[this.chosenEnemy][0] - this.viewX,
					this.enemyUnits[this.chosenEnemy][1] - this.viewY,
					this.game.worldScreen.tileNames[this.enemyUnits[this.chosenEnemy][2]].troop.type, true,
					this.enemyUnits[this.chosenEnemy][3]);
		} else {
			this.drawUnitSprite(this.enemyUnits[this.chosenEnemy][0] - this.viewX,
					this.enemyUnits[this.chosenEnemy][1] - this.viewY,
					this.game.worldScreen.tileNames[this.enemyUnits[this.chosenEnemy][2]].troop.type, true,
					this.enemyUnits[this.chosenEnemy][3]);
			this.playHitEffect(this.movePath[this.movePath.length - 2][0], this.movePath[this.movePath.length - 2][1],
					this.movePath[this.movePath.length - 1][0], this.movePath[this.movePath.length - 1][1]);
		}

	}

	/**
	 * Returns soldiers lost by second in index 0 and by first in index 1, one soldier being 100 of
	 * troop.state; first's damage gets the type bonus and full layout bonus, second's gets the
	 * layout bonus minus 100.
	 */
	public byte[] computeDamage(byte first, byte second) {
		byte[] damage = new byte[2];
		byte typeBonus = 0;
		int layoutBonus = 0;
		int firstAttackRank = 0;
		int firstDefenseRank = 0;
		int secondAttackRank = 0;
		int secondDefenseRank = 0;
		// some troop types get a bonus against the next type
		switch (this.game.worldScreen.tileNames[first].troop.type) {
		case 20:
			if (this.game.worldScreen.tileNames[second].troop.type == 22) {
				typeBonus = this.game.worldScreen.tileNames[first].troop.bonus;
			}
			break;
		case 22:
			if (this.game.worldScreen.tileNames[second].troop.type == 24) {
				typeBonus = this.game.worldScreen.tileNames[first].troop.bonus;
			}
			break;
		default:
			break;
		}

		byte layout;
		if (this.playerTurn) {
			layout = this.optionIndex;
		} else {
			layout = this.enemyLayout;
		}

		// Layout bonus per formation is 0, 150, 50 and 200; the layout is optionIndex on player
		// turns and enemyLayout on enemy turns.
		switch (layout) {
		case 0:
			layoutBonus = 0;
			break;
		case 1:
			layoutBonus = 150;
			break;
		case 2:
			layoutBonus = 50;
			break;
		case 3:
			layoutBonus = 200;
			break;
		default:
			break;
		}

		// attack and type stats of 90 to 94 give rank 1, 95 to 98 rank 2, and 99 gives 5 for
		// first's attack, 4 for second's attack and 3 for either type.
		if (this.game.worldScreen.tileNames[first].attack > 89 && this.game.worldScreen.tileNames[first].attack < 95) {
			firstAttackRank = 1;
		} else if (this.game.worldScreen.tileNames[first].attack > 94 && this.game.worldScreen.tileNames[first].attack < 99) {
			firstAttackRank = 2;
		} else if (this.game.worldScreen.tileNames[first].attack == 99) {
			firstAttackRank = 5;
		}

		if (this.game.worldScreen.tileNames[second].attack > 89 && this.game.worldScreen.tileNames[second].attack < 95) {
			secondAttackRank = 1;
		} else if (this.game.worldScreen.tileNames[second].attack > 94 && this.game.worldScreen.tileNames[second].attack < 99) {
			secondAttackRank = 2;
		} else if (this.game.worldScreen.tileNames[second].attack == 99) {
			secondAttackRank = 4;
		}

		if (this.game.worldScreen.tileNames[first].type > 89 && this.game.worldScreen.tileNames[first].type < 95) {
			firstDefenseRank = 1;
		} else if (this.game.worldScreen.tileNames[first].type > 94 && this.game.worldScreen.tileNames[first].type < 99) {
			firstDefenseRank = 2;
		} else if (this.game.worldScreen.tileNames[first].type == 99) {
			firstDefenseRank = 3;
		}

		if (this.game.worldScreen.tileNames[second].type > 89 && this.game.worldScreen.tileNames[second].type < 95) {
			secondDefenseRank = 1;
		} else if (this.game.worldScreen.tileNames[second].type > 94 && this.game.worldScreen.tileNames[second].type < 99) {
			secondDefenseRank = 2;
		} else if (this.game.worldScreen.tileNames[second].type == 99) {
			secondDefenseRank = 3;
		}

		// A first unit with fewer than 3 soldiers widens both random terms: first's roll becomes
		// -1 to 3 and second's -3 to 1.
		int spread = 1;
		if (this.game.worldScreen.tileNames[first].troop.state < 300) {
			spread = 3;
		}

		// troop.state / 100 is taken before multiplying. Example: 5 soldiers, defense 10, no type
		// bonus, layout 1, equal ranks, attack 80, enemy type 70, roll 0 gives (50 + 150 + 160 -
		// 140) / 100 = 2.
		damage[0] = (byte) ((this.game.worldScreen.tileNames[first].troop.state / 100
				* (this.game.worldScreen.tileNames[first].troop.defense + typeBonus) + layoutBonus
				+ (firstAttackRank - secondDefenseRank) * 100
				+ this.game.worldScreen.tileNames[first].attack * 2
				- this.game.worldScreen.tileNames[second].type * 2 + this.game.randomInt(-1, spread) * 100) / 100);
		if (damage[0] < 0) {
			damage[0] = 0;
		}

		damage[1] = (byte) ((this.game.worldScreen.tileNames[second].troop.state / 100
				* this.game.worldScreen.tileNames[second].troop.defense + (layoutBonus - 100)
				+ (secondAttackRank - firstDefenseRank) * 100
				+ this.game.worldScreen.tileNames[second].attack * 2
				- this.game.worldScreen.tileNames[first].type * 2 + this.game.randomInt(-spread, 1) * 100) / 100);
		if (damage[1] < 0) {
			damage[1] = 0;
		}

		return damage;
	}

	/**
	 * Computes damage, orients the results so index 0 is always the player side, applies the
	 * losses and prepares every array drawBattleScene reads; callers pass the acting side's slot
	 * first.
	 */
	public void startCombat(byte firstSlot, byte secondSlot) {
		byte[] damage = this.computeDamage(firstSlot, secondSlot);
		this.damageDealt = new byte[2];
		this.killedSlots = new byte[2];

		for (int i = 0; i < this.killedSlots.length; ++i) {
			this.killedSlots[i] = -1;
		}

		byte playerSoldiers;
		byte enemySoldiers;
		if (this.playerTurn) {
			byte terrain = this.tiles[this.enemyUnits[this.targetIndex][1] / 24][this.enemyUnits[this.targetIndex][0] / 24].type;
			this.attackerSlot = firstSlot;
			this.defenderSlot = secondSlot;
			playerSoldiers = (byte) (this.game.worldScreen.tileNames[firstSlot].troop.state / 100);
			enemySoldiers = (byte) (this.game.worldScreen.tileNames[secondSlot].troop.state / 100);
			// The caps make damageDealt no larger than the soldiers placed below, which the
			// hit-marking loops need in order to finish.
			if (damage[1] > playerSoldiers) {
				this.damageDealt[0] = playerSoldiers;
			} else {
				this.damageDealt[0] = damage[1];
			}

			if (damage[0] > enemySoldiers) {
				this.damageDealt[1] = enemySoldiers;
			} else {
				this.damageDealt[1] = damage[0];
			}
		} else {
			byte terrain = this.tiles[this.playerUnits[this.targetIndex][1] / 24][this.playerUnits[this.targetIndex][0] / 24].type;
			this.attackerSlot = secondSlot;
			this.defenderSlot = firstSlot;
			this.damageDealt[0] = damage[0];
			this.damageDealt[1] = damage[1];
			playerSoldiers = (byte) (this.game.worldScreen.tileNames[secondSlot].troop.state / 100);
			enemySoldiers = (byte) (this.game.worldScreen.tileNames[firstSlot].troop.state / 100);
			if (damage[0] > playerSoldiers) {
				this.damageDealt[0] = playerSoldiers;
			} else {
				this.damageDealt[0] = damage[0];
			}

			if (damage[1] > enemySoldiers) {
				this.damageDealt[1] = enemySoldiers;
			} else {
				this.damageDealt[1] = damage[1];
			}
		}

		// The uncapped damage is subtracted; a troop reaching 0 or less is reset to 100 (one
		// soldier), its defender link is cleared and its slot goes into killedSlots.
		this.game.worldScreen.tileNames[firstSlot].troop.state -= damage[1] * 100;
		this.game.worldScreen.tileNames[secondSlot].troop.state -= damage[0] * 100;
		if (this.game.worldScreen.tileNames[this.attackerSlot].troop.state <= 0) {
			this.game.worldScreen.tileNames[this.attackerSlot].troop.state = 100;
			this.game.worldScreen.tileNames[this.attackerSlot].defender = -1;
			this.killedSlots[0] = this.attackerSlot;
		}

		if (this.game.worldScreen.tileNames[this.defenderSlot].troop.state <= 0) {
			this.game.worldScreen.tileNames[this.defenderSlot].troop.state = 100;
			this.game.worldScreen.tileNames[this.defenderSlot].defender = -1;
			this.killedSlots[1] = this.defenderSlot;
		}

		this.playerFlyX = new int[10];
		this.enemyFlyX = new int[10];
		this.playerFlyY = new int[10];
		this.enemyFlyY = new int[10];
		this.fightFrame = 0;
		this.playerHits = 0;
		this.enemyHits = 0;
		this.frameCounter = 0;
		this.introDone = false;
		this.introFrame = 0;
		this.playerMarked = new boolean[10];
		this.enemyMarked = new boolean[10];
		this.playerHits = 0;
		this.enemyHits = 0;
		this.playerOffsets = new int[10];
		this.enemyOffsets = new int[10];

		int i;
		for (i = 0; i < this.playerOffsets.length; ++i) {
			this.playerOffsets[i] = -1;
			this.enemyOffsets[i] = -1;
		}

		// place the player's soldiers in the chosen formation
		int placed = 0;
		int row;
		// Fills random empty rows until every soldier has one, so a side must have no more than 10
		// soldiers.
		while (placed != playerSoldiers) {
			row = this.game.randomInt(0, 9);
			if (this.playerOffsets[row] == -1) {
				// Formation offsets: 0 gives 2, 8, 0, 6 repeating; 1 a V from 8 down to 0 and up
				// to 10; 2 a diagonal from 0 to 18; 3 an arrow rising to 8 and back to 0. Row 7 in
				// formation 1 gets 6, i.e. 30 pixels.
				switch (this.optionIndex) {
				case 0:
					if (row % 4 == 0) {
						this.playerOffsets[row] = 2;
						break;
					}
					if (row % 4 == 1) {
						this.playerOffsets[row] = 8;
						break;
					}
					if (row % 4 == 2) {
						this.playerOffsets[row] = 0;
						break;
					}
					if (row % 4 == 3) {
						this.playerOffsets[row] = 6;
					}
					break;
				case 1:
					if (row < 5) {
						this.playerOffsets[row] = (4 - row) * 2;
						break;
					}
					this.playerOffsets[row] = (row - 4) * 2;
					break;
				case 2:
					this.playerOffsets[row] = row * 2;
					break;
				case 3:
					if (row < 5) {
						this.playerOffsets[row] = row * 2;
						break;
					}
					this.playerOffsets[row] = (9 - row) * 2;
					break;
				default:
					break;
				}
				++placed;
			}
		}

		// the enemy picks a random formation
		placed = 0;
		this.enemyLayout = -1;
		while (placed != enemySoldiers) {
			row = this.game.randomInt(0, 9);
			if (this.enemyOffsets[row] == -1) {
				// The enemy formation is rolled once, on its first placed soldier, so with no
				// enemy soldiers it stays -1.
				if (this.enemyLayout == -1) {
					this.enemyLayout = (byte) this.game.randomInt(0, 3);
				}

				switch (this.enemyLayout) {
				case 0:
					if (row % 4 == 0) {
						this.enemyOffsets[row] = 2;
						break;
					}
					if (row % 4 == 1) {
						this.enemyOffsets[row] = 8;
						break;
					}
					if (row % 4 == 2) {
						this.enemyOffsets[row] = 0;
						break;
					}
					if (row % 4 == 3) {
						this.enemyOffsets[row] = 6;
					}
					break;
				case 1:
					if (row < 5) {
						this.enemyOffsets[row] = (4 - row) * 2;
						break;
					}
					this.enemyOffsets[row] = (row - 4) * 2;
					break;
				case 2:
					this.enemyOffsets[row] = row * 2;
					break;
				case 3:
					if (row < 5) {
						this.enemyOffsets[row] = row * 2;
						break;
					}
					this.enemyOffsets[row] = (9 - row) * 2;
					break;
				default:
					break;
				}
				++placed;
			}
		}

		// Marks random occupied rows as lost until the count matches damageDealt; each row is
		// marked at most once.
		while (this.playerHits != this.damageDealt[0]) {
			row = this.game.randomInt(0, 9);
			if (!this.playerMarked[row] && this.playerOffsets[row] != -1) {
				this.playerMarked[row] = true;
				++this.playerHits;
			}
		}

		while (this.enemyHits != this.damageDealt[1]) {
			row = this.game.randomInt(0, 9);
			if (!this.enemyMarked[row] && this.enemyOffsets[row] != -1) {
				this.enemyMarked[row] = true;
				++this.enemyHits;
			}
		}

	}

	/**
	 * Returns the first living enemy not yet acted and marks it, or -1 once every living enemy has
	 * acted.
	 */
	public int nextUnactedEnemy() {
		int found = -1;

		for (int i = 0; i < this.enemyUnits.length; ++i) {
			if (this.enemyUnits[i][4] == 0 && !this.enemyActed[i]) {
				found = i;
				this.enemyActed[i] = true;
				break;
			}
		}

		return found;
	}

	public void runEnemyTurn() {
		int next = this.nextUnactedEnemy();
		// All enemies have acted, so the turn goes back to the player through the state 0 pan.
		if (next == -1) {
			this.frameCounter = 0;
			this.playerTurn = true;
			this.state = 0;
		} else {
			this.chosenEnemy = next;
			this.setCursor(this.enemyUnits[this.chosenEnemy][0], this.enemyUnits[this.chosenEnemy][1]);
			byte target = this.chooseEnemyTarget();
			if (target != -1) {
				for (int i = 0; i < this.playerUnits.length; ++i) {
					if (this.playerUnits[i][4] == 0 && this.playerUnits[i][2] == target) {
						this.targetIndex = (byte) i;
						break;
					}
				}

				this.frameCounter = 0;
				// Called for its side effect of rebuilding movePath toward the chosen target,
				// since chooseEnemyTarget's checks overwrote it for other units.
				this.isPathClear(target);
				// The walk costs the steps up to the tile beside the target: a 5-node path costs
				// 3, and playHitEffect later takes 5 more.
				this.movesLeft -= this.movePath.length - 2;
				this.state = 8;
			} else {
				// No reachable target: state stays 5, so the next enemy is tried four frames
				// later.
				this.frameCounter = 0;
			}

		}
	}

	/**
	 * True when a living unit of either side stands on the given pixel position.
	 */
	public boolean isOccupied(int x, int y) {
		int i;
		for (i = 0; i < this.playerUnits.length; ++i) {
			if (this.playerUnits[i][4] == 0 && this.playerUnits[i][0] == x && this.playerUnits[i][1] == y) {
				return true;
			}
		}

		for (i = 0; i < this.enemyUnits.length; ++i) {
			if (this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == x && this.enemyUnits[i][1] == y) {
				return true;
			}
		}

		return false;
	}

	// builds the path from the chosen enemy to the given unit, horizontal steps first
	public boolean isPathClear(int slot) {
		int horizontalSteps = 0;
		int target = 0;

		int i;
		for (i = 0; i < this.playerUnits.length; ++i) {
			if (this.playerUnits[i][4] == 0 && this.playerUnits[i][2] == slot) {
				target = i;
				break;
			}
		}

		// One node per tile of Manhattan distance plus the start. Example: enemy at (240,96),
		// target at (168,144) gives 6 nodes: (216,96), (192,96), (168,96), then (168,120) and
		// (168,144) after the start.
		this.movePath = new int[(Math.abs(this.enemyUnits[this.chosenEnemy][0] - this.playerUnits[target][0]) + Math.abs(this.enemyUnits[this.chosenEnemy][1] - this.playerUnits[target][1])) / 24
				+ 1][2];
		this.movePath[0][0] = this.enemyUnits[this.chosenEnemy][0];
		this.movePath[0][1] = this.enemyUnits[this.chosenEnemy][1];

		for (i = 1; i < this.movePath.length; ++i) {
			if (Math.abs(this.movePath[i - 1][0] - this.playerUnits[target][0]) / 24 != 0) {
				++horizontalSteps;
				this.movePath[i][1] = this.enemyUnits[this.chosenEnemy][1];
				if (this.enemyUnits[this.chosenEnemy][0] > this.playerUnits[target][0]) {
					this.movePath[i][0] = this.enemyUnits[this.chosenEnemy][0] - i * 24;
				} else {
					this.movePath[i][0] = this.enemyUnits[this.chosenEnemy][0] + i * 24;
				}
			} else {
				this.movePath[i][0] = this.movePath[horizontalSteps][0];
				if (this.enemyUnits[this.chosenEnemy][1] > this.playerUnits[target][1]) {
					this.movePath[i][1] = this.enemyUnits[this.chosenEnemy][1] - (i - horizontalSteps) * 24;
				} else if (this.enemyUnits[this.chosenEnemy][1] < this.playerUnits[target][1]) {
					this.movePath[i][1] = this.enemyUnits[this.chosenEnemy][1] + (i - horizontalSteps) * 24;
				} else if (this.enemyUnits[this.chosenEnemy][1] == this.playerUnits[target][1]) {
					this.movePath[i][1] = this.enemyUnits[this.chosenEnemy][1];
				}
			}

			// The final node is the target's own tile, so only intermediate nodes are checked; on
			// a blocked node movePath is left partly filled.
			if (i < this.movePath.length - 1 && this.isOccupied(this.movePath[i][0], this.movePath[i][1])) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Same horizontal-first walk as isPathClear between arbitrary points, without occupancy
	 * checks, returning a new array.
	 */
	public int[][] buildPath(int fromX, int fromY, int toX, int toY) {
		int horizontalSteps = 0;
		int[][] path = new int[(Math.abs(fromX - toX) + Math.abs(fromY - toY)) / 24 + 1][2];
		path[0][0] = fromX;
		path[0][1] = fromY;

		for (int i = 1; i < path.length; ++i) {
			if (Math.abs(path[i - 1][0] - toX) / 24 != 0) {
				++horizontalSteps;
				path[i][1] = fromY;
				if (fromX > toX) {
					path[i][0] = fromX - i * 24;
				} else {
					path[i][0] = fromX + i * 24;
				}
			} else {
				path[i][0] = path[horizontalSteps][0];
				if (fromY > toY) {
					path[i][1] = fromY - (i - horizontalSteps) * 24;
				} else if (fromY < toY) {
					path[i][1] = fromY + (i - horizontalSteps) * 24;
				} else if (fromY == toY) {
					path[i][1] = fromY;
				}
			}
		}

		return path;
	}

	public byte chooseEnemyTarget() {
		byte[] candidates = {-1, -1, -1, -1, -1};
		int candidateCount = 0;
		int aliveEnemies = 0;

		int i;
		for (i = 0; i < this.enemyUnits.length; ++i) {
			if (this.enemyUnits[i][4] == 0) {
				++aliveEnemies;
			}
		}

		// runEnemyTurn only calls this for a living enemy, so the divisor is at least 1. Example:
		// 24 moves left and 3 living enemies give a range of 8 plus -4 to 4 tiles.
		int range = this.movesLeft / aliveEnemies + this.game.randomInt(-4, 4);

		for (i = 0; i < this.playerUnits.length; ++i) {
			if (this.playerUnits[i][4] == 0 && Math.abs(this.enemyUnits[this.chosenEnemy][0] - this.playerUnits[i][0])
					/ 24 + Math.abs(this.enemyUnits[this.chosenEnemy][1] - this.playerUnits[i][1])
					/ 24 < range
					&& this.isPathClear(this.playerUnits[i][2])) {
				candidates[candidateCount] = (byte) this.playerUnits[i][2];
				++candidateCount;
			}
		}

		if (candidateCount > 1) {
			// prefer the weaker of the first two candidates
			for (i = 0; i < candidates.length; ++i) {
				if (candidates[i] != -1) {
					// The first two candidates are compared by troop.state, and ties pick the
					// second.
					if (this.game.worldScreen.tileNames[candidates[i]].troop.state < this.game.worldScreen.tileNames[candidates[i + 1]].troop.state) {
						return candidates[i];
					}

					return candidates[i + 1];
				}
			}

			return -1;
		}

		// With one candidate it is returned; with none this is -1.
		return candidates[0];
	}

	public void drawTurnInfo() {
		// Also ends the player's movement in state 4: once movesLeft is spent, the turn passes to
		// the enemy through the state 0 pan.
		if (this.movesLeft <= 0) {
			this.playerTurn = false;
			this.frameCounter = 0;
			this.state = 0;
			return;
		}

		this.game.drawButton(this.game.data.hintLines[4] + this.turnNumber + this.game.data.hintLines[5] + this.movesLeft, 0, SCREEN_HEIGHT - 15, SCREEN_WIDTH, 15);
	}

	public void drawThreatMarkers() {
		// A move marker goes on an affordable neighbour, a fight marker on an enemy neighbour when
		// more than 4 moves remain, matching the 5 needed by scrollMap to attack.
		if (this.neighborThreat[0] > 0 && this.movesLeft >= this.neighborThreat[0]) {
			this.game.drawImageAt(this.cursorX - this.viewX, this.cursorY - 24 - this.viewY, 24, 24, 0, 0, this.game.menuScreen.moveImage);
		} else if (this.neighborThreat[0] == -2 && this.movesLeft > 4) {
			this.game.drawImageAt(this.cursorX - this.viewX, this.cursorY - 24 - this.viewY, 24, 24, 0, 0, this.game.menuScreen.fightImage);
		}

		if (this.neighborThreat[1] > 0 && this.movesLeft >= this.neighborThreat[1]) {
			this.game.drawImageAt(this.cursorX - this.viewX, this.cursorY + 24 - this.viewY, 24, 24, 0, 0, this.game.menuScreen.moveImage);
		} else if (this.neighborThreat[1] == -2 && this.movesLeft > 4) {
			this.game.drawImageAt(this.cursorX - this.viewX, this.cursorY + 24 - this.viewY, 24, 24, 0, 0, this.game.menuScreen.fightImage);
		}

		if (this.neighborThreat[2] > 0 && this.movesLeft >= this.neighborThreat[2]) {
			this.game.drawImageAt(this.cursorX - 24 - this.viewX, this.cursorY - this.viewY, 24, 24, 0, 0, this.game.menuScreen.moveImage);
		} else if (this.neighborThreat[2] == -2 && this.movesLeft > 4) {
			this.game.drawImageAt(this.cursorX - 24 - this.viewX, this.cursorY - this.viewY, 24, 24, 0, 0, this.game.menuScreen.fightImage);
		}

		if (this.neighborThreat[3] > 0 && this.movesLeft >= this.neighborThreat[3]) {
			this.game.drawImageAt(this.cursorX + 24 - this.viewX, this.cursorY - this.viewY, 24, 24, 0, 0, this.game.menuScreen.moveImage);
		} else if (this.neighborThreat[3] == -2 && this.movesLeft > 4) {
			this.game.drawImageAt(this.cursorX + 24 - this.viewX, this.cursorY - this.viewY, 24, 24, 0, 0, this.game.menuScreen.fightImage);
		}

	}

	/**
	 * unitKind comes from findUnitAtCursor: 0 is an empty tile and shows the command menu, 1 a
	 * player unit with move markers and its stats, 2 an enemy with its stats.
	 */
	public void drawMenuPanel(int unitKind) {
		int i;
		switch (unitKind) {
		case 0:
			this.game.drawRoundButton((String) null, SCREEN_WIDTH - 58, -10, 68, this.game.data.prefixes.length * 15 + 14, 16, 4);
			this.game.drawImageAt(SCREEN_WIDTH - 56, 4 + 15 * this.menuCursor, this.game.menuScreen.arrow3Image.getWidth(),
					this.game.menuScreen.arrow3Image.getHeight(), 0, 0, this.game.menuScreen.arrow3Image);
			this.game.drawButton(this.game.data.hintLines[4] + this.turnNumber + this.game.data.hintLines[5] + this.movesLeft, 0, SCREEN_HEIGHT - 15, SCREEN_WIDTH, 15);

			for (i = 0; i < this.game.data.prefixes.length; ++i) {
				this.game.graphics.drawString(this.game.data.prefixes[i], SCREEN_WIDTH - 50, 2 + 15 * i, 0);
			}
			break;
		case 1:
			this.computeNeighborThreat();
			this.drawThreatMarkers();

			for (i = 0; i < this.neighborThreat.length; ++i) {
				this.neighborThreat[i] = 0;
			}

			this.drawUnitInfo(this.playerUnits, this.selectedPlayer);
			break;
		case 2:
			// The enemy on the cursor is searched again because findUnitAtCursor only records the
			// player index.
			int enemyAtCursor = 0;

			for (i = 0; i < this.enemyUnits.length; ++i) {
				if (this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == this.cursorX && this.enemyUnits[i][1] == this.cursorY) {
					enemyAtCursor = i;
					break;
				}
			}

			this.drawUnitInfo(this.enemyUnits, enemyAtCursor);
			break;
		default:
			break;
		}

	}

	public void drawUnitInfo(int[][] units, int index) {
		this.drawUnitSprite(units[index][0] - this.viewX, units[index][1] - this.viewY,
				this.game.worldScreen.tileNames[units[index][2]].troop.type, true, units[index][3]);
		this.game.drawButton(this.game.data.hintLines[4] + this.turnNumber + this.game.data.hintLines[5] + this.movesLeft,
				0, SCREEN_HEIGHT - 15, SCREEN_WIDTH, 15);
		this.drawUnitStats(units, index, true);
	}

	/**
	 * With rightSide false the panel moves to the left edge, used when the attack preview shows
	 * both fighters.
	 */
	public void drawUnitStats(int[][] units, int index, boolean rightSide) {
		int boxX = SCREEN_WIDTH - 58;
		int textX = SCREEN_WIDTH - 50;
		if (!rightSide) {
			boxX = -10;
			textX = 7;
		}

		this.game.drawRoundButton((String) null, boxX, -10, 68, 74, 16, 4);
		this.game.graphics.drawString(this.game.worldScreen.tileNames[units[index][2]].label, textX, 2, 0);
		this.game.graphics.drawString(this.game.data.hintLines[6] + this.game.worldScreen.tileNames[units[index][2]].attack, textX, 17, 0);
		this.game.graphics.drawString(this.game.data.hintLines[7] + this.game.worldScreen.tileNames[units[index][2]].type, textX, 32, 0);
		this.game.graphics.drawString(this.game.worldScreen.tileNames[units[index][2]].troop.state + this.game.data.hintLines[3], textX, 47, 0);
	}

	/**
	 * Draws only the tiles inside the view; with viewX 36 the first column is 1 and starts at x =
	 * 24 - 36 = -12, partly off screen.
	 */
	public void drawMap() {
		int firstCol = this.viewX / 24;
		int lastCol = this.viewRight / 24;
		int firstRow = this.viewY / 24;
		int lastRow = this.viewBottom / 24;
		int startX = firstCol * 24 - this.viewX;
		int drawY = firstRow * 24 - this.viewY;

		for (int row = firstRow; row < lastRow; ++row) {
			int drawX = startX;

			for (int col = firstCol; col < lastCol; ++col) {
				this.game.drawImageAt(drawX, drawY, 24, 24, this.tiles[row][col].type * 24, 0, this.game.menuScreen.mapImage);
				drawX += 24;
			}

			drawY += 24;
		}

	}

	/**
	 * With fromEnemy true the camera runs from the chosen enemy to the selected player unit, one
	 * node per frame, and state 2 follows after the last node.
	 */
	public void moveAlongPath(boolean fromEnemy) {
		int[][] path;
		if (!fromEnemy) {
			path = this.buildPath(this.playerUnits[this.selectedPlayer][0], this.playerUnits[this.selectedPlayer][1],
					this.enemyUnits[this.chosenEnemy][0], this.enemyUnits[this.chosenEnemy][1]);
		} else {
			path = this.buildPath(this.enemyUnits[this.chosenEnemy][0], this.enemyUnits[this.chosenEnemy][1],
					this.playerUnits[this.selectedPlayer][0], this.playerUnits[this.selectedPlayer][1]);
		}

		if (this.frameCounter < path.length) {
			this.setCursor(path[this.frameCounter][0], path[this.frameCounter][1]);
		} else {
			this.frameCounter = 0;
			this.state = 2;
		}

	}

	/**
	 * Sprite set 0 is drawn through drawTransformedImage and set 1 through drawImageAt; troop
	 * types other than 20, 22 and 24 draw nothing.
	 */
	public void drawUnitSprite(int x, int y, byte unitType, boolean animate, int spriteSet) {
		switch (spriteSet) {
		case 0:
			switch (unitType) {
			case 20:
				if (animate) {
					// Frames where frameCounter % 4 is 1 or 2 use the second column, which is also
					// the still pose; type 22 in set 0 shows x 72 on frames 0 and 3 and x 96
					// otherwise.
					if (this.frameCounter % 4 != 1 && this.frameCounter % 4 != 2) {
						this.game.drawTransformedImage(x, y, 24, 24, 120, 0, this.game.menuScreen.mapImage, 8192);
					} else {
						this.game.drawTransformedImage(x, y, 24, 24, 72 + 24 * 3, 0, this.game.menuScreen.mapImage, 8192);
					}
				} else {
					this.game.drawTransformedImage(x, y, 24, 24, 72 + 24 * 3, 0, this.game.menuScreen.mapImage, 8192);
				}
				break;
			case 22:
				if (animate) {
					if (this.frameCounter % 4 != 1 && this.frameCounter % 4 != 2) {
						this.game.drawTransformedImage(x, y, 24, 24, 72, 0, this.game.menuScreen.mapImage, 8192);
					} else {
						this.game.drawTransformedImage(x, y, 24, 24, 96, 0, this.game.menuScreen.mapImage, 8192);
					}
				} else {
					this.game.drawTransformedImage(x, y, 24, 24, 96, 0, this.game.menuScreen.mapImage, 8192);
				}
				break;
			case 24:
				if (animate) {
					if (this.frameCounter % 4 != 1 && this.frameCounter % 4 != 2) {
						this.game.drawTransformedImage(x, y, 24, 24, 24 * 2, 0, this.game.menuScreen.mapImage, 8192);
					} else {
						this.game.drawTransformedImage(x, y, 24, 24, 24, 0, this.game.menuScreen.mapImage, 8192);
					}
				} else {
					this.game.drawTransformedImage(x, y, 24, 24, 24, 0, this.game.menuScreen.mapImage, 8192);
				}
				break;
			default:
				break;
			}
			break;
		case 1:
			switch (unitType) {
			case 20:
				if (animate) {
					if (this.frameCounter % 4 != 1 && this.frameCounter % 4 != 2) {
						this.game.drawImageAt(x, y, 24, 24, 432 + 72, 0, this.game.menuScreen.mapImage);
					} else {
						this.game.drawImageAt(x, y, 24, 24, 432 + 48, 0, this.game.menuScreen.mapImage);
					}
				} else {
					this.game.drawImageAt(x, y, 24, 24, 432 + 48, 0, this.game.menuScreen.mapImage);
				}
				break;
			case 22:
				if (animate) {
					if (this.frameCounter % 4 != 1 && this.frameCounter % 4 != 2) {
						this.game.drawImageAt(x, y, 24, 24, 480 + 72, 0, this.game.menuScreen.mapImage);
					} else {
						this.game.drawImageAt(x, y, 24, 24, 480 + 48, 0, this.game.menuScreen.mapImage);
					}
				} else {
					this.game.drawImageAt(x, y, 24, 24, 480 + 48, 0, this.game.menuScreen.mapImage);
				}
				break;
			case 24:
				if (animate) {
					if (this.frameCounter % 4 != 1 && this.frameCounter % 4 != 2) {
						this.game.drawImageAt(x, y, 24, 24, 528 + 48, 0, this.game.menuScreen.mapImage);
					} else {
						this.game.drawImageAt(x, y, 24, 24, 528 + 72, 0, this.game.menuScreen.mapImage);
					}
				} else {
					this.game.drawImageAt(x, y, 24, 24, 528 + 72, 0, this.game.menuScreen.mapImage);
				}
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

	}

	public void drawCursor() {
		this.cursorCol = (short) (this.cursorX / 24);
		this.cursorRow = (short) (this.cursorY / 24);
		// While a unit is being moved no selector is drawn; the unit on the cursor blinks instead,
		// hidden on frames divisible by 5.
		if (this.state == 4) {
			for (int i = 0; i < this.playerUnits.length; ++i) {
				if (this.playerUnits[i][4] == 0 && this.playerUnits[i][0] == this.cursorX && this.playerUnits[i][1] == this.cursorY) {
					if (this.frameCounter % 5 != 0) {
						this.drawUnitSprite(this.playerUnits[i][0] - this.viewX, this.playerUnits[i][1] - this.viewY,
								this.game.worldScreen.tileNames[this.playerUnits[i][2]].troop.type, true, this.playerUnits[i][3]);
					}
					return;
				}
			}
			return;
		}

		// The selector alternates between two 24-pixel frames every three frames.
		this.game.drawImageAt(this.cursorX - this.viewX, this.cursorY - this.viewY, 24, 24, this.frameCounter / 3 % 2 * 24, 0, this.game.menuScreen.selectImage);
	}

	public void scrollMap() {
		int i;
		// In state 4 a step also moves the selected unit: it happens only onto a neighbour with a
		// positive cost the pool can pay, and an enemy neighbour with at least 5 moves left opens
		// the formation picker instead.
		switch (this.scrollDirection) {
		case 0:
			if (this.cursorY > 0) {
				if (this.state == 4) {
					if (this.neighborThreat[0] <= 0 || this.movesLeft < this.neighborThreat[0]) {
						if (this.neighborThreat[0] == -2 && this.movesLeft >= 5) {
							for (i = 0; i < this.enemyUnits.length; ++i) {
								if (this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == this.cursorX && this.enemyUnits[i][1] == this.cursorY - tileSize) {
									this.targetIndex = (byte) i;
									break;
								}
							}

							this.state = 9;
						}
						// Blocked or attacking steps leave the switch here, so neither the cursor
						// nor the view moves.
						break;
					}

					this.movesLeft -= this.neighborThreat[0];
					this.playerUnits[this.selectedPlayer][1] = this.cursorY - tileSize;
				}

				this.cursorY -= tileSize;
			}

			// The view follows once the cursor leaves the middle band, clamped at the map's top
			// edge.
			if (this.cursorY - this.viewY < SCREEN_HEIGHT / 2 - 24) {
				this.viewY -= tileSize;
				if (this.viewY < 0) {
					this.viewY = 0;
				}

				this.viewBottom = (short) (this.viewY + 216);
			}
			break;
		case 1:
			if (this.cursorY < this.mapHeight - 24) {
				if (this.state == 4) {
					if (this.neighborThreat[1] <= 0 || this.movesLeft < this.neighborThreat[1]) {
						if (this.neighborThreat[1] == -2 && this.movesLeft >= 5) {
							for (i = 0; i < this.enemyUnits.length; ++i) {
								if (this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == this.cursorX && this.enemyUnits[i][1] == this.cursorY + tileSize) {
									this.targetIndex = (byte) i;
									break;
								}
							}

							this.state = 9;
						}
						break;
					}

					this.movesLeft -= this.neighborThreat[1];
					this.playerUnits[this.selectedPlayer][1] = this.cursorY + tileSize;
				}

				this.cursorY += tileSize;
			}

			if (this.cursorY - this.viewY > SCREEN_HEIGHT / 2) {
				this.viewY += tileSize;
				// Past the bottom edge the view is pinned with marginY added.
				if (this.viewY > this.mapHeight - 216) {
					this.viewY = (short) (this.mapHeight - 216 + marginY);
				}

				this.viewBottom = (short) (this.viewY + 216);
			}
			break;
		case 2:
			if (this.cursorX > 0) {
				if (this.state == 4) {
					if (this.neighborThreat[2] <= 0 || this.movesLeft < this.neighborThreat[2]) {
						if (this.neighborThreat[2] == -2 && this.movesLeft >= 5) {
							for (i = 0; i < this.enemyUnits.length; ++i) {
								if (this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == this.cursorX - tileSize && this.enemyUnits[i][1] == this.cursorY) {
									this.targetIndex = (byte) i;
									break;
								}
							}

							this.state = 9;
						}
						break;
					}

					this.movesLeft -= this.neighborThreat[2];
					this.playerUnits[this.selectedPlayer][0] = this.cursorX - tileSize;
				}

				this.cursorX -= tileSize;
			}

			if (this.cursorX - this.viewX < SCREEN_WIDTH / 2 - 24) {
				this.viewX -= tileSize;
				if (this.viewX < 0) {
					this.viewX = 0;
				}

				this.viewRight = (short) (this.viewX + 192);
			}
			break;
		case 3:
			if (this.cursorX < this.mapWidth - 24) {
				if (this.state == 4) {
					if (this.neighborThreat[3] <= 0 || this.movesLeft < this.neighborThreat[3]) {
						if (this.neighborThreat[3] == -2 && this.movesLeft >= 5) {
							for (i = 0; i < this.enemyUnits.length; ++i) {
								if (this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == this.cursorX + tileSize && this.enemyUnits[i][1] == this.cursorY) {
									this.targetIndex = (byte) i;
									break;
								}
							}

							this.state = 9;
						}
						break;
					}

					this.movesLeft -= this.neighborThreat[3];
					this.playerUnits[this.selectedPlayer][0] = this.cursorX + tileSize;
				}

				this.cursorX += tileSize;
			}

			if (this.cursorX - this.viewX > SCREEN_WIDTH / 2) {
				this.viewX += tileSize;
				if (this.viewX > this.mapWidth - 192) {
					this.viewX = (short) (this.mapWidth - 192 + marginX);
				}

				this.viewRight = (short) (this.viewX + 192);
			}
			break;
		default:
			break;
		}

	}

	// returns 0 for an empty tile, otherwise the sprite set of the unit there plus one
	public int findUnitAtCursor() {
		// Also selects the player unit on the cursor; if an enemy stands there too, the enemy's
		// sprite set decides the result.
		int result = 0;

		int i;
		for (i = 0; i < this.playerUnits.length; ++i) {
			if (this.playerUnits[i][4] == 0 && this.playerUnits[i][0] == this.cursorX && this.playerUnits[i][1] == this.cursorY) {
				result = this.playerUnits[i][3] + 1;
				this.selectedPlayer = i;
				break;
			}
		}

		for (i = 0; i < this.enemyUnits.length; ++i) {
			if (this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == this.cursorX && this.enemyUnits[i][1] == this.cursorY) {
				result = this.enemyUnits[i][3] + 1;
				break;
			}
		}

		return result;
	}

	/**
	 * Places the cursor 72 pixels (three tiles) from the view's top-left, clamped at the map
	 * edges; cursor (48,240) gives view (0,168) on a large map.
	 */
	public void setCursor(int x, int y) {
		this.cursorX = (short) x;
		this.cursorY = (short) y;
		this.viewX = (short) (this.cursorX - 72);
		this.viewY = (short) (this.cursorY - 72);
		if (this.viewX < 0) {
			this.viewX = 0;
		} else if (this.viewX > this.mapWidth - 192) {
			this.viewX = (short) (this.mapWidth - 192 + marginX);
		}

		if (this.viewY < 0) {
			this.viewY = 0;
		} else if (this.viewY > this.mapHeight - 216) {
			this.viewY = (short) (this.mapHeight - 216 + marginY);
		}

		this.viewRight = (short) (this.viewX + 192);
		this.viewBottom = (short) (this.viewY + 216);
	}

	/**
	 * Called every frame of the attack; vertical direction is tested before horizontal and the
	 * fight image slides 5 pixels further each call toward the target.
	 */
	public void playHitEffect(int fromX, int fromY, int toX, int toY) {
		int direction = 0;
		++this.shakeFrames;
		if (toY < fromY) {
			direction = 0;
		} else if (toY > fromY) {
			direction = 1;
		} else if (toX < fromX) {
			direction = 2;
		} else if (toX > fromX) {
			direction = 3;
		}

		int offsetX = 0;
		int offsetY = 0;
		switch (direction) {
		case 0:
			offsetY = -this.shakeFrames * 5;
			break;
		case 1:
			offsetY = this.shakeFrames * 5;
			break;
		case 2:
			offsetX = -this.shakeFrames * 5;
			break;
		case 3:
			offsetX = this.shakeFrames * 5;
			break;
		default:
			break;
		}

		this.game.drawImageAt(fromX - this.viewX + offsetX, fromY - this.viewY + offsetY, this.game.menuScreen.fightImage.getWidth(), this.game.menuScreen.fightImage.getHeight(), 0, 0, this.game.menuScreen.fightImage);
		// The fourth call ends the animation: a vibration whose failures are ignored, 5 moves
		// charged, combat resolved with the acting side's slot first, and state 6 to open the
		// battle scene.
		if (this.shakeFrames > 3) {
			try {
				DeviceControl.startVibra(50, 500L);
			} catch (Exception e) {
			}

			this.shakeFrames = 0;
			this.movePath = null;
			this.frameCounter = 0;
			this.movesLeft -= 5;
			if (this.playerTurn) {
				this.startCombat((byte) this.playerUnits[this.selectedPlayer][2], (byte) this.enemyUnits[this.targetIndex][2]);
			} else {
				this.startCombat((byte) this.enemyUnits[this.chosenEnemy][2], (byte) this.playerUnits[this.targetIndex][2]);
			}

			this.state = 6;
		}

	}

	/**
	 * Builds a fresh battle: grid and size from StageLoader for the world's input region, player
	 * units on the left and enemies near the right edge, all alive.
	 */
	public void load() {
		this.mapBuilder = new StageLoader(this.game.worldScreen.input);
		this.tiles = this.mapBuilder.readGrid();
		this.mapBuilder.close();
		this.mapWidth = (short) (this.mapBuilder.getColumns() * 24);
		this.mapHeight = (short) (this.mapBuilder.getRows() * 24);
		this.state = 0;
		this.scrollDirection = 4;
		this.playerTurn = true;
		this.movesLeft = 0;
		this.playerTypes = this.game.worldScreen.longNames();
		this.enemyTypes = this.game.worldScreen.itemLabels();
		this.playerUnits = null;
		this.enemyUnits = null;
		this.playerUnits = new int[this.playerTypes.length][5];
		this.enemyUnits = new int[this.enemyTypes.length][5];
		this.enemyActed = new boolean[this.enemyTypes.length];
		// Players start in column 1 from a random row; the first three stack downward and later
		// ones step diagonally. With row 5, units 0 to 2 sit at rows 5 to 7 and unit 3 at column
		// 2, row 6.
		int playerRow = this.game.randomInt(1, 11);

		int i;
		for (i = 0; i < this.playerTypes.length; ++i) {
			if (i < 3) {
				this.playerUnits[i] = new int[]{24, (playerRow + i) * 24, this.playerTypes[i], 0, 0};
			} else {
				this.playerUnits[i] = new int[]{(1 + (i - 2)) * 24, (playerRow + (i - 2)) * 24, this.playerTypes[i], 0, 0};
			}
		}

		// Enemies start in the second-to-last column and stack upward from a random row, later
		// ones stepping up and left.
		int enemyRow = this.game.randomInt(4, 13);

		for (i = 0; i < this.enemyTypes.length; ++i) {
			if (i < 3) {
				this.enemyUnits[i] = new int[]{(this.mapBuilder.getColumns() - 2) * 24, (enemyRow - i) * 24, this.enemyTypes[i], 1, 0};
			} else {
				this.enemyUnits[i] = new int[]{(this.mapBuilder.getColumns() - 2 - (i - 2)) * 24, (enemyRow - (i - 2)) * 24, this.enemyTypes[i], 1, 0};
			}
		}

		this.mapBuilder = null;
		this.turnNumber = 0;
		this.frameCounter = 0;
		this.shakeFrames = 0;
		this.neighborThreat = new int[4];
		this.selectedPlayer = 0;
		this.chosenEnemy = 0;
	}

	/**
	 * Frees images through the game and drops the tile grid.
	 */
	public void release() {
		if (this.game != null) {
			this.game.clearImages();
		}

		this.tiles = null;
	}

	/**
	 * States 1 and 4 map keys to directions; in state 3 the reaction depends on what is under the
	 * cursor; state 9 cycles the formation and confirms or cancels the attack.
	 */
	public void keyPressed(int keyCode) {
		switch (this.state) {
		case 1:
		case 4:
			switch (keyCode) {
			// -7 leaves the move state back to plain cursor mode; select keys open the state 3
			// panel from cursor mode.
			case -7:
				if (this.state == 4) {
					this.state = 1;
				}
				break;
			case -6:
			case -5:
			case 53:
				if (this.state == 1) {
					this.subMenuIndex = 0;
					this.menuCursor = 0;
					this.state = 3;
					break;
				}

				if (this.state == 4) {
					this.state = 1;
				}
				break;
			// -4 or 54 selects direction 3 (right), -3 or 52 left, -2 or 56 down, -1 or 50 up.
			case -4:
			case 54:
				this.scrollDirection = 3;
				break;
			case -3:
			case 52:
				this.scrollDirection = 2;
				break;
			case -2:
			case 56:
				this.scrollDirection = 1;
				break;
			case -1:
			case 50:
				this.scrollDirection = 0;
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (this.findUnitAtCursor()) {
			case 0:
				switch (keyCode) {
				case -7:
					this.state = 1;
					break;
				case -6:
				case -5:
				case 53:
					switch (this.menuCursor) {
					case 0:
						this.state = 1;
						break;
					case 1:
						// Ends the player's turn early by passing to the enemy through the state 0
						// pan.
						this.frameCounter = 0;
						this.playerTurn = false;
						this.state = 0;
						break;
					case 2:
						// Retreat: chooseSoleAttacker cuts the player's units down to one soldier
						// each before the state 13 messages.
						this.selectedEnemy = this.chooseSoleAttacker();
						this.enemyDone = false;
						this.frameCounter = 0;
						this.state = 13;
						break;
					case 3:
						this.game.exitGame();
						break;
					default:
						break;
					}
					break;
				case -2:
				case 56:
					if (this.menuCursor == this.game.data.prefixes.length - 1) {
						this.menuCursor = 0;
						break;
					}

					++this.menuCursor;
					break;
				case -1:
				case 50:
					if (this.menuCursor == 0) {
						this.menuCursor = this.game.data.prefixes.length - 1;
						break;
					}

					--this.menuCursor;
					break;
				default:
					break;
				}
				break;
			case 1:
				// On a player unit any key enters move mode at once, and a direction key also
				// starts the first step.
				this.state = 4;
				switch (keyCode) {
				case -7:
					this.state = 1;
					break;
				case -4:
				case 54:
					this.scrollDirection = 3;
					break;
				case -3:
				case 52:
					this.scrollDirection = 2;
					break;
				case -2:
				case 56:
					this.scrollDirection = 1;
					break;
				case -1:
				case 50:
					this.scrollDirection = 0;
					break;
				default:
					break;
				}
				break;
			case 2:
				// On an enemy, confirm or back both return to cursor mode.
				if (keyCode != -7 && keyCode != -6 && keyCode != 53 && keyCode != -5) {
					break;
				}

				this.state = 1;
				break;
			default:
				break;
			}
			break;
		case 9:
			switch (keyCode) {
			case -7:
				this.state = 4;
				break;
			case -6:
			case -5:
			case 53:
				this.state = 10;
				break;
			case -4:
			case 54:
				// Formations wrap from 3 to 0 and from 0 to 3.
				if (this.optionIndex == 3) {
					this.optionIndex = 0;
					break;
				}

				++this.optionIndex;
				break;
			case -3:
			case 52:
				if (this.optionIndex == 0) {
					this.optionIndex = 3;
					break;
				}

				--this.optionIndex;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Any release stops the repeated stepping scrollMap does each frame.
	 */
	public void keyReleased(int keyCode) {
		this.scrollDirection = 4;
	}
}
