/*
 * Holds a map rectangle as four doubles, in the order xmin, ymin, xmax, ymax, plus an SRS name
 * that defaults to "none". The no-argument form starts at all zeros. The setters do not check that
 * min stays below max.
 */
package DbMAP.wms;

public class WMSenvelope {
	double bounds[] = {0,0,0,0};
	String SRS = "none";
	public WMSenvelope() {
		;
	}
	
	public WMSenvelope(String ASRS,double amx,double amy,double aMX,double aMY) {
		SRS = ASRS;
		bounds[0] = amx;
		bounds[1] = amy;
		bounds[2] = aMX;
		bounds[3] = aMY;
	}
	
	public String getSRS() {
		return SRS;
	}
	
	public void setSRS(String aSRS) {
		SRS = aSRS;
	}
		
	public double getXMin() {
		return bounds[0];
	}
	public double getYMin() {
		return bounds[1];
	}
	public double getXMax() {
		return bounds[2];
	}
	public double getYMax() {
		return bounds[3];
	}
		
	public void setXMin(double ad) {
		bounds[0] = ad;
	}
	public void setYMin(double ad) {
		bounds[1] = ad;
	}
	public void setXMax(double ad) {
		bounds[2] = ad;
	}
	public void setYMax(double ad) {
		bounds[3] = ad;
	}	
}
