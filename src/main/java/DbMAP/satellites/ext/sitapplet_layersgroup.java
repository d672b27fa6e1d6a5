/*
 * Shows the layers of the linked main applet (its SDOLayer array) as a scrollable list of rows,
 * where consecutive layers that share a group name get a group header row and a themed layer can
 * list its theme entries beneath it. Each paint lays the rows out again and records an integer id
 * for every visible row in rowIds, plus clickable rectangles in hitRects. The mouse handlers
 * decode those ids to find which layer, group or entry was hit, toggle visibility, select the
 * current layer, or reorder layers by dragging. Popup menus route back through actionPerformed,
 * using the layer remembered in themeDisplist and layerIndex when the menu was opened.
 * paintOnGraphics reuses the same paint code to draw the whole list onto another Graphics without
 * on-screen buttons.
 */
package DbMAP.satellites.ext;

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
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *  DbMAP layer manager page
 */
public class sitapplet_layersgroup
	extends sitapplet_base
	implements MouseListener, MouseMotionListener, ActionListener,
		AdjustmentListener, ItemListener {
	/**
	 * Pixels kept free at the right and bottom edges for the two scrollbars; it is also subtracted
	 * when the search icon is placed and when horizontal overflow is measured.
	 */
	private static final int scrollbarSize = 14;
	/**
	 * Groups in list order, or null when no layer has a group name. A group's position g here is
	 * stored in rowIds as -1000*(g+1) and in pressedRow/dragRow as -g-2.
	 */
	private Vector groups = null;
	/**
	 * Set when the "groups" parameter supplied the list; buildGroups then leaves groups untouched.
	 */
	private boolean groupsFromParam = false;
	/**
	 * Group row columns: the expand/collapse icon is hit from x 2 to 15, the on/off icon from 15
	 * to 28, and the name is drawn at x 28.
	 */
	private static final int groupExpandLeft = 2;
	private static final int groupOnX = 15;
	private static final int groupNameX = 28;
	/**
	 * Parallel vectors filled in init from the image<n>/descr<n> parameters and passed to every
	 * layers_setting2 dialog.
	 */
	private Vector imageNames = null;
	private Vector imageDescrs = null;
	/**
	 * itemPopup is emptied and refilled on each click of a layer's settings button; groupPopup is
	 * built once in init and opened on right-click.
	 */
	private PopupMenu itemPopup = null;
	private PopupMenu groupPopup = null;
	private MenuItem allOnItem;
	private MenuItem allOffItem;
	private CheckboxMenuItem bottomLayerFirstItem;
	private java.awt.Image themePropImage = null;
	private java.awt.Image themePlusImage = null;
	private java.awt.Image themeImage = null;
	private java.awt.Image reduceImage = null;
	private java.awt.Image expandImage = null;
	private java.awt.Image photoImage = null;
	private java.awt.Image mapServerImage = null;
	private java.awt.Image onImage = null;
	private java.awt.Image offImage = null;
	private java.awt.Image wrongImage = null;
	private java.awt.Image searchImage = null;
	private java.awt.Image allOnImage = null;
	private java.awt.Image allOffImage = null;
	/**
	 * Stays 0 unless the all on/off bar is drawn; every row's y coordinate is offset by it.
	 */
	private int headerHeight = 0;
	/**
	 * Number of rows scrolled off the top, taken from the vertical scrollbar value.
	 */
	private int scrollOffset = 0;
	/**
	 * Row under the press, as returned by layerIndexAt without afterGroups: a layer index when 0
	 * or more, -1 for empty space or a theme entry, and -g-2 for group g.
	 */
	private int pressedRow = -1;
	/**
	 * Current drop target while dragging, in the same encoding as pressedRow.
	 */
	private int dragRow = -1;

	/**
	 * Row geometry follows from iconSize 10: rowHeight 20, text baseline 16 pixels below the row
	 * top, and text padding 10.
	 */
	private final int iconSize = 10;
	private final int rowHeight = iconSize * 2;
	private final int textBaseline = rowHeight * 4 / 5;
	private final int textPadding = iconSize;

	// Menu 
	private String noThemeText = "No theme";
	/**
	 * These labels become the menu items' action commands, and actionPerformed matches the clicked
	 * item by comparing those strings, so a theme name equal to one of them takes that branch.
	 */
	private String settingsText = "Settings...";
	private String layersText = "Layers...";
	private String newGroupText = "New group...";
	private String ungroupAllText = "Ungroup all";
	
	/**
	 * The on/off icon of a theme entry is drawn at checkboxX + fieldMargin, which is x 13.
	 */
	private final int checkboxX = 10;
	private final int fieldMargin = 3;
	private final int listIconWidth = 14; // 圖標寬度
	private final int themeButtonX = 17; // 樣式按鈕X座標
	private final int themeEndX = 29; // 樣式按鈕右緣X座標
	private final int settingsButtonX = 31; // 詳細設定按鈕X座標
	private final int settingsEndX = 47; // 詳細設定按鈕右緣X座標
	/**
	 * Recomputed from the component width on every painted layer row; with the initial right edge
	 * at -1, no x can hit the search button before the first paint.
	 */
	private int searchIconX = 0; // Search button
	private int searchIconRight = -1;
	private final int layerNameX = 48; // 圖層名稱X座標
	/**
	 * Counts every laid-out row, including rows scrolled above the top or below the bottom, so it
	 * can serve as the vertical scrollbar maximum.
	 */
	private int rowCount = 0; // 記錄圖層列數
	/**
	 * True lists SDOLayer from index 0 downward; false lists it from the last index, and the drag
	 * indicators and group header placement follow this order.
	 */
	private boolean bottomLayerFirst = true;
	private boolean drawBar = false; // Draw (all on/off) bar
	private boolean allowGroupCreation = false;
	/**
	 * Element k holds the id of the k-th row visible from the top: (i+1)*1000 for layer i,
	 * (i+1)*1000+e+1 for entry e of layer i, and -1000*(g+1) for group g.
	 */
	private Vector rowIds = null;
	/**
	 * Both vectors are keyed by layer Name. Once a name is in themeExpandedLayers, drawLayerRow
	 * stops collapsing or expanding that layer on its own when it is turned off or on.
	 */
	private Vector collapsedThemes = new Vector(); // 透過選樣式按鈕隱藏的樣式
	private Vector themeExpandedLayers = new Vector(); // 手動選顯示該的樣式
	/**
	 * Set when the settings-button popup opens and read later by actionPerformed when a menu item
	 * is chosen.
	 */
	private sitDisplist themeDisplist = null; // 目前選擇的圖層
	private int layerIndex = -1;
	/**
	 * Kept so that sitevent_DeltaSelected can forward map deltas to a raster settings dialog that
	 * is still open.
	 */
	private rasterImage_setting rasterSettings = null;
	/**
	 * The press is kept so that mouseReleased can tell a click from a drag.
	 */
	private MouseEvent pressEvent = null;
	private final int toggleMargin = 3;
	private Frame parentFrame = null; //父框架

	//用來控制垂直滾動bar
	protected MyScrollbar myscrollbar = new MyScrollbar
        (1, 0, 1, 0, 1);
    //用來控制水平滾動bar
    private MyScrollbar hScrollbar = new MyScrollbar
        (0, 0, 1, 0, 1);
    //水平內容平移
    private int hScrollOffset = 0;
    //主要用於檢查是否需要拉出水平scrollbar
    private int maxContentWidth = 0;

    //記錄hit Rectangle，用來反應mouse-over
    private Vector hitRects = new Vector();
    //記錄滑鼠移動到的hit rectangle(若滑鼠不在hit Rectangle區域中則為null)
    private Rectangle hoverRect = null;

	// Constants
	private final int MODE_NORMAL = 0;
	/**
	 * The two non-normal modes are set only for the duration of paintOnGraphics. Both skip double
	 * buffering, the bottom-edge cut-off and the on-screen buttons; export also lists every layer
	 * and omits the entry on/off icons.
	 */
	private final int MODE_OFFSCREEN = 1;
	private final int MODE_EXPORT = 2;

    //繪圖模式
	private int drawMode = MODE_NORMAL;

	/**
	 *  Initialize the applet.
	 */
	public void init() {
		// The null layout leaves the two scrollbars wherever paint places them with setBounds.
		super.init();
		setLayout( null );
		// Allowing group creation adds the "Ungroup all" and "New group..." menu items and lets a
		// layer be dragged onto a row of a different group.
		allowGroupCreation = "Y".equalsIgnoreCase(
			getParameter( "allowGroupCreation" ) );
		// A comma-separated list of group names; supplying it fixes the groups for the applet's
		// lifetime.
		String groupsList = getParameter( "groups" );
		if ( groupsList != null ) {
			groupsFromParam = true;
			groups = new Vector();
			StringTokenizer tok = new StringTokenizer( groupsList, "," );
			while ( tok.hasMoreTokens() ) {
				groups.addElement( new layerGroup( tok.nextToken() ) );
			}
		}

		noThemeText = getLocalizedString(
			"sitapplet_layers.noTheme", noThemeText );
		settingsText = getLocalizedString(
			"sitapplet_layers.settings", settingsText );
		layersText = getLocalizedString(
		    "sitapplet_layers.layers", layersText );
		// Defaults to true; only the value "N" reverses the order.
		bottomLayerFirst = !"N".equalsIgnoreCase(
			getParameter( "bottomLayerFirst" ) );
		drawBar = "Y".equalsIgnoreCase( getParameter( "drawBar" ) );

        // The horizontal bar stays hidden until paint measures content wider than the view.
        add(myscrollbar);
        add(hScrollbar);
        hScrollbar.setVisible(false);

		myscrollbar.addAdjustmentListener(this);
		hScrollbar.addAdjustmentListener(this);

		addMouseListener(this);
		addMouseMotionListener(this);

        // Load images
		Class appletClass = null;
		// The icon resources are looked up relative to the named class's package, not this one.
		try {
			appletClass = Class.forName( "DbMAP.satellites.sitapplet_layers" );
		}
		catch ( ClassNotFoundException excep ) {
			excep.printStackTrace();
		}
		themePropImage = getImage( appletClass.getResource(
		    "sitapplet_layers_theme_prop.gif" ) );
		themePlusImage = getImage( appletClass.getResource(
		    "sitapplet_layers_theme_plus.gif" ) );
		themeImage = getImage( appletClass.getResource(
		    "sitapplet_layers_theme.gif" ) );
		reduceImage = getImage( appletClass.getResource(
		    "sitapplet_layers_reduce.gif" ) );
		expandImage = getImage( appletClass.getResource(
		    "sitapplet_layers_expand.gif" ) );
		photoImage = getImage( appletClass.getResource(
		    "sitapplet_layers_photo.gif" ) );
		mapServerImage = getImage( appletClass.getResource(
		    "sitapplet_layers_mapserver.gif" ) );
		onImage = getImage( appletClass.getResource(
		    "sitapplet_layers_on.gif" ) );
		offImage = getImage( appletClass.getResource(
		    "sitapplet_layers_off.gif" ) );
		wrongImage = getImage( appletClass.getResource(
		    "sitapplet_layers_wrong.gif" ) );
		searchImage = getImage( appletClass.getResource(
		    "sitapplet_layers_search.gif" ) );
		allOnImage = getImage( appletClass.getResource(
			"sitapplet_layers_all_on.gif" ) );
		allOffImage = getImage( appletClass.getResource(
			"sitapplet_layers_all_off.gif" ) );

		// Waiting for every icon lets later getWidth/getHeight calls return real sizes, which
		// headerHeight, hit rectangles and layout depend on. For example, an all-on icon 16 pixels
		// high gives headerHeight 22, a 3-pixel margin above and below it.
		MediaTracker tracker = new MediaTracker( this );
		tracker.addImage( themePropImage, 1 );
		tracker.addImage( themePlusImage, 1 );
		tracker.addImage( themeImage, 1 );
		tracker.addImage( reduceImage, 1 );
		tracker.addImage( expandImage, 1 );
		tracker.addImage( photoImage, 1 );
		tracker.addImage( mapServerImage, 1 );
		tracker.addImage( onImage, 1 );
		tracker.addImage( offImage, 1 );
		tracker.addImage( searchImage, 1 );
		if ( allOnImage != null )
			tracker.addImage( allOnImage, 1 );
		if ( allOffImage != null )
			tracker.addImage( allOffImage, 1 );

		try {
			tracker.waitForAll();
		}
		catch ( InterruptedException e ) {
			System.out.println( e.getMessage() );
		}
        // Allocate header space for the bar
		if ( drawBar )
			headerHeight = allOnImage.getHeight( this ) + 6;
        // Prepare menus for mouse right-click
		try {
			// The group popup is opened by any right-click on the list; its "Bottom layer first"
			// checkbox is handled in itemStateChanged.
			itemPopup = new PopupMenu();
			add( itemPopup );
			groupPopup = new PopupMenu();
			add( groupPopup );
			// All on / All off
			allOnItem = new MenuItem(
				getLocalizedString( "sitapplet_layers.allOn", "All on" ) );
			allOnItem.addActionListener( this );
			groupPopup.add( allOnItem );
			allOffItem = new MenuItem(
				getLocalizedString( "sitapplet_layers.allOff", "All off" ) );
			allOffItem.addActionListener( this );
			groupPopup.add( allOffItem );
			groupPopup.addSeparator();
			// Bottom layer first
			bottomLayerFirstItem = new CheckboxMenuItem(
				getLocalizedString( "sitapplet_layers.bottomLayerFirst",
					"Bottom layer first" ), bottomLayerFirst );
			bottomLayerFirstItem.addItemListener( this );
			groupPopup.add( bottomLayerFirstItem );
			if ( allowGroupCreation ) {
				MenuItem ungroupAllItem = new MenuItem( ungroupAllText );
				ungroupAllItem.addActionListener( this );
				groupPopup.add( ungroupAllItem );
			}
		}
		catch ( Exception ee ) {
		}
        // Image parameters for the layer settings dialog
		int i = 1;
		// Reads image1, image2, … and stops at the first missing number; a missing descr<n> falls
		// back to the image name. For example, image1=a.gif, no descr1, no image2 gives both
		// vectors the single element a.gif.
		imageNames = new Vector();
		imageDescrs = new Vector();
		while ( i > 0 ) {
			String imageName = getParameter( "image" + i );
			String descr = getParameter( "descr" + i );
			if ( imageName != null ) {
				imageNames.addElement( imageName );
				if ( descr != null )
					imageDescrs.addElement( descr );
				else
					imageDescrs.addElement( imageName );
				i++;
			}
			else
				i = -1;
		}
	}

	/**
	 * Splits SDOLayer into runs of consecutive layers with the same non-null groupName, each run
	 * becoming one group with inclusive start and end indexes. For example, names [null, A, A, B,
	 * null] give A(1,2) and B(3,3). The same name in two separate runs gives two groups, and
	 * groups stays null when no layer is grouped.
	 */
	private void buildGroups( sitapplet_main sitapplet_main ) {
		if ( groupsFromParam )
			return;
		groups = null;
		String lastGroupName = null;
		int groupStart = 0;
		for ( int i = 0; i < sitapplet_main.NumOfSdoLayers; i++ ) {
			boolean newGroup = false;
			// Exactly one of the two names being null marks a boundary between grouped and
			// ungrouped layers; two non-null names mark one when they differ.
			if ( lastGroupName == null ^ sitapplet_main.SDOLayer[ i ].groupName == null )
				newGroup = true;
			else if ( lastGroupName != null ) {
				if ( !lastGroupName.equals( sitapplet_main.SDOLayer[ i ].groupName ) )
					newGroup = true;
			}
			if ( newGroup ) {
				if ( lastGroupName != null ) {
					if ( groups == null )
						groups = new Vector();
					groups.addElement( new layerGroup(
						groupStart, i - 1, lastGroupName ) );
				}
				groupStart = i;
				lastGroupName = sitapplet_main.SDOLayer[ i ].groupName;
			}
		}
		// The loop only closes a run when the next one starts, so a run that reaches the last
		// layer is closed here.
		if ( lastGroupName != null ) {
			if ( groups == null )
				groups = new Vector();
			groups.addElement( new layerGroup( groupStart,
				sitapplet_main.NumOfSdoLayers - 1, lastGroupName ) );
		}
	}

	/**
	 *  <a name="sitevent_LayerListChanged"></a>
	 *  Here the applet must handle the Layer List change message
	 *
	 * @param  sitapplet_main  Reference to the current linked applet
	 */
	public void sitevent_LayerListChanged( sitapplet_main sitapplet_main ) {
		// Groups are rebuilt before repainting so that the row layout matches the new layer order
		// and group names.
		buildGroups( sitapplet_main );
		repaint();
	}

	/**
	 *  <a name="sitevent_DeltaSelected"></a>
	 *  Delta selected.
	 */
	public void sitevent_DeltaSelected( sitapplet_main sitappletMain, double dx, double dy ) {
		// Deltas go to the raster settings dialog only while it is showing.
		if ( rasterSettings != null && rasterSettings.isVisible() ) {
			rasterSettings.DeltaSelected( dx, dy );
		}
	}

	/**
	 *  Action listener for menu events
	 *
	 * @param  e  menu action event
	 */
	public void actionPerformed( ActionEvent e ) {
		// The two fixed group-menu items are matched by identity; every other item is matched by
		// its label text.
		sitapplet_main sitapplet_main = getMainApplet();
		if ( sitapplet_main == null )
			return ;
		if ( e.getSource() == allOnItem ) {
			setAllLayersOn( sitapplet_main, true );
			sitapplet_main.LayerListChanged();
		}
		else if ( e.getSource() == allOffItem ) {
			setAllLayersOn( sitapplet_main, false );
			sitapplet_main.LayerListChanged();
		}
		else if ( e.getSource() instanceof java.awt.MenuItem ) {
			MenuItem item = ( MenuItem ) e.getSource();
			String clickedMenu = item.getActionCommand();
			// themeDisplist is the layer whose settings button opened the popup.
			if ( clickedMenu.equals( noThemeText ) ) { // 關閉樣式
				themeDisplist.setCurrentTheme( null );
				themeDisplist.ClearCache();
				sitapplet_main.LayerListChanged();
			}
			else if ( clickedMenu.equals( layersText ) ) {
				// This local shadows the field; the layer is found by identity in SDOLayer
				// instead.
				int layerIndex = -1;
				for ( int i = 0; layerIndex < 0 &&
					i < sitapplet_main.NumOfSdoLayers; i++ )
					if ( sitapplet_main.SDOLayer[ i ] == themeDisplist )
						layerIndex = i;
				if ( layerIndex >= 0 ) {
					dwgLayers dialog = new dwgLayers(
						new Frame( "" ), sitapplet_main, layerIndex );
					dialog.setVisible(true);
				}
			}
			else if ( clickedMenu.equals( settingsText ) ) { // 設定畫面
				// ShapeType 4 is a raster image and 6 is WMS. A WMS layer opens a dialog only when
				// its UnionType is WMS or WMS_PROXYED, and every other type gets the generic layer
				// settings dialog.
				if ( themeDisplist.ShapeType == 4 ) { // raster image
					Color backColor = getBackground();
					rasterSettings = new rasterImage_setting(
						sitapplet_main, layerIndex, backColor );
				} else if (themeDisplist.ShapeType == 6) { // WMS
					if ("WMS".equalsIgnoreCase(themeDisplist.UnionType) ||
						"WMS_PROXYED".equalsIgnoreCase(themeDisplist.UnionType)) {
						Color bgColor = getBackground();
						new wmsSettingsFrame(sitapplet_main, layerIndex, bgColor);
					}
				} else {
					showSettings( layerIndex );
				}
			}
			else if ( clickedMenu.equals( ungroupAllText ) ) { // Ungroup All
				// With every groupName cleared, buildGroups finds no groups unless they came from
				// the parameter.
				for ( int i = 0; i < sitapplet_main.NumOfSdoLayers; i++ )
					sitapplet_main.SDOLayer[ i ].groupName = null;
				sitapplet_main.LayerListChangedNoRepaint();
			}
			else if ( clickedMenu.equals( newGroupText ) ) { // New Group
				// The dialog's answer is read after dispose: id decides whether to apply it, and
				// an empty name becomes null, which removes the grouping.
				String groupName = null;
				MsgBox mb = new MsgBox( new Frame( "" ),
					"New group name:", true, true, "New Group", "" );
				mb.dispose();
				if ( mb.id ) {
					groupName = mb.TheText;
					if ( groupName.equals( "" ) )
						groupName = null;
					// Walking in display order, layers before the clicked one keep their group.
					// From the clicked layer on, every layer whose groupName matches the clicked
					// layer's old name (both null, or equal) takes the new one, even if layers of
					// other groups sit between them. For example, with bottomLayerFirst and five
					// ungrouped layers, clicking layer 2 renames layers 2, 3 and 4.
					String groupCond = themeDisplist.groupName;
					boolean first = false;
					int start = 0;
					int end = sitapplet_main.NumOfSdoLayers;
					int step = 1;
					if ( !bottomLayerFirst ) {
						start = sitapplet_main.NumOfSdoLayers - 1;
						end = -1;
						step = -1;
					}
					for ( int i = start; i != end; i += step ) {
						if ( sitapplet_main.SDOLayer[ i ] == themeDisplist )
							first = true;
						if ( first && ( groupCond == null && sitapplet_main.SDOLayer[ i ].groupName == null
							|| groupCond != null
							&& groupCond.equals( sitapplet_main.SDOLayer[ i ].groupName ) ) )
							sitapplet_main.SDOLayer[ i ].groupName = groupName;
					}
					sitapplet_main.LayerListChangedNoRepaint();
				}
			}
			else { // Toggle theme
				// Any other label is taken to be a theme name. Choosing it also removes the layer
				// from collapsedThemes so the new entries are shown.
				themeDisplist.setCurrentTheme( clickedMenu );
				themeDisplist.ClearCache();
				collapsedThemes.removeElement( themeDisplist.Name );
				sitapplet_main.LayerListChanged();
			}
		}
	}

	/**
	 *  Clicks are handled in mouseReleased through mouseClickedTol.
	 *
	 * @param  e  Mouse event
	 */
	public void mouseClicked( MouseEvent e ) {}

	/**
	 * Sets the layer flag and every entry of the current theme together. Callers trigger the
	 * refresh themselves.
	 */
	private void setAllLayersOn( sitapplet_main sitapplet_main, boolean on ) {
		for ( int i = 0; i < sitapplet_main.NumOfSdoLayers; i++ ) {
			sitapplet_main.SDOLayer[ i ].On = on;
			ThemeDef thisTheme = sitapplet_main.SDOLayer[ i ].getCurrentTheme();
			if ( thisTheme != null )
				for ( int j = 0; j < thisTheme.getNumEntries(); j++ )
					thisTheme.setEntryOn( j, on );
		}
	}

	/**
	 *  Handles a click, i.e. a press and release without moving more than a
	 *  few pixels in between. Here it is identified which row and which button
	 *  of the row the user has hit.
	 *
	 * @param  e  Mouse event
	 */
	public void mouseClickedTol(MouseEvent e) {
		// Header bar icons are tested first, then layer rows by x column (toggle 3 to 14, theme
		// button 17 to 29, settings 31 to 47, search button), and only then layer selection. The
		// first matching column wins, so x 15–16 and 30 fall through to selection.
		sitapplet_main sitapplet_main = getMainApplet ( );
		if ( sitapplet_main == null ) return;

		int mBtn = 1;
		// Right-clicks are recognised only when the modifiers equal BUTTON3_MASK exactly.
		if (e.getModifiers() == InputEvent.BUTTON3_MASK)
			mBtn = 5;
		int mouseX = e.getPoint().x;
		int mouseY = e.getPoint().y;

		// The all-on icon sits at (3,3); the all-off icon is right-aligned, so its test has no
		// right bound. A click in the bar still falls through to the row lookup below, which finds
		// no row there.
		if ( drawBar && e.getModifiers() != InputEvent.BUTTON3_MASK ) {
			if ( mouseX >= 3 //left
				&& mouseX <= 3 + allOnImage.getWidth( this ) //right
				&& mouseY >= 3 //top
				&& mouseY <= 3 + allOnImage.getHeight( this ) //bottom
			) {
				setAllLayersOn( sitapplet_main, true );
				sitapplet_main.LayerListChanged();
			}
			// The all-off hit test starts at the icon's left edge and has no upper x bound.
			if ( mouseX >= getBounds().width - allOffImage.getWidth( this ) //left
				&& mouseY >= 3 //top
				&& mouseY <= 3 + allOffImage.getHeight( this ) //bottom
			) {
				setAllLayersOn( sitapplet_main, false );
				sitapplet_main.LayerListChanged();
			}
		}
		// Every right-click ends here after opening the group menu.
		if ( e.getModifiers() == InputEvent.BUTTON3_MASK ) {
			groupPopup.show( this, e.getPoint().x, e.getPoint().y );
			return ;
		}
		// Only plain layer rows give a non-negative value here; theme entry rows give -1 and group
		// rows give -g-2.
		int theLayer = layerIndexAt( e.getPoint().y, false );
		if ( theLayer < 0 ) { // Group or theme entry is hit?
			int entryHit = -1;
			// With afterGroups, an entry row maps to the layer that owns it, while group rows
			// still give -g-2.
			int whichLayer = layerIndexAt( e.getPoint().y, true );
			if ( whichLayer >= 0 ) {
				entryHit = themeEntryAt( e.getPoint().y );
			}
			else if ( whichLayer < -1 ) {
				// Decodes the group position: -2 is group 0, -3 is group 1.
				layerGroup hitGroup = ( layerGroup ) groups.elementAt(
					whichLayer * -1 - 2 );
				if ( e.getPoint().x >= groupExpandLeft &&
					e.getPoint().x <= groupOnX ) { // Group expand / collapse hit
					hitGroup.setExpanded( !hitGroup.getExpanded() );
					repaint();
				}
				else if ( e.getPoint().x >= groupOnX &&
					e.getPoint().x <= groupNameX ) { // Group turn on / off hit
					hitGroup.setOn( sitapplet_main, !hitGroup.isOn( sitapplet_main ) );
					sitapplet_main.LayerListChanged();
				}
			}
			if ( entryHit >= 0 ) {
				// The entry on/off icon is hit from x 13 to 24.
				if ( e.getPoint().x >= checkboxX + fieldMargin &&
					e.getPoint().x <= 24 ) { // Themed entry toggle on/off hit
					boolean on = !sitapplet_main.SDOLayer[ whichLayer ].getCurrentTheme().getEntryOn( entryHit );
					sitapplet_main.SDOLayer[ whichLayer ].getCurrentTheme().setEntryOn( entryHit, on );
					sitapplet_main.LayerListChanged();
				}
				else if ( e.getPoint().x >= 41 &&
					e.getPoint().x <= 57 + hScrollOffset ) { // Themed entry properties hit
					// The properties icon is drawn at 41 + hScrollOffset inside the text clip, so
					// the upper bound shifts with the horizontal scroll; entryHit selects the
					// entry the dialog edits.
					new layers_setting2( sitapplet_main,
						sitapplet_main.SDOLayer[ whichLayer ], getBackground(),
						getForeground(), imageNames, imageDescrs, entryHit );
				}
				else if ( e.getModifiers() == InputEvent.BUTTON3_MASK ) {
					groupPopup.show( this, e.getPoint().x, e.getPoint().y );
				} // Right clicked on themed layer
			}
		}
		else if ( e.getPoint().x >= toggleMargin &&
			e.getPoint().x <= listIconWidth ) { // Layer on/off hit
			// Layers outside their zoom range cannot be switched from the list.
			if ( !sitapplet_main.SDOLayer[ theLayer ].OutOfZoom ) {
				sitapplet_main.SDOLayer[ theLayer ].On = !sitapplet_main.SDOLayer[ theLayer ].On;
				// Turning a layer on shows its theme entries again.
				if ( sitapplet_main.SDOLayer[ theLayer ].On &&
					collapsedThemes.contains( sitapplet_main.SDOLayer[ theLayer ].Name ) )
					collapsedThemes.removeElement( sitapplet_main.SDOLayer[ theLayer ].Name );
				sitapplet_main.LayerListChanged();
			}
		}
		else if ( e.getPoint().x >= themeButtonX &&
			e.getPoint().x <= themeEndX ) { // Theme collapse / expand hit
			// Both branches also record the layer in themeExpandedLayers, so drawLayerRow stops
			// changing this layer's collapse state by itself.
			if ( sitapplet_main.SDOLayer[ theLayer ].getCurrentTheme() != null ) {
				String layerName = sitapplet_main.SDOLayer[ theLayer ].Name;
				if ( collapsedThemes.contains( layerName ) ) {
					collapsedThemes.removeElement( layerName );
					if ( !themeExpandedLayers.contains( layerName ) )
						themeExpandedLayers.addElement( layerName );
				}
				else {
					collapsedThemes.addElement( layerName );
					if ( !themeExpandedLayers.contains( layerName ) )
						themeExpandedLayers.addElement( layerName );
				}
				sitapplet_main.LayerListChangedNoRepaint();
			}
		}
		else if ( e.getPoint().x >= settingsButtonX &&
			e.getPoint().x <= settingsEndX ) { // Theme menu hit
			// The popup is rebuilt on each click. Its first item is "No theme" if a theme is
			// active, otherwise "Settings...". "New group..." follows when allowed, "Layers..."
			// for a DWGMAP layer of ShapeType 5 lacking a label expression or table, and then the
			// theme list with the active theme checked.
			itemPopup.removeAll();
			String themeName = "";
			if ( sitapplet_main.SDOLayer[ theLayer ].getCurrentTheme() != null )
				themeName = sitapplet_main.SDOLayer[ theLayer ].getCurrentTheme().getName();
			MenuItem item;
			if ( !themeName.equals( "" ) )
				item = new MenuItem( noThemeText );
			else
				item = new MenuItem( settingsText );
			itemPopup.add( item );
			item.addActionListener( this );
			if ( allowGroupCreation ) {
				MenuItem newGroupItem = new MenuItem( newGroupText );
				itemPopup.add( newGroupItem );
				newGroupItem.addActionListener( this );
			}
			// This condition gates the "Layers..." item to DWGMAP layers of ShapeType 5 whose
			// label expression or table is null or empty.
			if ( sitapplet_main.SDOLayer[ theLayer ].ShapeType == 5 &&
				"DWGMAP".equalsIgnoreCase( sitapplet_main.SDOLayer[ theLayer ].UnionType ) &&
				( sitapplet_main.SDOLayer[ theLayer ].LabelExpr == null ||
				sitapplet_main.SDOLayer[ theLayer ].LabelExpr.equals( "" ) ||
				sitapplet_main.SDOLayer[ theLayer ].Tab == null ||
				sitapplet_main.SDOLayer[ theLayer ].Tab.equals( "" ) ) ) {
				MenuItem layersItem = new MenuItem( layersText );
				itemPopup.add( layersItem );
				layersItem.addActionListener( this );
			}
			// Themes are compared without regard to case, so the active theme is checked even when
			// its case differs.
			Vector themeList = sitapplet_main.SDOLayer[ theLayer ].getThemeList();
			if ( themeList != null ) {
				if ( themeList.size() > 0 )
					itemPopup.addSeparator();
				for ( int j = 0; j < themeList.size(); j++ ) {
					MenuItem themeItem;
					if ( ( ( String ) themeList.elementAt( j ) ).equalsIgnoreCase( themeName ) )
						themeItem = new CheckboxMenuItem( ( String ) themeList.elementAt( j ), true );
					else
						themeItem = new MenuItem( ( String ) themeList.elementAt( j ) );
					itemPopup.add( themeItem );
					themeItem.addActionListener( this );
				}
			}
			// Remembered for actionPerformed, which runs after the popup closes.
			themeDisplist = sitapplet_main.SDOLayer[ theLayer ];
			layerIndex = theLayer;
			itemPopup.show( this, e.getPoint().x, e.getPoint().y );
		}
		else if ( e.getPoint().x >= searchIconX && e.getPoint().x <= searchIconRight &&
			sitapplet_main.SDOLayer[ theLayer ].isHilited() ) { // Search button hit
			// The search button works only on highlighted layers. With a parent frame set, the
			// dialog is made non-modal.
			Dialog dialog;
			if ( parentFrame != null ) {
				dialog = new layersSearch( parentFrame, "Search result",
					sitapplet_main.SDOLayer[ theLayer ], sitapplet_main );
				dialog.setModal( false );
			}
			else
				dialog = new layersSearch( new Frame( "" ), "Search result",
					sitapplet_main.SDOLayer[ theLayer ], sitapplet_main );
			dialog.show();
		}
		else if ( e.getModifiers() == InputEvent.BUTTON3_MASK ) {
			groupPopup.show( this, e.getPoint().x, e.getPoint().y );
		}
		else { // Select / unselect the current layer
			// Clicking the current layer while the lock is set clears the selection; any other
			// click makes this layer the only current one and sets the lock. For example, layer 2
			// current with the lock on gives makeCurrent false, so no layer stays current and the
			// lock stays set.
			boolean makeCurrent = !( sitapplet_main.SDOLayer[ theLayer ].Current &&
				sitapplet_main.currentLayerLock );
			for ( int i = 0; i < sitapplet_main.NumOfSdoLayers; i++ )
				sitapplet_main.SDOLayer[ i ].Current = false;
			if ( makeCurrent ) {
				sitapplet_main.SDOLayer[ theLayer ].Current = true;
				sitapplet_main.currentLayerLock = true;
			}
			sitapplet_main.LayerListChangedNoRepaint();
		}
	}

	/**
	 *  This gets called when the user clicks on a point.
	 *
	 * @param  e  Mouse event
	 */
	public void mousePressed( MouseEvent e ) {
		// Group rows give -g-2 here, so the same value also lets a group drag start.
		pressedRow = layerIndexAt( e.getPoint().y, false );
		dragRow = pressedRow;
		pressEvent = e;
	}

	/**
	 * Rotates the slice between the two indexes so the moved layer lands at to and the others
	 * shift by one toward from. For example, from 1 to 3 on [a,b,c,d] gives [a,c,d,b]; equal
	 * indexes leave the array unchanged.
	 */
	public static void moveLayer( sitapplet_main applet, int from, int to ) {
		sitDisplist movingLayer = applet.SDOLayer[ from ];
		if ( to < from )
			for ( int i = from; i > to; i-- )
				applet.SDOLayer[ i ] = applet.SDOLayer[ i - 1 ];
		else
			for ( int i = from; i <= to - 1; i++ )
				applet.SDOLayer[ i ] = applet.SDOLayer[ i + 1 ];
		applet.SDOLayer[ to ] = movingLayer;
	}

	/**
	 *  This gets called when the user releases the mouse button.
	 *
	 * @param  e  Mouse event
	 */
	public void mouseReleased( MouseEvent e ) {
		// Movement under 3 pixels on both axes counts as a click; the drag handling below still
		// runs, but a click leaves dragRow equal to pressedRow.
		if ( pressEvent != null ) {
			if ( Math.abs( pressEvent.getX() - e.getX() ) < 3 &&
				Math.abs( pressEvent.getY() - e.getY() ) < 3 ) {
				mouseClickedTol( e );
			}
			pressEvent = null;
		}

		boolean draw = true;

		sitapplet_main sitapplet_main = getMainApplet();
		if ( pressedRow >= 0 && dragRow >= 0 && dragRow != pressedRow &&
			sitapplet_main != null ) {
			// The moved layer takes the target's group name first, so dropping onto another
			// group's layer makes it join that group.
			sitapplet_main.SDOLayer[ pressedRow ].groupName = sitapplet_main.SDOLayer[ dragRow ].groupName;
			moveLayer( sitapplet_main, pressedRow, dragRow );
			sitapplet_main.LayerListChanged();
			draw = false;
		}
		else if ( pressedRow < -1 && dragRow < -1 && dragRow != pressedRow
			&& sitapplet_main != null ) { // Group being dragged
			// Lower encoded values mean higher group positions, so "up" moves the group toward
			// higher SDOLayer indexes. Each moveLayer shifts the next member into the same start
			// or end slot, so repeating the move once per member carries the whole group over in
			// its original order. For example, G0(0,1) dropped on G1(2,4) moves index 0 to 4
			// twice: [a,b,c,d,e] → [c,d,e,a,b].
			boolean up = dragRow < pressedRow;
			layerGroup theGroup = ( layerGroup ) groups.elementAt(
				pressedRow * -1 - 2 );
			layerGroup afterGroup = ( layerGroup ) groups.elementAt(
				dragRow * -1 - 2 );
			// When moving up, the group lands after the target's last layer; when moving down,
			// before its first.
			int dest = afterGroup.getStart();
			if ( up )
				dest = afterGroup.getEnd();
			for ( int j = theGroup.getEnd(); j >= theGroup.getStart(); j-- )
				moveLayer( sitapplet_main, up ? theGroup.getStart() : theGroup.getEnd(), dest );
			sitapplet_main.LayerListChanged();
			draw = false;
		}
		// The drag state is reset after every release, whether or not anything moved.
		pressedRow = -1;
		dragRow = -1;
		if ( draw )
			repaint();
	}

	/**
	 *  This gets called when the user is dragging the mouse.
	 *
	 * @param  e  Mouse event
	 */
	public void mouseDragged( MouseEvent e ) {
		// With afterGroups, pointing at an entry row targets its layer, and group rows give
		// negative values that are rejected. Without group creation, the target must be in the
		// same group as the pressed layer; two ungrouped layers both give null and match.
		if ( pressedRow >= 0 ) { // Layer being dragged
			int thisRow = layerIndexAt( e.getPoint().y, true );
			if ( thisRow != dragRow && ( ( thisRow >= 0 && allowGroupCreation )
				|| ( thisRow >= 0 && layerGroup.getGroup( groups, pressedRow ) == layerGroup.getGroup( groups, thisRow ) ) ) ) {
				dragRow = thisRow;
				repaint();
			}
		}
		else if ( pressedRow < -1 ) { // Group being dragged

			// A dragged group can only target another group row.
			int thisRow = layerIndexAt( e.getPoint().y, true );
			if ( thisRow < -1 ) {
				if ( dragRow != thisRow )
					System.out.println( "Moving " + pressedRow + " to " + thisRow );
				dragRow = thisRow;
				repaint();
			}
		}
	}

	/**
	 * 取得Mouse event中hit Rectangle
	 */
	private Rectangle hitRectAt(MouseEvent e) {
		// Returns the first rectangle, in paint order, that contains the point, or null.
		Rectangle targetRect = null;
		for (int i = 0; targetRect == null && i < hitRects.size(); i++) {
			Rectangle curRect = (Rectangle) hitRects.elementAt(i);
			if (curRect.contains(e.getPoint()))
				targetRect = curRect;
		}
		return targetRect;
	}
    /**
     * 用來處理滑鼠移動進入Component事件
     */
	public void mouseEntered( MouseEvent e ) {
		// Unlike mouseMoved, this repaints even when the hover rectangle is unchanged.
		Rectangle rect = hitRectAt(e);
		if (rect != hoverRect) {
			hoverRect = rect;
		}
        repaint();

	}
    /**
     * 用來處理滑鼠移動離開Component事件
     */
	public void mouseExited( MouseEvent e ) {
		if (hoverRect != null) {
			hoverRect = null;
			repaint();
		}
	}

    /**
     * 用來處理滑鼠移動事件
     */
	public void mouseMoved(MouseEvent e) {
		// Repaints only when the rectangle under the pointer changes.
		Rectangle rect = hitRectAt(e);
		if (rect != hoverRect) {
			hoverRect = rect;
			repaint();
		}
	}

	/**
	 * Converts a y coordinate into a row of the last paint's rowIds. For example, with no header,
	 * y 50 is row 2; id 3000 gives layer 2, while id 3002 gives 2 only with afterGroups and -1
	 * otherwise. Group id -2000 gives -3 either way, which is group 1.
	 */
	private int layerIndexAt( int y, boolean afterGroups ) {
		if ( y - headerHeight < 0 )
			return -1;
		int thisRow = ( y - headerHeight ) / rowHeight;
		if ( thisRow >= rowIds.size() || thisRow < 0 )
			return -1;
		Integer rowId = ( Integer ) rowIds.elementAt( thisRow );
		if ( afterGroups ) {
			return rowId.intValue() / 1000 - 1;
		}
		// Only ids that are whole multiples of 1000 belong to layer or group rows; entry ids carry
		// a remainder.
		if ( rowId.intValue() / 1000 * 1000 == rowId.intValue() )
			return rowId.intValue() / 1000 - 1;
		return -1;
	}

	/**
	 * Called only after layerIndexAt has found a layer, so the id is positive. For example, id
	 * 3002 gives layer 3 (one-based) and entry 3002 - 3000 - 1 = 1.
	 */
	private int themeEntryAt( int y ) {
		int layer = -1;
		int entry = -1;
		int yRow = ( y - headerHeight ) / rowHeight;
		if ( yRow >= rowIds.size() )
			return -1;
		Integer rowId = ( Integer ) rowIds.elementAt( yRow );
		layer = rowId.intValue() / 1000;
		entry = rowId.intValue() - layer * 1000 - 1;

		return entry;
	}

	/**
	 * Draws a filled rectangle from (xLeft, yBottom) down to yBottom + height. The fill is clipped
	 * to the swatch so patterns cannot spill out, and the clip is restored before the outline is
	 * drawn.
	 */
	private void drawPolygonSwatch( Graphics g, int xLeft, int yBottom, int width, int height, Color lineColor, Color fillColor, int fillStyle, String imgName ) {
		int[] xPoints = {
			xLeft,
			xLeft + width,
			xLeft + width,
			xLeft
			};
		int[] yPoints = {
			yBottom,
			yBottom,
			yBottom + height,
			yBottom + height
			};
		Polygon polygon = new Polygon( xPoints, yPoints, 4 );
		Vector polyVec = new Vector();
		polyVec.addElement( polygon );
		Rectangle boundRect = new Rectangle( xLeft, yBottom, width, height );
		Shape clipSave = g.getClip();
		g.clipRect( xLeft, yBottom, width, height );
		sitapplet_main applet = getMainApplet();
		// Java2D filling is used only when a main applet exists and allows it.
		Filler.FillPolygons( applet != null ?
			applet.canIUseJava2D() : false, fillStyle, fillColor, false, g,
			boundRect, polyVec, false, true, applet, imgName );
		g.setClip( clipSave );
		g.setColor( lineColor );
		g.drawRect( xLeft, yBottom, width, height );
	}

	/**
	 * Draws a three-segment zigzag across thirds of the width; for width 12 and height 10 the
	 * corners are at x offsets 0, 4, 8 and 12.
	 */
	private void drawLineSwatch( Graphics g, int xLeft, int yBottom, int width, int height, Color lineColor ) {
		g.setColor( lineColor );
		g.drawLine( xLeft, yBottom, xLeft + width / 3, yBottom + height );
		g.drawLine( xLeft + width / 3, yBottom + height,
			xLeft + width / 3 * 2, yBottom );
		g.drawLine( xLeft + width / 3 * 2, yBottom, xLeft + width, yBottom + height );
	}

	/**
	 * Point style codes: 1 draws a 5-pixel ring, 2 a single-pixel dot, and 3 a filled 5-pixel
	 * circle offset by one pixel from the centre. A style of -1 draws the layer's image, and any
	 * other value draws a cross.
	 */
	private void drawPointSwatch( Graphics g, int xLeft, int yBottom, int width, int height, Color lineColor, int ptStyle, String imgName, String imgThumb ) {
		int xCenter = xLeft + width / 2;
		int yCenter = yBottom + height / 2;
		int depth = 3;
		g.setColor( lineColor );
		final int FOURSQR = 1;
		final int PIXEL = 2;
		final int CIRCLE = 3;
		if ( ptStyle == FOURSQR )
			g.drawOval( xCenter - depth, yCenter - depth, 2 * depth - 1, 2 * depth - 1 );
		else if ( ptStyle == PIXEL )
			g.drawOval( xCenter - depth / 3, yCenter - depth / 3, depth / 3, depth / 3 );
		else if ( ptStyle == CIRCLE ) {
			g.drawOval( xCenter - depth / 3, yCenter - depth / 3, 2 * depth - 1, 2 * depth - 1 );
			g.fillOval( xCenter - depth / 3, yCenter - depth / 3, 2 * depth - 1, 2 * depth - 1 );
		}
		else if ( ptStyle == -1 ) {
			// A thumbnail is drawn at its natural size; otherwise the full image is scaled down to
			// at most 14 pixels on each side. Both are resolved against the document base, and
			// with neither given, a ring with a dot is drawn.
			Image pointImg = null;
			if ( imgThumb != null && !imgThumb.equals( "" ) ) {
				pointImg = getImage( getDocumentBase(), imgThumb );
				g.drawImage( pointImg, xLeft, yBottom, this );
			}
			else if ( imgName != null && !imgName.equals( "" ) ) {
				pointImg = getImage( getDocumentBase(), imgName );
				g.drawImage( pointImg, xLeft, yBottom, Math.min(
					pointImg.getWidth( this ), listIconWidth ),
					Math.min( pointImg.getHeight( this ), listIconWidth ), this );
			}
			else {
				g.drawOval( xCenter - depth, yCenter - depth, 2 * depth - 1, 2 * depth - 1 );
				g.drawOval( xCenter - depth / 3, yCenter - depth / 3, depth / 3, depth / 3 );
			}
		}
		else {
			Drawer.DrawCross( g, xCenter, yCenter );
		}
	}

	/**
	 * Returns false when the row is scrolled above the top or, on screen, lies below the bottom;
	 * the caller then records no row id for it but still counts the row.
	 */
	private boolean drawThemeEntry( Graphics g, int rowIndex, sitDisplist displist, ThemeDef theTheme, int whichEntry ) {
		int row = rowIndex - scrollOffset;
		if ( row < 0 )
			return false;
		Rectangle targetRowRect = getBounds();

		int yTop = rowHeight * row + headerHeight;
		if ( drawMode == MODE_NORMAL && yTop > targetRowRect.height )
			return false;
		// Paint on/off image
		if ( drawMode != MODE_EXPORT && displist.On && !displist.OutOfZoom ) {
			// The on/off icon is shown only for a visible layer in zoom, and the off icon is
			// placed using the on icon's height so both line up.
			if ( theTheme.getEntryOn( whichEntry ) ) {
				g.drawImage( onImage, checkboxX + fieldMargin, yTop + textBaseline - onImage.getHeight( this ), this );
			}
			else {
				g.drawImage( offImage, checkboxX + fieldMargin, yTop + textBaseline - onImage.getHeight( this ), this );
			}
			hitRects.addElement(new Rectangle(checkboxX + fieldMargin, yTop + textBaseline - onImage.getHeight( this ),
				onImage.getWidth( this ), onImage.getHeight( this )));
		}
		// Paint description
		Font saveFont = g.getFont();
		// Entry descriptions use a smaller italic font, which is reset to the saved font
		// afterwards.
		g.setFont( new Font( strFont, Font.ITALIC, iconSize ) );
		g.setColor( Color.black );
		FontMetrics fontMetrics = g.getFontMetrics();
		// The text is drawn through a child Graphics clipped to a box starting at x 41, so the
		// horizontal scroll offset moves the icon and text inside that box without covering the
		// columns to its left.
		int descrW = fontMetrics.stringWidth( theTheme.getEntryDescription( whichEntry ) );
		// 樣式描述文字從X座標41開始
		Graphics textGraphics = g.create( 41,
			yTop + ( textBaseline - fontMetrics.getAscent() ) / 2,
			descrW + ( drawMode != MODE_NORMAL ? 0 : textPadding + themePropImage.getWidth( this ) + 4 ),
			fontMetrics.getAscent() + fontMetrics.getDescent() );
		// Records by how many pixels this entry's row overflows the view. For example, a 12-pixel
		// properties icon, 100-pixel text and a 150-pixel wide component give 47+10+12+4+100+5 -
		// 136 = 42.
		maxContentWidth = Math.max(maxContentWidth, settingsEndX + textPadding +
		    themePropImage.getWidth( this ) + 4 + descrW + 5 - (getBounds().width - scrollbarSize));

        if (drawMode == MODE_NORMAL) {
            // In normal mode the properties icon comes first and the text starts 14 pixels after
            // it; other modes draw the text alone.
            textGraphics.drawImage( themePropImage, hScrollOffset, 0, this );
    		hitRects.addElement(new Rectangle(41 + hScrollOffset,
    		    yTop + (textBaseline - fontMetrics.getAscent()) / 2,
    			themePropImage.getWidth( this ), themePropImage.getHeight( this )));
        }
		textGraphics.drawString( theTheme.getEntryDescription( whichEntry ),
		    hScrollOffset + (drawMode != MODE_NORMAL ? 0 : iconSize + 4), fontMetrics.getAscent() );
		textGraphics.dispose();
		g.setFont( saveFont );
		// Paint entry sample (line, point or polygon)
		switch ( displist.ShapeType ) {
			// Palette numbers are one-based, so colour n uses ColorPalette[n-1]. The swatch is 12
			// by 10 pixels, its top 6 pixels below the row top.
			case 0: // polygon
				drawPolygonSwatch( g, 27, yTop + textBaseline - iconSize, iconSize + iconSize / 5,
					iconSize, LayerParams.ColorPalette[
					Long.valueOf( theTheme.getEntryLineColor( whichEntry ) ).intValue() - 1 ],
					LayerParams.ColorPalette[
					Long.valueOf( theTheme.getEntryPolyFillColor( whichEntry ) ).intValue() - 1 ],
					Long.valueOf( theTheme.getEntryPolyFillStyle( whichEntry ) ).intValue(),
					theTheme.getEntryPointImage( whichEntry ) );
				break;
			case 1: // point
			case 2:
				drawPointSwatch( g, 27, yTop + textBaseline - iconSize, iconSize + iconSize / 5,
					iconSize, LayerParams.ColorPalette[ Long.valueOf( theTheme.getEntryLineColor( whichEntry ) ).intValue() - 1 ],
					Long.valueOf( theTheme.getEntryPointStyle( whichEntry ) ).intValue(),
					theTheme.getEntryPointImage( whichEntry ),
					theTheme.getEntryPointImageThumbnail( whichEntry ) );
				break;
			case 3: // line
				drawLineSwatch( g, 27, yTop + textBaseline - iconSize, iconSize + iconSize / 5,
					iconSize, LayerParams.ColorPalette[
					Long.valueOf( theTheme.getEntryLineColor( whichEntry ) ).intValue() - 1 ] );
				break;
		}
		return true;
	}

	/**
	 * row is the first entry row, directly below the layer row. On screen, a frame starting above
	 * the header is shortened by the overshoot and pinned just below it. For example, with header
	 * 0, top -20 and three entries, a 40-pixel frame is drawn from y 1.
	 */
	private void drawThemeFrame( Graphics g, int row, ThemeDef theTheme ) {
		int yTop = rowHeight* ( row - scrollOffset ) + headerHeight;
		if ( drawMode == MODE_NORMAL ) {
			g.setColor( getBackground() );
			int height = rowHeight * theTheme.getNumEntries();
			if ( yTop + height > headerHeight ) {
				if ( yTop <= headerHeight )
					height += yTop - headerHeight;
				g.draw3DRect( checkboxX, Math.max( yTop, headerHeight + 1 ),
					this.getBounds().width - 1, height, false );
			}
		}
		else {
			g.setColor(new Color( 192, 192, 192 ));
			g.drawRect( checkboxX, yTop, getBounds().width - 1, rowHeight * theTheme.getNumEntries() );
		}
	}

	/**
	 * Returns false for rows off the visible area, as drawLayerRow does. The expand and on/off
	 * icons register hit rectangles for the hover effect.
	 */
	private boolean drawGroupRow( sitapplet_main applet, layerGroup group, Graphics g, int rowIndex, boolean dragFrom, boolean dragTo ) {
		int row = rowIndex - scrollOffset;
		if ( row < 0 )
			return false;
		Rectangle targetRowRect = getBounds();

        // 列的上緣y座標
		int yTop = rowHeight* row+headerHeight;
        //正常模式下超出繪圖區下方則不畫
		if ( drawMode == MODE_NORMAL && yTop > targetRowRect.height )
			return false;

		g.setColor( getForeground() );
		g.drawLine( 0, yTop, getBounds().width - 1, yTop );
		g.drawLine( 0, yTop + rowHeight, getBounds().width - 1, yTop + rowHeight );
		g.drawString( group.getName(), groupNameX, yTop + textBaseline );
		g.drawImage( group.getExpanded() ? reduceImage : expandImage,
		    groupExpandLeft, yTop + textBaseline - expandImage.getHeight( this ), this );
		hitRects.addElement(new Rectangle(groupExpandLeft, yTop + textBaseline - reduceImage.getHeight( this ), 
		    reduceImage.getWidth( this ), reduceImage.getHeight( this )));
		if ( applet == null )
			System.out.println( "What's up" );
		g.drawImage( group.isOn( applet ) ? onImage : offImage, groupOnX, yTop + textBaseline - onImage.getHeight( this ), this );
		hitRects.addElement(new Rectangle(groupOnX, yTop + textBaseline - onImage.getHeight( this ),
		    onImage.getWidth( this ), onImage.getHeight( this )));
		if ( dragFrom ) {
			g.setColor( Color.red );
			g.drawRoundRect( 1, yTop + 1, getBounds().width - 1 - 2, rowHeight - 3, 8, 8 );
			g.setColor( Color.black );
			g.drawRoundRect( 0, yTop, getBounds().width - 1, rowHeight - 1, 8, 8 );
		}
		// Group drop indicator: with bottomLayerFirst, a target at a higher group position is
		// drawn below, so the line moves to the bottom edge of the row.
		if ( dragTo ) {
			if ( bottomLayerFirst ) {
				if ( dragRow < pressedRow )
					yTop += rowHeight - 2;
			}
			else if ( dragRow > pressedRow )
				yTop += rowHeight - 2;

			g.setColor( Color.red );
			g.drawLine( 0, yTop, getBounds().width, yTop );
			g.setColor( Color.black );
			g.drawLine( 0, yTop - 1, getBounds().width, yTop - 1 );
			g.drawLine( 0, yTop + 1, getBounds().width, yTop + 1 );

		}

		return true;
	}

	/**
	 * Draws one layer row in column order: on/off icon, theme button or type sample, settings
	 * button, name, search button, then the drag markers. Each clickable icon registers a hit
	 * rectangle.
	 */
	private boolean drawLayerRow( sitapplet_main applet, Graphics g, int rowIndex, sitDisplist displist, layerGroup group, boolean dragFrom, boolean dragTo ) {
		int row = rowIndex - scrollOffset;
		if ( row < 0 )
			return false;
		Rectangle targetRowRect = getBounds();

		int yTop = rowHeight * row + headerHeight;
		if ( drawMode == MODE_NORMAL && yTop > targetRowRect.height )
			return false;
		// The current layer gets a light inner outline and an outer one that is black while the
		// selection is locked, light grey otherwise.
		if ( displist.Current && drawMode == MODE_NORMAL ) {
			if ( getBackground().equals( Color.white ) ) {
				g.setColor( Color.lightGray );
			}
			else
				g.setColor( Color.white );
			g.drawRoundRect( 1, yTop + 1, getBounds().width - 1 - 2, rowHeight - 3, 8, 8 );
			if ( applet.currentLayerLock ) {
				g.setColor( Color.black );
			}
			else {
				g.setColor( Color.lightGray );
			}
			g.drawRoundRect( 0, yTop, getBounds().width - 1, rowHeight - 1, 8, 8 );
		}
		if ( drawMode == MODE_NORMAL ) { // Otherwise don't show on/off and grouping
			// Members of a group get a vertical line through the toggle column that ties them to
			// the group header.
			if ( group != null ) {
				g.setColor( getForeground() );
				g.drawLine( toggleMargin + onImage.getWidth( this ) / 2, yTop,
					toggleMargin + onImage.getWidth( this ) / 2, yTop + rowHeight );
			}
			if ( displist.On && !displist.OutOfZoom ) {
				// A layer that failed to load shows the error icon in place of the on icon.
				if ( displist.errorLoading() ) {
					g.drawImage( wrongImage, toggleMargin, yTop + textBaseline - onImage.getHeight( this ), this );
				}
				else
					g.drawImage( onImage, toggleMargin, yTop + textBaseline - onImage.getHeight( this ), this );
				// Unless the user has toggled this layer's theme, painting keeps its collapse
				// state in step with visibility: a layer that is on shows its entries and a layer
				// that is off hides them. The mouse handlers read this state.
				if ( collapsedThemes.contains( displist.Name ) )
					if ( !themeExpandedLayers.contains( displist.Name ) )
						collapsedThemes.removeElement( displist.Name );

			}
			else {
				g.drawImage( offImage, toggleMargin, yTop + textBaseline - offImage.getHeight( this ), this );
				if ( !collapsedThemes.contains( displist.Name ) &&
					!themeExpandedLayers.contains( displist.Name ) )
					collapsedThemes.addElement( displist.Name );
			}
			hitRects.addElement( new Rectangle( toggleMargin, yTop + textBaseline - onImage.getHeight( this ),
				onImage.getWidth( this ), onImage.getHeight( this ) ) );
		}

		// A themed layer shows the collapse/expand button instead of a sample; the expand icon is
		// hit-tested with the reduce icon's size.
		if ( displist.getCurrentTheme() != null ) { // Paint "collapsible theme" button
			Image buttonImg = null;
			if ( !collapsedThemes.contains( displist.Name ) ) {
				buttonImg = reduceImage;
				g.drawImage( buttonImg, themeButtonX,
					yTop + textBaseline - reduceImage.getHeight( this ), this );
				hitRects.addElement( new Rectangle( themeButtonX,
					yTop + textBaseline - reduceImage.getHeight( this ), reduceImage.getWidth( this ), reduceImage.getHeight( this ) ) );
			}
			else {
				buttonImg = expandImage;
				g.drawImage( buttonImg, themeButtonX,
					yTop + textBaseline - expandImage.getHeight( this ), this );
				hitRects.addElement( new Rectangle( themeButtonX,
					yTop + textBaseline - reduceImage.getHeight( this ), reduceImage.getWidth( this ), reduceImage.getHeight( this ) ) );
			}
		}
		else { // Paint sample
			switch ( displist.ShapeType ) {
				case 0: // polygon
					drawPolygonSwatch( g, themeButtonX, yTop + textBaseline - iconSize, iconSize + iconSize / 5,
						iconSize, LayerParams.ColorPalette[ displist.getLineColor() - 1 ],
						LayerParams.ColorPalette[ displist.getFillColor() - 1 ],
						displist.getFillPolygonStyle(), displist.PointImage );
					break;
				case 1: // point
				case 2:
					drawPointSwatch( g, themeButtonX, yTop + textBaseline - iconSize,
						iconSize + iconSize / 5, iconSize, LayerParams.ColorPalette[
						displist.getLineColor() - 1 ], displist.PtType,
						displist.PointImage, displist.PointImageThumbnail );
					break;
				case 3: // line
					drawLineSwatch( g, themeButtonX, yTop + textBaseline - iconSize, iconSize + iconSize / 5,
						iconSize, LayerParams.ColorPalette[ displist.getLineColor() - 1 ] );
					break;
				case 4: // raster image
					g.drawImage( photoImage, themeButtonX, yTop + textBaseline - photoImage.getHeight(this ), this );
					break;
				// For a DWG layer without a line colour (palette number 0), the outline falls back
				// to palette slot 2 and the zigzag to slot 0.
				case 5: // DWG
					int lineColor = displist.getLineColor() - 1;
					drawPolygonSwatch( g, themeButtonX, yTop + textBaseline - iconSize,
						iconSize + iconSize / 5, iconSize, LayerParams.ColorPalette[
						lineColor >= 0 ? lineColor : 2 ],
						LayerParams.ColorPalette[ displist.getFillColor() - 1 ], 0, null );
					drawLineSwatch( g, themeButtonX, yTop + textBaseline - iconSize,
						iconSize + iconSize / 5, iconSize, LayerParams.ColorPalette[ lineColor >= 0 ? lineColor : 0 ] );
					break;
				case 6: // WMS
					g.drawImage(mapServerImage, themeButtonX, yTop + textBaseline - mapServerImage.getHeight(this), this);
					break;
			}
		}
		if ( drawMode == MODE_NORMAL ) { // Theme menu button only in normal mode
			// Layers with themes get the "plus" icon; both icons are aligned using themeImage's
			// height.
			if ( displist.hasThemes ) {
				g.drawImage( themePlusImage, settingsButtonX,
					yTop + textBaseline - themeImage.getHeight( this ), this );
				hitRects.addElement( new Rectangle( settingsButtonX,
					yTop + textBaseline - themeImage.getHeight( this ),
					themePlusImage.getWidth( this ), themePlusImage.getHeight( this ) ) );
			}
			else {
				g.drawImage( themeImage, settingsButtonX,
					yTop + textBaseline - themeImage.getHeight( this ), this );
				hitRects.addElement( new Rectangle( settingsButtonX,
					yTop + textBaseline - themeImage.getHeight( this ),
					themeImage.getWidth( this ), themeImage.getHeight( this ) ) );
			}
		}

		// Names of layers outside their zoom range are shown in red.
		if ( displist.OutOfZoom )
			g.setColor( Color.red );
		else
			g.setColor( getForeground() );

		// An active theme is appended in parentheses after the layer name.
		String theName = displist.Name;
		if ( displist.getCurrentTheme() != null )
			theName += " (" + displist.getCurrentTheme().getName() + ")";
		FontMetrics fontMetrics = g.getFontMetrics();
		// The name is clipped to its own width starting at x 48 and shifted by the horizontal
		// scroll offset. Its hover rectangle runs from x 48 to beyond the right edge.
		Graphics textGraphics = g.create( layerNameX,
			yTop + ( textBaseline - fontMetrics.getAscent() ) / 2,
			fontMetrics.stringWidth( theName ),
			fontMetrics.getAscent() + fontMetrics.getDescent() );
		// Overflow of this row is x 48 + name width + 5 minus the width left of the vertical
		// scrollbar.
		maxContentWidth = Math.max(maxContentWidth, layerNameX +
		    fontMetrics.stringWidth( theName ) + 5 - (getBounds().width - scrollbarSize));
		textGraphics.drawString( theName, hScrollOffset, fontMetrics.getAscent() );
		textGraphics.dispose();
		hitRects.addElement(new Rectangle( layerNameX,
		    yTop + (textBaseline - fontMetrics.getAscent()) / 2,
			getBounds().width, fontMetrics.getAscent() + fontMetrics.getDescent()));

		// The search button is right-aligned against the vertical scrollbar; these fields are what
		// mouseClickedTol tests against.
		searchIconX = getBounds().width - scrollbarSize - searchImage.getWidth( this );
		searchIconRight = searchIconX + searchImage.getWidth( this );
		// The button appears only on highlighted layers, framed in the layer's highlight colour or
		// the applet's default one.
		if ( displist.isHilited() && drawMode == MODE_NORMAL ) {
			Color saveColor = g.getColor();
			g.setColor( displist.hiliteColor != null ?
				displist.hiliteColor : applet.HiliteColor );
			g.drawRect( searchIconX - 1,
				yTop + textBaseline - themeImage.getHeight( this ) - 1,
				searchImage.getWidth( this ) + 2, searchImage.getHeight( this ) + 2 );
			g.drawImage( searchImage, searchIconX,
				yTop + textBaseline - themeImage.getHeight( this ), this );
			g.setColor( saveColor );
		}
		if ( dragFrom ) {
			g.setColor( Color.red );
			g.drawRoundRect( 1, yTop + 1, getBounds().width - 1 - 2, rowHeight - 3, 8, 8 );
			g.setColor( Color.black );
			g.drawRoundRect( 0, yTop, getBounds().width - 1, rowHeight - 1, 8, 8 );
		}
		// Layer drop indicator: with bottomLayerFirst, a higher index is listed lower, so dragging
		// down draws the line at the bottom edge of the target row.
		if ( dragTo ) {
			if ( bottomLayerFirst ) {
				if ( dragRow > pressedRow )
					yTop += rowHeight - 2;
			}
			else if ( dragRow < pressedRow )
				yTop += rowHeight - 2;

			g.setColor( Color.red );
			g.drawLine( 0, yTop, getBounds().width, yTop );
			g.setColor( Color.black );
			g.drawLine( 0, yTop - 1, getBounds().width, yTop - 1 );
			g.drawLine( 0, yTop + 1, getBounds().width, yTop + 1 );

		}
		return true;
	}

	/**
	 * Skips the default background clear; paint redraws the whole area, through an off-screen
	 * image in normal mode.
	 */
	public void update(Graphics g) {
		paint( g );
	}

	/**
	 *  Draw the appropriate layers (redline layers are always drawn)
	 */
	public void paint( Graphics g ) {
		// Hit rectangles and overflow are rebuilt by the row drawing below, so both start empty.
		hitRects = new Vector();
		maxContentWidth = 0;

        // When not running as an Applet, drawing is clipped away from both scrollbars and the
        // horizontal bar is always shown.
        boolean applet = this instanceof Applet;
		Image imageBuff = null;
		// Only on-screen painting is buffered; the other modes draw straight onto the caller's
		// Graphics.
		if ( drawMode == MODE_NORMAL )
			imageBuff = createImage( getBounds().width, getBounds().height );
		Graphics gBuff = g;
		if ( imageBuff != null )
			g = imageBuff.getGraphics();
		if ( drawMode == MODE_NORMAL )
			super.paint( g );
		if (!applet && drawMode == MODE_NORMAL) {
			g.setClip(0, 0, getBounds().width - scrollbarSize, getBounds().height - scrollbarSize);
		}
		// rowIds and rowCount are rebuilt on every paint; the mouse handlers rely on the layout
		// from the last paint.
		rowIds = new Vector();
		sitapplet_main sitapplet_main = getMainApplet();
		rowCount = 0;

		if ( sitapplet_main != null ) {
			g.setFont( new Font( strFont, Font.PLAIN, iconSize ) );

			if ( drawBar ) {
				int barIconWidth = allOnImage.getWidth( this );
				int barIconHeight = allOnImage.getHeight( this );

				g.drawImage( allOnImage, 3, 3, this );
				g.drawString( getLocalizedString( "sitapplet_layers.allOn", "All on" ),
					3 + barIconWidth, 3 + barIconHeight );

				int rightSide = getBounds().width - barIconWidth;

				g.drawImage( allOffImage, rightSide, 3, this );
				String allOffStr = getLocalizedString( "sitapplet_layers.allOff", "All off" );
				g.drawString( allOffStr, rightSide - g.getFontMetrics().stringWidth( allOffStr ) - 3,
					3 + barIconHeight );

				g.drawLine( 0, 5 + barIconHeight, getBounds().width, 5 + barIconHeight );
			}
			// When the order is reversed, drawRow is told to put each group header before the
			// member drawn first, which is the group's highest index.
			if ( bottomLayerFirst ) {
				for ( int i = 0; i < sitapplet_main.NumOfSdoLayers; i++ )
					drawRow( sitapplet_main, i, g, false );
			}
			else {
				for ( int i = sitapplet_main.NumOfSdoLayers - 1; i >= 0; i-- )
					drawRow( sitapplet_main, i, g, true );
			}

			if ( rowCount <= 0 ) {
				g.drawString( getLocalizedString( "sitapplet_layers.empty", "Empty" ), 0, textBaseline + headerHeight );
			}
			// The hover outline is a raised 3D frame drawn in the background colour.
			if (hoverRect != null) {
				g.setColor( getBackground() );
				g.draw3DRect(hoverRect.x, hoverRect.y, hoverRect.width, hoverRect.height, true);
			}
		}

		// Fills the corner square where the two scrollbars would meet.
		g.setColor( getBackground() );
		g.fillRect( getBounds().width - scrollbarSize, getBounds().height - scrollbarSize, scrollbarSize, scrollbarSize );
		//設定水平scrollbar
		if ( !applet && maxContentWidth <= 0) {
			// Gives a non-applet a positive value, so its horizontal scrollbar stays visible.
			maxContentWidth = 4;
		}
		// One scrollbar unit is 4 pixels (see adjustmentValueChanged), so the maximum is the
		// overflow divided by 4; an overflow of 42 gives 10.
		if (maxContentWidth > 0) {
			hScrollbar.setMaximum(maxContentWidth / 4);
			hScrollbar.setBounds(0, getBounds().height - scrollbarSize,
                getBounds().width - scrollbarSize, scrollbarSize );
            hScrollbar.setVisible(true);
		} else {//重設水平位移
			hScrollOffset = 0;
			hScrollbar.setVisible(false);
		}
		//設定垂直scrollbar的數目
		if (rowCount > 0 && myscrollbar.getMaximum() != rowCount)
			myscrollbar.setMaximum(rowCount);
		// Keeps the scrollbar in step with scrollOffset, which paintOnGraphics resets temporarily.
		if (myscrollbar.getValue() != scrollOffset) {
			myscrollbar.setValue(scrollOffset);
		}
		//設定垂直scrollbar的位置
		myscrollbar.setBounds(getBounds().width - scrollbarSize, headerHeight,
			scrollbarSize, getBounds().height - headerHeight - (maxContentWidth > 0 ? scrollbarSize : 0));

		// Copies the finished buffer to the screen in one step.
		if ( imageBuff != null ) {
			g.dispose();
			gBuff.drawImage( imageBuff, 0, 0, this );
		}
	}

	/**
	 * Emits the group header if needed, then the layer row and its theme entries, adding ids only
	 * for rows actually drawn but counting every row.
	 */
	private void drawRow( sitapplet_main sitapplet_main, int i, Graphics g, boolean drawTopGroup ) {
		boolean showLayer = true;
		// In normal mode a layer is listed if in zoom or always listed; off-screen painting also
		// requires it to be on and in zoom; export lists every layer.
		if ( drawMode != MODE_EXPORT )
			showLayer = ( ( ( !sitapplet_main.SDOLayer[ i ].OutOfZoom ||
				( sitapplet_main.SDOLayer[ i ].OutOfZoom &&
				sitapplet_main.SDOLayer[ i ].AlwaysListed ) ) &&
				( drawMode == MODE_NORMAL || sitapplet_main.SDOLayer[ i ].On ) ) &&
				( drawMode == MODE_NORMAL || !sitapplet_main.SDOLayer[ i ].OutOfZoom ) );
		// A group header goes before the first member in drawing order: at the first index drawn,
		// or where the previously drawn neighbour belongs to another group. It is drawn even when
		// that member itself is hidden.
		layerGroup group = layerGroup.getGroup( groups, i );
		if ( group != null )
			if ( i == ( drawTopGroup ? sitapplet_main.NumOfSdoLayers - 1 : 0 ) ||
				group != layerGroup.getGroup( groups, i + ( drawTopGroup ? 1 : -1 ) ) ) {
				int groupIndex = layerGroup.getGroupIndex( groups, i );
				if ( groupIndex >= 0 ) {
					// Drag state stores groups as -g-2, so position 0 matches dragRow -2.
					boolean draggingTo = groupIndex * -1 - 2 == dragRow;
					draggingTo = draggingTo && pressedRow != dragRow;
					boolean draggingFrom = groupIndex * -1 - 2 == pressedRow;
					if ( drawGroupRow( sitapplet_main, group, g, rowCount, draggingFrom, draggingTo ) )
						rowIds.addElement( new Integer( -1000 * ( groupIndex + 1 ) ) );
					// Counted even when off screen, so the scrollbar range covers the whole list.
					rowCount++;
				}
			}
		if ( showLayer )
			if ( group == null || group.getExpanded() ) { // Layers of collapsed groups are hidden
				boolean draggingTo = i == dragRow;
				draggingTo = draggingTo && pressedRow != dragRow;
				boolean draggingFrom = i == pressedRow;
				draggingFrom = draggingFrom && pressedRow != dragRow;
				if ( drawLayerRow( sitapplet_main, g, rowCount, sitapplet_main.SDOLayer[ i ], group, draggingFrom, draggingTo ) )
					rowIds.addElement( new Integer( ( i + 1 ) * 1000 ) );
				rowCount++;
				// Entries follow the layer row only while its theme is not collapsed; the frame
				// starts at the row after the layer.
				if ( sitapplet_main.SDOLayer[ i ].getCurrentTheme() != null )
					if ( !collapsedThemes.contains( sitapplet_main.SDOLayer[ i ].Name ) ) {
						ThemeDef theTheme = sitapplet_main.SDOLayer[ i ].getCurrentTheme();
						drawThemeFrame( g, rowCount, theTheme );
						for ( int entry = 0; entry < theTheme.getNumEntries(); entry++ ) {
							if ( drawThemeEntry( g, rowCount, sitapplet_main.SDOLayer[ i ], theTheme, entry ) )
								rowIds.addElement( new Integer( ( i + 1 ) * 1000 + entry + 1 ) );
							rowCount++;
						}
					}
			}
	}

	/**
	 *  Returns the table of the current layer
	 *
	 * @return    String
	 */
	public String getCurrentLayerTable() {
		// If several layers are marked current, the last one wins; with none it returns an empty
		// string. The three getters below scan the same way.
		String Tab = "";
		sitapplet_main sitapplet_main = getMainApplet();
		for ( int i = 0; i < sitapplet_main.NumOfSdoLayers; i++ )
			if ( sitapplet_main.SDOLayer[ i ].Current )
				Tab = sitapplet_main.SDOLayer[ i ].Tab;
		return Tab;
	}

	public String getCurrentLayerShape() {
		String Shape = "";
		sitapplet_main sitapplet_main = getMainApplet();
		for ( int i = 0; i < sitapplet_main.NumOfSdoLayers; i++ )
			if ( sitapplet_main.SDOLayer[ i ].Current )
				Shape = sitapplet_main.SDOLayer[ i ].Shape;
		return Shape;
	}

	public int getCurrentLayerType() {
		int sType = -1;
		sitapplet_main sitapplet_main = getMainApplet();
		for ( int i = 0; i < sitapplet_main.NumOfSdoLayers; i++ )
			if ( sitapplet_main.SDOLayer[ i ].Current )
				sType = sitapplet_main.SDOLayer[ i ].ShapeType;
		return sType;
	}

	public String getCurrentLayerName() {
		String LayName = "";
		sitapplet_main sitapplet_main = getMainApplet();
		for ( int i = 0; i < sitapplet_main.NumOfSdoLayers; i++ )
			if ( sitapplet_main.SDOLayer[ i ].Current )
				LayName = sitapplet_main.SDOLayer[ i ].Name;
		return LayName;
	}

	/**
	 * Unlike the getters above, this returns the first current layer, or -1 when there is none.
	 */
	public int getCurrentLayerIndex() {
		sitapplet_main sitapplet_main = getMainApplet();
		for ( int i = 0; i < sitapplet_main.NumOfSdoLayers; i++ )
			if ( sitapplet_main.SDOLayer[ i ].Current )
				return i;
		return -1;
	}

	/**
	 *  <a name="sitevent_Painting"></a>
	 *  Here the applet must handle the message (repaint)
	 *
	 * @param  sitapplet_main  Reference to the current linked applet
	 * @param  g    Graphics environment for the drawing
	 */
	public void sitevent_Painting( sitapplet_main sitapplet_main, java.awt.Graphics g ) {
		// The list is simply redrawn whenever the main applet paints.
		repaint();
	}

	public void showSettings( int i ) {
		sitapplet_main sApp = getMainApplet();
		if ( sApp == null )
			return ;
		// Entry -1 opens the dialog for the layer itself rather than for a theme entry.
		new layers_setting2( sApp, sApp.SDOLayer[ i ], getBackground(), getForeground(),
			imageNames, imageDescrs, -1 );
	}

	/**
	 * Defaults to off-screen mode, which lists only layers that are on and in zoom.
	 */
	public void paintOnGraphics( java.awt.Graphics g ) {
		paintOnGraphics( g, false );
	}

	/**
	 *  Use the paint routine to draw the layer list on the given graphics
	 *
	 * @param  g  The graphics environment to draw with
	 * @param  exportMode  true to draw without on/off state filtering
	 */
	public void paintOnGraphics( java.awt.Graphics g, boolean exportMode ) {
		// Draws every row from the top, unclipped by the component height. Because this overwrites
		// rowIds and hitRects, the mode and scroll offset are restored and a normal repaint
		// rebuilds the on-screen layout.
		drawMode = exportMode ? MODE_EXPORT : MODE_OFFSCREEN;
		int oldScrollOffset = scrollOffset;
		scrollOffset = 0; // Reset scroll offset while painting on the given graphics
		this.paint( g );
		scrollOffset = oldScrollOffset;
		drawMode = MODE_NORMAL;
		this.repaint();
	}

	/**
	 *  Set the parent Frame used for the search result dialog
	 *
	 * @param  f  The Frame
	 */
	public void setParentFrame( Frame f ) {
		parentFrame = f;
	}

	public void adjustmentValueChanged( AdjustmentEvent e ) {
		//設定scrollbar的引動事件
		if ( e.getSource() == myscrollbar ) {
			// The vertical value counts rows.
			scrollOffset = e.getValue();
		}
		else {
			// Each horizontal unit shifts content 4 pixels to the left, so the offset is zero or
			// negative.
			hScrollOffset = -e.getValue() * 4;
		}
		repaint();
	}
	public void sitevent_ViewChanged(sitapplet_main sapp) {
		super.sitevent_ViewChanged(sapp);
	}
	public void sitevent_Drawing(sitapplet_main sapp, Graphics g, boolean drawingOnScreen) {
		super.sitevent_Drawing( sapp,g,drawingOnScreen);
	}

	/**
	 * Action handler for check boxes.
	 * @param e the event which occurred
	 */
	public void itemStateChanged(ItemEvent e) {
		// Switching the order changes drawing direction, group header placement and drag
		// indicators.
		if ( e.getSource() == bottomLayerFirstItem ) {
			bottomLayerFirst = bottomLayerFirstItem.getState();
			this.getMainApplet().LayerListChanged();
		}
	}

}
