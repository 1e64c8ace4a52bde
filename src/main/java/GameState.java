import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas and its loop. Keys are one bit each: bit n for digit n, 10 '*', 11 '#', 12 up,
 * 13 down, 14 left, 15 right, 16 fire, 17 and 18 the soft keys, 0x8000000 the pointer.
 */
public final class GameState extends Canvas
{
  private static final int FRAME_TIME = 50;
  public static final int POINTER = 0x8000000;
  // Menu 1's codes, one for each line of loadedText: the eight slots, help, back.
  private static final int[] MENU_CODES = {13, 14, 15, 16, 17, 18, 19, 20, 3, -2};

  public static Displayable canvas;
  public static int width;
  public static int height;
  public static boolean started;
  public static boolean paused;
  public static boolean soundEnabled;
  public static int stage;
  public static int pending;
  public static String loadedText;
  public static int cursorX;
  public static int cursorY;
  public static int touchY;
  // The save store's records: the options, then the 14 score entries.
  public static int[] ids = {1, 2};
  private static Scene scene;
  private static int sceneId;
  private static int delay;
  private static int delayedScene;
  private static int keysHeld;
  private static int keysPressed;
  private static int framePressed;
  private static String[] menuItems;
  private static int highlight;
  private static int menuTop;
  private static int menuRow;

  public GameState()
  {
    setFullScreenMode(true);
    canvas = this;
    width = getWidth();
    height = getHeight();
    cursorX = width / 2;
    cursorY = height * 3 / 4;
  }

  public void play()
  {
    setScene(1);
    Display.getDisplay(GameUtil.midlet).setCurrent(this);
    while (scene != null)
    {
      long start = System.currentTimeMillis();
      readKeys();
      if (!paused)
      {
        if (delay < 0 && ++delay == 0)
          setScene(delayedScene);
        else if (sceneId == 6)
          setScene(2);
        else
          scene.update();
        GameUtil.frame++;
      }
      repaint();
      serviceRepaints();
      try
      {
        Thread.sleep(Math.max(1, FRAME_TIME - (System.currentTimeMillis() - start)));
      }
      catch (InterruptedException e)
      {
      }
    }
  }

  protected void paint(Graphics g)
  {
    scene.paint(g);
  }

  protected void showNotify()
  {
    paused = false;
  }

  private static synchronized void press(int bit)
  {
    keysHeld |= bit;
    keysPressed |= bit;
  }

  private static synchronized void release(int bit)
  {
    keysHeld &= ~bit;
  }

  /**
   * Starts a frame: what went down since the last one is what justPressed sees in this one.
   */
  static synchronized void readKeys()
  {
    framePressed = keysPressed;
    keysPressed = 0;
  }

  private int keyBit(int keyCode)
  {
    if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
      return 1 << (keyCode - KEY_NUM0);
    switch (keyCode)
    {
    case KEY_STAR:
      return 1 << 10;
    case KEY_POUND:
      return 1 << 11;
    case -6:
      return 1 << 17;
    case -7:
      return 1 << 18;
    }
    switch (getGameAction(keyCode))
    {
    case UP:
      return 1 << 12;
    case DOWN:
      return 1 << 13;
    case LEFT:
      return 1 << 14;
    case RIGHT:
      return 1 << 15;
    case FIRE:
      return 1 << 16;
    }
    return 0;
  }

  protected void keyPressed(int keyCode)
  {
    press(keyBit(keyCode));
  }

  protected void keyReleased(int keyCode)
  {
    release(keyBit(keyCode));
  }

  protected void pointerPressed(int x, int y)
  {
    touchY = y;
    press(POINTER);
  }

  protected void pointerDragged(int x, int y)
  {
    touchY = y;
  }

  protected void pointerReleased(int x, int y)
  {
    touchY = y;
    release(POINTER);
  }

  /**
   * One of the keys in mask is down; -1 is any.
   */
  public static boolean held(int mask)
  {
    return (keysHeld & mask) != 0;
  }

  /**
   * One of the keys in mask went down since the last frame.
   */
  public static boolean justPressed(int mask)
  {
    return (framePressed & mask) != 0;
  }

  public static void setStage(int n)
  {
    stage = n;
    scene.enterStage();
  }

  /**
   * Scene 1 is the logos, 2 the cover, 6 the score forms for the slot and level the cover chose;
   * once the forms hand the canvas back, the loop goes back to the cover. While a negative delay
   * counts up, the change waits.
   */
  public static void setScene(int id)
  {
    if (delay < 0)
    {
      delayedScene = id;
      return;
    }
    pending = 0;
    sceneId = id;
    if (id == 6)
    {
      paused = true;
      new MenuForm(0, GameUtil.getRecordInt(ids[0], 5), GameUtil.getRecordInt(ids[0], 2)).show();
      return;
    }
    scene = id == 1 ? new LogoScene() : new CoverScreen();
    setStage(0);
  }

  public static void setPopup(int id)
  {
    pending = id;
  }

  public static void setDelay(int frames)
  {
    delay = frames;
  }

  public static void setOption(int i, int v)
  {
    GameUtil.setRecordInt(ids[0], i, v);
  }

  public static int score(int i)
  {
    return GameUtil.getRecordInt(ids[1], i);
  }

  /**
   * Menu 1, the only one: the lines of loadedText, centred on the screen.
   */
  public static void setMenu(int id)
  {
    menuItems = GameUtil.split(loadedText, '\n');
    highlight = 0;
    menuRow = GameUtil.fontHeight + 2;
    menuTop = (height - menuItems.length * menuRow) / 2;
  }

  public static void paintMenu(Graphics g)
  {
    for (int i = 0; i < menuItems.length; i++)
      GameUtil.drawText(g, menuItems[i], i == highlight ? 0xffffff00 : 0xffffffff,
                        i == highlight ? 0xff000080 : 0, 0, menuTop + i * menuRow, width, menuRow,
                        256, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Up and down move the highlight; fire, or a pointer press on an item, returns its code.
   */
  public static int pollKey()
  {
    if (justPressed(1 << 12))
      highlight = GameUtil.clamp(highlight - 1, 0, menuItems.length - 1);
    if (justPressed(1 << 13))
      highlight = GameUtil.clamp(highlight + 1, 0, menuItems.length - 1);
    if (justPressed(POINTER) && touchY >= menuTop && touchY < menuTop + menuItems.length * menuRow)
      return MENU_CODES[(touchY - menuTop) / menuRow];
    return justPressed(1 << 16) ? MENU_CODES[highlight] : 0;
  }

  public static void clearScreen(Graphics g, int argb)
  {
    GameUtil.fillRect(g, 0, 0, width, height, argb);
  }

  public static void startMusic(int channel, byte[] track, int volume)
  {
    SoundManager.tracks[channel] = track;
    SoundManager.volumes[channel] = volume;
  }
}
