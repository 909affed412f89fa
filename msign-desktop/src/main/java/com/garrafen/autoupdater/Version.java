package com.garrafen.autoupdater;

/**
 * A major.minor.release version number.
 */
public class Version
{
	private final int major;
	private final int minor;
	private final int release;

	public Version(final int major, final int minor, final int release)
	{
		this.major = major;
		this.minor = minor;
		this.release = release;
	}

	/**
	 * @param version		The version as "major.minor.release".
	 */
	public Version(final String version)
	{
		// Parts that are missing count as zero, so "2" and "2.0" both give 2.0.0. Parts after the
		// third are ignored. An empty or non-numeric part throws NumberFormatException.
		final String[] parts = version.trim().split("\\.");
		major = Integer.parseInt(parts[0]);
		minor = parts.length > 1 ? Integer.parseInt(parts[1]) : 0;
		release = parts.length > 2 ? Integer.parseInt(parts[2]) : 0;
	}

	/**
	 * Compare this version with another.
	 * 
	 * @param other			The other version.
	 * @return				Less than zero, zero or more than zero as this version is older, the same or newer.
	 */
	public int compare(final Version other)
	{
		// The fields are compared as numbers, major first, so 1.10.0 is newer than 1.9.5.
		if (major != other.major)
			return Integer.compare(major, other.major);
		if (minor != other.minor)
			return Integer.compare(minor, other.minor);
		return Integer.compare(release, other.release);
	}

	/**
	 * @param other			The other version.
	 * @return				True iff this version is newer than the other.
	 */
	public boolean after(final Version other)
	{
		// Equal versions give false both ways.
		return compare(other) > 0;
	}

	@Override
	public String toString()
	{
		return major + "." + minor + "." + release;
	}
}
