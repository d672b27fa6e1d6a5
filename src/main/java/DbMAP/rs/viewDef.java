/*
 * Converts between world coordinates and the pixels of a width×height view, defined by a centre
 * point and a scale in pixels per unit, with y flipped. setView fits a rectangle, pan and zoom
 * move or rescale it, and isValid stays false until the scale is positive.
 */
package DbMAP.rs;

public class viewDef {
	private double scale;
	private double centerX;
	private double centerY;
	private int width;
	private int height;

	public viewDef() {
		scale = 0.0;
	}
	
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
	
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
	
	public boolean isValid() {
		return (scale>0);
	}

	public viewRect getMbr() {
		return new viewRect(getXMin(), getYMin(), getXMax(), getYMax());
	}

	public double[] getCenter() {
		double[] centerCoord = new double[2];
		centerCoord[0] = centerX;
		centerCoord[1] = centerY;
		return centerCoord;
	}
	

    /**
     * With width 200, scale 2 and centerX 100, pixel 0 maps to (0-100)/2+100 = 50.
     */
    public double CalcolaX(int dx) {
        return (dx - width / 2.0) / scale + centerX;
    }
    
    public double CalcolaY(int dy) {
    	double y = (dy - height /2.0) / scale;
    	y = centerY - y;
        return y;
    }
    
    /**
     * Inverse of CalcolaX; adding 0.5 before the int cast rounds non-negative results to the
     * nearest pixel.
     */
    public int InvCalcolaX(double x) {
    	return (int) (((x - centerX) * scale + width/2.0) + 0.5);
    }

    public int InvCalcolaY(double y) {
    	return (int) (-((y - centerY) * scale) + height/2.0 + 0.5);
    }
	
    public double getXMin() {
		return CalcolaX(0);
	}

    public double getYMax() {
		return CalcolaY(0);
	}
    
    public double getXMax() {
		return CalcolaX(width);
	}

    public double getYMin() {
		return CalcolaY(height);
	}

    public void setView(viewDef def) {
    	this.centerX=def.centerX;
    	this.centerY=def.centerY;
    	this.scale=def.scale;
    }

    
    /**
     * Centres on the rectangle and takes the smaller of the two axis scales so that all of it
     * fits. A 400×200 view and a 100×100 rectangle give min(4, 2) = 2. Sizes under 10 count as
     * 200, and a rectangle with zero width or height leaves the view unchanged.
     */
    public void setView(double xmin, double ymin, double xmax, double ymax) {

    	double xlen = Math.abs(xmax-xmin);
    	double ylen = Math.abs(ymax-ymin);
    
    	if ( (xlen > 0) && (ylen > 0) ) {
    		double viewWidth = this.width;
    		double viewHeight = this.height;
    		
    		if (viewWidth < 10) viewWidth = 200;
    		if (viewHeight < 10) viewHeight = 200;
    		
    		this.centerX = (xmin + xmax) / 2.0;
    		this.centerY = (ymin + ymax) / 2.0;
    		this.scale = Math.min((viewWidth/xlen), (viewHeight/ylen));
    	}

    }

    public void panPixel(int dx,int dy) {
    	centerX += (dx/scale);
    	centerY -= (dy/scale);
    }
    
    public void panTo(double x,double y) {
    	centerX = x;
    	centerY = y;
    }

    public void zoomIn(double x,double y) {
    	panTo(x,y);
    	scale = scale * 2;
    }

    public void zoomOut(double x,double y) {
    	panTo(x,y);
    	scale = scale / 2;
    }
    
    public void zoomIn() {
    	scale = scale * 2;
    }

    public void zoomOut() {
    	scale = scale / 2;
    }
    
    public void setUnitPerPixel(double uxPix) {
    	scale = 1/uxPix;
    }

	public double pixelPerUnit() {
		return scale;
	}
	
	/**
	 * Infinite while scale is 0.
	 */
	public double unitPerPixel() {
		return 1/scale;
	}

}
