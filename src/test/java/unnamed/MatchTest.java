/*
 * Drives whole competitions through the Phone helpers: a setup choice, a team pick, matches played
 * with set scores, and then the resulting state is checked. Each fixture int in GameSettings.rows
 * and rowTables packs four bytes, from high to low: the home team, the away team, the home goals
 * and the away goals. For example, 0x09020100 is team 9 at home to team 2, ending 1-0. Knockout
 * rounds follow the group rounds in table 8, so round 3 there is the round of 16.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import app.App;

import org.junit.Test;

/** Matches, results, rounds and the end of a competition. */
public class MatchTest {

  /**
   * Finds the index of the match in one round where the team plays on either side. A team with no
   * match fails the test.
   */
  private static int slotOf(int[] round, int team) {
    for (int m = 0; m < round.length; m++) {
      if ((round[m] >> 24) == team || (round[m] >> 16 & 255) == team) {
        return m;
      }
    }
    throw new AssertionError(team + " has no match");
  }

  @Test
  public void matchScoreIsStoredOthersSimulatedAndTheNextRoundDrawn() throws Exception {
    setup(0, 0, 0);
    pick(5);
    play(3, 1, 0, 0);
    int slot = slotOf(GameSettings.rows[0], 5);
    int fixture = GameSettings.rows[0][slot];
    String[] names = App.loadStrings("/spais.txt", null, 0, null);
    assertEquals(names[fixture >> 24], Panel.homeName);
    assertEquals(names[fixture >> 16 & 255], Panel.awayName);
    assertEquals(8, Panel.leftSlots[0]);  // the keeper
    assertEquals(11, Panel.rightSlots[43]);
    // The first score given to play is the player's side's score. So 3-1 packs as 0x0301 at home
    // and 0x0103 away.
    assertEquals(GameSettings.side == 0 ? 0x0301 : 0x0103, fixture & 0xFFFF);
    // Adds the low 16 bits, the packed goals, of both first-round matches in each of the eight
    // group tables.
    int goals = 0;
    for (int g = 0; g < 8; g++) {
      for (int m = 0; m < 2; m++) {
        goals += GameSettings.rowTables[g][0][m] & 0xFFFF;
      }
    }
    assertTrue(goals > 4);  // the other 15 matches were played too

    next();
    assertEquals(1, GameSettings.maxRound);
    assertEquals(1, GameSettings.current);
    int teams = 0;
    for (int m = 0; m < 2; m++) {
      // Sets one bit per team id. 0xF0 means round 1 holds exactly teams 4 to 7, the group of team
      // 5, each once.
      teams |= 1 << (GameSettings.rows[1][m] >> 24) | 1 << (GameSettings.rows[1][m] >> 16 & 255);
      assertTrue(GameSettings.rows[1][m] != GameSettings.rows[0][0] && GameSettings.rows[1][m] != GameSettings.rows[0][1]);
    }
    assertEquals(0xF0, teams);
  }

  @Test
  public void groupWinnerGoesThroughShootOutAndWinsTheCompetition() throws Exception {
    setup(0, 0, 0);
    pick(5);
    for (int round = 0; round < 3; round++) {
      play(9, 0, 0, 0);
      next();
    }
    assertEquals("Round of 16", App.game.menuItems[0][3]);
    for (int g = 0; g < 8; g++) {
      // Group g's winner is at home in match g and its runner-up is away in match 7-g. Teams id/4
      // make up a group, so winner>>2 gives its group.
      int winner = GameSettings.rowTables[8][3][g] >> 24;
      int runnerUp = GameSettings.rowTables[8][3][7 - g] >> 16 & 255;
      assertEquals(g, winner >> 2);
      assertEquals(g, runnerUp >> 2);
      assertTrue(winner != runnerUp);
    }
    // Team 5 won every group match 9-0, so it leads group 1 and is home in match 1.
    assertEquals(5, GameSettings.rowTables[8][3][1] >> 24);

    // A 1-1 draw, then a 3-2 shoot-out.
    play(1, 1, 3, 2);
    assertEquals(1, GameSettings.shootouts[3] >> 2 & 3);  // home won the shoot-out
    int[] s = screen();
    int y = App.softKeyBar.contentCenterY - 8, star = 0, otherStar = 0;
    // Counts white pixels in a small box at x 146 to 159 on the first result row and on the row 16
    // pixels lower. The marker shows on the shoot-out winner's row only.
    for (int x = 146; x < 160; x++) {
      for (int dy = -4; dy <= 4; dy++) {
        star += rgb(s, x, y + dy) == 0xFFFFFF ? 1 : 0;
        otherStar += rgb(s, x, y + 16 + dy) == 0xFFFFFF ? 1 : 0;
      }
    }
    assertTrue(star > 0);
    assertEquals(0, otherStar);
    next();
    assertEquals("Quarter-final", App.game.menuItems[0][4]);
    assertEquals(5, GameSettings.rows[4][0] >> 16 & 255);

    // Rounds 4 to 6 are the last three knockout rounds; no next follows the final.
    for (int round = 4; round < 7; round++) {
      assertFalse(GameSettings.ended);
      play(5, 0, 0, 0);
      if (round < 6) {
        next();
      }
    }
    assertTrue(GameSettings.won);
    assertTrue(GameSettings.ended);
    next();
    assertEquals("Finish", App.game.menuItems[5][0]);
    choose(5, 0);
    press(FIRE);
    assertEquals("Champions!", App.softKeyBar.message);
    assertTrue(App.menu.textLines[0].startsWith("Your team has won"));
    assertFalse(GameSettings.ready);
  }

  @Test
  public void lostCupAndSingleMatchEndInTheMainMenu() throws Exception {
    setup(2, 0, 0);
    pickTeams(0, 4);
    // A 0-2 defeat ends the cup without winning it.
    play(0, 2, 0, 0);
    assertFalse(GameSettings.won);
    assertTrue(GameSettings.ended);
    next();
    choose(5, 0);
    press(FIRE);
    assertEquals(14, GameSettings.state);
    StringBuffer message = new StringBuffer();
    for (int i = 0; i < App.game.menuItems[0].length; i++) {
      message.append(i > 0 ? " " : "").append(App.game.menuItems[0][i]);
    }
    // The end message, once rejoined with spaces, matches text 41, so only the line breaks differ.
    assertEquals(App.game.texts[41], message.toString());
    assertTrue(App.game.menuItems[0].length > 1);  // wrapped to the screen
    // Clears the menu's corona and waits for it to be set again, as the sign that the main menu is
    // showing.
    App.menu.corona = null;
    press(FIRE);
    until(() -> App.menu.corona != null);

    setup(1, 0, 0);
    pick(9);
    pick(2);
    until(() -> GameSettings.state == 2);
    press(FIRE);
    until(() -> Panel.active);
    press(LEFT);
    press(FIRE);
    // Team 9 at home to team 2, won 1-0 by the single LEFT press.
    assertEquals(0x09020100, GameSettings.rows[0][0]);
    App.menu.corona = null;
    press(FIRE);
    until(() -> App.menu.corona != null);
    assertFalse(GameSettings.ready);
  }

  @Test
  public void backPausesTheMatchInTheExitMenu() throws Exception {
    setup(0, 0, 0);
    pick(5);
    choose(5, 0);
    press(FIRE);
    press(FIRE);
    until(() -> Panel.active);
    // Two home goals and one away goal, so 2-1 before the pause.
    press(LEFT);
    press(LEFT);
    press(RIGHT);
    press(BACK);
    assertEquals("Please wait...", App.softKeyBar.message);
    until(() -> GameSettings.state == 12);
    assertEquals("Paused", App.softKeyBar.message);
    settle();
    press(DOWN);
    assertEquals(2, App.game.cursor);  // the second entry is disabled
    press(UP);
    press(FIRE);  // resume
    until(() -> !App.softKeyBar.showMessage);
    // The score survives the pause because Panel.onEnter zeroes it only when active is false.
    assertEquals(2, Panel.scoreA);
    assertEquals(1, Panel.scoreB);

    press(BACK);
    until(() -> GameSettings.state == 12);
    choose(2, 0);
    App.menu.corona = null;
    press(FIRE);  // main menu
    until(() -> App.menu.corona != null);
    menuTo(10);
    press(FIRE);  // back to the first list
    press(FIRE);  // play
    // GameSettings.ready is still true, so the play submenu opens on Continue.
    assertEquals("Continue", App.menu.labels[App.menu.cursor]);
    press(FIRE);
    until(() -> GameSettings.state == 12);
    choose(3, 0);
    App.menu.corona = null;
    press(FIRE);
    until(() -> App.menu.corona != null);
    assertEquals(0, App.menu.cursorMin);
    assertEquals(0, App.menu.cursor);
  }
}
