/*
 * Drives the emulated phone through the setup menu, the team board and the first draw of each kind
 * of competition, then checks GameSettings, the GameScreen fields and painted pixels. Each test
 * moves through screens with the Phone helpers and waits on GameSettings.state before asserting,
 * because key taps are handled by the frame loop. The tests share one running program and its
 * static state, so each one starts again from mainMenu or setup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import app.App;

import org.junit.Test;

/** The setup menu, the team board and the draw of each competition. */
public class SetupTest {

  @Test
  public void setupMenuOpensSkipsWrapsAndGoesBack() throws Exception {
    mainMenu();
    press(FIRE);
    menuTo(8);
    press(FIRE);
    until(() -> GameSettings.state == 0);
    // State turns 0 before the slots have grown, so this holds only if it is read before settle
    // waits for the opening to end.
    assertTrue(App.game.slotWidths[3] < App.game.buttonHalfWidth);  // still opening
    settle();
    assertTrue(App.game.slotWidths[3] >= App.game.buttonHalfWidth);

    // The cursor starts on slot 0, so UP wraps it to the last slot, 3.
    press(UP);
    assertEquals(3, App.game.cursor);  // wraps
    press(RIGHT);
    assertEquals(0, App.game.menuSelection[3]);  // groups: one leg only
    press(DOWN);
    press(LEFT);
    assertEquals(3, App.game.menuSelection[0]);  // wraps to the league
    press(RIGHT);
    press(RIGHT);
    assertEquals(1, App.game.menuSelection[0]);  // single match
    press(DOWN);
    assertEquals(2, App.game.cursor);  // its option is disabled
    press(DOWN);
    assertEquals(0, App.game.cursor);  // and so are the legs
    // Mode goes 3, then 0, then 1 after the two RIGHT presses above, so this third press makes it
    // 2, the cup, and the legs slot becomes reachable again.
    press(RIGHT);
    choose(3, 1);
    assertEquals(1, App.game.menuSelection[3]);  // the cup has two legs
    press(RIGHT);
    assertEquals(0, App.game.menuSelection[3]);

    App.menu.corona = null;
    press(BACK);
    until(() -> App.menu.corona != null);  // the main menu runs again
  }

  @Test
  public void teamBoardMovesShowsStatsPicksAndGoesBack() throws Exception {
    setup(2, 0, 0);
    until(() -> GameSettings.state == 1);
    press(UP);
    assertEquals(3, GameSettings.cells[0]);   // wraps within the column
    press(LEFT);
    assertEquals(31, GameSettings.cells[0]);  // and round the board
    press(RIGHT);
    press(DOWN);
    assertEquals(0, GameSettings.cells[0]);

    // Steps of 9 visit teams 0, 9, 18 and 27, which sit in the board columns 0, 2, 4 and 6, since
    // cursorTo takes a team's column as team >> 2.
    for (int team = 0; team < 32; team += 9) {
      cursorTo(team);
      int[] s = screen();
      int x = GameCanvas.instance.getWidth() >> 1, y = App.game.statY - 28;
      // A team's ability byte gives both bar lengths: for 0x52, right is (2 + 3) << 1 = 10 and
      // left is 0x50 >> 3 = 10 pixels from the centre.
      int right = ((GameSettings.abilities[team << 1] & 15) + 3) << 1;
      int left = (GameSettings.abilities[team << 1] & 240) >> 3;
      // Each bar must end exactly there: the end pixel has the bar colour and the next one outward
      // does not.
      assertEquals(0xD48303, rgb(s, x + right, y + 2));
      assertTrue(rgb(s, x + right + 1, y + 2) != 0xD48303);
      assertEquals(0xD48303, rgb(s, x - left, y + 2));
      assertTrue(rgb(s, x - left - 1, y + 2) != 0xD48303);
      int white = 0;
      for (int i = x - 30; i < x + 30; i++) {
        white += rgb(s, i, y - 4) == 0xFFFFFF ? 1 : 0;
      }
      assertTrue(white > 0);  // the team's name
    }
    pick(5);
    // FIRE on a team that is already picked must not place it a second time.
    press(FIRE);  // the same team again
    assertEquals(1, App.game.placedCount);
    press(BACK);
    until(() -> GameSettings.state == 0);
  }

  @Test
  public void groupsPutTheTeamInAGroupOfFourAndDrawEveryGroup() throws Exception {
    setup(0, 0, 0);
    pick(5);
    until(() -> GameSettings.state == 3);
    assertEquals(1, GameSettings.homeGroup);
    assertTrue(GameSettings.ready);
    assertEquals(4, GameSettings.cells[0]);
    assertGroupsDrawn();

    setup(0, 1, 0);  // random draw
    pick(5);
    until(() -> GameSettings.state == 3);
    boolean[] seen = new boolean[32];
    for (int i = 0; i < 32; i++) {
      seen[GameSettings.order[i]] = true;
    }
    for (int i = 0; i < 32; i++) {
      assertTrue(seen[i]);
    }
    // order lists the teams four to a group, so the player's team must sit at homeGroup * 4 plus
    // its place in cells.
    assertEquals(5, GameSettings.order[GameSettings.homeGroup * 4 + indexIn(GameSettings.cells, 5)]);
    assertGroupsDrawn();
  }

  private static int indexIn(byte[] cells, int team) {
    for (int i = 0; i < cells.length; i++) {
      if (cells[i] == team) {
        return i;
      }
    }
    throw new AssertionError(team + " is not in its group");
  }

  /**
   * For every group, the two fixtures of round 0 must together cover the four order positions 4g
   * to 4g + 3; for g = 1 the mask must be 0xF0.
   */
  private static void assertGroupsDrawn() {
    for (int g = 0; g < 8; g++) {
      int seen = 0;
      for (int m = 0; m < 2; m++) {
        int fixture = GameSettings.rowTables[g][0][m];
        // A fixture keeps the home team in bits 24 to 31 and the away team in bits 16 to 23.
        seen |= 1 << indexOfOrder(fixture >> 24) | 1 << indexOfOrder(fixture >> 16 & 255);
      }
      assertEquals(15 << (g * 4), seen);
    }
  }

  private static int indexOfOrder(int team) {
    for (int i = 0; i < 32; i++) {
      if (GameSettings.order[i] == team) {
        return i;
      }
    }
    return -1;
  }

  @Test
  public void cupLeagueAndSingleMatchTakeTheirPicks() throws Exception {
    setup(2, 2, 0);  // a cup of 16
    for (int team = 0; team < 16; team++) {
      assertEquals(1, GameSettings.state);
      pick(team);
    }
    until(() -> GameSettings.state == 3);
    assertEquals(8, GameSettings.rows[0].length);
    // Teams picked 0 to 15 in order are paired as they came: 0x00010000 is team 0 against 1, and
    // 0x0E0F0000 is 14 against 15.
    assertEquals(0x00010000, GameSettings.rows[0][0]);
    assertEquals(0x0E0F0000, GameSettings.rows[0][7]);

    setup(3, 4, 0);  // a league of 12
    for (int team = 20; team < 32; team++) {
      assertEquals(1, GameSettings.state);
      pick(team);
    }
    until(() -> GameSettings.state == 3);
    int seen = 0;
    for (int m = 0; m < 6; m++) {
      seen |= 1 << (GameSettings.rows[0][m] >> 24) | 1 << (GameSettings.rows[0][m] >> 16 & 255);
    }
    // Bits 20 to 31 make 0xFFF00000, so each of the teams 20 to 31 plays once in the six matches
    // of round 0.
    assertEquals(0xFFF00000, seen);

    setup(1, 0, 0);
    pick(9);
    assertEquals(1, GameSettings.state);
    pick(2);
    until(() -> GameSettings.state == 2);
    // The team picked first, 9, plays at home against team 2.
    assertEquals(0x09020000, GameSettings.rows[0][0]);
    assertEquals("Next match", App.softKeyBar.message);
  }

  @Test
  public void roundMenuBrowsesAndShowsFixturesAndStandings() throws Exception {
    setup(0, 0, 0);
    pick(5);
    until(() -> GameSettings.state == 3);
    settle();
    press(RIGHT);
    assertEquals(0, GameSettings.current);  // one round so far
    press(DOWN);
    press(RIGHT);
    assertEquals(2, GameSettings.group);
    assertEquals(8, GameSettings.cells[0]);
    assertTrue((App.game.disabledMask & 32) != 0);  // another group's match can't be played
    press(LEFT);
    assertEquals(1, GameSettings.group);
    assertEquals(0, App.game.disabledMask & 32);

    press(DOWN);
    press(FIRE);
    assertEquals(4, GameSettings.state);
    assertEquals(0, App.game.scrollSpeed);  // two matches fit
    press(BACK);
    choose(3, 0);
    press(FIRE);
    assertEquals(5, GameSettings.state);
    assertNotNull(App.game.standingsImage);
    assertEquals(55, App.game.standingsImage.getHeight());
    press(BACK);
    settle();
    App.menu.corona = null;
    press(BACK);
    until(() -> App.menu.corona != null);

    setup(2, 2, 0);  // 8 matches are taller than the screen
    for (int team = 0; team < 16; team++) {
      pick(team);
    }
    until(() -> GameSettings.state == 3);
    choose(2, 0);
    press(FIRE);
    assertEquals(1, App.game.scrollSpeed);
    int offset = App.game.scrollOffset;
    // A speed of 1 must move the list more than 20 pixels before until gives up after its 10
    // seconds.
    until(() -> App.game.scrollOffset > offset + 20);
  }
}
