package DbMAP.utils;

import java.awt.Dimension;
import java.awt.Scrollbar;

/**
 * Scrollbar with a fixed preferred size, given as the last two constructor arguments.
 */
public class ScrollbarNew extends Scrollbar
{
	private Dimension prefSize;

	public ScrollbarNew(int orientation, int value, int visible, int minimum, int maximum, int width, int height)
	{
		super(orientation, value, visible, minimum, maximum);
		prefSize = new Dimension(width, height);
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(prefSize);
	}
}
