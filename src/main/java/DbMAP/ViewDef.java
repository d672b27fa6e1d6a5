/*
 * Holds the initial map view, either a fixed rectangle x1,y1,x2,y2 or a computed view built from a
 * table, shape field, where clause and zoom factors. fixedView says which set applies. Both
 * loaders pick the computed form when its source is present and otherwise fill the fixed corners.
 */
package DbMAP;

import DbMAP.utils.XMLProject;
import DbMAP.utils.XMLProjectNode;

public class ViewDef {

    //
    // View representation.
    //

    public boolean fixedView = true;

    // Option 1: 
        public double x1 = 0; 
        public double y1 = 0;
        public double x2 = 0;
        public double y2 = 0;

    // Option 2:
        public String table = "";
        public String shapeField = "";
        public String where = "";
        /**
         * Set only by the loaders; the applet path stores -1 when its parameter is absent.
         */
        public double ZoomFactor = 0;
        public double MaxFactor = 0;
        

    // Set to fixed view.
    public void set(
            double x1Tmp, 
            double y1Tmp, 
            double x2Tmp, 
            double y2Tmp){
        fixedView = true;
        x1 = x1Tmp;
        y1 = y1Tmp;
        x2 = x2Tmp;
        y2 = y2Tmp;
    }

    /**
     * A default_view_computed node takes priority; default_view_fixed is read only when it is
     * absent.
     */
    public void loadFromXML(XMLProject project){

        XMLProjectNode node = project.GetFirstNode("DbMAP_asj_Project", "default_view_computed");

        if(node != null){
            fixedView = false;

            table = project.GetFirstNodeText(node, "table");
            shapeField = project.GetFirstNodeText(node, "shape_field");
            where = project.GetFirstNodeText(node, "where");
                
            String factorStr = project.GetFirstNodeText(node, "zoom_factor");
            if(factorStr!= null)
                ZoomFactor = Double.valueOf(factorStr).floatValue();

            factorStr = project.GetFirstNodeText(node, "zoom_factor_max");
            if(factorStr!= null)
                MaxFactor = Double.valueOf(factorStr).floatValue();
        }
        else{
            fixedView = true;

            node = project.GetFirstNode("DbMAP_asj_Project", "default_view_fixed");

            if(node != null){
                String xStr;

                xStr = project.GetFirstNodeText(node, "x1");
                // Each corner is set independently, so a missing x2 keeps its former value, which
                // is 0 on a new object.
                if(xStr!= null) x1 = Double.valueOf(xStr).doubleValue();

                xStr = project.GetFirstNodeText(node, "y1");
                if(xStr!= null) y1 = Double.valueOf(xStr).doubleValue();

                xStr = project.GetFirstNodeText(node, "x2");
                if(xStr!= null) x2 = Double.valueOf(xStr).doubleValue();

                xStr = project.GetFirstNodeText(node, "y2");
                if(xStr!= null) y2 = Double.valueOf(xStr).doubleValue();
            }
        }
    }

    /**
     * The presence of PanToTable alone selects the computed view. Unlike the XML path, missing
     * values get defaults here: shape field "shape", an empty where clause and -1 for both
     * factors. Fixed corners without a parameter keep their former values.
     */
    public void loadFromParams(sitapplet_main applet){
        if(applet.getParameter("PanToTable") != null){
            fixedView = false;

            table = applet.getParameter("PanToTable");
            shapeField = applet.getParameter("PanToShape");
                if(shapeField == null) shapeField = "shape";

            where = applet.getParameter("PanToWhere"); 
                if(where == null) where = "";

            String factorStr = applet.getParameter("PanToFactor"); 
                if(factorStr == null) factorStr = "-1";
                // A non-numeric PanToFactor makes Double.valueOf throw NumberFormatException out
                // of this method.
                ZoomFactor = Double.valueOf(factorStr).doubleValue();

            factorStr = applet.getParameter("PanToMaxFactor"); 
                if(factorStr == null) factorStr = "-1";
                MaxFactor = Double.valueOf(factorStr).doubleValue();
        }
        else{
            fixedView = true;

            String coordStr;

            coordStr = applet.getParameter("PanToZoomX1");
            if(coordStr!= null) x1 = Double.valueOf(coordStr).doubleValue();

            coordStr = applet.getParameter("PanToZoomY1");
            if(coordStr!= null) y1 = Double.valueOf(coordStr).doubleValue();

            coordStr = applet.getParameter("PanToZoomX2");
            if(coordStr!= null) x2 = Double.valueOf(coordStr).doubleValue();

            coordStr = applet.getParameter("PanToZoomY2");
            if(coordStr!= null) y2 = Double.valueOf(coordStr).doubleValue();
        }
    }

}
