package DbMAP;

import static DbMAP.MapPage.field;
import static org.junit.Assert.*;

import DbMAP.satellites.ext.sitapplet_scale;
import DbMAP.utils.MemShape;
import DbMAP.utils.drawing.offscreenUpdater;
import java.awt.Canvas;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;

/** The example map page: it opens, draws its layers, zooms and pans. */
public class MapViewTest {

	static final int RESIDENTIAL = 0xffe1a0, AGRICULTURAL = 0xbee696, INDUSTRIAL = 0xc8c8d7;
	static final int RED = 0xff0000, BLACK = 0, WHITE = 0xffffff, CASING = 0x505050, LIGHT_GREY = 0xc0c0c0;
	// the toolbar's 24-pixel buttons, left to right
	static final int ZOOM_IN = 0, ZOOM_OUT = 1, ZOOM_WINDOW = 2, PAN = 3, RESET = 4, RELOAD = 6, RELOAD_LAYER = 7;

	MapPage page;
	sitapplet_main map;

	@After
	public void close() {
		if (page != null)
			page.close();
	}

	/** Opens index.html and waits until the map shows the parcels of its initial view. */
	void open() throws Exception {
		page = new MapPage("index.html");
		map = (sitapplet_main) page.applet("map");
		MapPage.waitColour(map, 1500, 5300, RESIDENTIAL);
	}

	void button(int i) {
		MapPage.click(page.applet("toolbar"), 24 * i + 12, 12);
	}

	double width() {
		return map.getXMax() - map.getXMin();
	}

	double centreX() {
		return (map.getXMin() + map.getXMax()) / 2;
	}

	/**
	 * Waits until the map shows rgb (each channel within 32, as text is drawn smoothed) somewhere
	 * in the pixel box dx1..dx2, dy1..dy2 around the world point (x, y).
	 */
	static void waitShows(sitapplet_main map, double x, double y, int dx1, int dy1, int dx2, int dy2, int rgb) {
		MapPage.waitFor(String.format("colour %06x near %s,%s", rgb, x, y),
			() -> MapPage.shows(map, x, y, dx1, dy1, dx2, dy2, c -> MapPage.near(c, rgb, 32)));
	}

	/** Runs SQL on the servlet's database, as another user's edit would. */
	static void sql(String stmt) throws Exception {
		new URL(MapPage.url("asj?execute&stmt=" + URLEncoder.encode(stmt, "UTF-8"))).openStream().close();
	}

	@Test
	public void theMapPageDrawsItsLayers() throws Exception {
		open();
		// the initial view is the extent of the parcels (select_extension) with a margin
		assertTrue(map.getXMin() <= 1200 && map.getXMax() >= 2900 && width() < 4000);
		assertTrue(map.getYMin() <= 5150 && map.getYMax() >= 6900);
		// the parcels are filled by their land-use theme
		MapPage.waitColour(map, 2200, 5700, AGRICULTURAL);
		// the Town Hall is a red circle, labelled in black above it
		waitShows(map, 1500, 5750, -4, -4, 4, 4, RED);
		waitShows(map, 1500, 5750, -20, -20, 20, -5, BLACK);
	}

	@Test
	public void aPageOfAppletParametersDrawsItsLayers() throws Exception {
		page = new MapPage("params.html");
		map = (sitapplet_main) page.applet("map");
		// PanToTable/PanToWhere: the view is the extent of the industrial parcels (x 2600..2900,
		// y 5200..6800) with a 10% margin
		MapPage.waitColour(map, 2850, 5250, LIGHT_GREY);
		assertEquals(2750, centreX(), 1);
		assertEquals(1600 * 1.2, map.getYMax() - map.getYMin(), 1);
		waitShows(map, 2800, 5400, -4, -4, 4, 4, RED);
		assertEquals(3, map.NumOfSdoLayers);
	}

	@Test
	public void theToolbarZoomsInAndOutAndResets() throws Exception {
		open();
		double w = width(), x = centreX();
		button(ZOOM_IN);
		assertEquals(w / 2, width(), 1);
		button(ZOOM_OUT);
		button(ZOOM_OUT);
		assertEquals(w * 2, width(), 1);
		map.PanTo(0, 0);
		button(RESET);
		assertEquals(w, width(), 1);
		assertEquals(x, centreX(), 1);
		MapPage.waitColour(map, 1500, 5300, RESIDENTIAL);
	}

	@Test
	public void theMousePansAndZoomsToAWindow() throws Exception {
		open();
		// pan: dragging the map 100 pixels left moves the view 100 pixels right
		button(PAN);
		double x = centreX(), f = map.getZoomF();
		MapPage.drag(map, 300, 240, 200, 240);
		MapPage.waitFor("pan", () -> Math.abs(centreX() - x - 100 / f) < 2 / f);
		// a right-button drag 60 pixels down zooms out by 480 / (480 - 120)
		double w = width();
		MapPage.move(map, 300, 200);
		MapPage.robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		for (int i = 1; i <= 6; i++)
			MapPage.move(map, 300, 200 + 10 * i);
		MapPage.robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		MapPage.waitFor("zoom out", () -> Math.abs(width() / w - 4 / 3.) < 0.02);
		// zoom window: a box dragged around parcel A
		button(ZOOM_WINDOW);
		MapPage.drag(map, map.InvCalcolaX(1200), map.InvCalcolaY(5900), map.InvCalcolaX(1800), map.InvCalcolaY(5200));
		MapPage.waitFor("zoom window", () -> Math.abs(centreX() - 1500) < 10);
		assertEquals(700, map.getYMax() - map.getYMin(), 10);
		MapPage.waitColour(map, 1300, 5300, RESIDENTIAL);
	}

	@Test
	public void theToolbarReloadsAllLayersOrTheCurrentOne() throws Exception {
		open();
		try {
			sql("UPDATE PARCELS SET LANDUSE = 'IND' WHERE ID = 2");
			button(RELOAD);
			MapPage.waitColour(map, 2200, 5700, INDUSTRIAL);
			sql("UPDATE PARCELS SET LANDUSE = 'AGR' WHERE ID = 2");
			// Parcels, the first row under the layer list's bar, becomes the current layer
			MapPage.click(page.applet("layers"), 100, 28);
			MapPage.waitFor("current layer", () -> map.SDOLayer[0].Current);
			button(RELOAD_LAYER);
			MapPage.waitColour(map, 2200, 5700, AGRICULTURAL);
		} finally {
			sql("UPDATE PARCELS SET LANDUSE = 'AGR' WHERE ID = 2");
		}
	}

	@Test
	public void aPageScriptDrivesTheView() throws Exception {
		open();
		map.ZoomW(1200, 5200, 1800, 5900);
		assertEquals(1500, centreX(), 1);
		assertEquals(5200, map.getYMin(), 1);
		assertEquals(5900, map.getYMax(), 1);
		map.PanTo(2200, 6600);
		assertEquals(2200, centreX(), 1);
		assertEquals(6600, (map.getYMin() + map.getYMax()) / 2, 1);
		MapPage.waitColour(map, 2200, 6500, RESIDENTIAL);
		map.setZoomF(0.5);
		assertEquals(map.getWidth() / 0.5, width(), 1);
		// the extent of a query through the servlet, at a given zoom factor
		map.PanMBR("POIS", "GEOM", "NAME = 'Factory'", 0.25);
		assertEquals(2800, centreX(), 1);
		assertEquals(0.25, map.getZoomF(), 0);
		MapPage.waitColour(map, 2700, 5300, INDUSTRIAL);
		// the mode shows in the map's cursor (set by the status bar)
		map.SetMouseOperation(2, 0);
		assertEquals(Cursor.MOVE_CURSOR, map.getCursor().getType());
	}

	@Test
	public void theOverviewShowsTheViewAndMovesTheMap() throws Exception {
		open();
		sitapplet_main overview = (sitapplet_main) page.applet("overview");
		button(ZOOM_IN);
		double y = (map.getYMin() + map.getYMax()) / 2;
		MapPage.waitColour(overview, map.getXMin(), y, RED);
		MapPage.waitColour(overview, map.getXMax(), y, RED);
		// a zoom window on the overview around parcel D moves the main map there
		MapPage.drag(overview, overview.InvCalcolaX(1200), overview.InvCalcolaY(6800), overview.InvCalcolaX(1800), overview.InvCalcolaY(6100));
		MapPage.waitFor("map at parcel D", () -> Math.abs(centreX() - 1500) < 40);
		MapPage.waitColour(map, 1300, 6200, AGRICULTURAL);
	}

	@Test
	public void theStatusBarShowsCoordinatesAndDownloads() throws Exception {
		open();
		Component statbar = page.applet("statbar");
		MapPage.move(map, map.InvCalcolaX(1500), map.InvCalcolaY(5300));
		MapPage.waitFor("coordinates", () -> {
			try {
				String[] t = ((String) field(statbar, "text")).split(" ");
				return t[0].equals("X:") && Math.abs(Integer.parseInt(t[1]) - 1500) < 10 && Math.abs(Integer.parseInt(t[3]) - 5300) < 10;
			} catch (Exception e) {
				return false;
			}
		});
		button(RELOAD);
		MapPage.waitFor("download end", () -> {
			try {
				return "Completed".equals(field(statbar, "text"));
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void theScaleIsShownAndATypedScaleSetsIt() throws Exception {
		open();
		sitapplet_scale scale = (sitapplet_scale) page.applet("scale");
		// right from the start, though the scale comes after the map on the page
		assertEquals(scale.factorToScale(map.getZoomF()), (Double) field(scale, "currentScale"), 0);
		MapPage.click(scale, 60, 15);
		MapPage.waitFor("scale field", () -> scale.getComponentCount() > 0);
		MapPage.key(KeyEvent.VK_END);
		for (int i = 0; i < 10; i++)
			MapPage.key(KeyEvent.VK_BACK_SPACE);
		for (int k : new int[] {KeyEvent.VK_5, KeyEvent.VK_0, KeyEvent.VK_0, KeyEvent.VK_0, KeyEvent.VK_ENTER})
			MapPage.key(k);
		MapPage.waitFor("scale 1:5000", () -> Math.abs(map.getZoomF() - scale.scaleToFactor(5000)) < 1e-9);
		assertEquals(5000, (Double) field(scale, "currentScale"), 0);
		// the scale bar's black steps (with their two edges) are 100 m long on the map
		Component bar = page.applet("scalebar");
		MapPage.waitFor("scale bar step", () -> {
			BufferedImage img = MapPage.screen(bar);
			int run = 0, longest = 0;
			for (int i = 0; i < img.getWidth(); i++)
				longest = Math.max(longest, run = (img.getRGB(i, 5) & 0xffffff) == BLACK ? run + 1 : 0);
			return Math.abs(longest - 1 - 100 * map.getZoomF()) < 2;
		});
	}

	@Test
	public void roadsAreDrawnWithTheProjectsLineStyle() throws Exception {
		open();
		// North Road west of the parcels: a white line with the "Road casing" border (80 80 80)
		waitShows(map, 1100, 6445, 0, -3, 0, 3, WHITE);
		waitShows(map, 1100, 6445, 0, -3, 0, 3, CASING);
	}

	@Test
	public void theSavedProjectLoadsBackToTheSameLayersAndView() throws Exception {
		open();
		map.ZoomW(1200, 6100, 1800, 6800);
		map.SDOLayer[2].On = false;
		File saved = File.createTempFile("project", ".xml");
		saved.deleteOnExit();
		Files.writeString(saved.toPath(), map.getWorkingProjectContent(true, true));
		double x1 = map.getXMin(), y2 = map.getYMax();
		map.ZoomDefault(false);
		map.SDOLayer[2].On = true;
		map.initProject(saved.toURI().toString());
		assertEquals(3, map.NumOfSdoLayers);
		assertEquals("Roads", map.SDOLayer[1].Name);
		assertFalse(map.SDOLayer[2].On);
		assertEquals(x1, map.getXMin(), 1);
		assertEquals(y2, map.getYMax(), 1);
		MapPage.waitColour(map, 1300, 6200, AGRICULTURAL);
		waitShows(map, 1100, 6445, 0, -3, 0, 3, CASING);
	}

	/**
	 * One unscaled layer record as the servlet sends it: a shape of one part and subpart with the
	 * points xy, then an M block (length and bytes) when m is not null, then the text.
	 */
	static byte[] record(int type, double[] xy, byte[] m, byte[] text) {
		int n = xy.length / 2;
		ByteBuffer b = ByteBuffer.allocate(60 + 8 * xy.length + (m == null ? 0 : 2 + m.length) + 3 + text.length)
			.order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(b.capacity()).putInt(type).putDouble(0).putDouble(0).putDouble(0).putDouble(0).putInt(1).putInt(1).putInt(n)
			.putInt(0).putInt(0);
		for (double d : xy)
			b.putDouble(d);
		if (m != null)
			b.putShort((short) m.length).put(m);
		return b.putShort((short) (text.length + 1)).put(text).put((byte) 0).array();
	}

	/** An M block of these values. */
	static byte[] m(double... values) {
		ByteBuffer b = ByteBuffer.allocate(8 * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (double v : values)
			b.putDouble(v);
		return b.array();
	}

	@Test
	public void layerRecordsWithMValuesOrMultiByteTextKeepTheirOwnBytesAndMValues() throws Exception {
		// a line whose third point repeats its start, which reading doubles
		double[] line = {0, 0, 10, 0, 0, 0, 10, 10};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// an M block not of 8 bytes a point is skipped whole
		out.write(record(102, line, new byte[4], "a".getBytes("UTF-8")));
		out.write(record(2, line, null, "Caf\u00e9".getBytes("UTF-8")));
		out.write(record(102, line, m(1, 2, 3, 4), "b".getBytes("UTF-8")));
		out.write(record(2, line, null, "c".getBytes("UTF-8")));
		InputStream in = new ByteArrayInputStream(out.toByteArray());
		MemShape.CHARSET = "UTF-8";
		try {
			String[] texts = {"a", "Caf\u00e9", "b", "c"};
			for (String text : texts) {
				MemShape s = new MemShape();
				assertTrue(text, s.ReadData(in, 0, 0, 0) > 0);
				assertEquals(text, s.FieldValue);
				if (text.equals("b")) {
					// the repeated point's copy has the M of its point
					assertTrue(s.GetSDOString(), s.GetSDOString().endsWith("(0.0,0.0,1.0,10.0,0.0,2.0,0.0,0.0,3.0,0.0,0.0,3.0,10.0,10.0,4.0))"));
					// so has a point that editing adds after it
					s.AddNearestPoint(5, -1);
					s.AddPoint(20, 10);
					assertTrue(s.GetSDOString(), s.GetSDOString().endsWith("(0.0,0.0,1.0,5.0,0.0,1.0,10.0,0.0,2.0,0.0,0.0,3.0,0.0,0.0,3.0,10.0,10.0,4.0,20.0,10.0,4.0))"));
				}
			}
		} finally {
			MemShape.CHARSET = null;
		}
	}

	@Test(timeout = 10000)
	public void anUpdaterPaintingAComponentNotShownReleasesItsLock() {
		// painting directly, it finds no graphics
		offscreenUpdater u = new offscreenUpdater(new Canvas(), new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB), 10, true);
		MapPage.sleep(500);
		u.lock();
		u.unlock();
		u.stopUpdate();
	}
}
