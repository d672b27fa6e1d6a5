package DbMAP.utils;

import DbMAP.sitapplet_main;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.PixelGrabber;

/**
 * A raster image with the world box it covers: (imgx1,imgy1) is the lower-left corner and
 * (imgx2,imgy2) the upper-right one.
 */
public class sitRasterImage
{
	public Image img = null;
	public MediaTracker imgtracker = null;
	public double imgx1, imgy1, imgx2, imgy2;

	/**
	 * Draws the image stretched over the screen rectangle of its world box, within the current
	 * clip of g. World y grows upward, so the top edge is imgy2.
	 */
	public void Draw(Graphics g, sitapplet_main applet)
	{
		int x1 = applet.InvCalcolaX(imgx1);
		int y1 = applet.InvCalcolaY(imgy2);
		int x2 = applet.InvCalcolaX(imgx2);
		int y2 = applet.InvCalcolaY(imgy1);
		g.drawImage(img, x1, y1, x2 - x1, y2 - y1, applet);
	}

	/**
	 * Returns the size.width*size.height ARGB pixels of img, row by row.
	 */
	public static int[] grabImage(Image img, Dimension size)
	{
		int[] pixels = new int[size.width * size.height];
		PixelGrabber grabber = new PixelGrabber(img, 0, 0, size.width, size.height, pixels, 0, size.width);
		try {
			grabber.grabPixels();
		} catch (InterruptedException e) {
			System.out.println(e.getMessage());
		}
		return pixels;
	}

	/**
	 * Returns a copy of the ARGB pixels with brightness and contrast changed, both in -100..100
	 * (0 leaves the image as it is). Contrast scales each colour around the middle grey by
	 * 2^(contrast/50), so 50 doubles and -50 halves it; brightness then adds brightness*255/100.
	 * The alpha is kept.
	 */
	public static int[] changeImage(int[] pixels, int brightness, int contrast)
	{
		double factor = Math.pow(2, contrast / 50.0);
		int[] table = new int[256];
		for (int v = 0; v < 256; v++) {
			int c = (int) Math.round((v - 128) * factor + 128 + brightness * 255 / 100.0);
			table[v] = c < 0 ? 0 : (c > 255 ? 255 : c);
		}
		int[] result = new int[pixels.length];
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			result[i] = (p & 0xff000000)
				| (table[(p >> 16) & 0xff] << 16)
				| (table[(p >> 8) & 0xff] << 8)
				| table[p & 0xff];
		}
		return result;
	}
}
