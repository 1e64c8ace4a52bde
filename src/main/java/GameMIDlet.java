/*
 * Stores the MIDlet in GameUtil, builds the game state and runs its play loop on its own thread;
 * when play returns, the MIDlet is destroyed. Pausing and resuming are passed to the sound
 * manager.
 */
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet
implements Runnable
{
  public GameState gameState;

  public GameMIDlet()
  {
    GameUtil.midlet = this;
    gameState = new GameState();
    new Thread(this).start();
  }

  public void startApp()
  {
    if (GameState.started)
      SoundManager.resume();
  }

  public void pauseApp()
  {
    SoundManager.pause();
    GameState.paused = true;
  }

  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }

  public void run()
  {
    gameState.play();

    destroyApp(true);
  }
}
