package NorveVo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

/**
 * Drives the MIDlet as a user does, in MicroEmulator's Headless host (with a fresh memory record
 * store at each start), against the stand-in forecast server of stubs/ started on a free port.
 */
public final class Phone {
    /**
     * Synchronized because the reader thread adds lines while test threads read them.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    final int port;

    /** Starts stubs/ForecastServer.java with the given data file. */
    Phone(Path data) throws IOException {
        // Runs the server file with this JVM's java, and port 0 picks a free port. Merging stderr
        // sends server errors into requests too.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ForecastServer.java", "0", data.toString())
                .redirectErrorStream(true).start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), "UTF-8"));
        // The first line is the listening message, with the port after its last ':'. If the server
        // fails, this line is missing or an error, and parsing it throws.
        String first = out.readLine();
        port = Integer.parseInt(first.substring(first.lastIndexOf(':') + 1));
        // The output must keep being drained, or the pipe fills and the server blocks while
        // printing a request.
        Thread reader = new Thread(() -> {
            try {
                for (String line; (line = out.readLine()) != null; ) requests.add(line);
            } catch (IOException e) { }
        });
        // A daemon thread, so it does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The server is only destroyed when the JVM ends.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
    }

    /** Starts the MIDlet in a new host; its HTTP goes through this server as proxy. */
    void start() {
        // These properties are global, so every later HTTP request goes to whichever Phone started
        // last.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        Headless.main(new String[] {"NorveVo.NorveVo_2"});
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Polls for at most 20 seconds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each 50 ms sleep, so one that is already true returns at
        // once.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting for " + what + "; showing " + describe());
        }
    }

    static String describe() {
        Displayable d = current();
        return d == null ? "nothing" : d.getClass().getSimpleName() + " " + d.getTitle() + " " + rows() + " " + commands();
    }

    /** The rows of the current list, or the texts of the current form. */
    static List<String> rows() {
        List<String> rows = new ArrayList<String>();
        Displayable d = current();
        if (d instanceof javax.microedition.lcdui.List) {
            javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) d;
            for (int i = 0; i < list.size(); i++) rows.add(list.getString(i));
        } else if (d instanceof Form) {
            Form form = (Form) d;
            for (int i = 0; i < form.size(); i++) {
                // Only StringItems count, so the weather image is left out of the rows.
                if (form.get(i) instanceof StringItem) rows.add(((StringItem) form.get(i)).getText());
            }
        }
        return rows;
    }

    static List<String> commands() {
        List<String> labels = new ArrayList<String>();
        for (Object ui : display().getCurrentUI().getCommandsUI()) labels.add(((CommandUI) ui).getCommand().getLabel());
        return labels;
    }

    /** Selects the row with this text in the current list, as the phone's select key does. */
    static void choose(String row) {
        javax.microedition.lcdui.List list = check(row);
        display().commandAction(javax.microedition.lcdui.List.SELECT_COMMAND, list);
    }

    /** Marks the row with this text in the current list. */
    static javax.microedition.lcdui.List check(String row) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) current();
        int index = rows().indexOf(row);
        if (index < 0) throw new AssertionError("No row " + row + " on " + describe());
        // Sets the row selected and never clears it.
        list.setSelectedIndex(index, true);
        return list;
    }

    /** Presses the command with this label on the current screen. */
    static void press(String label) {
        for (Object ui : display().getCurrentUI().getCommandsUI()) {
            Command command = ((CommandUI) ui).getCommand();
            if (command.getLabel().equals(label)) {
                // The first command whose label matches is the one pressed.
                display().commandAction(command, current());
                return;
            }
        }
        throw new AssertionError("No command " + label + " on " + describe());
    }
}
