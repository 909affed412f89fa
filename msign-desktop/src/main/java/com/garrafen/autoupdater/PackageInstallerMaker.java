package com.garrafen.autoupdater;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Builds the command that runs a downloaded installer and then restarts the program.
 */
public class PackageInstallerMaker
{
	/**
	 * The file of the downloaded installer; only its absolute path is used.
	 */
	private final File installer;
	/**
	 * Run after the installer succeeds. On Windows it goes to start, and elsewhere to sh as one
	 * argument.
	 */
	private final String restartCommand;

	public PackageInstallerMaker(final File installer, final String restartCommand)
	{
		this.installer = installer;
		this.restartCommand = restartCommand;
	}

	/**
	 * @return		The command line: the installer, waited for, and then the restart command.
	 */
	public String[] createInstaller()
	{
		final String[] command;
		// Any os.name that contains "win" once lower-cased takes the cmd.exe form.
		if (System.getProperty("os.name").toLowerCase().contains("win"))
		{
			// The empty quoted title keeps start from reading the next argument as a window title.
			// /wait holds cmd until the installer exits, so && starts the restart only after a
			// zero exit code.
			command = new String[] {"cmd.exe", "/c", "start", "\"\"", "/wait", installer.getAbsolutePath(), "&&", "start", "\"\"", restartCommand};
		}
		else
		{
			// The paths go in as $0 and $1 instead of being pasted into the script, so spaces in
			// them need no quoting. The restart runs only if the installer exits with status zero.
			command = new String[] {"sh", "-c", "\"$0\" && \"$1\"", installer.getAbsolutePath(), restartCommand};
		}
		Logger.getLogger(PackageInstallerMaker.class.getName()).log(Level.INFO, "Installer command: {0}", String.join(" ", command));
		return command;
	}
}
