package DbMAP;

import static org.junit.Assert.*;

import DbMAP.satellites.sitapplet_selection_browser;
import DbMAP.satellites.test.tester_add_edit;
import DbMAP.utils.MemShape;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.TextField;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Test;
import tstuder.java.lib.component.table.SimpleTableRow;

/** custom.html: layers that the satellite tester_add_edit loads (a shapefile, a custom raster). */
public class CustomLayersTest {

	static final int WARD = 0xffe1a0, BACKDROP = 0xbee696, HILITE = 0xffc800;
	// toolbar buttons are 24 pixels wide, in this order: Z+ Z- ZW Pan All M R RL S
	static final int ZOOM_WINDOW = 2, RELOAD = 6, SEARCH = 8;

	MapPage page;
	sitapplet_main map;
	sitDisplist wards;

	@After
	public void close() {
		if (page != null)
			page.close();
	}

	void open() throws Exception {
		page = new MapPage("custom.html");
		map = (sitapplet_main) page.applet("map");
		wards = map.SDOLayer[2];
		MapPage.waitColour(map, 1200, 5200, WARD);
	}

	void toolbar(int button) {
		MapPage.click(page.applet("toolbar"), 24 * button + 12, 12);
	}

	/** The labels of the features the layer holds, or null while it loads. */
	static List<String> loaded(sitDisplist layer) throws Exception {
		byte[] d = MapPage.field(layer, "displistData");
		if (d == null)
			return null;
		List<String> labels = new ArrayList<>();
		ByteArrayInputStream in = new ByteArrayInputStream(d, 16, d.length - 16);
		for (MemShape m = new MemShape(); m.ReadData(in, 0, 0, 0) > 0;)
			labels.add(m.FieldValues[0]);
		return labels;
	}

	@Test
	public void theShapefileLayerDrawsItsFeaturesWithLabelsForTheView() throws Exception {
		open();
		assertEquals(Arrays.asList("North Ward", "South Ward", "East Fields"), loaded(wards));
		// the label of South Ward, dark text at its centre
		MapPage.waitFor("label", () -> MapPage.shows(map, 1500, 5500, -30, -6, 30, 6, rgb -> (rgb & 0xc0c0c0) == 0));
		// zoom to a window around South Ward and reload: only what meets the view is read
		toolbar(ZOOM_WINDOW);
		MapPage.drag(map, map.InvCalcolaX(1100), map.InvCalcolaY(5850), map.InvCalcolaX(1900), map.InvCalcolaY(5150));
		MapPage.waitFor("zoom", () -> map.getXMax() < 2000);
		toolbar(RELOAD);
		MapPage.waitFor("South Ward alone", () -> Arrays.asList("South Ward").equals(loadedOrNull()));
		MapPage.waitColour(map, 1200, 5200, WARD);
	}

	List<String> loadedOrNull() {
		try {
			return loaded(wards);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void searchOnTheShapefileLayerHilitesZoomsAndListsTheMatches() throws Exception {
		open();
		// make Wards (third row of the layer list) the current layer, then Search
		MapPage.click(page.applet("layers"), 80, 50);
		toolbar(SEARCH);
		Dialog d = MapPage.waitDialog("Search");
		Choice field = MapPage.find(d, Choice.class, c -> c.getItemCount() == 3);
		assertEquals("KIND", field.getItem(1));
		field.select("NAME");
		MapPage.press(d, "Next");
		MapPage.find(d, Choice.class, c -> c.getItemCount() == 3 && c != field).select("Contains");
		MapPage.find(d, TextField.class, t -> true).setText("south");
		MapPage.press(d, "OK");
		// zoomed to South Ward (1100,5100 - 1900,5900), its outline hilited
		MapPage.waitFor("zoom to the match", () -> Math.abs(map.getYMin() - 5100) < 2 && Math.abs(map.getYMax() - 5900) < 2);
		MapPage.waitFor("hilite", () -> MapPage.shows(map, 1100, 5500, -2, 0, 2, 0, rgb -> rgb == HILITE));
		// the attribute table lists it: press on its first row
		sitapplet_selection_browser browser = (sitapplet_selection_browser) page.applet("browser");
		MapPage.waitFor("attribute table", () -> browser.getTable() != null);
		Component rows = browser.getTable().getDataArea();
		MapPage.waitFor("a row", () -> {
			MapPage.click(rows, 20, 5);
			return browser.getTable().getSelectedObject() != null;
		});
		assertArrayEquals(new String[] {"2", "South Ward", "URBAN", "800"},
				((SimpleTableRow) browser.getTable().getSelectedObject()).getStrings());
	}

	@Test
	public void theCustomRasterLayerShowsTheImageOfTheSatellite() throws Exception {
		open();
		// between the wards: the flat image tester_add_edit paints in the layer's line colour
		MapPage.waitColour(map, 2000, 6000, BACKDROP);
		MapPage.waitColour(map, 1000, 5050, BACKDROP);
	}

	@Test
	public void rasterLayerToPocketWritesTheTilesOfTheUnionLayerAndTheirIndex() throws Exception {
		open();
		File dir = Files.createTempDirectory("pocket").toFile();
		// layer 1, Photo: select_jpg_union; 2 map units a pixel, then 32 (tiles of 512 pixels)
		tester_add_edit.rasterLayerToPocket(map, 1, 1000, 5000, 3000, 7000, dir.getPath(), 2);
		assertEquals(Arrays.asList("2|2|1000.0|5000.0|512|512|2.0", "1|1|1000.0|5000.0|512|512|32.0"),
				Files.readAllLines(new File(dir, "dbmap.dbmap_union").toPath()));
		for (String tile : new String[] {"dbmap_0", "dbmap_1", "dbmap_2", "dbmap_3", "dbmap_1_0"}) {
			BufferedImage image = ImageIO.read(new File(dir, tile + ".dbmap_jpeg"));
			assertNotNull(tile + " is no image", image);
			assertEquals(512, image.getWidth());
		}
	}
}
