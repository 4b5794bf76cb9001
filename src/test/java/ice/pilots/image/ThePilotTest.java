package ice.pilots.image;

import static org.junit.Assert.*;

import ice.browser.BrowserFrame;
import ice.pilots.image.awt.TheImpl;
import ice.storm.ContentLoader;
import ice.storm.ImageCache;
import ice.storm.StormBase;
import ice.util.ICEException;
import ice.util.net.URLStreamHandlerFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Random;
import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class ThePilotTest {

    /**
     * The image: protocol needs the browser's handler factory, set once in the JVM (another test
     * class may have set it).
     */
    @BeforeClass
    public static void installFactory() {
	try {
	    URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
	} catch (Error e) {
	}
    }

    /**
     * A window as the program makes one: a Frame that a StormBase fills, with the last load
     * state.
     */
    static class Window implements PropertyChangeListener {
	Frame frame = new Frame();
	StormBase storm = new StormBase();
	volatile Object state;
	volatile ContentLoader failed;

	Window() {
	    frame.setSize(300, 200);
	    storm.setContainer(frame, "main");
	    storm.addPropertyChangeListener(this, null);
	    frame.setVisible(true);
	}

	public void propertyChange(PropertyChangeEvent e) {
	    if (!"contentLoading".equals(e.getPropertyName())) return;
	    if ("error".equals(e.getNewValue())) failed = (ContentLoader) e.getOldValue();
	    state = e.getNewValue();
	}

	Object show(String location) throws Exception {
	    return show(new ContentLoader(new URL(location), null));
	}

	/** Renders as the program does and waits for the load to end; returns "end" or "error". */
	Object show(ContentLoader loader) throws Exception {
	    state = null;
	    storm.renderContent(loader, "main");
	    for (int i = 0; i < 500 && !"end".equals(state) && !"error".equals(state); i++)
		Thread.sleep(20);
	    return state;
	}

	ThePilot pilot() {
	    return (ThePilot) storm.findViewportByName("main").getPilot();
	}

	void dispose() {
	    storm.dispose();
	    frame.dispose();
	}
    }

    Window window = new Window();

    @After
    public void close() {
	window.dispose();
    }

    static File temp(String suffix) throws IOException {
	File f = File.createTempFile("image", "." + suffix);
	f.deleteOnExit();
	return f;
    }

    /** Writes a red w x h image in the format and returns its file: URL. */
    static String write(String format, int w, int h) throws IOException {
	BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
	Graphics g = image.getGraphics();
	g.setColor(Color.red);
	g.fillRect(0, 0, w, h);
	File f = temp(format);
	assertTrue(ImageIO.write(image, format, f));
	return f.toURI().toURL().toString();
    }

    static boolean red(BufferedImage shot, int x, int y) {
	Color c = new Color(shot.getRGB(x, y));
	return c.getRed() > 200 && c.getGreen() < 80 && c.getBlue() < 80;
    }

    /** The image component in a window of the program, or null. */
    static TheImpl shown(Container parent) {
	Component[] children = parent.getComponents();
	for (int i = 0; i < children.length; i++) {
	    if (children[i] instanceof TheImpl) return (TheImpl) children[i];
	    if (children[i] instanceof Container) {
		TheImpl found = shown((Container) children[i]);
		if (found != null) return found;
	    }
	}
	return null;
    }

    @Test
    public void theProgramShowsPngGifAndJpegCentredAtThePilotsSize() throws Exception {
	// and one served over http
	final byte[] png = Files.readAllBytes(new File(new URL(write("png", 40, 30)).toURI()).toPath());
	HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
	server.createContext("/red.png", new HttpHandler() {
	    public void handle(HttpExchange ex) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "image/png");
		ex.sendResponseHeaders(200, png.length);
		ex.getResponseBody().write(png);
		ex.close();
	    }
	});
	server.start();
	String[] pages = { write("png", 40, 30), write("gif", 40, 30), write("jpeg", 40, 30),
	    "http://127.0.0.1:" + server.getAddress().getPort() + "/red.png" };
	for (int i = 0; i < pages.length; i++) {
	    BrowserFrame.main(new String[] { pages[i] });
	    Frame[] frames = Frame.getFrames();
	    Frame frame = frames[frames.length - 1];
	    assertTrue(frame instanceof BrowserFrame);

	    // the component answers getWidth and getHeight with the pilot's size
	    TheImpl c = null;
	    BufferedImage shot = null;
	    int x = 0, y = 0;
	    for (int t = 0; t < 500 && (shot == null || !red(shot, x, y)); t++) {
		Thread.sleep(20);
		c = shown(frame);
		if (c == null || c.getWidth() != 40 || c.getHeight() != 30) continue;
		shot = new BufferedImage(c.getSize().width, c.getSize().height, BufferedImage.TYPE_INT_RGB);
		c.paint(shot.getGraphics());
		x = (c.getSize().width - 40) / 2;
		y = (c.getSize().height - 30) / 2;
	    }
	    assertNotNull(shot);
	    assertTrue(red(shot, x, y) && red(shot, x + 39, y + 29));
	    assertFalse(red(shot, x - 1, y) || red(shot, x + 40, y + 29));
	    frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
	}
	server.stop(0);
    }

    @Test
    public void aFileThatIsNoImageEndsAsALoadError() throws Exception {
	File f = temp("png");
	FileOutputStream out = new FileOutputStream(f);
	out.write("no image".getBytes());
	out.close();
	assertEquals("error", window.show(f.toURI().toURL().toString()));
	assertTrue(window.failed.getException() instanceof IOException);
    }

    /**
     * Serves a large JPEG, slowly or at once, or fails to read it; counts the streams opened and
     * remembers what the last one read and whether it was closed.
     */
    static class Server extends URLStreamHandler {
	byte[] data;
	volatile boolean slow = true, closed;
	volatile int sent, opened;
	IOException failure;

	Server() throws IOException {
	    BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
	    Random random = new Random(1);
	    for (int y = 0; y < 300; y++)
		for (int x = 0; x < 300; x++)
		    image.setRGB(x, y, random.nextInt());
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    ImageIO.write(image, "jpeg", out);
	    data = out.toByteArray();
	}

	protected URLConnection openConnection(URL u) {
	    return new URLConnection(u) {
		public void connect() {
		}
		public String getContentType() {
		    return "image/jpeg";
		}
		public InputStream getInputStream() {
		    opened++;
		    sent = 0;
		    closed = false;
		    return new InputStream() {
			public int read() {
			    return -1;
			}
			public int read(byte[] b, int off, int len) throws IOException {
			    if (failure != null) throw failure;
			    if (slow) {
				try {
				    Thread.sleep(10);
				} catch (InterruptedException e) {
				    // as an interruptible channel does
				    Thread.currentThread().interrupt();
				    throw new InterruptedIOException();
				}
				len = Math.min(len, 64);
			    }
			    len = Math.min(len, data.length - sent);
			    if (len <= 0) return -1;
			    System.arraycopy(data, sent, b, off, len);
			    sent += len;
			    return len;
			}
			public void close() {
			    closed = true;
			}
		    };
		}
	    };
	}
    }

    @Test
    public void stoppingTheLoadStopsTheImageStreamAndTheNextLoadStartsAgain() throws Exception {
	Server server = new Server();
	URL url = new URL(null, "test:stop.jpg", server);
	window.storm.renderContent(new ContentLoader(url, "image/jpeg"), "main");
	for (int i = 0; i < 250 && server.sent < 2000; i++)
	    Thread.sleep(20);
	assertEquals(300, window.pilot().getWidth());
	assertFalse(server.closed);

	window.storm.stopLoading("main");
	for (int i = 0; i < 250 && !server.closed; i++)
	    Thread.sleep(20);
	assertTrue(server.closed);
	assertTrue(server.sent < server.data.length);
	// the stopped image does not load again when the window is exposed
	Thread.sleep(300);
	Component c = window.storm.findViewportByName("main").getPilotComponent();
	c.paint(new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).getGraphics());
	Thread.sleep(300);
	assertEquals(1, server.opened);

	server.slow = false;
	assertEquals("end", window.show(new ContentLoader(url, "image/jpeg")));
	assertEquals(300, window.pilot().getWidth());
    }

    @Test
    public void aStreamOutOfMemoryReportsTheErrorOnTheViewportsLoad() throws Exception {
	Server server = new Server();
	server.failure = new ICEException(2, 3, 2);
	ContentLoader loader = new ContentLoader(new URL(null, "test:memory.jpg", server), null);
	window.storm.renderContent(loader, "main");
	for (int i = 0; i < 250 && window.failed == null; i++)
	    Thread.sleep(20);
	assertSame(loader, window.failed);
	assertSame(server.failure, loader.getException());
    }

    @Test
    public void windowsShareAnImageThatIsFlushedOnceBothLeftIt() throws Exception {
	ImageCache cache = ImageCache.getInstance();
	int expire = cache.getExpire();
	cache.setExpire(1);
	Window other = new Window();
	try {
	    String a = write("png", 10, 10), b = write("png", 20, 20);
	    window.show(a);
	    other.show(a);
	    Image shared = window.pilot().image;
	    assertSame(shared, other.pilot().image);

	    window.show(b);
	    other.show(b);
	    Thread.sleep(1100);
	    // the release of b flushes a, unused for longer than the cache's timeout
	    window.show(a);
	    assertNotSame(shared, window.pilot().image);
	    // b, still used, was kept
	    window.show(b);
	    assertSame(other.pilot().image, window.pilot().image);
	} finally {
	    cache.setExpire(expire);
	    other.dispose();
	}
    }
}
