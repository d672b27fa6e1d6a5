package DbMAP;

import static org.junit.Assert.*;

import DbMAP.satellites.dialogs.dwgLayers;
import DbMAP.utils.rasterImage_setting;
import DbMAP.wms.WMSUrlConnectorInterface;
import DbMAP.wms.WMSclient;
import DbMAP.wms.WMSenvelope;
import DbMAP.wms.wmsSettingsFrame;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Scrollbar;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The raster page: image union, TIFF, DWG, tiles, WMS, raster settings, hilite box, view style. */
public class RastersTest {

	// layers of rasters.xml, by index
	static final int PHOTOS = 0, SCAN = 1, PLAN = 2, TILES = 3, TILES_BY_SERVLET = 4, WMS = 5, WMS_PROXIED = 6;
	// the example's images: photo_sw.png outer and inner colour, the tiles, the WMS map
	static final int SW = 0xc87850, SW_INNER = 0xf0c878, SE = 0x5a8cc7, SE_INNER = 0xa1c8f1, WMS_MAP = 0x96bee6, ROAD = 0xffffff;
	static final int TILE_NW = 0xb4d2a0, TILE_SW = 0xaabddb, TILE_LEVEL1 = 0x828282;

	MapPage page;
	sitapplet_main map;
	Component layers, toolbar;

	@Before
	public void open() throws Exception {
		page = new MapPage("rasters.html");
		map = (sitapplet_main) page.applet("map");
		layers = page.applet("layers");
		toolbar = page.applet("toolbar");
		// the image union under the vector layers
		waitNear(1050, 5700, SW);
	}

	@After
	public void close() {
		page.close();
	}

	/** Waits until the map shows about rgb at the world point (x, y). */
	void waitNear(double x, double y, int rgb) {
		MapPage.waitFor(String.format("about %06x at %s,%s", rgb, x, y), () -> MapPage.near(MapPage.rgbAt(map, x, y), rgb, 6));
	}

	/** Clicks a layer's on/off switch in the layer list. */
	void toggle(int layer) {
		boolean on = map.SDOLayer[layer].On;
		MapPage.click(layers, 8, 28 + 20 * layer);
		MapPage.waitFor("layer switched", () -> map.SDOLayer[layer].On != on);
	}

	/** Picks item (0 = Settings...) of a layer's menu in the layer list. */
	void menu(int layer, int item) {
		int y = 28 + 20 * layer;
		int[] before = MapPage.screen(layers).getRGB(45, y + 5 + 19 * item, 50, 14, null, 0, 50);
		MapPage.click(layers, 39, y);
		MapPage.waitFor("layer menu", () -> !Arrays.equals(before, MapPage.screen(layers).getRGB(45, y + 5 + 19 * item, 50, 14, null, 0, 50)));
		MapPage.click(layers, 69, y + 12 + 19 * item);
	}

	/** Clicks the toolbar's button n (0 Z+, 1 Z-, 3 Pan, 4 All, 8 Info). */
	void button(int n) {
		MapPage.click(toolbar, 11 + 24 * n, 11);
	}

	static <T extends Window> T window(Class<T> type) {
		MapPage.waitFor(type.getSimpleName(), () -> Arrays.stream(Window.getWindows()).anyMatch(w -> type.isInstance(w) && w.isShowing()));
		return type.cast(Arrays.stream(Window.getWindows()).filter(w -> type.isInstance(w) && w.isShowing()).findFirst().get());
	}

	static <T extends Component> T nth(Container c, Class<T> type, int n) {
		int[] k = { 0 };
		return MapPage.find(c, type, x -> k[0]++ == n);
	}

	static void checkbox(Container c, String label) {
		Checkbox b = MapPage.find(c, Checkbox.class, x -> label.equals(x.getLabel()));
		boolean state = b.getState();
		MapPage.click(b, 8, b.getHeight() / 2);
		MapPage.waitFor("checkbox " + label, () -> b.getState() != state);
	}

	int x(double wx) {
		return map.InvCalcolaX(wx);
	}

	int y(double wy) {
		return map.InvCalcolaY(wy);
	}

	@Test
	public void theImageUnionFollowsZoomAndPan() {
		waitNear(1500, 5400, SW_INNER);
		// a road drawn over the raster
		waitNear(1500, 6425, ROAD);
		// Z+: twice the zoom; the edges of the south-east photo's inner square and of the photo
		double zoom = map.getZoomF();
		button(0);
		MapPage.waitFor("zoom in", () -> map.getZoomF() > zoom * 1.9);
		waitNear(2230, 5600, SE);
		waitNear(2270, 5600, SE_INNER);
		waitNear(1970, 5600, SW);
		// Pan, a drag of the map 100 px to the left: they follow, and the photo is composed anew
		// for the strip that comes into view
		button(3);
		double xmin = map.getXMin();
		MapPage.drag(map, 300, 100, 200, 100);
		MapPage.waitFor("pan", () -> map.getXMin() > xmin + 200);
		waitNear(2230, 5600, SE);
		waitNear(2270, 5600, SE_INNER);
		waitNear(1970, 5600, SW);
		waitNear(2800, 5600, SE);
	}

	@Test
	public void rasterSettingsChangeAndMoveTheImage() {
		menu(PHOTOS, 0);
		rasterImage_setting settings = window(rasterImage_setting.class);
		Scrollbar brightness = nth(settings, Scrollbar.class, 0), contrast = nth(settings, Scrollbar.class, 1),
			opacity = nth(settings, Scrollbar.class, 2);
		// one page up: brightness 10 adds 25.5 to each colour
		MapPage.click(brightness, brightness.getWidth() - 17, 7);
		MapPage.press(settings, "Update");
		waitNear(1050, 5700, 0xe2926a);
		// a second page up, not applied: Reset B/C takes back only what was applied
		MapPage.click(brightness, brightness.getWidth() - 17, 7);
		MapPage.press(settings, "Reset B/C");
		waitNear(1050, 5700, SW);
		// contrast 10 scales around 128 by 2^0.2
		MapPage.click(contrast, contrast.getWidth() - 17, 7);
		MapPage.press(settings, "Update");
		waitNear(1050, 5700, 0xd37749);
		MapPage.press(settings, "Reset B/C");
		waitNear(1050, 5700, SW);
		// opacity 90%: a tenth of the background shows through
		MapPage.click(opacity, 25, 7);
		MapPage.press(settings, "Update");
		waitNear(1050, 5700, 0xcc8460);
		MapPage.click(opacity, opacity.getWidth() - 17, 7);
		MapPage.press(settings, "Update");
		waitNear(1050, 5700, SW);
		// Move, then a drag of 40 px to the right: the photo of the south-west shows further east
		MapPage.press(settings, "Move");
		MapPage.waitFor("move mode", () -> map.getMouseOperation() == 3);
		MapPage.drag(map, x(1900), y(5100), x(1900) + 40, y(5100));
		MapPage.waitFor("Dx", () -> map.SDOLayer[PHOTOS].Dx > 150);
		assertEquals(0, map.SDOLayer[PHOTOS].Dy);
		waitNear(2100, 5100, SW);
		MapPage.press(settings, "Reset Dx/Dy");
		waitNear(2100, 5100, SE);
		assertEquals(0, map.SDOLayer[PHOTOS].Dx);
	}

	@Test
	public void tiffAndDwgLayersDrawAndTheDrawingLayersAreChosen() {
		// scan.tif over the north-east quadrant: 8 px cells of 125 m, the top-left one black
		toggle(SCAN);
		waitNear(2062, 6937, 0x000000);
		waitNear(2187, 6937, 0xffffff);
		toggle(SCAN);
		// the drawing stand-in answers a blank image over the view
		toggle(PLAN);
		waitNear(1050, 5700, 0xffffff);
		menu(PLAN, 1);
		dwgLayers dialog = window(dwgLayers.class);
		for (String name : new String[] { "WALLS", "DOORS", "TEXT" })
			assertTrue(name, MapPage.find(dialog, Checkbox.class, c -> c.getLabel().equals(name)).getState());
		assertFalse(MapPage.find(dialog, Checkbox.class, c -> c.getLabel().equals("FURNITURE")).getState());
		checkbox(dialog, "DOORS");
		MapPage.press(dialog, "OK");
		MapPage.waitFor("layers stored", () -> !map.SDOLayer[PLAN].Where.isEmpty());
		assertEquals(new HashSet<>(Arrays.asList("WALLS", "TEXT")), new HashSet<>(Arrays.asList(map.SDOLayer[PLAN].Where.split(","))));
	}

	@Test
	public void tiledRastersPickTheirLevelByZoom() {
		toggle(TILES);
		waitNear(1050, 6950, TILE_NW);
		waitNear(1050, 5050, TILE_SW);
		// two Z- clicks: 17.8 m a pixel, beyond level 1's 15.6 m
		button(1);
		button(1);
		waitNear(2050, 6000, TILE_LEVEL1);
		// the same tiles through the servlet's dbmap_rs
		toggle(TILES);
		toggle(TILES_BY_SERVLET);
		waitNear(2050, 6000, TILE_LEVEL1);
		button(4);
		waitNear(1050, 6950, TILE_NW);
		waitNear(1050, 5050, TILE_SW);
	}

	@Test
	public void wmsLayersDirectAndProxied() {
		toggle(WMS);
		waitNear(1050, 5700, WMS_MAP);
		menu(WMS, 0);
		wmsSettingsFrame settings = window(wmsSettingsFrame.class);
		checkbox(settings, "Rivers");
		// the style choice of Contours: its second style
		Choice style = MapPage.find(settings, Choice.class, c -> true);
		MapPage.click(style, style.getWidth() / 2, style.getHeight() / 2);
		MapPage.click(style, style.getWidth() / 2, style.getHeight() + 10 + 19);
		MapPage.waitFor("style", () -> style.getSelectedIndex() == 1);
		MapPage.press(settings, "Apply");
		MapPage.waitFor("sub-layers stored", () -> "Contours".equals(map.SDOLayer[WMS].Where));
		assertEquals("1,0", map.SDOLayer[WMS].LabelExpr);
		waitNear(1050, 5700, WMS_MAP);
		// through the servlet's getwms
		toggle(WMS);
		waitNear(1050, 5700, SW);
		toggle(WMS_PROXIED);
		waitNear(1050, 5700, WMS_MAP);
		// Info on the map where no vector entity is: the GetFeatureInfo of the first WMS layer
		button(8);
		MapPage.click(map, x(1050), y(5700));
		MapPage.waitFor("feature info", () -> MapPage.document("Info") != null);
		assertEquals("GetFeatureInfo: layers contours at X=" + x(1050) + " Y=" + y(5700), MapPage.document("Info").trim());
	}

	/** A WMS client of a server whose first layer has no bounds, the second lies away from the
	 * origin, and whose feature info has its own endpoint. */
	static WMSclient wmsClient(String srs) throws Exception {
		String caps = "<WMT_MS_Capabilities version=\"1.1.1\"><Capability><Request>"
			+ "<GetMap><Format>image/png</Format><DCPType><HTTP><Get><OnlineResource xlink:href=\"http://wms.test/map\"/></Get></HTTP></DCPType></GetMap>"
			+ "<GetFeatureInfo><Format>text/plain</Format><DCPType><HTTP><Get><OnlineResource xlink:href=\"http://wms.test/info\"/></Get></HTTP></DCPType></GetFeatureInfo>"
			+ "</Request><Layer queryable=\"1\"><Name>a</Name><Title>A</Title></Layer><Layer queryable=\"1\"><Name>b</Name><Title>B</Title>"
			+ "<BoundingBox SRS=\"EPSG:3003\" minx=\"1000\" miny=\"5000\" maxx=\"3000\" maxy=\"7000\"/></Layer></Capability></WMT_MS_Capabilities>";
		return new WMSclient("http://wms.test/map", null, srs, null, new WMSUrlConnectorInterface() {
			public InputStream getInputStream(String url) {
				return new ByteArrayInputStream(caps.getBytes());
			}

			public Image getImage(String url) {
				return null;
			}
		}, null);
	}

	@Test
	public void theWmsClientFollowsTheCapabilitiesAndTheLayersSrs() throws Exception {
		WMSclient client = wmsClient("EPSG:3003");
		WMSenvelope env = client.getBounds();
		assertArrayEquals(new double[] { 1000, 5000, 3000, 7000 }, new double[] { env.getXMin(), env.getYMin(), env.getXMax(), env.getYMax() }, 0);
		String info = client.getInfoUrl(200, 200, 1000, 5000, 3000, 7000, 50, 50);
		assertTrue(info, info.startsWith("http://wms.test/info?VERSION=1.1.1&REQUEST=GetFeatureInfo&"));
		// a forced SRS holds for the feature info of the map asked in it
		assertTrue(wmsClient("EPSG:3003,forced").getInfoUrl(200, 200, 1000, 5000, 3000, 7000, 50, 50).contains("&SRS=EPSG:3003&"));
		// no SRS given (a "*" in the layer's table): the layers' own
		assertTrue(wmsClient(null).getInfoUrl(200, 200, 1000, 5000, 3000, 7000, 50, 50).contains("&SRS=EPSG:3003&"));
	}

	@Test
	public void theHiliteBoxSwapsTheFirstRasterLayer() {
		toggle(WMS);
		waitNear(1500, 5400, WMS_MAP);
		MapPage.move(map, x(1500), y(5400));
		MapPage.robot.keyPress(KeyEvent.VK_CONTROL);
		try {
			MapPage.move(map, x(1500) + 1, y(5400));
			// with Ctrl, the photos inside a 120 px square, the map outside
			waitNear(1500, 5400, SW_INNER);
			waitNear(1500, 5070, WMS_MAP);
			// a left click doubles the box, a right click halves it
			MapPage.click(map, x(1500) + 1, y(5400));
			waitNear(1500, 5070, SW);
			MapPage.click(map, x(1500) + 1, y(5400), InputEvent.BUTTON3_DOWN_MASK);
			waitNear(1500, 5070, WMS_MAP);
		} finally {
			MapPage.robot.keyRelease(KeyEvent.VK_CONTROL);
		}
	}

	@Test
	public void theViewStyleSwitchesRastersAndVectors() {
		Choice style = MapPage.find((Container) page.applet("viewstyle"), Choice.class, c -> true);
		int[] item = { 0 };
		Runnable pick = () -> {
			MapPage.click(style, style.getWidth() / 2, style.getHeight() / 2);
			MapPage.click(style, style.getWidth() / 2, style.getHeight() + 10 + 19 * item[0]);
			MapPage.waitFor("view style", () -> style.getSelectedIndex() == item[0]);
		};
		// Photo: the photo layers (tiles on top), no roads
		item[0] = 1;
		pick.run();
		waitNear(1500, 6425, TILE_NW);
		assertFalse(map.SDOLayer[WMS].On);
		// Map: the layers that are not photos, the WMS on top
		item[0] = 2;
		pick.run();
		waitNear(1500, 6425, ROAD);
		waitNear(1050, 5700, WMS_MAP);
		assertFalse(map.SDOLayer[PHOTOS].On);
		// Hybrid: every layer
		item[0] = 0;
		pick.run();
		waitNear(1500, 6425, ROAD);
		waitNear(1050, 5700, WMS_MAP);
	}
}
