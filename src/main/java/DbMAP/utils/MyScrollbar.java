package DbMAP.utils;

import java.awt.Scrollbar;

/**
 * Plain scrollbar, used by the layer lists.
 */
public class MyScrollbar extends Scrollbar
{
	public MyScrollbar(int orientation, int value, int visible, int minimum, int maximum)
	{
		super(orientation, value, visible, minimum, maximum);
	}
}
