/*
 * A clickable colour swatch: paint fills the panel with the current colour, or with red, green and
 * blue bands when the colour is null, and frames it with a two-pixel 3D border that is red when
 * selected and grey otherwise. A mouse release on the panel notifies every registered
 * ActionListener, which is how colorPicker learns which swatch was chosen.
 */
package DbMAP.utils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

/*     ----------------------------------------------------------------------------------------------------------------
+++ Synopsis  	: 	button to pick a color in a color picker
---  -------------------------------------------------------------------------------------------------------------
*/

public class colorButton extends Panel implements MouseListener
{
	/*-----------------------------------------------------------
 		private members
	-----------------------------------------------------------*/
	
	private Vector listeners = new Vector();
	/**
	 * Only drives the border colour and bevel in paint; a click does not change it, so the owner
	 * must call setSelected.
	 */
	private boolean selected = false;
	Color theColor;

	/*-----------------------------------------------------------
 		public constructor
	-----------------------------------------------------------*/
	
	public colorButton()
	{
		selected=false;
		// Starts white; setColor(null) switches to the banded look.
		this.theColor=new Color(255,255,255);
		this.addMouseListener(this);
	}
	
	public colorButton(boolean value)
	{
		selected=value;
		this.theColor=new Color(255,255,255);
		this.addMouseListener(this);
	}

	/*-----------------------------------------------------------
 		public methods
	-----------------------------------------------------------*/
	
	public void setSelected(boolean value)
	{
		selected=value;
		this.repaint();
	}
	
	public void addActionListener(ActionListener listener)
	{
		listeners.addElement(listener);
	}

	/*-----------------------------------------------------------
 		public listener overrides
	-----------------------------------------------------------*/
	
	public void mouseClicked(MouseEvent me)
	{
	}
	
	public void mousePressed(MouseEvent me)
	{
	}
	
	public void mouseReleased(MouseEvent me)
	{
        	// The event carries an empty command, so listeners tell buttons apart by getSource();
        	// each release fires all listeners in the order they were added.
        	ActionEvent event = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "");
        	int jj;
        	for (jj = 0 ; jj < listeners.size() ; jj++)
        	{
            		ActionListener al;
            		al = (ActionListener) listeners.elementAt(jj);
            		al.actionPerformed(event);
        	}
	}
	
	public void mouseEntered(MouseEvent me)
	{
	}
	
	public void mouseExited(MouseEvent me)
	{
	}

	/*-----------------------------------------------------------
 		public drawing
	-----------------------------------------------------------*/
	
	public void paint(Graphics g)
	{
		super.paint(g);
		
		int w, h;
		Rectangle r = getBounds();

		w = r.width;
		h = r.height;
		
		if (theColor!=null)
		{
			g.setColor(theColor);
			g.fillRect(0, 0, (w-1), (h-1));
		}		
		else // draw prism controller -> concept of null
		{
			// Overlapping fills leave blue in the top third, green in the middle and red at the
			// bottom: for h=30, red covers rows 0-28, green 0-18 and blue 0-8.
			g.setColor(Color.red);
			g.fillRect(0, 0, (w-1), (h-1));

			g.setColor(Color.green);
			g.fillRect(0, 0, (w-1), ((h-(h/3))-1));

			g.setColor(Color.blue);
			g.fillRect(0, 0, (w-1), ((h-((h/3)*2))-1));
		}
		
		// draw selection rectangle
		
		if (selected)
		{
			g.setColor(new Color(255,0,0));
		}
		else
		{
			g.setColor(new Color(126,126,126));
		}

		// Two nested 3D rectangles, each inset one more pixel, form the border; it is drawn raised
		// when unselected and sunken when selected.
		int shadowWidth=2;
		for (int i=0;i<shadowWidth;i++)
			g.draw3DRect(i, i, w-1-(i*2), h-1-(i*2), !selected);
				
	}
	
	public void setColor(Color color)
	{
		theColor=color;
		this.repaint();
	}

	public Color getColor()
	{
		return(theColor);
	}	
		
	/**
	 * Background changes are ignored and none is reported, so the swatch's look comes only from
	 * paint.
	 */
	public void setBackground(Color color){return;}
	public Color getBackground(){return(null);}

}
