/*
 * An image button drawn onto an applet; it registers itself as the applet's mouse and motion
 * listener and reports hits to its container. Status drives both painting and input. Focus and
 * down draw their own image, or if it is missing the normal image with a bevel. Disabled ignores
 * presses, and invisible paints nothing and detaches the listeners. Mouse moves switch between
 * normal and focus, pass the tooltip to the container and request a repaint, and the owner is
 * expected to call paintButton when repainting.
 */
package DbMAP.satellites.utils;

import DbMAP.sitapplet_base;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.URL;

public class sitappletCommandButton implements MouseMotionListener,MouseListener
{
	// STATUS CONSTANTS
	public final static int STATUS_NORMAL=0;
	public final static int STATUS_DOWN=1;
	public final static int STATUS_FOCUS=2;
	/**
	 * Both negative statuses block presses; invisible also stops moves and removes the listeners.
	 */
	public final static int STATUS_DISABLED=-1;
	public final static int STATUS_INVISIBLE=-2;
	
	// BUTTON VARS
	private int id;
	private int x,y;
	private int width,height; // REAL WIDTH,HEIGHT
	private Image normalImage=null;
	private Image focusImage=null;
	private Image downImage=null;
	private Image disabledImage=null;
	private int status=STATUS_NORMAL;
	private sitapplet_base applet=null;
	private sitappletCommandButtonContainer container;
	private String tooltip;
	private String label="";
	
	// CONSTRUCTOR
	public sitappletCommandButton(int id_, sitapplet_base applet_, sitappletCommandButtonContainer container_, int x_, int y_, int w_, int h_, URL unclick_, URL click_, URL down_, URL disabled_, String tooltip_)
	{
		tooltip=tooltip_;
		id=id_;
		applet=applet_;
		container=container_;
		x=x_;
		y=y_;
		width=w_;
		height=h_;
		
		// A missing normal image makes paintButton draw nothing at all, whatever the other images
		// are.
		if(unclick_!=null) normalImage=applet.getImage(unclick_);
		if(click_!=null) focusImage=applet.getImage(click_);
		if(down_!=null) downImage=applet.getImage(down_);
		if(disabled_!=null) disabledImage=applet.getImage(disabled_);

		// SET REAL WIDTH & HEIGHT
	    MediaTracker track=new MediaTracker(applet);
        // Blocks until the normal image has loaded so its real size can be read; an interruption
        // is ignored and the size may then be unavailable.
        track.addImage(normalImage,1);
        try
        {
            track.waitForAll();
        }
        catch (InterruptedException ie)
        {}
        
        // A width or height of 0 means the size of the normal image is used.
        if(width==0) { if(normalImage!=null) width=normalImage.getWidth(applet); }
        if(height==0) { if(normalImage!=null) height=normalImage.getHeight(applet); }
		
		// The button hears every mouse event on the whole applet and filters by its own bounds.
		applet.addMouseMotionListener(this);
		applet.addMouseListener(this);
		
	}
	
	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}
	
	public void setTooltip(String st)
	{
		tooltip=st;
	}
	
	public int getID()
	{
		return id;
	}
	
	public void setStatus(int newstatus)
	{
		// Listeners are removed only on entering invisible and added back only on leaving it, so
		// repeated calls never register them twice.
		if(newstatus!=status)
		{
			if(newstatus==STATUS_INVISIBLE)
			{
				applet.removeMouseMotionListener(this);
				applet.removeMouseListener(this);
			}
			else
			{
				if(status==STATUS_INVISIBLE)
				{
					applet.addMouseMotionListener(this);
					applet.addMouseListener(this);
				}
			}
		}
		status=newstatus;
	}
	
	public int getStatus()
	{
		return status;
	}
	
	public void setLabel(String s)
	{
		label=s;
	}
	
	public void paintButton(Graphics gr)
	{
		paintButton(gr,null);
	}
	
	public void paintButton(Graphics gr, Color background)
	{
		if(gr==null) return;
		if(normalImage==null) return;
		if(status==STATUS_INVISIBLE) return;
		
		try
		{
			// The cleared area uses the normal image's size, not width and height.
			if(background==null) gr.clearRect(x,y,normalImage.getWidth(applet),normalImage.getHeight(applet));
			else
			{
				Color c=gr.getColor();
				gr.setColor(background);
				gr.fillRect(x,y,normalImage.getWidth(applet),normalImage.getHeight(applet));
				gr.setColor(c);
			}
			switch(status)
			{
				case STATUS_NORMAL:
					if(normalImage!=null) gr.drawImage(normalImage,x,y,applet);
					break;
			
				case STATUS_FOCUS:
					if(focusImage!=null) gr.drawImage(focusImage,x,y,applet);
					else
					{
						if(normalImage!=null)
						{
							// One pixel is subtracted so the bevel lines sit on the image's last
							// row and column.
							int w=normalImage.getWidth(applet) - 1;
							int h=normalImage.getHeight(applet) - 1;
							gr.drawImage(normalImage,x,y,applet);
							Color cc=gr.getColor();
							// Focus draws white top and left edges and black bottom and right
							// edges; down swaps the colours.
							gr.setColor(new Color(255, 255,255));
							gr.drawLine(x,y,x+w,y);
							gr.drawLine(x,y,x,y+h);
							gr.setColor(new Color(0,0,0));
							gr.drawLine(x,y+h,x+w,y+h);
							gr.drawLine(x+w,y,x+w,y+h);
							gr.setColor(cc);
						}
					}
					break;
			
				case STATUS_DOWN:
					if(downImage!=null) gr.drawImage(downImage,x,y,applet);
					else
					{
						if(normalImage!=null)
						{
							int w=normalImage.getWidth(applet) - 1;
							int h=normalImage.getHeight(applet) - 1;
							gr.drawImage(normalImage,x,y,applet);
							Color cc=gr.getColor();
							gr.setColor(new Color(255, 255, 255));
							gr.drawLine(x,y+h,x+w,y+h);
							gr.drawLine(x+w,y,x+w,y+h);
							gr.setColor(new Color(0, 0, 0));
							gr.drawLine(x,y,x+w,y);
							gr.drawLine(x,y,x,y+h);
							gr.setColor(cc);
						}
					}
					break;
			
				case STATUS_DISABLED:
					// Without a disabled image, only the cleared background remains.
					if(disabledImage!=null) gr.drawImage(disabledImage,x,y,applet);
					break;
			}
			
			// PRINT LABEL
			if(!label.equals(""))
			{
				FontMetrics fm=gr.getFontMetrics();
				int w=fm.stringWidth(label);
				int h=fm.getHeight();
				// The label is centred in width by height, and h is added because drawString takes
				// the baseline; with width 60 and a 20-pixel text, it starts at x+20.
				gr.drawString(label,(int)((double)x+((double)width-(double)w)/(double)2),(int)((double)y+((double)height-(double)h)/(double)2) + h);
			}
		}
		catch(Exception err)
		{
			System.out.print("Error painting button: ");
			System.out.println(id);
			err.printStackTrace();
		}
	}
	
	public void mouseDragged( MouseEvent e )
	{
	}
	
	public void mouseMoved( MouseEvent e )
	{
		if(status==STATUS_INVISIBLE) return;
		// Half-open bounds: x+width and y+height are outside the button.
		if(e.getPoint().x>=x && e.getPoint().x<x+width && e.getPoint().y>=y && e.getPoint().y<y+height)
		{
			container.setCurrentTooltip(e.getPoint().x,e.getPoint().y,tooltip);
			// Only a normal button becomes focused; down and disabled keep their status.
			if(status==STATUS_NORMAL)
			{
				status=STATUS_FOCUS;
				applet.repaint();
			}
		}
		else if(status==STATUS_FOCUS)
		{
			status=STATUS_NORMAL;
			applet.repaint();
		}
	}
	
	public void mouseClicked( MouseEvent e )
	{
	}
	
	public void mousePressed( MouseEvent e )
	{
		if(status==STATUS_INVISIBLE) return;
		if(status==STATUS_DISABLED) return;
		if(e.getPoint().x>=x && e.getPoint().x<x+width && e.getPoint().y>=y && e.getPoint().y<y+height)
		{		
			// The container gets the button id and the raw event, so it decides what the press
			// does.
			container.buttonClicked(id,e);
		}
	}
	
	public void mouseReleased( MouseEvent e )
	{
	}
	
	public void mouseEntered( MouseEvent e )
	{
	}
	
	public void mouseExited( MouseEvent e )
	{
		if(status==STATUS_FOCUS)
		{
			status=STATUS_NORMAL;
			applet.repaint();
		}
		// The tooltip is cleared on every exit, whatever the status.
		container.setCurrentTooltip(0,0,"");
	}
}
