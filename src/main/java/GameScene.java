/*
 * Runs the campaign map. update draws one frame for the current value of state, and onKeyPressed
 * moves between states. nextCity walks the 1-based city numbers: a player city gets its actions
 * and the order menu equal to phase, and any other city goes to the computer turn in state 14.
 * Wrapping past the last city advances the phase, and after phase 2 the year. Fields such as
 * targetCity, cursor, subCursor, candidates, availableGenerals, attackers and chosenGenerals carry
 * a choice from one state to the next, so whatever fills them must run first. saveGame and
 * loadGame keep a snapshot through SaveStore.
 */
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

class GameScene
  extends Scene
{
  private static final byte FRAME_LIMIT_UNUSED = 20;
   /**
    * States 0, 1 and 2 equal the phase values, so setting state = phase returns a player city to
    * the order menu of its phase.
    */
   static final byte STATE_0 = 0;
   static final byte STATE_1 = 1;
   static final byte STATE_2 = 2;
     /**
      * Index of the highlighted row or option in the current list or menu. Most state changes
      * reset it to 0, and the list handlers wrap it at both ends.
      */
     byte cursor;
  /**
   * Images assigned by load() and set back to null by unload(). Drawing helpers such as drawPanel
   * and fillTiled read them, so they are usable only between those two calls.
   */
  private Image backgroundImage;
  private Image cellImage;
  private Image goldIcon;
  private Image foodIcon;
  private Image cursorIcon;
  private Image cornerImage;
  private Image borderHImage;
  private Image borderVImage;
  private Image generalImage;
  private Image soldierIcon;
  private Image tileImage;
  private Image leftCapImage;
  private Image rightCapImage;
  private Image generalSprites;
  private Image pointerImage;
  private Image titleImage;
   /**
    * 1-based number of the city whose turn it is; code reads cities[currentCity - 1]. It starts at
    * 0 so that the first nextCity(currentCity + 1) lands on city 1. It must be at least 1 outside
    * state 8, because update clamps that city's stats.
    */
   byte currentCity;
     /**
      * Actions left for the current player city. nextCity loads it from the city's actions and
      * orders subtract one. Once it is 0 or below, the next frame of state 0, 1, 2 or 23 moves on
      * to the next city.
      */
     int actionsLeft;
  /**
   * Toggled by keys -2 and 56 in the order menus to switch the city panel between its two pages.
   */
  private boolean infoVisible;
   /**
    * When true, the next load() skips loadData once and then clears this flag.
    */
   boolean skipLoad;
  /**
   * Held direction of the gold/food exchange in state 13. It is 0 or 1 while a key is down and 2
   * after release, which is also its value on entry, so nothing moves until a key is held.
   */
  private byte transferMode;
  /**
   * Direction of the gold move in state 34, read by transferTroops on each frame. 1 sends 10 gold
   * from currentCity to targetCity, 0 takes 10 back while transferred allows it, and other values
   * do nothing. Key release sets it to 2.
   */
  private byte transferDirection;
   /**
    * Working copies of the acting city's gold and food for state 13. transferGold edits them, and
    * they are written back only when the exchange is confirmed, so leaving with the other option
    * leaves the city unchanged.
    */
   int savedGold;
   int savedFood;
   /**
    * Gold moved to targetCity so far in state 34. It limits how much can be taken back and is
    * reset to 0 before the state is entered.
    */
   int transferred;
   /**
    * Refusal flag drawn by update in the order menus until the shared frame count passes 6.
    * resetKeys clears it on the next key press.
    */
   boolean showingNeedGold;
   /**
    * Set together with frame = 0 by the map pickers, so message shows for frames 0 to 6 before
    * play returns to the phase state.
    */
   boolean messageShown;
   boolean showingNoGeneral;
   /**
    * In state 37, false while the attack prompt waits for a key, and true while the result of a
    * capture without battle is shown.
    */
   boolean confirmed;
   /**
    * Set by the event order so state 23 plays its hint-then-message sequence before charging the
    * action.
    */
   boolean showingEvent;
  /**
   * Tab index in the bottom bar of the list and stats screens, bounded by maxIndex in the list
   * states. Between states 28 and 29 it holds the chosen row of availableGenerals instead.
   */
  private byte subCursor;
   /**
    * Starts at 209 and is incremented by nextCity when phase 2 wraps.
    */
   short year;
   /**
    * Current phase, cycled 0, 1, 2 by nextCity at each wrap past the last city.
    */
   byte phase;
   /**
    * Display name of phase from getPhaseName. unload clears it; load and each phase wrap in
    * nextCity rebuild it.
    */
   String phaseName;
   /**
    * Shared text slot: event results in state 23, capture and failure notes in the map pickers,
    * hire outcomes in state 30 and computer recruit news in state 39.
    */
   String message;
   /**
    * Strength word for targetCity from describeCityStrength, shown on the state 26 detail screen.
    */
   String cityNote;
  private GameCanvas game;
   /**
    * Generals read from /0.gen. Code such as generals[candidates[k]] uses a general's id as its
    * array index, so ids in the file must equal their positions.
    */
   General[] generals;
   /**
    * Cities read from /0.city. City number n refers to cities[n - 1], and owner -1 marks a city
    * with no faction.
    */
   RecordData[] cities;
  /**
   * Checkbox state kept in step with candidates. refreshCityGenerals allocates a new array, which
   * clears every selection.
   */
  private boolean[] selectedFlags;
   /**
    * 1-based number of the city an order or attack is aimed at. The map pickers set it from
    * attackers[cursor], and canAttack sets it for computer attacks.
    */
   byte targetCity;
   /**
    * Per-faction copy of the text table. Columns read here: 0 is the name, 1 and 2 are shown
    * beside the gold and food icons in the intro, 3 is the owner byte, 4 is a number parsed as a
    * byte that events and orders change, and 5 is a hex colour.
    */
   String[][] factionData;
  /**
   * Generals taken into a battle or shown on the stats screen: the flagged candidates from state
   * 4, or up to five candidates in startBattle.
   */
  private byte[] chosenGenerals;
   byte playerFaction;
  /**
   * General ids at targetCity, filled by collectGenerals. When that finds nobody the array is left
   * as it was, which is why the view order sets it to null itself.
   */
  private byte[] availableGenerals;
  private int candidateCount;
     /**
      * Number of owned generals stationed in the city last passed to refreshCityGenerals. Zero
      * blocks both war orders.
      */
     int cityGeneralCount;
   /**
    * Highest subCursor value in the list states, set to the tab count minus one when a list opens.
    */
   private byte maxIndex;
   /**
    * General id picked in state 31, whose troops the state 16 order raises.
    */
   private byte selectedGeneral;
   /**
    * Ids of the owned generals in the city last passed to refreshCityGenerals, in the order they
    * appear in generals.
    */
   private byte[] candidates;
  private int selectedCount;
  /**
   * Sum of the troop counts of those same generals, shown on the second info page.
   */
  private int totalTroops;
  /**
   * Last gain rolled by a yes/no order, shown on its result line.
   */
  private int amount;
  /**
   * City numbers offered by the map pickers. collectTargets fills it with neighbours, the view
   * order fills it with every city id, and canAttack reads its first entry.
   */
  private byte[] attackers;
   static final byte STATE_8 = 8;
  private static final byte STATE_4 = 4;
  private static final byte STATE_5 = 5;
  private static final byte STATE_6 = 6;
  private static final byte STATE_7 = 7;
  private static final byte STATE_9 = 9;
  private static final byte STATE_10 = 10;
  private static final byte STATE_11 = 11;
  private static final byte STATE_12 = 12;
  private static final byte STATE_13 = 13;
   static final byte STATE_14 = 14;
  private static final byte STATE_15 = 15;
  private static final byte STATE_31 = 31;
  private static final byte STATE_16 = 16;
  private static final byte STATE_17 = 17;
  private static final byte STATE_21 = 21;
  private static final byte STATE_22 = 22;
  private static final byte STATE_23 = 23;
  private static final byte STATE_24 = 24;
  private static final byte STATE_25 = 25;
  private static final byte STATE_26 = 26;
  private static final byte STATE_27 = 27;
  private static final byte STATE_28 = 28;
  private static final byte STATE_29 = 29;
  private static final byte STATE_30 = 30;
  private static final byte STATE_32 = 32;
  private static final byte STATE_33 = 33;
  private static final byte STATE_34 = 34;
  private static final byte STATE_35 = 35;
  private static final byte STATE_36 = 36;
  private static final byte STATE_37 = 37;
  private static final byte STATE_38 = 38;
  private static final byte STATE_39 = 39;
  
  public GameScene(GameCanvas g)
  {
    this.game = g;
    // Sixteen image paths, matching the sixteen image fields that load() fills in turn through
    // nextImageSlot. Keep both lists the same length and in the same order.
    this.resources = new String[16];
    this.resources[0] = "/main.png";
    this.resources[1] = "/button.png";
    this.resources[2] = "/city.png";
    this.resources[3] = "/general.png";
    this.resources[4] = "/arrow.png";
    this.resources[5] = "/infoframe1.png";
    this.resources[6] = "/infoframe2.png";
    this.resources[7] = "/infoframe3.png";
    this.resources[8] = "/arrow2.png";
    this.resources[9] = "/order.png";
    this.resources[10] = "/grid.png";
    this.resources[11] = "/buttonleft.png";
    this.resources[12] = "/buttonright.png";
    this.resources[13] = "/map.png";
    this.resources[14] = "/arrow3.png";
    this.resources[15] = "/flag.png";
    // A new game opens on the intro chooser (state 8) in year 209 with phase 0. currentCity 0
    // becomes city 1 once a faction is picked.
    this.cursor = 1;
    this.phase = 0;
    this.year = 209;
    this.state = 8;
    this.currentCity = 0;
  }
  
  public void update()
  {
    // Outside the intro, the current city's stats are clamped and the full background is drawn
    // under the state's own layer. State 8 draws its own background in drawIntro.
    if (this.state != 8)
    {
      clampCityStats();
      this.game.drawImageRegion(0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), 0, 0, this.backgroundImage);
    }
    // Checked on each frame before the switch. A non-null result forces the end screen, state 38,
    // whatever state was active, once the player owns 0 or exactly 14 cities.
    if (getSiegeWarning() != null)
    {
      this.state = 38;
    }
    switch (this.state)
    {
    case 0: 
    case 1: 
    case 2: 
    case 23: 
      // A player city with no actions left hands over to the next city. The pre-increment passes
      // currentCity + 1, and nextCity wraps one past the last city back to 1, possibly changing
      // phase and year.
      if (this.actionsLeft <= 0)
      {
        this.infoVisible = false;
        this.frame = 0;
        nextCity(++this.currentCity);
        break;
      }
      this.game.drawButton(this.year + this.phaseName, 1, 0, 90, 15, 16, 4);
      if (this.state != 23)
      {
        drawPanel(0, 16, 80, 76);
        if (!this.infoVisible)
        {
          this.game.graphics.drawString(this.game.data.hints[10] + this.cities[(this.currentCity - 1)].name + this.game.data.hints[11], 16, 19, 0);
          this.game.graphics.drawString(this.game.data.hints[7] + this.cityGeneralCount, 5, 34, 0);
          this.game.graphics.drawString(this.game.data.hints[8] + this.cities[(this.currentCity - 1)].gold, 5, 48, 0);
          this.game.graphics.drawString(this.game.data.hints[9] + this.cities[(this.currentCity - 1)].food, 5, 62, 0);
          // One soldier icon per remaining action, 7 px apart, so three actions draw at x 5, 12
          // and 19.
          for (int i = 0; i < this.actionsLeft; i++) {
            this.game.drawImageRegion(5 + i * 7, 75, this.soldierIcon.getWidth(), this.soldierIcon.getHeight(), 0, 0, this.soldierIcon);
          }
        }
        else
        {
          this.game.graphics.drawString(this.game.data.hints[10] + this.cities[(this.currentCity - 1)].name + this.game.data.hints[11], 16, 19, 0);
          this.game.graphics.drawString(this.game.data.hints[4] + this.cities[(this.currentCity - 1)].population, 5, 34, 0);
          this.game.graphics.drawString(this.game.data.hints[5] + this.cities[(this.currentCity - 1)].farm, 5, 48, 0);
          this.game.graphics.drawString(this.game.data.hints[6] + this.cities[(this.currentCity - 1)].trade, 5, 62, 0);
          this.game.graphics.drawString(this.game.data.hints[41] + this.totalTroops, 5, 76, 0);
        }
        this.game.drawImageRegion(66, 82, this.generalImage.getWidth(), this.generalImage.getHeight(), 0, 0, this.generalImage);
      }
      else
      {
        // State 23 covers the screen with tiles instead of the city panel while the event text
        // plays.
        fillTiled(0, 0, Scene.screenWidth, Scene.screenHeight);
      }
      // The order grid matches the phase; state 23 draws no grid.
      if (this.state == 0) {
        drawGrid(this.game.data.buildOrders);
      } else if (this.state == 1) {
        drawGrid(this.game.data.warOrders);
      } else if (this.state == 2) {
        drawGrid(this.game.data.diplomacyOrders);
      }
      if (this.showingNeedGold)
      {
        // The two refusals share frame; each shows for six frames and then clears.
        this.frame += 1;
        if (this.frame < 7)
        {
          drawText(this.game.data.refusals[0], false);
        }
        else
        {
          this.showingNeedGold = false;
          this.frame = 0;
        }
      }
      if (this.showingNoGeneral)
      {
        this.frame += 1;
        if (this.frame < 7)
        {
          drawText(this.game.data.refusals[1], false);
        }
        else
        {
          this.showingNoGeneral = false;
          this.frame = 0;
        }
      }
      // Event display, counted from frame 0. Frames 1 to 6 show a blinking hint and frames 7 to 11
      // the event message. On frame 12 the event costs one action and the screen returns to the
      // phase menu.
      if ((this.state == 23) && (this.showingEvent))
      {
        this.frame += 1;
        if (this.frame < 7)
        {
          drawText(this.game.data.hints[12], true);
          break;
        }
        if (this.frame < 12)
        {
          drawText(this.message, false);
          break;
        }
        this.showingEvent = false;
        this.actionsLeft -= 1;
        this.frame = 0;
        this.state = this.phase;
        return;
      }
      break;
    
    case 37: 
      this.frame += 1;
      this.game.drawButton(this.year + this.phaseName, 1, 0, 90, 15, 16, 4);
      drawCities();
      // Until a key is pressed, the prompt names the first player city next to the attacker, which
      // canAttack stored in attackers[0].
      if (!this.confirmed)
      {
        drawText(this.game.data.hints[42] + this.cities[(this.attackers[0] - 1)].name + this.game.data.hints[43], true);
        this.game.drawButton(this.game.data.hints[44], 1, Scene.screenHeight - 15, Scene.screenWidth, 15, 0, 0);
        return;
      } 
      // After a key has settled a capture, frames 1 to 6 name the target city with the result
      // text. Then the computer turn resumes at state 14, which may recruit, attack again or pass
      // to the next city.
      if (this.frame < 7)
      {
        drawText(this.cities[(this.targetCity - 1)].name + " " + this.game.data.battleTexts[17], true);
        return;
      }
      this.confirmed = false;
      this.frame = 0;
      this.state = 14;
      return;
      
    case 8: 
      drawIntro();
      return;
      
    // The list states differ in source and tabs: 4, 31 and 33 list the acting city's candidates,
    // while 28 and 25 list availableGenerals at targetCity. States 4 and 31 overlay a prompt while
    // frame is 0 to 6.
    case 4: 
      drawGeneralList(this.candidates, this.game.data.selectTabs, true);
      if (this.frame < 7) {
        drawText(this.game.data.hints[19], true);
      }
      this.frame += 1;
      return;
      
    case 31: 
      drawGeneralList(this.candidates, this.game.data.pickTabs, false);
      if (this.frame < 7) {
        drawText(this.game.data.pickPrompt, true);
      }
      this.frame += 1;
      return;
      
    case 33: 
      drawGeneralList(this.candidates, this.game.data.selectTabs, true);
      this.frame += 1;
      return;
      
    case 28: 
      drawGeneralList(this.availableGenerals, this.game.data.pickTabs, false);
      this.frame += 1;
      return;
      
    case 25: 
      drawGeneralList(this.availableGenerals, this.game.data.viewTabs, false);
      this.frame += 1;
      return;
      
    case 26: 
      drawCityDetail();
      return;
      
    case 5: 
    case 6: 
    case 7: 
      drawStatsScreen();
      return;
      
    // Paired yes/no states: the first of each pair asks and the second shows the result line. The
    // last argument to drawMenu names the result state, which drawMenu ends by returning to the
    // phase.
    case 16: 
    case 17: 
      this.frame += 1;
      this.game.drawButton(this.year + this.phaseName, 1, 0, 90, 15, 16, 4);
      drawMenu(this.game.data.trainQuestion, this.generals[this.selectedGeneral].name + this.game.data.troopsGain + this.amount, 17);
      return;
      
    case 9: 
    case 10: 
      this.frame += 1;
      this.game.drawButton(this.year + this.phaseName, 1, 0, 90, 15, 16, 4);
      drawMenu(this.game.data.farmQuestion, this.cities[(this.currentCity - 1)].name + this.game.data.farmGain + this.amount, 10);
      return;
      
    case 11: 
    case 12: 
      this.frame += 1;
      this.game.drawButton(this.year + this.phaseName, 1, 0, 90, 15, 16, 4);
      drawMenu(this.game.data.tradeQuestion, this.cities[(this.currentCity - 1)].name + this.game.data.tradeGain + this.amount, 12);
      return;
      
    case 21: 
    case 22: 
      this.frame += 1;
      this.game.drawButton(this.year + this.phaseName, 1, 0, 90, 15, 16, 4);
      drawMenu(this.game.data.fameQuestion, this.game.data.fameGain + this.amount, 22);
      return;
      
    case 29: 
    case 30: 
      this.frame += 1;
      this.game.drawButton(this.year + this.phaseName, 1, 0, 90, 15, 16, 4);
      drawMenu(this.game.data.hireQuestion, this.message, 30);
      return;
      
    case 35: 
      this.frame += 1;
      this.game.drawButton(null, Scene.screenWidth - 58, -10, 68, this.game.data.systemMenu.length * 15 + 14, 16, 4);
      this.game.drawImageRegion(Scene.screenWidth - 56, 4 + 15 * this.cursor, this.pointerImage.getWidth(), this.pointerImage.getHeight(), 0, 0, this.pointerImage);
      for (int i = 0; i < this.game.data.systemMenu.length; i++) {
        this.game.graphics.drawString(this.game.data.systemMenu[i], Scene.screenWidth - 50, 2 + 15 * i, 0);
      }
      return;
      
    // After saving, a bar fills over 20 frames, and on frame 21 play returns to the phase state.
    case 36: 
      this.frame += 1;
      if (this.frame < 21) {
        drawProgressBar(this.frame, 20);
      } else {
        this.frame = 0;
        this.state = this.phase;
      }
      break;
    
    // While an exchange key is held, transferGold takes one step per frame. Holding for 5 frames
    // turns 50 gold into 500 food in the working copies.
    case 13: 
      this.frame += 1;
      this.game.drawButton(this.year + this.phaseName, 1, 0, 90, 15, 16, 4);
      transferGold();
      drawGoldPanel();
      return;
    // Same per-frame stepping for the gold move to targetCity, 10 gold per frame while a key is
    // held.
    case 34: 
      transferTroops();
      drawCityInfo();
      this.frame += 1;
      return;
    // End screen. Its text comes from getSiegeWarning, evaluated again on each frame.
    case 38: 
      this.frame += 1;
      drawMessage(getSiegeWarning());
      return;
      
    // Computer turn. For frames 1 to 4 the banner names the city (state 14) or shows the recruit
    // news (state 39). From frame 5, state 14 tries a recruit and, if none happened, may attack in
    // phase 1. Any other outcome, and state 39 after its banner, passes to the next city.
    case 39: 
    case 14: 
      this.frame += 1;
      this.game.drawButton(this.year + this.phaseName, 1, 0, 90, 15, 16, 4);
      drawCities();
      if (this.frame < 5)
      {
        if (this.state == 39)
        {
          this.game.drawButton(this.message, 0, Scene.screenHeight - 15, Scene.screenWidth, 15, 0, 0);
          return;
        }
        this.game.drawButton(this.cities[(this.currentCity - 1)].name + this.game.data.hints[13], 0, Scene.screenHeight - 15, Scene.screenWidth, 15, 0, 0);
        return;
      }
      if (this.state == 14)
      {
        this.message = recruitGeneral();
        if (this.message != null)
        {
          this.frame = 0;
          this.state = 39;
          return;
        }
        // Attacks are rolled only during phase 1. canAttack also sets targetCity, attackers and
        // availableGenerals, which state 37 reads.
        if ((this.phase == 1) && canAttack())
        {
          this.frame = 0;
          this.state = 37;
          return;
        }
      }
      nextCity((byte)(this.currentCity + 1));
      return;
      
    // The four map pickers share one drawing path and differ only in the banner title.
    case 15: 
    case 24: 
    case 27: 
    case 32: 
      String str = "";
      if (this.state == 15) {
        str = this.game.data.hints[14];
      } else if (this.state == 24) {
        str = this.game.data.hints[16];
      } else if (this.state == 27) {
        str = this.game.data.hints[17];
      } else if (this.state == 32) {
        str = this.game.data.hints[18];
      }
      drawBanner(str);
      // The key handler sets messageShown with frame 0, so the note is drawn for frames 0 to 6,
      // and on frame 7 play returns to the phase state.
      if (this.messageShown)
      {
        if (this.frame < 7) {
          drawText(this.message, false);
        } else {
          this.messageShown = false;
          this.frame = 0;
          this.state = this.phase;
        }
      }
      this.frame += 1;
      return;
    }
  }
  
  public void drawMessage(String message)
  {
    this.game.drawButton(null, 0, 0, Scene.screenWidth, Scene.screenHeight, 0, 0);
    this.game.graphics.setColor(16777215);
    // The first 11 characters form the title line, and the rest wraps every 8 characters on 14 px
    // rows, so the message must be at least 11 characters long. With 16 characters after the
    // title, the loop runs 16 / 8 + 1 = 3 times, and the last pass draws an empty string.
    this.game.graphics.drawString(message.substring(0, 11), 30, 10, 0);
    String str = message.substring(11);
    for (int i = 0; i < str.length() / 8 + 1; i++)
    {
      int endIndex = i * 8 + 8;
      if (endIndex > str.length()) {
        endIndex = str.length();
      }
      this.game.graphics.drawString(str.substring(i * 8, endIndex), 18, 24 + i * 14, 0);
    }
    // The continue prompt appears from frame 6, matching onKeyPressed in state 38, which leaves
    // only after frame 5.
    if (this.frame > 5) {
      this.game.drawButton(this.game.data.hints[45], 1, Scene.screenHeight - 15, Scene.screenWidth, 15, 0, 0);
    }
  }
  
  public String getSiegeWarning()
  {
    int ownCities = 0;
    String warning = null;
    // Counts the player's cities on every call, and update calls this once per frame. None owned
    // gives the text ending in hints[52], exactly 14 gives the one ending in hints[51], and any
    // other count gives null.
    for (int i = 0; i < this.cities.length; i++) {
      if (this.cities[i].owner == this.playerFaction) {
        ownCities++;
      }
    }
    if (ownCities == 0) {
      warning = this.game.data.hints[48] + this.year + this.game.data.hints[3] + this.game.data.hints[49] + this.game.data.factions[this.playerFaction][0] + this.game.data.hints[50] + this.game.data.rulerNames[this.playerFaction] + this.game.data.hints[52];
    } else if (ownCities == 14) {
      warning = this.game.data.hints[48] + this.year + this.game.data.hints[3] + this.game.data.hints[49] + this.game.data.factions[this.playerFaction][0] + this.game.data.hints[50] + this.game.data.rulerNames[this.playerFaction] + this.game.data.hints[51];
    }
    return warning;
  }
  
  public void clampCityStats()
  {
    // Only the current city is clamped, once per frame outside state 8: gold and food to 0 to
    // 9999, farm and trade to 0 to 999. Other cities can sit outside these ranges, for example
    // after end-of-phase income, until their own turn.
    if (this.cities[(this.currentCity - 1)].gold < 0) {
      this.cities[(this.currentCity - 1)].gold = 0;
    } else if (this.cities[(this.currentCity - 1)].gold > 9999) {
      this.cities[(this.currentCity - 1)].gold = 9999;
    }
    if (this.cities[(this.currentCity - 1)].food < 0) {
      this.cities[(this.currentCity - 1)].food = 0;
    } else if (this.cities[(this.currentCity - 1)].food > 9999) {
      this.cities[(this.currentCity - 1)].food = 9999;
    }
    if (this.cities[(this.currentCity - 1)].farm < 0) {
      this.cities[(this.currentCity - 1)].farm = 0;
    } else if (this.cities[(this.currentCity - 1)].farm > 999) {
      this.cities[(this.currentCity - 1)].farm = 999;
    }
    if (this.cities[(this.currentCity - 1)].trade < 0) {
      this.cities[(this.currentCity - 1)].trade = 0;
    } else if (this.cities[(this.currentCity - 1)].trade > 999) {
      this.cities[(this.currentCity - 1)].trade = 999;
    }
  }
  
  public int countOtherCities()
  {
    int cnt = 0;
    for (int i = 0; i < this.cities.length; i++) {
      // Unowned cities (owner -1) count as other.
      if (this.cities[i].owner != this.playerFaction) {
        cnt++;
      }
    }
    return cnt;
  }
  
  public String recruitGeneral()
  {
    String msg = null;
    // Fires only when the roll returns 1 and the city has an owner. The more cities outside the
    // player's faction, the rarer this is.
    if ((this.game.randomInt(1, countOtherCities()) == 1) && (this.cities[(this.currentCity - 1)].owner != -1)) {
      // The first unowned general stationed here joins the city's owner. The loop stops at that
      // one, so at most one general joins per call.
      for (int i = 0; i < this.generals.length; i++) {
        if ((this.generals[i].city == this.currentCity) && (this.generals[i].owner == -1))
        {
          this.generals[i].owner = this.cities[(this.currentCity - 1)].owner;
          // A newly taken general gets a boost of 0 to 8 hundred, applied only if its troops are
          // under 800.
          boostTroops(new byte[] { (byte)i }, 0, 8);
          // Built from the general's name and column 0 of the new owner's faction row. A null
          // result means nothing happened, and state 14 goes on to its attack check.
          msg = this.generals[i].name + this.game.data.hints[46] + this.factionData[this.generals[i].owner][0] + this.game.data.hints[47];
          break;
        }
      }
    }
    return msg;
  }
  
  public boolean canAttack()
  {
    // collectTargets(false) fills attackers with the neighbours the player owns. targetCity is
    // then pointed at the acting city so collectGenerals(0) gathers up to five owned generals
    // stationed there into availableGenerals; state 37 moves these into a city it takes. The
    // attack fires when both lists are non-empty and the roll returns 0, and targetCity becomes
    // the first player neighbour.
    boolean hasTargets = collectTargets(false);
    this.targetCity = this.currentCity;
    boolean hasChosen = collectGenerals((byte)0);
    if ((hasTargets) && (hasChosen) && (this.game.randomInt(0, countOtherCities()) == 0))
    {
      this.targetCity = this.attackers[0];
      return true;
    }
    return false;
  }
  
  public void startBattle(byte excluded)
  {
    boolean canLoseCity = false;
    
    // candidates becomes the owned generals stationed in the given city, and selectedFlags is
    // cleared as a side effect.
    refreshCityGenerals(excluded);
    // With six or more candidates only the first five fight. The loop stops after the fifth copy,
    // so the five-slot array is never overrun. With fewer, all of them fight and canLoseCity is
    // passed to the battle.
    if (this.candidates.length >= 6)
    {
      int j = 0;
      this.chosenGenerals = new byte[5];
      for (int i = 0; i < this.candidates.length; i++)
      {
        this.chosenGenerals[i] = this.candidates[i];
        j++;
        if (j > 4) {
          break;
        }
      }
    }
    else
    {
      this.chosenGenerals = this.candidates;
      canLoseCity = true;
    }
    // Both sides are boosted by 0 to 3 hundred before the battle, subject to the 800 limit in
    // boostTroops.
    boostTroops(this.chosenGenerals, 0, 3);
    boostTroops(this.availableGenerals, 0, 3);
    // The battle is created after both troop boosts. chosenGenerals and availableGenerals stay
    // readable through getChosenGenerals and getAvailableGenerals.
    this.game.battleScreen = new BattleScreen(this.game, false, canLoseCity, false);
    this.game.loadingScene.enter(this, this.game.battleScreen, true);
  }
  
  private void drawProgressBar(int value, int maxValue)
  {
    int barWidth = 100;
    int barHeight = 6;
    int barX = (Scene.screenWidth - barWidth) / 2;
    int barY = (Scene.screenHeight - barHeight) / 2 + barHeight / 2;
    this.game.graphics.setColor(4, 31, 48);
    this.game.graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
    this.game.graphics.setColor(255, 255, 255);
    // An outer box in the lighter colour, then an inner box in the background colour inset by 1
    // px, then the fill inset by 2 px, which leaves a 1 px frame around the bar.
    this.game.graphics.fillRect(barX, barY, barWidth, barHeight);
    this.game.graphics.setColor(4, 31, 48);
    this.game.graphics.fillRect(barX + 1, barY + 1, barWidth - 2, barHeight - 2);
    this.game.graphics.setColor(12017972);
    // Fill width is 96 * value / maxValue, so 10 of 20 gives 48 px.
    this.game.graphics.fillRect(barX + 2, barY + 2, (barWidth - 4) * value / maxValue, barHeight - 4);
  }
  
  public void loadData()
  {
    // Reads resources only when no game is in memory, so coming back from a battle keeps the
    // current state. Quitting through the system menu nulls these arrays, so the next load starts
    // over. loadGame calls this and then overwrites the saved fields.
    if (this.generals == null)
    {
      this.generals = loadGenerals("/0.gen");
      this.cities = loadCities("/0.city");
      // A copy, so the faction values a game changes never write into the table read from /1.txt.
      this.factionData = new String[this.game.data.factions.length][];
      for (int i = 0; i < this.factionData.length; i++) {
        this.factionData[i] = new String[this.game.data.factions[i].length];
        System.arraycopy(this.game.data.factions[i], 0, this.factionData[i], 0, this.factionData[i].length);
      }
    }
  }
  
  public void drawText(String text, boolean blink)
  {
    this.game.drawColoredButton(null, 0, Scene.screenHeight / 2 - 10, Scene.screenWidth, 20, 0, 0, -1);
    if (blink)
    {
      // When blinking, the second colour is used for one frame in three.
      if (this.frame % 3 == 2) {
        this.game.graphics.setColor(4689863);
      } else {
        this.game.graphics.setColor(1585734);
      }
    }
    else {
      this.game.graphics.setColor(1585734);
    }
    // Centres the text by assuming 12 px per character: on a 128 px wide screen a 5-character text
    // starts at 64 - 30 = 34. The box and the text sit at fixed heights.
    this.game.graphics.drawString(text, Scene.screenWidth / 2 - text.length() * 12 / 2, 58, 0);
  }
  
  public void transferTroops()
  {
    // Moves gold between the acting city and targetCity in steps of 10 per call. Sending needs at
    // least 10 gold at home, and taking back is limited by transferred, so only gold sent during
    // this move can come back.
    if (this.transferDirection == 1)
    {
      if (this.cities[(this.currentCity - 1)].gold > 9)
      {
        this.cities[(this.currentCity - 1)].gold -= 10;
        this.cities[(this.targetCity - 1)].gold += 10;
        this.transferred += 10;
      }
    }
    else if ((this.transferDirection == 0) && (this.transferred > 9))
    {
      this.transferred -= 10;
      this.cities[(this.targetCity - 1)].gold -= 10;
      this.cities[(this.currentCity - 1)].gold += 10;
    }
  }
  
  public void transferGold()
  {
    // Exchanges on the working copies at 10 gold for 100 food per call, in either direction. When
    // a side has too little (under 10 gold or under 100 food), the step does nothing.
    if (this.transferMode == 0)
    {
      if (this.savedGold > 9)
      {
        this.savedGold -= 10;
        this.savedFood += 100;
      }
    }
    else if (this.transferMode == 1) {
      if (this.savedFood > 99)
      {
        this.savedGold += 10;
        this.savedFood -= 100;
      }
    }
  }
  
  public void drawCityInfo()
  {
    // Screen for state 34: the acting city's gold above, gold sent to targetCity below. The two
    // arrow labels bob by one pixel every 5 frames, and the numbers vanish one frame in four.
    drawPanel(9, 18, 111, 74);
    for (int i = 0; i < 2; i++) {
      this.game.drawColoredButton(null, 12, 28 + i * 32, Scene.screenWidth - 20, 19, 0, 0, 1157627903);
    }
    this.game.graphics.drawString(this.cities[(this.currentCity - 1)].name + this.game.data.hints[8], 14, 31, 0);
    this.game.graphics.drawString(this.game.data.hints[20] + this.cities[(this.targetCity - 1)].name + this.game.data.hints[0], 14, 64, 0);
    this.game.graphics.setFont(this.game.largeFont);
    this.game.graphics.drawString(this.game.data.hints[21], 52, 46 + this.frame / 5 % 2, 0);
    this.game.graphics.drawString(this.game.data.hints[22], 72, 46 - this.frame / 5 % 2, 0);
    if (this.frame % 4 != 3)
    {
      this.game.graphics.drawString(this.cities[(this.currentCity - 1)].gold + "", 58, 30, 0);
      this.game.graphics.drawString(this.transferred + "", 58, 63, 0);
    }
    this.game.graphics.setFont(this.game.smallFont);
    this.game.drawImageRegion(45, 86, this.pointerImage.getWidth(), this.pointerImage.getHeight(), 0, 0, this.pointerImage);
    drawIconLabel(this.game.data.hints[24], 50, 85);
    this.game.drawButton(this.game.data.hints[26], 0, Scene.screenHeight - 15, Scene.screenWidth, 15, 0, 0);
  }
  
  public void drawGoldPanel()
  {
    // Screen for state 13, showing the working gold and food. The pointer sits at x = 25 + 42 *
    // cursor, so 25 for the first choice and 67 for the second, matching the labels at 30 and 72.
    drawPanel(9, 18, 111, 74);
    for (int i = 0; i < 2; i++) {
      this.game.drawColoredButton(null, 12, 28 + i * 32, Scene.screenWidth - 20, 19, 0, 0, 1157627903);
    }
    this.game.graphics.drawString(this.game.data.hints[8], 14, 31, 0);
    this.game.graphics.drawString(this.game.data.hints[9], 14, 64, 0);
    this.game.graphics.setFont(this.game.largeFont);
    this.game.graphics.drawString(this.game.data.hints[21], 52, 46 + this.frame / 5 % 2, 0);
    this.game.graphics.drawString(this.game.data.hints[22], 72, 46 - this.frame / 5 % 2, 0);
    if (this.frame % 4 != 3)
    {
      this.game.graphics.drawString(this.savedGold + "", 34, 30, 0);
      this.game.graphics.drawString(this.savedFood + "", 34, 63, 0);
    }
    this.game.graphics.setFont(this.game.smallFont);
    this.game.drawImageRegion(25 + 42 * this.cursor, 86, this.pointerImage.getWidth(), this.pointerImage.getHeight(), 0, 0, this.pointerImage);
    drawIconLabel(this.game.data.hints[24], 30, 85);
    drawIconLabel(this.game.data.hints[27], 72, 85);
    this.game.drawButton(this.game.data.hints[28], 0, Scene.screenHeight - 15, Scene.screenWidth, 15, 0, 0);
  }
  
  public void drawMenu(String[] contents, String message, int nextState)
  {
    // From frame 7 on, the panel, options and yes/no pointer are drawn at full size. The panel
    // height is 4 * (9 + 3n) - 18 for n options, so two options give 42 px.
    if (this.frame > 6)
    {
      drawPanel(9, 18, 111, 4 * (9 + contents.length * 3) - 18);
      for (int i = 0; i < contents.length; i++) {
        this.game.graphics.drawString(contents[i], 14, 22 + 13 * i, 0);
      }
      this.game.drawImageRegion(25 + 42 * this.cursor, 4 * (9 + contents.length * 3) - 6, this.pointerImage.getWidth(), this.pointerImage.getHeight(), 0, 0, this.pointerImage);
      drawIconLabel(this.game.data.hints[24], 30, 4 * (9 + contents.length * 3) - 7);
      drawIconLabel(this.game.data.hints[27], 72, 4 * (9 + contents.length * 3) - 7);
      // Only the result state draws the message line, and after frame 17 it returns to the phase.
      // The confirm key sets frame to 7, so the result runs from frame 8 to 18 and skips the
      // opening animation.
      if (this.state == nextState)
      {
        this.game.drawButton(message, 0, Scene.screenHeight - 15, Scene.screenWidth, 15, 0, 0);
        if (this.frame > 17)
        {
          this.frame = 0;
          this.state = this.phase;

          return;
        }
      }
    }
    // Frames 5 and 6 draw a panel shrinking inward by 3 px sideways and 6 px vertically per frame,
    // with the options already drawn.
    if ((this.frame < 7) && (this.frame > 4))
    {
      drawPanel((this.frame - 4) * 3, (this.frame - 4) * 6, 120 - (this.frame - 4) * 3, 4 * (9 + contents.length * 3) - (this.frame - 4) * 6);
      for (int i = 0; i < contents.length; i++) {
        this.game.graphics.drawString(contents[i], 14, 22 + 13 * i, 0);
      }
    }
    // Frames 0 to 4 grow the panel from the top-left corner by 30 px of width and 9 + 3n px of
    // height per frame. For two options, frame 4 gives 120 by 60.
    if (this.frame < 5) {
      drawPanel(0, 0, this.frame * 30, this.frame * (9 + contents.length * 3));
    }
  }
  
  public General[] loadGenerals(String filePath)
  {
    General[] generals = null;
    InputStream is = null;
    DataInputStream dis = null;
    try
    {
      is = getClass().getResourceAsStream(filePath);
      // Layout: one count byte, then for each general a byte, a UTF string, four bytes, and two
      // more bytes for the troop kind and count, passed to the constructors in file order.
      dis = new DataInputStream(is);
      byte count = dis.readByte();
      generals = new General[count];

      for (int i = 0; i < count; i++) {
        // Each general's troop kind is a raw byte plus 10, and its count a second byte times 100.
        generals[i] = new General(dis.readByte(), dis.readUTF(), dis.readByte(), dis.readByte(), dis.readByte(), dis.readByte(), new ModeConfig((byte)(dis.readByte() + 10), dis.readByte() * 100));
      }
      if (dis != null) {
        dis.close();
      }
    }
    catch (Exception e)
    {
      // A missing resource or a short file ends here after the error is printed. The method then
      // returns null, or an array whose later entries are null if reading stopped part way.
      System.out.println("[NewEmperor.java]getAllGeneral error:" + e);
    }
    return generals;
  }
  
  public RecordData[] loadCities(String filePath)
  {
    RecordData[] cities = null;
    InputStream is = null;
    DataInputStream dis = null;
    try
    {
      is = getClass().getResourceAsStream(filePath);
      dis = new DataInputStream(is);
      byte count = dis.readByte();
      cities = new RecordData[count];
      // Each record: id byte, UTF name, owner byte, five shorts (farm, trade, population, gold,
      // food), actions byte, map x and y bytes, then a neighbour count followed by that many
      // neighbour ids.
      for (int i = 0; i < count; i++)
      {
        byte id = dis.readByte();
        String name = dis.readUTF();
        
        byte owner = dis.readByte();
        short farm = dis.readShort();
        short trade = dis.readShort();
        short population = dis.readShort();
        short gold = dis.readShort();
        short food = dis.readShort();
        byte actions = dis.readByte();
        byte mapX = dis.readByte();
        byte mapY = dis.readByte();
        byte neighbourCount = dis.readByte();
        byte[] neighbours = new byte[neighbourCount];
        for (int j = 0; j < neighbourCount; j++)
        {
          neighbours[j] = dis.readByte();
        }
        // The population from the file is multiplied by 1000, so a stored 3 becomes 3000.
        cities[i] = new RecordData(id, name, owner, farm, trade, population * 1000, gold, food, actions, mapX, mapY, neighbours);
      }
      if (dis != null) {
        dis.close();
      }
    }
    catch (Exception e)
    {
      System.out.println("[NewEmperor.java]getAllCity error:" + e);
    }
    return cities;
  }
  
  public void saveGame()
  {
    ByteArrayOutputStream baos = null;
    DataOutputStream dos = null;
    try
    {
      baos = new ByteArrayOutputStream();
      dos = new DataOutputStream(baos);
      // Save layout, in order: year (short); phase, currentCity, actionsLeft and playerFaction
      // (bytes); field 4 of each faction as UTF; per city owner, farm and trade, then gold and food
      // as ints; per general owner and city as bytes and troops.count as int.
      dos.writeShort(this.year);
      dos.writeByte(this.phase);
      dos.writeByte(this.currentCity);
      dos.writeByte(this.actionsLeft);
      dos.writeByte(this.playerFaction);
      for (int i = 0; i < this.factionData.length; i++) {
        dos.writeUTF(this.factionData[i][4]);
      }
      for (int i = 0; i < this.cities.length; i++)
      {
        dos.writeByte(this.cities[i].owner);
        // Farm and trade are saved as shorts, and gold and food as ints. Population, names,
        // actions, map positions and general stats are not saved; loadGame takes them from the
        // resources.
        dos.writeShort(this.cities[i].farm);
        dos.writeShort(this.cities[i].trade);
        dos.writeInt(this.cities[i].gold);
        dos.writeInt(this.cities[i].food);
      }
      for (int i = 0; i < this.generals.length; i++)
      {
        dos.writeByte(this.generals[i].owner);
        dos.writeByte(this.generals[i].city);
        dos.writeInt(this.generals[i].troops.count);
      }
      byte[] save = baos.toByteArray();
      
      // The whole snapshot goes to SaveStore as one array. A failure is printed, and play
      // continues.
      SaveStore.save(save);
    }
    catch (Exception e)
    {
      System.out.println("NewEmperor.java]setSave error:" + e);
    }
  }
  
  public boolean loadGame()
  {
    ByteArrayInputStream bais = null;
    DataInputStream dis = null;
    
    // Returns false at once when SaveStore has nothing stored.
    byte[] save = SaveStore.load();
    if (save == null) {
      return false;
    }
    try
    {
      bais = new ByteArrayInputStream(save);
      dis = new DataInputStream(bais);
      // Reads back in exactly the order saveGame writes, so a change to either method must be made
      // to both.
      this.year = dis.readShort();
      this.phase = dis.readByte();
      this.currentCity = dis.readByte();
      byte savedActions = dis.readByte();
      this.playerFaction = dis.readByte();
      // loadData reads the resources only when generals is null, so with a game already in memory
      // the saved values overwrite it in place.
      loadData();
      for (int i = 0; i < this.factionData.length; i++) {
        this.factionData[i][4] = dis.readUTF();
      }
      for (int i = 0; i < this.cities.length; i++)
      {
        this.cities[i].owner = dis.readByte();
        this.cities[i].farm = dis.readShort();
        this.cities[i].trade = dis.readShort();
        this.cities[i].gold = dis.readInt();
        this.cities[i].food = dis.readInt();
      }
      for (int i = 0; i < this.generals.length; i++)
      {
        this.generals[i].owner = dis.readByte();
        this.generals[i].city = dis.readByte();
        this.generals[i].troops.count = dis.readInt();
      }
      nextCity(this.currentCity);
      // This must come after nextCity, which sets actionsLeft from the city's actions for a player
      // city. Swapping the two lines would replace the saved count with a full turn.
      this.actionsLeft = savedActions;
      if (dis != null) {
        dis.close();
      }
      if (bais != null) {
        bais.close();
      }
      return true;
    }
    catch (Exception e) {}
    return false;
  }
  
  public void drawCityDetail()
  {
    // Detail screen for state 26 about targetCity. An owned city shows its faction's name and
    // column 4; an unowned one (owner -1) shows hints[31] instead, since it has no faction row to
    // read.
    fillTiled(0, 103, Scene.screenWidth, 25);
    drawPanel(0, 0, Scene.screenWidth, 103);
    this.game.graphics.drawString(this.game.data.hints[10] + this.cities[(this.targetCity - 1)].name + this.game.data.hints[11], 40, 4, 0);
    if (this.cities[(this.targetCity - 1)].owner != -1)
    {
      this.game.graphics.drawString(this.game.data.hints[29] + this.factionData[this.cities[(this.targetCity - 1)].owner][0], 4, 18, 0);
      this.game.graphics.drawString(this.game.data.hints[30] + this.factionData[this.cities[(this.targetCity - 1)].owner][4], 68, 18, 0);
    }
    else
    {
      this.game.graphics.drawString(this.game.data.hints[31], 4, 18, 0);
    }
    this.game.graphics.drawString(this.game.data.hints[5] + this.cities[(this.targetCity - 1)].farm, 4, 32, 0);
    this.game.graphics.drawString(this.game.data.hints[6] + this.cities[(this.targetCity - 1)].trade, 4, 46, 0);
    this.game.graphics.drawString(this.game.data.hints[8] + this.cities[(this.targetCity - 1)].gold, 4, 60, 0);
    this.game.graphics.drawString(this.game.data.hints[9] + this.cities[(this.targetCity - 1)].food, 4, 74, 0);
    this.game.graphics.drawString(this.game.data.hints[41] + this.cityNote, 4, 87, 0);
    this.game.graphics.setColor(16777215);
    // Tabs come from viewTabs at an 80 px step, and subCursor places the pointer at the same step.
    for (int i = 0; i < this.game.data.viewTabs.length; i++) {
      drawIconLabel(this.game.data.viewTabs[i], 13 + 80 * i, 110);
    }
    this.game.drawImageRegion(6 + this.subCursor * 80, 113, this.pointerImage.getWidth(), this.pointerImage.getHeight(), 0, 0, this.pointerImage);
  }
  
  public void drawGeneralList(byte[] keys, String[] tabs, boolean checkbox)
  {
    fillTiled(0, 103, Scene.screenWidth, 25);
    drawPanel(0, 0, Scene.screenWidth, 103);
    // The highlight is capped at the fourth visible row, which is where the scrolled list keeps
    // the cursor.
    byte flip = this.cursor;
    if (flip > 2) {
      flip = 3;
    }
    if (keys != null)
    {
      this.game.graphics.drawString(this.game.data.hints[32], 3, 3, 0);
      this.game.drawColoredButton(null, 3, 18 + flip * (12 + 8), Scene.screenWidth - 6, 12 + 8, 0, 0, -1157614695);
    }
    else
    {
      // A null keys array means collectGenerals found nobody, so only the empty-city text is
      // drawn, with no highlight or rows.
      this.game.graphics.drawString(this.cities[(this.targetCity - 1)].name + this.game.data.hints[33], 19, 44, 0);
    }
    int first = 0;
    int scroll = 0;
    if (keys != null)
    {
      int length = keys.length;
      // at most four rows fit; scroll so the cursor row stays visible
      if (length > 4) {
        // Example with seven keys and cursor 5: first is 2, length 6 and scroll 2, so rows 2 to 5
        // draw in slots 0 to 3, and the highlight stays in slot 3.
        if (this.cursor > 3)
        {
          first = this.cursor - 3;
          length = this.cursor + 1;
          scroll = this.cursor - 3;
        }
        else
        {
          first = 0;
          length = 4;
        }
      }
      for (int i = first; i < length; i++)
      {
        String name = this.generals[keys[i]].name;
        // Two-character names are padded between their characters so the stat columns line up with
        // longer names.
        if (name.length() == 2) {
          name = this.generals[keys[i]].name.substring(0, 1) + "    " + this.generals[keys[i]].name.substring(1);
        }
        // Unowned generals are drawn in a different colour, and the colour is reset after each
        // row.
        if (this.generals[keys[i]].owner == -1) {
          this.game.graphics.setColor(10066329);
        }
        this.game.graphics.drawString(name + "   " + this.generals[keys[i]].attack + "     " + this.generals[keys[i]].defense, 3, 23 + (i - scroll) * (12 + 8), 0);
        this.game.graphics.setColor(16777215);
        if (checkbox)
        {
          // selectedFlags is indexed by list position i, matching candidates, which is the list
          // states 4 and 33 pass with checkbox set.
          if (this.selectedFlags[i])
          {
            this.game.drawImageRegion(Scene.screenWidth - 24, 17 + (i - scroll) * (12 + 8), 20, 20, this.generals[keys[i]].troops.kind * 20, 0, this.generalSprites);
            this.game.drawColoredButton(null, 3, 18 + (i - scroll) * (12 + 8), Scene.screenWidth - 6, 12 + 8, 0, 0, 1157627903);
            this.game.drawImageRegion(Scene.screenWidth - 28, 20 + (i - scroll) * (12 + 8), this.soldierIcon.getWidth(), this.soldierIcon.getHeight(), 0, 0, this.soldierIcon);
          }
          else if (this.frame / 2 % 2 == 0)
          {
            this.game.drawImageRegion(Scene.screenWidth - 24, 17 + (i - scroll) * (12 + 8), 20, 20, this.generals[keys[i]].troops.kind * 20, 0, this.generalSprites);
          }
          else
          {
            this.game.drawImageRegion(Scene.screenWidth - 24, 17 + (i - scroll) * (12 + 8), 20, 20, (this.generals[keys[i]].troops.kind + 1) * 20, 0, this.generalSprites);
          }
        }
        else
        {
          this.game.drawImageRegion(Scene.screenWidth - 24, 17 + (i - scroll) * (12 + 8), 20, 20, this.generals[keys[i]].troops.kind * 20, 0, this.generalSprites);
          // In the plain lists, an unowned general has tiles drawn over part of its sprite.
          if (this.generals[keys[i]].owner == -1) {
            fillTiled(Scene.screenWidth - 26, 16 + (i - scroll) * (12 + 8), 15, 15);
          }
        }
      }
    }
    this.game.graphics.setColor(16777215);
    int step = 40;
    // Two tabs are spaced 80 px apart and other counts 40 px, and the pointer uses the same step.
    if (tabs.length == 2) {
      step = 80;
    }
    for (int i = 0; i < tabs.length; i++) {
      drawIconLabel(tabs[i], 13 + step * i, 110);
    }
    this.game.drawImageRegion(6 + this.subCursor * step, 113, this.pointerImage.getWidth(), this.pointerImage.getHeight(), 0, 0, this.pointerImage);
  }
  
  public void drawStatsScreen()
  {
    // Draws states 5, 6 and 7 and advances frame itself, since update returns straight after
    // calling it. In state 6, gold, food and the selected troop count blink one frame in four
    // while they are edited.
    this.frame += 1;
    this.game.drawButton(null, -10, -10, Scene.screenWidth / 2 + 55, 25, 16, 16);
    this.game.graphics.drawString(this.game.data.hints[8], 3, 1, 0);
    this.game.graphics.drawString(this.game.data.hints[9], 63, 1, 0);
    if (this.state == 6)
    {
      if (this.frame % 4 != 3)
      {
        this.game.graphics.drawString(this.cities[(this.currentCity - 1)].gold + "", 24, 2, 0);
        this.game.graphics.drawString(this.cities[(this.currentCity - 1)].food + "", 84, 2, 0);
      }
    }
    else
    {
      this.game.graphics.drawString(this.cities[(this.currentCity - 1)].gold + "", 24, 2, 0);
      this.game.graphics.drawString(this.cities[(this.currentCity - 1)].food + "", 84, 2, 0);
    }
    drawPanel(0, 18, Scene.screenWidth / 2 + 45, 80);
    this.game.drawButton(null, Scene.screenWidth / 2 + 49, -10, Scene.screenWidth / 2 - 39, 109, 16, 16);
    if (this.state == 6)
    {
      // The side caption is drawn one character per row, so hints[34] needs at least 7 characters
      // and hints[35] at least 4.
      this.game.graphics.drawString(this.game.data.hints[34].substring(0, 1), 115, 1, 0);
      this.game.graphics.drawString(this.game.data.hints[34].substring(1, 2), 115, 15, 0);
      this.game.graphics.drawString(this.game.data.hints[34].substring(2, 3), 115, 29, 0);
      this.game.graphics.drawString(this.game.data.hints[34].substring(3, 4), 115, 43, 0);
      this.game.graphics.drawString(this.game.data.hints[34].substring(4, 5), 115, 57, 0);
      this.game.graphics.drawString(this.game.data.hints[34].substring(5, 6), 115, 71, 0);
      this.game.graphics.drawString(this.game.data.hints[34].substring(6, 7), 115, 85, 0);
    }
    else
    {
      this.game.graphics.drawString(this.game.data.hints[35].substring(0, 1), 115, 20, 0);
      this.game.graphics.drawString(this.game.data.hints[35].substring(1, 2), 115, 35, 0);
      this.game.graphics.drawString(this.game.data.hints[35].substring(2, 3), 115, 50, 0);
      this.game.graphics.drawString(this.game.data.hints[35].substring(3, 4), 115, 65, 0);
    }
    if (this.state != 6) {
      // The row highlight is drawn outside state 6, where the blinking count marks the row
      // instead.
      this.game.drawColoredButton(null, 3, 20 + this.cursor * (12 + 3), Scene.screenWidth / 2 + 45, 12 + 3, 0, 0, 1157627903);
    }
    for (int i = 0; i < this.chosenGenerals.length; i++)
    {
      String label = this.generals[this.chosenGenerals[i]].name;
      if (label.length() == 2) {
        label = this.generals[this.chosenGenerals[i]].name.substring(0, 1) + "    " + this.generals[this.chosenGenerals[i]].name.substring(1);
      }
      this.game.graphics.drawString(label, 3, 21 + i * (12 + 3), 0);
      this.game.graphics.drawString(getTroopName(this.generals[this.chosenGenerals[i]].troops.kind), 81, 21 + i * (12 + 3), 0);
      if ((this.cursor == i) && (this.state == 6))
      {
        if (this.frame % 4 != 3) {
          // Counts are right-aligned at x 79 by assuming 6 px per digit, so 800 starts at 79 - 18
          // = 61.
          this.game.graphics.drawString("" + this.generals[this.chosenGenerals[i]].troops.count, 79 - ("" + this.generals[this.chosenGenerals[i]].troops.count).length() * 6, 22 + i * (12 + 3), 0);
        }
      }
      else {
        this.game.graphics.drawString("" + this.generals[this.chosenGenerals[i]].troops.count, 79 - ("" + this.generals[this.chosenGenerals[i]].troops.count).length() * 6, 22 + i * (12 + 3), 0);
      }
    }
    this.game.graphics.setColor(16777215);
    drawIconLabel(this.game.data.hints[23], 13, 110);
    drawIconLabel(this.game.data.hints[36], 53, 110);
    drawIconLabel(this.game.data.hints[25], 93, 110);
    // State 7 opens a two-line confirm box over the middle tab, and subCursor moves its pointer in
    // 13 px steps.
    if (this.state == 7)
    {
      this.game.drawButton(null, 53, 99, 33, 29, 2, 2);
      this.game.graphics.drawString(this.game.data.hints[24], 60, 101, 0);
      this.game.graphics.drawString(this.game.data.hints[27], 60, 114, 0);
      this.game.drawImageRegion(54, 103 + this.subCursor * 13, this.pointerImage.getWidth(), this.pointerImage.getHeight(), 0, 0, this.pointerImage);
    }
    else
    {
      this.game.drawImageRegion(6 + this.subCursor * 40, 113, this.pointerImage.getWidth(), this.pointerImage.getHeight(), 0, 0, this.pointerImage);
    }
  }
  
  /**
   * Only 10, 12 and 14 have names; any other kind gives an empty string.
   */
  public String getTroopName(byte kind)
  {
    String name = "";
    switch (kind)
    {
    case 10: 
      name = this.game.data.troopNames[0];
      break;
    case 12: 
      name = this.game.data.troopNames[1];
      break;
    case 14: 
      name = this.game.data.troopNames[2];
    }
    return name;
  }
  
  public String applyCityEvent(byte from, byte offset)
  {
    String message = "";
    // Four rolls decide the event: effectType 0 to 4, target 0 to 3, amount offset to offset + 10,
    // and direction 0 or 1. With the -3 the key handler passes, amount runs from -3 to 7, and a 0
    // becomes 1.
    byte effectType = (byte)this.game.randomInt(0, 4);
    byte target = (byte)this.game.randomInt(0, 3);
    short amount = (short)this.game.randomInt(offset, offset + 10);
    byte direction = (byte)this.game.randomInt(0, 1);
    String prefix = "";
    if (amount == 0) {
      amount = 1;
    }
    // target 0 tries to win over an unowned general in the city instead of changing a stat. It
    // needs generals already present and direction 0. On success, direction is bumped so the
    // no-one-joined text is skipped, and refreshCityGenerals(currentCity) updates the counts,
    // which matches because the caller passes currentCity as from.
    if (target == 0)
    {
      if ((this.cityGeneralCount > 0) && (direction == 0))
      {
        for (int i = 0; i < this.generals.length; i++) {
          if ((this.generals[i].city == from) && (this.generals[i].owner == -1))
          {
            this.generals[i].owner = this.playerFaction;
            refreshCityGenerals(this.currentCity);
            message = this.generals[i].name + this.game.data.eventTexts[10];
            i = this.generals.length;
            direction = (byte)(direction + 1);
          }
        }
        if (direction == 0) {
          message = this.game.data.eventTexts[11];
        }
        return message;
      }
      message = this.game.data.eventTexts[11];
    }
    else
    {
      switch (effectType)
      {
      case 0: 
        // The stat amount is scaled per stat: gold moves by tens and food by hundreds. A short cast
        // is safe here since the largest value is 700.
        amount = (short)(amount * 10);
        this.cities[(from - 1)].gold += amount;
        if (amount > 0) {
          prefix = this.game.data.eventTexts[6];
        } else {
          prefix = this.game.data.eventTexts[7];
        }
        break;
      case 1: 
        amount = (short)(amount * 100);
        this.cities[(from - 1)].food += amount;
        if (amount > 0) {
          prefix = this.game.data.eventTexts[4];
        } else {
          prefix = this.game.data.eventTexts[5];
        }
        break;
      case 2: 
        // For farm and trade, any roll above 3 falls back to 1. The change is then at most 30
        // up, or the offset times 10 down.
        if (amount > 3) {
          amount = 1;
        }
        amount = (short)(amount * 10);
        this.cities[(from - 1)].farm += amount;
        if (amount > 0) {
          prefix = this.game.data.eventTexts[0];
        } else {
          prefix = this.game.data.eventTexts[1];
        }
        break;
      case 3: 
        if (amount > 3) {
          amount = 1;
        }
        amount = (short)(amount * 10);
        this.cities[(from - 1)].trade += amount;
        if (amount > 0) {
          prefix = this.game.data.eventTexts[2];
        } else {
          prefix = this.game.data.eventTexts[3];
        }
        break;
      case 4: 
        // Column 4 of the city owner's faction row is parsed as a byte. At a value above 90, or a
        // roll above 3, the change becomes -1, so the value moves by -3 to 3.
        byte fame = Byte.parseByte(this.factionData[this.cities[(from - 1)].owner][4]);
        if ((fame > 90) || (amount > 3)) {
          amount = -1;
        }
        this.factionData[this.cities[(from - 1)].owner][4] = (fame + amount + "");
        if (amount > 0) {
          prefix = this.game.data.eventTexts[8];
        } else {
          prefix = this.game.data.eventTexts[9];
        }
        break;
      }
      // The sign already chose the prefix, so only the magnitude is shown: a food change of -300
      // reads as the negative prefix followed by 300.
      amount = (short)Math.abs(amount);
      message = prefix + amount;
    }
    return message;
  }
  
  public void drawIconLabel(String text, int x, int y)
  {
    // Two 14 by 15 caps placed 13 px apart form a 27 px label, with the text 1 px in from its
    // top-left corner.
    this.game.drawImageRegion(x, y, 14, 15, 0, 0, this.leftCapImage);
    this.game.drawImageRegion(x + 13, y, 14, 15, 0, 0, this.rightCapImage);
    this.game.graphics.drawString(text, x + 1, y + 1, 0);
  }
  
  public void drawGrid(String[][] grid)
  {
    // Lays out a 2 by 3 grid of order cells at x = 4 + 41 * col and y = 96 + 16 * row, so grid
    // needs 2 rows of at least 3 non-empty strings. The first character is drawn at two offsets in
    // one colour and once more on top in another. The rest of the label is drawn once, 9 px
    // further right.
    for (int row = 0; row < 2; row++) {
      for (int col = 0; col < 3; col++)
      {
        this.game.graphics.setFont(this.game.smallFont);
        this.game.drawImageRegion(4 + 41 * col, 96 + 16 * row, this.cellImage.getWidth(), this.cellImage.getHeight(), 0, 0, this.cellImage);
        this.game.graphics.setColor(1118481);
        this.game.graphics.drawString(grid[row][col].substring(0, 1), 4 + 41 * col + 3, 96 + 16 * row + 1, 0);
        this.game.graphics.drawString(grid[row][col].substring(0, 1), 4 + 41 * col + 2, 96 + 16 * row + 2, 0);
        this.game.graphics.drawString(grid[row][col].substring(1), 4 + 41 * col + 1 + 9, 96 + 16 * row + 1, 0);
        this.game.graphics.setColor(16711422);
        this.game.graphics.drawString(grid[row][col].substring(0, 1), 4 + 41 * col + 2, 96 + 16 * row + 1, 0);
      }
    }
  }
  
  public boolean collectTargets(boolean enemies)
  {
    int count = 0;
    // Two passes over the same neighbour-by-city loops: the first counts matches to size
    // attackers, and the second fills it using the same tests, so the conditions in both passes
    // must stay identical. With no match, the method returns false and leaves the previous
    // attackers in place.
    for (int k = 0; k < this.cities[(this.currentCity - 1)].neighbours.length; k++) {
      for (int i = 0; i < this.cities.length; i++) {
        if (this.cities[i].id == this.cities[(this.currentCity - 1)].neighbours[k]) {
          if (enemies)
          {
            if (this.cities[i].owner != this.playerFaction) {
              count++;
            }
          }
          else if (this.cities[i].owner == this.playerFaction) {
            count++;
          }
        }
      }
    }
    if (count > 0)
    {
      this.attackers = new byte[count];
      int j = 0;
      for (int k = 0; k < this.cities[(this.currentCity - 1)].neighbours.length; k++) {
        for (int i = 0; i < this.cities.length; i++) {
          if (this.cities[i].id == this.cities[(this.currentCity - 1)].neighbours[k]) {
            if (enemies)
            {
              if (this.cities[i].owner != this.playerFaction)
              {
                // In enemy mode the neighbour's id is stored. In friendly mode the stored value
                // is the 1-based index i + 1. Callers use either one as a 1-based city number.
                this.attackers[j] = this.cities[i].id;
                j++;
                // Only the first city matching each neighbour entry is stored.
                break;
              }
            }
            else if (this.cities[i].owner == this.playerFaction)
            {
              this.attackers[j] = ((byte)(i + 1));
              j++;
              break;
            }
          }
        }
      }
      return true;
    }
    return false;
  }
  
  public void drawBanner(String title)
  {
    // hints[37] is split around the title at characters 3 and 5, so it needs at least 5
    // characters.
    this.game.drawButton(this.game.data.hints[37].substring(0, 3) + title + this.game.data.hints[37].substring(3, 5), 0, Scene.screenHeight - 14, Scene.screenWidth - 30, 14, 16, 4);
    drawCities();
    this.game.graphics.setColor(1118481);
    // The name of the city under the cursor is drawn four times, one pixel off in each direction,
    // in one colour, and then once in the middle in another, outlining it. The cursor icon below
    // bobs every 5 frames.
    this.game.graphics.drawString(this.cities[(this.attackers[this.cursor] - 1)].name, this.cities[(this.attackers[this.cursor] - 1)].mapX - 8, this.cities[(this.attackers[this.cursor] - 1)].mapY - 15, 0);
    this.game.graphics.drawString(this.cities[(this.attackers[this.cursor] - 1)].name, this.cities[(this.attackers[this.cursor] - 1)].mapX - 10, this.cities[(this.attackers[this.cursor] - 1)].mapY - 15, 0);
    this.game.graphics.drawString(this.cities[(this.attackers[this.cursor] - 1)].name, this.cities[(this.attackers[this.cursor] - 1)].mapX - 9, this.cities[(this.attackers[this.cursor] - 1)].mapY - 14, 0);
    this.game.graphics.drawString(this.cities[(this.attackers[this.cursor] - 1)].name, this.cities[(this.attackers[this.cursor] - 1)].mapX - 9, this.cities[(this.attackers[this.cursor] - 1)].mapY - 16, 0);
    
    this.game.graphics.setColor(15658734);
    this.game.graphics.drawString(this.cities[(this.attackers[this.cursor] - 1)].name, this.cities[(this.attackers[this.cursor] - 1)].mapX - 9, this.cities[(this.attackers[this.cursor] - 1)].mapY - 15, 0);
    this.game.drawImageRegion(this.cities[(this.attackers[this.cursor] - 1)].mapX + 7 + this.frame / 5 % 2, this.cities[(this.attackers[this.cursor] - 1)].mapY + 7 + this.frame / 5 % 2, this.cursorIcon.getWidth(), this.cursorIcon.getHeight(), 0, 0, this.cursorIcon);
  }
  
  public void drawCities()
  {
    for (int i = 0; i < this.cities.length; i++)
    {
      // Owned cities are filled with their faction's colour, parsed as hex from column 5, and
      // every city gets an outline.
      if (this.cities[i].owner != -1)
      {
        this.game.graphics.setColor(Integer.parseInt(this.factionData[this.cities[i].owner][5], 16));
        this.game.graphics.fillRect(this.cities[i].mapX, this.cities[i].mapY, 6, 6);
      }
      this.game.graphics.setColor(4473924);
      this.game.graphics.drawRect(this.cities[i].mapX, this.cities[i].mapY, 6, 6);
    }
    // The current city flashes: frame / 2 % 3 is 0 for frames 0 and 1 of every 6, so it shows for
    // two frames and hides for four.
    if (this.frame / 2 % 3 == 0)
    {
      this.game.graphics.setColor(16777215);
      this.game.graphics.fillRect(this.cities[(this.currentCity - 1)].mapX + 1, this.cities[(this.currentCity - 1)].mapY + 1, 5, 5);
    }
  }
  
  public void fillTiled(int x, int y, int w, int h)
  {
    // Covers the area with whole tiles plus one extra row and column, so it can spill past w and
    // h. With 16 px tiles, a 128 by 25 area takes 9 columns and 2 rows.
    for (int i = 0; i < h / this.tileImage.getHeight() + 1; i++) {
      for (int j = 0; j < w / this.tileImage.getWidth() + 1; j++) {
        this.game.drawImageRegion(x + this.tileImage.getWidth() * j, y + this.tileImage.getHeight() * i, this.tileImage.getWidth(), this.tileImage.getHeight(), 0, 0, this.tileImage);
      }
    }
  }
  
  public void drawIntro()
  {
    int middleX = Scene.screenWidth / 2;
    // Frame 0 blanks the screen, and the background is then revealed from the centre, 16 px wider
    // for each step of frame.
    if (this.frame == 0)
    {
      this.game.graphics.setColor(0);
      this.game.graphics.fillRect(0, 0, Scene.screenWidth, Scene.screenHeight);
    }
    this.game.drawImageRegion(middleX - this.frame * 8, 0, this.frame * 16, this.backgroundImage.getHeight(), middleX - this.frame * 8, 0, this.backgroundImage);
    // frame is pre-incremented twice per call, so it grows by 2 per frame. The blinking hint
    // starts on the fourth call and the faction chooser on the fifteenth, when frame first passes
    // 28.
    if (++this.frame > 5)
    {
      if (this.frame % 3 == 2) {
        this.game.graphics.setColor(16777215);
      } else {
        this.game.graphics.setColor(14606046);
      }
      this.game.graphics.setFont(this.game.smallFont);
      drawText(this.game.data.hints[38], true);
    }
    if (++this.frame > 28)
    {
      this.game.drawImageRegion(0, 0, this.backgroundImage.getWidth(), this.backgroundImage.getHeight(), 0, 0, this.backgroundImage);
      this.game.drawImageRegion(0, 2, this.titleImage.getWidth(), this.titleImage.getHeight(), 0, 0, this.titleImage);
      this.game.drawButton(null, 0, this.cursor * 43, Scene.screenWidth, Scene.screenHeight / 3, 0, 0);
      
      // Cursor rows 0, 1 and 2 show faction rows 1, 0 and 2. The select key in state 8 uses the
      // same remapping, so the two must change together.
      int cursor = 2;
      if (this.cursor == 0) {
        cursor = 1;
      } else if (this.cursor == 1) {
        cursor = 0;
      }
      for (int i = 0; i < this.cities.length; i++)
      {
        // A city belongs to the shown faction when its owner equals the number in column 3, parsed
        // again for each city.
        if (this.cities[i].owner == Byte.parseByte(this.factionData[cursor][3]))
        {
          this.game.graphics.setColor(Integer.parseInt(this.factionData[cursor][5], 16));
          this.game.graphics.fillRect(this.cities[i].mapX, this.cities[i].mapY, 6, 6);
          this.game.graphics.setColor(4473924);
          this.game.graphics.drawRect(this.cities[i].mapX, this.cities[i].mapY, 6, 6);
          if (this.frame / 5 % 3 == 0)
          {
            this.game.graphics.setColor(16777215);
            this.game.graphics.fillRect(this.cities[i].mapX + 1, this.cities[i].mapY + 1, 5, 5);
          }
        }
      }
      this.game.graphics.setColor(15724527);
      this.game.graphics.drawString(this.game.data.hints[29] + this.factionData[cursor][0], 40, this.cursor * 43 + 2, 0);
      this.game.drawImageRegion(36, this.cursor * 43 + 18, this.goldIcon.getWidth(), this.goldIcon.getHeight(), 0, 0, this.goldIcon);
      this.game.graphics.drawString(this.game.data.hints[39] + this.factionData[cursor][1], 55, this.cursor * 43 + 20, 0);
      this.game.drawImageRegion(34 + this.goldIcon.getWidth() + 32, this.cursor * 43 + 18, this.foodIcon.getWidth(), this.foodIcon.getHeight(), 0, 0, this.foodIcon);
      this.game.graphics.drawString(this.game.data.hints[39] + this.factionData[cursor][2], 99, this.cursor * 43 + 20, 0);
    }
  }
  
  public void nextCity(byte number)
  {
    this.frame = 0;
    // One past the last city wraps to city 1 and ends the phase: 0 goes to 1, 1 goes to 2 with the
    // food income, and 2 goes back to 0 with the new year and the gold income.
    if (number == this.cities.length + 1)
    {
      number = 1;
      switch (this.phase)
      {
      case 0: 
        this.phase = (byte)(this.phase + 1);
        break;
      case 1: 
        // End of phase 1: every city adds its farm to its food once.
        for (int i = 0; i < this.cities.length; i++) {
          this.cities[i].food += this.cities[i].farm;
        }
        this.phase = (byte)(this.phase + 1);
        break;
      case 2: 
        this.phase = 0;
        // End of phase 2 closes the year: the year goes up and every city adds its trade to its
        // gold.
        this.year = ((short)(this.year + 1));
        for (int i = 0; i < this.cities.length; i++) {
          this.cities[i].gold += this.cities[i].trade;
        }
        break;
      }
      this.phaseName = getPhaseName(this.phase);
    }
    this.currentCity = number;
    
    // A player city gets the phase menu and has its generals counted. Any other city, owned or
    // not, goes to the computer turn in state 14.
    if (this.cities[(number - 1)].owner == this.playerFaction)
    {
      // A player city starts its turn with the city's number of actions.
      this.actionsLeft = this.cities[(number - 1)].actions;
      refreshCityGenerals(number);
      this.state = this.phase;
    }
    else
    {
      this.state = 14;
    }
  }
  
  public void drawPanel(int x, int y, int w, int h)
  {
    // Fills the box, then draws the corners with the clip set to the box so they stay inside it,
    // then resets the clip to the full screen.
    this.game.graphics.setColor(1585734);
    this.game.graphics.fillRect(x, y, w, h);
    this.game.graphics.setColor(16777215);
    this.game.graphics.setFont(this.game.smallFont);
    this.game.graphics.setClip(x, y, w, h);
    // the four corners are mirrored/rotated copies of one corner image
    this.game.drawImageBlend(x - 1, y - 1, this.cornerImage.getWidth(), this.cornerImage.getHeight(), 0, 0, this.cornerImage, 8192);
    this.game.graphics.drawImage(this.cornerImage, x + w - 12, y - 1, 0);
    DirectUtils.getDirectGraphics(this.game.graphics).drawImage(this.cornerImage, x - 1, y + h - 12, 0, 180);
    DirectUtils.getDirectGraphics(this.game.graphics).drawImage(this.cornerImage, x + w - 12, y + h - 12, 0, 16384);
    this.game.graphics.setClip(0, 0, Scene.screenWidth, Scene.screenHeight);
    // Edge strips start 12 px in from each corner, and the last segment is cut to the remaining
    // length. With a 20 px strip, w = 111 gives (111 - 24) / 20 + 1 = 5 segments, the last 88 - 80
    // = 8 px wide. Edges of 23 px or less get no strips.
    if (w > 23) {
      for (int i = 0; i <= (w - 23 - 1) / 20; i++) {
        if (i == (w - 23 - 1) / 20)
        {
          this.game.drawImageRegion(x + 12 + i * this.borderHImage.getWidth(), y, w - 23 - i * this.borderHImage.getWidth(), this.borderHImage.getHeight(), 0, 0, this.borderHImage);
          this.game.drawImageRegion(x + 12 + i * this.borderHImage.getWidth(), y + h - 3, w - 23 - i * this.borderHImage.getWidth(), this.borderHImage.getHeight(), 0, 0, this.borderHImage);
        }
        else
        {
          this.game.drawImageRegion(x + 12 + i * this.borderHImage.getWidth(), y, this.borderHImage.getWidth(), this.borderHImage.getHeight(), 0, 0, this.borderHImage);
          this.game.drawImageRegion(x + 12 + i * this.borderHImage.getWidth(), y + h - 3, this.borderHImage.getWidth(), this.borderHImage.getHeight(), 0, 0, this.borderHImage);
        }
      }
    }
    if (h > 23) {
      for (int i = 0; i <= (h - 23 - 1) / 20; i++) {
        if (i == (h - 23 - 1) / 20)
        {
          this.game.drawImageRegion(x, y + 12 + i * this.borderVImage.getHeight(), this.borderVImage.getWidth(), h - 23 - i * this.borderVImage.getHeight(), 0, 0, this.borderVImage);
          this.game.drawImageRegion(x + w - 3, y + 12 + i * this.borderVImage.getHeight(), this.borderVImage.getWidth(), h - 23 - i * this.borderVImage.getHeight(), 0, 0, this.borderVImage);
        }
        else
        {
          this.game.drawImageRegion(x, y + 12 + i * this.borderVImage.getHeight(), this.borderVImage.getWidth(), this.borderVImage.getHeight(), 0, 0, this.borderVImage);
          this.game.drawImageRegion(x + w - 3, y + 12 + i * this.borderVImage.getHeight(), this.borderVImage.getWidth(), this.borderVImage.getHeight(), 0, 0, this.borderVImage);
        }
      }
    }
  }
  
  public boolean collectGenerals(byte options)
  {
    // Counts generals at targetCity: options 2 takes all of them, other values only owned ones,
    // and options 0 also caps the count at five. The fill pass uses the same tests and, for
    // options 0, stops at the fifth id, matching the capped array length.
    this.candidateCount = 0;
    for (int i = 0; i < this.generals.length; i++) {
      if (this.generals[i].city == this.targetCity)
      {
        if ((options != 2) && (this.generals[i].owner != -1)) {
          this.candidateCount += 1;
        } else if (options == 2) {
          this.candidateCount += 1;
        }
      }
    }
    if ((options == 0) && (this.candidateCount > 5)) {
      this.candidateCount = 5;
    }
    if (this.candidateCount > 0)
    {
      this.availableGenerals = new byte[this.candidateCount];
      int idx = 0;
      for (int i = 0; i < this.generals.length; i++) {
        if (this.generals[i].city == this.targetCity)
        {
          if ((options != 2) && (this.generals[i].owner != -1))
          {
            this.availableGenerals[idx] = this.generals[i].id;
            idx++;
            if ((options == 0) && (idx == 5)) {
              return true;
            }
          }
          else if (options == 2)
          {
            this.availableGenerals[idx] = this.generals[i].id;
            idx++;
          }
        }
      }
      return true;
    }
    // On false, candidateCount is 0 and availableGenerals keeps whatever an earlier call left
    // there.
    return false;
  }
  
  public byte[] getAvailableGenerals()
  {
    return this.availableGenerals;
  }
  
  public void boostTroops(byte[] indices, int min, int max)
  {
    // Adds min to max hundreds to each listed general whose troops are under 800, then caps the
    // count at 1000: 700 plus a roll of 5 gives 1200, trimmed to 1000. The indices are general
    // ids.
    for (int i = 0; i < indices.length; i++) {
      if (this.generals[indices[i]].troops.count < 800)
      {
        this.generals[indices[i]].troops.count += this.game.randomInt(min, max) * 100;
        if (this.generals[indices[i]].troops.count > 1000) {
          this.generals[indices[i]].troops.count = 1000;
        }
      }
    }
  }
  
  public byte[] getChosenGenerals()
  {
    return this.chosenGenerals;
  }
  
  public String describeCityStrength(byte cityId)
  {
    // Sums the troops of owned generals in the city and picks a word: 0; 1 to 2099; 2100 to 5099;
    // 5100 and up. The ranges in the tests overlap, so the first matching branch wins: 2050 gets
    // the second word and 5050 the third.
    int sum = 0;
    String desc = "";
    for (int i = 0; i < this.generals.length; i++) {
      if ((this.generals[i].city == cityId) && (this.generals[i].owner != -1)) {
        sum += this.generals[i].troops.count;
      }
    }
    if (sum == 0) {
      desc = this.game.data.strengthNames[0];
    } else if ((sum > 0) && (sum < 2100)) {
      desc = this.game.data.strengthNames[1];
    } else if ((sum > 2000) && (sum < 5100)) {
      desc = this.game.data.strengthNames[2];
    } else if (sum > 5000) {
      desc = this.game.data.strengthNames[3];
    }
    return desc;
  }
  
  public void refreshCityGenerals(byte city)
  {
    // Two passes: the first counts and sums the owned generals in the city, the second fills
    // candidates with their ids. selectedFlags is recreated at the same length, which clears
    // selections whenever the list is rebuilt.
    this.cityGeneralCount = 0;
    this.totalTroops = 0;
    for (int i = 0; i < this.generals.length; i++) {
      if ((this.generals[i].city == city) && (this.generals[i].owner != -1))
      {
        this.cityGeneralCount += 1;
        this.totalTroops += this.generals[i].troops.count;
      }
    }
    this.candidates = new byte[this.cityGeneralCount];
    this.selectedFlags = new boolean[this.candidates.length];
    int idx = 0;
    for (int i = 0; i < this.generals.length; i++) {
      if ((this.generals[i].city == city) && (this.generals[i].owner != -1))
      {
        this.candidates[idx] = this.generals[i].id;
        idx++;
      }
    }
  }
  
  public boolean canAddGeneral(byte cityId)
  {
    // True while the city has 5 or fewer owned generals. The result is passed to the battle
    // started from state 7.
    int cnt = 0;
    for (int i = 0; i < this.generals.length; i++) {
      if ((this.generals[i].city == cityId) && (this.generals[i].owner != -1)) {
        cnt++;
      }
    }
    return cnt <= 5;
  }
  
  public String getPhaseName(int phase)
  {
    // Values outside 0 to 2 give an empty name.
    String name = "";
    switch (phase)
    {
    case 0: 
      name = this.game.data.phaseNames[0];
      break;
    case 1: 
      name = this.game.data.phaseNames[1];
      break;
    case 2: 
      name = this.game.data.phaseNames[2];
    }
    return name;
  }
  
  public void resetKeys()
  {
    // Called on each key press in the order menus, so a key cuts a refusal message short.
    this.showingNeedGold = false;
    this.showingNoGeneral = false;
  }
  
  public void load()
  {
    // Drops the finished battle screen when coming back from a fight.
    if (this.game.battleScreen != null) {
      this.game.battleScreen = null;
    }
    this.backgroundImage = this.game.nextImageSlot();
    this.cellImage = this.game.nextImageSlot();
    this.goldIcon = this.game.nextImageSlot();
    this.foodIcon = this.game.nextImageSlot();
    this.cursorIcon = this.game.nextImageSlot();
    this.cornerImage = this.game.nextImageSlot();
    this.borderHImage = this.game.nextImageSlot();
    this.borderVImage = this.game.nextImageSlot();
    this.generalImage = this.game.nextImageSlot();
    this.soldierIcon = this.game.nextImageSlot();
    this.tileImage = this.game.nextImageSlot();
    this.leftCapImage = this.game.nextImageSlot();
    this.rightCapImage = this.game.nextImageSlot();
    this.generalSprites = this.game.nextImageSlot();
    this.pointerImage = this.game.nextImageSlot();
    this.titleImage = this.game.nextImageSlot();
    // skipLoad lets a caller skip loadData once. Otherwise loadData runs, and it does nothing
    // while a game is in memory.
    if (!this.skipLoad) {
      loadData();
    } else {
      this.skipLoad = false;
    }
    // frame restarts, and phaseName is rebuilt because unload clears it.
    this.frame = 0;
    
    this.phaseName = getPhaseName(this.phase);
  }
  
  public void unload()
  {
    // Releases the image cache and every image field. The game data stays, so a later load resumes
    // the same turn.
    if (this.game != null) {
      this.game.clearImageCache();
    }
    this.backgroundImage = null;
    this.cellImage = null;
    this.goldIcon = null;
    this.foodIcon = null;
    this.cursorIcon = null;
    this.cornerImage = null;
    this.borderHImage = null;
    this.borderVImage = null;
    this.generalImage = null;
    this.soldierIcon = null;
    this.tileImage = null;
    this.leftCapImage = null;
    this.rightCapImage = null;
    this.generalSprites = null;
    this.pointerImage = null;
    this.titleImage = null;
    this.phaseName = null;
  }
  
  public void onKeyPressed(int keyCode)
  {
    // Key handling follows the same state values as update. Digit keys arrive as their character
    // codes, 49 for 1 through 56 for 8. The negative codes are device keys that the code pairs
    // with digits, for example -2 with 56 and -1 with 50.
    switch (this.state)
    {
    case 0: 
    case 1: 
    case 2: 
      resetKeys();
      // In the order menus, -6 opens the system menu (state 35), -2 or 56 switches the info page,
      // and 49 to 54 choose orders whose meaning depends on the phase.
      switch (keyCode)
      {
      case -6: 
        this.cursor = 0;
        this.frame = 0;
        this.state = 35;
        break;
      case -2: 
      case 56: 
        if (this.infoVisible) {
          this.infoVisible = false;
        } else {
          this.infoVisible = true;
        }
        break;
      case 49: 
        switch (this.state)
        {
        case 0: 
          // Entry checks mirror the cost charged on confirm: over 99 gold for the 100-gold farm
          // order, over 149 for the 150-gold order in phase 2, over 199 for the 200-gold trade
          // order, and over 499 for the 500-gold hire.
          if (this.cities[(this.currentCity - 1)].gold > 99)
          {
            this.cursor = 0;
            this.frame = 0;
            this.state = 9;
          }
          else
          {
            this.showingNeedGold = true;
            this.state = 0;
          }
          break;
        case 1: 
          // War orders need at least one owned general in this city. The pick list in state 31
          // uses the candidates that nextCity filled through refreshCityGenerals.
          if (this.cityGeneralCount > 0)
          {
            this.maxIndex = ((byte)(this.game.data.pickTabs.length - 1));
            this.cursor = 0;
            this.subCursor = 0;
            this.frame = 0;
            this.state = 31;
          }
          else
          {
            this.showingNoGeneral = true;
            this.state = 1;
          }
          break;
        case 2: 
          if (this.cities[(this.currentCity - 1)].gold > 149)
          {
            this.cursor = 0;
            this.frame = 0;
            this.state = 21;
          }
          else
          {
            this.showingNeedGold = true;
            this.state = 2;
          }
          break;
        }
        break;
      case 50: 
        switch (this.state)
        {
        case 0: 
          if (this.cities[(this.currentCity - 1)].gold > 199)
          {
            this.cursor = 0;
            this.frame = 0;
            this.state = 11;
          }
          else
          {
            this.showingNeedGold = true;
            this.state = 0;
          }
          break;
        case 1: 
          if (this.cityGeneralCount > 0)
          {
            // Attack also needs a neighbour the player does not own; collectTargets(true) fills
            // attackers with those ids for the picker.
            if (collectTargets(true))
            {
              this.cursor = 0;
              this.frame = 0;
              this.state = 15;
            }
            else
            {
              this.showingNoGeneral = true;
              this.state = 1;
            }
          }
          else
          {
            this.showingNoGeneral = true;
            this.state = 1;
          }
          break;
        case 2: 
          if (this.cities[(this.currentCity - 1)].gold > 499)
          {
            if (collectTargets(true))
            {
              this.cursor = 0;
              this.frame = 0;
              this.state = 27;
            }
            else
            {
              this.showingNeedGold = true;
              this.state = 2;
            }
          }
          else
          {
            this.showingNeedGold = true;
            this.state = 2;
          }
          break;
        }
        break;
      case 51: 
        switch (this.state)
        {
        case 0: 
          this.cursor = 0;
          // The exchange starts idle (mode 2) on copies of gold and food, so nothing moves until a
          // key is held.
          this.transferMode = 2;
          this.savedGold = this.cities[(this.currentCity - 1)].gold;
          this.savedFood = this.cities[(this.currentCity - 1)].food;
          this.state = 13;
          break;
        case 1: 
        case 2: 
          this.cursor = 0;
          // Moving generals needs a neighbour the player owns; otherwise the showingNeedGold
          // refusal appears.
          if (collectTargets(false))
          {
            this.state = 32;
          }
          else
          {
            this.showingNeedGold = true;
            this.state = this.phase;
          }
          break;
        }
        break;
      case 52: 
        // Passing ends this city's turn: with no actions left, the next frame calls nextCity.
        this.actionsLeft = 0;
        this.state = this.phase;
        break;
      case 53: 
        this.frame = 0;
        // The view order offers every city, so attackers is rebuilt with all city ids.
        this.attackers = new byte[this.cities.length];
        for (int i = 0; i < this.attackers.length; i++) {
          this.attackers[i] = this.cities[i].id;
        }
        this.state = 24;
        break;
      case 54: 
        this.frame = 0;
        // The event takes effect now, but its action is charged in update when the display
        // finishes.
        this.message = applyCityEvent(this.currentCity, (byte)-3);
        this.showingEvent = true;
        this.state = 23;
        
        break;
      }
      break;
    case 4: 
    case 31: 
    case 33: 
    case 28: 
    case 25: 
    case 26: 
      switch (keyCode)
      {
      // Back returns a list state to the picker it came from, or to the phase menu for states 28
      // and 31.
      case -7: 
        this.cursor = 0;
        this.subCursor = 0;
        if (this.state == 4) {
          this.state = 15;
        } else if (this.state == 33) {
          this.state = 32;
        } else if ((this.state == 25) || (this.state == 26)) {
          this.state = 24;
        } else if ((this.state == 28) || (this.state == 31)) {
          this.state = this.phase;
        }
        break;
      case -6: 
      case -5: 
      case 53: 
        // Select acts on the tab under subCursor: 0 is the row action, 1 confirms and 2 goes back.
        switch (this.subCursor)
        {
        case 0: 
          switch (this.state)
          {
          case 4: 
          case 33: 
            if (this.selectedFlags[this.cursor]) {
              this.selectedFlags[this.cursor] = false;
            } else {
              // A row can be flagged only while fewer than five are flagged, matching the
              // five-general limit.
              int c = 0;
              for (int k = 0; k < this.selectedFlags.length; k++) {
                if (this.selectedFlags[k]) {
                  c++;
                }
              }
              if (c < 5) {
                this.selectedFlags[this.cursor] = true;
              }
            }
            break;
          case 31: 
            // The chosen candidate's id is kept for the training yes/no in state 16.
            this.selectedGeneral = this.candidates[this.cursor];
            this.cursor = 0;
            this.frame = 0;
            this.state = 16;
            break;
          case 25: 
            this.subCursor = 0;
            this.state = 26;
            break;
          case 26: 
            this.cursor = 0;
            this.subCursor = 0;
            this.state = 25;
            break;
          case 28: 
            // The row index moves into subCursor for state 29, because the yes/no menu there uses
            // cursor for its own pointer.
            this.subCursor = this.cursor;
            this.cursor = 0;
            this.frame = 0;
            this.state = 29;
          }
          break;
        case 1: 
          this.frame = 0;
          this.cursor = 0;
          this.subCursor = 0;
          switch (this.state)
          {
          case 4: 
            boolean anySelected = false;
            this.selectedCount = 0;
            for (int k = 0; k < this.candidates.length; k++) {
              if (this.selectedFlags[k])
              {
                anySelected = true;
                this.selectedCount += 1;
              }
            }
            // With nothing flagged the list stays open. Otherwise chosenGenerals takes the flagged
            // ids in list order, and selectedCount bounds the cursor on the stats screen.
            if (anySelected)
            {
              this.chosenGenerals = new byte[this.selectedCount];
              int m = 0;
              for (int i1 = 0; i1 < this.candidates.length; i1++) {
                if (this.selectedFlags[i1])
                {
                  this.chosenGenerals[m] = this.candidates[i1];
                  m++;
                }
              }
              this.state = 5;
            }
            break;
          case 33: 
            // Flagged generals are stationed at targetCity, the acting city's list is rebuilt, and
            // the gold move in state 34 follows.
            for (int k = 0; k < this.selectedFlags.length; k++) {
              if (this.selectedFlags[k]) {
                this.generals[this.candidates[k]].city = this.targetCity;
              }
            }
            refreshCityGenerals(this.currentCity);
            this.transferred = 0;
            this.state = 34;
            break;
          case 25: 
          case 26: 
            this.state = 24;
            break;
          case 28: 
          case 31: 
            this.state = this.phase;

          }
          break;
        case 2: 
          this.cursor = 0;
          this.subCursor = 0;
          if (this.state == 4) {
            this.state = 15;
          } else if (this.state == 33) {
            this.state = 32;

          }
          break;
        }
        break;
      case -4: 
      case 54: 
        // The tab keys wrap subCursor within 0 to maxIndex.
        if (this.subCursor == this.maxIndex) {
          this.subCursor = 0;
        } else {
          this.subCursor = ((byte)(this.subCursor + 1));

        }
        break;
      case -3: 
      case 52: 
        if (this.subCursor == 0) {
          this.subCursor = this.maxIndex;
        } else {
          this.subCursor = ((byte)(this.subCursor - 1));
        }
        break;
      case -2: 
      case 56: 
        // The row cursor wraps over candidates in states 4, 31 and 33 and over availableGenerals
        // elsewhere; when that is null, the cursor stays put.
        if ((this.state == 4) || (this.state == 31) || (this.state == 33))
        {
          if (this.cursor == this.candidates.length - 1) {
            this.cursor = 0;
          } else {
            this.cursor = ((byte)(this.cursor + 1));
          }
        }
        else if (this.availableGenerals != null) {
          if (this.cursor == this.availableGenerals.length - 1) {
            this.cursor = 0;
          } else {
            this.cursor = ((byte)(this.cursor + 1));

          }
        }
        break;
      case -1: 
      case 50: 
        if (this.cursor == 0) {
          if ((this.state == 4) || (this.state == 31) || (this.state == 33)) {
            this.cursor = ((byte)(this.candidates.length - 1));
          } else if (this.availableGenerals != null) {
            this.cursor = ((byte)(this.availableGenerals.length - 1));
          }
        } else {
          this.cursor = ((byte)(this.cursor - 1));

        }
        break;
      }
      break;
    case 5: 
    case 6: 
      switch (keyCode)
      {
      case -7: 
        this.cursor = 0;
        this.subCursor = 0;
        this.state = 4;
        break;
      case -6: 
      case -5: 
      case 53: 
        // Tab 0 switches between browsing (5) and editing troop counts (6), tab 1 opens the
        // confirm box (7), and tab 2 goes back to the selection list.
        switch (this.subCursor)
        {
        case 0: 
          this.frame = 0;
          if (this.state == 5) {
            this.state = 6;
          } else {
            this.state = 5;

          }
          break;
        case 1: 
          this.subCursor = 0;
          this.state = 7;
          break;
        case 2: 
          this.cursor = 0;
          this.subCursor = 0;
          this.state = 4;
        }
        break;
      case -4: 
      case 54: 
        if (this.subCursor == 2) {
          this.subCursor = 0;
        } else {
          this.subCursor = ((byte)(this.subCursor + 1));

        }
        break;
      case -3: 
      case 52: 
        if (this.subCursor == 0) {
          this.subCursor = 2;
        } else {
          this.subCursor = ((byte)(this.subCursor - 1));
        }
        break;
      case -2: 
      case 56: 
        // In state 5 these keys move the cursor, wrapping over selectedCount rows.
        if (this.state == 5)
        {
          if (this.cursor == this.selectedCount - 1) {
            this.cursor = 0;
          } else {
            this.cursor = ((byte)(this.cursor + 1));
          }
        }
        else
        {
          // In state 6, down removes 100 from the general's troops and refunds goldCost to gold and
          // foodCost to food. It stops at 100 or less so the count cannot reach zero.
          int i = this.generals[this.chosenGenerals[this.cursor]].troops.count;
          byte j = this.generals[this.chosenGenerals[this.cursor]].troops.goldCost;
          byte k = this.generals[this.chosenGenerals[this.cursor]].troops.foodCost;
          if (i > 100)
          {
            i -= 100;
            this.generals[this.chosenGenerals[this.cursor]].troops.count = i;
            this.cities[(this.currentCity - 1)].gold += j;
            this.cities[(this.currentCity - 1)].food += k;
          }
        }
        break;
      case -1: 
      case 50: 
        if (this.state == 5)
        {
          if (this.cursor == 0) {
            this.cursor = ((byte)(this.selectedCount - 1));
          } else {
            this.cursor = ((byte)(this.cursor - 1));

          }
        }
        else
        {
          int i = this.generals[this.chosenGenerals[this.cursor]].troops.count;
          byte j = this.generals[this.chosenGenerals[this.cursor]].troops.goldCost;
          byte k = this.generals[this.chosenGenerals[this.cursor]].troops.foodCost;
          // Up adds 100 only below 1000 and only if the city can pay goldCost from gold and foodCost
          // from food.
          if ((i < 1000) && (this.cities[(this.currentCity - 1)].gold >= j) && (this.cities[(this.currentCity - 1)].food >= k))
          {
            i += 100;
            this.generals[this.chosenGenerals[this.cursor]].troops.count = i;
            this.cities[(this.currentCity - 1)].gold -= j;
            this.cities[(this.currentCity - 1)].food -= k;
          }
        }
        break;
      }
      break;
    case 7: 
      switch (keyCode)
      {
      case -6: 
      case -5: 
      case 53: 
        switch (this.subCursor)
        {
        case 0: 
          this.frame = 0;
          this.cursor = 0;
          this.subCursor = 0;
          this.actionsLeft -= 1;
          // Starting the battle costs one action, and the canAddGeneral result for targetCity is
          // passed to the battle screen.
          this.game.battleScreen = new BattleScreen(this.game, canAddGeneral(this.targetCity), false, true);
          this.game.loadingScene.enter(this, this.game.battleScreen, true);
          break;
        case 1: 
          this.cursor = 0;
          this.subCursor = 0;
          this.state = 5;
        }
        break;
      case -2: 
      case 56: 
        if (this.subCursor == 1) {
          this.subCursor = 0;
        } else {
          this.subCursor = ((byte)(this.subCursor + 1));

        }
        break;
      case -1: 
      case 50: 
        if (this.subCursor == 0) {
          this.subCursor = 1;
        } else {
          this.subCursor = ((byte)(this.subCursor - 1));
        }
        break;
      }
      break;
    case 8: 
      // Keys take effect only once the chooser is on screen, when frame is above 28.
      if (this.frame > 28) {
        switch (keyCode)
        {
        case -6: 
        case -5: 
        case 53: 
          int cursor = 2;
          if (this.cursor == 0) {
            cursor = 1;
          } else if (this.cursor == 1) {
            cursor = 0;
          }
          // The faction comes from column 3 of the remapped row, and nextCity(currentCity + 1)
          // starts the first turn at city 1.
          this.playerFaction = Byte.parseByte(this.factionData[cursor][3]);
          this.frame = 0;
          this.cursor = 0;
          nextCity((byte)(this.currentCity + 1));
          break;
        case -7: 
          // The menu scene is rebuilt when its resources are gone, before switching back to it.
          if (this.game.menuScene.resources == null) {
            this.game.menuScene = new MenuScene(this.game);
          }
          this.game.loadingScene.enter(this, this.game.menuScene, false);
          break;
        case -2: 
        case 56: 
          // The chooser cursor wraps over three rows, 0 to 2.
          if (this.cursor > 1) {
            this.cursor = 0;
          } else {
            this.cursor = ((byte)(this.cursor + 1));

          }
          break;
        case -1: 
        case 50: 
          if (this.cursor < 1) {
            this.cursor = 2;
          } else {
            this.cursor = ((byte)(this.cursor - 1));
          }
          break;
        }
        
      }
      break;
    case 9: 
    case 11: 
    case 13: 
    case 16: 
    case 21: 
    case 29: 
      switch (keyCode)
      {
      case -6: 
      case -5: 
      case 53: 
        // Cursor 0 confirms. Each confirmed order costs an action, and frame is set to 7 so the
        // result state shows the full panel at once.
        switch (this.cursor)
        {
        case 0: 
          this.cursor = 0;
          this.frame = 7;
          this.actionsLeft -= 1;
          if (this.state == 9)
          {
            // Gain is (10 + roll) * 4. A roll of 5 adds 60 farm for 100 of gold.
            this.amount = ((10 + this.game.randomInt(0, 10)) * 4);
            this.cities[(this.currentCity - 1)].gold -= 100;
            this.cities[(this.currentCity - 1)].farm += this.amount;
            this.state = 10;
          }
          else if (this.state == 11)
          {
            this.amount = ((10 + this.game.randomInt(0, 10)) * 4);
            this.cities[(this.currentCity - 1)].gold -= 200;
            this.cities[(this.currentCity - 1)].trade += this.amount;
            this.state = 12;
          }
          else if (this.state == 13)
          {
            // The working copies replace the city's gold and food, and the menu returns to state
            // 0.
            this.cities[(this.currentCity - 1)].gold = this.savedGold;
            this.cities[(this.currentCity - 1)].food = this.savedFood;
            this.state = 0;
          }
          else if (this.state == 16)
          {
            // Gain is 0 to 900 in steps of 100, trimmed so the count never passes 1000. For
            // example 800 with a roll of 500 gains only 200.
            this.amount = (this.game.randomInt(0, 9) * 100);
            if (this.generals[this.selectedGeneral].troops.count + this.amount > 1000) {
              this.amount = (1000 - this.generals[this.selectedGeneral].troops.count);
            }
            this.generals[this.selectedGeneral].troops.count += this.amount;
            this.state = 17;
          }
          else if (this.state == 21)
          {
            this.cities[(this.currentCity - 1)].gold -= 150;
            this.amount = this.game.randomInt(1, 5);
            // Below 95, fame rises by the roll of 1 to 5. At 95 or more the 150 gold is still
            // spent and the shown gain is 0.
            byte fame = Byte.parseByte(this.factionData[this.playerFaction][4]);
            if (fame < 95)
            {
              byte raised = (byte)(fame + this.amount);
              this.factionData[this.playerFaction][4] = (raised + "");
            }
            else
            {
              this.amount = 0;
            }
            this.state = 22;
          }
          else if (this.state == 29)
          {
            this.cities[(this.currentCity - 1)].gold -= 500;
            int success = 0;
            // An unowned general joins on a roll of 0 from randomInt(0, 1). A general owned by a
            // faction needs 0 from randomInt(0, 100 - fame), so fame 60 rolls over 0 to 40, and
            // higher fame narrows the range.
            if (this.generals[this.availableGenerals[this.subCursor]].owner == -1)
            {
              if (this.game.randomInt(0, 1) == 0) {
                success = 1;
              }
            }
            else if (this.game.randomInt(0, 100 - Byte.parseByte(this.factionData[this.playerFaction][4])) == 0) {
              success = 1;
            }
            if (success != 0)
            {
              this.generals[this.availableGenerals[this.subCursor]].owner = this.playerFaction;
              // A recruited general moves into the acting city, using that city's id as its city
              // value.
              this.generals[this.availableGenerals[this.subCursor]].city = this.cities[(this.currentCity - 1)].id;
              refreshCityGenerals(this.currentCity);
              this.message = (this.generals[this.availableGenerals[this.subCursor]].name + this.game.data.outcomeTexts[0]);
            }
            else
            {
              this.message = (this.generals[this.availableGenerals[this.subCursor]].name + this.game.data.outcomeTexts[1]);
            }
            this.state = 30;
          }
          break;
        case 1: 
          this.cursor = 0;
          this.frame = 0;
          this.state = this.phase;

          break;
        }
        break;
      case -4: 
      case 54: 
        if (this.cursor == 1) {
          this.cursor = 0;
        } else {
          this.cursor = ((byte)(this.cursor + 1));

        }
        break;
      case -3: 
      case 52: 
        if (this.cursor == 0) {
          this.cursor = 1;
        } else {
          this.cursor = ((byte)(this.cursor - 1));
        }
        break;
      case -2: 
      case 56: 
        // In the exchange, -2 or 56 selects gold to food and -1 or 50 food to gold while held;
        // onKeyReleased sets it back to idle.
        if (this.state == 13) {
          this.transferMode = 0;
        }
        break;
      case -1: 
      case 50: 
        if (this.state == 13) {
          this.transferMode = 1;

        }
        break;
      }
      break;
    case 24: 
    case 27: 
    case 15: 
    case 32: 
      switch (keyCode)
      {
      case -7: 
        this.frame = 0;
        this.state = this.phase;
        break;
      case -6: 
      case -5: 
      case 53: 
        // Select takes the city under the cursor as targetCity, and each picker then goes its own
        // way.
        this.targetCity = this.attackers[this.cursor];
        this.cursor = 0;
        this.subCursor = 0;
        this.frame = 0;
        if (this.state == 15)
        {
          // Attack: if the target has owned generals (up to five in availableGenerals), the player
          // picks fighters in state 4. If not, the city is taken for one action, and the message
          // path returns to the phase menu.
          if (collectGenerals((byte)0))
          {
            refreshCityGenerals(this.currentCity);
            this.maxIndex = ((byte)(this.game.data.selectTabs.length - 1));
            this.state = 4;
          }
          else
          {
            this.actionsLeft -= 1;
            this.message = (this.game.data.hints[40] + this.cities[(this.targetCity - 1)].name);
            this.cities[(this.targetCity - 1)].owner = this.playerFaction;
            this.messageShown = true;
            this.state = 15;
          }
        }
        else if (this.state == 24)
        {
          // View: shows the strength word and the full general list of the target.
          // availableGenerals is set to null when empty, so the list screen shows its empty text.
          this.cityNote = describeCityStrength(this.targetCity);
          if (!collectGenerals((byte)2)) {
            this.availableGenerals = null;
          }
          this.maxIndex = ((byte)(this.game.data.viewTabs.length - 1));
          this.state = 25;
        }
        else if (this.state == 27)
        {
          // Hire: a target with no generals at all only shows a notice and charges nothing.
          if (collectGenerals((byte)2))
          {
            this.maxIndex = ((byte)(this.game.data.pickTabs.length - 1));
            this.state = 28;
          }
          else
          {
            this.message = (this.cities[(this.targetCity - 1)].name + this.game.data.outcomeTexts[2]);
            this.messageShown = true;
            this.state = 27;
          }
        }
        else if (this.state == 32)
        {
          // Move: the action is charged here, and with no generals to send the screen goes
          // straight to the gold move.
          refreshCityGenerals(this.currentCity);
          this.actionsLeft -= 1;
          if (this.cityGeneralCount > 0)
          {
            this.maxIndex = ((byte)(this.game.data.selectTabs.length - 1));
            this.state = 33;
          }
          else
          {
            this.transferred = 0;
            this.state = 34;
          }
        }
        break;
      case -4: 
      case -2: 
      case 54: 
      case 56: 
        // Four keys step forward and four step back, wrapping over attackers.
        if (this.cursor == (byte)(this.attackers.length - 1)) {
          this.cursor = 0;
        } else {
          this.cursor = ((byte)(this.cursor + 1));

        }
        break;
      case -3: 
      case -1: 
      case 50: 
      case 52: 
        if (this.cursor == 0) {
          this.cursor = (byte)(this.attackers.length - 1);
        } else {
          this.cursor = ((byte)(this.cursor - 1));
        }
        break;
      }
      break;
    // Select ends the gold move; the direction keys set transferDirection for as long as they are
    // held.
    case 34: 
      switch (keyCode)
      {
      case -6: 
      case -5: 
      case 53: 
        this.frame = 0;
        this.state = this.phase;
        break;
      case -2: 
      case 56: 
        this.transferDirection = 1;
        break;
      case -1: 
      case 50: 
        this.transferDirection = 0;

        break;
      }
      break;
    case 35: 
      switch (keyCode)
      {
      case -6: 
      case -5: 
      case 53: 
        // Menu rows: 0 resumes, 1 saves and shows the progress bar, and 2 drops the game data, so
        // the next load starts over, and returns to the menu.
        switch (this.cursor)
        {
        case 0: 
          this.frame = 0;
          this.cursor = 0;
          this.state = this.phase;
          break;
        case 1: 
          this.frame = 0;
          this.cursor = 0;
          saveGame();
          this.state = 36;
          break;
        case 2: 
          this.cities = null;
          this.generals = null;
          this.factionData = null;
          this.game.loadingScene.enter(this, this.game.menuScene, true);

          break;
        }
        break;
      case -2: 
      case 56: 
        if (this.cursor == (byte)(this.game.data.systemMenu.length - 1)) {
          this.cursor = 0;
        } else {
          this.cursor = ((byte)(this.cursor + 1));

        }
        break;
      case -1: 
      case 50: 
        if (this.cursor == 0) {
          this.cursor = ((byte)(this.game.data.systemMenu.length - 1));
        } else {
          this.cursor = ((byte)(this.cursor - 1));
        }
        break;
      }
      break;
    case 37: 
    {
      // Any key settles the attack. The loop only checks whether at least one player general is in
      // targetCity.
      int count = 0;
      for (int i = 0; i < this.generals.length; i++) {
        if ((this.generals[i].city == this.targetCity) && (this.generals[i].owner == this.playerFaction))
        {
          count++;
          break;
        }
      }
      if (count == 0)
      {
        // the defended city has none of the player's generals: it falls without a battle
        for (int i = 0; i < this.availableGenerals.length; i++) {
          // The computer's generals gathered by canAttack move in, the city takes the acting
          // city's owner, and state 37 shows the result.
          this.generals[this.availableGenerals[i]].city = this.targetCity;
        }
        this.cities[(this.targetCity - 1)].owner = this.cities[(this.currentCity - 1)].owner;
        this.frame = 0;
        this.confirmed = true;
        this.state = 37;
      }
      else
      {
        // With a player general present, the fight runs through startBattle on the player's city.
        startBattle(this.targetCity);
      }
      break;
    }
    case 38: 
      // Garbage collection is requested on the first frame of the end screen, and keys leave to
      // the menu only after frame 5.
      if (this.frame == 1) {
        System.gc();
      }
      if (this.frame > 5) {
        this.game.loadingScene.enter(this, this.game.menuScene, true);

      }
      break;
    }
  }
  
  public void onKeyReleased(int keyCode)
  {
    // Releasing any key stops a held gold/food exchange or gold move.
    if (this.state == 13) {
      this.transferMode = 2;
    } else if (this.state == 34) {
      this.transferDirection = 2;
    }
  }
}

/*
 * Name:
 *   GameScene.java
 * 
 * 	Description:
 *   游戏场景
 * 
 */
