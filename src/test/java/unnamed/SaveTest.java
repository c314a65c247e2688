package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import app.App;

import org.junit.Test;

/** Save slots in RMS: saving from the round menu, loading from the Play submenu. */
public class SaveTest {

  /**
   * Slot 4 of the round menu opens the save list, state 8. Choosing a slot saves and returns to
   * the round menu, state 3.
   */
  private static void saveIn(int slot) throws Exception {
    choose(4, 0);
    press(FIRE);
    assertEquals(8, GameSettings.state);
    choose(slot, 0);
    press(FIRE);
    assertEquals(3, GameSettings.state);
  }

  private static void openLoadMenu() throws Exception {
    mainMenu();
    press(FIRE);
    menuTo(9);
    press(FIRE);
    // State 9 is the load list.
    assertEquals(9, GameSettings.state);
    settle();
  }

  @Test
  public void groupsSavedInMidPlayLoadAndPlayOn() throws Exception {
    setup(0, 0, 0);
    pick(5);
    play(3, 1, 0, 0);
    next();
    choose(4, 0);
    press(FIRE);
    settle();
    assertEquals("Empty 1", App.game.menuItems[0][0]);
    choose(2, 0);
    // Backing out of a slot leaves it unused, with slotUsed still 0.
    press(BACK);  // nothing saved
    assertEquals(3, GameSettings.state);
    assertEquals(0, App.game.slotUsed[2]);
    saveIn(1);
    press(FIRE);
    choose(4, 0);
    press(FIRE);
    settle();
    assertEquals("Groups + cup 2", App.game.menuItems[1][0]);
    press(BACK);
    // Kept to compare with the tables after loading, group by group.
    int[][][] saved = GameSettings.rowTables;

    setup(2, 0, 0);  // another competition
    pickTeams(10, 4);
    openLoadMenu();
    // Firing an empty slot loads nothing and stays in the load list.
    press(FIRE);  // an empty slot
    assertEquals(9, GameSettings.state);
    choose(1, 0);
    press(FIRE);
    assertEquals(3, GameSettings.state);
    assertEquals(0, GameSettings.mode);
    assertEquals(1, GameSettings.maxRound);
    assertEquals(5, GameSettings.playerTeam);
    for (int g = 0; g < 8; g++) {
      assertArrayEquals(saved[g][0], GameSettings.rowTables[g][0]);
      assertArrayEquals(saved[g][1], GameSettings.rowTables[g][1]);
    }
    play(2, 0, 0, 0);
    next();
    assertEquals(2, GameSettings.current);

    openLoadMenu();
    // Cleared so the wait below passes only once Back has rebuilt the main menu.
    App.menu.corona = null;
    press(BACK);
    until(() -> App.menu.corona != null);
  }

  @Test
  public void twoLeggedLeagueLoadsAfterAnotherCompetitionAndARestart() throws Exception {
    setup(3, 0, 1);  // a league of 4, two legs: three rounds a half
    pickTeams(0, 4);
    for (int round = 0; round < 3; round++) {
      play(1, 0, 0, 0);
      next();
    }
    saveIn(3);
    // Cloned because the cup set up next changes rows.
    int[][] firstHalf = {GameSettings.rows[0].clone(), GameSettings.rows[1].clone()};

    setup(2, 0, 0);  // a cup of 4 changes the league's half
    pickTeams(0, 4);
    synchronized (GameCanvas.instance) {  // the program starts again: the labels come from RMS
      // A new GameScreen reads the slot labels from RMS again, as the program does at a restart.
      // The in-memory stores outlive it within the JVM.
      App.game = new GameScreen();
    }
    assertEquals(4, App.game.slotUsed[3]);
    openLoadMenu();
    assertEquals("League 4", App.game.menuItems[3][0]);
    choose(3, 0);
    press(FIRE);
    assertEquals(3, GameSettings.state);
    assertEquals(3, GameSettings.current);
    play(1, 0, 0, 0);
    next();
    for (int round = 3; round < 5; round++) {  // the second half replays the first, sides swapped
      for (int m = 0; m < 2; m++) {
        int f = firstHalf[round - 3][m];
        // Home team in bits 24 to 31, away in bits 16 to 23, swapped for the second half; for
        // example 0x01020000 expects 0x02010000.
        assertEquals((f >> 16 & 255) << 24 | (f >> 24) << 16, GameSettings.rows[round][m] & 0xFFFF0000);
      }
    }
    play(1, 0, 0, 0);
    next();
    play(1, 0, 0, 0);
    screen();  // the last result, with no shoot-out markers left from the cup
  }
}
