/*
 * Starts the game and follows its logo scene: the first logo ends by itself after about 20 frames,
 * a key skips the second, and the cover then holds the ten-line menu text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class LogoSceneTest
{
  @Test
  public void logoFramesPassByTimeAndByKeyIntoTheCover()
  {
    Phone.start();
    assertEquals(0, GameState.stage);
    int start = GameUtil.frame;
    Phone.waitFor("the second logo", () -> GameState.stage == 1);
    assertTrue("the first logo shows 20 frames", GameUtil.frame - start >= 19);
    assertFalse(GameState.started);
    Phone.key(Canvas.KEY_NUM5);
    Phone.waitFor("the cover", () -> GameState.started);
    assertEquals(10, GameUtil.split(GameState.loadedText, '\n').length);
  }
}
