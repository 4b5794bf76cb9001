/*
 * Builds a four-page site in a temporary folder, starts the browser on its frameset page and
 * checks where the frames are placed, how links with a target reload them and how closing the
 * window ends them. frames writes the pages and returns only once the menu and main viewports have
 * both finished loading. waitFor polls the storm for a viewport by name until it shows the page in
 * state "end", then drains the event queue so layout is done. place maps a frame's component
 * bounds into the window content's coordinates, and clickLink clicks the menu page's link.
 */
package ice.browser;

import static org.junit.Assert.*;

import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Rectangle;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of a FRAMESET page is run from BrowserFrame.main on pages in a temporary folder:
 * a menu frame, whose page holds a link, and a main frame, in a window of 640 by 480.
 */
public class FramesTest {

	/**
	 * The frameset is left open so tests can add frames or an inner frameset after these tags;
	 * frames appends the closing frameset tag.
	 */
	static final String MENU = "<frame name=menu src=menu.html>", MAIN = "<frame name=main src=main.html>";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() {
		// Reuses BrowserFrameTest's after-test step, so no window carries over into the next test.
		new BrowserFrameTest().closeWindows();
	}

	/** Starts the program on the frameset, with the link at the top left of the menu page. */
	BrowserFrame frames(String frameset, String link) throws Exception {
		// Names and contents alternate in pairs. The link argument is an unclosed opening a tag,
		// which this completes with ">the link</a>", so an empty argument leaves only text.
		String[] pages = { "frames.html", "<html><title>Frames</title>" + frameset
				+ "<noframes>No frames</noframes></frameset></html>",
			"menu.html", "<body>" + link + ">the link</a>", "main.html", "<body>main page",
			"other.html", "<body>other page" };
		for (int i = 0; i < pages.length; i += 2)
			BrowserFrameTest.file(tmp.getRoot(), pages[i], pages[i + 1]);
		BrowserFrame f = BrowserFrameTest.start(new String[] { new File(tmp.getRoot(), "frames.html").getPath() });
		waitFor(f, "menu", "menu.html");
		waitFor(f, "main", "main.html");
		return f;
	}

	/** The file name of the page that the Viewport shows. */
	static String page(Viewport v) {
		// A null viewport or pilot gives null, which never equals a page name, so waitFor keeps
		// polling. Otherwise the text after the last slash is kept, e.g. ".../menu.html" gives
		// "menu.html".
		String location = v != null && v.getPilot() != null ? v.getPilot().getCurrentLocation() : null;
		return location == null ? null : location.substring(location.lastIndexOf('/') + 1);
	}

	/** Waits up to 10 s until the Viewport of the name or id has shown the page, and returns it. */
	static Viewport waitFor(BrowserFrame f, String name, String page) throws Exception {
		Viewport v = null;
		// 200 rounds of 50 ms make the 10 s limit; if time runs out, the asserts after the loop
		// report the last state seen.
		for (int i = 0; i < 200; i++) {
			v = f.storm.findViewportByName(name);
			if (page.equals(page(v)) && "end".equals(f.storm.getViewportState(name))) break;
			Thread.sleep(50);
		}
		assertEquals(page, page(v));
		assertEquals("end", f.storm.getViewportState(name));
		// An empty task run with invokeAndWait returns only after every event queued before it, so
		// layout posted by the load has already run.
		EventQueue.invokeAndWait(new Runnable() { public void run() {} });	// the page laid out
		return v;
	}

	/** Where the page of the Viewport shows in the window's content. */
	static Rectangle place(final BrowserFrame f, Viewport v) throws Exception {
		final Component c = v.getPilotComponent();
		final Rectangle[] r = new Rectangle[1];
		EventQueue.invokeAndWait(new Runnable() {
			// The bounds are read on the event thread. They are relative to the parent, so
			// convertRectangle maps them into f.content.
			public void run() { r[0] = SwingUtilities.convertRectangle(c.getParent(), c.getBounds(), f.content); }
		});
		return r[0];
	}

	/** Clicks the link of the menu page with the mouse. */
	static void clickLink(BrowserFrame f) throws Exception {
		// The point 20, 15 falls on the link, which frames puts at the top left of the menu page.
		BrowserFrameTest.mouse(BrowserFrameTest.view(f.storm.findViewportByName("menu")), 20, 15, BrowserFrameTest.CLICK);
	}

	@Test
	public void colsShowMenuAndMainSideBySide() throws Exception {
		BrowserFrame f = frames("<frameset cols=\"30%,*\">" + MENU + MAIN, "");
		assertEquals(2, f.viewport.getChildrenCount());
		// With cols 30%,* in a 640 wide window, the menu gets 0.3 * 640 = 192 pixels and main gets
		// the remaining 448.
		assertEquals(new Rectangle(0, 0, 192, 480), place(f, f.viewport.getChildByIndex(0)));
		assertEquals(new Rectangle(192, 0, 448, 480), place(f, f.viewport.getChildByIndex(1)));
		// the frameset page itself shows nothing
		assertEquals(new Dimension(0, 0), f.viewport.getPilotComponent().getSize());
		assertEquals("frames.html", page(f.viewport));
		assertEquals("Frames", f.getTitle());
	}

	@Test
	public void nestedFramesetSplitsAFrameAgain() throws Exception {
		BrowserFrame f = frames("<frameset cols=\"200,*\">" + MENU + "<frameset rows=\"50%,*\">" + MAIN
			+ "<frame name=low src=other.html scrolling=no></frameset>", "");
		// The low frame is not awaited by frames, so it is waited for here.
		Viewport low = waitFor(f, "low", "other.html"), main = f.storm.findViewportByName("main");
		assertEquals(2, f.viewport.getChildrenCount());
		// The inner frameset is a viewport of its own, the second child of the top one, and it
		// holds both main and low.
		assertSame(f.viewport.getChildByIndex(1), low.getParent());
		assertSame(low.getParent(), main.getParent());
		assertEquals(new Rectangle(0, 0, 200, 480), place(f, f.storm.findViewportByName("menu")));
		// The fixed 200 column leaves 440; rows 50%,* split the height of 480 into 240 and 240.
		assertEquals(new Rectangle(200, 0, 440, 240), place(f, main));
		assertEquals(new Rectangle(200, 240, 440, 240), place(f, low));
		// scrolling=no on low turns off its vertical scroll bar, while main keeps the as-needed
		// default.
		assertEquals(JScrollPane.VERTICAL_SCROLLBAR_NEVER,
			((JScrollPane) low.getPilotComponent()).getVerticalScrollBarPolicy());
		assertEquals(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
			((JScrollPane) main.getPilotComponent()).getVerticalScrollBarPolicy());
	}

	@Test
	public void linkTargetedAtMainLoadsIntoTheMainFrameAlone() throws Exception {
		BrowserFrame f = frames("<frameset cols=\"30%,*\">" + MENU + MAIN, "<a href=other.html target=main");
		Viewport menu = f.storm.findViewportByName("menu");
		clickLink(f);
		waitFor(f, "main", "other.html");
		// The same menu viewport object survives and still shows menu.html, so only main was
		// reloaded.
		assertSame(menu, f.storm.findViewportByName("menu"));
		assertEquals("menu.html", page(menu));
		assertEquals("frames.html", page(f.viewport));
		assertEquals(2, f.viewport.getChildrenCount());
		assertEquals(1, BrowserFrameTest.windows().size());
	}

	@Test
	public void linkTargetedAtTopReplacesTheFrameset() throws Exception {
		BrowserFrame f = frames("<frameset cols=\"30%,*\">" + MENU + MAIN, "<a href=other.html target=_top");
		Viewport menu = f.storm.findViewportByName("menu");
		clickLink(f);
		// The top viewport is waited for by its id, as it was not named by any frame tag.
		waitFor(f, f.viewport.getId(), "other.html");
		assertEquals(0, f.viewport.getChildrenCount());
		assertNull(f.storm.findViewportByName("menu"));
		// The replaced menu viewport loses its pilot, and the single page now takes the whole 640
		// by 480.
		assertNull(menu.getPilot());
		assertEquals(new Rectangle(0, 0, 640, 480), place(f, f.viewport));
		assertEquals(1, BrowserFrameTest.windows().size());
	}

	@Test
	public void closingTheWindowEndsTheFramesViewports() throws Exception {
		BrowserFrame f = frames("<frameset cols=\"30%,*\">" + MENU + MAIN, "");
		Viewport menu = f.storm.findViewportByName("menu"), main = f.storm.findViewportByName("main");
		BrowserFrameTest.post(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		// After the closing event the window is no longer displayable and the storm holds no
		// viewport at all, so the frame viewports ended with it.
		assertFalse(f.isDisplayable());
		assertNull(f.storm.findViewportByName("menu"));
		assertNull(menu.getPilot());
		assertNull(main.getPilot());
		Vector left = new Vector();
		f.storm.getAllVieports(left);
		assertEquals(0, left.size());
	}
}
