package DbMAP;

import static org.junit.Assert.*;

import DbMAP.utils.baseAppletContext;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;
import mapservlet.MapServletStandIn;

/**
 * Test helper: the servlet stand-in on a free port serving example/, a page of it hosted through
 * baseAppletContext, and a user's mouse (java.awt.Robot) to click on what the applets show.
 */
public class MapPage {

	static MapServletStandIn server;
	static Robot robot;

	public final baseAppletContext context;

	/** Opens example/PAGE over http; the trial notice is clicked away as a user would. */
	public MapPage(String page) throws Exception {
		if (server == null) {
			server = MapServletStandIn.start(new File("example"), 0);
			robot = new Robot();
			robot.setAutoDelay(20);
			Thread t = new Thread(() -> {
				int tries = 0;
				while (true) {
					Dialog d = dialog("TRIAL VERSION");
					if (d == null)
						tries = 0;
					else {
						// a notice still there after clicks may be shown elsewhere than reported:
						// move it, as a user would, to where it is known to be
						if (++tries % 5 == 0)
							d.setLocation(40, 40 + tries);
						// no waitForIdle here: this thread must not wait on the event queue
						Button b = find(d, Button.class, x -> "OK".equals(x.getLabel()));
						Point p = b.getLocationOnScreen();
						robot.mouseMove(p.x + b.getWidth() / 2, p.y + b.getHeight() / 2);
						robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
						robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
					}
					sleep(200);
				}
			});
			t.setDaemon(true);
			t.start();
		}
		context = baseAppletContext.open(url(page));
	}

	public static String url(String page) {
		return "http://127.0.0.1:" + server.getPort() + "/" + page;
	}

	public Component applet(String name) {
		return context.getAppletComponent(name);
	}

	public void close() {
		context.close();
		// a dialog left open by a failed test would block every later one
		for (int i = 0; i < 3; i++)
			for (Window w : Window.getWindows())
				if (w instanceof Dialog && w.isShowing())
					w.dispose();
	}

	/** Waits up to 30 s for cond. */
	public static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 30000;
		while (!cond.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			sleep(50);
		}
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** A visible dialog with this title, or null. */
	public static Dialog dialog(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof Dialog && w.isShowing() && title.equals(((Dialog) w).getTitle()))
				return (Dialog) w;
		return null;
	}

	public static Dialog waitDialog(String title) {
		waitFor("dialog " + title, () -> dialog(title) != null && dialog(title).isValid());
		Dialog d = dialog(title);
		// a centred dialog may be shown elsewhere than reported: moved, as a user would, to a
		// known place before it is used
		d.setLocation(60, 60);
		waitFor("dialog " + title + " placed", () -> d.isShowing() && d.getLocationOnScreen().equals(new Point(60, 60)));
		robot.waitForIdle();
		return d;
	}

	/** The text of the window that showDocument opened for target, or null while none shows. */
	public static String document(String target) {
		for (Window w : Window.getWindows())
			if (w instanceof Frame && w.isShowing() && target.equals(((Frame) w).getTitle()))
				return ((TextArea) ((Frame) w).getComponent(0)).getText();
		return null;
	}

	/** Clicks the button labelled label inside c. */
	public static void press(Container c, String label) {
		Button b = find(c, Button.class, x -> label.equals(x.getLabel()));
		assertNotNull("no button " + label, b);
		click(b, b.getWidth() / 2, b.getHeight() / 2, InputEvent.BUTTON1_DOWN_MASK);
	}

	public static <T extends Component> T find(Container c, Class<T> type, java.util.function.Predicate<T> p) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k) && p.test(type.cast(k)))
				return type.cast(k);
			if (k instanceof Container) {
				T t = find((Container) k, type, p);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	public static void click(Component c, int x, int y) {
		click(c, x, y, InputEvent.BUTTON1_DOWN_MASK);
	}

	public static void click(Component c, int x, int y, int buttons) {
		move(c, x, y);
		robot.mousePress(buttons);
		robot.mouseRelease(buttons);
		robot.waitForIdle();
	}

	public static void move(Component c, int x, int y) {
		Point p = c.getLocationOnScreen();
		robot.mouseMove(p.x + x, p.y + y);
		robot.waitForIdle();
	}

	public static void drag(Component c, int x1, int y1, int x2, int y2) {
		move(c, x1, y1);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		for (int i = 1; i <= 10; i++)
			move(c, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		robot.waitForIdle();
	}

	/** The value of the field name that o's class or a superclass declares. */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object o, String name) {
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			try {
				java.lang.reflect.Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return (T) f.get(o);
			} catch (ReflectiveOperationException e) {
			}
		throw new AssertionError("no field " + name);
	}

	/** What the screen shows of c. */
	public static BufferedImage screen(Component c) {
		Point p = c.getLocationOnScreen();
		return robot.createScreenCapture(new java.awt.Rectangle(p.x, p.y, c.getWidth(), c.getHeight()));
	}

	/** The RGB that the screen shows at the map's world point (x, y). */
	public static int rgbAt(sitapplet_main map, double x, double y) {
		Point p = map.getLocationOnScreen();
		return robot.getPixelColor(p.x + map.InvCalcolaX(x), p.y + map.InvCalcolaY(y)).getRGB() & 0xffffff;
	}

	/** Waits until the map shows rgb at the world point (x, y). */
	public static void waitColour(sitapplet_main map, double x, double y, int rgb) {
		waitFor(String.format("colour %06x at %s,%s", rgb, x, y), () -> rgbAt(map, x, y) == rgb);
	}
}
