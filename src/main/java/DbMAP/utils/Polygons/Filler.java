package DbMAP.utils.Polygons;

import DbMAP.utils.CoordTranslator;
import DbMAP.utils.baseForAll;
import DbMAP.utils.drawing.java2d;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Vector;

/**
 * A basic fill module.
 */
public class Filler {

  /** default length of a fill segment checked against the polygons. */
  private static final int   SMALL_STEP = 3;
  /** default step between fill segments. */
  private static final int   LARGE_STEP = 4;

  /**
   * Build polygons from the coordinates and draw their outlines.
   * 
   * @param use2D
   *          use java2d when available
   * @param g
   *          The graphics context used to draw the polygon
   * @param coords
   *          The array of coordinates [x1,y1,x2,y2....]; a polygon is
   *          closed by repeating its first point
   * @param nPoints
   *          The number of coordinates (x, y pairs) in the polygon
   * @param ct
   *          A translation utility to translate user coordinates to integers
   * @param width
   *          draw the polygon boundaries with this width; only for Java2D
   *          graphics
   */
  public static void DrawComplexPolygon(boolean use2D, Graphics g,
                                        double coords[], int nPoints,
                                        CoordTranslator ct, int width)
  {
    // Each closed ring in coords becomes its own polygon and gets its own outline.
    Vector polygons = buildPolygons(coords, nPoints, ct);
    for (int i = 0; i < polygons.size(); i++) {
      Polygon pg = (Polygon) polygons.elementAt(i);
      if (use2D) {
        try {
          // When Java2D fails, this outline is skipped; the plain drawPolygon below is not used as
          // a fallback.
          java2d.drawPolygon(g, pg, width);
        } catch (Exception e) {
          // Java2D errors are ignored
        }
      } else {
        g.drawPolygon(pg);
      }
    }
  }

  /**
   * Build polygons and then fill.  This module will make polygons
   * (possibly self intersecting) and then fill the polygons.
   * 
   * @param use2D
   *          use java2D when available
   * @param fillStyle
   *          fill pattern to be used (see other routines here)
   * @param color
   *          fill color
   * @param xormode
   *          use XOR mode for fill
   * @param g
   *          graphics context
   * @param clipRect
   *          current screen clip rect
   * @param coords
   *          array of double with coordinates to be converted
   * @param nPoints
   *          the number of coordinates (x,y) pairs to be converted
   * @param ct
   *          an instance of a class to convert coordinates
   * @param base
   *          passed on to the Java2D fill
   * @param cKey
   *          key passed on to the Java2D fill
   * @param drawBoundary
   *          draw a boundary at the edges of the polygons
   * @param lineWidth
   *          boundary line width
   */
  public static void FillComplexPolygon(boolean use2D, int fillStyle,
                                        Color color, boolean xormode,
                                        Graphics g, Rectangle clipRect,
                                        double coords[], int nPoints,
                                        CoordTranslator ct, baseForAll base,
                                        String cKey, boolean drawBoundary,
                                        int lineWidth)
  {
    Vector polygons = buildPolygons(coords, nPoints, ct);

    if (use2D) {
      try {
        java2d.FillPolygons(fillStyle, color, xormode, g, polygons, base,
                            cKey);
      } catch (Exception e) {
        // Java2D errors are ignored
      }
    } else {
      boolean dummy = true;
      Shape clipR = null;
      // use2D is passed as false, so this call takes the segment path. doAll is true, so every
      // fill segment is tested against the polygons, and 8 pixel boxes are used.
      FillPolygons(false, fillStyle, color, xormode, g, clipRect, polygons,
                   dummy, false, base, cKey);
      if (!dummy) {
        g.setClip(clipR);
      }
    }
     
    // draw the boundary lines
    if (drawBoundary) {
      // Outlines are drawn after the fill so the fill does not cover them.
      for (int i = 0; i < polygons.size(); i++) {
        Polygon pg = (Polygon) polygons.elementAt(i);
        if (use2D) {
          try {
            java2d.drawPolygon(g, pg, lineWidth);
          } catch (Exception e) {
            // Java2D errors are ignored
          }
        } else {
          g.drawPolygon(pg);
        }
      }
    }
  }
     
  /**
   * Build integer polygons from the coordinates. A polygon ends where its
   * first point is repeated; the next polygon starts at the following point.
   * 
   * @param coords
   *          The array of coordinates [x1,y1,x2,y2....]
   * @param nPoints
   *          The number of coordinates (x, y pairs) in the polygon
   * @param ct
   *          A translation utility to translate user coordinates to integers
   * @return a Vector of Polygons
   */
  private static Vector buildPolygons(double coords[], int nPoints,
                                      CoordTranslator ct)
  {
    Vector polygons = new Vector();
    boolean keepgoing = true;
    int xOffset = 0;
    int i, nPnts;
    // A ring never uses more than nPoints entries, so arrays of nPoints are enough. coords must
    // hold at least 2*nPoints values.
    int[] xe = new int[nPoints];
    int[] ye = new int[nPoints];
    while (keepgoing) {
      for (i = xOffset, nPnts = 0; i < nPoints && i >= 0; i++) {
        xe[i-xOffset] = ct.InvCalcolaX(coords[i*2]);
        ye[i-xOffset] = ct.InvCalcolaY(coords[i*2+1]);
        nPnts++;
        // The closing test compares the raw doubles exactly, before translation. The repeated
        // point stays in the polygon.
        if (i > xOffset &&
            coords[i*2] == coords[xOffset*2] &&
            coords[i*2+1] == coords[xOffset*2+1]) {
          // this is the point where we close this polygon
          xOffset = i+1;
          // i = -1 marks a closed ring, so the outer loop goes on with the next one. Otherwise i
          // ends at nPoints and building stops, including when the last point closed a ring.
          i = -1;
          break;
        }
      }

      if (i >= 0) {
        keepgoing = false;
      }
      // Rings with fewer than 3 points, counting the closing repeat, are dropped. A B C A D E F D
      // with nPoints 8 gives two 4 point polygons. Trailing points without a repeat still form a
      // polygon if there are at least 3.
      if (nPnts >= 3) {
        Polygon p = new Polygon(xe, ye, nPnts);
        polygons.addElement(p);
      }
    }
    return polygons;
  }

  /**
   * Align the rectangle to a grid of boxes, enlarging it so that it is
   * made up of complete boxes.
   * 
   * @param r
   *          The <code>Rect</code> to be aligned
   * @param boxSize
   *          The size of the grid boxes
   * @return the aligned <code> Rect </code> made up of complete boxes
   */
  private static Rectangle alignRectangle(Rectangle r, int boxSize) {
    int x, y, w, h;
    // Division truncates toward zero, so x and y snap down to the grid only when they are
    // non-negative; the caller clamps them to 0 first.
    x = r.x / boxSize * boxSize;
    y = r.y / boxSize * boxSize;

    w = r.width + r.x - x;
    h = r.height + r.y - y;
    // One box is always added. r = (13, 5, 10, 10) with boxSize 8 gives (8, 0, 16, 16), and a
    // width of exactly 16 becomes 24.
    w = (w / boxSize + 1) * boxSize;
    h = (h / boxSize + 1) * boxSize;
    
    return new Rectangle(x, y, w, h);
  }
   
  /**
   * Fill the polygons with the given fill style; Java2D is used only when
   * requested.
   * 
   * @param use2D
   *          use java2D when available
   * @param fillStyle
   *          fill pattern to be used (see other routines here)
   * @param lc
   *          fill color
   * @param xormode
   *          use XOR mode for fill
   * @param g
   *          graphics context
   * @param r
   *          clip rectangle
   * @param polygons
   *          Vector of polygons to fill
   * @param doAll
   *          test each fill segment against the polygons instead of filling
   *          the whole bounding box; always set in XOR mode
   * @param smallBoxes
   *          use 4 pixel boxes instead of 8 pixel boxes
   * @param base
   *          passed on to the Java2D fill
   * @param cKey
   *          key passed on to the Java2D fill
   */
  public static void FillPolygons(boolean use2D, int fillStyle, Color lc,
                                  boolean xormode, Graphics g, Rectangle r,
                                  Vector polygons, boolean doAll,
                                  boolean smallBoxes, baseForAll base,
                                  String cKey)
  {
    if (use2D) {
      try {
        java2d.FillPolygons(fillStyle, lc, xormode, g, polygons, base, cKey);
      } catch (Exception e) {
        // Java2D errors are ignored
      }
      return;
    }

    int py, px, step, lineLen;
    boolean first, ind1, ind2;
     
    // Styles outside 0..7 fall back to a solid fill. Style 0 draws nothing.
    if (fillStyle < 0 || fillStyle > 7) {
      fillStyle = 1;
    }
    // Without doAll, the styles cover the whole bounding box, which XOR would also invert outside
    // the polygons.
    if (xormode) {
      doAll = true;
    }

    Color col = g.getColor();
    // A single polygon is filled directly. Several polygons need the even/odd test below so that
    // inner rings become holes.
    if (fillStyle == 1 && polygons.size() == 1) {
      for (int i = 0; i < polygons.size(); i++) {
        Polygon p = (Polygon) polygons.elementAt(i);
        g.setColor(lc);
        if (xormode){
          g.setXORMode(new Color(0,0,0));
        }
        g.fillPolygon(p);
        // clear the XOR mode after drawing
        g.setPaintMode();
        g.setColor(col);
      }
    } else if (fillStyle != 0) {
      g.setColor(lc);
      if (xormode) {
        g.setXORMode(new Color(0, 0, 0));
      }

      // restrict the bounds of all polygons to the clip rectangle
      Rectangle r2 = unionBounds(polygons);

      // Only negative origins are clamped, to 0. The right and bottom edges are cut to r when r is
      // given.
      if (r2.x < 0) {
        r2.width += r2.x;
        r2.x = 0;
      }
      if (r2.y < 0) {
        r2.height += r2.y;
        r2.y = 0;
      }
      if (r != null && r2.x + r2.width > r.x + r.width) {
        r2.width = r.x + r.width - r2.x;
      }
      if (r != null && r2.y + r2.height > r.y + r.height) {
        r2.height = r.y + r.height - r2.y;
      }

      lineLen = SMALL_STEP;
      step = LARGE_STEP;
      int boxSize = 8;

      if (smallBoxes){
        boxSize = 4;
      }
      // Aligning to the box grid puts pattern lines at multiples of boxSize, so patterns from
      // separate fills line up on screen.
      r2 = alignRectangle(r2, boxSize);

      if (fillStyle == 1 && !doAll) {
        g.fillRect(r2.x, r2.y, r2.width, r2.height);
      } else if (fillStyle == 1) {
        // Solid fill over several polygons works in 10 pixel cells. A cell with all four corners
        // inside is filled at once, one with any corner or its center inside is tested pixel by
        // pixel, and the rest are skipped.
        step = 10;
        lineLen = 9;
        for (px = r2.x; px <= (r2.x + r2.width); px += step) {
          // true when the lower corners of the previous box were inside
          boolean bLower = false;
          for (py = r2.y; py <= (r2.y + r2.height); py += step) {
            boolean bAny;
            boolean bAll;
            // When both lower corners of the previous cell were inside, they serve as this cell's
            // upper corners without a new test.
            if (!bLower) {
              boolean bv = containsPoint(polygons, px, py);
              boolean bv2 = containsPoint(polygons, px + step, py);
              bAny = bv | bv2;
              bAll = bv & bv2;
            } else {
              // upper corners are the lower corners of the previous box
              bAny = true;
              bAll = true;
            }
            boolean b = containsPoint(polygons, px, py + step);
            bAny |= b;
            bAll &= b;
            boolean b2 = containsPoint(polygons, px + step, py + step);
            bAny |= b2;
            bAll &= b2;
            bLower = b & b2;
            // check the center, just to be sure
            if (!bAny) {
              // The center catches a small ring that lies between the corners.
              bAny = containsPoint(polygons, px + step/2, py + step/2);
            }
            if (bAll) {
              g.fillRect(px, py, step, step);
            } else if (bAny) {
              // Fill one pixel at a time
              for (int lpx = px; lpx < px + step; lpx++) {
                for (int lpy = py; lpy < py + step; lpy++) {
                  if (containsPoint(polygons, lpx, lpy)) {
                    g.fillRect(lpx, lpy, 1, 1);
                  }
                }
              }
            }
          }
        }
      }

      // vertical lines
      if (fillStyle == 2 || fillStyle == 4) {
        // Without doAll, each column becomes one line over the full height, and the next step then
        // leaves the rectangle.
        if (!doAll) {
          step = r2.height+1;
          lineLen = r2.height;
        }

        // Columns are boxSize apart. With doAll a segment spans lineLen 3 from py; drawLine
        // includes both ends, so it covers 4 pixels and step 4 leaves no gap. A segment with only
        // its start inside is drawn as a single pixel.
        for (px = r2.x; px <= (r2.x + r2.width); px += boxSize) {
          first = true;
          ind2 = ind1 = false;
          // long steps while both ends agree, single pixels otherwise
          for (py = r2.y; py <= (r2.y + r2.height);
               py += !(ind2^ind1) ? step : 1)
          {
            if (!doAll) {
              ind1 = ind2 = true;
            } else {
              // After a segment that was fully inside, the next start is taken as inside without a
              // test.
              if (!first && ind1 && ind2) {
                // do not need to check
                ind2 = ind1;
              } else {
                ind2 = containsPoint(polygons, px, py);
              }
              ind1 = containsPoint(polygons, px, py + lineLen);
            }
            first = false;
            if (ind2) {
              g.drawLine(px, py + ((ind1) ? lineLen : 0), px ,py);
            }
          }
        }
      }

      // horizontal lines
      if (fillStyle == 3 || fillStyle == 4) {
        // Same scheme as the vertical lines, with x and y swapped.
        if (!doAll) {
          step = r2.width+1;
          lineLen = r2.width;
        }

        for (py = r2.y; py <= (r2.y + r2.height); py += boxSize) {
          first = true;
          ind2 = ind1 = false;
          for (px = r2.x; px <= (r2.x + r2.width);
               px += !(ind2^ind1) ? step : 1)
          {
            if (!doAll) {
              ind1 = ind2 = true;
            } else {
              if (!first && ind1 && ind2) {
                // do not need to check
                ind2 = ind1;
              } else {
                ind2 = containsPoint(polygons, px, py);
              }
              ind1 = containsPoint(polygons, px + lineLen, py);
            }
            first = false;
            if (ind2) {
              g.drawLine(px, py, px + ((ind1) ? lineLen : 0), py);
            }
          }
        }
      }

      // diagonal fill with /

      if ((fillStyle == 5 || fillStyle == 7)) {
        // Each / line keeps x + y constant. The first line has x + y = r2.x + r2.y, and each
        // further line adds boxSize, up to the bottom right corner: r2 = (0, 0, 16, 16) with
        // boxSize 8 gives lines at 0, 8, 16, 24 and 32.
        int startx = r2.x - r2.height/2;
        int starty = r2.y + r2.height/2;
        int endx = r2.x + r2.width/2;
        int realstartx = startx;
        int realstarty = starty;

        while (realstartx <= endx) {
          // Segments stay 3 pixels long, stepped by 4, even without doAll; then both ends count as
          // inside and no test is made.
          int dstep = 4;
          int dlen = 3;
          first = true;
          ind2 = ind1 = false;
          py = realstarty;
          for (px = realstartx; px <= (r2.x + r2.width)
                 && py >= r2.y
                 && px <= realstartx + r2.height/2 + r2.width/2;
               px += !(ind2^ind1) ? dstep : 1,
               py -= !(ind2^ind1) ? dstep : 1)
          {
            // move the start of the line into the rectangle
            if (px < r2.x) {
              // Both moves slide along the line, keeping x + y, to its first point inside the
              // rectangle.
              py += px - r2.x;
              px = r2.x;
            }
            if (py > r2.y + r2.height) {
              px += py - (r2.y + r2.height);
              py = r2.y + r2.height;
            }
            if (!doAll) {
              ind1 = ind2 = true;
            } else {
              if (!first && ind1 && ind2) {
                // do not need to check
                ind2 = ind1;
              } else {
                ind2 = containsPoint(polygons, px, py);
              }
              ind1 = containsPoint(polygons, px + dlen, py - dlen);
            }
            first = false;
            if (ind2) {
              g.drawLine(px, py, px + ((ind1) ? dlen : 0),
                         py - ((ind1) ? dlen : 0));
            }
          }
          realstartx += boxSize/2;
          realstarty += boxSize/2;
        }
      }

      // diagonal fill with \

      if ((fillStyle == 6 || fillStyle == 7)) {
        // Each \ line keeps x - y constant, and each further line raises it by boxSize.
        int startx = r2.x - r2.height/2;
        int starty = r2.y + r2.height/2;
        int endx = r2.x + r2.width/2;
        int realstartx = startx;
        int realstarty = starty;

        while (realstartx <= endx) {
          int dstep = 4;
          int dlen = 3;
          first = true;
          ind2 = ind1 = false;
          py = realstarty;
          for (px = realstartx; px <= (r2.x + r2.width)
                 && py < (r2.y + r2.height)
                 && px <= realstartx + r2.height/2 + r2.width/2;
               px += !(ind2^ind1) ? dstep : 1,
               py += !(ind2^ind1) ? dstep : 1)
          {
            // move the start of the line into the rectangle
            if (px < r2.x) {
              // Both moves slide along the line, keeping x - y, onto the left or top edge.
              py -= px - r2.x;
              px = r2.x;
            }
            if (py < r2.y) {
              px += r2.y - py;
              py = r2.y;
            }
            if (!doAll) {
              ind1 = ind2 = true;
            } else {
              if (!first && ind1 && ind2) {
                // do not need to check
                ind2 = ind1;
              } else {
                ind2 = containsPoint(polygons, px, py);
              }
              ind1 = containsPoint(polygons, px + dlen, py + dlen);
            }
            first = false;
            if (ind2) {
              g.drawLine(px, py, px + ((ind1) ? dlen : 0),
                         py + ((ind1) ? dlen : 0));
            }
          }
          realstartx += boxSize / 2;
          realstarty -= boxSize / 2;
        }
      }

      // Restores the caller's paint mode and color; the single polygon path above restores them
      // itself.
      g.setPaintMode();
      g.setColor(col);
    }
  }
   
  /**
   * get the union of the bounds of all polygons.
   * @param v the polygons
   * @return a bound rectangle, (0,0,0,0) if there are no polygons
   */
  private static Rectangle unionBounds (Vector v)
  {
    Rectangle r = null;
    for (int i = 0; i < v.size(); i++) {
      Polygon p = (Polygon) v.elementAt(i); 
      Rectangle r1 = p.getBounds(); 
      if (r1 != null) {
        if (r == null) {
          r = new Rectangle(r1);
        } else {
          if (r1.x + r1.width > r.x + r.width) {
            r.width = r1.x + r1.width - r.x;
          }
          if (r1.y + r1.height > r.y + r.height) {
            r.height = r1.y + r1.height - r.y;
          }
          if (r1.x < r.x) {
            r.width += r.x - r1.x;
            r.x = r1.x;
          }
          if (r1.y < r.y) {
            r.height += r.y - r1.y;
            r.y = r1.y;
          }
        }
      }
    }
    if (r == null) {
      r = new Rectangle(0, 0, 0, 0);
    }
    return r;
  }
   
  /** 
   * see if the pixel is in the polygons, using the even/odd rule over all
   * polygons.
   * @param pg the polygons
   * @param x
   * @param y
   * @return true if x, y is inside an odd number of polygons
   */
  private static boolean containsPoint(Vector pg, int x, int y) {
    boolean fFlag = false;
    for (int i = 0; i < pg.size(); i++) {
      Polygon p = (Polygon) pg.elementAt(i);
      // Even/odd over all polygons: a point inside a ring nested in another counts as outside,
      // which makes a hole. Null entries are skipped.
      if (p != null && p.contains(x, y)) {
        fFlag = !fFlag;
      }
    }

    return fFlag;
  }
}
