/*
 * Stands in for the map servlet's edit page (a layer's EditURL, here "asj?editpage", opened by
 * sitapplet_editor through showDocument) and for the Oracle Spatial functions of the geometry text
 * that the client writes itself (MemShape.GetSDOString, used by tester_add_edit), as H2 functions
 * over the WKT text of the example's geometry columns (registered by example/data.sql).
 */
package mapservlet;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class EditPage
{
	// the SDAString values of the last storeSDAString=Y request, used for SDAString=*STORED*
	private static List<String> stored = Collections.emptyList();

	/**
	 * storeSDAString=Y keeps the SDAString values; otherwise EDITING=I inserts one row per
	 * SDAString (the table gives the id), U and UG set the geometry of the row IdentField = ElemId
	 * [AND (where)], D deletes that row. The reply tells what was done; for U it lists the row, as
	 * the page's form of the data would.
	 */
	static byte[] reply(Connection c, Map<String, String> p, String query) throws SQLException
	{
		List<String> sda = new ArrayList<>();
		for (String token : query.split("&"))
			if (token.startsWith("SDAString="))
				sda.add(URLDecoder.decode(token.substring(10), StandardCharsets.UTF_8));
		if ("Y".equals(p.get("storeSDAString")))
		{
			stored = sda;
			return "SIT_RETCODE:0|*".getBytes(StandardCharsets.UTF_8);
		}
		if (sda.equals(Collections.singletonList("*STORED*"))) sda = stored;
		String table = p.get("TableName"), editing = p.get("EDITING");
		String key = " WHERE " + p.get("IdentField") + " = ?" + (p.containsKey("where") ? " AND (" + p.get("where") + ")" : "");
		StringBuilder out = new StringBuilder("EDITING=" + editing + " " + table + "\n");
		if (editing.equals("I"))
			for (String s : sda)
				try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + table + "(" + p.get("GeometryField") + ") VALUES (?)", Statement.RETURN_GENERATED_KEYS))
				{
					ps.setString(1, wkt(s));
					ps.executeUpdate();
					ResultSet keys = ps.getGeneratedKeys();
					keys.next();
					out.append("inserted ").append(keys.getString(1)).append('\n');
				}
		else if (editing.equals("D"))
			out.append("deleted ").append(update(c, "DELETE FROM " + table + key, p.get("ElemId"))).append('\n');
		else if (!sda.isEmpty())
			out.append("updated ").append(update(c, "UPDATE " + table + " SET " + p.get("GeometryField") + " = ?" + key, wkt(sda.get(0)), p.get("ElemId"))).append('\n');
		if (editing.equals("U"))
			try (PreparedStatement ps = c.prepareStatement("SELECT * FROM " + table + key))
			{
				ps.setString(1, p.get("ElemId"));
				ResultSet rs = ps.executeQuery();
				while (rs.next())
					InfoPage.row(rs, out);
			}
		return out.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static int update(Connection c, String sql, String... values) throws SQLException
	{
		try (PreparedStatement ps = c.prepareStatement(sql))
		{
			for (int i = 0; i < values.length; i++) ps.setString(i + 1, values[i]);
			return ps.executeUpdate();
		}
	}

	/**
	 * SDA text (MemShape.GetSDAString): "#xmin|#ymin|#xmax|#ymax|&type|&2|..." with type 1 point
	 * (x, y), 8 multipoint (n, points), 3 polyline and 5 polygon (parts, points, part sizes,
	 * points); '#' marks doubles, '&' ints. As WKT.
	 */
	static String wkt(String sda)
	{
		String[] t = sda.split("\\|");
		int type = Integer.parseInt(t[4].substring(1));
		if (type == 1) return "POINT(" + t[6].substring(1) + " " + t[7].substring(1) + ")";
		if (type == 8) return "MULTIPOINT(" + coords(t, 7, Integer.parseInt(t[6].substring(1))) + ")";
		int parts = Integer.parseInt(t[6].substring(1)), at = 8 + parts;
		List<String> lists = new ArrayList<>();
		for (int i = 0; i < parts; i++)
		{
			int n = Integer.parseInt(t[8 + i].substring(1));
			lists.add("(" + coords(t, at, n) + ")");
			at += 2 * n;
		}
		String all = String.join(",", lists);
		return type == 5 ? "POLYGON(" + all + ")" : parts == 1 ? "LINESTRING" + all : "MULTILINESTRING(" + all + ")";
	}

	// n points of t from index at, as "x y,x y"
	private static String coords(String[] t, int at, int n)
	{
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append(i > 0 ? "," : "").append(t[at + 2 * i].substring(1)).append(' ').append(t[at + 2 * i + 1].substring(1));
		return s.toString();
	}

	/** H2 function MDSYS.SDO_ELEM_INFO_ARRAY / MDSYS.SDO_ORDINATE_ARRAY: the values, comma-separated. */
	public static String sdoArray(String... values)
	{
		return String.join(",", values);
	}

	/**
	 * H2 function MDSYS.SDO_GEOMETRY(gtype, srid, point, elem_info, ordinates) as WKT: gtype
	 * dimension*1000 + 1 point, 5 multipoint, 2 line, 6 multiline, 3 polygon, 7 multipolygon;
	 * elem_info triples (ordinate offset from 1, etype, interpretation), etype 1003 starts a
	 * polygon, 2003 is a hole of it.
	 */
	public static String sdoGeometry(int gtype, Integer srid, String point, String elemInfo, String ordinates)
	{
		String[] e = elemInfo.split(","), o = ordinates.split(",");
		int dim = gtype / 1000, kind = gtype % 10;
		if (kind == 1 || kind == 5)
			return (o.length == dim ? "POINT(" : "MULTIPOINT(") + ordinates(o, 0, o.length, dim) + ")";
		List<String> elements = new ArrayList<>();
		for (int i = 0; i < e.length; i += 3)
		{
			String list = "(" + ordinates(o, Integer.parseInt(e[i]) - 1, i + 3 < e.length ? Integer.parseInt(e[i + 3]) - 1 : o.length, dim) + ")";
			if (e[i + 1].equals("2003"))
				elements.set(elements.size() - 1, elements.get(elements.size() - 1) + "," + list);
			else
				elements.add(list);
		}
		String all = String.join("),(", elements);
		if (kind == 2 || kind == 6)
			return elements.size() == 1 ? "LINESTRING" + all : "MULTILINESTRING(" + String.join(",", elements) + ")";
		return elements.size() == 1 ? "POLYGON(" + all + ")" : "MULTIPOLYGON((" + all + "))";
	}

	// the points of the ordinates from index..to (excluded), dim ordinates each, as "x y,x y"
	private static String ordinates(String[] o, int from, int to, int dim)
	{
		StringBuilder s = new StringBuilder();
		for (int i = from; i < to; i += dim)
			s.append(i > from ? "," : "").append(o[i].trim()).append(' ').append(o[i + 1].trim());
		return s.toString();
	}

	/**
	 * H2 function SDO_GEOM.SDO_AREA(geometry, tolerance): the area of a WKT polygon whose rings
	 * are oriented as MemShape.GetSDOString writes them (exterior counter-clockwise, holes
	 * clockwise); 0 for other geometries.
	 */
	public static double sdoArea(String wkt, double tolerance)
	{
		MapServletStandIn.Geometry g = MapServletStandIn.Geometry.parse(wkt);
		double area = 0;
		if (g != null && g.type == 3)
			for (double[] r : g.parts)
				for (int i = 2; i < r.length; i += 2)
					area += (r[i - 2] * r[i + 1] - r[i] * r[i - 1]) / 2;
		return Math.abs(area);
	}
}
