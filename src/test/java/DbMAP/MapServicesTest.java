package DbMAP;

import static DbMAP.MapPage.field;
import static DbMAP.MapPage.rgb;
import static org.junit.Assert.*;

import DbMAP.satellites.ext.sitapplet_gps;
import DbMAP.satellites.sitapplet_reload;
import DbMAP.utils.httpCache;
import DbMAP.utils.sitRasterImage;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.PopupMenu;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import mapservlet.SignIn;
import org.junit.After;
import org.junit.Test;

/** GPS tracking, printing, automatic reload, sign-in, the HTTP cache, localisation and styling. */
public class MapServicesTest {

	static final int RESIDENTIAL = 0xffe1a0, INDUSTRIAL = 0xc8c8d7, BACKGROUND = 0xf5f5f0;

	MapPage page;

	@After
	public void close() {
		SignIn.setUser(null, null);
		if (page != null)
			page.close();
	}

	/** Waits until every layer of the map holds its data. */
	static void waitLoaded(sitapplet_main map) {
		MapPage.waitFor("layers loaded", () -> {
			for (int i = 0; i < map.NumOfSdoLayers; i++)
				if (field(map.SDOLayer[i], "displistData") == null)
					return false;
			return true;
		});
	}

	/** Waits until the map shows rgb at dx, dy pixels from the world point (x, y). */
	static void waitRgb(sitapplet_main map, double x, double y, int dx, int dy, int rgb) {
		MapPage.waitFor(String.format("colour %06x near %s,%s", rgb, x, y),
			() -> rgb(map, map.InvCalcolaX(x) + dx, map.InvCalcolaY(y) + dy) == rgb);
	}

	@Test
	public void gpsMarkersFollowTheFeedAndPanToGPSMovesTheMap() throws Exception {
		page = new MapPage("gps.html");
		sitapplet_main map = (sitapplet_main) page.applet("map");
		sitapplet_gps gps = (sitapplet_gps) page.applet("gps");
		// car1: its picture (blue), the pause icon (speed 0) and the status2 icon (status bit 2)
		waitRgb(map, 1500, 5500, 5, 5, 0x0000ff);
		waitRgb(map, 1500, 5500, -3, 0, 0x000000);
		waitRgb(map, 1500, 5500, 10, -8, 0xff00ff);
		// truck2 has its own picture, van3 none: a red dot
		waitRgb(map, 2200, 6500, 5, 5, 0x00a000);
		waitRgb(map, 2750, 5800, 0, 0, 0xff0000);
		// the id is written in red above the marker
		MapPage.waitFor("red label above car1", () -> MapPage.shows(map, 1500, 5500, -20, -25, 20, -11,
			c -> (c >> 16 & 255) > 200 && (c >> 8 & 255) < 80 && (c & 255) < 80));

		gps.panToGPS("truck2");
		assertEquals(300, map.InvCalcolaX(2200));
		waitRgb(map, 2200, 6500, 5, 5, 0x00a000);
		// null: zoom to all objects with a quarter of their extent around them
		gps.panToGPS(null);
		assertEquals(5250, map.getYMin(), 1);
		assertEquals(6750, map.getYMax(), 1);
		assertTrue(map.getXMin() <= 1187.5 && map.getXMax() >= 3062.5);
		waitRgb(map, 2750, 5800, 0, 0, 0xff0000);
	}

	@Test
	public void aSilentFeedDoesNotHoldUpTheMapAndABadRecordDoesNotStopTheUpdates() throws Exception {
		page = new MapPage("gps.html");
		sitapplet_main map = (sitapplet_main) page.applet("map");
		sitapplet_gps gps = (sitapplet_gps) page.applet("gps");
		waitRgb(map, 2750, 5800, 0, 0, 0xff0000);
		java.lang.reflect.Field url = sitapplet_gps.class.getDeclaredField("gpsUrl");
		url.setAccessible(true);
		// a feed that takes the request and does not answer: the map still paints
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			silent.setSoTimeout(10000);
			url.set(gps, "http://127.0.0.1:" + silent.getLocalPort() + "/");
			try (Socket held = silent.accept()) {
				CountDownLatch painted = new CountDownLatch(1);
				EventQueue.invokeLater(() -> {
					Graphics g = map.getGraphics();
					map.paint(g);
					g.dispose();
					painted.countDown();
				});
				assertTrue("map painted", painted.await(5, TimeUnit.SECONDS));
			}
		}
		// a record with a bad number, then a good feed: van3 moves to where the good feed puts it
		File feed = File.createTempFile("gps", ".txt");
		feed.deleteOnExit();
		Files.writeString(feed.toPath(), "FIELDS:5|car1|1500|5500|0|2|van3|2750|58o0|12|0");
		url.set(gps, feed.toURI().toString());
		MapPage.sleep(1500);
		Files.writeString(feed.toPath(), "FIELDS:5|van3|2200|5300|12|0");
		waitRgb(map, 2200, 5300, 0, 0, 0xff0000);
	}

	@Test
	public void printerPaintsAFittedCopyOfItsServersMap() throws Exception {
		page = new MapPage("print.html");
		sitapplet_main map = (sitapplet_main) page.applet("map");
		Component printer = page.applet("printer");
		MapPage.waitColour(map, 1500, 5300, RESIDENTIAL);
		MapPage.waitFor("map drawn", () -> field(map, "playerDrawer") == null);
		printer.repaint();
		// the 600x450 map fits the 360x200 printer as 266x200
		double k = 266 / 600.0;
		MapPage.waitFor("parcel A printed", () -> rgb(printer, (int) (map.InvCalcolaX(1500) * k),
			(int) ((map.InvCalcolaY(5300) - 225) * k + 100)) == RESIDENTIAL);
		MapPage.waitFor("parcel F printed", () -> rgb(printer, (int) (map.InvCalcolaX(2850) * k),
			(int) ((map.InvCalcolaY(6700) - 225) * k + 100)) == INDUSTRIAL);
		assertEquals(printer.getBackground().getRGB() & 0xffffff, rgb(printer, 320, 100));
	}

	@Test
	public void viewChangesReloadWithTheReloaderOrTheToolbarLock() throws Exception {
		page = new MapPage("reload.html");
		sitapplet_main map = (sitapplet_main) page.applet("map");
		Component toolbar = page.applet("toolbar");
		MapPage.waitColour(map, 1500, 5300, RESIDENTIAL);
		// zoom to parcel A and reload: the layers hold only that area now
		MapPage.drag(map, map.InvCalcolaX(1250), map.InvCalcolaY(5850), map.InvCalcolaX(1750), map.InvCalcolaY(5250));
		MapPage.waitFor("zoomed", () -> map.getXMax() < 2000);
		MapPage.click(toolbar, 156, 12);
		waitLoaded(map);
		// the reloader loads parcel C on the pan
		map.PanTo(2650, 5700);
		MapPage.waitColour(map, 2650, 5700, INDUSTRIAL);
		waitLoaded(map);
		// reloader off, the toolbar's reload lock on (right click): the pan loads parcel E
		((sitapplet_reload) page.applet("reloader")).setReloadAll(false);
		MapPage.click(toolbar, 156, 12, InputEvent.BUTTON3_DOWN_MASK);
		map.PanTo(2200, 6250);
		MapPage.waitColour(map, 2200, 6250, RESIDENTIAL);
	}

	static void type(String s) {
		for (char c : s.toCharArray()) {
			int k = KeyEvent.getExtendedKeyCodeForChar(c);
			MapPage.key(k);
		}
		MapPage.robot.waitForIdle();
	}

	static void answer(Dialog login, String user, String password) {
		TextField u = MapPage.find(login, TextField.class, f -> f.getEchoChar() == 0);
		TextField p = MapPage.find(login, TextField.class, f -> f.getEchoChar() == '*');
		MapPage.click(u, 5, u.getHeight() / 2);
		type(user);
		MapPage.click(p, 5, p.getHeight() / 2);
		type(password);
		MapPage.press(login, "OK");
	}

	@Test
	public void signInSendsTheCredentialsOrAsksForThemAgain() throws Exception {
		SignIn.setUser("guest", "secret");
		page = new MapPage("login.html");
		MapPage.waitColour((sitapplet_main) page.applet("map"), 1500, 5300, RESIDENTIAL);
		assertNull(MapPage.dialog("Login"));
		page.close();
		page = null;
		// on a page without Username/Password the map asks; a wrong password is asked again
		MapPage[] opened = new MapPage[1];
		Thread t = new Thread(() -> {
			try {
				opened[0] = new MapPage("reload.html");
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		t.start();
		Dialog first = MapPage.waitDialog("Login");
		answer(first, "guest", "wrong");
		MapPage.waitFor("asked again", () -> MapPage.dialog("Login") != null && MapPage.dialog("Login") != first);
		answer(MapPage.waitDialog("Login"), "guest", "secret");
		t.join(60000);
		page = opened[0];
		MapPage.waitColour((sitapplet_main) page.applet("map"), 1500, 5300, RESIDENTIAL);
	}

	@Test
	public void theHttpCacheAnswersAViewAskedAgain() throws Exception {
		page = new MapPage("cache.html");
		sitapplet_main map = (sitapplet_main) page.applet("map");
		MapPage.waitColour(map, 1500, 5300, RESIDENTIAL);
		map.setHttpCache(new httpCache());
		sitapplet_main plan = (sitapplet_main) page.applet("plan");
		waitRaster(plan);
		plan.setHttpCache(new httpCache());
		// calls to the raster map on the event thread: its paints may not overlap a reload there
		EventQueue.invokeAndWait(() -> plan.ReloadLayer(0));
		waitRaster(plan);
		map.PanTo(2000, 6000);
		map.ReloadAll();
		waitLoaded(map);
		map.PanTo(5000, 9000);
		map.ReloadAll();
		waitLoaded(map);
		MapPage.waitColour(map, 5000, 9000, BACKGROUND);
		// the servlet now refuses requests without credentials: the view comes from the cache
		SignIn.setUser("guest", "secret");
		map.PanTo(2000, 6000);
		map.ReloadAll();
		waitLoaded(map);
		MapPage.waitColour(map, 1500, 5300, RESIDENTIAL);
		// a raster area: the cache widened it to whole cells, a small pan asks for the same area
		EventQueue.invokeAndWait(() -> {
			plan.PanTo(2040, 6040);
			plan.ReloadLayer(0);
		});
		waitRaster(plan);
		assertNull(MapPage.dialog("Login"));
	}

	/** Waits until the raster layer of the map has loaded its image. */
	static void waitRaster(sitapplet_main map) {
		MapPage.waitFor("raster loaded", () -> !(Boolean) field(map.SDOLayer[0], "loadError")
			&& field(map.SDOLayer[0], "ri_img") != null && ((sitRasterImage) field(map.SDOLayer[0], "ri_img")).img != null);
	}

	@Test
	public void italianTextsAndTheAppletsColoursFontCursorAndTransparency() throws Exception {
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.ITALIAN);
		try {
			page = new MapPage("look.html");
		} finally {
			Locale.setDefault(old);
		}
		sitapplet_main map = (sitapplet_main) page.applet("map");
		Component toolbar = page.applet("toolbar"), statbar = page.applet("statbar"), layers = page.applet("layers");
		MapPage.waitColour(map, 1500, 5300, RESIDENTIAL);
		MapPage.move(toolbar, 12, 12);
		MapPage.waitFor("tooltip", () -> "Ingrandisci".equals(field(toolbar, "currentTooltip")));
		MapPage.click(toolbar, 84, 12);
		MapPage.waitFor("pan mode", () -> "Modalit\u00e0 spostamento".equals(field(statbar, "message")));
		assertEquals("Pan mode", field(page.applet("statbar_en"), "message"));
		assertEquals("Tutti accesi", ((PopupMenu) field(layers, "layerPopup")).getItem(0).getLabel());

		// backcolor and forecolor: a navy status bar with yellow text; Cursor=2: a hand on the toolbar
		BufferedImage s = MapPage.screen(statbar);
		assertEquals(0x000080, s.getRGB(590, 20) & 0xffffff);
		boolean yellow = false;
		for (int x = 0; x < 200; x++)
			for (int y = 0; y < 40; y++)
				yellow |= (s.getRGB(x, y) & 0xffffff) == 0xffff00;
		assertTrue(yellow);
		assertEquals(Cursor.HAND_CURSOR, toolbar.getCursor().getType());
		// transparency: behind the layer rows a lighter copy of the map, shifted by 120,110; at the
		// default brightness 50 and contrast -50 a level v becomes (v - 128) / 2 + 128 + 127.5, so
		// the residential parcel there (255 225 160) turns white
		MapPage.waitFor("map behind the layers", () -> rgb(layers, 100, 270) == 0xffffff);
		// font=Monospaced: "Tutti spenti" ends 3 pixels left of the 13 pixel icon
		int w = layers.getFontMetrics(new Font("Monospaced", Font.PLAIN, 10)).stringWidth("Tutti spenti");
		BufferedImage l = MapPage.screen(layers);
		int left = l.getWidth();
		for (int x = l.getWidth() / 2; x < l.getWidth() - 13; x++)
			for (int y = 3; y < 16; y++)
				if ((l.getRGB(x, y) & 0xff) < 80 && x < left)
					left = x;
		assertEquals(l.getWidth() - 13 - 3 - w, left, 1);
	}
}
