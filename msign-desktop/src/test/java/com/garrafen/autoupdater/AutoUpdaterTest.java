package com.garrafen.autoupdater;

import com.garrafen.msign.desktop.resources.Resource;
import com.garrafen.stubs.ReleaseServiceStub;
import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static com.garrafen.msign.desktop.TestSupport.click;
import static com.garrafen.msign.desktop.TestSupport.find;
import static com.garrafen.msign.desktop.TestSupport.shownTexts;
import static com.garrafen.msign.desktop.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The About dialog and software updates against the release service stand-in, with the AutoUpdater built as
 * MSignDesktop builds it, but with its own service.url. The steps run in order, as the user's preferences stay.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AutoUpdaterTest {
    /**
     * 1.0.0 and 1.0.1 are published for this artifact. 1.0.2 is newer but for another artifact, so
     * the updater must ignore it.
     */
    private static final String ARTIFACT = "garrafen-msign-desktop-x64.exe";
    private static final File HOME = new File(System.getProperty("user.home"));
    private static File releases;
    private static ReleaseServiceStub service;

    @BeforeClass
    public static void setUp() throws Exception {
        // Clears stored preferences so step 1 starts with no skipped version or reminder. The
        // reverse sort deletes children before their parents.
        File prefs = new File(System.getProperty("java.util.prefs.userRoot"));
        try (java.util.stream.Stream<java.nio.file.Path> old = Files.walk(prefs.toPath())) {
            old.sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        } catch (IOException e) {
            // Nothing stored yet.
        }
        // The stub serves the parent directory, with the release files in a folder named after
        // project.name.
        releases = new File(Files.createTempDirectory(HOME.toPath(), "releases").toFile(), "msign-desktop");
        releases.mkdirs();
        release("1.0.0", ARTIFACT, "low", "Already installed");
        release("1.0.1", ARTIFACT, "high", "Fixes pairing\nFaster reads");
        release("1.0.2", "garrafen-msign-desktop.dmg", "low", "For another artifact");

        // Trusting the stub's key store lets the HTTPS requests to localhost succeed. Port 0 lets
        // the stub pick a free port.
        File keyStore = new File(HOME, "release-service.p12");
        System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        service = new ReleaseServiceStub(0, releases.getParentFile(), keyStore);
    }

    @AfterClass
    public static void tearDown() {
        service.stop();
    }

    private static void release(String version, String artifact, String urgency, String notes) throws IOException {
        String file = "installer-" + version + ".exe";
        Files.writeString(new File(releases, file).toPath(), "installer " + version);
        // The last digit of the date is the patch digit, so versions here need a one-digit patch.
        // Each newline in the notes is written as an escaped backslash followed by n, which keeps
        // the property on one line.
        Files.writeString(new File(releases, version + ".properties").toPath(), "version=" + version + "\ndate=2026-12-0" + version.charAt(4)
                + "\nurgency=" + urgency + "\nurgencyComment=\nnotes=" + notes.replace("\n", "\\\\n") + "\nartifact=" + artifact + "\nfile=" + file + "\n");
    }

    private static String resource(String name) throws IOException {
        // The icon and licence are passed inside the properties as Base64 text.
        return Base64.getEncoder().encodeToString(Resource.class.getResourceAsStream(name).readAllBytes());
    }

    static AutoUpdater updater(String version) throws IOException {
        // Expects exactly three dot-separated parts, for example "1.0.0" gives major 1, minor 0,
        // release 0.
        String[] parts = version.split("\\.");
        Properties properties = new Properties();
        properties.setProperty("service.url", "https://localhost:" + service.getPort() + "/releases");
        properties.setProperty("project.name", "msign-desktop");
        properties.setProperty("project.icon", resource("icon.png"));
        properties.setProperty("project.license", resource("license.rtf"));
        properties.setProperty("project.log", new File(HOME, "updater.log").getPath());
        properties.setProperty("friendly.name", "Garrafen mSign Desktop");
        properties.setProperty("friendly.description", "Uses a mobile device as a signature digitizer.");
        properties.setProperty("version.major", parts[0]);
        properties.setProperty("version.minor", parts[1]);
        properties.setProperty("version.release", parts[2]);
        properties.setProperty("version.date", "2026-12-01 10:00:00+0000");
        properties.setProperty("artifact.name", ARTIFACT);
        // A command that does nothing and exits 0, so accepting an update restarts nothing.
        properties.setProperty("restart.command", "/bin/true");
        String[] libraries = {"Java Websockets", "Google Gson", "Launch4j", "Apache Commons Codec", "Zxing"};
        // Library i gets version "1.i", so the fifth entry is "Zxing 1.4" as step 7 expects.
        for (int i = 0; i < libraries.length; i++) {
            properties.setProperty("library." + i + ".name", libraries[i]);
            properties.setProperty("library." + i + ".version", "1." + i);
            properties.setProperty("library." + i + ".website", "https://example.org/" + i);
            properties.setProperty("library." + i + ".license", "License " + i);
            properties.setProperty("library." + i + ".description", "Does " + libraries[i]);
        }
        return new AutoUpdater(properties);
    }

    static boolean showing(String title) {
        for (Window window : Window.getWindows()) {
            // Only visible Frames with exactly this title count. Dialogs of other types are not
            // matched.
            if (window.isShowing() && window instanceof Frame && title.equals(((Frame) window).getTitle())) {
                return true;
            }
        }
        return false;
    }

    static void closeAll() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    public void step1NewerReleaseForThisArtifactOpensTheUpdateDialog() throws Exception {
        AutoUpdater updater = updater("1.0.0");
        assertTrue(updater.shouldCheckForUpdates());

        assertTrue(updater.checkForUpdates());

        assertEquals("1.0.1", updater.getLatestVersion().toString());
        assertTrue(updater.shouldShowUpdateDialog());
        SwingUtilities.invokeAndWait(() -> updater.showUpdateDialog(null));
        waitFor("Software Update Available", () -> showing("Software Update Available"));
        String text = String.join("\n", shownTexts());
        assertTrue(text, text.contains("You're currently using 1.0.0 (2026-12-01) and the newest version is 1.0.1 (2026-12-01)."));
        assertTrue(text, text.contains("Version 1.0.1") && text.contains("HIGH") && text.contains("Fixes pairing") && text.contains("Faster reads"));
        // Neither the other artifact's 1.0.2 nor the notes of the installed 1.0.0 may appear.
        assertFalse(text, text.contains("1.0.2") || text.contains("Already installed"));
        closeAll();
    }

    @Test
    public void step2NoNewerReleaseOpensNothing() throws Exception {
        // 1.0.1 is the newest release for this artifact, so there is nothing to offer.
        assertFalse(updater("1.0.1").checkForUpdates());
    }

    @Test
    public void step3UpdaterDisableStopsTheChecks() throws Exception {
        // The flag file is looked up in the working directory. It is deleted in finally so later
        // steps still check.
        File disable = new File("updater.disable");
        assertTrue(disable.createNewFile());
        try {
            assertFalse(updater("1.0.0").shouldCheckForUpdates());
        } finally {
            disable.delete();
        }
        assertTrue(updater("1.0.0").shouldCheckForUpdates());
    }

    @Test
    public void step4SkipThisVersionUntilALaterOne() throws Exception {
        AutoUpdater updater = updater("1.0.0");
        updater.checkForUpdates();
        SwingUtilities.invokeAndWait(() -> updater.showUpdateDialog(null));
        click("Skip this version");
        waitFor("the dialog to close", () -> !showing("Software Update Available"));

        // An update still exists, but the dialog is held back because 1.0.1 was skipped.
        assertTrue(updater.checkForUpdates());
        assertFalse(updater.shouldShowUpdateDialog());

        // 1.0.3 stays published for steps 6 and 7. A release newer than the skipped one brings the
        // dialog back.
        release("1.0.3", ARTIFACT, "medium", "Later");
        assertTrue(updater.checkForUpdates());
        assertTrue(updater.shouldShowUpdateDialog());
    }

    @Test
    public void step5RemindMeLaterPostponesTheChecks() throws Exception {
        AutoUpdater updater = updater("1.0.0");
        updater.checkForUpdates();
        SwingUtilities.invokeAndWait(() -> updater.showUpdateDialog(null));

        click("Remind me later");
        waitFor("the reminder choice", () -> find(JComboBox.class, null) != null);
        SwingUtilities.invokeAndWait(() -> find(JComboBox.class, null).setSelectedItem("In a week"));
        click("OK");
        waitFor("the dialogs to close", () -> !showing("Software Update Available") && find(JComboBox.class, null) == null);

        assertFalse(updater.shouldCheckForUpdates());
        Calendar week = Calendar.getInstance();
        week.add(Calendar.DAY_OF_YEAR, 7);
        // The label starts with the yyyy-MM-dd date seven days from today.
        assertEquals(new java.text.SimpleDateFormat("yyyy-MM-dd").format(week.getTime()), updater.getNextCheckLabel().substring(0, 10));

        updater.setNeverCheck();
        assertFalse(updater.shouldCheckForUpdates());
        assertEquals("Never", updater.getNextCheckLabel());
        // A next-check time in the past re-enables checks. Null means check at next launch.
        updater.setNextCheckTime(new Date(System.currentTimeMillis() - 1000));
        assertTrue(updater.shouldCheckForUpdates());
        updater.setNextCheckTime(null);
        assertTrue(updater.shouldCheckForUpdates());
        assertEquals("Next Launch", updater.getNextCheckLabel());
    }

    @Test
    public void step6DownloadChecksTheHashAndBuildsTheInstallerCommand() throws Exception {
        String url = "https://localhost:" + service.getPort() + "/releases/msign-desktop/installer-1.0.3.exe";
        DownloadDialog download = new DownloadDialog(null, false, url);
        waitFor("the download", download::isDone);
        assertTrue(String.valueOf(download.getError()), download.isSuccess());
        assertEquals("installer-1.0.3.exe", download.getInstallFile().getName());
        assertArrayEquals("installer 1.0.3".getBytes(), Files.readAllBytes(download.getInstallFile().toPath()));

        String[] command = new PackageInstallerMaker(download.getInstallFile(), "/bin/true").createInstaller();
        // sh runs the installer and then the restart command. The paths are passed as $0 and $1,
        // so the shell never re-parses them.
        assertEquals(List.of("sh", "-c", "\"$0\" && \"$1\"", download.getInstallFile().getAbsolutePath(), "/bin/true"), List.of(command));

        // A plain-HTTP server on loopback sends three bytes with a hash header of "00", which
        // cannot match their SHA-512.
        HttpServer wrongHash = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        wrongHash.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-disposition", "attachment; filename=bad.exe");
            exchange.getResponseHeaders().set("x-garrafen-file-sha512", "00");
            exchange.sendResponseHeaders(200, 3);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[]{1, 2, 3});
            }
        });
        wrongHash.start();
        DownloadDialog bad = new DownloadDialog(null, false, "http://localhost:" + wrongHash.getAddress().getPort() + "/bad.exe");
        waitFor("the bad download", bad::isDone);
        wrongHash.stop(0);
        assertFalse(bad.isSuccess());
        assertEquals("Hash of the update package didn't match the expected value.", bad.getError().getMessage());
    }

    @Test
    public void step7AboutShowsTheProjectAndChecksForUpdates() throws Exception {
        AutoUpdater updater = updater("1.0.0");
        SwingUtilities.invokeAndWait(updater::showAboutDialog);
        waitFor("About", () -> showing("About Garrafen mSign Desktop"));
        String text = String.join("\n", shownTexts());
        assertTrue(text, text.contains("Garrafen mSign Desktop") && text.contains("Version 1.0.0 (built 2026-12-01"));
        assertTrue(text, text.contains("Uses a mobile device as a signature digitizer."));
        for (String library : new String[]{"Java Websockets 1.0", "Google Gson 1.1", "Launch4j 1.2", "Apache Commons Codec 1.3", "Zxing 1.4"}) {
            assertTrue(text, text.contains(library));
        }
        assertTrue(text, text.contains("License 4") && text.contains("https://example.org/4") && text.contains("Does Zxing"));
        assertTrue(text, text.contains("The licence terms of this software are provided by Garrafen"));
        // The About dialog shows the next-check label and 1.0.3, the release added in step 4.
        assertTrue(text, text.contains(updater.getNextCheckLabel()) && text.contains("1.0.3"));

        // The third tab is selected before its update button is clicked.
        SwingUtilities.invokeAndWait(() -> find(JTabbedPane.class, null).setSelectedIndex(2));
        click("Check for Updates");

        waitFor("Software Update Available", () -> showing("Software Update Available"));
        closeAll();
    }
}
