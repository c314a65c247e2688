package unnamed;

import app.App;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's canvas: runs the frame loop, hands paint and keys to the screen shown, and reads
 * resources and save slots. Keys arrive on another thread than the loop, so the screen's update,
 * paint, handleKey and show run under this canvas' lock, one at a time.
 */
public final class GameCanvas extends Canvas implements Runnable {
  public static GameCanvas instance;

  /**
   * The frame period in milliseconds: 50 gives about 20 frames a second.
   */
  public int frameDelay = 50;
  /** The last key pressed; screens set it back to 0. */
  public int pressedKey;
  public boolean keysLocked;
  /**
   * 0-4 the digits 2, 8, 4, 6, 5; 8-12 up, down, left, right, fire; 13 left soft key, 14 right
   * soft key (back).
   */
  public int[] keyCodes = new int[15];
  public int startCheck;
  public boolean dirty;

  private final App midlet;
  private BaseScreen screen;
  private boolean running;
  private int keysHeld;
  private int keysTapped;  // pressed since the last frame, held or not

  public GameCanvas(App midlet) {
    instance = this;
    this.midlet = midlet;
    setFullScreenMode(true);
    keyCodes[0] = KEY_NUM2;
    keyCodes[1] = KEY_NUM8;
    keyCodes[2] = KEY_NUM4;
    keyCodes[3] = KEY_NUM6;
    keyCodes[4] = KEY_NUM5;
    // Game actions are mapped to this device's own key codes.
    keyCodes[8] = getKeyCode(UP);
    keyCodes[9] = getKeyCode(DOWN);
    keyCodes[10] = getKeyCode(LEFT);
    keyCodes[11] = getKeyCode(RIGHT);
    keyCodes[12] = getKeyCode(FIRE);
    // Soft keys have no MIDP game action, so fixed codes are used.
    keyCodes[13] = -6;
    keyCodes[14] = -7;
  }

  public void start() {
    running = true;
    new Thread(this).start();
  }

  public void run() {
    while (running) {
      long frameStart = System.currentTimeMillis();
      synchronized (this) {
        if (screen != null) {
          screen.update();
          if (screen.finished) {
            // The screen must clear finished in onReturn, or onReturn runs again on the next
            // frame.
            screen.onReturn();
          }
        }
        // Cleared after update, so a press between two frames is seen by one update even if the
        // key is already released.
        keysTapped = 0;
      }
      // Painting runs outside the lock. serviceRepaints waits for paint, and paint takes this lock
      // on the event thread, so holding the lock here would deadlock.
      repaint();
      serviceRepaints();
      // Sleep for what is left of the frame, at least 1 ms so the key thread gets a turn. For
      // example, 30 ms of work leaves a 20 ms sleep.
      long wait = frameDelay - (System.currentTimeMillis() - frameStart);
      try {
        Thread.sleep(wait > 1 ? wait : 1);
      } catch (InterruptedException e) {
      }
    }
  }

  /** Hides the old screen, dropping its assets, and shows the new one. */
  public synchronized void show(BaseScreen next) {
    if (screen != null) {
      screen.onExit();
      screen.unload();
    }
    screen = next;
    // The layout is set before load so that assets can follow it.
    next.updateLayout();
    next.load();
    next.onEnter();
  }

  protected void paint(Graphics g) {
    synchronized (this) {
      if (screen != null) {
        screen.paint(g);
      }
    }
  }

  protected synchronized void keyPressed(int keyCode) {
    pressedKey = keyCode;
    int bits = keyBits(keyCode);
    keysHeld |= bits;
    keysTapped |= bits;
    // While keys are locked, presses still set keysHeld and keysTapped for isKeyDown; only
    // handleKey is skipped.
    if (!keysLocked && screen != null) {
      screen.handleKey(keyCode);
    }
  }

  protected synchronized void keyReleased(int keyCode) {
    keysHeld &= ~keyBits(keyCode);
  }

  /** True while the key keyCodes[index] is held, and for the frame after a shorter press. */
  public synchronized boolean isKeyDown(int index) {
    return ((keysHeld | keysTapped) & (1 << index)) != 0;
  }

  private int keyBits(int keyCode) {
    int bits = 0;
    for (int i = 0; i < keyCodes.length; i++) {
      if (keyCodes[i] == keyCode) {
        // Entries may share a code, for example if FIRE is the 5 key, so one key can set several
        // bits.
        bits |= 1 << i;
      }
    }
    return bits;
  }

  protected void showNotify() {
    if (screen != null) {
      screen.setFocus(true);
    }
  }

  protected void hideNotify() {
    if (screen != null) {
      screen.setFocus(false);
    }
  }

  /** The whole resource, or null if there is none. */
  public byte[] readBytes(String name) {
    InputStream in = getClass().getResourceAsStream(name);
    if (in == null) {
      return null;
    }
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[512];
      for (int n; (n = in.read(buf)) > 0;) {
        out.write(buf, 0, n);
      }
      in.close();
      return out.toByteArray();
    } catch (IOException e) {
      return null;
    }
  }

  public static Image loadImage(String name) {
    try {
      return Image.createImage(name);
    } catch (Exception e) {
      return null;
    }
  }

  /** The chunks of a save slot, one record each; an empty record is a null chunk; no store gives null. */
  public static byte[][] loadSlotData(String name) {
    try {
      RecordStore rs = RecordStore.openRecordStore(name, false);
      // Record ids run from 1. They are contiguous because saveSlotData rebuilds the store each
      // time.
      byte[][] data = new byte[rs.getNumRecords()][];
      for (int i = 0; i < data.length; i++) {
        byte[] record = rs.getRecord(i + 1);
        // A zero-length chunk reads back as null, just like a null chunk.
        data[i] = record != null && record.length > 0 ? record : null;
      }
      rs.closeRecordStore();
      return data;
    } catch (Exception e) {
      return null;
    }
  }

  public static void saveSlotData(String name, byte[][] data) {
    try {
      // The old store is deleted so record ids restart at 1 and no extra records stay behind. The
      // exception when there is no store is ignored.
      RecordStore.deleteRecordStore(name);
    } catch (Exception e) {
    }
    try {
      RecordStore rs = RecordStore.openRecordStore(name, true);
      for (int i = 0; i < data.length; i++) {
        if (data[i] == null) {
          // An empty record keeps the place of a null chunk, so later chunks keep their indexes.
          rs.addRecord(null, 0, 0);
        } else {
          rs.addRecord(data[i], 0, data[i].length);
        }
      }
      rs.closeRecordStore();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static int readInt(byte[] b, int offset) {
    // Big-endian: bytes 01 02 03 04 give 0x01020304. The &255 stops sign extension of each byte.
    return (b[offset] & 255) << 24 | (b[offset + 1] & 255) << 16 | (b[offset + 2] & 255) << 8 | b[offset + 3] & 255;
  }

  public static void writeInt(int value, byte[] b, int offset) {
    b[offset] = (byte) (value >> 24);
    b[offset + 1] = (byte) (value >> 16);
    b[offset + 2] = (byte) (value >> 8);
    b[offset + 3] = (byte) value;
  }

  /** Stops the loop and the music, and ends the MIDlet. */
  public void exit(boolean unconditional) {
    // The loop ends after the frame in progress.
    running = false;
    midlet.destroyApp(unconditional);
    midlet.notifyDestroyed();
  }
}
