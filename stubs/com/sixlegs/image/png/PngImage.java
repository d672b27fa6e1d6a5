/*
 * Stand-in for the outside PNG decoder library (package com.sixlegs.image.png, its old 1.x
 * API), which no package registry serves. Only the members the project calls are here: the
 * image is decoded through javax.imageio.ImageIO and produced by the decoded image's source.
 */
package com.sixlegs.image.png;

import java.awt.image.BufferedImage;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import javax.imageio.ImageIO;

public class PngImage implements ImageProducer {
	// null when the stream could not be decoded; consumers then get IMAGEERROR
	private ImageProducer source = null;

	public PngImage(InputStream in) {
		try {
			BufferedImage img = ImageIO.read(in);
			in.close();
			if (img != null) source = img.getSource();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public PngImage(URL url) throws IOException {
		BufferedImage img = ImageIO.read(url);
		if (img == null) throw new IOException("Not a readable image: " + url);
		source = img.getSource();
	}

	public void addConsumer(ImageConsumer ic) {
		if (source != null) source.addConsumer(ic);
	}

	public boolean isConsumer(ImageConsumer ic) {
		return source != null && source.isConsumer(ic);
	}

	public void removeConsumer(ImageConsumer ic) {
		if (source != null) source.removeConsumer(ic);
	}

	public void startProduction(ImageConsumer ic) {
		if (source != null) source.startProduction(ic);
		else ic.imageComplete(ImageConsumer.IMAGEERROR);
	}

	public void requestTopDownLeftRightResend(ImageConsumer ic) {
		if (source != null) source.requestTopDownLeftRightResend(ic);
	}
}
