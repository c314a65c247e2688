package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font drawn from a glyph image. The .fnt resource holds the image name (UTF), the line height
 * (byte), the characters in image order (UTF) and a width byte per character; the glyphs stand
 * side by side in one row of the image.
 */
public final class BitmapFont {
  public int lineHeight;
  private Image glyphs;
  private String chars;
  private byte[] widths;
  private short[] offsets;

  public BitmapFont(String file) {
    try {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(file));
      glyphs = Image.createImage(in.readUTF());
      // readByte is signed, so a height above 127 reads as negative.
      lineHeight = in.readByte();
      chars = in.readUTF();
      widths = new byte[chars.length()];
      in.readFully(widths);
      in.close();
      offsets = new short[widths.length];
      // Glyph i starts at the sum of the widths before it: widths 4, 6, 3 give offsets 0, 4, 10.
      for (int i = 1; i < widths.length; i++) {
        offsets[i] = (short) (offsets[i - 1] + widths[i - 1]);
      }
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  public int stringWidth(String s) {
    int w = 0;
    for (int i = s.length() - 1; i >= 0; i--) {
      w += widths[glyph(s.charAt(i))];
    }
    return w;
  }

  /**
   * Anchor bit 1 centres the text on x, bit 2 ends it at x; bit 16 centres it on y, bit 32 puts
   * its bottom on y; 0 is left and top. The caller's clip is kept.
   */
  public void drawString(Graphics g, String s, int x, int y, int anchor) {
    if ((anchor & 1) != 0) {
      // For example, text 30 wide centred on x 100 starts at x 85.
      x -= stringWidth(s) >> 1;
    } else if ((anchor & 2) != 0) {
      x -= stringWidth(s);
    }
    if ((anchor & 16) != 0) {
      // With lineHeight 12 and bit 16, text drawn at y 50 starts at y 44.
      y -= lineHeight >> 1;
    } else if ((anchor & 32) != 0) {
      y -= lineHeight;
    }
    for (int i = 0; i < s.length(); i++) {
      int c = glyph(s.charAt(i));
      g.drawRegion(glyphs, offsets[c], 0, widths[c], lineHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
      x += widths[c];
    }
  }

  public void release() {
    glyphs = null;
  }

  // a character the font lacks is drawn as its first glyph, the space
  private int glyph(char c) {
    int i = chars.indexOf(c);
    return i < 0 ? 0 : i;
  }
}
