package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet. Its descriptor holds the image name (UTF), a frame count (short) and per frame
 * a sprite id, x, y, width and height (shorts); frames are drawn by index.
 */
public final class IdMapper {

  /** One frame's place in the sheet image. */
  public static final class Frame {
    public short id, x, y, width, height;
  }

  public Frame[] frames;
  private Image image;

  public IdMapper load(String name) throws IOException {
    InputStream res = getClass().getResourceAsStream(name);
    if (res == null) {
      // A missing resource is reported with its name.
      throw new IOException(name);
    }
    DataInputStream in = new DataInputStream(res);
    image = Image.createImage(in.readUTF());
    // The count is a signed short; a value above 32767 reads as negative and the array cannot be
    // made.
    frames = new Frame[in.readShort()];
    for (int i = 0; i < frames.length; i++) {
      Frame f = frames[i] = new Frame();
      f.id = in.readShort();
      f.x = in.readShort();
      f.y = in.readShort();
      f.width = in.readShort();
      f.height = in.readShort();
    }
    in.close();
    return this;
  }

  /** The frame index of a sprite id, or -1 when the sheet has none. */
  public int mapId(short id) {
    // The search runs from the end, so with duplicate ids the last frame wins.
    for (int i = frames.length - 1; i >= 0; i--) {
      if (frames[i].id == id) {
        return i;
      }
    }
    return -1;
  }

  public void draw(Graphics g, int frame, int x, int y, int flags) {
    // frame must be a valid index; the -1 from mapId throws here.
    Frame f = frames[frame];
    g.drawRegion(image, f.x, f.y, f.width, f.height, flags, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public void unload() {
    // After unload, mapId and draw need load again.
    image = null;
    frames = null;
  }
}
