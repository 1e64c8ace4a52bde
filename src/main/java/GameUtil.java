/*
 * Loads game data from paks, which are length-prefixed byte entries in a resource, and turns bytes
 * into text and lines. It draws rectangles, aligned text and images with one shared font, keeps a
 * six-int record and a fourteen-int record in a save store, and posts scores over HTTP. openPak
 * fills the shared pak array, and readEntry and loadImage read it by index until release drops it,
 * so those two need an openPak first. setFont changes font and fontHeight together, and drawText
 * and stringWidth use whichever was set last.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static helpers: paks, text, fonts, drawing, the save store and the network.
 */
public final class GameUtil
{
  public static MIDlet midlet;
  /**
   * Entries of the last pak opened; null before the first openPak and after release.
   */
  public static byte[][] pak;
  private static RecordStore save;
  public static Font font = Font.getDefaultFont();
  /**
   * Kept in step with font by setFont; menu rows and text alignment read it.
   */
  public static int fontHeight = font.getHeight();
  /**
   * GameState's loop adds one per unpaused frame, and the tests wait on it to count frames.
   */
  public static int frame;
  /**
   * The title music is read whole when the class initialises and then held for the program's life.
   */
  public static byte[] musicTrack = readAll(GameUtil.class.getResourceAsStream("/title.mid"));

  /**
   * Reads one byte at a time until read returns -1, then closes the stream; an IOException becomes
   * an unchecked RuntimeException carrying only its message text.
   */
  private static byte[] readAll(InputStream in)
  {
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int b = in.read(); b >= 0; b = in.read())
        out.write(b);
      in.close();
      return out.toByteArray();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * A pak is an int entry count, then each entry as an int length and that many bytes, as
   * DataInputStream reads them.
   */
  public static void openPak(String path)
  {
    try
    {
      DataInputStream in = new DataInputStream(GameUtil.class.getResourceAsStream(path));
      // The count comes first, so the array is sized before any entry is read: a count of 2, then
      // length 3 with three bytes and length 1 with one byte, gives a 3-byte and a 1-byte entry.
      pak = new byte[in.readInt()][];
      for (int i = 0; i < pak.length; i++)
      {
        pak[i] = new byte[in.readInt()];
        // On a pak shorter than its lengths claim, readFully throws EOFException, which the catch
        // turns into a RuntimeException.
        in.readFully(pak[i]);
      }
      in.close();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  public static byte[] readEntry(int i)
  {
    // Returns the stored array itself, indexed from 0.
    return pak[i];
  }

  public static Image loadImage(int i)
  {
    // Decodes the whole entry as an encoded image.
    return Image.createImage(pak[i], 0, pak[i].length);
  }

  public static void release()
  {
    // After this, readEntry and loadImage need another openPak.
    pak = null;
  }

  public static String readFileEntry(String path, int i)
  {
    // This replaces the shared pak, and release then clears it, so any pak open before the call is
    // gone afterwards.
    openPak(path);
    String s = decodeText(readEntry(i));
    release();
    return s;
  }

  public static String decodeText(byte[] bytes)
  {
    try
    {
      // Every MIDP supports UTF-8, so the catch is not expected to run.
      return new String(bytes, "UTF-8");
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * For "a\n\nb": end 1 adds "a" and sets start to 2, end 2 adds "", and when indexOf returns -1
   * the tail "b" is added. A trailing separator yields a final "", and an empty s yields one "",
   * never zero parts.
   */
  public static String[] split(String s, char c)
  {
    Vector parts = new Vector();
    int start = 0;
    for (int end = s.indexOf(c); end >= 0; end = s.indexOf(c, start))
    {
      parts.addElement(s.substring(start, end));
      start = end + 1;
    }
    parts.addElement(s.substring(start));
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  public static int clamp(int v, int lo, int hi)
  {
    // For example, clamp(-1, 0, 9) is 0 and clamp(12, 0, 9) is 9.
    return v < lo ? lo : v > hi ? hi : v;
  }

  public static void setFont(int size)
  {
    // fontHeight must be refreshed along with the font, because layouts computed later read it.
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);
    fontHeight = font.getHeight();
  }

  public static int stringWidth(String s)
  {
    return font.stringWidth(s);
  }

  /**
   * Fills with the ARGB colour unless its alpha is 0.
   */
  public static void fillRect(Graphics g, int x, int y, int w, int h, int argb)
  {
    // A colour of 0 means no fill; setColor keeps only the low 24 bits, so any nonzero alpha draws
    // opaque, e.g. 0xff000080 fills 0x000080.
    if ((argb >>> 24) == 0)
      return;
    g.setColor(argb);
    g.fillRect(x, y, w, h);
  }

  public static void drawRect(Graphics g, int x, int y, int w, int h, int thickness, int argb)
  {
    // Four strips along the top, bottom, left and right; the outline lies inside the w by h box,
    // and the corners are painted twice.
    fillRect(g, x, y, w, thickness, argb);
    fillRect(g, x, y + h - thickness, w, thickness, argb);
    fillRect(g, x, y, thickness, h, argb);
    fillRect(g, x + w - thickness, y, thickness, h, argb);
  }

  /**
   * Style bit 3 * (dy + 1) + (dx + 1) draws a copy in the background's colour at that offset,
   * under the text.
   */
  public static void drawText(Graphics g, String s, int color, int background, int x, int y, int w,
                              int h, int style, int anchor)
  {
    // The box is filled first, so the text and its copies are drawn over it.
    fillRect(g, x, y, w, h, background);
    g.setFont(font);
    // Only alignX and alignY place the text inside the box; the strings themselves are drawn
    // TOP|LEFT at that point.
    int textX = alignX(stringWidth(s), x, w, anchor);
    int textY = alignY(fontHeight, y, h, anchor);
    // setColor drops the alpha, so a background of 0 skips the fill yet draws the copies in
    // 0x000000.
    g.setColor(background);
    // Style 256 is bit 8, which gives dx = 8 % 3 - 1 = 1 and dy = 8 / 3 - 1 = 1: one copy down and
    // right by a pixel. Bit 4 would draw a copy straight under the text.
    for (int bit = 0; bit < 9; bit++)
      if ((style & (1 << bit)) != 0)
        g.drawString(s, textX + bit % 3 - 1, textY + bit / 3 - 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(color);
    g.drawString(s, textX, textY, Graphics.TOP | Graphics.LEFT);
  }

  public static void drawImage(Graphics g, Image img, int x, int y, int w, int h, int transform,
                               int align)
  {
    // Sprite transforms 4 to 7 turn the image a quarter, swapping its width and height.
    int imageWidth = (transform & 4) == 0 ? img.getWidth() : img.getHeight();
    int imageHeight = (transform & 4) == 0 ? img.getHeight() : img.getWidth();
    // The whole image is drawn with the transform, placed by its turned size so that centring
    // stays right after a quarter turn.
    g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform,
                 alignX(imageWidth, x, w, align), alignY(imageHeight, y, h, align),
                 Graphics.TOP | Graphics.LEFT);
  }

  /**
   * HCENTER wins over RIGHT, and neither gives x; w 30, x 0 and width 100 with HCENTER gives 35,
   * and odd differences round toward zero.
   */
  public static int alignX(int w, int x, int width, int align)
  {
    if ((align & Graphics.HCENTER) != 0)
      return x + (width - w) / 2;
    return (align & Graphics.RIGHT) != 0 ? x + width - w : x;
  }

  /**
   * BOTTOM with h 12, y 10 and height 40 gives 38; VCENTER wins over BOTTOM.
   */
  public static int alignY(int h, int y, int height, int align)
  {
    if ((align & Graphics.VCENTER) != 0)
      return y + (height - h) / 2;
    return (align & Graphics.BOTTOM) != 0 ? y + height - h : y;
  }

  /**
   * The save store, opened on first use (this emulator readies record stores only once startApp
   * has run) and made on the first run; records added to a new store get the ids 1 and 2.
   */
  private static RecordStore store() throws RecordStoreException
  {
    if (save == null)
    {
      save = RecordStore.openRecordStore("save", true);
      if (save.getNumRecords() == 0)
      {
        // Zeroed records of 24 and 56 bytes hold six and fourteen ints, which read 0 until they
        // are set; the order of adding decides which gets id 1 and which id 2.
        save.addRecord(new byte[6 * 4], 0, 6 * 4);
        save.addRecord(new byte[14 * 4], 0, 14 * 4);
      }
    }
    return save;
  }

  /**
   * Int entry i of a save record, four bytes big-endian.
   */
  public static int getRecordInt(int record, int i)
  {
    try
    {
      // The whole record is fetched on every call, and an i past the record's int count throws.
      // Bytes 00 00 01 2C give 300; only the top byte keeps its sign, so FF FF FF FE gives -2.
      byte[] b = store().getRecord(record);
      return (b[i * 4] << 24) | ((b[i * 4 + 1] & 0xff) << 16) | ((b[i * 4 + 2] & 0xff) << 8)
        | (b[i * 4 + 3] & 0xff);
    }
    catch (RecordStoreException e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  public static void setRecordInt(int record, int i, int v)
  {
    try
    {
      RecordStore store = store();
      byte[] b = store.getRecord(record);
      // k 0 writes bits 24 to 31, so v 300 becomes 00 00 01 2C; the whole record is written back,
      // and its other ints stay as they were.
      for (int k = 0; k < 4; k++)
        b[i * 4 + k] = (byte) (v >> (24 - 8 * k));
      store.setRecord(record, b, 0, b.length);
    }
    catch (RecordStoreException e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * The check text of a score line: the hex digits of its UTF-8 bytes.
   */
  public static String encode(String s)
  {
    try
    {
      byte[] bytes = s.getBytes("UTF-8");
      StringBuffer hex = new StringBuffer();
      for (int i = 0; i < bytes.length; i++)
        hex.append(Integer.toHexString((bytes[i] & 0xff) | 0x100).substring(1));
      return hex.toString();
    }
    catch (IOException e)
    {
      throw new RuntimeException(e.toString());
    }
  }

  /**
   * POSTs body to url; returns the number the server answers, or -1 with no answer.
   */
  public static int httpPost(String body, String url)
  {
    try
    {
      HttpConnection c = (HttpConnection) Connector.open(url);
      // The method must be set before the output stream is opened.
      c.setRequestMethod(HttpConnection.POST);
      OutputStream out = c.openOutputStream();
      out.write(body.getBytes("UTF-8"));
      out.close();
      // Opening the input sends the request; the reply is read whole.
      String answer = decodeText(readAll(c.openInputStream()));
      c.close();
      // The reply is trimmed and parsed, and a non-numeric answer or any connection or I/O failure
      // ends in the catch as -1.
      return Integer.parseInt(answer.trim());
    }
    catch (Exception e)
    {
      return -1;
    }
  }

  public static void openUrl(String url)
  {
    try
    {
      // The boolean result is ignored, and an IOException is swallowed, so a URL the platform
      // cannot open does nothing.
      midlet.platformRequest(url);
    }
    catch (IOException e)
    {
    }
  }
}
