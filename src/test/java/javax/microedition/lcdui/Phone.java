package javax.microedition.lcdui;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GSMServices in MicroEmulator's Headless host as the program is joined, and
 * works it as a user would. It lives in this package because Displayable.getCommands() and
 * getCommandListener() are package-private.
 */
public final class Phone {
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();

    static {
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                synchronized (printed) {
                    printed.write(b);
                }
                console.write(b);
            }
        }, true));
    }

    private Phone() {
    }

    /** Starts the MIDlet on "memory" or "file" record stores with the project's descriptor. */
    public static void start(String rms) {
        start(rms, "GSMServices.jad");
    }

    public static void start(String rms, String jad) {
        Headless.main(new String[] {"--rms", rms, "--appclassloader", "system", "GSMServices",
                "--propertiesjad", jad});
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Waits until the screen titled so is shown, and returns it. */
    public static Displayable await(String title) throws InterruptedException {
        Displayable d = null;
        for (int i = 0; i < 500; i++) {
            d = current();
            if (d != null && title.equals(d.getTitle())) return d;
            Thread.sleep(20);
        }
        throw new AssertionError("no screen '" + title + "', but '" + (d == null ? null : d.getTitle()) + "'");
    }

    /** Presses the command labelled so on the screen shown now. */
    public static void press(String label) {
        Displayable d = current();
        Command c = command(d, label);
        if (c == null) throw new AssertionError("no command '" + label + "' on '" + d.getTitle() + "'");
        d.getCommandListener().commandAction(c, d);
    }

    public static boolean has(String label) {
        return command(current(), label) != null;
    }

    private static Command command(Displayable d, String label) {
        Vector commands = d.getCommands();
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) return c;
        }
        return null;
    }

    /** Selects entry i of the list shown now. */
    public static void select(int i) {
        List list = (List) current();
        list.setSelectedIndex(i, true);
        list.getCommandListener().commandAction(List.SELECT_COMMAND, list);
    }

    /** The entries of the list shown now. */
    public static java.util.List<String> entries() {
        List list = (List) current();
        java.util.List<String> result = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) result.add(list.getString(i));
        return result;
    }

    /** The texts of the StringItems on the form shown now. */
    public static java.util.List<String> texts() {
        Form form = (Form) current();
        java.util.List<String> result = new ArrayList<String>();
        for (int i = 0; i < form.size(); i++) result.add(((StringItem) form.get(i)).getText());
        return result;
    }

    /** List > New catalog > name and URL > Save. */
    public static void addCatalog(String name, String url) throws InterruptedException {
        press("New catalog");
        Form form = (Form) await("New catalog");
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(1)).setString(url);
        press("Save");
        await("Download catalog");
    }

    /** Writes a file where the host's file:// connections find it, and returns its URL. */
    public static String file(String name, String content) throws IOException {
        File dir = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        dir.mkdirs();
        OutputStream out = new FileOutputStream(new File(dir, name));
        out.write(content.getBytes("ISO-8859-1"));
        out.close();
        return "file:///c/" + name;
    }

    /** What the MIDlet printed since the last call, the stand-in's SMS and call lines among it. */
    public static String printed() {
        synchronized (printed) {
            String s = printed.toString();
            printed.reset();
            return s;
        }
    }
}
