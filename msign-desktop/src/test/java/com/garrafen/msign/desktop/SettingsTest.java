package com.garrafen.msign.desktop;

import com.garrafen.stubs.MSignServerStub;

import java.awt.SystemTray;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static com.garrafen.msign.desktop.TestSupport.choose;
import static com.garrafen.msign.desktop.TestSupport.click;
import static com.garrafen.msign.desktop.TestSupport.field;
import static com.garrafen.msign.desktop.TestSupport.shows;
import static com.garrafen.msign.desktop.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The Settings and Having Trouble? windows as MSignDesktop creates them. The steps run in order, as one run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {
    /**
     * Started only in step4, so it stays null if the run stops before then; tearDown checks for
     * that.
     */
    private static MSignServerStub server;
    private static MSignServerStub otherServer;

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs before startProgram, so the program starts with only the self-signed flag, the uuid
        // and the url stored.
        TestSupport.freshSettings();
        server = TestSupport.startServer();
        TestSupport.startProgram(server.getUrl());
        // Every later step assumes a connected program.
        waitFor("Status: Active", TestSupport::active);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.shutdown();
        if (otherServer != null) {
            otherServer.shutdown();
        }
    }

    /**
     * choose has finished the listeners on the event thread before the window field is read, but
     * the window may show later, hence the wait.
     */
    private static Settings openSettings() throws Exception {
        choose(field(TestSupport.application(), "settings"));
        Settings settings = field(TestSupport.application(), "settingsWindow");
        waitFor("the settings window", settings::isShowing);
        return settings;
    }

    /**
     * Looks the component up by setting key. A key the window has no field for gives null.
     */
    private static JTextComponent text(Settings settings, String key) throws Exception {
        return TestSupport.<Map<String, JTextComponent>>field(settings, "textFields").get(key);
    }

    private static JCheckBox check(Settings settings, String key) throws Exception {
        return TestSupport.<Map<String, JCheckBox>>field(settings, "checkBoxes").get(key);
    }

    @Test
    public void step1SettingsShowTheStoredValues() throws Exception {
        Settings settings = openSettings();

        assertEquals(server.getUrl(), text(settings, "msign.url").getText());
        assertEquals("mSign Desktop", text(settings, "msign.label").getText());
        // freshSettings stores none of these apart from the url and the self-signed flag, so these
        // values are the program's own defaults.
        assertEquals("10000", text(settings, "msign.timeout.duration").getText());
        assertEquals("8080", text(settings, "msign.proxy.port").getText());
        assertTrue(check(settings, "msign.selfsignedcerts").isSelected());
        assertTrue(check(settings, "msign.persistentmode").isSelected());
        assertFalse(check(settings, "msign.timeout.enabled").isSelected());
        assertEquals("No Proxy", TestSupport.<JComboBox<?>>field(settings, "proxyType").getSelectedItem());
        JCheckBox usbIp = check(settings, "msign.enableusbip");
        assertFalse(usbIp.isSelected());
        assertFalse(usbIp.isEnabled());
    }

    @Test
    public void step2CancelKeepsTheStoredValues() throws Exception {
        // Relies on step1 leaving the window open.
        Settings settings = field(TestSupport.application(), "settingsWindow");
        // Components are edited on the event thread. The Runnable can't throw checked exceptions,
        // so they are wrapped.
        SwingUtilities.invokeAndWait(() -> {
            try {
                text(settings, "msign.label").setText("Not Saved");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        click("Cancel");
        // click only queues the press, so the window must close before the stored value is read.
        waitFor("the window to close", () -> !settings.isShowing());

        assertEquals("mSign Desktop", Configuration.get("msign.label"));
        // The reopened window has to show the stored label, not the discarded edit.
        assertEquals("mSign Desktop", text(openSettings(), "msign.label").getText());
    }

    @Test
    public void step3SaveWritesAndRestartsWithTheNewValues() throws Exception {
        // Captured before Save because Save replaces the application, and waitForRestart compares
        // by identity.
        MSignDesktop before = TestSupport.application();
        Settings settings = field(before, "settingsWindow");
        SwingUtilities.invokeAndWait(() -> {
            try {
                text(settings, "msign.label").setText("Front Desk");
                check(settings, "msign.timeout.enabled").setSelected(true);
                text(settings, "msign.timeout.duration").setText("30000");
                TestSupport.<JComboBox<String>>field(settings, "proxyType").setSelectedItem("SOCKS");
                text(settings, "msign.proxy.server").setText("localhost");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        click("Save");

        TestSupport.waitForRestart(before);
        assertEquals("Front Desk", Configuration.get("msign.label"));
        assertEquals("true", Configuration.get("msign.timeout.enabled"));
        assertEquals("30000", Configuration.get("msign.timeout.duration"));
        assertEquals("SOCKS", Configuration.get("msign.proxy.type"));
        assertEquals("localhost", Configuration.get("msign.proxy.server"));
        assertEquals(java.net.Proxy.Type.SOCKS, MSignDesktop.getProxy().type());
        // No proxy runs behind the SOCKS setting. Switching back to No Proxy and restarting lets
        // the program reach the stub and report the new label.
        Configuration.set("msign.proxy.type", "No Proxy");
        SwingUtilities.invokeAndWait(MSignDesktop::restart);
        // The stub may still hold the connect request from before the restart, so the wait lasts
        // until the new label arrives.
        waitFor("the new label at the server", () -> TestSupport.active() && "Front Desk".equals(server.getConnectRequest().get("label").getAsString()));

        choose(field(TestSupport.application(), "pairDevice"));
        PairingWindow pairing = field(TestSupport.application(), "pairingWindow");
        // The QR text is the first 8 characters of the uuid, then "!," and the label, e.g.
        // "0badc0de!,Front Desk".
        assertEquals(Configuration.get("msign.uuid").substring(0, 8) + "!,Front Desk", TestSupport.qrText(field(pairing, "qrCode")));
        SwingUtilities.invokeAndWait(() -> pairing.setVisible(false));
    }

    @Test
    public void step4NewServerNoPopupsAndServerPairingCodes() throws Exception {
        otherServer = TestSupport.startServer();
        Settings settings = openSettings();
        SwingUtilities.invokeAndWait(() -> {
            try {
                text(settings, "msign.url").setText(otherServer.getUrl());
                check(settings, "msign.showpopups").setSelected(false);
                check(settings, "msign.persistentmode").setSelected(false);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Toasts left from earlier connections are disposed, so the check below sees only what
            // appears after this save.
            for (java.awt.Window window : java.awt.Window.getWindows()) {
                if (window instanceof com.garrafen.msign.desktop.toaster.ToastPopup) {
                    window.dispose();
                }
            }
        });

        click("Save");

        // otherServer gets a connect request only if the new url was applied.
        waitFor("the other server", () -> otherServer.getConnectRequest() != null);
        waitFor("Status: Active", TestSupport::active);
        assertFalse(shows("Connected to mSign"));
        choose(field(TestSupport.application(), "pairDevice"));
        PairingWindow pairing = field(TestSupport.application(), "pairingWindow");
        JLabel code = field(pairing, "pairingCode");
        // The code comes from the server after the window opens, e.g. "123-456-789".
        waitFor("a code from the server", () -> code.getText().matches("\\d{3}-\\d{3}-\\d{3}"));
        SwingUtilities.invokeAndWait(() -> pairing.setVisible(false));
    }

    @Test
    public void step5HavingTroubleShowsTheLogAndRestarts() throws Exception {
        MSignDesktop before = TestSupport.application();
        choose(field(before, "trouble"));
        TroubleWindow trouble = field(before, "troubleWindow");
        waitFor("the trouble window", trouble::isShowing);
        assertTrue(shows("Having trouble with mSign?"));

        click("Show Log File");
        waitFor("the log", () -> {
            // A null text makes find return the first showing JTextArea.
            JTextArea log = TestSupport.find(JTextArea.class, null);
            return log != null && log.getText().contains("Started logging.");
        });

        click("Restart mSign");
        TestSupport.waitForRestart(before);
        // The restart must not leave a second tray icon behind.
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
        waitFor("Status: Active again", TestSupport::active);
    }
}
