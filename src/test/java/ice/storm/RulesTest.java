/*
 * Checks the rules one at a time on objects built directly: ContentLoader, DynamicFactory, DynEnv,
 * an inline Scripter, and ViewportLayoutManager. Only the frameset test uses AWT, and only a Panel
 * that is laid out, never shown. Nothing waits for a render.
 */
package ice.storm;

import static org.junit.Assert.*;

import java.awt.Panel;
import java.awt.Rectangle;
import java.io.File;
import java.net.URL;
import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the jobs rest on: content types and failures of a loader, the factory's choice of
 * Pilot and Scripter, the per-thread context fields, code locations, and the sizes of frames.
 */
public class RulesTest {

    /**
     * Types match the file extensions: text/plain for the .txt file and application/zip for a zip
     * that does not exist. For the missing file the loader keeps its failure, and getInputStream
     * throws that same exception object.
     */
    @Test public void loaderTakesTypeLazilyAndKeepsFailure() throws Exception {
	File f = File.createTempFile("page", ".txt");
	f.deleteOnExit();
	// No base URL and no type are given, only the location string, so the type is found from the
	// location itself.
	ContentLoader loader = new ContentLoader(null, null, f.toURI().toURL().toExternalForm());
	assertEquals("text/plain", loader.getContentType());
	assertNull(loader.getException());

	ContentLoader relative = new ContentLoader(new URL("file:/a/b.txt"), "text/plain", "c.txt");
	// A relative location resolves against the base: "c.txt" against file:/a/b.txt gives
	// file:/a/c.txt.
	assertEquals("file:/a/c.txt", relative.getLocation());

	ContentLoader missing = new ContentLoader(new URL("file:/no/such/file.zip"), null);
	assertEquals("application/zip", missing.getContentType());
	assertNotNull(missing.getException());
	try {
	    missing.getInputStream();
	    fail();
	} catch (java.io.IOException e) {
	    assertSame(missing.getException(), e);
	}
    }

    /**
     * A type with parameters still gets the text pilot. Unsupported and disabled types get the
     * notsupported pilot, and the type check ignores case. "javascript" and "ECMAScript" share one
     * scripter info, while "http" has none, so an http code location finds no scripter.
     */
    @Test public void factoryChoosesPilotByFamily() {
	DynamicFactory factory = new DynamicFactory();
	assertEquals("ice.pilots.text.ThePilot",
		     factory.createPilot("text/plain; charset=utf-8").getClass().getName());
	assertEquals("ice.pilots.notsupported.ThePilot",
		     factory.createPilot("application/zip").getClass().getName());
	assertEquals("ice.pilots.notsupported.ThePilot",
		     factory.createPilot("application/disabled").getClass().getName());
	Pilot text = factory.createPilot("text/plain");
	assertTrue(factory.isContentTypeSupported(text, null, "TEXT/PLAIN"));
	assertFalse(factory.isContentTypeSupported(text, null, "application/zip"));

	assertSame(factory.getScripterInfo("javascript"), factory.getScripterInfo("ECMAScript"));
	assertNull(factory.getScripterInfo("http"));
	StormBase storm = new StormBase();
	assertNull(storm.getScripterForCodeLocation("http://x/"));
	storm.dispose();
    }

    /**
     * setContextField returns the previous value: null the first time, "mine" when cleared.
     */
    @Test public void contextFieldsBelongToTheThread() throws Exception {
	assertNull(DynEnv.setContextField("k", "mine"));
	// Starts as "unset" so that a null after join shows the other thread ran and found nothing
	// under "k".
	final Object[] seen = { "unset" };
	Thread other = new Thread() {
	    public void run() { seen[0] = DynEnv.getContextFieldOrNull("k"); }
	};
	other.start();
	other.join();
	assertNull(seen[0]);
	assertEquals("mine", DynEnv.setContextField("k", null));
	assertNull(DynEnv.getContextFieldOrNull("k"));
    }

    /**
     * The inline Scripter's eval records the code and returns it, so evalCodeLocation's result is
     * the code it passed on.
     */
    @Test public void codeLocationIsDecodedAndNeedsAPilot() {
	final String[] code = { null };
	Scripter scripter = new Scripter() {
	    public void init(StormBase s) { }
	    public void dispose() { }
	    public void suspend() { }
	    public void resume() { }
	    public void addViewport(Viewport v) { }
	    public void removeViewport(Viewport v) { }
	    public void clearViewport(Viewport v) { }
	    public void addScriptDriver(Pilot p) { }
	    public void removeScriptDriver(Pilot p) { }
	    public Object eval(DynamicObject scope, String s, String url, int line, Pilot p) {
		return code[0] = s;
	    }
	    public boolean evalTimerCode(DynamicObject scope, Object[] args, Pilot p) {
		return false;
	    }
	};
	// With no pilot, nothing is evaluated and the result is null.
	assertNull(scripter.evalCodeLocation(null, "javascript:f(1)", null));
	// With a pilot, "javascript:" is stripped and the rest percent-decoded: %22 becomes a quote
	// and %20 a space, giving f("a b").
	assertEquals("f(\"a b\")", scripter.evalCodeLocation(null, "javascript:f(%22a%20b%22)",
			    new DynamicFactory().createPilot("application/zip")));
    }

    /**
     * For 400 px: 100 px, then 15% of 400 = 60, leaving 400 - 160 = 240 for "*" and "2*" at 1:2,
     * which gives 80 and 160 and bounds 0, 100, 160, 240, 400. "100,300" sums to 400 in 200 px, so
     * both halve to 50 and 150. Null sizes with 3 parts split 300 into 100 each.
     */
    @Test public void framesetSizesPixelsPercentsAndStars() {
	// pixels and percents first, the rest shared by the * by their factors
	assertEquals("[0, 100, 160, 240, 400]",
		     Arrays.toString(ViewportLayoutManager.positions("100, 15%,*,2*", 400, 1)));
	// without * the sizes are scaled to fill the length; no sizes give equal parts
	assertEquals("[0, 50, 200]", Arrays.toString(ViewportLayoutManager.positions("100,300", 200, 1)));
	assertEquals("[0, 100, 200, 300]", Arrays.toString(ViewportLayoutManager.positions(null, 300, 3)));

	// rows and cols: the frames fill the cells row by row, a frame beyond them is not shown
	Viewport frames = new Viewport();
	// Rows "50,*" split the 200 px height into 50 and 150, and cols "25%,*" split the 400 px width
	// into 100 and 300. That makes four cells, so the fifth child gets an empty Rectangle.
	frames.setFrameset("50,*", "25%,*");
	for (int i = 0; i < 5; i++) frames.addChild(new Viewport());
	Panel panel = new Panel();
	frames.setContainer(panel);
	// The size is set before layoutContainer so the positions are worked out over 400 × 200.
	panel.setSize(400, 200);
	new ViewportLayoutManager(frames).layoutContainer(panel);
	Rectangle[] cells = { new Rectangle(0, 0, 100, 50), new Rectangle(100, 0, 300, 50),
			      new Rectangle(0, 50, 100, 150), new Rectangle(100, 50, 300, 150), new Rectangle() };
	for (int i = 0; i < 5; i++)
	    assertEquals(cells[i], frames.getChildByIndex(i).getContainer().getBounds());
    }
}
