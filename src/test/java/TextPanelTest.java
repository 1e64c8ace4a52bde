/*
 * Checks TextPanel without the game loop: the phone boots with no MIDlet, and one GameState canvas
 * exists only so that its key and pointer handlers set the shared key bits. Each stepped frame
 * reads the keys and then calls updateScroll, whose true result means the panel reached its end.
 * The tests compare wrapped lines, pixels drawn for style codes, the scroll bar and the narrower
 * rewrap of mode 0, and count the frames or presses each mode needs to end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class TextPanelTest
{
  private static GameState keys;

  @BeforeClass
  public static void phone()
  {
    // Booted but not started, so no game loop runs and frames are stepped by hand.
    Phone.boot();
    keys = new GameState();
  }

  /** One frame of the game loop for this panel alone. */
  private static boolean frame(TextPanel panel)
  {
    // Reading the keys first makes the presses since the previous frame count in this one.
    GameState.readKeys();
    return panel.updateScroll();
  }

  private static boolean press(TextPanel panel, int keyCode)
  {
    // The key is both pressed and held during the one frame stepped between these calls.
    keys.keyPressed(keyCode);
    boolean done = frame(panel);
    keys.keyReleased(keyCode);
    return done;
  }

  /** Ten lines in a box three lines high. */
  private static TextPanel tenLines(int mode)
  {
    TextPanel panel = new TextPanel(mode, 100, 40, -1, 0, 0, 0);
    // A bar breaks a line as a newline does.
    panel.setText("0|1|2|3|4|5|6|7|8|9");
    return panel;
  }

  private static int[] paint(TextPanel panel, int width, int height)
  {
    // A new mutable image is white, so pixels left untouched read 0xffffffff.
    Image image = Image.createImage(width, height);
    panel.paintAt(image.getGraphics(), 0, 0, width, height, Graphics.TOP | Graphics.LEFT);
    int[] rgb = new int[width * height];
    image.getRGB(rgb, 0, width, 0, 0, width, height);
    return rgb;
  }

  @Test
  public void wrapsToTheWidthAndBreaksAtNewlineAndBar()
  {
    TextPanel panel = new TextPanel(1, 40, 200, -1, 0, 0, 0);
    panel.setText("one two three four|x\ny|");
    int count = panel.lines.length;
    // The trailing bar gives a final empty line.
    assertArrayEquals(new String[] {"x", "y", ""}, java.util.Arrays.copyOfRange(panel.lines, count - 3, count));
    String joined = "";
    // The panel's font size is set so that stringWidth measures as the panel does.
    GameUtil.setFont(panel.fontSize);
    for (int i = 0; i < count - 3; i++)
    {
      assertTrue(panel.lines[i], GameUtil.stringWidth(panel.lines[i]) <= 40);
      joined += panel.lines[i];
    }
    assertTrue(count > 4);
    // The wrapped pieces keep their spaces, since joined they give back the original text.
    assertEquals("one two three four", joined);
  }

  @Test
  public void styleCodesDrawTheirMaskInTheBackgroundColour()
  {
    int width = 80;
    TextPanel plain = new TextPanel(1, width, 30, 0xffff0000, 0, 0, 0);
    plain.setText("Hi`sN");
    // These red pixels are the bare glyphs that each styled case is compared with.
    int[] glyph = paint(plain, width, 30);
    // 495 sets every bit but 4, giving all eight neighbours; 170 sets bits 1, 3, 5 and 7, giving
    // up, left, right and down.
    int[] masks = {256, 495, 170};
    String[] codes = {"S", "A", "C"};
    for (int m = 0; m < masks.length; m++)
    {
      TextPanel styled = new TextPanel(1, width, 30, 0xffff0000, 0, 0, 0);
      styled.setText("`s" + codes[m] + "Hi");
      int[] rgb = paint(styled, width, 30);
      for (int i = 0; i < rgb.length; i++)
      {
        boolean copy = false;
        for (int bit = 0; bit < 9; bit++)
        {
          // The pixel that a copy drawn at this bit's offset would carry here, with dx = bit % 3 -
          // 1 and dy = bit / 3 - 1.
          int from = i - (bit % 3 - 1) - (bit / 3 - 1) * width;
          copy |= (masks[m] & (1 << bit)) != 0 && from >= 0 && from < rgb.length && glyph[from] == 0xffff0000;
        }
        // Glyph pixels stay red, copies show as 0xff000000 because the background 0 is drawn as
        // 0x000000, and the rest stays white.
        int expected = glyph[i] == 0xffff0000 ? 0xffff0000 : copy ? 0xff000000 : 0xffffffff;
        assertEquals(codes[m] + " at " + i % width + "," + i / width, Integer.toHexString(expected), Integer.toHexString(rgb[i]));
      }
    }
  }

  @Test
  public void modeZeroOverflowWrapsAgainNarrowerWithAScrollBar()
  {
    TextPanel panel = new TextPanel(0, 100, 40, -1, 0, 0, 0);
    String text = "";
    for (int i = 0; i < 40; i++)
      text += i % 7 == 6 ? "`cFF0000x`cFFFFFF" : "wxyz";
    panel.setText(text);
    // Overflow narrows the text to 95 pixels, and the scroll bar shows at x 97 in row 0.
    assertEquals(95, panel.visibleWidth);
    GameUtil.setFont(panel.fontSize);
    for (int i = 0; i < panel.lines.length; i++)
      assertTrue(panel.lines[i], GameUtil.stringWidth(panel.lines[i]) <= 95);
    int[] rgb = paint(panel, 100, 40);
    assertEquals(0xff666666, rgb[97]);
    // Drawn as the same text wrapped once at 95 pixels: the codes' spans belong to the second wrap.
    TextPanel narrow = new TextPanel(1, 95, 40, -1, 0, 0, 0);
    narrow.setText(text);
    int[] expected = paint(narrow, 100, 40);
    // Only the whole lines that fit in 40 pixels are compared, left of the bar.
    int page = 40 / (GameUtil.fontHeight + 2) * (GameUtil.fontHeight + 2);
    for (int i = 0; i < page * 100; i++)
      if (i % 100 < 95)
        assertEquals(i % 100 + "," + i / 100, expected[i], rgb[i]);
  }

  private static int framesToEnd(TextPanel panel)
  {
    // Counts frames until updateScroll returns true, capped at 1000, so a panel that never ends
    // gives 1000.
    int frames = 1;
    while (!frame(panel) && frames < 1000)
      frames++;
    return frames;
  }

  @Test
  public void modeZeroScrollsByHeldLineKeyAndDragAndEndsOnPageDownAtTheEnd()
  {
    TextPanel held = tenLines(0);
    // A single press at the start does not end the panel.
    assertFalse(press(held, Canvas.KEY_NUM6));
    // Holding 8 for 30 frames scrolls to the end, so the next press of 6 ends the panel.
    keys.keyPressed(Canvas.KEY_NUM8);
    for (int i = 0; i < 30; i++)
      frame(held);
    keys.keyReleased(Canvas.KEY_NUM8);
    assertTrue("a held key repeats to the end", press(held, Canvas.KEY_NUM6));

    TextPanel dragged = tenLines(0);
    // Dragging from y 200 to y 0 scrolls far enough to reach the end.
    keys.pointerPressed(10, 200);
    frame(dragged);
    keys.pointerDragged(10, 0);
    frame(dragged);
    keys.pointerReleased(10, 0);
    assertTrue("dragged to the end", press(dragged, Canvas.KEY_NUM6));
  }

  @Test
  public void modeOnePagesAndModeTwoScrollsByItselfFasterOrStopped()
  {
    GameUtil.setFont(8);
    int line = GameUtil.fontHeight + 2;
    // The page is 40 pixels rounded down to whole lines.
    int page = 40 / line * line;
    TextPanel paged = tenLines(1);
    int presses = 1;
    while (!press(paged, Canvas.KEY_NUM5))
      presses++;
    // This is the ceiling of ten lines over a page: with fontHeight 11 the line is 13, the page
    // 39, and (130 + 38) / 39 is 4.
    assertEquals((10 * line + page - 1) / page, presses);

    // Mode 2 ends after one frame per pixel of box plus text height; holding 8 runs it four times
    // faster, rounded up, and holding 2 stops it until the cap.
    assertEquals(40 + 10 * line, framesToEnd(tenLines(2)));
    keys.keyPressed(Canvas.KEY_NUM8);
    assertEquals((40 + 10 * line + 3) / 4, framesToEnd(tenLines(2)));
    keys.keyReleased(Canvas.KEY_NUM8);
    keys.keyPressed(Canvas.KEY_NUM2);
    assertEquals(1000, framesToEnd(tenLines(2)));
    keys.keyReleased(Canvas.KEY_NUM2);
  }
}
