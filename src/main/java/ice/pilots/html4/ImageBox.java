package ice.pilots.html4;

import ice.storm.ImageCache;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.net.URL;

/**
 * The box of an IMG, a chunk of a line standing on the baseline. The image of its src comes
 * from the ImageCache; the box takes the width and height that the style gives it, else the
 * image's own size once that is known, and shows the alt text in a frame until the image
 * loads, or when it cannot.
 */
class ImageBox extends CSSBox implements ImageObserver {

    private DElement element;
    private Image image;
    private String alt;
    /**
     * The ImageObserver flags of the image so far
     */
    private int flags;

    ImageBox(DElement el, CSSAttribs css, CSSLayout layout) {
        super(css, layout);
        element = el;
        alt = el.getAttribute(8);
        if (alt == null) alt = "";
        String src = el.getAttribute(102);
        URL url = src != null ? layout.doc.resolveURL(src.trim()) : null;
        if (url == null) {
            flags = ERROR;
        } else {
            ImageCache cache = ImageCache.getInstance();
            image = cache.getImage(url);
            // a load error of the image's stream is reported to the page's Viewport
            if (layout.doc.pilot != null) cache.assignViewToEntry(layout.doc.pilot.getPilotViewport(), image);
            Toolkit tk = Toolkit.getDefaultToolkit();
            tk.prepareImage(image, -1, -1, this);
            flags |= tk.checkImage(image, -1, -1, null);
        }
        size();
    }

    /**
     * The size of the style, else of the image or of the alt text; a percentage is left out.
     */
    private void size() {
        int w = (css.percentage_flag & 0x100000) != 0 ? CSSAttribs.AUTO : css.width;
        int h = (css.percentage_flag & 8) != 0 ? CSSAttribs.AUTO : css.height;
        if ((flags & (WIDTH | HEIGHT | ERROR | ABORT)) == (WIDTH | HEIGHT)) {
            int zoom = cssLayout.zoom;
            if (w == CSSAttribs.AUTO) w = image.getWidth(null) * zoom >> 8;
            if (h == CSSAttribs.AUTO) h = image.getHeight(null) * zoom >> 8;
        } else if (alt.length() > 0) {
            FontMetrics fm = FontCache.getFontMetrics(css);
            if (w == CSSAttribs.AUTO) w = fm.stringWidth(alt) + 4;
            if (h == CSSAttribs.AUTO) h = fm.getHeight() + 4;
        }
        width = minWidth = maxWidth = w == CSSAttribs.AUTO ? 0 : w;
        height = h == CSSAttribs.AUTO ? 0 : h;
    }

    int getType() {
        return 3;
    }

    DNode getDomNode() {
        return element;
    }

    int getChunkDescentAscent(int re_width, int max_height) {
        size();
        return height;
    }

    void calcMinMaxWidths() {
        size();
    }

    void paint(Graphics g) {
        if ((css.misc & 1) == 0) return;
        if ((flags & (ERROR | ABORT)) == 0 && (flags & (SOMEBITS | FRAMEBITS | ALLBITS)) != 0) {
            g.drawImage(image, 0, 0, width, height, this);
        } else {
            FontMetrics fm = FontCache.getFontMetrics(css);
            g.setColor(Color.gray);
            g.drawRect(0, 0, width - 1, height - 1);
            g.setColor(new Color(css.color));
            g.setFont(fm.getFont());
            g.drawString(alt, 2, 2 + fm.getAscent());
        }
    }

    /**
     * Takes the progress of the image: the page is laid out again when its size becomes
     * known or it fails, and repainted as it comes in. A box of an old build takes no more.
     */
    public boolean imageUpdate(Image img, int infoflags, int x, int y, int w, int h) {
        if (img != image) return false;
        flags |= infoflags;
        TheView v = (TheView) cssLayout.doc.getDefaultView();
        if (v != null) {
            if ((infoflags & (WIDTH | HEIGHT | ERROR | ABORT)) != 0) v.layoutAgain();
            else v.repaint();
        }
        return (flags & (ALLBITS | ERROR | ABORT)) == 0;
    }

    void dispose() {
        super.dispose();
        if (image != null) ImageCache.getInstance().release(image);
        image = null;
        element = null;
    }
}
