/*
 * Tests the main menu. Each test opens the menu first. The tests cover moving the cursor over
 * entries 0 to 4, the sound entry against App's private music Player, scrolling the help and about
 * texts, and the play submenu. The submenu starts at entry 7 or 8, depending on whether a
 * competition is under way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import app.App;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

  @Before
  public void open() throws Exception {
    mainMenu();
  }

  @Test
  public void tapMovesOneEntryAndWrapsAtBothEnds() throws Exception {
    press(DOWN);
    until(() -> App.menu.cursor == 1);
    // Waits 15 more frames to check that one short press moves the cursor only once.
    frames(15);
    assertEquals(1, App.menu.cursor);  // a tap moves one entry
    press(UP);
    until(() -> App.menu.cursor == 0);
    press(UP);
    // Up from the first entry wraps to the last, and down from there wraps back to 0.
    until(() -> App.menu.cursor == 4);
    press(DOWN);
    until(() -> App.menu.cursor == 0);
  }

  @Test
  public void soundTogglesSuffixAndMusic() throws Exception {
    // The Player is private in App, so the test reads it by reflection.
    Field music = App.class.getDeclaredField("music");
    music.setAccessible(true);
    menuTo(1);
    assertEquals("Sound: on", App.menu.labels[1]);
    assertEquals(Player.STARTED, ((Player) music.get(null)).getState());
    press(FIRE);
    assertEquals("Sound: off", App.menu.labels[1]);
    assertFalse(App.soundOn);
    assertTrue(((Player) music.get(null)).getState() != Player.STARTED);
    press(FIRE);
    assertEquals("Sound: on", App.menu.labels[1]);
    assertEquals(Player.STARTED, ((Player) music.get(null)).getState());
  }

  @Test
  public void helpAndAboutOpenScrollAndGoBack() throws Exception {
    menuTo(2);
    press(FIRE);
    assertTrue(App.softKeyBar.showMessage);
    assertEquals("Help", App.softKeyBar.message);
    // A negative minimum scroll means the help text is taller than its area.
    assertTrue(App.menu.minScrollY < 0);
    hold(DOWN, 20);
    assertTrue(App.menu.scrollY < 0);
    int scrolled = App.menu.scrollY;
    hold(UP, 4);
    until(() -> App.menu.scrollY > scrolled);
    press(BACK);
    assertFalse(App.softKeyBar.showMessage);
    // Waits until the menu background colour is painted again at this point.
    until(() -> pixel(1, 60) == 0x1A440C);

    menuTo(3);
    press(FIRE);
    assertEquals("About", App.softKeyBar.message);
    press(BACK);
    assertFalse(App.softKeyBar.showMessage);
  }

  @Test
  public void playOpensItsSubmenu() throws Exception {
    GameSettings.ready = false;
    press(FIRE);
    assertEquals(8, App.menu.cursorMin);
    assertEquals(8, App.menu.cursor);
    assertEquals("New game", App.menu.labels[App.menu.cursor]);
    for (int i = 0; i < App.menu.labels.length; i++) {  // the list is centred and clipped at x 120
      // A label centred on the screen stays left of x 120 only if half its width plus half the
      // screen width is at most 120.
      assertTrue(App.menu.labels[i], App.menu.font.stringWidth(App.menu.labels[i]) / 2 <= 120 - GameCanvas.instance.getWidth() / 2);
    }
    menuTo(10);
    press(FIRE);
    assertEquals(0, App.menu.cursorMin);
    assertEquals(4, App.menu.cursorMax);
    assertEquals(0, App.menu.cursor);

    // With a competition under way, the submenu gains Continue at entry 7 above New game.
    GameSettings.ready = true;
    press(FIRE);
    assertEquals(7, App.menu.cursorMin);
    assertEquals("Continue", App.menu.labels[App.menu.cursor]);
    GameSettings.ready = false;
  }
}
