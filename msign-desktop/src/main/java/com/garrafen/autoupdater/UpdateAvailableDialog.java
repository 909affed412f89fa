/*
 * Builds the Swing window that offers an available software update and carries out the user's
 * choice. The constructor lays out fixed widgets and fills the placeholder markers in the header
 * and version labels with the project name, versions and dates. It then adds one HTML panel per
 * release to the scrollable notes area. Skip passes the new version to the AutoUpdater's
 * skipVersion and closes the window. Remind opens a separate dialog and then closes. Install
 * downloads from the stored URL and, on success, starts a generated installer command and exits
 * the JVM.
 */
package com.garrafen.autoupdater;

import com.garrafen.autoupdater.dto.Release;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ScrollPaneConstants;
import javax.swing.text.html.HTMLEditorKit;

/**
 * A dialog that tells the user that an update is available and allows the user to skip that version, defer his decision, or install the
 * update.
 */
public final class UpdateAvailableDialog extends JFrame {
    /**
     * Download location handed to DownloadDialog when the user chooses to install.
     */
    private final String url;
    /**
     * Used by the skip and remind actions, and it supplies the restart command given to the
     * installer.
     */
    private final AutoUpdater updater;
    private final Version newVersion;

    /**
     * Constructs the dialog.
     *
     * @param updater The {@link AutoUpdater} managing this dialog
     * @param url The URL where the update files can be found
     * @param projectName The name of the project that will be updated
     * @param currentVersion The current version that the user is running
     * @param currentVersionDate The release date of the currently installed version, if available
     * @param newVersion The version that will be updated to
     * @param newVersionDate The date of the version the software will be updated to
     * @param releases A list of all new releases
     */
    public UpdateAvailableDialog(AutoUpdater updater, String url, String projectName, Version currentVersion, Date currentVersionDate, Version newVersion, Date newVersionDate, List<Release> releases) {
        // Must run first: it creates the labels and scroll pane that the next lines read and
        // change. It also packs the window so it has a size before it is centered.
        initComponents();
        this.updater = updater;
        this.url = url;
        this.newVersion = newVersion;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // currentVersionDate may be null, in which case only the version text appears;
        // newVersionDate is formatted unconditionally and so must be non-null.
        String curVerExtras = currentVersionDate != null ? currentVersion + " (" + sdf.format(currentVersionDate) + ")" : currentVersion.toString();
        // The label texts set in initComponents contain HTML comment markers, and each replace
        // swaps one marker for real text. Renaming a marker there needs the same change here.
        updateHeader.setText(updateHeader.getText().replace("<!--PROJECTNAME-->", projectName)); // Replace the project name
        versionLabel.setText(versionLabel.getText().replace("<!--CURRENTVERSION-->", curVerExtras)); // Replace the current version
        versionLabel.setText(versionLabel.getText().replace("<!--NEWVERSION-->", newVersion + " (" + sdf.format(newVersionDate) + ")")); // Replace the new version
        // The unit increment is the distance moved per wheel notch or arrow click, raised here to
        // 16 pixels.
        releaseNotes.getVerticalScrollBar().setUnitIncrement(16); // Make the vertical scroll in the release notes move faster

        // Loads icon.png from this class's package and scales it to 32 by 32 pixels.
        setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("icon.png")).getScaledInstance(32, 32, Image.SCALE_SMOOTH)); // Icon
        // A null argument centers the window on the screen, which depends on pack() having already
        // given the window its size.
        setLocationRelativeTo(null); // Center the dialog

        createReleaseNotes(releases); // Create the release notes panel
    }

    /**
     * Stacks one panel per release from top to bottom in list order inside the scroll pane's
     * viewport; an empty list yields an empty background panel.
     */
    private void createReleaseNotes(List<Release> releases) {
        JPanel background = new ScrollablePanel();
        background.setLayout(new BoxLayout(background, BoxLayout.PAGE_AXIS));
        releaseNotes.setViewportView(background);
        for (int i = 0; i < releases.size(); i++) {
            JPanel panel = createReleasePanel(releases.get(i));
            // BoxLayout lines up children by their X alignment, so every panel needs the same left
            // value to share one left edge.
            panel.setAlignmentX(Component.LEFT_ALIGNMENT);
            background.add(panel);
        }
    }

    /**
     * Maps an urgency level to a CSS hex color. The level is lowercased first, so matching ignores
     * case, and any unknown level gets black. A null type would throw, which is why the caller
     * substitutes a default first.
     */
    private String getUrgencyColor(String type) {
        type = type.toLowerCase();
        if ("low".equals(type)) {
            return "#32d200";
        } else if ("medium".equals(type)) {
            return "#65a500";
        } else if ("high".equals(type)) {
            return "#987800";
        } else if ("emergency".equals(type)) {
            return "#cb4b00";
        } else if ("critical".equals(type)) {
            return "#fe1e00";
        }
        return "#000000";
    }

    /**
     * The ampersand is replaced first; doing it later would also escape the ampersands of entities
     * already produced, so "<" would become "&amp;lt;" instead of "&lt;".
     */
    private static String escapeHtml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /**
     * Builds one release's HTML: a heading with version and date, an urgency line, and a bullet
     * list of note lines. A read-only, transparent JEditorPane renders it inside a white panel
     * with a 5 pixel empty border.
     */
    private JPanel createReleasePanel(Release release) {
        JPanel releasePanel = new JPanel();
        releasePanel.setBackground(Color.WHITE);

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        releasePanel.setLayout(new BorderLayout());
        StringBuilder html = new StringBuilder("<html>");
        html.append("<span>").append("Version ").append(new Version(release.getVersionMajor(), release.getVersionMinor(), release.getVersionRelease())).append(" (").append(sdf.format(release.getDate())).append("):</span><br />");
        // A missing urgency counts as LOW. The value is uppercased for display, and
        // getUrgencyColor lowercases it again for the lookup.
        String urgency = release.getUrgency() != null ? release.getUrgency().toUpperCase() : "LOW";
        String color = getUrgencyColor(urgency);
        html.append("<span class=\"urgency\">").append("Upgrade Priority: <span class=\"urgency_type\" style=\"color: ").append(color).append("\">").append(escapeHtml(urgency)).append("</span>");
        // The comment appears in parentheses only when it has non-blank text that is not, ignoring
        // case, the literal ${env.URGENCY_COMMENT} text.
        if (release.getUrgencyComment() != null && !release.getUrgencyComment().trim().isEmpty() && !release.getUrgencyComment().equalsIgnoreCase("${env.URGENCY_COMMENT}")) {
            html.append(" (").append(escapeHtml(release.getUrgencyComment())).append(")");
        }
        html.append("</span>");
        html.append("<ul>");
        BufferedReader in = null;
        try {
            in = new BufferedReader(new StringReader(release.getNotes()));
            String line;
            // Splits the notes on line breaks so that each line becomes one bullet.
            while ((line = in.readLine()) != null) {
                // Angle brackets are escaped so note text shows literally rather than as tags,
                // while ampersands are left as written. Lines that are empty after trimming get no
                // bullet.
                line = line.trim().replace("<", "&lt;").replace(">", "&gt;");
                if (!line.isEmpty()) {
                    html.append("<li>").append(line).append("</li>");
                }
            }
        } catch (IOException e) {
            // Something is weirded out, but too bad
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // Not that big of a deal
                }
            }
        }
        html.append("</ul></html>");
        JEditorPane htmlLabel = new JEditorPane();
        htmlLabel.setContentType("text/html");
        // Must follow setContentType, otherwise the markup would be shown as plain text.
        htmlLabel.setText(html.toString());
        ((HTMLEditorKit) htmlLabel.getEditorKit()).getStyleSheet().addRule("ul{list-style-type: disc; margin: 0; margin-left: 15px; padding: 0;font-family: Tahoma}");
        ((HTMLEditorKit) htmlLabel.getEditorKit()).getStyleSheet().addRule("span{font-family: Tahoma}");
        ((HTMLEditorKit) htmlLabel.getEditorKit()).getStyleSheet().addRule(".urgency{font-size: 11pt;}");
        ((HTMLEditorKit) htmlLabel.getEditorKit()).getStyleSheet().addRule(".urgency_type{font-size: 11pt;font-weight: bold}");
        // Turning off opacity lets the panel's white background show through, and with editing and
        // focus off the pane acts like a read-only label.
        htmlLabel.setOpaque(false);
        htmlLabel.setEditable(false);
        htmlLabel.setFocusable(false);
        releasePanel.add(htmlLabel, BorderLayout.CENTER);
        releasePanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));

        return releasePanel;
    }

    /**
     * Creates and lays out the widgets and wires each button and the shown event to its handler.
     * The label texts set here carry the markers that the constructor replaces.
     */
    private void initComponents() {
        updateHeader = new JLabel();
        versionLabel = new JLabel();
        updatePrompt = new JLabel();
        releaseNotes = new JScrollPane();
        skipVersion = new JButton();
        installUpdate = new JButton();
        remindLater = new JButton();

        // Closing disposes only this window; the skip and remind handlers rely on this when they
        // dispatch WINDOW_CLOSING.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        setTitle("Software Update Available");
        // Each time the window is shown, the notes are scrolled back to the top.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent evt) {
                formComponentShown(evt);
            }
        });

        updateHeader.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
        updateHeader.setForeground(new Color(0, 102, 153));
        updateHeader.setText("A new version of <!--PROJECTNAME--> is available!");

        versionLabel.setText("You're currently using <!--CURRENTVERSION--> and the newest version is <!--NEWVERSION-->.");

        updatePrompt.setText("Here's a list of changes since your version:");

        releaseNotes.setBackground(new Color(255, 255, 255));
        releaseNotes.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);

        skipVersion.setText("Skip this version");
        skipVersion.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                skipVersionActionPerformed(evt);
            }
        });

        installUpdate.setText("Install update");
        installUpdate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                installUpdateActionPerformed(evt);
            }
        });

        remindLater.setText("Remind me later");
        remindLater.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                remindLaterActionPerformed(evt);
            }
        });

        // Text rows and notes share one column between container gaps, and the version label
        // prefers 483 pixels but can grow. In the button row a stretchable gap keeps skip at the
        // left and remind and install at the right.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(releaseNotes)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(versionLabel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, 483, Short.MAX_VALUE)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addComponent(updateHeader)
                                                                        .addComponent(updatePrompt))
                                                                .addGap(0, 0, Short.MAX_VALUE)))
                                                .addGap(0, 25, Short.MAX_VALUE))
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                                .addComponent(skipVersion)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(remindLater)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(installUpdate)))
                                .addContainerGap())
        );
        // Top to bottom: header, an 18 pixel gap, version label, prompt, then the notes area,
        // which prefers 226 pixels and takes any extra height. The three buttons come last,
        // aligned on their text baseline.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(updateHeader)
                                .addGap(18, 18, 18)
                                .addComponent(versionLabel)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(updatePrompt)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(releaseNotes, GroupLayout.DEFAULT_SIZE, 226, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(installUpdate)
                                        .addComponent(remindLater)
                                        .addComponent(skipVersion))
                                .addContainerGap())
        );

        pack();
    }

    /**
     * Opens the remind-me-later dialog and closes this window only after that dialog's setVisible
     * call returns.
     */
    private void remindLaterActionPerformed(ActionEvent evt) {
        RemindMeLaterDialog dialog = new RemindMeLaterDialog(this, true, updater);
        dialog.setVisible(true);
        // Hiding the frame and then sending WINDOW_CLOSING runs the frame's close handling, which
        // under DISPOSE_ON_CLOSE disposes it and notifies any window listeners.
        setVisible(false);
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    /**
     * Downloads the package through DownloadDialog. On success it builds an installer command from
     * the downloaded file and the updater's restart command.
     */
    private void installUpdateActionPerformed(ActionEvent evt) {
        DownloadDialog dialog = new DownloadDialog(this, true, url);
        dialog.setVisible(true);
        if (dialog.isSuccess()) {
            PackageInstallerMaker pim = new PackageInstallerMaker(dialog.getInstallFile(), updater.getRestartCommand());
            try {
                String[] args = pim.createInstaller();
                Runtime.getRuntime().exec(args);
                // Reached only if both createInstaller and exec succeed; the JVM then exits with
                // status 0 without waiting for the started process.
                System.exit(0);
            } catch (IOException e) {
                // On an installer error the window stays open, so the user can try again or pick
                // another button.
                JOptionPane.showMessageDialog(this, "There was a problem processing the update package: " + e.getMessage(), "Problem Installing Update", JOptionPane.ERROR_MESSAGE);
            }
        } else {
            // Depends on getError returning an exception whenever isSuccess is false.
            JOptionPane.showMessageDialog(this, "There was a problem downloading the update package: " + dialog.getError().getMessage(), "Problem Downloading Update", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void skipVersionActionPerformed(ActionEvent evt) {
        // Hands newVersion to the updater, then closes the window in the same way as the remind
        // handler.
        updater.skipVersion(newVersion);
        setVisible(false);
        dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
    }

    private void formComponentShown(ComponentEvent evt) {
        releaseNotes.getViewport().setViewPosition(new Point(0, 0));
    }

    /**
     * Widgets created in initComponents, which the constructor calls before anything else uses
     * them.
     */
    private JLabel updateHeader;
    private JLabel versionLabel;
    private JLabel updatePrompt;
    private JScrollPane releaseNotes;
    private JButton skipVersion;
    private JButton installUpdate;
    private JButton remindLater;
}
