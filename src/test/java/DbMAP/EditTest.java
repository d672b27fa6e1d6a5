package DbMAP;

import static DbMAP.MapPage.field;
import static org.junit.Assert.*;

import static java.util.Arrays.asList;

import DbMAP.utils.MemShape;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.TextField;
import java.awt.event.InputEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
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

	/** Chooses the item starting with label of the popup menu (field name) of applet. */
	void choose(String applet, String name, String label) {
		MapPage.choose(page.applet(applet), name, label);
	}

	String status() {
		return (String) field(page.applet("statbar"), "message2");
	}

	/** The number after label in the status bar's measure text, or 0. */
	double measured(String label) {
		Matcher m = Pattern.compile(label + ":([0-9.]+)").matcher(status());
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
	List<String> hilited(int i) {
		sitDisplist layer = map.SDOLayer[i];
		List<String> ids = new ArrayList<>();
		layer.enumHilitedEntities(map, e -> ids.add(e.FieldValues[layer.indexOfIdField]));
		Collections.sort(ids);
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
		Dialog box = MapPage.waitDialog("Set buffer");
		MapPage.find(box, TextField.class, f -> true).setText("170");
		MapPage.press(box, "OK");
		click(2000, 5100, InputEvent.BUTTON3_DOWN_MASK);
		choose("selector", "contextMenu", "OK");
		assertEquals(asList("4"), hilited(0));
		assertEquals(asList("2", "3"), hilited(1));
	}

	@Test
	public void selectionByAnExistingFeatureWithAPickedBuffer() throws Exception {
		button("selector", 0);
		choose("selector", "menu", "Select by existing entity");
		click(2500, 5500);
		MapPage.waitFor("imported plot 2", () -> map.GetDrawnEntity() != null);
		button("selector", 0);
		choose("selector", "contextMenu", "Pick buffer");
		drag(1000, 5100, 1250, 5100);
		button("selector", 0);
		choose("selector", "contextMenu", "OK");
		assertEquals(asList("2", "4"), hilited(0));
		assertEquals(asList("2"), hilited(1));
	}

	@Test
	public void quickSelectionAndCancel() throws Exception {
		button("quick", 0);
		click(1500, 5300);
		MapPage.waitFor("plot 1 selected", () -> hilited(0).equals(asList("1")));
		// its outline in the hilite colour
		MapPage.waitFor("plot 1 hilited", () -> MapPage.rgbAt(map, 1200, 5500) != 0);
		// another mode (zoom window) ends the quick selection
		button("toolbar", 2);
		button("selector", 0);
		choose("selector", "menu", "Select by polyline");
		click(1300, 6200);
		click(2500, 6200);
		click(2000, 5100, InputEvent.BUTTON3_DOWN_MASK);
		choose("selector", "contextMenu", "CANCEL");
		assertNull(map.GetDrawnEntity());
		assertEquals(asList("1"), hilited(0));
		// a selection that finds nothing leaves nothing hilited on the map
		button("quick", 0);
		click(2000, 5100);
		MapPage.waitFor("nothing selected", () -> hilited(0).isEmpty());
		MapPage.waitColour(map, 1200, 5500, 0);
	}

	/** Drags on the map through the world points x0, y0, x1, y1... in a few steps. */
	void drag(double... xy) {
		MapPage.move(map, map.InvCalcolaX(xy[0]), map.InvCalcolaY(xy[1]));
		MapPage.robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 2; i < xy.length; i += 2)
			for (int j = 1; j <= 3; j++)
				MapPage.move(map, map.InvCalcolaX(xy[i - 2] + (xy[i] - xy[i - 2]) * j / 3), map.InvCalcolaY(xy[i - 1] + (xy[i + 1] - xy[i - 1]) * j / 3));
		MapPage.robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		MapPage.robot.waitForIdle();
	}

	/** Asserts the vertices of the drawn entity, within a pixel. */
	void vertices(double... xy) {
		MemShape e = map.GetDrawnEntity();
		double px = 1 / map.getZoomF();
		assertEquals(xy.length / 2, e.NumOfPoints);
		for (int i = 0; i < xy.length; i++)
			assertEquals("ordinate " + i, xy[i], e.Coords[i], 1.5 * px);
	}

	@Test
	public void drawAndEditAGeometryOnTheMap() throws Exception {
		map.SetMouseOperation(50, 4);
		click(800, 5200);
		click(1100, 5200);
		click(1100, 5500);
		vertices(800, 5200, 1100, 5200, 1100, 5500);
		map.SetMouseOperation(52, 0);
		drag(1100, 5500, 1000, 5600);
		vertices(800, 5200, 1100, 5200, 1000, 5600);
		map.SetMouseOperation(53, 0);
		drag(950, 5200, 950, 5100);
		vertices(800, 5200, 950, 5100, 1100, 5200, 1000, 5600);
		map.SetMouseOperation(51, 0);
		click(950, 5100);
		vertices(800, 5200, 1100, 5200, 1000, 5600);
		map.SetMouseOperation(54, 0);
		drag(900, 5300, 900, 5400);
		vertices(800, 5300, 1100, 5300, 1000, 5700);
		// a quarter turn counter-clockwise about (800, 5300)
		map.SetMouseOperation(55, 0);
		drag(800, 5300, 800, 5500);
		vertices(800, 5300, 800, 5600, 400, 5500);
		// resting near a corner of plot 1 snaps the next vertex onto it
		map.SetMouseOperation(50, 0);
		MapPage.move(map, map.InvCalcolaX(1200) + 2, map.InvCalcolaY(5200) + 2);
		MapPage.waitFor("snap", () -> map.SnapCoords != null);
		MapPage.click(map, map.InvCalcolaX(1200) + 2, map.InvCalcolaY(5200) + 2);
		assertEquals(1200, map.GetDrawnEntity().GetX(3), 0);
		assertEquals(5200, map.GetDrawnEntity().GetY(3), 0);
		// and near the middle of its left side, onto that side
		MapPage.move(map, map.InvCalcolaX(1200) + 2, map.InvCalcolaY(5550));
		MapPage.waitFor("snap on a side", () -> map.SnapCoords != null);
		assertEquals(1200, map.SnapCoords[0], 0);
	}

	@Test
	public void rotatingOrPickingBeforeAnythingIsDrawnThrowsNothing() throws Exception {
		List<Throwable> thrown = new ArrayList<>();
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
		try {
			map.SetMouseOperation(55, 4);
			drag(800, 5300, 800, 5500);
			// multiple drawing: a right click picks among the drawn entities
			map.SetMouseOperation(50, 0x84);
			click(1000, 5300, InputEvent.BUTTON3_DOWN_MASK);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(null);
		}
		assertEquals("[]", thrown.toString());
	}

	@Test
	public void theDrawingScriptApi() throws Exception {
		map.SetMouseOperation(50, 0x84);
		click(800, 5200);
		click(1100, 5200);
		click(1100, 5600);
		MemShape e = map.GetDrawnEntity();
		double w = e.GetX(1) - e.GetX(0), h = e.GetY(2) - e.GetY(1);
		assertEquals(w + h + Math.hypot(w, h), map.getCurrentEntityPerimeter(), 1e-6);
		assertEquals(w * h / 2, map.getCurrentEntityArea(), 1e-6);
		String x0 = "#" + e.GetX(0), y0 = "#" + e.GetY(0);
		assertTrue(map.GetDrawnEntitySDAString(), map.GetDrawnEntitySDAString().matches(x0 + "\\|" + y0 + "\\|.*\\|&5\\|&2\\|&1\\|&4\\|&4\\|" + x0 + "\\|" + y0 + "\\|.*\\|" + x0 + "\\|" + y0));
		assertTrue(map.GetDrawnEntitySDOString(), map.GetDrawnEntitySDOString().startsWith("MDSYS.SDO_GEOMETRY(2003,NULL,NULL,MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,1),MDSYS.SDO_ORDINATE_ARRAY("));
		map.SetDrawnEntityString("first");
		assertEquals("first", map.GetDrawnEntityString());
		// a second entity: plot 4 imported from its layer
		map.AddDrawnEntity(true);
		map.ImportLayerDrawnEntity(0, "ID", "4", true);
		assertEquals(2, map.GetDrawnEntitiesNum());
		assertEquals(600 * 700, map.getCurrentEntityArea(), 1e-6);
		map.selectByEditedEntity(0);
		assertEquals(asList("4"), hilited(0));
		assertEquals(asList("3"), hilited(1));
		// a right click on the first entity makes it current again
		click(1050, 5300, InputEvent.BUTTON3_DOWN_MASK);
		assertEquals("first", map.GetDrawnEntityString());
		map.ClearDrawnEntities(true);
		assertNull(map.GetDrawnEntity());
		assertEquals(1, map.GetDrawnEntitiesNum());
	}

	/** Makes a layer current by a click on its name in the layer list (row 0: Plots, 1: Wells). */
	void current(int row) {
		MapPage.click(page.applet("layers"), 60, 9 + 20 * row);
	}

	/** Waits for the edit window's text to contain s, then closes the window. */
	String editPage(String s) {
		MapPage.waitFor("edit page " + s, () -> String.valueOf(MapPage.document("edit")).contains(s));
		String text = MapPage.document("edit");
		Frame w = MapPage.frame("edit");
		w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
		return text;
	}

	@Test
	public void addAFeatureWithALongGeometryThenDeleteIt() throws Exception {
		current(0);
		button("editor", 0);
		choose("editor", "editMenu", "Add new entity");
		for (int i = 0; i < 8; i++)
			click(2000 + 120 * Math.cos(i * Math.PI / 4), 5500 + 120 * Math.sin(i * Math.PI / 4));
		// over 256 characters encoded: stored first, then sent as *STORED*
		assertTrue(java.net.URLEncoder.encode(map.GetDrawnEntitySDAString(), "UTF-8").length() > 256);
		button("editor", 1);
		MapPage.press(MapPage.waitDialog("Warning"), "Yes");
		String text = editPage("inserted");
		assertTrue(text, text.startsWith("EDITING=I PLOTS\ninserted "));
		// shown once reloaded
		MapPage.waitColour(map, 2000, 5500, 0xf5f5f0);
		button("toolbar", 6);
		MapPage.waitColour(map, 2000, 5500, PLOT);
		// DELETE entity, then a click on it
		button("editor", 0);
		choose("editor", "editMenu", "DELETE entity");
		click(2050, 5450);
		assertTrue(editPage("deleted").contains("deleted 1"));
		button("toolbar", 6);
		MapPage.waitColour(map, 2000, 5500, 0xf5f5f0);
	}

	@Test
	public void editAFeaturesGeometryAndInfoAndTheSnap() throws Exception {
		current(0);
		button("editor", 0);
		choose("editor", "editMenu", "Edit geometry");
		click(850, 6350);
		MapPage.waitFor("plot 5 to edit", () -> map.GetDrawnEntity() != null);
		drag(1100, 6600, 1200, 6700);
		button("editor", 1);
		MapPage.press(MapPage.waitDialog("Warning"), "Yes");
		assertTrue(editPage("updated").startsWith("EDITING=UG PLOTS\nupdated 1"));
		button("toolbar", 6);
		MapPage.waitColour(map, 1110, 6610, PLOT);
		button("editor", 0);
		choose("editor", "editMenu", "Edit info");
		click(850, 6350);
		assertTrue(editPage("LABEL").contains("LABEL: Plot 5"));
		// snap off, on, + and -
		button("editor", 2);
		assertEquals(0, map.SnapDistance);
		button("editor", 2);
		assertEquals(4, map.SnapDistance);
		MapPage.click(page.applet("editor"), 80, 6);
		assertEquals(5, map.SnapDistance);
		MapPage.click(page.applet("editor"), 80, 18);
		MapPage.click(page.applet("editor"), 80, 18);
		assertEquals(3, map.SnapDistance);
	}

	@Test
	public void polarEntryShowsAndAddsVertices() throws Exception {
		map.SetMouseOperation(50, 3);
		click(800, 5200);
		MapPage.move(map, map.InvCalcolaX(800), map.InvCalcolaY(5400));
		Component polar = page.applet("polar");
		MapPage.waitFor("polar readout", () -> ((String) field(polar, "lastString")).matches("Dist:\\d+\\.\\d+ Ang:(89|90)\\.\\d+"));
		MapPage.click(polar, 10, 10);
		MapPage.find((Container) polar, TextField.class, f -> f.getColumns() == 4).setText("100");
		MapPage.find((Container) polar, TextField.class, f -> f.getColumns() == 3).setText("0");
		MapPage.press((Container) polar, "Ok");
		// relative: a left turn from the last segment
		MapPage.click(polar, 10, 10);
		MapPage.find((Container) polar, Checkbox.class, c -> true).setState(true);
		MapPage.find((Container) polar, TextField.class, f -> f.getColumns() == 3).setText("90");
		MapPage.press((Container) polar, "Ok");
		vertices(800, 5200, 900, 5200, 900, 5300);
	}

	@Test
	public void freehandStrokeAddsItsSimplifiedVertices() throws Exception {
		map.SetMouseOperation(50, 3);
		drag(800, 5200, 1100, 5200, 1100, 5500);
		vertices(800, 5200, 1100, 5200, 1100, 5500);
	}

	@Test
	public void aLineOfTwoPartsMeasuresAndLabelsEachPart() throws Exception {
		map.SetMouseOperation(50, 3);
		click(800, 5200);
		click(1100, 5200);
		// the editor's New perimeter
		MemShape e = map.GetDrawnEntity();
		e.closeLastPerimeter();
		click(800, 5500);
		click(1100, 5500);
		assertEquals(2, e.NumOfSubParts);
		double length = Math.hypot(e.GetX(1) - e.GetX(0), e.GetY(1) - e.GetY(0)) + Math.hypot(e.GetX(3) - e.GetX(2), e.GetY(3) - e.GetY(2));
		assertEquals(length, map.getCurrentEntityPerimeter(), 1e-6);
		// a third part, still without points
		e.closeLastPerimeter();
		assertEquals(2, e.computeTextPoints(null, 0));
		map.SetDrawnEntityString("two parts");
		assertTrue(new MemShape().ReadData(new java.io.ByteArrayInputStream(e.GetData(0, 0, 1)), 1, 0, 0) > 0);
	}

	@Test
	public void testerAddsTheDrawnGeometryAsALayerLabelledWithItsArea() throws Exception {
		map.SetMouseOperation(50, 4);
		click(800, 5200);
		click(1100, 5200);
		click(1100, 5600);
		double area = map.getCurrentEntityArea();
		MapPage.click(page.applet("tester"), 20, 10);
		MapPage.waitColour(map, 1050, 5300, 0xffff00);
		// hovering shows its label, the area computed by the servlet
		button("toolbar", 2);
		MapPage.move(map, map.InvCalcolaX(1050), map.InvCalcolaY(5300));
		MapPage.waitFor("tooltip", () -> map.getPickedEntity() != null);
		assertEquals(area, Double.parseDouble(map.getPickedEntity().FieldValue), 1e-6);
	}
}
