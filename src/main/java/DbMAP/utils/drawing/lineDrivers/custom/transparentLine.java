/*
 * Draws lines onto an off-screen ARGB image during the job and composites that image onto the
 * target at 30% opacity in endJob. Overlapping lines are blended once as a single layer instead of
 * darkening each other.
 */
package DbMAP.utils.drawing.lineDrivers.custom;

import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawer;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

/**
   A line driver which draws all the passages on a buffer which is then copied back on the main graphics
   applying some transparency.
 */
public class transparentLine implements customLineDrawer {
    boolean use2D=false;
    BufferedImage buffer;
    Graphics bufferGraphics;

    public int getNumPassagesRequired() {
	return 1;
    }
    public void drawLine(int passage,Graphics g, int x1, int y1, int x2, int y2, int lineWidth) {
	Drawer.myDrawLine(use2D,bufferGraphics,x1,y1,x2,y2,lineWidth);
    }
    public void beginPassage(int passage, Graphics g) {
	// Strokes take the caller's current color.
	bufferGraphics.setColor(g.getColor());
    }
    public void commitPassage(int passage, Graphics g) {
    }
    public void beginJob(boolean use2D,String style,String params,Graphics g) {
	Rectangle clipB = g.getClipBounds();
 	this.use2D = use2D;
	// The image spans from the origin to the far corner of the clip so that it can be drawn at 0,0
	// in the target's coordinates; g must have a clip set.
	buffer = new BufferedImage(clipB.x + clipB.width,
				   clipB.y + clipB.height,
				   BufferedImage.TYPE_INT_ARGB);
 	bufferGraphics = buffer.getGraphics();
    }
    public void endJob(Graphics g) {
	bufferGraphics.dispose();
	((Graphics2D)g).setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f));
	g.drawImage(buffer,0,0,null);
	((Graphics2D)g).setPaintMode();
    }
}
