/*
 * Loads the cover art, button images and help text from a pak file, starts the music and runs a
 * three-stage front screen. Stage 0 waits for any key, stage 1 shows a menu, and stage 2 scrolls
 * the help text. update reads input for the current stage; a menu choice or the end of the help
 * sets options, a popup and a delay, then switches to scene 6. paint layers the title art and
 * buttons under the stage's own content, then an overlay.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CoverScreen
implements Scene
{
  public Image titleImage;
  public Image overlayImage;
  public Image cursorImage;
  public Image topButtonImage;
  public Image bottomButtonImage;
  public TextPanel helpText;

  public CoverScreen()
  {
    // Mode 2 makes the help text scroll upward on its own, entering from below, with a 32-pixel
    // margin on the screen size.
    helpText = new TextPanel(2, GameState.width - 32, GameState.height - 32, -1, 0, 0, 0);
    GameUtil.openPak("/cover.pak");
    titleImage = GameUtil.loadImage(3);
    overlayImage = GameUtil.loadImage(0);
    cursorImage = GameUtil.loadImage(1);
    topButtonImage = GameUtil.loadImage(2);
    bottomButtonImage = GameUtil.loadImage(4);
    // Every entry must be read before release, so the help text is decoded here while the pak is
    // still open.
    helpText.setText(GameUtil.decodeText(GameUtil.readEntry(5)));
    GameUtil.release();
    GameState.startMusic(0, GameUtil.musicTrack, 100);
    SoundManager.playTrack(0);
    GameState.started = true;
    GameState.setMenu(1);
  }

   public final void enterStage()
   {
    switch (GameState.stage)
    {
    case 0:
      case 2:
      // Stages 0 and 2 share the sound-off branch; any other stage leaves the flag unchanged.
      GameState.soundEnabled = false;
      return;

    case 1:
      GameState.soundEnabled = true;
      return;
    }
  }

  public final void update()
  {
    switch (GameState.stage)
    {
    case 0:
      if (GameState.justPressed(-1))
        GameState.setStage(1);
      return;

    case 1:
      // The key is polled once so the switch and the range test below see the same value.
      int key = GameState.pollKey();
      switch (key)
      {
      case -2: 
        GameState.setStage(0);
        break;

      case 3: 
        GameState.setStage(2);
        break;
      }
      // Keys 13 to 20 map to option 5 values 0 to 7; for example key 15 stores 2. The break leaves
      // the outer switch and reaches the shared exit.
      if (key >= 13 && key <= 20)
      {
        SoundManager.playSound();
        GameState.setOption(5, key - 13);
        break;
      }
      return;

    case 2:
      // The help ends when updateScroll reports a full pass or key 1 is pressed. Then options are
      // set and entries 0 and 3 of record ids[1] are zeroed.
      if (!helpText.updateScroll() && !GameState.justPressed(1))
        return;
      SoundManager.playSound();
      GameState.setOption(2, 1);
      GameState.setOption(5, 0);
      GameUtil.setRecordInt(GameState.ids[1], 0, 0);
      GameUtil.setRecordInt(GameState.ids[1], 3, 0);
      break;

    default:
      return;
    }
    // This shared exit is reached only through the breaks from a stage 1 choice or the end of the
    // help.
    GameState.setPopup(1);
    GameState.setDelay(-2);
    GameState.setScene(6);
  }

   public final void paint(Graphics g)
   {
    GameState.clearScreen(g, 0xff000000);
    if (GameState.stage == 0 || GameState.stage == 2 || (GameState.stage == 1 && GameState.pending == 0))
    {
      GameUtil.drawImage(g, titleImage, 0, 0, 
                         GameState.width, GameState.height, 
                         0, Graphics.HCENTER | Graphics.VCENTER);
      if (GameState.stage != 2)
      {
        GameUtil.drawImage(g, topButtonImage, 
                           0, 60, GameState.width, 1, 
                           0, Graphics.HCENTER | Graphics.VCENTER);
        // The bottom button sits directly under the top one, at 60 plus the top image's height.
        GameUtil.drawImage(g, bottomButtonImage, 
                           0, 60 + topButtonImage.getHeight(), GameState.width, 1, 
                           0, Graphics.HCENTER | Graphics.VCENTER);
      }
    }
    switch (GameState.stage)
    {
    case 0:
      // Blinking cursor
      if (GameUtil.frame % 10 < 7)
        GameUtil.drawImage(g, cursorImage, 
                           GameState.cursorX, GameState.cursorY, 1, 1, 
                           0, Graphics.HCENTER | Graphics.VCENTER);
      break;

    case 1:
      GameState.paintMenu(g);
      break;

    case 2:
      helpText.paintAt(g, 0, 0, 
                       GameState.width, GameState.height, 
                       Graphics.HCENTER | Graphics.VCENTER);
      break;
    }
    // The overlay is bottom-anchored and is left off during the help and while something is
    // pending.
    if (GameState.stage != 2 && GameState.pending == 0)
      GameUtil.drawImage(g, overlayImage, 0, 0, 
                         GameState.width, GameState.height, 
                         0, 
                         Graphics.HCENTER | Graphics.BOTTOM);
   }
}
