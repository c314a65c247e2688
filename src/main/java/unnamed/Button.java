package unnamed;

/** A player's marker on the match panel. */
public final class Button {
  public int x, y;
  public int side;
  public int team, number;

  /** The marker of a team's player by shirt number among Panel.buttons, or null. */
  public static Button find(int team, int number) {
    // Panel.buttons must be set before the first call. When several markers match, the first one
    // wins.
    for (int i = 0; i < Panel.buttons.length; i++) {
      if (Panel.buttons[i].team == team && Panel.buttons[i].number == number) {
        return Panel.buttons[i];
      }
    }
    return null;
  }
}
