package com.garrafen.autoupdater;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garrafen.autoupdater.dto.Project;
import com.garrafen.autoupdater.dto.Release;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.text.BadLocationException;

/**
 * Primary class for interacting with the auto updater client classes. This class
 * builds the various dialogs and provides information about the current
 * version. This is the core class you will be dealing with most, and it
 * provides some basic functionality for manipulating the updater.
 * 
 */
public class AutoUpdater 
{
	/**
	 * Version of the updater client itself, sent in the User-Agent header.
	 */
	private static final int VERSION_MAJOR   = 1;
	/**
	 * Version of the updater client itself, sent in the User-Agent header.
	 */
	private static final int VERSION_MINOR   = 0;
	private static final int VERSION_RELEASE = 41;
	
	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TIMEOUT = 15000;

	private final String serviceUrl;
	private final String projectName;
	private final String friendlyName;
	private final String description;
	private final String artifactName;
	private final Date date;
	private final Version version;
	private final String userAgent;
	private final BufferedImage icon;
	private final byte[] license;
	private final File logFile;
	private final String restartCommand;
	
	private final List<LibraryInfo> libraries = new ArrayList<LibraryInfo>();
	private Proxy proxy;

	private Project project;
	
	/**
	 * Create an updater instance from the serialized properties data.
	 * 
	 * @param properties			The properties structure containing all the application data.
	 * @throws IOException			Thrown if the updater can't be created.
	 */
	public AutoUpdater(Properties properties) throws IOException
	{
		this(properties, Proxy.NO_PROXY);
	}
	
	/**
	 * Create an updater instance from the serialized properties data with a
	 * specific proxy.
	 * 
	 * @param properties			The properties structure containing all the application data.
	 * @param proxy					The proxy to use for the connection.
	 * @throws IOException			Thrown if the updater can't be created.
	 */
	public AutoUpdater(Properties properties, Proxy proxy) throws IOException
	{
		serviceUrl   = properties.getProperty("service.url");
		projectName  = properties.getProperty("project.name");
		artifactName = properties.getProperty("artifact.name");
		friendlyName = properties.getProperty("friendly.name");
		description  = properties.getProperty("friendly.description");
		this.proxy = proxy;
		
		// version.major, version.minor and version.release must be integers. A missing or
		// non-numeric value throws NumberFormatException.
		int major = Integer.parseInt(properties.getProperty("version.major"));
		int minor = Integer.parseInt(properties.getProperty("version.minor"));
		int release = Integer.parseInt(properties.getProperty("version.release"));
		// Any value forces the current version to 0.0.0. Every release on the server then passes
		// the upgrade test in filterProject. The User-Agent also reports 0.0.0.
		if (System.getenv("GARRAFEN_AUTOUPDATE_FORCE") != null)
		{
			major = 0;
			minor = 0;
			release = 0;
		}
		version = new Version(major, minor, release);
		
		try (ByteArrayInputStream bais = new ByteArrayInputStream(Base64.getDecoder().decode(properties.getProperty("project.icon"))))
		{
			// ImageIO returns null when no reader recognises the data. The About window accepts a
			// null icon.
			icon = ImageIO.read(bais);
		}
		license = Base64.getDecoder().decode(properties.getProperty("project.license"));
		logFile = new File(properties.getProperty("project.log"));
		restartCommand = properties.getProperty("restart.command");
		
		// Reads library.0, library.1, and so on up to the first index with no name. A gap ends the
		// list.
		for (int i=0; properties.getProperty("library." + i + ".name") != null; i++)
		{
			libraries.add(new LibraryInfo(properties, i));
		}
		
		// The zone offset follows the seconds with no space, as in "+0100".
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
		try
		{
			date = formatter.parse(properties.getProperty("version.date"));
		}
		catch (final ParseException ex)
		{
			throw new IOException(ex);
		}
		
		// autoupdate.id is always set by the static block, which runs before any instance exists.
		userAgent = "GarrafenAutoUpdater/" + VERSION_MAJOR + "." + VERSION_MINOR + "." + VERSION_RELEASE +
				" (" + projectName + "/" + artifactName + "/" + major + "." + minor + "." + release + "; " + System.getProperty("os.name") +
				"; " + System.getProperty("os.version") + "; " + System.getProperty("os.arch") + "; " + System.getProperty("java.vendor") +
				"; " + System.getProperty("java.version") + "; " + UpdatePreferences.getProperty("autoupdate.id") + ")";
	}
	
	/**
	 * Check to see if the updater should contact the server. This is based on the
	 * next check time and whether updates are disabled on the client.
	 * 
	 * @return		True if the updater should call checkForUpdates.
	 */
	public boolean shouldCheckForUpdates()
	{
		if (isAdministrativelyDisabled())
			return false;
		
		final Date nextCheckTime = getNextCheckTime();
		// A "never" setting yields a time 100 years ahead, so this stays false.
		return nextCheckTime == null || new Date().after(nextCheckTime);
	}
	
	static
	{
		// One random id is created only when none is stored, so later runs reuse it.
		if (UpdatePreferences.getProperty("autoupdate.id") == null)
		{
			UpdatePreferences.setProperty("autoupdate.id", UUID.randomUUID().toString());
		}
	}

	/**
	 * Check to see if the updater is disabled via the flag file.
	 * 
	 * @return		True iff there's a file named <pre>updater.disable</pre> in the current
	 * 				directory.
	 */
	private boolean isAdministrativelyDisabled()
	{
		// The path is relative to the process's working directory.
		return new File("updater.disable").exists();
	}

	/**
	 * Contact the update server, download the update packages list, and
	 * determine whether a client update is available.
	 * 
	 * @return						True iff a new version is available on the server.
	 * @throws IOException			Thrown if the update server is unavailable or returns malformed data.
	 */
	public boolean checkForUpdates() throws IOException
	{
		// The filter works in place. Afterwards only upgrades that carry a file for this artifact
		// remain.
		project = getUpgradeInformation();
		filterProject(project);
		if (!project.getReleases().isEmpty())
		{
			// The first remaining release is recorded as the latest one seen.
			final Release release = project.getReleases().get(0);
			UpdatePreferences.setProperty(getKey("latestseen"), new Version(release.getVersionMajor(), release.getVersionMinor(), release.getVersionRelease()).toString());
		}
		
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Reached only when the fetch succeeded, so lastcheck records successful contacts. The
		// time is local, with no zone.
		UpdatePreferences.setProperty(getKey("lastcheck"), formatter.format(new Date()));
		return !project.getReleases().isEmpty();
	}

	/**
	 * Set the skip version property. If the skip version property is set, the update dialog
	 * is only shown for versions newer than the skipped one.
	 * 
	 * @param version				The version to skip.
	 */
	public void skipVersion(final Version version)
	{
		UpdatePreferences.setProperty(getKey("skipversion"), version != null ? version.toString() : null);
	}
	
	/**
	 * Check to see if the update dialog should show. This is determined from the skip version
	 * key in the update preferences.
	 * 
	 * @return		True if the update dialog should be shown to the user.
	 */
	public boolean shouldShowUpdateDialog()
	{
		final String skipVersion = UpdatePreferences.getProperty(getKey("skipversion"));
		if (skipVersion == null)
			return true;
		
		final Version skipped = new Version(skipVersion);
		// The dialog shows only for a version strictly after the skipped one.
		return getLatestVersion().after(skipped);
	}
	
	public Version getLatestVersion()
	{
		// Falls back to the stored latestseen when no check ran in this session or nothing newer
		// remains. The result is null if no version was ever seen.
		if (project == null || project.getReleases().isEmpty())
		{
			final String latestSeen = UpdatePreferences.getProperty(getKey("latestseen"));
			if (latestSeen != null)
			{
				return new Version(latestSeen);
			}
			return null;
		}
		
		final Release release = project.getReleases().get(0);
		return new Version(release.getVersionMajor(), release.getVersionMinor(), release.getVersionRelease());
	}
	
	public Date getLatestVersionDate()
	{
		// Known only from a check made in this session.
		if (project == null || project.getReleases().isEmpty())
		{
			return null;
		}
		
		final Release release = project.getReleases().get(0);
		return release.getDate();
	}

	/**
	 * If the updater determines that there's an update available, the user is
	 * told what new features are available and asked if they want to update. 
	 */
	public void showUpdateDialog(final UpdateCloseListener listener)
	{
		// checkForUpdates must have run first so that project is set.
		if (project.getReleases().isEmpty())
			return;
		
		final Release release = project.getReleases().get(0);
		// After filtering, the first file's path equals artifactName. For service S, project P and
		// file F, the URL is "S/P/F".
		final String downloadUrl = serviceUrl + "/" + project.getName() + "/" + release.getFiles().get(0).getName();		
		final UpdateAvailableDialog updateAvailable = new UpdateAvailableDialog(this, downloadUrl, friendlyName, version, date, getLatestVersion(), release.getDate(), project.getReleases());
		updateAvailable.setVisible(true);
		
		updateAvailable.addWindowListener(new WindowListener()
		{
			public void windowOpened(WindowEvent e) { }
			public void windowClosing(WindowEvent e) { }
			// A null listener is allowed.
			public void windowClosed(WindowEvent e) { if (listener != null) listener.updateClosed(); }
			public void windowIconified(WindowEvent e) { }
			public void windowDeiconified(WindowEvent e) { }
			public void windowActivated(WindowEvent e) { }
			public void windowDeactivated(WindowEvent e) { }
		});
	}

	/**
	 * Set the next time to check for updates. If date is null, the next call
	 * to shouldCheckForUpdates will return true.
	 * 
	 * @param date		The time to check for updates next or null to always check.
	 */
	public void setNextCheckTime(Date date)
	{
		final String key = getKey("nextcheck");
		if (date != null)
		{
			UpdatePreferences.setProperty(key, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date));
		}
		else
		{
			// Stored as the text "null", which getNextCheckTime reads as "check now".
			UpdatePreferences.setProperty(key, "null");
		}
	}
	
	/**
	 * Turn off the updater unless the user turns it back on again using the menu.
	 */
	public void setNeverCheck()
	{
		// Shares the nextcheck key with scheduled times, so setting a time later turns checking
		// back on.
		UpdatePreferences.setProperty(getKey("nextcheck"), "never");
	}
	
	/**
	 * Check to see if the preference for the next update check time is set to "never".
	 * @return			True if the user selected to never check for updates automatically.
	 */
	public boolean isNeverCheck()
	{
		return "never".equalsIgnoreCase(UpdatePreferences.getProperty(getKey("nextcheck")));
	}
	
	/**
	 * Get the human-readable label describing the next time it will check for updates. This is
	 * shown in the About dialog.
	 * 
	 * @return		The next time the client will hit the update server.
	 */
	public String getNextCheckLabel()
	{
		final Date nextCheckTime = getNextCheckTime();
		// Tested before "never". A "never" setting parses to a non-null time and falls through to
		// the next test. An unreadable stored value also reads "Next Launch".
		if (nextCheckTime == null)
			return "Next Launch";
		
		if ("never".equalsIgnoreCase(UpdatePreferences.getProperty(getKey("nextcheck"))))
			return "Never";
		
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(nextCheckTime);
	}
	
	/**
	 * Get a human readable string representing the latest version that was found on
	 * the server.
	 * @return		A label from key autoupdate.latestseen.
	 */
	public String getLastSeenLabel()
	{
		return UpdatePreferences.getProperty(getKey("latestseen"));
	}
	
	/**
	 * Get a human readable string representing the last time the client connected to
	 * the server successfully.
	 * @return		A label from key autoupdate.lastcheck.
	 */
	public String getLastCheckLabel()
	{
		return UpdatePreferences.getProperty(getKey("lastcheck"));
	}
	
	/**
	 * Show the about dialog.
	 */
	public void showAboutDialog()
	{
		try
		{
			final AboutFrame about = new AboutFrame(this, friendlyName, version, date, description, icon, license);
			for (final LibraryInfo library : libraries)
			{
				about.addLibrary(library);
			}
			about.setVisible(true);
		}
		catch (IOException | BadLocationException e)
		{
			Logger.getLogger(AutoUpdater.class.getName()).log(Level.SEVERE, null, e);
		}
	}

	/**
	 * Get the next scheduled time to check for updates. Returns null if we haven't checked for updates
	 * yet and it should always return true for shouldCheckForUpdates.
	 * 
	 * @return		Null if there's no next time are the next check time.
	 */
	private Date getNextCheckTime()
	{
		// The key holds nothing, "null", "never", or a local time string. An unparseable value
		// counts as nothing, so the next check happens right away.
		final String nextCheck = UpdatePreferences.getProperty(getKey("nextcheck"));
		if (nextCheck == null || "null".equalsIgnoreCase(nextCheck))
			return null;
		
		if ("never".equalsIgnoreCase(nextCheck))
		{
			final Calendar c = Calendar.getInstance();
			// Computed fresh on every call, so the time is never reached.
			c.add(Calendar.YEAR, 100);
			return c.getTime();
		}
		
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try
		{
			return formatter.parse(nextCheck);
		}
		catch (final ParseException ex)
		{
			return null;
		}
	}
	
	/**
	 * Filter files that we don't care about and update lists that we don't
	 * need to act on. This is based entirely on version numbers and file names.
	 * @param project		The project whose releases are filtered in place.
	 */
	private void filterProject(final Project project)
	{
		// Iterates from the end so removals don't shift entries not yet visited.
		for (int i=project.getReleases().size()-1; i>=0; i--)
		{
			final Release release = project.getReleases().get(i);
			
			// Delete anything that isn't an upgrade
			final Version packageVersion = new Version(release.getVersionMajor(), release.getVersionMinor(), release.getVersionRelease());
			if (version.compare(packageVersion) >= 0)
			{
				project.getReleases().remove(release);
				continue;
			}
			
			// Delete any package that isn't for this type
			for (int j=release.getFiles().size()-1; j>=0; j--)
			{
				final com.garrafen.autoupdater.dto.File file = release.getFiles().get(j);
				// The match is exact and case-sensitive.
				if (!file.getPath().equals(artifactName))
				{
					release.getFiles().remove(file);
				}
			}
			
			// If we removed everything, we can toss it with the rest.
			if (release.getFiles().isEmpty())
			{
				project.getReleases().remove(release);
			}
		}
	}
	
	/**
	 * Send a GET request to the update server in order to obtain information desribing the currently
	 * available releases. These releases include all architectures and branches on the server, regardless
	 * of whether they're a proper upgrade.
	 * @return					The project description returned by the server.
	 * @throws IOException		Thrown if the server can't be reached or read.
	 */
	private Project getUpgradeInformation() throws IOException
	{
		final URL url = new URL(serviceUrl + "/" + projectName);
		final HttpURLConnection conn = (HttpURLConnection) url.openConnection(proxy);
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		conn.addRequestProperty("User-Agent", userAgent);
		// HttpURLConnection throws IOException here for an error status. The body is decoded as
		// UTF-8 whatever the response headers say.
		try (final BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8)))
		{
			return getGson().fromJson(reader, Project.class);
		}
	}
	
	private Gson getGson()
	{
		final GsonBuilder builder = new GsonBuilder();
		// Dates in the response use DateSerializer's format.
		builder.registerTypeAdapter(Date.class, new DateSerializer());
		builder.setPrettyPrinting();
		builder.serializeNulls();
		return builder.create();
	}
	
	/**
	 * Helper to generate preference node keys.
	 * 
	 * @param suffix			The last part of the key.
	 * @return					The full key path name including artifact name.
	 */
	private String getKey(final String suffix)
	{
		// Example: project "p", artifact "a" and suffix "lastcheck" give
		// "autoupdate.p.a.lastcheck". This keeps state separate for each project and artifact.
		return "autoupdate." + projectName + "." + artifactName + "." + suffix;
	}
	
	/**
	 * Get the log file specified in the updater properties. This is
	 * used for diagnostics.
	 * @return		The configured log file.
	 */
	public File getLogFile()
	{
		return logFile;
	}
	
	/**
	 * Get the restart command specified in the updater properties.
	 * @return		The configured restart command.
	 */
	public String getRestartCommand()
	{
		return restartCommand;
	}
}
