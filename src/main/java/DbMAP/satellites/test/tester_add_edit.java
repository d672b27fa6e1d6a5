/*
 * An applet satellite that, when clicked, takes the geometry currently being drawn in the main
 * applet and adds it as a new drawn layer, labelled with an SQL expression that computes its area.
 * It also answers the main applet's event callbacks: custom layers of union type SHAPEFILE are
 * read through shapefile2displist for the loaded rectangle, and custom raster layers become a
 * solid image in the layer's line colour. Progress events put the shared drawGraphics into
 * half-transparent compositing for one step and back to paint mode afterwards. drawGraphics is set
 * by the initial drawing event, so that event has to come before any progress event. A static
 * helper downloads a raster layer as a grid of 512x512 JPEG tiles at two resolutions and writes an
 * index line for each grid.
 */
package DbMAP.satellites.test;

import DbMAP.LayerParams;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.sitHttpReader;

import java.awt.AlphaComposite;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;

import shapedisplist.shapefile2displist;

public class tester_add_edit extends sitapplet_base implements MouseListener
{
	
	/**
	 * Graphics handed over by the initial drawing event; later progress and drawing events change
	 * its composite and paint mode.
	 */
	private Graphics drawGraphics;
	private final int highlightStep=-11;
	/**
	 * True while drawGraphics is in half-transparent compositing, so the next event knows it must
	 * restore paint mode.
	 */
	private boolean highlighting=false;
	
	public void mouseClicked(MouseEvent e)
	{
		System.out.println("ADDING:");
		sitapplet_main mainApplet=getMainApplet();
		if(mainApplet!=null)
		{
			String st=mainApplet.GetDrawnEntitySDOString(); //Get the drawn (edited) geometry (Oracle Spatial format) or null if nothing is being edited
			// An empty string counts as nothing being edited, so no layer is added.
			if(st!=null && !st.equals(""))
			{
			    System.out.println(st);
			    int i=mainApplet.AddDraw("DRAWN","DUAL",st,"",5,0,5,0);
			    // A negative index from AddDraw is treated as failure and the layer settings are
			    // skipped.
			    if(i>=0)
			    {
			        mainApplet.SDOLayer[i].FillColorExpr="2";
			        mainApplet.SDOLayer[i].FillPolygonStyleExpr="1";
			        mainApplet.SDOLayer[i].ApplySpatialWhere=false;
			        // The geometry string is embedded in the label expression, so the area is
			        // computed from the geometry with a tolerance of 0.01.
			        mainApplet.SDOLayer[i].LabelExpr="SDO_GEOM.SDO_AREA("+st+",0.01)";
			        mainApplet.SDOLayer[i].TextVisible=true;
			    }
			}
		}
	}
	public void mousePressed(MouseEvent e)
	{
	}
	public void mouseReleased(MouseEvent e)
	{
	}
	public void mouseEntered(MouseEvent e)
	{
	}
	public void mouseExited(MouseEvent e)
	{
	}	
    
	public void init()
	{
		super.init();
		// The applet listens to itself, so a click anywhere on it adds the entity.
		addMouseListener(this);
	}    
	public void paint(Graphics g) 
	{
		if(g==null) return;
		
		Font f=new Font("Arial",Font.BOLD,10);
		g.clearRect(0,0,getBounds().width,getBounds().height);
		g.setFont(f);
		g.drawString("Click here to add the current edited entity",5,10);
	}
	
	// EVENT METHODS
	
	public byte[] sitevent_customLayerLoad(sitapplet_main source,String UnionType,String TabFilter,sitDisplist Filters,PipedOutputStream OStream) 
	{
		try
		{
			if(UnionType.equals("SHAPEFILE")) 
			{
				System.out.println("Reading shapefile pollicino");
				String WhereCond=Filters.Where;
				// Both an empty where and "*" mean no filter and are passed on as null.
				if(WhereCond!=null && WhereCond.equals("")) WhereCond=null;
				if(WhereCond!=null && WhereCond.equals("*")) WhereCond=null;
				
				return shapefile2displist.getDisplist(TabFilter,OStream,Filters.loadedX1,Filters.loadedY1,Filters.loadedX2,Filters.loadedY2, WhereCond);
			}
		}
		catch(IOException e) 
		{
			e.printStackTrace();
			return null;
		}
		return null;
	}
	
	public java.awt.Image sitevent_customRasterLoad(sitapplet_main source, String UnionType,sitDisplist Filters, int Width, int Height, double X1, double Y1, double X2, double Y2) 
	{
		java.awt.Image img=source.createImage(Width,Height);
		Graphics g=img.getGraphics(); // getGraphics for images is NOT the same
		int color=Filters.getLineColor();
		// Colour values are 1-based indexes into ColorPalette; anything below 1 is clamped, so 0
		// or -3 both use ColorPalette[0].
		if(color<1) color=1;
		g.setColor(LayerParams.ColorPalette[color-1]);
		g.fillRect(0,0,Width,Height);
		return img;
	}
	
	///// HANDLE RASTER LAYER REQUEST
	public static void rasterLayerToPocket(sitapplet_main targetApplet, int layerPosition,
			   							  double x1, double y1, double x2, double y2,
			   							  String filesDirectory, double currentMapResolution)
	throws java.io.IOException, java.io.FileNotFoundException
	{
		final int IMG_WIDTH=512;
		final int IMG_HEIGHT=512; 
		long lx1, lx2, ly1, ly2; 
		
		
		// The corners are snapped to the nearest multiple of the resolution; with resolution 2.5,
		// x1=13.0 gives 5.2+0.5=5.7, truncated to 5, so x1 becomes 12.5.
		lx1=(long)(x1/currentMapResolution + 0.5);
		lx2=(long)(x2/currentMapResolution + 0.5);
		ly1=(long)(y1/currentMapResolution + 0.5);
		ly2=(long)(y2/currentMapResolution + 0.5);
		
		x1=lx1*currentMapResolution;
		y1=ly1*currentMapResolution;
		x2=lx2*currentMapResolution;
		y2=ly2*currentMapResolution;
		
		PrintStream pr=new PrintStream(new FileOutputStream(filesDirectory+File.separator+"dbmap.dbmap_union"));
		double resolution=currentMapResolution; String pref="";
		
		try
		{
			// Two passes: the first at the current resolution, the second 16 times coarser, with
			// tile files prefixed "1_" so the two passes do not overwrite each other.
			for(int thisResolution=0;thisResolution<2;thisResolution++)
			{
				int imgNum=0;
				int cols=0;
				int rows=0;
				// Each tile spans 512 pixels times the resolution in map units, and the last tile
				// in a row or column may reach past x2 or y2; with resolution 2 and a 1500-unit
				// width, x takes the values x1 and x1+1024, giving 2 columns.
				for(double y=y1; y<y2; y+=resolution*IMG_HEIGHT)
				{
					rows++;
					// cols restarts on every row, so after the loops it holds the count of one
					// row, which is the same for all rows.
					cols=0;
					for(double x=x1; x<x2; x+=resolution*IMG_WIDTH)
					{
						cols++;
						LayerParams lp=targetApplet.SDOLayer[layerPosition];
						{
							String url=targetApplet.getServletURL(layerPosition)+ "select_jpg_union" +
									"&logid=0" +
									"&type="+URLEncoder.encode(lp.UnionType);
							if(!lp.Tab.equals("")) url+="&uniontable="+URLEncoder.encode(lp.Tab);
							if(!lp.Where.equals("")) url+="&wherecond="+URLEncoder.encode(lp.Where);
							else url+="&wherecond=*";
							if(!lp.Shape.equals("")) url+="&shapefield="+URLEncoder.encode(lp.Shape);
							if(!lp.LabelExpr.equals("")) url+="&filenamefield="+URLEncoder.encode(lp.LabelExpr);
							url+="&width="+IMG_WIDTH+"&x1="+x+"&x2="+(x+IMG_WIDTH*resolution)+"&y1="+y+"&y2="+(y+IMG_HEIGHT*resolution);
							System.out.println(url);
							{
								byte[] byteArray;
								byteArray=sitHttpReader.ReadHTTPBytes(null,targetApplet,url);
								FileOutputStream fos=null;
								// imgNum restarts at 0 in each pass, so tiles are numbered row by
								// row across the grid.
								fos = new FileOutputStream(filesDirectory+File.separator+"dbmap_"+pref+(imgNum++)+".dbmap_jpeg");
								try
								{
									fos.write(byteArray);
								}
								finally
								{
									fos.close();
								}
							}
						}
					}
				}
				// One index line per pass, in the form cols|rows|x1|y1|tile width|tile
				// height|resolution.
				pr.print(cols);
				pr.print("|");
				pr.print(rows);
				pr.print("|");
				pr.print(x1);
				pr.print("|");
				pr.print(y1);
				pr.print("|");
				pr.print(IMG_WIDTH);
				pr.print("|");
				pr.print(IMG_HEIGHT);
				pr.print("|");
				pr.print(resolution);
				pr.println();
				resolution*=16;
				pref="1_";
			}
		}
		finally
		{
			pr.close();
		}
		
	}
		
	public void sitevent_Drawing(sitapplet_main source, Graphics g, boolean InitialPaint) 
	{
		if(InitialPaint) drawGraphics=g;
   
		// Any later drawing event ends an active highlight by restoring paint mode.
		if(!InitialPaint)
		{
			if(highlighting)
			{
				highlighting=false;
				((Graphics2D) drawGraphics).setPaintMode();
			}
		}

	}
	
	public void sitevent_PaintProgress(sitapplet_main source, int PaintProgress)
	{
		// Set highlight
		if(highlighting) 
		{
			// A highlight lasts a single progress step, because every progress event first undoes
			// the one before.
			highlighting=false;
			((Graphics2D) drawGraphics).setPaintMode();
		}
		
		// Only the step equal to highlightStep switches to 50% alpha SRC_OVER, so whatever is
		// drawn during that step blends with what lies beneath it.
		if(PaintProgress==highlightStep) 
		{
			highlighting=true;
			((Graphics2D) drawGraphics).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
		}
	}

	
}
