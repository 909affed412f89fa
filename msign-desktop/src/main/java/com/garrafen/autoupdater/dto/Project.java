package com.garrafen.autoupdater.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A project and its releases, newest first.
 */
public class Project
{
	private String name;
	/**
	 * Starts empty, not null. The getter hands out this live list.
	 */
	private List<Release> releases = new ArrayList<Release>();

	public String getName()
	{
		return name;
	}

	public List<Release> getReleases()
	{
		return releases;
	}
}
