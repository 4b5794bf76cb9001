package ice.pilots.image;

import ice.pilots.image.awt.TheImpl;
import ice.storm.ContentLoader;
import ice.storm.ImageCache;
import ice.storm.LPilot;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;

/**
 * The Pilot of images. The image comes from the shared ImageCache, and parse waits until it is
 * decoded, so that content that is no image ends as a load error. A stop of the load (an
 * interrupt of the loading thread) stops the image's stream. The component shows the image
 * centred.
 */
public class ThePilot extends LPilot implements ImageObserver {

    private TheImpl component;
    Image image;
    private int width, height;
    private int flags;

    public Component createComponent() {
	if (component == null)
	    component = new TheImpl(this);
	return component;
    }

    /**
     * Releases the image shown. The cache then flushes the images that have been unused for its
     * timeout.
     */
    public void clear(String contentType) {
	Image old;
	synchronized (this) {
	    old = image;
	    image = null;
	    width = height = flags = 0;
	}
	if (old != null) {
	    ImageCache.getInstance().release(old);
	    ImageCache.getInstance().flushImages(false);
	}
    }

    public void parse(ContentLoader loader) throws IOException {
	firePropertyChange("location", null, loader.getLocation());
	firePropertyChange("title", null, loader.getLocation());

	ImageCache cache = ImageCache.getInstance();
	// the image reads the response that the loader has open
	Image img = cache.getImage(loader.getURL(), loader.getInputStream());
	// a load error of the image's stream is reported to this Viewport
	cache.assignViewToEntry(getPilotViewport(), img);
	synchronized (this) {
	    image = img;
	    flags = 0;
	}
	// An image the cache has already loaded gives no updates.
	if (Toolkit.getDefaultToolkit().prepareImage(img, -1, -1, this))
	    imageUpdate(img, ALLBITS | WIDTH | HEIGHT, 0, 0, img.getWidth(null), img.getHeight(null));

	synchronized (this) {
	    try {
		// an animated image has no last frame: its first frame is enough
		while ((flags & (ALLBITS | FRAMEBITS | ERROR | ABORT)) == 0)
		    wait();
	    } catch (InterruptedException e) {
		cache.stopLoading(img);
		return;
	    }
	    if ((flags & (ALLBITS | FRAMEBITS)) == 0)
		throw new IOException("not a valid image: " + loader.getLocation());
	}
	getPilotContext().refresh();
    }

    /**
     * Takes the size and the progress of the image shown, and repaints the component. Updates
     * of an image no longer shown are refused.
     */
    public synchronized boolean imageUpdate(Image img, int infoflags,
					    int x, int y, int w, int h) {
	if (img != image)
	    return false;
	if ((infoflags & WIDTH) != 0)
	    width = w;
	if ((infoflags & HEIGHT) != 0)
	    height = h;
	flags |= infoflags;
	notifyAll();
	if (component != null)
	    component.repaint();
	return (flags & (ALLBITS | ERROR | ABORT)) == 0;
    }

    /**
     * Draws the image at the pilot's size, from the origin. A stopped or broken image is not
     * drawn: drawing it would load it again.
     */
    public void paint(Graphics g) {
	Image img = image;
	if (img != null && (flags & (ERROR | ABORT)) == 0)
	    g.drawImage(img, 0, 0, width, height, this);
    }

    public void setSize(int w, int h) {
	width = w;
	height = h;
    }

    public int getWidth() {
	return width;
    }

    public int getHeight() {
	return height;
    }
}
