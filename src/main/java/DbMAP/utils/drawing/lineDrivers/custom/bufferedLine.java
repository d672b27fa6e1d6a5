package DbMAP.utils.drawing.lineDrivers.custom;

import DbMAP.utils.Polygons.Filler;
import DbMAP.utils.drawing.lineDrivers.customLineDrawer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.util.Vector;

/**
   A line driver that fills a disk at each end of the segment
   and a rectangle along the segment, all with the color given
   to the constructor.
 */
public class bufferedLine implements customLineDrawer {
    /**
     * use2D is set only by beginJob. The color comes from the constructor.
     */
    private boolean use2D = false;
    private Color color = new Color(126,126,126);
    public bufferedLine(Color color) {
	this.color = color;
    }
    public int getNumPassagesRequired() {
	return 1;
    }

    /**
     * Approximates a disk with a 10-vertex polygon.
     */
    private Polygon circlePolygon(int xcenter,int ycenter,int radius) {
	final int segments = 10;
	final double odelta = 2*Math.PI/segments;

	int[] x = new int[segments];
	int[] y = new int[segments];
	for(int i=0 ; i<segments; ++i) {
	    x[i] = xcenter + (int)(radius * Math.cos(odelta*i)+0.5);
	    y[i] = ycenter + (int)(radius * Math.sin(odelta*i)+0.5);
	}
	return new Polygon(x,y,x.length);
    }

    public void drawLine(int passage, Graphics g, int x1, int y1, int x2, int y2,int lineWidth) {
	{
	    //Draw a disk at one end of the segment
	    Vector p = new Vector();
	    // Integer division: a width of 5 gives a radius of 2.
	    p.addElement(circlePolygon(x1,y1,lineWidth/2));
	    Filler.FillPolygons(
				use2D,
				7,
				color,
				false,
				g,
				null,
				p,
				true,
				false,
				null,
				null);
	}
	{
	    //Draw a disk at the other end of the segment
	    Vector p = new Vector();
	    p.addElement(circlePolygon(x2,y2,lineWidth/2));
	    Filler.FillPolygons(
				use2D,
				7,
				color,
				false,
				g,
				null,
				p,
				true,
				false,
				null,
				null);
	}
	//Draw a rectangle of the line width along the segment between the two disks
	{
	    double lw2 = ((double)lineWidth)/2;
	    double dx = x2-x1;
	    double dy = y2-y1;
	    double angle;
	    // The angle is perpendicular to the segment. A vertical segment avoids dividing by zero
	    // and uses PI, which gives a purely horizontal offset of half the width.
	    if(x1==x2)
		angle = Math.PI;
	    else
		angle = Math.atan(dy/dx) + Math.PI/2;

	    // For a horizontal segment of width 4 the offset is about (0, 2), so the corners lie 2
	    // pixels above and below each end.
	    double wx = lw2 * Math.cos(angle);
	    double wy = lw2 * Math.sin(angle);
	    
	    int x[] = new int[4];
	    int y[] = new int[4];
	    x[0] = (int)(x1-wx+0.5);
	    y[0] = (int)(y1-wy+0.5);
	    x[1] = (int)(x2-wx+0.5);
	    y[1] = (int)(y2-wy+0.5);
	    x[2] = (int)(x2+wx+0.5);
	    y[2] = (int)(y2+wy+0.5);
	    x[3] = (int)(x1+wx+0.5);
	    y[3] = (int)(y1+wy+0.5);

	    Vector p = new Vector();
	    p.addElement(new Polygon(x,y,4));

	    Filler.FillPolygons(
				use2D,
				7,
				color,
				false,
				g,
				null,
				p,
				true,
				false,
				null,
				null);
	}
    }
    public void beginPassage(int i, Graphics g) {
    }
    public void commitPassage(int i, Graphics g) {
    }
    public void beginJob(boolean use2D,String style, String params,Graphics g) {
	this.use2D = use2D;
    }
    public void endJob(Graphics g) {
    }
}
