/*
 * Holds one geometry as interleaved x/y values in Coords, with subpart start offsets, optional
 * per-point M values and string attributes, and converts it to and from a little-endian binary
 * record. ReadData parses a record, optionally decoding integer coordinates by an expand factor
 * and origin. GetData writes the same layout, but with a positive factor it first simplifies,
 * translates and scales Coords in place, so afterwards the shape holds the scaled points. Editing
 * methods keep NumOfPoints, Coords, SubPartOffset and mValues in step. Polygon rings are found by
 * a later vertex equal to the ring's first vertex, not by SubPartOffset, and the output, picking,
 * labelling and measuring methods walk the points that way.
 */
package DbMAP.utils;

import DbMAP.utils.spatial.SpatialTest;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * MemShape is a class which is used to store an object of multiple binary shapes.
 * It is used to edit binary data.
 */
public class MemShape
{
  /**
   * When non-null, names the charset that ReadData uses to re-decode the raw bytes of each string
   * attribute; when null, each byte becomes the char with the same code, 0 to 255. GetData does
   * not apply it.
   */
  public static String CHARSET = null;
 
  /**
   * Shape type codes held in Type. ReadData maps a stored code strictly between 100 and 199 to the
   * code minus 100 and marks the shape as carrying M values, so 103 becomes a polygon with M.
   */
  public static final int MEM_SHAPE_TYPE_POLYGON = 3;
  public static final int MEM_SHAPE_TYPE_ARC = 2;
  public static final int MEM_SHAPE_TYPE_POINT = 1;

  /**
   * Holds the type after that mapping; a value outside the three codes takes the fallback branch
   * of each method, such as the multipoint token in GetSDAString.
   */
  public int Type;

  /**
   * Bounding box as read from the record and written back by GetData; the editing methods leave it
   * unchanged, and only computeBounds, called from GetSDAString, derives it from Coords.
   */
  public double xmin;
  public double ymin;
  public double xmax;
  public double ymax;
  
  /**
   * Exclusive bounds of the stored type codes that are followed by an M block.
   */
  private static final int COMPRESSED_TYPE_MIN = 100;
  private static final int COMPRESSED_TYPE_MAX = 199;

  /**
   * True only while mValues holds one M per point; ReadData clears it when the record's M block
   * length is not 8 bytes per point, and GetSDOString then writes two ordinates per point instead
   * of three.
   */
  private boolean hasM = false;
  /**
   * Entry i belongs to point i; AddPoint, insertPoint, cleanUp, RemoveNearestPoint and
   * reverseRange move it alongside Coords whenever it is non-null.
   */
  private double[] mValues = null;
  /**
   * Counts of PartOffset entries, SubPartOffset entries and logical points; Coords can hold more
   * than 2 * NumOfPoints values after a removal, so loops bound themselves by NumOfPoints, not
   * Coords.length.
   */
  public int NumOfParts;
  public int NumOfSubParts;
  public int NumOfPoints;

  /**
   * Part start offsets are read and written as stored; the geometry methods here use SubPartOffset
   * or ring closure instead.
   */
  public int[] PartOffset;
  /**
   * Ascending point indices at which each subpart starts, in point units rather than Coords units.
   */
  public int[] SubPartOffset;

  /**
   * Point i is stored at Coords[2*i] for x and Coords[2*i+1] for y.
   */
  public double[] Coords;
  
  public int Flag;
  public final static int FLAG_MODIFIED = 1;
  
  /**
   * First string attribute; GetData writes it alone when FieldValues is empty, and ReadData fills
   * it from the record's first string.
   */
  public String FieldValue;
  /**
   * Fixed list of 255 slots, of which the first NumOfFieldValues are in use; when it is non-empty,
   * GetData writes these instead of FieldValue.
   */
  public String[] FieldValues;
  protected int NumOfFieldValues;
  
  /**
   * Label anchors and rotations filled by computeTextPoints; only the first textCount entries, its
   * return value, are meaningful.
   */
  public double textX[] = null;
  public double textY[] = null;
  public double textRot[] = null;
  
  /**
   * Caps the number of label anchors and sizes each text array.
   */
  private final int MAX_TEXT_POINTS = 20;

  private int textCount = 0;
 
  /**
   * Empty shape with no points; Coords, PartOffset and SubPartOffset stay null until ReadData,
   * AddPoint or closeLastPerimeter allocate them, so methods that index those arrays need one of
   * these to run first.
   */
  public MemShape()
  {
    Flag = 0;
    FieldValues = new String[255];
    NumOfFieldValues = 0;
    
    this.Type = 0;

    NumOfParts = 0;
    NumOfSubParts = 0;
    NumOfPoints = 0;

    xmin = 0.0; ymin = 0.0; xmax = 0.0; ymax = 0.0;
  }
 
  /**
   * One part and one subpart, both starting at point 0, with room for points zeroed coordinates;
   * points of 0 leaves Coords null for AddPoint to allocate.
   */
  public MemShape(int type, int points)
  {
    FieldValues = new String[255];
    NumOfFieldValues = 0;

    Type = type;

    NumOfParts = 1;
    PartOffset = new int[1];
    NumOfSubParts = 1;
    PartOffset[0] = 0;
    SubPartOffset = new int[1];
    NumOfPoints = points;
    SubPartOffset[0] = 0;
    Coords = null;

    if (NumOfPoints > 0) Coords = new double[NumOfPoints * 2];
  }
  
  /**
   * Appends at index NumOfFieldValues; once all 255 slots are filled, a further call throws
   * ArrayIndexOutOfBoundsException.
   */
  public void AddFieldValue(String text)
  {
    FieldValues[NumOfFieldValues] = text;
    NumOfFieldValues += 1;
  }
  
  public int getNumOfFields()
  {
    return NumOfFieldValues;
  }
  
  /**
   * Builds a four-point polygon with corners in the order (x1,y1), (x1,y2), (x2,y2), (x2,y1) and
   * no repeated closing vertex; for example, (0,0,2,1) gives (0,0), (0,1), (2,1), (2,0). The
   * bounding box stays 0, and closeLastPerimeter would append (x1,y1) to close the ring.
   */
  public static MemShape CreateRect(double x1, double y1, double x2, double y2)
  {
    MemShape shape = new MemShape(MEM_SHAPE_TYPE_POLYGON, 4);
    shape.SetX(0, x1);
    shape.SetY(0, y1);
    shape.SetX(1, x1);
    shape.SetY(1, y2);
    shape.SetX(2, x2);
    shape.SetY(2, y2);
    shape.SetX(3, x2);
    shape.SetY(3, y1);
    return shape;
  }
  
  /**
   * Assembles a 32-bit int from four bytes stored lowest first. readByte sign-extends, so each
   * byte is shifted into place and masked to its own 8 bits; the bytes 01 00 00 80 give
   * 0x80000001.
   */
  protected int ReadLittleInt(DataInputStream stream)
    throws IOException
  {
    int byte0 = stream.readByte();
    int byte1 = stream.readByte();
    int byte2 = stream.readByte();
    int byte3 = stream.readByte();
    return byte3 << 24 & 0xFF000000 | byte2 << 16 & 0xFF0000 | byte1 << 8 & 0xFF00 | byte0 & 0xFF;
  }
  
  /**
   * Two-byte version of the same assembly; the cast keeps the sign, so the bytes FF FF give -1.
   */
  protected short ReadLittleShort(DataInputStream stream)
    throws IOException
  {
    int byte0 = stream.readByte();
    int byte1 = stream.readByte();
    return (short) (byte1 << 8 & 0xFF00 | byte0 & 0xFF);
  }
  
  /**
   * Rebuilds the 64-bit pattern from eight bytes stored lowest first, masking each sign-extended
   * byte to its position, and reinterprets the bits as a double.
   */
  protected double ReadLittleDouble(DataInputStream stream)
    throws IOException
  {
    long value0 = stream.readByte();
    long value1 = stream.readByte();
    long value2 = stream.readByte();
    long value3 = stream.readByte();
    long value4 = stream.readByte();
    long value5 = stream.readByte();
    long value6 = stream.readByte();
    long value7 = stream.readByte();
    return Double.longBitsToDouble(value7 << 56 & 0xFF00000000000000L | value6 << 48 & 0xFF000000000000L | value5 << 40 & 0xFF0000000000L | value4 << 32 & 0xFF00000000L | value3 << 24 & 0xFF000000L | value2 << 16 & 0xFF0000L | value1 << 8 & 0xFF00L | value0 & 0xFFL);
  }
  
  /**
   * Reverses the byte order of value so that DataOutputStream.writeInt, which emits the high byte
   * first, puts the low byte first in the stream; 0x11223344 becomes 0x44332211. The masked parts
   * never overlap, so the additions act as bitwise ORs, and >>> keeps the top byte unsigned.
   */
  protected int MakeIntLittleEndian(int value)
  {
    int work = 0;
    work += (value & 0xFF000000) >>> 24;
    work += (value & 0xFF0000) >>> 8;
    work += (value & 0xFF00) << 8;
    work += (value & 0xFF) << 24;
    return work;
  }
  
  /**
   * Swaps the two bytes for writeShort; the compound assignment narrows the int result back to
   * short, so 0x0102 becomes 0x0201.
   */
  protected short MakeShortLittleEndian(short value)
  {
    short work = 0;
    work += (value & 0xFF00) >>> 8;
    work += (value & 0xFF) << 8;
    return work;
  }
  
  /**
   * Returns the double's bit pattern with its eight bytes reversed, so that writeLong emits them
   * lowest byte first, the counterpart of ReadLittleDouble.
   */
  protected long MakeDoubleLittleEndian(double value)
  {
    long work = 0L;
    long longValue = Double.doubleToLongBits(value);
    work += (longValue & 0xFF00000000000000L) >>> 56;
    work += (longValue & 0xFF000000000000L) >>> 40;
    work += (longValue & 0xFF0000000000L) >>> 24;
    work += (longValue & 0xFF00000000L) >>> 8;
    work += (longValue & 0xFF000000L) << 8;
    work += (longValue & 0xFF0000L) << 24;
    work += (longValue & 0xFF00L) << 40;
    work += (longValue & 0xFFL) << 56;
    return work;
  }
  
  // Ramer–Douglas–Peucker algorithm
  // returns list of indices of reduced points
  private static Integer[] simplifyIndices(double[] x, double[] y, double tolerance)
  {
    // Works in passes. Each pass looks, between every pair of neighbouring kept indices, for the
    // intermediate point farthest from their segment as measured by
    // SpatialTest.distPointFromSegment, and keeps it if that distance exceeds tolerance. The loop
    // ends after a pass that keeps nothing, and the result stays sorted ascending.
    boolean proceed = true;
    Vector<Integer> result = new Vector<Integer>();
    while (proceed)
    { // repeat procedure while new points can be found
      proceed = false; // assume that no points can be added
      // create temporary list of points to add
      Vector<Integer> toAdd = new Vector<Integer>();
      if (result.size() == 0)
      {
        // add end-points of line; a subpart of one point keeps it once, an empty one has none
        if (x.length > 0) result.addElement(new Integer(0));
        if (x.length > 1) result.addElement(new Integer(x.length - 1));
      }
      for (int i = 1; i < result.size(); i++)
      { // loop through segments
        // index of segment start and end
        int a = result.elementAt(i - 1).intValue();
        int b = result.elementAt(i).intValue();
        double maxDist = -1;
        int indexMax = -1;
        for (int j = a + 1; j < b; j++)
        { // loop through intermediate points
          double d = SpatialTest.distPointFromSegment(x[a], y[a], x[b], y[b], x[j], y[j]);
          // The comparison is strict, so a point exactly at tolerance is not kept; each segment
          // yields at most one point per pass, the farthest, and the earliest wins a tie.
          if (d > tolerance && d > maxDist)
          {
            maxDist = d;
            indexMax = j;
          }
        }
        if (indexMax >= 0)
        {
          proceed = true;
          // if maximum point lays further than threshold, add index to list
          toAdd.addElement(new Integer(indexMax));
        }
      }
      // add new elements
      if (toAdd.size() > 0)
      {
        // Candidates are merged only after the pass, so the list of segments being scanned does
        // not change during the scan.
        for (int i = 0; i < toAdd.size(); i++)
        {
          Integer newItem = toAdd.elementAt(i);
          // Each candidate lies strictly between two kept indices, so a larger element always
          // exists and the candidate goes just before it; setting j to the size ends the search.
          for (int j = 0; j < result.size(); j++)
          {
            Integer testItem = result.elementAt(j);
            if (testItem.intValue() > newItem.intValue())
            { // find insertion point
              result.insertElementAt(newItem, j); // insert new point
              j = result.size(); // skip rest
            }
          }
        }
      }
    }
 
    return result.toArray(new Integer[0]);
  }
  
  /**
   * Serialises the shape. With expandFactor > 0, coordinates are written as int pairs in units of
   * 1/expandFactor measured from (expandX, expandY); otherwise they are written as raw doubles.
   * The compressed path changes Coords, NumOfPoints and SubPartOffset in place, so later calls see
   * the scaled, simplified points. M values are not written, and the type code is written as held.
   */
  public byte[] GetData(double expandX, double expandY, double expandFactor)
  {
    // Each subpart is simplified with tolerance 1/expandFactor, which is one output unit after
    // scaling, and the kept points are packed to the front of Coords through the write index i.
    if ((true) && (expandFactor > 0))
    {
      // simplify each subpart before converting to the compressed format
      int compressedNumOfPointsRemoved = 0;
      int i = 0;
      // Point shapes skip simplification, so every point is kept.
      for (int j = 0; (j < NumOfSubParts) && (Type != MEM_SHAPE_TYPE_POINT); j++)
      {
        int partOffset = SubPartOffset[j];
        int partOffsetNext = NumOfPoints - 1;
        if (j < NumOfSubParts - 1) partOffsetNext = SubPartOffset[j + 1] - 1;
        // Points removed from earlier subparts move this subpart's start down; the old offset was
        // read into partOffset first, so the copy below still reads the old positions. For
        // example, if subpart 0 lost 2 points, a subpart starting at 10 now starts at 8.
        SubPartOffset[j] -= compressedNumOfPointsRemoved;
        // create subshape from part of coords
        double[] x = new double[partOffsetNext - partOffset + 1];
        double[] y = new double[partOffsetNext - partOffset + 1];
        for (int l = partOffset; l <= partOffsetNext; l++)
        {
          x[l - partOffset] = Coords[l * 2 + 0];
          y[l - partOffset] = Coords[l * 2 + 1];
        }
        // create simplified copy of shape
        Integer[] ind = simplifyIndices(x, y, 1 / expandFactor);
        // add number of points removed
        compressedNumOfPointsRemoved += x.length - ind.length;
        // Later subparts start at or after i, and the current subpart was copied into x and y, so
        // packing in place overwrites no point that is still needed.
        for (int l = 0; l < ind.length; l++)
        {
          Coords[i * 2 + 0] = x[ind[l].intValue()];
          Coords[i * 2 + 1] = y[ind[l].intValue()];
          i++;
        }
      }
      // correct number of points
      NumOfPoints -= compressedNumOfPointsRemoved;
      // Translates and scales each kept point and adds 0.5, so the (int) cast on write rounds
      // non-negative results to the nearest integer. With expandX 10 and factor 10, x 10.26 gives
      // 3.1, written as 3, and 10.24 gives 2.9, written as 2.
      for (int a = 0; a < NumOfPoints; a++)
      {
        Coords[a * 2 + 0] = (Coords[a * 2 + 0] - expandX) * expandFactor + 0.5;
        Coords[a * 2 + 1] = (Coords[a * 2 + 1] - expandY) * expandFactor + 0.5;
      }
    }
    else if (expandFactor > 0)
    {
      // we don't want duplicate coordinates or 3 coordinates in a line
      int i = 0;
      // This path converts the points while dropping each point whose truncated scaled position
      // equals the previous kept point, and the middle point of three collinear points;
      // numRemovedDuplicate counts every dropped point and so gives each subpart's shift.
      int numRemovedLine = 0;
      int numRemovedDuplicate = 0;
      // loop through parts of multipart shape
      for (int j = 0; j < NumOfSubParts; j++)
      {
        int partOffset = SubPartOffset[j];
        int partOffsetNext = NumOfPoints - 1;
        if (j < NumOfSubParts - 1) partOffsetNext = SubPartOffset[j + 1] - 1;
        // update subpart offset (first coord of part is not duplicate)
        SubPartOffset[j] -= numRemovedDuplicate;
        int partStartIndex = i;
  
        for (int k = partOffset; k <= partOffsetNext; k++)
        { // for each vertex
          // coordinates are translated anyway
          double newX = (Coords[k * 2] - expandX) * expandFactor + 0.5;
          double newY = (Coords[k * 2 + 1] - expandY) * expandFactor + 0.5;
          // check that there is no duplicate coordinate included
          if ((k == partOffset) || ((k == partOffsetNext) && (i <= partStartIndex + 1)))
          {
            // first vertex of part is included
            // last vertex of part is included if the part has at most one vertex so far
          }
          else
          {
            // Compares the truncated new position with the previous kept point, which is already
            // scaled.
            if (((int) newX == (int) Coords[(i - 1) * 2]) && ((int) newY == (int) Coords[(i - 1) * 2 + 1]))
            { // we have a duplicate
              numRemovedDuplicate++;
              continue;
            }
          }
          boolean lineRemoved = false;
          // When this part already has two kept points, checks whether the previous point lies on
          // the straight line through its neighbours.
          if (i >= partStartIndex + 2)
          {
            // get previous two points, previous and pointer one
            double x1 = Coords[(i - 2) * 2];
            double y1 = Coords[(i - 2) * 2 + 1];
            double x2 = Coords[(i - 1) * 2];
            double y2 = Coords[(i - 1) * 2 + 1];
  
            // Differences are doubled and truncated to ints, so directions are compared at
            // half-unit resolution; vertical and horizontal runs are caught first, and other
            // directions compare dx/dy ratios, a test skipped when any component is 0.
            int dx = (int) ((x2 - x1) * 2.0);
            int dy = (int) ((y2 - y1) * 2.0);
            // convert to integer coords to avoid rounding errors
            int dx2 = (int) ((newX - x2) * 2.0);
            int dy2 = (int) ((newY - y2) * 2.0);
            // check vertical line
            if ((dx == 0) && (dx2 == 0))
              lineRemoved = true;
            // check horizontal line
            else if ((dy == 0) && (dy2 == 0))
              lineRemoved = true;
            // check diagonal line
            else
            {
              if ((dx != 0) && (dx2 != 0) && (dy != 0) && (dy2 != 0))
              {
                double slope1 = (double) dx / dy;
                double slope2 = (double) dx2 / dy2;
                if (slope1 == slope2) lineRemoved = true;
              }
            }
          }
          // remove 3rd point in a straight line
          if (lineRemoved)
          {
            // Stepping i back makes the new point overwrite the middle point of the straight run.
            i--; // remove pointer
            numRemovedDuplicate++;
            numRemovedLine++;
          }
          // add point
          Coords[i * 2] = newX;
          Coords[i * 2 + 1] = newY;
          i++; // move pointer
        }
      }
      // set number of points
      NumOfPoints -= numRemovedDuplicate;
    }
    
    // Byte length of the record, including this 4-byte length field itself: a 52-byte header, 4
    // bytes per offset, 8 or 16 bytes per point, and for each string a 2-byte length, its chars
    // and a terminating 0. A compressed polygon with 1 part, 1 subpart, 4 points and FieldValue
    // "AB" gives 52 + 4 + 4 + 32 + 2 + 2 + 1 = 97.
    int expectedLength = 0;
    expectedLength += 4; // total length (int)
    expectedLength += 4; // type (int)
    expectedLength += 4 * 8; // bounding box (double[4])
    expectedLength += 4; // number of parts (int)
    expectedLength += 4; // number of subparts (int)
    expectedLength += 4; // number of points (int)
    expectedLength += 4 * NumOfParts; // part offsets (int[NumOfParts])
    expectedLength += 4 * NumOfSubParts; // subpart offsets (int[NumOfSubParts])
    if (expandFactor > 0) expectedLength += 8 * NumOfPoints; // pairs of (int) for compressed format
    else expectedLength += 16 * NumOfPoints; // pairs of (double)
    
    // add length of field values
    if (NumOfFieldValues == 0)
    {
      // FieldValue must be non-null here, since its length is taken.
      expectedLength += 2 + FieldValue.length() + 1;
    }
    else
    {
      // total field value length
      expectedLength += 2 * NumOfFieldValues;
      for (int j = 0; j < NumOfFieldValues; j++)
        expectedLength += FieldValues[j].length() + 1;
    }
    
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream stream = new DataOutputStream(byteStream);
    try
    {
      // Every value goes through a Make*LittleEndian swap, so the big-endian DataOutputStream
      // writes bytes lowest first and matches the ReadLittle* readers.
      stream.writeInt( MakeIntLittleEndian( expectedLength ) ); // total length
      stream.writeInt( MakeIntLittleEndian( Type ) ); // type
      
      stream.writeLong( MakeDoubleLittleEndian( xmin ) );
      stream.writeLong( MakeDoubleLittleEndian( ymin ) );
      stream.writeLong( MakeDoubleLittleEndian( xmax ) );
      stream.writeLong( MakeDoubleLittleEndian( ymax ) );
      
      stream.writeInt( MakeIntLittleEndian( NumOfParts ) );
      stream.writeInt( MakeIntLittleEndian( NumOfSubParts ) );
      stream.writeInt( MakeIntLittleEndian( NumOfPoints ) );
      for (int j = 0; j < NumOfParts; j++)
        stream.writeInt( MakeIntLittleEndian( PartOffset[j] ) );
      for (int j = 0; j < NumOfSubParts; j++)
        stream.writeInt( MakeIntLittleEndian( SubPartOffset[j] ) );
      // The (int) cast truncates the scaled value that already had 0.5 added above.
      if (expandFactor > 0)
      {
        for (int j = 0; j < NumOfPoints; j++)
        {
          stream.writeInt( MakeIntLittleEndian( (int) Coords[j * 2 + 0] ) );
          stream.writeInt( MakeIntLittleEndian( (int) Coords[j * 2 + 1] ) );
        }
      }
      else
      {
        for (int j = 0; j < NumOfPoints; j++)
        {
          stream.writeLong( MakeDoubleLittleEndian( Coords[j * 2 + 0] ) );
          stream.writeLong( MakeDoubleLittleEndian( Coords[j * 2 + 1] ) );
        }
      }
      
      // write strings with their lengths
      if (NumOfFieldValues == 0)
      {
        // The stored length counts the terminating 0 byte; writeBytes writes one byte per char,
        // the char's low byte, which is why expectedLength counted chars.
        stream.writeShort( MakeShortLittleEndian( (short) (FieldValue.length() + 1) ) );
        stream.writeBytes( FieldValue );
        stream.writeByte((byte) 0);
      }
      else
      {
        for (int j = 0; j < NumOfFieldValues; j++)
        {
          stream.writeShort( MakeShortLittleEndian((short) (FieldValues[j].length() + 1) ) );
          stream.writeBytes( FieldValues[j] );
          stream.writeByte((byte) 0);
        }
      }
      
      stream.flush();
    }
    catch (IOException e)
    {
    }
    
    return byteStream.toByteArray();
  }
  
	/**
	 * For each subpart, finds interior vertices equal to the subpart's first vertex and inserts a
	 * copy directly after each one; every later subpart shifts by one point per copy. The
	 * subpart's last vertex is not examined.
	 */
	public void cleanUp()
	{
		double[] newCoords, newM;
		// search for matching points
		int i,j,k,l,s;
		for (l=0;l<NumOfSubParts;l++)
		{
			i = SubPartOffset[l];
			j = (l < NumOfSubParts -1)?SubPartOffset[l+1]:NumOfPoints;
			// search for vertex in coordinates
			for (k=i+1;k<j-1;k++)
			{
			  // For example, subpart A B C A D E (points 0 to 5) matches A at 3 and becomes A B C
			  // A A D E; k and j then move on by one, so the scan resumes at D and still stops
			  // before the subpart's last point.
			  if (Coords[k*2] == Coords[i*2] && Coords[k*2+1] == Coords[i*2+1])
			  {
				// Each match builds a new array one point longer; coordinates up to and including
				// vertex k are copied, and vertex k is then duplicated at k+1.
				newCoords = new double[(NumOfPoints+1)*2];
				newM = null;
				if (hasM) newM = new double[NumOfPoints+1];
				// copy first part
				for (s=0;s<=k*2+1;s++)
				{
					newCoords[s] = Coords[s];
				}
				// add vertex
				newCoords[(k+1)*2] = newCoords[k*2];
				newCoords[(k+1)*2+1] = newCoords[k*2+1];
				// add M
				if (hasM)
				{
					for (s=0;s<=k;s++)
					{
						newM[s] = mValues[s];
					}
				}
				k += 1;
				j += 1;
				NumOfPoints += 1;
				for (s = (k+1)*2;s<(NumOfPoints)*2;s++)
				{
					newCoords[s] = Coords[s-2];
				}
				if (hasM)
				{
					// the copy takes the M of its vertex, later points shift
					for (s=k;s<NumOfPoints;s++)
					{
						newM[s] = mValues[s-1];
					}
				}
				Coords = newCoords;
				mValues = newM;
				
				// update subparts
				for (s=l+1;s<NumOfSubParts;s++)
				{
					// Later subparts now start one point further on.
					SubPartOffset[s] += 1;
				}
				
			  }
			}
		}
	}
  
	/**
	 * Removes a point equal to its predecessor by shifting all later coordinates back one and
	 * lowering the start of every later subpart. A duplicate is kept when it starts a subpart, or
	 * when it is the last point of a two-point subpart, so no subpart is emptied or cut down to
	 * one point.
	 */
	private void removeDuplicatePoints()
	{
		// shift all coordinates if duplicate point occurs
		int i,j;
		for (i=1;i<NumOfPoints;i++)
		{
			if (Coords[i*2] == Coords[(i-1)*2] && Coords[i*2+1] == Coords[(i-1)*2+1])
			{
				// duplicate
				// check if it is a part start ...
				boolean containsPartStart = false, containsEnd = false;
				for (j=0;j<this.NumOfSubParts;j++)
				{
					if (i == this.SubPartOffset[j]) containsPartStart = true;
					else if (i == this.SubPartOffset[j] + 1)
					{
						// at least duplication
						int k = (j < this.NumOfSubParts-1)?this.SubPartOffset[j+1]:this.NumOfPoints;
						if (i == k-1) containsEnd = true;
					}
				}
				if (containsPartStart == false && containsEnd == false)
				{
					for (j=i+1;j<this.NumOfPoints;j++)
					{
						this.Coords[(j-1)*2] = this.Coords[j*2];
						this.Coords[(j-1)*2+1] = this.Coords[j*2+1];
					}
					for (j=0;j<this.NumOfSubParts;j++)
					{
						if (this.SubPartOffset[j] >= i) this.SubPartOffset[j] -= 1;
					}
					// Stepping back re-tests the point now at i against the same predecessor, so a
					// run of three or more equal points collapses to one.
					i--;
					this.NumOfPoints -= 1;
				}
			}
		}
	}
  
  /**
   * Reads one record and returns its declared length, or -1 for a null stream, inconsistent counts
   * or a read failure. The layout is: length, type, bounding box, three counts, part and subpart
   * offsets, points, an optional M block, then strings, each with a 2-byte length that includes a
   * 0 terminator. A positive expandFactor means the points are stored as int pairs; the caller has
   * to know this, because the record does not say.
   */
  public int ReadData(InputStream stream, double expandFactor, double expandX, double expandY)
  {
    NumOfFieldValues = 0;
    if( stream == null ) return -1;
    DataInputStream fstream = new DataInputStream(stream);
    
    int recordLength = 0;    
    // bytes of an M block that is skipped
    int mSkipped = 0;
    try
    {
    	mValues = null;
    	hasM = false;
      recordLength = ReadLittleInt(fstream);
      Type = ReadLittleInt(fstream);
      // The range bounds are exclusive, so the codes 100 and 199 stay unchanged.
      if ((Type > MemShape.COMPRESSED_TYPE_MIN) && (Type < MemShape.COMPRESSED_TYPE_MAX))
      {
        // map type from 10n to n
        Type -= 100;
        hasM = true;
      }

      xmin = ReadLittleDouble(fstream);
      ymin = ReadLittleDouble(fstream);
      xmax = ReadLittleDouble(fstream);
      ymax = ReadLittleDouble(fstream);

      NumOfParts = ReadLittleInt(fstream);
      NumOfSubParts = ReadLittleInt(fstream);
      NumOfPoints = ReadLittleInt(fstream);
      
      // the declared counts have to fit into the declared record length
      long pointSize = (expandFactor > 0) ? 8L : 16L;
      // Rejects negative counts, and counts whose offset and point bytes alone exceed the declared
      // length; the long arithmetic keeps huge counts from overflowing before the comparison.
      // Fields read so far stay overwritten when -1 is returned.
      if ((NumOfParts < 0) || (NumOfSubParts < 0) || (NumOfPoints < 0) ||
          (4L * NumOfParts + 4L * NumOfSubParts + pointSize * NumOfPoints > recordLength))
      {
        return -1;
      }
      
      PartOffset = new int[NumOfParts];
      for (int i = 0; i < NumOfParts; i++) PartOffset[i] = ReadLittleInt(fstream);
      SubPartOffset = new int[NumOfSubParts];
      for (int i = 0; i < NumOfSubParts; i++) SubPartOffset[i] = ReadLittleInt(fstream);
      
      Coords = new double[NumOfPoints * 2];
      int k = 0;
      for (int i = 0; i < NumOfPoints; i++)
      {
        if (expandFactor > 0)
        {
          int x = ReadLittleInt(fstream);
          int y = ReadLittleInt(fstream);
          
          // Inverse of GetData's scaling: a stored 3 with factor 10 and origin 10 gives 10.3.
          Coords[k++] = ((double) x / expandFactor) + expandX;
          Coords[k++] = ((double) y / expandFactor) + expandY;
        }
        else
        {
          Coords[k++] = ReadLittleDouble(fstream);
          Coords[k++] = ReadLittleDouble(fstream);
        }
      }
      // An M block follows the points only for mapped types; it opens with a 2-byte byte length,
      // and a block of any other size is skipped, so the string section is still found.
      if (hasM)
      {
      	// M values are only used if their block length matches the number of points
      	short len = ReadLittleShort(fstream);
      	if (len == 8*NumOfPoints)
      	{
      		mValues = new double[NumOfPoints];
      		for (k=0;k<NumOfPoints;k++)
      		{
      			mValues[k] = ReadLittleDouble(fstream);
      		}
      	}
      	else
      	{
      		hasM = false;
      		// mSkipped holds the 2-byte length plus the bytes that skip actually passed over, so
      		// the later byte count follows the stream position.
      		mSkipped = 2 + (int) fstream.skip(len);
      	}
      }
      
      // The length counts the terminator, so stringLength-1 content bytes follow; a length of 0 or
      // less reads no content but still consumes one terminator byte below.
      short stringLength = ReadLittleShort(fstream);
      
      FieldValue = "";
      
      // Each byte, made unsigned, becomes one char, so the string keeps the raw bytes until
      // CHARSET decodes them.
      for (int i = 0; i < stringLength - 1; i++)
      {
        int nextChar = fstream.readByte();
        if (nextChar < 0) nextChar += 256;
        FieldValue += "" + (char) nextChar;
      }
      
      // An unknown CHARSET name makes new String throw UnsupportedEncodingException, which the
      // IOException handler turns into -1.
      if (MemShape.CHARSET != null)
      {
      	// ISO-8859-1 turns each char back into the record byte it was read from.
      	byte[] oldValueBytes = FieldValue.getBytes(StandardCharsets.ISO_8859_1);
      	FieldValue = new String(oldValueBytes, MemShape.CHARSET);
      }
      
      fstream.readByte();

      // Recounts the bytes consumed so far: the 52-byte header, the offsets, the points, the first
      // string, and the M block or the skipped one. This has to happen before cleanUp, which can
      // raise NumOfPoints.
      int totalOffset = 0;
      int expectedOffsets = 0;
      
      totalOffset += 4; // total length (int)
      totalOffset += 4; // type (int)
      totalOffset += 4 * 8; // bounding box (double[4])
      totalOffset += 4; // number of parts (int)
      totalOffset += 4; // number of subparts (int)
      totalOffset += 4; // number of points (int)
      
      expectedOffsets += 4 * NumOfParts;
      expectedOffsets += 4 * NumOfSubParts;
      if (expandFactor > 0) totalOffset += (4 * NumOfPoints)*2;
      else totalOffset += (8 * NumOfPoints)*2;
      expectedOffsets += totalOffset;
      
      // the bytes read for the first string, whatever chars CHARSET decoded from them
      expectedOffsets += 2 + Math.max(stringLength - 1, 0) + 1;
      if (hasM) expectedOffsets += 2 + (8 * NumOfPoints);
      expectedOffsets += mSkipped;
      
      // Runs cleanUp here, so any ring that closes inside a subpart gets its closing vertex
      // duplicated straight after reading.
      this.cleanUp();
      
      // Bytes left over are read as further strings, and the first string is then put into
      // FieldValues as well, so the list holds every string in record order. With no bytes left
      // over, the list stays empty and only FieldValue is set.
      if (recordLength > expectedOffsets)
      {
      	AddFieldValue(FieldValue);
        
        boolean skip = false;
        while ((expectedOffsets < recordLength) && (skip == false))
        {
          short length = 0;
          // Fewer than 2 remaining bytes leave length at 0, which ends the loop; a length that is
          // negative or larger than the remaining bytes also ends it.
          if (recordLength - expectedOffsets >= 2)
          {
            length = ReadLittleShort(fstream);
            expectedOffsets += 2;
          }
          // check boundaries
          if ((length > 0) && (length <= recordLength - expectedOffsets))
          {
          	// Reads length-1 content bytes and then the terminator, counting each byte so the loop
          	// condition tracks the end of the record.
          	String value = "";
	          for (int i = 0; i < length - 1; i++)
	          {
	            int nextChar = fstream.readByte();
	            if (nextChar < 0) nextChar += 256;
	            value += "" + (char) nextChar;
	            expectedOffsets++;
	          }
	    	  if (MemShape.CHARSET != null)
	    	  {
	    		  byte[] oldValueBytes = value.getBytes(StandardCharsets.ISO_8859_1);
	    		  value = new String(oldValueBytes, MemShape.CHARSET);
	    	  }
	          fstream.readByte();
	          expectedOffsets++;
	          AddFieldValue(value);

            skip = false;
          }
          else
          {
            skip = true;
          }
        }
      }
      // Skips whatever the declared length covers but was not parsed, so the next ReadData starts
      // at the following record; if parsing went past the declared length, nothing is skipped.
      int doskip = recordLength - expectedOffsets;
      while (doskip-- > 0)
      {
        fstream.readByte();
      }
    }
    catch (EOFException e)
    {
      // End of input in the middle of a record returns -1 without output; the other failures print
      // their message first.
      return -1;
    }
    catch (IOException e)
    {
      System.out.println(e.getMessage());
      return -1;
    }
    catch (Exception e)
    {
      System.out.println(e.getMessage());
      return -1;
    }

    return recordLength;
  }

  /**
   * Appends a point to the end of the last subpart, growing Coords to exactly the new size when
   * needed, so each append past capacity copies the array. Subpart offsets and the bounding box
   * are left unchanged.
   */
  public void AddPoint(double x, double y)
  {
    NumOfPoints++;
    if ((Coords == null) || (NumOfPoints * 2 > Coords.length))
    {
      double[] newCoords = new double[NumOfPoints * 2];
      if (Coords != null) System.arraycopy(Coords, 0, newCoords, 0, Coords.length);
      Coords = newCoords;
    }

    Coords[(NumOfPoints - 1) * 2] = x;
    Coords[(NumOfPoints - 1) * 2 + 1] = y;
    // With M values, the new point takes the M of the point it follows.
    if (mValues != null)
    {
      // Arrays.copyOf pads with 0.0, so a shape's first point gets M 0.0 and each later point
      // repeats the M before it.
      mValues = java.util.Arrays.copyOf(mValues, NumOfPoints);
      if (NumOfPoints > 1) mValues[NumOfPoints - 1] = mValues[NumOfPoints - 2];
    }
  }
  
  /**
   * Inserts (x, y) as point index+1, shifting the following coordinates up one place, working from
   * the end so none is overwritten before it is copied. Subparts starting after index shift up, so
   * the new point joins the subpart of point index; with offsets [0, 3] and index 2, the point
   * goes to 3 and the second subpart now starts at 4.
   */
  private void insertPoint(double x, double y, int index)
  {
	    NumOfPoints++;
	    if ((Coords == null) || (NumOfPoints * 2 > Coords.length))
	    {
	      double[] newCoords = new double[NumOfPoints * 2];
	      if (Coords != null) System.arraycopy(Coords, 0, newCoords, 0, Coords.length);
	      Coords = newCoords;
	    }

	    // copy
	    for (int i=NumOfPoints*2-1;i>=(index+1)*2;i--)
	    {
	    	Coords[i] = Coords[i-2];
	    }

	    Coords[(index + 1) * 2] = x;
	    Coords[(index + 1) * 2 + 1] = y;
	    // With M values, the new point takes the M of the point at index.
	    if (mValues != null)
	    {
	    	// The new M duplicates mValues[index], and the later values move up one.
	    	double[] newM = new double[NumOfPoints];
	    	System.arraycopy(mValues, 0, newM, 0, index + 1);
	    	System.arraycopy(mValues, index, newM, index + 1, NumOfPoints - index - 1);
	    	mValues = newM;
	    }
	    
	    // update subparts
	    for (int i=0;i<NumOfSubParts;i++)
	    {
	    	if (SubPartOffset[i] > index) SubPartOffset[i] += 1;
	    }
  }

  /**
   * Accessors by point index into the interleaved Coords array.
   */
  public double GetX(int index)
  {
    return Coords[index * 2];
  }
 
  public double GetY(int index)
  {
    return Coords[index * 2 + 1];
  }
 
  public void SetX(int index, double x)
  {
    Coords[index * 2] = x;
  }
 
  public void SetY(int index, double y)
  {
    Coords[index * 2 + 1] = y;
  }

 
  /**
   * Returns the index of the vertex nearest (x, y) by Euclidean distance, the first one on ties,
   * or -1 when there are no points; a negative minDistance marks that no candidate has been seen
   * yet.
   */
  public int GetNearestPoint(double x, double y)
  {
    int nearestPoint = -1;
    double minDistance = -1;
    for (int i = 0; i < NumOfPoints; i++)
    {
      double cx = Coords[i * 2];
      double cy = Coords[i * 2 + 1];
      double distance = Math.sqrt(Math.pow(x - cx, 2) + Math.pow(y - cy, 2));
      if ((distance < minDistance) || (minDistance < 0))
      {
        minDistance = distance;
        nearestPoint = i;
      }
    }
    return nearestPoint;
  }
  
  /**
   * Inserts the midpoint of the segment whose midpoint is nearest (x, y) and returns the new
   * point's index, or -1 for point shapes and for shapes with no points. Segments run from each
   * point to the next, and the last point pairs with the start of its ring. A ring's closing
   * vertex, one equal to the ring start, starts no segment. Rings are found by this equality, not
   * by SubPartOffset.
   */
  public int AddNearestPoint(double x, double y)
  {
	  int nearestPoint = -1;
	  int partStart = 0;
	  double minDistance = -1, dist = 0;
	  double minX = 0.0, minY = 0.0;
	  if (this.Type == MemShape.MEM_SHAPE_TYPE_POINT) return -1;
	  else
	  {
		  for (int i=0,j=1;i<NumOfPoints;i++,j++)
		  {
			  if (j >= NumOfPoints) j = partStart;
			  // A point after the ring start that equals it closes the ring, and the next ring
			  // begins after it.
			  if (i > partStart && Coords[i*2] == Coords[partStart*2] &&
					  Coords[i*2+1] == Coords[partStart*2+1])
			  {
				  // jump over points because part end
				  partStart = i+1;
			  }
			  else
			  {
				  double midX = (Coords[i*2] + Coords[j*2])/2.0;
				  double midY = (Coords[i*2+1] + Coords[j*2+1])/2.0;
				  dist = Math.sqrt(Math.pow(x-midX, 2) + Math.pow(y-midY, 2));
		          if ((dist < minDistance) || (minDistance < 0))
		          {
		            minDistance = dist;
		            nearestPoint = i;
		            minX = midX;
		            minY = midY;
		          }
			  }
		  }
		  
		  // insert point after
		  if (nearestPoint >=0)
		  {
		    // Example: for ring (0,0), (0,2), (2,2), (2,0), (0,0) and a click at (0,1.1), point 4
		    // closes the ring and is skipped, and the segment from point 0 has midpoint (0,1) at
		    // distance 0.1, so (0,1) becomes point 1 and 1 is returned.
		    insertPoint(minX, minY, nearestPoint);
		    nearestPoint++;
		  }
		  
	  }
	  return nearestPoint;
  }
  
  /**
   * Removes the vertex nearest (x, y) and keeps subparts and rings consistent: pointsToRemove
   * points are removed starting at nearestPoint, and offsets after that index drop by the same
   * count. With no points, nothing changes.
   */
  public void RemoveNearestPoint(double x, double y)
  {
    int i;
    int nearestPoint = GetNearestPoint(x, y);
    int pointsToRemove = 0;
    if (nearestPoint >= 0)
    {
      pointsToRemove++;
      // remove point
      if ((this.Type == MemShape.MEM_SHAPE_TYPE_ARC) && (this.NumOfSubParts > 1))
      {
        // For a polyline with several subparts, removing an end of a two-point subpart removes the
        // whole subpart, and a one-point subpart loses its offset entry along with its point.
        // Example: offsets [0, 3, 5], 7 points, nearest 3, subpart 1 holding points 3 and 4; both
        // points go, the offsets become [0, 5] and then [0, 3], and 5 points remain.
        int partIndex = -1;
        for (i = 0; (i < this.NumOfSubParts) && (partIndex < 0); i++)
        {
          int partFrom = this.SubPartOffset[i];
          int partTo = this.NumOfPoints - 1;
          if (i < this.NumOfSubParts - 1) partTo = this.SubPartOffset[i + 1] - 1;
          if (partFrom == nearestPoint || partTo == nearestPoint)
          {
            if (partTo - partFrom == 1)
            {
              // have to remove part entirely
              nearestPoint = partFrom;
              pointsToRemove++;
              partIndex = i;
            }
            else if (partFrom == partTo)
              partIndex = i;
          }
        }
        if (partIndex >= 0)
        {
          // shift parts
          for (i = partIndex; i < this.NumOfSubParts - 1; i++)
            this.SubPartOffset[i] = this.SubPartOffset[i + 1];
          this.NumOfSubParts -= 1;
        }
      }
      
      if (this.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
      {
        int from = 0, to = -1;
        // Finds the ring that holds nearestPoint: from is its first vertex, and to is the first
        // later vertex equal to it at or after nearestPoint; each ring that closes before
        // nearestPoint moves from to the following point.
        for (i = 0; (i < this.NumOfPoints) && (to < 0); i++)
        {
          if (i != from)
          {
            if ((this.GetX(i) == this.GetX(from)) && (this.GetY(i) == this.GetY(from)))
            {
              if (i >= nearestPoint) to = i;
              else from = i + 1;
            }
          }
        }
        if (to >= 0)
        {
          // Removing either end of a closed ring removes its first vertex instead and overwrites
          // the closing vertex with the second vertex, so the ring now starts and ends at the
          // former second vertex: A B C D A with nearest 4 becomes B C D B. A ring of just A A
          // loses both points.
          if (nearestPoint == from || nearestPoint == to)
          {
            nearestPoint = from;
            if (to == from + 1) pointsToRemove++;
            this.SetX(to, this.GetX(from + 1));
            this.SetY(to, this.GetY(from + 1));
            if (this.mValues != null) this.mValues[to] = this.mValues[from + 1];
          }
        }
      }
    }

    if (nearestPoint >= 0)
    {
      // update subparts
      for (i = 0; i < this.NumOfSubParts; i++)
      {
        if (this.SubPartOffset[i] > nearestPoint)
          this.SubPartOffset[i] -= pointsToRemove;
      }
      // Shifts the later points and their M values down over the removed ones.
      for (i = nearestPoint; i < this.NumOfPoints - pointsToRemove; i++)
      {
        this.Coords[i * 2] = this.Coords[(i + pointsToRemove) * 2];
        this.Coords[i * 2 + 1] = this.Coords[(i + pointsToRemove) * 2 + 1];
        if (this.mValues != null) this.mValues[i] = this.mValues[i + pointsToRemove];
      }
      this.NumOfPoints -= pointsToRemove;
    }
  }
  
  /**
   * Minimum point counts per type: 1 for points, 2 for polylines, 3 for polygons; any other type
   * fails.
   */
  public boolean IsOk()
  {
    if ((this.Type == MemShape.MEM_SHAPE_TYPE_POINT) && (this.NumOfPoints >= 1))
      return true;
    else if ((this.Type == MemShape.MEM_SHAPE_TYPE_ARC) && (this.NumOfPoints >= 2))
      return true;
    else if ((this.Type == MemShape.MEM_SHAPE_TYPE_POLYGON) && (this.NumOfPoints >= 3))
      return true;
    return false;
  }
  
  /**
   * Passes the literal NULL as the second constructor argument.
   */
  public String GetSDOString()
  {
    return GetSDOString("NULL");
  }
  
  /**
   * Builds an SDO_GEOMETRY constructor call, with firstarg as its second argument, from element
   * info and ordinate arrays, and returns "" when IsOk fails. For polygons it reverses ring
   * orientation in Coords and mValues where needed, so this call changes the shape.
   */
  public String GetSDOString(String firstarg)
  {
	String gType;  
	String elInfo = "";
    StringBuffer orArray = new StringBuffer("");
    int i, j;
    String result = "";
    // Number of ordinates per point, 3 when M values are written; it is also the leading digit of
    // gType and the stride of the element offsets.
    int dim = (hasM)?3:2;

    if (!this.IsOk()) return result;

    gType = "";
    if ((Type == MemShape.MEM_SHAPE_TYPE_POINT) && (NumOfPoints > 1))
      gType = (hasM)?"3005":"2005"; // multipoint
    else if (Type == MemShape.MEM_SHAPE_TYPE_POINT)
      gType = (hasM)?"3001":"2001"; // point
    else if (Type == MemShape.MEM_SHAPE_TYPE_ARC)
      gType = (hasM)?"3002":"2002"; // line(string)
    else if (Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
      gType = (hasM)?"3003":"2003"; // polygon
    
    // Each ring is classed by how many already finished rings contain its first vertex according
    // to isInternal: an odd count makes it nested (2003), an even count external (1003), and an
    // external ring not starting at point 0 switches gType to the multipolygon code. Element
    // offsets are 1-based ordinate positions, so a ring starting at point 5 with dim 2 gives 11.
    if( Type == MemShape.MEM_SHAPE_TYPE_POLYGON )
    {
		// start positions and point counts of all finished rings
		Vector<Integer> ringStarts = new Vector<Integer>();
		Vector<Integer> ringSizes = new Vector<Integer>();
		// look for next ring
		int nextRingStart = 0;
		boolean isRingExternal = false;
		double area = 0;
		for (i=0;i<NumOfPoints;i++)
		{
			if (i == nextRingStart)
			{
			    area = 0;
				isRingExternal = false;
			    boolean isNested = false;
			    for (j=0;j<ringStarts.size();j++)
			    {
			    	boolean test = this.isInternal(
		    			this.Coords, ringStarts.elementAt(j).intValue(), ringSizes.elementAt(j).intValue(),
		    			this.GetX(nextRingStart), this.GetY(nextRingStart));
			    	if (test)
			    	{
			    		// The flag flips for each containing ring, so it ends up holding the
			    		// parity of the count.
			    		if (!isNested) isNested = true;
			    		else isNested = false;
			    	}
			    }
			    // new polygon
			    if (i > 0)
			    {
			      elInfo += ",";
			    }
			    elInfo += "" + (i*dim+1) + ",";
			    // ring is nested
			    if (isNested)
			    {
			    	elInfo += "2003,1";
			    	// isRingExternal is set only for nested rings, and it selects the orientation
			    	// wanted below.
			    	isRingExternal = true;
			    }
			    // ring is external
			    else
			    {
			    	elInfo += "1003,1";
			    		// use multipolygon geometry type
	  			    if (i > 0) gType = (hasM)?"3007":"2007";
			    }
			}
			// finish ring
		    else if ((i > nextRingStart) && 
					(this.GetX(i) == this.GetX(nextRingStart)) &&
					(this.GetY(i) == this.GetY(nextRingStart)))
			{
				ringStarts.addElement(new Integer(nextRingStart));
				ringSizes.addElement(new Integer(i-nextRingStart+1));
				// Sums (x_i − x_{i−1})·(y_i + y_{i−1})/2 over the ring's edges, which is negative
				// for counter-clockwise rings: (0,0), (1,0), (1,1), (0,1), (0,0) sums to −1. Rings
				// with the wrong sign are reversed, so external rings end up counter-clockwise and
				// nested ones clockwise.
				area += (this.GetX(i)-this.GetX(i-1))*(this.GetY(i)+this.GetY(i-1))/2;
				// check area
			    if ( (area > 0 && !isRingExternal) || (area < 0 && isRingExternal) )
			    {
			    	// reverse ring
			    	reverseRange(nextRingStart,i);
			    }
				nextRingStart = i+1;
			}
		    else
		    {
		    	area += (this.GetX(i)-this.GetX(i-1))*(this.GetY(i)+this.GetY(i-1))/2;
		    }
		}
		// A last ring without a closing vertex gets the edge back to its start added before its
		// orientation check; it is not added to ringStarts.
		if (nextRingStart < NumOfPoints)
		{
			area += (this.GetX(nextRingStart)-this.GetX(NumOfPoints-1))*(this.GetY(NumOfPoints-1)+this.GetY(nextRingStart))/2;
			// check area
		    if ( (area > 0 && !isRingExternal) || (area < 0 && isRingExternal) )
		    {
		    	// reverse ring
		    	reverseRange(nextRingStart,NumOfPoints-1);
		    }
		}
    }
    else
    {
    	// polyline or point
	    for (i = 0; i < NumOfSubParts; i++)
	    {
	      if (i > 0)
	      {
		    elInfo += ",";
	      }
	      // Non-polygon shapes get one element per subpart, starting at that subpart's first
	      // ordinate; for point shapes, each element carries NumOfPoints as its count.
	      elInfo += "" + (SubPartOffset[i]*dim+1) + ",";
	      if (Type == MemShape.MEM_SHAPE_TYPE_POINT)
		      elInfo += "1," + NumOfPoints;
		  else if( Type == MemShape.MEM_SHAPE_TYPE_ARC )
		  	elInfo += "2,1" ;
		  else if( Type == MemShape.MEM_SHAPE_TYPE_POLYGON )
		  	elInfo += "1003,1" ;
	    }
    }

    // Writes every point as x,y or x,y,m, using Double.toString formatting, and tracks ring starts
    // so that an open last polygon ring can be closed below.
    int nextRingStart = 0;
    StringBuffer temp = new StringBuffer();
    for (i = 0; i < NumOfPoints; i++)
    {
      if (i > 0) temp.append(",");
      if ((i > nextRingStart) && 
			(Coords[i*2] == Coords[nextRingStart*2]) &&
			(Coords[i*2+1] == Coords[nextRingStart*2+1]) )
      {
    	  nextRingStart = i+1;
      }


      double x = Coords[i * 2];
      double y = Coords[i * 2 + 1];
      temp.append(x);
      temp.append(",");
      temp.append(y);
      if (hasM) 
      {
    	  temp.append(",");
    	  temp.append(mValues[i]);
      }
    }

    // Repeats the last ring's first point, so the ordinate array has one point more than
    // NumOfPoints when that ring was open.
    if( Type == MemShape.MEM_SHAPE_TYPE_POLYGON && nextRingStart < NumOfPoints)
    {
    	// add last end as closing point to array
      temp.append(",");
      temp.append(Coords[nextRingStart * 2]);
      temp.append(",");
      temp.append(Coords[nextRingStart * 2 + 1]);
      if (hasM) 
      {
    	  temp.append(",");
    	  temp.append(mValues[nextRingStart]);
      }
    }

    orArray.append(temp.toString());

    result +=
      "MDSYS.SDO_GEOMETRY(" + gType +
      ","+firstarg+",NULL" + ",MDSYS.SDO_ELEM_INFO_ARRAY(";
    result += elInfo;
    result += "),MDSYS.SDO_ORDINATE_ARRAY(";
    result += orArray.toString();
    result += "))";

    return result;
  }
 
  /**
   * Reverses points r to i inclusive in place, together with their M values; a ring passed from
   * its start to its closing vertex keeps equal ends.
   */
  private void reverseRange(int r, int i) {
    for (; i > r; i--, r++)
    {
      double oldX = GetX(r);
      double oldY = GetY(r);
      double newX = GetX(i);
      double newY = GetY(i);
      this.SetX(r, newX);
      this.SetY(r, newY);
      this.SetX(i, oldX);
      this.SetY(i, oldY);
      if (this.mValues != null)
      {
    	double oldM = mValues[r];
    	double newM = mValues[i];
        mValues[i] = oldM;
        mValues[r] = newM;
      }
    }
  }
  
  /**
   * Moves every point exactly equal to (oldX, oldY), so a ring start and its closing vertex move
   * together and the ring stays closed; M values are untouched.
   */
  public void SetXY(double oldX, double oldY,double newX, double newY)
  {
    for (int i = 0; i < NumOfPoints; i++)
    {
      if ((Coords[i * 2] == oldX) && (Coords[i * 2 + 1] == oldY))
      {
    	  Coords[i * 2] = newX;
    	  Coords[i * 2 + 1] = newY;
      }
    }  
  }

  /**
   * Ends the current perimeter. For a polyline whose last subpart has at least two points, a new
   * subpart is opened at NumOfPoints so the next AddPoint begins it; an empty or one-point last
   * subpart is reused, and a shape with no offset array gets its first subpart at NumOfPoints. For
   * a polygon whose last ring has no closing vertex and at least 3 points, the ring's first vertex
   * is appended to close it.
   */
  public void closeLastPerimeter()
  {
	int i;
	if (this.Type == MemShape.MEM_SHAPE_TYPE_ARC)
	{
		if ((this.SubPartOffset == null) || 
			(this.SubPartOffset[this.NumOfSubParts-1] < this.NumOfPoints-1))
		{
			// new subpart
			this.NumOfSubParts += 1;
			// fix subparts array
			if ((this.SubPartOffset == null) ||
				(this.NumOfSubParts > this.SubPartOffset.length))
			{
			  // Grows the offset array by exactly one entry.
			  int[] newSubPartOffset = new int[this.NumOfSubParts];
			  if (SubPartOffset != null) 
				System.arraycopy(this.SubPartOffset, 0, newSubPartOffset, 0, this.SubPartOffset.length);
			  this.SubPartOffset = newSubPartOffset;
			}
			this.SubPartOffset[this.NumOfSubParts-1] = this.NumOfPoints;
		}
	}
	else if (this.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
	{
		// look for next ring
		int nextRingStart = -1;
		// nextRingStart is -1 between rings; after the loop it holds the start of a ring that is
		// still open, or -1 when the last ring closed. For A B C A D E F, the first ring closes at
		// 3, D starts a second ring that nothing closes, and D is appended.
		for (i=0;i<this.NumOfPoints;i++)
		{
			if (nextRingStart < 0)
			{
				nextRingStart = i;
			}
		    else if ((this.GetX(i) == this.GetX(nextRingStart)) &&
					(this.GetY(i) == this.GetY(nextRingStart)) )
			{
				nextRingStart = -1;
			}
		}
		if (nextRingStart >= 0)
		{
			if (this.NumOfPoints - nextRingStart <= 2)
			{
				// too few points for a new ring
			}
			else
			{
				// add first point of last ring as new point to close it
				this.AddPoint(this.GetX(nextRingStart), this.GetY(nextRingStart));
			}
		}
	}
  }

  /**
   * Produces a '|'-separated token string, with '#' before each double and '&' before each
   * integer: the bounding box, a type token, the dimension count 2, then the type's counts and
   * coordinates. It recomputes the bounding box and may drop a trailing empty subpart, so it
   * changes the shape.
   */
  public String GetSDAString()
  {
	  
	int j,i;
	
	// drop a trailing subpart that starts beyond the last point
	if (NumOfSubParts > 1 && SubPartOffset[NumOfSubParts-1] >= NumOfPoints)
	{
		// Drops a trailing subpart that starts at or beyond NumOfPoints, such as the one
		// closeLastPerimeter opens before any point is added to it.
		NumOfSubParts -= 1;
	}

	computeBounds();
    StringBuffer result = new StringBuffer("#" + this.xmin + "|#" + this.ymin + "|#" + this.xmax + "|#" + this.ymax);
    // put sequence of strings in buffer
    
    // shape type
	result.append("|&");
    // A point shape with more than one point, or any unknown type, takes the multipoint token.
    if ((this.Type == MemShape.MEM_SHAPE_TYPE_POINT) && (this.NumOfPoints == 1))
      result.append("1");
    else if (this.Type == MemShape.MEM_SHAPE_TYPE_ARC)
      result.append("3");
    else if (this.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
      result.append("5");
    else
      result.append("8");// multipoint
    
    // number of dimensions: XY
    result.append("|&2");
    if ((this.Type == MemShape.MEM_SHAPE_TYPE_POINT) && (this.NumOfPoints == 1))
    {
      result.append("|#" + this.GetX(0));
      result.append("|#" + this.GetY(0));
    }
      
    else if (this.Type == MemShape.MEM_SHAPE_TYPE_ARC)
    {
        // number of subparts
    	result.append("|&" + this.NumOfSubParts);
        // number of endpoints
    	result.append("|&" + this.NumOfPoints);
        
    	// The points per subpart are differences of neighbouring offsets, and the last count runs
    	// to NumOfPoints; offsets [0, 3] with 5 points give |&3|&2.
    	for (i=0;i<this.NumOfSubParts-1;i++)
    	{
    		result.append("|&" + (this.SubPartOffset[i+1]-this.SubPartOffset[i]));
    	}
    	result.append("|&" + (this.NumOfPoints-this.SubPartOffset[this.NumOfSubParts-1]));
        
        for (i=0;i<this.NumOfPoints;i++)
        {
          result.append("|#" + this.GetX(i));
          result.append("|#" + this.GetY(i));
        }
    }
    else if (this.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
    {
		// create subpart information
		int subParts = 0;
		int nextRingStart = 0;
		int nextRingSize = 0;
		int nextRingAdd = 0;
		StringBuffer partInfoPolygon = new StringBuffer("");
		// The first pass counts rings and their sizes, including the closing vertex. A last ring
		// left open is counted one point larger, and nextRingAdd makes the total one larger,
		// matching the closing coordinate the second pass appends. A B C A D E F gives 2 rings of
		// size 4 and 8 points.
		for (i=0;i<this.NumOfPoints;i++)
		{
			if (i == nextRingStart)
			{
				subParts ++;
				nextRingSize = 0;
			}
			nextRingSize ++; // add this point
			if ((i > nextRingStart) && 
				(this.GetX(i) == this.GetX(nextRingStart)) &&
				(this.GetY(i) == this.GetY(nextRingStart)) )
			{
				nextRingStart = i+1;
				partInfoPolygon.append("|&" + nextRingSize);
			}
			else if (i == NumOfPoints - 1)
			{
				// point array must be finished with start point!
				// we have to add one array point
				nextRingAdd = 1;
				partInfoPolygon.append("|&" + (nextRingSize+nextRingAdd));
			}
		}

		// put all endpoint strings in buffer of all coordinates

		nextRingStart = 0;
		// number of subparts
		result.append("|&" + subParts);
		// number of endpoints (array endpoint to finish polygon)
		result.append("|&" + (this.NumOfPoints+nextRingAdd));
		// write subpart information
		result.append(partInfoPolygon.toString());
      
		// The second pass writes the coordinates and, after the last point of an open last ring,
		// that ring's first point.
		for (j=0;j<this.NumOfPoints;j++)
		{
			result.append("|#" + this.GetX(j));
			result.append("|#" + this.GetY(j));
			if ((j > nextRingStart) && 
				(this.GetX(j) == this.GetX(nextRingStart)) &&
				(this.GetY(j) == this.GetY(nextRingStart)) )
			{
				nextRingStart = j+1;
			}
			else if (j == NumOfPoints - 1)
			{
				// add closing point, at least one array coordinate added, see above
				result.append("|#" + this.GetX(nextRingStart));
				result.append("|#" + this.GetY(nextRingStart));
			}
		}
    }
    else
    {
    	// multipoint
        // number of endpoints
    	result.append("|&" + this.NumOfPoints);
    	for (i=0;i<this.NumOfPoints;i++)
    	{
    		result.append("|#" + this.GetX(i));
    		result.append("|#" + this.GetY(i));
    	}
    }

    return result.toString();
  }
  
  /**
   * Sets the box to 0 when there are no points, and otherwise to the extremes of the first
   * NumOfPoints points, with the first point initialising every bound.
   */
  private void computeBounds()
  {
    this.xmin = 0.0;
    this.ymin = 0.0;
    this.xmax = 0.0;
    this.ymax = 0.0;
    for (int i=0;i<this.NumOfPoints;i++)
    {
      if (i == 0 || this.GetX(i) < this.xmin) xmin = this.GetX(i);
      if (i == 0 || this.GetY(i) < this.ymin) ymin = this.GetY(i);
      if (i == 0 || this.GetX(i) > this.xmax) xmax = this.GetX(i);
      if (i == 0 || this.GetY(i) > this.ymax) ymax = this.GetY(i);
    }
  }
  
  /**
   * Computes up to MAX_TEXT_POINTS label anchors with rotations into textX, textY and textRot, and
   * returns how many are valid. A non-null win is {xmin, ymin, xmax, ymax}, and anchors outside it
   * are dropped; a positive mySize is the length a polyline segment must exceed to carry a label.
   */
  public int computeTextPoints(double[] win, double mySize)
  {
	  int i, j;
	  textCount = 0;
      textX = new double[MAX_TEXT_POINTS];
      textY = new double[MAX_TEXT_POINTS];
      textRot = new double[MAX_TEXT_POINTS];
	  
	  // Polylines get at most one label per subpart, at the midpoint of its longest qualifying
	  // segment inside win.
	  if (this.Type == MemShape.MEM_SHAPE_TYPE_ARC)
	  {
		  // look for longest segment of each subpart
		  textCount = 0;
		  for (i=0;i<this.NumOfSubParts;i++)
		  {
			  double max = 0;
			  int ind = SubPartOffset[i];
			  int l = this.NumOfPoints;
			  if (i < this.NumOfSubParts-1) l = SubPartOffset[i+1];
			  boolean found = false, counted = false;
			  for (j=ind+1;j<l;j++)
			  {
				  if (j == ind+1)
				  {
					  // A slot is opened when the subpart's first segment is seen, so textCount-1
					  // addresses that slot while the segments are compared.
					  counted = textCount < MAX_TEXT_POINTS;
					  if (counted)
					    textCount += 1;
				  }
				  double d = Math.sqrt(Math.pow(this.GetX(j) - this.GetX(j-1), 2) +
						  			   Math.pow(this.GetY(j) - this.GetY(j-1), 2));
				  // max starts at 0, so a zero-length segment never qualifies.
				  if (d > max && (mySize <= 0 || d > mySize))
				  {
					  double midX = (this.GetX(j)+this.GetX(j-1))/2;
					  double midY = (this.GetY(j)+this.GetY(j-1))/2;
					  boolean inWindow = true;
					  if (win != null)
					  {
						  inWindow = (midX >= win[0] && midX <= win[2] && 
								  midY >= win[1] && midY <= win[3]);
					  }
					  if (inWindow)
					  {
					      found = true;
						  // offset
						  this.textX[textCount-1] = midX;				  
						  this.textY[textCount-1] = midY;
						  // rotation
						  double deltaX = this.GetX(j) - this.GetX(j-1);
						  double deltaY = this.GetY(j) - this.GetY(j-1);
						  // The rotation comes from the segment's slope; vertical segments are set
						  // to π/2, which avoids dividing by zero.
						  if (deltaX == 0) this.textRot[textCount-1] = Math.PI/2;
						  else this.textRot[textCount-1] = Math.atan(deltaY / deltaX);
						  // keep text angle readable
						  this.textRot[textCount-1] = Math.PI - this.textRot[textCount-1]; 
						  // π − atan(dy/dx) is at least π/2, so this subtraction applies every
						  // time and the stored value is −atan(dy/dx): a 45° segment gives −π/4, a
						  // horizontal one 0 and a vertical one −π/2.
						  if (this.textRot[textCount-1] > Math.PI/4)
							  this.textRot[textCount-1] -= Math.PI;
						  max = d;
					  }
				  }
			  }
			  // The slot opened at the subpart's first segment is given back when no segment
			  // qualified; a subpart with no segment opened none.
			  if (!found && counted) textCount--;
		  }
      }
	  else if (this.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
	  {
		  // Polygons get one label per ring whose bounding box does not lie inside that of an
		  // earlier labelled ring; minX to maxY at index textCount hold the current ring's box
		  // until the ring is accepted. A ring ends at a vertex equal to its first vertex or at
		  // the last point.
		  double startX = 0, startY = 0;
		// look for next ring
		  boolean nextRingStart = true;
		  double minX[] = new double[MAX_TEXT_POINTS];
		  double minY[] = new double[MAX_TEXT_POINTS];
		  double maxX[] = new double[MAX_TEXT_POINTS];
		  double maxY[] = new double[MAX_TEXT_POINTS];
		  double startXY[] = new double[2];
		  double textXY[] = new double[2];
		  double rect[] = new double[4];
		  int startRing = 0;
		  for (i=0;i<this.NumOfPoints && textCount < MAX_TEXT_POINTS;i++)
		  {
			if (nextRingStart)
		    {
				startRing = i;
				startXY[0] = 0;
				startXY[1] = 0;
				startX = this.GetX(i);
				startY = this.GetY(i);
		      nextRingStart = false;
		      minX[textCount] = startX;
		      minY[textCount] = startY;
		      maxX[textCount] = startX;
		      maxY[textCount] = startY;
		    }
			else
			{
				double testX = this.GetX(i),
					   testY = this.GetY(i);
		      // compute rect
		      if (testX < minX[textCount]) minX[textCount] = testX;
		      if (testY < minY[textCount]) minY[textCount] = testY;
		      if (testX > maxX[textCount]) maxX[textCount] = testX;
		      if (testY > maxY[textCount]) maxY[textCount] = testY;
			  if ((testX == startX && testY == startY) || (i == this.NumOfPoints - 1))
			  {
			      nextRingStart = true;
			  }
			}
			if (nextRingStart)
			{
				// A ring whose box lies within an earlier labelled ring's box, such as a hole,
				// gets no label, and the next ring reuses its slot.
				boolean isClosedRing = false;
				for (j=0;j<textCount;j++)
				{
					if (minX[textCount] >= minX[j] &&
						minY[textCount] >= minY[j] &&
						maxX[textCount] <= maxX[j] &&
						maxY[textCount] <= maxY[j])
					{ 	
						isClosedRing = true;
					}
				}
				if (!isClosedRing)
				{
				  // mean point for rectangle
				  textXY[0] = (minX[textCount] + maxX[textCount])/(double)2;
				  textXY[1] = (minY[textCount] + maxY[textCount])/(double)2;
				  // to initialize content
				  rect[0] = minX[textCount]; rect[1] = minY[textCount];
				  // The box, clamped into win when a window is given, is the search area for a
				  // point inside the ring; i − startRing leaves out the closing vertex, and
				  // isInternal's wrap from the last point back to the first supplies that edge.
				  rect[2] = maxX[textCount]; rect[3] = maxY[textCount];
				  // try to fit rectangle around mean point
				  if (win != null)
				  {
					  // limit by visible window - limit extent to window before
					  if (rect[0] < win[0]) rect[0] = win[0];
					  if (rect[1] < win[1]) rect[1] = win[1];
					  if (rect[2] < win[0]) rect[2] = win[0];
					  if (rect[3] < win[1]) rect[3] = win[1];
					  if (rect[0] > win[2]) rect[0] = win[2];
					  if (rect[1] > win[3]) rect[1] = win[3];
					  if (rect[2] > win[2]) rect[2] = win[2];
					  if (rect[3] > win[3]) rect[3] = win[3];  
				  }
				  // fit rectangle around polygon using given point as middlepoint
				  boolean posFound = fitTextBox(startXY, rect, this.Coords, startRing, i-startRing, (rect[2]+rect[0])/2, (rect[3]+rect[1])/2, 0);
				  // When no point inside the ring is found, the label goes to the centre of the
				  // ring's unclamped box.
				  if (!posFound)
				  {
				  // mean point
					  startXY[0] = textXY[0];
					  startXY[1] = textXY[1];
				  }

				  this.textX[textCount] = startXY[0];				  
				  this.textY[textCount] = startXY[1];
				  this.textRot[textCount] = 0;
				  // Once counted, the anchor is taken back if it lies outside win.
				  if (textCount < MAX_TEXT_POINTS) textCount += 1;
				  if (win != null)
				  {
				  if (this.textX[textCount-1] < win[0] || this.textX[textCount-1] > win[2] ||
					   this.textY[textCount-1] < win[1] || this.textY[textCount-1] > win[3])
					  this.textCount--;
				  }
				}
			}
		  }
	  }
	  else
	  {
	      // (centroid for points)
		  textCount = 1;
		  // Other types get one label at the centre of the stored bounding box, which
		  // computeBounds updates only when GetSDAString runs.
		  this.textX[0] = (this.xmin + this.xmax)/(double)2;
		  this.textY[0] = (this.ymin + this.ymax)/(double)2;
		  this.textRot[0] = 0;
		  if (win != null)
			  if (this.textX[textCount-1] < win[0] || this.textX[textCount-1] > win[2] ||
			      this.textY[textCount-1] < win[1] || this.textY[textCount-1] > win[3])
				  this.textCount--;
	  }
	  return textCount;
  }
  
  /**
   * Searches for a point inside the ring of length points that starts at point first. It tests (x,
   * y), the centre of rect, then recurses into the four quarters of rect in turn, each quarter
   * with its own centre. Levels 0 to 3 are tried, for at most 1 + 4 + 16 + 64 = 85 tests, and XY
   * is written only on success. Rect 0..8 by 0..4 has centre (4,2) and first-quarter centre (2,1).
   */
  private static boolean fitTextBox(double[] XY, double[] rect, double[] coords, int first, int length, double x, double y, int level)
  {
	boolean test;
	double hd = rect[2]-rect[0],
	       hv = rect[3]-rect[1];
	if (level > 3) return false;
	// test center point of rect
	test = isInternal(coords, first, length, x, y);
	if (test)
	{
		XY[0] = x;
		XY[1] = y;
	}
	// test upper left rectangle
	if (!test)
	{
		test = fitTextBox(XY, new double[] {rect[0],rect[1],rect[2]-hd/2,rect[3]-hv/2}, coords, first, length,
				x-hd/4,y-hv/4,level+1);
	}
	// test upper right rectangle
	if (!test)
	{
		test = fitTextBox(XY, new double[] {rect[0]+hd/2,rect[1],rect[2],rect[3]-hv/2}, coords, first, length,
				x+hd/4,y-hv/4,level+1);
	}
	// test lower left rectangle
	if (!test)
	{
		test = fitTextBox(XY, new double[] {rect[0],rect[1]+hv/2,rect[2]-hd/2,rect[3]}, coords, first, length,
				x-hd/4,y+hv/4,level+1);
	}
	// test lower right rectangle
	if (!test)
	{
		test = fitTextBox(XY, new double[] {rect[0]+hd/2,rect[1]+hv/2,rect[2],rect[3]}, coords, first, length,
				x+hd/4,y+hv/4,level+1);
	}
	return test;
  }
  
  /**
   * Even-odd test of (x, y) against the ring of length points that starts at point first in an
   * interleaved array. A ray from (x, y) towards +x is crossed by each edge whose ends straddle y
   * and whose crossing lies right of x, and each crossing flips the result. The last point joins
   * back to the first.
   */
  public static boolean isInternal(double[] array, int first, int length, double x, double y)
  {
    boolean result = false;
    int nextRingStart = first*2;
    for (int j = first*2;j/2 < first+length;j += 2)
    {
      int k = j+2;
      if (k/2-first >= length) k = nextRingStart;
	  // Edges with both ends at or left of x, both at or above y, or both below y are skipped; the
	  // half-open y rule counts a vertex on the ray once and excludes horizontal edges, so the
	  // division below never has a zero denominator.
	  if (((array[j] <= x) && (array[k] <= x)) ||
	    	  ((array[j+1] >= y) && (array[k+1] >= y)) ||
	    	  ((array[j+1] < y) && (array[k+1] < y)) )
	    	  continue;

	      // x-coordinate where the edge meets the horizontal line through y. For square (0,0),
	      // (2,0), (2,2), (0,2) and point (1,1), the edge from (2,0) to (2,2) crosses at x 2 > 1,
	      // one flip, so the point is inside.
	      if ( (y - array[j+1])*(array[k] - array[j])/(array[k+1] - array[j+1]) + array[j] > x)
	      {
	    	  if (result)
	    		  result = false;
	    	  else
	    		  result = true;
	      }
    }
    return result;
  }  
  
  /**
   * Tests whether this shape lies within snapRadius of selShape using the SpatialTest check for
   * their pair of types: point to point, point to edges in either role, or edges to edges. The
   * first check that holds decides, and any other type pair gives false.
   */
  public boolean isSelectedEntity(MemShape selShape, double snapRadius)
  {
    boolean result = false;
	if (!result && (this.Type == MemShape.MEM_SHAPE_TYPE_POINT) && 
		(selShape.Type == MemShape.MEM_SHAPE_TYPE_POINT))
	  result = SpatialTest.pointsNearPoints(selShape, this, snapRadius);
	if (!result && ((this.Type == MemShape.MEM_SHAPE_TYPE_ARC) ||
				    (this.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)) && 
	    (selShape.Type == MemShape.MEM_SHAPE_TYPE_POINT))
	  result = SpatialTest.pointsNearEdges(selShape, this, snapRadius);
	if (!result && ((selShape.Type == MemShape.MEM_SHAPE_TYPE_ARC) ||
				    (selShape.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)) && 
	    (this.Type == MemShape.MEM_SHAPE_TYPE_POINT))
	  result = SpatialTest.pointsNearEdges(this, selShape, snapRadius);
	if (!result && ((selShape.Type == MemShape.MEM_SHAPE_TYPE_ARC) ||
		        (selShape.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)) &&
		    ((this.Type == MemShape.MEM_SHAPE_TYPE_ARC) ||
			(this.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)))
	  result = SpatialTest.edgesNearEdges(selShape, this, snapRadius);
	return result;
  }
  
  /**
   * Hit test at (x, y): a polygon is hit when the point lies inside it, without using e; a
   * polyline is hit when the point is within e of a segment; other shapes are hit when a vertex
   * lies closer than e on both axes.
   */
  public boolean IsPickedEntity(double x, double y, double e)
  {
	int i, j, k;
    boolean result = false;
    // Same crossing-parity test as isInternal, run over all rings at once; here i, k and
    // nextRingStart index Coords directly and so step by 2, and the edge leaving a ring's closing
    // vertex is skipped, so no edge joins two rings.
    if( Type == MemShape.MEM_SHAPE_TYPE_POLYGON && NumOfPoints > 1 )
    {
	  int count = 0;
	  double lX = x, lY = y;
	  int nextRingStart = 0;
	  for (i=0;i/2<this.NumOfPoints;i+=2)
	  {
		k = i+2;
		if (k/2>=this.NumOfPoints) k=nextRingStart;
		if ((i > nextRingStart) && 
			(this.Coords[i] == this.Coords[nextRingStart]) &&
			(this.Coords[i+1] == this.Coords[nextRingStart+1]) )
	    {
	    	nextRingStart = i+2;
	    } 
		else
		{
			// point vertical to line segment not in range of y
		    if (((this.Coords[i] <= lX) && (this.Coords[k] <= lX)) ||
		    	((this.Coords[i+1] >= lY) && (this.Coords[k+1] >= lY)) ||
		    	((this.Coords[i+1] < lY) && (this.Coords[k+1] < lY)) )
		    	continue;

		      if ( (lY - this.Coords[i+1])*(this.Coords[k] - this.Coords[i])/(this.Coords[k+1] - this.Coords[i+1]) + this.Coords[i] > lX)
		      {
		    	  if (count != 0) count = 0;
		    	  else count = 1;
		      }
		}
	  }
	  if (count != 0) result = true;
    }
    else if( Type == MemShape.MEM_SHAPE_TYPE_ARC && NumOfPoints > 1 )
    {
      // A segment is tested only when the point lies inside the segment's bounding box grown by e;
      // inside that box, an axis-parallel segment counts as a hit straight away.
      double lX = x, lY = y;
      for (i = 0; i < NumOfSubParts; i++)
      {
        int startIndex = SubPartOffset[i];
        int endIndex = NumOfPoints - 1;
        if (i < this.NumOfSubParts - 1) endIndex = SubPartOffset[i + 1] - 1;
        for (j = startIndex + 1; j <= endIndex; j++)
        {
          double ax, ay, bx, by;
          ax = this.Coords[(j - 1) * 2];
          ay = this.Coords[(j - 1) * 2 + 1];
          bx = this.Coords[(j - 0) * 2];
          by = this.Coords[(j - 0) * 2 + 1];
          // test if point is in range of the segment's bounding box
          if ((lX < ((ax < bx)?ax:bx) - e) || (lX > ((ax > bx)?ax:bx) + e) ||
        	  (lY < ((ay < by)?ay:by) - e) || (lY > ((ay > by)?ay:by) + e))
        	  continue;
          // horizontal or vertical segment
          if ((ax == bx) || (ay == by))
          {
        	  result = true;
        	  continue;
          }
          // Otherwise the point hits when its vertical offset from the segment's line, or its
          // horizontal one, is at most e. For segment (0,0) to (10,10), point (5,5.5) and e 1, the
          // vertical offset is 5 − 5.5 = −0.5, a hit.
          double deltaX = (bx - ax);

          // vertical distance from segment line
          double xp = (by - ay)*(lX - ax) / deltaX + (ay - lY);
          if( Math.abs( xp ) <= e )
          {
            result = true;
          }
          else
          {
            // horizontal distance from segment line
            double yp = (bx - ax)*(lY - ay) / (by - ay) + (ax - lX);
            if( Math.abs( yp ) <= e )
            {
                result = true;
            }
          }	
        }
      }
    }
    else
    {
      // Both axis differences must be below e, which makes a square window rather than a circle.
      for( i=0; i<NumOfPoints && !result; i++ )
      {
        double lX = Coords[ i*2 ];
        double lY = Coords[ i*2 + 1 ];
        if( Math.abs( x - lX ) < e && Math.abs(y - lY) < e)
          result = true;
      }
    }
    return result;
  }
  
  /**
   * Polygon area by the trapezoid sum (x_j − x_{j−1})·(y_j + y_{j−1})/2 over each ring, returned
   * as an absolute value; other types give 0. Rings of the same orientation add and opposite ones
   * subtract, so a hole reduces the area only when it is wound against its outer ring.
   */
  public double getArea()
  {
	  double val = 0.0;
	  if (this.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
	  {
			// add area of all polygons and substract areas of holes
			int nextRingStart = 0;
			double upper, lower, add, width;
			// j runs up to NumOfPoints so that an open last ring gets its closing edge, with start
			// then set to the ring's first point; a point equal to the ring start closes the ring,
			// and the next ring starts after it. (0,0), (1,0), (1,1), (0,1), (0,0) sums to −1,
			// giving area 1.
			for (int j=0;j<=NumOfPoints;j++)
			{
				if (j > nextRingStart)
				{
					int start = (j>=NumOfPoints)?nextRingStart:j;
					int end = j - 1;
					width = Math.abs(this.GetX(end)-this.GetX(start));
					upper = this.GetY(end);
					lower = this.GetY(start);
					add = (upper+lower)*width/2;
					// Adding when x grows and subtracting otherwise reproduces the signed (x_j −
					// x_{j−1}) factor from the width's absolute value.
					if (this.GetX(start)>this.GetX(end)) val += add;
					else val -= add;
					
					if (this.GetX(start) == this.GetX(nextRingStart) &&
						this.GetY(start) == this.GetY(nextRingStart))
					{
						nextRingStart = j + 1;
					}
				}
			}
	  }
	  return Math.abs(val);
  }

  /**
   * Sum of segment lengths. Polylines skip the step from one subpart's last point to the next
   * subpart's first point, found through the counter j, which walks SubPartOffset from entry 1 in
   * ascending order. Polygons walk their rings as getArea does.
   */
  public double getLength(boolean isClosedPolygon)
  {
	  double val = 0.0;
	  int i,j;
	  if (this.Type == MemShape.MEM_SHAPE_TYPE_ARC)
	  {
		  // cartesian distance between each adjacent point of a subpart; j is the next subpart
		  for (i=1,j=1;i<NumOfPoints;i++)
		  {
			  // Offsets [0, 3] with 5 points sum the steps 0–1, 1–2 and 3–4, but not 2–3.
			  if (j < NumOfSubParts && SubPartOffset[j] == i) j++;
			  else val += Math.sqrt((this.GetX(i)-this.GetX(i-1))*(this.GetX(i)-this.GetX(i-1))+
	                           (this.GetY(i)-this.GetY(i-1))*(this.GetY(i)-this.GetY(i-1)));
		  }
	  }
	  else if (this.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
	  {
		  // cartesian distance of polygon rings
			int nextRingStart = 0;
			// With isClosedPolygon false, the loop stops at the last point, so an open last ring
			// gets no closing edge; a closed ring is summed in full either way.
			for (j=0;j<=(isClosedPolygon?NumOfPoints:NumOfPoints-1);j++)
			{
				if (j > nextRingStart)
				{
					int start = (j>=NumOfPoints)?nextRingStart:j;
					int end = j - 1;
					val += Math.sqrt((this.GetX(start)-this.GetX(end))*(this.GetX(start)-this.GetX(end)) + 
									 (this.GetY(start)-this.GetY(end))*(this.GetY(start)-this.GetY(end)));
					if (this.GetX(start) == this.GetX(nextRingStart) &&
							this.GetY(start) == this.GetY(nextRingStart))
					{
						nextRingStart = j + 1;
					}
				}
			}
	  }
	  return Math.abs(val);
  }

  /**
   * Same walk as getLength, with each step measured by Geom.geoDistance in place of the planar
   * formula.
   */
  public double getGeoLength(boolean isClosedPolygon)
  {
	  double val = 0.0;
	  int i,j;
	  if (this.Type == MemShape.MEM_SHAPE_TYPE_ARC)
	  {
		  // geo distance between each adjacent point of a subpart; j is the next subpart
		  for (i=1,j=1;i<NumOfPoints;i++)
		  {
			  if (j < NumOfSubParts && SubPartOffset[j] == i) j++;
			  else val += Geom.geoDistance(this.GetX(i-1), this.GetY(i-1), this.GetX(i), this.GetY(i));
		  }
	  }
	  else if (this.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
	  {
		  // geo distance of polygon rings
			int nextRingStart = 0;
			for (j=0;j<=(isClosedPolygon?NumOfPoints:NumOfPoints-1);j++)
			{
				if (j > nextRingStart)
				{
					int start = (j>=NumOfPoints)?nextRingStart:j;
					int end = j - 1;
					val += Geom.geoDistance(this.GetX(end), this.GetY(end), this.GetX(start), this.GetY(start));
					if (this.GetX(start) == this.GetX(nextRingStart) &&
							this.GetY(start) == this.GetY(nextRingStart))
					{
						nextRingStart = j + 1;
					}
				}
			}
	  }
	  return Math.abs(val);
  }
  
}
