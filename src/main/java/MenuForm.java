/*
 * Shows a six-screen score form: a summary, numeric name entry, upload success, upload failure
 * with retry, a per-slot breakdown and an info page. Titles and texts come from a newline-split
 * string table in /s.pak. commandAction moves between screens based on screenId and the pressed
 * command. OK on the name screen starts a thread whose run posts the name and rank and then shows
 * the success or failure screen. The submitting flag blocks a second upload, and resumeGame hands
 * the display back to the game canvas.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

public final class MenuForm extends Form
    implements Runnable, CommandListener {

    private String[] labels;
    private Command okCommand;
    private Command backCommand;
    private int screenId;
    private int level;
    private int selectedSlot;
    private static String playerName = "";
    private int variant;
    private boolean submitting;

    /**
     * Opens the form at the given screen; for variant 0 the summary
     * also shows the level and the value of the chosen slot.
     */
    public MenuForm(int variant, int slotIndex, int levelVal) {
        // The empty title is replaced by showScreen, which sets the title from the string table.
        super("");
        submitting = false;
        selectedSlot = slotIndex;
        level = levelVal;
        init(variant);
    }

    /**
     * Opens the form at the given screen.
     */
    public MenuForm(int variant) {
        super("");
        submitting = false;
        init(variant);
    }

    /**
     * Shared constructor logic: loads the UI string table then
     * jumps to the initial page.
     */
    private void init(int variant) {
        this.variant = variant;
        // The table is indexed by fixed positions up to 39, and entries 0 to 5 double as screen
        // titles, so it needs at least 40 lines.
        labels = GameUtil.split(GameUtil.readFileEntry("/s.pak", 2), '\n');
        setCommandListener(this);
        // The variant is also the first screen shown, so variant 0 opens on the summary and
        // variant 1 on name entry.
        showScreen(variant);
    }

    public void show() {
        Display.getDisplay(GameUtil.midlet).setCurrent(this);
    }

    private static void resumeGame() {
        Display.getDisplay(GameUtil.midlet).setCurrent(GameState.canvas);
        GameState.paused = false;
    }

    private void showScreen(int screenType) {
        // Clears the previous screen's items and commands; on the first call both commands are
        // still null, which removeCommand ignores.
        deleteAll();
        removeCommand(okCommand);
        removeCommand(backCommand);
        screenId = screenType;
        setTitle(labels[screenType]);
        switch (screenType) {
            case 0: // summary page
                okCommand = new Command(labels[6], Command.OK, 1);
                // Only variant 0 adds the level and the chosen slot's value, and it labels Back
                // differently because Back there resumes the game.
                if (variant == 0) {
                    backCommand = new Command(labels[7], Command.BACK, 1);
                } else {
                    backCommand = new Command(labels[25], Command.BACK, 1);
                }
                addCommand(okCommand);
                addCommand(backCommand);
                String scoreMsg = "";
                if (variant == 0) {
                    scoreMsg = scoreMsg
                        + labels[9]
                        + level
                        + "\n"
                        + labels[10]
                        + slotValue(selectedSlot)
                        + "\n";
                }
                scoreMsg = scoreMsg
                    + labels[11]
                    + sumSlots()
                    + "\n"
                    + labels[12]
                    + computeRank();
                append(labels[8] + "\n");
                append(scoreMsg);
                // The summary adds both its commands itself, so it returns instead of reaching the
                // shared addCommand after the switch.
                return;
            case 1: // name entry form
                // The name holds at most 13 digits.
                TextField nameField = new TextField(labels[13], playerName, 13, TextField.NUMERIC);
                append(nameField);
                okCommand = new Command(labels[14], Command.OK, 1);
                backCommand = new Command(labels[15], Command.BACK, 1);
                addCommand(okCommand);
                break;
            case 2: // upload success screen
                append(labels[16] + "\n" + labels[17] + labels[18]);
                okCommand = new Command(labels[21], Command.OK, 1);
                addCommand(okCommand);
                backCommand = new Command(labels[22], Command.BACK, 1);
                break;
            case 3: // upload failure screen
                append(labels[23]);
                okCommand = new Command(labels[24], Command.OK, 1);
                backCommand = new Command(labels[22], Command.BACK, 1);
                addCommand(okCommand);
                break;
            case 4: // detailed per-slot breakdown
                String slotsMsg = "";
                // Runs over eight slots, with names taken from entries 27 to 34.
                for (int i = 0; i < 8; i++) {
                    slotsMsg = slotsMsg
                        + labels[26]
                        + labels[27 + i]
                        + labels[35]
                        + slotValue(i)
                        + "\n";
                }
                slotsMsg = slotsMsg
                    + labels[11]
                    + sumSlots()
                    + "\n"
                    + labels[12]
                    + computeRank();
                append(slotsMsg);
                // The breakdown screen gets only a Back command.
                backCommand = new Command(labels[25], Command.BACK, 1);
                break;
            case 5: // info screen
                append(labels[17] + labels[18]);
                okCommand = new Command(labels[21], Command.OK, 1);
                addCommand(okCommand);
                backCommand = new Command(labels[22], Command.BACK, 1);
                break;
            default:
                return;
        }
        // Screens 1 to 5 get their Back command here.
        addCommand(backCommand);
    }

    public void commandAction(Command button, Displayable screen) {
        // Dispatch uses the screen being shown, not the command alone, because different screens
        // reuse the same two fields.
        switch (screenId) {
            case 0: // summary
                if (button == okCommand) {
                    showScreen(1); // -> name entry form
                }
                else if (button == backCommand) {
                    if (variant == 0) {
                        resumeGame();
                    } else {
                        showScreen(5); // -> info screen
                    }
                }
                break;
            case 1: // name entry form
                if (submitting)
                    return;
                // The name is read before the command is checked, so Back also keeps the edited
                // name. Because playerName is static, it is shared with later forms.
                playerName = ((TextField) get(0)).getString().trim();
                if (button == okCommand) {
                    submitting = true;
                    startUpload();
                } else if (button == backCommand) {
                    showScreen(0); // -> summary
                }
                break;
            case 2: // upload success
                if (button == okCommand) {
                    GameUtil.openUrl(labels[20]);
                } else if (button == backCommand) {
                    showScreen(0); // -> summary
                }
                break;
            case 3: // upload failed, retry?
                // The same guard as the name form: a retry starts only one thread.
                if (submitting)
                    return;
                if (button == okCommand) {
                    submitting = true;
                    startUpload(); // retry upload
                } else if (button == backCommand) {
                    // Back from the failure screen returns to name entry so the name can be
                    // changed before retrying.
                    showScreen(1); // -> name entry form
                }
                break;
            case 4: // per-slot breakdown
                if (button == backCommand) {
                    showScreen(0); // -> summary
                }
                break;
            case 5: // info screen
                if (button == okCommand) {
                    GameUtil.openUrl(labels[20]);
                } else if (button == backCommand) {
                    resumeGame();
                }
                break;
        }
    }

    public void run() {
        // Score data: prefix, player name (or "0"), space, rank
        String scoreData = labels[37]
            + (playerName.equals("") ? "0" : playerName)
            + " "
            + computeRank();
        // encode must return at least two characters, or the substring calls below throw.
        String encoded = GameUtil.encode(scoreData);
        // Pad = first 2 chars + last 2 chars of encoded result
        String pad = encoded.substring(0, 2) + encoded.substring(encoded.length() - 2);
        // Request: prefix + scoreData + pad + suffix
        String query = labels[36]
            + scoreData
            + " "
            + pad
            + labels[38];
        // Submit the score and check for a valid response
        int resultCode = GameUtil.httpPost(query, labels[39]);
        // This runs on the upload thread, not in a command callback.
        showScreen(resultCode == 1 ? 2 : 3);
        // Cleared after the next screen is shown, so the name and retry forms accept commands again.
        submitting = false;
    }

    private void startUpload() {
        new Thread(this).start();
    }

    private static int slotValue(int slot) {
        // Slot i maps to score index 6 + i, so slots 0 to 7 read scores 6 to 13.
        return GameState.score(6 + slot);
    }

    private static int sumSlots() {
        int sum = 0;
        for (int i = 8; --i >= 0;) {
            sum += slotValue(i);
        }
        return sum;
    }

    private int computeRank() {
        // The rank is the integer average of the eight slots, clamped to 1..100. For example, a
        // sum of 500 gives 62, and a sum of 5 gives 0, which becomes 1.
        return GameUtil.clamp(sumSlots() / 8, 1, 100);
    }
}
