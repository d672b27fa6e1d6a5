/*
 * Parses the tile parameters from a properties stream: the full-resolution pixel size, the
 * top-left origin, the raster size in pixels, the tile edge, the level count and an optional
 * background colour.
 */
package DbMAP.rs;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

class rsParams {
	public double PIXELX;
	public double PIXELY;
	public double XTL;
	public double YTL;
	public int WIDTH;
	public int HEIGHT;
	public int CELLSIZE;
	public int LEVELS;
	public Color BACKCOLOR;

	public rsParams(InputStream is) throws IOException {
		Properties props = new Properties();
		props.load(is);
		// Each required key goes straight through valueOf, so a missing or malformed key throws
		// and construction fails.
		this.PIXELX = Double.valueOf(props.getProperty("PIXELX")).doubleValue();
		this.PIXELY = Double.valueOf(props.getProperty("PIXELY")).doubleValue();
		this.XTL = Double.valueOf(props.getProperty("XTL")).doubleValue();
		this.YTL = Double.valueOf(props.getProperty("YTL")).doubleValue();
		this.WIDTH = Integer.valueOf(props.getProperty("WIDTH")).intValue();
		this.HEIGHT = Integer.valueOf(props.getProperty("HEIGHT")).intValue();
		this.CELLSIZE = Integer.valueOf( props.getProperty("CELLSIZE")).intValue();
		this.LEVELS = Integer.valueOf(props.getProperty("LEVELS")).intValue();
		this.BACKCOLOR = Color.black;
		// BACKCOLOR is optional and defaults to black. When present it holds three space-separated
		// integers, such as "0 128 255"; fewer than three tokens throws.
		String colorString = props.getProperty("BACKCOLOR");
		if (colorString != null) {
			StringTokenizer sc = new StringTokenizer(colorString, " ");
			int ri = Integer.valueOf(sc.nextToken()).intValue();
			int gi = Integer.valueOf(sc.nextToken()).intValue();
			int bi = Integer.valueOf(sc.nextToken()).intValue();
			this.BACKCOLOR = new Color(ri, gi, bi);
		}

	}
}
