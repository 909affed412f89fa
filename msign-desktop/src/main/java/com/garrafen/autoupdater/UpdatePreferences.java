package com.garrafen.autoupdater;

import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * The updater's preferences, kept across runs in the user's preferences.
 */
public final class UpdatePreferences
{
	/**
	 * One node for the whole package, so every key shares one namespace across all callers.
	 */
	private static final Preferences PREFERENCES = Preferences.userNodeForPackage(UpdatePreferences.class);

	private UpdatePreferences()
	{
	}

	public static String getProperty(final String key)
	{
		// Null when the key was never set or has been removed.
		return PREFERENCES.get(key, null);
	}

	/**
	 * Set a preference and write it out.
	 * 
	 * @param key			The preference's name.
	 * @param value			The value, or null to remove the preference.
	 */
	public static void setProperty(final String key, final String value)
	{
		if (value == null)
		{
			PREFERENCES.remove(key);
		}
		else
		{
			PREFERENCES.put(key, value);
		}
		// Each change is flushed at once so it lasts past an abrupt exit. A failed flush is only
		// logged, and the value still holds in memory for this run.
		try
		{
			PREFERENCES.flush();
		}
		catch (final BackingStoreException ex)
		{
			Logger.getLogger(UpdatePreferences.class.getName()).log(Level.WARNING, "Unable to store update preferences.", ex);
		}
	}
}
