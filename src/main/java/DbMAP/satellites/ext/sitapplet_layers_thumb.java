package DbMAP.satellites.ext;

import DbMAP.satellites.sitapplet_layers;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * Don't forget to edit sitapplet_layers_thumb.gif to show thumbnail image
 * of your taste
 */

public class sitapplet_layers_thumb extends sitapplet_base implements MouseListener, AppletStub, WindowListener
{

	/**
	 * Layers applet
	 */
	private sitapplet_layers layers = null;

	/**
	 * Frame to show layers applet in.
	 */
	Frame f = null;

	/**
	 * Main image.
	 */
	Image imageMain = null;

	/**
	 * Does nothing
	 * @param me mouse event
	 */
	public void mouseClicked(MouseEvent me) { }

	/**
	 * Does nothing
	 * @param me mouse event
	 */
	public void mousePressed(MouseEvent me) { }
	
	/**
	 * Creates new applet and shows frame with it.
	 * @param me mouse event
	 */
	public void mouseReleased(MouseEvent me)
	{
		// Frames closed by windowClosing are only hidden. A later click shows the frame again
		// without creating another applet.
		if(f != null)
		{
			f.setVisible(true);
		}

		if(layers != null)
		{
			return;
		}

		// This thumbnail serves as the new applet's stub, so resize requests come back to
		// appletResize.
		layers = new sitapplet_layers();
		layers.setStub(this);

		f   = new Frame();
		f.addWindowListener(this);
		// The frame is shown before the applet is added. Its size is set only after init().
		f.setVisible(true);
		f.setLayout( new GridLayout(1,0) );
		f.add ( layers );
		// This applet is not hosted by a browser, so init() is called by hand. start() is never
		// called here.
		layers.init();
		f.setSize ( 220, 300 );
		f.validate();
		f.setTitle("Layers");
	}

	/**
	 * Does nothing.
	 * @param me mouse event
	 */
	public void mouseEntered(MouseEvent me) { }

	/**
	 * Does nothing.
	 * @param me mouse event
	 */
	public void mouseExited(MouseEvent me) { }

	/**
	 * Resize applet.
	 * @param width new width
	 * @param height new height
	 */
	public void appletResize(int width, int height)
	{
		if(layers != null)
		{
			// Requests are applied to the layers applet only, not to the frame.
			layers.resize(width, height);
		}

	}

	/**
	 * Initializes the applet base
	 * This method is called by the container prior the first time the applet is shown
	 */
	public void init()
	{
		super.init();

		addMouseListener(this);
		// Loaded from the resource next to this class.
		imageMain = getImage(getClass().getResource("sitapplet_layers_thumb.gif"));

	}

	/**
	 * Does nothing.
	 * @param we Window event.
	 */
	public void windowOpened(WindowEvent we) { }

	/**
	 * Hides window.
	 * @param we Window event.
	 */
	public void windowClosing(WindowEvent we)
	{
		if(f != null)
		{
			// Hiding keeps the frame and the applet for reuse.
			f.setVisible(false);
		}
	}

	/**
	 * Does nothing.
	 * @param we Window event.
	 */
	public void windowClosed(WindowEvent we) { }

	/**
	 * Does nothing.
	 * @param we Window event.
	 */
	public void windowIconified(WindowEvent we) { }

	/**
	 * Does nothing.
	 * @param we Window event.
	 */
	public void windowDeiconified(WindowEvent we) { }

	/**
	 * Does nothing.
	 * @param we Window event.
	 */
	public void windowActivated(WindowEvent we) { }

	/**
	 * Does nothing.
	 * @param we Window event.
	 */
	public void windowDeactivated(WindowEvent we) { }


	/**
	 * Layer list changed
	 * @param parent parent for satellite
	 */
	public void sitevent_LayerListChanged(sitapplet_main parent) { if(layers != null) layers.sitevent_LayerListChanged(parent); }

	/**
	 * View is changed
	 * @param parent parent for satellite
	 */
	public void sitevent_ViewChanged(sitapplet_main parent)
	{
		// Only this forwarder runs the base handling. Until the first click, layers is null and
		// every forwarded event is dropped.
		super.sitevent_ViewChanged(parent);
		if(layers != null) layers.sitevent_ViewChanged(parent);
	}

	/**
	 * Called on mouse move event
	 * @param parent parent map applet
	 * @param x World x-coordinate
	 * @param y World y-coordinate
	 */
	public void sitevent_MouseMoved(sitapplet_main parent, double x, double y)
	{
		if(layers != null)
			layers.sitevent_MouseMoved(parent, x, y);
	}

	/**
	 * Called on mouse click event
	 * @param parent parent map applet
	 * @param x World x-coordinate
	 * @param y World y-coordinate
	 */
	public void sitevent_MouseClicked(sitapplet_main parent, double x, double y)
	{
		if(layers != null)
			layers.sitevent_MouseClicked(parent, x, y);
	}

	/**
	 * Called when an entity was selected
	 * @param parent parent map applet
	 * @param me mouse event
	 * @param entity entity identifier
	 */
	public void sitevent_PickedEntity(sitapplet_main parent, MouseEvent me, String entity)
	{
		if(layers != null)
			layers.sitevent_PickedEntity(parent, me, entity);
	}

	/**
	 * Called when start downloading image
	 * @param parent parent map applet
	 * @param img_url image url
	 */
	public void sitevent_DownloadStart(sitapplet_main parent, String img_url)
	{
		if(layers != null)
			layers.sitevent_DownloadStart(parent, img_url);
	}

	/**
	 * Called when image downloading ends
	 * @param parent parent map applet
	 * @param img_url image url
	 * @param ret result code
	 */
	public void sitevent_DownloadEnd(sitapplet_main parent, String img_url, long ret)
	{
		if(layers != null)
			layers.sitevent_DownloadEnd(parent, img_url, ret);
	}

	/**
	 * Called when downloading is in progress
	 * @param parent parent map applet
	 * @param img_url image url
	 * @param dwld_img_tot downloaded bytes
	 */
	public void sitevent_DownloadProgress(sitapplet_main parent, String img_url, long dwld_img_tot)
	{
		if(layers != null)
			layers.sitevent_DownloadProgress(parent, img_url, dwld_img_tot);
	}

	/**
	 * Called when tool tip changed
	 * @param parent parent map applet
	 * @param tt tool tip text
	 */
	public void sitevent_ToolTipChanged(sitapplet_main parent, String tt)
	{
		if(layers != null)
			layers.sitevent_ToolTipChanged(parent, tt);
	}

	/**
	 * Called when mouse operation changed
	 * @param parent parent map applet
	 * @param operation mouse operation
	 * @param constraint orientation mouse constraint
	 */
	public void sitevent_MouseOperationChanged(sitapplet_main parent, int operation, int constraint)
	{
		if(layers != null)
			layers.sitevent_MouseOperationChanged(parent, operation, constraint);
	}

	/**
	 * Drawn entity list changed
	 * @param parent parent for satellite
	 */
	public void sitevent_DrawnEntityListChanged(sitapplet_main parent)
	{
		if(layers != null)
			layers.sitevent_DrawnEntityListChanged(parent);
	}

	/**
	 * Called on delta select event
	 * (when select from 1st to 2nd point is made)
	 * @param parent parent map applet
	 * @param x0 World x-coordinate of 1st point
	 * @param y0 World y-coordinate of 1st point
	 */
	public void sitevent_DeltaSelected(sitapplet_main parent, double x0, double y0)
	{
		if(layers != null)
			layers.sitevent_DeltaSelected(parent, x0, y0);
	}

	/**
	 * Called when some location measured.
	 * @param parent parent map applet
	 * @param x1 World x-coordinate of 1st point
	 * @param y1 World y-coordinate of 1st point
	 */
	public void sitevent_Measure(sitapplet_main parent, double x1, double y1)
	{
		if(layers != null)
			layers.sitevent_Measure(parent, x1, y1);
	}

	/**
	 * Encourages painting of images
	 * @param parent parent map applet
	 * @param g graphics
	 */
	public void sitevent_Painting(sitapplet_main parent, Graphics g)
	{
		if(layers != null)
			layers.sitevent_Painting(parent, g);
	}

	/**
	 * Do the self paint.
	 * @param g Graphics context.
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		// drawImage with this as observer repaints once the image has finished loading.
		if(imageMain != null)
			g.drawImage(imageMain,  0, 0, this);
	}


	/**
	 * Gets applet size.
	 * 
	 * @return Dimension applet size.
	 */
	public Dimension getMinimumSize()
	{
		// Fixed at 32×32 whatever the image size. The preferred size is the same.
		return new Dimension(32, 32);
	}

	/**
	 * Gets applet preferred size.
	 * 
	 * @return Dimension applet size.
	 */
	public Dimension getPreferredSize()
	{
		return getMinimumSize();
	}

	/**
	 * Called when painting ends
	 * @param parent parent map applet
	 */
	public void sitevent_PaintEnd(sitapplet_main parent)
	{
		if(layers != null)
			layers.sitevent_PaintEnd(parent);
	}

	/**
	 * Called when painting starts
	 * @param parent parent map applet
	 */
	public void sitevent_PaintStart(sitapplet_main parent)
	{
		if(layers != null)
			layers.sitevent_PaintStart(parent);
	}

	/**
	 * Called from paint to show progress of paint operation
	 * @param parent parent map applet
	 * @param playerpercent player percentage
	 */
	public void sitevent_PaintProgress(sitapplet_main parent, int playerpercent)
	{
		if(layers != null)
			layers.sitevent_PaintProgress(parent, playerpercent);
	}

}
