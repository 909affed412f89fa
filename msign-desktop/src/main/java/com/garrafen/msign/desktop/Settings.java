package com.garrafen.msign.desktop;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * The settings window: shows the stored settings, and on Save writes them and restarts the program so that they
 * take effect.
 */
public class Settings extends JFrame {
    /**
     * Insertion order is kept so that reloading and saving visit the keys in the order the fields
     * were added.
     */
    private final Map<String, JTextComponent> textFields = new LinkedHashMap<>();
    private final Map<String, JCheckBox> checkBoxes = new LinkedHashMap<>();
    private final JComboBox<String> proxyType = new JComboBox<>(new String[]{"No Proxy", "HTTP", "SOCKS"});
    /**
     * Transient so the connection is left out if the frame, which is Serializable, is serialized.
     */
    private transient MSignServerConnection connection;

    /**
     * Creates the settings window.
     */
    Settings() {
        setTitle("Garrafen mSign Settings");
        setIconImage(MSignDesktop.LOGO_IMAGE);

        JPanel general = form();
        addText(general, "Server URL", "msign.url", new JTextField(30));
        addText(general, "Computer Name", "msign.label", new JTextField(30));
        addCheck(general, "Allow self-signed server certificates", "msign.selfsignedcerts");
        addCheck(general, "Show popup notifications", "msign.showpopups");
        addCheck(general, "Start mSign at login", "msign.startup");
        // When USB/IP is unavailable the box is disabled, and save() then always stores false for
        // it.
        addCheck(general, "Use USB/IP for mobile devices", "msign.enableusbip").setEnabled(MSignDesktop.USBIP_AVAILABLE);
        addCheck(general, "Persistent pairing mode", "msign.persistentmode");
        addCheck(general, "Forget mobile devices that stop responding", "msign.timeout.enabled");
        addText(general, "Response timeout (ms)", "msign.timeout.duration", new JTextField(8));

        JPanel proxy = form();
        proxy.add(new JLabel("Proxy Type"));
        proxy.add(proxyType);
        addText(proxy, "Proxy Server", "msign.proxy.server", new JTextField(20));
        addText(proxy, "Proxy Port", "msign.proxy.port", new JTextField(6));
        addCheck(proxy, "Proxy requires authentication", "msign.proxy.auth");
        addText(proxy, "User Name", "msign.proxy.username", new JTextField(20));
        addText(proxy, "Password", "msign.proxy.password", new JPasswordField(20));

        JTabbedPane tabs = new JTabbedPane();
        tabs.addTab("General", general);
        tabs.addTab("Proxy and Network", proxy);

        JButton save = new JButton("Save");
        save.addActionListener(evt -> save());
        JButton cancel = new JButton("Cancel");
        cancel.addActionListener(evt -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(save);
        buttons.add(cancel);

        getContentPane().add(tabs, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
    }

    public void setConnection(MSignServerConnection connection) {
        this.connection = connection;
    }

    /**
     * Shows the stored values whenever the window opens, so what was not saved is dropped.
     */
    @Override
    public void setVisible(boolean visible) {
        // Reloading on every open means that edits dropped with Cancel, which only hides the
        // window, do not reappear.
        if (visible) {
            for (Map.Entry<String, JTextComponent> field : textFields.entrySet()) {
                field.getValue().setText(Configuration.get(field.getKey(), ""));
            }

            for (Map.Entry<String, JCheckBox> box : checkBoxes.entrySet()) {
                box.getValue().setSelected(Configuration.isTrue(box.getKey()));
            }

            // If the stored type is not one of the three items, the non-editable combo box keeps
            // its current selection.
            proxyType.setSelectedItem(Configuration.get("msign.proxy.type", "No Proxy"));
        }

        super.setVisible(visible);
    }

    private void save() {
        for (Map.Entry<String, JTextComponent> field : textFields.entrySet()) {
            Configuration.set(field.getKey(), field.getValue().getText().trim());
        }

        for (Map.Entry<String, JCheckBox> box : checkBoxes.entrySet()) {
            // A disabled box is stored as false even when it is ticked.
            Configuration.set(box.getKey(), Boolean.toString(box.getValue().isSelected() && box.getValue().isEnabled()));
        }

        Configuration.set("msign.proxy.type", (String) proxyType.getSelectedItem());
        // The window is hidden before the restart, so it is not left open while the program
        // restarts.
        setVisible(false);
        MSignDesktop.restart();
    }

    private static JPanel form() {
        // Zero rows lets the grid grow as needed; every row holds two cells.
        JPanel panel = new JPanel(new GridLayout(0, 2, 5, 5));
        panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        return panel;
    }

    private void addText(JPanel panel, String label, String key, JTextComponent field) {
        panel.add(new JLabel(label));
        panel.add(field);
        textFields.put(key, field);
    }

    private JCheckBox addCheck(JPanel panel, String label, String key) {
        JCheckBox box = new JCheckBox(label);
        panel.add(box);
        // Empty filler for the second column, so that later label and field pairs stay in their
        // own rows.
        panel.add(new JLabel());
        checkBoxes.put(key, box);
        return box;
    }
}
