package DbMAP;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The edit page: measuring, graphic selection, drawing and editing on the map. */
public class EditTest {

	static final int PLOT = 0xffe1a0;

	MapPage page;
	sitapplet_main map;

	@Before
	public void open() throws Exception {
		page = new MapPage("edit.html");
		map = (sitapplet_main) page.applet("map");
		MapPage.waitColour(map, 1500, 6300, PLOT);
	}

	@After
	public void close() {
		page.close();
	}

	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** Clicks the map at the world point (x, y). */
	void click(double x, double y, int buttons) {
		MapPage.click(map, map.InvCalcolaX(x), map.InvCalcolaY(y), buttons);
	}

	void click(double x, double y) {
		click(x, y, InputEvent.BUTTON1_DOWN_MASK);
	}

	/** Clicks the n-th 24-pixel button of a toolbar applet. */
	void button(String applet, int n) {
		MapPage.click(page.applet(applet), n * 24 + 12, 12);
	}

	/** Chooses the item labelled label of the popup menu (field name) of applet, then closes the popup. */
	void choose(String applet, String name, String label) throws Exception {
		PopupMenu menu = (PopupMenu) field(page.applet(applet), name);
		MenuItem item = null;
		for (int i = 0; i < menu.getItemCount(); i++)
			if (menu.getItem(i).getLabel().startsWith(label))
				item = menu.getItem(i);
		assertNotNull(label, item);
		MapPage.robot.keyPress(KeyEvent.VK_ESCAPE);
		MapPage.robot.keyRelease(KeyEvent.VK_ESCAPE);
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
		MapPage.robot.waitForIdle();
	}

	String status() {
		return (String) field(page.applet("statbar"), "message2");
	}

	/** The number after label in the status bar's measure text, or 0. */
	double measured(String label) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile(label + ":([0-9.]+)").matcher(status());
		return m.find() ? Double.parseDouble(m.group(1)) : 0;
	}

	@Test
	public void measureShowsDistanceAndAreaInTheStatusBar() throws Exception {
		button("toolbar", 5);
		click(1300, 5300);
		click(2100, 5300);
		click(2100, 5900);
		MapPage.waitFor("measure", () -> measured("Area") > 0);
		assertEquals(1400, measured("Distance"), 10);
		assertEquals(240000, measured("Area"), 3000);
		// a right click clears it
		click(2000, 6000, InputEvent.BUTTON3_DOWN_MASK);
		assertEquals("", status());
		// with geographic coordinates the distance is geodesic (0.6 degrees of longitude at 45.5 N)
		map.setGeoCoords(true);
		map.ZoomW(10, 45, 11, 46);
		click(10.2, 45.5);
		click(10.8, 45.5);
		MapPage.waitFor("geodesic measure", () -> measured("Distance") > 1000);
		assertEquals(46800, measured("Distance"), 500);
	}

	/** The ids of the hilited features of layer i, sorted. */
	java.util.List<String> hilited(int i) {
		sitDisplist layer = map.SDOLayer[i];
		java.util.List<String> ids = new java.util.ArrayList<>();
		layer.enumHilitedEntities(map, e -> ids.add(e.FieldValues[layer.indexOfIdField]));
		java.util.Collections.sort(ids);
		return ids;
	}

	@Test
	public void selectionByPolygonWithATypedBufferHilitesEveryLayer() throws Exception {
		button("selector", 0);
		choose("selector", "menu", "Select by polygon");
		click(2100, 6100);
		click(2900, 6100);
		click(2900, 6900);
		click(2100, 6900);
		click(2000, 5100, InputEvent.BUTTON3_DOWN_MASK);
		choose("selector", "contextMenu", "Set buffer");
		java.awt.Dialog box = MapPage.waitDialog("Set buffer");
		MapPage.find(box, java.awt.TextField.class, f -> true).setText("170");
		MapPage.press(box, "OK");
		click(2000, 5100, InputEvent.BUTTON3_DOWN_MASK);
		choose("selector", "contextMenu", "OK");
		assertEquals(java.util.Arrays.asList("4"), hilited(0));
		assertEquals(java.util.Arrays.asList("2", "3"), hilited(1));
	}

	@Test
	public void selectionByAnExistingFeatureWithAPickedBuffer() throws Exception {
		button("selector", 0);
		choose("selector", "menu", "Select by existing entity");
		click(2500, 5500);
		MapPage.waitFor("imported plot 2", () -> map.GetDrawnEntity() != null);
		button("selector", 0);
		choose("selector", "contextMenu", "Pick buffer");
		MapPage.drag(map, map.InvCalcolaX(1000), map.InvCalcolaY(5100), map.InvCalcolaX(1250), map.InvCalcolaY(5100));
		button("selector", 0);
		choose("selector", "contextMenu", "OK");
		assertEquals(java.util.Arrays.asList("2", "4"), hilited(0));
		assertEquals(java.util.Arrays.asList("2"), hilited(1));
	}

	@Test
	public void quickSelectionAndCancel() throws Exception {
		button("quick", 0);
		click(1500, 5300);
		MapPage.waitFor("plot 1 selected", () -> hilited(0).equals(java.util.Arrays.asList("1")));
		// another mode (zoom window) ends the quick selection
		button("toolbar", 2);
		button("selector", 0);
		choose("selector", "menu", "Select by polyline");
		click(1300, 6200);
		click(2500, 6200);
		click(2000, 5100, InputEvent.BUTTON3_DOWN_MASK);
		choose("selector", "contextMenu", "CANCEL");
		assertNull(map.GetDrawnEntity());
		assertEquals(java.util.Arrays.asList("1"), hilited(0));
	}
}
