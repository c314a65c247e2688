/*
 * Runs the menu as a state machine driven by update, paint and handleKey: a logo image, a splash
 * image, a timed intro image, then a wait while the soft-key bar runs its delayed action, then the
 * main list. From the list, confirm keys open a quick-play submenu, toggle sound, show scrolling
 * help or about text, or show a credits image and exit two seconds later. update and paint are
 * synchronized and share menuState, the cursor and the scroll fields, so each frame update moves
 * the state and paint draws it. The list geometry comes from initList, which update runs on first
 * entering the main list.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends BaseScreen {

  private final static byte MENU_MAIN = 1;
  private final static byte MENU_TEXT = 3;
  private final static byte MENU_LOGO = -1;
  private final static byte MENU_SPLASH = 0;
  private final static byte MENU_INTRO = -2;
  private final static byte MENU_WAIT = 6;
  private final static byte MENU_CREDITS = 7;

  /**
   * The constructor replaces this with MENU_LOGO, so the flow starts at the logo.
   */
  private byte menuState = MENU_MAIN;
  public Image image, ballImage, corona;

  /**
   * Updates left in the logo or splash state; the logo uses this initial 20, and the splash gets
   * it reset to 20 when entered.
   */
  private short stateCounter = 20;

  public BitmapFont font;
  public String[] labels;
  public byte cursor = 0;
  /**
   * The cursor runs from cursorMin to cursorMax and wraps at both ends; 0..4 is the main list
   * and 7..10 the quick-play submenu.
   */
  public byte cursorMin = 0, cursorMax = (CURSOR_ABOUT + 1);
  private final static byte CURSOR_PLAY = 0,
                             CURSOR_SOUND = 1,
                             CURSOR_ABOUT = 3;
  /**
   * Horizontal swing of the cursor balls, stepped by cursorDir (+1 or -1) on each main-list
   * update.
   */
  public byte cursorOffset = 0;
  public byte cursorDir = 1;
  /**
   * Which of three 5-pixel-wide frames of ballImage is shown, cycling 0, 1, 2 on each paint.
   */
  public byte ballFrame;
  public long startTime;
  /**
   * Text offset in pixels, from minScrollY up to 0; more negative values bring later lines into
   * view.
   */
  public int scrollY;
  public String[] textLines;

  public int minScrollY;
  public byte scrollSpeed;
  /**
   * Pixel offset of the list while it animates by one line: positive slides toward the previous
   * entry, negative toward the next, and 0 means idle.
   */
  public int slideOffset;
  public int coronaX;
  /**
   * Length of the sound label as loaded, so its on/off suffix can be cut off and replaced.
   */
  public byte soundLabelLength;
  public Image introImage;
  public byte exitStage;

  public MenuScreen() {
    super();
    menuState = MENU_LOGO;
    labels = App.loadStrings("/menu.txt", null, 0, null);
    // labels[5] and labels[6] are the suffixes appended for sound on and sound off.
    soundLabelLength = (byte) labels[CURSOR_SOUND].length();
    StringBuffer buf = new StringBuffer();
    labels[CURSOR_SOUND] = buf.append(labels[CURSOR_SOUND]).append((App.soundOn) ? labels[5] : labels[6]).toString();
    cursor = cursorMin;
  }

  public final void showMenu() {
    this.menuState = MENU_MAIN;
  }

  /**
   * Drops the pending key and puts the cursor back on the main list; music restarts only in the
   * main state, and true is always returned.
   */
  public final boolean tryBack() {
    GameCanvas.instance.pressedKey = 0;
    cursorMin = 0;
    cursorMax = (CURSOR_ABOUT + 1);
    cursor = cursorMin;
    if (menuState == MENU_MAIN) {
      App.playMusic("menu", -1);
    }
    return true;
  }

  public final void load() {
    super.load();
    font = App.textFont;
    ballImage = GameCanvas.loadImage("/balon_t.png");
  }

  public final void unload() {
    super.unload();
    font = null;
    image = corona = null;
    System.gc();
  }

  public final void onEnter() {
  }

  public final void handleKey(int key) {
    try {
      // Any of the key codes at indices 12, 13 and 4 confirms the entry under the cursor; only the
      // main state reacts.
      if (key == GameCanvas.instance.keyCodes[12]
          || key == GameCanvas.instance.keyCodes[13]
           || key == GameCanvas.instance.keyCodes[4]) {
        switch (menuState) {
        case MENU_MAIN:
          switch (cursor) {
          case CURSOR_PLAY:
            // The submenu's range is 7 to 10, and entry 7 stays out of reach while
            // GameSettings.ready is false.
            cursorMin = 7;
            if (!GameSettings.ready) {
              cursorMin++;
            }
            cursorMax = 10;
            cursor = cursorMin;
            break;
          case CURSOR_SOUND:
            App.soundOn = !App.soundOn;
            // The label is cut at soundLabelLength before the new suffix is added, so suffixes do
            // not pile up.
            labels[CURSOR_SOUND] = new StringBuffer().append(labels[CURSOR_SOUND].substring(0, soundLabelLength)).append((App.soundOn) ? labels[5] : labels[6]).toString();
            if (App.soundOn) {
              App.playMusic("menu", -1);
            } else {
              App.stopMusic();
            }
            break;
          case 2: // help
            showText("/help.txt", labels[2]);
            break;
          case CURSOR_ABOUT:
            showText("/about.txt", labels[3]);
            break;
          case 4: // CREDITS
            showCredits();
            break;
          // Submenu entries set app state 1 and then pick a game state; entry 7 enters state 12
          // when GameSettings.state is 12, otherwise state 3.
          case 7:
            App.setState((byte) 1);
            if (GameSettings.state == 12) {
              App.game.changeState((byte) 12);
            } else {
              App.game.changeState((byte) 3);
            }
            break;
          case 8:
            App.setState((byte) 1);
            App.game.changeState((byte) 0);
            break;
          case 9:
            App.setState((byte) 1);
            App.game.changeState((byte) 9);
            break;
          case 10:
            // back to the main list
            cursorMin = 0;
            cursorMax = (CURSOR_ABOUT + 1);
            cursor = cursorMin;
            break;
          }
          break;
        }
      }
      // The key at index 14 leaves help or about text and restores the list's soft keys with no
      // header message.
      if (key == GameCanvas.instance.keyCodes[14]) {
        switch (menuState) {
        case MENU_TEXT:
          menuState = MENU_MAIN;
          App.softKeyBar.setMessage(null);
          App.softKeyBar.setSoftKeys(1);
          break;
        }
      }
    } catch (Exception e) {
    }
  }

  /**
   * Music is stopped and released before the credits image loads; if it cannot load, the app exits
   * at once, otherwise update exits two seconds after startTime.
   */
  public final void showCredits() {
    App.stopMusic();
    App.releaseMusic();
    image = GameCanvas.loadImage("/copy.png");
    startTime = System.currentTimeMillis();
    menuState = MENU_CREDITS;
    if (image == null) {
      GameCanvas.instance.exit(true);
    }
  }

  public final void showText(String file, String title) {
    // Lines are wrapped to the screen width less 10 pixels, matching the 5-pixel left margin used
    // when painting.
    this.textLines = App.loadStrings(file, App.textFont, GameCanvas.instance.getWidth() - 10, null);
    this.menuState = MENU_TEXT;
    this.scrollSpeed = 0;
    // Most negative scroll offset, which lets the last text line reach the bottom of the content
    // area; with short text it is 0, so scrolling stays pinned at 0.
    this.minScrollY = Math.min(0, -(this.textLines.length * App.textFont.lineHeight - App.softKeyBar.contentHeight));
    App.softKeyBar.setSoftKeys(2);
    App.softKeyBar.setMessage(title);
    this.scrollY = 0;

  }

  public final synchronized void update() {
    switch (menuState) {
    case MENU_SPLASH:
      if (image == null) {
        image = GameCanvas.loadImage("/splash.png");
        if (image == null) {
          stateCounter = 0;
        }
      }
      // Post-decrement: the splash lasts until the counter reads 0, and passes straight on when
      // its image failed to load, since the counter was just set to 0.
      if (stateCounter-- == 0) {
        image = null;
        loadIntro();
        menuState = MENU_INTRO;
      }
      break;
    case MENU_LOGO:
      if (image == null) {
        try {
          image = GameCanvas.loadImage("/operador.png");
        } catch (Exception e) {
        }
        if (image == null) {
          stateCounter = 0;
        }
      }
      // With the initial 20 the logo stays for 21 updates; a failed load forces 0 and leaves on
      // this update.
      if (stateCounter-- <= 0)
      {
        image = null;
        menuState = MENU_SPLASH;
        stateCounter = 20;
      }

      break;
    case MENU_INTRO:
      if (introDone()) {
        image = null;
        unloadIntro();
        // The bar shows its waiting message and runs action 0, App.menu.showMenu, on its second
        // paint; until then this screen only paints the bar.
        App.softKeyBar.startAction((byte) 0);
        menuState = MENU_WAIT;
      }
      break;
    case MENU_CREDITS:
      if (System.currentTimeMillis() - startTime > 2000)
      {
        GameCanvas.instance.exit(true);
      }
      break;

    case MENU_MAIN:
      // corona is null on first entry and after unload, so the list layout, music and soft keys
      // are set up again at those times.
      if (corona == null) {
        initList();
        App.playMusic("menu", -1);
        App.softKeyBar.setSoftKeys(1);
        App.softKeyBar.setMessage(null);
      }

      // the cursor balls swing back and forth between -2 and 2
      if (cursorOffset == 2 || cursorOffset == -2) {
        cursorDir = (byte) -cursorDir;
      }
      cursorOffset += cursorDir;

      // Keys 8 and 9 start a slide only when none is running, so a held key moves one entry per
      // finished slide.
      if (GameCanvas.instance.isKeyDown(8) && slideOffset == 0) {
        slideOffset = 2;
      }
      if (GameCanvas.instance.isKeyDown(9) && slideOffset == 0) {
        slideOffset = -2;
      }
      if (slideOffset > 0) {
        // Example: with a 10-pixel line height the offset goes 4, 6, 8, 10 over four updates, and
        // at 10 the cursor steps to the previous entry.
        if ((slideOffset += 2) >= font.lineHeight) {
          slideOffset = 0;
          --cursor;
          // The sound entry is stepped over when sound is unavailable, and that step can then wrap
          // below cursorMin to cursorMax.
          if (cursor == CURSOR_SOUND && !App.soundAvailable) {
            --cursor;
          }
          if (cursor < cursorMin) {
            cursor = cursorMax;
          }
        }
      }
      if (slideOffset < 0) {
        if ((slideOffset -= 2) <= -font.lineHeight) {
          slideOffset = 0;
          ++cursor;
          if (cursor == CURSOR_SOUND && !App.soundAvailable) {
            ++cursor;
          }
          if (cursor > cursorMax) {
            cursor = cursorMin;
            break;
          }
        }
      }

      break;
    case MENU_TEXT:
    // State 5 scrolls the same way as text.
    case 5:
      // Keys 9 and 1 push the speed down to -10, toward later lines; keys 8 and 0 push it up to
      // 10; with neither, the speed moves one step per update toward 0.
      if (GameCanvas.instance.isKeyDown(9)
          || GameCanvas.instance.isKeyDown(1)) {
        if (--scrollSpeed < -10) {
          scrollSpeed = -10;
        }
      } else if (GameCanvas.instance.isKeyDown(8)
                || GameCanvas.instance.isKeyDown(0)) {
        if (++scrollSpeed > 10) {
          scrollSpeed = 10;
        }
      } else if (scrollSpeed > 0) {
        scrollSpeed--;
      } else if (scrollSpeed < 0) {
        scrollSpeed++;
      }
      this.scrollY += scrollSpeed;
      // Clamped between minScrollY and 0, and the speed resets at either end so the text does not
      // bounce.
      if (this.scrollY > 0) {
        this.scrollY = 0;
        scrollSpeed = 0;
      }
      if (this.scrollY < this.minScrollY) {
        this.scrollY = this.minScrollY;
        scrollSpeed = 0;
      }
      break;
    }
  }

  public final synchronized void paint(Graphics g) {
    g.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
    try {
      switch (menuState) {
      case MENU_LOGO:
      case MENU_SPLASH:
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());

        if (image != null) {
          drawCentered(image, g);
        }
        break;
      case MENU_INTRO:
        drawIntro(g);
        break;
      case MENU_MAIN: {
        App.softKeyBar.paint(g);

        // The list is drawn around the cursor entry at listTop plus slideOffset, clipped to the
        // box between listBoxTop and listBoxBottom.
        String str = labels[cursor];
        int yPos = listTop + slideOffset;
        int i = cursor;
        int x = (GameCanvas.instance.getWidth() >> 1);
        int strWidth = this.font.stringWidth(str);
        g.setColor(0);
        int menuHeight = listBoxBottom - listBoxTop;
        g.drawRect(5, listBoxTop, 120, menuHeight);
        g.setColor(0xFFFF00);
        g.drawRect(4, listBoxTop - 1, 120, menuHeight);
        g.setClip(0, listBoxTop, 120, menuHeight - 2);
        // entries from the cursor downwards
        while (yPos < listBoxBottom + 12) {
          str = labels[i];
          if (i != CURSOR_SOUND || App.soundAvailable) {
            this.font.drawString(g, str, x, yPos, Graphics.TOP | Graphics.HCENTER);
            yPos += font.lineHeight;
          }
          i++;
          if (i > cursorMax) {
            i = cursorMin;
          }
        }
        // entries above the cursor
        yPos = listTop + slideOffset;
        // Upward pass: starts one entry above the cursor and stops 12 pixels above the box.
        for (i = cursor; yPos > listBoxTop - 12;) {
          if (--i < cursorMin) {
            i = cursorMax;
          }
          str = labels[i];
          if (i == CURSOR_SOUND && !App.soundAvailable) {
            continue;
          }
          yPos -= this.font.lineHeight;
          this.font.drawString(g, str, x, yPos, Graphics.TOP | Graphics.HCENTER);
        }
        // The balls sit 10 pixels left of the centered cursor label and 5 pixels right of it,
        // moving in opposite directions with cursorOffset.
        int leftX = (x - (strWidth >> 1)) - 10;
        int ballY = (listTop - (ballImage.getHeight() >> 1));

        // A 5 by 5 clip with the image shifted left by 5 * ballFrame shows one frame of the strip.
        g.setClip(leftX + cursorOffset, ballY, 5, 5);
        g.drawImage(ballImage, leftX + cursorOffset - (5 * ballFrame), ballY, 0);
        int rightX = leftX + (strWidth + 15);
        g.setClip(rightX - cursorOffset, ballY, 5, 5);
        g.drawImage(ballImage, rightX - cursorOffset - (5 * ballFrame), ballY, 0);

        ballFrame++;
        if (ballFrame > 2) {
          ballFrame = 0;
        }

        this.drawCorona(g);
      }
      break;
      case MENU_TEXT:
        App.softKeyBar.paint(g);
        g.setClip(0, App.softKeyBar.headerHeight - 2, GameCanvas.instance.getWidth(), App.softKeyBar.contentHeight);
        int yPos = App.softKeyBar.headerHeight - (-this.scrollY % App.textFont.lineHeight);
        int i = -this.scrollY / App.textFont.lineHeight;

        if (i < 0) {
          i = 0;
        }
        // Lines are drawn until the soft-key bar or the end of the text.
        while (yPos < App.softKeyBar.barY && i < textLines.length) {
          this.font.drawString(g, textLines[ i++ ], 5, yPos, 0);
          yPos += App.textFont.lineHeight;
        }
        break;
      case MENU_WAIT:
        App.softKeyBar.paint(g);
        break;
      case MENU_CREDITS:
        g.setColor(0);
        g.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
        this.drawCentered(image, g);
        break;
      }
    } catch (Exception e) {
    }

  }

  private static void drawCentered(Image img, Graphics gg) {
    gg.drawImage(img, (GameCanvas.instance.getWidth() - img.getWidth()) >> 1, (GameCanvas.instance.getHeight() - img.getHeight()) >> 1, 0);
  }

  /**
   * Clears any pending key and locks keys when flag is false.
   */
  public final void setSkippable(boolean flag) {
    GameCanvas.instance.pressedKey = 0;
    GameCanvas.instance.keysLocked = !flag;
  }

  /**
   * Lays out the main list below the corona drawn at y 6: the box runs from 4 pixels under the
   * corona to 4 pixels above the soft-key bar, and listTop, the cursor row, is its midpoint.
   */
  private void initList() {
    if (corona == null) {
      corona = GameCanvas.loadImage("/corona_scr.png");
    }
    coronaX = GameCanvas.instance.getWidth() >> 1;

    int coronaY = 6;
    listBoxTop = coronaY + corona.getHeight() + 4;
    listBoxBottom = App.softKeyBar.barY - 4;
    listTop = (listBoxTop + listBoxBottom) >> 1;
  }
  public int listTop, listBoxTop, listBoxBottom;

  private void drawCorona(Graphics gg) {
    if (corona == null) {
      return;
    }
    gg.setClip(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
    gg.drawImage(corona, coronaX, 6, Graphics.TOP | Graphics.HCENTER);
  }
  public int introTimer;

  private void loadIntro() {
    try {
      introImage = Image.createImage("/m.png");
    } catch (Exception e) {
    }

    // shown for two seconds worth of frames
    this.introTimer = (int) (2L * (1000L / GameCanvas.instance.frameDelay));
  }

  private void unloadIntro() {
    introImage = null;
  }

  /**
   * Counts down one update per call and ends the intro when the count reaches 0 or a key is
   * pending.
   */
  private boolean introDone() {
    if ((--introTimer != 0)
        && GameCanvas.instance.pressedKey == 0)
    {
      return false;
    } else {
      return true;
    }
  }

  private void drawIntro(Graphics gg) {
    gg.setColor(0xFF6600);
    gg.fillRect(0, 0, GameCanvas.instance.getWidth(), GameCanvas.instance.getHeight());
    gg.drawImage(introImage, (GameCanvas.instance.getWidth() - introImage.getWidth()) >> 1,
                  (GameCanvas.instance.getHeight() - introImage.getHeight()) >> 1, 0);
  }

}
