package DbMAP;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The example map page: it opens, draws its layers, zooms and pans. */
public class MapViewTest {

	static final int RESIDENTIAL = 0xffe1a0, AGRICULTURAL = 0xbee696;

	MapPage page;

	@After
	public void close() {
		if (page != null)
			page.close();
	}

	@Test
	public void theMapPageDrawsItsLayers() throws Exception {
		page = new MapPage("index.html");
		sitapplet_main map = (sitapplet_main) page.applet("map");
		// the parcels are filled by their land-use theme
		MapPage.waitColour(map, 1500, 5300, RESIDENTIAL);
		MapPage.waitColour(map, 2200, 5700, AGRICULTURAL);
		// the initial view, taken at the map's first paint, is the extent of the parcels (select_extension)
		assertTrue(map.getXMin() <= 1200 && map.getXMax() >= 2900);
		assertTrue(map.getYMin() <= 5150 && map.getYMax() >= 6900);
	}
}
