/*
 * Draws plain segments and fills a triangular arrowhead at their end point. By default every
 * segment gets its own head. With style "POINTED", drawLine instead remembers the last
 * non-zero-length segment in the last_* fields, and commitPassage draws a single head there once
 * the passage is done.
 */
package DbMAP.utils.drawing.lineDrivers.custom;

import DbMAP.utils.drawing.lineDrivers.customLineDrawer;

import java.awt.Graphics;

public class arrowedLine implements customLineDrawer
{
boolean multiArrow = true;

int last_x1, last_y1, last_x2, last_y2, last_width;

public int getNumPassagesRequired()
{
return 1;
}

public void drawLine(int passage, Graphics gr, int x1, int y1, int x2, int y2, int width)
{
gr.drawLine(x1, y1, x2, y2);
if (multiArrow == true)
 drawArrow(gr, x1, y1, x2, y2, width);
else
 {
 if (x2-x1 != 0 || y2-y1 != 0)
  {
  last_x1 = x1;
  last_y1 = y1;
  last_x2 = x2;
  last_y2 = y2;
  last_width = width;
  }
 }
}

public void beginPassage(int passage, Graphics gr)
{
}

public void commitPassage(int passage, Graphics gr)
{
if (multiArrow == false)
 drawArrow(gr, last_x1, last_y1, last_x2, last_y2, last_width);
}

public void beginJob(boolean use2D, String style, String parameters, Graphics gr)
{
if (style.equals("POINTED"))
 multiArrow = false;
}

public void endJob(Graphics gr)
{
}

/**
 * The head runs 4*width from base to tip and is 2*width wide, with width floored at 3. Example:
 * width 3 from (0,0) to (30,0) gives tip (30,0) and base corners (18,-3) and (18,3).
 */
private void drawArrow(Graphics gr, int x1, int y1, int x2, int y2, int width)
{
double w = x2 - x1;
double h = y2 - y1;
double ang;
// This also covers commitPassage when no segment was stored and the last_* fields are still zero.
if (w == 0 && h == 0)
 return;
if (x1 == x2)
 ang = Math.PI/2;
else
 ang = Math.atan(h/w);

if (width < 3)
 width = 3;

double myoffsetX = -width*2 * Math.cos(ang);
double myoffsetY = -width*2 * Math.sin(ang);

double offsetX = Math.abs(myoffsetX) * (x2 < x1 ? -1: 1);
double offsetY = Math.abs(myoffsetY) * (y2 < y1 ? -1: 1);

// base of the arrow head, kept in double precision
double baseX = x2 - 2*offsetX;
double baseY = y2 - 2*offsetY;

int[] px_points = new int[3];
int[] py_points = new int[3];
px_points[0] = (int)(baseX + 2*offsetX + 0.5);
py_points[0] = (int)(baseY + 2*offsetY + 0.5);
px_points[1] = (int)(baseX + offsetY/2 + 0.5);
py_points[1] = (int)(baseY - offsetX/2+ 0.5);
px_points[2] = (int)(baseX - offsetY/2 + 0.5);
py_points[2] = (int)(baseY + offsetX/2 + 0.5);

gr.fillPolygon(px_points, py_points, 3);
}

}
