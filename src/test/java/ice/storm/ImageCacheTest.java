/*
 * Checks the ImageCache singleton on a temporary 5 by 5 PNG. The first test stops an image before
 * it loads and checks that it got no pixels, but the same object still loads when asked for again.
 * The second test checks that getImage with a stream returns the cached image for a URL it already
 * has and closes that stream. The load helper starts loading with prepareImage and polls the
 * toolkit for the image's final flags.
 */
package ice.storm;

import static org.junit.Assert.*;

import ice.util.net.URLStreamHandlerFactory;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import javax.imageio.ImageIO;

import org.junit.Test;

public class ImageCacheTest {

    /** Waits for the image to load or fail and returns its flags. */
    static int load(Image image) throws InterruptedException {
	// Starts loading with no observer, then polls checkImage up to 250 times, 20 ms apart, until
	// ALLBITS, ERROR or ABORT is set. It returns the flags it has then, finished or not.
	Toolkit toolkit = Toolkit.getDefaultToolkit();
	toolkit.prepareImage(image, -1, -1, null);
	int done = ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT;
	for (int i = 0; i < 250 && (toolkit.checkImage(image, -1, -1, null) & done) == 0; i++)
	    Thread.sleep(20);
	return toolkit.checkImage(image, -1, -1, null);
    }

    /** A file of a 5 by 5 PNG image. */
    static File png() throws Exception {
	// the image: protocol needs the browser's handler factory, set once in the JVM
	try {
	    // A second call in the same JVM throws an Error, which is swallowed so every test can call
	    // png().
	    URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory());
	} catch (Error e) {
	}
	File f = File.createTempFile("image", ".png");
	f.deleteOnExit();
	ImageIO.write(new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB), "png", f);
	return f;
    }

    @Test
    public void anImageStoppedBeforeItsStreamOpensGetsNoDataAndLoadsOnItsNextUse() throws Exception {
	URL url = png().toURI().toURL();

	ImageCache cache = ImageCache.getInstance();
	Image image = cache.getImage(url);
	cache.stopLoading(image);
	// After stopLoading, the flags must lack ALLBITS, whether loading ended in ABORT, ERROR or the
	// timeout.
	assertEquals(0, load(image) & ImageObserver.ALLBITS);

	assertSame(image, cache.getImage(url));
	assertTrue((load(image) & ImageObserver.ALLBITS) != 0);
	// Each of the two getImage calls above is matched by one release.
	cache.release(image);
	cache.release(image);
    }

    @Test
    public void aKnownImageIsTheCachedOneAndClosesTheStreamItIsGiven() throws Exception {
	File f = png();
	ImageCache cache = ImageCache.getInstance();
	Image image = cache.getImage(f.toURI().toURL());
	final boolean[] closed = new boolean[1];
	// An empty stream whose close only records that it was called.
	ByteArrayInputStream in = new ByteArrayInputStream(new byte[0]) {
	    public void close() {
		closed[0] = true;
	    }
	};
	// The URL is already cached, so the cached image comes back, and the stream must be closed
	// even though its bytes are not needed.
	assertSame(image, cache.getImage(f.toURI().toURL(), in));
	assertTrue(closed[0]);
	cache.release(image);
	cache.release(image);
    }
}
