/*
 * Draws each line as stacked strokes of decreasing width so that a border shows around it, for the
 * BORDER and BIGBORDER styles and their LAYER_ forms. beginJob reads the colors and, for LAYER_
 * styles, strips the prefix and turns on recording. beginPassage picks the width and color for
 * each passage, drawLine applies that width, and commitPassage restores the color saved in
 * beginPassage. In layered mode the caller runs only passage 0 while drawLine records every
 * segment, and endJob then replays the remaining passages over all recorded segments, so inner
 * strokes are drawn after every outer stroke.
 */
package DbMAP.utils.drawing.lineDrivers.custom;

import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerDescriber;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerParam;

import java.awt.Color;
import java.awt.Graphics;
import java.util.StringTokenizer;
import java.util.Vector;

public class borderedLine implements customLineDrawer, customLineDrawerDescriber {
    private Color savedColor = null;
    private boolean use2D;
    private String style;

    private static final String defaultColor="0 0 0";
    private String innerColor="0 0 0";
    private String outerColor="0 0 0";

    private boolean layered = false;
    /**
     * Segments recorded by drawLine while layered; created in beginJob and released at the end of
     * endJob.
     */
    Vector layerEntries = null;

    /**
     * Registers black and white presets for BORDER and LAYER_BORDER and a red preset for BIGBORDER
     * and LAYER_BIGBORDER; each preset string is the params value later given to beginJob.
     */
    public static void Register(boolean isStandard) {
	customLineDrawerManager.registerStyleDef("DbMAP.utils.drawing.lineDrivers.custom.borderedLine", "BORDER" ,        "0 0 0","Black border" , true);
	customLineDrawerManager.registerStyleDef("DbMAP.utils.drawing.lineDrivers.custom.borderedLine", "LAYER_BORDER" ,  "0 0 0","Black border(layer)" , true);
	customLineDrawerManager.registerStyleDef("DbMAP.utils.drawing.lineDrivers.custom.borderedLine", "BORDER" ,        "255 255 255","White border" , true);
	customLineDrawerManager.registerStyleDef("DbMAP.utils.drawing.lineDrivers.custom.borderedLine", "LAYER_BORDER" ,  "255 255 255","White border(layer)" , true);
	customLineDrawerManager.registerStyleDef("DbMAP.utils.drawing.lineDrivers.custom.borderedLine", "BIGBORDER" ,      "255 0 0","Big red border" , true);
	customLineDrawerManager.registerStyleDef("DbMAP.utils.drawing.lineDrivers.custom.borderedLine", "LAYER_BIGBORDER" ,"255 0 0","Big red border(layer)" , true);
    }

    ///The pen width multiplier required by the styles
    int sizeMult;
    ///The pen width offset required by the styles
    int sizeAdd;
    

    public void beginJob(boolean use2D,String style, String params,Graphics g) {
	this.layered = false;

	this.use2D = use2D;
	this.style = style;

	// Only the outer color is reset here; when params is empty, innerColor keeps the value from
	// the previous job.
	outerColor = "0 0 0";
	StringTokenizer st = new StringTokenizer(params,"|");
	if(st.hasMoreTokens())
	    innerColor = st.nextToken();
	if(st.hasMoreTokens())
	    outerColor = st.nextToken();
	
	// The six-character prefix is cut so the passage logic only has to compare BORDER and
	// BIGBORDER.
	if(this.style.startsWith("LAYER_")) {
	    layerEntries = new Vector();
	    layered = true;
	    this.style = this.style.substring(6);
	}
    }
    public void endJob(Graphics g) {
	// Clearing the flag first makes getNumPassagesRequired report the real passage count and stops
	// drawLine from recording the replayed segments again.
	if(layered) {
	    layered = false;
	    // Passage 0 was already drawn during the job, so the replay starts at 1.
	    for(int i=1 ; i<getNumPassagesRequired() ; ++i) {
		beginPassage(i,g);
		for(int j=0 ; j<layerEntries.size() ; ++j) {
		    lineEntry le = (lineEntry)layerEntries.elementAt(j);
		    drawLine(i,g,le.x1,le.y1,le.x2,le.y2,le.lineWidth);
		}
		commitPassage(i,g);
	    }
	    layerEntries = null;
	}
    }
    
    public int getNumPassagesRequired() {
	// While recording, the caller gets a single passage; endJob runs the remaining passages.
	if(layered) return 1;
	if(style.equalsIgnoreCase("BORDER"))
	    return 2;
	else if(style.equalsIgnoreCase("BIGBORDER"))
	    return 3;
	else
	    return 1;
    }
    public void beginPassage(int passage, Graphics g) {
	sizeMult = 1;
	sizeAdd = 0;

	// Saved here and restored in commitPassage, so each beginPassage must be matched by
	// commitPassage before the next one starts.
	savedColor = g.getColor();
	// Example with lineWidth 3: BORDER draws 5 px in the border color, then 3 px in the caller's
	// color; BIGBORDER draws 10 px in the outer color, 6 px in the inner color, then 3 px in the
	// caller's color.
	if(style.equalsIgnoreCase("BORDER")) {
	    if(passage == 0) {
		sizeAdd = 2;
		g.setColor(Drawer.stringToColor(innerColor));
	    }
	    else {
		//Nothing to do
	    }
	}
	else if(style.equalsIgnoreCase("BIGBORDER")) {
	    if(passage == 0) {
		sizeMult = 2;
		sizeAdd = 4;
		g.setColor(Drawer.stringToColor(outerColor));
	    } else if(passage == 1) {
		sizeMult = 2;
		g.setColor(Drawer.stringToColor(innerColor));
	    }
	    else {
		//Nothing to do
	    }
	}
    }
    public void commitPassage(int i, Graphics g) {
	g.setColor(savedColor);
    }

    public void drawLine(int passage,Graphics g, int x1, int y1, int x2, int y2,int lineWidth) {
	// In layered mode the segment is recorded for endJob and also drawn now with the passage-0
	// settings.
	if(layered)
	    layerEntries.addElement(new lineEntry(x1, y1, x2, y2,lineWidth));
	int actualWidth = lineWidth * sizeMult + sizeAdd;
	Drawer.myDrawLine(use2D,g,x1,y1,x2,y2,actualWidth);
    }

    public String[] getStyles() {
	return new String [] { "BORDER","LAYER_BORDER","BIGBORDER","LAYER_BIGBORDER" };
    }
    public String[] getStyleDescriptions() {
	return new String []{ 
	    "Line with a thin border" ,
		"Line with a thin border (not in line junctions)" ,
		"Line with a thick border and a thin border" ,
		"Line with a thick border and a thin border (not in line junctions)" ,
	};
    }
    public customLineDrawerParam[] getParams(String style) {
	customLineDrawerParam ret[];
	if(style.equalsIgnoreCase("BIGBORDER") || style.equalsIgnoreCase("LAYER_BIGBORDER")) {
	    ret = new customLineDrawerParam[2];
	    ret[0] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_COLOR,"Inner border color","Color for the inner border",true);
	    ret[1] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_COLOR,"Outer border color","Color for the outer border",true);
	} else {
	    ret = new customLineDrawerParam[1];
	    ret[0] = new customLineDrawerParam(customLineDrawerParam.CLDP_TYPE_COLOR,"Border color","Color for the border",true);
	}
	return ret;
    }

    /**
     * Each Color becomes "r g b" and the entries are joined by "|"; red then white gives "255 0
     * 0|255 255 255", the form that beginJob splits.
     */
    public String paramsFormat(String style,Object[] params) {
	if(params == null) return "";

	String ret = "";
	for(int i=0;i<params.length;++i) {
	    if(i>0) ret += "|";
	    Color c = (Color)params[i];
	    ret += c.getRed() +  " " + c.getGreen() + " " + c.getBlue();
	}
	return ret;
    }
    /**
     * Inverse of paramsFormat: each "|"-separated token is turned into a Color by
     * Drawer.stringToColor.
     */
    public Object[] paramsUnformat(String style,String params) {
	StringTokenizer st = new StringTokenizer(params,"|");
	Object ret[] = new Object[st.countTokens()];
	for(int i=0;i<ret.length;++i) {
	    String tok = st.nextToken();
	    ret[i] = Drawer.stringToColor(tok);
	}
	return ret;
    }
}
