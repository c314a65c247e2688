package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import org.junit.Before;
import org.junit.Test;

/** Two-legged ties and leagues, and a single match after another competition. */
public class MatchFaultTest {

  @Before
  public void everySimulatedMatchEndsGoalless() throws Exception {
    fixRandom(0);
  }

  @Test
  public void twoLeggedTieIsDecidedOnBothLegs() throws Exception {
    setup(2, 0, 1);  // a cup of 4, two legs
    pickTeams(0, 4);
    play(3, 0, 0, 0);
    next();
    // 0x01000000 is team 1 at home to team 0, with no goals yet.
    assertEquals(0x01000000, GameSettings.rows[1][0]);  // the second leg, sides swapped
    play(0, 1, 0, 0);
    assertTrue(GameSettings.won);
    assertFalse(GameSettings.ended);
    next();
    // team 0 goes on 3-1; 0-0 and 0-0 went to the shoot-out, won by team 3 at home
    assertEquals(0x00030000, GameSettings.rows[2][0]);
  }

  @Test
  public void twoLeggedLeagueSecondRoundEnds() throws Exception {
    setup(3, 0, 1);  // a league of 4, two legs: goalless rounds give level totals
    pickTeams(0, 4);
    play(1, 1, 0, 0);
    next();
    play(2, 0, 0, 0);
    next();
    // current 2 is the third round, so the second round ended even though the two-leg totals were
    // level.
    assertEquals(2, GameSettings.current);
  }

  @Test
  public void singleMatchAfterAnotherCompetitionStarts() throws Exception {
    setup(2, 0, 0);
    pickTeams(0, 4);
    play(2, 0, 0, 0);
    // The cup is left unfinished before the single match is set up.
    next();
    setup(1, 0, 0);
    pick(9);
    pick(2);
    until(() -> GameSettings.state == 2);
    press(FIRE);
    until(() -> Panel.active && GameSettings.state == 10);
  }

  @Test
  public void leagueAfterACupShowsItsLastRound() throws Exception {
    setup(2, 0, 0);
    pickTeams(0, 4);
    // The league is set up while the cup round is still open.
    play(2, 0, 0, 0);
    setup(3, 0, 0);  // a league of 4, three rounds
    pickTeams(0, 4);
    for (int round = 0; round < 2; round++) {
      play(1, 0, 0, 0);
      next();
    }
    play(1, 0, 0, 0);
    // The test passes if the last round can be painted without an exception.
    screen();  // the result
  }
}
