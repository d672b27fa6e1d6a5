package DbMAP;

import static org.junit.Assert.*;

import DbMAP.themes.ThemeDefXML;
import DbMAP.themes.ThemeLoadException;
import DbMAP.utils.Geom;
import DbMAP.utils.XMLProject;
import DbMAP.utils.sitRasterImage;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Rules that the classes added to the first commit rest on. */
public class RulesTest {

	static XMLProject project(String xml) throws Exception {
		File f = File.createTempFile("project", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		return new XMLProject(null, null, f.toURI().toString());
	}

	@Test
	public void themeEntriesAreMatchedAsXMLProjectGenWritesThem() throws Exception {
		XMLProject p = project("<DbMAP_asj_Project><Layer><name>Parcels</name>"
			+ "<Theme><name>Size</name><description>by size</description><expression_type>N</expression_type><expression>AREA_HA</expression>"
			+ "<theme_entry><description>small</description><range_max>10</range_max><line_color>2</line_color><line_thick>1</line_thick><poly_fill_color>3</poly_fill_color><poly_fill_style>1</poly_fill_style></theme_entry>"
			+ "<theme_entry><description>large</description><on>N</on><range_min>10.5</range_min><line_color>4</line_color><line_thick>0</line_thick><poly_fill_color>5</poly_fill_color><poly_fill_style>0</poly_fill_style></theme_entry>"
			+ "</Theme>"
			+ "<Theme><name>Use</name><description></description><expression_type>S</expression_type><expression>LANDUSE</expression>"
			+ "<theme_entry><description>farm</description><unique_value>AGR</unique_value><line_color>6</line_color><line_thick>0</line_thick><poly_fill_color>6</poly_fill_color><poly_fill_style>0</poly_fill_style></theme_entry>"
			+ "</Theme></Layer></DbMAP_asj_Project>");
		assertEquals(java.util.Arrays.asList("Size", "Use"), ThemeDefXML.getThemeList(p, "Parcels"));

		ThemeDef size = new ThemeDefXML(p, "Parcels", "size");
		assertTrue(size.getIsNumeric());
		assertEquals("AREA_HA", size.getExpression());
		assertEquals(0, size.getEntryIndexForExpression("10"));
		assertEquals("3", size.getEntryPolyFillColor(0));
		// the second entry is off: its features match nothing
		assertFalse(size.getEntryOn(1));
		assertEquals(-1, size.getEntryIndexForExpression("12"));
		size.setEntryOn(1, true);
		assertEquals(1, size.getEntryIndexForExpression("12"));
		size.setEntryGenericParams(1, 7, 2, 8, 1);
		assertEquals("8", size.getEntryPolyFillColor(1));

		ThemeDef use = new ThemeDefXML(p, "Parcels", "Use");
		assertEquals(0, use.getEntryIndexForExpression("AGR"));
		assertEquals(-1, use.getEntryIndexForExpression("RES"));
		// an absent point style is the cross
		assertEquals("0", use.getEntryPointStyle(0));

		try {
			new ThemeDefXML(p, "Parcels", "Colour");
			fail("a missing theme loads");
		} catch (ThemeLoadException expected) {
		}
	}

	@Test
	public void geodesicDistanceAndItsInverse() {
		// one degree of longitude on the equator, on a sphere of the earth's mean radius
		assertEquals(111195, Geom.geoDistance(0, 0, 1, 0), 1);
		double lon = Geom.geoCalculateLongitudeAtDistance(10, 45, 5000);
		assertEquals(5000, Geom.geoDistance(10, 45, lon, 45), 0.01);
		assertEquals(Math.atan2(-1, -1), Geom.angle(1, 1, 0, 0), 1e-12);
	}

	@Test
	public void brightnessAndContrastKeepAlpha() {
		int[] px = { 0x80102030, 0xff808080 };
		assertArrayEquals(px, sitRasterImage.changeImage(px.clone(), 0, 0));
		int[] lighter = sitRasterImage.changeImage(px.clone(), 50, 0);
		assertEquals(0x80, lighter[0] >>> 24);
		assertTrue((lighter[1] & 0xff) > 0x80);
		// less contrast draws the grey level towards the middle
		int[] flat = sitRasterImage.changeImage(new int[] { 0xff000000 }, 0, -50);
		assertTrue((flat[0] & 0xff) > 0);
	}
}
