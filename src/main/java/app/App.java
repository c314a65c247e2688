package app;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.MenuScreen;
import unnamed.Panel;
import unnamed.SoftKeyBar;

/**
 * The MIDlet: makes the canvas and the screens, switches between the main menu, the competition
 * and the match, and plays the music.
 */
public final class App extends MIDlet {
  public static GameScreen game;
  public static MenuScreen menu;
  public static SoftKeyBar softKeyBar;
  public static BitmapFont textFont;
  public static boolean soundOn = true;
  public static boolean soundAvailable;
  public static byte lastMenu;

  private static Panel match;
  private static Player music;
  private static Random random = new Random();

  protected void startApp() {
    if (GameCanvas.instance != null) {
      return;  // resumed after pauseApp
    }
    new GameCanvas(this);
    softKeyBar = new SoftKeyBar();
    softKeyBar.load();
    textFont = new BitmapFont("/font_text.fnt");
    // A throwaway player only checks that MIDI can be played at all; it is closed at once so it
    // holds nothing while the menu loads.
    Player probe = createMusic("menu");
    soundAvailable = probe != null;
    if (probe != null) {
      probe.close();
    }
    menu = new MenuScreen();
    game = new GameScreen();
    match = new Panel();
    Display.getDisplay(this).setCurrent(GameCanvas.instance);
    // The menu is shown before the loop starts, so the first frame already has a screen.
    setState((byte) 0);
    GameCanvas.instance.start();
  }

  protected void pauseApp() {
    stopMusic();
  }

  public void destroyApp(boolean unconditional) {
    releaseMusic();
  }

  /** 0 the main menu, 1 the competition, 2 the match. */
  public static void setState(byte state) {
    switch (state) {
    case 0:
      GameCanvas.instance.show(menu);
      break;
    case 1:
      GameCanvas.instance.show(game);
      break;
    case 2:
      GameCanvas.instance.show(match);
      break;
    }
  }

  /** Called before a match starts or resumes. */
  public static void reset() {
    stopMusic();
  }

  /** 0..n, both included. */
  public static int random(int n) {
    // n must not be negative. For example, random(3) gives 0, 1, 2 or 3.
    return random.nextInt(n + 1);
  }

  /**
   * The lines of a UTF-8 resource, or of text when file is null; with a font, each line is broken
   * at spaces to fit width.
   */
  public static String[] loadStrings(String file, BitmapFont font, int width, String text) {
    if (file != null) {
      try {
        // A missing resource makes readBytes return null and the String constructor then throws,
        // so the caller gets an empty array.
        text = new String(GameCanvas.instance.readBytes(file), "UTF-8");
      } catch (Exception e) {
        return new String[0];
      }
    }
    Vector lines = new Vector();
    int start = 0;
    // A final newline adds no empty line, because the loop stops once start passes the end:
    // "a\nb\n" gives two lines.
    while (start < text.length()) {
      int end = text.indexOf('\n', start);
      if (end < 0) {
        end = text.length();
      }
      String line = text.substring(start, end);
      // Lines ending in CR LF lose the CR here.
      if (line.endsWith("\r")) {
        line = line.substring(0, line.length() - 1);
      }
      start = end + 1;
      if (font == null) {
        lines.addElement(line);
        continue;
      }
      // break at the last space that still fits; a word wider than width stands alone
      do {
        int cut = line.length();
        // Only a space past index 0 is taken as a cut, so each pass takes at least one character
        // and the loop always advances.
        while (font.stringWidth(line.substring(0, cut)) > width && line.lastIndexOf(' ', cut - 1) > 0) {
          cut = line.lastIndexOf(' ', cut - 1);
        }
        lines.addElement(line.substring(0, cut));
        // trim drops the space at the cut and any run of spaces after it.
        line = line.substring(cut).trim();
      } while (line.length() > 0);
    }
    String[] ret = new String[lines.size()];
    lines.copyInto(ret);
    return ret;
  }

  /** Plays /name.mid loops times (-1 for ever); nothing while the sound is off. */
  public static void playMusic(String name, int loops) {
    if (!soundOn) {
      return;
    }
    // The previous player is closed before the next one is made.
    releaseMusic();
    music = createMusic(name);
    try {
      // When the file can't be played, createMusic gives null, the call throws into the empty
      // catch, and no music plays.
      music.setLoopCount(loops);
      music.start();
    } catch (Exception e) {
    }
  }

  public static void stopMusic() {
    try {
      music.stop();
    } catch (Exception e) {
    }
  }

  public static void releaseMusic() {
    stopMusic();
    if (music != null) {
      music.close();
    }
    // Cleared so that stopMusic and releaseMusic can run again with no player.
    music = null;
  }

  private static Player createMusic(String name) {
    try {
      InputStream in = App.class.getResourceAsStream("/" + name + ".mid");
      return Manager.createPlayer(in, "audio/midi");
    } catch (Exception e) {
      return null;
    }
  }
}
