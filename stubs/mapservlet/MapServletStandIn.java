/*
 * Stands in for the outside server side of the applets: the map servlet, its info and edit pages,
 * a WMS server and a GPS feed. This class is the map servlet (the requests the applets send to
 * their ServerURL), working on an in-memory H2 database loaded from the example's data.sql, with
 * geometry columns as WKT text; and it serves the example folder as static files (the GPS feed
 * among them). The classes beside it hold the info and edit pages, the rasters and the WMS server,
 * and the sign-in.
 */
package mapservlet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.DoubleStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MapServletStandIn
{
	private static final String VERSION = "20090609 - TRIAL";
	private static final String OK_HEADER = "SIT_RETCODE:0|*|";

	private final Path root;
	// the database stays while the JVM runs (DB_CLOSE_DELAY=-1)
	private final String dbUrl = "jdbc:h2:mem:mapservlet;DB_CLOSE_DELAY=-1";
	private final HttpServer server;

	/** Starts the server on 127.0.0.1 (port 0 = a free port) with the example's data.sql loaded. */
	public static MapServletStandIn start(File exampleDir, int port) throws IOException, SQLException
	{
		return new MapServletStandIn(exampleDir, port);
	}

	private MapServletStandIn(File exampleDir, int port) throws IOException, SQLException
	{
		root = exampleDir.getAbsoluteFile().toPath().normalize();
		try (Connection c = DriverManager.getConnection(dbUrl); PreparedStatement st = c.prepareStatement("RUNSCRIPT FROM ?"))
		{
			st.setString(1, root.resolve("data.sql").toString());
			st.execute();
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public int getPort()
	{
		return server.getAddress().getPort();
	}

	/**
	 * args[0] = the page (default example/index.html), args[1] or -Dmapservlet.port = the port
	 * (default 8765). Serves the page's folder and opens the page over http.
	 */
	public static void main(String[] args) throws Exception
	{
		File page = new File(args.length > 0 ? args[0] : "example/index.html").getAbsoluteFile();
		int port = Integer.parseInt(args.length > 1 ? args[1] : System.getProperty("mapservlet.port", "8765"));
		MapServletStandIn s = start(page.getParentFile(), port);
		String url = "http://127.0.0.1:" + s.getPort() + "/" + page.getName();
		System.out.println("Map servlet stand-in: " + url);
		DbMAP.utils.baseAppletContext.main(new String[]{url});
	}

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String path = ex.getRequestURI().getPath();
			if (path.endsWith("/asj") && !SignIn.admits(ex))
				return;
			if (path.endsWith("/asj") || path.endsWith("/info"))
				servlet(ex);
			else if (path.equals("/wms"))
				Rasters.wms(ex, root, getPort());
			else
				file(ex, path);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		finally
		{
			ex.close();
		}
	}

	private void file(HttpExchange ex, String path) throws IOException
	{
		Path f = root.resolve(path.substring(1)).normalize();
		if (Files.isDirectory(f)) f = f.resolve("index.html");
		if (!f.startsWith(root) || !Files.isRegularFile(f))
		{
			ex.sendResponseHeaders(404, -1);
			return;
		}
		String type = URLConnection.guessContentTypeFromName(f.getFileName().toString());
		send(ex, type != null ? type : "application/octet-stream", Rasters.withPort(f, Files.readAllBytes(f), getPort()));
	}

	/**
	 * The query (GET) or the form body (POST) is "endpoint&key=value&...": the endpoint is the
	 * first token without '='. Every reply is HTTP 200; errors go in-band.
	 */
	private void servlet(HttpExchange ex) throws IOException
	{
		String query = "POST".equals(ex.getRequestMethod())
			? new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)
			: ex.getRequestURI().getRawQuery();
		String endpoint = ex.getRequestURI().getPath().endsWith("/info") ? "info" : "";
		byte[] reply;
		try (Connection c = DriverManager.getConnection(dbUrl))
		{
			Map<String, String> p = new HashMap<>();
			for (String token : (query == null ? "" : query).split("&"))
			{
				int eq = token.indexOf('=');
				if (eq >= 0)
					p.put(token.substring(0, eq), URLDecoder.decode(token.substring(eq + 1), StandardCharsets.UTF_8));
				else if (endpoint.isEmpty())
					endpoint = token;
			}
			switch (endpoint)
			{
				case "getversion":
				case "version":
					reply = text(VERSION);
					break;
				case "select_extension":
					reply = selectExtension(c, p);
					break;
				case "select_displist_ext":
					reply = selectDisplist(c, p);
					break;
				case "getrecords":
					reply = getRecords(c, p);
					break;
				case "execute":
					reply = execute(c, p);
					break;
				case "info":
					reply = text(InfoPage.text(c, p));
					break;
				case "select_jpg_union": case "select_tiff_area": case "select_dwg_area":
				case "getdwglayerlist": case "dbmap_rs": case "getwms":
					reply = Rasters.reply(endpoint, c, p, root);
					break;
				case "editpage":
					reply = EditPage.reply(c, p, query);
					break;
				default:
					reply = error("unknown endpoint '" + endpoint + "'");
			}
		}
		catch (Exception e)
		{
			reply = "getrecords".equals(endpoint) ? text("0") : error(e.toString());
		}
		send(ex, endpoint.equals("select_displist_ext") ? "application/octet-stream" : Rasters.type(reply), reply);
	}

	static void send(HttpExchange ex, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody())
		{
			os.write(body);
		}
	}

	private static byte[] text(String s)
	{
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] error(String message)
	{
		return text("SIT_RETCODE:-1|" + message.replaceAll("[|\r\n]+", " "));
	}

	private static String where(String w)
	{
		return (w == null || w.isEmpty() || w.equals("*")) ? "" : " WHERE " + w;
	}

	/** select_extension: the MBR of shapefield over the rows of table that meet wherecond. */
	private static byte[] selectExtension(Connection c, Map<String, String> p) throws SQLException
	{
		double[] box = null;
		try (Statement st = c.createStatement();
			ResultSet rs = st.executeQuery("SELECT " + p.get("shapefield") + " FROM " + p.get("table") + where(p.get("wherecond"))))
		{
			while (rs.next())
			{
				Geometry g = Geometry.parse(rs.getString(1));
				if (g == null) continue;
				if (box == null)
					box = new double[]{g.xmin, g.ymin, g.xmax, g.ymax};
				else
					box = new double[]{Math.min(box[0], g.xmin), Math.min(box[1], g.ymin), Math.max(box[2], g.xmax), Math.max(box[3], g.ymax)};
			}
		}
		if (box == null) box = new double[4];
		return text(OK_HEADER + box[0] + "|" + box[1] + "|" + box[2] + "|" + box[3]);
	}

	/**
	 * select_displist_ext: one record per row of "SELECT fields FROM table WHERE where" (with
	 * bindvalue for its '?'), kept when its geometry (or filterfield's) meets the window x1..y2.
	 * The strings are the columns after the geometry, in the order of fields.
	 */
	private static byte[] selectDisplist(Connection c, Map<String, String> p) throws SQLException, IOException
	{
		boolean window = p.containsKey("x1");
		String filter = window ? p.get("filterfield") : null;
		double x1 = 0, y1 = 0, x2 = 0, y2 = 0;
		if (window)
		{
			x1 = Math.min(num(p, "x1"), num(p, "x2"));
			x2 = Math.max(num(p, "x1"), num(p, "x2"));
			y1 = Math.min(num(p, "y1"), num(p, "y2"));
			y2 = Math.max(num(p, "y1"), num(p, "y2"));
		}
		double scale = p.containsKey("scale") ? num(p, "scale") : 0;
		double baseX = scale > 0 ? num(p, "baseX") : 0, baseY = scale > 0 ? num(p, "baseY") : 0;
		ByteArrayOutputStream records = new ByteArrayOutputStream();
		String sql = "SELECT " + p.get("fields") + (filter != null ? ", " + filter : "") + " FROM " + p.get("table") + where(p.get("where"));
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			if (p.containsKey("bindvalue")) ps.setString(1, p.get("bindvalue"));
			try (ResultSet rs = ps.executeQuery())
			{
				int strings = rs.getMetaData().getColumnCount() - (filter != null ? 2 : 1);
				while (rs.next())
				{
					Geometry g = Geometry.parse(rs.getString(1));
					if (g == null) continue;
					Geometry f = filter != null ? Geometry.parse(rs.getString(strings + 2)) : g;
					if (window && (f == null || f.xmax < x1 || f.xmin > x2 || f.ymax < y1 || f.ymin > y2)) continue;
					List<String> values = new ArrayList<>();
					for (int i = 0; i < strings; i++)
					{
						String v = rs.getString(i + 2);
						values.add(v == null ? "" : v);
					}
					records.write(record(g, values, scale, baseX, baseY));
				}
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(OK_HEADER.getBytes(StandardCharsets.ISO_8859_1));
		if ("N".equals(p.get("zipped")))
			records.writeTo(out);
		else
		{
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.putNextEntry(new ZipEntry("displist"));
			records.writeTo(zip);
			zip.closeEntry();
			zip.finish();
		}
		return out.toByteArray();
	}

	private static double num(Map<String, String> p, String key)
	{
		return Double.parseDouble(p.get(key));
	}

	/**
	 * One displist record as MemShape.ReadData reads it, little-endian: length, type, world bbox,
	 * P=1, S, N, offsets, coordinates (doubles, or int grid values when scale > 0), then the
	 * strings as int16 (bytes + 1), ISO-8859-1 bytes, 0.
	 */
	static byte[] record(Geometry g, List<String> values, double scale, double baseX, double baseY)
	{
		int n = 0;
		for (double[] part : g.parts) n += part.length / 2;
		int s = g.parts.size();
		List<byte[]> strings = new ArrayList<>();
		int length = 52 + 4 + 4 * s + (scale > 0 ? 8 : 16) * n;
		for (String v : values)
		{
			byte[] b = v.getBytes(StandardCharsets.ISO_8859_1);
			strings.add(b);
			length += 3 + b.length;
		}
		ByteBuffer buf = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		buf.putInt(length).putInt(g.type);
		buf.putDouble(g.xmin).putDouble(g.ymin).putDouble(g.xmax).putDouble(g.ymax);
		buf.putInt(1).putInt(s).putInt(n).putInt(0);
		int offset = 0;
		for (double[] part : g.parts)
		{
			buf.putInt(offset);
			offset += part.length / 2;
		}
		for (double[] part : g.parts)
			for (int i = 0; i < part.length; i += 2)
			{
				if (scale > 0)
					buf.putInt(grid(part[i], baseX, scale)).putInt(grid(part[i + 1], baseY, scale));
				else
					buf.putDouble(part[i]).putDouble(part[i + 1]);
			}
		for (byte[] b : strings)
			buf.putShort((short) (b.length + 1)).put(b).put((byte) 0);
		return buf.array();
	}

	private static int grid(double v, double base, double scale)
	{
		return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.floor((v - base) * scale + 0.5)));
	}

	/**
	 * getrecords: stmt, or TableName+IdentField (the id column first), run once per idN bound to
	 * its '?', or once without ids. Reply: column count, names, values per row.
	 */
	private static byte[] getRecords(Connection c, Map<String, String> p) throws SQLException
	{
		String stmt = p.get("stmt");
		String ident = p.get("IdentField");
		boolean byTable = stmt == null;
		if (byTable)
			stmt = "SELECT * FROM " + p.get("TableName") + (p.containsKey("id0") ? " WHERE " + ident + " = ?" : "");
		List<String> ids = new ArrayList<>();
		for (int i = 0; p.containsKey("id" + i); i++) ids.add(p.get("id" + i));
		StringBuilder out = new StringBuilder();
		try (PreparedStatement ps = c.prepareStatement(stmt))
		{
			boolean bind = ps.getParameterMetaData().getParameterCount() > 0;
			if (!bind || ids.isEmpty()) ids = Collections.singletonList(null);
			List<Integer> order = null;
			for (String id : ids)
			{
				if (bind) ps.setString(1, id);
				try (ResultSet rs = ps.executeQuery())
				{
					if (order == null)
					{
						ResultSetMetaData md = rs.getMetaData();
						order = new ArrayList<>();
						for (int i = 1; i <= md.getColumnCount(); i++)
							if (byTable && md.getColumnLabel(i).equalsIgnoreCase(ident))
								order.add(0, i);
							else
								order.add(i);
						out.append(order.size()).append('\n');
						for (int i : order) out.append(line(md.getColumnLabel(i))).append('\n');
					}
					while (rs.next())
						for (int i : order) out.append(line(rs.getString(i))).append('\n');
				}
			}
		}
		return text(out.toString());
	}

	private static String line(String v)
	{
		return v == null ? "" : v.replaceAll("[\r\n]+", " ");
	}

	/** execute: runs stmt; SIT_RETCODE:0|* on success. */
	private static byte[] execute(Connection c, Map<String, String> p) throws SQLException
	{
		try (Statement st = c.createStatement())
		{
			st.execute(p.get("stmt"));
		}
		return text("SIT_RETCODE:0|*");
	}

	/**
	 * A WKT geometry as displist parts: type 1 (POINT, MULTIPOINT: all points in one part), 2
	 * (LINESTRING, MULTILINESTRING: one part per line) or 3 (POLYGON, MULTIPOLYGON: one part
	 * per ring, closed), each part an x,y array; with its MBR.
	 */
	static final class Geometry
	{
		int type;
		List<double[]> parts = new ArrayList<>();
		double xmin = Double.MAX_VALUE, ymin = Double.MAX_VALUE, xmax = -Double.MAX_VALUE, ymax = -Double.MAX_VALUE;

		private final String s;
		private int pos;

		private Geometry(String s)
		{
			this.s = s;
		}

		/** Null for a null or EMPTY geometry. */
		static Geometry parse(String wkt)
		{
			if (wkt == null) return null;
			Geometry g = new Geometry(wkt);
			String name = g.word();
			if (name.startsWith("MULTI")) name = name.substring(5);
			g.type = name.equals("POINT") ? 1 : name.equals("LINESTRING") ? 2 : name.equals("POLYGON") ? 3 : 0;
			if (g.type == 0) throw new IllegalArgumentException("unsupported WKT: " + wkt);
			// skips Z, M, ZM; EMPTY has no coordinates
			for (String w = g.word(); !w.isEmpty(); w = g.word())
				if (w.equals("EMPTY")) return null;
			g.list();
			if (g.type == 1 && g.parts.size() > 1)
			{
				double[] all = g.parts.stream().flatMapToDouble(DoubleStream::of).toArray();
				g.parts.clear();
				g.parts.add(all);
			}
			return g.parts.isEmpty() ? null : g;
		}

		private char peek()
		{
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) pos++;
			return pos < s.length() ? s.charAt(pos) : 0;
		}

		private String word()
		{
			peek();
			int b = pos;
			while (pos < s.length() && Character.isLetter(s.charAt(pos))) pos++;
			return s.substring(b, pos).toUpperCase();
		}

		private boolean next(char c)
		{
			if (peek() != c) return false;
			pos++;
			return true;
		}

		private void expect(char c)
		{
			if (!next(c)) throw new IllegalArgumentException("'" + c + "' expected at " + pos + " in WKT: " + s);
		}

		private double number()
		{
			peek();
			int b = pos;
			while (pos < s.length() && "+-.eE0123456789".indexOf(s.charAt(pos)) >= 0) pos++;
			return Double.parseDouble(s.substring(b, pos));
		}

		/** "(" then nested lists or "x y[ z m], ..." then ")"; each coordinate list is a part. */
		private void list()
		{
			expect('(');
			if (peek() == '(')
			{
				do list(); while (next(','));
			}
			else
			{
				List<Double> xy = new ArrayList<>();
				do
				{
					double x = number(), y = number();
					while (peek() != ',' && peek() != ')') number();
					xy.add(x);
					xy.add(y);
					xmin = Math.min(xmin, x);
					ymin = Math.min(ymin, y);
					xmax = Math.max(xmax, x);
					ymax = Math.max(ymax, y);
				}
				while (next(','));
				int n = xy.size();
				if (type == 3 && (!xy.get(0).equals(xy.get(n - 2)) || !xy.get(1).equals(xy.get(n - 1))))
				{
					xy.add(xy.get(0));
					xy.add(xy.get(1));
				}
				double[] part = new double[xy.size()];
				for (int i = 0; i < part.length; i++) part[i] = xy.get(i);
				parts.add(part);
			}
			expect(')');
		}
	}
}
