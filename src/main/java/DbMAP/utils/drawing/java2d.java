/*
 * Java2D helpers for map rendering. They draw text with an optional contrasting halo, compute text
 * bounding areas and test them for overlap, and fill polygon sets with solid, translucent, hatched
 * or image-textured paint. They also draw stroked lines, polygons and rotated images. Each method
 * that draws casts its Graphics to Graphics2D. The line, polygon, fill and text helpers put back
 * the stroke, paint or composite they change before returning.
 */
package DbMAP.utils.drawing;

import DbMAP.utils.baseForAll;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.TexturePaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.util.Vector;

public class java2d {
	static Composite compositeForHalo=null;
	public static void drawRotatedText(Graphics g,String text,int px,int py,int xc,int yc,double radrotation,boolean withHalo) {
		Graphics2D g2 = (Graphics2D) g;
		// Rotates about (xc,yc), draws, then applies the opposite rotation to return the transform
		// to its prior state.
		g2.rotate(radrotation,xc,yc);
		drawText(g2,text,px,py,withHalo);
		g2.rotate(-radrotation,xc,yc);

	}
	public static void drawText(Graphics g,String text,int px,int py,boolean withHalo) {
		Graphics2D g2 = (Graphics2D) g;		
		Composite composite=g2.getComposite();
		if (withHalo) {
			Color c=g.getColor();
			// halo contrasts with the text colour: dark halo for bright text, light halo for dark text
			double luminance = 0.2125*c.getRed()+0.7154*c.getGreen()+0.0721*c.getBlue();
			// The weights sum to 1, so luminance ranges from 0 to 255. Pure yellow (255,255,0)
			// gives about 236.6 and gets a black halo; pure blue gives about 18.4 and gets a white
			// one.
			if (luminance>128)
				g2.setPaint(Color.black);
			else
				g2.setPaint(Color.white);

            if (compositeForHalo==null)
                compositeForHalo = AlphaComposite.getInstance (AlphaComposite.SRC_OVER, 0.80F);
			g2.setComposite(compositeForHalo);
			// The halo is the glyph outline widened by a 4-pixel round stroke and filled at 80%
			// opacity. The outline is built at the origin, hence the translate to (px,py) and
			// back.
			Shape textGlyph=g2.getFont().createGlyphVector(g2.getFontRenderContext(),text).getOutline();
			float width=4.0f;
			BasicStroke stroke=new BasicStroke(width,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);
			Shape strokedText=stroke.createStrokedShape(textGlyph);
			g2.translate(px,py);
			g2.fill(strokedText);
			g2.translate(-px,-py);
			g2.setPaint(c);
            // The text itself is then drawn at 90% opacity in its original colour, and the saved
            // composite is restored after drawString.
            g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER,0.90f));

		}
		g2.drawString(text,px,py);
		g2.setComposite(composite);
	}
	public static Object getTextBounds(FontMetrics fm,String text,int px,int py,double radrotation) {
		int stingwidth=fm.stringWidth(text);
		// Uses the same box as the Rectangle bounds in TextDrawerBatch. When an angle is given it
		// is rotated about the anchor (px,py), so a rotated label gets a tilted box rather than an
		// enlarged one.
		java.awt.geom.Area area=new java.awt.geom.Area(new Rectangle(px-stingwidth/2,py-fm.getAscent(),stingwidth,fm.getAscent()));
		if (radrotation!=0)
			area=area.createTransformedArea( AffineTransform.getRotateInstance(radrotation,px,py));
		return area;
	}
	public static boolean Overlaps(Object bounds1, Object bounds2) {
		java.awt.geom.Area a1=(java.awt.geom.Area)bounds1;
		java.awt.geom.Area a2=(java.awt.geom.Area)bounds2;

		// Area.intersect changes its receiver, so a copy is intersected and a1 stays intact. Boxes
		// that only touch along an edge give an empty intersection and count as no overlap.
		java.awt.geom.Area intersection=(java.awt.geom.Area)a1.clone();
		intersection.intersect(a2);
		if (!intersection.isEmpty())
			return true;
		return false;
	}
	/**
	 * Returns true at the first stored area the label collides with. Only a label with no
	 * collision is appended, so areas accumulates the accepted labels.
	 */
	private static boolean addTextIfNoOverlap(Graphics g,FontMetrics fm,String text,int px,int py,double radrotation,Vector areas){

		int stingwidth=fm.stringWidth(text);
		java.awt.geom.Area lArea=new java.awt.geom.Area(new Rectangle(px-stingwidth/2,py-fm.getAscent(),stingwidth,fm.getAscent()));
		if (radrotation!=0)
			lArea=lArea.createTransformedArea( AffineTransform.getRotateInstance(radrotation,px,py));

		boolean hasOverlap=false;
		for (int i=0;i<areas.size() && !hasOverlap;i++) {
			java.awt.geom.Area sArea=(java.awt.geom.Area)(lArea.clone());
			sArea.intersect((java.awt.geom.Area)(areas.elementAt(i)));
			if (!sArea.isEmpty())
				hasOverlap=true;
		}
		if (!hasOverlap) {
			areas.addElement(lArea);
		}
		return hasOverlap;

	}
	public static Image createImage(int width,int height) {
		return 	new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
	}
	public static void test() throws Exception {
		BasicStroke stroke=new BasicStroke(10f,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND);

	}
	public static void setAntialias(Graphics g) throws Exception {
			if (g==null) return;
			java.awt.RenderingHints m_aaHints= new RenderingHints(java.awt.RenderingHints.KEY_ANTIALIASING,
         java.awt.RenderingHints.VALUE_ANTIALIAS_ON);
	        	m_aaHints.put(java.awt.RenderingHints.KEY_RENDERING,
                          java.awt.RenderingHints.VALUE_RENDER_QUALITY);
		((Graphics2D)g).setRenderingHints(m_aaHints);
	}
	public static void setTransparency(Graphics g,float value) throws Exception {
			if (g==null) return;
			((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, value));
	}
	public static void drawLine(Graphics g,int x1,int y1,int x2,int y2,int linewidth) throws Exception  {
		if (linewidth<=0) linewidth=1;
		Stroke currentStroke=((Graphics2D)g).getStroke();
		((Graphics2D)g).setStroke(new BasicStroke(linewidth,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
		g.drawLine(x1,y1,x2,y2);
		((Graphics2D)g).setStroke(currentStroke);
	}
	public static void drawPolygon(Graphics g,Polygon p,int linewidth) throws Exception {
			if (linewidth<=0) linewidth=1;
			Stroke currentStroke=((Graphics2D)g).getStroke();
			((Graphics2D)g).setStroke(new BasicStroke(linewidth,BasicStroke.CAP_ROUND,BasicStroke.JOIN_ROUND));
			try {
				g.drawPolygon(p);
			} catch (Exception e) {
			}
			((Graphics2D)g).setStroke(currentStroke);
	}
	public static void FillPolygons(int fillStyle, Color fillColor,boolean useXOR,Graphics g, Vector polys,baseForAll main,String baseUrl) throws Exception {

					Graphics2D g2=(Graphics2D) g;
					java.awt.geom.Area merged=null;
					// Polygons are combined by exclusive or, so a region covered an even number of
					// times stays unfilled and a polygon inside another becomes a hole. An empty
					// vector leaves merged null, and nothing is drawn.
					for (int i=0;i<polys.size();i++) {
						Polygon p=(Polygon)polys.elementAt(i);
						java.awt.geom.Area a1=new java.awt.geom.Area(p);
						if (merged!=null)
							merged.exclusiveOr(a1);
						else
							merged=a1;

					}
					if (merged!=null) {

						if (useXOR)
							g.setXORMode(new Color(0,0,0));
						Paint lastPaint=g2.getPaint();
		    			setFillPaint(g2,fillStyle,fillColor,main,baseUrl);
						g2.fill(merged);
						g.setPaintMode();
						g2.setPaint(lastPaint);
					}

	}
	// fill styles: 1 solid, 8 translucent, -1 image texture, others hatch patterns
	private static void setFillPaint(Graphics2D g2,int fillStyle, Color fillColor,baseForAll main,String baseUrl) {

			// The translucent style uses alpha 76 of 255, about 30% opacity.
			if (fillStyle==1)
					g2.setPaint(fillColor);
			else if (fillStyle==8)
					g2.setPaint(new Color(fillColor.getRed(),fillColor.getGreen(),fillColor.getBlue(),76));
			else if (fillStyle==-1) {
					Image image=null;
					// The image path is resolved against the document base. The method blocks
					// until loading finishes, and interruption is ignored. If no image is
					// returned, or it has no size (missing, undecodable or interrupted), the paint
					// is left unchanged.
					image=main.getImage(main.getDocumentBase(),baseUrl);
           	 		if (image!=null) {
           	 			MediaTracker tracker= new MediaTracker(main);
						tracker.addImage(image,1);
           				try {
           			        tracker.waitForAll();
           				} catch (InterruptedException e) {
           				}
           	 		}
					if (image!=null) {
						int xs=image.getWidth(null);
						int ys=image.getHeight(null);
						if (xs<=0 || ys<=0) return;

					   // TexturePaint needs a BufferedImage, so the loaded image is copied into
					   // one. The texture rectangle equals the image size, so it tiles at native
					   // size from the user-space origin.
					   BufferedImage bim = new BufferedImage(xs,ys,BufferedImage.TYPE_INT_ARGB);
					   Graphics2D big = bim.createGraphics();
						big.drawImage(image,null,null);
						big.dispose();
					   Rectangle r = new Rectangle(0,0,xs,ys);
			           g2.setPaint(new TexturePaint(bim,r));

					}
			} else {
				// Patterns are drawn into an 8x8 transparent tile that is then repeated. Style 2
				// is vertical, 3 horizontal, 4 both, 5 and 6 the two diagonals, and 7 crossed
				// diagonals. Any other style leaves the tile empty.
				int ps=8;
				BufferedImage bi = new BufferedImage(ps,ps,BufferedImage.TYPE_INT_ARGB);
				Graphics2D g2d = bi.createGraphics();
				g2d.setPaint(fillColor);
				switch (fillStyle) {
					case 2:g2d.drawLine(0,0,0,ps+1);break;
					case 3:g2d.drawLine(0,0,ps+1,0);break;
					case 4:g2d.drawLine(0,0,0,ps+1);g2d.drawLine(0,0,ps+1,0);break;
					case 5:g2d.drawLine(ps-1,0,0,ps-1);break;
					case 6:g2d.drawLine(0,0,ps-1,ps-1);break;
					case 7:g2d.drawLine(ps-1,0,0,ps-1);g2d.drawLine(0,0,ps-1,ps-1);break;
					case 8:g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
							g2d.fillRect(0,0,ps,ps);
							break;

				}

				Rectangle r = new Rectangle(0,0,ps,ps);
		        g2.setPaint(new TexturePaint(bi,r));
			}

	}
	public static void drawPicture(Graphics g,Image image,boolean drawCross,int xc,int yc, double radrotation,java.awt.image.ImageObserver observer) {
				Graphics2D g2 = (Graphics2D) g;
				// Centres the image on (xc,yc) and rotates it about its own middle. A 20x10 image
				// at (100,50) has its corner placed at (90,45) and turns about (100,50).
				AffineTransform af = AffineTransform.getTranslateInstance(xc-image.getWidth(observer)/2,yc-image.getHeight(observer)/2);
				af.concatenate(AffineTransform.getRotateInstance(radrotation,image.getWidth(observer)/2,image.getHeight(observer)/2));
				g2.drawImage(image,af,observer);
				if (drawCross) {
					// The frame is the unrotated image box grown by one pixel on each side.
					g.drawRect(xc-image.getWidth(observer)/2-1,yc-image.getHeight(observer)/2-1,image.getWidth(observer)+1,image.getHeight(observer)+1);

				}

	}

}
