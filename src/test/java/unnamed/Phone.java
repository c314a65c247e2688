package unnamed;

import static org.junit.Assert.assertEquals;

import app.App;

import javax.microedition.lcdui.Image;

/**
 * Starts app.App once a JVM in MicroEmulator, headless, with the record stores in memory, and
 * drives it by key presses on its canvas.
 */
final class Phone {
  /**
   * Indexes into GameCanvas.instance.keyCodes, not key codes; press and hold look the real code
   * up.
   */
  static final int UP = 8, DOWN = 9, LEFT = 10, RIGHT = 11, FIRE = 12, BACK = 14;

  /**
   * Boots the emulator only while no canvas exists, so all tests in one JVM share a single running
   * program and its in-memory record stores.
   */
  static void start() throws Exception {
    if (GameCanvas.instance == null) {
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "app.App"});
    }
  }

  /** Starts the program, skips the intro with a key and waits for the main list. */
  static void mainMenu() throws Exception {
    // Only the first call boots the program and leaves the intro; later calls reset the program
    // that is already running.
    if (GameCanvas.instance == null) {
      start();
      until(() -> App.menu != null);
      // A raw key code passed straight to the canvas, not an index into keyCodes.
      key(48);
      until(() -> App.menu.corona != null);
    }
    // Holds the canvas's monitor so the state change is one step for any code that also locks the
    // canvas.
    synchronized (GameCanvas.instance) {
      App.setState((byte) 0);
      App.menu.showMenu();
    }
    // Taps from the previous screen must be taken before tryBack, or they would land on the new
    // list.
    listStill();
    synchronized (GameCanvas.instance) {
      App.menu.tryBack();
      App.softKeyBar.setMessage(null);
    }
  }

  /**
   * Waits until the main list is shown and stands still: the frame loop has taken every tap, and
   * a slide that a tap from the last screen started has ended.
   */
  static void listStill() throws Exception {
    until(() -> {
      for (int i = 0; i < GameCanvas.instance.keyCodes.length; i++) {
        // A key still reported down is a tap the frame loop has not yet taken.
        if (GameCanvas.instance.isKeyDown(i)) {
          return false;
        }
      }
      return App.menu.corona != null && App.menu.slideOffset == 0;
    });
  }

  /** Fails when a cursor has taken more than most steps and still not reached its entry. */
  static void reached(int steps, int most, String what) {
    if (steps > most) {
      throw new AssertionError(what + " not reached");
    }
  }

  /** Moves the main menu's cursor down to an entry, once round the list at most. */
  static void menuTo(int entry) throws Exception {
    listStill();
    for (int steps = 0; App.menu.cursor != entry; steps++) {
      // One round of the list is cursorMax - cursorMin moves; more means the entry is never
      // reached.
      reached(steps, App.menu.cursorMax - App.menu.cursorMin, "menu entry " + entry);
      int from = App.menu.cursor;
      press(DOWN);
      // Waits for each move before the next press, so steps counts moves, not taps.
      until(() -> App.menu.cursor != from);
    }
  }

  /** A short tap of keyCodes[index]. */
  static void press(int index) {
    key(GameCanvas.instance.keyCodes[index]);
  }

  /**
   * Press and release come with no wait between; listStill waits while isKeyDown still reports the
   * tap.
   */
  static void key(int code) {
    GameCanvas.instance.keyPressed(code);
    GameCanvas.instance.keyReleased(code);
  }

  static void hold(int index, int frames) throws Exception {
    int code = GameCanvas.instance.keyCodes[index];
    GameCanvas.instance.keyPressed(code);
    // Held for frames times frameDelay milliseconds; for example 5 frames at a delay of 50 is 250
    // ms.
    frames(frames);
    GameCanvas.instance.keyReleased(code);
  }

  static void frames(int frames) throws Exception {
    Thread.sleep(frames * GameCanvas.instance.frameDelay);
  }

  interface Condition {
    boolean holds() throws Exception;
  }

  static void until(Condition c) throws Exception {
    // Polls every 10 ms for ten seconds at most, then fails the test instead of hanging it.
    long end = System.currentTimeMillis() + 10000;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(10);
    }
  }

  /** Paints the shown screen into an image and gives its pixels, a row after another. */
  static int[] screen() {
    int w = GameCanvas.instance.getWidth(), h = GameCanvas.instance.getHeight();
    Image image = Image.createImage(w, h);
    // Paints directly into an off-screen image, so the pixels come from paint and not from the
    // display.
    GameCanvas.instance.paint(image.getGraphics());
    int[] rgb = new int[w * h];
    image.getRGB(rgb, 0, w, 0, 0, w, h);
    return rgb;
  }

  static int rgb(int[] screen, int x, int y) {
    // The mask drops the alpha byte, so colours compare as 0xRRGGBB.
    return screen[y * GameCanvas.instance.getWidth() + x] & 0xFFFFFF;
  }

  static int pixel(int x, int y) {
    return rgb(screen(), x, y);
  }

  /** From the main list to the setup menu of a new competition. */
  static void newCompetition() throws Exception {
    mainMenu();
    press(FIRE);  // Play
    menuTo(8);    // New game
    press(FIRE);
    until(() -> GameSettings.state == 0);
    settle();
  }

  /** Waits until the competition screen's menu has opened and takes keys. */
  static void settle() throws Exception {
    until(() -> {
      synchronized (GameCanvas.instance) {  // paint sets it false, then true for a slot still opening
        return !App.game.disabled;
      }
    });
  }

  /** From the opened menu, moves the cursor to slot and presses right steps times. */
  static void choose(int slot, int steps) throws Exception {
    settle();
    for (int step = 0; App.game.cursor != slot; step++) {
      reached(step, App.game.slotCount, "slot " + slot);
      press(DOWN);
    }
    for (int i = 0; i < steps; i++) {
      press(RIGHT);
    }
  }

  /** Sets up a competition and opens the team board. */
  static void setup(int mode, int option, int legs) throws Exception {
    newCompetition();
    choose(0, mode);
    if (option > 0) {
      choose(1, option);
    }
    if (legs > 0) {
      choose(3, legs);
    }
    press(FIRE);
  }

  /** Moves the board cursor to a team and picks it. */
  static void pick(int team) throws Exception {
    cursorTo(team);
    press(FIRE);
  }

  /** Picks count teams in a row from first on. */
  static void pickTeams(int first, int count) throws Exception {
    for (int team = first; team < first + count; team++) {
      pick(team);
    }
  }

  static void cursorTo(int team) throws Exception {
    settle();
    // cells[placedCount] is the team under the board cursor.
    for (int steps = 0; GameSettings.cells[App.game.placedCount] != team; steps++) {
      reached(steps, 32, "team " + team);
      // team >> 2 is the column of four; for example team 9 needs RIGHT to column 2, then DOWN. 32
      // moves is the most the board can need.
      press(GameSettings.cells[App.game.placedCount] >> 2 != team >> 2 ? RIGHT : DOWN);
    }
  }

  /** From the round menu: plays the player's match to the score given, then shows the result. */
  static void play(int mine, int theirs, int shootMine, int shootTheirs) throws Exception {
    choose(5, 0);
    press(FIRE);
    assertEquals(2, GameSettings.state);  // the preview
    press(FIRE);
    assertEquals("Please wait...", App.softKeyBar.message);
    until(() -> Panel.active && GameSettings.state == 10);
    // Goals go by side: LEFT for side 0, RIGHT for the other. With mine 3, theirs 1 and side 1,
    // that is RIGHT three times, then LEFT once.
    boolean home = GameSettings.side == 0;
    for (int i = 0; i < mine + theirs; i++) {
      press(i < mine == home ? LEFT : RIGHT);
    }
    for (int i = 0; i < shootMine + shootTheirs; i++) {
      // The shoot-out follows the same rule with UP for side 0 and DOWN for the other.
      press(i < shootMine == home ? UP : DOWN);
    }
    press(FIRE);
    assertEquals(11, GameSettings.state);
  }

  /** After the result: fire, then the round menu of the next round. */
  static void next() throws Exception {
    press(FIRE);
    assertEquals(3, GameSettings.state);
    settle();
  }

  /** Makes App.random(n) give min(value, n) from now on. */
  static void fixRandom(int value) throws Exception {
    // Replaces App's private static random by reflection. It stays replaced for every later test
    // in the JVM.
    java.lang.reflect.Field f = App.class.getDeclaredField("random");
    f.setAccessible(true);
    f.set(null, new java.util.Random() {
      public int nextInt(int bound) {
        // Capped at bound - 1 so the result stays in range; for example value 5 with bound 3 gives
        // 2.
        return Math.min(value, bound - 1);
      }
    });
  }
}
