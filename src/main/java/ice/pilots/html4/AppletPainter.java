package ice.pilots.html4;

import ice.storm.URLClassLoaderFactory;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

import org.w3c.dom.html.HTMLCollection;

/**
 * The applet of an APPLET element, with its stub and context, and the painter of its box that
 * places it on the page. The applet is initialised and started when it first shows, stopped
 * and destroyed when its box goes for good, as when the page goes.
 */
class AppletPainter implements ObjectPainter, AppletStub, AppletContext {

    private DAppletElement element;
    private ObjectBox box;
    private URL codeBase;
    private boolean active;
    private Hashtable streams = new Hashtable();
    Applet applet;

    /**
     * Makes the applet of the class code, which a class loader of the factory loads from the
     * archives or the code base.
     */
    AppletPainter(DAppletElement e, URLClassLoaderFactory factory) throws Exception {
        element = e;
        String base = e.getCodeBase();
        codeBase = e.doc.resolveURL(base == null ? "./" : base.endsWith("/") ? base : base + "/");
        Vector v = new Vector();
        StringTokenizer st = new StringTokenizer(e.getArchive() != null ? e.getArchive() : "", ", ");
        while (st.hasMoreTokens()) v.addElement(st.nextToken());
        String[] archives = new String[v.size()];
        v.copyInto(archives);
        String code = e.getCode();
        if (code.endsWith(".class")) code = code.substring(0, code.length() - 6);
        ClassLoader loader = factory.createClassLoader(codeBase, archives);
        applet = (Applet) loader.loadClass(code.replace('/', '.')).newInstance();
        applet.setStub(this);
    }

    /**
     * Puts the applet on the page at its box; the first time, it is initialised and started.
     */
    void place(Container page) {
        if (box == null) return;
        Point p = new Point();
        box.findAbsolutePosition(p);
        applet.setBounds(p.x, p.y, box.width, box.height);
        if (applet.getParent() != null) return;
        page.add(applet);
        applet.init();
        applet.validate();
        active = true;
        applet.start();
    }

    public void setBox(ObjectBox b) {
        box = b;
    }

    public ObjectBox getBox() {
        return box;
    }

    /**
     * The width and height of the element
     */
    public Dimension getPreferredSize() {
        return new Dimension(Math.max(0, element.getAttributeAsInt(119)),
                             Math.max(0, element.getAttributeAsInt(45)));
    }

    /**
     * The applet paints itself.
     */
    public void draw(Graphics g) {
    }

    /**
     * The applet leaves the page, and the element has none any more.
     */
    public void dispose() {
        if (active) {
            active = false;
            applet.stop();
            applet.destroy();
        }
        if (applet.getParent() != null) applet.getParent().remove(applet);
        element.painter = null;
    }

    //
    // AppletStub
    //

    public boolean isActive() {
        return active;
    }

    public URL getDocumentBase() {
        return element.doc.url;
    }

    public URL getCodeBase() {
        return codeBase;
    }

    /**
     * The value of the element's PARAM of that name
     */
    public String getParameter(String name) {
        for (DNode n = element.first; n != null; n = n.next) {
            if (n.tagId == 65 && name.equalsIgnoreCase(((DElement) n).getAttribute(63))) {
                return ((DElement) n).getAttribute(114);
            }
        }
        return null;
    }

    public AppletContext getAppletContext() {
        return this;
    }

    /**
     * The applet keeps the size of its element.
     */
    public void appletResize(int width, int height) {
    }

    //
    // AppletContext: the applets of the document, its window and status line
    //

    public AudioClip getAudioClip(URL url) {
        return Applet.newAudioClip(url);
    }

    public Image getImage(URL url) {
        return Toolkit.getDefaultToolkit().getImage(url);
    }

    public Applet getApplet(String name) {
        DAppletElement e = (DAppletElement) element.doc.getApplets().namedItem(name);
        return e != null ? e.getApplet() : null;
    }

    public Enumeration getApplets() {
        Vector v = new Vector();
        HTMLCollection c = element.doc.getApplets();
        for (int i = 0; i < c.getLength(); i++) {
            Applet a = ((DAppletElement) c.item(i)).getApplet();
            if (a != null) v.addElement(a);
        }
        return v.elements();
    }

    public void showDocument(URL url) {
        showDocument(url, null);
    }

    /**
     * Renders the URL into the target, relative to the page's Viewport.
     */
    public void showDocument(URL url, String target) {
        element.doc.pilot.getPilotContext().renderContent(url.toExternalForm(), null, target);
    }

    public void showStatus(String status) {
        element.doc.pilot.firePropertyChange("statusLine", null, status);
    }

    public void setStream(String key, InputStream stream) {
        if (stream == null) streams.remove(key);
        else streams.put(key, stream);
    }

    public InputStream getStream(String key) {
        return (InputStream) streams.get(key);
    }

    public Iterator getStreamKeys() {
        return streams.keySet().iterator();
    }
}
