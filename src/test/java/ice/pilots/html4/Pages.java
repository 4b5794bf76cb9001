package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.browser.BrowserFrame;
import ice.browser.BrowserFrameTest;
import ice.net.TestServers;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JScrollPane;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * What the tests of the HTML pilot share: pages written inline into files, which a server on
 * 127.0.0.1 also serves as text/html; the program started on one from BrowserFrame.main; and
 * what its window shows, read through the pilot's own objects.
 */
public class Pages {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	HttpServer server;

	/** Closes the windows and ends their Storms, and the server. */
	@After
	public void close() {
		new BrowserFrameTest().closeWindows();
		if (server != null) server.stop(0);
	}

	/** Writes the page in the charset and gives its location. */
	String page(String name, String text, String charset) throws IOException {
		File f = new File(tmp.getRoot(), name);
		Files.write(f.toPath(), text.getBytes(charset));
		return f.toURI().toString();
	}

	/** The location of the page as the server serves it. */
	String served(String name) throws IOException {
		if (server == null) server = TestServers.files(tmp.getRoot(), new Vector());
		return TestServers.base(server) + "/" + name;
	}

	static BrowserFrame start(String location) {
		return BrowserFrameTest.start(new String[] { location });
	}

	static ThePilot pilot(BrowserFrame f) {
		return (ThePilot) BrowserFrameTest.viewport(f).getPilot();
	}

	/**
	 * Waits up to 20 s until the window shows the page of that title laid out, and the layout
	 * keeps its size for 100 ms; gives the page's document.
	 */
	static DDocument shown(BrowserFrame f, String title) throws Exception {
		String last = null;
		for (int i = 0; i < 400; i++) {
			Object p = BrowserFrameTest.viewport(f).getPilot();
			CSSLayout l = p instanceof ThePilot ? ((ThePilot) p).view.layout : null;
			Object doc = BrowserFrameTest.viewport(f).getDocumentObject();
			String now = l != null && l.doc == doc && l.docHeight > 0 && title.equals(f.getTitle())
				? l.docWidth + "x" + l.docHeight : null;
			if (now != null && now.equals(last)) return (DDocument) doc;
			last = now;
			Thread.sleep(50);
		}
		fail("not shown: " + title + ", the title is " + f.getTitle());
		return null;
	}

	/** Waits up to 20 s for a window that shows the page of the title. */
	static BrowserFrame window(String title) throws Exception {
		for (int i = 0; i < 400; i++) {
			Frame[] all = Frame.getFrames();
			for (int j = 0; j < all.length; j++)
				if (all[j] instanceof BrowserFrame && all[j].isShowing() && title.equals(all[j].getTitle()))
					return (BrowserFrame) all[j];
			Thread.sleep(50);
		}
		fail("no window shows " + title);
		return null;
	}

	/** The first showing component in c of the type; for a control, of the element of that name or id */
	static Component find(Container c, Class type, String key) {
		Component[] all = c.getComponents();
		for (int i = 0; i < all.length; i++) {
			if (type.isInstance(all[i]) && all[i].isShowing() && (key == null || is(all[i], key))) return all[i];
			Component in = all[i] instanceof Container ? find((Container) all[i], type, key) : null;
			if (in != null) return in;
		}
		return null;
	}

	static boolean is(Component c, String key) {
		ObjectBox b = ((ObjectPainter) c).getBox();
		DElement e = b != null ? (DElement) b.getDomNode() : null;
		return e != null && (key.equals(e.getName()) || key.equals(e.getId()));
	}

	static Component find(Container c, Class type) {
		return find(c, type, null);
	}

	static DElement byId(DDocument doc, String id) {
		return (DElement) doc.getElementById(id);
	}

	/** Where the first box of the node lies in the page, as the AWT thread lays it out. */
	static Rectangle box(final BrowserFrame f, final DNode n) throws Exception {
		final Rectangle r = new Rectangle();
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				CSSBox b = pilot(f).view.layout.findBox(n);
				Point p = new Point();
				b.findAbsolutePosition(p);
				r.setBounds(p.x, p.y, b.width, b.height);
			}
		});
		return r;
	}

	static Component page(BrowserFrame f) {
		return ((JScrollPane) pilot(f).view.getComponent()).getViewport().getView();
	}

	/** Posts mouse events of the ids to the middle of the element's box, as the user's mouse. */
	static void mouse(BrowserFrame f, DNode n, int[] ids) throws Exception {
		Rectangle r = box(f, n);
		BrowserFrameTest.mouse(page(f), r.x + r.width / 2, r.y + r.height / 2, ids);
	}

	static void click(BrowserFrame f, DNode n) throws Exception {
		mouse(f, n, BrowserFrameTest.CLICK);
	}

	static Point scrolled(BrowserFrame f) throws Exception {
		EventQueue.invokeAndWait(new Runnable() { public void run() {} });
		Point p = new Point();
		pilot(f).getScrollPosition(p);
		return p;
	}

	/** The document of a page read as the response of that content type gives it. */
	static DDocument parse(byte[] page, String contentType) throws IOException {
		DDocument doc = new DDocument();
		new HtmlParser(doc).parse(new ByteArrayInputStream(page), contentType);
		return doc;
	}

	/** The document of a page in ISO-8859-1 read as text/html. */
	static DDocument parse(String page) throws IOException {
		return parse(page.getBytes("ISO-8859-1"), "text/html");
	}

	/** The tree below the node, as NAME(child|child) with the texts as they are. */
	static String outline(DNode n) {
		if (n.tagId == 92) return new String(((DTextNode) n).text);
		StringBuffer sb = new StringBuffer(n.getNodeName());
		for (DNode c = n.first; c != null; c = c.next)
			sb.append(c == n.first ? "(" : "|").append(outline(c)).append(c.next == null ? ")" : "");
		return sb.toString();
	}
}
