/*
 * Drives the browser through BrowserFrameTest.start on pages written into a temporary folder or
 * served over local HTTP, then checks styling by painting the pilot component into an image and
 * locating exact colours. waitFor polls until a chosen colour appears, so the page is known to be
 * laid out before find measures the boxes of the other colours. The positions and sizes of those
 * boxes stand for margins, borders, font sizes and hidden elements. After each test the windows
 * that start opened are closed through BrowserFrameTest. The last test edits the CSS object model
 * and calls modifiedByScript before it waits again.
 */
package ice.browser;

import static org.junit.Assert.*;

import ice.net.TestServers;
import ice.pilots.html4.DDocument;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Vector;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.css.ElementCSSInlineStyle;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Pages with style sheets and style attributes, shown by the program from BrowserFrame.main. What
 * a page shows is read from its view painted into an image: each test gives the boxes it looks
 * for colours of their own.
 */
public class StyledPageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeWindows() {
		// Reuses BrowserFrameTest's cleanup so windows opened through its start method do not
		// carry over into the next test.
		new BrowserFrameTest().closeWindows();
	}

	BrowserFrame open(String name, String page) throws IOException {
		// Writes the page as a file named name under the rule's temporary folder and starts the
		// browser with that path as its only argument, as main would get it.
		return BrowserFrameTest.start(new String[] { BrowserFrameTest.file(tmp.getRoot(), name, page).getPath() });
	}

	/** The page as it is shown. */
	static BufferedImage shot(BrowserFrame f) throws Exception {
		return shot(f.viewport.getPilotComponent());
	}

	/** The component as it paints itself on the AWT thread. */
	public static BufferedImage shot(final Component c) throws Exception {
		// The image takes the component's current size; a zero width or height makes the
		// BufferedImage constructor throw, which is why waitFor checks the width first.
		final BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
		// invokeAndWait blocks until painting on the event dispatch thread ends, so the image is
		// complete when returned and is not painted while that thread changes the layout.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				Graphics g = img.getGraphics();
				c.paint(g);
				g.dispose();
			}
		});
		return img;
	}

	/** The bounds of the pixels of the colour, null when there is none. */
	public static Rectangle find(BufferedImage img, int rgb) {
		return near(img, rgb, 0);
	}

	/** The bounds of the pixels within d of the colour in each channel, null when there is none. */
	static Rectangle near(BufferedImage img, int rgb, int d) {
		Rectangle r = null;
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < img.getWidth(); x++) {
				int p = img.getRGB(x, y), most = 0;
				// Compares the blue, green and red bytes (shifts 0, 8 and 16) and keeps the
				// largest difference; alpha is ignored. For rgb 0x00ff00 and a pixel 0x05f000 the
				// differences are red 5, green 15 and blue 0, so the pixel counts when d is at
				// least 15.
				for (int s = 0; s < 24; s += 8) most = Math.max(most, Math.abs((p >> s & 255) - (rgb >> s & 255)));
				if (most > d) continue;
				// The first match starts a 1x1 box and add grows it to the smallest rectangle
				// covering every match, so two separate areas of one colour give a single box
				// spanning both.
				if (r == null) r = new Rectangle(x, y, 1, 1);
				else r.add(new Rectangle(x, y, 1, 1));
			}
		return r;
	}

	/** Waits up to 10 s for the page to show the colour, and gives what it shows then. */
	static BufferedImage waitFor(BrowserFrame f, int rgb) throws Exception {
		// 200 tries with 50 ms sleeps give the 10 s; the shot is retaken because loading and
		// layout happen on other threads.
		for (int i = 0; i < 200; i++) {
			// While the page is loading the pilot component may not exist yet or may still be
			// unsized.
			if (f.viewport.getPilotComponent() != null && f.viewport.getPilotComponent().getWidth() > 0) {
				BufferedImage img = shot(f);
				if (find(img, rgb) != null) return img;
			}
			Thread.sleep(50);
		}
		fail("no " + Integer.toHexString(rgb) + " shown");
		// fail throws, so this return only satisfies the method's declared result.
		return null;
	}

	@Test
	public void styleSheetGivesColoursFontsMarginsAndBorders() throws Exception {
		// Each rule paints its own colour so the winner can be read. The first paragraph gets
		// green from .a with a 40px margin and a blue left border. The second gets yellow and a
		// 60px font from #b. The paragraph in the div gets cyan from div p, which outranks the
		// bare p rule. Neither the plain red nor the print-only magenta may show.
		BrowserFrame f = open("a.html", "<html><head><style>\n"
			+ "p { background-color: #ff0000; margin: 0 }\n"
			+ ".a { background-color: #00ff00 }\n"
			+ "p.a { margin-left: 40px; border-left: 10px solid #0000ff }\n"
			+ "#b { background-color: #ffff00; font-size: 60px }\n"
			+ "div p { background-color: #00ffff }\n"
			+ "@media print { p { background-color: #ff00ff } }\n"
			+ "</style></head><body>"
			+ "<p class=a>x</p><p class=a id=b>x</p><div><p class=c>x</p></div></body></html>");
		// Cyan belongs to the last paragraph, so once it shows the whole body has been painted.
		BufferedImage img = waitFor(f, 0x00ffff);
		Rectangle a = find(img, 0x00ff00), b = find(img, 0xffff00), c = find(img, 0x00ffff);
		Rectangle border = find(img, 0x0000ff);
		assertNotNull(a);
		assertNull("the type rule loses to every other, the print rule is off", find(img, 0xff0000));
		assertNull(find(img, 0xff00ff));
		// The 10px border sits right before the green background, so its left edge is 10 less than
		// the background's.
		assertEquals("border left of the background", a.x - 10, border.x);
		// The third paragraph has no margin and marks where the text column starts; the first
		// paragraph's border begins 40px to its right.
		assertEquals("margin", c.x + 40, border.x);
		// The 60px font makes the yellow box more than twice as tall as the green one, which uses
		// the default size.
		assertTrue("font size", b.height > 2 * a.height);
	}

	@Test
	public void linkedSheetOverHttpStylesThePageAndKeepsTheValidRulesAroundAnError() throws Exception {
		// Filled on the server's handler thread and read here; Vector is synchronized, so the
		// order of requests can be compared as a string.
		final Vector asked = new Vector();
		HttpServer server = TestServers.http(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				asked.addElement(path);
				ex.getResponseHeaders().set("Content-Type", path.endsWith(".css") ? "text/css" : "text/html");
				// The sheet surrounds valid rules with an empty declaration, a rule without a
				// selector and an unknown at-rule, and it ends inside an unclosed block. The valid
				// .a rule and the later .b rule must still apply. The unterminated .c rule must
				// still give the yellow that the test waits for.
				TestServers.reply(ex, 200, path.endsWith(".css")
					? ".a { background-color: #00ff00 }\n"
					+ ".b { background-color: } { oops: ; } @x junk { .b { color: red } }\n"
					+ ".b { background-color: #0000ff; font-size: 30px; }\n"
					+ ".c { background-color: #ffff00"
					: "<html><head><link rel=stylesheet href=s.css></head><body>"
					+ "<p class=a>a</p><p class=b>b</p><p class=c>c</p></body></html>");
			}
		});
		try {
			BrowserFrame f = BrowserFrameTest.start(new String[] { TestServers.base(server) + "/p.html" });
			BufferedImage img = waitFor(f, 0xffff00);
			assertNotNull(find(img, 0x00ff00));
			assertNotNull(find(img, 0x0000ff));
			// Exactly two requests: the page, then the sheet its link names, resolved against the
			// page's URL.
			assertEquals("[/p.html, /s.css]", asked.toString());
		} finally {
			// In finally, so the server stops and frees its port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void styleAttributeOverridesTheSheetAndDisplayNoneHidesAnElement() throws Exception {
		// The id rule would paint the first paragraph red, but its inline green must win. The
		// second paragraph is yellow but display none. The third is blue.
		BrowserFrame f = open("b.html", "<html><head><style>\n"
			+ "#a { background-color: #ff0000 } p { margin: 0 }</style></head><body>"
			+ "<p id=a style='background-color: #00ff00'>a</p>"
			+ "<p style='display: none; background-color: #ffff00'>b</p>"
			+ "<p style='background-color: #0000ff'>c</p></body></html>");
		BufferedImage img = waitFor(f, 0x0000ff);
		assertNull(find(img, 0xff0000));
		assertNull(find(img, 0xffff00));
		Rectangle a = find(img, 0x00ff00), c = find(img, 0x0000ff);
		// The hidden paragraph takes no space and margins are zero, so the blue box starts on the
		// row right after the green one ends.
		assertEquals("nothing between", a.y + a.height, c.y);
	}

	@Test
	public void objectModelReadAndChangedFromJavaChangesThePage() throws Exception {
		BrowserFrame f = open("c.html", "<html><head><style>p.x { background-color: #ff0000 }</style></head>"
			+ "<body><p class=x>a</p><p id=y>b</p></body></html>");
		// Waiting for the sheet's red makes sure the document and its style sheets exist before
		// they are read.
		waitFor(f, 0xff0000);
		DDocument doc = (DDocument) f.viewport.getDocumentObject();
		CSSStyleSheet s = (CSSStyleSheet) doc.getStyleSheets().item(0);
		CSSStyleRule r = (CSSStyleRule) s.getCssRules().item(0);
		assertEquals("p.x", r.getSelectorText());
		// This is the text getCssText gives here, with a space inside the braces before the
		// closing one and a trailing space.
		assertEquals("p.x {background-color: #ff0000; } ", r.getCssText());
		// Index 1 puts the green rule after the red one with the same selector, so green wins by
		// order.
		s.insertRule("p.x { background-color: #00ff00 }", 1);
		// The pilot is told of the change through modifiedByScript before the test waits for the
		// new colour.
		f.viewport.getPilot().modifiedByScript();
		BufferedImage img = waitFor(f, 0x00ff00);
		assertNull(find(img, 0xff0000));
		// Removing index 1 drops the green rule again, so p.x goes back to red while inline blue
		// is set on #y.
		s.deleteRule(1);
		((ElementCSSInlineStyle) doc.getElementById("y")).getStyle().setProperty("background-color", "#0000ff", "");
		f.viewport.getPilot().modifiedByScript();
		img = waitFor(f, 0x0000ff);
		// Red is back and green is gone, so deleteRule took effect in the same repaint that shows
		// blue.
		assertNotNull(find(img, 0xff0000));
		assertNull(find(img, 0x00ff00));
	}
}
