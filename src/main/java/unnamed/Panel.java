package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

/**
 * The match screen. The match itself (players, ball, clock) is not in this code: this is a plain
 * stand-in that shows both teams and lets the player set the score. Left or 4 scores for the home
 * side, right or 6 for the away side; in a knockout match up or 2 and down or 8 score a shoot-out
 * goal. Fire ends the match and back pauses it in the exit menu.
 */
public final class Panel extends BaseScreen {
  // written by GameScreen before the match
  public static boolean knockout;
  public static boolean secondLeg;   // of a two-legged tie
  public static int firstLegGoals;
  public static String homeName, awayName;
  public static short[] leftSlots = new short[44], rightSlots = new short[44];
  public static int minutes;
  public static boolean active;      // false for a new match
  public static Button[] buttons;
  // read by GameScreen after the match
  public static int scoreA, scoreB;
  public static int shootoutA, shootoutB;  // both 0 for none

  /** The player's side: 0 home, 1 away. */
  public static int sideOf() {
    return GameSettings.side;
  }

  public void onEnter() {
    // active stays true while the match is paused, so resuming keeps the score; only a new match
    // starts at 0-0.
    if (!active) {
      scoreA = scoreB = shootoutA = shootoutB = 0;
      active = true;
    }
    App.softKeyBar.setMessage(null);
    App.softKeyBar.setSoftKeys(3);
  }

  public void paint(Graphics g) {
    App.softKeyBar.paint(g);
    BitmapFont font = App.textFont;
    int x = GameCanvas.instance.getWidth() >> 1;
    int y = App.softKeyBar.contentCenterY;
    // Anchor 17 is bit 1 plus bit 16: centred on x and on y. The names sit two lines above and
    // below the score.
    font.drawString(g, homeName, x, y - (font.lineHeight << 1), 17);
    font.drawString(g, awayName, x, y + (font.lineHeight << 1), 17);
    StringBuffer score = new StringBuffer().append(scoreA).append(" - ").append(scoreB);
    if (shootoutA != 0 || shootoutB != 0) {
      score.append(" (").append(shootoutA).append(" - ").append(shootoutB).append(')');
    }
    font.drawString(g, score.toString(), x, y, 17);
  }

  public void handleKey(int key) {
    int[] codes = GameCanvas.instance.keyCodes;
    if (key == codes[10] || key == codes[2]) {
      scoreA++;
    } else if (key == codes[11] || key == codes[3]) {
      scoreB++;
    } else if (knockout && (key == codes[8] || key == codes[0])) {
      shootoutA++;
    } else if (knockout && (key == codes[9] || key == codes[1])) {
      shootoutB++;
    } else if (key == codes[12] || key == codes[13] || key == codes[4]) {
      // Clearing active ends the match, so the next onEnter starts from 0-0.
      active = false;
      App.setState((byte) 1);
      App.game.changeState((byte) 11);
    } else if (key == codes[14]) {
      // active stays true here, so returning to the match keeps the score.
      App.setState((byte) 1);
      App.game.changeState((byte) 12);
    }
  }
}
