package com.garrafen.msign.desktop;

import com.garrafen.messagebus.MessageBus;
import com.garrafen.stubs.MSignServerStub;
import com.garrafen.usbip.DeviceManager;
import com.garrafen.virtualdevice.VirtualDeviceHost;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static com.garrafen.msign.desktop.TestSupport.choose;
import static com.garrafen.msign.desktop.TestSupport.field;
import static com.garrafen.msign.desktop.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The start: tray and menu, log file, single instance, the autostart argument, the bus client beside it, Quit.
 * The steps run in their order, as one start of the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    private static MSignServerStub server;
    private static MSignDesktop program;
    /**
     * Synchronized because the reader thread adds lines while the test thread calls contains.
     */
    private static final List<String> BUS_TEST_OUTPUT = Collections.synchronizedList(new ArrayList<>());
    private static Process busTest;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.freshSettings();
        server = TestSupport.startServer();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        if (server != null) {
            server.shutdown();
        }
        if (busTest != null) {
            busTest.destroy();
        }
    }

    /**
     * A child JVM with this classpath and JNA path. It gets its own user.home, so it reads the
     * settings under that home.
     */
    private static ProcessBuilder javaProcess(File home, String mainClass, String... args) {
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Duser.home=" + home,
                "-Djna.library.path=" + System.getProperty("jna.library.path"), mainClass));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    @Test
    public void step1AutostartExitsWhenStartAtLoginIsOff() throws Exception {
        // A separate home, so the child sees only msign.startup=false and the url.
        File home = Files.createTempDirectory(TestSupport.HOME.toPath(), "autostart").toFile();
        new File(home, ".garrafen").mkdirs();
        Files.writeString(new File(home, ".garrafen/msign-desktop.properties").toPath(), "msign.startup=false\nmsign.url=" + server.getUrl() + "\n");

        Process autostart = javaProcess(home, MSignDesktop.class.getName(), "autostart").redirectOutput(new File(home, "out.log")).start();

        assertTrue(autostart.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, autostart.exitValue());
    }

    @Test
    public void step2StartShowsTrayMenuAndWritesLog() throws Exception {
        // Started before the program so it is already listening when the host arrives (step4) and
        // departs (step5).
        busTest = javaProcess(TestSupport.HOME, com.garrafen.messagebus.Test.class.getName()).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(busTest.getInputStream()))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    BUS_TEST_OUTPUT.add(line);
                }
            } catch (IOException e) {
                BUS_TEST_OUTPUT.add(e.toString());
            }
        });
        // Daemon, so it isn't counted among the threads step5 expects to have ended.
        reader.setDaemon(true);
        reader.start();
        waitFor("the bus test to run", () -> BUS_TEST_OUTPUT.contains("Reading thread Started"));

        program = TestSupport.startProgram(server.getUrl());

        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
        PopupMenu menu = field(program, "menu");
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getItemCount(); i++) {
            labels.add(menu.getItem(i).getLabel());
        }
        // The status text depends on the connection state, so only its prefix is checked. "-"
        // entries are separators.
        assertTrue(labels.get(0).startsWith("Status: "));
        assertEquals(List.of("-", "Mobile Connections", "Pair with Mobile Device", "Settings", "-", "About mSign", "Having Trouble?", "Quit"),
                labels.subList(1, labels.size()));
        waitFor("the log", () -> readLog().contains("Starting Garrafen mSign: Version: 1.0.0"));
    }

    /**
     * Gives "" while the log can't be read, so waitFor keeps polling.
     */
    private static String readLog() {
        try {
            return Files.readString(MSignDesktop.getLogFile().toPath());
        } catch (IOException e) {
            return "";
        }
    }

    @Test
    public void step3SecondStartSaysAlreadyRunning() throws Exception {
        // Same home as the program running in this JVM, so this start finds an instance already
        // running.
        Process second = javaProcess(TestSupport.HOME, MSignDesktop.class.getName()).redirectOutput(new File(TestSupport.HOME, "second.log")).start();

        // Waits for the dialog by its title and activates it, so the Return keystroke reaches it.
        // This needs xdotool and an X display.
        Process focus = new ProcessBuilder("xdotool", "search", "--sync", "--name", "mSign Desktop Already Running",
                "windowactivate", "--sync").start();
        assertTrue(focus.waitFor(60, TimeUnit.SECONDS));
        Thread.sleep(1000);
        assertEquals(0, new ProcessBuilder("xdotool", "key", "Return").start().waitFor());
        assertTrue(second.waitFor(60, TimeUnit.SECONDS));
        // The parent sees only the low byte of the exit code, so -2 reads back as 254.
        assertEquals(-2 & 0xFF, second.exitValue());
    }

    @Test
    public void step4BusTestSeesTheHostArrive() throws Exception {
        // A static field, hence the null target.
        VirtualDeviceHost host = field(DeviceManager.class, null, "virtualHost");
        MessageBus bus = field(host, "bus");

        waitFor("the host's arrival", () -> BUS_TEST_OUTPUT.contains("Client arrived: " + bus.getUuid()));
        // The 2 s give the host's reading thread time to fail before the check that it is still
        // alive.
        Thread.sleep(2000);
        assertTrue("the host reads Test's broadcasts", ((Thread) field(host, "readingThread")).isAlive());
    }

    @Test
    public void step5QuitRemovesIconAndEndsTheProgram() throws Exception {
        VirtualDeviceHost host = field(DeviceManager.class, null, "virtualHost");
        MessageBus bus = field(host, "bus");
        MenuItem quit = field(program, "quit");

        choose(quit);

        // choose has run Quit's listeners to the end, so the icon is already gone.
        assertEquals(0, SystemTray.getSystemTray().getTrayIcons().length);
        waitFor("Test to see the host depart", () -> BUS_TEST_OUTPUT.contains("Client departed: " + bus.getUuid()));
        assertTrue(BUS_TEST_OUTPUT.stream().anyMatch(line -> line.startsWith("source=" + bus.getUuid())));
        // Set to null so tearDown doesn't shut the stub down a second time.
        server.shutdown();
        server = null;
        // Gives the program's threads time to end. Any non-daemon thread still running would keep
        // a JVM alive after Quit.
        Thread.sleep(12000);
        List<String> running = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && !thread.isDaemon() && thread != Thread.currentThread()) {
                running.add(thread.getName());
            }
        }
        assertEquals(List.of(), running);
    }
}
