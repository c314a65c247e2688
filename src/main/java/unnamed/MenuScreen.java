package unnamed;

import app.App;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu state machine: operator logo, splash, timed intro, then the scrolling main list, text pages
 * and credits.
 */
public final class MenuScreen extends BaseScreen {

  private final static byte MENU_MAIN = 1;
  private final byte MENU_HELP = 3;
  private final static byte MENU_INTRO = -1;
  private final byte MENU_SPLASH = 0;
  private final static byte MENU_INTRO2 = -2;
  private final byte MENU_GAME = 6;
  private final byte MENU_ABOUT = 7;

  private byte a_menuState = MENU_MAIN;
  public Image a_image, a_imageBall, a_corona;

  private short stateCounter = 20;

  public BitmapFont a_font;
  public String[] a_strings;
  public byte a_cursor = 0;
  /**
   * The cursor runs from a_cursorMin to a_cursorMax and wraps at both ends; 0..4 is the main list
   * and 7..10 the quick-play submenu.
   */
  public byte a_cursorMin = 0, a_cursorMax = (CURSOR_ABOUT + 1);
  private final static byte CURSOR_QUICK = 0,
                             CURSOR_SOUND = 1,
                             CURSOR_ABOUT = 3;
  public byte a_cursorOffset = 0;
  public byte a_cursorDir = 1;
  public byte a_switchBitmaps;
  public long startTime;
  public int a_scrollIncrementY;
  public String[] a_helpData;

  public int a_minY;
  public byte a_scrollOff; // velocity
  public int a_dragOffset;
  public int a_coronaX;
  public byte a_toggleTextLength;
  public Image a_introImage;
  public byte exitStage;

  public MenuScreen() {
    super();
    a_menuState = MENU_INTRO;
    a_strings = App.loadStrings("/menu.txt", null, 0, null);
    // Remembers the length of the bare sound label so the on/off suffix can be cut off and swapped
    // when toggled.
    a_toggleTextLength = (byte) a_strings[CURSOR_SOUND].length();
    StringBuffer buf = new StringBuffer();
    a_strings[CURSOR_SOUND] = buf.append(a_strings[CURSOR_SOUND]).append((App.soundOn) ? a_strings[5] : a_strings[6]).toString();
    a_cursor = a_cursorMin;
  }

  public final void showMenu() {
    this.a_menuState = MENU_MAIN;
  }

  public final boolean tryBack() {
    GameCanvas.instance.pressedKey = 0;
    a_cursorMin = 0;
    a_cursorMax = (CURSOR_ABOUT + 1);
    a_cursor = a_cursorMin;
    if (a_menuState == MENU_MAIN) {
      App.playMusic("menu", -1);
    }
    return true;
  }

  public final void load() {
    super.load();
    a_font = App.textFont;
    a_imageBall = GameCanvas.loadImage("/balon_t.png");
  }

  public final void unload() {
    super.unload();
    a_font = null;
    a_image = a_corona = null;
    System.gc();
  }

  public final void onEnter() {
  }

  public final void handleKey(int key) {
    try {
      if (key == GameCanvas.instance.keyCodes[12]
          || key == GameCanvas.instance.keyCodes[13]
           || key == GameCanvas.instance.keyCodes[4]) {
        switch (a_menuState) {
        case MENU_MAIN:
          switch (a_cursor) {
          case CURSOR_QUICK:
            a_cursorMin = 7;
            // Without a saved game, entry 7 (continue) is left out of the submenu range.
            if (!GameSettings.ready) {
              a_cursorMin++;
            }
            a_cursorMax = 10;
            a_cursor = a_cursorMin;
            break;
          case CURSOR_SOUND:
            App.soundOn = !App.soundOn;
            a_strings[CURSOR_SOUND] = new StringBuffer().append(a_strings[CURSOR_SOUND].substring(0, a_toggleTextLength)).append((App.soundOn) ? a_strings[5] : a_strings[6]).toString();
            if (App.soundOn) {
              App.playMusic("menu", -1);
            } else {
              App.stopMusic();
            }
            break;
          case 2: // help
            showText("/help.txt", a_strings[2]);
            break;
          case CURSOR_ABOUT:
            showText("/about.txt", a_strings[3]);
            break;
          case 4: // CREDITS
            showCredits();
            break;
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
            a_cursorMin = 0;
            a_cursorMax = (CURSOR_ABOUT + 1);
            a_cursor = a_cursorMin;
            break;
          }
          break;
        }
      }
      if (key == GameCanvas.instance.keyCodes[14]) {
        switch (a_menuState) {
        case MENU_HELP:
          a_menuState = MENU_MAIN;
          App.softKeyBar.setMessage((String) null);
          App.softKeyBar.setSoftKeys(1);
          break;
        }
      }
    } catch (Exception e) {
    }
  }

  public final void showCredits() {
    App.stopMusic();
    App.releaseMusic();
    a_image = GameCanvas.loadImage("/copy.png");
    startTime = System.currentTimeMillis();
    a_menuState = MENU_ABOUT;
    if (a_image == null) {
      GameCanvas.instance.exit(true);
    }
  }

  public final void showText(String file, String title) {
    this.a_helpData = App.loadStrings(file, App.textFont, ((Displayable) GameCanvas.instance).getWidth() - 10, null);
    this.a_menuState = MENU_HELP;
    this.a_scrollOff = 0;
    // Most negative scroll offset, which lets the last text line reach the bottom of the content
    // area; with short text it is 0, so scrolling stays pinned at 0.
    this.a_minY = Math.min(0, -(this.a_helpData.length * App.textFont.lineHeight - App.softKeyBar.contentHeight));
    App.softKeyBar.setSoftKeys(2);
    App.softKeyBar.setMessage(title);
    this.a_scrollIncrementY = 0;

  }

  public final synchronized void update() {
    switch (a_menuState) {
    case MENU_SPLASH:
      if (a_image == null) {
        a_image = GameCanvas.loadImage("/splash.png");
        if (a_image == null) {
          stateCounter = 0;
        }
      }
      // The post-decrement means 20 gives 21 frames; a missing image sets 0 and moves on at once.
      if (stateCounter-- == 0) {
        a_image = null;
        loadIntro();
        a_menuState = MENU_INTRO2;
      }
      break;
    case MENU_INTRO:
      if (a_image == null) {
        try {
          a_image = GameCanvas.loadImage("/operador.png");
        } catch (Exception e) {
        }
        if (a_image == null) {
          stateCounter = 0;
        }
      }
      // Uses <= where the splash case uses ==, so a counter already below zero still leads on.
      if (stateCounter-- <= 0)
      {
        a_image = null;
        a_menuState = MENU_SPLASH;
        stateCounter = 20;
      }

      break;
    case MENU_INTRO2:
      if (introDone()) {
        a_image = null;
        unloadIntro();
        App.softKeyBar.startAction((byte) 0);
        // The first menu is then opened by the soft-key bar's deferred action 0.
        a_menuState = MENU_GAME;
      }
      break;
    case MENU_ABOUT:
      long n = (System.currentTimeMillis() - startTime);
      if (n > 2000)
      {
        GameCanvas.instance.exit(true);
      }
      break;

    case MENU_MAIN:
      if (a_corona == null) {
        initList();
        App.playMusic("menu", -1);
        App.softKeyBar.setSoftKeys(1);
        App.softKeyBar.setMessage((String) null);
      }

      // the cursor balls swing back and forth between -2 and 2
      if (a_cursorOffset == 2 || a_cursorOffset == -2) {
        a_cursorDir = (byte) -a_cursorDir;
      }
      a_cursorOffset += a_cursorDir;

      // A key press starts a 2 px slide; the cursor moves only after the slide covers one font
      // line, and new presses are ignored until then.
      if (GameCanvas.instance.isKeyDown(8) && a_dragOffset == 0) {
        a_dragOffset = 2;
      }
      if (GameCanvas.instance.isKeyDown(9) && a_dragOffset == 0) {
        a_dragOffset = -2;
      }
      if (a_dragOffset > 0) {
        if ((a_dragOffset += 2) >= a_font.lineHeight) {
          a_dragOffset = 0;
          --a_cursor;
          // The sound entry is skipped when no sound is available; at index 1 the step lands on 0
          // or 2, so the wrap checks still hold.
          if (a_cursor == CURSOR_SOUND && !App.soundAvailable) {
            --a_cursor;
          }
          if (a_cursor < a_cursorMin) {
            a_cursor = a_cursorMax;
          }
        }
      }
      if (a_dragOffset < 0) {
        if ((a_dragOffset -= 2) <= -a_font.lineHeight) {
          a_dragOffset = 0;
          ++a_cursor;
          if (a_cursor == CURSOR_SOUND && !App.soundAvailable) {
            ++a_cursor;
          }
          if (a_cursor > a_cursorMax) {
            a_cursor = a_cursorMin;
            break;
          }
        }
      }

      break;
    case MENU_HELP:
    case 5:
      if (GameCanvas.instance.isKeyDown(9)
          || GameCanvas.instance.isKeyDown(1)) {
        // Holding a key speeds scrolling up to 10 px per frame; letting go eases it back to 0 one
        // step per frame.
        if (--a_scrollOff < -10) {
          a_scrollOff = -10;
        }
      } else if (GameCanvas.instance.isKeyDown(8)
                || GameCanvas.instance.isKeyDown(0)) {
        if (++a_scrollOff > 10) {
          a_scrollOff = 10;
        }
      } else if (a_scrollOff > 0) {
        a_scrollOff--;
      } else if (a_scrollOff < 0) {
        a_scrollOff++;
      }
      this.a_scrollIncrementY += a_scrollOff;
      // Clamped between a_minY and 0, and the speed resets at either end so the text does not
      // bounce.
      if (this.a_scrollIncrementY > 0) {
        this.a_scrollIncrementY = 0;
        a_scrollOff = 0;
      }
      if (this.a_scrollIncrementY < this.a_minY) {
        this.a_scrollIncrementY = this.a_minY;
        a_scrollOff = 0;
      }
      break;
    }
  }

  public final synchronized void paint(Graphics g) {
    g.setClip(0, 0, ((Displayable) GameCanvas.instance).getWidth(), ((Displayable) GameCanvas.instance).getHeight());
    try {
      switch (a_menuState) {
      case MENU_INTRO:
      case MENU_SPLASH:
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, ((Displayable) GameCanvas.instance).getWidth(), ((Displayable) GameCanvas.instance).getHeight());

        if (a_image != null) {
          drawCentered(a_image, g);
        }
        break;
      case MENU_INTRO2:
        drawIntro(g);
        break;
      case MENU_MAIN: {
        App.softKeyBar.paint(g);

        String str = a_strings[a_cursor];
        int yPos = listTop + a_dragOffset;
        int i = a_cursor;
        int x = (((Displayable) GameCanvas.instance).getWidth() >> 1);
        int strWidth = this.a_font.stringWidth(str);
        g.setColor(0);
        int menuHeight = listBoxBottom - listBoxTop;
        g.drawRect(5, listBoxTop, 120, menuHeight);
        g.setColor(0xFFFF00);
        g.drawRect(4, listBoxTop - 1, 120, menuHeight);
        g.setClip(0, listBoxTop, 120, menuHeight - 2);
        // entries from the cursor downwards
        while (yPos < listBoxBottom + 12) {
          str = a_strings[i];
          if (i != CURSOR_SOUND || App.soundAvailable) {
            this.a_font.drawString(g, str, x, yPos, Graphics.TOP | Graphics.HCENTER);
            yPos += a_font.lineHeight;
          }
          i++;
          if (i > a_cursorMax) {
            i = a_cursorMin;
          }
        }
        // entries above the cursor
        yPos = listTop + a_dragOffset;
        // Rows above the cursor go upward in reverse order; a skipped sound entry takes no space.
        for (i = a_cursor; yPos > listBoxTop - 12;) {
          if (--i < a_cursorMin) {
            i = a_cursorMax;
          }
          str = a_strings[i];
          if (i == CURSOR_SOUND && !App.soundAvailable) {
            continue;
          }
          yPos -= this.a_font.lineHeight;
          this.a_font.drawString(g, str, x, yPos, Graphics.TOP | Graphics.HCENTER);
        }
                           int leftX = (x - (strWidth >> 1)) - 10;
                           int yy = (listTop - (a_imageBall.getHeight() >> 1));
        
                           g.setClip(leftX + a_cursorOffset, yy, 5, 5);
                           // The ball image holds 5 px wide frames side by side; the clip shows
                           // one and the offset picks frame 0..2.
                           g.drawImage(a_imageBall, leftX + a_cursorOffset - (5 * a_switchBitmaps), yy, 0);
                           int offX = leftX + (strWidth + 15);
                           g.setClip(offX - a_cursorOffset, yy, 5, 5);
                           g.drawImage(a_imageBall, offX - a_cursorOffset - (5 * a_switchBitmaps), yy, 0);
        
                           a_switchBitmaps++;
                           if (a_switchBitmaps > 2) {
                           a_switchBitmaps = 0;
                           }
                           
                           this.drawCorona(g);
      }
      break;
      case MENU_HELP:
        App.softKeyBar.paint(g);
        g.setClip(0, App.softKeyBar.headerHeight - 2, ((Displayable) GameCanvas.instance).getWidth(), App.softKeyBar.contentHeight);
        // Example: offset -25 with a 10 px line draws from row 2, starting 5 px above the header
        // edge, where the clip hides it.
        int yPos = App.softKeyBar.headerHeight - (-this.a_scrollIncrementY % App.textFont.lineHeight);
        int i = -this.a_scrollIncrementY / App.textFont.lineHeight;

        if (i < 0) {
          i = 0;
        }
        while (yPos < App.softKeyBar.barY && i < a_helpData.length) {
          this.a_font.drawString(g, a_helpData[ i++ ], 5, yPos, 0);
          yPos += App.textFont.lineHeight;
        }
        break;
      case MENU_GAME:
        App.softKeyBar.paint(g);
        break;
      case MENU_ABOUT:
        g.setColor(0);
        g.fillRect(0, 0, ((Displayable) GameCanvas.instance).getWidth(), ((Displayable) GameCanvas.instance).getHeight());
        this.drawCentered(a_image, g);
        break;
      }
    } catch (Exception e) {
    }

  }

  private static void drawCentered(Image img, Graphics gg) {
    gg.drawImage(img, (((Displayable) GameCanvas.instance).getWidth() - img.getWidth()) >> 1, (((Displayable) GameCanvas.instance).getHeight() - img.getHeight()) >> 1, 0);
  }

  public final void setSkippable(boolean flag) {
    GameCanvas.instance.pressedKey = 0;
    GameCanvas.instance.keysLocked = !flag;
  }

  private void initList() {
    if (a_corona == null) {
      a_corona = GameCanvas.loadImage("/corona_scr.png");
    }
    a_coronaX = ((Displayable) GameCanvas.instance).getWidth() >> 1;
    a_corona.getHeight();

    int coronaY = 6;
    listBoxTop = coronaY + a_corona.getHeight() + 4;
    listBoxBottom = App.softKeyBar.barY - 4;
    listTop = (listBoxTop + listBoxBottom) >> 1;
  }
  public int listTop, listBoxTop, listBoxBottom;

  private void drawCorona(Graphics gg) {
    if (a_corona == null) {
      return;
    }
    gg.setClip(0, 0, ((Displayable) GameCanvas.instance).getWidth(), ((Displayable) GameCanvas.instance).getHeight());
    gg.drawImage(a_corona, a_coronaX, 6, Graphics.TOP | Graphics.HCENTER);
  }
  public int a_introTimer;

  private void loadIntro() {
    try {
      a_introImage = Image.createImage("/m.png");
    } catch (Exception e) {
    }

    // shown for two seconds worth of frames
    this.a_introTimer = (int) (2L * (1000L / GameCanvas.instance.frameDelay));
  }

  private void unloadIntro() {
    a_introImage = null;
  }

  private boolean introDone() {
    // Ends when the timer reaches exactly zero or any key is pressed.
    if ((--a_introTimer != 0)
        && GameCanvas.instance.pressedKey == 0)
    {
      return false;
    } else {
      return true;
    }
  }

  private void drawIntro(Graphics gg) {
    gg.setColor(0xFF6600);
    gg.fillRect(0, 0, ((Displayable) GameCanvas.instance).getWidth(), ((Displayable) GameCanvas.instance).getHeight());
    gg.drawImage(a_introImage, (((Displayable) GameCanvas.instance).getWidth() - a_introImage.getWidth()) >> 1,
                  (((Displayable) GameCanvas.instance).getHeight() - a_introImage.getHeight()) >> 1, 0);
  }

}
