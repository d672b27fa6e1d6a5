package DbMAP;

import static org.junit.Assert.*;

import DbMAP.utils.baseAppletContext;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Robot;
import java.awt.TextArea;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.function.IntPredicate;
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
		// a window left open by a test, a modal dialog above all, would block every later one
		for (int i = 0; i < 3; i++)
			for (Window w : Window.getWindows())
				if (w.isShowing())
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

	/** A visible frame with this title, or null. */
	public static Frame frame(String title) {
		for (Window w : Window.getWindows())
			if (w instanceof Frame && w.isShowing() && title.equals(((Frame) w).getTitle()))
				return (Frame) w;
		return null;
	}

	/** The text of the window that showDocument opened for target, or null while none shows. */
	public static String document(String target) {
		Frame f = frame(target);
		return f == null ? null : ((TextArea) f.getComponent(0)).getText();
	}

	/** Chooses the first item whose label starts with label of the popup menu (field popup) of applet, which a click has opened. */
	public static void choose(Component applet, String popup, String label) {
		PopupMenu m = field(applet, popup);
		key(KeyEvent.VK_ESCAPE);
		for (int i = 0; i < m.getItemCount(); i++) {
			MenuItem it = m.getItem(i);
			if (it.getLabel().startsWith(label)) {
				EventQueue.invokeLater(() -> it.dispatchEvent(new ActionEvent(it, ActionEvent.ACTION_PERFORMED, it.getActionCommand())));
				robot.waitForIdle();
				return;
			}
		}
		fail("no item " + label);
	}

	public static void key(int code) {
		robot.keyPress(code);
		robot.keyRelease(code);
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

	/** The RGB on screen at (x, y) of c. */
	public static int rgb(Component c, int x, int y) {
		Point p = c.getLocationOnScreen();
		return robot.getPixelColor(p.x + x, p.y + y).getRGB() & 0xffffff;
	}

	/** The RGB that the screen shows at the map's world point (x, y). */
	public static int rgbAt(sitapplet_main map, double x, double y) {
		return rgb(map, map.InvCalcolaX(x), map.InvCalcolaY(y));
	}

	/** Whether the screen shows an RGB matching rgb in the pixel box dx1..dx2, dy1..dy2 around the map's world point (x, y). */
	public static boolean shows(sitapplet_main map, double x, double y, int dx1, int dy1, int dx2, int dy2, IntPredicate rgb) {
		BufferedImage img = screen(map);
		for (int i = map.InvCalcolaX(x) + dx1; i <= map.InvCalcolaX(x) + dx2; i++)
			for (int j = map.InvCalcolaY(y) + dy1; j <= map.InvCalcolaY(y) + dy2; j++)
				if (i >= 0 && j >= 0 && i < img.getWidth() && j < img.getHeight() && rgb.test(img.getRGB(i, j) & 0xffffff))
					return true;
		return false;
	}

	/** Whether each channel of the RGBs a and b differs by at most tolerance. */
	public static boolean near(int a, int b, int tolerance) {
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((a >> shift & 255) - (b >> shift & 255)) > tolerance)
				return false;
		return true;
	}

	/** Waits until the map shows rgb at the world point (x, y). */
	public static void waitColour(sitapplet_main map, double x, double y, int rgb) {
		waitFor(String.format("colour %06x at %s,%s", rgb, x, y), () -> rgbAt(map, x, y) == rgb);
	}
}
