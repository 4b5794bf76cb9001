package ice.pilots.html4;

import ice.storm.StormPrinter;
import ice.storm.Viewport;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;

import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * The view of the HTML pilot: the page in a scroll pane. The page is built and laid out on
 * the AWT event thread, again when the document changes and when the width of the pane
 * changes. Mouse and key input on the page goes to the document as DOM events.
 */
class TheView implements AbstractView {

    private ThePilot pilot;
    private DDocument doc;
    CSSLayout layout;
    private int zoom = 256;
    /**
     * The boxes are to be built again (zoom, font)
     */
    private boolean rebuild;
    private int layoutWidth;
    /**
     * False in a frame of scrolling="no": no scroll bars
     */
    private boolean scrolling = true;
    private Page page = new Page();
    private JScrollPane pane = new JScrollPane(page);
    /**
     * The factory of form controls of the toolkit, else of swing
     */
    private Class factoryClass;

    TheView(ThePilot pilot, String toolkit) {
        this.pilot = pilot;
        String[] names = {toolkit, "swing"};
        for (int i = 0; i < names.length && factoryClass == null; i++) {
            try {
                factoryClass = Class.forName("ice.pilots.html4." + names[i] + ".TheFactory");
            } catch (Exception e) {
            }
        }
        pane.getVerticalScrollBar().setUnitIncrement(16);
        pane.getHorizontalScrollBar().setUnitIncrement(16);
        pane.getViewport().addComponentListener(new ComponentAdapter() {
            public void componentResized(ComponentEvent e) {
                update();
            }
        });
    }

    Component getComponent() {
        return pane;
    }

    /**
     * Shows doc from its top, or from the target that its location names after '#'; a
     * blank page for null.
     */
    void setDocument(DDocument doc) {
        this.doc = doc;
        Viewport v = doc != null ? pilot.getPilotViewport() : null;
        scrolling = v == null || !"no".equalsIgnoreCase((String) v.getProperty("scrolling"));
        update();
        if (doc != null && doc.url != null && doc.url.getRef() != null) {
            pilot.gotoRef(doc.url.getRef());
        }
    }

    void documentChanged() {
        update();
    }

    boolean changeStyle(DElement e, CSSDecl d) {
        return false;
    }

    /**
     * Scrolls the box of e, or of the first content after it, to the top.
     */
    boolean scrollToElement(final DElement e) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    scrollToElement(e);
                }
            });
            return true;
        }
        update();
        pane.validate();    // a scroll bar that the page now needs narrows it first
        update();
        CSSBox b = layout != null ? layout.findBox(e) : null;
        if (b == null) return false;
        Point p = new Point();
        b.findAbsolutePosition(p);
        setScrollPosition(0, p.y);
        return true;
    }

    void getScrollPosition(Point p) {
        Point v = pane.getViewport().getViewPosition();
        p.x = v.x;
        p.y = v.y;
    }

    void setScrollPosition(final int x, final int y) {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    setScrollPosition(x, y);
                }
            });
            return;
        }
        JViewport v = pane.getViewport();
        Dimension extent = v.getExtentSize();
        Dimension size = page.getSize();
        v.setViewPosition(new Point(Math.max(0, Math.min(x, size.width - extent.width)),
                                    Math.max(0, Math.min(y, size.height - extent.height))));
    }

    void setZoom(int zoom) {
        this.zoom = zoom;
        FontCache.clear();
        rebuild = true;
        update();
    }

    /**
     * The base font: the family and the size of the normal text (HTML size 3).
     */
    void setFont(Font f) {
        FontCache.defaultFontFamily = FontCache.getFontFamilyId(f.getFamily());
        FontCache.setBaseFontSize(Math.round(f.getSize() * 256f / 442));
        FontCache.clear();
        rebuild = true;
        update();
    }

    /**
     * A printer of the document laid out again at the width of the page.
     */
    StormPrinter createPrinter() {
        CSSLayout l = null;
        if (doc != null) {
            l = new CSSLayout(doc);
            l.zoom = zoom;
            l.build();
        }
        return new ThePrinter(l);
    }

    void dispose() {
        doc = null;
        update();
    }

    public DocumentView getDocument() {
        return doc;
    }

    void repaint() {
        page.repaint();
    }

    /**
     * Lays the boxes out again, as the size of one has changed (an image that has loaded).
     */
    void layoutAgain() {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    layoutAgain();
                }
            });
            return;
        }
        layoutWidth = -1;
        update();
    }

    /**
     * Builds the boxes when the document, its mutation count, the zoom or the font changed,
     * and lays them out when they are new or the width changed.
     */
    private void update() {
        if (!EventQueue.isDispatchThread()) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    update();
                }
            });
            return;
        }
        DDocument d = doc;
        if (layout != null && layout.doc != d) {
            layout.detach();
            layout = null;
            pane.getViewport().setViewPosition(new Point(0, 0));
        }
        if (d != null && layout == null) {
            layout = new CSSLayout(d);
            layout.attach(newFactory(), page);
            rebuild = true;
        }
        if (layout != null && (rebuild || layout.builtMutation != d.mutation)) {
            rebuild = false;
            layout.zoom = zoom;
            layout.build();
            layoutWidth = -1;
        }
        Dimension extent = pane.getViewport().getExtentSize();
        if (layout != null && extent.width != layoutWidth) {
            layoutWidth = extent.width;
            layout.layout(extent.width, extent.height);
        }
        Dimension size = layout != null ? new Dimension(layout.docWidth, layout.docHeight)
                                        : new Dimension(0, 0);
        pane.getViewport().setBackground(new Color(layout != null ? layout.background : 0xffffff));
        pane.setVerticalScrollBarPolicy(scrolling ? JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
                                                  : JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        pane.setHorizontalScrollBarPolicy(scrolling ? JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED
                                                    : JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        if (!size.equals(page.getPreferredSize())) {
            page.setPreferredSize(size);
            page.setSize(size);
            page.revalidate();
        }
        page.repaint();
    }

    /**
     * A factory of form controls for the page, null when there is none
     */
    private ControlFactory newFactory() {
        try {
            ControlFactory f = (ControlFactory) factoryClass.newInstance();
            f.init(page);
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The element of the box at a point of the page: a text's parent.
     */
    private DNode elementAt(int x, int y) {
        CSSBox b = layout != null ? layout.getBoxAt(x, y, new Point()) : null;
        DNode n = b != null ? b.getDomNode() : null;
        while (n != null && !(n instanceof DElement)) n = n.parent;
        return n;
    }

    /**
     * The page component: paints the layout and turns the input on it into DOM events.
     */
    class Page extends JComponent
            implements MouseListener, MouseMotionListener, KeyListener, FocusListener {

        /**
         * The element under the mouse
         */
        private DNode over;
        /**
         * The painter of the form control that the mouse is pressed on
         */
        private ObjectPainter pressed;

        Page() {
            setOpaque(true);
            setFocusable(true);
            // Tab moves the focus through the page (FocusManager)
            setFocusTraversalKeysEnabled(false);
            setLayout(null);
            addMouseListener(this);
            addMouseMotionListener(this);
            addKeyListener(this);
            addFocusListener(this);
        }

        protected void paintComponent(Graphics g) {
            CSSLayout l = layout;
            Rectangle r = g.getClipBounds();
            g.setColor(new Color(l != null ? l.background : 0xffffff));
            g.fillRect(r.x, r.y, r.width, r.height);
            if (l != null) l.paint(g);
        }

        /**
         * Sends an event of the type to the element, or to the body when it is null.
         */
        private void send(int type, DNode target, InputEvent e) {
            CSSLayout l = layout;
            if (l == null) return;
            if (target == null) target = l.doc.getDBody();
            if (target == null) target = l.doc.getDocumentDElement();
            if (target == null) return;
            DOMUIEvent evt = (DOMUIEvent) l.doc.createDOMEvent(type);
            evt.target = target;
            evt.shiftKey = e.isShiftDown();
            evt.ctrlKey = e.isControlDown();
            evt.altKey = e.isAltDown();
            evt.metaKey = e.isMetaDown();
            evt.objectPainter = pressed;
            if (e instanceof MouseEvent) {
                MouseEvent m = (MouseEvent) e;
                Point v = pane.getViewport().getViewPosition();
                evt.clientX = m.getX() - v.x;
                evt.clientY = m.getY() - v.y;
                evt.screenX = m.getXOnScreen();
                evt.screenY = m.getYOnScreen();
                evt.button = (short) (m.getButton() == MouseEvent.BUTTON2 ? 1
                                      : m.getButton() == MouseEvent.BUTTON3 ? 2 : 0);
            } else {
                KeyEvent k = (KeyEvent) e;
                evt.keyCode = k.getKeyCode();
                evt.charCode = k.getKeyChar() == KeyEvent.CHAR_UNDEFINED ? 0 : k.getKeyChar();
            }
            l.doc.processEvent(evt);
            if (evt.isDefaultCancelled()) e.consume();
        }

        public void mouseMoved(MouseEvent e) {
            DNode n = elementAt(e.getX(), e.getY());
            if (n == over) return;
            if (over != null) send(7, over, e);
            over = n;
            if (n != null) send(5, n, e);
        }

        public void mouseDragged(MouseEvent e) {
        }

        public void mouseExited(MouseEvent e) {
            if (over != null) send(7, over, e);
            over = null;
        }

        public void mouseEntered(MouseEvent e) {
        }

        /**
         * A press on the page, or on a form control on it, which gives the focus to the
         * control
         */
        public void mousePressed(MouseEvent e) {
            if (e.getComponent() == this) requestFocus();
            else e = SwingUtilities.convertMouseEvent(e.getComponent(), e, this);
            CSSBox b = layout != null ? layout.getBoxAt(e.getX(), e.getY(), new Point()) : null;
            pressed = b instanceof ObjectBox ? ((ObjectBox) b).painter : null;
            send(3, elementAt(e.getX(), e.getY()), e);
            pressed = null;
        }

        public void mouseReleased(MouseEvent e) {
            send(4, elementAt(e.getX(), e.getY()), e);
        }

        public void mouseClicked(MouseEvent e) {
            DNode n = elementAt(e.getX(), e.getY());
            send(1, n, e);
            if (e.getClickCount() == 2) send(2, n, e);
        }

        /**
         * The element of the form control that a key event came from, null for the page
         */
        private DNode controlOf(KeyEvent e) {
            for (Component c = e.getComponent(); c != this && c != null; c = c.getParent()) {
                if (c instanceof ObjectPainter && ((ObjectPainter) c).getBox() != null) {
                    return ((ObjectPainter) c).getBox().getDomNode();
                }
            }
            return null;
        }

        public void keyPressed(KeyEvent e) {
            send(9, controlOf(e), e);
        }

        public void keyTyped(KeyEvent e) {
            send(8, controlOf(e), e);
        }

        public void keyReleased(KeyEvent e) {
            send(10, controlOf(e), e);
        }

        public void focusGained(FocusEvent e) {
            pilot.getPilotContext().becameActive();
        }

        public void focusLost(FocusEvent e) {
        }
    }
}
