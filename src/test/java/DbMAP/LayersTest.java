package DbMAP;

import static DbMAP.MapPage.choose;
import static DbMAP.MapPage.field;
import static org.junit.Assert.*;

import java.awt.Choice;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.PopupMenu;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.event.AdjustmentEvent;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The layer managers of layers.html (layers.xml): visibility, current layer, order, groups,
 * themes, legend, style dialogs, background, the script API and the thumbnail window. Popup menu
 * items are chosen by dispatching the item's ActionEvent as AWT does once the user clicks it
 * (Robot clicks on an X11 popup are unreliable under Xvfb); the popup itself is opened by a click.
 */
public class LayersTest {

	static final int CYAN = 0x00ffff, BLUE = 0x0000ff, BLACK = 0, YELLOW = 0xffff00, RED = 0xff0000,
		MAGENTA = 0xff00ff, BACK = 0xf5f5f0, RES = 0xffe1a0, AGR = 0xbee696;
	// world points: inside parcel A (RES, 42 ha), inside parcel B (AGR), on Main Street inside
	// parcel A, outside every feature
	static final double[] A = {1500, 5300}, B = {2200, 5700}, ROAD = {1500, 5600}, OUT = {2950, 5050};
	// list rows (bottom layer first, below the All on / All off bar): Land, Parcels, Network,
	// Roads, Points of interest; x of the on/off icon, the theme collapse, the theme menu, the name
	static final int ON = 8, GROUP_ON = 20, COLLAPSE = 22, MENU = 38, NAME = 70;

	MapPage page;
	sitapplet_main map;
	Component layers, group;

	static int row(int r) {
		return 18 + 20 * r + 10;
	}

	@Before
	public void open() throws Exception {
		page = new MapPage("layers.html");
		map = (sitapplet_main) page.applet("map");
		layers = page.applet("layers");
		group = page.applet("layersgroup");
		waitAt(A, CYAN);
		waitAt(ROAD, BLUE);
	}

	@After
	public void close() {
		page.close();
	}

	void waitAt(double[] p, int rgb) {
		MapPage.waitColour(map, p[0], p[1], rgb);
	}

	/** The labels of a popup menu of the applet. */
	static List<String> items(Component applet, String popup) throws Exception {
		List<String> l = new ArrayList<>();
		PopupMenu m = field(applet, popup);
		for (int i = 0; i < m.getItemCount(); i++)
			l.add(m.getItem(i).getLabel());
		return l;
	}

	/** The frame titled title, once it shows. */
	static Frame frame(String title) {
		MapPage.waitFor("frame " + title, () -> MapPage.frame(title) != null);
		return MapPage.frame(title);
	}

	/** Picks palette colour n (1-based) in the colour dialog that the button opens. */
	static void pickColour(Object settings, String button, int n) throws Exception {
		Component b = field(settings, button);
		MapPage.click(b, 4, 4);
		java.awt.Dialog d = MapPage.waitDialog("Colors");
		Component[] buttons = field(d, "colorButtons");
		MapPage.click(buttons[n - 1], 4, 4);
		MapPage.press(d, "Ok");
	}

	@Test
	public void layersGroupsAndAllSwitchOffAndOn() throws Exception {
		MapPage.click(layers, ON, row(3));
		waitAt(ROAD, CYAN);
		MapPage.click(layers, GROUP_ON, row(2));
		assertFalse(map.SDOLayer[2].On);
		MapPage.click(layers, GROUP_ON, row(2));
		waitAt(ROAD, BLUE);
		MapPage.click(layers, layers.getWidth() - 4, 9);
		waitAt(A, BACK);
		MapPage.click(layers, 8, 9);
		waitAt(A, CYAN);
		MapPage.click(layers, 100, 200, InputEvent.BUTTON3_DOWN_MASK);
		choose(layers, "layerPopup", "All off");
		waitAt(A, BACK);
	}

	@Test
	public void clickingTheNameMakesTheLayerCurrentAndAgainUnlocks() {
		MapPage.click(layers, NAME, row(3));
		MapPage.waitFor("Roads current", () -> map.SDOLayer[1].Current && map.currentLayerLock);
		MapPage.click(layers, NAME, row(3));
		MapPage.waitFor("no current layer", () -> !map.SDOLayer[1].Current);
	}

	@Test
	public void draggingAGroupHeaderOrALayerRowReordersTheMap() {
		// Network above Land: the parcels are drawn last, over the road
		MapPage.drag(layers, NAME, row(2), NAME, row(0));
		waitAt(ROAD, CYAN);
		assertEquals("Parcels", map.SDOLayer[2].Name);
		// now Network, Roads, Points, Land, Parcels: Roads dropped on Parcels joins Land, on top
		MapPage.drag(layers, NAME, row(1), NAME, row(4));
		waitAt(ROAD, BLUE);
		assertEquals("Roads", map.SDOLayer[2].Name);
		assertEquals("Land", map.SDOLayer[2].groupName);
	}

	@Test
	public void groupsFixedNewUngroupedCollapsed() throws Exception {
		// layersgroup has groups=Base|0|0,Top|1|2: switching Top off hides roads and points
		MapPage.click(group, GROUP_ON, row(2));
		waitAt(ROAD, CYAN);
		MapPage.click(group, GROUP_ON, row(2));
		waitAt(ROAD, BLUE);
		// a new group for the parcels, by name
		MapPage.click(layers, MENU, row(1));
		choose(layers, "themePopup", "New group...");
		java.awt.Dialog box = MapPage.waitDialog("New Group");
		MapPage.find(box, TextField.class, t -> true).setText("Plots");
		MapPage.press(box, "OK");
		MapPage.waitFor("group Plots", () -> "Plots".equals(map.SDOLayer[0].groupName));
		// collapsing Plots brings the Network header to row 1
		MapPage.click(layers, 8, row(0));
		MapPage.click(layers, GROUP_ON, row(1));
		waitAt(ROAD, CYAN);
		MapPage.click(layers, 8, row(0));
		MapPage.click(layers, 100, 200, InputEvent.BUTTON3_DOWN_MASK);
		choose(layers, "layerPopup", "Ungroup all");
		MapPage.waitFor("no groups", () -> map.SDOLayer[0].groupName == null && map.SDOLayer[2].groupName == null);
		// without groups row 1 is Roads
		MapPage.click(layers, ON, row(1));
		waitAt(ROAD, BLUE);
	}

	@Test
	public void legendSwatchesThemesAndTheirEntries() throws Exception {
		BufferedImage list = MapPage.screen(layers);
		assertEquals(CYAN, list.getRGB(COLLAPSE, row(1)) & 0xffffff);
		assertEquals(0xc80000, list.getRGB(COLLAPSE + 1, row(4)) & 0xffffff);
		MapPage.click(layers, MENU, row(1));
		assertTrue(items(layers, "themePopup").containsAll(List.of("Settings...", "LandUse", "Size")));
		choose(layers, "themePopup", "Size");
		waitAt(A, YELLOW);
		waitAt(new double[] {2750, 5300}, RED);
		// entry rows below Parcels: "Below 30 ha", "30 ha or more"
		MapPage.click(layers, ON + 10, row(3));
		waitAt(A, BACK);
		MapPage.click(layers, MENU, row(1));
		choose(layers, "themePopup", "No theme");
		waitAt(A, CYAN);
		// the legend printed: the parcels' swatch in its row
		BufferedImage img = new BufferedImage(220, 200, BufferedImage.TYPE_INT_RGB);
		((DbMAP.satellites.sitapplet_layers) layers).paintOnGraphics(img.getGraphics());
		assertEquals(CYAN, img.getRGB(COLLAPSE, row(1)) & 0xffffff);
	}

	@Test
	public void styleDialogAppliesToTheLayerAndCancelLeavesIt() throws Exception {
		MapPage.click(layers, MENU, row(1));
		choose(layers, "themePopup", "Settings...");
		Frame s = frame(" Layer: Parcels");
		pickColour(s, "penColorButton", 6);
		pickColour(s, "fillColorButton", 2);
		((Choice) field(s, "thickChoice")).select("3");
		((Choice) field(s, "lineStyleChoice")).select("Dashed");
		((Choice) field(s, "fillChoice")).select("Solid");
		((Choice) field(s, "visibilityChoice")).select("Visible");
		MapPage.press(s, "Apply");
		waitAt(A, YELLOW);
		sitDisplist p = map.SDOLayer[0];
		assertEquals(6, p.getLineColor());
		assertEquals(3, p.LineThick);
		assertEquals("Dashed", p.LineStyle);
		assertTrue(p.TextVisible);
		pickColour(s, "fillColorButton", 1);
		MapPage.press(s, "Cancel");
		MapPage.sleep(500);
		assertEquals(YELLOW, MapPage.rgbAt(map, A[0], A[1]));
		// a point layer: circles instead of the image
		MapPage.click(layers, MENU, row(4));
		choose(layers, "themePopup", "Settings...");
		s = frame(" Layer: Points of interest");
		((Choice) field(s, "pointChoice")).select("Circle");
		MapPage.press(s, "Ok");
		MapPage.waitFor("circles", () -> map.SDOLayer[2].PtType == 1);
	}

	@Test
	public void styleDialogOfOneThemeEntry() throws Exception {
		MapPage.click(layers, MENU, row(1));
		choose(layers, "themePopup", "LandUse");
		waitAt(A, RES);
		// the properties icon of the entry "Residential"
		MapPage.click(layers, 47, row(2));
		Frame s = frame(" Layer: Parcels");
		pickColour(s, "fillColorButton", 5);
		MapPage.press(s, "Ok");
		waitAt(A, BLUE);
		waitAt(B, AGR);
	}

	@Test
	public void aPaletteColourModifiedThenCancelledStaysAsItWas() throws Exception {
		java.awt.Color yellow = LayerParams.ColorPalette[1];
		MapPage.click(layers, MENU, row(1));
		choose(layers, "themePopup", "Settings...");
		Component b = field(frame(" Layer: Parcels"), "fillColorButton");
		MapPage.click(b, 4, 4);
		java.awt.Dialog d = MapPage.waitDialog("Colors");
		Component[] buttons = field(d, "colorButtons");
		MapPage.click(buttons[1], 4, 4);
		MapPage.press(d, "Modify");
		Scrollbar red = field(d, "barRed");
		EventQueue.invokeAndWait(() -> {
			red.setValue(80);
			red.dispatchEvent(new AdjustmentEvent(red, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, 80));
		});
		MapPage.press(d, "Cancel");
		try {
			assertEquals(yellow, LayerParams.ColorPalette[1]);
		} finally {
			LayerParams.ColorPalette[1] = yellow;
		}
	}

	@Test
	public void aTextureFillWhoseImageIsMissingLeavesThePaint() throws Exception {
		BufferedImage img = new BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = img.getGraphics();
		g.setColor(java.awt.Color.red);
		java.util.Vector<java.awt.Polygon> polys = new java.util.Vector<>();
		polys.add(new java.awt.Polygon(new int[] {0, 20, 20, 0}, new int[] {0, 0, 20, 20}, 4));
		DbMAP.utils.drawing.java2d.FillPolygons(-1, java.awt.Color.blue, false, g, polys, map, "missing.png");
		assertEquals(RED, img.getRGB(10, 10) & 0xffffff);
	}

	@Test
	public void backgroundColourFromThePicker() throws Exception {
		EventQueue.invokeLater(() -> map.selectBackground());
		java.awt.Dialog d = MapPage.waitDialog("Colors");
		for (String bar : new String[] {"barRed", "barGreen", "barBlue"}) {
			Scrollbar sb = field(d, bar);
			int v = bar.equals("barBlue") ? 255 : 0;
			EventQueue.invokeAndWait(() -> {
				sb.setValue(v);
				sb.dispatchEvent(new AdjustmentEvent(sb, AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED, AdjustmentEvent.TRACK, v));
			});
		}
		MapPage.press(d, "Ok");
		waitAt(OUT, BLUE);
	}

	@Test
	public void layersgroupAllOnAlsoSwitchesThemeEntriesOn() throws Exception {
		MapPage.click(group, MENU, row(1));
		choose(group, "itemPopup", "LandUse");
		waitAt(B, AGR);
		// theme entries below Parcels: Residential, Agricultural, Industrial
		MapPage.click(group, ON + 10, row(3));
		waitAt(B, BACK);
		MapPage.click(group, group.getWidth() - 4, 9);
		waitAt(A, BACK);
		MapPage.click(group, 8, 9);
		waitAt(B, AGR);
	}

	@Test
	public void pageScriptChangesTheLayersAndTheListFollows() throws Exception {
		// AddDraw's arguments land as name, table, geometry field, where, line colour, point
		// style, line thickness, shape type (LayerParams.setLayerParams)
		int n = map.AddDraw("Industry", "PARCELS", "GEOM", "LANDUSE='IND'", 6, 0, 3, 0);
		assertEquals(3, n);
		waitAt(new double[] {2600, 5500}, MAGENTA);
		// its row: on/off switches it
		MapPage.click(layers, ON, row(5));
		waitAt(new double[] {2600, 5500}, BLACK);
		MapPage.click(layers, ON, row(5));
		waitAt(new double[] {2600, 5500}, MAGENTA);
		// removed, it leaves the list and the map
		map.RemoveDraw(3);
		assertEquals(3, map.NumOfSdoLayers);
		waitAt(new double[] {2600, 5500}, BLACK);
		// a move out of range is refused and keeps the order
		Object[] order = java.util.Arrays.copyOf(map.SDOLayer, 3);
		assertFalse(map.MoveLayer(0, map.NumOfSdoLayers));
		assertArrayEquals(order, java.util.Arrays.copyOf(map.SDOLayer, 3));
		map.MoveLayer(0, 2);
		waitAt(ROAD, CYAN);
		map.ResetLayerWhere(2, "LANDUSE='AGR'");
		waitAt(A, BACK);
		map.setLayerLabel(2, "LANDUSE");
		assertEquals("LANDUSE", map.SDOLayer[2].LabelExpr);
		// a union of the photos over them, with the servlet's default columns (photo_sw.png)
		int u = map.AddDrawUnion("Photos", "RASTER_IMAGES", "JPG", "GEOM", "KIND='PHOTO'", 1, 0, 0, 4);
		waitAt(new double[] {1050, 5700}, 0xc87850);
		int r = map.AddDrawRaster("Scans", "SCANS", "TIFFMAP", "", "GEOM", "", 1, 5);
		assertEquals("JPG", map.SDOLayer[u].UnionType);
		assertEquals(5, map.SDOLayer[r].ShapeType);
		// the list has rows for them: the last row switches the scans off
		MapPage.click(layers, ON, row(6));
		MapPage.waitFor("scans off", () -> !map.SDOLayer[r].On);
	}

	@Test
	public void thumbnailOpensTheLayerManagerInAWindow() throws Exception {
		MapPage.click(page.applet("thumb"), 16, 16);
		Frame f = frame("Layers");
		Component inner = f.getComponent(0);
		MapPage.waitFor("list painted", () -> MapPage.screen(inner).getRGB(COLLAPSE, row(1)) == (0xff000000 | CYAN));
		MapPage.click(inner, ON, row(3));
		waitAt(ROAD, CYAN);
		EventQueue.invokeAndWait(() -> f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING)));
		assertFalse(f.isVisible());
		MapPage.click(page.applet("thumb"), 16, 16);
		assertSame(f, frame("Layers"));
	}
}
