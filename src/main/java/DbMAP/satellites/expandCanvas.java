package DbMAP.satellites;

import java.awt.Canvas;
import java.awt.Dimension;

/**
 * Thin strip over the options button of the selection browser, filled with its background
 * colour. The browser hides it and shows the button when the mouse enters it.
 */
class expandCanvas extends Canvas
{
	public Dimension getPreferredSize()
	{
		return new Dimension(10, 4);
	}
}
