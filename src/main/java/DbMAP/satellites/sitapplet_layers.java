/*
 * Draws the main applet's layer list as a scrollable panel and turns mouse clicks and drags on it
 * into changes to layer visibility, the current layer, themes, groups and layer order. The list
 * can show optional group header rows and expanded theme entry rows. Each paint pass rebuilds two
 * things: rowKinds, a code for every drawn row, and hitRects, the icon rectangles used for hover
 * frames. layerAt and entryAt decode rowKinds, so the mouse handlers always act on the layout of
 * the most recent paint. Groups come from the "groups" parameter or from runs of equal groupName
 * in the layer array. Every change is reported back through LayerListChanged or
 * LayerListChangedNoRepaint on the main applet.
 */
package DbMAP.satellites;

import DbMAP.LayerParams;
import DbMAP.ThemeDef;
import DbMAP.satellites.dialogs.dwgLayers;
import DbMAP.satellites.dialogs.layersSearch;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.MsgBox;
import DbMAP.utils.MyScrollbar;
import DbMAP.utils.Polygons.Filler;
import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.layers_setting2;
import DbMAP.utils.rasterImage_setting;
import DbMAP.wms.wmsSettingsFrame;

import java.applet.Applet;
import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.MenuItem;
import java.awt.Polygon;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Handles its own mouse, scrollbar, popup menu and checkbox events. The layer array lives in the
 * sitapplet_main returned by getMainApplet, and most handlers return early when that is null.
 */
public class sitapplet_layers extends sitapplet_base implements MouseListener, MouseMotionListener, ActionListener, AdjustmentListener, ItemListener {


    /**
     * Width of the vertical scrollbar and height of the horizontal one. It is also the strip left
     * free at the right and bottom edges, the largest size a point picture is scaled to, and the
     * amount subtracted from the width when measuring text overflow.
     */
    private static final int ICON_SIZE = 14; 

    /**
     * Set by buildGroups, so paint calls buildGroups itself only when no layer list change event
     * has arrived yet.
     */
    private boolean groupsBuilt;

    /**
     * Vector of layerGroup, or null when no layer carries a group name. A group's index g appears
     * in row codes as -g-2 (layerAt) and as -1000*(g+1) (rowKinds).
     */
    private Vector layerGroups;

    /**
     * When true, buildGroups keeps the groups parsed in init and ignores the layers' groupName
     * values.
     */
    private boolean groupsFromParam;



        /**
         * Supplies MODE_EXPORT, which only has to differ from MODE_SCREEN and MODE_COPY.
         */
        private static final int EXPORT_ALT = 2; 

    /**
     * The group on/off icon is drawn at this x. Clicks from 2 up to this x toggle expansion, and
     * clicks from here to GROUP_ON_MAX_X toggle visibility; x equal to this value hits the
     * expansion test first.
     */
    private static final int GROUP_TOGGLE_MIN_X = 15;

    /**
     * Right edge of the group on/off click zone, and also the x where the group name text starts.
     */
    private static final int GROUP_ON_MAX_X = 28; 


    public sitapplet_layers (){
        groupsBuilt = false;
        layerGroups = null;
        groupsFromParam = false;
    }

    /**
     * Parallel lists built in init from the imageN/descrN parameters and handed to
     * layers_setting2. Each image adds exactly one description, so equal indices belong together.
     */
    private Vector entryImages = null;
    private Vector entryDescriptions = null;


    /**
     * Call super.init before anything else here. A null layout is needed because paint places both
     * scrollbars with setBounds on each pass.
     */
    public void init(){
        super.init(); 
        setLayout(null);
        // Group creation is enabled only by a "Y" value in any case; a missing or different value
        // leaves it off and hides the group menu items.
        allowGroupCreation = "Y".equalsIgnoreCase(getParameter("allowGroupCreation"));
        String gparm = getParameter("groups");
        // A comma-separated list such as "Roads,Water" makes two named groups in that order.
        // groupsFromParam then stops buildGroups from replacing them.
        if (gparm != null) {
            groupsFromParam = true;
            layerGroups = new Vector();
            StringTokenizer tok = new StringTokenizer(gparm, ",");
            while (tok.hasMoreTokens()) {
                layerGroups.addElement(new layerGroup(tok.nextToken()));
            }
        }
       
        // These localized strings are both the menu item labels and the values actionPerformed
        // compares action commands against, so each label and its check stay in step.
        noThemeLabel = getLocalizedString("sitapplet_layers.noTheme", noThemeLabel);
        settingsLabel = getLocalizedString("sitapplet_layers.settings", settingsLabel);
        layersLabel = getLocalizedString("sitapplet_layers.layers", layersLabel);
        String bottomFirst = getParameter("bottomLayerFirst");

        // Bottom-first order is the default; only "N" turns it off. drawBar, by contrast, needs an
        // explicit "Y".
        bottomLayerFirst = !"N".equalsIgnoreCase(bottomFirst);
        drawBar = "Y".equalsIgnoreCase(getParameter("drawBar"));

        // Both scrollbars are children of the panel. The horizontal one stays hidden until paint
        // finds a row wider than the visible area.
        add (myscrollbar);   
        add (hScrollbar);
        hScrollbar.setVisible(false);
        myscrollbar.addAdjustmentListener(this);  
        hScrollbar.addAdjustmentListener(this);
        addMouseListener(this);
        addMouseMotionListener(this);

        // load the images
        Class c = getClass();
        // Icons are loaded as resources next to the class. The MediaTracker wait below makes sure
        // getWidth/getHeight return real sizes when the row layout, hit rectangles and header
        // height are computed; an unloaded Image reports -1.
        themePropImage = getImage(c.getResource("sitapplet_layers_theme_prop.gif"));
        themePlusImage = getImage(c.getResource("sitapplet_layers_theme_plus.gif"));
        themeImage = getImage(c.getResource("sitapplet_layers_theme.gif"));
        reduceImage = getImage(c.getResource("sitapplet_layers_reduce.gif"));
        expandImage = getImage(c.getResource("sitapplet_layers_expand.gif"));
        photoImage = getImage(c.getResource("sitapplet_layers_photo.gif"));
        mapServerImage = getImage(c.getResource("sitapplet_layers_mapserver.gif"));
        onImage = getImage(c.getResource("sitapplet_layers_on.gif"));
        offImage = getImage(c.getResource("sitapplet_layers_off.gif"));
        wrongImage = getImage(c.getResource("sitapplet_layers_wrong.gif"));
        searchImage = getImage(c.getResource("sitapplet_layers_search.gif"));
        allOnImage = getImage(c.getResource("sitapplet_layers_all_on.gif"));
        allOffImage = getImage(c.getResource("sitapplet_layers_all_off.gif"));

        MediaTracker mediaTracker = new MediaTracker (this);
        mediaTracker.addImage (themePropImage, 1);
        mediaTracker.addImage (themePlusImage, 1);
        mediaTracker.addImage (themeImage, 1);
        mediaTracker.addImage (reduceImage, 1);
        mediaTracker.addImage (expandImage, 1);
        mediaTracker.addImage (photoImage, 1);
        mediaTracker.addImage (mapServerImage, 1);
        mediaTracker.addImage (onImage,    1);
        mediaTracker.addImage (offImage,   1);
        mediaTracker.addImage (searchImage, 1);
        if (allOnImage != null) mediaTracker.addImage(allOnImage, 1);
        if (allOffImage != null) mediaTracker.addImage(allOffImage, 1);
        try {
            mediaTracker.waitForAll();
        } catch (InterruptedException e) {
            System.out.println(e.getMessage());   
        }

        // The header must hold the bar drawn at y=3 and the separator line at 3+height+2. For
        // example, a 16-pixel icon gives a 22-pixel header that all row positions are offset by.
        if (drawBar) headerHeight = allOnImage.getHeight(this)+6;

        try{
            // Popups are added to the panel so show(this, x, y) can place them at the click point.
            // Any exception while building them is caught, and the items built so far are kept.
            themePopup = new PopupMenu();
            add (themePopup);
            layerPopup = new PopupMenu();
            add(layerPopup);
            allOnItem = new MenuItem(getLocalizedString("sitapplet_layers.allOn", "All on"));
            allOnItem.addActionListener(this);
            layerPopup.add(allOnItem); 
            allOffItem = new MenuItem(getLocalizedString("sitapplet_layers.allOff", "All off"));
            allOffItem.addActionListener(this);
            layerPopup.add(allOffItem);
            layerPopup.addSeparator();
            // The checkbox starts in the state read from bottomLayerFirst; itemStateChanged copies
            // it back whenever the user flips it.
            bottomFirstItem = new java.awt.CheckboxMenuItem(getLocalizedString("sitapplet_layers.bottomLayerFirst", "Bottom layer first"), bottomLayerFirst);
            bottomFirstItem.addItemListener(this);

            layerPopup.add(bottomFirstItem);
            // Ungroup all is offered only when group creation is allowed.
            if (allowGroupCreation) {
                MenuItem mia0 = new MenuItem(ungroupAllLabel);
                mia0.addActionListener(this);
                layerPopup.add(mia0);
            }
        } catch ( Exception e){
        }

        // images description for themes
        int no = 1;
        // The scan reads image1/descr1, image2/descr2 and so on, and stops at the first missing
        // imageN. So image1 and image3 without image2 yield one entry. A missing descrN falls back
        // to the image value itself.
        String strParam;
        String descr;
        entryImages = new Vector();
        entryDescriptions = new Vector();
        while (no > 0) {
            strParam = getParameter("image"+String.valueOf(no));
            descr = getParameter("descr"+String.valueOf(no));
            if (strParam != null) {
                entryImages.addElement(strParam);
                if (descr != null) {
                    entryDescriptions.addElement(descr); 
                }
                else {
                    entryDescriptions.addElement(strParam);
                }
                no++;
            } 
            else {
                no = -1;
            }
        }
    }



    /**
     * Does nothing when getGroup finds no group with that name. Pass false for ifRepaint to batch
     * several changes before one repaint.
     */
    public void setGroupExpanded(String gname, boolean expand, boolean ifRepaint) {
        layerGroup lg = layerGroup.getGroup(layerGroups, gname);
        if (lg != null) {
            lg.setExpanded(expand);
            if (ifRepaint) repaint();
        }
    }


    /**
     * Walks the layer array in index order and closes a run whenever groupName changes. Runs of
     * non-null names become groups holding their start and end indices. For names [null, A, A,
     * null, B] the groups are A(1..2) and B(4..4). Expansion is copied from any old group of the
     * same name, so a rebuild keeps open groups open.
     */
    private void buildGroups(sitapplet_main base) {
        groupsBuilt = true;
        // groupsBuilt is set before this return, so groups from parameters are never rebuilt and
        // paint does not call again.
        if (groupsFromParam) return;

        // The old groups are kept only to copy expansion state. layerGroups stays null if no run
        // has a name.
        Vector old = layerGroups;
        layerGroups = null;
        String prev = null;
        int start = 0;        
        for (int a = 0; a < base.NumOfSdoLayers; a++) {
            boolean isEnd = false;
            // A run ends when exactly one of the previous and current names is null, or when both
            // are set but differ.
            if ((prev == null) ^ (base.SDOLayer[a].groupName == null)) {
                isEnd = true;
            }
            else if (prev != null) {
                if (!prev.equals(base.SDOLayer[a].groupName)) isEnd = true;
            }
            if (isEnd) {   
                if (prev != null) {  
                    if (layerGroups == null) {
                        layerGroups = new Vector();
                    }
                    layerGroup lg = new layerGroup(start, a-1, prev);
                                        layerGroup oldg = null;
                                        if (old != null) {
                                                oldg = layerGroup.getGroup(old, lg.getName());
                                        }
                                        if (oldg != null) {
                                            lg.setExpanded(oldg.getExpanded());
                                        }
                    layerGroups.addElement(lg);
                }
                start = a;
                prev = base.SDOLayer[a].groupName;
            }
        }
        // The loop can only close a run when a later layer differs, so the last named run is
        // closed here with the final index as its end.
        if (prev != null) {
            if (layerGroups == null) {
                layerGroups = new Vector();
            }
            layerGroup lg = new layerGroup(start, base.NumOfSdoLayers-1, prev);
                        layerGroup oldg = null;
                        if (old != null) {
                            oldg = layerGroup.getGroup(old, lg.getName());
                        }
                        if (oldg != null) {
                            lg.setExpanded(oldg.getExpanded());
                        }
            layerGroups.addElement(lg);
        }
    }

    

    /**
     * Layer order or group names may have changed, so groups are rebuilt before the repaint that
     * rebuilds rowKinds.
     */
    public void sitevent_LayerListChanged (sitapplet_main base) {
        buildGroups(base);
        repaint();
    }
    

    /**
     * Deltas reach the raster settings dialog only while the one last opened by the Settings
     * command is visible.
     */
    public void sitevent_DeltaSelected (sitapplet_main base, double deltaX, double deltaY) {
        if (rasterSettings != null && rasterSettings.isVisible()) {
            rasterSettings.DeltaSelected(deltaX, deltaY);
        }
    }


    /**
     * All on and All off are matched by object identity. Other menu items are matched by action
     * command text against the labels, and any text left over is taken as a theme name. A theme
     * named like one of the labels therefore runs that command. themeTargetLayer and
     * themeTargetIndex must already have been set by the click that opened the theme popup.
     */
    public void actionPerformed (ActionEvent e){
        sitapplet_main base = getMainApplet();

        if (base == null) return;
        if (e.getSource() == allOnItem) {
            setAllLayersOn(base, true); 
            base.LayerListChanged();
        } else if (e.getSource() == allOffItem) {
            setAllLayersOn(base, false); 
            base.LayerListChanged();
        } else if (e.getSource() instanceof MenuItem) {

            // commands from the popup menus
            String menuText = ((MenuItem) e.getSource()).getActionCommand();

            if( menuText.equals(noThemeLabel) ){
                themeTargetLayer.setCurrentTheme(null);
                themeTargetLayer.ClearCache();
                base.LayerListChanged();
                
            } else if (menuText.equals(layersLabel)) {
                // Looks up the target's current array index by identity and opens dwgLayers only
                // if the layer is still in the array.
                int num = -1;
                for (int a = 0; num < 0 && a < base.NumOfSdoLayers; a++) {
                    if (base.SDOLayer[a] == themeTargetLayer) num = a;
                }
                if (num >= 0) {
                    new dwgLayers(new Frame(""), base, num).setVisible(true);
                }
            } else if (menuText.equals(settingsLabel)) {
                // Settings dispatch by ShapeType. Type 4 opens rasterImage_setting and keeps it in
                // rasterSettings for sitevent_DeltaSelected. Type 6 opens wmsSettingsFrame only
                // for WMS or WMS_PROXYED union types and otherwise does nothing. Every other type
                // goes to showSettings.
                if (themeTargetLayer.ShapeType == 4) {
                    Color gbcolor = this.getBackground(); 
                    rasterSettings = new rasterImage_setting (base, themeTargetIndex, gbcolor);
                } else if (themeTargetLayer.ShapeType == 6) {
                    if ("WMS".equalsIgnoreCase(themeTargetLayer.UnionType) || "WMS_PROXYED".equalsIgnoreCase(themeTargetLayer.UnionType)) {
                        Color gbcolor = this.getBackground(); 
                        new wmsSettingsFrame(base, themeTargetIndex, gbcolor);
                    }
                } else {
                    showSettings(themeTargetIndex);
                }
            } else if (menuText.equals(ungroupAllLabel)) {
                // Clearing every groupName leaves no named run for buildGroups; the main applet is
                // then told the list changed without its repaint.
                for (int a = 0; a < base.NumOfSdoLayers; a++) {
                    base.SDOLayer[a].groupName = null;
                }
                base.LayerListChangedNoRepaint();
            } else if (menuText.equals(newGroupLabel)) {
                String desc = null;
                // The dialog result is read after dispose, and the rename runs only when msg.id is
                // set. An empty name becomes null, which takes the affected layers out of any
                // group.
                MsgBox msg = new MsgBox (new Frame (""), "New group name:", true, true, "New Group", "");
                msg.dispose();
                if (msg.id) {
                    desc = msg.TheText;
		    if (desc.equals("")) desc = null;

                    // Walks the layers in display order starting at the target and renames every
                    // later layer whose groupName equals the target's (two nulls count as equal).
                    // With bottom-first order and five ungrouped layers, picking layer 2 renames
                    // layers 2, 3 and 4. With top-first order the walk runs toward index 0
                    // instead.
                    String filter = themeTargetLayer.groupName; 
                    int start = (bottomLayerFirst? 0 : base.NumOfSdoLayers-1);
                    int end = (bottomLayerFirst? base.NumOfSdoLayers : -1);
                    int inc = (bottomLayerFirst? 1 : -1);
                    boolean hitTarget = false;
                    for (int a = start; a != end; a += inc) {
                        if (base.SDOLayer[a] == themeTargetLayer) hitTarget = true;
                        if (hitTarget) {
                            if ( (filter == null && base.SDOLayer[a].groupName == null) ||
                                 (filter != null && filter.equals(base.SDOLayer[a].groupName)) ) {
                                base.SDOLayer[a].groupName = desc;
                            }
                        }
                    }
                    base.LayerListChangedNoRepaint();
                }
                
            } else {
                // Picking a theme also removes the layer from collapsedThemes, so its entries show
                // right away. ClearCache runs so the new theme is applied.
                themeTargetLayer.setCurrentTheme(menuText);
                themeTargetLayer.ClearCache();
                collapsedThemes.removeElement(themeTargetLayer.Name);
                base.LayerListChanged();
            }
            
        }

    }

    public void mouseClicked(MouseEvent e) {}

    


    /**
     * Sets On for every layer, including out-of-zoom ones, which a single-row click refuses to
     * toggle. Callers notify the main applet themselves.
     */
    private void setAllLayersOn(sitapplet_main base, boolean on) {
        for (int a = 0; a < base.NumOfSdoLayers; a++) {
            base.SDOLayer[a].On = on;
        }
    }


    /**
     * Called from mouseReleased when press and release are within 3 pixels, not from mouseClicked.
     * The tests run in this order: header bar, right-button popup, non-layer rows (entries and
     * groups), then the x zones of a layer row.
     */
    public void mouseClickedTol(MouseEvent e){

        // defines to which layer (target layer ) belongs the target click and theme
        // decides which action should be executed on that click
        // see drawLayerAt() for the row layout
        sitapplet_main base = getMainApplet();
        if (base == null) return;

        // Holds true from start to end and is not read afterwards.
        boolean inside = true;

        if (e.getModifiers() == MouseEvent.BUTTON3_MASK) inside = true;

        int xx = e.getPoint().x;                   
        int yy = e.getPoint().y;   

        // Clicks on the header bar hit the All on icon at (3,3) or the All off icon at the right
        // edge. There is no return here, but a y inside the header makes layerAt return -1, so
        // nothing below acts on it.
        if (drawBar && e.getModifiers() != 4) {
            if (xx >= 3 && xx <= 3+allOnImage.getWidth(this) && yy >= 3 && yy <= 3+allOnImage.getHeight(this)) {
                setAllLayersOn(base, true); 
                base.LayerListChanged();
            }
            if (xx >= getBounds().width-allOffImage.getWidth(this) && yy >= 3 && yy <= 3+allOffImage.getHeight(this)) {
                setAllLayersOn(base, false); 
                base.LayerListChanged();
            }
        }


        // A pure right-button click opens the layer popup wherever it lands and ends handling
        // here.
        if (e.getModifiers() == MouseEvent.BUTTON3_MASK) {
            layerPopup.show(this, e.getPoint().x, e.getPoint().y);
            return;
        }

        // Returns a layer index for layer rows, -g-2 for group g, and -1 for entry rows or empty
        // space.
        int ind = layerAt(e.getPoint().y, false);

        if (ind < 0) {
            int ient = -1;
            // The drag decode maps an entry row to its owning layer. For a group row it returns
            // -g-2 again, so group 1 (code -2000) gives -3 and g = 3-2 = 1. A value of -1 means
            // empty space and falls through to the return.
            ind = layerAt(e.getPoint().y, true);
            if (ind >= 0) {
                ient = entryAt(e.getPoint().y);
            } else if (ind < -1) {
                int g = ind * -1 - 2;
                layerGroup lg = (layerGroup) layerGroups.elementAt(g);
                if (e.getPoint().x >= 2 && e.getPoint().x <= GROUP_TOGGLE_MIN_X) {
                    lg.setExpanded( !lg.getExpanded() );
                    repaint();
                } else if (e.getPoint().x >= GROUP_TOGGLE_MIN_X && e.getPoint().x <= GROUP_ON_MAX_X) {
                    lg.setOn(base, !lg.isOn(base));
                    base.LayerListChanged();
                }
            }
            if (ient >= 0) {                                                    

                // Entry zones are the layer zones moved right by THEME_INDENT: 13..24 toggles the
                // entry, 41..57 (moved left by the horizontal scroll) opens the settings for that entry.
                if (e.getPoint().x >= LAYER_ON_X+THEME_INDENT && e.getPoint().x <= LAYER_ON_RIGHT+THEME_INDENT) {

                    // Flips the visibility flag of one entry of the layer's current theme; ind is
                    // the owning layer found through the drag decode.
                    boolean value = !base.SDOLayer[ind].getCurrentTheme().getEntryOn(ient);
                    base.SDOLayer[ind].getCurrentTheme().setEntryOn(ient, value);

                    base.LayerListChanged();

                } else if (e.getPoint().x >= THEME_MENU_X+THEME_INDENT
                           && e.getPoint().x <= THEME_MENU_RIGHT+THEME_INDENT+hScrollOffset ) {
                    Color bgcolor = getBackground();
                    Color textcolor = getForeground();
                    new layers_setting2 (base, base.SDOLayer[ind], bgcolor, textcolor, 
                                         entryImages, entryDescriptions, ient);
                } else if (e.getModifiers() == MouseEvent.BUTTON3_MASK) {

                    layerPopup.show(this, e.getPoint().x, e.getPoint().y);

                }
            }
            return;
        }   

        // The visibility icon does nothing for out-of-zoom layers. Turning a layer on also removes
        // it from collapsedThemes, so its theme entries reappear.
        if (e.getPoint().x >= LAYER_ON_X && e.getPoint().x <= LAYER_ON_RIGHT) {    
            if (!base.SDOLayer[ind].OutOfZoom) {
                base.SDOLayer[ind].On  = !base.SDOLayer[ind].On;
                if (base.SDOLayer[ind].On && collapsedThemes.contains(base.SDOLayer[ind].Name) ) collapsedThemes.removeElement(base.SDOLayer[ind].Name);
                base.LayerListChanged();
            }
        } else if (e.getPoint().x >= COLLAPSE_X && e.getPoint().x <= COLLAPSE_RIGHT) {  
            if (base.SDOLayer[ind].getCurrentTheme() != null) {
                if ( collapsedThemes.contains(base.SDOLayer[ind].Name) ) {
                    collapsedThemes.removeElement(base.SDOLayer[ind].Name);
                    if (!themeTouched.contains(base.SDOLayer[ind].Name)) themeTouched.addElement(base.SDOLayer[ind].Name);
                } else { 
                    collapsedThemes.addElement(base.SDOLayer[ind].Name);     
                    if (!themeTouched.contains(base.SDOLayer[ind].Name)) themeTouched.addElement(base.SDOLayer[ind].Name);
                }
                base.LayerListChangedNoRepaint();
            }
        } else if (e.getPoint().x >= THEME_MENU_X
                   && e.getPoint().x <= THEME_MENU_RIGHT) {      
            // The theme popup is rebuilt on every click. The first item is "No theme" when a named
            // theme is active, otherwise "Settings..."; a theme with an empty name counts as none.
            themePopup.removeAll();
            MenuItem mi;
            Object  ob;
            String currentThemeName = "";
            if (base.SDOLayer[ind].getCurrentTheme() != null) {
                currentThemeName = base.SDOLayer[ind].getCurrentTheme().getName();
            }
            if( !currentThemeName.equals("") ){   
                mi = new MenuItem (noThemeLabel);
            } else{                       
                mi = new MenuItem (settingsLabel);
            }

            themePopup.add (mi);
            mi.addActionListener (this);
            if (allowGroupCreation) {
                themePopup.add(mi = new MenuItem (newGroupLabel));
                mi.addActionListener (this);
            }

            // Layers... is offered only for ShapeType 5 layers of union type DWGMAP whose
            // LabelExpr or Tab is missing or empty.
            if (base.SDOLayer[ind].ShapeType == 5 && "DWGMAP".equalsIgnoreCase(base.SDOLayer[ind].UnionType)
                && (base.SDOLayer[ind].LabelExpr == null || base.SDOLayer[ind].LabelExpr.equals("")
                    || base.SDOLayer[ind].Tab == null || base.SDOLayer[ind].Tab.equals(""))
                ) {
                mi = new MenuItem(layersLabel);
                themePopup.add (mi);
                mi.addActionListener (this);
            }


            Vector themes = base.SDOLayer[ind].getThemeList();
            if( themes != null ){  
                if( themes.size() > 0 ) themePopup.addSeparator();
                for (int a = 0; a < themes.size(); a++) {
                    ob  = null;
                    // The active theme appears as a checked item, compared without regard to case.
                    if( ((String)themes.elementAt(a)).equalsIgnoreCase(currentThemeName) ) {   
                        mi = new java.awt.CheckboxMenuItem ( (String)themes.elementAt(a) , true);
                    } else {
                        mi = new MenuItem ( (String)themes.elementAt(a) );
                    }
                    themePopup.add (mi);
                    mi.addActionListener (this);
                }
            }
            // Stored before the popup shows, because actionPerformed acts on these fields when an
            // item is chosen.
            themeTargetLayer = base.SDOLayer[ind];
            themeTargetIndex = ind;
            themePopup.show (this , e.getPoint().x, e.getPoint().y);
        } else if (e.getPoint().x >= searchIconLeft && e.getPoint().x <= searchIconRight && base.SDOLayer[ind].isHilited()) {

            Dialog dial;
            if (parentFrame != null) {
                dial = new layersSearch(parentFrame, "Search result", base.SDOLayer[ind], base);
                dial.setModal(false);
            }
            else {
                dial = new layersSearch(new Frame(""), "Search result", base.SDOLayer[ind], base);
            }
            dial.show();

        } else if (e.getModifiers() == MouseEvent.BUTTON3_MASK) {
            layerPopup.show(this, e.getPoint().x, e.getPoint().y);
        } else{                      
            // Clicking elsewhere on the row clears Current on every layer. The clicked layer
            // becomes current and locks the choice, unless it already was current with the lock
            // on; in that case the click leaves no current layer while currentLayerLock stays
            // true.
            boolean wasLockedCurrent = base.SDOLayer[ind].Current && base.currentLayerLock;
            for (int a = 0; a < base.NumOfSdoLayers; a++) {
                base.SDOLayer[a].Current = false;
            }
            if( !wasLockedCurrent ) {
                base.SDOLayer[ind].Current = true;
                base.currentLayerLock = true;
            }
            base.LayerListChangedNoRepaint();
        }
    }


    public void mousePressed(MouseEvent e) { 
        // Uses the non-drag decode, so a press on an entry row stores -1 and starts no drag. Group
        // rows store -g-2 and layer rows store their index.
        pressedRow = layerAt(e.getPoint().y, false);
        dragRow = pressedRow;
        pressEvent = e;
    }

        /**
         * Acts like removing element ind1 and inserting it at ind2, shifting the layers between
         * them by one. For [A,B,C,D], moving 1 to 3 gives [A,C,D,B]. Equal indices leave the array
         * unchanged. Both indices must be inside the array.
         */
        public static void moveLayer(sitapplet_main base, int ind1, int ind2) {
                sitDisplist movedLayer = base.SDOLayer[ind1];
                if (ind2 < ind1) {
                        for (int a = ind1; a > ind2; a--) {
                                base.SDOLayer[a] = base.SDOLayer[a-1];
                        } 
                } else {
                        for (int a = ind1; a <= ind2-1; a++) {
                                base.SDOLayer[a] = base.SDOLayer[a+1];
                        } 
                }
                                base.SDOLayer[ind2] = movedLayer;
    }


    public void mouseReleased(MouseEvent e) { 

        // a release close to the press point counts as a click
        if (pressEvent != null) {
            // A press and release within 3 pixels on both axes counts as a click. The click runs
            // while pressedRow is still set, and since dragRow was never changed no move follows.
            if (Math.abs(pressEvent.getX()-e.getX()) < 3 && Math.abs(pressEvent.getY()-e.getY()) < 3) {
                mouseClickedTol(e);
            }
            pressEvent = null;
        }

        boolean toPaint = true;
        sitapplet_main base = getMainApplet();
        if (pressedRow >= 0 && dragRow >= 0 && dragRow != pressedRow) {
            if (base != null) {

                // down-up label transfer
                base.SDOLayer[pressedRow].groupName = base.SDOLayer[dragRow].groupName;

                moveLayer(base, pressedRow, dragRow);
                
                base.LayerListChanged();
                toPaint = false;
            }
        } else if (pressedRow < -1 && dragRow < -1 && dragRow != pressedRow) {
            if (base != null) {
                // Group codes fall as the group index rises, so up means the target group has a
                // higher layer index. The from-group is moved one layer at a time, once per
                // member. For F(0..1) and T(2..4), index 0 goes to 4 twice, giving T, T, T, F, F.
                // Moving down instead takes the from-group's end to T's start.
                boolean up = (dragRow < pressedRow);
                int fromGN = pressedRow*-1 - 2;
                layerGroup fromG = (layerGroup) layerGroups.elementAt(fromGN);
                int toGN = dragRow*-1 - 2;
                layerGroup toG = (layerGroup) layerGroups.elementAt(toGN);
                int toLay = toG.getStart();
                if (up) toLay = toG.getEnd();
                for (int t = fromG.getEnd(); t >= fromG.getStart(); t--) {
                    moveLayer(base, (up ? fromG.getStart() : fromG.getEnd()), toLay);
                }            
                base.LayerListChanged();
                toPaint = false;
            }
        }

        // Clearing both codes makes the next paint draw no pressed frame or drop arrow.
        pressedRow = -1;
        dragRow = -1;
        if (toPaint) repaint();  
    }

    public void mouseDragged(MouseEvent e) {
        // A layer drag follows the pointer only over layer or entry rows. Unless group creation is
        // allowed, it must also stay inside the pressed layer's group, because the groups are
        // looked up by layer index.
        if (pressedRow >= 0) {
            int ynew = e.getPoint().y;
            int n = layerAt(ynew, true);
            
            if (n != dragRow && ((n >= 0 && allowGroupCreation) || (n >= 0 && layerGroup.getGroup(layerGroups, pressedRow)
                                                                   == layerGroup.getGroup(layerGroups, n))) ) {
                dragRow = n;
                repaint();
            }
        } else if (pressedRow < -1) {
            // A group drag follows the pointer only over other group rows.
            int n = layerAt(e.getPoint().y, true);
            if (n < -1) {
                dragRow = n;
                repaint();
            }
        }
    }


    /**
     * Returns the first rectangle from the last paint that contains the point, or null.
     */
    private Rectangle hitRectAt(MouseEvent e) {
        Rectangle rc = null;
        for (int a = 0; rc == null && a < hitRects.size(); a++) {
            Rectangle rc2 = (Rectangle) hitRects.elementAt(a);
            if (rc2.contains(e.getPoint())) rc = rc2;
        }
        return rc;
    }

    /**
     * Repaints even when the hover rectangle is unchanged.
     */
    public void mouseEntered(MouseEvent e) {
        Rectangle rc = hitRectAt(e);
        if (rc != hoverRect) {
            hoverRect = rc;
            
 
        }
        repaint();
    }

    public void mouseExited(MouseEvent e) {
        if (hoverRect != null) {
            hoverRect = null;
         
            repaint();
        }
    }

    /**
     * Repaints only when the pointer moves to another rectangle. paint frames hoverRect with a
     * raised 3D box.
     */
    public void mouseMoved(MouseEvent e) {
        Rectangle rc = hitRectAt(e);
        if (rc != hoverRect) {
            hoverRect = rc;
            repaint();
        }
    }



    // row codes: (layer+1)*1000 for a layer, plus entry+1 for a theme entry, -1000*(group+1) for a group
    private int layerAt(int scrY, boolean forDrag) {
        // Rows start below the header. r = (y - headerHeight) / ROW_HEIGHT, so with a 22-pixel
        // header y = 65 gives row 2. rowKinds holds only rows drawn in the last paint, so r counts
        // from the first visible row.
        if (scrY-headerHeight < 0) return -1; 
        int r = (scrY-headerHeight)/ROW_HEIGHT;
        if (r >= rowKinds.size() || r < 0) return -1;
        Integer ob = (Integer) rowKinds.elementAt(r);
        if (forDrag) {
            return ob.intValue()/1000-1;
        }
        // Layer and group codes are whole multiples of 1000; an entry code is not, so it yields -1
        // here.
        if (ob.intValue()/1000*1000 == ob.intValue()) {
            return ob.intValue()/1000-1;
        } else {
            return -1; 
        }
    }


   
    /**
     * Takes the part of the code below 1000, minus one. Code 3002 gives entry 1 of layer 2, and a
     * plain layer code such as 3000 gives -1. Valid only for y below the header.
     */
    private int entryAt(int scrY) {
        int l = -1;
        int e = -1;
        int r = (scrY-headerHeight)/ROW_HEIGHT;
        if (r >= rowKinds.size()) return -1;
        Integer ob = (Integer) rowKinds.elementAt(r);
        l = ob.intValue()/1000;
        return ob.intValue() - l*1000 - 1;
    }


    /**
     * Clipping to the box keeps Filler's pattern or style fill inside the icon. The old clip is
     * restored before the outline is drawn. Java2D is used only when a main applet exists and
     * allows it.
     */
    private void drawPolygonIcon(Graphics g, int x, int y, int width, int height, Color lineColor, Color polyFillColor, int polyFillStyle, String patternFileName) {
        int xs[] = {x, x+width, x+width, x};
        int ys[] = {y, y, y+height, y+height};
        Polygon pol = new Polygon(xs, ys, 4);
        Vector vec = new Vector();
        vec.addElement(pol);
        Rectangle rc = new Rectangle(x, y, width, height);
        Shape old = g.getClip();
        g.clipRect(x, y, width, height);
        sitapplet_main base = getMainApplet();
        Filler.FillPolygons(base != null ? base.canIUseJava2D() : false, polyFillStyle, polyFillColor, false, g, rc, vec, false, true, base, patternFileName);
        g.setClip(old);
        g.setColor(lineColor);
        g.drawRect(x, y, width, height); 
    }


    
    /**
     * Draws three strokes through the thirds of the box. With a width of 12 the x stops are x,
     * x+4, x+8 and x+12, alternating between the bottom and top edges.
     */
    private void drawLineIcon(Graphics g, int x, int y, int width, int height, Color lineColor) {
        g.setColor(lineColor);
        g.drawLine(x, y, x+width/3, y+height);
        g.drawLine(x+width/3, y+height, x+width/3*2, y);
        g.drawLine(x+width/3*2, y, x+width, y+height);
    }


    /**
     * Picture points prefer the thumbnail drawn at its natural size. Next comes the full image
     * capped at ICON_SIZE on each side, and last a circle with a dot. Both pictures are resolved
     * against the document base. Unknown point types draw a cross.
     */
    private void drawPointIcon(Graphics g, int x, int y, int width, int height, Color lineColor, int ptType, String pointImage, String pointImageThumb) {
        int cx = x+width/2;
        int cy = y+height/2;
        g.setColor(lineColor);
        if (ptType == LayerParams.SIT_PTCIRCLE) {  									
            g.drawOval(cx-3, cy-3, 5, 5);
        } else if (ptType == LayerParams.SIT_PTSMALLCIRCLE) {
            g.drawOval (cx-1, cy-1, 1, 1);	
        } else if (ptType == LayerParams.SIT_PTPENDOT) {
            g.drawOval    (cx-1, cy-1, 5, 5);
            g.fillOval    (cx-1, cy-1, 5, 5);
        } else if (ptType == LayerParams.SIT_PTPICTURE) {
            if (pointImageThumb != null && !pointImageThumb.equals("")) {
                g.drawImage (getImage(getDocumentBase(), pointImageThumb), x, y, this);
            } else if (pointImage != null && !pointImage.equals("")) {
                Image img = getImage(getDocumentBase(), pointImage);
                g.drawImage(img, x, y, Math.min(img.getWidth(this), ICON_SIZE), Math.min(img.getHeight(this), ICON_SIZE), this);
            } else {
                g.drawOval(cx-3, cy-3, 5, 5);
                g.drawOval(cx-1, cy-1, 1, 1);
            }
        } else {
            Drawer.DrawCross(g, cx, cy);
        }
    }


    /**
     * Returns false when the row is scrolled above the list or, on screen, falls below the bottom
     * edge. The caller then records no rowKinds code but still counts the row.
     */
    private boolean drawThemeEntry(Graphics g, int currRow, sitDisplist layer, ThemeDef theme, int a) {
        currRow -= scrollOffset;
        if (currRow < 0) return false; 
        Rectangle rc = getBounds();
        int y = ROW_HEIGHT*currRow + headerHeight;
        if (paintMode == MODE_SCREEN && y > rc.height) return false; 
        // Entry toggles are drawn on screen and in copy mode, only for layers that are on and in
        // zoom, and each one adds a hit rectangle.
        if (paintMode != MODE_EXPORT) {
            if (layer.On && !layer.OutOfZoom) {
                if (theme.getEntryOn(a)) {                     
                    g.drawImage(onImage, LAYER_ON_X+THEME_INDENT, y+ROW_BASELINE-onImage.getHeight(this), this);
                }
                else {
                    g.drawImage(offImage, LAYER_ON_X+THEME_INDENT, y+ROW_BASELINE-onImage.getHeight(this), this);
                }
                hitRects.addElement(new Rectangle(LAYER_ON_X+THEME_INDENT, y+ROW_BASELINE-onImage.getHeight(this), onImage.getWidth(this), onImage.getHeight(this)));
            }
        }

        Font fnt = g.getFont();                  
        g.setFont(new Font(strFont,Font.ITALIC,10));
        g.setColor(Color.black);
        FontMetrics fm = g.getFontMetrics();
        // A child Graphics clips the text to its own width. On screen it is widened for the
        // properties icon, and the text moves right by ICON_SIZE to clear that icon. Both shift by
        // hScrollOffset.
        Graphics ggg = g.create(THEME_MENU_X+THEME_INDENT, y+(ROW_BASELINE-fm.getAscent())/2, 
                           fm.stringWidth(theme.getEntryDescription(a))+((paintMode != MODE_SCREEN) ? 0 : 10+themePropImage.getWidth(this)+4),
                           fm.getAscent()+fm.getDescent());

        // Records how far this row overruns the visible width minus the scrollbar strip, plus a
        // 5-pixel margin. A positive maximum makes paint show the horizontal scrollbar.
        maxRowWidth = Math.max(maxRowWidth, 5+(fm.stringWidth(theme.getEntryDescription(a))+THEME_MENU_RIGHT+10+themePropImage.getWidth(this)+4)-(getBounds().width-ICON_SIZE));
        if (paintMode == MODE_SCREEN) {
            ggg.drawImage (themePropImage, hScrollOffset, 0, this);                   
            hitRects.addElement(new Rectangle(THEME_MENU_X+THEME_INDENT+hScrollOffset, y+(ROW_BASELINE-fm.getAscent())/2, themePropImage.getWidth(this), themePropImage.getHeight(this)));
        }
        ggg.drawString(theme.getEntryDescription(a), hScrollOffset + ((paintMode != MODE_SCREEN) ? 0 : ICON_SIZE), fm.getAscent());
        ggg.dispose();
        g.setFont(fnt);                                           

        // Entry style values are converted through Long.valueOf and used as 1-based palette
        // indices, so a color value of 1 picks ColorPalette[0]. Types outside 0 to 3 draw no entry
        // icon.
        switch (layer.ShapeType) {
        case 0:
            drawPolygonIcon (g, COLLAPSE_X+THEME_INDENT, y+ROW_BASELINE-10, 12, 10, LayerParams.ColorPalette[Long.valueOf(theme.getEntryLineColor(a)).intValue()-1], 
                        LayerParams.ColorPalette[Long.valueOf(theme.getEntryPolyFillColor(a)).intValue()-1], Long.valueOf(theme.getEntryPolyFillStyle(a)).intValue(),
                             theme.getEntryPointImage(a));
            break; 
        case 1:
        case 2:
            drawPointIcon (g, COLLAPSE_X+THEME_INDENT, y+ROW_BASELINE-10, 12, 10, LayerParams.ColorPalette[Long.valueOf(theme.getEntryLineColor(a)).intValue()-1]
                             , Long.valueOf(theme.getEntryPointStyle(a)).intValue(), theme.getEntryPointImage(a), theme.getEntryPointImageThumbnail(a));
            break;
        case 3:
            drawLineIcon (g, COLLAPSE_X+THEME_INDENT, y+ROW_BASELINE-10, 12, 10, LayerParams.ColorPalette[Long.valueOf(theme.getEntryLineColor(a)).intValue()-1]);
            break;
        }

        return true;
    }


    /**
     * On screen, draws a sunken frame around the entry rows, shortened by the part that scrolls
     * above the header. With a 22-pixel header, y = 2 and three rows, the height drops from 60 to
     * 40 and the frame starts at 23. Copy and export draw a plain gray box, since scrollOffset is
     * 0 there.
     */
    private void drawThemeFrame(Graphics g, int currRow, ThemeDef theme) {
        int y = ROW_HEIGHT*(currRow-scrollOffset)+headerHeight;
        if (paintMode == MODE_SCREEN) {
            g.setColor(getBackground());
            int height = ROW_HEIGHT*theme.getNumEntries();
            if (y+height > headerHeight) {
                if (y <= headerHeight) height += (y-headerHeight);
                g.draw3DRect (THEME_INDENT, Math.max(y, headerHeight+1), getBounds().width-1, height, false);
            }
        } else {
            g.setColor(new Color(192,192,192));
            g.drawRect (THEME_INDENT, y, getBounds().width-1, ROW_HEIGHT*theme.getNumEntries());
        }
    }


   

    /**
     * Uses the same visibility test as layer rows. The icons sit at x 2 and GROUP_TOGGLE_MIN_X,
     * which matches the zones mouseClickedTol tests. inactive frames the pressed group, and
     * dragArrow marks the drop target.
     */
    private boolean drawGroupRow(sitapplet_main base, layerGroup g, Graphics gr, int currRow, boolean inactive, boolean dragArrow) {
        currRow -= scrollOffset;
        if (currRow < 0) return false; 
        Rectangle rc = getBounds();
        int y = ROW_HEIGHT*currRow + headerHeight;
        if (paintMode == MODE_SCREEN && y > rc.height) return false; 
        gr.setColor (getForeground()); 
        gr.drawLine(0, y, getBounds().width-1, y);
        gr.drawLine(0, y+ROW_HEIGHT, getBounds().width-1, y+ROW_HEIGHT);
        FontMetrics fm = gr.getFontMetrics();
        maxRowWidth = Math.max(maxRowWidth, 5+(fm.stringWidth(g.getName())+GROUP_ON_MAX_X)-(getBounds().width-ICON_SIZE));
        Graphics ggg = gr.create(GROUP_ON_MAX_X, y+(ROW_BASELINE-fm.getAscent())/2, fm.stringWidth(g.getName()), fm.getAscent()+fm.getDescent());
        ggg.drawString(g.getName(), hScrollOffset, fm.getAscent());
        ggg.dispose();
                gr.drawImage ( g.getExpanded() ? reduceImage : expandImage, 2, y+ROW_BASELINE-expandImage.getHeight(this), this);
                hitRects.addElement(new Rectangle(2, y+ROW_BASELINE-reduceImage.getHeight(this), reduceImage.getWidth(this), reduceImage.getHeight(this)));
                gr.drawImage ( g.isOn(base) ? onImage : offImage, GROUP_TOGGLE_MIN_X, y+ROW_BASELINE-onImage.getHeight(this), this);
        hitRects.addElement(new Rectangle(GROUP_TOGGLE_MIN_X, y+ROW_BASELINE-onImage.getHeight(this), onImage.getWidth(this), onImage.getHeight(this)));
        if (inactive) {
            gr.setColor(Color.red);
            gr.drawRoundRect(1, y+1, getBounds().width-1-2, ROW_HEIGHT-3, 8, 8);
            gr.setColor (Color.black);
            gr.drawRoundRect(0, y, getBounds().width-1, ROW_HEIGHT-1, 8, 8);
        }
        if (dragArrow) {
            int arrowY = y;
            // Group codes fall as the group index rises, so the tests here are the reverse of
            // drawLayerRow's. With bottom-first order, a target group later in the array is drawn
            // lower, and the arrow goes on its bottom edge.
            if (bottomLayerFirst) {
                if (dragRow < pressedRow) {
                    arrowY += ROW_HEIGHT-2;
                }
            } else {    
                if (dragRow > pressedRow) {
                    arrowY += ROW_HEIGHT-2;
                }
            }                    
            gr.setColor(Color.red);
            gr.drawLine (0, arrowY, getBounds().width, arrowY);
            gr.setColor(Color.black);
                        gr.drawLine(0, arrowY-1, getBounds().width, arrowY-1);
                        gr.drawLine(0, arrowY+1, getBounds().width, arrowY+1);
        }
        return true;
    }


    private boolean drawLayerRow(sitapplet_main base, Graphics gr,  int currRow,  sitDisplist layer, layerGroup g, boolean inactive, boolean dragArrow) {
        currRow -= scrollOffset;
        if (currRow < 0) return false; 
        Rectangle rc = getBounds();
        int y = ROW_HEIGHT*currRow + headerHeight;
        if (paintMode == MODE_SCREEN && y > rc.height) return false; 

        // The current layer gets a double frame on screen. The outer ring is black while
        // currentLayerLock is set and light gray otherwise.
        if (layer.Current && paintMode == MODE_SCREEN) {

            if (getBackground().equals (Color.white)) {              
                gr.setColor (Color.lightGray);
            } else {
                gr.setColor (Color.white);
            }
            gr.drawRoundRect(1, y+1, getBounds().width-1-2, ROW_HEIGHT-3, 8, 8);
            if (base.currentLayerLock) {
                gr.setColor (Color.black);
            } else {
                gr.setColor (Color.lightGray);
            }

            gr.drawRoundRect(0, y, getBounds().width-1, ROW_HEIGHT-1, 8, 8);
        }
        // Grouped layers get a vertical line through the visibility icon column, linking them to
        // their group header.
        if (g != null) {
            gr.setColor(getForeground());
            gr.drawLine(LAYER_ON_X+onImage.getWidth(this)/2, y, LAYER_ON_X+onImage.getWidth(this)/2, y+ROW_HEIGHT);
        }
        // Painting also updates collapsedThemes: shown layers expand and hidden ones collapse.
        // Layers in themeTouched are skipped, because the user set their state by hand.
        if (paintMode == MODE_SCREEN) {
            // draw visibility icon
            if (layer.On && !layer.OutOfZoom) {
                if (layer.errorLoading()) {
                    gr.drawImage(wrongImage, LAYER_ON_X, y+ROW_BASELINE-onImage.getHeight(this), this);
                } else {
                    gr.drawImage(onImage, LAYER_ON_X, y+ROW_BASELINE-onImage.getHeight(this), this);
                }
                if (collapsedThemes.contains(layer.Name) && !themeTouched.contains(layer.Name)) collapsedThemes.removeElement(layer.Name);
            }
            else {
                gr.drawImage(offImage, LAYER_ON_X, y+ROW_BASELINE-offImage.getHeight(this), this);
                if (!collapsedThemes.contains(layer.Name) && !themeTouched.contains(layer.Name)) collapsedThemes.addElement(layer.Name);
            }

            hitRects.addElement(new Rectangle(LAYER_ON_X, y+ROW_BASELINE-onImage.getHeight(this), onImage.getWidth(this), onImage.getHeight(this)));
        }
        // The slot holds the collapse toggle when a theme is active, otherwise a shape icon. For
        // type 5, a line color value of 0 falls back to fixed palette entries for the outline and
        // the zigzag.
        if (layer.getCurrentTheme() != null) {   
            if ( !collapsedThemes.contains(layer.Name) ) {
                gr.drawImage (reduceImage, COLLAPSE_X, y+ROW_BASELINE-reduceImage.getHeight(this), this);
            }else {
                gr.drawImage (expandImage, COLLAPSE_X, y+ROW_BASELINE-expandImage.getHeight(this), this);
            }
            hitRects.addElement(new Rectangle(COLLAPSE_X, y+ROW_BASELINE-reduceImage.getHeight(this), reduceImage.getWidth(this), reduceImage.getHeight(this)));
        }else{       
            switch(layer.ShapeType){  
                case 0:                                                                              
                    drawPolygonIcon (gr, COLLAPSE_X, y+ROW_BASELINE-10, 12, 10, LayerParams.ColorPalette[layer.getLineColor()-1], 
                                     LayerParams.ColorPalette[layer.getFillColor()-1], layer.getFillPolygonStyle(), layer.PointImage);
                    break; 
                case 1:
                case 2:
                    drawPointIcon (gr, COLLAPSE_X, y+ROW_BASELINE-10, 12, 10, LayerParams.ColorPalette[layer.getLineColor()-1],
                                   layer.PtType, layer.PointImage, layer.PointImageThumbnail);
                    break;
                case 3:
                    drawLineIcon (gr, COLLAPSE_X, y+ROW_BASELINE-10, 12, 10, LayerParams.ColorPalette[layer.getLineColor()-1]);
                    break;
                case 4:
                    gr.drawImage(photoImage, COLLAPSE_X, y+ROW_BASELINE-photoImage.getHeight(this), this);
                    break;
                case 5:
                    int clineColor = layer.getLineColor()-1;
                    drawPolygonIcon (gr, COLLAPSE_X, y+ROW_BASELINE-10, 12, 10, LayerParams.ColorPalette[clineColor >= 0 ? clineColor : 2], LayerParams.ColorPalette[layer.getFillColor()-1], 0, null);
                    drawLineIcon (gr, COLLAPSE_X, y+ROW_BASELINE-10, 12, 10, LayerParams.ColorPalette[clineColor >= 0 ? clineColor : 0]);
                    break;
                case 6:
                    gr.drawImage(mapServerImage, COLLAPSE_X, y+ROW_BASELINE-mapServerImage.getHeight(this), this);
                    break;
            }
        }

        if (paintMode == MODE_SCREEN) {
            // The theme menu icon changes when the layer has themes. Both variants add the same
            // click zone.
            if (layer.hasThemes) {
                gr.drawImage (themePlusImage, THEME_MENU_X, y+ROW_BASELINE-themeImage.getHeight(this), this);                
                hitRects.addElement(new Rectangle(THEME_MENU_X, y+ROW_BASELINE-themeImage.getHeight(this), themePlusImage.getWidth(this), themePlusImage.getHeight(this)));
            } else {
                gr.drawImage (themeImage, THEME_MENU_X, y+ROW_BASELINE-themeImage.getHeight(this), this);                
                hitRects.addElement(new Rectangle(THEME_MENU_X, y+ROW_BASELINE-themeImage.getHeight(this), themeImage.getWidth(this), themeImage.getHeight(this)));
            }
        }

        if (layer.OutOfZoom) {
            gr.setColor(Color.red);                                
        } else {
            gr.setColor(getForeground()); 
        }

        // The label gets the active theme name in parentheses and turns red for out-of-zoom
        // layers.
        String label = layer.Name;
        if (layer.getCurrentTheme() != null) {
            label += (" ("+layer.getCurrentTheme().getName()+")");
        }

        FontMetrics fm = gr.getFontMetrics();
        Graphics ggg = gr.create(LABEL_X, y+(ROW_BASELINE-fm.getAscent())/2, fm.stringWidth(label), fm.getAscent()+fm.getDescent());
        maxRowWidth = Math.max(maxRowWidth, 5+(fm.stringWidth(label)+LABEL_X)-(getBounds().width-ICON_SIZE));
        ggg.drawString(label, hScrollOffset, fm.getAscent());
        ggg.dispose();

        // This hit rectangle runs to the panel width, so hovering anywhere right of LABEL_X frames
        // the whole label strip.
        hitRects.addElement(new Rectangle(LABEL_X, y+(ROW_BASELINE-fm.getAscent())/2, getBounds().width, fm.getAscent()+fm.getDescent()));

                // The search icon position depends only on the panel width, so every row writes
                // the same bounds, which mouseClickedTol later reads. The icon itself is drawn
                // only for highlighted layers on screen.
                searchIconLeft = getBounds().width-ICON_SIZE-searchImage.getWidth(this);
                searchIconRight = searchIconLeft + searchImage.getWidth(this);
                if (layer.isHilited() && paintMode == MODE_SCREEN) {
                        Color oldColor = gr.getColor();
                        gr.setColor(layer.hiliteColor != null ? layer.hiliteColor : base.HiliteColor);
                        gr.drawRect(searchIconLeft-1, y+ROW_BASELINE-themeImage.getHeight(this)-1, searchImage.getWidth(this)+2, searchImage.getHeight(this)+2);
                        gr.drawImage(searchImage, searchIconLeft, y+ROW_BASELINE-themeImage.getHeight(this), this);
                        gr.setColor(oldColor);
                }

        if (inactive) {
            gr.setColor(Color.red);
            gr.drawRoundRect(1, y+1, getBounds().width-1-2, ROW_HEIGHT-3, 8, 8);
            gr.setColor (Color.black);
            gr.drawRoundRect(0, y, getBounds().width-1, ROW_HEIGHT-1, 8, 8);
        }
        if (dragArrow) {
            int arrowY = y;
            // With bottom-first order, dragging to a higher index draws the arrow on the target's
            // bottom edge, where moveLayer will place the dropped layer.
            if (bottomLayerFirst) {
                if (dragRow > pressedRow) {
                    arrowY += ROW_HEIGHT-2;
                }
            } else {    
                if (dragRow < pressedRow) {
                    arrowY += ROW_HEIGHT-2;
                }
            }                    
            gr.setColor(Color.red);
            gr.drawLine (0, arrowY, getBounds().width, arrowY);
            gr.setColor(Color.black);
            gr.drawLine(0, arrowY-1, getBounds().width, arrowY-1);
            gr.drawLine(0, arrowY+1, getBounds().width, arrowY+1);
        }
        return true;
    }
    

    
    /**
     * Draws the same shape icon the list uses, at any position and size. It needs a main applet
     * and a valid index, because neither is checked.
     */
    public void drawLayerIconOnGraphic (int layerIndex, Graphics g, int x, int y, int width, int height) { 
        sitapplet_main base = getMainApplet();
        LayerParams layer = base.SDOLayer[layerIndex];

        switch(layer.ShapeType){
        case 0: 
            drawPolygonIcon (g, x, y, width, height, LayerParams.ColorPalette[layer.getLineColor()-1],
                             LayerParams.ColorPalette[layer.getFillColor()-1], layer.getFillPolygonStyle(), layer.PointImage);
            break;
        case 1:
        case 2:
            drawPointIcon (g, x, y, width, height, LayerParams.ColorPalette[layer.getLineColor()-1],
                           layer.PtType, layer.PointImage, layer.PointImageThumbnail);
            break;
        case 3:
            drawLineIcon (g, x, y, width, height, LayerParams.ColorPalette[layer.getLineColor()-1]);
            break;
        case 4: 
            g.drawImage(photoImage, x, y, this);
            break;
        case 5:
            int clineColor = layer.getLineColor()-1;
            drawPolygonIcon(g, x, y, width, height, LayerParams.ColorPalette[clineColor >= 0 ? clineColor : 2], LayerParams.ColorPalette[layer.getFillColor()-1], 0, null);
            drawLineIcon(g, x, y, width, height, LayerParams.ColorPalette[clineColor >= 0 ? clineColor : 0]);
            break;
        case 6:
            g.drawImage(mapServerImage, x, y, this);
            break;
        }
    }

    /**
     * themeIndex selects a name from the layer's theme list, and entryIndex one entry of that
     * theme. Only shape types 0 to 3 draw anything.
     */
    public void drawThemeIconOnGraphic (int layerIndex, int themeIndex, int entryIndex, Graphics g, int x, int y, int width, int height) {
        sitapplet_main base = getMainApplet();
        LayerParams layer = base.SDOLayer[layerIndex];
        String themeName = layer.getThemeList().elementAt(themeIndex).toString();
        ThemeDef theme = layer.getTheme(themeName);                          

        switch(layer.ShapeType){
        case 0:
            drawPolygonIcon (g, x, y, width, height, LayerParams.ColorPalette[Long.valueOf(theme.getEntryLineColor(entryIndex)).intValue()-1]
                        , LayerParams.ColorPalette[Long.valueOf(theme.getEntryPolyFillColor(entryIndex)).intValue()-1],
                             Long.valueOf(theme.getEntryPolyFillStyle(entryIndex)).intValue(), theme.getEntryPointImage(entryIndex));
            break;
        case 1:
        case 2:
            drawPointIcon (g, x, y, width, height, LayerParams.ColorPalette[Long.valueOf(theme.getEntryLineColor(entryIndex)).intValue()-1]
                             , Long.valueOf(theme.getEntryPointStyle(entryIndex)).intValue(), theme.getEntryPointImage(entryIndex), theme.getEntryPointImageThumbnail(entryIndex));
            break;
        case 3:
            drawLineIcon (g, x, y, width, height, LayerParams.ColorPalette[Long.valueOf(theme.getEntryLineColor(entryIndex)).intValue()-1]);
            break;
        }
    }


    /**
     * Skips the default clearing because paint covers the whole area from its offscreen buffer on
     * screen.
     */
    public void update(Graphics g) {
        paint(g);
    }


    
    public void paint(Graphics gr){   

        // Each pass resets maxRowWidth, hitRects and rowKinds, because row drawing refills them
        // for the mouse handlers.
        maxRowWidth = 0;
        

        if (!groupsBuilt) {
            sitapplet_main base = getMainApplet();
            if (base != null) {
                buildGroups(base);
            }
        }

        hitRects = new Vector();

        boolean applet = this instanceof Applet;

        Image bufferImg = null;

        // Only screen mode double-buffers; copy and export draw straight onto the Graphics they
        // are given. bufferGfx keeps the target for the final blit.
        if (paintMode == MODE_SCREEN) bufferImg = createImage(getBounds().width, getBounds().height);
        Graphics bufferGfx = gr;
        if (bufferImg != null) gr = bufferImg.getGraphics();

        
        if (paintMode == MODE_SCREEN) super.paint(gr);
        
        // When the panel is not an Applet instance, the clip keeps rows out of the scrollbar
        // strips.
        if (!applet && paintMode == MODE_SCREEN) {
            gr.setClip(0, 0, getBounds().width-ICON_SIZE, getBounds().height-ICON_SIZE);
        }
        rowKinds = new Vector();

        sitapplet_main base = getMainApplet();

        rowCount = 0;
        if (base != null) {


            gr.setFont(new Font(strFont,Font.PLAIN,10));

            if (drawBar) {
                int wid = allOnImage.getWidth(this);
                int hei = allOnImage.getHeight(this);
                gr.drawImage(allOnImage, 3, 3, this);
                gr.drawString(getLocalizedString("sitapplet_layers.allOn", "All on"), 3+wid, 3+hei);
                int xx0 = getBounds().width-wid;
                gr.drawImage(allOffImage, xx0, 3, this);
                String off = getLocalizedString("sitapplet_layers.allOff", "All off");
                FontMetrics fm = gr.getFontMetrics();
                gr.drawString(off, xx0-fm.stringWidth(off)-3, 3+hei);
                gr.drawLine(0, 3+hei+2, getBounds().width, 3+hei+2);
            }

            // Top-first order walks from the last index with reverse set, so drawLayerAt compares
            // each layer with the next index to find where a group starts.
            if (bottomLayerFirst) {
                for (int a = 0; a < base.NumOfSdoLayers; a++) drawLayerAt(base, a, gr, false);
            } else {
                for (int a = base.NumOfSdoLayers-1; a >= 0; a--) drawLayerAt(base, a, gr, true);
            }

            // rowCount also counts rows scrolled out of view, so "Empty" appears only when no row
            // exists at all.
            if (rowCount <= 0) {
                gr.drawString (getLocalizedString("sitapplet_layers.empty", "Empty"), 0, ROW_BASELINE+headerHeight);
            }

            if (hoverRect != null) {
                gr.setColor(getBackground());
                gr.draw3DRect(hoverRect.x, hoverRect.y, hoverRect.width, hoverRect.height, true);
            }
        }


        gr.setColor(getBackground());
        gr.fillRect(getBounds().width-ICON_SIZE, getBounds().height-ICON_SIZE, ICON_SIZE, ICON_SIZE);


        // The horizontal maximum is the overflow divided by 4, since adjustmentValueChanged
        // multiplies the value by 4. A 37-pixel overflow gives a maximum of 9, or up to 36 pixels
        // of shift. Outside an Applet the bar is always shown.
        if (!applet && maxRowWidth <= 0) maxRowWidth = 4;
        if (maxRowWidth > 0) {
            hScrollbar.setMaximum(maxRowWidth/4);  
            hScrollbar.setBounds(0, getBounds().height-ICON_SIZE, getBounds().width-ICON_SIZE, ICON_SIZE);
            hScrollbar.setVisible(true);
        } else {
            hScrollOffset = 0;
            hScrollbar.setVisible(false);
        }

        // The vertical range is counted in rows, including hidden ones, and its value follows
        // scrollOffset.
        if (rowCount > 0 && myscrollbar.getMaximum() != rowCount) {
            myscrollbar.setMaximum(rowCount);  
        }
        if (myscrollbar.getValue() != scrollOffset) {
            myscrollbar.setValue(scrollOffset);
        }
        // The vertical bar starts below the header and gets shorter by ICON_SIZE while the
        // horizontal bar is shown.
        myscrollbar.setBounds(getBounds().width-ICON_SIZE, headerHeight, ICON_SIZE, getBounds().height-headerHeight-(maxRowWidth>0?ICON_SIZE:0));
        if (bufferImg != null) {
            gr.dispose();
            bufferGfx.drawImage(bufferImg, 0, 0, this);
        }
    }


    /**
     * Draws up to three kinds of rows for one layer: a group header if the layer starts its group
     * in display order, the layer row, and its theme entries. Every row bumps rowCount, but only
     * visible rows add a rowKinds code.
     */
    private void drawLayerAt(sitapplet_main base, int a, Graphics gr, boolean reverse) {
        boolean toDraw = true;
        if (paintMode != MODE_EXPORT) {
            // When the main applet has no width yet, OutOfZoom is cleared so layers are still
            // listed.
            if (base.getBounds().width <= 0) {
                base.SDOLayer[a].OutOfZoom = false;
            }
            boolean showAlways = (base.SDOLayer[a].OutOfZoom && base.SDOLayer[a].OutOfZoom && base.SDOLayer[a].AlwaysListed);
            // On screen, the list holds in-zoom layers plus those marked AlwaysListed. Copy mode
            // keeps only layers that are on and in zoom. Export skips this filter, so it lists
            // every layer.
            toDraw = (!base.SDOLayer[a].OutOfZoom || showAlways) && (paintMode == MODE_SCREEN || base.SDOLayer[a].On);
            toDraw = toDraw && (paintMode == MODE_SCREEN || !base.SDOLayer[a].OutOfZoom);
        }
        layerGroup lg = layerGroup.getGroup(layerGroups, a);
        // A header is drawn when this layer is first in display order or the previous displayed
        // layer is in another group. Outside screen mode, the group must also be on.
        if (lg != null
            && ((a == (reverse ? base.NumOfSdoLayers-1 : 0)) || lg != layerGroup.getGroup(layerGroups, a+(reverse ? 1 : -1))) 
            && (paintMode != MODE_SCREEN ? lg.isOn(base) : true) 
            ) { 
            int gnLoc = layerGroup.getGroupIndex(layerGroups, a);
            if (gnLoc >= 0) {
                // The group's row code -g-2 is compared with pressedRow and dragRow to mark the
                // pressed group and the drop target.
                boolean dragArrow = ((gnLoc*-1-2) == dragRow && pressedRow != dragRow);
                if (drawGroupRow(base, lg, gr, rowCount, (gnLoc*-1-2) == pressedRow, dragArrow)) {
                    rowKinds.addElement(new Integer(-1000*(gnLoc+1)));
                }
                rowCount++;
            }
        }
        // Layers inside a collapsed group add no rows of their own.
        if (toDraw
            && (lg == null || lg.getExpanded())
            ) {
            boolean dragArrow = (a == dragRow && pressedRow != dragRow);
            if (drawLayerRow( base, gr, rowCount, base.SDOLayer[a], lg, (a == pressedRow && pressedRow != dragRow), dragArrow )) {
                rowKinds.addElement(new Integer((a+1)*1000));
            }
            rowCount++;
            // Entries follow only when a theme is active and the layer is not collapsed. The frame
            // is drawn first so the entry icons land on top.
            if( base.SDOLayer[a].getCurrentTheme() != null && !collapsedThemes.contains(base.SDOLayer[a].Name) ) {
                ThemeDef currTheme = base.SDOLayer[a].getCurrentTheme();
                drawThemeFrame( gr, rowCount, currTheme );
                for (int b = 0; b < currTheme.getNumEntries(); b++) {
                    if (drawThemeEntry( gr, rowCount, base.SDOLayer[a], currTheme, b)) {
                        rowKinds.addElement(new Integer((a+1)*1000+(b+1)));
                    }
                    rowCount++;
                }
            }
        }
    }




    /**
     * Returns the Tab of the last current layer, or "" when none is current. The next three
     * getters scan the same way, while getCurrentLayerIndex returns the first current index or -1.
     * All of them need a main applet.
     */
    public String getCurrentLayerTable() { 
        String table = "";
        sitapplet_main base = getMainApplet();
        for(int indx = 0;indx < base.NumOfSdoLayers;indx++) {
            if( base.SDOLayer[indx].Current ) table = base.SDOLayer[indx].Tab;
        }
        return table;
    }


    public String getCurrentLayerShape() { 
        String shape = "";
        sitapplet_main base = getMainApplet();
        for (int indx = 0; indx < base.NumOfSdoLayers; indx++) {
            if( base.SDOLayer[indx].Current ) shape = base.SDOLayer[indx].Shape;
        }
        return shape;
    }


    public int getCurrentLayerType() {
        int type = -1;
        sitapplet_main base = getMainApplet();
        for (int indx = 0; indx < base.NumOfSdoLayers; indx++) {
            if (base.SDOLayer[indx].Current) type = base.SDOLayer[indx].ShapeType;
        }
        return type;
    }


    public String getCurrentLayerName() {
        String name = "";
        sitapplet_main base = getMainApplet();
        for (int indx = 0; indx < base.NumOfSdoLayers; indx++) {
            if (base.SDOLayer[indx].Current) name = base.SDOLayer[indx].Name;
        }
        return name;
    }


    public int getCurrentLayerIndex() {
        sitapplet_main base = getMainApplet();
        for (int indx = 0; indx < base.NumOfSdoLayers; indx++) {
            if( base.SDOLayer[indx].Current ) return indx;
        }
        return -1;
    }



    /**
     * Each paint of the main map repaints the list, so visibility and zoom changes show up.
     */
    public void sitevent_Painting (sitapplet_main base, Graphics gr) {
        repaint();
    }


    /**
     * Passes -1 where a click on a theme entry passes that entry's index.
     */
    public void showSettings(int layerInd) {
        sitapplet_main base = getMainApplet();
        if (base == null) return;

        Color bgcolor = getBackground();
        Color textcolor = getForeground();
        new layers_setting2 (base, base.SDOLayer[layerInd], bgcolor, textcolor, entryImages, entryDescriptions, -1);
    }
    


    

    public void paintOnGraphics(Graphics gr) {
        paintOnGraphics(gr, false);
    }
    



    /**
     * Renders every row from the top with the chosen mode, then restores the scroll position and
     * screen mode and repaints the panel. Copy mode omits interactive icons; export mode also
     * lists layers that are off.
     */
    public void paintOnGraphics (Graphics gr, boolean isExport) {
        paintMode = isExport ? MODE_EXPORT : MODE_COPY;
        int savedOffset = scrollOffset;
        scrollOffset = 0;
        paint(gr);
        scrollOffset = savedOffset;
        paintMode = MODE_SCREEN;
        repaint();
    }


    public void setParentFrame(java.awt.Frame frame) {
        parentFrame = frame;
    }


    
    /**
     * The vertical value is a row offset. The horizontal value times 4, negated, becomes the pixel
     * shift added to all row text.
     */
    public void adjustmentValueChanged (AdjustmentEvent e) {
        if (e.getSource() == myscrollbar) {
            scrollOffset = e.getValue();
        } else {
            hScrollOffset = -e.getValue()*4;
        }
        repaint();
    }


    public void sitevent_ViewChanged (sitapplet_main base) {
        super.sitevent_ViewChanged(base);
    }


    public void sitevent_Drawing (sitapplet_main base, Graphics gr, boolean isExport) {
        super.sitevent_Drawing(base, gr, isExport);
    }


    /**
     * Only the flag changes here; the new order takes effect when the main applet reports the list
     * change and the panel repaints.
     */
    public void itemStateChanged (ItemEvent e) {
        if (e.getSource() == bottomFirstItem) {
            bottomLayerFirst = bottomFirstItem.getState();
            getMainApplet().LayerListChanged();
        }
    }


    /**
     * Row codes from layerAt: a layer index of 0 or more, -g-2 for group g, or -1 for nothing.
     */
    private int pressedRow = -1;     
    private int dragRow = -1;
    // horizontal positions within a row; theme entries are shifted right by THEME_INDENT
    private final int THEME_INDENT = 10;   
    private final int LAYER_ON_X = 3;    
    private final int LAYER_ON_RIGHT = 14;   
    /**
     * Click zones in x. The visibility icon spans LAYER_ON_X to LAYER_ON_RIGHT, the collapse or
     * shape icon COLLAPSE_X to COLLAPSE_RIGHT, and the theme menu THEME_MENU_X to
     * THEME_MENU_RIGHT, all before the label at LABEL_X.
     */
    private final int COLLAPSE_X = 17 ;   
    private final int COLLAPSE_RIGHT = 29;  
    private final int THEME_MENU_X = 31;   
    private final int THEME_MENU_RIGHT = 47;               
    /**
     * Starting with right below left means no x can fall in the search zone until a row has been
     * painted.
     */
    private int searchIconLeft = 0; 
    private int searchIconRight = -1;
    private final int LABEL_X = 48; 
    /**
     * Icons are bottom-aligned to y plus ROW_BASELINE inside each ROW_HEIGHT row.
     */
    private final int ROW_HEIGHT = 20;
    private final int ROW_BASELINE = 16;
    private int rowCount = 0;
    private boolean bottomLayerFirst = true;
    private boolean drawBar = false;
    private boolean allowGroupCreation = false;

    /**
     * One code per row drawn in the last paint, in screen order from the first visible row.
     */
    private Vector rowKinds = null;            
    /**
     * Names of layers whose theme entries are hidden. themeTouched holds the names the user
     * toggled by hand, which painting no longer collapses or expands automatically.
     */
    private Vector collapsedThemes = new Vector();
    private Vector themeTouched = new Vector();
    private PopupMenu themePopup = null;
    private PopupMenu layerPopup = null;
    private MenuItem allOnItem, allOffItem;    
    private CheckboxMenuItem bottomFirstItem;
    private Image themePropImage = null, themePlusImage = null, themeImage = null, onImage = null, offImage = null, wrongImage = null, mapServerImage = null, photoImage = null;
    private Image expandImage = null;
    private Image reduceImage = null;
    private Image searchImage = null;
    private Image allOnImage = null;
    private Image allOffImage = null;
    private int headerHeight = 0;
    private int scrollOffset = 0;
    private int hScrollOffset = 0;
    private int maxRowWidth = 0;
    private sitDisplist themeTargetLayer = null; // set in mouseClickedTol()
    private int themeTargetIndex = -1;
    private rasterImage_setting rasterSettings = null;
    private MouseEvent pressEvent = null;
    private String noThemeLabel = "No theme", settingsLabel = "Settings...";
    private String layersLabel = "Layers...";
    private String newGroupLabel = "New group...";
    private String ungroupAllLabel = "Ungroup all";
    private Frame parentFrame = null;
    /**
     * Vertical scrollbar counted in rows; paint sets its maximum and position on every pass.
     */
    protected MyScrollbar myscrollbar =  new MyScrollbar(1, 0,1,0,1);
    private MyScrollbar hScrollbar =  new MyScrollbar(0, 0,1,0,1);
    private Vector hitRects = new Vector();
    private Rectangle hoverRect = null;
    /**
     * MODE_SCREEN draws the interactive, buffered list. The other two modes are set only for the
     * length of paintOnGraphics.
     */
    private final int MODE_SCREEN = 0;
    private final int MODE_COPY = 1;
    private final int MODE_EXPORT = EXPORT_ALT;
    private int paintMode = MODE_SCREEN;



}
