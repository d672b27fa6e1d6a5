package DbMAP;

import DbMAP.utils.baseAppletContext;
import DbMAP.utils.baseForAll;
import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.sitHttpReader;
import DbMAP.utils.sitRasterImage;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Applet base class.
 *
 * Applets derived from this class have the following features:
 * <li>Can detect the main applet and the satellite applets
 * <li>Localized strings (i18n)
 * <li>Generalized cursor management
 * <li>Applet colors, font and transparency read from the applet parameters
 *
 * The program does not instantiate this class. It is a base class for the applets in this package.
 *
 * All the children applet classes can use this parameters:
 * <li>silent [Y/N]: Does not trace anything on System.out
 * <li>i18n [Y/N]: Enables the localized strings
 * <li>i18n_file [string]: Base name of the localized strings file
 * <li>i18n_debug [Y/N]: Returns the property names instead of the localized strings
 * <li>Cursor [0..13]: Sets cursor
 * <li>backcolor[HTML "COLOR" value]: Applet background color
 * <li>forecolor[HTML "COLOR" value]: Applet foreground color
 * <li>font[string]: Font name
 * <li>transparency[Y/N]: Enable transparency
 * <li>transparencyBrightness
 * <li>transparencyContrast
 * <li>transparencyDX
 * <li>transparencyDY
 * <li>abacoContextId. When set, enables talking between applets witch have the same context id and run on the same page
 * **/

public class sitapplet_base
    extends baseForAll
    implements
    eventHandler {

  protected boolean silentMode=false;

    private static final Object I18N_LOCK = new Object ();
    private static Hashtable i18nCache = new Hashtable ();

    private sitapplet_main mainApplet   = null;
    /**
     * Sized on first use to the number of consecutive SatelliteApplet[N] parameters; slots fill
     * lazily.
     */
    private eventHandler [] satelliteApplets = null;

    /** Registered event handlers, if used instead of satelliteApplets **/
    protected Vector theEventHandlers = null;


    private boolean i18nDebug = false;
    private Properties localizedStrings = new Properties();

    // Maps cursor types (selectable with html arguments) with cursor indexes (as defined in the java.awt.Cursor class)
    private int [] cursorTypes =
    {
      Cursor.DEFAULT_CURSOR,
      Cursor.CROSSHAIR_CURSOR,
      Cursor.HAND_CURSOR,
      Cursor.TEXT_CURSOR,
      Cursor.WAIT_CURSOR,
      Cursor.MOVE_CURSOR,
      Cursor.E_RESIZE_CURSOR,
      Cursor.N_RESIZE_CURSOR,
      Cursor.NE_RESIZE_CURSOR,
      Cursor.NW_RESIZE_CURSOR,
      Cursor.S_RESIZE_CURSOR,
      Cursor.SE_RESIZE_CURSOR,
      Cursor.SW_RESIZE_CURSOR,
      Cursor.W_RESIZE_CURSOR,
    };

    public String strFont;

    private boolean transparencyEnabled = false;
    private Image transparentImage = null;
    /**
     * Defaults used when the transparency parameters are absent: lighter and lower contrast.
     */
    private int transparencyBrightness = 50;
    private int transparencyContrast = -50;
    private int transparencyDX = 0;
    private int transparencyDY = 0;

    /**
     * Cleared by view and drawing events so the next paint rebuilds the transparent copy.
     */
    private boolean transparentImageValid = false;

  /**
   * Persists between getSatelliteApplet calls; reset only by a call for number 1 or lower.
   */
  private int satelliteOffset = 0;

    public boolean debugEnabled = false;


  public sitapplet_base() {

  }



    public void init() {


        // main applet settings

        if ("Y".equalsIgnoreCase(getParameter("silent")))
            silentMode=true;

        // Get the correct localized strings ..
        boolean useLocale = false;
        if (!("N".equalsIgnoreCase(getParameter("i18n")))) {
           // A failing getLocale disables localization; getLocalizedString then returns only the
           // defaults.
           try {
                getLocale();
                useLocale = true;
            }
            catch (Exception e)
              {
                useLocale = false;
              }

        }


          if (useLocale)
          {

              // Locale aware components (i18n)
              String i18nFileName = getParameter ("i18n_file");
              String docBase = getDocumentBase().toString();

              // The cache is static and shared by every applet instance in the class loader, so
              // reads and updates must hold this lock.
              synchronized (I18N_LOCK) {

                  Properties appProperties = (Properties) i18nCache.get (docBase);
                  Properties localProperties = new Properties ();

                  // The first applet of a page loads the file. Later applets reuse the cached set
                  // unless they name their own i18n_file. That file's entries are then merged into
                  // the shared Properties, so they also change what earlier applets on the page
                  // return.
                  if (appProperties == null || i18nFileName != null) {
                      String baseFileName =
                                    (i18nFileName == null) ? "i18n" : i18nFileName;

                      String localFile = null;


                     String base = baseFileName;
                     if( !baseFileName.toLowerCase().startsWith("http:") &&
                             !baseFileName.toLowerCase().startsWith("file:") ) {
                       // Relative names are resolved against the document base directory
                       base = docBase;
                       // Strips the document name back to the last slash or backslash. Example: a
                       // base ending in "/maps/index.html" becomes ".../maps/", giving
                       // ".../maps/i18n_it.properties" for Italian.
                       while( base.compareTo("")!=0 && !base.endsWith("\\") && !base.endsWith("/") )
                         base = base.substring(0, base.length()-1);
                       base+=baseFileName;
                     }
                     localFile = base;

                     localFile+="_"+getLocale().getLanguage()+".properties";
                     String defaultFile=base+".properties";

                      // Open local file's stream
                      InputStream in = null;


                      // Tries the language file first, then the default file; if neither opens,
                      // the strings stay empty and defaults are used.
                      try {
                          try {
                              in = sitHttpReader.openInputStream (
                                    null,localFile);
                              localProperties.load (in);

                              trace ("Loaded \""+baseFileName+"\" for language: "+ getLocale ().getLanguage ());
                          } catch (IOException e) {
                                trace ("Cannot open \""+
                                        localFile+"\" for language: "+ getLocale ().getLanguage ());

                              try {
                                  localFile = defaultFile;
                                  in = sitHttpReader.openInputStream (null,localFile);
                                  localProperties.load (in);
                                  trace ("Loaded \""+baseFileName+"\" for the default language");
                              } catch (IOException e2) {
                                    trace ("Cannot open \""+
                                        localFile+"\" for the default language");
                              }

                          }
                      } finally {
                          // When neither file opened, in is null; the catch swallows the resulting
                          // exception.
                          try {
                              in.close ();
                          } catch (Exception ee) {}
                      }


                      if (appProperties == null) {
                          appProperties = localProperties;
                      } else {
                          // Overwrite properties for this locale
                          Enumeration names = localProperties.keys ();
                          while (names.hasMoreElements ()) {
                              String name = (String) names.nextElement ();
                              appProperties.put (name, localProperties.getProperty (name));
                          }


                      }

                      i18nCache.put (docBase, appProperties);
                  }

                  localizedStrings = appProperties;
              }
          }


        i18nDebug = "Y".equalsIgnoreCase(getParameter("i18n_debug"));

        String curs=getParameter("Cursor");
        getParameter("ImageCursor");

        // The value must parse as an integer from 0 to 13, the index range of cursorTypes.
        if( curs!=null ) {
          int c=Long.valueOf(curs).intValue();
          setCursor(Cursor.getPredefinedCursor(cursorTypes[c]));
        }

        // Applet default's colors.
        if( getParameter("backcolor")!=null )
          setBackground(Drawer.stringToColor(getParameter("backcolor")));
        else
          setBackground(Color.lightGray);

        if( getParameter("forecolor")!=null )
          setForeground(Drawer.stringToColor(getParameter("forecolor")));
        else
          setForeground(Color.black);


        strFont = getParameter("font");
        if( strFont==null ) {
          strFont="Arial";
        }

        // Transparency
        if( getParameter("transparency")!=null )
          if( getParameter("transparency").equalsIgnoreCase("Y") )
            transparencyEnabled = true;

        // These values must be integers; Integer.valueOf throws on anything else.
        if( getParameter("transparencyBrightness")!=null )
          transparencyBrightness = Integer.valueOf(getParameter("transparencyBrightness")).intValue();

        if( getParameter("transparencyContrast")!=null )
          transparencyContrast = Integer.valueOf(getParameter("transparencyContrast")).intValue();

        if( getParameter("transparencyDX")!=null )
          transparencyDX = Integer.valueOf(getParameter("transparencyDX")).intValue();

        if( getParameter("transparencyDY")!=null )
          transparencyDY = Integer.valueOf(getParameter("transparencyDY")).intValue();

    }

    /*******************************************************************************************************************
    *
    * Paints the applet
    *
    *******************************************************************************************************************/
    public void paint(Graphics g) {
      super.paint(g);
      // The cached image is rebuilt only after sitevent_ViewChanged or sitevent_Drawing clears
      // transparentImageValid.
      if( transparencyEnabled ) {
        if( transparentImageValid && transparentImage!=null ) {
          // If we have a valid copy of the transparent image version, draw it ..
          g.drawImage(transparentImage, -transparencyDX, -transparencyDY, null);

        } else {
          // Draw the underlying image (the diagram)
          sitapplet_main m = getMainApplet();
          if( m!=null ) {
            Image i=m.getImage();
            if( i!=null ) {
              // The main applet's image is copied, its brightness and contrast are changed, and it
              // is drawn shifted by the negated DX/DY. Point (DX, DY) of the diagram lands at this
              // applet's origin.
              Dimension dim = new Dimension(i.getWidth(this),
                                            i.getHeight(this));
              int [] pixels = sitRasterImage.grabImage(i, dim);
              pixels = sitRasterImage.changeImage(pixels, transparencyBrightness, transparencyContrast);

              MemoryImageSource mis = new MemoryImageSource(dim.width, dim.height, pixels, 0, dim.width);
              Image im = Toolkit.getDefaultToolkit().createImage(mis);

              // If we have enabled tranparency, draw the image after darkening it ..
              g.drawImage(im, -transparencyDX, -transparencyDY, null);

              transparentImage = im;
              transparentImageValid = true;
            } else {
              // Image is not yet available, draw old saved copy (if any) ..
              if( transparentImage!=null ) {
                // The old copy is drawn but not marked valid, so the next paint tries to rebuild
                // it.
                g.drawImage(transparentImage, -transparencyDX, -transparencyDY, null);
              }
            }
          }
        }

      }

    }




    /** Returns the corresponding satellite applet (sitapplet_base), or null is not found.
        Reads the parameter in this hirearchy:<br>
        SatelliteApplet1
        SatelliteApplet2
        ...
        SatelliteAppletN<br>
        Returns null if not found.
      **/
    public eventHandler getSatelliteApplet(int num) {
      // Numbers are 1-based. An unusable satellite is skipped and the offset grows, so later
      // numbers shift; callers should ask for 1, 2, 3… in order. Example: if SatelliteApplet2 is
      // not found, a call for 2 returns SatelliteApplet3, and the next call for 3 looks at
      // SatelliteApplet4.
      if (num<=1) satelliteOffset=0;
      num+=satelliteOffset;
        boolean again=true;
        eventHandler aBase;
        boolean fail;

        aBase=null;

        // The loop runs again only after a skipped satellite, with num moved to the next
        // parameter.
        while (again) {
          again=false;
          if( satelliteApplets==null ) {
            // Count the SatelliteApplet[N] parameters
            int count = 0;
            fail = ( getParameter("SatelliteApplet"+(count+1))==null );
            while( !fail ) {
              count++;
              fail = ( getParameter("SatelliteApplet"+(count+1))==null );
            }
            if( count>0 )
              satelliteApplets = new eventHandler[count];
          }

          // Sezione "quick & dirty" per gestire il caso di settaggio manuale dei satelliti
          if( satelliteApplets==null ) {
            if( theEventHandlers!=null && num<=theEventHandlers.size() )
              aBase=(eventHandler) theEventHandlers.elementAt(num-1);
            else
              aBase=null;
            break;
          } else if( num>satelliteApplets.length && theEventHandlers!=null ) {
            if( (num-satelliteApplets.length)<=theEventHandlers.size())
              aBase=(eventHandler) theEventHandlers.elementAt(num-satelliteApplets.length-1);
            else
              aBase=null;
            break;
          }

          if( num<1 || num>satelliteApplets.length ) {
            aBase=null;
          } else if( satelliteApplets[num-1]!=null ) {
            aBase=satelliteApplets[num-1];
          } else {
          String satname=("SatelliteApplet"+num);
          // Deriva the satellites..
          if (getParameter(satname)==null) return null;

          // Obtain the satellite applets ...
          AppletContext ac=getAppletContext();
          Applet aSatApp=null;
          // With a context id, satellites are looked up only among applets registered in
          // sitapplet_list, never through the browser's applet context.
          if (getAbacoContextId()!=null) {
            // Retrieve the applets from my application context
            aSatApp=sitapplet_list.getApplet(getAbacoContextId(),getParameter(satname));
          } else {
              if (ac==null) {
                // If this applet isn't running in an applet context
                aSatApp=null;
              } else if (ac instanceof baseAppletContext) {
                aSatApp=((baseAppletContext) ac).getAppletComponent(getParameter(satname));
              } else {
                // Retrieve the applets from the applet context
                try {
                aSatApp = ac.getApplet(getParameter(satname));
                }
                catch (Exception ex) {
                  System.err.print("Catched error:");
                  ex.printStackTrace();
                }
              }
          }
          // Check the applet object returned ...
          aBase = null;
          if (aSatApp!=null && aSatApp instanceof eventHandler) {
            aBase = (eventHandler) aSatApp;
          }


          // Skip the unusable satellite and try the next one
          if (aBase==null) {
            again=true;
            satelliteOffset++;
            num++;
            if (aSatApp==null)
              System.out.println("Applet not found ("+getParameter(satname)+")");
              else
                System.out.println("Applet ("+getParameter(satname)+") does not extends DbMAP.sitapplet_base and does not implements DbMAP.eventHandler");
          }
          else
            satelliteApplets[num-1] = aBase;
        }

      }
        return aBase;
    }

    /**
     * Scans SatelliteApplet1, 2, … up to the first missing parameter; a gap hides later entries.
     */
    private boolean matchesName(String name) {
        boolean matches = false;

        // Look if it defines an applet in the "SatelliteApplet[N]" parameter.
        int index = 1;
        String satname=("SatelliteApplet"+index);
        String compname = getParameter(satname);
        while( compname!=null ) {
            if( compname.equalsIgnoreCase(name) ) {
                matches = true;
                compname = null;
            } else {
                index++;
                satname=("SatelliteApplet"+index);
                compname = getParameter(satname);
            }
        }
        return matches;
    }

    /**
     * Returns the main applet associated with this applet.
     * The main applet is a sitapplet_main of the current page that
     * lists this applet among its satellite applets, otherwise this
     * applet itself if it is a sitapplet_main not acting as overview.
     * **/
    public sitapplet_main getMainApplet() {
        // If the main component is exactly this, no need to search !!!!
            if (mainApplet==this && ((sitapplet_main)this).ActAsOverview) mainApplet=null;

        // Check if mainApplet is set/searched
        if (mainApplet!=null)
            return mainApplet;

        // Loop over each applet to find the main applet
        java.util.Enumeration iterator = null;
        AppletContext ac=getAppletContext();
        if (ac==null) {
            return mainApplet;
        } else if (getAbacoContextId()!=null) {
            iterator=sitapplet_list.getApplets(getAbacoContextId());
        } else {
          try  {
            iterator = ac.getApplets();
          }
          catch (Exception ex) {
            System.err.print("Catched error:");
            ex.printStackTrace();
            return mainApplet;
          }
        }
        int appletIndex = 0;
        while (iterator.hasMoreElements()&&mainApplet==null) {
            Object cmp=iterator.nextElement();
            // The main applet is the first sitapplet_main whose SatelliteApplet[N] list names this
            // applet's NAME, ignoring case.
            if (cmp instanceof sitapplet_main&&((sitapplet_base)cmp).matchesName(getParameter("NAME"))) {
                mainApplet=(sitapplet_main)cmp;
            }
            appletIndex++;
        }

        // With no match, a sitapplet_main is its own main applet unless it acts as overview.
        if (mainApplet==null)
            if (this instanceof sitapplet_main) {
                if (!((sitapplet_main)this).ActAsOverview) {
                    mainApplet=(sitapplet_main)this;
                }
            }


        return mainApplet;
    }

    /*******************************************************************************************************************
     * Sets the cursor using an index mapped to the cursors defined by java.awt.Cursor.
     *******************************************************************************************************************/
    public void setCursorType(int cursorIndex ) {

      setCursor(Cursor.getPredefinedCursor(cursorTypes[cursorIndex]));
    }

    /**
     * This method is called automatically when the set of layers has been changed.
     **/
    public void sitevent_LayerListChanged(sitapplet_main diagram) {
    }

    /**
     * Notification of a view change
     **/

    public void sitevent_ViewChanged(sitapplet_main diagram) {
        transparentImageValid = false;        
    }

    /**
     * Notification of a change the position of the pointer on the map.
     *
     * @param diagram sitapplet_main that set up event
     * @param x x pointer coordinate
     * @param y y pointer coordinate
     **/
    public void sitevent_MouseMoved(sitapplet_main diagram, double x,double y) {

    }

    /**
     * Notification of a click on the map.
     *
     * @param diagram sitapplet_main that set up event
     * @param x x pointer coordinate
     * @param y y pointer coordinate
     **/
    public void sitevent_MouseClicked(sitapplet_main diagram, double x,double y) {

    }

    /**
     * Notification of point selection by mouse.
     *
     * @param diagram sitapplet_main that set up event
     * @param p mouse event
     * @param value selected value
     **/
    public void sitevent_PickedEntity(sitapplet_main diagram,MouseEvent p,String value) {

    }

    /**
     * Sets in downloading start.
     *
     * @param diagram sitapplet_main that set up event
     * @param label download URL
     **/
    public void sitevent_DownloadStart(sitapplet_main diagram,final String label) {

    }

    /**
     * Sets in downloading finished.
     *
     * @param diagram sitapplet_main that set up event
     * @param label download URL
     * @param Bytes byte downloading
     **/
    public void sitevent_DownloadEnd(sitapplet_main diagram,final String label,long Bytes) {

    }

    /**
     * Set download in bits.
     *
     * @param diagram sitapplet_main that set up event
     * @param label download URL
     * @param Bytes byte downloading
     **/
    public void sitevent_DownloadProgress(sitapplet_main diagram,final String label,long Bytes) {

    }

    /**
     * Set tooltip.
     *
     * @param diagram sitapplet_main that set up event
     * @param text text tooltip
     **/
    public void sitevent_ToolTipChanged(sitapplet_main diagram,String text) {

    }

  /******************************************************************************************************************
   * Notification of a mouse operation change.
   *
   * @param diagram sitapplet_main that set up event
   * @param mouseOp new mouse operation
   * @param mouseOpFlags its additional flags
   ******************************************************************************************************************/
    public void sitevent_MouseOperationChanged(sitapplet_main diagram,
                                               int mouseOp, int mouseOpFlags) {

    }

    /*******************************************************************************************************************
     * List of entities to draw changed.
     *******************************************************************************************************************/
    public void sitevent_DrawnEntityListChanged(sitapplet_main diagram) {
    }

    /**
     * Notification of the changed delta mouse.
     *
     * @param diagram sitapplet_main that set up event
     * @param dx delta X
     * @param dy delta Y
     **/
    public void sitevent_DeltaSelected(sitapplet_main diagram, double dx, double dy) {

    }

    public void sitevent_Measure(sitapplet_main diagram, double distance,
                                 double directdist) {
    }

    public void sitevent_Painting(sitapplet_main diagram, Graphics g) {
    }

    public void sitevent_Drawing(sitapplet_main diagram, Graphics g,
                                 boolean drawingOnScreen) {
        transparentImageValid = false;
    }

    public void sitevent_PaintStart(sitapplet_main diagram) {
    }

    public void sitevent_PaintProgress(sitapplet_main diagram, int percentage) {
    }

    public void sitevent_PaintEnd(sitapplet_main diagram) {
    }

/*******************************************************************************************************************
 * Caricamento di un tipo di layer personalizzato.
 *
 * @param diagram sitapplet_main that set up event
 * @param layerDef is the layer definition.
 * @param layerName is the layer name.
 * @param currentLayer variable in which to place the displist containing the data.
 * @param progressSink where to write the progress of loading.
 * @return Byte array with custom layer's bytes
 *******************************************************************************************************************/
  public byte [] sitevent_customLayerLoad(
                                          sitapplet_main diagram,
                                          String layerDef, String layerName, sitDisplist currentLayer, PipedOutputStream progressSink) {
      return null;
  }

  public Image sitevent_customRasterLoad(
                                         sitapplet_main diagram,
                                         String imageFile, sitDisplist currentLayer, int width, int height, double x1, double y1, double x2, double y2) {
      return null;
  }

  public void sitevent_Info(sitapplet_main diagram, sitDisplist layer, String info) {
  }

  public static void cleanupMenu(PopupMenu menu) {
      int i=0;
      while (i<menu.getItemCount()) {
          if (menu.getItem(i).getLabel().trim().length()==0) {
            menu.remove(i);
            // Removing an item shifts the next one into index i; stepping back makes the i++ below
            // revisit it. Example: blank items at 0 and 1 are both removed.
            i--;
          }
          i++;
      }
  }

  public String getLocalizedString (String propertyName, String defaultValue) {
      // Only keys missing from the properties come back as their own names; keys present still
      // return the translation.
      if (i18nDebug) // Return the property name as string, for debugging purpose
        defaultValue = propertyName;
      return localizedStrings.getProperty(propertyName, defaultValue);
  }


    /** Writes a message, unless silent mode is on **/
    public void trace(String message) {

        if (silentMode) return;
        System.out.println(message);
    }



    public void debugTrace(String message) {
        if (debugEnabled)
            System.out.println(message);
    }

    public void start() {
      if (getAbacoContextId()!=null) {
        String id = getParameter("name");
        if (id==null) id=toString();
        // The applet is registered under its "name" parameter, or toString() when absent.
        // SatelliteApplet[N] values must use the same names to be found.
        sitapplet_list.register(getAbacoContextId(),id,this);
      }

      super.start();
    }

    public void stop() {
      if (getAbacoContextId()!=null) {
        String id = getParameter("name");
        if (id==null) id=toString();
        sitapplet_list.remove(getAbacoContextId(),id);
     }
      super.stop();
    }

    /**
     * Returns a context id to discriminate between sets of applets running on the same
     * page.
     * **/
    public String getAbacoContextId() {
      // Null means no private context; lookups then go through the browser's AppletContext.
      return getParameter("abacoContextId");
    }


}
