/*
 * Stands in for the info page of the map servlet (the project's InfoURL), which the applets open
 * with showDocument: TableName, ElemId, LayerName, IdentField [, stmt] -> the row of TableName
 * whose IdentField is ElemId, as text, one "COLUMN: value" line per column under the layer name.
 * With stmt (the layer's info_statement) that statement gives the row, its '?' bound to ElemId.
 */
package mapservlet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;

final class InfoPage
{
	private InfoPage()
	{
	}

	static String text(Connection c, Map<String, String> p) throws SQLException
	{
		String stmt = p.get("stmt");
		if (stmt == null)
			stmt = "SELECT * FROM " + p.get("TableName") + " WHERE " + p.get("IdentField") + " = ?";
		StringBuilder out = new StringBuilder(p.getOrDefault("LayerName", "") + "\n");
		try (PreparedStatement ps = c.prepareStatement(stmt))
		{
			ps.setString(1, p.get("ElemId"));
			try (ResultSet rs = ps.executeQuery())
			{
				if (!rs.next())
					return out + "No row of " + p.get("TableName") + " with " + p.get("IdentField") + " = " + p.get("ElemId") + "\n";
				row(rs, out);
			}
		}
		return out.toString();
	}

	/** The current row of rs, one "COLUMN: value" line per column. */
	static void row(ResultSet rs, StringBuilder out) throws SQLException
	{
		ResultSetMetaData md = rs.getMetaData();
		for (int i = 1; i <= md.getColumnCount(); i++)
			out.append(md.getColumnLabel(i)).append(": ").append(rs.getString(i)).append('\n');
	}
}
