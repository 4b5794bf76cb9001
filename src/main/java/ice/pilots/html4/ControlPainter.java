package ice.pilots.html4;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.StringTokenizer;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * A form control that the page draws itself: a button (submit, reset, a plain button, BUTTON,
 * an image input by its alt text, the Browse... button of a file input) or a check box. A
 * click on it goes to its element as any click on the page, and the element's default action
 * answers it.
 */
class ControlPainter implements ObjectPainter, EventListener {

    private DInputElement element;
    private ObjectBox box;
    private CSSAttribs css;
    private String label;
    private boolean checkBox;

    ControlPainter(DInputElement e, String label, CSSAttribs css) {
        this.element = e;
        this.label = label;
        this.css = css;
        checkBox = e.tagId == 47 && Names.toLowerCase(e.getType()).equals("checkbox");
    }

    /**
     * The label of the button that the page draws for an input of the type (the text of a
     * BUTTON), "" for a check box, null when the page draws nothing for it.
     */
    static String labelOf(DInputElement e, String type) {
        String v = e.getAttribute(114);
        if (e.tagId == 15) {
            StringBuffer sb = new StringBuffer();
            StringTokenizer st = new StringTokenizer(e.getInnerText());
            while (st.hasMoreTokens()) sb.append(sb.length() > 0 ? " " : "").append(st.nextToken());
            return sb.toString();
        }
        if (type.equals("checkbox")) return "";
        if (type.equals("submit")) return v != null ? v : "Submit";
        if (type.equals("reset")) return v != null ? v : "Reset";
        if (type.equals("button")) return v != null ? v : "";
        if (type.equals("image")) return e.getAttribute(8) != null ? e.getAttribute(8) : "Submit";
        return null;
    }

    /**
     * The painter listens to its element while it has a box, to show a new state.
     */
    public void setBox(ObjectBox b) {
        if (box == null && b != null) element.addEventListener("attrModified", this, false);
        if (box != null && b == null) element.removeEventListener("attrModified", this, false);
        box = b;
    }

    public ObjectBox getBox() {
        return box;
    }

    public Dimension getPreferredSize() {
        if (checkBox) return new Dimension(13, 13);
        FontMetrics fm = FontCache.getFontMetrics(css);
        return new Dimension(fm.stringWidth(label) + 12, fm.getHeight() + 6);
    }

    public void draw(Graphics g) {
        Dimension d = getPreferredSize();
        boolean enabled = !element.getDisabled();
        if (checkBox) {
            g.setColor(enabled ? Color.white : Color.lightGray);
            g.fillRect(0, 0, d.width, d.height);
            g.setColor(Color.darkGray);
            g.drawRect(0, 0, d.width - 1, d.height - 1);
            if (element.getChecked()) {
                g.setColor(Color.black);
                for (int i = 0; i < 2; i++) {
                    g.drawLine(3, 6 + i, 5, 8 + i);
                    g.drawLine(5, 8 + i, 9, 4 + i);
                }
            }
            return;
        }
        FontMetrics fm = FontCache.getFontMetrics(css);
        g.setColor(Color.lightGray);
        g.fill3DRect(0, 0, d.width, d.height, true);
        g.setColor(enabled ? Color.black : Color.gray);
        g.setFont(fm.getFont());
        g.drawString(label, 6, 3 + fm.getAscent());
    }

    public void dispose() {
        setBox(null);
    }

    /**
     * The element changed: the page shows it again.
     */
    public void handleEvent(Event e) {
        TheView v = (TheView) element.doc.getDefaultView();
        if (v != null) v.repaint();
    }
}
