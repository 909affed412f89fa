package com.garrafen.autoupdater;

import java.util.Properties;

/**
 * A library the project uses, read from its library.N properties.
 */
public class LibraryInfo
{
	private final String name;
	private final String version;
	private final String website;
	private final String license;
	private final String description;

	/**
	 * Reads library.N.name, version, website, license and description. Any missing key leaves that
	 * field null.
	 */
	public LibraryInfo(final Properties properties, final int index)
	{
		final String prefix = "library." + index + ".";
		name = properties.getProperty(prefix + "name");
		version = properties.getProperty(prefix + "version");
		website = properties.getProperty(prefix + "website");
		license = properties.getProperty(prefix + "license");
		description = properties.getProperty(prefix + "description");
	}

	public String getName()
	{
		return name;
	}

	public String getVersion()
	{
		return version;
	}

	public String getWebsite()
	{
		return website;
	}

	public String getLicense()
	{
		return license;
	}

	public String getDescription()
	{
		return description;
	}
}
