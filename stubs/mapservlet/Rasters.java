/*
 * Stands in for the raster side of the map servlet and for two outside servers:
 * - the servlet's select_jpg_union and select_tiff_area (they compose the example's image files,
 *   with their footprints from the union table, into the asked window), dbmap_rs (RS.properties
 *   and tiles of an example folder) and getwms (relays the WMS request it is given);
 * - a DWG renderer, plainly: select_dwg_area answers a blank PNG of the asked size and
 *   getdwglayerlist the layer names listed in the example's stand-in drawing file;
 * - a WMS server (path /wms), plainly: GetCapabilities from the example's capabilities file,
 *   GetMap a plain PNG of the asked size, GetFeatureInfo a text naming the layers and X/Y.
 * Example XML files may name the stand-in's own address as http://127.0.0.1:${port}/; ${port}
 * is filled in when they are served.
 */
package mapservlet;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

final class Rasters
{
	private static final Color WMS_MAP = new Color(150, 190, 230);

	private Rasters()
	{
	}

	/** The servlet's raster endpoints. */
	static byte[] reply(String endpoint, Connection c, Map<String, String> p, Path root) throws Exception
	{
		switch (endpoint)
		{
			case "select_jpg_union":
				return compose(c, p, root);
			case "select_tiff_area":
				if (!p.containsKey("uniontable"))
					throw new IllegalArgumentException("no footprint for file " + p.get("filename") + ": give a union table");
				return compose(c, p, root);
			case "select_dwg_area":
				if (p.containsKey("filename")) file(root, p.get("filename"));
				return blank(p);
			case "getdwglayerlist":
				return dwgLayers(file(root, p.get("filename")), "Y".equals(p.get("listall")));
			case "dbmap_rs":
				Path folder = file(root, p.get("table"));
				return Files.readAllBytes(p.containsKey("level")
					? file(folder, p.get("level") + "/" + p.get("column") + "_" + p.get("row") + ".jpg")
					: file(folder, "RS.properties"));
			default: // getwms
				try (InputStream in = new URL(p.get("wmsquery")).openStream())
				{
					return in.readAllBytes();
				}
		}
	}

	/** The content type of a reply: images by their first bytes, text otherwise. */
	static String type(byte[] reply)
	{
		if (reply.length > 3 && (reply[0] & 0xff) == 0x89 && reply[1] == 'P') return "image/png";
		if (reply.length > 3 && (reply[0] & 0xff) == 0xff && (reply[1] & 0xff) == 0xd8) return "image/jpeg";
		if (reply.length > 3 && reply[0] == 'G' && reply[1] == 'I' && reply[2] == 'F') return "image/gif";
		return "text/plain; charset=UTF-8";
	}

	/** An example XML file with ${port} filled in. */
	static byte[] withPort(Path f, byte[] body, int port)
	{
		if (!f.toString().endsWith(".xml")) return body;
		return new String(body, StandardCharsets.UTF_8).replace("${port}", Integer.toString(port)).getBytes(StandardCharsets.UTF_8);
	}

	/** A file under root, by a relative name that does not leave root. */
	private static Path file(Path root, String name) throws IOException
	{
		Path f = root.resolve(name == null ? "" : name).normalize();
		if (!f.startsWith(root) || !Files.exists(f)) throw new IOException("no file " + name);
		return f;
	}

	private static double num(Map<String, String> p, String key)
	{
		return Double.parseDouble(p.get(key));
	}

	/** The width x implied height of the asked window, as the client computes it. */
	private static BufferedImage canvas(Map<String, String> p)
	{
		int width = Integer.parseInt(p.get("width"));
		int height = (int) Math.round(width * (num(p, "y2") - num(p, "y1")) / (num(p, "x2") - num(p, "x1")));
		return new BufferedImage(width, Math.max(height, 1), BufferedImage.TYPE_INT_ARGB);
	}

	private static byte[] png(BufferedImage img) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	/**
	 * The rows of "SELECT shapefield, filenamefield FROM uniontable WHERE wherecond ORDER BY
	 * orderby" whose footprint meets the window x1..y2: each image file stretched over its
	 * footprint's box, later rows on top, the rest transparent. Without shapefield or filenamefield
	 * the example union table's columns GEOM and FILENAME are read.
	 */
	private static byte[] compose(Connection c, Map<String, String> p, Path root) throws Exception
	{
		BufferedImage out = canvas(p);
		double x1 = num(p, "x1"), y1 = num(p, "y1"), x2 = num(p, "x2"), y2 = num(p, "y2");
		double sx = out.getWidth() / (x2 - x1), sy = out.getHeight() / (y2 - y1);
		String w = p.get("wherecond");
		String o = p.get("orderby");
		String sql = "SELECT " + p.getOrDefault("shapefield", "GEOM") + ", " + p.getOrDefault("filenamefield", "FILENAME") + " FROM " + p.get("uniontable")
			+ (w == null || w.isEmpty() || w.equals("*") ? "" : " WHERE " + w)
			+ (o == null || o.isEmpty() ? "" : " ORDER BY " + o);
		List<Object[]> rows = new ArrayList<>();
		try (Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql))
		{
			while (rs.next())
				rows.add(new Object[]{MapServletStandIn.Geometry.parse(rs.getString(1)), rs.getString(2)});
		}
		Graphics2D g = out.createGraphics();
		for (Object[] row : rows)
		{
			MapServletStandIn.Geometry f = (MapServletStandIn.Geometry) row[0];
			if (f == null || f.xmax < x1 || f.xmin > x2 || f.ymax < y1 || f.ymin > y2) continue;
			BufferedImage img = ImageIO.read(file(root, (String) row[1]).toFile());
			if (img == null) throw new IOException("not an image: " + row[1]);
			g.drawImage(img, (int) Math.round((f.xmin - x1) * sx), (int) Math.round((y2 - f.ymax) * sy),
				(int) Math.round((f.xmax - x1) * sx), (int) Math.round((y2 - f.ymin) * sy),
				0, 0, img.getWidth(), img.getHeight(), null);
		}
		g.dispose();
		return png(out);
	}

	/** Blank (white) PNG of the asked size. */
	private static byte[] blank(Map<String, String> p) throws IOException
	{
		BufferedImage out = canvas(p);
		fill(out, Color.white);
		return png(out);
	}

	private static void fill(BufferedImage img, Color color)
	{
		Graphics2D g = img.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.dispose();
	}

	/** The layer names of a stand-in drawing file; without all, those not marked "off". */
	private static byte[] dwgLayers(Path drawing, boolean all) throws IOException
	{
		List<String> names = new ArrayList<>();
		for (String line : Files.readAllLines(drawing))
		{
			String[] w = line.trim().split("\\s+");
			if (w[0].isEmpty() || w[0].startsWith("#")) continue;
			if (all || !(w.length > 1 && w[1].equals("off"))) names.add(w[0]);
		}
		return String.join(",", names).getBytes(StandardCharsets.UTF_8);
	}

	/** The WMS server: the request's parameters by upper-case name. */
	static void wms(HttpExchange ex, Path root, int port) throws IOException
	{
		Map<String, String> p = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String token : (query == null ? "" : query).split("&"))
		{
			int eq = token.indexOf('=');
			if (eq > 0)
				p.put(token.substring(0, eq).toUpperCase(), URLDecoder.decode(token.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String request = p.getOrDefault("REQUEST", "");
		byte[] body;
		String type;
		if (request.equalsIgnoreCase("GetCapabilities"))
		{
			Path f = root.resolve("wms/capabilities.xml");
			body = withPort(f, Files.readAllBytes(f), port);
			type = "application/vnd.ogc.wms_xml";
		}
		else if (request.equalsIgnoreCase("GetMap"))
		{
			BufferedImage img = new BufferedImage(Integer.parseInt(p.get("WIDTH")), Integer.parseInt(p.get("HEIGHT")), BufferedImage.TYPE_INT_RGB);
			fill(img, WMS_MAP);
			body = png(img);
			type = "image/png";
		}
		else if (request.equalsIgnoreCase("GetFeatureInfo"))
		{
			body = ("GetFeatureInfo: layers " + p.get("QUERY_LAYERS") + " at X=" + p.get("X") + " Y=" + p.get("Y") + "\n").getBytes(StandardCharsets.UTF_8);
			type = "text/plain; charset=UTF-8";
		}
		else
		{
			body = ("<ServiceExceptionReport version=\"1.1.1\"><ServiceException>unknown request " + request
				+ "</ServiceException></ServiceExceptionReport>").getBytes(StandardCharsets.UTF_8);
			type = "application/vnd.ogc.se_xml";
		}
		MapServletStandIn.send(ex, type, body);
	}
}
