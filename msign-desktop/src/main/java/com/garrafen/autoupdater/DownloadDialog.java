package com.garrafen.autoupdater;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;

import javax.swing.GroupLayout;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

/**
 * Download a file from a URL and save it to the temp directory. Calculate a SHA512
 * hash for the file and compare it with the value supplied in the response header. If that
 * hash doesn't exist or doesn't match, this method will fail.
 * 
 */
public final class DownloadDialog extends JDialog
{
	private final String url;
	private int totalLength = 0;
	private int bytesRecieved = 0;
	private long downloadStart = 0;
	
	private File installFile;
	private volatile boolean done = false;
	private volatile boolean success = false;
	private volatile Exception error;
	
    private JLabel downloadLabel;
    private JLabel estimated;
    private JLabel estimatedLabel;
    private JLabel progress;
    private JProgressBar progressBar;
    private JLabel progressLabel;
	
	public DownloadDialog(final Frame parent, boolean modal, final String url)
	{
		super(parent, modal);
		initComponents();
		// url must be assigned before download() starts the thread that reads it.
		this.url = url;
		this.setLocationRelativeTo(null);
		// icon.png is looked up next to this class.
		setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getResource("icon.png")).getScaledInstance(32, 32, Image.SCALE_SMOOTH));
		
		download();
	}
	
	public void download()
	{
		// Runs off the event thread. All Swing updates from it go through invokeLater.
		new Thread(new DownloadThread(), "Download Thread").start();
	}
	
	private String bytesToHex(byte[] bytes)
	{
		final StringBuilder sb = new StringBuilder();
	    for (byte b: bytes)
	    {
	        // Two lowercase hex digits per byte, for example 0x0A gives "0a". The comparison with
	        // the header ignores case.
	        final String s = Integer.toString(b & 0xff, 16);
	        if (s.length() == 1)
	        {
	            sb.append('0');
	        }
	        sb.append(s);
	    }
		return sb.toString();
	}
	
	/**
	 * Remaining time is elapsed/fraction − elapsed. For example, 25% done after 10 s means a 40 s
	 * total, so 30 000 ms remain, shown as "00:30".
	 */
	private String estimateTime()
	{
		final long now = System.currentTimeMillis();
		final long elapsed = now - downloadStart;
		final double fractionComplete = (double) bytesRecieved / (double) totalLength;
		final int estimatedTotalTime = (int) ((1.0 / fractionComplete) * elapsed - elapsed);
		final int minutes = (estimatedTotalTime/1000)/60;
		final int seconds = (estimatedTotalTime - minutes * 1000*60) / 1000;
		final DecimalFormat formatter = new DecimalFormat("00");
		return formatter.format(minutes) + ":" + formatter.format(seconds);
	}
	
	private String humanizeBytes(int bytes)
	{
		final DecimalFormat formatter = new DecimalFormat("0.0");
		// Bounds are inclusive. 1024 gives "1024B", and 1536 gives "1.5Kb".
		if (bytes <= 1024)
		{
			return bytes + "B";
		}

		if (bytes <= (1024 * 1024))
		{
			return formatter.format((double)bytes / 1024.0) + "Kb";
		}
		
		if (bytes <= (1024 * 1024 * 1024))
		{
			return formatter.format((double)bytes / (1024.0 * 1024.0)) + "Mb";
		}
		
		return formatter.format((double)bytes / (1024.0 * 1024.0 * 1024.0)) + "Gb";
	}
	
	/**
	 * Create a fresh, uniquely named temp directory for the download.
	 * 
	 * @return				The temp directory to create for this installation.
	 * @throws IOException		Thrown in the event we can't create this directory
	 * 						securely.
	 */
	private File getTempDirectory() throws IOException
	{
		// createTempFile reserves a unique name. The file is then replaced by a directory of the
		// same name.
		final File tmpDir = File.createTempFile("garrafen-autoupdate-", "");
		if (!tmpDir.delete())
			throw new IOException("Unable to delete temp file: " + tmpDir.getAbsolutePath());

		if (!tmpDir.mkdir())
			throw new IOException("Unable to create temp directory: " + tmpDir.getAbsolutePath());
		
		return tmpDir;
	}

	private void initComponents() 
	{
        downloadLabel = new JLabel();
        progressBar = new JProgressBar();
        estimatedLabel = new JLabel();
        progressLabel = new JLabel();
        progress = new JLabel();
        estimated = new JLabel();

        // The close button does nothing. The download thread hides the dialog when it finishes.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Downloading Software Update");
        setResizable(false);

        downloadLabel.setText("Downloading software update now. This will only take a moment.");

        // Stays indeterminate until the content length is known.
        progressBar.setIndeterminate(true);

        estimatedLabel.setText("Estimated Time Remaining:");

        progressLabel.setText("Progress:");

        progress.setText("Unknown");

        estimated.setText("Unknown");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(progressBar, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(downloadLabel)
                        .addGap(0, 69, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(progressLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(progress)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(estimatedLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(estimated)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(downloadLabel)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(progressBar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(estimatedLabel)
                    .addComponent(progressLabel)
                    .addComponent(progress)
                    .addComponent(estimated))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
		pack();
	}
	
	/**
	 * Check to see if we have finished downloading.
	 * @return		True if the download thread finished.
	 */
	public boolean isDone()
	{
		// done is written after success and error. Because these fields are volatile, a reader
		// that sees done true also sees the final values of the other two.
		return done;
	}
	
	/**
	 * Check to see if we were successful.
	 * @return		True iff success and the install file is valid.
	 */
	public boolean isSuccess()
	{
		return success;
	}
	
	/**
	 * Get the exception we encountered trying to do the download. This will be not null
	 * if isSuccess is false and isDone is true.
	 * @return		Could be null.
	 */
	public Exception getError()
	{ 
		return error;
	}
	
	/**
	 * The location of the file we just downloaded.
	 * @return		The downloaded file, or null if the download hasn't started.
	 */
	public File getInstallFile()
	{
		return installFile;
	}
	
	/**
	 * Background worker that downloads the update package into a temp directory
	 * and verifies its hash.
	 * 
	 */
	private class DownloadThread implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				final File tmpDir = getTempDirectory();
				final HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				try (BufferedInputStream input = new BufferedInputStream(conn.getInputStream()))
				{
					// HttpURLConnection reports -1 when the server sends no length.
					totalLength = conn.getContentLength();
					SwingUtilities.invokeLater(() ->
					{
						progressBar.setMinimum(0);
						progressBar.setMaximum(totalLength);
						progressBar.setIndeterminate(false);
						progressBar.setValue(0);
					});

					downloadStart = System.currentTimeMillis();

					final byte buffer[] = new byte[4096];
					final String contentDisposition = conn.getHeaderField("Content-disposition");
					// The file name is the header text after "filename=", used as given.
					final String fileName = contentDisposition.substring(contentDisposition.indexOf("filename=") + 9);
					// With no such header, the comparison below is false and the download fails.
					final String expectedHash = conn.getHeaderField("x-garrafen-file-sha512");
					final MessageDigest digest;
					try
					{
						digest = MessageDigest.getInstance("SHA-512");
					}
					catch (final NoSuchAlgorithmException ex)
					{
						throw new IOException(ex);
					}

					installFile = new File(tmpDir.getAbsolutePath() + File.separator + fileName);
					try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(getInstallFile())))
					{
						int recieved;
						// read returns -1 at the end. Each chunk is written and hashed
						// identically, so the digest covers exactly the saved bytes.
						while ((recieved = input.read(buffer)) >= 0)
						{
							bos.write(buffer, 0, recieved);
							digest.update(buffer, 0, recieved);

							bytesRecieved += recieved;
							SwingUtilities.invokeLater(() ->
							{
								progressBar.setValue(bytesRecieved);
								progress.setText(humanizeBytes(bytesRecieved) + " of " + humanizeBytes(totalLength));
								estimated.setText(estimateTime());
							});
						}
					}
					
					// Checked after the file is closed. A mismatched or missing hash leaves the
					// file in place but reports failure.
					if (!bytesToHex(digest.digest()).equalsIgnoreCase(expectedHash))
					{
						success = false;
						error = new IOException("Hash of the update package didn't match the expected value.");
						done = true;
					}
					else
					{
						success = true;
						done = true;
					}
				}
			}
			catch (final IOException ex)
			{
				success = false;
				error = ex;
				done = true;
			}
			// Hidden on the event thread, after a modal show that the caller makes there.
			SwingUtilities.invokeLater(() -> setVisible(false));
		}
	}
}
