import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;

import org.microemu.CommandManager;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.impl.SoftButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * MicroEmulator 2.0.2 inside this JVM with no window, set up as 2.0.4's Headless does, and the
 * keys, soft keys and waits that the tests drive the game with.
 */
final class Phone
{
  static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
  private static Common common;

  /** The phone alone: device, fonts and a memory record store, with no MIDlet started. */
  static void boot()
  {
    EmulatorContext context = new EmulatorContext()
    {
      private final InputMethod inputMethod = new J2SEInputMethod();
      private final DeviceDisplay display = new J2SEDeviceDisplay(this);
      private final FontManager fonts = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() { return screen; }
      public InputMethod getDeviceInputMethod() { return inputMethod; }
      public DeviceDisplay getDeviceDisplay() { return display; }
      public FontManager getDeviceFontManager() { return fonts; }
      public InputStream getResourceAsStream(String name)
      {
        return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
      }
    };
    common = new Common(context);
    common.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--appclassloader", "system", "GameMIDlet")),
                      new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
  }

  /** Starts GameMIDlet as the emulator does. */
  static GameMIDlet start()
  {
    boot();
    common.initMIDlet(true);
    return (GameMIDlet) GameUtil.midlet;
  }

  static GameMIDlet startToCover()
  {
    GameMIDlet midlet = start();
    waitFor("the cover", () -> GameState.started && GameState.stage == 0);
    return midlet;
  }

  /** What the phone's screen shows now. */
  static int[] pixels()
  {
    BufferedImage image = (BufferedImage) ((J2SEMutableImage) screen.getDisplayImage()).getImage();
    return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
  }

  static GameState canvas()
  {
    return (GameState) GameState.canvas;
  }

  /** Presses and releases a key, then lets two frames see it. */
  static void key(int keyCode)
  {
    canvas().keyPressed(keyCode);
    canvas().keyReleased(keyCode);
    frames(2);
  }

  static void gameKey(int gameAction)
  {
    key(canvas().getKeyCode(gameAction));
  }

  static void frames(int n)
  {
    int end = GameUtil.frame + n;
    waitFor(n + " frames", () -> GameUtil.frame >= end);
  }

  static void waitFor(String what, BooleanSupplier done)
  {
    long end = System.currentTimeMillis() + 10000;
    while (!done.getAsBoolean())
    {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what);
      try
      {
        Thread.sleep(5);
      }
      catch (InterruptedException e)
      {
        throw new AssertionError(e);
      }
    }
  }

  /** Presses the soft key that shows the command with this label, once the screen shows it. */
  static void softKey(String label)
  {
    waitFor("the soft key " + label, () -> {
      for (Object button : DeviceFactory.getDevice().getSoftButtons())
      {
        Command command = ((SoftButton) button).getCommand();
        if (command != null && command.getLabel().equals(label))
        {
          CommandManager.getInstance().commandAction(command);
          return true;
        }
      }
      return false;
    });
  }
}
