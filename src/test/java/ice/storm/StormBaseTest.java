/*
 * setUp skips without a display, makes a StormBase and adds a global Recorder for every viewport;
 * tearDown disposes the storm. Tests write files into a TemporaryFolder and call renderContent,
 * which returns before loading. They then wait on the recorder's "name:value" strings, such as
 * "contentLoading:end" with a count, before checking the viewport's pilot, component, state or
 * shown text. Counts passed to await are totals since setUp, so each later render waits for one
 * more "end".
 */
package ice.storm;

import static org.junit.Assert.*;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Panel;
import java.awt.TextArea;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyVetoException;
import java.beans.VetoableChangeListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Vector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs of StormBase with the real pilots; the AWT components need a display (xvfb-run).
 */
public class StormBaseTest {

    /**
     * A fresh folder for each test, deleted after it, so names such as a.txt can be used again.
     */
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    StormBase storm;
    /**
     * Added with a null viewport name, and it gets events from every viewport:
     * callbackGivesTopLevelContainers waits for "end" from both w1 and w2 on it.
     */
    Recorder global = new Recorder();
    Panel panel = new Panel();

    @Before public void setUp() {
	Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	storm = new StormBase();
	storm.addPropertyChangeListener(global, null);
    }

    @After public void tearDown() {
	if (storm != null) storm.dispose();
    }

    /**
     * Returns the file's URL as a string, the form renderContent takes.
     */
    String file(String name, String text) throws Exception {
	File f = dir.newFile(name);
	FileWriter w = new FileWriter(f);
	w.write(text);
	w.close();
	return f.toURI().toURL().toExternalForm();
    }

    /** The text shown once the text the pilot set on the AWT event thread is there. */
    String shownText(String viewportName) throws Exception {
	// Runs an empty task on the AWT thread to drain events queued before it, so a setText queued
	// by the pilot has landed.
	EventQueue.invokeAndWait(new Runnable() { public void run() {} });
	return ((TextArea) storm.findViewportByName(viewportName).getPilotComponent()).getText();
    }

    @Test public void rendersTextIntoContainerOffTheCallersThread() throws Exception {
	storm.setContainer(panel, "main");
	Recorder local = new Recorder();
	storm.addPropertyChangeListener(local, "main");

	storm.renderContent(null, file("a.txt", "hello text"), "main");
	global.await("contentLoading:end", 1);

	Viewport vp = storm.findViewportByName("main");
	assertEquals("ice.pilots.text.ThePilot", vp.getPilot().getClass().getName());
	assertSame(panel, vp.getPilotComponent().getParent());
	assertEquals("hello text", shownText("main"));
	assertEquals("end", storm.getViewportState("main"));

	String[] expected = { "contentLoading:stop", "contentLoading:request", "contentLoading:connect",
			      "pilotLoading:begin", "pilotLoading:end", "contentLoading:begin",
			      "contentLoading:end" };
	// removeElement drops only the first match, so the comparison also requires the ready,
	// location and title events to come at most once each.
	Vector events = new Vector(global.events);
	events.removeElement("viewport:ready");
	events.removeElement("location:" + vp.getPilot().getCurrentLocation());
	events.removeElement("title:" + vp.getPilot().getCurrentLocation());
	assertEquals(java.util.Arrays.asList(expected), events);
	// The listener for "main" alone gets exactly what the global one gets, and every event's
	// source is the viewport itself.
	assertEquals(global.events, local.events);
	for (int i = 0; i < global.sources.size(); i++)
	    assertSame(vp, global.sources.elementAt(i));
	int request = global.events.indexOf("contentLoading:request");
	// The request event comes on a thread other than the caller's, which shows the load runs off
	// it.
	assertNotSame(Thread.currentThread(), global.threads.elementAt(request));
    }

    @Test public void missingFileIsReportedAsError() throws Exception {
	storm.setContainer(panel, "main");
	final ContentLoader[] failed = { null };
	// Overriding propertyChange leaves this Recorder recording nothing. It only keeps the loader
	// that is sent as the old value of the "error" event.
	storm.addPropertyChangeListener(new Recorder() {
	    public void propertyChange(PropertyChangeEvent e) {
		if ("error".equals(e.getNewValue())) failed[0] = (ContentLoader) e.getOldValue();
	    }
	}, "main");
	// The file is never created, so the load must end in "error" with a FileNotFoundException and
	// no "end".
	storm.renderContent(null, new File(dir.getRoot(), "none.txt").toURI().toString(), "main");
	global.await("contentLoading:error", 1);
	assertEquals(0, global.count("contentLoading:end"));
	assertTrue(failed[0].getException() instanceof java.io.FileNotFoundException);
	assertEquals("error", storm.getViewportState("main"));
    }

    /**
     * No container is set, so rendering into the unknown names w1 and w2 asks the callback for one
     * top-level container each. After doLayout the pilot component fills the 300 px width, and
     * closing w1 hands that viewport to disposeTopLevelContainer.
     */
    @Test public void callbackGivesTopLevelContainers() throws Exception {
	final Vector made = new Vector(), disposed = new Vector();
	storm.setCallback(new StormCallback() {
	    public void init(StormBase s) { }
	    public Container createTopLevelContainer(Viewport v) {
		Panel p = new Panel();
		p.setSize(300, 200);
		made.addElement(p);
		return p;
	    }
	    public void disposeTopLevelContainer(Viewport v) { disposed.addElement(v); }
	    public void message(Viewport v, String m) { }
	    public boolean confirm(Viewport v, String m) { return false; }
	    public String prompt(Viewport v, String m, String d) { return null; }
	});
	storm.renderContent(null, file("a.txt", "one"), "w1");
	storm.renderContent(null, file("b.txt", "two"), "w2");
	global.await("contentLoading:end", 2);

	assertEquals(2, made.size());
	Viewport w1 = storm.findViewportByName("w1");
	assertSame(made.elementAt(0), w1.getPilotComponent().getParent());
	((Container) made.elementAt(0)).doLayout();
	assertEquals(300, w1.getPilotComponent().getSize().width);
	assertEquals("two", shownText("w2"));

	storm.closeViewport("w1");
	assertNull(storm.findViewportByName("w1"));
	assertEquals(1, disposed.size());
	assertSame(w1, disposed.elementAt(0));
    }

    /**
     * text/plain is on and application/zip off by default. With text/plain turned off, a .txt file
     * also goes to the notsupported pilot. It is turned back on before the zip render so that
     * render fails only on its own type. The sum requires two hints in all, one for each of the
     * two refused renders.
     */
    @Test public void unsupportedAndDisabledTypesGoToNotSupportedPilot() throws Exception {
	storm.setContainer(panel, "main");
	assertTrue(storm.isMimeTypeEnabled("text/plain"));
	assertFalse(storm.isMimeTypeEnabled("application/zip"));

	storm.renderContent(null, file("a.txt", "text"), "main");
	global.await("contentLoading:end", 1);

	storm.setMimeTypeEnabled("text/plain", false);
	assertFalse(storm.isMimeTypeEnabled("text/plain"));
	storm.renderContent(null, file("b.txt", "text"), "main");
	global.await("contentLoading:end", 2);
	assertEquals("ice.pilots.notsupported.ThePilot",
		     storm.findViewportByName("main").getPilot().getClass().getName());
	storm.setMimeTypeEnabled("text/plain", true);

	storm.renderContent(null, file("c.zip", "PK"), "main");
	global.await("contentLoading:end", 3);
	assertEquals("ice.pilots.notsupported.ThePilot",
		     storm.findViewportByName("main").getPilot().getClass().getName());
	assertEquals(2, global.count("hint:The content of type \"application/zip\" is not supported")
		     + global.count("hint:The content of type \"text/plain\" is not supported"));
    }

    @Test public void disabledTypeStaysOffWhenServedWithCharset() throws Exception {
	storm.setContainer(panel, "main");
	// Binds port 0 on loopback so the system picks a free port, read back through getAddress.
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	server.createContext("/p", new HttpHandler() {
	    public void handle(HttpExchange ex) throws IOException {
		byte[] body = "served".getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	    }
	});
	server.start();
	try {
	    String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/p";
	    // Disabling "text/plain" must also cover the served "text/plain; charset=utf-8", and the
	    // hint quotes the full header value. Turned on again, the same page shows "served".
	    storm.setMimeTypeEnabled("text/plain", false);
	    storm.renderContent(null, page, "main");
	    global.await("contentLoading:end", 1);
	    assertEquals("ice.pilots.notsupported.ThePilot",
			 storm.findViewportByName("main").getPilot().getClass().getName());
	    assertEquals(1, global.count("hint:The content of type \"text/plain; charset=utf-8\" is not supported"));

	    storm.setMimeTypeEnabled("text/plain", true);
	    storm.renderContent(null, page, "main");
	    global.await("contentLoading:end", 2);
	    assertEquals("served", shownText("main"));
	} finally {
	    // Stopped in finally so the server goes away even when an assertion fails.
	    server.stop(0);
	}
    }

    @Test public void vetoStopAndClear() throws Exception {
	storm.setContainer(panel, "main");
	final Object gate = new Object();
	final boolean[] open = { false }, veto = { true };
	// Records every vetoable change. For "request" only, it then throws while veto[0] is set, or
	// else blocks until the gate is opened. The test relies on the storm sending vetoable changes
	// to a listener added through addPropertyChangeListener.
	class Vetoer extends Recorder implements VetoableChangeListener {
	    public void vetoableChange(PropertyChangeEvent e) throws PropertyVetoException {
		propertyChange(e);
		if (!"request".equals(e.getNewValue())) return;
		if (veto[0]) throw new PropertyVetoException("no", e);
		synchronized (gate) {
		    while (!open[0]) try { gate.wait(); } catch (InterruptedException ie) { }
		}
	    }
	}
	Vetoer vetoer = new Vetoer();
	storm.addPropertyChangeListener(vetoer, "main");

	// a vetoed request loads nothing, and the other listeners still get it
	storm.renderContent(null, file("a.txt", "a"), "main");
	// The global recorder still sees the vetoed request. The 200 ms sleep gives time for a
	// "connect" that must never come, and no pilot is made.
	global.await("contentLoading:request", 1);
	Thread.sleep(200);
	assertEquals(0, global.count("contentLoading:connect"));
	assertNull(storm.findViewportByName("main").getPilot());

	// a stop ends the render in progress but not the next one
	veto[0] = false;
	storm.renderContent(null, file("b.txt", "b"), "main");
	// The count is 2 because the vetoer also recorded the first request. The render is now held
	// inside vetoableChange while stopLoading sets the state to "stop".
	vetoer.await("contentLoading:request", 2);
	storm.stopLoading("main");
	assertEquals("stop", storm.getViewportState("main"));
	synchronized (gate) { open[0] = true; gate.notifyAll(); }
	// Once the gate opens, the held request connects, the first "connect" of the test, yet no
	// pilot appears because the render was stopped.
	global.await("contentLoading:connect", 1);
	Thread.sleep(200);
	assertNull(storm.findViewportByName("main").getPilot());

	// A new render after the stop loads normally, so the first "end" comes here.
	storm.renderContent(null, file("c.txt", "c"), "main");
	global.await("contentLoading:end", 1);
	assertEquals("c", shownText("main"));

	// clearContent with the pilot's type empties the shown text.
	storm.clearContent("text/plain", "main");
	assertEquals("", shownText("main"));
    }

    /**
     * History trace: after a and b, the back list holds a. goBack shows a and moves b to forward,
     * and goForward returns to b. reload shows b again without adding to the back list, which
     * keeps length 1. Going back to a and rendering c drops b from forward and pushes a, so the
     * back list has length 1 again.
     */
    @Test public void historyBackForwardReload() throws Exception {
	storm.setContainer(panel, "main");
	String a = file("a.txt", "page a"), b = file("b.txt", "page b");
	assertFalse(storm.canGoBack("main"));

	storm.renderContent(null, a, "main");
	global.await("contentLoading:end", 1);
	storm.renderContent(null, b, "main");
	global.await("contentLoading:end", 2);
	assertTrue(storm.canGoBack("main"));
	assertFalse(storm.canGoForward("main"));

	storm.goBack("main");
	global.await("contentLoading:end", 3);
	assertEquals("page a", shownText("main"));
	assertFalse(storm.canGoBack("main"));
	assertTrue(storm.canGoForward("main"));

	storm.goForward("main");
	global.await("contentLoading:end", 4);
	assertEquals("page b", shownText("main"));

	storm.reload("main");
	global.await("contentLoading:end", 5);
	assertEquals("page b", shownText("main"));
	assertEquals(1, storm.getHistoryManager().getBackHistory("main").length);
	assertFalse(storm.canGoForward("main"));

	// a new page drops the forward list
	storm.goBack("main");
	global.await("contentLoading:end", 6);
	storm.renderContent(null, file("c.txt", "page c"), "main");
	global.await("contentLoading:end", 7);
	assertFalse(storm.canGoForward("main"));
	assertEquals(1, storm.getHistoryManager().getBackHistory("main").length);
    }

    /**
     * configureViewport gives "main" the two children of the given Viewport. They can then be
     * found by name or by id, and "_parent" and sibling names resolve from inside the tree. With
     * no frameset, the 100 px high panel is split into two rows, so right starts at y 50 and
     * main's own pilot component gets width 0. The three viewports are listed, and closing "main"
     * removes its children too, leaving none.
     */
    @Test public void viewportTree() throws Exception {
	storm.setContainer(panel, "main");
	panel.setSize(200, 100);
	storm.renderContent(null, file("m.txt", "main text"), "main");
	global.await("contentLoading:end", 1);
	Viewport frames = new Viewport(), left = new Viewport("left"), right = new Viewport("right");
	// The children are put straight into the field so the tree is built before configureViewport
	// takes it.
	frames.children.addElement(left);
	frames.children.addElement(right);
	assertTrue(storm.configureViewport(frames, "main"));

	Viewport main = storm.findViewportByName("main");
	assertEquals(2, main.getChildrenCount());
	assertSame(left, storm.findViewportByName("left"));
	assertSame(right, storm.findViewportByName(right.getId()));
	assertSame(main, right.getParent());
	assertSame(main, right.findViewportInTreeByName("_parent"));
	assertSame(left, right.findViewportInTreeByName("left"));

	storm.renderContent(null, file("l.txt", "left text"), "left");
	global.await("contentLoading:end", 2);
	assertEquals("left text", shownText("left"));
	panel.doLayout();
	assertEquals(50, right.getContainer().getBounds().y);
	assertEquals(0, main.getPilotComponent().getSize().width);

	Vector all = new Vector();
	storm.getAllVieports(all);
	assertEquals(3, all.size());

	storm.closeViewport("main");
	assertNull(storm.findViewportByName("left"));
	all.removeAllElements();
	storm.getAllVieports(all);
	assertEquals(0, all.size());
    }
}
