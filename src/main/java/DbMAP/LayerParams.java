/*
 * Holds the settings of one map layer (table, shape column, filter, labels, colours, scale ranges,
 * image adjustments, themes and predefined searches) and provides static loaders that fill an
 * array of layer slots, either from numbered parameters read through baseForAll or from the Layer
 * nodes of an XML project. Both loaders first reset a slot with setLayerParamsDefault, which
 * stores a fresh sitDisplist in the array, and then overwrite the fields they find. Themes start
 * as an XML subtree that is read on demand. The first call to any theme-editing method turns them
 * into an in-memory list through loadOfflineThemes, after which the XML is dropped. A static
 * colour palette shared by all layers is generated at class load, and readPaletteFromXML may
 * overwrite it; that method also sets the applet's background and highlight colours.
 */
package DbMAP;

import DbMAP.themes.ThemeDefXML;
import DbMAP.themes.ThemeLoadException;
import DbMAP.utils.XMLProject;
import DbMAP.utils.XMLProjectNode;
import DbMAP.utils.baseForAll;
import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;
import DbMAP.utils.sitHttpReader;

import java.awt.Color;
import java.util.Properties;
import java.util.Vector;

// Klasa sluzy do przechowywania definicji warstwy
// ma wszystkie potrzebne dane
// i metody do manipulacji nimi

public class LayerParams
{
      /**
       * Palette shared by every LayerParams instance; the static block below replaces this array
       * with the 256-entry one built by getDefaultColors, and readPaletteFromXML later overwrites
       * single entries, so a change is seen by all layers.
       */
      public static Color[] ColorPalette=new Color[260];

      static
      {
         ColorPalette=getDefaultColors();
      }

      /**
       * Base URL of the servlet for this layer; both loaders fill it from their argument, and an
       * XML serverurl child overrides it for that layer.
       */
      public String layerServletURL=null;
      /**
       * Cached result of getServletVersion; the empty string that the loaders store means the
       * version has not been fetched yet.
       */
      public String layerServletVersion=null;
      public String layerInfoURL=null;
      public String layerInfoextId=null;
      public String layerInfoextTable=null;
      public String layerEditURL=null;
      public long LogID=0;
      
      /**
       * Point style codes kept in PtType; readLayerDefinitionsFromParams treats -1, the value of
       * SIT_PTPICTURE, as a picture point and moves the label into the image expression when no
       * image is given.
       */
      public static final int SIT_PTCROSS=0;
      public static final int SIT_PTCIRCLE=1;
      public static final int SIT_PTSMALLCIRCLE=2;
      public static final int SIT_PTPENDOT=3;
      public static final int SIT_PTPICTURE=-1;      
      public static final int SIT_TYPEAUTO=-1;
      public static final int SIT_TYPEPOLY=0;
      public static final int SIT_TYPESINGLEPOINT=1;
      public static final int SIT_TYPEMULTIPOINT=2;
      public static final int SIT_TYPELINE=3;
      public static final int SIT_TYPEPHOTO=4;
      public static final int SIT_TYPEMONOCHROMATICIMAGE=5;
      public static final int SIT_MAPSERVERIMAGE=6;
      
      /**
       * Layer name; the parameter loader falls back to the table name, the XML loader to
       * "Undefined".
       */
      public String Name="";
      public String Tab="";
      public String LabelExpr="";
      public String PointImageExpr="";
      public String PointImage ="";
      public String PointImageThumbnail ="";
      public String PointImageRotationExpr="";
      public String Ident="";
      /**
       * Name of the shape column; the field starts empty, but setLayerParamsDefault sets "SHAPE"
       * and the parameter loader defaults to "shape".
       */
      public String Shape="";
      public String filterShape = null;
      public String Where="";
      public String OrderBy="";      
      public boolean Current=false;
      
      public String groupName = null;

      public String UnionType=null;
 
      /**
       * Scale range, filled from LayerRangeMin/Max, range_min/max or scale_min/max; both ends stay
       * 0 unless given.
       */
      public double RangeMin=0;
      public double RangeMax=0; 
      public double ScaleLabelMin=0;
      public double ScaleLabelMax=0;
      
      public boolean OutOfZoom=false;
      public boolean OutOfZoomLabel=false;
      public boolean AlwaysListed=false; 
      public boolean On=true;
      
      public int ShapeType=0;
 
      public boolean ApplySpatialWhere=true;
 
      public boolean scaledDisplist=false;
      /**
       * Colours are kept as text; getLineColor and getFillColor turn a plain integer into its int
       * value and any other text into -1.
       */
      public String LineColorExpr="1";
      public String FillColorExpr="1"; 
      public int TextColor=0;
      public int TextHeight=10;
      public boolean TextVisible=false;
      
      /**
       * Distinct powers of two, so several can be combined in TextFlags, e.g. 6 = 2 + 4 sets the
       * bold and italic bits.
       */
      public static final int TEXTFLAG_NOT_OVERLAPPING = 1;
      public static final int TEXTFLAG_BOLD = 2;
      public static final int TEXTFLAG_ITALIC = 4;
      public static final int TEXTFLAG_DONT_ROTATE = 8;
      public static final int TEXTFLAG_VCENTER = 16;
      public static final int TEXTFLAG_NOHALO = 32;
      public static final int TEXTFLAG_CONSTRAINTBYLINE = 64;
      public int TextFlags=0;      

      public int TextJustification=0;
      public String TextFont="SansSerif";
      
      public int PtType=0;
      public String FillPolygonStyleExpr="0"; 
      public boolean XORMode=true;
      public int LineThick=0;      
      public String LineStyle=null;
      public Color hiliteColor=null;
      public String hilitePointImage=null;
      
      public int Brightness=0;
      public int Contrast=0;
      public int Dx=0;
      public int Dy=0;
      public float Opacity=1.0F;
 
      /**
       * Theme chosen by setCurrentTheme; when the themes are later loaded offline, this same
       * object is put in the list rather than a new copy.
       */
      protected ThemeDef currentTheme=null;
      public boolean hasThemes=false;  
      /**
       * Layer XML subtree that themes are read from on demand; set by the theme and
       * default_theme_name children and cleared by loadOfflineThemes.
       */
      private XMLProject themeProject=null;
      private XMLProject layerProject=null;      
      /**
       * Null until loadOfflineThemes runs; afterwards it is the list that getTheme, addTheme,
       * replaceTheme, removeTheme, getThemeList and setCurrentTheme work on.
       */
      private Vector offlineThemes=null;
      
      public String customLayer=null;
      
      // predefined searches
      public Vector predefinedSearches=null;
      
      public String browseStatement=null;
      public String infoStatement=null;
      
      /**
       * Free key/value settings from the customparams XML child, with keys in their original case;
       * setLayerParamsDefault gives every new slot its own empty set.
       */
      private Properties customParams=new Properties();
    
    /**
     * Builds the in-memory theme list once; every later call returns at once because offlineThemes
     * is no longer null.
     */
    public void loadOfflineThemes()
    {
       if(offlineThemes != null) 
          return;
       
       // The list is built in a local and assigned only at the end, so getThemeList below still
       // reads the names from themeProject while offlineThemes is null.
       Vector tmpOfflineThemes=new Vector();
       if(hasThemes && themeProject!=null)
       {
          Vector themeList=getThemeList();
          ThemeDef cTheme=getCurrentTheme();
          
          if (themeList != null)
             for (int i = 0; i < themeList.size(); i++)
                try
                {
                   ThemeDef theme;
                   // If the current theme's name is in the list, that object is reused instead of
                   // rebuilt, so getCurrentTheme keeps returning a member of the list; cTheme is
                   // then cleared so a second entry with the same name gets its own instance.
                   if(cTheme!=null && cTheme.getName().equalsIgnoreCase((String)themeList.elementAt(i)))
                      {theme=cTheme; cTheme=null;}
                   else
                      theme=new ThemeDefXML(themeProject, Name, (String)themeList.elementAt(i));
                      
                   // A theme whose load throws ThemeLoadException is printed to the console and
                   // left out, so the list can be shorter than the name list.
                   tmpOfflineThemes.addElement(theme);
                }
                catch (ThemeLoadException e) {System.out.println(e.getMessage());}
       }
       
       // Dropping themeProject once the list is stored makes the list the only source of themes
       // from now on; with no themes or no project the list is simply empty.
       this.offlineThemes=tmpOfflineThemes;
       themeProject=null;
    }
    
    /**
     * Loads first so the new theme joins the themes already defined in the XML; marks the layer as
     * themed even if it had no themes before.
     */
    public void addTheme(ThemeDef theme) 
    {
       loadOfflineThemes();
       hasThemes=true;
       offlineThemes.addElement(theme);
    }
   
    /**
     * Case-insensitive search where the first match wins; returns null when no theme has that
     * name.
     */
    public ThemeDef getTheme(String name) 
    {
       loadOfflineThemes();
       for (int i = 0; i < offlineThemes.size(); i++) 
          if (((ThemeDef)offlineThemes.elementAt(i)).getName().equalsIgnoreCase(name))
             return (ThemeDef)offlineThemes.elementAt(i);
       return null;
    }  
    
    /**
     * Swaps the first theme whose name matches, ignoring case, and returns the one it replaced, or
     * returns null and leaves the list unchanged; currentTheme is not touched.
     */
    public ThemeDef replaceTheme(String name, ThemeDef newTheme) 
    {
       loadOfflineThemes();
       for (int i = 0; i < offlineThemes.size(); i++) 
          if (((ThemeDef)offlineThemes.elementAt(i)).getName().equalsIgnoreCase(name))
          {
             ThemeDef oldTheme=(ThemeDef)offlineThemes.elementAt(i);
             offlineThemes.setElementAt(newTheme, i);
             return oldTheme;
          }
       return null;
    }
    
    /**
     * Removes only the first matching theme: the loop condition stops once theme is set, so the
     * element that shifts into position i is never examined.
     */
    public ThemeDef removeTheme(String name) 
    {
       loadOfflineThemes();
       ThemeDef theme = null;
       for (int i = 0; i < offlineThemes.size() && theme==null; i++) 
          if (((ThemeDef)offlineThemes.elementAt(i)).getName().equalsIgnoreCase(name))
          {
             theme = (ThemeDef)offlineThemes.elementAt(i);
             offlineThemes.removeElementAt(i);
          }
       // hasThemes follows whether any theme is left, e.g. removing the only theme sets it to
       // false; currentTheme is left as it was.
       hasThemes = offlineThemes.size() > 0;
       return theme;
    }
    
    public ThemeDef getCurrentTheme() 
    {
       return currentTheme;
    }
    
    /**
     * Reads the names from the loaded list when it exists, otherwise straight from themeProject;
     * an empty loaded list, or a layer with neither, gives null rather than an empty Vector.
     */
    public Vector getThemeList() 
    {
       if(offlineThemes!=null)
          if(offlineThemes.size()>0)
          {
             Vector names=new Vector();
             for (int i = 0; i < offlineThemes.size(); i++) 
                names.addElement(((ThemeDef)offlineThemes.elementAt(i)).getName());
          return names;
          }
          else
             return null;
       else
          if(themeProject!=null)
             return ThemeDefXML.getThemeList(themeProject, Name);
          else
          {
             return null;
          }
    }
    
    /**
     * Clears the current theme first, so an unknown name, a null name or a failed load leaves no
     * theme selected.
     */
    public void setCurrentTheme(String name)
    {
       currentTheme=null;
       if(offlineThemes!=null && name!=null)
       {
          // The loop does not stop at a match, so if two loaded themes differ only in case, the
          // later one becomes current.
          for (int i = 0; i < offlineThemes.size(); i++) 
             if(((ThemeDef)offlineThemes.elementAt(i)).getName().equalsIgnoreCase(name))
                currentTheme=(ThemeDef)offlineThemes.elementAt(i);
       }
       else
       {
          if(themeProject!=null && name!=null)
             try
             {
                // Without a loaded list, the theme is built from the XML right away;
                // ThemeLoadException is printed and currentTheme stays null.
                currentTheme=new ThemeDefXML(themeProject, Name, name);
             }
             catch (ThemeLoadException e) {System.out.println(e.getMessage());}
       }
    }

    // returns the named parameter, or the default when it is not set
    private static String getParamOrDefault(baseForAll base, String name, String def)
    {
       // Only null counts as missing; a parameter that is present with an empty value is returned
       // as the empty string, not replaced by def.
       String param = base.getParameter(name);
       if(param==null)
       {
          param=def;
       }
       return param;
    }

    /**
     * Reads layers numbered from 1 (LayerTable1, LayerTable2, ...) into consecutive slots of
     * layerList, starting at slot 0, and returns how many slots were filled.
     */
    public static int readLayerDefinitionsFromParams(LayerParams[] layerList, 
                                               baseForAll base, 
                                               String layerServletURL,
                                               long LogID)
    {
        int layerIdx;
        int layerDefIdx=0;
        String layerName;

        String newLayerTable;          
        String newLayerLabel;
        String newLayerIdent;        
        String newLayerImage;
        String newLayerShape;
        String newLayerWhere;       
        
        String newLayerColor;
        String newLayerFillColor;
        String newLayerTextColor;
        String newLayerTextHeight;
        String newLayerTextVisible;
        String newLayerPoint;
        String newLayerUnion;
        String newLayerRangeMin;
        String newLayerRangeMax;
        String newLayerFill;
        String newLayerXORMode;
        String newLayerOn;
        String newAlwaysListed;

        String newLayerSpatialWhere;        
        String newLayerLThick;
        String newLayerShapeType;
      
        String newLayerBrightness;      
        String newLayerContrast;      
        String newLayerDx;
        String newLayerDy;
        
        // The loop condition only turns false on int overflow, so reading ends at the break; a gap
        // in numbering (LayerTable1, then LayerTable3) stops after one layer.
        for(layerIdx=1;layerIdx>0;layerIdx++)
        {
           String paramName="LayerTable"+String.valueOf(layerIdx);
           newLayerTable = base.getParameter(paramName);
           
           // po prostu nie ma wiecej
           if(newLayerTable==null)
           {
              break;
           }

           // Each optional key falls back to a default, e.g. with LayerTable2="roads" and no
           // Layer2, the name becomes "roads".
           layerName = 
                 getParamOrDefault(base, "Layer"+String.valueOf(layerIdx), newLayerTable);           
           newLayerLabel = 
                 getParamOrDefault(base, "LayerLabel"+String.valueOf(layerIdx), "");
                 
           newLayerIdent = 
                 getParamOrDefault(base, "LayerIdent"+String.valueOf(layerIdx), "");

           newLayerImage = 
                 getParamOrDefault(base, "LayerImage"+String.valueOf(layerIdx), "");
           newLayerShape = 
                 getParamOrDefault(base, "LayerShape"+String.valueOf(layerIdx), "shape");
           newLayerWhere = 
                 getParamOrDefault(base, "LayerWhere"+String.valueOf(layerIdx), "");

           newLayerColor = 
                 getParamOrDefault(base, "LayerColor"+String.valueOf(layerIdx), "3");
           // The fill colour defaults to whatever the line colour resolved to: LayerColor1="5"
           // alone gives fill "5" as well, and with neither given both are "3".
           newLayerFillColor = 
                 getParamOrDefault(base, "LayerFillColor"+String.valueOf(layerIdx), newLayerColor);
           newLayerTextColor = 
                 getParamOrDefault(base, "LayerTextColor"+String.valueOf(layerIdx), "1");
           newLayerTextHeight = 
                 getParamOrDefault(base, "LayerTextHeight"+String.valueOf(layerIdx), "10");
           newLayerTextVisible = 
                 getParamOrDefault(base, "LayerTextVisible"+String.valueOf(layerIdx), "Y");
                 
           newLayerPoint = 
                 getParamOrDefault(base, "LayerPoint"+String.valueOf(layerIdx), "0");

           // UnionType has no default; null is stored when it is missing.
           newLayerUnion = 
                 getParamOrDefault(base, "UnionType"+String.valueOf(layerIdx), null);

           newLayerRangeMin = 
                 getParamOrDefault(base, "LayerRangeMin"+String.valueOf(layerIdx), "0");
           newLayerRangeMax = 
                 getParamOrDefault(base, "LayerRangeMax"+String.valueOf(layerIdx), "0");
           newLayerFill = 
                 getParamOrDefault(base, "LayerFill"+String.valueOf(layerIdx), "0");
           newLayerXORMode = 
                 getParamOrDefault(base, "LayerXORMode"+String.valueOf(layerIdx), "Y");
           newLayerOn = 
                 getParamOrDefault(base, "LayerOn"+String.valueOf(layerIdx), "Y");
           newAlwaysListed = 
                 getParamOrDefault(base, "AlwaysListed"+String.valueOf(layerIdx), "N");
                 
           newLayerSpatialWhere = 
                 getParamOrDefault(base, "LayerSpatialWhere"+String.valueOf(layerIdx), "Y");                
 
           newLayerLThick = 
                 getParamOrDefault(base, "LayerLThick"+String.valueOf(layerIdx), "0");
           newLayerShapeType = 
                 getParamOrDefault(base, "LayerShapeType"+String.valueOf(layerIdx), "0");      

           newLayerBrightness = 
                 getParamOrDefault(base, "Brightness"+String.valueOf(layerIdx), "0");
           newLayerContrast = 
                 getParamOrDefault(base, "Contrast"+String.valueOf(layerIdx), "0");
           newLayerDx = 
                 getParamOrDefault(base, "LayerDx"+String.valueOf(layerIdx), "0");
           newLayerDy = 
                 getParamOrDefault(base, "LayerDy"+String.valueOf(layerIdx), "0");


          // picture points without an explicit image take it from the label
          if ((newLayerPoint.equals("-1")) && (newLayerImage.equals("")))
          {
            // Applies only to point style -1 with an empty image: the LayerLabel text becomes the
            // image expression, and the layer is left without a label.
            newLayerImage=newLayerLabel;
            newLayerLabel="";
          }

          // Only XOR mode also accepts numeric flags: "1" becomes "Y" and "0" becomes "N" before
          // the Y test below, while the other switches count only Y, in any case, as true.
          if(newLayerXORMode.equals("1")) newLayerXORMode="Y";
          if(newLayerXORMode.equals("0")) newLayerXORMode="N";

           // Definitions beyond the array size are still read and parsed but not stored, and they
           // are not counted in the returned total.
           if(layerDefIdx<layerList.length)
           {
                 // Numeric settings go through Long.valueOf and intValue, so a non-numeric value
                 // throws NumberFormatException out of this method and a value past int range
                 // wraps; out-of-zoom and scaled display list are passed as false for every layer.
                 setLayerParams(layerList,layerDefIdx,layerServletURL,LogID,
                                layerName,newLayerTable,newLayerUnion,
                                newLayerLabel,newLayerIdent,newLayerImage,
                                newLayerShape,newLayerWhere,newLayerColor,newLayerFillColor,
                                ((Long.valueOf(newLayerPoint)).intValue()),
                                ((Long.valueOf(newLayerTextColor)).intValue()),
                                ((Long.valueOf(newLayerTextHeight)).intValue()),
                                newLayerTextVisible.equalsIgnoreCase("Y"),
                                newLayerFill,newLayerXORMode.equalsIgnoreCase("Y"),
                                newLayerOn.equalsIgnoreCase("Y"),
                                ((Long.valueOf(newLayerLThick)).intValue()),
                                Double.valueOf(newLayerRangeMin).doubleValue(), Double.valueOf(newLayerRangeMax).doubleValue(),
                                false,
                                newAlwaysListed.equalsIgnoreCase("Y"),
                                ((Long.valueOf(newLayerShapeType)).intValue()),
                                ((Long.valueOf(newLayerBrightness)).intValue()),
                                ((Long.valueOf(newLayerContrast)).intValue()),
                                ((Long.valueOf(newLayerDx)).intValue()),                        
                                ((Long.valueOf(newLayerDy)).intValue()),
                                newLayerSpatialWhere.equalsIgnoreCase("Y"),
                                false);


              layerDefIdx++;
           }
       }
       
       return layerDefIdx;
   }


    /**
     * Replaces slot i with a fresh default layer and then overwrites the given fields; fields it
     * does not take, such as TextFlags, TextFont, OrderBy, PointImage or themes, keep the values
     * from setLayerParamsDefault.
     */
    static void setLayerParams(LayerParams[] layerList,
                               int i,
                               String layerServletURL,                               
                               long LogID,
                               String newLayerName,
                               String newLayerTable,
                               String newLayerUnion,
                               String newLayerLabel, 
                               String newLayerIdent,
                               String newPointImage, 
                               String newLayerShape,
                               String newLayerWhere,                               
                               String newLayerColor, 
                               String newLayerFillColor,
                               int newLayerPoint,
                               int newLayerTextColor,
                               int newLayerTextHeight,
                               boolean newLayerTextVisible,
                               String newLayerFill,
                               boolean newLayerXORMode,
                               boolean newLayerOn, 
                               int newLayerLThick, 
                               double newLayerRangeMin,
                               double newLayerRangeMax,
                               boolean newOutOfZoom,
                               boolean newAlwaysListed,
                               int newShapeType, 
                               int newBrightness,
                               int newContrast,
                               int newDx,
                               int newDy, 
                               boolean newApplySpatialWhere,
                               boolean newScaledDisplist)  
   {
      setLayerParamsDefault(layerList, i, layerServletURL, LogID);
      
      layerList[i].Name=newLayerName;
      layerList[i].Tab=newLayerTable;
      layerList[i].UnionType=newLayerUnion;
      layerList[i].LabelExpr=newLayerLabel;
      layerList[i].Ident=newLayerIdent;
      layerList[i].PointImageExpr=newPointImage;
      layerList[i].Shape=newLayerShape;          
      layerList[i].Where=newLayerWhere;

      layerList[i].LineColorExpr=newLayerColor;
      layerList[i].FillColorExpr=newLayerFillColor;

      layerList[i].XORMode=newLayerXORMode;

      layerList[i].TextColor=newLayerTextColor;
      layerList[i].TextHeight=newLayerTextHeight;
      layerList[i].TextVisible=newLayerTextVisible;

      layerList[i].PtType=newLayerPoint;
      layerList[i].FillPolygonStyleExpr=newLayerFill;
      layerList[i].On=newLayerOn;
      layerList[i].LineThick=newLayerLThick;
      layerList[i].LineStyle=null;
      layerList[i].hiliteColor=null;
      layerList[i].hilitePointImage=null;

      layerList[i].layerServletURL=layerServletURL;
      layerList[i].layerServletVersion="";
      layerList[i].LogID=LogID;

      layerList[i].RangeMin=newLayerRangeMin;
      layerList[i].RangeMax=newLayerRangeMax;
      layerList[i].OutOfZoom=newOutOfZoom;
      layerList[i].AlwaysListed=newAlwaysListed;

      layerList[i].ShapeType=newShapeType;

      layerList[i].Brightness=newBrightness;      
      layerList[i].Contrast=newContrast;      
      layerList[i].Dx=newDx;
      layerList[i].Dy=newDy;

      layerList[i].ApplySpatialWhere=newApplySpatialWhere;

      layerList[i].scaledDisplist=newScaledDisplist;

      layerList[i].layerInfoURL=null;
      layerList[i].layerEditURL=null;
      layerList[i].layerInfoextId=null;
      layerList[i].layerInfoextTable=null;

      layerList[i].Opacity=1F;
      layerList[i].groupName=null;
   }
   
   
   /**
    * Puts a new sitDisplist into slot i, which drops whatever object was there along with its
    * themes and searches, then gives every field its starting value; these differ in places from
    * the field initializers: Shape "SHAPE", colours "3", text colour 3, text visible, XOR off.
    */
   static void setLayerParamsDefault(LayerParams[] layerList,
                                     int i,
                                     String layerServletURL,
                                     long LogID)  
   {
      // Slot i must lie inside the array; the new object is stored before any field is set, so
      // every later line writes to it.
      layerList[i] = new sitDisplist();
      
      layerList[i].Name="Undefined";
      layerList[i].Tab="";
      layerList[i].UnionType=null;
      layerList[i].LabelExpr="";
      layerList[i].Ident="";                     
      layerList[i].PointImageExpr="";
      layerList[i].PointImage ="";
      layerList[i].PointImageThumbnail ="";
      layerList[i].PointImageRotationExpr="";
      layerList[i].Shape="SHAPE";
      layerList[i].filterShape=null;
      layerList[i].Where="";
      layerList[i].OrderBy="";

      layerList[i].LineColorExpr="3";
      layerList[i].FillColorExpr="3";
      layerList[i].XORMode=false;
      layerList[i].TextColor=3;
      layerList[i].TextHeight=10;
      layerList[i].TextVisible=true;
      
      layerList[i].TextFlags=0;
      layerList[i].TextJustification=0;
      layerList[i].TextFont="SansSerif";

      layerList[i].PtType=0;
      layerList[i].FillPolygonStyleExpr="0";
      layerList[i].On=true;
      layerList[i].LineThick=0;
      layerList[i].LineStyle=null;
      layerList[i].hiliteColor=null;
      layerList[i].hilitePointImage=null;

      layerList[i].layerServletURL=layerServletURL;
      layerList[i].layerServletVersion="";
      layerList[i].LogID=LogID;
      layerList[i].ScaleLabelMin=0;
      layerList[i].ScaleLabelMax=0;
      layerList[i].OutOfZoomLabel=false;
      layerList[i].RangeMin=0;
      layerList[i].RangeMax=0;
      layerList[i].OutOfZoom=false;
      layerList[i].AlwaysListed=false;

      layerList[i].ShapeType=0;

      layerList[i].Brightness=0;      
      layerList[i].Contrast=0;      
      layerList[i].Dx=0;
      layerList[i].Dy=0;

      layerList[i].ApplySpatialWhere=true;

      layerList[i].scaledDisplist=false;

      layerList[i].currentTheme=null;
      layerList[i].hasThemes=false;
      layerList[i].predefinedSearches=null;
      layerList[i].layerInfoURL=null;
      layerList[i].layerInfoextId=null;
      layerList[i].layerInfoextTable=null;
      layerList[i].layerEditURL=null;
      layerList[i].customLayer=null;
      layerList[i].browseStatement=null;
      layerList[i].infoStatement=null;

      layerList[i].Opacity=1F;
      layerList[i].groupName=null;

      // A new Properties for each slot keeps custom parameters from being shared between layers.
      layerList[i].customParams=new Properties();

   }

   // read layer definitions from XML project node
   public static int readLayerDefinitionsFromXML(XMLProject xml, 
                                               LayerParams[] layerList, 
                                               String layerServletURL,
                                               long LogID)
   {
      // Each Layer node under DbMAP_asj_Project fills the next slot by direct index, so layerList
      // must have a slot for every Layer node in the project.
      int layerDefIdx=0;
      
      XMLProjectNode layerNode;
      layerNode=xml.GetFirstNode("DbMAP_asj_Project", "Layer");
      
      while(layerNode!=null)
      {
         String paramName;
        
         Vector childList = layerNode.getChilds(); 
         // The slot is reset before its children are read, so any setting a node leaves out takes
         // the default from setLayerParamsDefault.
         setLayerParamsDefault(layerList, layerDefIdx, layerServletURL, LogID);

         for(int i=0; i<childList.size(); i++)
         {
            XMLProjectNode childNode = (XMLProjectNode)childList.elementAt(i);
            // Child names are lowercased, so matching ignores case: Range_Min and range_min are
            // the same setting.
            paramName=childNode.getNodeName().toLowerCase();

            // When a setting appears twice, the later child wins; range_min and scale_min both
            // write RangeMin, so range_min 100 followed by scale_min 500 leaves 500.
            if(paramName.equals("name")) layerList[layerDefIdx].Name=xml.getNodeText(childNode);
            else
            if(paramName.equals("serverurl"))
            {
               // A serverurl child overrides the URL passed to the method and resets the cached
               // version, so getServletVersion queries the new server.
               layerList[layerDefIdx].layerServletURL=xml.getNodeText(childNode);
               layerList[layerDefIdx].layerServletVersion="";
            }
            else
            if(paramName.equals("infourl")) layerList[layerDefIdx].layerInfoURL=xml.getNodeText(childNode);
            else
            if(paramName.equals("infoextid")) layerList[layerDefIdx].layerInfoextId=xml.getNodeText(childNode);
            else
            if(paramName.equals("infoexttable")) layerList[layerDefIdx].layerInfoextTable=xml.getNodeText(childNode);
            else
            if(paramName.equals("editurl")) layerList[layerDefIdx].layerEditURL=xml.getNodeText(childNode);
            else
            if(paramName.equals("table")) layerList[layerDefIdx].Tab=xml.getNodeText(childNode);
            else
            if(paramName.equals("shape_field")) layerList[layerDefIdx].Shape=xml.getNodeText(childNode);
            else
            if(paramName.equals("filter_shape_field")) layerList[layerDefIdx].filterShape=xml.getNodeText(childNode);
            else
            if(paramName.equals("where")) layerList[layerDefIdx].Where=xml.getNodeText(childNode);
            else
            if(paramName.equals("order")) layerList[layerDefIdx].OrderBy=xml.getNodeText(childNode);
            else
            if(paramName.equals("ident")) layerList[layerDefIdx].Ident=xml.getNodeText(childNode);
            else
            if(paramName.equals("group")) layerList[layerDefIdx].groupName=xml.getNodeText(childNode);
            else
            if(paramName.equals("range_min")) layerList[layerDefIdx].RangeMin=xml.getNodeText_double(childNode);
            else
            if(paramName.equals("range_max")) layerList[layerDefIdx].RangeMax=xml.getNodeText_double(childNode);
            else
            if(paramName.equals("text_scale_min")) layerList[layerDefIdx].ScaleLabelMin=xml.getNodeText_double(childNode);
            else
            if(paramName.equals("text_scale_max")) layerList[layerDefIdx].ScaleLabelMax=xml.getNodeText_double(childNode);
            else
            if(paramName.equals("scale_min")) layerList[layerDefIdx].RangeMin=xml.getNodeText_double(childNode);
            else
            if(paramName.equals("scale_max")) layerList[layerDefIdx].RangeMax=xml.getNodeText_double(childNode);            
            else
            if(paramName.equals("on")) layerList[layerDefIdx].On=xml.getNodeText_bool(childNode);
            else
            if(paramName.equals("always_listed")) layerList[layerDefIdx].AlwaysListed=xml.getNodeText_bool(childNode);
            else
            if(paramName.equals("apply_spatial_where")) layerList[layerDefIdx].ApplySpatialWhere=xml.getNodeText_bool(childNode);
            else
            if(paramName.equals("scaled_displist")) layerList[layerDefIdx].scaledDisplist=xml.getNodeText_bool(childNode);
            else
            if(paramName.equals("shape_type")) layerList[layerDefIdx].ShapeType=xml.getNodeText_int(childNode);
            else
            if(paramName.equals("line_color")) layerList[layerDefIdx].LineColorExpr=xml.getNodeText(childNode);
            else
            if(paramName.equals("line_thick")) layerList[layerDefIdx].LineThick=xml.getNodeText_int(childNode);
            else
            if(paramName.equals("line_style")) layerList[layerDefIdx].LineStyle=xml.getNodeText(childNode);
            else            
            if(paramName.equals("hilite_color")) layerList[layerDefIdx].hiliteColor=Drawer.stringToColor(xml.getNodeText(childNode));
            else
            if(paramName.equals("hilite_point_image")) layerList[layerDefIdx].hilitePointImage=xml.getNodeText(childNode);
            else
            if(paramName.equals("text_label")) layerList[layerDefIdx].LabelExpr=xml.getNodeText(childNode);
            else
            if(paramName.equals("text_color")) layerList[layerDefIdx].TextColor=xml.getNodeText_int(childNode);
            else
            if(paramName.equals("text_height")) layerList[layerDefIdx].TextHeight=xml.getNodeText_int(childNode);
            else
            if(paramName.equals("text_visible")) layerList[layerDefIdx].TextVisible=xml.getNodeText_bool(childNode);
            else
            if(paramName.equals("text_flags")) layerList[layerDefIdx].TextFlags=xml.getNodeText_int(childNode);
            else
            if(paramName.equals("text_justification")) layerList[layerDefIdx].TextJustification=xml.getNodeText_int(childNode);
            else
            if(paramName.equals("text_font")) layerList[layerDefIdx].TextFont=xml.getNodeText(childNode);
            else
            if(paramName.equals("point_style")) layerList[layerDefIdx].PtType=xml.getNodeText_int(childNode);
            else
            if(paramName.equals("point_image")) 
                  layerList[layerDefIdx].PointImage=xml.getNodeText(childNode);
            else
            if(paramName.equals("point_image_thumbnail")) 
                  layerList[layerDefIdx].PointImageThumbnail=xml.getNodeText(childNode);
            else            
            if(paramName.equals("point_image_rotation_expr")) layerList[layerDefIdx].PointImageRotationExpr=xml.getNodeText(childNode);
            else
            if(paramName.equals("poly_fill_style")) layerList[layerDefIdx].FillPolygonStyleExpr=xml.getNodeText(childNode);
            else
            if(paramName.equals("poly_fill_color")) layerList[layerDefIdx].FillColorExpr=xml.getNodeText(childNode);
            else
            if(paramName.equals("poly_fill_xor")) layerList[layerDefIdx].XORMode=xml.getNodeText_bool(childNode);
            else
            if(paramName.equals("union_type")) layerList[layerDefIdx].UnionType=xml.getNodeText(childNode);
            else
            if(paramName.equals("photo_brightness")) layerList[layerDefIdx].Brightness=xml.getNodeText_int(childNode);
            else
            if(paramName.equals("photo_contrast")) layerList[layerDefIdx].Contrast=xml.getNodeText_int(childNode);
            else
            if(paramName.equals("photo_dx")) layerList[layerDefIdx].Dx=xml.getNodeText_int(childNode);
            else
            if(paramName.equals("photo_dy")) layerList[layerDefIdx].Dy=xml.getNodeText_int(childNode);
            else
            if(paramName.equals("photo_opacity")) layerList[layerDefIdx].Opacity=
                                      (float)xml.getNodeText_double(childNode);
            else
            if(paramName.equals("default_theme_name")) 
            {
                  // Both theme-related children rebuild themeProject from the whole Layer node;
                  // default_theme_name selects a theme at once but does not set hasThemes. Only a
                  // theme child sets it, and loadOfflineThemes reads the project only when
                  // hasThemes is true.
                  layerList[layerDefIdx].themeProject=XMLProject.buildLayerProject(layerNode);
                  layerList[layerDefIdx].setCurrentTheme(xml.getNodeText(childNode));
            }
            else
            if(paramName.equals("theme")) 
            {
               // Each theme child rebuilds the same project from the whole node; the theme names
               // are read later through getThemeList.
               layerList[layerDefIdx].themeProject=XMLProject.buildLayerProject(layerNode);
               layerList[layerDefIdx].hasThemes=true;
            }                     
            else
            if(paramName.equals("predefined_search")) 
            {
               // Each predefined_search child becomes one SearchDef, built from its name,
               // description, whereTemplate and browse_statement children.
               SearchDef searchDef=new SearchDef
                                 (
                                    xml.GetFirstNodeText(childNode, "name"),
                                    xml.GetFirstNodeText(childNode, "description"),
                                    xml.GetFirstNodeText(childNode, "whereTemplate"),
               xml.GetFirstNodeText(childNode, "browse_statement")
                                 ); 

               // Every predefined_search_param child is added in document order; its optional flag
               // is true only for the text Y, in any case.
               XMLProjectNode paramNode=xml.GetFirstNode(childNode,"predefined_search_param");
               while (paramNode!=null)
               {
                  searchDef.addParam
                                 (
                                 xml.GetFirstNodeText(paramNode, "name"),
                                 xml.GetFirstNodeText(paramNode, "prompt"),
                                 xml.GetFirstNodeText(paramNode, "description"),
                                 "Y".equalsIgnoreCase(xml.GetFirstNodeText(paramNode, "optional")),
                                 xml.GetFirstNodeText(paramNode, "values_select")
                                 );                 
                  paramNode=xml.GetNextNode(paramNode,"predefined_search_param");
               }
               
               // The search list is created on the first search, so layers without searches keep
               // predefinedSearches null.
               if(layerList[layerDefIdx].predefinedSearches==null)
                  layerList[layerDefIdx].predefinedSearches=new Vector();
               layerList[layerDefIdx].predefinedSearches.addElement(searchDef);
            }
            else
            if(paramName.equals("custom_layer"))  
               layerList[layerDefIdx].customLayer = xml.getNodeText(childNode);
            else
            if(paramName.equals("browse_statement")) 
               layerList[layerDefIdx].browseStatement=xml.getNodeText(childNode);
            else
            if(paramName.equals("info_statement")) 
               layerList[layerDefIdx].infoStatement=xml.getNodeText(childNode);
            else if(paramName.equals("customparams")) 
            {
               // Each child of customparams becomes one entry keyed by its own node name, which,
               // unlike the setting names, is not lowercased; a repeated name overwrites the
               // earlier value.
               Vector params=childNode.getChilds();
               for (int j = 0; j < params.size(); j++)
               {
                  XMLProjectNode param= (XMLProjectNode)params.elementAt(j);
                  layerList[layerDefIdx].customParams.put(param.getNodeName(), xml.getNodeText(param));
               }
               
            }
            else
            { 
               // Unrecognised children are reported on the console and otherwise ignored, so the
               // setting keeps its default.
               System.out.println("Unknown layer parameter ["+paramName+"].");
            }
         }

         // The layer counts even when none of its children were recognised.
         layerDefIdx++;
         
         layerNode=xml.GetNextNode(layerNode, "Layer");         
      }
      
       // Returns the number of Layer nodes read, which equals the slots filled from index 0.
       return layerDefIdx;
   }

   // read linestyle definitions from XML project node
   public static void readLinestylesFromXML(sitapplet_main applet, XMLProject xml)
   {
      // Registers each LineStyle under the project's LineStyles node with customLineDrawerManager;
      // an entry with no line_style text is skipped, while class, type and parameters are passed
      // on as read.
      XMLProjectNode projectNode=xml.GetFirstNode("DbMAP_asj_Project", "LineStyles");

          if(projectNode!=null)
          {
             XMLProjectNode lineStyleNode=xml.GetFirstNode(projectNode,"LineStyle");
             while (lineStyleNode!=null)
             {
                String cls=xml.GetFirstNodeText(lineStyleNode, "line_style_class");
                String type=xml.GetFirstNodeText(lineStyleNode, "line_style_type");
                String params=xml.GetFirstNodeText(lineStyleNode, "line_style_parameters");
                String def=xml.GetFirstNodeText(lineStyleNode, "line_style");

                if(def!=null)
                   customLineDrawerManager.registerStyleDef(cls, type, params, def, false);

                // Moves to the next sibling LineStyle; the loop ends when GetNextNode returns
                // null.
                lineStyleNode=xml.GetNextNode(lineStyleNode,"LineStyle");
             }
          }
   }
   
   // read palette definitions from XML project node
   public static void readPaletteFromXML(sitapplet_main applet, XMLProject xml)
   {
      // Applies the project's Palette node: the background, then the applet's two highlight
      // colours, then the indexed Color entries; nothing changes when the node is missing.
      XMLProjectNode projectNode=xml.GetFirstNode("DbMAP_asj_Project", "Palette");

          if(projectNode!=null)
          {
             // Background Color
             XMLProjectNode color=xml.GetFirstNode(projectNode, "BackgroundColor");
             if(color!=null)
             {
                String rgb=xml.GetFirstNodeText(color, "rgb");
                applet.setBackground(Drawer.stringToColor(rgb));
             }
             
             // Hilite Color
             color=xml.GetFirstNode(projectNode, "HiliteColor");
             if(color!=null)
             {
                String rgb=xml.GetFirstNodeText(color, "rgb");
                applet.HiliteColor=Drawer.stringToColor(rgb);
             }

             // Hilite2 Color
             color=xml.GetFirstNode(projectNode, "HiliteColor2");
             if(color!=null)
             {
                String rgb=xml.GetFirstNodeText(color, "rgb");
                applet.HiliteColor2=Drawer.stringToColor(rgb);
             }                          
             
             // Palette Colors
             color=xml.GetFirstNode(projectNode, "Color");
             while(color!=null)
             {
                // Color entries are applied in document order after BackgroundColor, so an entry
                // with index 0 overrides it.
                String indexStr=xml.GetFirstNodeText(color, "index");
                String rgb=xml.GetFirstNodeText(color, "rgb");
                
                // Index 0 means background; index n from 1 to 256 writes entry n-1 of the static
                // palette, e.g. index 7 replaces entry 6 for every layer. A missing or non-numeric
                // index makes Long.valueOf throw NumberFormatException, and the index must stay
                // within 0 to 256 to fit the array.
                int idx=Long.valueOf(indexStr).intValue();
                if(idx==0)
                   applet.setBackground(Drawer.stringToColor(rgb));
                else
                   ColorPalette[idx-1]=Drawer.stringToColor(rgb);
                
                color=xml.GetNextNode(color, "Color");
             }
          }
   }
   
   /**
    * Returns FillColorExpr as an int when it is a plain integer such as "3", otherwise -1; the
    * text "-1" also gives -1, so callers cannot tell it from a non-numeric value.
    */
   public int getFillColor() 
   {
      int i;
      try
      {
         i = Long.valueOf(FillColorExpr).intValue();
      }
      catch (NumberFormatException e)
      {
         i=-1;
      }
      return i;
   }
   
   /**
    * Same parse as getFillColor, applied to LineColorExpr: "12" gives 12, and non-numeric text
    * gives -1.
    */
   public int getLineColor() 
   {
      int i;
      try
      {
         i = Long.valueOf(LineColorExpr).intValue();
      }
      catch (NumberFormatException e)
      {
         i=-1;
      }
      return i;
   }
   
   /**
    * Returns this layer's own Properties object, so changes made through it stay on this layer.
    */
   public Properties getCustomParams()
   {
      return customParams;
   }
   
   /**
    * Same parse for FillPolygonStyleExpr; its default "0" gives 0, and non-numeric text gives -1.
    */
   public int getFillPolygonStyle() 
   {
      int i;
      try
      {
         i = Long.valueOf(FillPolygonStyleExpr).intValue();
      }
      catch (NumberFormatException e)
      {
         i=-1;
      }
      return i;
   }
   
   /**
    * Asks the servlet for its version only while the cached value is empty: a null answer leaves
    * it empty so the next call asks again, and a non-null answer is kept. It relies on
    * layerServletVersion being non-null, as both loaders set it to the empty string.
    */
   public String getServletVersion(sitapplet_main applet)
   {
      if(layerServletVersion.equals(""))
      {
         String version = sitHttpReader.servletVersion(layerServletURL, 
                                                       applet.getHttpCache(), 
                                                       applet, 
                                                       false);
         if(version!=null)
         {
            layerServletVersion=version;
         }
         
      }
      return layerServletVersion;
   }
      
   //////////////////////////////////////////////////////////////////////////////
   
   // returns default 256 colors
   public static Color[] getDefaultColors()
   {
      // Builds 256 colours: entries 0 to 8 are fixed base colours, entries 9 to 248 come in blocks
      // of ten, and 249 to 255 are a grey ramp; each call returns a new array.
      Color ColorPalette[] = new Color[256];

      // 0 - czerwony, 1 - zolty, 2 - zielony, 3 - turkusowy
      // 4 - niebieski, 5 - rozowy, 6 - czarny, 7 - szary, 8 - jasny szary
      // 9 - reserved
      ColorPalette[0] = new Color(255, 0, 0); //czerwony
      ColorPalette[1] = new Color(255, 255, 0); //zolty
      ColorPalette[2] = new Color(0, 255, 0); //zielony
      ColorPalette[3] = new Color(0, 255, 255); //cyjan
      ColorPalette[4] = new Color(0, 0, 255); //niebieski
      ColorPalette[5] = new Color(255, 0, 255); //magenta
      ColorPalette[6] = new Color(0, 0, 0); //czarny
      ColorPalette[7] = new Color(128, 128, 128); //szary
      ColorPalette[8] = new Color(192, 192, 192); //jasny szary

      // red, green and blue carry over between iterations, so each block starts from the previous
      // block's colour; for i = 10, 50, 90, 130, 170 and 210, (i + 30) / 40 is exact, giving
      // groups 1 to 6, and the three values of i after each step toward the next base colour.
      int red = 0;
      int green = 0;
      int blue = 0;

      //colors 9 to 255
      for (int i = 10; i <= 249; i += 10)
      {
         // kolory sa ustawione w 6 grupach
         int group = (i + 30) / 40;
         // brightest base color of each group
         if (group == ( (i + 30) / 40.0))
         {
            // At a group start the colour is base entry group-1, e.g. i = 50 gives group 2 and
            // starts from entry 1 (255, 255, 0).
            red = ColorPalette[group - 1].getRed();
            green = ColorPalette[group - 1].getGreen();
            blue = ColorPalette[group - 1].getBlue();
         }
         // increments to next brightest base color of group
         else
         {
            // Otherwise a quarter of the gap to the next base entry is added and truncated: from
            // (255, 0, 0) toward (255, 255, 0), green runs 63, 126, 189 for i = 20, 30, 40, since
            // 63 + 63.75 truncates to 126; the last group steps toward entry 6 (0, 0, 0).
            red = (int) (red+ (ColorPalette[group].getRed() -
                                       ColorPalette[group - 1].getRed()) / 4.0);
            green = (int) (green + (ColorPalette[group].getGreen() -
                                    ColorPalette[group - 1].getGreen()) / 4.0);
            blue = (int) (blue + (ColorPalette[group].getBlue() -
                                  ColorPalette[group - 1].getBlue()) / 4.0);
         }
         // first generation colors
         ColorPalette[i - 1] = new Color(red, green, blue); //same
         // Shades go into offsets i+1, i+3, i+5, i+7 (i-1+s for s = 2 to 8), each darker by a
         // fifth of the block colour, e.g. red 255 gives 204, 153, 102, 51.
         int r = red;
         int g = green;
         int b = blue;
         //following four colors are different shades
         for (int s = 2; s <= 8; s += 2)
         {
            r-=red/5;
            g-=green/5;
            b-=blue/5;
            ColorPalette[i - 1+s] = new Color(r, g, b);
         }
         // following five are variations (tints) with another light source
         r = red+ (255 - red) / 2;
         // Tints fill offsets i, i+2, i+4, i+6, i+8, starting halfway to white and losing a fifth
         // of that start each time: for (255, 0, 0) they are (255, 127, 127), (204, 102, 102),
         // (153, 77, 77), (102, 52, 52), (51, 27, 27).
         g = green + (255 - green) / 2;
         b = blue + (255 - blue) / 2;
         for (int s = 1; s <= 9; s += 2)
         {
            ColorPalette[i - 1 + s] = new Color(r, g, b);
            r-= (red + (255 - red) / 2)/5;
            g-= (green + (255 - green) / 2)/5;
            b-= (blue + (255 - blue) / 2)/5;
         }
      }
      // colors 250 to 256
      for (int i = 250; i <= 256; i++)
      {
         // The last seven entries, 249 to 255, are greys from 0 to 252 in steps of 42.
         ColorPalette[i - 1] = new Color( (i - 250) * 42, (i - 250) * 42,
                                         (i - 250) * 42);
      }

      return ColorPalette;
   }
 
}
