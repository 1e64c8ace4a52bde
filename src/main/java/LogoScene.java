import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LogoScene
implements Scene
{
  private Image logoImage;
  private byte[] palette;
  private int frameCount;
  private int backColor;
  private int elapsed;
  private String logoPath = "/logo.pak";

  public LogoScene()
  {
    GameUtil.openPak(logoPath);
    // The last two pak entries are the palette and the text, so the logo images are entries 0 to
    // frameCount - 1.
    frameCount = GameUtil.pak.length - 2;
    palette = GameUtil.readEntry(frameCount);
  }

  public final void enterStage()
  {
    logoImage = GameUtil.loadImage(GameState.stage);
    
    // Each stage uses three palette bytes for its background RGB; stage 2 reads bytes 6, 7 and 8.
    // If the palette is too short, the previous color stays.
    int offset = GameState.stage * 3;

    // Set background color from palette (ARGB format)
    if (palette.length > offset)
      backColor = 0xff000000 
        | (palette[offset] << 16)
        | ((palette[offset + 1] & 0xff) << 8)
        | (palette[offset + 2] & 0xff);

    elapsed = 0;
  }

  public final void update()
  {
    // Advance on timeout or key press
    if (elapsed >= 20 || GameState.justPressed(-1))
    {
      if (GameState.stage < frameCount - 1)
      {
        // More logo frames to show
        GameState.setStage(GameState.stage + 1);
      }
      else
      {
        // All logo frames shown: load the text entry and move on
        GameState.loadedText = GameUtil.decodeText(
          GameUtil.readEntry(frameCount + 1));
        GameUtil.release();
        GameState.setScene(2);
      }
    }

    // Counts updates since the frame was entered; the check above advances once it reaches 20.
    elapsed++;
  }

  public final void paint(Graphics g)
  {
    if (logoImage != null)
    {
      // Clear screen with palette background color
      GameState.clearScreen(g, backColor);
      GameUtil.drawImage(g, logoImage, 0, 0,
        GameState.width, GameState.height,
        0, Graphics.HCENTER | Graphics.VCENTER);
    }
  }
}
