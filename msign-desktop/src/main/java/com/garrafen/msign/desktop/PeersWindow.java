package com.garrafen.msign.desktop;

import com.garrafen.msign.desktop.dto.Peer;
import com.garrafen.msign.desktop.message.DeviceInformation;
import com.garrafen.usbip.DeviceListener;
import com.garrafen.usbip.DeviceManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * This window displays the list of known peer devices and allows
 * forgetting them.
 *
 */
public class PeersWindow extends JFrame implements DeviceListener {

    /**
     * Kept in the same order as the table rows once updatePeers has sorted it, so a selected row
     * index is also an index into this list.
     */
    private transient List<Peer> peers = new ArrayList<>();
    private final transient List<Peer> selectedPeers = new ArrayList<>();
    /**
     * Stays null until setConnection is called. Forgetting a device is refused until then.
     */
    private transient MSignServerConnection connection = null;

    /**
     * Creates new form PeerWindow
     */
    PeersWindow() {
        // initComponents must run first: initialize uses peerTable and forgetPeer, which it
        // creates.
        initComponents();
        initialize();

        setIconImage(MSignDesktop.LOGO_IMAGE);
    }

    /**
     * Set the peer connected status.
     *
     * @param uuid The mobile device UUID.
     * @param connected The connected status.
     * @return True if the peer was found, false otherwise.
     */
    boolean setPeerStatus(String uuid, boolean connected) {
        // Stops at the first match. The return value tells the caller whether the uuid was in the
        // list at all.
        boolean matched = false;
        for (Peer peer : peers) {
            if (uuid.equals(peer.getUuid())) {
                peer.setConnected(connected);
                matched = true;
                break;
            }
        }

        if (matched) {
            updatePeers();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Set the model of the device.
     *
     * @param uuid The mobile device UUID.
     * @param modelName The model name of the device.
     */
    void setPeerModel(String uuid, String modelName) {
        boolean matched = false;
        // There is no break, so every entry with this uuid gets the model.
        for (Peer peer : peers) {
            if (uuid.equals(peer.getUuid())) {
                peer.setModel(modelName);
                matched = true;
            }
        }

        if (matched) {
            updatePeers();
        }
    }

    /**
     * Set the label for the device.
     *
     * @param uuid The mobile device UUID.
     * @param label The human-readable label for the device.
     */
    void setPeerLabel(String uuid, String label) {
        boolean matched = false;
        for (Peer peer : peers) {
            if (uuid.equals(peer.getUuid())) {
                peer.setLabel(label);
                matched = true;
            }
        }

        if (matched) {
            updatePeers();
        }
    }

    /**
     * Add a new peer to the list.
     *
     * @param uuid The mobile device UUID.
     * @param label The human-readable label assigned to the device.
     * @param version The MSignServer version number.
     * @param publicKey The public key used by the device for encryption.
     * @param licensed True if the device has a mobile license.
     */
    void addPeer(String uuid, String label, String version, String publicKey, boolean licensed) {
        // There is no check for an existing entry with this uuid, so calling this twice adds two
        // rows.
        Peer peer = new Peer();
        peer.setConnected(true);
        peer.setLabel(label);
        peer.setPublicKey(publicKey);
        peer.setLastConnect(new Date());
        peer.setUuid(uuid);
        peer.setVersion(version);
        peer.setLicensed(licensed);

        peers.add(peer);
        updatePeers();
    }

    /**
     * Update an existing peer in the list.
     *
     * @param uuid The mobile device UUID.
     * @param label The human-readable label given to the device.
     * @param licensed True if the device has a mobile license.
     */
    void updatePeer(String uuid, String label, boolean licensed) {
        boolean matched = false;
        for (Peer peer : peers) {
            if (peer.getUuid().equals(uuid)) {
                peer.setLabel(label);
                peer.setLicensed(licensed);
                matched = true;
                break;
            }
        }

        if (matched) {
            updatePeers();
        }
    }

    /**
     * Remove a peer from the list.
     *
     * @param uuid The mobile device UUID.
     */
    void removePeer(String uuid) {
        Peer peerRemove = null;
        for (Peer peer : peers) {
            if (uuid.equals(peer.getUuid())) {
                peerRemove = peer;
                break;
            }
        }

        if (peerRemove != null) {
            peers.remove(peerRemove);
            updatePeers();
        }
    }

    public void setConnection(MSignServerConnection connection) {
        this.connection = connection;
    }

    @Override
    public void deviceAdded(String usbName, int port) {
        // The USB name is matched against peer uuids. The first device's product is shown, or
        // "N/A" when there is none.
        DeviceInformation[] devices = DeviceManager.getEndpointDevices(usbName);
        if (devices.length > 0) {
            setPeerModel(usbName, devices[0].getProduct());
        } else {
            setPeerModel(usbName, "N/A");
        }
    }

    @Override
    public void deviceRemoved(String usbName, int port) {
        setPeerModel(usbName, "N/A");
    }

    /**
     * Initialize the main window.
     */
    private void initialize() {
        // A null argument centres the window on the screen.
        setLocationRelativeTo(null);

        DeviceManager.addListener(this);

        // HeaderRenderer switches the shared header renderer to left alignment, overriding the
        // centring set in initComponents.
        peerTable.getTableHeader().setDefaultRenderer(new HeaderRenderer(peerTable));

        // Columns 0 to 3 get the padded renderer. Licensed, column 4, keeps the default.
        peerTable.getColumnModel().getColumn(0).setCellRenderer(new CellRenderer());
        peerTable.getColumnModel().getColumn(1).setCellRenderer(new CellRenderer());
        peerTable.getColumnModel().getColumn(2).setCellRenderer(new CellRenderer());
        peerTable.getColumnModel().getColumn(3).setCellRenderer(new CellRenderer());

        peerTable.getSelectionModel().addListSelectionListener(e -> {
            // Row indices map straight onto peers, because rows are added in list order and the
            // table has no sorter.
            int[] rows = peerTable.getSelectedRows();

            //enable forget button?
            forgetPeer.setEnabled(rows.length > 0);

            selectedPeers.clear();
            for (int r : rows) {
                //prevents IndexOutOfBounds
                if (peers.size() > r) {
                    selectedPeers.add(peers.get(r));
                }
            }
        });
    }

    private void updatePeers() {
        DefaultTableModel model = (DefaultTableModel) peerTable.getModel();

        //clear rows
        for (int x = model.getRowCount() - 1; x >= 0; --x) {
            model.removeRow(x);
        }

        //sort the peers
        Collections.sort(peers);

        //now set them all
        for (Peer p : peers) {
            // A licensed desktop shows every peer as "Licensed", whatever the peer's own flag
            // says.
            model.addRow(new Object[]{p.isConnected() ? "Connected" : "Disconnected", p.getLabel(), p.getVersion(), p.getModel(), LicenseUtility.isLicensed() || p.isLicensed() ? "Licensed" : "Not Licensed"});
        }

        //fix all columns sizes to max non-wrapped text
        autosize();
    }

    /**
     * Autosize all columns to the greatest non-wrapped size of data within the
     * cells.
     */
    private void autosize() {
        // One entry per column. Index 1 is never read, because Name takes whatever width is left.
        int[] minimumWidths = new int[]{70, 0, 70, 120, 70};

        int reserveWidth = 0;
        for (int col = 0; col < peerTable.getColumnCount(); ++col) {
            //save this for later...
            if (col == 1) {
                continue;
            }

            int width = minimumWidths[col];

            for (int row = 0; row < peerTable.getRowCount(); ++row) {
                TableCellRenderer renderer = peerTable.getCellRenderer(row, col);
                Component comp = peerTable.prepareRenderer(renderer, row, col);
                // Adds 6 px of slack to the widest cell's preferred width.
                width = Math.max((comp.getPreferredSize().width + 6), width);
            }

            peerTable.getColumnModel().getColumn(col).setPreferredWidth(width);
            reserveWidth += width;
        }

        //resize the wrapped column to eat the remaining space
        int freeWidth = peerScroll.getWidth() - reserveWidth - 3;
        peerTable.getColumnModel().getColumn(1).setPreferredWidth(freeWidth);
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        peerScroll = new JScrollPane();
        peerTable = new JTable();
        JPanel jPanel1 = new JPanel();
        forgetPeer = new JButton();
        JButton closeButton = new JButton();

        setTitle("Mobile Device List");
        // Recomputed on every resize, so Name keeps filling the free width.
        addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent evt) {

                autosize();
            }
        });

        peerTable.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Status", "Name", "Version", "Device Type", "Licensed"
            }
        ) {
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        peerTable.setToolTipText("");
        // With auto-resize off, the widths set in autosize are kept as they are.
        peerTable.setAutoResizeMode(javax.swing.JTable.AUTO_RESIZE_OFF);
        peerTable.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        peerTable.setGridColor(new Color(255, 255, 255));
        peerScroll.setViewportView(peerTable);
        // Fixed column order keeps the hard-coded indices in initialize and autosize valid.
        peerTable.getTableHeader().setReorderingAllowed(false);
        ((DefaultTableCellRenderer)peerTable.getTableHeader().getDefaultRenderer()).setHorizontalAlignment(SwingConstants.CENTER);

        forgetPeer.setText("Forget Mobile Device");
        forgetPeer.setEnabled(false);
        forgetPeer.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                forgetPeerActionPerformed();
            }
        });

        closeButton.setText("Close");
        closeButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                closeButtonActionPerformed();
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(forgetPeer)
                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(closeButton))
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(forgetPeer)
                .addComponent(closeButton))
        );

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(peerScroll, GroupLayout.DEFAULT_SIZE, 588, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(peerScroll, GroupLayout.DEFAULT_SIZE, 199, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    //<editor-fold defaultstate="collapsed" desc="implementation methods">  
    private void closeButtonActionPerformed() {//GEN-FIRST:event_closeButtonActionPerformed
        setVisible(false);
    }//GEN-LAST:event_closeButtonActionPerformed

    private void forgetPeerActionPerformed() {//GEN-FIRST:event_forgetPeerActionPerformed
        //connected to the server?
        if (connection == null) {
            //this is considered an error
            JOptionPane.showMessageDialog(this, "Not currently connected to the mSign server, can't do this now.", "Not Connected to Server", JOptionPane.ERROR_MESSAGE);
        } else {
            int ans = JOptionPane.showConfirmDialog(this,
                    "Are you sure you want to forget this mobile device?\nYou will have to re-pair this device if you want to use it again.",
                    "Forget Mobile Device?", JOptionPane.OK_CANCEL_OPTION, JOptionPane.INFORMATION_MESSAGE);
            if (ans == JOptionPane.OK_OPTION) {
                // Each selected peer is unpaired on the server and removed from the local list
                // straight away.
                for (Peer peer : selectedPeers) {
                    connection.sendUnpairRequest(peer.getUuid());
                    peers.remove(peer);
                }
                // The cleared rows no longer exist, so the stale selection is dropped before the
                // table is rebuilt.
                selectedPeers.clear();
                updatePeers();
            }
        }
    }//GEN-LAST:event_forgetPeerActionPerformed
    //</editor-fold>

    //<editor-fold defaultstate="collapsed" desc="classes">    
    private static class CellRenderer extends JLabel implements TableCellRenderer {

        public CellRenderer() {
            super();
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            setText(value.toString());
            setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5));

            setOpaque(true);
            if (isSelected) {
                // Colours come from the look and feel's list keys, so the table matches other
                // lists.
                setBackground(UIManager.getDefaults().getColor("List.selectionBackground"));
                setForeground(UIManager.getDefaults().getColor("List.selectionForeground"));
            } else {
                setBackground(UIManager.getDefaults().getColor("List.background"));
                setForeground(UIManager.getDefaults().getColor("List.foreground"));
            }

            return this;
        }
    }

    private static class HeaderRenderer implements TableCellRenderer {

        private final DefaultTableCellRenderer renderer;

        HeaderRenderer(JTable table) {
            // This is the header's own renderer instance, so the change applies to every header
            // cell.
            renderer = (DefaultTableCellRenderer) table.getTableHeader().getDefaultRenderer();
            renderer.setHorizontalAlignment(SwingConstants.LEFT);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int column) {
            return renderer.getTableCellRendererComponent(table, value,
                    isSelected, hasFocus, row, column);
        }
    }
    //</editor-fold>

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JButton forgetPeer;
    private JScrollPane peerScroll;
    private JTable peerTable;
    // End of variables declaration//GEN-END:variables
}
