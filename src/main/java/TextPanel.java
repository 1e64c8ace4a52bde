/*
 * Wraps a string into lines that fit a width, recording inline format codes as spans. It then
 * paints a clipped window of those lines, with a scroll bar when they overflow, and moves the
 * window from keys or touch. setText must run before paintBody or updateScroll because it sets the
 * lines, spans and heights they use. Mode 0 scrolls freely, mode 1 pages, and mode 2 auto-scrolls
 * and restarts from below. Flag bit 1 sizes the width to the widest line, bit 2 shrinks the view
 * to short content, and bit 4 makes the view as tall as the content.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class TextPanel
{

  // Key masks: line up, line down, page up, page down
  public static final int SCROLL_KEYS[] = {0x1004, 0x2100, 0x4010, 0x58060};
  public int keys[];
  public int mode;
  private boolean overflowed;
  public int textWidth;
  public int viewHeight;
  private int maxWidth;
  private int maxHeight;
  public String lines[];
  private int pageSize;
  private int lineHeight;
  private int contentHeight;
  public int visibleWidth;
  public int fillColor;
  public int textColor;
  public int bgColor;
  public int scrollTrackColor;
  public int scrollThumbColor;
  public int flags;
  public int fontStyle;
  public int textAnchor;
  public int scrollStep;
  private int holdFrames;
  private int scrollOffset;
  /**
   * Each span holds {line index, character offset in that line, style, color, background}; the
   * format applies from that offset onward.
   */
  private int colorSpans[][];
  public int fontSize;
  public int dragOrigin;
  public int touchStart;

  public TextPanel(int mode, int maxWidth, int maxHeight, int textColor, int bgColor, 
                    int fillColor, int flags)
  {
    keys = SCROLL_KEYS;
    scrollTrackColor = 0xff666666;
    scrollThumbColor = 0xffaaaaaa;
    fontStyle = 0;
    textAnchor = Graphics.TOP | Graphics.LEFT;
    scrollStep = 1;
    holdFrames = 0;
    fontSize = 8;
    this.mode = mode;
    this.maxWidth = maxWidth;
    this.maxHeight = maxHeight;
    this.textColor = textColor;
    this.bgColor = bgColor;
    this.fillColor = fillColor;
    this.flags = flags;
    colorSpans = new int[0][];
  }

  public final void setText(String s)
  {
    // The caller's font is saved and restored at the end because widths here are measured in this
    // panel's fontSize.
    int savedFontSize = GameUtil.font.getSize();
    GameUtil.setFont(fontSize);
    clearLines();
    lineHeight = GameUtil.fontHeight + 2;
    Vector wrapped = new Vector();
    visibleWidth = maxWidth;
    overflowed = false;
    StringBuffer line = new StringBuffer();
    int style = fontStyle;
    int color = textColor;
    int background = bgColor;
    int length = s.length();
    for (int pos = 0; pos < length; pos++)
    {
      // Both newline and '|' end a line.
      if (s.charAt(pos) == '\n' || s.charAt(pos) == '|')
      {
        wrapped.addElement(line.toString());
        line.setLength(0);
      }
      else
      if (s.charAt(pos) == '`')
      {
        int spanIndex = colorSpans.length;
        int oldSpans[][] = colorSpans;
        colorSpans = new int[spanIndex + 1][];
        System.arraycopy(oldSpans, 0, colorSpans, 0, spanIndex);
        colorSpans[spanIndex] = new int[5];
        // The span is anchored at the line currently being built and at its current length.
        colorSpans[spanIndex][0] = wrapped.size();
        colorSpans[spanIndex][1] = line.length();
        switch(s.charAt(pos + 1))
        {
        case 's':
          switch(s.charAt(pos + 2))
          {
          case 'S':
            style = 256;
            break;

          case 'A':
            style = 495;
            break;

          case 'C':
            style = 170;
            break;

          case 'N':
            style = 0;
            break;
          }
          pos += 2;
          break;

        case 'c':
          color = Integer.parseInt(s.substring(pos + 2, 
                                     pos + 2 + 6), 16);
          color |= 0xff000000;
          pos += 7;
          break;

        case 'b':
          background = Integer.parseInt(s.substring(pos + 2, 
                                     pos + 2 + 6), 16);
          background |= 0xff000000;
          pos += 7;
          break;
        }
        colorSpans[spanIndex][2] = style;
        colorSpans[spanIndex][3] = color;
        colorSpans[spanIndex][4] = background;
      }
      else
      {
        line.append(s.charAt(pos));
        int width = GameUtil.stringWidth(line.toString());
        if (width > visibleWidth)
        {
          // The character that overflowed is dropped and pos steps back so the next pass starts
          // the new line with it.
          line.setLength(line.length() - 1);
          pos--;
          wrapped.addElement(line.toString());
          line.setLength(0);
        }
      }
      // The last character flushes the line being built.
      if (pos == length - 1)
        wrapped.addElement(line.toString());
      // Overflow is checked only in mode 0 without flag 4, and only once, because overflowed stays
      // set.
      if (mode == 0 && !overflowed && (flags & 4) == 0)
      {
        int totalHeight = wrapped.size() * lineHeight;
        // For example, with maxHeight 100 and lineHeight 10, eleven lines overflow, and ten lines
        // also overflow if text is still left.
        if (totalHeight > maxHeight || totalHeight == maxHeight && pos < length - 1)
        {
          // Text does not fit: wrap again leaving room for the scroll bar
          overflowed = true;
          // Setting pos to -1 lets the loop increment restart at 0, with the width narrowed by the
          // 5-pixel scroll bar.
          pos = -1;
          visibleWidth = maxWidth - 5;
          wrapped.removeAllElements();
          line.setLength(0);
          // The codes are read again too, so the spans and format start over.
          colorSpans = new int[0][];
          style = fontStyle;
          color = textColor;
          background = bgColor;
        }
      }
    }

    lines = new String[wrapped.size()];
    wrapped.copyInto(lines);
    contentHeight = lines.length * lineHeight;
    if ((flags & 1) != 0)
    {
      visibleWidth = 0;
      for (int lineIndex = 0; lineIndex < lines.length; lineIndex++)
      {
        int lineWidth = GameUtil.stringWidth(lines[lineIndex]);
        if (lineWidth > visibleWidth)
          visibleWidth = lineWidth;
      }

      textWidth = visibleWidth;
      // The bar sits to the right of the widest line, so it adds its 5 pixels to the panel width.
      if (overflowed)
        textWidth += 5;
    } else
    {
      textWidth = maxWidth;
    }
    if ((flags & 4) != 0)
    {
      viewHeight = contentHeight;
      pageSize = contentHeight;
    } else
    {
      // Rounds maxHeight down to whole lines; for example, 100 with lineHeight 12 gives 96.
      pageSize = (maxHeight / lineHeight) * lineHeight;
      if ((flags & 2) != 0)
        viewHeight = contentHeight > maxHeight ? pageSize : contentHeight;
      else
        viewHeight = maxHeight;
    }
    // Mode 2 starts one view height below the top so the text scrolls in from the bottom.
    scrollOffset = mode != 2 ? 0 : -viewHeight;
    GameUtil.setFont(savedFontSize);
  }

  private void clearLines()
  {
    if (lines != null)
    {
      // Spans are reset only when text was set before; on the first call they are already empty.
      colorSpans = new int[0][];
      lines = null;
    }
  }

  public final void paintBody(Graphics g, int x, int y)
  {
    GameUtil.fillRect(g, x, y, textWidth, 
                      viewHeight, fillColor);
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // The original clip is saved first and restored after the text is drawn, before the scroll
    // bar.
    g.clipRect(x, y, visibleWidth, viewHeight);
    int offsetY;
    int firstLine;
    if (mode == 2 && scrollOffset < 0)
    {
      firstLine = 0;
      offsetY = -scrollOffset;
    } else
    {
      firstLine = scrollOffset / lineHeight;
      offsetY = (-scrollOffset % lineHeight);
    }
    // Mode 1 draws only whole lines of one page.
    int limit = mode != 1 ? viewHeight : pageSize;
    int savedFontSize = GameUtil.font.getSize();
    GameUtil.setFont(fontSize);
    int style = fontStyle;
    int color = textColor;
    int background = bgColor;
    int spanStart;
    // Find the formatting in effect at the first visible line
    for (spanStart = colorSpans.length - 1; spanStart >= 0; spanStart--)
    {
      // Skips spans on or after the first visible line, so the last span on an earlier line sets
      // the starting format.
      if (colorSpans[spanStart][0] >= firstLine)
        continue;
      style = colorSpans[spanStart][2];
      color = colorSpans[spanStart][3];
      background = colorSpans[spanStart][4];
      break;
    }

    // Moves to the first span not yet applied; if none was found, -1 becomes 0.
    spanStart++;
    for (int line = firstLine; line < lines.length; line++)
    {
      if (offsetY >= limit)
        break;
      int charPos = 0;
      int drawX = x;
      for (int span = spanStart; span < colorSpans.length; span++)
      {
        // Text before each span on this line is drawn in the old format, then the span's format
        // takes over.
        if (colorSpans[span][0] == line)
        {
          String s = lines[line].substring(charPos, 
                                     colorSpans[span][1]);
          charPos = colorSpans[span][1];
          spanStart = span;
          GameUtil.drawText(g, s, color, background, 
                            drawX, y + offsetY, visibleWidth, 
                            GameUtil.fontHeight, 
                            style, textAnchor);
          drawX += GameUtil.stringWidth(s);
          style = colorSpans[span][2];
          color = colorSpans[span][3];
          background = colorSpans[span][4];
        }
      }

      GameUtil.drawText(g, 
                        lines[line].substring(charPos, lines[line].length()), color, background, 
                        drawX, y + offsetY, visibleWidth, 
                        GameUtil.fontHeight, style, textAnchor);
      offsetY += lineHeight;
    }

    GameUtil.setFont(savedFontSize);
    g.setClip(clipX, clipY, clipWidth, clipHeight);
    if (overflowed)
    {
      int barX = x + textWidth - 5;
      int trackY = y + 4;
      // The track lies between the 5-pixel arrow boxes at the top and bottom.
      int trackHeight = viewHeight - 5 - 5 + 2;
      GameUtil.drawRect(g, barX, y, 5, 
                        5, 1, scrollTrackColor);
      GameUtil.drawRect(g, barX, y + viewHeight - 5, 
                        5, 5, 1, scrollTrackColor);
      GameUtil.drawRect(g, barX, trackY, 5, trackHeight, 
                        1, scrollTrackColor);
      // The thumb is sized by the visible fraction. For example, track 92, view 100 and content
      // 200 give (90*100)/200 = 45.
      int thumbHeight = (trackHeight - 2) * viewHeight / contentHeight;
      if (thumbHeight < 1)
        thumbHeight = 1;
      // The thumb position follows the scroll fraction. With the numbers above and offset 50 of a
      // 100-pixel range: 45*50/100+1 = 23.
      int thumbOffset = (trackHeight - 2 - thumbHeight) * scrollOffset / (contentHeight - viewHeight) + 1;
      // These single pixels draw the small up and down arrow marks.
      GameUtil.fillRect(g, barX + 2, y + 1, 1, 1, 
                        scrollThumbColor);
      GameUtil.fillRect(g, barX + 1, y + 2, 1, 1, 
                        scrollThumbColor);
      GameUtil.fillRect(g, barX + 3, y + 2, 1, 1, 
                        scrollThumbColor);
      GameUtil.fillRect(g, barX + 2, y + 
                        viewHeight - 2, 1, 1, scrollThumbColor);
      GameUtil.fillRect(g, barX + 1, y + 
                        viewHeight - 3, 1, 1, scrollThumbColor);
      GameUtil.fillRect(g, barX + 3, y + 
                        viewHeight - 3, 1, 1, scrollThumbColor);
      GameUtil.fillRect(g, barX + 1, trackY + thumbOffset, 3, 
                        thumbHeight, scrollThumbColor);
    }
  }

  public final void paintAt(Graphics g, int x, int y, int width, int height, int align)
  {
    int alignedX = GameUtil.alignX(textWidth, x, width, align);
    int alignedY = GameUtil.alignY(viewHeight, y, height, align);
    paintBody(g, alignedX, alignedY);
  }

  public final boolean updateScroll()
  {
    // With no text there is nothing to scroll, so the panel reports itself finished.
    if (lines == null || lines.length == 0)
      return true;
    switch(mode)
    {
    case 0:
      if (GameState.justPressed(GameState.POINTER))
      {
        // The offset is saved at touch start, so a drag moves the text by the distance moved;
        // dragging up scrolls down.
        touchStart = GameState.touchY;
        dragOrigin = scrollOffset;
      } else
      if (GameState.held(GameState.POINTER))
      {
        scrollOffset = -GameState.touchY + touchStart + 
        dragOrigin;
      }
      // A key acts at once on its first press and repeats every frame after being held more than 5
      // frames; only the first matching key acts in a frame.
      if (holdFrames > 5 && GameState.held(keys[0]) || GameState.justPressed(keys[0]))
        scrollOffset -= lineHeight;
      else
      if (holdFrames > 5 && GameState.held(keys[1]) || GameState.justPressed(keys[1]))
        scrollOffset += lineHeight;
      else
      if (holdFrames > 5 && GameState.held(keys[2]) || GameState.justPressed(keys[2]))
        scrollOffset -= pageSize;
      else
      if (holdFrames > 5 && GameState.held(keys[3]) || GameState.justPressed(keys[3]))
      {
        // Page down at the end returns true to report the end, skipping the hold count and
        // clamping.
        if (scrollOffset < contentHeight - viewHeight)
          scrollOffset += pageSize;
        else
          return true;
      }
      holdFrames = GameState.held(keys[0] | keys[1] | keys[2] | keys[3]) ? holdFrames + 1 : 0;
      // Clamps to the last full view, then to 0, so content shorter than the view stays at 0.
      if (scrollOffset + viewHeight > contentHeight)
        scrollOffset = contentHeight - viewHeight;
      if (scrollOffset < 0)
        scrollOffset = 0;
      break;

    case 1:
      if (GameState.justPressed(keys[3] | GameState.POINTER))
      {
        // Mode 1 advances one page per press or tap and reports true when the next page would pass
        // the end.
        if (scrollOffset + pageSize < contentHeight)
          scrollOffset += pageSize;
        else
          return true;
      }
      break;

    case 2:
      // Holding key 0 or the pointer pauses the scroll; holding key 1 moves four times faster, so
      // step 1 becomes 4.
      if (!GameState.held(keys[0] | GameState.POINTER))
        scrollOffset += GameState.held(keys[1]) ? scrollStep << 2 : scrollStep;
      if (scrollOffset >= contentHeight)
      {
        // After the last line scrolls off, the text restarts from below and reports one finished
        // pass.
        scrollOffset = -viewHeight;
        return true;
      }
      break;
    }
    // False means the text has not reached its end this frame.
    return false;
  }
}
