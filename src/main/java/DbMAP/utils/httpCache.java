package DbMAP.utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Hashtable;

/**
 * In-memory download cache keyed by the full request URL, kept as long as the cache object.
 * A page installs one with sitapplet_main.setHttpCache(new httpCache()); sitHttpReader and
 * XMLProject then read each URL from the server once and serve the stored bytes on repeats.
 */
public class httpCache
{
	/** The area of a raster request: the image size in pixels and its world box */
	public static class RasterParams
	{
		public int requiredWidth;
		public int requiredHeight;
		public double xmin;
		public double ymin;
		public double xmax;
		public double ymax;
	}

	private Hashtable entries = new Hashtable();

	public httpCache()
	{
	}

	/** Returns the stored bytes of url, or null if it was never stored */
	public InputStream getCachedStream(String url)
	{
		byte[] data = (byte[]) entries.get(url);
		if (data == null) return null;
		return new ByteArrayInputStream(data);
	}

	/**
	 * Stores the bytes read for url. An empty reply is not stored: for the callers it means
	 * "nothing this time, try again".
	 */
	public void addToCache(String url, byte[] data)
	{
		if (data == null || data.length == 0) return;
		entries.put(url, data);
	}

	/**
	 * Adjusts the area of a raster request before its URL is built, so that the cache can serve
	 * it again. kind 1 (pictures, WMS, tiled and custom rasters) is left as the view: the tiled
	 * and WMS paths do not go through this cache, and the tiled one renders the view whatever the
	 * area says. kind 2 (TIFFMAP, DWGMAP) is snapped to a grid: the cell is the view size rounded
	 * up to 4 significant digits, and the area becomes the 2x2 cells starting at the cell that
	 * holds the lower-left corner, at twice the width and height in pixels. It always covers the
	 * view, and every view of the same size whose corner falls in the same cell asks the same
	 * URL.
	 */
	public void getRasterImageArea(int kind, RasterParams params)
	{
		if (kind != 2 || params.xmax <= params.xmin || params.ymax <= params.ymin) return;
		double cellW = roundUp(params.xmax - params.xmin);
		double cellH = roundUp(params.ymax - params.ymin);
		params.xmin = Math.floor(params.xmin / cellW) * cellW;
		params.ymin = Math.floor(params.ymin / cellH) * cellH;
		params.xmax = params.xmin + 2 * cellW;
		params.ymax = params.ymin + 2 * cellH;
		params.requiredWidth *= 2;
		params.requiredHeight *= 2;
	}

	private static double roundUp(double d)
	{
		return new BigDecimal(d).round(new MathContext(4, RoundingMode.CEILING)).doubleValue();
	}
}
