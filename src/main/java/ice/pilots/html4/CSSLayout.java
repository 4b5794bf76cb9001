package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Hashtable;

/**
 * The layout of one document. build makes the boxes from the document tree, with the style
 * that each element gets from its parent, its HTML defaults and its presentational
 * attributes; layout places them at a width; paint and getBoxAt work in document space.
 */
class CSSLayout {

    /**
     * The Graphics of the running paint; FloatPainter shifts it with each box it paints
     */
    Graphics outlinePainter;

    DDocument doc;
    /**
     * 8.8 fixed point, 256 = 100 %
     */
    int zoom = 256;
    BlockBox root;
    FloatPainter floatPainter = new FloatPainter();
    FixedPainter fixedPainter = new FixedPainter();
    CSSBox focusedBox;
    /**
     * The colour of the canvas, from BODY's bgcolor
     */
    int background;
    int docWidth;
    int docHeight;
    /**
     * doc.mutation when the boxes were built
     */
    int builtMutation;

    /**
     * The first box of each node that has one
     */
    private Hashtable boxes = new Hashtable();

    /**
     * Build state: the last word, which takes a following space; the nesting of lists, the
     * number of the last list item, and the column in preformatted text
     */
    private TextBox lastText;
    private int listDepth;
    private int itemNo;
    private int column;

    private static final char[] NO_TEXT = new char[0];

    CSSLayout(DDocument doc) {
        this.doc = doc;
    }

    /**
     * Makes the boxes of the document again.
     */
    void build() {
        dispose();
        background = 0xffffff;
        builtMutation = doc.mutation;
        DElement html = doc.getDocumentDElement();
        if (html == null) return;
        CSSAttribs base = new CSSAttribs();
        base.font_size = FontCache.getFontSizeAbs(3, zoom);
        base.font_family = FontCache.defaultFontFamily;
        base.link_color = 0x0000ee;
        CSSAttribs css = style(html, base);
        root = new BlockBox(html, css, this, (byte) 1);
        boxes.put(html, root);
        lastText = null;
        listDepth = itemNo = column = 0;
        addChildren(html, css, root);
        lastText = null;
    }

    private void addChildren(DNode n, CSSAttribs css, BlockBox block) {
        for (DNode c = n.first; c != null; c = c.next) {
            if (c.tagId == 92) addText((DTextNode) c, css, block);
            else if (c instanceof DElement) addElement((DElement) c, css, block);
        }
    }

    private void addElement(DElement e, CSSAttribs p, BlockBox block) {
        CSSAttribs css = style(e, p);
        int n = block.children.size();
        if (css.display == CSSAttribs.NONE) return;
        if (css.display == CSSAttribs.INLINE) {
            if (e.tagId == 14) {
                // BR
                TextBox br = new TextBox(e, NO_TEXT, 0, 0, css, this);
                br.breakAfter = true;
                block.addChild(br);
                lastText = null;
            } else {
                addChildren(e, css, block);
            }
        } else {
            BlockBox b = new BlockBox(e, css, this, (byte) (css.display == CSSAttribs.LIST_ITEM ? 2 : 1));
            block.addChild(b);
            lastText = null;
            column = 0;
            int items = itemNo;
            int t = e.tagId;
            if (t == 53) {
                // LI
                int v = e.getAttributeAsInt(114);
                itemNo = v > 0 ? v : itemNo + 1;
                b.itemNo = itemNo;
                items = itemNo;
            }
            boolean list = t == 61 || t == 90 || t == 25 || t == 56;
            if (list) {
                // OL UL DIR MENU
                int start = e.getAttributeAsInt(104);
                itemNo = t == 61 && start > 0 ? start - 1 : 0;
                listDepth++;
            }
            addChildren(e, css, b);
            if (list) listDepth--;
            itemNo = items;
            lastText = null;
        }
        if (block.children.size() > n) boxes.put(e, block.children.elementAt(n));
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\n' || c == '\r' || c == '\t' || c == '\f';
    }

    /**
     * Words of normal text; white space between them becomes the space after the word before.
     */
    private void addText(DTextNode t, CSSAttribs css, BlockBox block) {
        char[] s = t.text;
        if (css.white_space == CSSAttribs.PRE) {
            addPre(t, css, block);
            return;
        }
        int first = block.children.size();
        for (int i = 0; i < s.length; ) {
            if (isSpace(s[i])) {
                if (lastText != null && lastText.sw == 0) lastText.addSpace();
                i++;
            } else {
                int j = i;
                while (j < s.length && !isSpace(s[j])) j++;
                lastText = new TextBox(t, s, i, j - i, css, this);
                block.addChild(lastText);
                i = j;
            }
        }
        if (block.children.size() > first) boxes.put(t, block.children.elementAt(first));
    }

    /**
     * Preformatted text: a box for each line, tabs expanded to columns of 8.
     */
    private void addPre(DTextNode t, CSSAttribs css, BlockBox block) {
        char[] s = t.text;
        int first = block.children.size();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i <= s.length; i++) {
            char c = i < s.length ? s[i] : '\n';
            if (c == '\n') {
                if (i < s.length || line.length() > 0) {
                    char[] chars = line.toString().toCharArray();
                    TextBox b = new TextBox(t, chars, 0, chars.length, css, this);
                    b.breakAfter = i < s.length;
                    block.addChild(b);
                }
                if (i < s.length) column = 0;
                line.setLength(0);
            } else if (c == '\t') {
                do {
                    line.append(' ');
                } while (++column % 8 != 0);
            } else if (c != '\r') {
                line.append(c);
                column++;
            }
        }
        lastText = null;
        if (block.children.size() > first) boxes.put(t, block.children.elementAt(first));
    }

    private int px(int n) {
        return n * zoom >> 8;
    }

    /**
     * The style of an element: what it inherits from p, the HTML defaults of its tag and its
     * presentational attributes.
     */
    private CSSAttribs style(DElement e, CSSAttribs p) {
        CSSAttribs css = new CSSAttribs();
        css.inherit(p);
        int em = p.font_size;
        int c;
        switch (e.tagId) {
        case 6: case 8: case 9: case 20: case 21: case 41: case 46: case 47: case 54: case 57:
        case 59: case 62: case 63: case 65: case 70: case 71: case 76: case 82: case 86:
            // AREA BASE BASEFONT COL COLGROUP HEAD IMG INPUT LINK META NOSCRIPT OPTGROUP
            // OPTION PARAM SCRIPT SELECT STYLE TEXTAREA TITLE
            css.display = CSSAttribs.NONE;
            break;
        case 43: case 28: case 30: case 52: case 58: case 79: case 80: case 83: case 85:
        case 87: case 81: case 16:
            // HTML DT FIELDSET LEGEND NOFRAMES TABLE TBODY TFOOT THEAD TR TD CAPTION
            css.display = CSSAttribs.BLOCK;
            break;
        case 13:
            // BODY
            css.display = CSSAttribs.BLOCK;
            css.margin_left = css.margin_right = css.margin_top = css.margin_bottom = px(8);
            c = CSSAttribs.parseColor(e.getAttribute(12));
            if (c != -1) background = c;
            c = CSSAttribs.parseColor(e.getAttribute(109));
            if (c != -1) css.color = c;
            c = CSSAttribs.parseColor(e.getAttribute(55));
            if (c != -1) css.link_color = c;
            break;
        case 35: case 36: case 37: case 38: case 39: case 40:
            // H1 to H6
            css.display = CSSAttribs.BLOCK;
            css.font_style |= Font.BOLD;
            css.font_size = FontCache.getFontSizeAbs(41 - e.tagId, zoom);
            css.margin_top = css.margin_bottom = em;
            align(e, css);
            break;
        case 64: case 32:
            // P FORM
            css.display = CSSAttribs.BLOCK;
            css.margin_top = css.margin_bottom = em;
            align(e, css);
            break;
        case 26:
            // DIV
            css.display = CSSAttribs.BLOCK;
            align(e, css);
            break;
        case 17:
            // CENTER
            css.display = CSSAttribs.BLOCK;
            css.text_align = CSSAttribs.CENTER;
            break;
        case 66:
            // PRE
            css.display = CSSAttribs.BLOCK;
            css.white_space = CSSAttribs.PRE;
            css.font_family = FontCache.getFontFamilyId("monospace");
            css.margin_top = css.margin_bottom = em;
            break;
        case 12:
            // BLOCKQUOTE
            css.display = CSSAttribs.BLOCK;
            css.margin_top = css.margin_bottom = em;
            css.margin_left = css.margin_right = px(40);
            break;
        case 4:
            // ADDRESS
            css.display = CSSAttribs.BLOCK;
            css.font_style |= Font.ITALIC;
            break;
        case 27:
            // DL
            css.display = CSSAttribs.BLOCK;
            if (listDepth == 0) css.margin_top = css.margin_bottom = em;
            break;
        case 22:
            // DD
            css.display = CSSAttribs.BLOCK;
            css.margin_left = px(40);
            break;
        case 61: case 90: case 25: case 56:
            // OL UL DIR MENU
            css.display = CSSAttribs.BLOCK;
            css.padding_left = px(40);
            if (listDepth == 0) css.margin_top = css.margin_bottom = em;
            css.list_style_type = e.tagId == 61 ? CSSAttribs.DECIMAL
                    : listDepth == 0 ? CSSAttribs.DISC
                    : listDepth == 1 ? CSSAttribs.CIRCLE : CSSAttribs.SQUARE;
            css.list_style_type = listType(e.getAttribute(111), css.list_style_type);
            break;
        case 53:
            // LI
            css.display = CSSAttribs.LIST_ITEM;
            css.list_style_type = listType(e.getAttribute(111), css.list_style_type);
            break;
        case 42:
            // HR: a sunken line
            css.display = CSSAttribs.BLOCK;
            css.margin_top = css.margin_bottom = px(8);
            css.margin_left = css.margin_right = CSSAttribs.AUTO;
            css.border_left_width = css.border_right_width = 1;
            css.border_top_width = css.border_bottom_width = 1;
            css.border_top_color = css.border_left_color = 0x808080;
            css.border_bottom_color = css.border_right_color =
                    e.getAttribute(66) != null ? 0x808080 : 0xe0e0e0;
            int size = e.getAttributeAsInt(100);
            css.height = size > 2 ? px(size) - 2 : 0;
            String w = e.getAttribute(119);
            if (w != null) {
                try {
                    w = w.trim();
                    if (w.endsWith("%")) {
                        css.width = Integer.parseInt(w.substring(0, w.length() - 1).trim());
                        css.percentage_flag |= 0x100000;
                    } else {
                        css.width = px(Integer.parseInt(w));
                    }
                } catch (NumberFormatException ex) {
                }
            }
            break;
        case 84:
            // TH
            css.display = CSSAttribs.BLOCK;
            css.font_style |= Font.BOLD;
            css.text_align = CSSAttribs.CENTER;
            break;
        case 7: case 75:
            // B STRONG
            css.font_style |= Font.BOLD;
            break;
        case 44: case 29: case 18: case 91: case 24:
            // I EM CITE VAR DFN
            css.font_style |= Font.ITALIC;
            break;
        case 89: case 48:
            // U INS
            css.text_decoration |= CSSAttribs.UNDERLINE;
            break;
        case 68: case 74: case 23:
            // S STRIKE DEL
            css.text_decoration |= CSSAttribs.LINE_THROUGH;
            break;
        case 88: case 19: case 50: case 69:
            // TT CODE KBD SAMP
            css.font_family = FontCache.getFontFamilyId("monospace");
            break;
        case 11:
            // BIG
            css.font_size = FontCache.getFontSizeRel(1, em);
            break;
        case 72: case 77: case 78:
            // SMALL SUB SUP
            css.font_size = FontCache.getFontSizeRel(-1, em);
            break;
        case 1:
            // A
            if (e.getAttribute(46) != null) {
                css.color = css.link_color;
                css.text_decoration |= CSSAttribs.UNDERLINE;
            }
            break;
        case 31:
            // FONT: size 1 to 7, or relative to 3
            String s = e.getAttribute(100);
            if (s != null) {
                try {
                    s = s.trim();
                    int v = Integer.parseInt(s);
                    if (s.startsWith("+") || s.startsWith("-")) v += 3;
                    css.font_size = FontCache.getFontSizeAbs(v, zoom);
                } catch (NumberFormatException ex) {
                }
            }
            c = CSSAttribs.parseColor(e.getAttribute(27));
            if (c != -1) css.color = c;
            s = e.getAttribute(40);
            if (s != null) css.font_family = FontCache.getFontFamilyId(s);
            break;
        }
        return css;
    }

    private static void align(DElement e, CSSAttribs css) {
        String a = e.getAttribute(6);
        if (a == null) return;
        if (a.equalsIgnoreCase("center")) css.text_align = CSSAttribs.CENTER;
        else if (a.equalsIgnoreCase("right")) css.text_align = CSSAttribs.RIGHT;
        else css.text_align = CSSAttribs.LEFT;
    }

    private static final String[] listTypes = {"disc", "circle", "square", "1", "a", "A", "i", "I"};

    /**
     * The list style of a type attribute of UL, OL or LI; dflt when there is none.
     */
    private static int listType(String type, int dflt) {
        if (type == null) return dflt;
        type = type.trim();
        for (int i = 0; i < listTypes.length; i++) {
            if (i < 3 ? listTypes[i].equalsIgnoreCase(type) : listTypes[i].equals(type)) return i + 1;
        }
        return dflt;
    }

    /**
     * Lays the boxes out for a view of w by h pixels.
     */
    void layout(int w, int h) {
        floatPainter.clear();
        docWidth = docHeight = 0;
        if (root == null) return;
        FloatManager fm = FloatManager.newFloatManager(0, w);
        root.layout(w - root.insetLeft() - root.insetRight(), -1, fm);
        root.height += fm.skipTill(w);
        if (fm.getFirstFloater() != null) floatPainter.add(fm.getFirstFloater());
        fm.dispose();
        if (!fixedPainter.isEmpty()) fixedPainter.layout(w, h);
        docWidth = Math.max(root.right, fixedPainter.maxWidth);
        docHeight = Math.max(root.height, fixedPainter.maxHeight);
    }

    /**
     * Paints the document; g is in document space.
     */
    void paint(Graphics g) {
        if (root == null) return;
        outlinePainter = g;
        fixedPainter.paintNegativeZ_Indices(g);
        root.paint(g);
        floatPainter.paintNegativeZ_Indices(g);
        floatPainter.paintPositiveZ_Indices(g);
        fixedPainter.paintPositiveZ_Indices(g);
        CSSBox f = focusedBox;
        if (f != null) {
            Point p = new Point();
            f.findAbsolutePosition(p);
            g.setColor(Color.black);
            g.drawRect(p.x - 1, p.y - 1, f.width + 1, f.height + 1);
        }
    }

    /**
     * The box at a point of the document, the root when no other box is there; point gets
     * the position in the box.
     */
    CSSBox getBoxAt(int x, int y, Point point) {
        if (root == null) return null;
        CSSBox b = fixedPainter.getBoxAt(x, y, point);
        if (b == null) b = floatPainter.getBoxAt(x, y, point);
        if (b == null) b = root.getBoxAt(x, y, point);
        return b != null ? b : root;
    }

    /**
     * The first box of the node, or of the first node after it that has a box.
     */
    CSSBox findBox(DNode n) {
        while (n != null) {
            CSSBox b = (CSSBox) boxes.get(n);
            if (b != null) return b;
            if (n.first != null) {
                n = n.first;
            } else {
                while (n != null && n.next == null) n = n.parent;
                if (n != null) n = n.next;
            }
        }
        return null;
    }

    /**
     * Where a page that begins at top should end, at most at limit: above the first line
     * that would be cut.
     */
    int pageBreak(int top, int limit) {
        if (root == null) return limit;
        int b = root.pageBreak(0, top, limit);
        return b > top ? b : limit;
    }

    void setFocusedBox(CSSBox box) {
        focusedBox = box;
        TheView v = (TheView) doc.getDefaultView();
        if (v != null) v.repaint();
    }

    void dispose() {
        if (root != null) root.dispose();
        root = null;
        boxes.clear();
        floatPainter.clear();
        fixedPainter.clear();
        focusedBox = null;
    }
}
