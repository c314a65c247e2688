package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.*;

import app.App;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class StartTest {

  /** Operator logo, splash, intro, then the main list; the last entry ends the MIDlet. */
  @Test
  public void startShowsLogoSplashIntroMenuAndExitEnds() throws Exception {
    start();
    until(() -> App.menu != null);
    int mid = GameCanvas.instance.getHeight() / 2;
    // Each wait passes once that screen is painted, in the order the program shows them.
    until(() -> pixel(88, mid) == 0xC02020);   // operador.png on white
    until(() -> pixel(88, mid) == 0x2060C0);   // splash.png
    until(() -> pixel(1, 1) == 0xFF6600);      // the intro
    until(() -> App.menu.corona != null);
    assertEquals(0x1A440C, pixel(1, 60));      // the menu's background
    assertEquals(0xC8A000, pixel(88, 10));     // the header image, corona_scr.png
    // The ball is 10 px left of the centred word; the +2 lands inside it.
    int ballX = 88 - (App.textFont.stringWidth("Play") >> 1) - 10 + 2;
    assertEquals(0xFFFFFF, pixel(ballX, App.menu.listTop));  // a cursor ball
    assertEquals(0xFFFF00, pixel(4, App.menu.listBoxTop));  // the list's box
    assertEquals("Select", App.softKeyBar.labels[0]);
    assertEquals(1, App.softKeyBar.softKeys);

    press(UP);
    // UP from the first entry wraps to the last, Exit.
    until(() -> App.menu.cursor == 4);
    MIDlet midlet = MIDletBridge.getCurrentMIDlet();
    long pressed = System.currentTimeMillis();
    press(FIRE);
    // Fire shows the copy screen at once.
    assertEquals(0x404040, pixel(88, mid));    // copy.png on black
    assertEquals(0, pixel(1, 1));
    until(() -> MIDletBridge.getCurrentMIDlet() != midlet);
    // The MIDlet ends only after the copy screen has shown for at least two seconds.
    assertTrue(System.currentTimeMillis() - pressed >= 2000);
  }
}
