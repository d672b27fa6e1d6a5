package DbMAP.satellites.ext;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.drawing.Drawer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A GPS tracker applet
 */
public class sitapplet_gps extends sitapplet_base implements Runnable
{
	/** gps update thread */
	private Thread thread = null;

	/** timer interval in ms */
	private int timerInterval = 1000;

	/** gps update url */
	private String gpsUrl;

    /** GPS positions */
    private Vector positions;

	/**
	 * Sync lock
	 */
	private static final Object lock = new Object();

	/**
	 * One tracked object parsed from the feed. x and y are map coordinates that the parent turns
	 * into pixels with InvCalcolaX/InvCalcolaY.
	 */
	private class position
	{
		String id;					// object ID
		double x;
		double y;
		/**
		 * Set to -1 when records have fewer than 5 fields. Only an exact 0 shows the pause icon.
		 */
		double speed;				// speed
		/**
		 * Bit 0x0002 adds the status2 icon. Status stays 0 for records with fewer than 5 fields.
		 */
		int status;					// status bits
	}

	/**
	 * Used when there is no "picture_<id>" parameter. If this is also null, a red dot is drawn
	 * instead.
	 */
	private String defaultPicture = null;

	/**
	 * Initializes the applet base
	 * This method is called by the container prior the first time the applet is shown
	 */
	public void init()
	{
		super.init();

		String interval;

		// If absent, the interval stays at 1000 ms. A non-numeric value throws out of init().
		if ((interval = getParameter("timerInterval")) != null)
			timerInterval = Long.valueOf(interval).intValue();

		gpsUrl = getParameter("gps_url");

		defaultPicture = getParameter("picture_default");
	}

	/**
	 * Applet framework function, called automatically to stop an applet
	 */
	public void stop()
	{
		// Clearing the field is the only stop signal. The thread is not interrupted, so it exits
		// after its current sleep or read; it also exits when a later start() has replaced it.
		thread = null;
	}

	/**
	 * Applet framework function, called automatically to start an applet
	 */
	public void start()
	{
		(thread = new Thread(this)).start();
	}

	/**
	 * Main thread code
	 */
	public void run()
	{
        Component mainApplet;

        while(thread == Thread.currentThread())
		{
			try
			{
				if(thread == Thread.currentThread())
				    Thread.sleep(timerInterval);

				if(thread == Thread.currentThread())
				{
					// The HTTP read happens before the lock is taken, so painting and panToGPS do
					// not wait for a slow feed.
					String in = ReadHTTPString(gpsUrl);
					synchronized(lock)
					{
						// read new positions
						StringTokenizer st;
						// The feed is one "|"-separated line, e.g. "FIELDS:5|car1|10.5|20.0|0|2"
						// gives car1 at (10.5, 20.0) with speed 0 and status 2.
						st = new StringTokenizer(in, "|");

                        // Each read replaces the whole list. A failed read returns "", which
                        // leaves the list empty, so nothing is drawn.
                        positions = new Vector();

                        // Records default to 3 fields (id|x|y). With FIELDS:7, the 2 fields after
                        // status are skipped per record.
                        int pos_len = 3, fld_skip = pos_len;

						// substring(7) drops the "FIELDS:" prefix.
						if(in.startsWith("FIELDS:"))
                            pos_len = Integer.valueOf(st.nextToken().substring(7)).intValue();

						while (st.hasMoreTokens())
						{
                            position p = new position();
							// A short record or a non-numeric value ends this read; the records
							// before it are kept and the next tick reads again.
							p.id = st.nextToken();
							p.x = Double.valueOf(st.nextToken()).doubleValue();
							p.y = Double.valueOf(st.nextToken()).doubleValue();
							if(pos_len >= 5)
                            {
							    p.speed = Double.valueOf(st.nextToken()).doubleValue();
							    p.status = Integer.valueOf(st.nextToken()).intValue();

                                fld_skip = 5;
                            }
							else
                            {
							    p.speed = -1;
							    p.status = 0;
                            }

							positions.addElement(p);

                            // skip unknown fields
                            for(int fld_idx = fld_skip; fld_idx < pos_len; fld_idx++)
                                if (st.hasMoreTokens())
                                    st.nextToken();
                            
						}
					}
				}

				// call MainApplet.repaint()
				mainApplet = getMainApplet();
				// With no main applet yet, the loop waits for the next tick.
				if (mainApplet == null)
					continue;

				if (thread != Thread.currentThread())
                    break;

				// No repaint while the main applet is between PaintStart and PaintEnd. The next
				// tick repaints.
				if (!painting)
					mainApplet.repaint();

			}
			catch (InterruptedException e) { }
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchElementException e)
			{
				e.printStackTrace();
			}
		}

		System.out.println("gpsThread exited");
	}

	private boolean painting = false;

	/**
	* Encourages painting of images
	* @param mainapplet parent map applet
	* @param graphics graphics
	*/
	public void sitevent_Painting(sitapplet_main mainapplet, Graphics graphics)
	{
		position p;
		
		synchronized(lock)
		{
			// Positions stay null until the first read completes.
			if (positions == null)
				return;

			Color old = graphics.getColor();

			for(int i = 0; i < positions.size(); i++)
			{
				p = (position)positions.elementAt(i);

				String pic;

				if((pic = getParameter("picture_".concat(p.id))) == null)
					pic = defaultPicture;

				drawPosition(p, pic, mainapplet, graphics);
			}

			graphics.setColor(old);
		}
	}

	/**
	 * Loads a string from HTTP server
	 * Exceptions are caught and printed, an empty string is returned then
	 * @param url to connect
	 * @return string
	 */
	String ReadHTTPString(String url)
	{
		// Only the first line of the response is used. Any exception or an empty body yields "".
		String ret = "";

		BufferedReader in = null;
		try
		{
			URL address = new URL(url);
			URLConnection conn = address.openConnection();
			conn.connect();

			in = new BufferedReader (
						new InputStreamReader(conn.getInputStream()));
			ret = in.readLine();
			if(ret == null)
				ret = "";
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if(in != null)
					in.close();
			}
			catch (IOException e) { }
		}

		return ret;
	}

	/**
	 * A null id zooms to all positions with a quarter-size margin on each side. Otherwise it pans
	 * to every id that matches case-insensitively, so the last match wins. Positions must have
	 * been read at least once.
	 */
	public void panToGPS(String gpsID)
	{
		double X = 0, Y = 0;
		// Holds min x, min y, max x, max y.
		double[] Mbr = null;

		synchronized(lock)
		{
			for(int i = 0; i < positions.size(); i++)
			{
				String id = ((position)positions.elementAt(i)).id;

				if(gpsID == null)
				{
					if(Mbr == null)
					{
						Mbr = new double[4];
						Mbr[0] = ((position)positions.elementAt(i)).x;
						Mbr[1] = ((position)positions.elementAt(i)).y;
						Mbr[2] = ((position)positions.elementAt(i)).x;
						Mbr[3] = ((position)positions.elementAt(i)).y;
					}
					else
					{
						if(((position)positions.elementAt(i)).x < Mbr[0])
							Mbr[0] = ((position)positions.elementAt(i)).x;
						if(((position)positions.elementAt(i)).y < Mbr[1])
							Mbr[1] = ((position)positions.elementAt(i)).y;
						if(((position)positions.elementAt(i)).x > Mbr[2])
							Mbr[2] = ((position)positions.elementAt(i)).x;
						if(((position)positions.elementAt(i)).y > Mbr[3])
							Mbr[3] = ((position)positions.elementAt(i)).y;
					}
				}
				else if(gpsID.equalsIgnoreCase(id))
				{
					X = ((position)positions.elementAt(i)).x;
					Y = ((position)positions.elementAt(i)).y;
					sitapplet_main parent = getMainApplet();
					if(parent != null)
						parent.PanTo(X, Y);
				}
			}

			// Stays null when an id was given or there are no positions. For x in 0..100, the zoom
			// spans -25..125.
			if(Mbr != null)
			{
				sitapplet_main parent = getMainApplet();
				double dx = Mbr[2] - Mbr[0];
				double dy = Mbr[3] - Mbr[1];

				if(parent != null)
					parent.ZoomW(Mbr[0] - dx / 4, Mbr[1] - dy / 4,
						Mbr[2] + dx / 4, Mbr[3] + dy / 4);
			}
		}
	}

	private void drawPosition(position p, String image_name,
		sitapplet_main parent, Graphics g)
	{
		int x, y;
		Image i;
		boolean outx = false, outy = false;

		Rectangle r = parent.getBounds();

		x = parent.InvCalcolaX(p.x);
		y = parent.InvCalcolaY(p.y);

		// Off-screen points are clamped to the edge and drawn as a marker instead of the picture.
		if(x < 0)
		{
			x = 0;
			outx = true;
		}
		if(y < 0)
		{
			y = 0;
			outy = true;
		}
		if(x > r.width - 1)
		{
			x = r.width - 1;
			outx = true;
		}
		if(y > r.height - 1)
		{
			y = r.height - 1;
			outy = true;
		}

		if(!outx && !outy)
		{
			// The label sits this many pixels above the point: 5 for the dot, otherwise half the
			// image height.
			int picWidth = 5;

			g.setFont(new Font("Default", Font.PLAIN, 12));
			FontMetrics fm = g.getFontMetrics();

			if(image_name == null)
			{
				g.setColor(Color.black);
				g.fillOval(x- 5, y - 5, 10, 10);
				g.setColor(Color.red);
				g.fillOval(x- 3, y - 3, 6, 6);
			} else {
				// Before the image loads, getWidth/getHeight return -1, so early draws are offset.
				i = getImage(getDocumentBase(), image_name);
				
				g.drawImage(i, x - i.getWidth(this) / 2,
					y - i.getHeight(this) / 2, this);

				picWidth = i.getHeight(this)/2;
			}

			if(p.speed == 0)
			{
				i = getImage(getDocumentBase(), "gifs/pause.gif");
				g.drawImage(i, x - i.getWidth(this) / 2,
					y - i.getHeight(this) / 2, this);
			}
			if((p.status & 0x0002) != 0)
			{
				i = getImage(getDocumentBase(), "gifs/status2.gif");
				g.drawImage(i, x - i.getWidth(this) / 2,
					y - i.getHeight(this) / 2, this);
			}

			Drawer.drawText(parent.canIUseJava2D(),
				g, fm, x, y - picWidth, 0, Color.red, p.id, true, 20);
		}
		else
		{
			g.setColor(Color.red);
			// If x is out, a 12×4 crossed box is drawn. If y is out, a 4×12 box is drawn.
			if(outx)
				g.drawLine(x - 6, y - 2, x + 6, y + 2);
			if(outx)
				g.drawLine(x - 6, y + 2, x + 6, y - 2);
			if(outx)
				g.drawLine(x - 6, y + 2, x - 6, y - 2);
			if(outx)
				g.drawLine(x + 6, y + 2, x + 6, y - 2);
			if(outy)
				g.drawLine(x - 2, y - 6, x + 2, y + 6);
			if(outy)
				g.drawLine(x - 2, y + 6, x + 2, y - 6);
			if(outy)
				g.drawLine(x - 2, y + 6, x + 2, y + 6);
			if(outy)
				g.drawLine(x - 2, y - 6, x + 2, y - 6);
		}
	}

	/**
	* Enables drawing
	* @param parent parent map applet
	*/
	public void sitevent_PaintEnd(sitapplet_main parent)
	{
		painting = false;
	}

	/**
	* Disables drawing
	* @param parent parent map applet
	*/
	public void sitevent_PaintStart(sitapplet_main parent)
	{
		painting = true;
	}
};
