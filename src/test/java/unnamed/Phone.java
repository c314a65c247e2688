package unnamed;

import app.App;

import javax.microedition.lcdui.Image;

/**
 * Starts app.App once a JVM in MicroEmulator, headless, with the record stores in memory, and
 * drives it by key presses on its canvas.
 */
final class Phone {
  static final int UP = 8, DOWN = 9, LEFT = 10, RIGHT = 11, FIRE = 12, BACK = 14;

  static void start() throws Exception {
    if (GameCanvas.instance == null) {
      org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "app.App"});
    }
  }

  /** Starts the program, skips the intro with a key and waits for the main list. */
  static void mainMenu() throws Exception {
    start();
    until(() -> App.menu != null);
    key(48);
    until(() -> App.menu.a_corona != null);
    synchronized (GameCanvas.instance) {
      App.setState((byte) 0);
      App.menu.showMenu();
      App.menu.tryBack();
      App.softKeyBar.setMessage(null);
    }
    until(() -> App.menu.a_corona != null);
  }

  /** A short tap of keyCodes[index]. */
  static void press(int index) {
    key(GameCanvas.instance.keyCodes[index]);
  }

  static void key(int code) {
    GameCanvas.instance.keyPressed(code);
    GameCanvas.instance.keyReleased(code);
  }

  static void hold(int index, int frames) throws Exception {
    int code = GameCanvas.instance.keyCodes[index];
    GameCanvas.instance.keyPressed(code);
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
    long end = System.currentTimeMillis() + 10000;
    while (!c.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(10);
    }
  }

  /** Paints the shown screen into an image and gives the colour at x, y. */
  static int pixel(int x, int y) {
    Image image = Image.createImage(GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
    GameCanvas.instance.paint(image.getGraphics());
    int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    return rgb[0] & 0xFFFFFF;
  }
}
