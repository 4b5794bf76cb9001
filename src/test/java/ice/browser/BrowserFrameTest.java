/*
 * Starts the browser through BrowserFrame.main and drives it as a user would: it posts AWT events
 * and polls the window, its Viewport and its Storm until the expected state appears or a timeout
 * fails the test. The static helpers for starting, waiting, posting and finding components are
 * shared with the other browser tests, which import them statically. Tests write files into the
 * per-test folder, or serve pages from a local HttpServer that they stop in finally. After each
 * test, closeWindows disposes all windows and ends each BrowserFrame's Storm once, remembering the
 * ended ones across tests in endedStorms.
 */
package ice.browser;

import static org.junit.Assert.*;

import ice.net.TestServers;
import ice.storm.StormCallback;
import ice.storm.StormCallbackExt;
import ice.storm.Viewport;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Point;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JScrollPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Each job is run from the program's start, BrowserFrame.main, with files in a temporary folder.
 */
public class BrowserFrameTest {

	/**
	 * A fresh folder for each test, deleted after it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Static, so a Storm ended in an earlier test is not disposed again while its window is still
	 * listed by Window.getWindows.
	 */
	static Vector endedStorms = new Vector();

	/** Closes the windows and ends their Storms, as other tests count the live ones. */
	@After
	public void closeWindows() {
		// getWindows also returns windows that were already disposed, which is why endedStorms is
		// checked first.
		Window[] windows = Window.getWindows();
		for (int i = 0; i < windows.length; i++) {
			if (windows[i] instanceof BrowserFrame
				&& !endedStorms.contains(((BrowserFrame) windows[i]).storm)) {
				endedStorms.addElement(((BrowserFrame) windows[i]).storm);
				((BrowserFrame) windows[i]).storm.dispose();
			}
			// Every window is disposed, not only BrowserFrames: dialogs, previews and source
			// windows too.
			windows[i].dispose();
		}
	}

	File file(String name, String text) throws IOException {
		return file(tmp.getRoot(), name, text);
	}

	/** Writes the text into the file of the name in the folder. */
	public static File file(File folder, String name, String text) throws IOException {
		File f = new File(folder, name);
		// FileWriter writes in the platform's default charset; the texts written here are ASCII.
		FileWriter w = new FileWriter(f);
		w.write(text);
		w.close();
		return f;
	}

	public static BrowserFrame start(String[] args) {
		BrowserFrame.main(args);
		// The first displayable BrowserFrame is taken, so windows from earlier tests must already
		// be disposed, as closeWindows does.
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
			if (frames[i] instanceof BrowserFrame && frames[i].isDisplayable())
				return (BrowserFrame) frames[i];
		fail("no window");
		return null;
	}

	/** The window's Viewport, for the tests of the pilots. */
	public static Viewport viewport(BrowserFrame f) {
		return f.viewport;
	}

	/** The text of a text component or label, or of the page a BrowserFrame shows. */
	static String textOf(Object c) {
		// A BrowserFrame is replaced by its Pilot's component. When that is neither a text
		// component nor a label, the result is null.
		if (c instanceof BrowserFrame) c = ((BrowserFrame) c).viewport.getPilotComponent();
		if (c instanceof TextComponent) return ((TextComponent) c).getText();
		if (c instanceof Label) return ((Label) c).getText();
		return null;
	}

	/** Waits up to 10 s for the text to begin with what is expected. */
	public static void waitForText(Object c, String expected) throws InterruptedException {
		// String.valueOf turns a null text into "null", so startsWith never throws while the page
		// is still missing; 200 tries at 50 ms.
		for (int i = 0; i < 200 && !String.valueOf(textOf(c)).startsWith(expected); i++)
			Thread.sleep(50);
		// The actual text becomes the failure message.
		assertTrue(textOf(c), String.valueOf(textOf(c)).startsWith(expected));
	}

	/**
	 * Waits up to 20 s for the window's title and the end of its page's load (a window closed
	 * meanwhile has no load state); the title comes before the page is laid out, which the AWT
	 * thread does next.
	 */
	public static void waitForTitle(BrowserFrame f, String title) throws Exception {
		for (int i = 0; i < 400; i++) {
			// The state is looked up by the Viewport's id. null counts as finished, since a closed
			// window has no state.
			String state = f.storm.getViewportState(f.viewport.getId());
			if (title.equals(f.getTitle()) && (state == null || state.equals("end"))) break;
			Thread.sleep(50);
		}
		assertEquals(title, f.getTitle());
		// invokeAndWait with an empty task returns only after the AWT events queued before it,
		// such as the page's layout, have been handled.
		EventQueue.invokeAndWait(new Runnable() { public void run() {} });
	}

	public static Window waitForWindow(Class type) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			Window[] w = Window.getWindows();
			for (int j = 0; j < w.length; j++)
				if (type.isInstance(w[j]) && w[j].isShowing()) return w[j];
			Thread.sleep(50);
		}
		fail("no " + type.getName() + " shown");
		return null;
	}

	/** Posts the event as the user's action would, and waits until it is handled. */
	public static void post(AWTEvent event) throws Exception {
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(event);
		// postEvent returns at once; the empty task queued after the event makes this method wait
		// until the event has been dispatched.
		EventQueue.invokeAndWait(new Runnable() { public void run() {} });
	}

	public static void click(Object source) throws Exception {
		// An ACTION_PERFORMED with an empty command, as a Button sends when pressed or a TextField
		// on Enter.
		post(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, ""));
	}

	/** The ids of the mouse events of a click */
	public static final int[] CLICK = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED };

	/** Posts mouse events of the ids at the point of the component, as the user's mouse. */
	public static void mouse(Component c, int x, int y, int[] ids) throws Exception {
		for (int i = 0; i < ids.length; i++)
			post(new MouseEvent(c, ids[i], System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1));
	}

	/** The component that shows the page of the Viewport. */
	public static Component view(Viewport v) {
		// Only works when the Pilot's component is a JScrollPane; the page component is the view
		// of its viewport.
		return ((JScrollPane) v.getPilotComponent()).getViewport().getView();
	}

	/** Types the location into the field of the window and presses Enter. */
	public static void type(BrowserFrame f, String location) throws Exception {
		f.location.setText(location);
		// The action event on the location field stands for pressing Enter.
		click(f.location);
	}

	/** The program's windows that are open. */
	public static Vector windows() {
		Vector open = new Vector();
		Frame[] frames = Frame.getFrames();
		for (int i = 0; i < frames.length; i++)
			if (frames[i] instanceof BrowserFrame && frames[i].isDisplayable()) open.addElement(frames[i]);
		return open;
	}

	/**
	 * Depth first: each component is added before its own children.
	 */
	public static void collect(Container c, Vector into) {
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			into.addElement(all[i]);
			if (all[i] instanceof Container) collect((Container) all[i], into);
		}
	}

	public static Button button(Container c, String label) {
		Vector all = new Vector();
		collect(c, all);
		for (int i = 0; i < all.size(); i++)
			if (all.elementAt(i) instanceof Button && ((Button) all.elementAt(i)).getLabel().equals(label))
				return (Button) all.elementAt(i);
		return null;
	}

	@Test
	public void startWithTextFileShowsItsTextLocationAndTitle() throws Exception {
		File a = file("a.txt", "Hello from a text file.\n");
		BrowserFrame f = start(new String[] { a.getPath() });
		waitForText(f, "Hello from a text file.\n");
		// The plain path given to main appears in the location field as its file: URI.
		assertEquals(a.toURI().toString(), f.location.getText());
		assertEquals(a.toURI().toString(), f.getTitle());
	}

	@Test
	public void startWithoutPageOpensEmptyWindowThatClosesItsViewport() throws Exception {
		BrowserFrame f = start(new String[0]);
		assertTrue(f.isShowing());
		// With no argument nothing is loaded, so the Viewport has no Pilot.
		assertNull(f.viewport.getPilot());
		post(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		assertFalse(f.isDisplayable());
		// After the close has been handled, the window is gone and the Storm no longer finds the
		// Viewport by its id.
		assertNull(f.storm.findViewportByName(f.viewport.getId()));
	}

	@Test
	public void navigateByLocationBackForwardAndReload() throws Exception {
		File a = file("a.txt", "A\n"), b = file("b.txt", "B\n");
		BrowserFrame f = start(new String[] { a.getPath() });
		waitForText(f, "A\n");
		type(f, b.toURI().toString());
		waitForText(f, "B\n");
		click(f.back);
		waitForText(f, "A\n");
		click(f.forward);
		waitForText(f, "B\n");
		// Rewrites b.txt so that reload must read the file again rather than keep the text already
		// shown.
		file("b.txt", "B again\n");
		click(f.reload);
		waitForText(f, "B again\n");
	}

	@Test
	public void pageOverHttpAsksForCredentialsAndComesFromTheCacheOnReload() throws Exception {
		final Vector asked = new Vector();
		HttpServer server = TestServers.http(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String auth = ex.getRequestHeaders().getFirst("Authorization");
				// Each request's Authorization header is recorded as a string, "null" when absent,
				// to count the requests and check what was sent.
				asked.addElement(String.valueOf(auth));
				ex.getResponseHeaders().set("Content-Type", "text/plain");
				if ("Basic YW5uYTpzZWNyZXQ=".equals(auth)) {	// anna:secret
					SimpleDateFormat date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
					date.setTimeZone(TimeZone.getTimeZone("GMT"));
					// An Expires an hour ahead allows the reload to be served from the cache.
					ex.getResponseHeaders().set("Expires", date.format(new Date(System.currentTimeMillis() + 3600000)));
					TestServers.reply(ex, 200, "welcome\n");
				} else {
					ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"attic\"");
					// A 401 with a Basic challenge makes the browser show its AuthDialog.
					TestServers.reply(ex, 401, "welcome\n");
				}
			}
		});
		try {
			BrowserFrame f = start(new String[] { TestServers.base(server) + "/attic" });
			Dialog d = (Dialog) waitForWindow(AuthDialog.class);
			assertTrue(d.getOwner() instanceof BrowserFrame);
			Vector all = new Vector(), fields = new Vector();
			collect(d, all);
			// The first two TextFields in component order are taken as the user name and the
			// password.
			for (int i = 0; i < all.size(); i++)
				if (all.elementAt(i) instanceof TextField) fields.addElement(all.elementAt(i));
			((TextField) fields.elementAt(0)).setText("anna");
			((TextField) fields.elementAt(1)).setText("secret");
			click(button(d, "Ok"));
			waitForText(f, "welcome");
			// One request without credentials, then one with them.
			assertEquals("[null, Basic YW5uYTpzZWNyZXQ=]", asked.toString());
			click(f.reload);
			// Waits until the Content Loader thread is gone, so the request count below is final.
			for (int i = 0; i < 200 && alive("Content Loader"); i++) Thread.sleep(50);
			// the text pilot hands its text to the AWT thread
			EventQueue.invokeAndWait(new Runnable() { public void run() {} });
			assertEquals("welcome\n", textOf(f));
			// Still two requests: the reload was answered from the cache.
			assertEquals(2, asked.size());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void afterARedirectLocationAndTitleAreThoseOfThePageServed() throws Exception {
		HttpServer server = TestServers.http(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				if (ex.getRequestURI().getPath().equals("/first")) {
					// A 302 to another path on the same server, which the browser has to follow.
					ex.getResponseHeaders().set("Location", "/second/page.txt");
					TestServers.reply(ex, 302, "");
				} else {
					ex.getResponseHeaders().set("Content-Type", "text/plain");
					TestServers.reply(ex, 200, "second\n");
				}
			}
		});
		try {
			String base = TestServers.base(server);
			BrowserFrame f = start(new String[] { base + "/first" });
			waitForText(f, "second\n");
			// The location shows the redirect's target, not the URL given to main.
			assertEquals(base + "/second/page.txt", f.location.getText());
			assertEquals(base + "/second/page.txt", f.getTitle());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void stopEndsAStalledLoadAndTheNextPageShows() throws Exception {
		// Counted down only in finally, so each handler holds its connection until the test ends;
		// the 30 s limit on await ends a handler otherwise.
		final CountDownLatch shown = new CountDownLatch(1);
		HttpServer server = TestServers.http(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				ex.getResponseHeaders().set("Content-Type", "text/plain");
				ex.getResponseHeaders().set("Connection", "keep-alive");	// the connection is kept
				// /slow declares 100 bytes but sends only the 11 bytes of the first line, and
				// /slow?chunked sends no length, so both loads stall after one line.
				ex.sendResponseHeaders(200, ex.getRequestURI().getQuery() == null ? 100 : 0);	// or chunked
				ex.getResponseBody().write("first line\n".getBytes());
				ex.getResponseBody().flush();
				try {
					shown.await(30, TimeUnit.SECONDS);	// the stall lasts until the next page shows
				} catch (InterruptedException e) {}
				ex.close();
			}
		});
		final Vector loading = new Vector();
		try {
			BrowserFrame f = start(new String[0]);
			// Listens on the Viewport's id and collects each contentLoading value, so the end can
			// check that no load ended in "error".
			f.storm.addPropertyChangeListener(new PropertyChangeListener() {
				public void propertyChange(PropertyChangeEvent e) {
					if (e.getPropertyName().equals("contentLoading")) loading.addElement(e.getNewValue());
				}
			}, f.viewport.getId());
			String[] pages = { "/slow", "/slow?chunked" };
			for (int i = 0; i < pages.length; i++) {
				type(f, TestServers.base(server) + pages[i]);
				// Stop is pressed only once the load has reached "begin", so it interrupts a load
				// that is underway.
				for (int j = 0; j < 200 && !"begin".equals(f.storm.getViewportState(f.viewport.getId())); j++)
					Thread.sleep(50);
				click(f.stop);
			}
			// A local file, which shows only if the stopped loads left the Viewport able to load
			// again.
			type(f, file("b.txt", "B\n").getPath());
			waitForText(f, "B\n");
			assertEquals("a stopped load ends in stop alone", -1, loading.indexOf("error"));
		} finally {
			shown.countDown();
			server.stop(0);
		}
	}

	@Test
	public void loadErrorShowsInStatusLineAndKeepsThePageUntilThePageAfter() throws Exception {
		BrowserFrame f = start(new String[] { file("a.txt", "A\n").getPath() });
		waitForText(f, "A\n");
		type(f, new File(tmp.getRoot(), "missing.xyz").getPath());	// of no pilot's type
		// The error appears in the status line while the previous page stays shown.
		waitForText(f.status, "Error: java.io.FileNotFoundException");
		assertEquals("A\n", textOf(f));
		type(f, file("b.txt", "B\n").getPath());
		waitForText(f, "B\n");
		// A successful load clears the status line.
		assertEquals("", f.status.getText());
	}

	@Test
	public void contentOfNoPilotsTypeShowsTheHintInTheStatusLine() throws Exception {
		BrowserFrame f = start(new String[] { file("data.xyz", "data\n").getPath() });
		// The file's content type comes out as content/unknown, which no pilot handles.
		waitForText(f.status, "The content of type \"content/unknown\" is not supported");
	}

	@Test
	public void windowOpenFeaturesShapeTheNewWindow() throws Exception {
		BrowserFrame first = start(new String[0]);
		Viewport vp = new Viewport("popup");
		String[] features = { "width", "300", "height", "200", "left", "50", "top", "60",
			"toolbar", "no", "location", "no", "status", "0", "menubar", "no", "resizable", "no" };
		// The window features reach configureViewport as properties named "_win_" plus the feature
		// name, with string values.
		for (int i = 0; i < features.length; i += 2)
			vp.setProperty("_win_" + features[i], features[i + 1]);
		// The Viewport has no parent, so it is configured as a new top-level window of its own.
		assertTrue(first.storm.configureViewport(vp, null));
		BrowserFrame f = (BrowserFrame) vp.getTopLevelContainer();
		assertNotSame(first, f);
		// width and height set the size of the content area, not the whole frame with its bars and
		// insets.
		assertEquals(new Dimension(300, 200), f.content.getSize());
		assertEquals(new Point(50, 60), f.getLocation());
		assertNull(f.getMenuBar());
		assertFalse(f.isResizable() || f.back.isShowing() || f.location.isShowing() || f.status.isShowing());
		// The features turned off in the new window leave the first window's menu bar, bars and
		// resizing untouched.
		assertTrue(first.isResizable() && first.back.isShowing() && first.location.isShowing()
			&& first.status.isShowing() && first.getMenuBar() != null);
	}

	/** Answers the next box shown, from another thread: types the text, when given, and presses
	 *  the button, or closes the box when there is no button. */
	static class Answer extends Thread {
		/**
		 * shown holds the box's lines or an exception's text; offered holds the field's text
		 * before anything was typed.
		 */
		String button, typed, shown, offered;

		Answer(String button, String typed) {
			this.button = button;
			this.typed = typed;
			// Starts itself, so it is already waiting for a box when the test asks.
			start();
		}

		public void run() {
			try {
				// Any showing Dialog counts, so only one box may be open at a time.
				Dialog d = (Dialog) waitForWindow(Dialog.class);
				Vector all = new Vector();
				collect(d, all);
				for (int i = 0; i < all.size(); i++) {
					Object c = all.elementAt(i);
					// The lines of the MultiLabel are the message as split and wrapped.
					if (c instanceof MultiLabel) shown = ((MultiLabel) c).lines.toString();
					if (c instanceof TextField) {
						offered = ((TextField) c).getText();
						if (typed != null) ((TextField) c).setText(typed);
					}
				}
				// With no button given, closing the window stands for dismissing the box.
				if (button == null) post(new WindowEvent(d, WindowEvent.WINDOW_CLOSING));
				else click(button(d, button));
			} catch (Exception e) {
				// A failure is kept in shown, where the test's assertion then reports it.
				shown = e.toString();
			}
		}
	}

	/**
	 * Asks through the callback on the AWT thread, where a page's event handlers run: the box is
	 * then answered from within its modal loop (answered from another thread, a box can close
	 * before its show has begun to wait, and the show then waits for good).
	 */
	static Object ask(final BrowserFrame f, final String kind, final String message) throws Exception {
		// A one-element array carries the answer out of the Runnable.
		final Object[] answer = new Object[1];
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				StormCallback cb = f.storm.getCallback();
				// message returns nothing, so its answer stays null.
				if (kind.equals("message")) cb.message(f.viewport, message);
				else if (kind.equals("confirm")) answer[0] = Boolean.valueOf(cb.confirm(f.viewport, message));
				else answer[0] = cb.prompt(f.viewport, message, "default");
			}
		});
		return answer[0];
	}

	@Test
	public void scriptDialogsShowTheTextAndAnswer() throws Exception {
		BrowserFrame f = start(new String[0]);
		Answer a = new Answer("Ok", null);
		ask(f, "message", "Hello\nworld");
		// join ensures shown is set before it is read; the newline in the message gives two lines.
		a.join();
		assertEquals("[Hello, world]", a.shown);
		new Answer("Ok", null);
		// Ok answers confirm with true, Cancel with false.
		assertEquals(Boolean.TRUE, ask(f, "confirm", "Sure?"));
		new Answer("Cancel", null);
		assertEquals(Boolean.FALSE, ask(f, "confirm", "Sure?"));
		a = new Answer("Ok", "typed");
		assertEquals("typed", ask(f, "prompt", "Name?"));
		a.join();
		assertEquals("[Name?]", a.shown);
		// The prompt's field was filled with the default passed to prompt.
		assertEquals("default", a.offered);
		new Answer("Cancel", null);
		// Cancel answers a prompt with null.
		assertNull(ask(f, "prompt", "Name?"));
	}

	@Test
	public void closingABoxAnswersAsCancel() throws Exception {
		BrowserFrame f = start(new String[0]);
		new Answer("Ok", null);
		assertEquals(Boolean.TRUE, ask(f, "confirm", "Sure?"));
		new Answer(null, null);
		// Closing the box with no button answers false to confirm and null to prompt, as Cancel
		// does.
		assertEquals(Boolean.FALSE, ask(f, "confirm", "Sure?"));
		new Answer("Ok", "typed");
		ask(f, "prompt", "Name?");
		new Answer(null, null);
		assertNull(ask(f, "prompt", "Name?"));
	}

	@Test
	public void multiLabelWrapsLongLinesAtSpaces() {
		// At width 8, "one two three" breaks at the space after "two" (7 characters), the empty
		// line is kept, and "fourfivesix", which has no space, is cut after 8 characters.
		MultiLabel label = new MultiLabel("one two three\n\nfourfivesix", 8);
		assertEquals("[one two, three, , fourfive, six]", label.lines.toString());
	}

	public static int[] snapshot(Component page) {
		// A 570 by 750 RGB image; paint is called directly on it, so the picture does not depend
		// on the screen.
		BufferedImage image = new BufferedImage(570, 750, BufferedImage.TYPE_INT_RGB);
		page.paint(image.getGraphics());
		// The pixels row by row, 570 to a row, so two pictures can be compared with Arrays.equals.
		return image.getRGB(0, 0, 570, 750, null, 0, 570);
	}

	public static boolean alive(String threadName) {
		// Checks the names of all live threads; false when none matches.
		Iterator it = Thread.getAllStackTraces().keySet().iterator();
		while (it.hasNext())
			if (((Thread) it.next()).getName().equals(threadName)) return true;
		return false;
	}

	@Test
	public void printPreviewShowsPagesOneAfterAnotherAndPrintAsksForAJob() throws Exception {
		StringBuffer text = new StringBuffer();
		// Fifty lines make a text longer than one printed page.
		for (int i = 1; i <= 50; i++) text.append("Line number " + i + "\n");	// a row each
		final BrowserFrame f = start(new String[] { file("long.txt", text.toString()).getPath() });
		waitForText(f, "Line number 1\n");
		Thread printing = new Thread() {
			// print runs on its own thread, which lives until the preview is done, as the join at
			// the end checks.
			public void run() { ((StormCallbackExt) f.storm.getCallback()).print(f.viewport); }
		};
		printing.start();
		PrintPreview preview = (PrintPreview) waitForWindow(PrintPreview.class);
		Vector all = new Vector();
		collect(preview, all);
		Component page = null;
		for (int i = 0; i < all.size(); i++)
			if (all.elementAt(i) instanceof PrintComponent) page = (Component) all.elementAt(i);

		int[] first = snapshot(page);
		click(button(preview, "next page"));
		int[] second = snapshot(page);
		// The first "next page" changes the picture.
		assertFalse(Arrays.equals(first, second));
		click(button(preview, "next page"));
		// Pressing again on the last page leaves the picture as it was, so there are exactly two
		// pages.
		assertTrue("the second page is the last", Arrays.equals(second, snapshot(page)));

		// The print service's dialog, or the message that there is none, is closed: no job.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// System.out is captured to read what the print code writes, and restored in finally.
		System.setOut(new PrintStream(out, true));
		try {
			click(button(preview, "print"));
			// While the printer-thread is alive, any other showing dialog is closed, for up to
			// about 10 s.
			for (int i = 0; i < 200 && alive("printer-thread"); i++) {
				Window[] w = Window.getWindows();
				for (int j = 0; j < w.length; j++)
					if (w[j] instanceof Dialog && w[j] != preview && w[j].isShowing())
						post(new WindowEvent(w[j], WindowEvent.WINDOW_CLOSING));
				Thread.sleep(50);
			}
		} finally {
			System.setOut(stdout);
		}
		assertTrue(out.toString().startsWith("START PRINTING"));
		// The job started but printed no page, because its dialog was closed.
		assertEquals(-1, out.toString().indexOf("printing page"));
		click(button(preview, "done"));
		// Done closes the preview, after which print returns and its thread ends within 10 s.
		printing.join(10000);
		assertFalse(printing.isAlive());
	}

	@Test
	public void viewSourceShowsThePageShown() throws Exception {
		File a = file("a.txt", "Source text\n");
		BrowserFrame f = start(new String[] { a.getPath() });
		waitForText(f, "Source text\n");
		click(f.viewSource);
		SourceFrame source = (SourceFrame) waitForWindow(SourceFrame.class);
		// The source window's first component holds the page's text.
		waitForText(source.getComponent(0), "Source text\n");
		// The title names the page by its file: URI.
		assertEquals("Source of " + a.toURI(), source.getTitle());
	}
}
