/*
 * Runs the score forms against a local score server started as a separate java process, moving
 * through summary, name and send with soft-key commands and checking form titles and the lines the
 * server prints. The class starts the game once and seeds slot scores 0 to 7; every test ends back
 * on the cover, and the server is stopped after each test so that the next test starts without
 * one.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuFormTest
{
  private static Process server;
  private static BufferedReader printed;

  @BeforeClass
  public static void start()
  {
    Phone.startToCover();
    // Slot i scores i: the total is 28, the rank 3.
    for (int i = 0; i < 8; i++)
      GameUtil.setRecordInt(GameState.ids[1], 6 + i, i);
  }

  /** Starts the score server stand-in by its README command. */
  private static void startServer() throws Exception
  {
    // The server source runs under this JVM's own java launcher, and its error output merges into
    // what printed reads.
    server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ScoreServer.java")
      .redirectErrorStream(true).start();
    printed = new BufferedReader(new InputStreamReader(server.getInputStream()));
    // Reading this first line makes sure the server is listening before anything is sent.
    assertEquals("score server on http://localhost:8765/", printed.readLine());
  }

  @After
  public void stopServer() throws Exception
  {
    // Killing the process and waiting for it to exit frees the port for the next start.
    if (server != null)
      server.destroyForcibly().waitFor();
    server = null;
  }

  private static void pressAndSee(MenuForm form, String command, String title)
  {
    Phone.softKey(command);
    // Titles change after the command is handled, so the check waits for them.
    Phone.waitFor(title, () -> title.equals(form.getTitle()));
  }

  /** From the cover: slot 1's summary, then the name form with the name typed. */
  private static MenuForm nameForm(String name)
  {
    // Item 0 picks the first slot.
    CoverScreenTest.choose(0);
    Phone.waitFor("the summary", () -> CoverScreenTest.current() instanceof MenuForm);
    MenuForm form = (MenuForm) CoverScreenTest.current();
    pressAndSee(form, "Continue", "Your name");
    ((TextField) form.get(0)).setString(name);
    return form;
  }

  @Test
  public void aTypedNameIsUploadedAndTheServerKeepsIt() throws Exception
  {
    startServer();
    MenuForm form = nameForm("123");
    // Going back and on again must keep the typed name.
    pressAndSee(form, "Back", "Summary");
    pressAndSee(form, "Continue", "Your name");
    assertEquals("123", ((TextField) form.get(0)).getString());
    pressAndSee(form, "Send", "Score sent");
    // The server numbers each score it accepts, so a second accepted send in one run prints 2.
    assertEquals("score 1: game 123 3", printed.readLine());
    pressAndSee(form, "Web page", "Score sent");
    pressAndSee(form, "Back", "Summary");
    CoverScreenTest.backToCover();
  }

  @Test
  public void withNoServerOrAWrongPadTheUploadFailsAndRetryWorks() throws Exception
  {
    MenuForm form = nameForm("");
    // With no server yet, the send fails and the title shows it.
    pressAndSee(form, "Send", "Not sent");
    startServer();
    // This post gets the answer 0 and is not counted, since the next printed line is still score
    // 1.
    assertEquals(0, GameUtil.httpPost("score=game 0 3 0000&end", "http://localhost:8765/score"));
    // Retry pressed again while its upload runs (held here at the save store) starts no second one.
    synchronized (RecordStore.openRecordStore("save", false))
    {
      Phone.softKey("Retry");
      Phone.softKey("Retry");
    }
    Phone.waitFor("Score sent", () -> "Score sent".equals(form.getTitle()));
    assertEquals("score 1: game 0 3", printed.readLine());
    pressAndSee(form, "Back", "Summary");
    pressAndSee(form, "Continue", "Your name");
    ((TextField) form.get(0)).setString("7");
    pressAndSee(form, "Send", "Score sent");
    assertEquals("score 2: game 7 3", printed.readLine());
    pressAndSee(form, "Back", "Summary");
    CoverScreenTest.backToCover();
  }

  @Test
  public void theBreakdownListsTheEightSlotsThenTheSummaryAndInfo()
  {
    // Opened directly rather than from the cover, this form shows the per-slot breakdown.
    MenuForm form = new MenuForm(4);
    form.show();
    Phone.waitFor("the breakdown", () -> CoverScreenTest.current() == form);
    String lines = "";
    for (int i = 0; i < 8; i++)
      lines += "- Slot " + (i + 1) + ": " + i + "\n";
    // The expected lines come from the seeded scores, 0 to 7.
    assertEquals(lines + "Total: 28\nRank: 3", ((StringItem) form.get(0)).getText());
    pressAndSee(form, "Back", "Summary");
    // From the breakdown, back leads to Summary, then to Info, then to the cover.
    pressAndSee(form, "Back", "Info");
    CoverScreenTest.backToCover();
  }
}
