package com.garrafen.autoupdater.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One release of a project.
 */
public class Release
{
	/**
	 * Three separate numbers, in the shape Version(int, int, int) takes.
	 */
	private int versionMajor;
	private int versionMinor;
	private int versionRelease;
	private Date date;
	private String urgency;
	private String urgencyComment;
	private String notes;
	/**
	 * Starts empty. getFiles returns this live list, so any change to it changes the release.
	 */
	private List<File> files = new ArrayList<File>();

	public int getVersionMajor()
	{
		return versionMajor;
	}

	public int getVersionMinor()
	{
		return versionMinor;
	}

	public int getVersionRelease()
	{
		return versionRelease;
	}

	public Date getDate()
	{
		return date;
	}

	public String getUrgency()
	{
		return urgency;
	}

	public String getUrgencyComment()
	{
		return urgencyComment;
	}

	public String getNotes()
	{
		return notes;
	}

	public List<File> getFiles()
	{
		return files;
	}
}
