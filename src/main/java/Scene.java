import javax.microedition.lcdui.Graphics;

/**
 * One scene of the game loop: GameState enters its stages, updates it once a frame and paints it.
 */
public interface Scene
{
  public void enterStage();

  public void update();

  public void paint(Graphics g);
}
