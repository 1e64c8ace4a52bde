/*
 * Drives the running game from its cover through the emulator: opening the menu by pointer and
 * key, choosing a slot or help, and pausing. Results are read from GameState's statics, from the
 * save store's ints and from the MenuForm that replaces the canvas. The game starts once for the
 * class and all tests share it and its save store, so each test that leaves the cover comes back
 * to it through backToCover.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class CoverScreenTest
{
  private static GameMIDlet midlet;

  @BeforeClass
  public static void start()
  {
    midlet = Phone.startToCover();
  }

  static Displayable current()
  {
    return Display.getDisplay(GameUtil.midlet).getCurrent();
  }

  /** From the title: opens the menu with a key, goes up to its top and fires its item. */
  static void choose(int item)
  {
    // Ten ups reach row 0 from any of the ten rows, because the highlight clamps there; then item
    // downs select MENU_CODES[item].
    Phone.key(Canvas.KEY_NUM1);
    for (int i = 0; i < 10; i++)
      Phone.gameKey(Canvas.UP);
    for (int i = 0; i < item; i++)
      Phone.gameKey(Canvas.DOWN);
    Phone.gameKey(Canvas.FIRE);
  }

  /** The form's back command hands the canvas back, and the cover's title comes again. */
  static void backToCover()
  {
    Phone.softKey("Back");
    // The form hands back the canvas later, and showNotify clears paused, so all three conditions
    // are awaited.
    Phone.waitFor("the cover", () -> current() == GameState.canvas && !GameState.paused && GameState.stage == 0);
  }

  @Test
  public void pointerOpensTheMenuAndBackReturnsToTheTitle()
  {
    Phone.canvas().pointerPressed(50, 50);
    Phone.canvas().pointerReleased(50, 50);
    Phone.frames(2);
    assertEquals(1, GameState.stage);
    // Twelve downs clamp at the last of the ten rows, whose code -2 returns the cover to stage 0.
    for (int i = 0; i < 12; i++)
      Phone.gameKey(Canvas.DOWN);
    Phone.gameKey(Canvas.FIRE);
    assertEquals(0, GameState.stage);
  }

  @Test
  public void aSlotStoresOption5AndOpensItsSummary()
  {
    for (int i = 0; i < 8; i++)
      GameUtil.setRecordInt(GameState.ids[1], 6 + i, 10 * (i + 1));
    GameState.setOption(2, 3);
    choose(2);
    Phone.waitFor("the summary", () -> current() instanceof MenuForm);
    assertTrue(GameState.paused);
    // Option 5 gets the chosen index 2, and option 2's 3 is shown as the level.
    assertEquals(2, GameUtil.getRecordInt(GameState.ids[0], 5));
    StringItem summary = (StringItem) ((MenuForm) current()).get(1);
    assertEquals("Level: 3\nSlot score: 30\nTotal: 360\nRank: 45", summary.getText());
    backToCover();
  }

  @Test
  public void helpScrollsAndKey0StartsAtSlot0WithEntries0And3Cleared()
  {
    // Option 5 and entries 0 to 6 start nonzero, so the later asserts show exactly which values
    // key 0 resets.
    GameState.setOption(5, 4);
    for (int i = 0; i < 7; i++)
      GameUtil.setRecordInt(GameState.ids[1], i, 7);
    choose(8);
    assertEquals(2, GameState.stage);
    // Two snapshots 20 frames apart must differ while the help text scrolls.
    int[] before = Phone.pixels();
    Phone.frames(20);
    assertFalse(Arrays.equals(before, Phone.pixels()));
    Phone.key(Canvas.KEY_NUM0);
    Phone.waitFor("the summary", () -> current() instanceof MenuForm);
    assertEquals(0, GameUtil.getRecordInt(GameState.ids[0], 5));
    assertEquals(1, GameUtil.getRecordInt(GameState.ids[0], 2));
    assertEquals("[0, 7, 7, 0, 7, 7, 7]", Arrays.toString(new int[] {GameState.score(0), GameState.score(1),
      GameState.score(2), GameState.score(3), GameState.score(4), GameState.score(5), GameState.score(6)}));
    backToCover();
  }

  @Test
  public void aPauseStopsTheUpdatesUntilTheCanvasIsShownAgain() throws Exception
  {
    MIDletBridge.getMIDletAccess(midlet).pauseApp();
    int frame = GameUtil.frame;
    // 300 ms is six frame times, yet the counter must not move.
    Thread.sleep(300);
    assertEquals(frame, GameUtil.frame);
    MIDletBridge.getMIDletAccess(midlet).startApp();
    // Making the canvas current again calls showNotify, which unpauses, and frames(3) times out
    // unless the loop runs again.
    Display.getDisplay(midlet).setCurrent(GameState.canvas);
    Phone.frames(3);
  }
}
