/*
 * An axis-aligned world rectangle. The constructor sorts the coordinates so that min ≤ max
 * whatever order the arguments come in.
 */
package DbMAP.rs;

public class viewRect {
	private double[] coord = new double[4];
	
	public viewRect(double xmin, double ymin, double xmax, double ymax) {
		this.coord[0] = (xmin<xmax)?xmin:xmax;
		this.coord[1] = (ymin<ymax)?ymin:ymax;
		this.coord[2] = (xmin>xmax)?xmin:xmax;
		this.coord[3] = (ymin>ymax)?ymin:ymax;
	}

	public double getXMin() {
		return coord[0];
	}

	public double getYMin() {
		return coord[1];
	}

	public double getXMax() {
		return coord[2];
	}

	public double getYMax() {
		return coord[3];
	}
	
	/**
	 * (0,0,10,10) meets (5,5,20,20) in (5,5,10,10). Rectangles that only touch, such as
	 * (10,0,20,10), give null, because zero area counts as no overlap.
	 */
	public viewRect intersectWith(viewRect rect) {
		double[] intCoord = new double[4];
		intCoord[0] = rect.getXMin()>this.getXMin()?rect.getXMin():this.getXMin();
		intCoord[1] = rect.getYMin()>this.getYMin()?rect.getYMin():this.getYMin();
		intCoord[2] = rect.getXMax()<this.getXMax()?rect.getXMax():this.getXMax();
		intCoord[3] = rect.getYMax()<this.getYMax()?rect.getYMax():this.getYMax();
		if (intCoord[0]>=intCoord[2]) intCoord = null;
		else if (intCoord[1]>=intCoord[3]) intCoord = null;
		if (intCoord!=null)	return new viewRect(intCoord[0], intCoord[1], intCoord[2], intCoord[3]);
		return null;
	}
	
	/**
	 * Returns the bounding box of both rectangles. It is null only when the box has zero width or
	 * height, such as two identical degenerate rectangles.
	 */
	public viewRect mergeWith(viewRect rect) {
		double[] mergedCoord = new double[4];
		mergedCoord[0] = rect.getXMin()<this.getXMin()?rect.getXMin():this.getXMin();
		mergedCoord[1] = rect.getYMin()<this.getYMin()?rect.getYMin():this.getYMin();
		mergedCoord[2] = rect.getXMax()>this.getXMax()?rect.getXMax():this.getXMax();
		mergedCoord[3] = rect.getYMax()>this.getYMax()?rect.getYMax():this.getYMax();
		if (mergedCoord[0]>=mergedCoord[2]) mergedCoord = null;
		else if (mergedCoord[1]>=mergedCoord[3]) mergedCoord = null;
		if (mergedCoord!=null)	return new viewRect(mergedCoord[0], mergedCoord[1], mergedCoord[2], mergedCoord[3]);
		return null;
	}
	
	/**
	 * Edges count as inside, so a rectangle contains itself.
	 */
	public boolean contains(viewRect rect) {
		if ((rect.getXMin()<this.getXMin()) ||
				(rect.getYMin()<this.getYMin()) ||
				(rect.getXMax()>this.getXMax()) ||
				(rect.getYMax()>this.getYMax()))
			return false;
		return true;
	}
}
