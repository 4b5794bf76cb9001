package ice.pilots.html4;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * A block. It stacks its block children and breaks its other children into lines within the
 * free span of the FloatManager that the layout hands down; every move down is reported to
 * that manager. flag 0 is an anonymous block, with no borders, padding or background of its
 * own; 2 is a list item, which draws its marker left of its first line.
 */
class BlockBox extends CSSBox {

    private DElement element;
    private byte flag;
    Vector children = new Vector();
    /**
     * The number of a list item
     */
    int itemNo;
    /**
     * The baseline of the first line, -1 when there is none
     */
    int baseline;
    /**
     * The right edge of the content, which a line that cannot break may push past the width
     */
    int right;
    /**
     * The floats of a block that owns a FloatManager (the root, a float's block, a cell, a
     * positioned box); null when it has none
     */
    FloatPainter floats;

    /**
     * The manager of the running layout and the content y in it
     */
    private FloatManager fm;
    private int cy;
    private int[] das = new int[16];

    BlockBox(DElement el, CSSAttribs css, CSSLayout layout, byte flag) {
        super(css, layout);
        this.element = el;
        this.flag = flag;
    }

    int getType() {
        return 1;
    }

    DNode getDomNode() {
        return element;
    }

    CSSBox addChild(CSSBox child) {
        children.addElement(child);
        child.setParentBox(this);
        return this;
    }

    int insetLeft() {
        return flag == 0 ? 0 : css.border_left_width + css.padding_left;
    }

    int insetRight() {
        return flag == 0 ? 0 : css.border_right_width + css.padding_right;
    }

    int insetTop() {
        return flag == 0 ? 0 : css.border_top_width + css.padding_top;
    }

    int insetBottom() {
        return flag == 0 ? 0 : css.border_bottom_width + css.padding_bottom;
    }

    private static int margin(int m) {
        return m == CSSAttribs.AUTO ? 0 : m;
    }

    /**
     * The content height that the style gives, -1 for auto; a percentage counts as auto.
     */
    int givenHeight() {
        return (css.percentage_flag & 8) != 0 || css.height == CSSAttribs.AUTO ? -1 : css.height;
    }

    /**
     * Lays out the content at the content width w (and the content height h, -1 for auto).
     * On entry the line bounds of fm are this box's border box; fm ends below it.
     */
    void layout(int w, int h, FloatManager fm) {
        this.fm = fm;
        int il = insetLeft(), ir = insetRight();
        fm.translate(il, -ir);
        fm.advance(insetTop());
        cy = 0;
        baseline = -1;
        right = 0;
        // the bottom margin of the last block, which collapses with the next top margin
        int mb = 0;
        int n = children.size();
        for (int i = 0; i < n; ) {
            CSSBox c = (CSSBox) children.elementAt(i);
            if (c.getType() == 1) {
                down(Math.max(mb, margin(c.css.margin_top)));
                layoutBlock((BlockBox) c, w);
                mb = margin(c.css.margin_bottom);
                i++;
            } else {
                down(mb);
                mb = 0;
                i = layoutLine(i);
            }
        }
        down(mb);
        if (h >= 0 && cy < h) down(h - cy);
        fm.advance(insetBottom());
        fm.translate(-il, ir);
        width = w + il + ir;
        height = insetTop() + cy + insetBottom();
        if (right < width) right = width;
        this.fm = null;
    }

    private void down(int d) {
        cy += d;
        fm.advance(d);
    }

    /**
     * Places a block child at cy, in a content width of w.
     */
    private void layoutBlock(BlockBox c, int w) {
        CSSAttribs cc = c.css;
        clear(cc.clear);
        int ins = c.insetLeft() + c.insetRight();
        int cw = cc.width;
        if (cw != CSSAttribs.AUTO && (cc.percentage_flag & 0x100000) != 0) cw = w * cw / 100;
        int ml = margin(cc.margin_left);
        if (cw == CSSAttribs.AUTO) {
            cw = w - ml - margin(cc.margin_right) - ins;
        } else if (cc.margin_left == CSSAttribs.AUTO) {
            // auto margins centre a block of a given width, or push it right
            ml = w - cw - ins - margin(cc.margin_right);
            if (cc.margin_right == CSSAttribs.AUTO) ml /= 2;
        }
        if (cw < 0) cw = 0;
        int bw = cw + ins;
        c.ox = insetLeft() + ml;
        c.oy = insetTop() + cy;
        fm.translate(ml, ml + bw - w);
        c.layout(cw, c.givenHeight(), fm);
        fm.translate(-ml, w - ml - bw);
        cy += c.height;
        if (baseline < 0 && c.baseline >= 0) baseline = c.oy + c.baseline;
        if (c.ox + c.right > right) right = c.ox + c.right;
        shift(c);
    }

    /**
     * Moves below the floats of the sides that the bits of clear name.
     */
    private void clear(int clear) {
        if ((clear & 1) != 0) cy += fm.clearLeft();
        if ((clear & 2) != 0) cy += fm.clearRight();
    }

    /**
     * Shifts a relative box by its offsets from its place in the flow.
     */
    private static void shift(CSSBox c) {
        CSSAttribs s = c.css;
        if (s.position != CSSAttribs.RELATIVE) return;
        c.ox += s.left != CSSAttribs.AUTO ? s.left : s.right != CSSAttribs.AUTO ? -s.right : 0;
        c.oy += s.top != CSSAttribs.AUTO ? s.top : s.bottom != CSSAttribs.AUTO ? -s.bottom : 0;
    }

    /**
     * Fills one line with the chunks from index first on, in the free span at cy. A line
     * breaks after a chunk with a space or a float; a chunk that fits nowhere stays alone.
     * Returns the index of the first chunk after the line.
     */
    private int layoutLine(int first) {
        int n = children.size();
        int x0 = fm.getAvailableX();
        int lw = fm.getAvailableWidth();
        int x = 0, gap = 0;
        int brk = first;
        int end = first;
        while (end < n) {
            CSSBox c = (CSSBox) children.elementAt(end);
            if (c.getType() == 1) break;
            int da = c.getChunkDescentAscent(lw - x - gap, -1);
            if (da == 0 && c.width == 0) {
                // a float: at the start of a line it is placed beside the line
                if (x == 0) {
                    fm.advance(0);
                    x0 = fm.getAvailableX();
                    lw = fm.getAvailableWidth();
                }
                c.ox = x;
                brk = end + 1;
            } else {
                if (x > 0 && x + gap + c.width > lw && brk > first) {
                    end = brk;
                    break;
                }
                c.ox = x + gap;
                x = c.ox + c.width;
                gap = c instanceof TextBox ? ((TextBox) c).sw : 0;
                if (gap > 0) brk = end + 1;
            }
            if (end - first == das.length) {
                int[] a = new int[das.length * 2];
                System.arraycopy(das, 0, a, 0, das.length);
                das = a;
            }
            das[end - first] = da;
            end++;
            if (c instanceof TextBox && ((TextBox) c).breakAfter) break;
        }

        int asc = 0, desc = 0, used = 0;
        for (int i = first; i < end; i++) {
            CSSBox c = (CSSBox) children.elementAt(i);
            int da = das[i - first];
            if ((da & 0xffff) > asc) asc = da & 0xffff;
            if ((da >>> 16) > desc) desc = da >>> 16;
            if (c.ox + c.width > used) used = c.ox + c.width;
        }
        int shift = 0;
        if (used < lw) {
            if (css.text_align == CSSAttribs.CENTER) shift = (lw - used) / 2;
            else if (css.text_align == CSSAttribs.RIGHT) shift = lw - used;
        }
        int top = insetTop() + cy;
        for (int i = first; i < end; i++) {
            CSSBox c = (CSSBox) children.elementAt(i);
            c.ox += insetLeft() + x0 + shift;
            c.oy = top + asc - (das[i - first] & 0xffff);
            if (c instanceof TextBox) {
                // the space after a word is decorated when a chunk of the same style
                // follows it on the line
                TextBox t = (TextBox) c;
                boolean same = i < end - 1 && ((CSSBox) children.elementAt(i + 1)).css == t.css;
                t.decorationWidth = t.width + (same ? t.sw : 0);
            }
            shift(c);
        }
        if (asc + desc > 0) {
            if (baseline < 0) baseline = top + asc;
            down(asc + desc);
        }
        // BR clear
        CSSBox last = (CSSBox) children.elementAt(end - 1);
        if (last.getDomNode() != null && last.getDomNode().tagId == 14) clear(last.css.clear);
        if (insetLeft() + x0 + shift + used > right) right = insetLeft() + x0 + shift + used;
        return end;
    }

    /**
     * Lays out a float's block in its own FloatManager and hands it to the manager of the
     * running layout, which places it at its next advance.
     */
    void addFloater(CSSBox f) {
        BlockBox b = (BlockBox) f;
        CSSAttribs fc = b.css;
        b.calcMinMaxWidths();
        int ins = b.insetLeft() + b.insetRight();
        int cw = fc.width;
        if (cw != CSSAttribs.AUTO && (fc.percentage_flag & 0x100000) != 0) {
            cw = fm.getAvailableWidth() * cw / 100;
        } else if (cw == CSSAttribs.AUTO) {
            // shrink to fit
            cw = Math.min(Math.max(b.minWidth, fm.getAvailableWidth()), b.maxWidth) - ins;
        }
        b.layoutOwnFloats(cw, b.givenHeight());
        // the outset that the FloatManager keeps around the float
        b.ox = margin(fc.margin_left);
        b.oy = margin(fc.margin_top);
        fm.addFloater(b);
    }

    /**
     * Lays the box out at the content width w (and the content height h, -1 for auto) in a
     * FloatManager of its own, and keeps the floats placed in it; the box ends below them.
     * Returns how far they reach below the content.
     */
    int layoutOwnFloats(int w, int h) {
        FloatManager own = FloatManager.newFloatManager(0, w + insetLeft() + insetRight());
        layout(w, h, own);
        int below = own.skipTill(0);
        height += below;
        floats = null;
        if (own.getFirstFloater() != null) {
            floats = new FloatPainter();
            floats.add(own.getFirstFloater());
        }
        own.dispose();
        return below;
    }

    void calcMinMaxWidths() {
        int min = 0, max = 0, line = 0;
        int n = children.size();
        for (int i = 0; i < n; i++) {
            CSSBox c = (CSSBox) children.elementAt(i);
            c.calcMinMaxWidths();
            if (c.getType() == 1) {
                int m = margin(c.css.margin_left) + margin(c.css.margin_right);
                min = Math.max(min, c.minWidth + m);
                max = Math.max(Math.max(max, line), c.maxWidth + m);
                line = 0;
            } else {
                min = Math.max(min, c.minWidth);
                line += c.maxWidth;
                if (c instanceof TextBox && ((TextBox) c).breakAfter) {
                    max = Math.max(max, line);
                    line = 0;
                }
            }
        }
        max = Math.max(max, line);
        if (css.width != CSSAttribs.AUTO && (css.percentage_flag & 0x100000) == 0) {
            min = max = css.width;
        }
        int ins = insetLeft() + insetRight();
        minWidth = min + ins;
        maxWidth = max + ins;
    }

    void paint(Graphics g) {
        paintBox(g, 0, height);
        paintContent(g);
    }

    /**
     * The background, the borders and the marker, over the rows y to y + h of the box
     */
    void paintBox(Graphics g, int y, int h) {
        if (flag != 0 && (css.misc & 1) != 0) {
            if (css.bg_color != -1) {
                g.setColor(new Color(css.bg_color));
                g.fillRect(0, y, width, h);
            }
            paintBorders(g, y, h);
            if (flag == 2) paintMarker(g);
        }
    }

    /**
     * The children, then the floats that the box owns
     */
    void paintContent(Graphics g) {
        Rectangle clip = g.getClipBounds();
        int n = children.size();
        for (int i = 0; i < n; i++) {
            CSSBox c = (CSSBox) children.elementAt(i);
            if (clip != null && (c.oy >= clip.y + clip.height || c.oy + c.height <= clip.y)) {
                continue;
            }
            g.translate(c.ox, c.oy);
            c.paint(g);
            g.translate(-c.ox, -c.oy);
        }
        if (floats != null) {
            floats.paintNegativeZ_Indices(g);
            floats.paintPositiveZ_Indices(g);
        }
    }

    private void paintBorders(Graphics g, int y, int h) {
        if (css.border_top_width > 0) {
            g.setColor(borderColor(css.border_top_color));
            side(g, css.border_top_style, 0, y, width, css.border_top_width);
        }
        if (css.border_bottom_width > 0) {
            g.setColor(borderColor(css.border_bottom_color));
            side(g, css.border_bottom_style, 0, y + h - css.border_bottom_width, width,
                    css.border_bottom_width);
        }
        if (css.border_left_width > 0) {
            g.setColor(borderColor(css.border_left_color));
            side(g, css.border_left_style, 0, y, css.border_left_width, h);
        }
        if (css.border_right_width > 0) {
            g.setColor(borderColor(css.border_right_color));
            side(g, css.border_right_style, width - css.border_right_width, y,
                    css.border_right_width, h);
        }
    }

    /**
     * One side of the border, the rectangle x, y, w, h, in its style: dashes three times as
     * long as the side is wide, dots as long, with gaps of their length; double as two lines
     * of a third of the width.
     */
    private static void side(Graphics g, int style, int x, int y, int w, int h) {
        boolean across = w > h;
        int t = across ? h : w;
        if (style == CSSAttribs.DOUBLE && t >= 3) {
            int l = (t + 1) / 3;
            if (across) {
                g.fillRect(x, y, w, l);
                g.fillRect(x, y + h - l, w, l);
            } else {
                g.fillRect(x, y, l, h);
                g.fillRect(x + w - l, y, l, h);
            }
        } else if (style == CSSAttribs.DASHED || style == CSSAttribs.DOTTED) {
            int seg = style == CSSAttribs.DASHED ? 3 * t : t;
            int len = across ? w : h;
            for (int i = 0; i < len; i += 2 * seg) {
                int n = Math.min(seg, len - i);
                if (across) g.fillRect(x + i, y, n, h);
                else g.fillRect(x, y + i, w, n);
            }
        } else {
            g.fillRect(x, y, w, h);
        }
    }

    private Color borderColor(int c) {
        return new Color(c == -1 ? css.color : c);
    }

    /**
     * The bullet or the number, left of the first line
     */
    private void paintMarker(Graphics g) {
        int type = css.list_style_type;
        if (baseline < 0 || type == 0) return;
        FontMetrics fm = FontCache.getFontMetrics(css);
        g.setColor(new Color(css.color));
        int x = insetLeft() - fm.charWidth(' ');
        if (type >= CSSAttribs.DECIMAL) {
            String s = label(itemNo, type) + ".";
            g.setFont(fm.getFont());
            g.drawString(s, x - fm.stringWidth(s), baseline);
            return;
        }
        int d = Math.max(fm.getAscent() / 3, 3);
        x -= d + 2;
        int y = baseline - fm.getAscent() / 3 - d / 2;
        if (type == CSSAttribs.DISC) g.fillOval(x, y, d, d);
        else if (type == CSSAttribs.CIRCLE) g.drawOval(x, y, d, d);
        else g.fillRect(x, y, d, d);
    }

    private static final int[] romanValues = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
    private static final String[] romanDigits = {
            "m", "cm", "d", "cd", "c", "xc", "l", "xl", "x", "ix", "v", "iv", "i"
    };

    /**
     * The number n in the numbering of a list style type
     */
    static String label(int n, int type) {
        if (n < 1 || type == CSSAttribs.DECIMAL) return String.valueOf(n);
        StringBuffer s = new StringBuffer();
        if (type == CSSAttribs.LOWER_ALPHA || type == CSSAttribs.UPPER_ALPHA) {
            for (; n > 0; n = (n - 1) / 26) s.insert(0, (char) ('a' + (n - 1) % 26));
        } else {
            for (int i = 0; i < romanValues.length; i++) {
                for (; n >= romanValues[i]; n -= romanValues[i]) s.append(romanDigits[i]);
            }
        }
        String r = s.toString();
        return type == CSSAttribs.UPPER_ALPHA || type == CSSAttribs.UPPER_ROMAN ? r.toUpperCase() : r;
    }

    CSSBox getBoxAt(int x, int y, Point point) {
        if (y < 0 || y >= height) return null;
        if (floats != null) {
            CSSBox b = floats.getBoxAt(x, y, point);
            if (b != null) return b;
        }
        for (int i = children.size(); i-- > 0; ) {
            CSSBox c = (CSSBox) children.elementAt(i);
            CSSBox b = c.getBoxAt(x - c.ox, y - c.oy, point);
            if (b != null) return b;
        }
        return super.getBoxAt(x, y, point);
    }

    /**
     * Moves limit up to the top of the first line that reaches over it, where a page that
     * begins at top should end. y is the document y of this box.
     */
    int pageBreak(int y, int top, int limit) {
        int n = children.size();
        for (int i = 0; i < n; i++) {
            CSSBox c = (CSSBox) children.elementAt(i);
            int cy = y + c.oy;
            if (cy >= limit) break;
            if (c.getType() == 1) {
                limit = ((BlockBox) c).pageBreak(cy, top, limit);
            } else if (cy > top && cy + c.height > limit) {
                limit = cy;
            }
        }
        return limit;
    }

    void dispose() {
        super.dispose();
        for (int i = children.size(); i-- > 0; ) {
            ((CSSBox) children.elementAt(i)).dispose();
        }
        children.removeAllElements();
        element = null;
        floats = null;
    }
}
