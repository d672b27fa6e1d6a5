package DbMAP.utils;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * Loads the displist of a layer in its own thread, started by the constructor.
 * A servlet URL is read with sitHttpReader.ReadHTTPZippedBytes (through the applet's cache, the
 * applet being the download monitor); a custom layer is asked to the satellites with
 * sitapplet_main.fireCustomLayerLoad. Either way the result is the 16-byte header
 * "SIT_RETCODE:0|*|" followed by the unzipped records, or an error reply as it came.
 * When piped, the same bytes are also written into a pipe as they arrive, so that the caller can
 * draw while downloading; the pipe is closed when the load ends.
 */
public class downloadThread extends Thread
{
	private sitapplet_main applet;
	private String url = null;
	private String customLayer = null;
	private String tab = null;
	private sitDisplist layer = null;
	private PipedInputStream pipeIn = null;
	private PipedOutputStream pipeOut = null;
	private byte[] result = null;

	/** Downloads the servlet URL */
	public downloadThread(sitapplet_main applet, String url, boolean piped)
	{
		this.applet = applet;
		this.url = url;
		begin(piped);
	}

	/** Loads the custom layer customLayer (table tab) for layer through the satellites */
	public downloadThread(sitapplet_main applet, String customLayer, String tab, sitDisplist layer, boolean piped)
	{
		this.applet = applet;
		this.customLayer = customLayer;
		this.tab = tab;
		this.layer = layer;
		begin(piped);
	}

	private void begin(boolean piped)
	{
		if (piped) {
			pipeIn = new PipedInputStream();
			try {
				pipeOut = new PipedOutputStream(pipeIn);
			} catch (IOException e) {
				e.printStackTrace();
				pipeIn = null;
			}
		}
		start();
	}

	public void run()
	{
		byte[] data = null;
		try {
			if (customLayer == null)
				data = sitHttpReader.ReadHTTPZippedBytes(applet.getHttpCache(), applet, url, pipeOut);
			else
				data = applet.fireCustomLayerLoad(customLayer, tab, layer, pipeOut);
		} finally {
			// No satellite answering counts as no data: an empty result
			result = data != null ? data : new byte[0];
			// The reader gets the end of stream
			if (pipeOut != null)
				try { pipeOut.close(); } catch (IOException e) {}
		}
	}

	/**
	 * Waits for the end of the load and returns its bytes; an empty array means nothing was
	 * loaded (interrupted download, or no custom layer), to be tried again later.
	 * What the caller left unread in the pipe is read away first, so the load can finish.
	 */
	public byte[] getResult()
	{
		if (pipeIn != null)
			try {
				byte[] buf = new byte[1024];
				while (pipeIn.read(buf) >= 0);
			} catch (IOException e) {}
		while (isAlive())
			try { join(); } catch (InterruptedException e) {}
		return result;
	}

	/** The bytes of the load as they arrive, or null if not piped */
	public PipedInputStream getPipedInputStream()
	{
		return pipeIn;
	}

	public boolean isRunning()
	{
		return isAlive();
	}
}
