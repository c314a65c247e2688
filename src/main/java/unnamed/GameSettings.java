package unnamed;

/**
 * The competition in play: the choices of the setup menu, the teams, the fixture tables and the
 * standings, shared by the competition screen, the match and the save slots.
 */
public final class GameSettings {
  public static byte state;        // GameScreen state
  public static boolean ready;     // a competition is under way
  public static byte mode;         // 0 groups then knockout, 1 single match, 2 cup, 3 league
  public static byte legs;         // 1 one leg, 2 two legs
  public static byte minutes;      // of a match
  public static boolean ended;     // the competition has ended
  public static boolean won;
  public static byte cellCount;    // teams in cells
  public static byte[] cells;      // team ids
  public static byte[] order;      // the 32 teams in group order
  public static byte playerTeam;
  public static byte side;         // the player's side in the match
  public static byte group;        // the table rows points at
  public static byte homeGroup;    // the player's group
  public static byte current;      // round shown
  public static byte maxRound;     // round in play
  public static byte rounds;
  public static byte roundsPerLeg;
  /**
   * As the tests read it, each int holds the home team in bits 24-31, the away team in bits 16-23,
   * then home goals and away goals, one byte each: 0x09020100 is team 9 at home to team 2, 1-0.
   */
  public static int[][] rows;      // fixtures of the shown table, a round a row
  public static int[][][] rowTables;
  public static int[] shootouts;   // penalty shoot-out markers
  public static byte[] abilities;
  public static byte[] points, wins, draws, losses;
  public static short[] margins;
  /**
   * Scratch buffer; nothing in these files reads it.
   */
  public static byte[] scratch = new byte[4];
  public static byte[] picks = new byte[2];
}
