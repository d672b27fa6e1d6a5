package DbMAP;

import static DbMAP.MapPage.field;
import static org.junit.Assert.*;

import DbMAP.satellites.ext.sitapplet_info;
import DbMAP.satellites.ext.sitapplet_results;
import DbMAP.satellites.sitapplet_selection_browser;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Label;
import java.awt.List;
import java.awt.MenuItem;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import tstuder.java.lib.component.table.Table;
import tstuder.java.lib.component.table.TableRow;

/**
 * The search page (example/search.html): hover tooltips, identify and the info page, predefined
 * searches in the panel and the toolbar dialog, and the lists of their results.
 */
public class SearchPageTest {

	static final int HILITE = 0xffc800, RESIDENTIAL = 0xffe1a0, TOOLTIP = 0xcccc66;

	MapPage page;
	sitapplet_main map;

	@Before
	public void open() throws Exception {
		page = new MapPage("search.html");
		map = (sitapplet_main) page.applet("map");
		MapPage.waitColour(map, 1700, 5300, RESIDENTIAL);
	}

	@After
	public void close() {
		page.close();
	}

	Container applet(String name) {
		return (Container) page.applet(name);
	}

	/** Runs a search of the panel: its choice, then the values of its fields, then Search. */
	void search(String item, String... values) {
		Container panel = applet("search");
		Choice c = MapPage.find(panel, Choice.class, x -> true);
		c.select(item);
		c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, item, ItemEvent.SELECTED));
		for (int i = 0; i < values.length; i++) {
			int n = i;
			MapPage.find(panel, TextField.class, f -> f.getName().equals("" + n)).setText(values[i]);
		}
		MapPage.press(panel, "Search");
	}

	/** True when the screen shows the hilite colour within 2 pixels of the map's world point. */
	boolean hiliteAt(double x, double y) {
		return MapPage.shows(map, x, y, -2, -2, 2, 2, c -> c == HILITE);
	}

	void clickMap(double x, double y) {
		MapPage.click(map, map.InvCalcolaX(x), map.InvCalcolaY(y));
	}

	String info() {
		return MapPage.document("Info");
	}

	void waitInfo(String text) {
		MapPage.waitFor("info page with " + text, () -> info() != null && info().contains(text));
	}

	/** Waits until the map's view has this centre and height (map units, 1 unit of slack). */
	void waitView(double cx, double cy, double height) {
		MapPage.waitFor("view " + cx + "," + cy + " height " + height,
			() -> Math.abs((map.getXMin() + map.getXMax()) / 2 - cx) < 1 && Math.abs((map.getYMin() + map.getYMax()) / 2 - cy) < 1
				&& Math.abs(map.getYMax() - map.getYMin() - height) < 1);
	}

	@Test
	public void restingTheMouseShowsTheLabelAndUpDownCycleOverlappingFeatures() {
		Vector<String> tips = new Vector<>();
		map.setEventHandler(new sitapplet_base() {
			public void sitevent_ToolTipChanged(sitapplet_main m, String text) {
				tips.add(text);
			}
		});
		// a click on an empty part of the page makes its window the active one
		MapPage.click(page.applet("searched"), 380, 30);
		int x = map.InvCalcolaX(1700), y = map.InvCalcolaY(5300);
		MapPage.move(map, x - 10, y);
		MapPage.move(map, x, y);
		MapPage.waitFor("tooltip of Parcel A", () -> tips.contains("Parcel A"));
		assertEquals(TOOLTIP, MapPage.screen(map).getRGB(x + 8, y - 5) & 0xffffff);
		// where Main Street crosses River Lane both roads are under the mouse
		x = map.InvCalcolaX(1460);
		y = map.InvCalcolaY(5592);
		MapPage.move(map, x - 10, y);
		MapPage.move(map, x, y);
		MapPage.waitFor("tooltip of both roads", () -> tips.contains("Main Street\nRiver Lane"));
		// the map takes the keyboard for the keys
		MapPage.waitFor("keyboard on the map", () -> map.isFocusOwner());
		MapPage.key(KeyEvent.VK_DOWN);
		MapPage.waitFor("Main Street", () -> tips.lastElement().equals("Main Street"));
		MapPage.key(KeyEvent.VK_DOWN);
		MapPage.waitFor("River Lane", () -> tips.lastElement().equals("River Lane"));
		MapPage.key(KeyEvent.VK_UP);
		MapPage.waitFor("Main Street again", () -> tips.lastElement().equals("Main Street"));
	}

	@Test
	public void theInfoToolAndSetPickEntityOpenTheInfoPageOfTheClickedFeature() throws Exception {
		MapPage.click(page.applet("toolbar"), 8 * 24 + 12, 12);
		MapPage.waitFor("info mode", () -> map.getMouseOperation() == 4);
		clickMap(1700, 5300);
		waitInfo("LABEL: Parcel A");
		((sitapplet_info) page.applet("info")).setPickEntity();
		clickMap(2400, 5300);
		waitInfo("LABEL: Parcel B");
		assertEquals("Parcels\nID: 2\nLABEL: Parcel B\nLANDUSE: AGR\nAREA_HA: 42.25\n", info());
	}

	@Test
	public void searchesOfThePanelAndTheToolbarDialogHiliteAndZoomToTheirResults() {
		search("Parcels - By land use");
		Dialog warning = MapPage.waitDialog("Warning");
		assertNotNull(MapPage.find(warning, Label.class, l -> l.getText().equals("Not all parameters values supplied!")));
		MapPage.press(warning, "OK");
		// the value list of the first field comes from its values_select
		MapPage.press(applet("search"), "...");
		Dialog values = MapPage.waitDialog("...");
		List list = MapPage.find(values, List.class, l -> true);
		assertArrayEquals(new String[] {"Agricultural", "Industrial", "Residential"}, list.getItems());
		list.select(2);
		MapPage.press(values, "Ok");
		TextField use = MapPage.find(applet("search"), TextField.class, f -> f.getName().equals("0"));
		MapPage.waitFor("value RES", () -> use.getText().equals("RES"));
		MapPage.press(applet("search"), "Search");
		// parcels A and E are hilited and fill the view, with a tenth of their extent around
		waitView(1850, 6050, 1700 * 1.2);
		MapPage.waitFor("hilite of A and E", () -> hiliteAt(1800, 5500) && hiliteAt(1900, 6500));
		assertFalse(hiliteAt(2600, 5300));
		// the toolbar's Search dialog offers the searches of the current layer
		MapPage.click(page.applet("toolbar"), 9 * 24 + 12, 12);
		Dialog dialog = MapPage.waitDialog("Search");
		MapPage.find(dialog, TextField.class, f -> f.getName().equals("0")).setText("AGR");
		MapPage.find(dialog, TextField.class, f -> f.getName().equals("1")).setText("40");
		MapPage.press(dialog, "Search");
		waitView(2225, 5525, 750 * 1.2);
		MapPage.waitFor("hilite of B", () -> hiliteAt(1921, 5500));
		assertFalse(hiliteAt(1800, 5500));
	}

	/** The top left corner of the hilite-coloured frame of the search icon in the layer list. */
	java.awt.Point searchIcon() {
		BufferedImage s = MapPage.screen(page.applet("layers"));
		for (int y = 0; y < s.getHeight(); y++)
			for (int x = 0; x < s.getWidth(); x++)
				if ((s.getRGB(x, y) & 0xffffff) == HILITE)
					return new java.awt.Point(x, y);
		return null;
	}

	@Test
	public void theResultListOfTheLayerListZoomsPansShowsInfoAndClears() {
		search("Parcels - By land use", "RES");
		MapPage.waitFor("search icon", () -> searchIcon() != null);
		java.awt.Point icon = searchIcon();
		MapPage.click(page.applet("layers"), icon.x + 7, icon.y + 7);
		Dialog d = MapPage.waitDialog("Search result");
		List list = MapPage.find(d, List.class, l -> true);
		assertArrayEquals(new String[] {"1. Parcel A", "2. Parcel E"}, list.getItems());
		list.select(1);
		MapPage.press(d, "Zoom");
		waitView(2200, 6500, 800);
		list.select(0);
		MapPage.press(d, "Pan");
		MapPage.waitFor("centre of A", () -> Math.abs(map.getXMin() + map.getXMax() - 3000) < 2 && Math.abs(map.getYMin() + map.getYMax() - 11100) < 2);
		MapPage.press(d, "All");
		waitView(1850, 6050, 1700);
		list.select(1);
		MapPage.press(d, "Info");
		waitInfo("LABEL: Parcel E");
		MapPage.press(d, "Clear");
		MapPage.waitFor("cleared", () -> !d.isShowing() && !map.SDOLayer[0].isHilited());
	}

	sitapplet_selection_browser browser() {
		return (sitapplet_selection_browser) page.applet("browser");
	}

	/** The ids (first column) of the rows that the attribute table shows, in their order. */
	String ids() {
		Table table = browser().getTable();
		if (table == null)
			return "";
		Vector<?> rows = field(table, "rows");
		synchronized (rows) {
			return rows.stream().map(r -> ((TableRow) r).getStrings()[0]).collect(Collectors.joining(","));
		}
	}

	void waitIds(String ids) {
		MapPage.waitFor("rows " + ids, () -> ids().equals(ids));
	}

	void doubleClick(int row) {
		Component rows = browser().getTable().getDataArea();
		int h = rows.getFontMetrics(rows.getFont()).getHeight() + 2;
		MapPage.move(rows, 20, row * h + h / 2);
		for (int i = 0; i < 2; i++) {
			MapPage.robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
			MapPage.robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		}
		MapPage.robot.waitForIdle();
	}

	/** Chooses an item of the attribute table's Options menu. */
	void option(String name) {
		MenuItem item = field(browser(), name);
		if (item instanceof CheckboxMenuItem)
			item.dispatchEvent(new ItemEvent((CheckboxMenuItem) item, ItemEvent.ITEM_STATE_CHANGED, item.getLabel(), ItemEvent.SELECTED));
		else
			item.dispatchEvent(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getLabel()));
	}

	@Test
	public void theAttributeTableListsActsOnDoubleClickAndClears() throws Exception {
		search("Parcels - By land use", "RES");
		waitIds("1,5");
		// double click: info and pan by default, then zoom as chosen in Options
		doubleClick(1);
		waitInfo("LABEL: Parcel E");
		MapPage.waitFor("centre of E", () -> Math.abs(map.getXMin() + map.getXMax() - 4400) < 2 && Math.abs(map.getYMin() + map.getYMax() - 13000) < 2);
		option("zoomItem");
		doubleClick(0);
		waitView(1500, 5550, 700);
		option("clearItem");
		MapPage.waitFor("no table", () -> browser().getTable() == null && !map.SDOLayer[0].isHilited());
	}

	@Test
	public void theAttributeTableReadsTableRowsByIdentAndSaysWhenThereAreNone() {
		// the points of interest have no browse statement: their rows come by TableName and IdentField
		search("Points-of-interest - By name", "o");
		waitIds("1,2,3,5");
		search("Parcels - By land use", "RES", "100");
		Dialog none = MapPage.waitDialog("Warning");
		assertNotNull(MapPage.find(none, Label.class, l -> l.getText().equals("No results for the current layer")));
		MapPage.press(none, "OK");
	}

	@Test
	public void theSearchOfALayerWithAHyphenInItsNameTakesATypedValueHoldingTheParameterNameOrAListedValue() {
		// the value is put in once, though it holds the parameter's name
		search("Points-of-interest - By name", "o:name");
		Dialog none = MapPage.waitDialog("Warning");
		assertNotNull(MapPage.find(none, Label.class, l -> l.getText().equals("No results for the current layer")));
		MapPage.press(none, "OK");
		MapPage.press(applet("search"), "...");
		Dialog values = MapPage.waitDialog("...");
		List list = MapPage.find(values, List.class, l -> true);
		assertEquals("Farm Shop", list.getItem(2));
		list.select(2);
		MapPage.press(values, "Ok");
		MapPage.press(applet("search"), "Search");
		waitIds("2");
	}

	@Test
	public void rowsReadForAnEarlierSelectionStayOutOfTheTableOfTheNextOne() {
		Container panel = applet("search");
		Choice c = MapPage.find(panel, Choice.class, x -> true);
		c.select("Parcels - By land use");
		c.dispatchEvent(new ItemEvent(c, ItemEvent.ITEM_STATE_CHANGED, c.getSelectedItem(), ItemEvent.SELECTED));
		TextField use = MapPage.find(panel, TextField.class, f -> f.getName().equals("0"));
		Button ok = MapPage.find(panel, Button.class, b -> b.getLabel().equals("Search"));
		// the table is painted late: the event queue is held while two searches read their rows
		CountDownLatch held = new CountDownLatch(1);
		EventQueue.invokeLater(() -> {
			try {
				held.await();
			} catch (InterruptedException e) {
			}
		});
		for (String value : new String[] {"AGR", "RES"}) {
			use.setText(value);
			ok.dispatchEvent(new ActionEvent(ok, ActionEvent.ACTION_PERFORMED, "Search"));
			MapPage.waitFor("rows of " + value, () -> field(browser(), "loaderThread") == null);
		}
		held.countDown();
		waitIds("1,5");
	}

	@Test
	public void searchedLayersListsTheHilitedLayersAndMakesTheChosenOneCurrent() {
		search("Parcels - By land use", "RES");
		waitIds("1,5");
		search("Points-of-interest - By name", "o");
		waitIds("1,2,3,5");
		Container searched = applet("searched");
		MapPage.waitFor("two layers", () -> searched.getComponentCount() == 2);
		Checkbox parcels = MapPage.find(searched, Checkbox.class, c -> c.getLabel().equals("Parcels"));
		assertFalse(parcels.getState());
		MapPage.click(parcels, 6, parcels.getHeight() / 2);
		MapPage.waitFor("Parcels current", () -> map.SDOLayer[0].Current && !map.SDOLayer[2].Current);
		waitIds("1,5");
	}

	@Test
	public void resultsGiveTheIdsOfTheHilitedFeaturesToScripts() {
		search("Parcels - By land use", "RES");
		MapPage.waitFor("hilite", () -> map.SDOLayer[0].isHilited());
		sitapplet_results results = (sitapplet_results) page.applet("results");
		assertEquals("1", results.getFirst(0));
		assertEquals("5", results.getNext());
		assertNull(results.getNext());
		assertEquals("1", results.getFirst(0));
		results.clear();
		assertNull(results.getNext());
		assertNull(results.getFirst(2));
	}

	@Test
	public void theHiliteOfAScaledLayerIsReadAgainAtItsPlace() {
		map.SDOLayer[0].scaledDisplist = true;
		// set by a page script: the map's draw loads it first
		map.SDOLayer[0].setHilite("LANDUSE = 'RES'");
		map.redraw();
		MapPage.waitFor("hilite of A and E", () -> hiliteAt(1800, 5500) && hiliteAt(1900, 6500));
		assertEquals("1", ((sitapplet_results) page.applet("results")).getFirst(0));
		map.ZoomW(1100, 5100, 2900, 6900);
		MapPage.waitFor("hilite of A and E redrawn", () -> hiliteAt(1800, 5500) && hiliteAt(1900, 6500));
	}

	@Test
	public void aProjectReloadedByAScriptIsDrawnWithItsLayers() {
		// initProject zooms (and so draws) before it reads the layers; the map is drawn again after
		map.ZoomW(2000, 6000, 3000, 7000);
		map.initProject(null);
		MapPage.waitColour(map, 1700, 5300, RESIDENTIAL);
	}
}
