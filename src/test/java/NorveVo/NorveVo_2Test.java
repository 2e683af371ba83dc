/*
 * Runs user jobs on the NorveVo_2 MIDlet in MicroEmulator and checks what each screen shows. Every
 * test first calls start on one of the two Phone objects and then dismisses the opening alert,
 * because the alert covers the first screen. It then moves through lists by row text and by
 * command label, and waits by polling until a screen shows what it expects. Its assertions check
 * visible rows, command labels and the log lines of the matching server process, each written as
 * "path?query status". The helpers read the emulator's current display, so only one MIDlet's
 * screens are in play at a time.
 */
package NorveVo;

import static NorveVo.Phone.await;
import static NorveVo.Phone.check;
import static NorveVo.Phone.choose;
import static NorveVo.Phone.commands;
import static NorveVo.Phone.current;
import static NorveVo.Phone.press;
import static NorveVo.Phone.rows;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The jobs of shared/JOBS.md, each through the MIDlet in MicroEmulator. */
public class NorveVo_2Test {
    /**
     * Rows of the English options list, the screen the MIDlet returns to after start, after
     * deleting its last city and after Back from an error.
     */
    private static final java.util.List<String> OPTIONS = asList("Cities", "Units", "Language");
    /** The stand-in with the project's data. */
    private static Phone phone;
    /** The same data with newest version 1.10, which sorts below 1.2, and two Norwegian labels short. */
    private static Phone older;

    /**
     * Each Phone starts its own server process once for the whole class, so the request log of
     * phone builds up over every test.
     */
    @BeforeClass
    public static void startServers() throws Exception {
        // A relative path, so the tests must run from the project root.
        Path data = Paths.get("stubs/forecast-data.txt");
        phone = new Phone(data);
        Path variant = Files.createTempFile("forecast-data", ".txt");
        variant.toFile().deleteOnExit();
        // This changes the value of attribute 1202 from 1.3 to 1.10 and removes two entries from a
        // pipe-separated label list. If either text is not found, replace leaves the data
        // unchanged at that point.
        Files.write(variant, new String(Files.readAllBytes(data), StandardCharsets.UTF_8)
                .replace("\t1202\t1.3", "\t1202\t1.10").replace("|Bruker språk...|Lite minne. Alle innstillinger tapt.", "")
                .getBytes(StandardCharsets.UTF_8));
        older = new Phone(variant);
    }

    /** Waits for the announcement, dismisses it and returns its text. */
    private static String dismissAnnouncement() throws InterruptedException {
        await("the announcement", () -> current() instanceof Alert);
        String text = ((Alert) current()).getString();
        press("OK");
        // Waiting until the alert is gone means the next rows() or choose() works on the screen
        // behind it and not on the alert.
        await("the screen behind the announcement", () -> !(current() instanceof Alert));
        return text;
    }

    /**
     * If the current screen already has a row named shows, the wait ends at once, so shows should
     * name a row that only the next screen has.
     */
    private static void open(String row, String shows) throws InterruptedException {
        choose(row);
        await(shows, () -> rows().contains(shows));
    }

    private static void pressUntil(String command, String shows) throws InterruptedException {
        press(command);
        await(shows, () -> rows().contains(shows));
    }

    private static void awaitCityList(String... cities) throws InterruptedException {
        // The Opt command together with these exact rows, in this order, marks the city list.
        await("the city list", () -> commands().contains("Opt") && rows().equals(asList(cities)));
    }

    /** From Options: Cities > Europe > Scandinavia > Denmark, checks the cities and presses Done. */
    private static void addCities(String... cities) throws InterruptedException {
        open("Cities", "Europe");
        open("Europe", "Scandinavia");
        open("Scandinavia", "Denmark");
        open("Denmark", "Copenhagen");
        // check only marks the rows. Pressing Done hands them all to the MIDlet at once.
        for (String city : cities) check(city);
        press("Done");
        awaitCityList(cities);
    }

    @Test
    public void startAnnouncesUpdateOnlyForNewerVersionThenOptions() throws Exception {
        phone.start();
        assertEquals("Welcome to the weather forecast!\nVersion 1.3 is out: get it from the portal.", dismissAnnouncement());
        assertTrue(phone.requests.contains("/GetAtt.aspx?App=Weather&F=EN 200"));
        assertEquals(OPTIONS, rows());
        assertTrue(commands().contains("Exit"));

        // start sets the proxy properties again, so this MIDlet talks to the server that has 1.10
        // as its newest version and gets no update note.
        older.start();
        assertEquals("Welcome to the weather forecast!", dismissAnnouncement());
    }

    @Test
    public void addCitiesThroughNestedSubRegionKeepsThem() throws Exception {
        phone.start();
        dismissAnnouncement();
        open("Cities", "Europe");
        open("Europe", "Scandinavia");
        open("Scandinavia", "Denmark");
        press("Back");
        // Back from Denmark's list returns one level up, to Scandinavia's list.
        await("one level up", () -> rows().equals(asList("Scandinavia", "Germany")));
        open("Scandinavia", "Denmark");
        open("Denmark", "Copenhagen");
        check("Copenhagen");
        check("Aarhus");
        press("Done");
        awaitCityList("Copenhagen", "Aarhus");
        assertTrue(phone.requests.contains("/w/EN/cn/SC!1.dat 200"));

        // startApp builds everything again from the record store, as when the host resumes the
        // MIDlet; the store gives no order, so the cities may come back in another one.
        MIDletBridge.getMIDletAccess().startApp();
        dismissAnnouncement();
        assertEquals(new java.util.HashSet<>(asList("Copenhagen", "Aarhus")), new java.util.HashSet<>(rows()));
    }

    @Test
    public void weatherShowsImageAndLinesOfCity() throws Exception {
        phone.start();
        dismissAnnouncement();
        addCities("Copenhagen");
        choose("Copenhagen");
        await("the weather", () -> current() instanceof Form && "Copenhagen".equals(current().getTitle()));
        assertEquals(52, ((ImageItem) ((Form) current()).get(0)).getImage().getWidth());
        // rows() keeps only StringItem texts, so the ImageItem at index 0 is not among them.
        assertEquals(asList("Snow", "Temperature -4 C", "Wind 3 m/s"), rows());
        // The weather request carries u=C for Celsius and i=C256. For C256 the server draws a 52
        // px image, which matches the width checked above.
        assertTrue(phone.requests.contains("/w/w.aspx?l=EN&c=DKCPH001&u=C&i=C256 200"));
        press("Back");
        awaitCityList("Copenhagen");
    }

    @Test
    public void englishUnitsAreStoredAndSent() throws Exception {
        phone.start();
        dismissAnnouncement();
        addCities("Copenhagen");
        pressUntil("Opt", "Units");
        open("Units", "English, F");
        open("English, F", "Units");
        open("Units", "English, F");
        // English, F is the second row and stays selected when the Units list is opened again, so
        // the choice was kept.
        assertEquals(1, ((List) current()).getSelectedIndex());
        pressUntil("Back", "Units");
        press("Back");
        awaitCityList("Copenhagen");
        choose("Copenhagen");
        // The server turns the -4 C shown in the Celsius test into Fahrenheit as
        // Math.round(-4*9/5.0+32) = Math.round(24.8) = 25.
        await("the weather", () -> rows().contains("Temperature 25 F"));
        assertTrue(phone.requests.contains("/w/w.aspx?l=EN&c=DKCPH001&u=F&i=C256 200"));
    }

    @Test
    public void deleteRemovesRememberedCityThenLastShowsOptions() throws Exception {
        phone.start();
        dismissAnnouncement();
        addCities("Copenhagen", "Aarhus");
        // Marks Aarhus in the city list so that Delete removes it. After startApp rebuilds the
        // list, only Copenhagen is left.
        check("Aarhus");
        pressUntil("Opt", "Delete");
        choose("Delete");
        awaitCityList("Copenhagen");
        MIDletBridge.getMIDletAccess().startApp();
        dismissAnnouncement();
        assertEquals(asList("Copenhagen"), rows());

        pressUntil("Opt", "Delete");
        choose("Delete");
        // Deleting the only city left returns to the options list with Exit, as at start.
        await("Options", () -> rows().equals(OPTIONS));
        assertTrue(commands().contains("Exit"));
    }

    @Test
    public void languageTranslatesLabelsAndCitiesAndIsSent() throws Exception {
        phone.start();
        dismissAnnouncement();
        addCities("Copenhagen");
        pressUntil("Opt", "Language");
        open("Language", "Norsk");
        choose("Norsk");
        await("the translated city list", () -> rows().equals(asList("København")));
        assertEquals("Værvarsel", current().getTitle());
        // In the query l=NO&DKCPH001 the part without '=' is stored by the server under the key
        // "", and the server reads it as 8-character city codes.
        assertTrue(phone.requests.contains("/w/l/l.aspx?l=NO&DKCPH001 200"));
        // The command and row labels are now Norwegian, and the region list is fetched for NO.
        pressUntil("Valg", "Byer");
        open("Byer", "Europa");
        assertTrue(phone.requests.contains("/w/NO/r/reg.dat 200"));
    }

    @Test
    public void failedDownloadShowsErrorAndBackReturnsToOptions() throws Exception {
        phone.start();
        dismissAnnouncement();
        open("Cities", "America");
        open("America", "Canada");
        choose("Canada");
        await("the error", () -> rows().contains("Error: Connection failure!"));
        // The error screen offers only Back, and Back leads to the options list.
        assertEquals(asList("Back"), commands());
        press("Back");
        await("Options", () -> rows().equals(OPTIONS));
    }

    @Test
    public void exitEndsMidletAndShowsLauncher() throws Exception {
        phone.start();
        dismissAnnouncement();
        press("Exit");
        await("the launcher", () -> current() != null && "Launcher".equals(current().getTitle()));
    }

    @Test
    public void languageReplyShortOfLabelsDropsWholeStore() throws Exception {
        older.start();
        dismissAnnouncement();
        addCities("Copenhagen");
        pressUntil("Opt", "Language");
        open("Language", "Norsk");
        choose("Norsk");
        await("the alert", () -> current() instanceof Alert);
        assertEquals("Memory low. All settings lost.", ((Alert) current()).getString());
        await("Options with no city", () -> rows().equals(OPTIONS));
        assertEquals("Weather Forecast", current().getTitle());
    }
}
