package DbMAP.themes;

import DbMAP.ThemeDef;
import DbMAP.utils.XMLProject;
import DbMAP.utils.XMLProjectNode;

import java.util.Vector;

/**
 * A theme read from the project XML, in the layout XMLProjectGen writes: a Layer (found by its
 * name) holds Theme elements with name, description, expression_type (N numeric, S string),
 * expression and one theme_entry per entry. The on/off switch and the drawing values of an entry
 * can be changed afterwards; they are kept in memory only.
 */
public class ThemeDefXML extends ThemeDef
{
	private static final String ROOT = "DbMAP_asj_Project";

	/** One theme_entry; the drawing values are kept as the integer strings the getters return */
	private static class Entry
	{
		String description;
		boolean on;
		String rangeMin;
		String rangeMax;
		String uniqueValue;
		String lineColor;
		String lineThick;
		String polyFillColor;
		String polyFillStyle;
		String pointStyle;
		String pointImage;
		String pointImageThumbnail;
	}

	private String name;
	private String description;
	private boolean isNumeric;
	private String expression;
	private Vector entries = new Vector();

	/**
	 * Loads the theme called themeName (any case) of the layer whose name is layerName.
	 */
	public ThemeDefXML(XMLProject project, String layerName, String themeName) throws ThemeLoadException
	{
		XMLProjectNode layer = findLayer(project, layerName);
		if (layer == null)
			throw new ThemeLoadException("Theme [" + themeName + "]: layer [" + layerName + "] not found");
		XMLProjectNode theme = null;
		for (XMLProjectNode node = project.GetFirstNode(layer, "Theme"); node != null && theme == null;
			node = project.GetNextNode(node, "Theme"))
		{
			if (themeName != null && themeName.equalsIgnoreCase(project.GetFirstNodeText(node, "name")))
				theme = node;
		}
		if (theme == null)
			throw new ThemeLoadException("Theme [" + themeName + "] not found in layer [" + layerName + "]");

		name = project.GetFirstNodeText(theme, "name");
		description = text(project, theme, "description", "");
		// written as N or S; anything but N compares strings
		isNumeric = "N".equalsIgnoreCase(project.GetFirstNodeText(theme, "expression_type"));
		expression = text(project, theme, "expression", "");
		if (expression.equals(""))
			throw new ThemeLoadException("Theme [" + name + "] of layer [" + layerName + "] has no expression");

		for (XMLProjectNode node = project.GetFirstNode(theme, "theme_entry"); node != null;
			node = project.GetNextNode(node, "theme_entry"))
		{
			Entry e = new Entry();
			e.description = text(project, node, "description", "");
			// only ever written as N; absent means on
			e.on = !"N".equalsIgnoreCase(project.GetFirstNodeText(node, "on"));
			e.rangeMin = bound(project, node, "range_min");
			e.rangeMax = bound(project, node, "range_max");
			e.uniqueValue = bound(project, node, "unique_value");
			// defaults as for a layer without theme (LayerParams)
			e.lineColor = integer(project, node, "line_color", "1");
			e.lineThick = integer(project, node, "line_thick", "0");
			e.polyFillColor = integer(project, node, "poly_fill_color", "1");
			e.polyFillStyle = integer(project, node, "poly_fill_style", "0");
			// left out when 0
			e.pointStyle = integer(project, node, "point_style", "0");
			e.pointImage = project.GetFirstNodeText(node, "point_image");
			e.pointImageThumbnail = project.GetFirstNodeText(node, "point_image_thumbnail");
			entries.addElement(e);
		}
	}

	/**
	 * Returns the names of the themes of the layer called layerName, in document order (empty if
	 * the layer is not found).
	 */
	public static Vector getThemeList(XMLProject project, String layerName)
	{
		Vector list = new Vector();
		XMLProjectNode layer = findLayer(project, layerName);
		if (layer != null)
			for (XMLProjectNode node = project.GetFirstNode(layer, "Theme"); node != null;
				node = project.GetNextNode(node, "Theme"))
			{
				String themeName = project.GetFirstNodeText(node, "name");
				if (themeName != null) list.addElement(themeName);
			}
		return list;
	}

	private static XMLProjectNode findLayer(XMLProject project, String layerName)
	{
		for (XMLProjectNode node = project.GetFirstNode(ROOT, "Layer"); node != null;
			node = project.GetNextNode(node, "Layer"))
		{
			if (layerName != null && layerName.equals(project.GetFirstNodeText(node, "name")))
				return node;
		}
		return null;
	}

	private static String text(XMLProject project, XMLProjectNode node, String tag, String def)
	{
		String s = project.GetFirstNodeText(node, tag);
		return s == null ? def : s;
	}

	/** An integer value: the callers parse it with Long.valueOf when drawing */
	private String integer(XMLProject project, XMLProjectNode node, String tag, String def) throws ThemeLoadException
	{
		String s = text(project, node, tag, def);
		try {
			Long.valueOf(s);
		} catch (NumberFormatException ex) {
			throw new ThemeLoadException("Theme [" + name + "]: " + tag + " [" + s + "] is not an integer");
		}
		return s;
	}

	/** A range bound or unique value: null if absent; it must be a number in a numeric theme */
	private String bound(XMLProject project, XMLProjectNode node, String tag) throws ThemeLoadException
	{
		String s = project.GetFirstNodeText(node, tag);
		if (isNumeric && s != null && !s.equals(""))
			try {
				Double.valueOf(s);
			} catch (NumberFormatException ex) {
				throw new ThemeLoadException("Theme [" + name + "]: " + tag + " [" + s + "] is not a number");
			}
		return s;
	}

	private Entry entry(int i)
	{
		return (Entry) entries.elementAt(i);
	}

	public String getName() { return name; }
	public String getDescription() { return description; }
	public boolean getIsNumeric() { return isNumeric; }
	public String getExpression() { return expression; }
	public int getNumEntries() { return entries.size(); }
	public String getEntryDescription(int i) { return entry(i).description; }
	public boolean getEntryOn(int i) { return entry(i).on; }
	public void setEntryOn(int i, boolean on) { entry(i).on = on; }
	public String getEntryRangeMin(int i) { return entry(i).rangeMin; }
	public String getEntryRangeMax(int i) { return entry(i).rangeMax; }
	public String getEntryUniqueValue(int i) { return entry(i).uniqueValue; }
	public String getEntryLineColor(int i) { return entry(i).lineColor; }
	public String getEntryLineThick(int i) { return entry(i).lineThick; }
	public String getEntryPolyFillColor(int i) { return entry(i).polyFillColor; }
	public String getEntryPolyFillStyle(int i) { return entry(i).polyFillStyle; }
	public String getEntryPointStyle(int i) { return entry(i).pointStyle; }
	public String getEntryPointImage(int i) { return entry(i).pointImage; }
	public String getEntryPointImageThumbnail(int i) { return entry(i).pointImageThumbnail; }

	public void setEntryGenericParams(int i, int pLineColor, int pLineThick, int pPolyFillColor, int pPolyFillStyle)
	{
		Entry e = entry(i);
		e.lineColor = String.valueOf(pLineColor);
		e.lineThick = String.valueOf(pLineThick);
		e.polyFillColor = String.valueOf(pPolyFillColor);
		e.polyFillStyle = String.valueOf(pPolyFillStyle);
	}

	public void setEntryPointParams(int i, int pPointStyle, String pPointImage, String pPointImageThumbnail)
	{
		Entry e = entry(i);
		e.pointStyle = String.valueOf(pPointStyle);
		e.pointImage = pPointImage;
		e.pointImageThumbnail = pPointImageThumbnail;
	}
}
