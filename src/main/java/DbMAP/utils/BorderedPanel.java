package DbMAP.utils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Panel;

/**
 * Panel framed by a line, with its title written over the top line. The insets keep the
 * children inside the frame.
 */
public class BorderedPanel extends Panel
{
	private String title = null;

	public BorderedPanel(LayoutManager layout)
	{
		super(layout);
	}

	public BorderedPanel(String title, LayoutManager layout)
	{
		super(layout);
		this.title = title;
	}

	public void setTitle(String title)
	{
		this.title = title;
		repaint();
	}

	/** The top inset leaves room for the title, sized from the font (12 points without one). */
	public Insets getInsets()
	{
		Font f = getFont();
		return new Insets((f == null ? 12 : f.getSize()) + 8, 8, 8, 8);
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		Dimension d = getSize();
		FontMetrics fm = g.getFontMetrics();
		int baseline = 2 + fm.getAscent();
		int lineY = baseline - fm.getAscent() / 2;

		g.setColor(Color.gray);
		g.drawRect(3, lineY, d.width - 7, d.height - lineY - 4);

		if (title != null && title.length() > 0) {
			g.setColor(getBackground());
			g.fillRect(8, lineY - 1, fm.stringWidth(title) + 6, 3);
			g.setColor(getForeground());
			g.drawString(title, 11, baseline);
		}
	}
}
