/*
 * Renders pages with images, floats and positioned boxes, paints the view into an image and checks
 * where each pure colour lands. image writes one-colour picture files, serve starts an HTTP server
 * over the temporary folder that records each requested path in asked, and open writes a page as
 * p.html and starts the browser on it. waitFor polls the painted view until an area of a colour
 * has the expected size. When a server was started, it is stopped after each test along with the
 * windows.
 */
package ice.browser;

import static org.junit.Assert.*;

import ice.net.TestServers;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;
import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * Pages with images, floats and positioned boxes, shown by the program from BrowserFrame.main
 * and read from the view painted into an image, as StyledPageTest does.
 */
public class ImagesPageTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The server fills this with request paths in order; the last test compares it to an exact
	 * list to show each resource is fetched once.
	 */
	final Vector asked = new Vector();
	HttpServer server;

	@After
	public void closeWindows() {
		new BrowserFrameTest().closeWindows();
		// server is set only when serve ran, so tests that read plain files leave it null.
		if (server != null) server.stop(0);
	}

	/** Writes a w by h image of one colour in the format. */
	File image(String name, String format, int rgb, int w, int h) throws IOException {
		// TYPE_INT_RGB has no alpha, so every pixel holds exactly the colour given.
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		g.setColor(new Color(rgb));
		g.fillRect(0, 0, w, h);
		g.dispose();
		File f = new File(tmp.getRoot(), name);
		// ImageIO.write returns false when no writer exists for the format, so the assert stops
		// the test before a missing file can cause a later failure.
		assertTrue(ImageIO.write(img, format, f));
		return f;
	}

	/** Serves the files of the temporary folder on 127.0.0.1 and notes the paths asked for. */
	String serve() throws IOException {
		server = TestServers.files(tmp.getRoot(), asked);
		// Tests append "/name" to the returned base to reach a file in the folder.
		return TestServers.base(server);
	}

	BrowserFrame open(String page) throws IOException {
		File f = new File(tmp.getRoot(), "p.html");
		Files.write(f.toPath(), page.getBytes());
		return BrowserFrameTest.start(new String[] { f.getPath() });
	}

	/** Waits up to 10 s for the page to show a w by h area of the colour, within 24 in each channel. */
	static Rectangle waitFor(BrowserFrame f, int rgb, int w, int h) throws Exception {
		Rectangle r = null;
		// The loop sleeps first and stops once the found area has the wanted width and height, or
		// after 200 rounds of 50 ms.
		for (int i = 0; i < 200 && (r == null || r.width != w || r.height != h); i++) {
			Thread.sleep(50);
			Component c = f.viewport.getPilotComponent();
			// A shot is taken only once the page component has a width, since a view that has not
			// been laid out paints nothing useful.
			if (c != null && c.getWidth() > 0) r = StyledPageTest.near(StyledPageTest.shot(f), rgb, 24);
		}
		// The expected rectangle borrows r's own corner, so only the size is checked; a null r
		// still fails against the 0, 0 rectangle.
		assertEquals(new Rectangle(r != null ? r.x : 0, r != null ? r.y : 0, w, h), r);
		return r;
	}

	@Test
	public void pngGifAndJpegOverHttpStandOnTheLineAtTheirSizeAndAMissingImageShowsItsAlt() throws Exception {
		image("a.png", "png", 0xff0000, 40, 30);
		image("b.gif", "gif", 0x00ff00, 20, 10);
		image("c.jpg", "jpeg", 0x0000ff, 30, 20);
		// a.png and b.gif are read from the folder by relative path, while c.jpg comes over HTTP
		// by absolute URL. b.gif must be drawn at its attributes, 60 by 50, not at its 20 by 10
		// pixels.
		BrowserFrame f = open("<p>PNG <img src=a.png> GIF <img src=b.gif width=60 height=50> JPEG <img src="
			+ serve() + "/c.jpg> <img src=none.png alt='No picture'></p>");
		Rectangle a = waitFor(f, 0xff0000, 40, 30), b = waitFor(f, 0x00ff00, 60, 50);
		// JPEG compression is lossy, and the tolerance of 24 per channel in waitFor lets its blue
		// still match.
		Rectangle c = waitFor(f, 0x0000ff, 30, 20);
		BufferedImage shot = StyledPageTest.shot(f);
		// The missing none.png leaves a box for its alt text, found by its grey 0x808080.
		Rectangle alt = StyledPageTest.find(shot, 0x808080);
		assertTrue(a.x < b.x && b.x < c.x && c.x + c.width < alt.x);
		// All four bottoms must line up, because the images and the alt box sit on one baseline.
		int baseline = a.y + a.height;
		assertEquals(baseline, b.y + b.height);
		assertEquals(baseline, c.y + c.height);
		assertEquals(baseline, alt.y + alt.height);
		// The area one pixel inside the grey box must hold black, which is the alt text.
		Rectangle text = new Rectangle(alt.x + 1, alt.y + 1, alt.width - 2, alt.height - 2);
		assertTrue("alt text", StyledPageTest.find(shot.getSubimage(text.x, text.y, text.width, text.height), 0) != null);
	}

	@Test
	public void linesFlowBesideALeftImageAndARightFloatAndClearBothStartsBelowThem() throws Exception {
		image("a.png", "png", 0xff0000, 40, 80);
		StringBuffer words = new StringBuffer();
		// Thirty words make the paragraph long enough to wrap beside the image.
		for (int i = 0; i < 30; i++) words.append("word ");
		BrowserFrame f = open("<img src=a.png align=left style='margin: 10px'>"
			+ "<div style='float: right; width: 50px; height: 60px; margin: 10px; background-color: #0000ff'></div>"
			+ "<p style='margin: 0'>" + words + "</p><p style='clear: both; background-color: #ffff00'>after</p>");
		Rectangle red = waitFor(f, 0xff0000, 40, 80), blue = waitFor(f, 0x0000ff, 50, 60);
		BufferedImage shot = StyledPageTest.shot(f);
		Rectangle yellow = StyledPageTest.find(shot, 0xffff00);
		assertEquals("both at the top", red.y, blue.y);
		// The clear paragraph starts 10 below the image's bottom and spans from the image's left
		// margin edge to the float's right margin edge. With the body content at 8, red.x is 18,
		// so yellow starts at 8.
		assertEquals("at the left and the right, within their margins", new Rectangle(red.x - 10, red.y
			+ red.height + 10, blue.x + blue.width + 10 - (red.x - 10), yellow.height), yellow);
		// A strip across the image's rows is searched for black to find the text lines standing
		// beside it.
		Rectangle lines = StyledPageTest.find(shot.getSubimage(0, red.y, shot.getWidth(), red.height), 0);
		assertTrue("beside the image and its margin", lines.x >= red.x + red.width + 10);
		assertTrue("beside the box and its margin", lines.x + lines.width <= blue.x - 10);
		// A height over 30 shows that the text wrapped to two lines or more.
		assertTrue("two lines or more", lines.height > 30);
	}

	@Test
	public void absoluteBoxesOverlapInZIndexOrderAClickLandsOnTheUpperOneAndARelativeBoxIsShifted() throws Exception {
		Files.write(new File(tmp.getRoot(), "upper.txt").toPath(), "upper\n".getBytes());
		Files.write(new File(tmp.getRoot(), "lower.txt").toPath(), "lower\n".getBytes());
		String box = "position: absolute; width: 150px; height: 100px; ";
		BrowserFrame f = open("<a href=upper.txt style='" + box + "left: 50px; top: 80px; z-index: 2;"
			+ " background-color: #ff0000'>upper</a><a href=lower.txt style='" + box + "left: 120px;"
			+ " top: 120px; z-index: 1; background-color: #00ff00'>lower</a>"
			+ "<div style='width: 40px; height: 20px; background-color: #0000ff'></div>"
			+ "<div style='position: relative; left: 30px; top: 5px; width: 40px; height: 20px;"
			+ " background-color: #ffff00'></div>");
		Rectangle red = waitFor(f, 0xff0000, 150, 100), green = waitFor(f, 0x00ff00, 150, 100);
		BufferedImage shot = StyledPageTest.shot(f);
		Rectangle blue = StyledPageTest.find(shot, 0x0000ff), yellow = StyledPageTest.find(shot, 0xffff00);
		// The blue div sits in flow at the body's 8, 8, so the box at left 50, top 80 lies 42 to
		// the right of it and 72 below it.
		assertEquals("the body's content is at 8, 8", new Rectangle(blue.x + 42, blue.y + 72, 150, 100), red);
		// Green at 120, 120 is offset 70 and 40 from red. The overlap at green.x + 10 must show
		// red, since z-index 2 is above 1.
		assertEquals(new Rectangle(red.x + 70, red.y + 40, 150, 100), green);
		assertEquals("the upper one over the lower", 0xff0000, shot.getRGB(green.x + 10, green.y + 10) & 0xffffff);
		// The relative box stands where flow puts it, just below blue, and is then moved 30 right
		// and 5 down.
		assertEquals(new Rectangle(blue.x + 30, blue.y + blue.height + 5, 40, 20), yellow);

		// The point 150, 150 lies inside both red (50 to 200, 80 to 180) and green (120 to 270,
		// 120 to 220), so the click must follow the upper link and show upper.txt.
		BrowserFrameTest.mouse(BrowserFrameTest.view(f.viewport), 150, 150, BrowserFrameTest.CLICK);
		BrowserFrameTest.waitForText(f, "upper\n");
	}

	@Test
	public void aPageWithAnImageAndAnImageOpenedOverHttpMakeOneRequestEach() throws Exception {
		image("a.png", "png", 0xff0000, 40, 30);
		image("b.png", "png", 0x00ff00, 20, 10);
		Files.write(new File(tmp.getRoot(), "p.html").toPath(), "<p>An image: <img src=a.png>".getBytes());
		String base = serve();
		// The page itself is loaded over HTTP, so its relative a.png is requested from the server
		// too.
		BrowserFrame f = BrowserFrameTest.start(new String[] { base + "/p.html" });
		waitFor(f, 0xff0000, 40, 30);
		BrowserFrameTest.type(f, base + "/b.png");
		// Loops for up to 10 s until the image pilot has taken over the viewport and read b.png's
		// width of 20.
		for (int i = 0; i < 200 && !(f.viewport.getPilot() instanceof ice.pilots.image.ThePilot
			&& ((ice.pilots.image.ThePilot) f.viewport.getPilot()).getWidth() == 20); i++)
			Thread.sleep(50);
		assertEquals(20, ((ice.pilots.image.ThePilot) f.viewport.getPilot()).getWidth());
		// Exactly three requests in this order show that the page, its image and the typed image
		// were each fetched once.
		assertEquals("[/p.html, /a.png, /b.png]", asked.toString());
	}
}
