package com.garrafen.autoupdater;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Asks the user when to be reminded of the update again, and records it with the updater.
 */
public class RemindMeLaterDialog extends JDialog
{
	/**
	 * Each entry lines up by index with DAYS. "Never" is last and has no entry there.
	 */
	private static final String[] CHOICES = {"Tomorrow", "In three days", "In a week", "In a month", "Never"};
	/**
	 * Days from now for each choice but the last. An index at or past this length means never
	 * check.
	 */
	private static final int[] DAYS = {1, 3, 7, 30};

	private final AutoUpdater updater;
	private final JComboBox<String> choice = new JComboBox<String>(CHOICES);

	public RemindMeLaterDialog(final Frame parent, final boolean modal, final AutoUpdater updater)
	{
		super(parent, modal);
		this.updater = updater;
		setTitle("Remind Me Later");
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		final JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel("When would you like to be reminded about this update?"), BorderLayout.NORTH);
		content.add(choice, BorderLayout.CENTER);
		final JButton ok = new JButton("OK");
		ok.addActionListener(evt -> remind());
		final JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		setLocationRelativeTo(parent);
	}

	/**
	 * Records the choice with the updater and closes. Only the OK button calls this; closing the
	 * window records nothing.
	 */
	private void remind()
	{
		final int selected = choice.getSelectedIndex();
		if (selected >= DAYS.length)
		{
			updater.setNeverCheck();
		}
		else
		{
			// Counts from the current time, so "Tomorrow" is the same time on the next day. Adding
			// 30 days to DAY_OF_YEAR in late December rolls into the next year.
			final Calendar c = Calendar.getInstance();
			c.add(Calendar.DAY_OF_YEAR, DAYS[selected]);
			updater.setNextCheckTime(c.getTime());
		}
		dispose();
	}
}
