package DbMAP;

import static org.junit.Assert.*;

import DbMAP.utils.baseAppletContext;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import org.junit.Test;

/** Satellites find their main map, by NAME through the host and by abacoContextId, and get its events. */
public class SatellitesTest {

	static String text(Object statbar) throws Exception {
		Field f = statbar.getClass().getDeclaredField("text");
		f.setAccessible(true);
		return (String) f.get(statbar);
	}

	void check(baseAppletContext ctx, String mapName, String satName) throws Exception {
		sitapplet_main map = (sitapplet_main) ctx.getApplet(mapName);
		sitapplet_base sat = (sitapplet_base) ctx.getApplet(satName);
		assertSame(map, sat.getMainApplet());
		assertSame(sat, map.getSatelliteApplet(1));
		assertNull(map.getSatelliteApplet(2));
		// a mouse move on the map reaches the status bar as world coordinates
		map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_MOVED, 0, 0, 10, 20, 0, false));
		assertTrue(text(sat), text(sat).startsWith("X: "));
	}

	@Test
	public void satellitesFindTheirMapAndGetItsEvents() throws Exception {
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
