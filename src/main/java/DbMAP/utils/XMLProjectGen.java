/*
 * Serializes a map project into an indented XML string rooted at DbMAP_asj_Project. The input is
 * either a few values from the caller (a server URL, an optional info URL, and a fixed or computed
 * default view) or the live state of a sitapplet_main instance. Each public entry point builds a
 * nanoxml XMLElement tree through a private builder and turns it into text with toString. When
 * indenting, it then passes that text through indentXML, which reinserts line breaks and tabs
 * around tags. Every leaf element is made by newTextElement, and many optional settings are
 * written only when they differ from a default value, which keeps the output short.
 */
package DbMAP.utils;

import DbMAP.LayerParams;
import DbMAP.SearchDef;
import DbMAP.ThemeDef;
import DbMAP.ViewDef;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import nanoxml.XMLElement;

/**
 * Holds only static builders; apart from the two mode constants it keeps no fields, so calls share
 * no state.
 */
public class XMLProjectGen
{
	/**
	 * Mode for getProjectXML that writes the applet's current extent, taken from getXMin, getYMin,
	 * getXMax and getYMax, as a default_view_fixed element.
	 */
	public static final int CURRENT_VIEW_MODE = 1;
	/**
	 * Mode that writes sap.initialView instead, either as a fixed or a computed view; any mode
	 * value other than these two writes no view element at all.
	 */
	public static final int INITIAL_VIEW_MODE = 2;

	/**
	 * Builds a project whose default view is a fixed rectangle from the given corners; each number
	 * is written with String.valueOf, so 10 becomes the text 10.0. A null or blank sInfoURL leaves
	 * InfoURL out.
	 */
	public static String createNewProjectXML(String sURL,String sInfoURL,double xmin,double ymin,double xmax,double ymax)
	{
		String sRet = createProjectElement(sURL,sInfoURL,xmin,ymin,xmax,ymax).toString();
		try
		{
			// If indentXML throws, sRet keeps the text from toString, so the caller still gets the
			// XML, just without added line breaks.
			sRet = indentXML(sRet);
		}
		catch (IOException ioe) {}
		return sRet;

	}	

	/**
	 * Builds a project whose default view is computed from a table, shape field and where clause.
	 * zF is only unboxed when zF_Flag is non-zero, so it must be non-null in that case.
	 */
	public static String createNewProjectXML(String sURL,String sInfoURL,String schema,String shapefield,String where,Double zF,int zF_Flag)
	{
		String sRet = createProjectElement(sURL,sInfoURL,schema,shapefield,where,zF,zF_Flag).toString();
		try
		{
			sRet = indentXML(sRet);
		}
		catch (IOException ioe) {}
		return sRet;
	}

	/**
	 * Serializes the whole applet state: mode picks the view element, incl_customLayers decides
	 * whether layers with a customLayer are written, and bIndent false returns the compact
	 * toString output unchanged.
	 */
	public static String getProjectXML(sitapplet_main sap,int mode,boolean incl_customLayers,boolean bIndent)
	{
		String sRet = buildProjectElement(sap,mode,incl_customLayers).toString();
		if (bIndent)
		{
			try
			{
				sRet = indentXML(sRet);
			}
			catch (IOException ioe) {}
		}
		return sRet;
	}


	/**
	 * Re-flows the XML by tracking nesting depth in tab_cnt and the kind of the last tag in
	 * last_token. Each opening tag starts a new line indented by the current depth, a close tag
	 * gets its own line only when it follows another close, and '/>' just lowers the depth. Trace
	 * for <A><B>x</B></A>: a newline and <A (depth 1), a newline, one tab and <B (depth 2), x,
	 * </B> on the same line (depth 1), then a newline with no tabs and </A> (depth 0). The result
	 * therefore begins with a newline.
	 */
	private static String indentXML(String theXML) throws IOException
	{
            StringBuffer sRet = new StringBuffer("");
            int tab_cnt = 0;
            String line = "";
            String last_token = "";
            BufferedReader b = new BufferedReader(new StringReader(theXML));
            // readLine drops the input's line breaks, so the only breaks in the result are the
            // ones appended below.
            while ((line = b.readLine()) != null)
            {
                for (int x=0;x<line.length();x++)
                {
                    //check specials first
                    if ((line.charAt(x) == '/') && (x + 1 < line.length()) && (line.charAt(x+1) == '>'))
                    {
                        // A '/>' ends an element that was counted as opened, so the depth drops by
                        // one; the clamp keeps tab_cnt from going below zero.
                        sRet.append("/>");
                        x++;
                        last_token = "CLOSE";
                        tab_cnt = tab_cnt <= 0 ? 0 : tab_cnt - 1;
                    }
                    else
                    //see if this is a start tag or an end tag
                    if ((line.charAt(x) == '<') && (x + 1 < line.length()))
                    {
                          // Reached only when a '<' has another character after it on the same
                          // line; a '<' at the end of a line falls to the final else and is copied
                          // as plain text. x now points at the character after '<'.
                          x++;
                          if (line.charAt(x) == '/')
                          {
                              // When a close follows another close, it belongs to the parent of
                              // the element just closed, so it goes on a new line indented to the
                              // parent's depth, which is tab_cnt - 1 before the decrement below.
                              if (last_token.equals("CLOSE"))
                              {
                                  // close directly after another close
                                  sRet.append("\n");
                                  for (int z = 0; z < tab_cnt - 1; z++)
                                  {
                                    sRet.append("\t");
                                  }
                                  sRet.append("</");
                              }
                              else
                              {
                                  // A close straight after an opening tag stays on the same line,
                                  // so leaf elements such as <x1>0.0</x1> remain on one line.
                                  sRet.append("</");
                              }
                              last_token = "CLOSE";
                              tab_cnt = tab_cnt <= 0 ? 0 : tab_cnt - 1;
                          }
                          else
                          if (line.charAt(x) == '?')
                          {
                              // '<?' and '<!' constructs are copied without a line break and
                              // without changing the depth or last_token, since no matching close
                              // tag follows them.
                              sRet.append("<?");
                          }
                          else
                          if (line.charAt(x) == '!')
                          {
                              sRet.append("<!");
                          }
                          else
                          {
                              // Any other character after '<' starts an opening tag: it goes on a
                              // new line with one tab per open ancestor, and that first name
                              // character is copied here because x already points at it.
                              sRet.append("\n");
                              for (int z = 0; z < tab_cnt; z++)
                              {
                                sRet.append("\t");
                              }
                              sRet.append("<" + line.charAt(x));
                              last_token = "OPEN";
                              tab_cnt++;
                          }
                    }
                    else
                    {
                          // Text, attribute values and '>' characters are copied unchanged.
                          sRet.append(line.charAt(x));
                    }
                }
            }
            return sRet.toString();
	}

	/**
	 * sTable, sShapefield and sWhere are each added as elements whatever their value, while
	 * InfoURL is skipped when null or blank after trimming.
	 */
	private static XMLElement createProjectElement(String sURL,String sInfoURL,String sTable,String sShapefield,String sWhere,Double zF,int zF_Flag)
	{
            XMLElement elProj = new XMLElement();
            elProj.setName("DbMAP_asj_Project");
            
            elProj.addChild(newTextElement("ServerURL",sURL));
            if ((sInfoURL != null) && (!sInfoURL.trim().equals("")))
                elProj.addChild(newTextElement("InfoURL",sInfoURL));
                
            XMLElement elView = new XMLElement();
            elView.setName("default_view_computed");
            
            elView.addChild(newTextElement("table",sTable));
            elView.addChild(newTextElement("shape_field",sShapefield));
            elView.addChild(newTextElement("where",sWhere));

            // Trace: flag 1 with zF 2.5 adds zoom_factor 2.5. Flag 2 with zF 2.5 adds
            // zoom_factor_max 2.5, as does any other non-zero flag. A zero flag or a zF of 0 adds
            // neither.
            if ((zF_Flag != 0) && (zF.doubleValue() != 0))
            {
                    if (zF_Flag == 1)
                    {
                            elView.addChild(newTextElement("zoom_factor",String.valueOf(zF)));
                    }
                    else
                    {
                            elView.addChild(newTextElement("zoom_factor_max",String.valueOf(zF)));
                    }
            }

            elProj.addChild(elView);
            return elProj;
	}

	/**
	 * Same root and URL handling as the computed variant, but the view is a default_view_fixed
	 * rectangle, with x1/y1 taken from the minimum corner and x2/y2 from the maximum corner.
	 */
	private static XMLElement createProjectElement(String sURL,String sInfoURL,double minx,double miny,double maxx,double maxy)
	{
            XMLElement elProj = new XMLElement();
            elProj.setName("DbMAP_asj_Project");
            
            elProj.addChild(newTextElement("ServerURL",sURL));
            if ((sInfoURL != null) && (!sInfoURL.trim().equals("")))
                elProj.addChild(newTextElement("InfoURL",sInfoURL));
                
            XMLElement elView = new XMLElement();
            elView.setName("default_view_fixed");
            
            elView.addChild(newTextElement("x1",String.valueOf(minx)));
            elView.addChild(newTextElement("y1",String.valueOf(miny)));
            elView.addChild(newTextElement("x2",String.valueOf(maxx)));
            elView.addChild(newTextElement("y2",String.valueOf(maxy)));


            elProj.addChild(elView);
            return elProj;
	}

	/**
	 * Builds the full tree from sap in a fixed child order. That order is: server and info URLs,
	 * Palette, optional LineStyles, the view picked by mode, optional default_zoom_factor,
	 * optional CustomParams, then one Layer per included SDO layer. Readers of the output see
	 * children in exactly this addChild order.
	 */
	private static XMLElement buildProjectElement(sitapplet_main sap,int mode,boolean incl_customLayers)
	{
            XMLElement elProj = new XMLElement();
            elProj.setName("DbMAP_asj_Project");
            
            elProj.addChild(newTextElement("ServerURL",sap.getServletURL(-1)));
            // InfoURL is written only when getInfoURL(-1) returns a non-blank value; the same call
            // is repeated for the test and for the content.
            if ((sap.getInfoURL(-1) != null) && (!sap.getInfoURL(-1).trim().equals("")))
                elProj.addChild(newTextElement("InfoURL",sap.getInfoURL(-1)));
                
            XMLElement elPalette = new XMLElement();
            elPalette.setName("Palette");

            XMLElement elGlobalpt = new XMLElement();
            elGlobalpt.setName("BackgroundColor");
            
            // Colors are written as space-separated decimal red, green and blue components, so
            // pure red becomes the text 255 0 0.
            elGlobalpt.addChild(newTextElement("rgb",sap.getBackground().getRed() + " " + sap.getBackground().getGreen() + " " + sap.getBackground().getBlue()));
            elPalette.addChild(elGlobalpt);
            
            elGlobalpt = new XMLElement();
            elGlobalpt.setName("HiliteColor");
            
            elGlobalpt.addChild(newTextElement("rgb",sap.HiliteColor.getRed() + " " + sap.HiliteColor.getGreen() + " " + sap.HiliteColor.getBlue()));
            elPalette.addChild(elGlobalpt);
            
            elGlobalpt = new XMLElement();
            elGlobalpt.setName("HiliteColor2");
            
            elGlobalpt.addChild(newTextElement("rgb",sap.HiliteColor2.getRed() + " " + sap.HiliteColor2.getGreen() + " " + sap.HiliteColor2.getBlue()));
            elPalette.addChild(elGlobalpt);
            
            // Only palette slots that differ from LayerParams.getDefaultColors() are written, and
            // both arrays must hold at least 256 entries. The index is one-based in the output, so
            // slot c=0 is written as index 1 and slot 255 as 256.
            Color[] aryColors = LayerParams.ColorPalette;
            Color[] default_colors = LayerParams.getDefaultColors();
            for (int c=0;c < 256;c++)
            {
                if (!aryColors[c].equals(default_colors[c]))
                {
                    elGlobalpt = new XMLElement();
                    
                    elGlobalpt.setName("Color");
                    elGlobalpt.addChild(newTextElement("index",String.valueOf(c+1)));
                    elGlobalpt.addChild(newTextElement("rgb",aryColors[c].getRed() + " " + aryColors[c].getGreen() + " " + aryColors[c].getBlue()));
                    elPalette.addChild(elGlobalpt);
                }
            }
            //WRITE PALETTE ITEMS
            elProj.addChild(elPalette);

            //LineStyles
            {
                // Each style definition string is written once raw as line_style and once split by
                // customLineDrawerManager into class, type and parameters. LineStyles is left out
                // when the call returns null or an empty vector.
                Vector vDefs = customLineDrawerManager.getStyleDefs(true);
                if ((vDefs != null) && (vDefs.size() > 0))
                {
                    XMLElement elLStyles = new XMLElement();
                    elLStyles.setName("LineStyles");
                    for (int d=0;d < vDefs.size();d++)
                    {
                        XMLElement elLStyle = new XMLElement();
                        elLStyle.setName("LineStyle");

                        elLStyle.addChild(newTextElement("line_style_class",customLineDrawerManager.getClassFromStyledef((String)vDefs.elementAt(d))));
                        elLStyle.addChild(newTextElement("line_style_type",customLineDrawerManager.getStyleFromStyledef((String)vDefs.elementAt(d))));
                        elLStyle.addChild(newTextElement("line_style_parameters",customLineDrawerManager.getParameterFromStyledef((String)vDefs.elementAt(d))));
                        elLStyle.addChild(newTextElement("line_style",(String)vDefs.elementAt(d)));

                        elLStyles.addChild(elLStyle);
                    }
                    elProj.addChild(elLStyles);
                }
            }


            // initialView is only dereferenced in INITIAL_VIEW_MODE, so it may be null when
            // CURRENT_VIEW_MODE is used.
            ViewDef InitialView = sap.initialView;
            
            //GET THE VIEW
            XMLElement elView;
            switch (mode)
            {
                case CURRENT_VIEW_MODE:
                    elView = new XMLElement();
                    elView.setName("default_view_fixed");
                    elView.addChild(newTextElement("x1",String.valueOf(sap.getXMin())));
                    elView.addChild(newTextElement("y1",String.valueOf(sap.getYMin())));
                    elView.addChild(newTextElement("x2",String.valueOf(sap.getXMax())));
                    elView.addChild(newTextElement("y2",String.valueOf(sap.getYMax())));
                    elProj.addChild(elView);
                    break;
                
                case INITIAL_VIEW_MODE:
                    // A fixed initial view writes its stored rectangle; otherwise the view is
                    // computed from its table, shape field and where clause.
                    if (InitialView.fixedView)
                    {
                        elView = new XMLElement();
                        elView.setName("default_view_fixed");
                        elView.addChild(newTextElement("x1",String.valueOf(InitialView.x1)));
                        elView.addChild(newTextElement("y1",String.valueOf(InitialView.y1)));
                        elView.addChild(newTextElement("x2",String.valueOf(InitialView.x2)));
                        elView.addChild(newTextElement("y2",String.valueOf(InitialView.y2)));
                        elProj.addChild(elView);
                    }
                    else
                    {
                        elView = new XMLElement();
                        elView.setName("default_view_computed");
                        
                        elView.addChild(newTextElement("table",(InitialView.table)));
                        elView.addChild(newTextElement("shape_field",(InitialView.shapeField)));
                        elView.addChild(newTextElement("where",(InitialView.where)));

                        // MaxFactor takes precedence: when both factors are non-zero only
                        // zoom_factor_max is written, and when both are zero neither is.
                        if (InitialView.MaxFactor != 0 )
                        {
                          elView.addChild(newTextElement("zoom_factor_max",String.valueOf(InitialView.MaxFactor)));
                        }
                        else if (InitialView.ZoomFactor != 0 )
                        {
                          elView.addChild(newTextElement("zoom_factor",String.valueOf(InitialView.ZoomFactor)));
                        }
                        elProj.addChild(elView);
                    }
                    break;
                default:  
            }
                
            // The default zoom factor is written only when it is not 1, so 1.5 adds
            // default_zoom_factor 1.5 while 1 adds nothing.
            if (sap.defaultZoomF != 1)
                elProj.addChild(newTextElement("default_zoom_factor",String.valueOf(sap.defaultZoomF)));

            // Each custom parameter becomes a child element named after the parameter and holding
            // its value. propertyNames also lists keys from the Properties default list, and
            // Properties does not define the order in which names are returned.
            Properties cParams = sap.getCustomParams();
            Enumeration cParamNames = cParams.propertyNames();
            // The CustomParams wrapper is only added when at least one name exists, so an empty
            // Properties produces no empty element.
            if (cParamNames.hasMoreElements())
            {
                //Then write out the custom params
                XMLElement elcParams = new XMLElement();
                elcParams.setName("CustomParams");
                while (cParamNames.hasMoreElements())
                {
                    String sParamName = (String)cParamNames.nextElement();
                    elcParams.addChild(newTextElement(sParamName,cParams.getProperty(sParamName)));
                }
                elProj.addChild(elcParams);
            }


	    sitDisplist[] sdo = sap.SDOLayer;
            // Only the first NumOfSdoLayers entries of SDOLayer are read. Each one is written when
            // it has no customLayer, or when incl_customLayers is true; with incl_customLayers
            // false only plain layers are kept.
            for (int z=0;z < sap.NumOfSdoLayers ;z++)
            {
              if ( ( (sdo[z].customLayer == null) ) ||
                   ( (sdo[z].customLayer != null) && (incl_customLayers)) )
              {
                XMLElement elLayer = new XMLElement();
                elLayer.setName("Layer");
                
                elLayer.addChild(newTextElement("name",sdo[z].Name));
                if (sdo[z].groupName != null)
                    elLayer.addChild(newTextElement("group",sdo[z].groupName));
                // The layer URL is trimmed before the comparison but the project URL is not. A
                // per-layer ServerURL is written only when the two differ, so layers on the
                // project server rely on the top-level one. layerServletURL must be non-null here.
                if (!sdo[z].layerServletURL.trim().equals(sap.getServletURL(-1)))
                {
                    elLayer.addChild(newTextElement("ServerURL",sdo[z].layerServletURL));
                }
                if ( (sdo[z].layerInfoURL != null) && (!sdo[z].layerInfoURL.trim().equals("")) )
                {
                    // The layer's info URL is written when the project has none, or when the
                    // trimmed layer value differs from the project's.
                    if ( (sap.getInfoURL(-1) == null) || ( (sap.getInfoURL(-1) != null) && (!sdo[z].layerInfoURL.trim().equals(sap.getInfoURL(-1))) ))
                        elLayer.addChild(newTextElement("InfoURL",sdo[z].layerInfoURL));
                }
                //write the infoext params
                if ( (sdo[z].layerInfoextId != null) && (!sdo[z].layerInfoextId.trim().equals("")) )
                    elLayer.addChild(newTextElement("infoextid",sdo[z].layerInfoextId));
                // infoextid and infoexttable are each written only when non-null and non-blank.
                if ( (sdo[z].layerInfoextTable != null) && (!sdo[z].layerInfoextTable.trim().equals("")) )
                    elLayer.addChild(newTextElement("infoexttable",sdo[z].layerInfoextTable));
                
                //write the EditURL
                if ( (sdo[z].layerEditURL != null) && (!sdo[z].layerEditURL.trim().equals("")) )
                    elLayer.addChild(newTextElement("EditURL",sdo[z].layerEditURL));
                

                //WRITE LAYER DRAW PARAMETERS
                elLayer.addChild(newTextElement("table",sdo[z].Tab));
                // table, shape_field and where are written for every layer, while
                // filter_shape_field is written only when set.
                elLayer.addChild(newTextElement("shape_field",sdo[z].Shape));
                if (sdo[z].filterShape != null)
                    elLayer.addChild(newTextElement("filter_shape_field",sdo[z].filterShape));
                elLayer.addChild(newTextElement("where",sdo[z].Where));
                if ( (sdo[z].OrderBy != null) && (!sdo[z].OrderBy.equals("")) )
                    elLayer.addChild(newTextElement("order",sdo[z].OrderBy));
                // ShapeType is written as its number. Ident is dereferenced unconditionally, so it
                // must be non-null, and an empty string means no ident element.
                elLayer.addChild(newTextElement("shape_type",String.valueOf(sdo[z].ShapeType)));
                if (!sdo[z].Ident.equals(""))
                    elLayer.addChild(newTextElement("ident",sdo[z].Ident));

                //map range
                if (sdo[z].RangeMin != 0 )
                    elLayer.addChild(newTextElement("scale_min",String.valueOf(sdo[z].RangeMin)));
                // A zero RangeMin or RangeMax means that bound is unset, and it is omitted.
                if (sdo[z].RangeMax != 0 )
                    elLayer.addChild(newTextElement("scale_max",String.valueOf(sdo[z].RangeMax)));
                //map range

                if (!sdo[z].On)
                    elLayer.addChild(newTextElement("on","N"));
                // Boolean flags are written only for their non-default state: on and
                // apply_spatial_where as N when false, always_listed and scaled_displist as Y when
                // true.
                if (sdo[z].AlwaysListed)
                    elLayer.addChild(newTextElement("always_listed","Y"));
                if (!sdo[z].ApplySpatialWhere)
                    elLayer.addChild(newTextElement("apply_spatial_where","N"));
                
                if (sdo[z].scaledDisplist)
                    elLayer.addChild(newTextElement("scaled_displist","Y"));

                //line drawing params, skipped for shape types 4 and 6
                if ( (sdo[z].ShapeType != LayerParams.SIT_TYPEPHOTO) && (sdo[z].ShapeType != LayerParams.SIT_MAPSERVERIMAGE) )
                {
                    // line_color holds the stored color expression string as it is, not a
                    // converted value.
                    elLayer.addChild(newTextElement("line_color",(sdo[z].LineColorExpr)));
                    elLayer.addChild(newTextElement("line_thick",String.valueOf(sdo[z].LineThick)));
                }

                if (sdo[z].LineStyle != null)
                    elLayer.addChild(newTextElement("line_style",sdo[z].LineStyle));

                //TEXT LABELS
                if (!sdo[z].LabelExpr.equals(""))
                    elLayer.addChild(newTextElement("text_label",sdo[z].LabelExpr));
                // Photo and map-server image layers get no text color or height entries, matching
                // the line drawing test above.
                if ( (sdo[z].ShapeType != LayerParams.SIT_TYPEPHOTO) && (sdo[z].ShapeType != LayerParams.SIT_MAPSERVERIMAGE) )
                {
                    elLayer.addChild(newTextElement("text_color",String.valueOf(sdo[z].TextColor)));
                    elLayer.addChild(newTextElement("text_height",String.valueOf(sdo[z].TextHeight)));
                }
                // Exactly one of text_visible N or text_flags is written, since the two tests are
                // opposite.
                if (!sdo[z].TextVisible)
                    elLayer.addChild(newTextElement("text_visible","N"));
                if (sdo[z].TextVisible)
                    elLayer.addChild(newTextElement("text_flags",String.valueOf(sdo[z].TextFlags)));
                // Justification values 0 and 20 are both left out, so 20 writes nothing while 5
                // writes text_justification 5.
                if ( (sdo[z].TextJustification != 0) && (sdo[z].TextJustification != 20) )
                    elLayer.addChild(newTextElement("text_justification",String.valueOf(sdo[z].TextJustification)));
                if (sdo[z].TextFont != null)
                    elLayer.addChild(newTextElement("text_font",sdo[z].TextFont));
                //text_scale_min, text_scale_max
                if (sdo[z].ScaleLabelMin != 0)
                    elLayer.addChild(newTextElement("text_scale_min",String.valueOf(sdo[z].ScaleLabelMin)));
                // Label scale bounds follow the same rule as the layer range: zero means unset.
                if (sdo[z].ScaleLabelMax != 0)
                    elLayer.addChild(newTextElement("text_scale_max",String.valueOf(sdo[z].ScaleLabelMax)));
                //text_scale_min, text_scale_max

                //POINT STYLES
                if (sdo[z].PtType != 0)
                    elLayer.addChild(newTextElement("point_style",String.valueOf(sdo[z].PtType)));
                // A picture point style also writes its image and thumbnail paths, whatever their
                // content.
                if (sdo[z].PtType == LayerParams.SIT_PTPICTURE)
                {
                    elLayer.addChild(newTextElement("point_image",sdo[z].PointImage));
                    elLayer.addChild(newTextElement("point_image_thumbnail",sdo[z].PointImageThumbnail));
                }

                //POLYGON FILL STYLES
                if (!sdo[z].FillPolygonStyleExpr.equals("0") )
                {
                    elLayer.addChild(newTextElement("poly_fill_color",(sdo[z].FillColorExpr)));
                    elLayer.addChild(newTextElement("poly_fill_style",sdo[z].FillPolygonStyleExpr));
                }
                // FillPolygonStyleExpr is compared as text, so only the exact string -1 matches.
                // It must be non-null, as the equals call above already requires.
                if (sdo[z].FillPolygonStyleExpr.equals("-1") )
                {
                    elLayer.addChild(newTextElement("point_image",sdo[z].PointImage));
                }
                if ( (sdo[z].PointImageRotationExpr != null) && (!sdo[z].PointImageRotationExpr.equals("")) )
                {
                    elLayer.addChild(newTextElement("point_image_rotation_expr",(sdo[z].PointImageRotationExpr)));
                }
                // poly_fill_xor is written as Y or N whenever the fill style is not 0, unlike the
                // other flags, which appear only in their non-default state.
                if (!sdo[z].FillPolygonStyleExpr.equals("0") )
                {
                    if (sdo[z].XORMode)
                        elLayer.addChild(newTextElement("poly_fill_xor","Y"));
                    else
                        elLayer.addChild(newTextElement("poly_fill_xor","N"));
                }
                
                //UNION TYPE
                if ( (sdo[z].ShapeType == LayerParams.SIT_TYPEPHOTO) || 
                      (sdo[z].ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE) || 
                      (sdo[z].ShapeType == LayerParams.SIT_MAPSERVERIMAGE) )
                {
                    // union_type is only considered for the three image shape types; for other
                    // shape types a set UnionType is not written.
                    if (sdo[z].UnionType != null )
                        elLayer.addChild(newTextElement("union_type",sdo[z].UnionType));
                }

                //IMAGERY LAYERS
                //Image Layers
                if ( sdo[z].Brightness != 0 )
                    elLayer.addChild(newTextElement("photo_brightness",String.valueOf(sdo[z].Brightness)));
                if ( sdo[z].Contrast != 0 )
                    elLayer.addChild(newTextElement("photo_contrast",String.valueOf(sdo[z].Contrast)));
                
                if ( sdo[z].Dx != 0 )
                    elLayer.addChild(newTextElement("photo_dx",String.valueOf(sdo[z].Dx)));
                if ( sdo[z].Dy != 0 )
                    elLayer.addChild(newTextElement("photo_dy",String.valueOf(sdo[z].Dy)));
                // Image adjustments are omitted at their default values: zero for brightness,
                // contrast, Dx and Dy, and 1 for opacity. An opacity of 0.5 therefore writes
                // photo_opacity 0.5.
                if ( sdo[z].Opacity != 1 )
                    elLayer.addChild(newTextElement("photo_opacity",String.valueOf(sdo[z].Opacity)));
                //Image Layers



                //  ***********************  WRITE OUT THE THEMES *******************************
                if (sdo[z].hasThemes)
                {
                    XMLElement elTheme;

                    // default_theme_name records the layer's current theme; when there is none,
                    // the element is skipped, but the themes are still written.
                    if (sdo[z].getCurrentTheme() != null)
                    {
                        elLayer.addChild(newTextElement("default_theme_name",sdo[z].getCurrentTheme().getName()));
                    }

                    // Themes are written in the order of getThemeList, each looked up with
                    // getTheme by its key string.
                    Vector vThemeKeys = sdo[z].getThemeList();
                    for (int t=0;t < vThemeKeys.size();t++)
                    {
                        ThemeDef td = sdo[z].getTheme((String)vThemeKeys.elementAt(t));

                        elTheme = new XMLElement();
                        elTheme.setName("Theme");
                        
                        elTheme.addChild(newTextElement("name",td.getName()));
                        elTheme.addChild(newTextElement("description",td.getDescription()));
                        // The expression type is written as N for a numeric theme and S otherwise.
                        if (td.getIsNumeric())
                        {
                                elTheme.addChild(newTextElement("expression_type","N"));
                        }
                        else
                        {
                                elTheme.addChild(newTextElement("expression_type","S"));
                        }
                        elTheme.addChild(newTextElement("expression",td.getExpression()));

                        //write the Theme Entries
                        for (int y=0;y < td.getNumEntries();y++)
                        {
                                // Entries are addressed by index y from 0 to getNumEntries() - 1.
                                // Range bounds and the unique value are written only when
                                // non-empty, while line and fill values are always written.
                                XMLElement elEntry = new XMLElement();
                                elEntry.setName("theme_entry");

                                elEntry.addChild(newTextElement("description",td.getEntryDescription(y)));

                                //on
                                if (!td.getEntryOn(y))
                                    elEntry.addChild(newTextElement("on","N"));

                                //range min, max or unique
                                if ( (td.getEntryRangeMin(y) != null) && (!td.getEntryRangeMin(y).equals("")) )
                                    elEntry.addChild(newTextElement("range_min",td.getEntryRangeMin(y)));
                                if ( (td.getEntryRangeMax(y) != null) && (!td.getEntryRangeMax(y).equals("")) )
                                    elEntry.addChild(newTextElement("range_max",td.getEntryRangeMax(y)));
                                if ( (td.getEntryUniqueValue(y) != null) && (!td.getEntryUniqueValue(y).equals("")) )
                                    elEntry.addChild(newTextElement("unique_value",td.getEntryUniqueValue(y)));
                                elEntry.addChild(newTextElement("line_color",td.getEntryLineColor(y)));
                                elEntry.addChild(newTextElement("line_thick",td.getEntryLineThick(y)));
                                // getEntryPointStyle must be non-null; a style of 0 is omitted.
                                if ( (!td.getEntryPointStyle(y).equals("0")) )
                                    elEntry.addChild(newTextElement("point_style",td.getEntryPointStyle(y)));
                                if ( (td.getEntryPointImage(y) != null) && (!td.getEntryPointImage(y).equals(""))  )
                                    elEntry.addChild(newTextElement("point_image",td.getEntryPointImage(y)));
                                if ( (td.getEntryPointImageThumbnail(y) != null) && (!td.getEntryPointImageThumbnail(y).equals(""))  )
                                    elEntry.addChild(newTextElement("point_image_thumbnail",td.getEntryPointImageThumbnail(y)));
                                elEntry.addChild(newTextElement("poly_fill_color",td.getEntryPolyFillColor(y)));
                                elEntry.addChild(newTextElement("poly_fill_style",td.getEntryPolyFillStyle(y)));

                                //End theme entry
                        
                                elTheme.addChild(elEntry);
                        }

                        //end theme
                        elLayer.addChild(elTheme);
                    }
                }//end_theme

                //WRITE THE PREDEFINED SEARCHES
                if ( (sdo[z].predefinedSearches != null) && (sdo[z].predefinedSearches.size() != 0) )
                {
                    // Each SearchDef becomes a predefined_search with its name, description and
                    // where template. After those come one predefined_search_param per parameter
                    // and then an optional browse_statement, in that order.
                    for (int x=0;x< sdo[z].predefinedSearches.size() ;x++)
                    {
                        XMLElement elPreDef = new XMLElement();
                        elPreDef.setName("predefined_search");

                        SearchDef sDef = (SearchDef)sdo[z].predefinedSearches.elementAt(x);

                        elPreDef.addChild(newTextElement("name",sDef.sName));
                        elPreDef.addChild(newTextElement("description",sDef.sDescription));
                        elPreDef.addChild(newTextElement("whereTemplate",sDef.sWhere));

                        // write out the param definitions
                        if ( (sDef.parameters != null) && (sDef.parameters.size() != 0) )  //parameters
                        {
                            for (int y=0;y < sDef.parameters.size() ;y++)
                            {
                                XMLElement elPreDefParm = new XMLElement();
                                elPreDefParm.setName("predefined_search_param");

                                SearchDef.SearchDefParam sParm = (SearchDef.SearchDefParam)sDef.parameters.elementAt(y);

                                elPreDefParm.addChild(newTextElement("name",sParm.pName));
                                elPreDefParm.addChild(newTextElement("description",sParm.pDescription));
                                elPreDefParm.addChild(newTextElement("prompt",sParm.pPrompt));
                                if (sParm.pOptional) //optional
                                    elPreDefParm.addChild(newTextElement("optional","Y"));
                                // values_select is written whenever it is non-null, so an empty
                                // string still produces an element.
                                if (sParm.pValuesSelect != null) //pValuesSelect
                                    elPreDefParm.addChild(newTextElement("values_select",sParm.pValuesSelect));

                                //write out the predefined_search_param element
                                elPreDef.addChild(elPreDefParm);
                            }
                        } //parameters

                        if (sDef.sBrowseStatement != null) //browse_statement
                            elPreDef.addChild(newTextElement("browse_statement",sDef.sBrowseStatement));

                        //write out the predefined_search element
                        elLayer.addChild(elPreDef);
                    }//END OF ITERATING OVER THE PREDEFINED FILTERS ARRAY VECTOR
                }

                //WRITE THE CUSTOM LAYER
                if (sdo[z].customLayer != null)
                {
                    // custom_layer can only be written when incl_customLayers was true, because of
                    // the inclusion test at the top of the loop.
                    elLayer.addChild(newTextElement("custom_layer",sdo[z].customLayer));
                }
                
                if (sdo[z].browseStatement != null)
                {
                    elLayer.addChild(newTextElement("browse_statement",sdo[z].browseStatement));
                }
                
                if (sdo[z].infoStatement != null)
                {
                    elLayer.addChild(newTextElement("info_statement",sdo[z].infoStatement));
                }


                //WRITE THE LAYER CUSTOM PARAMS HERE
                Properties lcParams = sdo[z].getCustomParams();
                // Layer custom parameters follow the same rules as the project-level CustomParams,
                // nested inside this Layer.
                Enumeration clcParamNames = lcParams.propertyNames();
                if (clcParamNames.hasMoreElements())
                {
                    //Then write out the custom params
                    XMLElement elclcParams = new XMLElement();
                    elclcParams.setName("CustomParams");
                    while (clcParamNames.hasMoreElements())
                    {
                        String sParamName = (String)clcParamNames.nextElement();
                        elclcParams.addChild(newTextElement(sParamName,lcParams.getProperty(sParamName)));
                    }
                    elLayer.addChild(elclcParams);

                }


                // The layer is appended inside the inclusion test, so excluded custom layers leave
                // nothing in the output.
                elProj.addChild(elLayer);
                }
            }//end layer for loop
            return elProj;
	}

	/**
	 * Makes a named leaf element whose text content is eContent; every value in the tree goes
	 * through here, including numbers already turned into strings.
	 */
	private static XMLElement newTextElement(String eName,String eContent)
	{
                XMLElement e = new XMLElement();
                e.setName(eName);
                e.setContent(eContent);
                return e;
	}	
}
