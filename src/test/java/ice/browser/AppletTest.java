/*
 * Drives the browser from BrowserFrame.main against a local HTTP server and checks how applets
 * load, size themselves, read their parameters, call showDocument and showStatus, answer script
 * calls, and end when their page is left. It also checks the Storm's class loader factory. compile
 * runs once and builds the jar and the loose class from SOURCE. serve runs before each test: it
 * fills files with the jar and b.html and records every request path in asked, which several tests
 * assert on. applet polls the page for a running Applet, and log reads that applet's state by
 * reflection.
 */
package ice.browser;

import static org.junit.Assert.*;
import static ice.browser.BrowserFrameTest.*;
import static ice.browser.ScriptTest.*;

import ice.net.TestServers;
import ice.storm.URLClassLoaderFactory;

import java.applet.Applet;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Label;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Applets in pages, each job run from the program's start with the pages and the jar of an
 * applet compiled here served from 127.0.0.1.
 */
public class AppletTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** Shows its text PARAM, tells its state in the status line and in log, and its button shows
	 *  b.html in the window t. */
	static final String SOURCE = "import java.applet.Applet; import java.awt.*; import java.awt.event.*;\n"
		+ "public class Hello extends Applet implements ActionListener {\n"
		+ "  public String log = \"\";\n"
		+ "  public void init() { log += \"init\"; add(new Label(getParameter(\"text\")));"
		+ " Button b = new Button(\"go\"); b.addActionListener(this); add(b); }\n"
		+ "  public void start() { log += \" start\"; showStatus(\"started \" + getParameter(\"text\")); }\n"
		+ "  public void stop() { log += \" stop\"; }\n"
		+ "  public void destroy() { log += \" destroy\"; }\n"
		+ "  public String twice(String s) { return s + s; }\n"
		+ "  public void actionPerformed(ActionEvent e) { try { getAppletContext()"
		+ ".showDocument(new java.net.URL(getDocumentBase(), \"b.html\"), \"t\"); } catch (Exception x) {} }\n"
		+ "}\n"
		+ "class Loose {}\n";

	/**
	 * The text between the tags is the fallback content. The tests assert the 120 by 50 size and
	 * the text parameter against the running applet.
	 */
	static final String APPLET = "<applet code=Hello.class archive=hello.jar width=120 height=50>"
		+ "<param name=text value='From the page'>no applet</applet>";

	/** The jar of Hello with a resource, and the class Loose */
	static byte[] jar, loose;

	HttpServer server;
	/**
	 * Maps request paths such as "/a.html" to the bytes served; a path not in the table gets a 404
	 * with an empty body.
	 */
	Hashtable files = new Hashtable();
	/** The paths asked of the server */
	Vector asked = new Vector();
	/**
	 * The server's root URL, to which the tests append paths beginning with "/".
	 */
	String base;

	@BeforeClass
	public static void compile() throws Exception {
		// Compiling this one source also writes Loose.class, the second top-level class in SOURCE.
		File src = file(tmp.getRoot(), "Hello.java", SOURCE);
		// The third argument is the compiler's error stream, sent to a discarded buffer; a result
		// of 0 means the compile succeeded.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, new ByteArrayOutputStream(),
			"-nowarn", "-d", tmp.getRoot().getPath(), src.getPath()));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Hello.class sits at the jar's root so that code=Hello.class resolves inside the archive.
		// Loose stays out of the jar so the class loader test can fetch it from the code base.
		JarOutputStream j = new JarOutputStream(out);
		j.putNextEntry(new JarEntry("Hello.class"));
		j.write(Files.readAllBytes(new File(tmp.getRoot(), "Hello.class").toPath()));
		// A resource that the class loader test reads back through getResourceAsStream.
		j.putNextEntry(new JarEntry("res/a.txt"));
		j.write("from the jar".getBytes());
		j.close();
		jar = out.toByteArray();
		loose = Files.readAllBytes(new File(tmp.getRoot(), "Loose.class").toPath());
	}

	/** Serves the files, noting each path asked for. */
	@Before
	public void serve() throws IOException {
		server = TestServers.http(new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String path = ex.getRequestURI().getPath();
				// The path is recorded before the lookup, so requests that end in a 404 are
				// counted too.
				asked.addElement(path);
				byte[] b = (byte[]) files.get(path);
				// Only .html paths get a Content-Type; the jar and class files are sent without
				// one.
				if (path.endsWith(".html")) ex.getResponseHeaders().set("Content-Type", "text/html");
				TestServers.reply(ex, b != null ? 200 : 404, b != null ? b : new byte[0]);
			}
		});
		base = TestServers.base(server);
		files.put("/hello.jar", jar);
		// b.html, titled "b", is the target of the applet's button and the page the teardown test
		// navigates to.
		page("b", "");
	}

	@After
	public void end() {
		// Disposes every open window and its Storm, including a window opened by showDocument for
		// a new target.
		new BrowserFrameTest().closeWindows();
		server.stop(0);
	}

	void page(String name, String body) {
		files.put("/" + name + ".html", ("<html><head><title>" + name + "</title></head><body>" + body
			+ "</body></html>").getBytes());
	}

	/** Waits for an applet on the page of the window to run. */
	static Applet applet(BrowserFrame f) throws InterruptedException {
		// Up to 200 tries 50 ms apart, about 10 s.
		for (int i = 0; i < 200; i++) {
			Vector all = new Vector();
			// view casts the Pilot's component to a JScrollPane and takes its view, so the search
			// runs only once that component exists.
			if (f.viewport.getPilotComponent() != null) collect((Container) view(f.viewport), all);
			for (int j = 0; j < all.size(); j++)
				if (all.elementAt(j) instanceof Applet && ((Applet) all.elementAt(j)).isActive())
					return (Applet) all.elementAt(j);
			Thread.sleep(50);
		}
		fail("no applet runs");
		return null;
	}

	static String log(Applet a) throws Exception {
		// Reflection is needed because Hello comes from another class loader and is not on the
		// test's class path; log is public in SOURCE.
		return (String) a.getClass().getField("log").get(a);
	}

	@Test
	public void anAppletFromAJarShowsAtItsSizeAndReadsItsParam() throws Exception {
		// The text before the tag places the applet inline after it, which the getX check relies
		// on.
		page("a", "before " + APPLET + " after");
		BrowserFrame f = start(new String[] { base + "/a.html" });
		Applet a = applet(f);
		assertTrue(a.isShowing());
		assertEquals(new Dimension(120, 50), a.getSize());
		// An x beyond 20 shows the applet follows "before " rather than sitting at the left edge.
		assertTrue(a.getX() > 20);
		assertEquals("From the page", ((Label) a.getComponent(0)).getText());
		assertEquals("init start", log(a));
		// Hello was found in hello.jar, so the server was never asked for the class file on its
		// own.
		assertFalse(asked.contains("/Hello.class"));
	}

	@Test
	public void showDocumentLoadsAPageIntoItsTargetAndShowStatusShowsInTheStatusLine() throws Exception {
		page("a", APPLET);
		BrowserFrame f = start(new String[] { base + "/a.html" });
		Applet a = applet(f);
		// start shows "started " followed by the text parameter, which must reach the window's
		// status line.
		waitForText(f.status, "started From the page");
		click(button(a, "go"));
		// The button targets "t", a window that does not exist yet, so the test polls until the
		// Storm has a Viewport by that name.
		for (int i = 0; i < 200 && f.storm.findViewportByName("t") == null; i++)
			Thread.sleep(50);
		waitForTitle((BrowserFrame) f.storm.findViewportByName("t").getTopLevelContainer(), "b");
		// The first window keeps its title "a", so b.html loaded into the new target and not in
		// place of the page.
		assertEquals("a", f.getTitle());
	}

	@Test
	public void aScriptCallsAMethodOfTheAppletThroughDocumentApplets() throws Exception {
		page("a", APPLET);
		BrowserFrame f = start(new String[] { base + "/a.html" });
		applet(f);
		// Sets the status to the applet's twice('ab') joined with the number of applets: "abab"
		// followed by 1.
		type(f, "javascript:void(status = document.applets[0].twice('ab') + document.applets.length)");
		waitForText(f.status, "abab1");
	}

	@Test
	public void anAppletNotFoundLeavesThePageShownAndLeavingThePageStopsAndDestroysTheApplet() throws Exception {
		// The missing applet comes first, so the green paragraph and Hello after it show that the
		// page went on past the failure.
		page("a", "<applet code=Missing width=100 height=40>not found</applet>"
			+ "<p style='color: #00ff00'>after " + APPLET);
		BrowserFrame f = start(new String[] { base + "/a.html" });
		Applet a = applet(f);
		StyledPageTest.waitFor(f, 0x00ff00);
		assertTrue(asked.contains("/Missing.class"));
		type(f, base + "/b.html");
		waitForTitle(f, "b");
		// Stopping and destroying happen after the new page shows, so the test polls until log
		// ends in "destroy".
		for (int i = 0; i < 200 && !log(a).endsWith("destroy"); i++)
			Thread.sleep(50);
		assertEquals("init start stop destroy", log(a));
		// A null parent shows the applet was taken out of the page.
		assertNull(a.getParent());
	}

	@Test
	public void theStormsClassLoaderReadsEachArchiveOnceIntoMemoryAndOtherClassesFromTheCodeBase()
			throws Exception {
		// lib/a.jar resolves against the code base /code/, and Loose.class sits directly under it.
		files.put("/code/lib/a.jar", jar);
		files.put("/code/Loose.class", loose);
		BrowserFrame f = start(new String[0]);
		URL code = new URL(base + "/code/");
		URLClassLoaderFactory clf = f.storm.getURLClassLoaderFactory();
		// no.jar gets a 404, yet the loader is still created and defines Hello from the first
		// archive.
		ClassLoader l = clf.createClassLoader(code, new String[] { "lib/a.jar", "no.jar" });
		assertSame(l, l.loadClass("Hello").getClassLoader());
		// A second loader for the same archive. The asked list below shows the jar was fetched
		// only once.
		ClassLoader again = clf.createClassLoader(code, new String[] { "lib/a.jar" });
		assertEquals("from the jar", new String(again.getResourceAsStream("res/a.txt").readAllBytes()));
		assertSame(again, again.loadClass("Hello").getClassLoader());
		// Loose is not in the jar, so it is fetched as /code/Loose.class and defined by this
		// loader.
		assertSame(again, again.loadClass("Loose").getClassLoader());
		try {
			again.loadClass("Nothing");
			fail("Nothing loaded");
		} catch (ClassNotFoundException e) {
		}
		// Exactly one request per archive and per class file. The second loader and the resource
		// read make no new request, and Hello is never asked for under the code base.
		assertEquals("[/code/lib/a.jar, /code/no.jar, /code/Loose.class, /code/Nothing.class]",
			asked.toString());
	}
}
