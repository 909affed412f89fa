package com.garrafen.msign.desktop;

import com.garrafen.stubs.MSignServerStub;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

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
 * Pairing and Mobile Connections with the mobile peer of the server stand-in, as the program joins them.
 * The steps run in order, as one run of the program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PairingTest {
    private static MSignServerStub server;
    private static MSignDesktop program;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.freshSettings();
        server = TestSupport.startServer();
        program = TestSupport.startProgram(server.getUrl());
        waitFor("Status: Active", TestSupport::active);
    }

    @AfterClass
    public static void tearDown() throws Exception {
        server.shutdown();
    }

    private static PairingWindow pairingWindow() throws Exception {
        return field(TestSupport.application(), "pairingWindow");
    }

    /**
     * Copies each row into a list, for comparing with List.of. Reflection errors are wrapped so
     * lambdas can call this without checked exceptions.
     */
    private static List<List<Object>> rows() {
        try {
            JTable table = field(TestSupport.<PeersWindow>field(TestSupport.application(), "peerWindow"), "peerTable");
            List<List<Object>> rows = new ArrayList<>();
            for (Object row : ((javax.swing.table.DefaultTableModel) table.getModel()).getDataVector()) {
                rows.add(new ArrayList<>((Vector<?>) row));
            }
            return rows;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * All cells must match in order.
     */
    private static boolean row(Object... cells) {
        return rows().contains(List.of(cells));
    }

    @Test
    public void step1PersistentPairingShowsOwnCodeAndClosesWhenPaired() throws Exception {
        // In persistent mode the code is the first 8 chars of the UUID plus "!". For example
        // "1a2b3c4d-…" gives "1a2b3c4d!".
        String code = Configuration.get("msign.uuid").substring(0, 8) + "!";

        choose(field(program, "pairDevice"));

        PairingWindow window = pairingWindow();
        assertTrue(window.isVisible());
        JLabel pairingCode = field(window, "pairingCode");
        assertEquals(code, pairingCode.getText());
        assertEquals("Inconsolata", pairingCode.getFont().getFamily());
        // The QR code holds the code, a comma, then the label.
        assertEquals(code + ",mSign Desktop", TestSupport.qrText(field(window, "qrCode")));
        assertTrue(TestSupport.<JButton>field(window, "printButton").isVisible());

        server.command("pair " + code);

        waitFor("the window to close", () -> !window.isVisible());
        // Not Licensed because this test never sets the licence.
        waitFor("the peer's row", () -> row("Connected", "mSign Mobile stand-in", "2.0.0", "N/A", "Not Licensed"));
        assertTrue(shows("Mobile Device Connected"));
        // The version string reported by the peer also tells it that bulk reads are on.
        waitFor("the secure relay", () -> "1.0.0 bulk=true".equals(server.getProtocolVersion()));
    }

    @Test
    public void step2RenameDisconnectAndConnectChangeTheRow() throws Exception {
        server.command("rename Signing Phone");
        waitFor("the new name", () -> row("Connected", "Signing Phone", "2.0.0", "N/A", "Not Licensed"));

        server.command("disconnect");
        waitFor("the disconnected row", () -> row("Disconnected", "Signing Phone", "2.0.0", "N/A", "Not Licensed"));
        waitFor("the disconnect toast", () -> shows("Mobile Device Disconnected"));

        server.command("connect");
        waitFor("the connected row", () -> row("Connected", "Signing Phone", "2.0.0", "N/A", "Not Licensed"));
    }

    @Test
    public void step3ForgetAsksAndUnpairs() throws Exception {
        PeersWindow peers = field(program, "peerWindow");
        JTable table = field(peers, "peerTable");
        // The only row is selected on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> {
            peers.setVisible(true);
            table.setRowSelectionInterval(0, 0);
        });

        click("Forget Mobile Device");
        click("Cancel");
        // Gives a wrongly applied forget time to act before counting.
        Thread.sleep(1000);
        assertEquals(1, rows().size());

        // With timeouts on, the peer's last message is tracked; forgetting it must end that too.
        Configuration.set("msign.timeout.enabled", "true");
        Configuration.set("msign.timeout.duration", "3000");
        // Gives the peer a last message, so its timeout tracking is running when it is forgotten.
        server.command("input 0101");
        click("Forget Mobile Device");
        click("OK");
        waitFor("the row to go", () -> rows().isEmpty());
        // The list empties only once the unpair has gone to the server and come back.
        waitFor("the unpair to reach the server and come back", () -> PeerManager.getList().isEmpty());
        SwingUtilities.invokeAndWait(() -> peers.setVisible(false));

        // Waits well past the 3000 ms timeout. Afterwards the Reconnect Timer thread must still be
        // there.
        Thread.sleep(8500);
        assertTrue("the reconnect timer still runs", Thread.getAllStackTraces().keySet().stream()
                .anyMatch(thread -> "Reconnect Timer".equals(thread.getName())));
        // Put back for the next steps.
        Configuration.set("msign.timeout.enabled", "false");
    }

    @Test
    public void step4ServerPairingCodeWhenNotPersistent() throws Exception {
        // Without persistent mode, the code comes from the server as three groups of three digits.
        // The QR holds just that code, and no print button is shown.
        Configuration.set("msign.persistentmode", "false");
        choose(field(program, "pairDevice"));

        PairingWindow window = pairingWindow();
        JLabel pairingCode = field(window, "pairingCode");
        JLabel qrCode = field(window, "qrCode");
        // qrText may throw until the QR image is ready; that counts as not yet.
        waitFor("the server's code and its QR code", () -> {
            try {
                return pairingCode.getText().matches("\\d{3}-\\d{3}-\\d{3}")
                        && pairingCode.getText().equals(TestSupport.qrText(qrCode));
            } catch (Exception e) {
                return false;
            }
        });
        assertFalse(TestSupport.<JButton>field(window, "printButton").isVisible());

        server.command("pair " + pairingCode.getText());

        waitFor("the window to close", () -> !window.isVisible());
        // The same peer pairs again and keeps the name given in step2.
        waitFor("the peer's row", () -> row("Connected", "Signing Phone", "2.0.0", "N/A", "Not Licensed"));
    }

    @Test
    public void step5PeerListIsKeptAndSentInTheNextConnectRequest() throws Exception {
        // The pairing in step4 is kept in the settings, so the restart must send the peer in
        // peerList.
        assertTrue(Configuration.get("msign.peerlist").contains(server.getMobileUuid()));

        SwingUtilities.invokeAndWait(MSignDesktop::restart);

        waitFor("the peer in the ConnectRequest", () -> {
            List<String> peers = new ArrayList<>();
            for (JsonElement peer : server.getConnectRequest().getAsJsonArray("peerList")) {
                peers.add(peer.getAsString());
            }
            return peers.contains(server.getMobileUuid());
        });
        waitFor("the peer to connect again", () -> row("Connected", "Signing Phone", "2.0.0", "N/A", "Not Licensed"));
    }

    @Test
    public void step6SilentPeerTimesOutAndIsUnpaired() throws Exception {
        Configuration.set("msign.timeout.enabled", "true");
        Configuration.set("msign.timeout.duration", "3000");
        SwingUtilities.invokeAndWait(MSignDesktop::restart);
        waitFor("the peer to connect again", () -> row("Connected", "Signing Phone", "2.0.0", "N/A", "Not Licensed"));

        // A peer that says goodbye after its last message is not timed out.
        server.command("input 0101");
        server.command("disconnect");
        waitFor("the disconnected row", () -> row("Disconnected", "Signing Phone", "2.0.0", "N/A", "Not Licensed"));
        // 8.5 s is well past the 3000 ms timeout, so a timeout would have fired by now.
        Thread.sleep(8500);
        assertFalse(shows("Mobile Device Timeout"));
        assertFalse(PeerManager.getList().isEmpty());

        // Connecting again with no message since starts the timeout, which must then unpair the
        // peer.
        server.command("connect");
        waitFor("the peer to connect again", () -> row("Connected", "Signing Phone", "2.0.0", "N/A", "Not Licensed"));
        waitFor("the timeout toast", () -> shows("Mobile Device Timeout"));
        waitFor("the unpaired peer to go", () -> rows().isEmpty() && PeerManager.getList().isEmpty());
    }
}
