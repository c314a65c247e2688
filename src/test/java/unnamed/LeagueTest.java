package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.*;

import org.junit.Test;

/** A two-legged league as the first competition of a run, when there are no shoot-out markers. */
public class LeagueTest {

  @Test
  public void twoLeggedLeagueSecondRoundEnds() throws Exception {
    fixRandom(0);  // every simulated match ends goalless, a level total
    setup(3, 0, 1);
    for (int team = 0; team < 4; team++) {
      pick(team);
    }
    play(1, 1, 0, 0);
    next();
    play(2, 0, 0, 0);
    next();
    assertEquals(2, GameSettings.current);
  }
}
