/*
 * Draws a tiled, multi-level raster into an off-screen image and copies that image onto a caller's
 * Graphics. The constructor reads the tile parameters from a properties resource at the base URL.
 * render keeps the current view and buffer; when a request needs new pixels, it rebuilds the
 * buffer from the old one and calls drawTiles, which picks a level and fetches each visible tile
 * through loadTile. Tiles that arrive later come back through imageUpdate, which redraws them
 * using the tileViews map and notifies listeners. The methods that change the buffer, the view or
 * tileViews are synchronized on the instance.
 */
package DbMAP.rs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

public class rsCanvas implements ImageObserver {
	private Image loadedImage;
	private viewDef view = new viewDef();
	private rsParams params;
	private String baseUrl;
	private Component component;
	private URLConnection connection;
	/**
	 * Maps each requested tile Image to the viewDef of its world extent. drawTiles clears it on
	 * each pass, and updateTile reads it when pixels arrive.
	 */
	private Hashtable tileViews = new Hashtable();
	private Vector listeners = new Vector();

	// VERSIONE JAVA
	static int javaVersionNumber = 0;

	/**
	 * A baseUrl ending in "/" is treated as a directory, and its RS.properties is read; any other
	 * baseUrl is fetched itself as the properties source. The stream is closed in finally even
	 * when parsing throws.
	 */
	public rsCanvas(Component comp, String baseUrl)
			throws IOException, FileNotFoundException {
		this.component = comp;
		this.baseUrl = baseUrl;
		if (this.baseUrl.endsWith("/")) {
			this.connection = new URL("" + baseUrl + "RS.properties")
					.openConnection();
		} else
			this.connection = new URL(baseUrl).openConnection();
		InputStream is = connection.getInputStream();
		try {
			params = new rsParams(is);
		} finally {
			is.close();
		}
	}

	public void addRsCanvasListener(rsCanvasListener element) {
		listeners.addElement(element);
	}

	/**
	 * The full-resolution raster starts at (XTL, YTL) and spans WIDTH*PIXELX by HEIGHT*PIXELY;
	 * viewRect reorders the corners, so a negative PIXELY still gives min below max.
	 */
	public viewRect getRsExtent() {
		return new viewRect(params.XTL, params.YTL, params.XTL
				+ (params.PIXELX * params.WIDTH), params.YTL
				+ (params.PIXELY * params.HEIGHT));
	}

	/**
	 * Doubles the base pixel size while the doubled size stays at or below the view's units per
	 * pixel, for at most LEVELS-1 doublings. With PIXELX 1, a view at 5 units/pixel and LEVELS 4,
	 * qx goes 1→2→4 and stops because 8>5, so it returns 4; drawTiles uses the same rule.
	 */
	public double getOptimalUnitsPerPixel(viewDef v) {
		double qx = params.PIXELX;
		double qy = params.PIXELY;
		for (int i = 0; i < params.LEVELS - 1; i++) {
			if ((qx * 2) > v.unitPerPixel()) {
				break;
			} else {
				qx = qx * 2;
				qy = qy * 2;
			}
		}
		return qx;
	}

	public Image getLoadedImage() {
		return loadedImage;
	}

	private synchronized void drawTiles(boolean wait, Graphics g, viewDef refreshDef) throws MalformedURLException {
		int k;
		double qx = params.PIXELX;
		double qy = params.PIXELY;
		// k ends as the number of doublings and becomes the level index in the tile URLs.
		for (k = 0; k < params.LEVELS - 1; k++) {
			if ((qx * 2) > view.unitPerPixel()) {
				break;
			} else {
				qx = qx * 2;
				qy = qy * 2;
			}
		}

		viewRect rsExtent = new viewRect(params.XTL, params.YTL, params.XTL
				+ (params.PIXELX * params.WIDTH), params.YTL
				+ (params.PIXELY * params.HEIGHT));
		// Tiles per axis is the extent divided by one tile's world width (qx*CELLSIZE), rounded
		// up. With WIDTH 1000, PIXELX 1, qx 4 and CELLSIZE 256: 1000/4/256≈0.98, which gives 1
		// column.
		double xtiles = (rsExtent.getXMax() - rsExtent.getXMin()) / qx
				/ params.CELLSIZE;
		double ytiles = (rsExtent.getYMax() - rsExtent.getYMin()) / qy
				/ params.CELLSIZE;
		int mx = (int) (Math.ceil(Math.abs(xtiles)));
		int my = (int) (Math.ceil(Math.abs(ytiles)));
		tileViews.clear();
		int i, j;
		Graphics bufferGraphics = loadedImage.getGraphics();
		for (i = 0; i < mx; i++) {
			for (j = 0; j < my; j++) {
				viewDef drawingDef = new viewDef();
				drawingDef.setSize(params.CELLSIZE, params.CELLSIZE);
				// Tile (i, j) covers CELLSIZE*qx world units per column and CELLSIZE*qy per row,
				// offset from XTL and YTL.
				drawingDef.setView(params.XTL + (params.CELLSIZE * qx * i),
						params.YTL + (params.CELLSIZE * qy * j), params.XTL
								+ (params.CELLSIZE * qx * (i + 1)), params.YTL
								+ (params.CELLSIZE * qy * (j + 1)));
				// Only tiles that overlap the current view are fetched.
				if (drawingDef.getMbr().intersectWith(view.getMbr()) != null) {
					// When getVersion() is below 13, a "Loading" banner is painted because
					// loadTile will block.
					if ((g != null) && (refreshDef != null)
							&& (getVersion() < 13)) {
						g.setColor(Color.red);
						g.fill3DRect(1, 1, refreshDef.getWidth() - 2, 20, true);
						g.setColor(Color.white);
						g.setFont(new Font("Default", Font.PLAIN, 12));
						g.drawString("Loading... wait", 10, 16);
					}
					// A tile is null only when a blocking load reported an error. Each tile is
					// registered in tileViews before it is drawn, so later imageUpdate calls can
					// find its extent.
					Image tile = loadTile(wait, k, i, j);
					if (tile != null) {
						tileViews.put(tile, drawingDef);
						drawTile(bufferGraphics, tile, drawingDef, view,
								Color.blue, this);
					}
					// The buffer is copied to the screen after each visible tile, so the display
					// fills in progressively.
					if ((g != null) && (refreshDef != null))
						drawAndNotify(g, refreshDef);
				}
			}
		}
		bufferGraphics.dispose();
	}

	/**
	 * A directory base yields "k/i_j.jpg". Any other base gets level, column and row query
	 * parameters, joined with "&" if it already has a "?".
	 */
	private Image loadTile(boolean wait, int k, int i, int j)
			throws MalformedURLException {
		String imageUrl = "";
		if (baseUrl.endsWith("/")) {
			imageUrl = new StringBuffer(baseUrl)
					.append(String.valueOf(k)).append("/").append(
							String.valueOf(i)).append("_").append(
							String.valueOf(j)).append(".jpg").toString();
		} else {
			if (baseUrl.indexOf("?") >= 0) {
				imageUrl = new StringBuffer(baseUrl)
						.append("&level=").append(String.valueOf(k))
						.append("&column=").append(String.valueOf(i)).append(
								"&row=").append(String.valueOf(j)).toString();
			} else {
				imageUrl = new StringBuffer(baseUrl)
						.append("?level=").append(String.valueOf(k)).append(
								"&column=").append(String.valueOf(i)).append(
								"&row=").append(String.valueOf(j)).toString();
			}
		}
		Image tile = Toolkit.getDefaultToolkit().getImage(new URL(imageUrl));
		// Blocks on a MediaTracker when wait is set or getVersion() is below 13; an interruption
		// ends the wait silently. Otherwise the image may still be loading, and its pixels reach
		// imageUpdate later.
		if (wait || (getVersion() < 13)) {
			MediaTracker tracker = new MediaTracker(this.component);
			tracker.addImage(tile, 0);
			try {
				tracker.waitForAll();
			} catch (InterruptedException e) {
			}
			if (tracker.isErrorAny())
				tile = null;
		}
		return tile;
	}

	/**
	 * Copies the part of the buffer that matches refreshDef onto g, then tells each listener in
	 * the order it was added.
	 */
	private void drawAndNotify(Graphics g, viewDef refreshDef) {
		drawTile(g, loadedImage, this.view, refreshDef, null, null);
		int sz = listeners.size();
		for (int i = 0; i < sz; i++) {
			((rsCanvasListener) listeners.elementAt(i)).rsClientRefreshed(this);
		}
	}
	
	private static Image createBlankImage( Component component, int width, int height, Color bk ) {
		Image image = component.createImage(width, height);
		Graphics g = image.getGraphics();
		g.setColor(bk);
		g.fillRect(0, 0, width, height);
		g.dispose();
		return image;
	}

	/**
	 * On the first call the view has scale 0 and so is invalid; it takes its size and extent from
	 * refreshDef and the tiles are drawn into a blank buffer. Later calls first repaint from the
	 * existing buffer. refreshOnly stops after that repaint.
	 */
	public synchronized void render(boolean wait, Graphics g,
			viewDef refreshDef, boolean refreshOnly) throws MalformedURLException {
		if (this.view.isValid() == false) {
			view.setSize(refreshDef.getWidth(), refreshDef.getHeight());
			view.setView(refreshDef);
			loadedImage = createBlankImage( this.component,this.view.getWidth(), this.view.getHeight(), params.BACKCOLOR );
			drawTiles(wait, g, refreshDef);
		} else {
			drawAndNotify(g, refreshDef);
		}
		if (refreshOnly)
			return;
		// The buffer is rebuilt when the size changes, the requested extent leaves the buffered
		// one, or the request is finer (fewer units per pixel).
		if ((refreshDef.getWidth() != view.getWidth())
				|| (refreshDef.getHeight() != view.getHeight())
				|| (!view.getMbr().contains(refreshDef.getMbr()))
				|| (refreshDef.unitPerPixel() < view.unitPerPixel())) {

			// Crea la nuova vista
			viewDef newView = new viewDef();
			newView.setSize(refreshDef.getWidth(), refreshDef.getHeight());
			newView.setView(refreshDef);

			// Crea il nuovo buffer di immagine
			Image newImage = createBlankImage( this.component,newView.getWidth(), newView.getHeight(), params.BACKCOLOR );
			Graphics newImgGraphics = newImage.getGraphics();
			// The old buffer is rescaled into the new one, so the old content stays visible while
			// the new tiles load.
			drawTile(newImgGraphics, loadedImage, view, newView, null, null);
			newImgGraphics.dispose();
			view = newView;
			loadedImage = newImage;

			drawTiles(wait, g, refreshDef);
		}
	}

	/**
	 * Converts the world overlap of both views into a pixel rectangle in each one. Y uses YMax for
	 * the top because pixel y grows downward. The source rectangle is clamped to the image bounds
	 * before the scaled copy.
	 */
	private static void drawTile(Graphics g, Image tile, viewDef tileDef,
			viewDef drawingDef, Color b, ImageObserver observer) {
		viewRect bmbr = tileDef.getMbr();
		viewRect smbr = drawingDef.getMbr();

		// Intersect
		viewRect intersection = bmbr.intersectWith(smbr);
		if (intersection != null) {
			int img_x1 = tileDef.InvCalcolaX(intersection.getXMin());
			int img_y1 = tileDef.InvCalcolaY(intersection.getYMax());
			int img_x2 = tileDef.InvCalcolaX(intersection.getXMax());
			int img_y2 = tileDef.InvCalcolaY(intersection.getYMin());

			int scr_x1 = drawingDef.InvCalcolaX(intersection.getXMin());
			int scr_y1 = drawingDef.InvCalcolaY(intersection.getYMax());
			int scr_x2 = drawingDef.InvCalcolaX(intersection.getXMax());
			int scr_y2 = drawingDef.InvCalcolaY(intersection.getYMin());

			if (img_x1 < 0)
				img_x1 = 0;
			if (img_y1 < 0)
				img_y1 = 0;
			if (img_x2 >= tile.getWidth(null))
				img_x2 = tile.getWidth(null) - 1;
			if (img_y2 >= tile.getHeight(null))
				img_y2 = tile.getHeight(null) - 1;
			g
					.drawImage(tile, scr_x1, scr_y1, scr_x2, scr_y2, img_x1,
							img_y1, img_x2, img_y2, observer);
		} else {
			System.out.println("NO INTERSECTION");
		}

	}

	/**
	 * Returns false for images that are not in tileViews, such as tiles requested before the last
	 * clear.
	 */
	synchronized private boolean updateTile(Image tile) {
		viewDef drawingView = (viewDef) tileViews.get(tile);

		if (drawingView != null) {
			// Draw on the canvas
			Graphics g = loadedImage.getGraphics();
			drawTile(g, tile, drawingView, view, Color.red, this);
			g.dispose();
		} else {
			return false;
		}
		return true;
	}

	/**
	 * The return value tells AWT whether more updates are wanted. Size and property notices return
	 * true. Partial pixels redraw the tile without notifying listeners. ALLBITS redraws, notifies
	 * listeners and returns false. ERROR and ABORT stop without drawing.
	 */
	public synchronized boolean imageUpdate(Image img, int infoflags, int x,
			int y, int width, int height) {
		boolean notifyListeners;
		boolean moreUpdates;
		if (((infoflags & ImageObserver.WIDTH) != 0)
				|| ((infoflags & ImageObserver.HEIGHT) != 0)
				|| ((infoflags & ImageObserver.PROPERTIES) != 0))
			return true;

		if (((infoflags & ImageObserver.SOMEBITS) != 0)
				|| ((infoflags & ImageObserver.FRAMEBITS) != 0)) {
			notifyListeners = false;
			moreUpdates = true;
		} else if ((infoflags & ImageObserver.ALLBITS) != 0) {
			notifyListeners = true;
			moreUpdates = false;
		} else if ((infoflags & ImageObserver.ERROR) != 0) {
			System.out.println("ERROR");
			return false;
		} else if ((infoflags & ImageObserver.ABORT) != 0) {
			System.out.println("ABORTED");
			return false;
		} else {
			System.out.println("UNKNOWN!!");
			return true;
		}

		// Listeners are notified only once the whole tile has been drawn
		if (updateTile(img) && notifyListeners) {
			int sz = listeners.size();
			for (int i = 0; i < sz; i++) {
				((rsCanvasListener) listeners.elementAt(i))
						.rsImageUpdate(this);
			}
		}

		return moreUpdates;
	}

	/**
	 * Counts classes found in order, starting at 10 and caching the result in a static field.
	 * Void→11, ThreadLocal→12, StrictMath→13, CharSequence→14. The first missing class stops the
	 * count, so "< 13" means StrictMath was not found.
	 */
	public static int getVersion() {
		if (javaVersionNumber > 0)
			return javaVersionNumber;
		try {
			// ---- 1.1 ----
			javaVersionNumber = 10;
			Class.forName("java.lang.Void");
			// ---- 1.2 ----
			javaVersionNumber++;
			Class.forName("java.lang.ThreadLocal");
			// ---- 1.3 ----
			javaVersionNumber++;
			Class.forName("java.lang.StrictMath");
			// ---- 1.4 ----
			javaVersionNumber++;
			Class.forName("java.lang.CharSequence");
			javaVersionNumber++;
		} catch (ClassNotFoundException e) {
			// Continue
		}
		return javaVersionNumber;
	}
}
