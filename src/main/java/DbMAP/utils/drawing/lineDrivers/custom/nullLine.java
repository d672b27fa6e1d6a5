/*
 * Draws nothing: the NULL style has no parameters and one passage, and every drawing call is
 * empty, so lines drawn with it are invisible.
 */
package DbMAP.utils.drawing.lineDrivers.custom;

import DbMAP.utils.drawing.lineDrivers.customLineDrawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerDescriber;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerParam;

import java.awt.Graphics;

public class nullLine implements customLineDrawer,customLineDrawerDescriber {
    boolean use2D=false;
    /**
     * Registers a single preset whose params string is empty.
     */
    public static void Register(boolean isStandard) {
	customLineDrawerManager.registerStyleDef("DbMAP.utils.drawing.lineDrivers.custom.nullLine", "NULL" ,"" ,"Null" , isStandard);
    }

    public int getNumPassagesRequired() {
	return 1;
    }
    public void drawLine(int passage,Graphics g, int x1, int y1, int x2, int y2,int lineWidth) {
    }
    public void beginPassage(int passage, Graphics g) {
    }
    public void commitPassage(int passage, Graphics g) {
    }
    public void beginJob(boolean use2D,String style, String params,Graphics g) {
	this.use2D = use2D;
    }
    public void endJob(Graphics g) {
    }

    /**
     * With no parameters, formatting yields an empty string and unformatting yields null, matching
     * getParams, which returns null.
     */
    public String paramsFormat(String style,Object[] params) {
	return "";
    }
    public Object[] paramsUnformat(String style,String params) {
	return null;
    }
    
    public String[] getStyles() {
	return new String [] { "NULL" };
    }
    public String[] getStyleDescriptions() {
	return new String [] { "Invisible line" };
    }
    public customLineDrawerParam[] getParams(String style) {
	return null;
    }
}
