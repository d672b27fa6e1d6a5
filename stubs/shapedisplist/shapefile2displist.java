/*
 * Stand-in for the outside shapefile reader library (package shapedisplist), which no package
 * registry serves. Only the members the project calls are here. It reads an ESRI shapefile set
 * (<name>.shp geometry, <name>.dbf attributes) and writes the map's displist records, encoded by
 * DbMAP.utils.MemShape.GetData.
 */
package shapedisplist;

import DbMAP.utils.MemShape;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * The shapefile is named by a file path or a URL, with or without the ".shp" extension. Records
 * are numbered from 1 in file order; the number is the entity id (additional field 1 of each
 * displist record, column 0 of getFields).
 */
public class shapefile2displist {

	private static final String HEADER = "SIT_RETCODE:0|*|";

	/**
	 * Returns the 16-byte header "SIT_RETCODE:0|*|" and one record per shape whose box meets the
	 * window x1,y1,x2,y2 (all zeros: no window) and whose attributes pass where ("field|OP|value",
	 * OP one of CONTAINS, EQUAL, STARTS, compared without regard to case; null: no filter). Each
	 * record carries the first attribute as label and the record number. The same bytes are
	 * written to out, if not null, as they are made; out is left open.
	 */
	public static byte[] getDisplist(String shapefile, PipedOutputStream out, double x1, double y1, double x2, double y2, String where) throws IOException {
		ByteBuffer shp = ByteBuffer.wrap(read(shapefile, ".shp"));
		Dbf dbf = new Dbf(read(shapefile, ".dbf"));
		int field = -1;
		String op = null, value = null;
		if (where != null) {
			String[] w = where.split("\\|", 3);
			if (w.length < 3) throw new IOException("Filter not of the form field|OP|value: " + where);
			for (int i = 0; i < dbf.names.size(); i++) {
				if (((String) dbf.names.elementAt(i)).equalsIgnoreCase(w[0])) field = i;
			}
			if (field < 0) throw new IOException("No field " + w[0] + " in " + shapefile);
			op = w[1];
			value = w[2].toUpperCase();
		}
		boolean window = x1 != 0 || y1 != 0 || x2 != 0 || y2 != 0;
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		write(result, out, HEADER.getBytes("ISO-8859-1"));
		int recNo = 0;
		for (int pos = 100; pos + 8 <= shp.limit(); ) {
			int contentLength = shp.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2;
			shp.order(ByteOrder.LITTLE_ENDIAN);
			MemShape shape = toMemShape(shp, pos + 8);
			pos += 8 + contentLength;
			recNo++;
			if (shape == null) continue;
			if (window && (shape.xmax < x1 || shape.xmin > x2 || shape.ymax < y1 || shape.ymin > y2)) continue;
			Vector values = dbf.record(recNo);
			if (field >= 0) {
				String v = ((String) values.elementAt(field)).toUpperCase();
				boolean pass;
				if (op.equals("EQUAL")) pass = v.equals(value);
				else if (op.equals("STARTS")) pass = v.startsWith(value);
				else if (op.equals("CONTAINS")) pass = v.indexOf(value) >= 0;
				else throw new IOException("Unknown operator " + op);
				if (!pass) continue;
			}
			shape.AddFieldValue(values.size() > 0 ? (String) values.elementAt(0) : "*");
			shape.AddFieldValue(String.valueOf(recNo));
			write(result, out, shape.GetData(0, 0, 0));
		}
		return result.toByteArray();
	}

	/** The attribute names. */
	public static Vector getFieldList(String shapefile) throws IOException {
		return new Dbf(read(shapefile, ".dbf")).names;
	}

	/** The column titles of getFields(shapefile, recordNo): the record number, then the attribute names. */
	public static Vector getFields(String shapefile) throws IOException {
		Vector v = getFieldList(shapefile);
		v.insertElementAt("#", 0);
		return v;
	}

	/** The record number and the attribute values of record recordNo (from 1). */
	public static Vector getFields(String shapefile, int recordNo) throws IOException {
		Vector v = new Dbf(read(shapefile, ".dbf")).record(recordNo);
		v.insertElementAt(String.valueOf(recordNo), 0);
		return v;
	}

	private static void write(ByteArrayOutputStream result, PipedOutputStream out, byte[] b) throws IOException {
		result.write(b);
		if (out != null) out.write(b);
	}

	/** The whole file <name><ext>, name being a path or a URL, with or without ".shp". */
	private static byte[] read(String shapefile, String ext) throws IOException {
		String name = shapefile.toLowerCase().endsWith(".shp") ? shapefile.substring(0, shapefile.length() - 4) : shapefile;
		InputStream in = name.indexOf("://") > 0 ? new URL(name + ext).openStream() : new FileInputStream(name + ext);
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	/**
	 * The shape whose content starts at pos (little-endian order set), or null for a null shape.
	 * Points and multipoints give type 1, polylines type 2 with one subpart per part, polygons
	 * type 3 with one subpart per ring. Z and M values are ignored.
	 */
	private static MemShape toMemShape(ByteBuffer b, int pos) {
		int shpType = b.getInt(pos);
		if (shpType == 0 || shpType > 30) return null;
		int kind = shpType % 10;
		MemShape shape = new MemShape();
		shape.NumOfParts = 1;
		shape.PartOffset = new int[] {0};
		if (kind == 1) {
			shape.Type = MemShape.MEM_SHAPE_TYPE_POINT;
			shape.NumOfPoints = 1;
			shape.Coords = new double[] {b.getDouble(pos + 4), b.getDouble(pos + 12)};
			shape.NumOfSubParts = 1;
			shape.SubPartOffset = new int[] {0};
		} else {
			int numParts = kind == 8 ? 1 : b.getInt(pos + 36);
			int numPoints = b.getInt(pos + (kind == 8 ? 36 : 40));
			if (numPoints == 0) return null;
			int points = pos + (kind == 8 ? 40 : 44 + 4 * numParts);
			shape.Type = kind == 8 ? MemShape.MEM_SHAPE_TYPE_POINT : kind == 3 ? MemShape.MEM_SHAPE_TYPE_ARC : MemShape.MEM_SHAPE_TYPE_POLYGON;
			shape.NumOfSubParts = numParts;
			shape.SubPartOffset = new int[numParts];
			for (int i = 1; i < numParts; i++) shape.SubPartOffset[i] = b.getInt(pos + 44 + 4 * i);
			shape.NumOfPoints = numPoints;
			shape.Coords = new double[2 * numPoints];
			for (int i = 0; i < 2 * numPoints; i++) shape.Coords[i] = b.getDouble(points + 8 * i);
		}
		shape.xmin = shape.xmax = shape.Coords[0];
		shape.ymin = shape.ymax = shape.Coords[1];
		for (int i = 0; i < shape.NumOfPoints; i++) {
			shape.xmin = Math.min(shape.xmin, shape.Coords[2 * i]);
			shape.xmax = Math.max(shape.xmax, shape.Coords[2 * i]);
			shape.ymin = Math.min(shape.ymin, shape.Coords[2 * i + 1]);
			shape.ymax = Math.max(shape.ymax, shape.Coords[2 * i + 1]);
		}
		return shape;
	}

	/** A dBASE table read as ISO-8859-1 text. */
	private static class Dbf {
		byte[] data;
		Vector names = new Vector();
		int[] lengths;
		int headerLength, recordLength, count;

		Dbf(byte[] data) throws IOException {
			this.data = data;
			ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			count = b.getInt(4);
			headerLength = b.getShort(8) & 0xffff;
			recordLength = b.getShort(10) & 0xffff;
			lengths = new int[(headerLength - 33) / 32];
			for (int i = 0; i < lengths.length && data[32 + 32 * i] != 0x0d; i++) {
				String name = new String(data, 32 + 32 * i, 11, "ISO-8859-1");
				names.addElement(name.substring(0, (name + "\0").indexOf('\0')).trim());
				lengths[i] = data[32 + 32 * i + 16] & 0xff;
			}
		}

		/** The trimmed values of record recNo (from 1). */
		Vector record(int recNo) throws IOException {
			if (recNo < 1 || recNo > count) throw new IOException("No record " + recNo);
			Vector v = new Vector();
			int at = headerLength + (recNo - 1) * recordLength + 1;
			for (int i = 0; i < names.size(); i++) {
				v.addElement(new String(data, at, lengths[i], "ISO-8859-1").trim());
				at += lengths[i];
			}
			return v;
		}
	}
}
