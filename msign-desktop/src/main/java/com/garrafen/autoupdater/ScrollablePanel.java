package com.garrafen.autoupdater;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * A panel for a scroll pane that follows the viewport's width, so that its text wraps.
 */
public class ScrollablePanel extends JPanel implements Scrollable
{
	@Override
	public Dimension getPreferredScrollableViewportSize()
	{
		return getPreferredSize();
	}

	@Override
	public int getScrollableUnitIncrement(final Rectangle visibleRect, final int orientation, final int direction)
	{
		// Each arrow click or wheel step moves 16 pixels, in both orientations.
		return 16;
	}

	@Override
	public int getScrollableBlockIncrement(final Rectangle visibleRect, final int orientation, final int direction)
	{
		// A page step moves one full visible height, in both orientations.
		return visibleRect.height;
	}

	@Override
	public boolean getScrollableTracksViewportWidth()
	{
		// The panel is kept to the viewport's width, so there is never a horizontal bar and text
		// wraps.
		return true;
	}

	@Override
	public boolean getScrollableTracksViewportHeight()
	{
		// The panel may grow taller than the viewport, so the vertical bar scrolls it.
		return false;
	}
}
