package com.garrafen.autoupdater.dto;

/**
 * A file of a release: name is how the service stores it, path the artifact it is.
 */
public class File
{
	/**
	 * No setters or constructor fill these, so they stay null unless set reflectively.
	 */
	private String name;
	private String path;

	public String getName()
	{
		return name;
	}

	public String getPath()
	{
		return path;
	}
}
