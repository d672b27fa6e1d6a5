/*
 * Draws a segment as alternating strokes and gaps whose lengths come from a numeric pattern parsed
 * in beginJob. drawLine walks from the first endpoint toward the second and takes pattern entries
 * in turn, wrapping to the start of the pattern. It draws only the stroke entries and stops once
 * the segment length is used up. The pattern restarts with a stroke for every segment. The
 * describer methods expose one DASHED style with up to five stroke/gap pairs and convert parameter
 * values to and from the space-separated string.
 */
package DbMAP.utils.drawing.lineDrivers.custom;

import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerDescriber;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerParam;

import java.awt.Graphics;
import java.util.StringTokenizer;

public class dashedLine implements customLineDrawer, customLineDrawerDescriber {
    private boolean use2D;
    private String style;
    /**
     * Pattern read by beginJob; positive entries are pixels and negative ones are multiples of the
     * line width. drawLine needs at least one entry.
     */
    float[] dashes = null;

    public static void Register(boolean isStandard) {
	customLineDrawerManager.registerStyleDef("DbMAP.utils.drawing.lineDrivers.custom.dashedLine", "DASHED" ,"-2 -3" ,"Dashed" , isStandard);
	customLineDrawerManager.registerStyleDef("DbMAP.utils.drawing.lineDrivers.custom.dashedLine", "DASHED" ,    "1 -2" ,"Dotted" , isStandard);
	customLineDrawerManager.registerStyleDef("DbMAP.utils.drawing.lineDrivers.custom.dashedLine", "DASHED" ,  "1 -3 -2 -3" ,"Dash-Dot" , isStandard);
    }

    public int getNumPassagesRequired() {
	return 1;
    }
    public void drawLine(int passage,Graphics g, int x1, int y1, int x2, int y2, int lineWidth) {
	double deltaY = y2-y1;
	double deltaX = x2-x1;
	double dangle;
	// atan only gives an angle within plus or minus 90 degrees, so the step signs are set later
	// from the endpoint order; vertical segments are handled separately to avoid dividing by zero.
	if(x1==x2)
	    dangle = Math.PI/2;
	else
	    dangle = Math.atan(deltaY/deltaX);

	double remaining_len = Math.sqrt(Math.pow(x2-x1,2) + Math.pow(y2-y1,2));

	int l = 0;
	double rx,ry;
	rx = x1;
	ry = y1;

	boolean space = false;
	while(remaining_len > 0) {
	    if(l >= dashes.length)
		l = 0;
	    double dashlen = dashes[l];
	    // Example: an entry of -2 with lineWidth 3 gives 6 px. An entry of 0 becomes 1 px, so
	    // remaining_len always shrinks and the loop ends.
	    if(dashlen < 0)
		dashlen = -lineWidth * dashlen;
	    if(dashlen <= 0)
		dashlen = 1;
	    // The last stroke or gap is cut so that it ends exactly at the second endpoint.
	    if(dashlen > remaining_len)
		dashlen = remaining_len;

	    double tdx = dashlen * Math.cos(dangle);
	    double tdy = dashlen * Math.sin(dangle);

	    double dx = Math.abs(tdx);
	    if(x2<x1) dx = -dx;
	    double dy = Math.abs(tdy);
	    if(y2<y1) dy = -dy;

	    // Example with pattern "-2 -3" and width 2 from (0,0) to (20,0): stroke 0 to 4, gap 4 to
	    // 10, stroke 10 to 14, gap 14 to 20.
	    if(!space)
		Drawer.myDrawLine(use2D,g,(int)(rx+0.5),(int)(ry+0.5),(int)(rx+dx+0.5),(int)(ry+dy+0.5),lineWidth);
	    space = !space;

	    rx += dx;
	    ry += dy;

	    remaining_len -= dashlen;
	    l++;
	}
	
    }
    public void beginPassage(int i, Graphics g) {
    }
    public void commitPassage(int i, Graphics g) {
    }
    /**
     * Each space-separated token is parsed as a float; a non-numeric token makes Float.valueOf
     * throw NumberFormatException.
     */
    public void beginJob(boolean use2D,String style,String params,Graphics image) {
	this.use2D = use2D;
	this.style = style;
        StringTokenizer st = new StringTokenizer(params, " ");
	dashes = new float[st.countTokens()];
	for(int i=0; i<dashes.length; ++i) {
	    String token = st.nextToken();
	    dashes[i] = Float.valueOf(token).floatValue();
	}
    }
    public void endJob(Graphics g) {
    }

    public String[] getStyles() {
	return new String [] { "DASHED" };
    }
    public String[] getStyleDescriptions() {
	return new String [] { "Line drawn by a sequence of segments and gaps" };
    }
    public customLineDrawerParam[] getParams(String style) {
	// Five stroke/gap pairs; only the first pair is created with the last flag set to true.
	customLineDrawerParam[] ret = new customLineDrawerParam[10];
	ret[0] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,"1st stroke","Length of the first stroke (>0=pixels, <0=multiplier of the pen thick)",true);
	ret[1] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,"1st gap","Length of the first gap (>0=pixels, <0=multiplier of the pen thick)",true);
	ret[2] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,"2nd stroke","Length of the second stroke (>0=pixels, <0=multiplier of the pen thick)",false);
	ret[3] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,"2nd gap","Length of the second gap (>0=pixels, <0=multiplier of the pen thick)",false);
	ret[4] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,"3rd stroke","Length of the third stroke (>0=pixels, <0=multiplier of the pen thick)",false);
	ret[5] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,"3rd gap","Length of the third gap (>0=pixels, <0=multiplier of the pen thick)",false);
	ret[6] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,"4th stroke","Length of the fourth stroke (>0=pixels, <0=multiplier of the pen thick)",false);
	ret[7] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,"4th gap","Length of the fourth gap (>0=pixels, <0=multiplier of the pen thick)",false);
	ret[8] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,"5th stroke","Length of the fifth stroke (>0=pixels, <0=multiplier of the pen thick)",false);
	ret[9] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_INT,"5th gap","Length of the fifth gap (>0=pixels, <0=multiplier of the pen thick)",false);
	return ret;
    }

    public String paramsFormat(String style,Object[] params) {
	if(params == null) return "";

	String ret = "";
	for(int i=0;i<params.length;++i) {
	    if(i>0) ret += " ";
	    ret += params[i].toString();
	}
	return ret;
    }
    /**
     * Values come back as Integer while beginJob parses floats; a null or empty string gives null
     * rather than an empty array.
     */
    public Object[] paramsUnformat(String style,String params) {
	
	if(params == null || params.equals(""))
	    return null;
        StringTokenizer st = new StringTokenizer(params, " ");
	Integer ret[] = new Integer[st.countTokens()];
	for(int i=0;i<ret.length;++i) {
	    String tok = st.nextToken();
	    ret[i] = Integer.valueOf(tok);
	}
	return ret;
    }
}
