/*
 * Runs a turn-based tactical battle on a tile map between the player's generals and an enemy
 * force, and writes the outcome back into engine.gameScene. update() is called once per frame: it
 * advances the inherited frame counter, redraws the visible map and then dispatches on the
 * inherited state. The key handlers set scrollDirection, menu positions and state. Each side
 * spends actionPoints on moves (scrollView, enemyAttackTurn) and on strikes (animateAttack), which
 * lead through startBattle and calculateDamage to the animated clash in drawBattleResult and back
 * to nextTurnPhase. load() must run before update(), because it builds tiles, the unit arrays and
 * adjacentTiles, and finishTurn ends the scene.
 */
import com.nokia.mid.ui.DeviceControl;

import javax.microedition.lcdui.Image;

/**
 * Scene subclass whose per-frame state machine uses state values 0 to 13: camera pan, free cursor,
 * phase banner, command menu, move mode, enemy decision, clash setup, clash playback, enemy walk,
 * formation choice, strike, wipe-out, battle end and retreat.
 */
public class BattleScreen
extends Scene
{
    /**
     * Host object that supplies the drawing helpers, graphics, the texts in data.battleTexts,
     * randomInt and gameScene, whose generals and cities this battle reads and changes.
     */
    GameCanvas engine;
    public static final byte MAX_COUNT = 30;
    
    /**
     * Sprite sheet of 20 px cells in one row. drawMap picks a cell by tile type * 20, the unit
     * sprites and clash soldiers use fixed x offsets in it, and startBattle scales one terrain
     * cell from it into overlayImage.
     */
    Image tileset;
    Image cursorImage;
    Image arrowImage;
    Image attackImage;
    Image moveImage;
    Image menuImage;
    Image menuSelectImage;
    Image fightImage;
    Image deadImage;
    /**
     * Exists only during load(). It supplies the tile grid and the map size, and load() then drops
     * it.
     */
    MapBuilder mapBuilder;
    /**
     * Map grid indexed [row][column]. A unit or cursor pixel position divided by 20 gives its
     * cell; the cell's movementCost drives moves and its type picks both the drawn tile and the
     * clash background.
     */
    SizeTable[][] tiles;
    /**
     * The right and bottom clamps in scrollView and centerView let the window run past the map
     * edge by this margin. While the margin stays below 20, viewRight / 20 in drawMap still equals
     * the column count ((cols * 20 + 12) / 20 = cols), so tile indexing stays in range. The same
     * holds for SCROLL_MARGIN_Y and rows.
     */
    public static short SCROLL_MARGIN_X = 12;
    public static short SCROLL_MARGIN_Y = 12;
    /**
     * Distance the cursor moves per frame while a direction is held. It equals the 20 px tile size
     * that every / 20 and ± 20 in this class assumes, so the two must change together.
     */
    public static short SCROLL_STEP = 20;
    private static final short HUD_HEIGHT = 7;
    private static final short HUD_WIDTH = 7;
    static final int TILE = 20;
    private static final int PHASE_PLAYER = 0;
    private static final int PHASE_ENEMY = 1;
    private static final int MODE_IDLE = 0;
    private static final int MODE_MOVE = 1;
    // each unit: x, y, unit id, side (sprite set), dead flag (1 = dead)
    int[][] playerUnits;
    /**
     * Same five-field layout as playerUnits. load() gives enemies side 1 and players side 0, and
     * drawUnitSprite chooses its sprite set from that side value. Units are not removed: setting
     * field 4 to 1 makes the drawing, targeting and occupancy loops skip them.
     */
    int[][] enemyUnits;
    /**
     * General ids, one per unit slot, taken from gameScene in load(). Unit field 2 copies them and
     * indexes gameScene.generals.
     */
    byte[] playerTypes;
    byte[] enemyTypes;
    /**
     * General ids of the two sides in the current clash. startBattle swaps its arguments on the
     * enemy's turn, so attackerIndex holds the player's general and defenderIndex the enemy's,
     * whichever side struck. drawBattleResult draws them on the left and right.
     */
    byte attackerIndex;
    byte defenderIndex;
    /**
     * One flag per enemy slot. nextUnmovedEnemy sets the flag when it hands that enemy out, and
     * the end of the enemy banner clears all flags, so each enemy gets one attempt per phase.
     */
    boolean[] actedFlags;
    /**
     * Hundreds of troops lost in the current clash, capped at what each side had: [0] is the
     * player's side and [1] the enemy's, on either turn. drawBattleResult prints them times 100,
     * and startBattle marks that many soldier rows as falling.
     */
    byte[] damageDealt;
    /**
     * General ids wiped out in the last clash: [0] on the player's side, [1] on the enemy's, -1
     * for none. State 11 blinks those units and then marks them dead.
     */
    byte[] lastKilled;
    /**
     * Slot indices into playerUnits and enemyUnits for the unit that is acting or that the camera
     * follows.
     */
    int selectedPlayer;
    int selectedEnemy;
    // move cost of the neighbours up, down, left, right; -1 = ally, -2 = enemy
    int[] adjacentTiles;
    /**
     * Slot of the unit under attack: in enemyUnits on the player's turn, in playerUnits on the
     * enemy's.
     */
    byte targetIndex;
    /**
     * Squares the acting enemy walks, from its own square to its target's; the last entry is the
     * target square itself. canReach fills it and animateAttack clears it when the strike lands.
     */
    int[][] movePath;
    /**
     * Number of animateAttack calls in the current strike. The icon slides 5 px per call, and the
     * clash starts when the count passes 3, that is on the fourth call.
     */
    int vibrateCount;
    public static final byte MAX_ACTIONS = 6;
    public static final byte STYLE_0 = 0;
    public static final byte STYLE_1 = 1;
    public static final byte STYLE_2 = 2;
    public static final byte STYLE_3 = 3;
    public static final byte STYLE_4 = 4;
    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;
    public static final byte KIND_9 = 9;
    public static final byte KIND_10 = 10;
    public static final byte KIND_11 = 11;
    public static final byte KIND_12 = 12;
    public static final byte KIND_13 = 13;
    /**
     * Player's formation from the state 9 menu, 0 to 3. It picks the style bonus in
     * calculateDamage on the player's turn, and the player soldier layout in startBattle on either
     * turn.
     */
    byte menuChoice;
    /**
     * Enemy formation, rolled in startBattle when the first enemy soldier row is placed. On the
     * enemy's turn calculateDamage reads it before startBattle rolls again, so that bonus comes
     * from the value left by the previous clash.
     */
    byte attackStyle;
    /**
     * Top-left of the visible window in map pixels. viewRight and viewBottom lie 140 px (seven
     * tiles) further on and are updated wherever viewX or viewY changes.
     */
    int viewX;
    int viewRight;
    int viewY;
    int viewBottom;
    /**
     * Map size in pixels (columns or rows times 20), used to bound the cursor and the view.
     */
    public short mapWidth;
    public short mapHeight;
    /**
     * 0 up, 1 down, 2 left, 3 right, 4 none; the same order as the adjacentTiles indices. A key
     * press sets it and a release resets it to 4, so scrollView steps one tile per frame while a
     * direction is held.
     */
    public byte scrollDirection;
    public boolean playerTurn;
    public int menuSelection;
    /**
     * Highlighted row in the command menu; an index into data.battleMenu.
     */
    public int menuCursor;
    public int pendingAction;
    public int pendingCount;
    /**
     * Player phases started so far. It rises when the player's banner ends and is shown in the HUD
     * bar.
     */
    public int turnCount;
    /**
     * Points left for the side that is acting, set to 6 per unit slot at the start of its phase. A
     * player move costs the entered tile's movementCost, a strike costs 5, and an enemy walk costs
     * one point per square between its start and its target.
     */
    public int actionPoints;
    /**
     * Cursor position in map pixels. It stays on multiples of 20 while it is moved only by
     * SCROLL_STEP or by centerView on unit positions.
     */
    public short cursorX;
    public short cursorY;
    /**
     * Cursor cell, recomputed from cursorX and cursorY by drawCursor.
     */
    public short cursorCol;
    public short cursorRow;
    /**
     * Clash background: startBattle scales the defender's terrain tile to 32 by 32,
     * drawBattleResult tiles it 4 by 4, and it is released when the clash ends.
     */
    Image overlayImage;
    /**
     * Ten soldier rows per side. -1 means the row is empty; any other value is a step count that,
     * times 5 px, gives the row's horizontal offset in the clash, set from the formation in
     * startBattle.
     */
    int[] playerStrength;
    int[] enemyStrength;
    /**
     * Whether drawBattleResult has already rewound frame from 11 to 5 in this clash.
     */
    boolean overlayShown;
    /**
     * Outcome read by state 12 and by finishTurn. nextTurnPhase sets it when one side is wiped
     * out, and a retreat sets it to false.
     */
    boolean playerWon;
    /**
     * canTakeCity and canLoseCity decide whether finishTurn changes the owner of
     * gameScene.cities[targetCity - 1].
     */
    boolean canTakeCity;
    boolean canLoseCity;
    /**
     * True when the player started this battle. It picks the finishTurn branch and, on retreat,
     * decides whether a player general can be captured.
     */
    boolean playerAttacks;
    /**
     * Advance phase of the clash soldiers: rows move by animTick² / 4 px on the left and animTick²
     * / 7 px on the right.
     */
    int animTick;
    /**
     * Whether each soldier row falls in the clash. startBattle sets exactly damageDealt[0] and
     * damageDealt[1] of these flags, among rows that hold soldiers.
     */
    boolean[] playerHit;
    boolean[] enemyHit;
    int playerHitCount;
    int enemyHitCount;
    /**
     * Frames since the falls began (frame above 14); it drives the arc of the falling soldiers.
     */
    int animTime;
    /**
     * Player slot captured on retreat, or -1. Set from pickCounterTarget and read by state 13.
     */
    byte counterTarget;
    /**
     * Current screen positions of the falling soldier rows. 0 means not yet placed, so the first
     * fall frame copies the row's marching position.
     */
    int[] playerHitX;
    int[] enemyHitX;
    int[] playerHitY;
    int[] enemyHitY;

    /**
     * Records only the links, the flags and the nine image paths; the images, map and units are
     * built in load().
     */
    public BattleScreen(GameCanvas engine, boolean canTakeCity, boolean canLoseCity, boolean playerAttacks) {
        this.engine = engine;
        this.resources = new String[9];
        // Nine paths, listed in the same order as the nine nextImageSlot calls in load(); keep the
        // two lists in step.
        this.resources[0] = "/map.png";
        this.resources[1] = "/select.png";
        this.resources[2] = "/arrow3.png";
        this.resources[3] = "/fight.png";
        this.resources[4] = "/move.png";
        this.resources[5] = "/lineup1.png";
        this.resources[6] = "/lineup2.png";
        this.resources[7] = "/lineup3.png";
        this.resources[8] = "/dead.png";
        this.cursorX = 40;
        this.cursorY = 20;
        this.cursorCol = 0;
        this.cursorRow = 0;
        // viewX is still 0 here, so the window starts over columns 0 to 6.
        this.viewRight = (short)(this.viewX + 140);
        this.viewBottom = 140;
        this.canTakeCity = canTakeCity;
        this.canLoseCity = canLoseCity;
        this.playerAttacks = playerAttacks;
    }

    public void update() {
        // frame counts 0 to 99. The timed states below compare it with small thresholds and set it
        // back to 0 on their transitions.
        ++this.frame;
        this.frame %= 100;
        // States 6 and 7 cover the screen with the clash background, so the map is not drawn under
        // them.
        if (this.state != 6 && this.state != 7) {
            this.drawMap();
        }
        switch (this.state) {
            case 0: {
                this.drawUnits(true);
                // movePlayerAlongPath(true) runs the route from the selected enemy to the selected
                // player, so the pan ends on the side about to act.
                this.movePlayerAlongPath(this.playerTurn);
                break;
            }
            case 1: {
                // Free cursor: player units animate and enemies stand still. scrollView moves only
                // the cursor here, because state is not 4.
                this.drawUnits(false);
                this.drawCursor();
                this.scrollView();
                break;
            }
            case 2:
            case 12: {
                this.drawUnits(true);
                String title = "";
                // State 2 is the phase banner. It shows for 8 frames, and its text turns dark on
                // every third frame.
                if (this.state != 12) {
                    int clr;
                    if (this.playerTurn) {
                        title = this.engine.data.battleTexts[10];
                        clr = -1438366533;
                    } else {
                        title = this.engine.data.battleTexts[11];
                        clr = -1715780540;
                    }
                    this.engine.drawColoredButton(null, 0, 54, Scene.screenWidth, 20, 0, 0, clr);
                    if (this.frame % 3 == 1) {
                        this.engine.graphics.setColor(0x444444);
                    } else {
                        this.engine.graphics.setColor(0xFFFFFF);
                    }
                    this.engine.graphics.setFont(this.engine.smallFont);
                    this.engine.graphics.drawString(title, 41, 58, 0);
                    // After the banner the player's phase starts on the selected unit or, if that
                    // unit has died, on the first living one.
                    if (this.frame > 7) {
                        this.frame = 0;
                        if (this.playerTurn) {
                            if (this.playerUnits[this.selectedPlayer][4] == 1) {
                                int idx = 0;
                                while (idx < this.playerUnits.length) {
                                    if (this.playerUnits[idx][4] == 0) {
                                        this.selectedPlayer = idx;
                                        break;
                                    }
                                    ++idx;
                                }
                            }
                            this.centerView(this.playerUnits[this.selectedPlayer][0], this.playerUnits[this.selectedPlayer][1]);
                            ++this.turnCount;
                            // Gives 6 points per slot, dead slots included, because length counts
                            // every slot.
                            this.actionPoints = 6 * this.playerUnits.length;
                            this.state = 1;
                        } else {
                            // Enemy phase: every enemy may act again, and state 5 takes them one
                            // at a time.
                            int idx = 0;
                            while (idx < this.actedFlags.length) {
                                this.actedFlags[idx] = false;
                                ++idx;
                            }
                            this.actionPoints = 6 * this.enemyUnits.length;
                            this.state = 5;
                        }
                    }
                } else {
                    // State 12 is the end of the battle: playerWon true means the enemies
                    // were wiped out. After 20 frames control returns through finishTurn.
                    if (this.playerWon) {
                        title = this.engine.data.battleTexts[8];
                        if (this.canTakeCity) {
                            // The victory text appends the captured city's name. targetCity is
                            // 1-based, hence the - 1.
                            title = title + this.engine.data.battleTexts[16] + this.engine.gameScene.cities[this.engine.gameScene.targetCity - 1].name;
                        }
                    } else {
                        title = this.engine.data.battleTexts[9];
                        if (this.canLoseCity) {
                            title = title + this.engine.gameScene.cities[this.engine.gameScene.targetCity - 1].name + this.engine.data.battleTexts[17];
                        }
                    }
                    this.engine.gameScene.drawText(title, false);
                    // After 20 frames of end text, finishTurn leaves the scene.
                    if (this.frame > 20) {
                        this.finishTurn();
                    }
                }
                break;
            }
            case 3: {
                // Command menu. drawMenu draws whatever is on the cursor square, and
                // findUnitAtCursor also makes a player unit found there selectedPlayer.
                this.drawAllUnits();
                this.drawMenu(this.findUnitAtCursor());
                break;
            }
            case 4: {
                // Move mode: drawCursor blinks the unit on the cursor, arrows mark affordable
                // neighbours, and a held direction moves the unit through scrollView.
                this.drawAllUnits();
                this.drawCursor();
                this.computeAdjacent();
                this.drawAttackHints();
                this.drawTurnCounter();
                this.scrollView();
                // scrollView reads the adjacentTiles computed this frame, so the reset must come
                // after it; the next frame computes them again.
                int zi = 0;
                while (zi < this.adjacentTiles.length) {
                    this.adjacentTiles[zi] = 0;
                    ++zi;
                }
                break;
            }
            case 5: {
                this.drawUnits(true);
                // Pauses four frames before each enemy acts. enemyAttackTurn resets frame to 0
                // when an enemy finds no target, so the next enemy waits as well.
                if (this.frame > 3) {
                    this.enemyAttackTurn();
                }
                break;
            }
            case 6: {
                // One-frame step that restarts frame, so the timeline in drawBattleResult begins
                // at 0.
                this.frame = 0;
                this.state = 7;
                break;
            }
            case 7: {
                this.drawBattleResult();
                break;
            }
            case 8: {
                // Player units stand still during the enemy walk.
                int idx = 0;
                while (idx < this.playerUnits.length) {
                    if (this.playerUnits[idx][4] == 0) {
                        this.drawUnitSprite(this.playerUnits[idx][0] - this.viewX, this.playerUnits[idx][1] - this.viewY, this.engine.gameScene.generals[this.playerUnits[idx][2]].troops.kind, false, this.playerUnits[idx][3]);
                    }
                    ++idx;
                }
                int j = 0;
                while (j < this.enemyUnits.length) {
                    // animateEnemyMove centres the cursor on the moving enemy, so that enemy is
                    // skipped here and drawn by animateEnemyMove itself.
                    if (this.enemyUnits[j][4] == 0 && (this.enemyUnits[j][0] != this.cursorX || this.enemyUnits[j][1] != this.cursorY)) {
                        this.drawUnitSprite(this.enemyUnits[j][0] - this.viewX, this.enemyUnits[j][1] - this.viewY, this.engine.gameScene.generals[this.enemyUnits[j][2]].troops.kind, true, this.enemyUnits[j][3]);
                    }
                    ++j;
                }
                this.animateEnemyMove();
                break;
            }
            case 9:
            case 10: {
                this.drawUnits(false);
                // battleTexts[12] holds three characters per formation, and menuChoice picks its
                // slice; for example, choice 2 takes characters 6 to 8.
                String combatLabel = this.engine.data.battleTexts[12];
                this.engine.drawButton(this.engine.data.battleTexts[13] + combatLabel.substring(this.menuChoice * 3, this.menuChoice * 3 + 3), 0, Scene.screenHeight - 15, Scene.screenWidth, 15, 0, 0);
                if (this.state == 9) {
                    this.drawUnitPanel(this.playerUnits, this.selectedPlayer, false);
                    this.drawUnitPanel(this.enemyUnits, this.targetIndex, true);
                    // Four formation buttons, 31 px apart. The first three show their own cell of
                    // fightImage (x = i * 21). The fourth reuses the cell at x 21, the one the
                    // second button shows, drawn through drawImageBlend.
                    int i = 0;
                    while (i < 4) {
                        this.engine.drawImageRegion(3 + 31 * i, 68, this.menuImage.getWidth(), this.menuImage.getHeight(), 0, 0, this.menuImage);
                        if (i != 3) {
                            this.engine.drawImageRegion(7 + 31 * i, 74, this.fightImage.getWidth() / 3, this.fightImage.getHeight(), i * 21, 0, this.fightImage);
                        } else {
                            this.engine.drawImageBlend(7 + 31 * i, 74, this.fightImage.getWidth() / 3, this.fightImage.getHeight(), 21, 0, this.fightImage, 8192);
                        }
                        ++i;
                    }
                    // Highlight frame over the chosen button, using the same 31 px spacing.
                    this.engine.drawImageRegion(3 + this.menuChoice * 31, 68, this.menuImage.getWidth(), this.menuImage.getHeight(), 0, 0, this.menuSelectImage);
                }
                if (this.state == 10) {
                    // Strike animation from the cursor square, where the player's moving unit
                    // stands, toward the target enemy.
                    this.animateAttack(this.cursorX, this.cursorY, this.enemyUnits[this.targetIndex][0], this.enemyUnits[this.targetIndex][1]);
                }
                break;
            }
            case 11: {
                // Wipe-out: living units other than the wiped ones are drawn still, and
                // drawBattleInfo blinks the wiped ones and names them. Units are matched by
                // general id.
                int idx = 0;
                while (idx < this.playerUnits.length) {
                    if (this.playerUnits[idx][4] == 0 && this.playerUnits[idx][2] != this.lastKilled[0]) {
                        this.drawUnitSprite(this.playerUnits[idx][0] - this.viewX, this.playerUnits[idx][1] - this.viewY, this.engine.gameScene.generals[this.playerUnits[idx][2]].troops.kind, false, this.playerUnits[idx][3]);
                    }
                    ++idx;
                }
                int idx2 = 0;
                while (idx2 < this.enemyUnits.length) {
                    if (this.enemyUnits[idx2][4] == 0 && this.enemyUnits[idx2][2] != this.lastKilled[1]) {
                        this.drawUnitSprite(this.enemyUnits[idx2][0] - this.viewX, this.enemyUnits[idx2][1] - this.viewY, this.engine.gameScene.generals[this.enemyUnits[idx2][2]].troops.kind, false, this.enemyUnits[idx2][3]);
                    }
                    ++idx2;
                }
                if (this.lastKilled != null) {
                    this.drawBattleInfo();
                }
                // After 11 frames the wiped units are marked dead in field 4, and nextTurnPhase
                // then checks for a winner.
                if (this.frame > 10) {
                    this.frame = 0;
                    if (this.lastKilled[0] != -1) {
                        int pi = 0;
                        while (pi < this.playerUnits.length) {
                            if (this.playerUnits[pi][2] == this.lastKilled[0]) {
                                this.playerUnits[pi][4] = 1;
                                break;
                            }
                            ++pi;
                        }
                    }
                    if (this.lastKilled[1] != -1) {
                        int ei = 0;
                        while (ei < this.enemyUnits.length) {
                            if (this.enemyUnits[ei][2] == this.lastKilled[1]) {
                                this.enemyUnits[ei][4] = 1;
                                break;
                            }
                            ++ei;
                        }
                    }
                    this.nextTurnPhase();
                }
                break;
            }
            case 13: {
                // Retreat: the first 10 frames show battleTexts[14].
                if (this.frame < 10) {
                    this.engine.gameScene.drawText(this.engine.data.battleTexts[14], false);
                    break;
                }
                // Defending player: frames 10 to 19 show the loss text, with the city name when
                // canLoseCity is set, and then finishTurn runs.
                if (!this.playerAttacks) {
                    if (this.frame < 20) {
                        String text = this.engine.data.battleTexts[18];
                        if (this.canLoseCity) {
                            text = text + this.engine.gameScene.cities[this.engine.gameScene.targetCity - 1].name + this.engine.data.battleTexts[17];
                        }
                        this.engine.gameScene.drawText(text, false);
                        break;
                    }
                    this.finishTurn();
                    break;
                }
                // Attacking player: with no captured general, finishTurn runs at frame 10;
                // otherwise the captured general's name shows until frame 20.
                if (this.counterTarget == -1) {
                    this.finishTurn();
                    break;
                }
                if (this.frame < 20) {
                    String text = this.engine.gameScene.generals[this.playerUnits[this.counterTarget][2]].name + this.engine.data.battleTexts[15];
                    this.engine.gameScene.drawText(text, false);
                    break;
                }
                this.finishTurn();
            }
        }
    }

    /**
     * Draws every living unit at its screen position. Player units animate, and enemy units
     * animate only when showEnemy is true, because drawUnitSprite's flag switches its two-cell
     * animation.
     */
    public void drawUnits(boolean showEnemy) {
        int idx = 0;
        while (idx < this.playerUnits.length) {
            if (this.playerUnits[idx][4] == 0) {
                this.drawUnitSprite(this.playerUnits[idx][0] - this.viewX, this.playerUnits[idx][1] - this.viewY, this.engine.gameScene.generals[this.playerUnits[idx][2]].troops.kind, true, this.playerUnits[idx][3]);
            }
            ++idx;
        }
        int j = 0;
        while (j < this.enemyUnits.length) {
            if (this.enemyUnits[j][4] == 0) {
                this.drawUnitSprite(this.enemyUnits[j][0] - this.viewX, this.enemyUnits[j][1] - this.viewY, this.engine.gameScene.generals[this.enemyUnits[j][2]].troops.kind, showEnemy, this.enemyUnits[j][3]);
            }
            ++j;
        }
    }

    /**
     * Draws living units without animation and leaves out any unit on the cursor square. The
     * caller draws that unit separately: drawMenu through drawUnitInfo, or drawCursor's blink in
     * state 4.
     */
    public void drawAllUnits() {
        int idx = 0;
        while (idx < this.playerUnits.length) {
            if (this.playerUnits[idx][4] == 0 && (this.playerUnits[idx][0] != this.cursorX || this.playerUnits[idx][1] != this.cursorY)) {
                this.drawUnitSprite(this.playerUnits[idx][0] - this.viewX, this.playerUnits[idx][1] - this.viewY, this.engine.gameScene.generals[this.playerUnits[idx][2]].troops.kind, false, this.playerUnits[idx][3]);
            }
            ++idx;
        }
        int j = 0;
        while (j < this.enemyUnits.length) {
            if (this.enemyUnits[j][4] == 0 && (this.enemyUnits[j][0] != this.cursorX || this.enemyUnits[j][1] != this.cursorY)) {
                this.drawUnitSprite(this.enemyUnits[j][0] - this.viewX, this.enemyUnits[j][1] - this.viewY, this.engine.gameScene.generals[this.enemyUnits[j][2]].troops.kind, false, this.enemyUnits[j][3]);
            }
            ++j;
        }
    }

    /**
     * Hands control back to gameScene. The branch taken depends on playerAttacks, on which side won
     * (playerWon) and on canTakeCity/canLoseCity.
     */
    public void finishTurn() {
        // Resets the receiving scene's frame so its timed states start from 0.
        this.engine.gameScene.frame = 0;
        if (this.playerAttacks) {
            if (this.playerWon && this.canTakeCity) {
                // An attack won with canTakeCity: the city goes to playerFaction, and each
                // surviving player general moves to the city recorded for the general in enemy
                // slot 0, whether or not that unit is alive.
                this.engine.gameScene.cities[this.engine.gameScene.targetCity - 1].owner = this.engine.gameScene.playerFaction;
                int idx = 0;
                while (idx < this.playerUnits.length) {
                    if (this.playerUnits[idx][4] == 0) {
                        this.engine.gameScene.generals[this.playerUnits[idx][2]].city = this.engine.gameScene.generals[this.enemyUnits[0][2]].city;
                    }
                    ++idx;
                }
            }
            // An attack hands gameScene state 1, and refreshCityGenerals(currentCity) runs only
            // while gameScene.actionsLeft is not 0.
            this.engine.gameScene.state = 1;
            if (this.engine.gameScene.actionsLeft != 0) {
                this.engine.gameScene.refreshCityGenerals(this.engine.gameScene.currentCity);
            }
        } else {
            if (this.canLoseCity) {
                if (!this.playerWon) {
                    // A defence lost with canLoseCity: the city takes the owner of
                    // gameScene.currentCity, and the surviving enemy generals move to the city of
                    // the general in player slot 0.
                    this.engine.gameScene.cities[this.engine.gameScene.targetCity - 1].owner = this.engine.gameScene.cities[this.engine.gameScene.currentCity - 1].owner;
                    int idx = 0;
                    while (idx < this.enemyUnits.length) {
                        if (this.enemyUnits[idx][4] == 0) {
                            this.engine.gameScene.generals[this.enemyUnits[idx][2]].city = this.engine.gameScene.generals[this.playerUnits[0][2]].city;
                        }
                        ++idx;
                    }
                }
            } else {
                // Without canLoseCity, the defended city's generals are refreshed whatever the
                // result; a defence then hands gameScene state 14.
                this.engine.gameScene.refreshCityGenerals(this.engine.gameScene.targetCity);
            }
            this.engine.gameScene.state = 14;
        }
        // Hands over from this scene to gameScene through the loading scene.
        this.engine.loadingScene.enter(this, this.engine.gameScene, true);
    }

    /**
     * Sets every living player unit to 100 hp. Without enemies, all of them get position -1 and
     * the result is -1. Otherwise, with more than one unit and a 1-in-3 roll, one random living unit
     * gets position -1 and its slot is returned.
     */
    public byte pickCounterTarget() {
        int candidates = 0;
        int i = 0;
        while (i < this.playerUnits.length) {
            if (this.playerUnits[i][4] == 0) {
                // On retreat, each surviving player general's troops are reset to 100.
                ++candidates;
                this.engine.gameScene.generals[this.playerUnits[i][2]].troops.count = 100;
            }
            ++i;
        }
        // When the player was defending (playerAttacks false), each surviving general's owner
        // becomes -1 and -1 is returned; state 13 does not read counterTarget in that case.
        if (!this.playerAttacks) {
            int i2 = 0;
            while (i2 < this.playerUnits.length) {
                if (this.playerUnits[i2][4] == 0) {
                    ++candidates;
                    this.engine.gameScene.generals[this.playerUnits[i2][2]].owner = -1;
                }
                ++i2;
            }
            return -1;
        }
        int picked = this.engine.randomInt(0, candidates - 1);
        // The roll counts living units only, so each fallen slot up to the pick moves it one on.
        int slot = 0;
        // Example: living slots 0, 2 and 3, slot 1 fallen, picked = 1. Slot 1 raises picked to 2,
        // the loop stops after slot 2, and slot 2, the second living unit, is chosen.
        while (slot <= picked) {
            if (this.playerUnits[slot][4] != 0) {
                ++picked;
            }
            ++slot;
        }
        // A capture needs a roll of 0 from randomInt(0, 2) and more than one living unit. The
        // captured general's owner becomes -1.
        if (candidates > 1 && this.engine.randomInt(0, 2) == 0) {
            this.engine.gameScene.generals[this.playerUnits[picked][2]].owner = -1;
            return (byte)picked;
        }
        return -1;
    }

    /**
     * Shows who was wiped out in the last clash. The fallen unit blinks (drawn on even frames
     * only), and its name plus battleTexts[0] goes in the bottom bar for the player's side or the
     * top bar for the enemy's.
     */
    public void drawBattleInfo() {
        if (this.lastKilled[0] != -1) {
            int idx = 0;
            while (idx < this.playerUnits.length) {
                if (this.playerUnits[idx][4] == 0 && this.playerUnits[idx][2] == this.lastKilled[0] && this.frame % 2 == 0) {
                    this.drawUnitSprite(this.playerUnits[idx][0] - this.viewX, this.playerUnits[idx][1] - this.viewY, this.engine.gameScene.generals[this.playerUnits[idx][2]].troops.kind, true, this.playerUnits[idx][3]);
                }
                ++idx;
            }
            this.engine.drawButton(this.engine.gameScene.generals[this.lastKilled[0]].name + this.engine.data.battleTexts[0], 0, Scene.screenHeight - 12 - 3, Scene.screenWidth, 15, 0, 0);
        }
        if (this.lastKilled[1] != -1) {
            int idx = 0;
            while (idx < this.enemyUnits.length) {
                if (this.enemyUnits[idx][4] == 0 && this.enemyUnits[idx][2] == this.lastKilled[1] && this.frame % 2 == 0) {
                    this.drawUnitSprite(this.enemyUnits[idx][0] - this.viewX, this.enemyUnits[idx][1] - this.viewY, this.engine.gameScene.generals[this.enemyUnits[idx][2]].troops.kind, true, this.enemyUnits[idx][3]);
                }
                ++idx;
            }
            this.engine.drawButton(null, 0, 0, Scene.screenWidth, 15, 0, 0);
            // The top text is right-aligned by hand: 74 px from the right edge, or 86 px for names
            // longer than two characters.
            int line2x = Scene.screenWidth - 74;
            if (this.engine.gameScene.generals[this.lastKilled[1]].name.length() > 2) {
                line2x = Scene.screenWidth - 86;
            }
            this.engine.graphics.drawString(this.engine.gameScene.generals[this.lastKilled[1]].name + this.engine.data.battleTexts[0], line2x, 1, 0);
        }
    }

    /**
     * Plays the clash. Ten soldier rows per side march toward each other over the terrain
     * background, hit rows fly off from frame 15, and the loss totals appear from frame 18. At
     * frame 34 control goes to state 11 if someone was wiped out, otherwise to nextTurnPhase.
     */
    public void drawBattleResult() {
        this.animTick = this.frame;
        int i = 0;
        while (i < 4) {
            int j = 0;
            while (j < 4) {
                // Four 32 px tiles in each direction cover 128 px.
                this.engine.graphics.drawImage(this.overlayImage, j * 32, i * 32, 0);
                ++j;
            }
            ++i;
        }
        if (this.frame > 17) {
            this.engine.drawButton(null, 0, 0, Scene.screenWidth, 15, 0, 0);
            String text = this.engine.data.battleTexts[1];
            // Enemy losses go top right and player losses at the bottom. damageDealt holds
            // hundreds, hence the * 100.
            this.engine.graphics.drawString(text + this.damageDealt[1] * 100 + this.engine.data.battleTexts[3], Scene.screenWidth - 78, 1, 0);
            text = this.engine.data.battleTexts[2];
            this.engine.drawButton(text + this.damageDealt[0] * 100 + this.engine.data.battleTexts[3], 0, Scene.screenHeight - 12 - 3, Scene.screenWidth, 15, 0, 0);
        }
        if (this.frame > 33) {
            this.overlayImage = null;
            this.frame = 0;
            if (this.lastKilled[0] == -1 && this.lastKilled[1] == -1) {
                this.nextTurnPhase();
            } else {
                this.state = 11;
            }
            return;
        }
        // Until overlayShown is set, animTick holds at 5 from frame 5 to 10. At frame 11, frame is
        // rewound to 5 and overlayShown is set; from then on animTick follows frame up to 33, so
        // the march resumes.
        if (!this.overlayShown) {
            if (this.frame > 10) {
                this.frame = 5;
                this.animTick = 5;
                this.overlayShown = true;
            } else if (this.frame > 4) {
                this.animTick = 5;
            }
        }
        // animTime counts the frames after 14, one per frame.
        if (this.frame > 14) {
            ++this.animTime;
        }
        i = 9;
        while (i >= 0) {
            // Once frame passes 14, hit rows are drawn on four frames out of five.
            if (this.frame > 14 && this.frame % 5 != 0) {
                if (this.playerHit[i]) {
                    // A stored 0 means not placed yet, so the first fall frame starts from the
                    // row's marching x.
                    if (this.playerHitX[i] == 0) {
                        this.playerHitX[i] = this.animTick * this.animTick / 4 + this.playerStrength[i] * 5;
                    }
                    if (this.playerHitY[i] == 0) {
                        this.playerHitY[i] = 30 + i * 5;
                    }
                    // Player rows drift left by animTime / 5 px per frame; enemy rows below drift
                    // right by the same amount.
                    this.playerHitX[i] -= this.animTime / 5;
                    // Vertical arc: y changes by -(4 - animTime² / 50). A row rises 4 px per frame
                    // at first, stops near animTime 15 (225 / 50 = 4) and falls 4 px per frame by
                    // animTime 20 (400 / 50 = 8).
                    this.playerHitY[i] -= 4 - this.animTime * this.animTime / 50;
                    this.engine.drawImageBlend(this.playerHitX[i], this.playerHitY[i], 20, 20, 0, 0, this.deadImage, 8192);
                }
                if (this.enemyHit[i]) {
                    if (this.enemyHitX[i] == 0) {
                        this.enemyHitX[i] = Scene.screenWidth - 20 - this.enemyStrength[i] * 5 - this.animTick * this.animTick / 7;
                    }
                    if (this.enemyHitY[i] == 0) {
                        this.enemyHitY[i] = 30 + i * 5;
                    }
                    this.enemyHitX[i] += this.animTime / 5;
                    this.enemyHitY[i] -= 4 - this.animTime * this.animTime / 50;
                    this.engine.drawImageRegion(this.enemyHitX[i], this.enemyHitY[i], 20, 20, 0, 0, this.deadImage);
                }
            }
            --i;
        }
        i = 0;
        // Rows not hit alternate every two frames between sprite columns (15 - kind) * 20 and (14
        // - kind) * 20 on the left, and kind * 20 and (kind + 1) * 20 on the right. For kinds 10,
        // 12 and 14 these are the same tileset cells drawUnitSprite uses for side 0 and side 1.
        while (i < 10) {
            if (this.frame > 14) {
                if (this.frame / 2 % 2 == 0) {
                    if (!this.playerHit[i] && this.playerStrength[i] != -1) {
                        // x = animTick² / 4 + offset * 5; for example, animTick 10 and offset 2
                        // give 25 + 10 = 35. The enemy mirror is screenWidth - 20 - offset * 5 -
                        // animTick² / 7.
                        this.engine.drawImageBlend(this.animTick * this.animTick / 4 + this.playerStrength[i] * 5, 30 + i * 5, 20, 20, (15 - this.engine.gameScene.generals[this.attackerIndex].troops.kind) * 20, 0, this.tileset, 8192);
                    }
                    if (!this.enemyHit[i] && this.enemyStrength[i] != -1) {
                        this.engine.drawImageRegion(Scene.screenWidth - 20 - this.enemyStrength[i] * 5 - this.animTick * this.animTick / 7, 30 + i * 5, 20, 20, this.engine.gameScene.generals[this.defenderIndex].troops.kind * 20, 0, this.tileset);
                    }
                } else {
                    if (!this.playerHit[i] && this.playerStrength[i] != -1) {
                        this.engine.drawImageBlend(this.animTick * this.animTick / 4 + this.playerStrength[i] * 5, 30 + i * 5, 20, 20, (14 - this.engine.gameScene.generals[this.attackerIndex].troops.kind) * 20, 0, this.tileset, 8192);
                    }
                    if (!this.enemyHit[i] && this.enemyStrength[i] != -1) {
                        this.engine.drawImageRegion(Scene.screenWidth - 20 - this.enemyStrength[i] * 5 - this.animTick * this.animTick / 7, 30 + i * 5, 20, 20, (this.engine.gameScene.generals[this.defenderIndex].troops.kind + 1) * 20, 0, this.tileset);
                    }
                }
            } else if (this.frame / 2 % 2 == 0) {
                if (this.playerStrength[i] != -1) {
                    this.engine.drawImageBlend(this.animTick * this.animTick / 4 + this.playerStrength[i] * 5, 30 + i * 5, 20, 20, (15 - this.engine.gameScene.generals[this.attackerIndex].troops.kind) * 20, 0, this.tileset, 8192);
                }
                if (this.enemyStrength[i] != -1) {
                    this.engine.drawImageRegion(Scene.screenWidth - 20 - this.enemyStrength[i] * 5 - this.animTick * this.animTick / 7, 30 + i * 5, 20, 20, this.engine.gameScene.generals[this.defenderIndex].troops.kind * 20, 0, this.tileset);
                }
            } else {
                if (this.playerStrength[i] != -1) {
                    this.engine.drawImageBlend(this.animTick * this.animTick / 4 + this.playerStrength[i] * 5, 30 + i * 5, 20, 20, (14 - this.engine.gameScene.generals[this.attackerIndex].troops.kind) * 20, 0, this.tileset, 8192);
                }
                if (this.enemyStrength[i] != -1) {
                    this.engine.drawImageRegion(Scene.screenWidth - 20 - this.enemyStrength[i] * 5 - this.animTick * this.animTick / 7, 30 + i * 5, 20, 20, (this.engine.gameScene.generals[this.defenderIndex].troops.kind + 1) * 20, 0, this.tileset);
                }
            }
            ++i;
        }
    }

    /**
     * Runs after each clash. It checks for a wiped-out side first, then either keeps the current
     * side acting or passes the turn through state 0's camera pan.
     */
    public void nextTurnPhase() {
        int hasAlly = -1;
        int i = 0;
        while (i < this.playerUnits.length) {
            if (this.playerUnits[i][4] == 0) {
                hasAlly = i;
                break;
            }
            ++i;
        }
        // The player side is checked first, so if both sides are wiped out the battle counts as
        // lost.
        if (hasAlly == -1) {
            this.playerWon = false;
            this.state = 12;
            return;
        }
        int hasEnemy = -1;
        int j = 0;
        while (j < this.enemyUnits.length) {
            if (this.enemyUnits[j][4] == 0) {
                hasEnemy = j;
                break;
            }
            ++j;
        }
        if (hasEnemy == -1) {
            this.playerWon = true;
            this.state = 12;
            return;
        }
        // The player's phase continues in free-cursor mode while points remain, on the selected
        // unit, or on the first living one if the selected unit fell.
        if (this.playerTurn) {
            if (this.actionPoints <= 0) {
                this.playerTurn = false;
                this.frame = 0;
                this.state = 0;
            } else {
                if (this.playerUnits[this.selectedPlayer][4] == 1) {
                    int next = 0;
                    int k = 0;
                    while (k < this.playerUnits.length) {
                        if (this.playerUnits[k][4] == 0) {
                            next = k;
                            break;
                        }
                        ++k;
                    }
                    if (next == this.selectedPlayer) {
                        this.playerWon = false;
                        this.state = 12;
                        return;
                    }
                    this.selectedPlayer = next;
                }
                this.centerView(this.playerUnits[this.selectedPlayer][0], this.playerUnits[this.selectedPlayer][1]);
                this.state = 1;
            }
        } else if (this.actionPoints <= 0) {
            this.playerTurn = true;
            this.frame = 0;
            this.state = 0;
        } else {
            this.frame = 0;
            this.state = 5;
        }
    }

    /**
     * Fills adjacentTiles for the cursor square in the order up, down, left, right, which are the
     * scrollDirection values. It writes each neighbour's movementCost first, then -1 where another
     * living ally stands and -2 where a living enemy stands.
     */
    public void computeAdjacent() {
        // On the map edge, the missing neighbour is replaced by the cursor's own tile cost.
        // scrollView's cursor bounds stop any move in that direction.
        if (this.cursorY / 20 == 0) {
            this.adjacentTiles[0] = this.tiles[0][this.cursorX / 20].movementCost;
        } else {
            this.adjacentTiles[0] = this.tiles[this.cursorY / 20 - 1][this.cursorX / 20].movementCost;
        }
        if (this.cursorY / 20 == this.tiles.length - 1) {
            this.adjacentTiles[1] = this.tiles[this.cursorY / 20][this.cursorX / 20].movementCost;
        } else {
            this.adjacentTiles[1] = this.tiles[this.cursorY / 20 + 1][this.cursorX / 20].movementCost;
        }
        if (this.cursorX / 20 == 0) {
            this.adjacentTiles[2] = this.tiles[this.cursorY / 20][0].movementCost;
        } else {
            this.adjacentTiles[2] = this.tiles[this.cursorY / 20][this.cursorX / 20 - 1].movementCost;
        }
        if (this.cursorX / 20 == this.tiles[0].length - 1) {
            this.adjacentTiles[3] = this.tiles[this.cursorY / 20][this.cursorX / 20].movementCost;
        } else {
            this.adjacentTiles[3] = this.tiles[this.cursorY / 20][this.cursorX / 20 + 1].movementCost;
        }
        int idx = 0;
        while (idx < this.playerUnits.length) {
            // The unit on the cursor is the one moving, so it is skipped. Each ally sets at most
            // one of the four entries.
            if (this.playerUnits[idx][4] == 0 && (this.playerUnits[idx][0] != this.cursorX || this.playerUnits[idx][1] != this.cursorY)) {
                if (this.playerUnits[idx][1] == this.cursorY - 20 && this.playerUnits[idx][0] == this.cursorX) {
                    this.adjacentTiles[0] = -1;
                } else if (this.playerUnits[idx][1] == this.cursorY + 20 && this.playerUnits[idx][0] == this.cursorX) {
                    this.adjacentTiles[1] = -1;
                } else if (this.playerUnits[idx][0] == this.cursorX - 20 && this.playerUnits[idx][1] == this.cursorY) {
                    this.adjacentTiles[2] = -1;
                } else if (this.playerUnits[idx][0] == this.cursorX + 20 && this.playerUnits[idx][1] == this.cursorY) {
                    this.adjacentTiles[3] = -1;
                }
            }
            ++idx;
        }
        int j = 0;
        while (j < this.enemyUnits.length) {
            if (this.enemyUnits[j][4] == 0) {
                if (this.enemyUnits[j][1] == this.cursorY - 20 && this.enemyUnits[j][0] == this.cursorX) {
                    this.adjacentTiles[0] = -2;
                } else if (this.enemyUnits[j][1] == this.cursorY + 20 && this.enemyUnits[j][0] == this.cursorX) {
                    this.adjacentTiles[1] = -2;
                } else if (this.enemyUnits[j][0] == this.cursorX - 20 && this.enemyUnits[j][1] == this.cursorY) {
                    this.adjacentTiles[2] = -2;
                } else if (this.enemyUnits[j][0] == this.cursorX + 20 && this.enemyUnits[j][1] == this.cursorY) {
                    this.adjacentTiles[3] = -2;
                }
            }
            ++j;
        }
    }

    /**
     * Steps the selected enemy along movePath, one entry every 3 frames, with the camera
     * following. It stops one entry short of the end, because the last entry is the target's
     * square; from there animateAttack strikes from the second-to-last entry toward the last.
     */
    public void animateEnemyMove() {
        // Example: a path of 4 entries moves through entries 0, 1 and 2 during frames 0 to 8, and
        // from frame 9 the strike runs.
        if (this.frame / 3 < this.movePath.length - 1) {
            this.enemyUnits[this.selectedEnemy][0] = this.movePath[this.frame / 3][0];
            this.enemyUnits[this.selectedEnemy][1] = this.movePath[this.frame / 3][1];
            this.centerView(this.enemyUnits[this.selectedEnemy][0], this.enemyUnits[this.selectedEnemy][1]);
            this.drawUnitSprite(this.enemyUnits[this.selectedEnemy][0] - this.viewX, this.enemyUnits[this.selectedEnemy][1] - this.viewY, this.engine.gameScene.generals[this.enemyUnits[this.selectedEnemy][2]].troops.kind, true, this.enemyUnits[this.selectedEnemy][3]);
        } else {
            this.drawUnitSprite(this.enemyUnits[this.selectedEnemy][0] - this.viewX, this.enemyUnits[this.selectedEnemy][1] - this.viewY, this.engine.gameScene.generals[this.enemyUnits[this.selectedEnemy][2]].troops.kind, true, this.enemyUnits[this.selectedEnemy][3]);
            this.animateAttack(this.movePath[this.movePath.length - 2][0], this.movePath[this.movePath.length - 2][1], this.movePath[this.movePath.length - 1][0], this.movePath[this.movePath.length - 1][1]);
        }
    }

    /**
     * Returns, in hundreds of troops, the damage the attacker deals ([0]) and the retaliation it
     * takes ([1]). Each sum is built in hundredths from troop hundreds times power, the formation
     * bonus, stat tiers, twice the attack minus twice the opposing defence, and a random roll; it
     * is then divided by 100 and clamped at 0.
     */
    public byte[] calculateDamage(byte attacker, byte defender) {
        byte[] damage = new byte[2];
        byte counterBonus = 0;
        int styleBonus = 0;
        int attackerAttackTier = 0;
        int defenderAttackTier = 0;
        int attackerDefenseTier = 0;
        int defenderDefenseTier = 0;
        // Counter bonus for the attacker only: kind 10 against kind 12, and kind 12 against kind
        // 14. The retaliation gets none.
        switch (this.engine.gameScene.generals[attacker].troops.kind) {
            case 10: {
                if (this.engine.gameScene.generals[defender].troops.kind != 12) break;
                counterBonus = this.engine.gameScene.generals[attacker].troops.counterBonus;
                break;
            }
            case 12: {
                if (this.engine.gameScene.generals[defender].troops.kind != 14) break;
                counterBonus = this.engine.gameScene.generals[attacker].troops.counterBonus;
            }
        }
        // The acting side's formation sets the bonus: 0, 150, 50 or 200 hundredths for choices 0
        // to 3, and 0 for any other value. The retaliation uses the same value minus 100.
        byte styleChoice = this.playerTurn ? this.menuChoice : this.attackStyle;
        switch (styleChoice) {
            case 0: {
                styleBonus = 0;
                break;
            }
            case 1: {
                styleBonus = 150;
                break;
            }
            case 2: {
                styleBonus = 50;
                break;
            }
            case 3: {
                styleBonus = 200;
            }
        }
        // Stat tiers: 90 to 94 gives 1 and 95 to 98 gives 2. An attack of 99 gives 5 to the
        // attacker but 4 to the defender, and a defence of 99 gives 3 on either side.
        if (this.engine.gameScene.generals[attacker].attack > 89 && this.engine.gameScene.generals[attacker].attack < 95) {
            attackerAttackTier = 1;
        } else if (this.engine.gameScene.generals[attacker].attack > 94 && this.engine.gameScene.generals[attacker].attack < 99) {
            attackerAttackTier = 2;
        } else if (this.engine.gameScene.generals[attacker].attack == 99) {
            attackerAttackTier = 5;
        }
        if (this.engine.gameScene.generals[defender].attack > 89 && this.engine.gameScene.generals[defender].attack < 95) {
            defenderAttackTier = 1;
        } else if (this.engine.gameScene.generals[defender].attack > 94 && this.engine.gameScene.generals[defender].attack < 99) {
            defenderAttackTier = 2;
        } else if (this.engine.gameScene.generals[defender].attack == 99) {
            defenderAttackTier = 4;
        }
        if (this.engine.gameScene.generals[attacker].defense > 89 && this.engine.gameScene.generals[attacker].defense < 95) {
            attackerDefenseTier = 1;
        } else if (this.engine.gameScene.generals[attacker].defense > 94 && this.engine.gameScene.generals[attacker].defense < 99) {
            attackerDefenseTier = 2;
        } else if (this.engine.gameScene.generals[attacker].defense == 99) {
            attackerDefenseTier = 3;
        }
        if (this.engine.gameScene.generals[defender].defense > 89 && this.engine.gameScene.generals[defender].defense < 95) {
            defenderDefenseTier = 1;
        } else if (this.engine.gameScene.generals[defender].defense > 94 && this.engine.gameScene.generals[defender].defense < 99) {
            defenderDefenseTier = 2;
        } else if (this.engine.gameScene.generals[defender].defense == 99) {
            defenderDefenseTier = 3;
        }
        // An attacker under 300 troops widens both rolls: randomInt(-1, 3) instead of
        // randomInt(-1, 1) for its own damage, and randomInt(-3, 1) instead of randomInt(-1, 1)
        // for the retaliation.
        int variance = 1;
        if (this.engine.gameScene.generals[attacker].troops.count < 300) {
            variance = 3;
        }
        // Sum in hundredths, then divided by 100 with truncation. Example: 500 troops, power 3,
        // style 1, attack 80 against defense 70, all tiers 0, roll 0: (15 + 150 + 160 - 140) / 100
        // = 1.
        damage[0] = (byte)((this.engine.gameScene.generals[attacker].troops.count / 100 * (this.engine.gameScene.generals[attacker].troops.power + counterBonus) + styleBonus + (attackerAttackTier - defenderDefenseTier) * 100 + this.engine.gameScene.generals[attacker].attack * 2 - this.engine.gameScene.generals[defender].defense * 2 + this.engine.randomInt(-1, variance) * 100) / 100);
        // Integer division truncates toward zero, so sums above -100 already give 0; lower sums
        // are clamped here.
        if (damage[0] < 0) {
            damage[0] = 0;
        }
        // Retaliation example: defender with 400 troops and power 2, style 1 (150 - 100 = 50),
        // defender attack 70, attacker defence 80, tiers 0, roll 0: (8 + 50 + 140 - 160) / 100 =
        // 38 / 100 = 0.
        damage[1] = (byte)((this.engine.gameScene.generals[defender].troops.count / 100 * this.engine.gameScene.generals[defender].troops.power + (styleBonus - 100) + (defenderAttackTier - attackerDefenseTier) * 100 + this.engine.gameScene.generals[defender].attack * 2 - this.engine.gameScene.generals[attacker].defense * 2 + this.engine.randomInt(- variance, 1) * 100) / 100);
        if (damage[1] < 0) {
            damage[1] = 0;
        }
        return damage;
    }

    /**
     * Resolves a strike. It applies calculateDamage to both generals' troops, records any general
     * wiped out, and prepares the clash: background, soldier rows laid out by each side's
     * formation, and the rows that fall. Both callers in animateAttack pass the acting side's
     * general as attacker.
     */
    public void startBattle(byte attacker, byte defender) {
        byte[] damage = this.calculateDamage(attacker, defender);
        this.damageDealt = new byte[2];
        this.lastKilled = new byte[2];
        int i = 0;
        while (i < this.lastKilled.length) {
            this.lastKilled[i] = -1;
            ++i;
        }
        byte terrainCode = 0;
        byte attackerHP = 0;
        byte defenderHP = 0;
        if (this.playerTurn) {
            // The background terrain is the attacked unit's tile on either turn.
            terrainCode = this.tiles[this.enemyUnits[this.targetIndex][1] / 20][this.enemyUnits[this.targetIndex][0] / 20].type;
            this.attackerIndex = attacker;
            this.defenderIndex = defender;
            // Hit points here are troop hundreds, and the shown losses are capped at them. For
            // example, 250 troops give 2, so a damage of 5 shows as 2.
            attackerHP = (byte)(this.engine.gameScene.generals[attacker].troops.count / 100);
            defenderHP = (byte)(this.engine.gameScene.generals[defender].troops.count / 100);
            if (damage[1] > attackerHP) {
                this.damageDealt[0] = attackerHP;
            } else {
                this.damageDealt[0] = damage[1];
            }
            if (damage[0] > defenderHP) {
                this.damageDealt[1] = defenderHP;
            } else {
                this.damageDealt[1] = damage[0];
            }
        } else {
            terrainCode = this.tiles[this.playerUnits[this.targetIndex][1] / 20][this.playerUnits[this.targetIndex][0] / 20].type;
            this.attackerIndex = defender;
            this.defenderIndex = attacker;
            this.damageDealt[0] = damage[0];
            this.damageDealt[1] = damage[1];
            attackerHP = (byte)(this.engine.gameScene.generals[defender].troops.count / 100);
            defenderHP = (byte)(this.engine.gameScene.generals[attacker].troops.count / 100);
            if (damage[0] > attackerHP) {
                this.damageDealt[0] = attackerHP;
            } else {
                this.damageDealt[0] = damage[0];
            }
            if (damage[1] > defenderHP) {
                this.damageDealt[1] = defenderHP;
            } else {
                this.damageDealt[1] = damage[1];
            }
        }
        // The troop counts lose the uncapped damage, so they can drop below 0 before the checks
        // below.
        this.engine.gameScene.generals[attacker].troops.count -= damage[1] * 100;
        this.engine.gameScene.generals[defender].troops.count -= damage[0] * 100;
        // A wiped-out general is restored to 100 troops, gets owner -1 and is listed in lastKilled
        // for state 11.
        if (this.engine.gameScene.generals[this.attackerIndex].troops.count <= 0) {
            this.engine.gameScene.generals[this.attackerIndex].troops.count = 100;
            this.engine.gameScene.generals[this.attackerIndex].owner = -1;
            this.lastKilled[0] = this.attackerIndex;
        }
        if (this.engine.gameScene.generals[this.defenderIndex].troops.count <= 0) {
            this.engine.gameScene.generals[this.defenderIndex].troops.count = 100;
            this.engine.gameScene.generals[this.defenderIndex].owner = -1;
            this.lastKilled[1] = this.defenderIndex;
        }
        this.playerHitX = new int[10];
        this.enemyHitX = new int[10];
        this.playerHitY = new int[10];
        this.enemyHitY = new int[10];
        this.animTime = 0;
        this.playerHitCount = 0;
        this.enemyHitCount = 0;
        this.frame = 0;
        this.overlayShown = false;
        this.animTick = 0;
        this.playerHit = new boolean[10];
        this.enemyHit = new boolean[10];
        this.playerHitCount = 0;
        this.enemyHitCount = 0;
        this.overlayImage = this.engine.scaleImage(this.tileset, terrainCode * 20, 0, 20, 20, 32, 32);
        this.playerStrength = new int[10];
        this.enemyStrength = new int[10];
        // Every row starts empty (-1).
        int reserve = 0;
        while (reserve < this.playerStrength.length) {
            this.playerStrength[reserve] = -1;
            this.enemyStrength[reserve] = -1;
            ++reserve;
        }
        int count = 0;
        // Places the player's attackerHP soldiers in distinct random rows, with offsets set by
        // menuChoice. The loop ends only when that many of the ten rows are filled, so it needs at
        // most 10 hundreds.
        while (count != attackerHP) {
            int slot = this.engine.randomInt(0, 9);
            if (this.playerStrength[slot] == -1) {
                // Offsets for rows 0 to 9: choice 0 repeats 1, 4, 0, 3; choice 1 gives 4, 3, 2, 1,
                // 0, 1, 2, 3, 4, 5; choice 2 gives 0 to 9; choice 3 gives 0, 1, 2, 3, 4, 4, 3, 2,
                // 1, 0.
                switch (this.menuChoice) {
                    case 0: {
                        if (slot % 4 == 0) {
                            this.playerStrength[slot] = 1;
                            break;
                        }
                        if (slot % 4 == 1) {
                            this.playerStrength[slot] = 4;
                            break;
                        }
                        if (slot % 4 == 2) {
                            this.playerStrength[slot] = 0;
                            break;
                        }
                        if (slot % 4 != 3) break;
                        this.playerStrength[slot] = 3;
                        break;
                    }
                    case 1: {
                        if (slot < 5) {
                            this.playerStrength[slot] = 4 - slot;
                            break;
                        }
                        this.playerStrength[slot] = slot - 4;
                        break;
                    }
                    case 2: {
                        this.playerStrength[slot] = slot;
                        break;
                    }
                    case 3: {
                        if (slot < 5) {
                            this.playerStrength[slot] = slot;
                            break;
                        }
                        this.playerStrength[slot] = 9 - slot;
                    }
                }
                ++count;
            }
        }
        int count2 = 0;
        // The enemy formation is rolled once, at the first placed enemy soldier, with randomInt(0,
        // 3). With no enemy soldiers it stays -1.
        this.attackStyle = -1;
        while (count2 != defenderHP) {
            int slot = this.engine.randomInt(0, 9);
            if (this.enemyStrength[slot] != -1) continue;
            if (this.attackStyle == -1) {
                this.attackStyle = (byte)this.engine.randomInt(0, 3);
            }
            switch (this.attackStyle) {
                case 0: {
                    if (slot % 4 == 0) {
                        this.enemyStrength[slot] = 1;
                        break;
                    }
                    if (slot % 4 == 1) {
                        this.enemyStrength[slot] = 4;
                        break;
                    }
                    if (slot % 4 == 2) {
                        this.enemyStrength[slot] = 0;
                        break;
                    }
                    if (slot % 4 != 3) break;
                    this.enemyStrength[slot] = 3;
                    break;
                }
                case 1: {
                    if (slot < 5) {
                        this.enemyStrength[slot] = 4 - slot;
                        break;
                    }
                    this.enemyStrength[slot] = slot - 4;
                    break;
                }
                case 2: {
                    this.enemyStrength[slot] = slot;
                    break;
                }
                case 3: {
                    if (slot < 5) {
                        this.enemyStrength[slot] = slot;
                        break;
                    }
                    this.enemyStrength[slot] = 9 - slot;
                }
            }
            ++count2;
        }
        // Marks damageDealt rows as falling, chosen among filled rows. Losses were capped at each
        // side's hundreds, so enough filled rows exist for these loops to finish.
        while (this.playerHitCount != this.damageDealt[0]) {
            int slot = this.engine.randomInt(0, 9);
            if (this.playerHit[slot] || this.playerStrength[slot] == -1) continue;
            this.playerHit[slot] = true;
            ++this.playerHitCount;
        }
        while (this.enemyHitCount != this.damageDealt[1]) {
            int slot = this.engine.randomInt(0, 9);
            if (this.enemyHit[slot] || this.enemyStrength[slot] == -1) continue;
            this.enemyHit[slot] = true;
            ++this.enemyHitCount;
        }
    }

    /**
     * Returns the first living enemy slot that has not acted this phase and marks it acted at
     * once, whether or not it then finds a target. Returns -1 when no such enemy is left.
     */
    public int nextUnmovedEnemy() {
        int result = -1;
        int i = 0;
        while (i < this.enemyUnits.length) {
            if (this.enemyUnits[i][4] == 0 && !this.actedFlags[i]) {
                result = i;
                this.actedFlags[i] = true;
                break;
            }
            ++i;
        }
        return result;
    }

    /**
     * Makes one enemy's decision. The next unmoved enemy is centred and picks a player general to
     * attack. With a target it walks (state 8); without one, state 5 waits and moves on to the
     * next enemy. Once every enemy has had its turn, the player's phase begins through state 0,
     * even if points remain.
     */
    public void enemyAttackTurn() {
        byte candidate = -1;
        int selected = this.nextUnmovedEnemy();
        if (selected != -1) {
            this.selectedEnemy = selected;
            this.centerView(this.enemyUnits[this.selectedEnemy][0], this.enemyUnits[this.selectedEnemy][1]);
            candidate = this.pickAttackTarget();
            if (candidate != -1) {
                // pickAttackTarget returns a general id; this loop finds the matching player slot.
                int i = 0;
                while (i < this.playerUnits.length) {
                    if (this.playerUnits[i][4] == 0 && this.playerUnits[i][2] == candidate) {
                        this.targetIndex = (byte)i;
                        break;
                    }
                    ++i;
                }
                this.frame = 0;
                // canReach is called again to rebuild movePath for the chosen target, because
                // pickAttackTarget's checks leave the path of the last player they tested.
                this.canReach(candidate);
                // Walking costs one point per square between start and target, so a path of 5
                // entries costs 3. The strike costs 5 more in animateAttack.
                this.actionPoints = this.actionPoints - this.movePath.length + 2;
                this.state = 8;
            } else {
                this.frame = 0;
            }
        } else {
            this.frame = 0;
            this.playerTurn = true;
            this.state = 0;
        }
    }

    /**
     * True when a living unit of either side stands on pixel position (x, y).
     */
    public boolean isOccupied(int x, int y) {
        int idx = 0;
        while (idx < this.playerUnits.length) {
            if (this.playerUnits[idx][4] == 0 && this.playerUnits[idx][0] == x && this.playerUnits[idx][1] == y) {
                return true;
            }
            ++idx;
        }
        int j = 0;
        while (j < this.enemyUnits.length) {
            if (this.enemyUnits[j][4] == 0 && this.enemyUnits[j][0] == x && this.enemyUnits[j][1] == y) {
                return true;
            }
            ++j;
        }
        return false;
    }

    /**
     * Builds movePath from the selected enemy to the player whose general id is targetCode: first
     * along x until the column matches, then along y. It returns false as soon as a square before
     * the target is occupied. blockCount counts the x steps, so it is both the index of the
     * turning square and the offset for the y steps.
     */
    public boolean canReach(int targetCode) {
        int blockCount = 0;
        // Stays at slot 0 if no living player has that id.
        int targetPlayerSlot = 0;
        int i = 0;
        while (i < this.playerUnits.length) {
            if (this.playerUnits[i][4] == 0 && this.playerUnits[i][2] == targetCode) {
                targetPlayerSlot = i;
                break;
            }
            ++i;
        }
        // Manhattan distance in tiles, plus one entry for the start square.
        int pathLen = (Math.abs(this.enemyUnits[this.selectedEnemy][0] - this.playerUnits[targetPlayerSlot][0]) + Math.abs(this.enemyUnits[this.selectedEnemy][1] - this.playerUnits[targetPlayerSlot][1])) / 20 + 1;
        this.movePath = new int[pathLen][2];
        this.movePath[0][0] = this.enemyUnits[this.selectedEnemy][0];
        this.movePath[0][1] = this.enemyUnits[this.selectedEnemy][1];
        int step = 1;
        while (step < this.movePath.length) {
            // Example: from (100, 40) to (60, 80) there are 5 entries: (100, 40), (80, 40), (60,
            // 40); then blockCount is 2 and y advances through (60, 60) and (60, 80).
            if (Math.abs(this.movePath[step - 1][0] - this.playerUnits[targetPlayerSlot][0]) / 20 != 0) {
                ++blockCount;
                this.movePath[step][1] = this.enemyUnits[this.selectedEnemy][1];
                if (this.enemyUnits[this.selectedEnemy][0] > this.playerUnits[targetPlayerSlot][0]) {
                    this.movePath[step][0] = this.enemyUnits[this.selectedEnemy][0] - step * 20;
                } else {
                    this.movePath[step][0] = this.enemyUnits[this.selectedEnemy][0] + step * 20;
                }
            } else {
                this.movePath[step][0] = this.movePath[blockCount][0];
                if (this.enemyUnits[this.selectedEnemy][1] > this.playerUnits[targetPlayerSlot][1]) {
                    this.movePath[step][1] = this.enemyUnits[this.selectedEnemy][1] - (step - blockCount) * 20;
                } else if (this.enemyUnits[this.selectedEnemy][1] < this.playerUnits[targetPlayerSlot][1]) {
                    this.movePath[step][1] = this.enemyUnits[this.selectedEnemy][1] + (step - blockCount) * 20;
                } else if (this.enemyUnits[this.selectedEnemy][1] == this.playerUnits[targetPlayerSlot][1]) {
                    this.movePath[step][1] = this.enemyUnits[this.selectedEnemy][1];
                }
            }
            // The last entry is the target's own square, so the occupancy check leaves it out. On
            // false, the entries built so far remain in movePath.
            if (step < this.movePath.length - 1 && this.isOccupied(this.movePath[step][0], this.movePath[step][1])) {
                return false;
            }
            ++step;
        }
        return true;
    }

    /**
     * Returns the same x-then-y route as canReach between two pixel positions, without checking
     * occupancy or touching movePath. obstacleCount plays the role of blockCount.
     */
    public int[][] buildPath(int fromX, int fromY, int toX, int toY) {
        int[][] routeLocal = null;
        int obstacleCount = 0;
        int waypointIdx = 0;
        routeLocal = new int[(Math.abs(fromX - toX) + Math.abs(fromY - toY)) / 20 + 1][2];
        routeLocal[0][0] = fromX;
        routeLocal[0][1] = fromY;
        int step = 1;
        while (step < routeLocal.length) {
            if (Math.abs(routeLocal[step - 1][0] - toX) / 20 != 0) {
                ++obstacleCount;
                routeLocal[step][1] = fromY;
                if (fromX > toX) {
                    routeLocal[step][0] = fromX - step * 20;
                } else {
                    routeLocal[step][0] = fromX + step * 20;
                }
            } else {
                routeLocal[step][0] = routeLocal[obstacleCount][0];
                if (fromY > toY) {
                    routeLocal[step][1] = fromY - (step - obstacleCount) * 20;
                } else if (fromY < toY) {
                    routeLocal[step][1] = fromY + (step - obstacleCount) * 20;
                } else if (fromY == toY) {
                    routeLocal[step][1] = fromY;
                }
            }
            ++step;
        }
        return routeLocal;
    }

    /**
     * Chooses a player general for the selected enemy. It collects living players that are closer
     * in tiles than a random move budget and have a clear route; with two or more, it returns the
     * weaker of the first two. Returns -1 when none qualifies.
     */
    public byte pickAttackTarget() {
        // Room for five candidates.
        byte[] candidates = new byte[]{-1, -1, -1, -1, -1};
        int candCount = 0;
        int totalEnemies = 0;
        int moveBudget = 0;
        int i = 0;
        while (i < this.enemyUnits.length) {
            if (this.enemyUnits[i][4] == 0) {
                ++totalEnemies;
            }
            ++i;
        }
        // The budget is the points per living enemy plus randomInt(-4, 4); for example, 36 points
        // and 3 living enemies give 12 before the roll.
        moveBudget = this.actionPoints / totalEnemies + this.engine.randomInt(-4, 4);
        int j = 0;
        while (j < this.playerUnits.length) {
            if (this.playerUnits[j][4] == 0) {
                int dist = Math.abs(this.enemyUnits[this.selectedEnemy][0] - this.playerUnits[j][0]) / 20 + Math.abs(this.enemyUnits[this.selectedEnemy][1] - this.playerUnits[j][1]) / 20;
                if (dist < moveBudget && this.canReach(this.playerUnits[j][2])) {
                    candidates[candCount] = (byte)this.playerUnits[j][2];
                    ++candCount;
                }
            }
            ++j;
        }
        // Only candidates[0] and candidates[1] are compared, because the loop returns at the first
        // filled entry. The one with fewer troops wins, and a tie goes to the second.
        if (candCount > 1) {
            int k = 0;
            while (k < candidates.length) {
                if (candidates[k] != -1) {
                    if (this.engine.gameScene.generals[candidates[k]].troops.count < this.engine.gameScene.generals[candidates[k + 1]].troops.count) {
                        return candidates[k];
                    }
                    return candidates[k + 1];
                }
                ++k;
            }
            return -1;
        }
        // With one candidate, that candidate is returned; with none, -1.
        return candidates[0];
    }

    /**
     * In move mode: once points reach 0, ends the player's phase through the state 0 pan;
     * otherwise draws the turn and points bar.
     */
    public void drawTurnCounter() {
        if (this.actionPoints <= 0) {
            this.playerTurn = false;
            this.frame = 0;
            this.state = 0;
            return;
        }
        this.engine.drawButton(this.engine.data.battleTexts[4] + this.turnCount + this.engine.data.battleTexts[5] + this.actionPoints, 0, Scene.screenHeight - 15, Scene.screenWidth, 15, 0, 0);
    }

    /**
     * Marks each neighbour of the cursor from adjacentTiles. The move image goes where the tile
     * cost is positive and affordable, and the attack image where an enemy stands and more than 4
     * points remain, matching the 5 points a strike costs in scrollView and animateAttack.
     */
    public void drawAttackHints() {
        if (this.adjacentTiles[0] > 0 && this.actionPoints >= this.adjacentTiles[0]) {
            this.engine.drawImageRegion(this.cursorX - this.viewX, this.cursorY - 20 - this.viewY, 20, 20, 0, 0, this.moveImage);
        } else if (this.adjacentTiles[0] == -2 && this.actionPoints > 4) {
            this.engine.drawImageRegion(this.cursorX - this.viewX, this.cursorY - 20 - this.viewY, 20, 20, 0, 0, this.attackImage);
        }
        if (this.adjacentTiles[1] > 0 && this.actionPoints >= this.adjacentTiles[1]) {
            this.engine.drawImageRegion(this.cursorX - this.viewX, this.cursorY + 20 - this.viewY, 20, 20, 0, 0, this.moveImage);
        } else if (this.adjacentTiles[1] == -2 && this.actionPoints > 4) {
            this.engine.drawImageRegion(this.cursorX - this.viewX, this.cursorY + 20 - this.viewY, 20, 20, 0, 0, this.attackImage);
        }
        if (this.adjacentTiles[2] > 0 && this.actionPoints >= this.adjacentTiles[2]) {
            this.engine.drawImageRegion(this.cursorX - 20 - this.viewX, this.cursorY - this.viewY, 20, 20, 0, 0, this.moveImage);
        } else if (this.adjacentTiles[2] == -2 && this.actionPoints > 4) {
            this.engine.drawImageRegion(this.cursorX - 20 - this.viewX, this.cursorY - this.viewY, 20, 20, 0, 0, this.attackImage);
        }
        if (this.adjacentTiles[3] > 0 && this.actionPoints >= this.adjacentTiles[3]) {
            this.engine.drawImageRegion(this.cursorX + 20 - this.viewX, this.cursorY - this.viewY, 20, 20, 0, 0, this.moveImage);
        } else if (this.adjacentTiles[3] == -2 && this.actionPoints > 4) {
            this.engine.drawImageRegion(this.cursorX + 20 - this.viewX, this.cursorY - this.viewY, 20, 20, 0, 0, this.attackImage);
        }
    }

    /**
     * underCursor comes from findUnitAtCursor: 0 is an empty square (command menu), 1 a player unit
     * (move hints), 2 an enemy unit (info only).
     */
    public void drawMenu(int underCursor) {
        switch (underCursor) {
            case 0: {
                // The panel height grows 15 px per menu entry. The arrow at 4 + 15 * menuCursor
                // lines up with the entry text drawn at 2 + 15 * n.
                this.engine.drawButton(null, Scene.screenWidth - 58, -10, 68, this.engine.data.battleMenu.length * 15 + 14, 16, 4);
                this.engine.drawImageRegion(Scene.screenWidth - 56, 4 + 15 * this.menuCursor, this.arrowImage.getWidth(), this.arrowImage.getHeight(), 0, 0, this.arrowImage);
                this.engine.drawButton(this.engine.data.battleTexts[4] + this.turnCount + this.engine.data.battleTexts[5] + this.actionPoints, 0, Scene.screenHeight - 15, Scene.screenWidth, 15, 0, 0);
                int n = 0;
                while (n < this.engine.data.battleMenu.length) {
                    this.engine.graphics.drawString(this.engine.data.battleMenu[n], Scene.screenWidth - 50, 2 + 15 * n, 0);
                    ++n;
                }
                break;
            }
            case 2: {
                // Finds the enemy slot on the cursor square so its stats can be shown.
                int idx = 0;
                int k = 0;
                while (k < this.enemyUnits.length) {
                    if (this.enemyUnits[k][4] == 0 && this.enemyUnits[k][0] == this.cursorX && this.enemyUnits[k][1] == this.cursorY) {
                        idx = k;
                        break;
                    }
                    ++k;
                }
                this.drawUnitInfo(this.enemyUnits, idx);
                break;
            }
            case 1: {
                // Previews the selected unit's moves and attacks, then clears adjacentTiles as
                // state 4 does.
                this.computeAdjacent();
                this.drawAttackHints();
                int z = 0;
                while (z < this.adjacentTiles.length) {
                    this.adjacentTiles[z] = 0;
                    ++z;
                }
                this.drawUnitInfo(this.playerUnits, this.selectedPlayer);
            }
        }
    }

    /**
     * Draws the unit animated over the still units, then the turn bar, then its stat panel on the
     * right.
     */
    public void drawUnitInfo(int[][] unitArray, int idx) {
        this.drawUnitSprite(unitArray[idx][0] - this.viewX, unitArray[idx][1] - this.viewY, this.engine.gameScene.generals[unitArray[idx][2]].troops.kind, true, unitArray[idx][3]);
        this.engine.drawButton(this.engine.data.battleTexts[4] + this.turnCount + this.engine.data.battleTexts[5] + this.actionPoints, 0, Scene.screenHeight - 15, Scene.screenWidth, 15, 0, 0);
        this.drawUnitPanel(unitArray, idx, true);
    }

    /**
     * Stat panel for general map[unitIdx][2]: name, attack, defence and troops on rows 15 px
     * apart, drawn on the right, or on the left when rightSide is false.
     */
    public void drawUnitPanel(int[][] map, int unitIdx, boolean rightSide) {
        int px = Scene.screenWidth - 58;
        int tx = Scene.screenWidth - 50;
        int py = -10;
        if (!rightSide) {
            px = -10;
            tx = 7;
        }
        this.engine.drawButton(null, px, py, 68, 74, 16, 4);
        int line = 2;
        this.engine.graphics.drawString(this.engine.gameScene.generals[map[unitIdx][2]].name, tx, line, 0);
        line += 15;
        this.engine.graphics.drawString(this.engine.data.battleTexts[6] + this.engine.gameScene.generals[map[unitIdx][2]].attack, tx, line, 0);
        line += 15;
        this.engine.graphics.drawString(this.engine.data.battleTexts[7] + this.engine.gameScene.generals[map[unitIdx][2]].defense, tx, line, 0);
        line += 15;
        this.engine.graphics.drawString(this.engine.gameScene.generals[map[unitIdx][2]].troops.count + this.engine.data.battleTexts[3], tx, line, 0);
    }

    /**
     * Draws the tiles of the seven-by-seven window from viewX, viewY. The first tile is shifted
     * left or up by the part of it scrolled off; for example, viewX 72 starts at column 3, drawn
     * at x 60 - 72 = -12.
     */
    public void drawMap() {
        int startCol = this.viewX / 20;
        int endCol = this.viewRight / 20;
        int startRow = this.viewY / 20;
        int endRow = this.viewBottom / 20;
        int drawX = startCol * 20 - this.viewX;
        int drawY = startRow * 20 - this.viewY;
        int r = startRow;
        while (r < endRow) {
            int dx = drawX;
            int c = startCol;
            while (c < endCol) {
                this.engine.drawImageRegion(dx, drawY, 20, 20, this.tiles[r][c].type * 20, 0, this.tileset);
                dx += 20;
                ++c;
            }
            drawY += 20;
            ++r;
        }
    }

    /**
     * Camera pan for state 0. Each frame it rebuilds the route between the selected player and
     * enemy and centres on the entry at index frame, one square per frame. Once frame passes the
     * route's end, it moves to the phase banner (state 2). When enemyTurn is true the route runs
     * from the enemy to the player; otherwise it runs the other way.
     */
    public void movePlayerAlongPath(boolean enemyTurn) {
        int[][] route = null;
        if (!enemyTurn) {
            route = this.buildPath(this.playerUnits[this.selectedPlayer][0], this.playerUnits[this.selectedPlayer][1], this.enemyUnits[this.selectedEnemy][0], this.enemyUnits[this.selectedEnemy][1]);
        } else {
            route = this.buildPath(this.enemyUnits[this.selectedEnemy][0], this.enemyUnits[this.selectedEnemy][1], this.playerUnits[this.selectedPlayer][0], this.playerUnits[this.selectedPlayer][1]);
        }
        if (this.frame < route.length) {
            this.centerView(route[this.frame][0], route[this.frame][1]);
        } else {
            this.frame = 0;
            this.state = 2;
        }
    }

    /**
     * Draws a 20 px unit sprite from the tileset. movePhase is the unit's side: 0 draws through
     * drawImageBlend and 1 through drawImageRegion, each with its own cells. Kinds 10, 12 and 14
     * have two cells each. With faceRight true the sprite alternates, using the second cell when
     * frame % 4 is 1 or 2; with false it stays on the second cell. Other kinds or sides draw
     * nothing.
     */
    public void drawUnitSprite(int screenX, int screenY, byte unitKind, boolean faceRight, int movePhase) {
        switch (movePhase) {
            case 0: {
                switch (unitKind) {
                    case 10: {
                        if (faceRight) {
                            if (this.frame % 4 != 1 && this.frame % 4 != 2) {
                                this.engine.drawImageBlend(screenX, screenY, 20, 20, 80, 0, this.tileset, 8192);
                            } else {
                                this.engine.drawImageBlend(screenX, screenY, 20, 20, 100, 0, this.tileset, 8192);
                            }
                        } else {
                            this.engine.drawImageBlend(screenX, screenY, 20, 20, 100, 0, this.tileset, 8192);
                        }
                        return;
                    }
                    case 12: {
                        if (faceRight) {
                            if (this.frame % 4 != 1 && this.frame % 4 != 2) {
                                this.engine.drawImageBlend(screenX, screenY, 20, 20, 40, 0, this.tileset, 8192);
                            } else {
                                this.engine.drawImageBlend(screenX, screenY, 20, 20, 60, 0, this.tileset, 8192);
                            }
                        } else {
                            this.engine.drawImageBlend(screenX, screenY, 20, 20, 60, 0, this.tileset, 8192);
                        }
                        return;
                    }
                    case 14: {
                        if (faceRight) {
                            if (this.frame % 4 != 1 && this.frame % 4 != 2) {
                                this.engine.drawImageBlend(screenX, screenY, 20, 20, 20, 0, this.tileset, 8192);
                            } else {
                                this.engine.drawImageBlend(screenX, screenY, 20, 20, 0, 0, this.tileset, 8192);
                            }
                        } else {
                            this.engine.drawImageBlend(screenX, screenY, 20, 20, 0, 0, this.tileset, 8192);
                        }
                        return;
                    }
                }
                break;
            }
            case 1: {
                switch (unitKind) {
                    case 10: {
                        if (faceRight) {
                            if (this.frame % 4 != 1 && this.frame % 4 != 2) {
                                this.engine.drawImageRegion(screenX, screenY, 20, 20, 220, 0, this.tileset);
                            } else {
                                this.engine.drawImageRegion(screenX, screenY, 20, 20, 200, 0, this.tileset);
                            }
                        } else {
                            this.engine.drawImageRegion(screenX, screenY, 20, 20, 200, 0, this.tileset);
                        }
                        return;
                    }
                    case 12: {
                        if (faceRight) {
                            if (this.frame % 4 != 1 && this.frame % 4 != 2) {
                                this.engine.drawImageRegion(screenX, screenY, 20, 20, 260, 0, this.tileset);
                            } else {
                                this.engine.drawImageRegion(screenX, screenY, 20, 20, 240, 0, this.tileset);
                            }
                        } else {
                            this.engine.drawImageRegion(screenX, screenY, 20, 20, 240, 0, this.tileset);
                        }
                        return;
                    }
                    case 14: {
                        if (faceRight) {
                            if (this.frame % 4 != 1 && this.frame % 4 != 2) {
                                this.engine.drawImageRegion(screenX, screenY, 20, 20, 280, 0, this.tileset);
                            } else {
                                this.engine.drawImageRegion(screenX, screenY, 20, 20, 300, 0, this.tileset);
                            }
                        } else {
                            this.engine.drawImageRegion(screenX, screenY, 20, 20, 300, 0, this.tileset);
                        }
                        return;
                    }
                }
                break;
            }
        }
    }

    /**
     * In move mode, the unit on the cursor square blinks (hidden when frame % 5 is 0) in place of
     * the cursor image. Otherwise the two-cell cursor image switches cells every 3 frames.
     */
    public void drawCursor() {
        this.cursorCol = (short)(this.cursorX / 20);
        this.cursorRow = (short)(this.cursorY / 20);
        if (this.state == 4) {
            int idx = 0;
            while (idx < this.playerUnits.length) {
                if (this.playerUnits[idx][4] == 0 && this.playerUnits[idx][0] == this.cursorX && this.playerUnits[idx][1] == this.cursorY) {
                    if (this.frame % 5 != 0) {
                        this.drawUnitSprite(this.playerUnits[idx][0] - this.viewX, this.playerUnits[idx][1] - this.viewY, this.engine.gameScene.generals[this.playerUnits[idx][2]].troops.kind, true, this.playerUnits[idx][3]);
                    }
                    return;
                }
                ++idx;
            }
        } else {
            this.engine.drawImageRegion(this.cursorX - this.viewX, this.cursorY - this.viewY, 20, 20, this.frame / 3 % 2 * 20, 0, this.cursorImage);
        }
    }

    /**
     * Applies the held direction once per frame. The cursor moves one tile if it stays on the map.
     * In move mode the selected unit moves with it and pays the entered tile's cost; facing an
     * enemy with at least 5 points, it opens the strike setup (state 9) on that enemy. The view
     * then scrolls if the cursor is near the window's edge.
     */
    public void scrollView() {
        switch (this.scrollDirection) {
            case 0: {
                if (this.cursorY > 0) {
                    if (this.state == 4) {
                        // Blocked when the tile cost is not positive or not affordable. Only the
                        // enemy case with 5 or more points leads anywhere, and the break also
                        // skips the view scroll.
                        if (this.adjacentTiles[0] <= 0 || this.actionPoints < this.adjacentTiles[0]) {
                            if (this.adjacentTiles[0] == -2 && this.actionPoints >= 5) {
                                int i = 0;
                                while (i < this.enemyUnits.length) {
                                    if (this.enemyUnits[i][4] == 0 && this.enemyUnits[i][0] == this.cursorX && this.enemyUnits[i][1] == this.cursorY - SCROLL_STEP) {
                                        this.targetIndex = (byte)i;
                                        break;
                                    }
                                    ++i;
                                }
                                this.state = 9;
                            }
                            break;
                        }
                        // The unit and cursor move together, which keeps the selected unit on the
                        // cursor square.
                        this.actionPoints -= this.adjacentTiles[0];
                        this.playerUnits[this.selectedPlayer][1] = this.cursorY - SCROLL_STEP;
                    }
                    this.cursorY -= SCROLL_STEP;
                }
                // Scrolls up when the cursor is less than half a screen minus one tile below the
                // view top; on a 128 px tall screen that means closer than 44 px.
                if (this.cursorY - this.viewY < Scene.screenHeight / 2 - 20) {
                    this.viewY -= SCROLL_STEP;
                    if (this.viewY < 0) {
                        this.viewY = 0;
                    }
                    this.viewBottom = (short)(this.viewY + 140);
                    break;
                }
                break;
            }
            case 1: {
                if (this.cursorY < this.mapHeight - 20) {
                    if (this.state == 4) {
                        // Same rules downward, using adjacentTiles[1] and the lower map bound.
                        if (this.adjacentTiles[1] <= 0 || this.actionPoints < this.adjacentTiles[1]) {
                            if (this.adjacentTiles[1] == -2 && this.actionPoints >= 5) {
                                int j = 0;
                                while (j < this.enemyUnits.length) {
                                    if (this.enemyUnits[j][4] == 0 && this.enemyUnits[j][0] == this.cursorX && this.enemyUnits[j][1] == this.cursorY + SCROLL_STEP) {
                                        this.targetIndex = (byte)j;
                                        break;
                                    }
                                    ++j;
                                }
                                this.state = 9;
                            }
                            break;
                        }
                        this.actionPoints -= this.adjacentTiles[1];
                        this.playerUnits[this.selectedPlayer][1] = this.cursorY + SCROLL_STEP;
                    }
                    this.cursorY += SCROLL_STEP;
                }
                if (this.cursorY - this.viewY > Scene.screenHeight / 2) {
                    this.viewY += SCROLL_STEP;
                    // The bottom clamp allows SCROLL_MARGIN_Y past the map edge; see the margin
                    // fields.
                    if (this.viewY > this.mapHeight - 140) {
                        this.viewY = (short)(this.mapHeight - 140 + SCROLL_MARGIN_Y);
                    }
                    this.viewBottom = (short)(this.viewY + 140);
                    break;
                }
                break;
            }
            case 2: {
                if (this.cursorX > 0) {
                    if (this.state == 4) {
                        // Same rules to the left, using adjacentTiles[2].
                        if (this.adjacentTiles[2] <= 0 || this.actionPoints < this.adjacentTiles[2]) {
                            if (this.adjacentTiles[2] == -2 && this.actionPoints >= 5) {
                                int k = 0;
                                while (k < this.enemyUnits.length) {
                                    if (this.enemyUnits[k][4] == 0 && this.enemyUnits[k][0] == this.cursorX - SCROLL_STEP && this.enemyUnits[k][1] == this.cursorY) {
                                        this.targetIndex = (byte)k;
                                        break;
                                    }
                                    ++k;
                                }
                                this.state = 9;
                            }
                            break;
                        }
                        this.actionPoints -= this.adjacentTiles[2];
                        this.playerUnits[this.selectedPlayer][0] = this.cursorX - SCROLL_STEP;
                    }
                    this.cursorX -= SCROLL_STEP;
                }
                if (this.cursorX - this.viewX < Scene.screenWidth / 2 - 20) {
                    this.viewX -= SCROLL_STEP;
                    if (this.viewX < 0) {
                        this.viewX = 0;
                    }
                    this.viewRight = (short)(this.viewX + 140);
                    break;
                }
                break;
            }
            case 3: {
                if (this.cursorX < this.mapWidth - 20) {
                    if (this.state == 4) {
                        // Same rules to the right, using adjacentTiles[3].
                        if (this.adjacentTiles[3] <= 0 || this.actionPoints < this.adjacentTiles[3]) {
                            if (this.adjacentTiles[3] == -2 && this.actionPoints >= 5) {
                                int z = 0;
                                while (z < this.enemyUnits.length) {
                                    if (this.enemyUnits[z][4] == 0 && this.enemyUnits[z][0] == this.cursorX + SCROLL_STEP && this.enemyUnits[z][1] == this.cursorY) {
                                        this.targetIndex = (byte)z;
                                        break;
                                    }
                                    ++z;
                                }
                                this.state = 9;
                            }
                            break;
                        }
                        this.actionPoints -= this.adjacentTiles[3];
                        this.playerUnits[this.selectedPlayer][0] = this.cursorX + SCROLL_STEP;
                    }
                    this.cursorX += SCROLL_STEP;
                }
                if (this.cursorX - this.viewX > Scene.screenWidth / 2) {
                    this.viewX += SCROLL_STEP;
                    if (this.viewX > this.mapWidth - 140) {
                        this.viewX = (short)(this.mapWidth - 140 + SCROLL_MARGIN_X);
                    }
                    this.viewRight = (short)(this.viewX + 140);
                    break;
                }
                break;
            }
        }
    }

    /**
     * Returns 0 for an empty cursor square; otherwise the side of the living unit there plus 1 (1
     * for a player unit, 2 for an enemy), with an enemy taking precedence. Finding a player unit
     * also makes it selectedPlayer; state 3 calls this every frame and on each key.
     */
    public int findUnitAtCursor() {
        int result = 0;
        int idx = 0;
        while (idx < this.playerUnits.length) {
            if (this.playerUnits[idx][4] == 0 && this.playerUnits[idx][0] == this.cursorX && this.playerUnits[idx][1] == this.cursorY) {
                result = this.playerUnits[idx][3] + 1;
                this.selectedPlayer = idx;
                break;
            }
            ++idx;
        }
        int j = 0;
        while (j < this.enemyUnits.length) {
            if (this.enemyUnits[j][4] == 0 && this.enemyUnits[j][0] == this.cursorX && this.enemyUnits[j][1] == this.cursorY) {
                result = this.enemyUnits[j][3] + 1;
                break;
            }
            ++j;
        }
        return result;
    }

    /**
     * Puts the cursor on a map point and places the view so that point is 60 px (three tiles) from
     * its left and top, the middle of the seven-tile window, then clamps to the map. For example,
     * worldX 20 gives viewX -40, which is clamped to 0.
     */
    public void centerView(int worldX, int worldY) {
        this.cursorX = (short)worldX;
        this.cursorY = (short)worldY;
        this.viewX = (short)(this.cursorX - 60);
        this.viewY = (short)(this.cursorY - 60);
        if (this.viewX < 0) {
            this.viewX = 0;
        } else if (this.viewX > this.mapWidth - 140) {
            this.viewX = (short)(this.mapWidth - 140 + SCROLL_MARGIN_X);
        }
        if (this.viewY < 0) {
            this.viewY = 0;
        } else if (this.viewY > this.mapHeight - 140) {
            this.viewY = (short)(this.mapHeight - 140 + SCROLL_MARGIN_Y);
        }
        this.viewRight = (short)(this.viewX + 140);
        this.viewBottom = (short)(this.viewY + 140);
    }

    /**
     * One frame of a strike. An attack icon slides 5 px per call from the attacker's square toward
     * the defender: up or down when their y differs, otherwise left or right. On the fourth call
     * the phone vibrates, 5 points are spent, and startBattle runs with the acting side's general
     * first, leading to the clash (state 6).
     */
    public void animateAttack(int attX, int attY, int defX, int defY) {
        int attackDir = 0;
        ++this.vibrateCount;
        if (defY < attY) {
            attackDir = 0;
        } else if (defY > attY) {
            attackDir = 1;
        } else if (defX < attX) {
            attackDir = 2;
        } else if (defX > attX) {
            attackDir = 3;
        }
        int offX = 0;
        int offY = 0;
        switch (attackDir) {
            case 0: {
                offY = - this.vibrateCount * 5;
                break;
            }
            case 1: {
                offY = this.vibrateCount * 5;
                break;
            }
            case 2: {
                offX = - this.vibrateCount * 5;
                break;
            }
            case 3: {
                offX = this.vibrateCount * 5;
            }
        }
        this.engine.drawImageRegion(attX - this.viewX + offX, attY - this.viewY + offY, this.attackImage.getWidth(), this.attackImage.getHeight(), 0, 0, this.attackImage);
        if (this.vibrateCount > 3) {
            // DeviceControl.startVibra comes from the Nokia UI API. Any exception from it is
            // swallowed, so the strike continues on devices without vibration.
            try {
                DeviceControl.startVibra(50, 500L);
            }
            catch (Exception exception) {}
            this.vibrateCount = 0;
            // The enemy walk is over, so movePath is dropped; canReach builds a new one next time.
            this.movePath = null;
            this.frame = 0;
            this.actionPoints -= 5;
            if (this.playerTurn) {
                this.startBattle((byte)this.playerUnits[this.selectedPlayer][2], (byte)this.enemyUnits[this.targetIndex][2]);
            } else {
                this.startBattle((byte)this.enemyUnits[this.selectedEnemy][2], (byte)this.playerUnits[this.targetIndex][2]);
            }
            this.state = 6;
        }
    }

    /**
     * Builds the battle. It takes the nine images, the tile map and its size, the two unit rosters
     * from gameScene and their start squares, and resets the turn state so update() begins with
     * the state 0 pan into the player's first phase.
     */
    public void load() {
        this.tileset = this.engine.nextImageSlot();
        this.cursorImage = this.engine.nextImageSlot();
        this.arrowImage = this.engine.nextImageSlot();
        this.attackImage = this.engine.nextImageSlot();
        this.moveImage = this.engine.nextImageSlot();
        this.menuImage = this.engine.nextImageSlot();
        this.menuSelectImage = this.engine.nextImageSlot();
        this.fightImage = this.engine.nextImageSlot();
        this.deadImage = this.engine.nextImageSlot();
        this.mapBuilder = new MapBuilder(this.engine.gameScene.targetCity / 2);
        this.tiles = this.mapBuilder.getTiles();
        this.mapBuilder.process();
        this.mapWidth = (short)(this.mapBuilder.getColumns() * 20);
        this.mapHeight = (short)(this.mapBuilder.getRows() * 20);
        this.state = 0;
        this.scrollDirection = 4;
        this.playerTurn = true;
        this.actionPoints = 0;
        this.playerTypes = this.engine.gameScene.getChosenGenerals();
        this.enemyTypes = this.engine.gameScene.getAvailableGenerals();
        this.playerUnits = new int[this.playerTypes.length][5];
        this.enemyUnits = new int[this.enemyTypes.length][5];
        this.actedFlags = new boolean[this.enemyTypes.length];
        // Players start in column 1 from a random row. For example, with start 5, slots 0 to 2
        // stand at (20,100), (20,120) and (20,140), slot 3 at (40,120) and slot 4 at (60,140).
        // Side field 0 and dead flag 0.
        int playerStartRow = this.engine.randomInt(1, 11);
        int pi = 0;
        while (pi < this.playerTypes.length) {
            if (pi < 3) {
                this.playerUnits[pi] = new int[]{20, (playerStartRow + pi) * 20, this.playerTypes[pi], 0, 0};
            } else {
                this.playerUnits[pi] = new int[]{(1 + (pi - 2)) * 20, (playerStartRow + (pi - 2)) * 20, this.playerTypes[pi], 0, 0};
            }
            ++pi;
        }
        // Enemies mirror this from the second-to-last column, stacking upward. For example, with
        // start 8 and 20 columns, slots 0 to 2 stand at (360,160), (360,140) and (360,120), slot 3
        // at (340,140) and slot 4 at (320,120). Side field 1.
        int enemyStartRow = this.engine.randomInt(4, 13);
        int ei = 0;
        while (ei < this.enemyTypes.length) {
            if (ei < 3) {
                this.enemyUnits[ei] = new int[]{(this.mapBuilder.getColumns() - 2) * 20, (enemyStartRow - ei) * 20, this.enemyTypes[ei], 1, 0};
            } else {
                this.enemyUnits[ei] = new int[]{(this.mapBuilder.getColumns() - 2 - (ei - 2)) * 20, (enemyStartRow - (ei - 2)) * 20, this.enemyTypes[ei], 1, 0};
            }
            ++ei;
        }
        this.mapBuilder = null;
        this.turnCount = 0;
        this.frame = 0;
        this.vibrateCount = 0;
        this.adjacentTiles = new int[4];
        this.selectedPlayer = 0;
        this.selectedEnemy = 0;
    }

    /**
     * Releases the images and the map, clearing the engine's image cache first when engine is set.
     */
    public void unload() {
        if (this.engine != null) {
            this.engine.clearImageCache();
        }
        this.resources = null;
        this.tileset = null;
        this.cursorImage = null;
        this.arrowImage = null;
        this.attackImage = null;
        this.moveImage = null;
        this.menuImage = null;
        this.menuSelectImage = null;
        this.fightImage = null;
        this.deadImage = null;
        this.tiles = null;
    }

    /**
     * Handles input by state. 50, 56, 52, 54 and 53 are the MIDP Canvas codes of number keys 2, 8,
     * 4, 6 and 5, each paired with a negative device key code, and -7 backs out. Direction keys
     * only set scrollDirection, which scrollView applies each frame until release.
     */
    public void onKeyPressed(int key) {
        switch (this.state) {
            case 1:
            case 4: {
                switch (key) {
                    case -1:
                    case 50: {
                        this.scrollDirection = 0;
                        break;
                    }
                    case -2:
                    case 56: {
                        this.scrollDirection = 1;
                        break;
                    }
                    case -3:
                    case 52: {
                        this.scrollDirection = 2;
                        break;
                    }
                    case -4:
                    case 54: {
                        this.scrollDirection = 3;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        // Confirm in free-cursor mode opens the command menu at its first entry;
                        // in move mode it ends the move.
                        if (this.state == 1) {
                            this.menuSelection = 0;
                            this.menuCursor = 0;
                            this.state = 3;
                            break;
                        }
                        if (this.state != 4) break;
                        this.state = 1;
                        break;
                    }
                    case -7: {
                        if (this.state != 4) break;
                        this.state = 1;
                    }
                }
                break;
            }
            case 3: {
                // The menu's behaviour depends on what the cursor is on, and that is checked again
                // for each key.
                switch (this.findUnitAtCursor()) {
                    case 0: {
                        switch (key) {
                            case -1:
                            case 50: {
                                if (this.menuCursor == 0) {
                                    this.menuCursor = this.engine.data.battleMenu.length - 1;
                                    break;
                                }
                                --this.menuCursor;
                                break;
                            }
                            case -2:
                            case 56: {
                                if (this.menuCursor == this.engine.data.battleMenu.length - 1) {
                                    this.menuCursor = 0;
                                    break;
                                }
                                ++this.menuCursor;
                                break;
                            }
                            case -5:
                            case -6:
                            case 53: {
                                // Entry 0 closes the menu. Entry 1 ends the player's phase through
                                // the state 0 pan. Entry 2 retreats: counterTarget is drawn and
                                // state 13 shows the outcome.
                                switch (this.menuCursor) {
                                    case 0: {
                                        this.state = 1;
                                        break;
                                    }
                                    case 1: {
                                        this.frame = 0;
                                        this.playerTurn = false;
                                        this.state = 0;
                                        break;
                                    }
                                    case 2: {
                                        this.counterTarget = this.pickCounterTarget();
                                        this.playerWon = false;
                                        this.frame = 0;
                                        this.state = 13;
                                    }
                                }
                                break;
                            }
                            case -7: {
                                this.state = 1;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // On the player's own unit, any key enters move mode, and a direction key
                        // given here takes effect on the next frame.
                        this.state = 4;
                        switch (key) {
                            case -1:
                            case 50: {
                                this.scrollDirection = 0;
                                break;
                            }
                            case -2:
                            case 56: {
                                this.scrollDirection = 1;
                                break;
                            }
                            case -3:
                            case 52: {
                                this.scrollDirection = 2;
                                break;
                            }
                            case -4:
                            case 54: {
                                this.scrollDirection = 3;
                                break;
                            }
                            case -7: {
                                this.state = 1;
                            }
                        }
                        break;
                    }
                    case 2: {
                        switch (key) {
                            case -5:
                            case -6:
                            case -7:
                            case 53: {
                                this.state = 1;
                            }
                        }
                    }
                }
                break;
            }
            // The formation choice wraps over 0 to 3 with left and right. Confirm starts the
            // strike (state 10), and -7 returns to move mode.
            case 9: {
                switch (key) {
                    case -7: {
                        this.state = 4;
                        break;
                    }
                    case -6:
                    case -5:
                    case 53: {
                        this.state = 10;
                        break;
                    }
                    case -4:
                    case 54: {
                        if (this.menuChoice == 3) {
                            this.menuChoice = 0;
                            break;
                        }
                        ++this.menuChoice;
                        break;
                    }
                    case -3:
                    case 52: {
                        if (this.menuChoice == 0) {
                            this.menuChoice = 3;
                            break;
                        }
                        --this.menuChoice;
                    }
                }
                break;
            }
        }
    }

    /**
     * Any key release stops the movement that a held direction drives.
     */
    public void onKeyReleased(int key) {
        this.scrollDirection = 4;
    }
}
