package DbMAP.utils;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the applets of one HTML page outside a browser: it is their AppletContext, gives each an
 * AppletStub, lays them out in one Frame and calls init() and start() on them.
 * Usage: java DbMAP.utils.baseAppletContext page.html|http://host/page.html
 */
public class baseAppletContext implements AppletContext
{
	private static final Pattern APPLET = Pattern.compile("<applet\\b([^>]*)>(.*?)</applet\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	private static final Pattern PARAM = Pattern.compile("<param\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	private static final Pattern ATTR = Pattern.compile("([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	// applets wider than this go on a row of their own
	private static final int ROW_WIDTH = 1000;
	private static final int GAP = 4;

	private URL page;
	private Frame frame;
	private Panel pane;
	private Vector applets = new Vector();
	private Hashtable documents = new Hashtable();
	private HashMap streams = new HashMap();
	// true from start() to stop()
	private boolean active = false;

	public static void main(String[] args) throws Exception
	{
		open(args[0]).getFrame().addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
	}

	/**
	 * Loads the page (a file path or an URL), shows its applets in a Frame, calls init() on
	 * every applet and then start(). Closing the Frame stops the applets and disposes it.
	 */
	public static baseAppletContext open(String pageName) throws Exception
	{
		baseAppletContext ctx = new baseAppletContext();
		if (pageName.matches("(?i)(https?|file|jar):.*"))
			ctx.page = new URL(pageName);
		else
			ctx.page = new File(pageName).getAbsoluteFile().toURI().toURL();

		String html;
		InputStream in = ctx.page.openStream();
		try {
			html = new String(in.readAllBytes());
		} finally {
			in.close();
		}
		html = html.replaceAll("(?s)<!--.*?-->", "");

		ctx.pane = new Panel(null);
		Matcher m = APPLET.matcher(html);
		while (m.find()) {
			// tag attributes are parameters too, as in browsers; <param> tags come after them
			HashMap params = new HashMap();
			readAttributes(m.group(1), params);
			Matcher p = PARAM.matcher(m.group(2));
			while (p.find()) {
				HashMap attrs = new HashMap();
				readAttributes(p.group(1), attrs);
				if (attrs.get("name") != null)
					params.put(((String) attrs.get("name")).toLowerCase(), attrs.containsKey("value") ? attrs.get("value") : "");
			}
			String code = ((String) params.get("code")).replace('/', '.');
			if (code.toLowerCase().endsWith(".class"))
				code = code.substring(0, code.length()-6);

			Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
			// sized before the stub is set, since Applet.resize reports to the stub
			applet.setSize(size((String) params.get("width")), size((String) params.get("height")));
			applet.setPreferredSize(applet.getSize());
			applet.setStub(ctx.new Stub(applet, params));
			ctx.applets.addElement(applet);
			// as in a browser: each applet alone in its panel at (0,0), hidden until it is started
			applet.setVisible(false);
			Panel box = new Panel(new BorderLayout());
			box.add(applet);
			ctx.pane.add(box);
		}

		ctx.frame = new Frame(ctx.page.toString());
		ctx.frame.add(ctx.pane);
		ctx.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e)
			{
				ctx.close();
			}
		});
		ctx.layoutApplets();
		ctx.frame.setVisible(true);

		for (int i=0; i<ctx.applets.size(); i++)
			((Applet) ctx.applets.elementAt(i)).init();
		ctx.frame.validate();
		ctx.active = true;
		for (int i=0; i<ctx.applets.size(); i++) {
			((Applet) ctx.applets.elementAt(i)).start();
			((Applet) ctx.applets.elementAt(i)).setVisible(true);
		}
		return ctx;
	}

	// name=value pairs of a tag; names lower-cased, the common entities decoded
	private static void readAttributes(String tag, HashMap into)
	{
		Matcher a = ATTR.matcher(tag);
		while (a.find()) {
			String v = a.group(2) != null ? a.group(2) : a.group(3) != null ? a.group(3) : a.group(4);
			v = v.replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
			into.put(a.group(1).toLowerCase(), v);
		}
	}

	// the leading digits of a width or height attribute
	private static int size(String value)
	{
		Matcher d = Pattern.compile("\\d+").matcher(value == null ? "" : value);
		return d.find() ? Integer.parseInt(d.group()) : 100;
	}

	// places the applets left to right at their sizes, wrapping into rows, then packs the frame
	private void layoutApplets()
	{
		int rowWidth = ROW_WIDTH;
		for (int i=0; i<applets.size(); i++)
			rowWidth = Math.max(rowWidth, ((Applet) applets.elementAt(i)).getPreferredSize().width);
		int x = 0, y = 0, rowHeight = 0, maxX = 0;
		for (int i=0; i<applets.size(); i++) {
			Applet applet = (Applet) applets.elementAt(i);
			Dimension d = applet.getPreferredSize();
			if (x > 0 && x + d.width > rowWidth) {
				x = 0;
				y += rowHeight + GAP;
				rowHeight = 0;
			}
			applet.getParent().setBounds(x, y, d.width, d.height);
			x += d.width + GAP;
			rowHeight = Math.max(rowHeight, d.height);
			maxX = Math.max(maxX, x - GAP);
		}
		pane.setPreferredSize(new Dimension(maxX, y + rowHeight));
		frame.pack();
	}

	/** Stops every applet and disposes the frame and the document windows. */
	public void close()
	{
		active = false;
		for (int i=0; i<applets.size(); i++)
			((Applet) applets.elementAt(i)).stop();
		Enumeration e = documents.elements();
		while (e.hasMoreElements())
			((Frame) e.nextElement()).dispose();
		documents.clear();
		frame.dispose();
	}

	public Frame getFrame()
	{
		return frame;
	}

	/** The applet whose NAME is appletName (ignoring case), or null. */
	public Applet getAppletComponent(String appletName)
	{
		for (int i=0; i<applets.size(); i++) {
			Applet applet = (Applet) applets.elementAt(i);
			if (appletName != null && appletName.equalsIgnoreCase(applet.getParameter("name")))
				return applet;
		}
		return null;
	}

	public Applet getApplet(String name)
	{
		return getAppletComponent(name);
	}

	public Enumeration getApplets()
	{
		return applets.elements();
	}

	public Image getImage(URL url)
	{
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public AudioClip getAudioClip(URL url)
	{
		return Applet.newAudioClip(url);
	}

	public void showStatus(String status)
	{
		System.out.println(status);
	}

	public void showDocument(URL url)
	{
		showDocument(url, "_self");
	}

	/**
	 * Stands in for a browser frame: fetches the URL and shows the reply's text in a window
	 * titled with the target; one window per target, reused.
	 */
	public void showDocument(URL url, String target)
	{
		if (target == null || target.equals(""))
			target = "_self";
		System.out.println("showDocument [" + target + "] " + url);
		String text;
		try {
			InputStream in = url.openStream();
			try {
				text = new String(in.readAllBytes());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			text = url + "\n\n" + e;
		}

		Frame window = (Frame) documents.get(target);
		if (window == null) {
			final String key = target;
			final Frame w = window = new Frame(target);
			w.add(new TextArea());
			w.setSize(500, 400);
			w.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e)
				{
					documents.remove(key);
					w.dispose();
				}
			});
			documents.put(target, window);
		}
		((TextArea) window.getComponent(0)).setText(text);
		window.setVisible(true);
	}

	public void setStream(String key, InputStream stream)
	{
		if (stream == null)
			streams.remove(key);
		else
			streams.put(key, stream);
	}

	public InputStream getStream(String key)
	{
		return (InputStream) streams.get(key);
	}

	public Iterator getStreamKeys()
	{
		return streams.keySet().iterator();
	}

	/** The AppletStub of one applet of the page. */
	private class Stub implements AppletStub
	{
		private Applet applet;
		private HashMap params;

		Stub(Applet applet, HashMap params)
		{
			this.applet = applet;
			this.params = params;
		}

		public boolean isActive()
		{
			return active;
		}

		public URL getDocumentBase()
		{
			return page;
		}

		public URL getCodeBase()
		{
			try {
				return new URL(page, ".");
			} catch (java.net.MalformedURLException e) {
				return page;
			}
		}

		public String getParameter(String name)
		{
			return name == null ? null : (String) params.get(name.toLowerCase());
		}

		public AppletContext getAppletContext()
		{
			return baseAppletContext.this;
		}

		public void appletResize(int width, int height)
		{
			applet.setSize(width, height);
			applet.setPreferredSize(new Dimension(width, height));
			layoutApplets();
		}
	}
}
