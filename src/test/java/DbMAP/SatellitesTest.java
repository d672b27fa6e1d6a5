package DbMAP;

import static org.junit.Assert.*;

import DbMAP.utils.baseAppletContext;
import org.junit.Test;

/** Satellites find their main map, by NAME through the host and by abacoContextId. */
public class SatellitesTest {

	void check(baseAppletContext ctx, String mapName, String satName) throws Exception {
		sitapplet_main map = (sitapplet_main) ctx.getApplet(mapName);
		sitapplet_base sat = (sitapplet_base) ctx.getApplet(satName);
		assertSame(map, sat.getMainApplet());
		assertSame(sat, map.getSatelliteApplet(1));
		assertNull(map.getSatelliteApplet(2));
	}

	@Test
	public void satellitesFindTheirMap() throws Exception {
		baseAppletContext ctx = baseAppletContext.open(getClass().getResource("/satellites.html").toString());
		try {
			check(ctx, "map", "status");
			check(ctx, "map2", "status2");
			// a map that is nobody's satellite is its own main applet
			assertSame(ctx.getApplet("map"), ((sitapplet_base) ctx.getApplet("map")).getMainApplet());
		} finally {
			ctx.close();
		}
	}
}
