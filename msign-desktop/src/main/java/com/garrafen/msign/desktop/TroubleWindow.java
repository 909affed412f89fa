package com.garrafen.msign.desktop;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The "Having Trouble?" window: tells the user what to try, and can restart the program or show its log file.
 */
public class TroubleWindow extends JFrame {

    /**
     * Creates the window.
     */
    TroubleWindow() {
        setTitle("Having Trouble?");
        setIconImage(MSignDesktop.LOGO_IMAGE);

        JLabel advice = new JLabel("<html><b>Having trouble with mSign?</b><br><br>"
                + "1. Check that this computer is connected to the network and that the status shows Active.<br>"
                + "2. Make sure your mobile device is paired and shows as Connected under Mobile Connections.<br>"
                + "3. Check the server and proxy settings under Settings.<br>"
                + "4. Restart mSign. If the problem stays, send the log file to Garrafen support.</html>");
        advice.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        JButton restart = new JButton("Restart mSign");
        // The window is hidden first so it is not left on screen while the program restarts.
        restart.addActionListener(evt -> {
            setVisible(false);
            MSignDesktop.restart();
        });
        JButton log = new JButton("Show Log File");
        log.addActionListener(evt -> showLog());
        JButton close = new JButton("Close");
        close.addActionListener(evt -> setVisible(false));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(restart);
        buttons.add(log);
        buttons.add(close);

        getContentPane().add(advice, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        pack();
        setLocationRelativeTo(null);
    }

    private void showLog() {
        try {
            // The whole file is read into memory and decoded as UTF-8; a read failure is shown in
            // a message dialog.
            JTextArea text = new JTextArea(new String(Files.readAllBytes(MSignDesktop.getLogFile().toPath()), StandardCharsets.UTF_8));
            text.setEditable(false);
            JScrollPane scroll = new JScrollPane(text);
            scroll.setPreferredSize(new Dimension(700, 450));
            // The dialog is owned by this window and is not modal, so this window stays usable.
            JDialog dialog = new JDialog(this, "Log File: " + MSignDesktop.getLogFile().getAbsolutePath());
            dialog.getContentPane().add(scroll);
            dialog.pack();
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Unable to read the log file: " + e.getMessage(), "Problem Reading Log File", JOptionPane.ERROR_MESSAGE);
        }
    }
}
