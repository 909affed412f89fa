package com.garrafen.autoupdater;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.rtf.RTFEditorKit;

/**
 * The About window: the project's name, version, build date, description, icon and licence, the libraries it uses,
 * and the state of the updater with a way to check for updates now.
 */
public class AboutFrame extends JFrame
{
	private final AutoUpdater updater;
	private final StringBuilder libraries = new StringBuilder();
	private final JEditorPane libraryPane = new JEditorPane("text/html", "");
	private final JLabel lastCheck = new JLabel();
	private final JLabel lastSeen = new JLabel();
	private final JLabel nextCheck = new JLabel();

	/**
	 * The license bytes are read as RTF, and a failure there is thrown from here. The icon may be
	 * null.
	 */
	public AboutFrame(final AutoUpdater updater, final String friendlyName, final Version version, final Date date, final String description, final BufferedImage icon, final byte[] license) throws IOException, BadLocationException
	{
		this.updater = updater;
		setTitle("About " + friendlyName);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		final JPanel header = new JPanel(new BorderLayout(10, 0));
		header.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// With no icon, the window keeps its default icon and the header has no image.
		if (icon != null)
		{
			setIconImage(icon);
			// Scaled to 64×64 whatever the source proportions are.
			header.add(new JLabel(new ImageIcon(icon.getScaledInstance(64, 64, Image.SCALE_SMOOTH))), BorderLayout.WEST);
		}
		final JPanel text = new JPanel(new GridLayout(0, 1));
		text.add(new JLabel("<html><b>" + friendlyName + "</b></html>"));
		text.add(new JLabel("Version " + version + " (built " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date) + ")"));
		// Wrapping the text in <html> makes the label render it as HTML and wrap it. Any markup in
		// the description is interpreted.
		text.add(new JLabel("<html>" + description + "</html>"));
		header.add(text, BorderLayout.CENTER);

		final JEditorPane licensePane = new JEditorPane();
		final RTFEditorKit rtf = new RTFEditorKit();
		licensePane.setEditorKit(rtf);
		// Inserts the RTF content at offset 0 of the pane's own document. The bytes must be RTF
		// for the text to show.
		rtf.read(new ByteArrayInputStream(license), licensePane.getDocument(), 0);
		licensePane.setEditable(false);
		libraryPane.setEditable(false);

		final JPanel status = new JPanel(new GridLayout(0, 2, 5, 5));
		status.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		status.add(new JLabel("Last check:"));
		status.add(lastCheck);
		status.add(new JLabel("Latest version seen:"));
		status.add(lastSeen);
		status.add(new JLabel("Next check:"));
		status.add(nextCheck);
		final JButton check = new JButton("Check for Updates");
		check.addActionListener(evt -> checkForUpdates());
		final JPanel updates = new JPanel(new BorderLayout());
		updates.add(status, BorderLayout.NORTH);
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(check);
		updates.add(buttons, BorderLayout.SOUTH);

		final JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("License", new JScrollPane(licensePane));
		tabs.addTab("Libraries", new JScrollPane(libraryPane));
		tabs.addTab("Updates", updates);
		tabs.setPreferredSize(new Dimension(520, 260));

		getContentPane().add(header, BorderLayout.NORTH);
		getContentPane().add(tabs, BorderLayout.CENTER);
		// Filled before pack() so the status labels have text when the window is sized.
		refreshStatus();
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * Add a library to the list of libraries.
	 * 
	 * @param library		The library.
	 */
	public void addLibrary(final LibraryInfo library)
	{
		// Values are inserted into the HTML as they are. A null getter appears as the text "null".
		libraries.append("<p><b>").append(library.getName()).append(' ').append(library.getVersion()).append("</b> (")
				.append(library.getLicense()).append(")<br>").append(library.getWebsite()).append("<br>")
				.append(library.getDescription()).append("</p>");
		// The whole list is rebuilt from the accumulated builder on every call.
		libraryPane.setText("<html>" + libraries + "</html>");
		// Replacing the text can leave the view scrolled down. This keeps it at the top.
		libraryPane.setCaretPosition(0);
	}

	/**
	 * Labels that were never stored show as "Never" and "None".
	 */
	private void refreshStatus()
	{
		final String checked = updater.getLastCheckLabel();
		final String seen = updater.getLastSeenLabel();
		lastCheck.setText(checked != null ? checked : "Never");
		lastSeen.setText(seen != null ? seen : "None");
		nextCheck.setText(updater.getNextCheckLabel());
	}

	private void checkForUpdates()
	{
		try
		{
			if (updater.checkForUpdates())
			{
				// The labels refresh again when the update dialog closes, since a dialog action
				// may change the stored state.
				updater.showUpdateDialog(this::refreshStatus);
			}
			else
			{
				JOptionPane.showMessageDialog(this, "You are running the latest version.", "No Updates Available", JOptionPane.INFORMATION_MESSAGE);
			}
		}
		catch (final IOException ex)
		{
			JOptionPane.showMessageDialog(this, "There was a problem checking for updates: " + ex.getMessage(), "Problem Checking for Updates", JOptionPane.ERROR_MESSAGE);
		}
		// Runs after every outcome, including a failed check, so the tab matches what is stored.
		refreshStatus();
	}
}
