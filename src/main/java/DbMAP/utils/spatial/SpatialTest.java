package DbMAP.utils.spatial;

import DbMAP.utils.MemShape;

public class SpatialTest
{
	/**
	 * Straight-line distance, e.g. (0,0) to (3,4) gives 5.
	 */
	public static double distance(double x1, double y1, double x2, double y2)
	{
	    return Math.sqrt( 
	    		     (x1-x2) * (x1-x2) + (y1-y2)*(y1-y2)
	    );	
	}

	/**
	 * Returns the shortest distance from the point to the closed segment: to the perpendicular
	 * foot if it falls on the segment, otherwise to the nearer endpoint.
	 */
	public static double distPointFromSegment(double segStartX
			, double segStartY
			, double segEndX
			, double segEndY
			, double pointX
			, double pointY)
	{
		//Calculate the point on this segment such that a ray from the supplied point 
		//travels straight out to this point and is pependicular to this segment. 
		double pointOnSegX = 0;
		double pointOnSegY = 0;

		//The segment is just a single point.
		if((segStartX == segEndX) && (segStartY == segEndY))
			return distance(pointX, pointY, segStartX, segStartY); 

		//Vertical and horizontal segments are handled separately so the slope is never zero or infinite.
		if((segStartX == segEndX) && (segStartY == segEndY))
		{
			pointOnSegX = segStartX;
			pointOnSegY = segStartY;
		}
		else if(segStartX == segEndX)
		{
			pointOnSegX = segStartX;
			pointOnSegY = pointY;
		}
		else if(segStartY == segEndY)
		{
			pointOnSegX = pointX;
			pointOnSegY = segStartY;	
		}	
		else
		{
			// Neither difference is zero in this branch, so m is finite and nonzero and dividing
			// by m below is safe.
			double m = (segEndY - segStartY) / (segEndX - segStartX);
			// Where the segment's line meets the perpendicular through the point. Example: segment
			// (0,0)-(2,2), point (2,0): m=1, x=(0-0+0+2)/2=1, y=0-(1-2)/1=1, so the foot is (1,1)
			// and the distance is sqrt 2.
			pointOnSegX = (pointY - segStartY + (m * segStartX) + (pointX / m)) / (m + (1 / m));
			pointOnSegY = pointY - ((pointOnSegX - pointX) / m);
		}

		//use endpoints of segment for distance
		if(((pointOnSegX < ((segStartX < segEndX) ? segStartX : segEndX)) ||
				(pointOnSegX > ((segStartX > segEndX) ? segStartX : segEndX)) ||
				(pointOnSegY < ((segStartY < segEndY) ? segStartY : segEndY)) ||
				(pointOnSegY > ((segStartY > segEndY) ? segStartY : segEndY))))
		{	
			// The foot lies on the segment's line, so being outside the bounding box means it is
			// past one end; the nearer endpoint is then the closest point.
			double distToStart = distance(pointX, pointY, segStartX, segStartY);
			double distToEnd = distance(pointX, pointY, segEndX, segEndY);
			return ((distToStart < distToEnd) ? distToStart : distToEnd);
		}

		return distance(pointX, pointY, pointOnSegX, pointOnSegY);
	}


	/**
	 * True on the first vertex pair within dist (inclusive); false when either shape has no
	 * points. Cost is NumOfPoints of shape1 times that of shape2.
	 */
	public static boolean pointsNearPoints(MemShape shape1, MemShape shape2, double dist)
	{
		for(int i = 0; i < shape1.NumOfPoints; i++)
		{
			for(int j = 0; j < shape2.NumOfPoints; j++)
			{
				if(distance(shape1.GetX(i), shape1.GetY(i), shape2.GetX(j), shape2.GetY(j))
						<= dist)
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True if some vertex of shape1 is within dist of an edge of shape2, or, for Type 3, lies
	 * inside shape2 by even-odd ray casting.
	 */
	public static boolean pointsNearEdges(MemShape shape1, MemShape shape2, double dist)
	{
		//Determine if any of the points in shape1 are near edges in shape2.
		for(int i = 0; i < shape1.NumOfPoints; i++)
		{
			// Parity is kept per point across all rings, so a point inside two rings, such as a
			// hole in an outer ring, counts as outside.
			int parity = 0;
			double pointX = shape1.GetX(i);
			double pointY = shape1.GetY(i);

			//Shapes of type 2 can have multiple sub parts.
			int numOfSubParts = 1;
			if(shape2.Type == MemShape.MEM_SHAPE_TYPE_ARC)
				numOfSubParts = shape2.NumOfSubParts;

			for(int j = 0, startOffset = 0, endOffset = 0; j < numOfSubParts; j++)
			{
				startOffset = endOffset;
				endOffset = shape2.NumOfPoints;
				if(shape2.Type == MemShape.MEM_SHAPE_TYPE_ARC && j < (numOfSubParts - 1))
					endOffset = shape2.SubPartOffset[j+1];

				// Starting at startOffset+1 means no segment joins the last point of one part to
				// the first point of the next.
				for(int k = 1 + startOffset; k < endOffset; k++)
				{
					double segStartX = shape2.GetX(k - 1);
					double segStartY = shape2.GetY(k - 1);
					double segEndX = shape2.GetX(k);
					double segEndY = shape2.GetY(k);

					if(shape2.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
					{
						//a point equal to the start of the part closes the ring
						if(segEndX == shape2.GetX(startOffset) && segEndY == shape2.GetY(startOffset))
						{
							//end this ring here and treat the remaining points as another ring.
							endOffset = k + 1;
							// The extra pass starts a new ring at k+1; if no points remain it
							// finds no segments.
							numOfSubParts++;
						}
					}

					// A near edge returns at once, before the inside test has seen every ring.
					if(distPointFromSegment(segStartX, segStartY, segEndX, segEndY, pointX, pointY)
							<= dist)
					{
						return true;
					}

					//see if ray from the point travelling east crosses this segment
					if(shape2.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
					{
						// The half-open y test counts a vertex lying exactly on the ray's line
						// once, not twice, and ensures segEndY differs from segStartY in the
						// division below.
						if( (segStartX <= pointX && segEndX <= pointX) 
								|| (segStartY >= pointY && segEndY >= pointY)
								|| (segStartY < pointY && segEndY < pointY) )
							continue;
						else
						{
							// The x at which the segment crosses y = pointY; a crossing east
							// of the point flips parity.
							if( (pointY - segStartY) * (segEndX - segStartX) 
									/ (segEndY - segStartY) + segStartX > pointX)
							{
								if( parity != 0)
								{
									parity = 0;
								}
								else
								{
									parity = 1;
								}
							}
						}
					}
				}
			}
			//if this point is inside the polygon, return true.
			if( parity != 0)
				return true;
		}
		return false;
	}

	/**
	 * True if the segment touches or crosses any edge of shape, with parts and rings split as in
	 * pointsNearEdges.
	 */
	private static boolean segmentCrossesEdges(double segStartX, double segStartY
			, double segEndX, double segEndY 
			, MemShape shape)
	{
		//determine if any of the segments in the shape are intersected by the supplied segment

		//Shapes of type 2 can have multiple sub parts.
		int numOfSubParts = 1;
		if(shape.Type == MemShape.MEM_SHAPE_TYPE_ARC)
			numOfSubParts = shape.NumOfSubParts;

		for(int j = 0, startOffset = 0, endOffset = 0; j < numOfSubParts; j++)
		{
			startOffset = endOffset;
			endOffset = shape.NumOfPoints;
			if(shape.Type == MemShape.MEM_SHAPE_TYPE_ARC && j < (numOfSubParts - 1))
				endOffset = shape.SubPartOffset[j+1];

			for(int k = 1 + startOffset; k < endOffset; k++)
			{
				double edgeStartX = shape.GetX(k - 1);
				double edgeStartY = shape.GetY(k - 1);
				double edgeEndX = shape.GetX(k);
				double edgeEndY = shape.GetY(k);

				if(shape.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
				{
					//a point equal to the start of the part closes the ring
					if(edgeEndX == shape.GetX(startOffset) && edgeEndY == shape.GetY(startOffset))
					{
						//end this ring here and treat the remaining points as another ring.
						endOffset = k + 1;
						numOfSubParts++;
					}
				}

				if(linesIntersect(segStartX, segStartY, segEndX, segEndY
						, edgeStartX, edgeStartY, edgeEndX, edgeEndY))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * True if any edge of shape1 meets any edge of shape2; cost is edges of shape1 times edges of
	 * shape2.
	 */
	private static boolean edgesCrossEdges(MemShape shape1, MemShape shape2)
	{
		//Shapes of type 2 can have multiple sub parts.
		int numOfSubParts = 1;
		if(shape1.Type == MemShape.MEM_SHAPE_TYPE_ARC)
			numOfSubParts = shape1.NumOfSubParts;

		for(int j = 0, startOffset = 0, endOffset = 0; j < numOfSubParts; j++)
		{
			startOffset = endOffset;
			endOffset = shape1.NumOfPoints;
			if(shape1.Type == MemShape.MEM_SHAPE_TYPE_ARC && j < (numOfSubParts - 1))
				endOffset = shape1.SubPartOffset[j+1];

			for(int k = 1 + startOffset; k < endOffset; k++)
			{
				double segStartX = shape1.GetX(k - 1);
				double segStartY = shape1.GetY(k - 1);
				double segEndX = shape1.GetX(k);
				double segEndY = shape1.GetY(k);

				if(shape1.Type == MemShape.MEM_SHAPE_TYPE_POLYGON)
				{
					//a point equal to the start of the part closes the ring
					if(segEndX == shape1.GetX(startOffset) && segEndY == shape1.GetY(startOffset))
					{
						//end this ring here and treat the remaining points as another ring.
						endOffset = k + 1;
						numOfSubParts++;
					}
				}

				if(segmentCrossesEdges(segStartX, segStartY, segEndX, segEndY, shape2))
				{
					return true;
				}
			}
		}
		return false;	
	}

	/**
	 * The crossing test is still needed after the point tests: two long edges can cross in an X
	 * while every vertex is farther than dist from the other shape.
	 */
	public static boolean edgesNearEdges(MemShape shape1, MemShape shape2, double dist)
	{
		//check to see if any points in shape1 are near shape2 or 
		//if any points in shape2 are near shape1.
		if(pointsNearEdges(shape1, shape2, dist))
			return true;
		if(pointsNearEdges(shape2, shape1, dist))
			return true;

		//if we reach here then no points are near edges, next test shape1 edges cross shape2 edges.
		if(edgesCrossEdges(shape1, shape2))
			return true;

		return false;
	}

	/** Returns true if point (px,py) is on line (x1,y1) <-> (x2,y2). */
	private static boolean onSegment(double x1,double y1, double x2,double y2,
					 double px,double py)
	{
		// Assumes p already lies on the segment's line; only the range is checked, using y when
		// the segment is vertical.
		if ( x1 != x2 )
			return ((x1 <= px) && (px <= x2)) || ((x1 >= px) && (px >= x2));
		else
			return ((y1 <= py) && (py <= y2)) || ((y1 >= py) && (py >= y2));
	}

	/** Returns the cross-product of vectors u=(x2,y2)-(x1,y1) and v=(px,py)-(x1,y1).
	 *
	 * Geometrically, a positive cross-product means that vector v is to the "left" of vector u.  */
	private static double cross(double x1,double y1, double x2,double y2, double px,double py)
	{
		// Example: u=(1,0), v=(0,1) gives 1. Zero means the three points are collinear.
		return (x2-x1)*(py-y1) - (px-x1)*(y2-y1);
	}

	/** Returns 'true' if line segment <b>(x1)+(x2-x1)*t -> (y1)+(y2-y1)*t </b> intersects
	 *  line segment <b>(x3)+(x4-x3)*t -> (y3)+(y4-y3)*t </b>.
	 *
	 * Actually checks the intersection of geometric line segments, including when they just touch.  */
	public static boolean linesIntersect(double x1,double y1, double x2,double y2,
				     double x3,double y3, double x4,double y4)
	{
		// Is one of the line-segments degenerate (a single point)?
		if ( x1 == x2 && y1 == y2 )
			return false;
		// A single-point segment never counts as intersecting here, even when that point lies on
		// the other segment.
		if ( x3 == x4 && y3 == y4 )
			return false;

		double z1 = cross(x1,y1, x2,y2, x3,y3),
		       z2 = cross(x1,y1, x2,y2, x4,y4),
		       z3 = cross(x3,y3, x4,y4, x1,y1),
		       z4 = cross(x3,y3, x4,y4, x2,y2);

		// Touching and collinear cases are settled explicitly because the strict sign test at the
		// end would miss them.
		if (z1 == 0) {
			// x3,y3 lies on the line through x1,y1 and x2,y2.
			if (onSegment(x1,y1, x2,y2, x3,y3))
				return true;
			if (z2 == 0)
				return onSegment(x3,y3, x4,y4, x1,y1) || onSegment(x3,y3, x4,y4, x2,y2);
			return false;
		}
		if (z2 == 0)
			return onSegment(x1,y1, x2,y2, x4,y4);

		if (z3 == 0) {
			if (onSegment(x3,y3, x4,y4, x1,y1))
				return true;
			if (z4 == 0)
				return onSegment(x1,y1, x2,y2, x3,y3) || onSegment(x1,y1, x2,y2, x4,y4);
			return false;
		}
		if (z4 == 0)
			return onSegment(x3,y3, x4,y4, x2,y2);

		// ^ binds tighter than &&, so this requires both pairs of endpoints to lie strictly on
		// opposite sides.
		return (z1 > 0) ^ (z2 > 0) &&  (z3 > 0) ^ (z4 > 0);
	}
}
