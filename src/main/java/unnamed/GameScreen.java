/*
 * Runs a team competition from the setup menus to its end: choosing a mode, picking teams on a
 * 32-team board, generating fixtures, simulating other results, keeping standings and storing
 * everything in four save slots. All competition state lives in static GameSettings fields that
 * the methods share. cells holds the picked team ids, rows holds one int per match packing home
 * id, away id, home goals and away goals from the top byte down, and shootouts holds a 2-bit
 * penalty marker per match. handleKey maps keys to actions and calls changeState, which updates
 * GameSettings and records GameSettings.state; paint and handleKey both switch on that state. A
 * round advances when maxRound rises and state 7 lets changeState build the new round with
 * computeRound.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Competition screen: setup menus, team selection, fixtures, standings and save slots.
 */
public final class GameScreen extends BaseScreen {

   /**
    * Team names indexed by team id 0 to 31; paintStat, paintMatch and renderStandings look names
    * up here.
    */
   public String[] countries;
   public int screenWidth;
   public int screenHeight;
   /**
    * pickTeam and paintBoard pick the word with value >> 4 and the bit with value, less 16 when
    * above 16; team 20 is word 1, bit 4.
    */
   public int[] placedMask = {0, 0}; // one bit per team already picked
   /**
    * Teams confirmed so far; it is also the index in cells of the slot the board cursor is
    * editing.
    */
   public int placedCount;
   /**
    * A team with id t is drawn as frame t + 1; frames 34, 36, 37 and 38 serve as the board cursor,
    * the placed markers and the empty pick slot.
    */
   public IdMapper sprites;
   public int statX;             // x of the team stats panel
   public int statY;             // y of the team stats panel
   /**
    * Set by updateLayout and loadAssets to half the screen width minus four cells plus one, which
    * centres the eight-column board.
    */
   public short boardX;          // x origin (centered horizontally)
   public short cellWidth;       // source sprite cell width
   public short cellHeight;      // source sprite cell height
   public short boardTop;        // top of board drawing area
   public BitmapFont font;
   public Image abilityIcon;
   public Image standingsImage;
   /**
    * adjustCell saves the old cell here before moving; setCell uses it in single-match mode to
    * move the opponent off the team just reached.
    */
   public byte lastCell;         // previous cell value
   public int scrollOffset;
   public int scrollSpeed;       // signed: the direction too
   /**
    * How much taller the fixture list is than the content area; a positive value makes
    * paintFixtures scroll it back and forth.
    */
   public int scrollRange;
   /**
    * Vertical step between menu buttons: initMenu uses 20, or 16 for the six-button round menu.
    */
   public int rowHeight;
   public int listY;             // top of the fixture list
   public int listHeight;
   public String[] texts;
   public short menuY;
   /**
    * paintSlots grows each entry by 10 per frame until it reaches buttonHalfWidth; initMenu
    * reallocates the array, so every new menu opens again from zero.
    */
   public short[] slotWidths;     // per-slot opening width
   public short buttonHalfWidth;
   public byte buttonHalfHeight;
   public Image buttonsImage;
   public String[][] menuItems;   // menu items
   public String[][] subMenuItems;   // submenu items
   /**
    * In the setup menu the four entries are mode, mode option, minutes index and legs index, which
    * changeState(1) passes to setupGame.
    */
   public byte[] menuSelection;   // per-slot item index
   public byte slotCount;         // number of slots
   public byte cursor;               // active slot
   /**
    * Bit n makes cursor movement skip slot n and makes paintSlots leave it out of the column.
    */
   public byte disabledMask;         // disabled-slot bitmask
   /**
    * 0 marks an empty slot; otherwise it is the saved mode plus 1, which also picks the slot's
    * label from texts.
    */
   public byte[] slotUsed = {0, 0, 0, 0};  // per-slot game mode
   /**
    * True while initMenu runs and while any button is still opening; handleKey ignores every key
    * while it is set, and paintSlots clears it once all buttons are open.
    */
   public boolean disabled;        // menu still opening
   /**
    * onReturn reads it: 0 sends the app to state 0, 1 backs out of the main menu, 2 shows the main
    * menu with cleared soft keys.
    */
   public byte exitCode;         // what to do when the screen returns

   /**
    * Reads the save records first, so the save and load menus can label their slots before any
    * competition exists.
    */
   public GameScreen() {
      // Load save-slot metadata
      this.loadSavedSlots();
   }

   /**
    * Reads the canvas size and re-centres the board; a 176 px screen with 17 px cells gives 88 -
    * 68 + 1 = 21. Always returns true.
    */
   public final boolean updateLayout() {
      this.screenWidth = GameCanvas.instance.getWidth();
      this.screenHeight = GameCanvas.instance.getHeight();
      this.disabledMask = 0;
      this.boardX = (short)((this.screenWidth >> 1) - (this.cellWidth << 2) + 1);
      return true;
   }

   public final void onEnter() {
   }

   public final void onExit() {
   }

   /**
    * Resets the competition from the setup menu choices. Here matchIdx is the submenu index,
    * minutesIdx picks 1/5/10/15, and legs is 1 for single legs and 2 for two legs. Selection
    * state and the team order are reset every time.
    */
   private void setupGame(byte mode, byte matchIdx, byte minutesIdx, byte legs) {
      // Clears the ended flag so the round menu's last button gets its play label, texts[21],
      // again.
      GameSettings.ended = false;
      GameSettings.mode = mode;
      // cellCount briefly holds the mode option index; each mode case below turns it into the team
      // count.
      GameSettings.cellCount = matchIdx;
      // Indexes above 3 leave the previous minutes value in place.
      switch (minutesIdx) {
         case 0: GameSettings.minutes = 1; break;
         case 1: GameSettings.minutes = 5; break;
         case 2: GameSettings.minutes = 10; break;
         case 3: GameSettings.minutes = 15; break;
         default: break;
      }
      GameSettings.legs = legs;

      // Clears all picked-team bits so every board cell can be chosen again.
      this.placedMask[0] = 0;
      this.placedMask[1] = 0;

      this.placedCount = 0;
      // -1 means no group table is selected yet; selectTable sets it later.
      GameSettings.group = -1;
      GameCanvas.instance.readBytes("/select.tip");

      // order starts as the identity 0..31; selectTable takes four consecutive entries of it as
      // one group.
      GameSettings.order = new byte[32];
      for (byte i = 0; i < 32; i++) {
         GameSettings.order[i] = i;
      }
      // maxRound is the furthest round reached and current the round on show; both restart at 0,
      // and no penalty markers exist yet.
      GameSettings.maxRound = 0;
      GameSettings.current = 0;
      GameSettings.shootouts = null;

      switch (GameSettings.mode) {
         case 0:
            // groups followed by knockout
            ++GameSettings.cellCount;
            // The option index 0 or 1 has just become 1 or 2; only the second option shuffles the
            // draw, while the first keeps teams 0 to 3 in group 0 and so on.
            if (GameSettings.cellCount == 2) {
               // shuffle the team order

               for(int b = 0; b < 32; ++b) {
                  // The swap partner is b plus a random offset wrapped into 0..31: with b = 20 and
                  // an offset of 15, 35 wraps to 3.
                  byte newval = (byte)(b + App.random(32));
                  if (newval > 31) {
                     newval = (byte)(newval - 32);
                  }

                  byte celltemp = GameSettings.order[b];
                  GameSettings.order[b] = GameSettings.order[newval];
                  GameSettings.order[newval] = celltemp;
               }
            }
            // Group mode shows a single stats panel, so it is centred.
            this.statX = this.screenWidth >> 1;
            // Init tables
            GameSettings.points = new byte[4];
            GameSettings.wins = new byte[4];
            GameSettings.draws = new byte[4];
            GameSettings.losses = new byte[4];
            GameSettings.margins = new short[4];
            // Standings arrays are sized for one 4-team group and refilled for whichever group is
            // selected. There are seven rounds: three group rounds, then knockout rounds 3 to 6
            // with 8, 4, 2 and 1 matches.
            GameSettings.cellCount = 4;
            GameSettings.rounds = 7;
            GameSettings.roundsPerLeg = 7;
            break;

         case 1:
            // single match: two teams
            this.statX = 32;
            // Single match: the player's team and one opponent, with panels 32 px in from each
            // edge.
            GameSettings.cellCount = 2;
            break;

         case 2:
            // cup of 4, 8 or 16 teams
            this.statX = 32;
            // Option index 0, 1 or 2 gives 1 << 2, 3 or 4, that is 4, 8 or 16 teams.
            GameSettings.cellCount = (byte)(1 << GameSettings.cellCount + 2);

            // Rounds per leg is the number of halvings down to one match: 4 teams need 2 rounds,
            // 16 need 4.
            switch (GameSettings.cellCount) {
               case 4:
                  GameSettings.roundsPerLeg = 2;
                  break;
               case 8:
                  GameSettings.roundsPerLeg = 3;
                  break;
               case 16:
                  GameSettings.roundsPerLeg = 4;
                  break;
               default:
                  break;
            }

            // Two legs double the rounds, each tie being played twice; 8 teams over two legs need
            // 3 << 1 = 6 rounds.
            GameSettings.rounds = (byte)(GameSettings.legs == 1 ? GameSettings.roundsPerLeg : GameSettings.roundsPerLeg << 1);
            break;

         case 3:
            // league of 4 to 12 teams
            this.statX = 32;
            // Option index 0 to 4 gives 4, 6, 8, 10 or 12 teams; the even count lets every team
            // play in each round.
            GameSettings.cellCount = (byte)(4 + GameSettings.cellCount * 2);
            GameSettings.points = new byte[GameSettings.cellCount];
            GameSettings.wins = new byte[GameSettings.cellCount];
            GameSettings.draws = new byte[GameSettings.cellCount];
            GameSettings.losses = new byte[GameSettings.cellCount];
            GameSettings.margins = new short[GameSettings.cellCount];
            // A round robin needs one round per opponent: 6 teams give 5 rounds per leg, 10 with
            // two legs.
            GameSettings.roundsPerLeg = (byte)(GameSettings.cellCount - 1);
            // two legs per round unless legs is 1
            GameSettings.rounds = (byte)(GameSettings.legs == 1 ? GameSettings.roundsPerLeg : GameSettings.roundsPerLeg << 1);
            break;

         default:
            break;
      }

      // cells holds picked team ids in pick order, and its length is the team count that later
      // loops rely on.
      GameSettings.cells = new byte[GameSettings.cellCount];
      // The first slot's board cursor starts on team 0.
      this.setCell(0, 0);

      if (GameSettings.mode == 1) {
         // The opponent's cursor starts on team 28, so the two cursors begin on different teams.
         this.setCell(1, 28);
      }
   }

   /**
    * Rebuilds the standings from nothing by replaying every stored result of rounds 0 to maxRound:
    * a win is 3 points, a draw 1 point each, and margin sums goal difference. The stat arrays are
    * indexed like cells, so each team's position is found by searching cells for its id. The match
    * count of every replayed round is taken from rows[maxRound].
    */
   private void computeStats(int maxRound) {
      for(int i = 0; i < GameSettings.cellCount; ++i) {
         GameSettings.points[i] = 0;
         GameSettings.wins[i] = 0;
         GameSettings.draws[i] = 0;
         GameSettings.losses[i] = 0;
         GameSettings.margins[i] = 0;
      }

      // Indexes in cells of the home and away team of the match being replayed.
      byte[] positions = new byte[2];
      // In group mode only rounds 0 to 2 belong to the group table; later rounds are knockout.
      if (GameSettings.mode == 0 && maxRound > 2) {
         maxRound = 2;
      }

      for (byte round = 0; round <= maxRound; ++round) {

         for(int match = GameSettings.rows[maxRound].length - 1; match >= 0; --match) {
            unpackMatch(GameSettings.scratch, round, (byte)match);

            for(byte cellIndex = (byte)(GameSettings.cells.length - 1); cellIndex >= 0; --cellIndex) {
               if (GameSettings.cells[cellIndex] == GameSettings.scratch[0]) {
                  positions[0] = cellIndex;
               }

               if (GameSettings.cells[cellIndex] == GameSettings.scratch[1]) {
                  positions[1] = cellIndex;
               }
            }

            // A 3-1 result adds +2 to the home margin, -2 to the away margin and 3 points to the
            // home side.
            GameSettings.margins[positions[0]] += (short)(GameSettings.scratch[2] - GameSettings.scratch[3]);
            GameSettings.margins[positions[1]] += (short)(GameSettings.scratch[3] - GameSettings.scratch[2]);
            if (GameSettings.scratch[2] > GameSettings.scratch[3]) {
               GameSettings.points[positions[0]] += 3;
               GameSettings.wins[positions[0]]++;
               GameSettings.losses[positions[1]]++;
            } else if (GameSettings.scratch[3] > GameSettings.scratch[2]) {
               GameSettings.points[positions[1]] += 3;
               GameSettings.wins[positions[1]]++;
               GameSettings.losses[positions[0]]++;
            } else {
               GameSettings.points[positions[0]]++;
               GameSettings.points[positions[1]]++;
               GameSettings.draws[positions[0]]++;
               GameSettings.draws[positions[1]]++;
            }
         }
      }
   }

   /**
    * Allocates the group-mode layout afresh, dropping any earlier results: tables 0 to 7 hold
    * three rounds of two matches each, and table 8 is the knockout table. Table 8 keeps global
    * round numbers, so its entries 0 to 2 stay null and rounds 3 to 6 are used.
    */
   private static void initTables() {
      // 8 groups + 1 knockout table
      GameSettings.rowTables = new int[9][][];
      for(int t = 0; t < 8; ++t) {
         // Each group: 3 rounds, each with 2 matches
         GameSettings.rowTables[t] = new int[3][];
         for(int r = 0; r < 3; ++r) {
            GameSettings.rowTables[t][r] = new int[2];
         }
      }

      GameSettings.rowTables[8] = new int[7][];
      // knockout: 8 -> 4 -> 2 -> 1 matches
      GameSettings.rowTables[8][3] = new int[8];
      for(int t = 4; t < 7; ++t) {
         // Each knockout round has half the matches of the one before: 8, 4, 2, 1.
         GameSettings.rowTables[8][t] = new int[GameSettings.rowTables[8][t - 1].length >> 1];
      }
   }

   /**
    * Returns the round arrays for the chosen mode, sized from the team count matchCount, and sizes
    * the penalty-marker words. Modes without a case get rounds null entries.
    */
   private int[][] allocRows(byte matchCount, byte modeIdx, byte rounds) {

      int[][] ret = new int[rounds][];
      switch (modeIdx) {
         case 0:
            initTables();
            // Rows start on the player's group table; selectTable switches tables later.
            ret = GameSettings.rowTables[GameSettings.homeGroup];
            // One marker word per round of the seven-round group competition.
            GameSettings.shootouts = new int[7];
            break;
         case 2:
            ret = new int[rounds][];
            // The first round pairs every team: 16 teams give 8 matches.
            ret[0] = new int[matchCount >> 1];
            // One word per tie round: with two legs both legs of a tie share index current >> 1.
            GameSettings.shootouts = new int[GameSettings.roundsPerLeg];

            if (GameSettings.legs == 1) {  // single knockout, half each round
               // Single leg: 16 teams give rounds of 8, 4, 2 and 1 matches.
               for(int r = 1; r < rounds; ++r) {
                  ret[r] = new int[ret[r - 1].length >> 1];
               }
               break;
            }
            // Two legs: rounds come in pairs of equal size, each even round halving the pair
            // before; 8 teams give 4, 4, 2, 2, 1, 1.
            ret[1] = new int[matchCount >> 1];
            for(int r = 2; r < rounds; ++r) {
               if ((r & 1) == 0) {
                  ret[r] = new int[ret[r - 1].length >> 1];
               } else {
                  ret[r] = new int[ret[r - 1].length];
               }
            }
            break;
         case 3:
            // League: every round holds half the team count as matches, e.g. 6 teams give 3 per
            // round.
            ret = new int[rounds][matchCount >> 1];
            break;
         default:
            break;
      }

      return ret;
   }

   public final void loadAssets() {
      super.loadAssets();
      this.countries = App.loadStrings("/pais.txt", null, 0, null);
      this.texts = App.loadStrings("/competition.txt", null, 0, null);
      this.font = App.textFont;
      // Load sprite sheet
      try {
         this.sprites = new IdMapper().load("/select.s");
      } catch (IOException e) {
      }
      // A board cell is badge frame 1's size plus a one-pixel gap.
      this.cellWidth = (short)(byte)(this.sprites.frames[1].width + 1);
      this.cellHeight = (short)(byte)(this.sprites.frames[1].height + 1);
      // Center the board horizontally
      this.boardX = (short)((this.screenWidth >> 1) - (this.cellWidth << 2) + 1);
      // Position board above keys
      this.boardTop = (short)(App.softKeyBar.barY - 5 - this.cellHeight * 4 + 1);
      // The board is four cells tall and ends 5 px above the soft-key bar; the stats panel is
      // anchored 16 px above its top, and paintStat moves up a further 28 px.
      this.statY = this.boardTop - 16;
      // Load menu button sprites
      this.buttonsImage = GameCanvas.loadImage("/botones.png");
      // The button image holds two states stacked, so half its height is one button; paintSlot
      // shows the lower half for the selected one, and half the width centres buttons.
      this.buttonHalfHeight = (byte)(this.buttonsImage.getHeight() >> 1);
      this.buttonHalfWidth = (short)(this.buttonsImage.getWidth() >> 1);
      // Load ability indicator icon
      this.abilityIcon = GameCanvas.loadImage("/hab.png");
      // Load ability data
      GameSettings.abilities = GameCanvas.instance.readBytes("/hability.bin");
   }

   /**
    * Drops the screen's references and runs System.gc. Any exception during the release is
    * swallowed, which skips the remaining clears but still reaches System.gc.
    */
   public final void unloadAssets() {
      super.unloadAssets();

      try {
         if (this.countries != null) {
            for(int i = 0; i < this.countries.length; ++i) {
               this.countries[i] = null;
            }
         }
         this.countries = null;
         if (this.sprites != null) {
            this.sprites.unload();
         }
         this.sprites = null;
         this.font = null;
         this.abilityIcon = null;
         this.standingsImage = null;

         for(int i = 0; i < this.texts.length; ++i) {
            this.texts[i] = null;
         }

         this.texts = null;
         this.buttonsImage = null;

         this.clearMenus();
      } catch (Exception e) {
      }

      System.gc();
   }

   /**
    * Nulls every menu and submenu string, inner arrays included, then asks for garbage collection;
    * initMenu calls it before building a menu, and state 14 before storing its message.
    */
   private void clearMenus() {
      if (this.menuItems != null) {
         for(int slot = 0; slot < this.menuItems.length; ++slot) {
            if (this.menuItems[slot] != null) {
               for(int j = 0; j < this.menuItems[slot].length; ++j) {
                  this.menuItems[slot][j] = null;
               }
            }
            this.menuItems[slot] = null;
         }
      }

      if (this.subMenuItems != null) {
         for(int slot = 0; slot < this.subMenuItems.length; ++slot) {
            if (this.subMenuItems[slot] != null) {
               for(int j = 0; j < this.subMenuItems[slot].length; ++j) {
                  this.subMenuItems[slot][j] = null;
               }
            }
            this.subMenuItems[slot] = null;
         }
      }
      System.gc();
   }

   /**
    * Stores a team id in slot index of cells, where a negative index means the slot being picked.
    * Any exception, for instance cells not yet allocated, is swallowed.
    */
   private void setCell(int index, int value) {
      // Indexes at or past cellCount are dropped: pickTeam seeds slot placedCount, which equals
      // cellCount right after the last pick.
      try {
         // Out of range, ignore
         if (index >= GameSettings.cellCount) return;
         // use placedCount if passed index is negative
         if (index < 0) {
            index = this.placedCount;
         }
         // in 2 mode, keep both teams different by giving the second one the previous value
         if (GameSettings.mode == 1 && index == 0) {
            // Example: team 0 moving from 29 onto 28, where team 1 sits, sends team 1 to 29.
            if (value == GameSettings.cells[1]) GameSettings.cells[1] = this.lastCell;
         }
         // set value
         GameSettings.cells[index] = (byte)value;

      } catch (Exception e) {
      }
   }

   /**
    * Confirms value for the slot being picked, unless that team is already taken. Single match,
    * cup and league picks go on until cellCount slots are filled, while group mode needs only the
    * player's team; the finished selection moves to state 2 or state 6.
    */
   private void pickTeam(int value) {
      if (this.placedCount < GameSettings.cellCount) {
         // Word value >> 4 and bit value, less 16 above 16: the same test paintBoard uses for its
         // markers.
         byte bit = (byte)(value > 16 ? value - 16 : value);
         byte shift = (byte)(value >> 4);
         if ((this.placedMask[shift] & 1 << bit) > 0) {
            return;
         }
         GameSettings.cells[this.placedCount++] = (byte)value;
         this.placedMask[shift] |= 1 << bit;
         // Other modes seed the next slot with the team just taken, so the board cursor stays
         // where it was.
         if (GameSettings.mode != 1) {
            this.setCell(this.placedCount, GameSettings.cells[this.placedCount - 1]);
         }

         // Single match, cup and league wait for every slot; group mode goes on after the first
         // pick, since order fills its groups.
         if (this.placedCount < GameSettings.cellCount && GameSettings.mode != 0) return;

         if (GameSettings.mode == 1) {
            // First cell is the player's team
            GameSettings.playerTeam = GameSettings.cells[0];
            // Single match: one round with one match and no goals yet; teams 3 and 12 pack to
            // 0x030C0000.
            GameSettings.rows = new int[1][1];
            // Join the two cell values into the single match
            GameSettings.rows[0][0] = (GameSettings.cells[0] & 255) << 24 | (GameSettings.cells[1] & 255) << 16;
            this.changeState((byte)2); // show row
         } else {
            // State 6 allocates the rounds and builds round 0.
            this.changeState((byte)6);
         }
      }
   }

   /**
    * Enters newState and stores it in GameSettings.state at the end. break stateSet stores the
    * state at once, and break roundMenu builds the round menu first. A plain break, used by states
    * 6 and 7, also generates the fixtures of round maxRound and stores state 3. State 15 returns
    * without storing anything; the method is synchronized with handleKey.
    */
   public final synchronized void changeState(byte newState) {
      System.gc();

      stateSet: {
         roundMenu: {
            switch (newState) {
               case 0:
                  // competition setup menu
                  this.cursor = 0;
                  GameSettings.ready = false;
                  App.softKeyBar.setMessage(this.texts[6]);
                  App.softKeyBar.setSoftKeys(3);
                  this.initMenu(4, newState);
                  break stateSet;

               case 1:
                  App.softKeyBar.setMessage(this.texts[8]);
                  // Legs index 0 or 1 becomes 1 or 2 legs; state 1 then shows the pick board.
                  this.setupGame(this.menuSelection[0], this.menuSelection[1], this.menuSelection[2], (byte)(this.menuSelection[3] + 1));
                  break stateSet;

               case 2:
                  // Preview of the player's match before it is played.
                  App.softKeyBar.setMessage(this.texts[40]);
                  App.softKeyBar.setSoftKeys(1);
                  break stateSet;

               case 3:
                  // The round menu is rebuilt without generating a new round.
                  break roundMenu;

               case 4:
                  // fixture list
                  App.softKeyBar.setSoftKeys(2);
                  // 36 px per match: 4 matches give 144 px, and with a 120 px content area
                  // scrollRange is 24.
                  this.listHeight = GameSettings.rows[GameSettings.current].length * 36;
                  this.listY = App.softKeyBar.contentCenterY - (this.listHeight >> 1);
                  this.scrollRange = this.listHeight - App.softKeyBar.contentHeight;
                  // list taller than the view: scroll it up and down
                  if (this.scrollRange > 0) {
                     this.listY = App.softKeyBar.headerHeight;
                     this.scrollSpeed = 1;
                     // Starting at -20 and moving down by 1 shows the top of the list first;
                     // paintFixtures reverses at either end.
                     this.scrollOffset = -20;
                     break stateSet;
                  }
                  this.scrollSpeed = 0;
                  this.scrollOffset = 0;
                  break stateSet;

               case 5:
                  // standings table
                  App.softKeyBar.setSoftKeys(2);

                  try {
                     // While the current round is still unplayed, only rounds before it count:
                     // maxRound 2 at current 2 gives computeStats(1).
                     if (GameSettings.current >= GameSettings.maxRound && !GameSettings.ended) {
                        this.computeStats(GameSettings.current - 1);
                     } else {
                        this.computeStats(GameSettings.current);
                     }

                     this.standingsImage = this.renderStandings();
                     break stateSet;
                  } catch (Exception e) {
                     break stateSet;
                  }

               case 6:
                  // The competition begins; the player's team is the first pick.
                  GameSettings.ready = true;

                  GameSettings.playerTeam = GameSettings.cells[0];

                  for(int slot = 0; slot < 32; ++slot) {
                     if (GameSettings.order[slot] == GameSettings.playerTeam) {
                        // The player's group is its position in order divided by 4: position 13
                        // gives group 3.
                        GameSettings.homeGroup = (byte)(slot >> 2);
                        break;
                     }
                  }
                  GameSettings.current = 0;
                  GameSettings.maxRound = 0;
                  // Allocate rounds
                  GameSettings.rows = this.allocRows(GameSettings.cellCount, GameSettings.mode, GameSettings.rounds);
                  if (GameSettings.mode == 0) {
                     selectTable(GameSettings.homeGroup);
                  }
                  // Leaves only the switch, so the fixture block below runs for round maxRound,
                  // here round 0.
                  break;

               case 7:
                  // Entered after handleKey raises maxRound; the plain break builds that round's
                  // fixtures.
                  break;

               case 8:
                  // save menu
                  App.softKeyBar.setMessage(this.texts[28]);
                  App.softKeyBar.setSoftKeys(3);
                  this.cursor = 0;
                  this.disabledMask = 0;
                  this.initMenu(4, newState);
                  break stateSet;

               case 9:
                  // load menu
                  App.softKeyBar.setMessage(this.texts[32]);
                  App.softKeyBar.setSoftKeys(3);
                  this.cursor = 0;
                  this.initMenu(4, newState);
                  break stateSet;

               case 10:
                  // start the player's match
                  try {
                     // Sets up the match panel for the player's match in round current and
                     // switches the app to state 2.
                     App.reset();
                     Panel.knockout = false;
                     Panel.secondLeg = false;

                     if (GameSettings.mode == 0) {
                        // Rounds 0 to 2 are played in the player's group, later ones in the
                        // knockout table.
                        if (GameSettings.current < 3) {
                           selectTable(GameSettings.homeGroup);
                        } else {
                           Panel.knockout = true;
                           selectTable(8);
                        }
                     }

                     // Index of the player's match, needed to find the first leg in the previous
                     // round.
                     byte slot = this.findPlayerMatch();

                     if (GameSettings.mode == 2) {
                        Panel.knockout = true;

                        // second leg of a two-legged tie
                        if (GameSettings.legs == 2 && (GameSettings.current & 1) != 0) {
                           Panel.secondLeg = true;
                           // The previous round's match at the same index is the first leg, with
                           // home and away reversed.
                           unpackMatch(GameSettings.scratch, (byte)(GameSettings.current - 1), slot);
                           Panel.firstLegGoals = GameSettings.scratch[3];
                           Panel.firstLegGoals = GameSettings.scratch[2];
                        }
                     }

                     // Called again only to reload scratch with this round's match, since the
                     // first-leg lookup overwrote it.
                     this.findPlayerMatch();

                     byte[] vs = GameCanvas.instance.readBytes("/vs.pal");

                     // Home team id and away team id of the player's match.
                     byte row = GameSettings.scratch[0], col = GameSettings.scratch[1];

                     // Set the player's side
                     if (row == GameSettings.playerTeam) {
                        GameSettings.side = 0;
                     } else {
                        GameSettings.side = 1;
                     }

                     // Reads entry (row, col) of a table with 8 bytes per home team and four 2-bit
                     // entries per byte: row 2, col 9 reads byte 18 shifted right by 2.
                     byte vsBits = (byte)(vs[row * 8 + col / 4] >> col % 4 * 2 & 3);

                     GameSettings.picks[0] = row;
                     GameSettings.picks[1] = col;

                     // Bit 0 offsets the away pick by 32 and bit 1 the home pick.
                     if ((vsBits & 1) > 0) {
                        GameSettings.picks[1] += 32;
                     }

                     if ((vsBits & 2) > 0) {
                        GameSettings.picks[0] += 32;
                     }

                     String[] names;
                     Panel.homeName = (names = App.loadStrings("/spais.txt", null, 0, null))[GameSettings.scratch[0]];
                     Panel.awayName = names[GameSettings.scratch[1]];
                     byte[] system = GameCanvas.instance.readBytes("/system.sys");
                     byte[] strategy = GameCanvas.instance.readBytes("/estra.sys");
                     byte[][] homeLineup = new byte[11][2];
                     byte[][] awayLineup = new byte[11][2];
                     // Each team's strategy byte selects a 20-byte block of system: bytes 10 to 19
                     // give players 1 to 10 their zone, bytes 0 to 9 their position in it;
                     // strategy 2 starts at byte 40. Player 0 keeps zeros.
                     int homeStart = strategy[GameSettings.scratch[0]] * 20;
                     int awayStart = strategy[GameSettings.scratch[1]] * 20;
                     for (int i = 0; i < 10; ++i) {
                        homeLineup[i + 1][0] = system[homeStart + i + 10];
                        homeLineup[i + 1][1] = system[homeStart + i];
                        awayLineup[i + 1][0] = system[awayStart + i + 10];
                        awayLineup[i + 1][1] = system[awayStart + i];
                     }

                     // Home players go to team 1 and the left slots, away players to team 2 and
                     // the right slots.
                     setupLineupCoords(homeLineup, 1, Panel.leftSlots);
                     setupLineupCoords(awayLineup, 2, Panel.rightSlots);

                     Panel.minutes = GameSettings.minutes;

                     for(int i = 0; i < names.length; ++i) {
                        names[i] = null;
                     }

                     // Clears the canvas check counter and leaves the panel inactive before the
                     // app enters state 2.
                     GameCanvas.instance.startCheck = 0;
                     System.gc();
                     Panel.active = false;
                     App.setState((byte)2);
                     break stateSet;
                  } catch (Exception e) {
                     e.printStackTrace();
                     break stateSet;
                  }

               // Records the player's result, simulates the rest of the round and decides whether
               // the competition ends and whether the player won.
               case 11: {
                  // End match
                  App.playMusic("menu", -1);
                  App.softKeyBar.setMessage(this.texts[38]);
                  App.softKeyBar.setSoftKeys(1);
                  // Group stage: each group's round is simulated on its own table, then the
                  // player's group is selected again.
                  if (GameSettings.mode == 0 && GameSettings.current < 3) {
                     // simulate the other matches of every group
                     for(int i = 0; i < 8; ++i) {
                        selectTable(i);
                        this.simulateScores();
                     }
                     selectTable(GameSettings.homeGroup);
                  } else {
                     this.simulateScores();
                  }

                  byte slot = this.findPlayerMatch();

                  // replace the simulated score of the player's match with the real one
                  GameSettings.rows[GameSettings.current][slot] &= ~0xFFFF;
                  GameSettings.rows[GameSettings.current][slot] |= (Panel.scoreA & 255) << 8;
                  GameSettings.rows[GameSettings.current][slot] |= Panel.scoreB & 255;
                  GameSettings.won = true;
                  GameSettings.ended = false;

                  // double index for 2-bit fields
                  int shift = slot << 1;
                  // mask keeping the other slots
                  int keepMask = ~(3 << shift);

                  // A single match ends the competition at once and clears ready.
                  if (GameSettings.mode == 1) {
                     // single match, ends at once
                     GameSettings.ended = true;
                     GameSettings.ready = false;
                     break stateSet;
                  }

                  // Knockout results are final in a single-leg cup round, on the second leg of a
                  // two-legged cup tie, and in group-mode rounds 3 to 6.
                  if (GameSettings.mode == 2 && (GameSettings.legs == 1 || (GameSettings.current & 1) != 0) || GameSettings.mode == 0 && GameSettings.current > 2) {
                     // knockout match: record a penalty shoot-out winner
                     if (Panel.shootoutA != 0 || Panel.shootoutB != 0) {
                        if (GameSettings.legs == 2) {
                           if ((GameSettings.current & 1) != 0) {
                              // The two-legged marker goes into shootouts[current >> 1], the slot
                              // computeRound reads when it merges the tie.
                              GameSettings.shootouts[GameSettings.current >> 1] &= keepMask;
                              // Marker 1 means home won the shoot-out, 2 means away.
                              GameSettings.shootouts[GameSettings.current >> 1] |= Panel.shootoutA > Panel.shootoutB ? 1 << shift : 2 << shift;
                           }
                        } else {
                           GameSettings.shootouts[GameSettings.current] &= keepMask;
                           GameSettings.shootouts[GameSettings.current] |= Panel.shootoutA > Panel.shootoutB ? 1 << shift : 2 << shift;
                        }
                     }

                     GameSettings.won = false;
                     // a second leg is decided on both legs, as computeRound decides it
                     int totalA = Panel.scoreA, totalB = Panel.scoreB;
                     // The first leg is the previous round's match at this index with sides
                     // reversed, so each side's goals there count double as away goals: first leg
                     // 1-1, second leg 0-0 gives 2 to 1, side 0 ahead.
                     if (GameSettings.mode == 2 && GameSettings.legs == 2) {
                        unpackMatch(GameSettings.scratch, (byte)(GameSettings.current - 1), slot);
                        totalA += GameSettings.scratch[3] << 1;
                        totalB = (totalB << 1) + GameSettings.scratch[2];
                     }
                     byte winnerSide;
                     // A higher totalA means side 0 won; level totals go to the shoot-out winner,
                     // and to the away side when the shoot-out scores are equal too.
                     if (totalA > totalB) {
                        winnerSide = 0;
                     } else if (totalA < totalB) {
                        winnerSide = 1;
                     } else {
                        // level: decided on penalties
                        winnerSide = (byte)(Panel.shootoutA > Panel.shootoutB ? 0 : 1);
                     }

                     // the player's team won if it was on the winning side
                     if ((GameSettings.rows[GameSettings.current][slot] & ~0xffffff) >> 24 == GameSettings.playerTeam && winnerSide == 0 || (GameSettings.rows[GameSettings.current][slot] & 0xff0000) >> 16 == GameSettings.playerTeam && winnerSide == 1) {
                        // The top byte is the home id and the next byte the away id; the player
                        // won when its side is winnerSide.
                        GameSettings.won = true;
                     }

                     // A win before the last round keeps the competition going; a loss, or any
                     // result in the last round, ends it.
                     if (GameSettings.won && GameSettings.current != GameSettings.rounds - 1) {
                        break stateSet;
                     }

                     GameSettings.ended = true;
                     break stateSet;
                  }

                  // end of a league or of the group stage
                  if (GameSettings.mode == 0 && GameSettings.current == 2 || GameSettings.mode == 3 && GameSettings.current == GameSettings.rounds - 1) {
                     // End of the group stage (round 2) or of the last league round: the standings
                     // decide the outcome.
                     GameSettings.won = false;
                     this.computeStats(GameSettings.current);

                     byte[] sorted = sortByWeight(GameSettings.points, GameSettings.margins);

                     // league winner, or one of the top two of the group
                     if (GameSettings.cells[sorted[0]] == GameSettings.playerTeam || GameSettings.cells[sorted[1]] == GameSettings.playerTeam && GameSettings.mode == 0) {
                        // League: only first place wins. Group stage: first or second place
                        // qualifies.
                        GameSettings.won = true;
                     }

                     // A league ends here; a group stage ends only if the player failed to
                     // qualify.
                     if (GameSettings.mode == 3 || !GameSettings.won) {
                        GameSettings.ended = true;
                     }
                  }
                  break stateSet;
               }

               case 12:
                  // exit menu
                  this.cursor = 0;
                  // Exit menu: button 1 is hidden, the soft-key bar starts action 2, and the
                  // stored state becomes 16.
                  this.initMenu(4, newState);
                  this.disabledMask = (byte)(this.disabledMask | 2);
                  App.softKeyBar.startAction((byte)2);
                  newState = 16;
                  break stateSet;

               case 13:
                  // competition won
                  GameSettings.ready = false;
                  if (this.texts == null) {
                     this.texts = App.loadStrings("/competition.txt", null, 0, null);
                  }

                  System.gc();
                  // Shows the end text in the main menu and resets its exit stage.
                  App.menu.showText("/end.txt", this.texts[44]);
                  GameCanvas.instance.show(App.menu);
                  App.lastMenu = 0;
                  App.menu.exitStage = 0;
                  break stateSet;

               case 14:
                  // competition lost
                  GameSettings.ready = false;
                  this.clearMenus();
                  // The loss message is wrapped to the screen width minus 10 and kept as
                  // menuItems[0], which paint draws line by line.
                  this.menuItems = new String[1][];
                  // wrap the message to the screen width
                  this.menuItems[0] = App.loadStrings(null, this.font, this.screenWidth - 10, this.texts[41]);
                  break stateSet;

               case 15:
                  // State 15 leaves GameSettings.state unchanged.
                  return;

               case 16:
                  // Resets the app and starts soft-key action 3.
                  App.reset();
                  System.gc();
                  App.softKeyBar.startAction((byte)3);
                  break stateSet;

               default:
                  break stateSet;
            }

            // prepare the fixtures of the next round
            GameSettings.current = GameSettings.maxRound;
            if (GameSettings.mode == 3 || GameSettings.mode == 0 && GameSettings.current < 3) {
               this.computeStats(GameSettings.current);
            }

            // Group rounds get fixtures in all eight groups, each on its own table; knockout
            // rounds are built in table 8.
            if (GameSettings.mode == 0) {
               if (GameSettings.current < 3) {
                  for(int slot = 0; slot < 8; ++slot) {
                     selectTable(slot);
                     this.computeRound(GameSettings.current);
                  }

                  selectTable(GameSettings.homeGroup);
               } else {
                  selectTable(8);
                  this.computeRound(GameSettings.current);
               }
            } else {
               this.computeRound(GameSettings.current);
            }

            // The round menu below is stored as state 3.
            newState = 3;
         }

         // round menu
         this.cursor = 0;
         // texts[mode] is the mode's name, as listed in the setup menu.
         App.softKeyBar.setMessage(this.texts[GameSettings.mode]);
         App.softKeyBar.setSoftKeys(3);
         this.disabledMask = 0;

         if (GameSettings.mode == 2) {
            this.disabledMask = 10;
         }

         if (GameSettings.mode == 0) {
            if (GameSettings.current < 3) {
               this.disabledMask = 0;
            } else {
               this.disabledMask = 10;
            }
         }

         // Hides buttons according to round, group and mode.
         this.updateDisabledSlots();
         // Six buttons: round, group, fixtures, standings, save, and play or finish.
         this.initMenu(6, newState);
      }
      GameSettings.state = newState;
   }

   /**
    * Writes four shorts per player into out: marker size, x = zone × 24, y = 216 - position × 24,
    * and i + 1. Positions under 4 get size 4, 4 to 6 size 2, higher ones size 1, and player 0 size
    * 8; zone 3, position 5 gives size 2 at (72, 96). When panel buttons exist, the matching button
    * moves there in fixed point shifted by 8 bits, with y negated for the side Panel.sideOf()
    * returns.
    */
   private static void setupLineupCoords(byte[][] lineup, int team, short[] out) {
      int i = 0;
      while(i < 11) {
         byte zoneId = lineup[i][0];
         byte posInZone = lineup[i][1];

         int size = 1;
         if (posInZone < 7) {
            size = 2;
            if (posInZone < 4) {
               size = 4;
            }
         }

         if (i == 0) {
            size = 8;
         }

         out[i << 2] = (short)size;
         out[(i << 2) + 1] = (short)(zoneId * 24);
         out[(i << 2) + 2] = (short)(216 - posInZone * 24);
         out[(i << 2) + 3] = (short)(i + 1);

         Button button;
         if (Panel.buttons != null && (button = Button.find(team, i + 1)) != null) {
            button.x = out[(i << 2) + 1] << 8;
            button.y = out[(i << 2) + 2] << 8;

            if (button.side == Panel.sideOf()) {
               button.y = -button.y;
            }
         }

         ++i;
      }
   }

   /**
    * Gives every match of round current random goals from the two teams' abilities and ORs them
    * into the low 16 bits, so those bits must be zero beforehand. Level single-leg knockout
    * results and level two-legged aggregates also get a random shoot-out marker.
    */
   private void simulateScores() {
      for(int index = GameSettings.rows[GameSettings.current].length - 1; index >= 0; --index) {
         unpackMatch(GameSettings.scratch, GameSettings.current, index);

         byte[] lineups = new byte[2];
         byte[] results = new byte[2];

         for(int k = 0; k < 2; ++k) {
            byte high = GameSettings.abilities[GameSettings.scratch[k] << 1],
                  low = GameSettings.abilities[(GameSettings.scratch[k] << 1) + 1];

            // sum of the team's ability nibbles
            lineups[k] = (byte)((high & 15) + ((high & 240) >> 4) + (low & 15) + ((low & 240) >> 4));
            // Raw score: half of App.random(strength).
            results[k] = (byte)(App.random(lineups[k]) >> 1);
         }

         // The lower raw score is halved, and the higher one divided by it, or halved when that
         // reaches 0: raw 6 against 4 becomes 3-2. Equal raw scores are both halved.
         if (results[0] > results[1]) {
            results[1] = (byte)(results[1] >> 1);
            if (results[1] > 0) {
               results[0] /= results[1];
            } else {
               results[0] = (byte)(results[0] >> 1);
            }
         } else {
            if (results[1] > results[0]) {
               results[0] = (byte)(results[0] >> 1);
               if (results[0] > 0) {
                  results[1] = (byte)(results[1] / results[0]);
               } else {
                  results[1] = (byte)(results[1] >> 1);
               }
            } else {
               results[0] = (byte)(results[0] >> 1);
               results[1] = (byte)(results[1] >> 1);
            }
         }

         GameSettings.rows[GameSettings.current][index] |= (results[0] & 255) << 8 | results[1] & 255;
         // Marker 1 or 2: which side takes the shoot-out.
         byte drawValue = (byte)(1 + App.random(1));

         // packs 1 (penalties-home) or 2 (penalties-away)
         if ((GameSettings.mode == 0 && GameSettings.current > 2 || GameSettings.mode == 2 && GameSettings.legs == 1) && results[0] == results[1]) {
            GameSettings.shootouts[GameSettings.current] |= (drawValue & 3) << index * 2;
         }

         // A cup's second leg is judged on its aggregate, with its away goals doubled like
         // computeRound. Level totals get a random shoot-out marker.
         if (GameSettings.mode == 2 && GameSettings.legs == 2 && (GameSettings.current & 1) != 0) {
            // First leg 2-1, second leg 1-0: this round's home side counts 1 + 1 × 2 = 3 and the
            // away side 0 + 2 = 2, so no marker is set.
            results[1] = (byte)(results[1] << 1);
            unpackMatch(GameSettings.scratch, (byte)(GameSettings.current - 1), index);
            results[0] += GameSettings.scratch[3] << 1;
            results[1] += GameSettings.scratch[2];

            // level in two-legged ties then toss a coin
            if (results[0] == results[1]) {
               GameSettings.shootouts[GameSettings.current >> 1] |= (drawValue & 3) << index * 2;
            }
         }
      }
   }

   // index of the player's match in the current round, or -1
   private byte findPlayerMatch() {
      byte col = (byte)(GameSettings.rows[GameSettings.current].length - 1);
      do {
         if (col < 0) return -1;
         unpackMatch(GameSettings.scratch, GameSettings.current, col);
         --col;
      } while (GameSettings.scratch[0] != GameSettings.playerTeam && GameSettings.scratch[1] != GameSettings.playerTeam);

      return (byte)(col + 1);
   }

   /**
    * Makes a table current: groups 0 to 7 copy their four teams from order into cells (group 2
    * takes order[8..11]), while 8 selects the knockout table and leaves cells alone. rows then
    * points at the chosen table.
    */
   private static void selectTable(int groupIdx) {
      GameSettings.group = (byte)groupIdx;

      if (groupIdx < 8) {
         for(int i = 0; i < 4; ++i) {
            GameSettings.cells[i] = GameSettings.order[(groupIdx << 2) + i];
         }
      }

      GameSettings.rows = GameSettings.rowTables[GameSettings.group];
   }

   public final void paint(Graphics g) {
      App.softKeyBar.paint(g);

      switch (GameSettings.state) {
         case 0:
         case 3:
         case 8:
         case 9:
         case 12:
            // draw slots
            this.paintSlots(g);
            break;
         case 1:
            this.paintTeamChoice(g);
            return;
         case 2:
            // The player's match, 114 px wide and centred, drawn without goals.
            this.paintMatch(g, this.findPlayerMatch(), this.screenWidth - 114 >> 1, App.softKeyBar.contentCenterY - 8, false, 0);
            return;
         case 4:
            // Clips to the content area so the scrolling list stays between header and soft keys.
            g.setClip(0, App.softKeyBar.headerHeight - 2, this.screenWidth, App.softKeyBar.contentHeight);
            // Goals are shown for rounds already played and for every round once the competition
            // has ended.
            this.paintFixtures(g, this.listY, this.listHeight, GameSettings.current, GameSettings.current < GameSettings.maxRound || GameSettings.ended);
            return;
         case 5:
            if (this.standingsImage != null) {
               // Anchor 17 is Graphics.TOP | Graphics.HCENTER; the table is centred vertically on
               // the screen.
               g.drawImage(this.standingsImage, this.screenWidth >> 1, this.screenHeight - this.standingsImage.getHeight() >> 1, 17);
               return;
            }
            break;
         case 11: {
            // The player's shoot-out marker: single legs read word current, two legs only on odd
            // rounds at current >> 1.
            byte bit = 0;
            byte slot = this.findPlayerMatch();

            if (GameSettings.shootouts != null) {
               if (GameSettings.legs == 1) {
                  bit = (byte)((GameSettings.shootouts[GameSettings.current] & 3 << (slot << 1)) >> (slot << 1));
               } else if ((GameSettings.current & 1) != 0) {
                  bit = (byte)((GameSettings.shootouts[GameSettings.current >> 1] & 3 << (slot << 1)) >> (slot << 1));
               }
            }

            this.paintMatch(g, slot, this.screenWidth - 114 >> 1, App.softKeyBar.contentCenterY - 8, true, bit);
            return;
         }
         case 14: {
            // Centres the wrapped lines on the content area.
            int y = App.softKeyBar.contentCenterY - (this.font.lineHeight * this.menuItems[0].length >>> 1);

            for(int i = 0; i < this.menuItems[0].length; ++i) {
               this.font.drawString(g, this.menuItems[0][i], this.screenWidth >> 1, y, 1);
               y += this.font.lineHeight;
            }
            break;
         }
         default:
            break;
      }
   }

   /**
    * Draws the pick board plus one or two team panels, depending on mode.
    */
   private void paintTeamChoice(Graphics g) {
      this.paintBoard(g);
      switch (GameSettings.mode) {
         case 0:
            this.paintStat(g, this.statX, this.statY, GameSettings.cells[0]);
            return;
         case 1:
            this.paintStat(g, this.statX, this.statY, GameSettings.cells[0]);
            // Single match: both teams' panels, mirrored about the centre.
            this.paintStat(g, this.screenWidth - this.statX, this.statY, GameSettings.cells[1]);
            return;
         case 2:
         case 3: {
            // Cup or league: before any pick the panel is centred; afterwards it moves right and
            // the picks appear at the left in columns of four, with unfilled slots drawn as frame
            // 38.
            if (this.placedCount == 0) {
               this.paintStat(g, this.screenWidth >> 1, this.statY, GameSettings.cells[0]);
               return;
            }
            this.paintStat(g, this.screenWidth - this.statX, this.statY, GameSettings.cells[this.placedCount]);
            int row = this.statY - (this.cellHeight << 2);
            // Starts one column left of x = 2, so the step at pos 0 places the first column at x =
            // 2.
            int col = 2 - this.cellWidth;

            for(int pos = 0; pos < GameSettings.cellCount; ++pos) {
               // four teams per column
               if ((pos & 3) == 0) {
                  row = this.statY - (this.cellHeight << 2);
                  col += this.cellWidth;
               }

               if (pos >= this.placedCount) {
                  this.sprites.draw(g, 38, col, row, 0);
               } else {
                  this.sprites.draw(g, GameSettings.cells[pos] + 1, col, row, 0);
               }

               row += this.cellHeight;
            }
            break;
         }
         default:
            break;
      }
   }

   /**
    * Draws a team's name, the ability icon and four bars from its two ability bytes, 28 px above
    * y. Each byte's high nibble gives a bar growing left of x and its low nibble one growing
    * right, at 2 px per unit, with 3 and 2 added to the low nibbles. A first byte 0x53 gives a 10
    * px bar left and a 12 px bar right on row y + 1.
    */
   private void paintStat(Graphics g, int x, int y, int index) {
      y -= 28;
      this.font.drawString(g, this.countries[index], x, y, 33);

      g.drawImage(this.abilityIcon, x, y, 17);

      g.setColor(0xD48303);

      byte b = (byte)((GameSettings.abilities[index << 1] & 240) >> 4);

      b <<= 1;
      g.fillRect(x - b, y + 1, b, 3);
      b = (byte)((GameSettings.abilities[index << 1] & 15) + 3);
      b <<= 1;
      g.fillRect(x + 1, y + 1, b, 3);

      b = (byte)((GameSettings.abilities[(index << 1) + 1] & 240) >> 4);
      b <<= 1;
      g.fillRect(x - b, y + 7, b, 3);
      b = (byte)((GameSettings.abilities[(index << 1) + 1] & 15) + 2);
      b <<= 1;
      g.fillRect(x + 1, y + 7, b, 3);
   }

   /**
    * Draws the 32 cells column by column, four teams per column, so team t sits in column t / 4,
    * row t % 4; team 13 is in column 3, row 1. Placed teams show a marker, with a separate one for
    * the first pick, and the cursor frame covers the team of the slot being picked.
    */
   private void paintBoard(Graphics g) {
      g.setColor(0);

      // clear inner board
      g.fillRect(this.boardX - 2, this.boardTop - 2, (this.cellWidth << 3) + 4, (this.cellHeight << 2) + 4);

      g.setColor(0xFFFF00);
      // draw frame around the board
      g.drawRect(this.boardX - 3, this.boardTop - 3, (this.cellWidth << 3) + 4, (this.cellHeight << 2) + 4);

      int x = this.boardX;
      int y = this.boardTop;

      for(int pos = 0; pos < 32; ++pos) {
         // placed teams are drawn with a marker
         if ((this.placedMask[pos >> 4] & 1 << (pos > 16 ? pos - 16 : pos)) > 0) {
            if (pos == GameSettings.cells[0]) {
               this.sprites.draw(g, 36, x, y, 0);
            } else {
               this.sprites.draw(g, 37, x, y, 0);
            }
         } else {
            this.sprites.draw(g, pos + 1, x, y, 0);
         }

         y += this.cellHeight;
         if ((pos + 1) % 4 == 0) {
            x += this.cellWidth;
            y = this.boardTop;
         }
      }
      // paint cursor over selected candidate
      this.sprites.draw(g, 34, this.boardX + this.cellWidth * (GameSettings.cells[this.placedCount] >> 2), this.boardTop + this.cellHeight * (GameSettings.cells[this.placedCount] & 3), 0);
   }

   /**
    * Splits a packed match into out: home id, away id, home goals, away goals; 0x0A030201 gives
    * 10, 3, 2, 1.
    */
   private static void unpackMatch(byte[] outRC, byte round, int matchIdx) {
      outRC[0] = (byte)((GameSettings.rows[round][matchIdx] & ~0xffffff) >> 24);
      outRC[1] = (byte)((GameSettings.rows[round][matchIdx] & 0xff0000) >> 16);
      outRC[2] = (byte)((GameSettings.rows[round][matchIdx] & 0xff00) >> 8);
      outRC[3] = (byte)(GameSettings.rows[round][matchIdx] & 0xff);
   }

   /**
    * Draws every match of the shown round from y = top - scrollOffset downward, then advances the
    * scroll by one step per call.
    */
   private void paintFixtures(Graphics g, int top, int height, byte round, boolean drawGoals) {
      // The match count comes from round current, while round only selects the penalty-marker
      // word.
      byte count = (byte)GameSettings.rows[GameSettings.current].length;
      int y = top - this.scrollOffset;
      int x = this.screenWidth - 114 >> 1;
      byte bit = 0;
      for(int i = 0; i < count; ++i) {
         if (GameSettings.shootouts != null) {
            if (GameSettings.legs == 1) {
               bit = shootoutMarker(round, i);
            } else if ((round & 1) != 0) {
               bit = shootoutMarker(round >> 1, i);
            }
         }

         this.paintMatch(g, i, x, y, drawGoals, bit);

         y += 16;
         // no separator after the last match
         if (i < count - 1) {
            // The separator is two lines one pixel apart below the away row; the next match starts
            // 35 px below this one.
            y += 10;
            g.drawLine(x, y, x + 114, y);
            --y;
            g.setColor(0xFFFF00);
            g.drawLine(x, y, x + 114, y);
            y += 10;
         }
      }
      // The list moves scrollSpeed pixels per frame and bounces between -10 and scrollRange.
      this.scrollOffset += this.scrollSpeed;

      // reverse the scroll at either end
      if (this.scrollSpeed > 0 && this.scrollOffset > this.scrollRange || this.scrollSpeed < 0 && this.scrollOffset <= -10) {
         this.scrollSpeed = -this.scrollSpeed;
      }
   }

   /**
    * Draws the home team on row y and the away team 16 px lower: a box, the badge and the name.
    * When drawGoals is set it adds the goals right-aligned at x + 114, plus " *" on the side whose
    * number (1 home, 2 away) equals bits.
    */
   private void paintMatch(Graphics g, int matchIdx, int x, int y, boolean drawGoals, int bits) {
      unpackMatch(GameSettings.scratch, GameSettings.current, matchIdx);
      g.setColor(0);

      for(int side = 0; side < 2; ++side) {
         byte index = GameSettings.scratch[side];

         g.fillRect(x - 1, y - 6, 16, 12);
         this.sprites.draw(g, index + 1, x, y - 5, 0);
         this.font.drawString(g, this.countries[index], x + 18, y, 16);

         if (drawGoals) {
            this.font.drawString(g, new StringBuffer().append(GameSettings.scratch[side + 2]).toString(), x + 114, y, 18);
            // penalty shoot-out winner
            if (bits == side + 1) {
               this.font.drawString(g, " *", x + 114, y, 16);
            }
         }

         y += 16;
      }

   }

   /**
    * Renders the sorted standings into a 132 px wide image: a 10 px header and 11 px per team (a
    * 10 px row plus a separator), so 6 teams need (6 + 1) × 11 = 77 px. The columns are rank,
    * name, points, wins, draws, losses and margin, and rows alternate two shade pairs.
    */
   private Image renderStandings() {
      int[][] colors = {{0x071E00, 0x0D2C02}, {0x1F4610, 0x355F27}};
      int height = (GameSettings.cellCount + 1) * 11;
      Image image = Image.createImage(132, height);
      Graphics g = image.getGraphics();
      int y = 0;
      // sorted holds indexes into the stat arrays and cells, best first.
      byte[] sorted = sortByWeight(GameSettings.points, GameSettings.margins);

      // header row
      g.setColor(colors[0][0]);
      g.fillRect(0, 0, 12, 10);
      drawLabel(g, "", colors[0][0], 0, 0, 12, 10, 0, 0, this.font);
      drawLabel(g, this.texts[22], colors[0][0], 12, 0, 55, 10, 3, 16, this.font);
      drawLabel(g, this.texts[23], colors[0][0], 67, 0, 55, 10, 6, 17, this.font);
      drawLabel(g, this.texts[24], colors[0][0], 79, 0, 55, 10, 6, 17, this.font);
      drawLabel(g, this.texts[25], colors[0][0], 91, 0, 55, 10, 6, 17, this.font);
      drawLabel(g, this.texts[26], colors[0][0], 103, 0, 55, 10, 6, 17, this.font);
      drawLabel(g, this.texts[27], colors[0][0], 115, 0, 55, 10, 8, 17, this.font);
      y += 10;

      for(int i = 0; i < GameSettings.cellCount; ++i) {
         byte shade = (byte)(i & 1);
         byte team = sorted[i];
         drawLabel(g, new StringBuffer().append(i + 1).toString(), colors[shade][0], 0, y, 12, 10, 6, 17, this.font);
         drawLabel(g, this.countries[GameSettings.cells[team]], colors[shade][1], 12, y, 55, 10, 3, 16, this.font);
         drawLabel(g, new StringBuffer().append(GameSettings.points[team]).toString(), colors[shade][0], 67, y, 12, 10, 6, 17, this.font);
         drawLabel(g, new StringBuffer().append(GameSettings.wins[team]).toString(), colors[shade][1], 79, y, 12, 10, 6, 17, this.font);
         drawLabel(g, new StringBuffer().append(GameSettings.draws[team]).toString(), colors[shade][0], 91, y, 12, 10, 6, 17, this.font);
         drawLabel(g, new StringBuffer().append(GameSettings.losses[team]).toString(), colors[shade][1], 103, y, 12, 10, 6, 17, this.font);
         drawLabel(g, new StringBuffer().append(GameSettings.margins[team]).toString(), colors[shade][0], 115, y, 17, 10, 8, 17, this.font);
         y += 10;
         g.setColor(0);
         g.drawLine(0, y, 132, y);
         ++y;
      }

      g.setColor(0);
      g.drawRect(0, 0, 131, height - 1);
      return image;
   }

   // indexes sorted by value, then by weight, highest first
   private static byte[] sortByWeight(byte[] values, short[] weights) {
      byte n = (byte)values.length;
      byte[] order = new byte[n];
      int picked = 0;
      int bestIdx = 0;
      for(int round = 0; round < n; ++round) {
         byte bestVal = -1;
         short bestWeight = -1000;

         for(int k = 0; k < n; ++k) {
            if ((picked & 1 << k) == 0 && (values[k] > bestVal || values[k] == bestVal && weights[k] > bestWeight)) {
               bestVal = values[k];
               bestWeight = weights[k];
               bestIdx = k;
            }
         }

         order[round] = (byte)bestIdx;
         picked |= 1 << bestIdx;
      }

      return order;
   }

   /**
    * Fills a width × height box in color and draws label at x + textOffset, centred vertically,
    * with the given font anchor.
    */
   private static void drawLabel(Graphics g, String label, int color, int x, int y, int width, int height, int textOffset, int anchor, BitmapFont font) {
      g.setColor(color);
      g.fillRect(x, y, width, height);
      font.drawString(g, label, x + textOffset, y + (height >> 1), anchor);
   }

   /**
    * Builds the fixtures of one league round for cellCount teams as index pairs into cells. The
    * output has cellCount entries, with home and away alternating. Rounds at or above roundsPerLeg
    * (cellCount - 1) repeat the first half with home and away swapped.
    */
   private static byte[] buildSchedule(int round, int cellCount) {

      boolean secondHalf = false;

      // second half of the league: same fixtures with home and away swapped
      if (round >= GameSettings.roundsPerLeg) {
         secondHalf = true;
         round -= GameSettings.roundsPerLeg;
      }
      // rounds are numbered from 1
      ++round;

      byte c = 0;
      byte r = 0;

      byte[] output = new byte[cellCount];

      // cellCount now counts the rounds per leg (teams - 1), which is also the row count of the
      // triangle.
      --cellCount;
      // schedule[r][c] is the 1-based round in which team r meets team r + c + 1, so row r has one
      // entry per higher-numbered team.
      byte[][] schedule = new byte[cellCount][];

      // 2 for loops for round-robin
      for(r = 0; r < cellCount; ++r) {
         schedule[r] = new byte[cellCount - r];
         byte candidate;

         if (r == 0) {
            candidate = 0;
         } else {
            // Each row continues the round count from the second entry of the row before.
            candidate = schedule[r - 1][1];
         }

         for(c = 0; c < schedule[r].length; ++c) {
            byte found = 0;

            while(found == 0) {
               found = 1;

               // Candidates cycle through rounds 1 to teams - 1.
               if (++candidate > cellCount) {
                  candidate = 1;
               }

               // check if not repeated in the column (round - row - 1)
               for(byte checkRow = 0; checkRow < r; ++checkRow) {
                  // schedule[checkRow][r - 1 - checkRow] is team r's match against the lower team
                  // checkRow, so a round team r already plays in is skipped.
                  if (schedule[checkRow][r - 1 - checkRow] == candidate) {
                     found = 0;
                  }
               }
            }

            // With 4 teams the triangle ends as {1, 2, 3}, {3, 2}, {1}: round 1 is 0-1 and 2-3,
            // round 2 is 0-2 and 1-3, round 3 is 0-3 and 1-2.
            schedule[r][c] = candidate;
         }
      }

      byte a, b;
      int oc = 0;

      for(r = 0; r < cellCount; ++r) {
         for(c = 0; c < schedule[r].length; ++c) {
            // Pairs of the wanted round are written in row order, two indexes per match.
            if (schedule[r][c] == round) {
               a = output[oc++] = r;
               b = output[oc++] = (byte)(c + r + 1);

               // alternate home and away between rounds
               if (!secondHalf && ((round & 1) == 0) || (secondHalf && ((round & 1) != 0))) {
                  // Even rounds of the first leg and odd rounds of the second swap sides, so round
                  // 2 for 4 teams becomes 2-0 and 3-1.
                  output[oc - 2] = b;
                  output[oc - 1] = a;
               }
            }
         }
      }

      return output;
   }

   /**
    * Fills rows[currentRound] with the next fixtures, team ids only and goals zero. League and
    * group rounds come from buildSchedule, and group round 3 from the group standings. Cup round 0
    * pairs the picks in order, and later cup rounds take the winners of the previous round or leg
    * pair. Any exception is swallowed, leaving the round as far as it got.
    */
   private void computeRound(int currentRound) {

      try {

         if (GameSettings.mode == 3 || (GameSettings.mode == 0 && currentRound < 3)) {
            // league round
            byte[] seed = buildSchedule(currentRound, GameSettings.cellCount);

            int scheduleIndex = 0;

            for (int matchIndex = 0; matchIndex < seed.length >> 1; ++matchIndex) {
               // Maps schedule indexes to team ids: cells 5 and 11 pack to 0x050B0000.
               GameSettings.rows[currentRound][matchIndex] = GameSettings.cells[seed[scheduleIndex]] << 24 | GameSettings.cells[seed[scheduleIndex + 1]] << 16;
               scheduleIndex += 2;
            }
         } else {
            if (GameSettings.mode == 0 && currentRound == 3) {
               // first knockout round: group winners against runners-up
               for(int group = 0; group < 8; ++group) {
                  // Each group's table after its three rounds gives its qualifiers, ranked by
                  // points and then margin.
                  selectTable(group);
                  computeStats(2);
                  byte[] top2Indexes = sortByWeight(GameSettings.points, GameSettings.margins);

                  // Group g's winner is home in match g and its runner-up away in match 7 - g, so
                  // match 0 sets group 0's winner against group 7's runner-up; the |= relies on
                  // initTables leaving these matches zero.
                  GameSettings.rowTables[8][3][group] |= (GameSettings.cells[top2Indexes[0]] & 255) << 24;
                  GameSettings.rowTables[8][3][7 - group] |= (GameSettings.cells[top2Indexes[1]] & 255) << 16;
               }

               selectTable(8);
            } else if (currentRound == 0) {
               // pair the picked teams in order
               for (int matchIndex = 0; matchIndex < GameSettings.rows[0].length; ++matchIndex) {
                  // Cup round 0 pairs cells 0-1, 2-3 and so on.
                  GameSettings.rows[0][matchIndex] = GameSettings.cells[matchIndex << 1] << 24 | GameSettings.cells[(matchIndex << 1) + 1] << 16;
               }
            } else if (GameSettings.legs == 2) {
               // two-legged ties
               for (int matchIndex = 0; matchIndex < GameSettings.rows[currentRound].length; ++matchIndex) {
                  // Odd round: the second leg, the previous round's match with sides reversed.
                  if ((currentRound & 1) == 1) {
                     unpackMatch(GameSettings.scratch, (byte)(currentRound - 1), (byte)matchIndex);
                     // second leg: home and away swapped
                     GameSettings.rows[currentRound][matchIndex] = GameSettings.scratch[1] << 24 | GameSettings.scratch[0] << 16;
                  } else {
                     // Both legs count, each side's away goals doubled as simulateScores weighs
                     // them. A level total goes to the penalty marker stored for that leg pair.
                     unpackMatch(GameSettings.scratch, (byte)(currentRound - 2), (byte)(matchIndex << 1));
                     // aggregateA belongs to the first-leg home team: its first-leg goals plus
                     // double its second-leg away goals; aggregateB is the reverse. First leg 2-1,
                     // second leg 1-1 gives 4 to 3, so the first-leg home team, away in the second
                     // leg, goes through.
                     short aggregateA = GameSettings.scratch[2];
                     short aggregateB = (short)(GameSettings.scratch[3] << 1);
                     unpackMatch(GameSettings.scratch, (byte)(currentRound - 1), (byte)(matchIndex << 1));
                     aggregateA += GameSettings.scratch[3] << 1;
                     aggregateB += GameSettings.scratch[2];

                     byte winner;
                     if (aggregateA > aggregateB) {
                        winner = GameSettings.scratch[1];
                     } else if (aggregateB > aggregateA) {
                        winner = GameSettings.scratch[0];
                     } else {
                        // check for penalties
                        if (shootoutMarker(currentRound - 1 >> 1, matchIndex << 1) == 1) {
                           // Word (currentRound - 1) >> 1 holds the second-leg markers stored by
                           // state 11 and simulateScores; 1 means the second-leg home side won.
                           winner = GameSettings.scratch[0];
                        } else {
                           winner = GameSettings.scratch[1];
                        }
                     }

                     // The same decision for the other tie that feeds this match.
                     unpackMatch(GameSettings.scratch, (byte)(currentRound - 2), (byte)((matchIndex << 1) + 1));
                     aggregateA = GameSettings.scratch[2];
                     aggregateB = (short)(GameSettings.scratch[3] << 1);
                     unpackMatch(GameSettings.scratch, (byte)(currentRound - 1), (byte)((matchIndex << 1) + 1));
                     aggregateA += GameSettings.scratch[3] << 1;
                     aggregateB += GameSettings.scratch[2];

                     byte winner2;
                     if (aggregateA > aggregateB) {
                        winner2 = GameSettings.scratch[1];
                     } else if (aggregateB > aggregateA) {
                        winner2 = GameSettings.scratch[0];
                     } else {
                        // check for penalties
                        if (shootoutMarker(currentRound - 1 >> 1, (matchIndex << 1) + 1) == 1) {
                           winner2 = GameSettings.scratch[0];
                        } else {
                           winner2 = GameSettings.scratch[1];
                        }
                     }

                     // The two tie winners meet, tie 2m's winner at home and tie 2m + 1's away.
                     GameSettings.rows[currentRound][matchIndex] = winner << 24 | winner2 << 16;
                  }
               }
            } else {
               // single-leg knockout: winners of two matches meet in the next round
               for (byte matchIndex = 0; matchIndex < GameSettings.rows[currentRound].length; ++matchIndex) {
                  // Matches 2m and 2m + 1 of the previous round feed match m: round 1 match 1
                  // takes the winners of round 0 matches 2 and 3.
                  unpackMatch(GameSettings.scratch, (byte)(currentRound - 1), (byte)(matchIndex << 1));
                  short aggregateA = GameSettings.scratch[2];
                  short aggregateB = GameSettings.scratch[3];

                  byte winner;
                  // home wins
                  if (aggregateA > aggregateB) {
                     winner = GameSettings.scratch[0];
                     // away wins
                  } else if (aggregateB > aggregateA) {
                     winner = GameSettings.scratch[1];
                  } else {
                     // check for penalties
                     if (shootoutMarker(currentRound - 1, matchIndex << 1) == 1) {
                        winner = GameSettings.scratch[0];
                     } else {
                        winner = GameSettings.scratch[1];
                     }
                  }
                  unpackMatch(GameSettings.scratch, (byte)(currentRound - 1), (byte)((matchIndex << 1) + 1));
                  short aggregateC = GameSettings.scratch[2];
                  short aggregateD = GameSettings.scratch[3];

                  byte winner2;

                  if (aggregateC > aggregateD) {
                     // home wins
                     winner2 = GameSettings.scratch[0];
                  } else if (aggregateD > aggregateC) {
                     // away wins
                     winner2 = GameSettings.scratch[1];
                  } else {
                     // check for penalties
                     if (shootoutMarker(currentRound - 1, (matchIndex << 1) + 1) == 1) {
                        winner2 = GameSettings.scratch[0];
                     } else {
                        winner2 = GameSettings.scratch[1];
                     }
                  }

                  GameSettings.rows[currentRound][matchIndex] = winner << 24 | winner2 << 16;
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /*
    * 2-bit penalty marker of a match:
    * 1 = home won on penalties, 2 = away won on penalties
    */
   private static byte shootoutMarker(int row, int index) {
      // Index 2 reads bits 4 and 5; a word of 0x10 gives 1.
      int shift = index << 1;
      return (byte)((GameSettings.shootouts[row] & 3 << shift) >> shift);
   }

   /**
    * Turns a key code into an action and applies it for the current state. Actions 0 and 1 step
    * the menu cursor back and forward or move the board cursor one row; 2 and 3 change a slot's
    * choice or move the board cursor one column; 4 confirms and 5 backs out. Any exception is
    * dropped.
    */
   public final synchronized void handleKey(int keyCode) {

      if (this.disabled) {
         System.out.println("DISABLED");
         return;
      }
      try {
         int action = -1;
         // Each action matches one of two key codes, and action 4 one of three.
         if (keyCode != GameCanvas.instance.keyCodes[8] && keyCode != GameCanvas.instance.keyCodes[0]) {
            if (keyCode != GameCanvas.instance.keyCodes[9] && keyCode != GameCanvas.instance.keyCodes[1]) {
               if (keyCode != GameCanvas.instance.keyCodes[11] && keyCode != GameCanvas.instance.keyCodes[3]) {
                  if (keyCode != GameCanvas.instance.keyCodes[10] && keyCode != GameCanvas.instance.keyCodes[2]) {
                     if (keyCode == GameCanvas.instance.keyCodes[14]) {
                        action = 5;
                     } else if (keyCode == GameCanvas.instance.keyCodes[12] || keyCode == GameCanvas.instance.keyCodes[13] || keyCode == GameCanvas.instance.keyCodes[4]) {
                        action = 4;
                     }
                  } else {
                     action = 2;
                  }
               } else {
                  action = 3;
               }
            } else {
               action = 1;
            }
         } else {
            action = 0;
         }

         switch (GameSettings.state) {
            // Team picking: back returns to the setup menu, confirm takes the cursor's team.
            case 1:
               if (action == 5) {
                  this.changeState((byte)0);
                  return;
               }

               if (action == 4) {
                  this.pickTeam(GameSettings.cells[this.placedCount]);
               }

               int event = 0;
               if (action == 0) {
                  event = -1;
               }
               if (action == 1) {
                  event = 1;
               }
               if (action == 3) {
                  // next column of the board
                  event = 4;
               }
               if (action == 2) {
                  // previous column of the board
                  event = -4;
               }
               if (event != 0) {
                  this.adjustCell(this.placedCount, event);
               }

               return;

            case 0:
            case 2:
            case 3:
            case 8:
            case 9:
            case 12:
               if (action == 0) {
                  // Wraps and skips hidden slots: with six slots and mask 10, stepping back from 2
                  // lands on 0.
                  do {
                     --this.cursor;
                     if (this.cursor < 0) {
                        this.cursor = (byte)(this.slotCount - 1);
                     }
                  } while((this.disabledMask & 1 << this.cursor) != 0);
               } else if (action == 1) {
                  do {
                     ++this.cursor;
                     if (this.cursor >= this.slotCount) {
                        this.cursor = 0;
                     }
                  } while((this.disabledMask & 1 << this.cursor) != 0);
               } else if (action == 2) {
                  this.moveSelection(this.cursor, -1);
               } else if (action == 3) {
                  this.moveSelection(this.cursor, 1);
               } else if (action == 5) {
                  // Back: the save menu returns to the round menu, the load menu to the main menu,
                  // and the exit menu resets and starts action 4; other menus finish the screen
                  // with exitCode 0.
                  switch (GameSettings.state) {
                     case 8:
                        this.changeState((byte)3);
                        break;
                     case 9:
                        GameCanvas.instance.show(App.menu);
                        break;
                     case 12:
                        App.reset();
                        App.softKeyBar.startAction((byte)4);
                        GameSettings.state = 16;
                        break;
                     default:
                        this.exitCode = 0;
                        this.finished = true;
                        return;
                  }
               }

               if (action == 4) {
                  switch (GameSettings.state) {
                     case 0:
                        this.changeState((byte)1);
                        return;
                     case 2:
                        this.changeState((byte)16);
                        return;
                     case 3:
                        // Round menu buttons 2 to 5: fixtures, standings, save, and play or
                        // finish.
                        switch (this.cursor) {
                           case 2:
                              this.changeState((byte)4);
                              return;
                           case 3:
                              this.changeState((byte)5);
                              return;
                           case 4:
                              this.changeState((byte)8);
                              return;
                           case 5:
                              // While running, confirm previews the player's match; once ended it
                              // shows the win or loss screen.
                              if (!GameSettings.ended) {
                                 this.changeState((byte)2);
                                 return;
                              }

                              if (GameSettings.won) {
                                 this.changeState((byte)13);
                                 return;
                              }
                              this.changeState((byte)14);
                              return;
                           default:
                              return;
                        }
                     case 8:
                        // Saves into the chosen slot, then returns to the round menu.
                        this.saveSlot(this.cursor);
                        this.changeState((byte)3);
                        return;
                     case 9:
                        // Only a used slot loads.
                        if (this.slotUsed[this.cursor] > 0) {
                           this.loadSlot(this.cursor);
                           this.changeState((byte)3);
                        }

                        return;
                     case 12:
                        // Exit menu: 0 resets and starts action 4, 1 enters state 15, 2 and 3
                        // finish with exitCode 2 or 1.
                        switch (this.cursor) {
                           case 0:
                              App.reset();
                              App.softKeyBar.startAction((byte)4);
                              GameSettings.state = 16;
                              return;
                           case 1:
                              this.changeState((byte)15);
                              return;
                           case 2:
                              this.exitCode = 2;
                              this.finished = true;
                              return;
                           case 3:
                              this.exitCode = 1;
                              this.finished = true;
                              return;
                           default:
                              return;
                        }
                     default:
                        return;
                  }
               }
               return;

            case 4:
            case 5:
               if (action == 5) {
                  this.changeState((byte)3);
               }
               return;

            case 11:
               // prompt next round
               if (action == 4) {

                  // A single match returns the app to state 0; an ended competition goes back to
                  // the round menu; otherwise maxRound rises and state 7 builds that round.
                  if (GameSettings.mode == 1) {
                     App.setState((byte)0);
                     return;
                  }

                  if (GameSettings.ended) {
                     this.changeState((byte)3);
                     return;
                  }
                  ++GameSettings.maxRound;
                  this.changeState((byte)7);
               }
               return;
            case 14:
               if (action == 4) {
                  GameCanvas.instance.show(App.menu);
               }
               return;
            default:
               return;
         }
      } catch (Exception e) {
         return;
      }

   }

   /**
    * Clears finished and acts on exitCode, which handleKey sets before finishing the screen.
    */
   public final void onReturn() {
      this.finished = false;

      switch (this.exitCode) {
         case 0:
            App.setState((byte)0);
            return;
         case 1:
            App.menu.tryBack();
            GameCanvas.instance.show(App.menu);
            return;
         case 2:
            App.softKeyBar.setSoftKeys(1);
            App.softKeyBar.setMessage(null);
            GameCanvas.instance.show(App.menu);
            break;
         default:
            break;
      }
   }

   // moves the board cursor, wrapping within the column and the board
   private void adjustCell(int index, int delta) {
      // Steps of ±1 stay in a four-team column and wrap: -1 from 4 gives 7, +1 from 7 gives 4.
      // Steps of ±4 change column and wrap around 32: 30 + 4 gives 2. lastCell keeps the old team
      // for setCell's single-match rule.
      if (delta != 0) {
         this.lastCell = GameSettings.cells[index];
         if (delta == -1 && GameSettings.cells[index] % 4 == 0) {
            GameSettings.cells[index] = (byte)(GameSettings.cells[index] + 3);
         } else if (delta == 1 && (GameSettings.cells[index] + 1) % 4 == 0) {
            GameSettings.cells[index] = (byte)(GameSettings.cells[index] - 3);
         } else {
            GameSettings.cells[index] = (byte)(GameSettings.cells[index] + delta);
            if (GameSettings.cells[index] < 0) {
               GameSettings.cells[index] = (byte)(GameSettings.cells[index] + 32);
            }

            if (GameSettings.cells[index] > 31) {
               GameSettings.cells[index] = (byte)(GameSettings.cells[index] - 32);
            }
         }

         // Index -1 writes back into slot placedCount, the one handleKey passes here, and applies
         // the single-match rule.
         this.setCell(-1, GameSettings.cells[index]);
      }
   }

   /**
    * Builds count buttons for menu: resets widths and selections so the buttons open again from
    * zero, fills the item lists and centres the column on the content area. disabled stays set
    * until paintSlots has opened every button. Exceptions are printed and the menu is left as far
    * as it was built.
    */
   private void initMenu(int count, byte menu) {
      try {
         this.disabled = true;
         this.clearMenus();
         this.slotCount = (byte)count;
         this.slotWidths = new short[count];
         this.menuSelection = new byte[count];
         this.menuItems = new String[count][];
         this.rowHeight = 20;

         switch (menu) {
            case 0:
               this.menuItems[0] = new String[4];

               for(int i = 3; i >= 0; --i) {
                  this.menuItems[0][i] = this.texts[i];
               }

               // Minute labels; the selected index goes to setupGame as minutesIdx.
               this.menuItems[2] = new String[4];
               this.menuItems[2][0] = new StringBuffer().append("2 ").append(this.texts[15]).toString();
               this.menuItems[2][1] = new StringBuffer().append("5 ").append(this.texts[15]).toString();
               this.menuItems[2][2] = new StringBuffer().append("10 ").append(this.texts[15]).toString();
               this.menuItems[2][3] = new StringBuffer().append("15 ").append(this.texts[15]).toString();

               // Legs options; index 0 or 1 becomes 1 or 2 legs.
               this.menuItems[3] = new String[2];
               this.menuItems[3][0] = this.texts[13];
               this.menuItems[3][1] = this.texts[14];

               // second-row options for each mode
               this.subMenuItems = new String[this.menuItems[0].length][];
               this.subMenuItems[0] = new String[2];
               this.subMenuItems[0][0] = this.texts[11];
               this.subMenuItems[0][1] = this.texts[12];

               this.subMenuItems[1] = new String[2];
               this.subMenuItems[1][0] = this.texts[16];
               this.subMenuItems[1][1] = this.texts[17];

               // Cup sizes 4, 8 and 16, matching setupGame's 1 << (index + 2).
               this.subMenuItems[2] = new String[3];
               this.subMenuItems[2][0] = new StringBuffer().append("4 ").append(this.texts[10]).toString();
               this.subMenuItems[2][1] = new StringBuffer().append("8 ").append(this.texts[10]).toString();
               this.subMenuItems[2][2] = new StringBuffer().append("16 ").append(this.texts[10]).toString();

               // 4 to 12 teams
               this.subMenuItems[3] = new String[5];

               // Labels 4 + 2i: 4, 6, 8, 10 and 12 teams, as setupGame computes them.
               for(int i = 0; i < this.subMenuItems[3].length; ++i) {
                  this.subMenuItems[3][i] = new StringBuffer().append(4 + 2 * i).append(" ").append(this.texts[10]).toString();
               }

               // Slot 1 starts with mode 0's options; moveSelection swaps them when the mode
               // changes.
               this.menuItems[1] = this.subMenuItems[0];
               break;
            case 3:
               this.menuItems = new String[count][];
               // one entry per round played so far
               this.menuItems[0] = new String[GameSettings.maxRound + 1];

               // Round labels: group-mode knockout rounds 3 to 6 take texts[46] to texts[49],
               // other rounds a numbered label.
               for(int i = 0; i <= GameSettings.maxRound; ++i) {
                  // knockout rounds of the group mode have their own names
                  if (GameSettings.mode == 0 && i > 2) {
                     this.menuItems[0][i] = this.texts[46 + i - 3];
                  } else {
                     this.menuItems[0][i] = new StringBuffer().append(this.texts[18]).append(" ").append(i + 1).toString();
                  }
               }

               this.menuSelection[0] = GameSettings.current;

               this.menuItems[1] = new String[8];

               for(int i = 0; i < 8; ++i) {
                  // Group labels use the letters A to H.
                  this.menuItems[1][i] = new StringBuffer().append(this.texts[39]).append(" ").append((char)(65 + i)).toString();
               }

               this.menuSelection[1] = GameSettings.group;
               this.menuItems[2] = new String[1];
               this.menuItems[2][0] = this.texts[19];
               this.menuItems[3] = new String[1];
               this.menuItems[3][0] = this.texts[20];
               this.menuItems[4] = new String[1];
               this.menuItems[4][0] = this.texts[31];
               this.menuItems[5] = new String[1];
               // The last button's label depends on whether the competition has ended.
               if (!GameSettings.ended) {
                  this.menuItems[5][0] = this.texts[21];
               } else {
                  this.menuItems[5][0] = this.texts[42];
               }

               this.rowHeight = 16;
               break;
            case 8:
            case 9:
               for(int i = 0; i < 4; ++i) {
                  this.menuItems[i] = new String[1];
                  if (this.slotUsed[i] == 0) {
                     // Empty slots get a numbered empty label, used ones the name of their saved
                     // mode.
                     this.menuItems[i][0] = new StringBuffer().append(this.texts[30]).append(" ").append(i + 1).toString();
                  } else {
                     this.menuItems[i][0] = new StringBuffer().append(this.texts[this.slotUsed[i] - 1]).append(" ").append(i + 1).toString();
                  }
               }
               break;
            case 12:
               for(int i = 0; i < 4; ++i) {
                  this.menuItems[i] = new String[1];
                  this.menuItems[i][0] = this.texts[33 + i];
               }
               break;
            default:
               break;
         }

         // Six buttons 16 px apart start 48 px above the content centre.
         this.menuY = (short)(App.softKeyBar.contentCenterY - (count * this.rowHeight >> 1));
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Draws the menu column and animates it: each opening button widens by 10 px per paint,
    * starting only once the button above is wider than 30 px, so buttons open one after another.
    * An opening button is drawn as two clipped halves growing from the centre; hidden slots take
    * no row, so the gap closes.
    */
   private void paintSlots(Graphics g) {
      int y = this.menuY;
      int x = this.screenWidth >> 1;

      this.disabled = false;
      for(int slot = 0; slot < this.slotCount; ++slot) {
         if ((this.disabledMask & 1 << slot) != 0) {
            // A hidden slot still widens, so the next slot's wait on this slot's width can end.
            if (this.slotWidths[slot - 1] > 30) {
               this.slotWidths[slot] = (short)(this.slotWidths[slot] + 10);
            }
         } else {
            if (this.slotWidths[slot] < this.buttonHalfWidth) {
               // button still opening from the center
               if (this.slotWidths[slot] > 1) {
                  // left
                  g.setClip(x - this.slotWidths[slot], y, this.slotWidths[slot], this.buttonHalfHeight);
                  this.paintSlot(g, slot, x - this.slotWidths[slot], y, this.cursor == slot);
                  // right
                  g.setClip(x, y, this.slotWidths[slot], this.buttonHalfHeight);
                  // The image's right edge sits at x + width, so its right part slides out from
                  // the centre.
                  this.paintSlot(g, slot, x - (this.buttonHalfWidth << 1) + this.slotWidths[slot], y, this.cursor == slot);
               }
               if (slot < 1 || this.slotWidths[slot - 1] > 30) {
                  this.slotWidths[slot] = (short)(this.slotWidths[slot] + 10);
               }

               // Any button still opening keeps handleKey locked.
               this.disabled = true;
            } else {
               g.setClip(x - this.buttonHalfWidth, y, (this.buttonHalfWidth << 1) + 1, this.buttonHalfHeight);
               this.paintSlot(g, slot, x - this.buttonHalfWidth, y, this.cursor == slot);
            }
            y += this.rowHeight;
         }
      }

   }

   /**
    * Draws a button image with its label centred. For the selected button the image moves up half
    * its height so the clip shows its lower half, and "<" and ">" are drawn 5 px beyond the label
    * on either side.
    */
   private void paintSlot(Graphics g, int slot, int x, int y, boolean selected) {
      g.drawImage(this.buttonsImage, x, y - (selected ? this.buttonHalfHeight : 0), 0);
      String label = this.menuItems[slot][this.menuSelection[slot]];
      this.font.drawString(g, label, x + this.buttonHalfWidth, y + (this.buttonHalfHeight - this.font.lineHeight >> 1), 1);
      if (selected) {
         int offset = (this.font.stringWidth(label) >> 1) + 5;
         this.font.drawString(g, "<", x + this.buttonHalfWidth - offset, y + (this.buttonHalfHeight - this.font.lineHeight >> 1), 2);
         this.font.drawString(g, ">", x + this.buttonHalfWidth + offset, y + (this.buttonHalfHeight - this.font.lineHeight >> 1), 0);
      }
   }

   /**
    * Changes a slot's choice by direction, wrapping at both ends; direction 0 resets it to the
    * first item. The setup menu locks the legs slot while mode 0 is chosen and re-wires the option
    * slot when the mode changes; the round menu lets only round and group change, then re-selects
    * the matching table.
    */
   private void moveSelection(int slot, int direction) {
      switch (GameSettings.state) {
         case 0:
            // Legs cannot change while mode 0 is selected.
            if (slot == 3 && this.menuSelection[0] == 0) return;
            break;
         case 3:
            if (slot > 1) return;
            break;
         default:
            break;
      }

      if (direction == 0) {
         this.menuSelection[slot] = 0;
      } else {
         this.menuSelection[slot] += direction;
      }

      if (this.menuSelection[slot] >= this.menuItems[slot].length) {
         this.menuSelection[slot] = 0;
      }

      if (this.menuSelection[slot] < 0) {
         this.menuSelection[slot] = (byte)(this.menuItems[slot].length - 1);
      }

      switch (GameSettings.state) {
         case 0:
            if (slot == 0) {
               // reset sub-menu
               this.menuSelection[1] = 0;
               this.menuSelection[3] = 0;
               // show proper mode menu
               this.menuItems[1] = this.subMenuItems[this.menuSelection[0]];

               // Mode 1, a single match, hides slots 1 and 3 (mask 10): the option and legs
               // buttons.
               if (this.menuSelection[0] == 1) {
                  this.disabledMask = 10;
                  return;
               }
               this.disabledMask = 0;
               return;
            }
            break;
         case 3:
            // change the shown round and, in group mode, the shown table
            GameSettings.current = this.menuSelection[0];

            if (GameSettings.mode == 0) {
               if (GameSettings.current < 3) {
                  // Coming back from a knockout round, the group selector returns to the player's
                  // group.
                  if (GameSettings.group > 7) {
                     this.menuSelection[1] = GameSettings.homeGroup;
                  }

                  selectTable(this.menuSelection[1]);
               } else {
                  // Knockout rounds show table 8 and keep the selector on the player's group.
                  this.menuSelection[1] = GameSettings.homeGroup;
                  selectTable(8);
               }
            }

            this.updateDisabledSlots();
            break;
         default:
            break;
      }
   }

   /**
    * Recomputes which round-menu buttons to hide: bit 5 (play) for past rounds and for other
    * groups during the group stage, bit 1 (group) outside the group stage, and bit 3 (standings)
    * in knockout rounds. A past group-mode knockout round gives 32 | 2 | 8 = 42.
    */
   private void updateDisabledSlots() {
      this.disabledMask = 0;

      // past rounds, or another group, cannot be played
      if ((GameSettings.current < GameSettings.maxRound) || (GameSettings.mode == 0 && GameSettings.current < 3 && GameSettings.group != GameSettings.homeGroup)) {
         this.disabledMask = 32;
      }

      // no group selection outside the group stage
      if (GameSettings.mode != 0 || (GameSettings.mode == 0 && GameSettings.current > 2)) {
         this.disabledMask = (byte)(this.disabledMask | 2);
      }

      // no standings in knockout rounds
      if (GameSettings.mode == 2 || (GameSettings.mode == 0 && GameSettings.current > 2)) {
         this.disabledMask = (byte)(this.disabledMask | 8);
      }
   }

   /**
    * Reads the records named slot0 to slot3 and keeps only header byte 2, the saved mode plus 1,
    * as that slot's label; slots without a record keep 0.
    */
   private void loadSavedSlots() {
      for (int slot = 0; slot < 4; ++slot) {
         byte[][] data;
         if ((data = GameCanvas.loadSlotData(new StringBuffer().append("slot").append(slot).toString())) != null) {
            this.slotUsed[slot] = data[0][2];
            for (int chunk = 0; chunk < data.length; ++chunk) {
               data[chunk] = null;
            }
         }
      }
   }

   /**
    * Restores a competition written by saveSlot. Record 0 is the header: group, mode + 1, minutes,
    * legs, ended and won flags, maxRound, player team, home group, five standings sizes or -1,
    * order at 15 to 46, cellCount at 47 and cells from 48. The middle records hold rounds as
    * 4-byte match ints and the last the penalty words. A missing record marks the slot empty and
    * returns false.
    */
   private boolean loadSlot(int slot) {
      byte[][] data;
      if ((data = GameCanvas.loadSlotData(new StringBuffer().append("slot").append(slot).toString())) == null) {
         this.menuItems[slot][0] = this.texts[30];
         this.slotUsed[slot] = 0;

         return false;
      }
      GameSettings.group = data[0][1];
      GameSettings.mode = (byte)(data[0][2] - 1);
      GameSettings.minutes = data[0][3];
      GameSettings.legs = data[0][4];

      if (data[0][5] == 1) {
         GameSettings.ended = true;
      } else {
         GameSettings.ended = false;
      }

      if (data[0][6] == 1) {
         GameSettings.won = true;
      } else {
         GameSettings.won = false;
      }

      // Play resumes on the furthest round reached.
      GameSettings.maxRound = data[0][7];
      GameSettings.current = GameSettings.maxRound;
      GameSettings.playerTeam = data[0][8];
      GameSettings.homeGroup = data[0][9];

      // -1 means no standings arrays were saved; existing arrays are then left as they are.
      if (data[0][10] != -1) {
         GameSettings.points = new byte[data[0][10]];
         GameSettings.wins = new byte[data[0][11]];
         GameSettings.draws = new byte[data[0][12]];
         GameSettings.losses = new byte[data[0][13]];
         GameSettings.margins = new short[data[0][14]];
      }
      // 32 cells
      GameSettings.order = new byte[32];

      for(int i = 0; i < 32; ++i) {
         GameSettings.order[i] = data[0][15 + i];
      }
      // total slots
      GameSettings.cellCount = data[0][47];
      GameSettings.cells = new byte[GameSettings.cellCount];
      for(int i = 0; i < GameSettings.cellCount; ++i) {
         GameSettings.cells[i] = data[0][48 + i];
      }

      // Group mode rebuilds its tables; other modes have one record per round between header and
      // markers.
      if (GameSettings.mode == 0) {
         initTables();
         GameSettings.rounds = 7;
      } else {
         // one record per round
         GameSettings.rounds = (byte)(data.length - 2);
         GameSettings.rows = new int[GameSettings.rounds][];
      }
      // the rounds of one leg, as setupGame sets them
      GameSettings.roundsPerLeg = (byte)(GameSettings.legs == 1 ? GameSettings.rounds : GameSettings.rounds >> 1);

      byte row = 0;
      for(int i = 1; i < data.length - 1; ++i) {
         // Group mode: records 1 to 24 come three per group, a new table starting at records 1, 4,
         // ... 22; records from 25 on fill knockout rounds 3 to 6.
         if (GameSettings.mode == 0) {
            // three records per group, then the knockout table from round 3
            if (i < 24 && (i - 1) % 3 == 0) {
               GameSettings.rows = GameSettings.rowTables[(i - 1) / 3];
               row = 0;
            }

            if (i == 25) {
               GameSettings.rows = GameSettings.rowTables[8];
               row = 3;
            }
         }

         // Each match takes 4 bytes, and the round array is sized from its record.
         byte matchCount = (byte)(data[i].length >> 2);
         GameSettings.rows[row] = new int[matchCount];

         for(int match = 0; match < matchCount; ++match) {
            GameSettings.rows[row][match] = GameCanvas.readInt(data[i], match << 2);
         }

         ++row;
      }
      // penalty markers are in the last record
      GameSettings.shootouts = null;
      // A missing marker record leaves shootouts null.
      if (data[data.length - 1] != null) {
         byte bitRow = (byte)(data.length - 1);
         GameSettings.shootouts = new int[data[bitRow].length >> 2];
         byte matchCount = (byte)GameSettings.shootouts.length;
         for(int i = 0; i < matchCount; ++i) {
            GameSettings.shootouts[i] = GameCanvas.readInt(data[bitRow], i << 2);
         }
      }

      // Selects the table of the resumed round.
      if (GameSettings.mode == 0) {
         if (GameSettings.current < 3) {
            selectTable(GameSettings.homeGroup);
         } else {
            selectTable(8);
         }
      }

      this.slotUsed[slot] = data[0][2];
      return true;
   }

   /**
    * Writes the whole competition as byte records named slot0 to slot3, in the layout loadSlot
    * reads, and labels the slot with the mode plus 1.
    */
   private void saveSlot(int slot) {
      byte[][] data;

      if (GameSettings.mode == 0) {
         // 24 group rounds, 4 knockout rounds, header and penalty markers
         data = new byte[30][];
      } else {
         // one record for each round
         data = new byte[GameSettings.rows.length + 2][];
      }

      // header record
      data[0] = new byte[48 + GameSettings.cellCount];
      data[0][0] = 0;
      data[0][1] = GameSettings.group;
      data[0][2] = (byte)(GameSettings.mode + 1);
      data[0][3] = GameSettings.minutes;
      data[0][4] = GameSettings.legs;
      if (GameSettings.ended) {
         data[0][5] = 1;
      } else {
         data[0][5] = 0;
      }
      if (GameSettings.won) {
         data[0][6] = 1;
      } else {
         data[0][6] = 0;
      }
      data[0][7] = GameSettings.maxRound;
      data[0][8] = GameSettings.playerTeam;
      data[0][9] = GameSettings.homeGroup;
      // sizes of the standings arrays, if any
      if (GameSettings.points != null) {
         data[0][10] = (byte)GameSettings.points.length;
         data[0][11] = (byte)GameSettings.wins.length;
         data[0][12] = (byte)GameSettings.draws.length;
         data[0][13] = (byte)GameSettings.losses.length;
         data[0][14] = (byte)GameSettings.margins.length;
      } else {
         data[0][10] = -1;
      }

      for(byte i = 0; i < 32; ++i) {
         if (GameSettings.order == null) {
            // Without an order the identity 0..31 is stored.
            data[0][15 + i] = i;
         } else {
            data[0][15 + i] = GameSettings.order[i];
         }
      }
      // total slots
      data[0][47] = GameSettings.cellCount;

      // list of ids
      for(int i = 0; i < GameSettings.cellCount; ++i) {
         data[0][48 + i] = GameSettings.cells[i];
      }

      byte row = 0;

      // Group mode walks all nine tables by repointing rows, which is why the selected table is
      // restored afterwards.
      for(int i = 1; i < data.length - 1; ++i) {
         if (GameSettings.mode == 0) {
            if (i < 24 && (i - 1) % 3 == 0) {
               GameSettings.rows = GameSettings.rowTables[(i - 1) / 3];
               row = 0;
            }

            if (i == 25) {
               GameSettings.rows = GameSettings.rowTables[8];
               row = 3;
            }
         }

         byte matchCount = (byte)GameSettings.rows[row].length;
         data[i] = new byte[matchCount << 2];
         for(int match = 0; match < matchCount; ++match) {
            GameCanvas.writeInt(GameSettings.rows[row][match], data[i], match << 2);
         }
         ++row;
      }

      byte bitRow = (byte)(data.length - 1);

      // Without markers the last record stays null, which loadSlot reads as no markers.
      if (GameSettings.shootouts != null) {
         data[bitRow] = new byte[GameSettings.shootouts.length << 2];
         byte matchCount = (byte)GameSettings.shootouts.length;

         for(int i = 0; i < matchCount; ++i) {
            GameCanvas.writeInt(GameSettings.shootouts[i], data[bitRow], i << 2);
         }
      }

      // restore group
      if (GameSettings.mode == 0) {
         selectTable(GameSettings.group);
      }

      GameCanvas.saveSlotData(new StringBuffer().append("slot").append(slot).toString(), data);
      this.slotUsed[slot] = (byte)(GameSettings.mode + 1);
   }

   /**
    * On gaining focus, resets the canvas check counter and clears its dirty flag; losing focus
    * does nothing.
    */
   public final void setFocus(boolean focused) {
      if (focused) {
         GameCanvas.instance.startCheck = 0;
         GameCanvas.instance.dirty = false;
      }

   }
}
