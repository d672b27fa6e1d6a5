package DbMAP.utils.Polygons;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.TexturePaint;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.Vector;

/**
 * A fill module using Java2D areas.
 */
class Filler2D {
  /**
   * fill the area with the pattern
   * 
   * @param fillStyle fill pattern to be used
   * @param fillColor fill color
   * @param xormode use XOR mode for fill
   * @param g graphics context
   * @param r clip rectangle
   * @param polygons Vector of polygons, combined with even/odd rule
   * @param reset unused
   * @param doAll use 4 pixel pattern tiles instead of 8 pixel tiles
   * @throws ClassNotFoundException if Java2D areas are not available
   */
  private static void fillWithArea(int fillStyle, Color fillColor,
                                   boolean xormode, Graphics g,
                                   Rectangle r, Vector polygons,
                                   boolean reset, boolean doAll)
     throws ClassNotFoundException {
    Graphics2D g2D = (Graphics2D)g;
    // Fails with ClassNotFoundException before anything is drawn when Area is not available.
    Class.forName("java.awt.geom.Area");
    Area fill = null;
    for (int i = 0; i < polygons.size(); i++) {
      Polygon p = (Polygon) polygons.elementAt(i);
      if (fill != null) {
        // exclusiveOr keeps the even/odd rule, so nested rings become holes.
        fill.exclusiveOr(new Area(p));
      } else {
        fill = new Area(p);
      }
    }

    // With no polygons, nothing is drawn and the graphics state is left unchanged.
    if (fill != null) {
      if (xormode) {
        g.setXORMode(new Color(0, 0, 0));
      }

      Color col = g.getColor();
      if (fillStyle == 1) {
        g2D.setColor(fillColor);
      } else {
        // build a tile with the pattern and paint with it
        BufferedImage bi;
        Graphics gi;
        int scale = 8;
        if (doAll){
          scale = 4;
        }
        bi = new BufferedImage(scale, scale, BufferedImage.TYPE_INT_ARGB);
        gi = bi.createGraphics();
        gi.setColor(fillColor);
        switch (fillStyle) {
          case 2 :
            // Lines run past the tile edge so they reach its last pixel; diagonals go corner to
            // corner so tiles join into continuous lines.
            gi.drawLine(0, 0, 0, scale+1);
        break;
          case 3 :
            gi.drawLine(0, 0, scale+1, 0);
        break;
          case 4 :
            gi.drawLine(0, 0, 0, scale+1);
            gi.drawLine(0, 0, scale+1, 0);
        break;
          case 5 :
            gi.drawLine(scale-1, 0, 0, scale-1);
        break;
          case 6 :
            gi.drawLine(0, 0, scale-1, scale-1);
        break;
          case 7 :
            gi.drawLine(scale-1, 0, 0, scale-1);
            gi.drawLine(0, 0, scale-1, scale-1);
        break;
        }

        // Anchored at the origin, the tiles line up across separate fills.
        Rectangle r2D = new Rectangle(0, 0, scale, scale);
        
        TexturePaint tp = new TexturePaint(bi, r2D);
        g2D.setPaint(tp);
   
      }
      g2D.fill(fill);
      // Setting the color also replaces the texture paint.
      g.setColor(col);
      g.setPaintMode();
    }
  }
}
