package com.garrafen.autoupdater;

/**
 * Told when the update dialog closes.
 */
public interface UpdateCloseListener
{
	/**
	 * Takes no arguments, so it carries no detail of how the dialog was closed.
	 */
	void updateClosed();
}
