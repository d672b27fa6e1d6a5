/*
 * Checks that asking ThemeDefXML for a theme its layer lacks throws ThemeLoadException, with the
 * project read from XML written to a temporary file and loaded by XMLProject through that file's
 * URI.
 */
package DbMAP;

import static org.junit.Assert.*;

import DbMAP.themes.ThemeDefXML;
import DbMAP.themes.ThemeLoadException;
import DbMAP.utils.XMLProject;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

/** Rules that the classes added to the first commit rest on. */
public class RulesTest {

	static XMLProject project(String xml) throws Exception {
		// The file is removed when the JVM exits.
		File f = File.createTempFile("project", ".xml");
		f.deleteOnExit();
		Files.write(f.toPath(), xml.getBytes("UTF-8"));
		return new XMLProject(null, null, f.toURI().toString());
	}

	@Test
	public void aMissingThemeThrowsThemeLoadException() throws Exception {
		// Parcels holds only the theme Use, so Colour below matches nothing.
		XMLProject p = project("<DbMAP_asj_Project><Layer><name>Parcels</name>"
			+ "<Theme><name>Use</name><description></description><expression_type>S</expression_type><expression>LANDUSE</expression>"
			+ "<theme_entry><description>farm</description><unique_value>AGR</unique_value></theme_entry>"
			+ "</Theme></Layer></DbMAP_asj_Project>");
		try {
			new ThemeDefXML(p, "Parcels", "Colour");
			// fail throws an AssertionError, which the ThemeLoadException catch does not swallow.
			fail("a missing theme loads");
		} catch (ThemeLoadException expected) {
		}
	}
}
