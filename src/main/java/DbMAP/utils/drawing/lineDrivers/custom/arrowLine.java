/*
 * Draws a line as a repeating pattern of filled triangles pointing toward the end point, with gaps
 * between them. Register adds a standard "Arrow" styledef to customLineDrawerManager. beginJob
 * parses the parameter string into dashes, and drawLine walks that array cyclically, alternating
 * arrows and gaps and starting with an arrow. The describer methods publish the style and its
 * parameters, and convert between the parameter array and space-separated text.
 */
package DbMAP.utils.drawing.lineDrivers.custom;

import DbMAP.utils.drawing.lineDrivers.customLineDrawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerDescriber;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerParam;

import java.awt.Graphics;
import java.util.StringTokenizer;

public class arrowLine implements customLineDrawer,
                                  customLineDrawerDescriber
{
private boolean use2D;
private String style;
/**
 * Segment lengths filled by beginJob: a positive value is pixels, a negative one multiplies the
 * pen thickness.
 */
float[] dashes = null;

/**
 * Registers this class with style ARROW and default parameters "-1 -2", which gives arrows one pen
 * thickness long and gaps two.
 */
static public void Register(boolean isStandard)
{
customLineDrawerManager.registerStyleDef(
                            arrowLine.class.getName(),
                            "ARROW",
                            "-1 -2",
                            "Arrow",
                            isStandard);
}

public int getNumPassagesRequired()
{
return 1;
}

public void drawLine(int passage, Graphics gr, int _x1, int _y1, int _x2, int _y2, int penThick)
{
double x1 = _x1;
double y1 = _y1;
double x2 = _x2;
double y2 = _y2;
double w = x2 - x1;
double h = y2 - y1;
double ang;
// atan returns an angle in -π/2..π/2, so only the magnitudes of cos and sin are used below, and
// the signs come from the endpoint order. The vertical case avoids dividing by zero.
if (x1 == x2)
 ang = Math.PI/2;
else
 ang = Math.atan(h/w);

if (penThick < 3)
 penThick = 3;
double len = Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
int pos = 0;
double offsetX = x1;
double offsetY = y1;
boolean toDraw = false;
double dashLen;
// Segments are laid end to end from the start point, and one longer than the remaining length ends
// the loop, so the tail stays undrawn. Example: (0,0)-(20,0) with "-1 -2" and pen 3 draws arrows
// over 0-3 and 9-12, leaves gaps over 3-9 and 12-18, then stops with 2 pixels left.
while(len > 0)
 {
 if (pos >= dashes.length) pos = 0;
 dashLen=dashes[pos];
 // For example, -1 with pen 3 gives 3 pixels. A zero result is raised to 1 so len always shrinks
 // and the loop ends.
 if (dashLen < 0)
  dashLen = -penThick * dashLen;
 if (dashLen <= 0)
  dashLen = 1;
 if (dashLen > len)
  break;
 double myoffsetX = dashLen * Math.cos(ang);
 double myoffsetY = dashLen * Math.sin(ang);

 double px = (Math.abs(myoffsetX)) * (x2 < x1 ? -1: 1);
 double py = (Math.abs(myoffsetY)) * (y2 < y1 ? -1: 1);
 // The tip sits at the segment end, and the base is centred on the segment start with half the
 // segment length on each side, so the base width equals the segment length. The added 0.5 rounds
 // non-negative coordinates to the nearest pixel.
 if (toDraw == false)
  {
  int[] px_points = new int[3];
  int[] py_points = new int[3];
  px_points[0] = (int)(offsetX + px + 0.5);
  py_points[0] = (int)(offsetY + py + 0.5);
  px_points[1] = (int)(offsetX + py/2 + 0.5);
  py_points[1] = (int)(offsetY - px/2+ 0.5);
  px_points[2] = (int)(offsetX - py/2 + 0.5);
  py_points[2] = (int)(offsetY + px/2 + 0.5);
  gr.fillPolygon(px_points, py_points, 3);
  }
 // With an odd number of entries, arrow and gap roles swap on each pass through the array.
 toDraw = !toDraw;
 offsetX += px;
 offsetY += py;
 len -= dashLen;
 pos++;
 }
}

public void beginPassage(int passage, Graphics gr)
{
}

public void commitPassage(int passage, Graphics gr)
{
}

public void beginJob(boolean use2D, String style, String parameters, Graphics gr)
{
this.use2D = use2D;
this.style = style;

// A token that is not a number makes Float.valueOf throw NumberFormatException.
StringTokenizer parameter = new StringTokenizer(parameters, " ");
dashes = new float[parameter.countTokens()];
for (int i = 0; i < dashes.length; i++)
 {
 String dash = parameter.nextToken();
 dashes[i] = Float.valueOf(dash).floatValue();
 }
}

public void endJob(Graphics gr)
{
}

public String[] getStyles()
{
return new String[] {"ARROW"};
}

public String[] getStyleDescriptions()
{
return new String[] {"Line drawn by a sequence of arrows (oriented triangles) and gaps"};
}

public customLineDrawerParam[] getParams(String style)
{
// Arrow and gap lengths alternate, and only the first pair is required.
customLineDrawerParam[] p = new customLineDrawerParam[10];
p[0] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,
               "1st arrow", "Length of the first arrow (>0=pixels, "+
                            "<0=multiplier of the pen thick)", true);
p[1] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,
               "1st gap", "Length of the first gap (>0=pixels, "+
                            "<0=multiplier of the pen thick)", true);
p[2] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,
               "2nd arrow", "Length of the second arrow (>0=pixels, "+
                            "<0=multiplier of the pen thick)", false);
p[3] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,
               "2nd gap", "Length of the second gap (>0=pixels, "+
                            "<0=multiplier of the pen thick)", false);
p[4] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,
               "3rd arrow", "Length of the third arrow (>0=pixels, "+
                            "<0=multiplier of the pen thick)", false);
p[5] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,
               "3rd gap", "Length of the third gap (>0=pixels, "+
                            "<0=multiplier of the pen thick)", false);
p[6] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,
               "4th arrow", "Length of the fourth arrow (>0=pixels, "+
                            "<0=multiplier of the pen thick)", false);
p[7] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,
               "4th gap", "Length of the fourth gap (>0=pixels, "+
                            "<0=multiplier of the pen thick)", false);
p[8] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,
               "5th arrow", "Length of the fifth arrow (>0=pixels, "+
                            "<0=multiplier of the pen thick)", false);
p[9] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,
               "5th gap", "Length of the fifth gap (>0=pixels, "+
                            "<0=multiplier of the pen thick)", false);
return p;
}

/**
 * Inverse of paramsUnformat.
 */
public String paramsFormat(String style, Object[] params)
{
if (params == null)
 return "";
String s = "";
for (int k = 0; k < params.length; k++)
 {
 if (k > 0) s += " ";
 s += params[k].toString();
 }
return s;
}

public Object[] paramsUnformat(String style, String str)
{
// Tokens are parsed as Integer, so "1.5" throws NumberFormatException, although beginJob accepts
// floats.
if (str == null || str.equals(""))
 return null;
StringTokenizer st = new StringTokenizer(str, " ");
Integer[] values = new Integer[st.countTokens()];
for (int k = 0; k < values.length; k++)
 values[k] = Integer.valueOf(st.nextToken());
return values;
}

}
