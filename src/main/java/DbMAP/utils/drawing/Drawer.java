/*
 * Renders map shapes, text labels and cursor markers onto an AWT Graphics. drawEntity is the main
 * path: for each pass a customLineDrawer asks for, it projects a MemShape's world coordinates to
 * pixels through the applet's InvCalcolaX/InvCalcolaY, draws polygon rings, arc parts or point
 * symbols with optional vertex, midpoint and cross markers, then queues the label into a
 * TextDrawerBatch at an offset that clears the marker. When the caller reports Java 2D, line and
 * text drawing go to java2d; otherwise plain AWT calls build thick lines and text halos by hand.
 * The justification bit flags are read both by drawText and by drawEntity's label offsets.
 */
package DbMAP.utils.drawing;

import DbMAP.LayerParams;
import DbMAP.sitapplet_main;
import DbMAP.utils.CoordTranslator;
import DbMAP.utils.Geom;
import DbMAP.utils.MemShape;
import DbMAP.utils.Polygons.Filler;
import DbMAP.utils.drawing.lineDrivers.customLineDrawer;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.util.StringTokenizer;
import java.util.Vector;

public class Drawer {

  /**
   * Each flag is its own bit, so callers OR one horizontal and one vertical flag. drawText tests
   * RIGHT before LEFT, so with both set RIGHT wins, and with neither the text is centred.
   */
  public static final int DRAWER_JH_LEFT = 0x01;
  public static final int DRAWER_JH_RIGHT = 0x02;
  public static final int DRAWER_JH_CENTER = 0x04;
  public static final int DRAWER_JV_TOP = 0x08;
  public static final int DRAWER_JV_BOTTOM = 0x10;
  public static final int DRAWER_JV_CENTER = 0x20;
  /**
   * Blocks until the image has loaded, using a MediaTracker tied to the component; an interrupt
   * ends the wait silently, so the image may still be incomplete afterwards.
   */
  public static void waitForImage(Component c, Image i)
  {
    MediaTracker mt= new MediaTracker(c);
  	mt.addImage(i,1);
  	try {
	  mt.waitForAll();
    }
	catch(InterruptedException e) {}
  }

  /**
   * With Java 2D the call goes to java2d and any exception is swallowed, so a failure draws
   * nothing. Otherwise widths up to 1 give a plain line; thicker ones are a round cap at each end
   * plus a quadrilateral offset by half the width across the segment.
   */
  public static void myDrawLine(boolean canIUseJava2D,Graphics g,int x1,int y1,int x2,int y2,int lineWidth) {
    if (canIUseJava2D) {  // For Java 2 we don't need all these!!
      try {
        java2d.drawLine(g,x1,y1,x2,y2,lineWidth);
      }
      catch (Exception e) {;
      }
    } else {
      if (lineWidth <= 1) {
        g.drawLine(x1,y1,x2,y2);
      } else {	
        // Draw 2 ellipses and a polygon in the middle. 
        
        g.fillOval((int)(x1-lineWidth/2.0+0.5),(int)(y1-lineWidth/2.0+0.5),lineWidth,lineWidth);
        // The +0.5 rounds the cap's corner: width 5 at x1=10 gives (int)(10-2.5+0.5)=8, so the
        // 5-pixel oval covers 8..12, centred on 10.
        g.fillOval((int)(x2-lineWidth/2.0+0.5),(int)(y2-lineWidth/2.0+0.5),lineWidth,lineWidth);

        double delta = (double)lineWidth/2;
        double dx=x2-x1;
        double dy=y2-y1;

        // The offset direction is the segment angle plus π/2. A vertical segment would divide by
        // zero in atan, so π is used instead: cos=-1 and sin=0 push the corners sideways, which is
        // perpendicular to that segment.
        double angle;
        if (x1==x2)
          angle=Math.PI;
        else
          angle=Math.PI/2 + Math.atan(dy/dx);
        // Example: (0,0)-(10,0) at width 4 gives dx=10, dy=0, angle=π/2, so fillDX≈0 and fillDY=2,
        // and the corners are (0,-2),(10,-2),(10,2),(0,2) before rounding.
        double fillDX = delta*Math.cos(angle);
        double fillDY = delta*Math.sin(angle);
        g.fillPolygon(new int[] {(int) (x1-fillDX +.5),(int) (x2-fillDX +.5),(int) (x2 +fillDX+.5),(int) (x1 +fillDX +.5)},new int[] {(int)(y1-fillDY +.5),(int)(y2-fillDY +.5),(int)(y2 +fillDY +.5),(int)(y1 +fillDY +.5)},4);
  	  }
	}
  }

  /**
   * Expects at least three space-separated integers for red, green and blue: "255 128 0" gives
   * Color(255,128,0). Extra tokens are ignored. Fewer throw ArrayIndexOutOfBoundsException,
   * non-numbers NumberFormatException, and values outside 0..255 IllegalArgumentException from
   * Color.
   */
  public static Color stringToColor(String s) {
    int[] i;

    i=parseInts(s, " ");
    return new Color(i[0],i[1],i[2]);
  }

  /**
   * The array is sized from countTokens, so an empty string yields an empty array; runs of
   * delimiters count as one separator.
   */
  private static int[] parseInts(String s, String delimiters) {
    StringTokenizer st= new StringTokenizer(s, delimiters);
    int[] result= new int[st.countTokens()];
    for ( int i= 0; i < result.length; i++) result[i]= Integer.parseInt(st.nextToken());
	 return result;
  }


  /**
   * Draws white in XOR mode, so drawing the same grip twice at the same spot erases it. The
   * Graphics is still in XOR mode on return.
   */
  public static void DrawSnapGrip(Graphics g,CoordTranslator t,double x,double y,boolean showSquare) {
    int cx= t.InvCalcolaX(x);
    int cy= t.InvCalcolaY(y);

    g.setXORMode(new Color(0,0,0));
    g.setColor(new Color(255,255,255));

    drawSnapMarker(g,cx,cy,showSquare);
  }


  /**
   * A 7x7-pixel X centred on (cx,cy), used as a point symbol and as a start/end marker.
   */
  public static void DrawCross(Graphics g,int cx,int cy) {
    // Draw a classical "X"
    g.drawLine(cx-3,cy-3,cx+3,cy+3);
    g.drawLine(cx-3,cy+3,cx+3,cy-3);

  }

  /**
   * Outlines a 7x7-pixel square centred on (cx,cy); used for vertex and midpoint markers.
   */
  private static void drawSquare(Graphics g,int cx,int cy) {
    g.drawLine(cx-3,cy-3,cx+3,cy-3);
    g.drawLine(cx+3,cy-3,cx+3,cy+3);
    g.drawLine(cx+3,cy+3,cx-3,cy+3);
    g.drawLine(cx-3,cy+3,cx-3,cy-3);
  }

  /**
   * An optional double square (7 and 9 pixels wide) around a larger 21-pixel X.
   */
  private static void drawSnapMarker(Graphics g,int cx,int cy,boolean showSquare) {
    if (showSquare) {
      g.drawLine(cx-3,cy-3,cx+3,cy-3);
      g.drawLine(cx+3,cy-3,cx+3,cy+3);
      g.drawLine(cx+3,cy+3,cx-3,cy+3);
      g.drawLine(cx-3,cy+3,cx-3,cy-3);
      g.drawLine(cx-4,cy-4,cx+4,cy-4);
      g.drawLine(cx+4,cy-4,cx+4,cy+4);
      g.drawLine(cx+4,cy+4,cx-4,cy+4);
      g.drawLine(cx-4,cy+4,cx-4,cy-4);
    }
    g.drawLine(cx-10,cy-10,cx+10,cy+10);
    g.drawLine(cx+10,cy-10,cx-10,cy+10);
  }

  /**
   * Splits txt on newlines (an empty text draws nothing) and places the block from the widest
   * line. All lines start at the same x. By default (x,y) is the baseline of the last line: with 3
   * lines, height 12 and ascent 10, y=100 gives baselines 76, 88, 100. JV_TOP shifts the block
   * down by the ascent (86, 98, 110), and JV_CENTER by half of it.
   */
  public static void drawText(boolean canIUseJava2D,Graphics g,FontMetrics fm,int x,int y,double rotation,Color c,String txt,boolean outlined,int justify) {
    int cpx=x,cpy=y;

    Color savedColor=null;
    int maxRight=0;
	 // Separate the text into lines
    StringTokenizer st;
    st= new StringTokenizer(txt,"\n");
    Vector result= new Vector();

    while(st.hasMoreTokens())
      result.addElement(st.nextToken());

	// Find the longest line
    for (int i=0;i<result.size();i++) {
      // Half widths are stored, so widths 41 and 30 give maxRight 20, and right justification
      // shifts x by 40, one pixel short after the integer division.
      int w1 = fm.stringWidth((String)result.elementAt(i))/2;
      if (w1 > maxRight)
        maxRight = w1;
    }

    // Start printing the lines
    // Move half string up if required
    // Align with respect to the longest line

    // Horizontal
    if ((justify & DRAWER_JH_RIGHT)== DRAWER_JH_RIGHT)
		x=x-maxRight*2;
    else if ((justify & DRAWER_JH_LEFT)==DRAWER_JH_LEFT)
      x=x;
    else x=x-maxRight;

    // Vertical
    if ((justify & DRAWER_JV_CENTER)==DRAWER_JV_CENTER)
      y=(int) (y + (fm.getAscent()/2.0 - fm.getHeight()*(result.size()-1)));
    else if ((justify & DRAWER_JV_TOP)==DRAWER_JV_TOP)
      y=y+(fm.getAscent() - fm.getHeight()*(result.size()-1));
    else y=y-fm.getHeight()*(result.size()-1);

    for (int i=0;i<result.size();i++) {
      String s = (String)result.elementAt(i);

		// Write the outline
      savedColor=null;
      // Resets any XOR mode, such as the one DrawSnapGrip leaves, so that halo and text paint
      // solidly.
      g.setPaintMode();
      // The outline colour is chosen from the luminance of the text colour: c, or without c the
      // current colour.
      if (outlined && !canIUseJava2D) { // Under Java 2 we do not need to to this!
        savedColor=g.getColor();
        Color tc=(c!=null)?c:savedColor;
        // Check the color to draw around
        double luminance=0.2125*tc.getRed()+
              0.7154*tc.getGreen()+
              0.0721*tc.getBlue();
		// Weighted luminance picks a contrasting halo: yellow (255,255,0) gives about 54+182=236,
		// above 128, so the halo is black.
		if (luminance > 128)
          g.setColor(Color.black);
        else g.setColor(Color.white);
    	    // Four copies shifted one pixel left, right, down and up form the halo; the text is
    	    // drawn over them below.
    	    g.drawString(s,x-1,y);
	   	 g.drawString(s,x+1,y);
		    g.drawString(s,x,y+1);
		    g.drawString(s,x,y-1);
        if (savedColor!=null) g.setColor(savedColor);
      }

      savedColor=null;
      if (c!=null) {
        savedColor=g.getColor();
        g.setColor(c);
      }
      // Rotation only takes effect through java2d, which also gets the unshifted anchor (cpx,cpy);
      // without Java 2D the rotation is ignored.
      if (canIUseJava2D && rotation!=0.0)
          java2d.drawRotatedText(g,s,x,y,cpx,cpy,rotation,outlined);
      else if (canIUseJava2D) {
		 java2d.drawText(g,s,x,y,outlined);
      } else g.drawString(s,x,y);

      if (savedColor!=null) g.setColor(savedColor);

      // Each line moves one font height down, so the last line lands on the anchor chosen above.
      y = y + fm.getHeight();
    }
  }


  public static void drawEntity(Graphics g,MemShape ent,sitapplet_main applet,int pointStyle,int filltype,int lineWidth,TextDrawerBatch tdb,boolean drawCross,boolean drawVertex,boolean drawMid,Color DBColor,boolean fillout,boolean frameOutOfImage,String fillImage,customLineDrawer lineDrawer,int rotateFieldIdx,boolean textHasPixelSize) {
    Color oldColor;
    int labelDY=0,labelDX=0;
    oldColor=g.getColor();
    double[] bounds= new double[4];
    // The view bounds are only read when a label is queued, which also needs tdb, so they stay
    // zero otherwise.
    if (tdb!=null) {
    	bounds[0]=applet.getXMin();
    	bounds[1]=applet.getYMin();
    	bounds[2]=applet.getXMax();
    	bounds[3]=applet.getYMax();
   }

    // Each pass redraws the whole geometry between beginPassage and commitPassage. Without a
    // lineDrawer there is exactly one pass.
    int loopCount=1;
    if (lineDrawer!=null) loopCount=lineDrawer.getNumPassagesRequired();

    for (int pass=0;pass<loopCount;pass++) {
      if (lineDrawer!=null) lineDrawer.beginPassage(pass,g);

		// Polygon
		if (ent.Type==MemShape.MEM_SHAPE_TYPE_POLYGON && ent.NumOfPoints>1) {
			int i;
      	// Filler draws the outline only with Java 2D or width at most 1, and only for 3 or more
      	// points. A lineDrawer always forces segment-by-segment drawing in this method.
      	boolean outlineIsAllowed=(applet.canIUseJava2D() || lineWidth <= 1) && ent.NumOfPoints > 2;
			boolean drawOutline=outlineIsAllowed && lineDrawer==null;

			// Filling happens on pass 0 only; clearing filltype keeps later passes from filling
			// again. Extra passes need a lineDrawer, which makes drawOutline false, so Filler is
			// not called again.
			if (filltype!=0 && pass==0) {
				 // I need to send the line width to have the outline painted
      		 Filler.FillComplexPolygon(applet.canIUseJava2D(),filltype,DBColor,fillout,g,applet.getBounds(),ent.Coords,ent.NumOfPoints,applet,applet,fillImage,drawOutline,lineWidth);
				 filltype=0;
			} else if (drawOutline) {
      		 Filler.DrawComplexPolygon(applet.canIUseJava2D(),g,ent.Coords,ent.NumOfPoints,applet,lineWidth);
			}

  	 		// Vertex can be printed with the polygon
			if (drawVertex) drawSquare(g,applet.InvCalcolaX(ent.Coords[0]),applet.InvCalcolaY(ent.Coords[1]));
			if (drawCross) DrawCross(g,applet.InvCalcolaX(ent.Coords[0]),applet.InvCalcolaY(ent.Coords[1]));

			// Coords can hold several rings in a row, each closed by repeating its first point.
			// After a point equal to the ring start, the next point opens a new ring with no
			// joining segment and no midpoint. For A B C A D E F D, nothing joins the second A to
			// D, and D becomes the new start.
			boolean pl_trueclosure=false;
			boolean pl_crosses = false;
			double startX = ent.Coords[0];
			double startY =ent.Coords[1];
			// The loop runs only when segments or markers must be drawn here, not when Filler has
			// drawn the whole outline.
			for (i=1;i<ent.NumOfPoints && (!drawOutline || drawCross || drawVertex || drawMid);i++) {
 	        if (pl_crosses) {
				  pl_crosses=false;
				  pl_trueclosure=true;
 	        	  startX = ent.Coords[i*2];
				  startY = ent.Coords[i*2+1];
				  if (drawCross) DrawCross(g,applet.InvCalcolaX(startX),applet.InvCalcolaY(startY));

			 } else if (!drawOutline) {
			   if (lineDrawer!=null) lineDrawer.drawLine(pass,g,
           	 		 applet.InvCalcolaX(ent.Coords[(i-1)*2]),
           	 		 applet.InvCalcolaY(ent.Coords[(i-1)*2+1]),
           	 		 applet.InvCalcolaX(ent.Coords[i*2]),
           	 		 applet.InvCalcolaY(ent.Coords[i*2+1]),lineWidth);
             else
             myDrawLine(applet.canIUseJava2D(),g,applet.InvCalcolaX(ent.Coords[(i-1)*2]),
                         					applet.InvCalcolaY(ent.Coords[(i-1)*2+1]),
	                         				applet.InvCalcolaX(ent.Coords[i*2]),
           		                         	applet.InvCalcolaY(ent.Coords[i*2+1]),lineWidth);
       	 }

			if (drawVertex) drawSquare(g,applet.InvCalcolaX(ent.Coords[i*2]),applet.InvCalcolaY(ent.Coords[i*2+1]));

			// The midpoint is averaged in pixel space, after projection.
			if (drawMid && !pl_trueclosure)  drawSquare(g,(int) ((applet.InvCalcolaX(ent.Coords[(i-1)*2])+applet.InvCalcolaX(ent.Coords[(i)*2]))/2.0),(int) ((applet.InvCalcolaY(ent.Coords[(i-1)*2+1])+applet.InvCalcolaY(ent.Coords[(i)*2+1]))/2.0));

			// pl_trueclosure blocks the closure test on the point that opened a ring, since that
			// point equals the new start.
			if (pl_trueclosure) pl_trueclosure=false;
        	else if (ent.Coords[i*2]==startX && ent.Coords[i*2+1]==startY)
            	pl_crosses=true;
   		}

	  		// Last segment
     		if (drawMid)
				drawSquare(g,(int)((applet.InvCalcolaX(startX)+applet.InvCalcolaX(ent.Coords[(ent.NumOfPoints-1)*2]))/2.0),(int)((applet.InvCalcolaY(startY)+applet.InvCalcolaY(ent.Coords[(ent.NumOfPoints-1)*2+1]))/2.0));

      	// Joins the last ring's start to the final point; for a ring that is already closed this
      	// segment has zero length.
      	if (!drawOutline) {
      	   	if (lineDrawer!=null) {
      	       lineDrawer.drawLine(pass,g,
       	  	        applet.InvCalcolaX(startX),
       	  	        applet.InvCalcolaY(startY),
       	  	        applet.InvCalcolaX(ent.Coords[(ent.NumOfPoints-1)*2]),
       	  	        applet.InvCalcolaY(ent.Coords[(ent.NumOfPoints-1)*2+1]),lineWidth);

      	   		} else
				myDrawLine(applet.canIUseJava2D(),g,applet.InvCalcolaX(startX),
        	                               applet.InvCalcolaY(startY),
                	                       applet.InvCalcolaX(ent.Coords[(ent.NumOfPoints-1)*2]),
                        	               applet.InvCalcolaY(ent.Coords[(ent.NumOfPoints-1)*2+1]),lineWidth);
			}

  			// Together with the cross at the first point, this marks both ends of the coordinate
  			// list.
  			if (drawCross) DrawCross(g,applet.InvCalcolaX(ent.Coords[(ent.NumOfPoints-1)*2]),applet.InvCalcolaY(ent.Coords[(ent.NumOfPoints-1)*2+1]));
		} else if (ent.Type==MemShape.MEM_SHAPE_TYPE_ARC && ent.NumOfPoints>1){
			// Arc: draw each sub part as an open line
			for (int i=0;i<ent.NumOfSubParts;i++) {
				// Part i spans SubPartOffset[i] up to the next offset, or NumOfPoints for the last
				// part; no segment joins two parts. With zero parts only the end cross is drawn.
				int SubPartFrom=ent.SubPartOffset[i];
				int subPartEnd;
				if (i< ent.NumOfSubParts-1)
					subPartEnd=ent.SubPartOffset[i+1];
				else subPartEnd = ent.NumOfPoints;

				if (drawVertex)  drawSquare(g,applet.InvCalcolaX(ent.Coords[SubPartFrom*2]),applet.InvCalcolaY(ent.Coords[SubPartFrom*2+1]));
				for (int j=SubPartFrom+1;j<subPartEnd;j++) {
					if (lineDrawer!=null)
						lineDrawer.drawLine(pass,g,
           	 				 		 applet.InvCalcolaX(ent.Coords[(j-1)*2]),
       	  	    	   	   		  	 applet.InvCalcolaY(ent.Coords[(j-1)*2+1]),
           	 		  	    	 		 applet.InvCalcolaX(ent.Coords[j*2]),
           	 		  	    	 		 applet.InvCalcolaY(ent.Coords[j*2+1]),lineWidth);
					else
				    myDrawLine(applet.canIUseJava2D(),g,applet.InvCalcolaX(ent.Coords[(j-1)*2]),
				                   	           	applet.InvCalcolaY(ent.Coords[(j-1)*2+1]),
				                           	    applet.InvCalcolaX(ent.Coords[(j)*2]),
				                    	       	applet.InvCalcolaY(ent.Coords[(j)*2+1]),lineWidth);

					if (drawVertex) drawSquare(g,applet.InvCalcolaX(ent.Coords[j*2]),applet.InvCalcolaY(ent.Coords[j*2+1]));

					if (drawMid) drawSquare(g,(int) ((applet.InvCalcolaX(ent.Coords[(j-1)*2])+
					     										  applet.InvCalcolaX(ent.Coords[(j)*2]))/2.0),
                                             (int) ((applet.InvCalcolaY(ent.Coords[(j-1)*2+1])+
					     										  applet.InvCalcolaY(ent.Coords[(j)*2+1]))/2.0));

				}
			}
			if (drawCross) DrawCross(g,applet.InvCalcolaX(ent.Coords[(ent.NumOfPoints-1)*2]),applet.InvCalcolaY(ent.Coords[(ent.NumOfPoints-1)*2+1]));
		} else if (ent.NumOfPoints > 0 && (ent.Type==MemShape.MEM_SHAPE_TYPE_POLYGON || ent.Type==MemShape.MEM_SHAPE_TYPE_ARC)) {
			// Print a point for corrupted 1 point polylines & regions!
			int xp=applet.InvCalcolaX(ent.Coords[0]);
			// A one-point polygon or arc is drawn as a zero-length line: a single pixel at width
			// 1, a round dot when thicker.
			int yp=applet.InvCalcolaY(ent.Coords[1]);
			if (lineDrawer!=null)
				lineDrawer.drawLine(pass,g,xp,yp,xp,yp,lineWidth);
			else
				myDrawLine(applet.canIUseJava2D(),g,xp,yp,xp,yp,lineWidth);
			if (drawVertex) drawSquare(g,xp,yp);
			if (drawCross) DrawCross(g,xp,yp);
		} else {
			// Covers every other shape type point by point; polygons and arcs with no points skip
			// this loop.
			for (int i=0;i<ent.NumOfPoints;i++) {
				int cx=applet.InvCalcolaX(ent.Coords[i*2]),cy=applet.InvCalcolaY(ent.Coords[i*2+1]);

				// The label offsets are sized to clear the marker. Both keep the values from the last
				// point and pass, and stay 0 for lines and regions.
				if (pointStyle==LayerParams.SIT_PTCIRCLE) {
					labelDY=-4;
					labelDX=4;
					g.drawOval(cx-3,cy-3,5,5);
				} else if (pointStyle==LayerParams.SIT_PTSMALLCIRCLE) {
					labelDY=-2;
					labelDX=2;
					g.drawOval(cx-1,cy-1,1,1);
				} else if (pointStyle==LayerParams.SIT_PTPENDOT) {
					// Offsets grow with the dot: width 6 gives labelDX=6 and labelDY=-6.
					labelDY=-(lineWidth/2+3);
					labelDX=lineWidth/2+3;
					if (lineDrawer!=null)
						lineDrawer.drawLine(pass,g,cx,cy,cx,cy,lineWidth);
					else
						myDrawLine(applet.canIUseJava2D(),g,cx,cy,cx,cy,lineWidth);
				} else if (pointStyle==LayerParams.SIT_PTPICTURE && fillImage!=null && !fillImage.equals("")) {
					// The image is loaded and waited for at every point of every pass. A load
					// error leaves im null, so nothing is drawn and the offsets keep their earlier
					// values.
					Image im=null;
					im = applet.getImage(applet.getDocumentBase(),fillImage);
					MediaTracker mt= new MediaTracker(applet);
					mt.addImage(im,1);
					try {
						mt.waitForAll();
					} catch(InterruptedException e) {
						System.out.println(e.getMessage());
					}
					if (mt.isErrorAny()) im=null;

					if (im!=null) {
						labelDY=-(im.getHeight(applet)/2)-2;
						labelDX=im.getWidth(applet)/2+2;
						double angle=0;

						// The angle comes from the shape's attribute at rotateFieldIdx; text that
						// cannot be parsed leaves 0, which draws the image unrotated.
						if (rotateFieldIdx>=0 && applet.canIUseJava2D()) {
 							String rotationText=ent.FieldValues[rotateFieldIdx];
 							try {
 								angle=(Double.valueOf(rotationText)).doubleValue();
 							} catch(NumberFormatException exception) {
 								System.out.println("Error obtaining rotation");
 								System.out.println(exception.getMessage());
 							}
						}
						if (angle!=0) {
							java2d.drawPicture(g,im,frameOutOfImage,cx,cy,angle,applet);
						} else {
							// The image is centred on the point, and the frame lies one pixel
							// outside it.
							g.drawImage(im,cx-im.getWidth(applet)/2,cy-im.getHeight(applet)/2,applet);
							if (frameOutOfImage)
								g.drawRect(cx-im.getWidth(applet)/2-1,cy-im.getHeight(applet)/2-1,im.getWidth(applet)+1,im.getHeight(applet)+1);
						}
					}
				} else {
					labelDY=-4;
					labelDX=4;
					DrawCross(g,cx,cy);
				}
				// By default the label sits above and right of the marker. JV_TOP moves it below
				// and JV_CENTER level with the point. JH_RIGHT moves it to the left, and with no
				// horizontal flag the label is centred. A circle's (4,-4) under RIGHT|TOP becomes
				// (-4,4).
				if (tdb!=null) {
					if ((tdb.getCurrentTextAttributes().justification&DRAWER_JV_TOP)!=0) labelDY*=-1;
					else if ((tdb.getCurrentTextAttributes().justification&DRAWER_JV_CENTER)!=0) labelDY=0;
					if ((tdb.getCurrentTextAttributes().justification&DRAWER_JH_LEFT)==0) {
						if ((tdb.getCurrentTextAttributes().justification&DRAWER_JH_RIGHT)!=0) labelDX*=-1;
						else labelDX=0;
					}
				}
			if (drawVertex) drawSquare(g,cx,cy);
		}

 	}
      // Tells the line drawer the pass is finished before the next beginPassage.
      if (lineDrawer!=null) lineDrawer.commitPassage(pass,g);
	}

	// Labels are queued once, after all passes, using the offsets left by the last point drawn.
	// The second argument is the label's pixel width divided by the zoom factor when
	// textHasPixelSize is set, else 0.
	if (ent.FieldValue!=null && tdb!=null) {
      int stringWidth=g.getFontMetrics().stringWidth(ent.FieldValue);
      int len= ent.computeTextPoints(bounds,textHasPixelSize?stringWidth/applet.getZoomF():0);

      // computeTextPoints returns how many label positions it filled in textX, textY and textRot;
      // they are queued from last to first.
      for (;len>0;len--) {
		  // Text label;
		  int xcol=labelDX;
		  int ycol=labelDY;
		  double tx,ty;

		  tx=ent.textX[len-1];
		  ty=ent.textY[len-1];

		  // The field angle overwrites textRot. The offset is turned by that angle through its
		  // length and its own direction from Geom.angle, and the sum goes to Math.cos/sin, which
		  // take radians. Adding 1 before truncating toward zero moves each component by up to one
		  // pixel.
		  if (rotateFieldIdx>=0 && applet.canIUseJava2D()) {
 				String rotationText=ent.FieldValues[rotateFieldIdx];
 				try {
 					double angle=(Double.valueOf(rotationText)).doubleValue();
 					// rotate the label offset as well
 					ent.textRot[len-1]=angle;
 					double tr=Math.sqrt(xcol*xcol+ycol*ycol);
 					angle+=Geom.angle(0,0,xcol,ycol);
 					xcol=(int) (tr*Math.cos(angle)+1);
 					ycol=(int) (tr*Math.sin(angle)+1);
 				} catch(NumberFormatException exception) {
					System.out.println("Error obtaining rotation");
 					System.out.println(exception.getMessage());
 				}
			}

			// Queues the label at the projected anchor plus the offset.
			tdb.add(
					applet.InvCalcolaX(tx)+xcol,
					applet.InvCalcolaY(ty)+ycol,
					ent.textRot[len-1],
					ent.FieldValue
			);
		}
	}

 }

}
