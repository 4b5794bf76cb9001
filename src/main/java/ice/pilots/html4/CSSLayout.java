package ice.pilots.html4;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The layout of one document. build makes the boxes from the document tree, with the style
 * that each element gets from its parent, its HTML defaults and its presentational
 * attributes, and over these the declarations that the cascade of the document's style sheets
 * and style attributes gives it; layout places them at a width; paint and getBoxAt work in
 * document space.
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
     * The page's factory of form controls and its FocusManager; null in a printer's layout
     */
    ControlFactory factory;
    FocusManager focusManager;
    /**
     * The page component, where the applets go; null in a printer's layout
     */
    Container page;

    /**
     * The first box of each node that has one
     */
    private Hashtable boxes = new Hashtable();
    /**
     * The factory's control of each form element, kept from build to build
     */
    private Hashtable controls = new Hashtable();

    /**
     * Build state: the last word, which takes a following space; the nesting of lists, the
     * number of the last list item, and the column in preformatted text
     */
    private TextBox lastText;
    private int listDepth;
    private int itemNo;
    private int column;

    private static final char[] NO_TEXT = new char[0];

    /**
     * The declarations that the cascade gives the element in hand, by property id
     */
    private CSSDecl[] decls = new CSSDecl[CSSLookup.propNames.length];

    /**
     * A value that the layout does not take
     */
    private static final int NO = Integer.MIN_VALUE;

    CSSLayout(DDocument doc) {
        this.doc = doc;
    }

    /**
     * Makes the boxes of the document again.
     */
    void build() {
        dispose();
        if (focusManager != null) focusManager.clearElements();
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
        dropControls();
    }

    /**
     * Shows the layout on a page: the factory makes the controls of the form elements, the
     * applets go on the page, and a FocusManager hears the key and mouse events of the document.
     */
    void attach(ControlFactory f, Container page) {
        factory = f;
        this.page = page;
        focusManager = new FocusManager(doc, this);
        doc.addEventListener("keydown", focusManager, false);
        doc.addEventListener("mousedown", focusManager, false);
    }

    /**
     * The page shows another document: the controls leave it, and the FocusManager no longer
     * hears this one.
     */
    void detach() {
        dispose();
        dropControls();
        doc.removeEventListener("keydown", focusManager, false);
        doc.removeEventListener("mousedown", focusManager, false);
    }

    /**
     * Takes the controls whose elements have no box off the page.
     */
    private void dropControls() {
        Enumeration en = controls.keys();
        while (en.hasMoreElements()) {
            Object e = en.nextElement();
            ObjectPainter p = (ObjectPainter) controls.get(e);
            if (p.getBox() == null) {
                p.dispose();
                controls.remove(e);
            }
        }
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
        boolean abs = css.position >= CSSAttribs.ABSOLUTE;
        if (css.display == CSSAttribs.INLINE && !abs && css.do_floats == 0) {
            if (e.tagId == 14) {
                // BR
                TextBox br = new TextBox(e, NO_TEXT, 0, 0, css, this);
                br.breakAfter = true;
                block.addChild(br);
                lastText = null;
            } else if (e.tagId == 46) {
                // IMG, and an empty word after it that takes the space that follows
                block.addChild(new ImageBox(e, css, this));
                lastText = new TextBox(e, NO_TEXT, 0, 0, css, this);
                block.addChild(lastText);
            } else if (e instanceof FormTypeElement) {
                addControl(e, css, block);
            } else if (e.tagId == 5 && ((DAppletElement) e).painter != null) {
                // APPLET with its applet, placed on the page after the layout
                if (page == null) return;
                controls.put(e, ((DAppletElement) e).painter);
                block.addChild(new ObjectBox(e, ((DAppletElement) e).painter, css, this));
                lastText = new TextBox(e, NO_TEXT, 0, 0, css, this);
                block.addChild(lastText);
            } else {
                addChildren(e, css, block);
            }
        } else if (block instanceof TableBox && e.tagId != 81 && e.tagId != 84 && e.tagId != 16) {
            // row groups and rows make no box: the table places the cells in its rows
            if (e.tagId == 87) ((TableBox) block).addRow();
            addChildren(e, css, block);
        } else {
            BlockBox b = abs ? new PositionedBox(e, css, this)
                    : e.tagId == 79 ? new TableBox(e, css, this)
                    : e.tagId == 81 || e.tagId == 84 ? new TableCellBox(e, css, this)
                    : new BlockBox(e, css, this, (byte) (css.display == CSSAttribs.LIST_ITEM ? 2 : 1));
            if (abs) {
                // out of the flow: the FixedPainter places it against its containing block
                b.setParentBox(block);
                fixedPainter.add(b);
            } else {
                block.addChild(css.do_floats != 0 ? new FloatBox(e, b) : b);
            }
            if (abs || css.do_floats != 0) boxes.put(e, b);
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
            if (t == 46) b.addChild(new ImageBox(e, css, this));
            else addChildren(e, css, b);
            if (list) listDepth--;
            itemNo = items;
            lastText = null;
        }
        if (block.children.size() > n && !boxes.containsKey(e)) {
            boxes.put(e, block.children.elementAt(n));
        }
        if (e.tagId == 1 && e.getAttribute(46) != null && boxes.get(e) != null && focusManager != null) {
            // a link is in the Tab order with its first box
            focusManager.registerNewElement((CSSBox) boxes.get(e), e);
        }
    }

    /**
     * A form control in the Tab order. A hidden input has no box; the factory's control stands
     * for the others that it makes, the page draws buttons and check boxes; a file input has
     * a Browse... button after its field. A space after the control goes to an empty word.
     */
    private void addControl(DElement e, CSSAttribs css, BlockBox block) {
        String type = e instanceof DInputElement ? Names.toLowerCase(((DInputElement) e).getType()) : "";
        if (type.equals("hidden")) return;
        ObjectPainter p = (ObjectPainter) controls.get(e);
        if (p == null && factory != null && e.tagId != 15) {
            p = factory.createControl(e);
            if (p != null) controls.put(e, p);
        }
        String label = e instanceof DInputElement ? ControlPainter.labelOf((DInputElement) e, type) : null;
        if (p == null && label != null) p = new ControlPainter((DInputElement) e, label, css);
        if (p == null) return;
        ObjectBox b = new ObjectBox(e, p, css, this);
        block.addChild(b);
        if (focusManager != null) focusManager.registerNewElement(b, e);
        if (type.equals("file")) {
            block.addChild(new ObjectBox(e, new ControlPainter((DInputElement) e, "Browse...", css), css, this));
        }
        lastText = new TextBox(e, NO_TEXT, 0, 0, css, this);
        block.addChild(lastText);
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
     * A width attribute in pixels or percent
     */
    static void width(String w, CSSAttribs css, int zoom) {
        if (w == null) return;
        try {
            w = w.trim();
            if (w.endsWith("%")) {
                css.width = Integer.parseInt(w.substring(0, w.length() - 1).trim());
                css.percentage_flag |= 0x100000;
            } else {
                css.width = Integer.parseInt(w) * zoom >> 8;
            }
        } catch (NumberFormatException ex) {
        }
    }

    /**
     * The style of an element: what it inherits from p, the HTML defaults of its tag and its
     * presentational attributes, and the cascade over them.
     */
    private CSSAttribs style(DElement e, CSSAttribs p) {
        CSSAttribs css = new CSSAttribs();
        css.inherit(p);
        int em = p.font_size;
        int c;
        switch (e.tagId) {
        case 6: case 8: case 9: case 20: case 21: case 41: case 54: case 57:
        case 59: case 62: case 63: case 65: case 70: case 76: case 86:
            // AREA BASE BASEFONT COL COLGROUP HEAD LINK META NOSCRIPT OPTGROUP
            // OPTION PARAM SCRIPT STYLE TITLE
            css.display = CSSAttribs.NONE;
            break;
        case 46:
            // IMG: its size, and align left or right floats it
            c = e.getAttributeAsInt(119);
            if (c >= 0) css.width = px(c);
            c = e.getAttributeAsInt(45);
            if (c >= 0) css.height = px(c);
            c = sides(e.getAttribute(6));
            if (c < 3) css.do_floats = c;
            break;
        case 14:
            // BR clear
            css.clear = sides(e.getAttribute(23));
            break;
        case 43: case 28: case 30: case 52: case 58:
            // HTML DT FIELDSET LEGEND NOFRAMES
            css.display = CSSAttribs.BLOCK;
            break;
        case 79: case 80: case 83: case 85: case 87: case 81: case 84: case 16:
            // TABLE TBODY TFOOT THEAD TR TD TH CAPTION
            css.display = CSSAttribs.BLOCK;
            TableBox.style(e, css, p, zoom);
            if (e.tagId != 79 && e.tagId != 16) align(e, css);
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
            css.bevel(1, 0x808080, e.getAttribute(66) != null ? 0x808080 : 0xe0e0e0);
            int size = e.getAttributeAsInt(100);
            css.height = size > 2 ? px(size) - 2 : 0;
            width(e.getAttribute(119), css, zoom);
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
        if (doc.styleSheets.cascade(e, decls)) applyCascade(e, css, p);
        return css;
    }

    /**
     * Puts the values of the declarations that the cascade gave e into css, over its HTML
     * defaults; "inherit" takes the value of the parent p, and a value that the layout does
     * not know is left out.
     */
    private void applyCascade(DElement e, CSSAttribs css, CSSAttribs p) {
        CSSDecl[] d = decls;
        int v, k;
        // the font size first, as the em lengths of the others are in it
        if (d[CSSLookup.FONT_SIZE] != null) {
            v = fontSize(d[CSSLookup.FONT_SIZE], p.font_size);
            if (v != NO) css.font_size = Math.max(v, FontCache.minFontSize);
        }
        int em = css.font_size;
        for (int id = 1; id < d.length; id++) {
            CSSDecl c = d[id];
            if (c == null) continue;
            boolean inherit = "inherit".equals(c.value);
            float f = c.value instanceof Float ? ((Float) c.value).floatValue() : 0;
            switch (id) {
            case 3:
                // background-color; the canvas takes that of BODY or HTML
                v = inherit ? p.bg_color : color(c, -1);
                if (v == NO) break;
                if (e.tagId != 13 && e.tagId != 43) css.bg_color = v;
                else if (v != -1) background = v;
                break;
            case 33:
                // color
                v = inherit ? p.color : color(c, NO);
                if (v != NO) css.color = v;
                break;
            case 25: case 19: case 9: case 15:
                // border-top-color, -right-, -bottom-, -left-
                v = color(c, NO);
                if (v == NO) break;
                if (id == 25) css.border_top_color = v;
                else if (id == 19) css.border_right_color = v;
                else if (id == 9) css.border_bottom_color = v;
                else css.border_left_color = v;
                break;
            case 39:
                // display, in the order of INLINE, BLOCK, LIST_ITEM and NONE
                k = keyword(c, "inline block list-item none");
                if (k >= 0) css.display = k;
                break;
            case CSSLookup.FONT_FAMILY:
                css.font_family = inherit ? p.font_family : FontCache.getFontFamilyId(families(c));
                break;
            case CSSLookup.FONT_STYLE:
                k = inherit ? p.font_style & Font.ITALIC : keyword(c, "normal italic oblique");
                if (k == 0) css.font_style &= ~Font.ITALIC;
                else if (k > 0) css.font_style |= Font.ITALIC;
                break;
            case CSSLookup.FONT_WEIGHT:
                k = inherit ? p.font_style & Font.BOLD
                        : c.type == CSSDecl.NUMBER ? (f >= 600 ? 1 : 0)
                        : keyword(c, "normal bold bolder lighter");
                if (k == 0 || k == 3) css.font_style &= ~Font.BOLD;
                else if (k > 0) css.font_style |= Font.BOLD;
                break;
            case 51:
                // height
                if (c.type == CSSDecl.PERCENTAGE) {
                    css.height = Math.round(f);
                    css.percentage_flag |= 8;
                } else if ((v = length(c, em, p.height)) != NO) {
                    css.height = v;
                    css.percentage_flag &= ~8;
                }
                break;
            case 100:
                // width
                if (c.type == CSSDecl.PERCENTAGE) {
                    css.width = Math.round(f);
                    css.percentage_flag |= 0x100000;
                } else if ((v = length(c, em, p.width)) != NO) {
                    css.width = v;
                    css.percentage_flag &= ~0x100000;
                }
                break;
            case CSSLookup.LINE_HEIGHT:
                v = c.type == CSSDecl.PERCENTAGE ? Math.round(em * f / 100)
                        : keyword(c, "normal") == 0 ? CSSAttribs.AUTO : length(c, em, NO);
                if (inherit) {
                    css.line_height = p.line_height;
                    css.line_factor = p.line_factor;
                } else if (c.type == CSSDecl.NUMBER) {
                    css.line_factor = Math.round(f * 256);
                } else if (v != NO) {
                    css.line_height = v;
                    css.line_factor = 0;
                }
                break;
            case 58:
                // list-style-type, in the order of the values of list_style_type
                k = inherit ? p.list_style_type : keyword(c, "none disc circle square decimal"
                        + " lower-alpha upper-alpha lower-roman upper-roman lower-latin upper-latin");
                if (k >= 0) css.list_style_type = k > 8 ? k - 4 : k;
                break;
            case 63: case 62: case 60: case 61:
                // margin-top, -right, -bottom, -left
                if (id == 63 && (v = length(c, em, p.margin_top)) != NO) css.margin_top = v;
                if (id == 62 && (v = length(c, em, p.margin_right)) != NO) css.margin_right = v;
                if (id == 60 && (v = length(c, em, p.margin_bottom)) != NO) css.margin_bottom = v;
                if (id == 61 && (v = length(c, em, p.margin_left)) != NO) css.margin_left = v;
                break;
            case 79: case 78: case 76: case 77:
                // padding-top, -right, -bottom, -left
                if (id == 79 && (v = length(c, em, p.padding_top)) != NO) css.padding_top = v;
                if (id == 78 && (v = length(c, em, p.padding_right)) != NO) css.padding_right = v;
                if (id == 76 && (v = length(c, em, p.padding_bottom)) != NO) css.padding_bottom = v;
                if (id == 77 && (v = length(c, em, p.padding_left)) != NO) css.padding_left = v;
                break;
            case 89:
                // text-align; justify is left
                k = inherit ? p.text_align : keyword(c, "left right center justify");
                if (k >= 0) css.text_align = k == 3 ? CSSAttribs.LEFT : k;
                break;
            case 90:
                // text-decoration: none, or some of underline, line-through and others
                v = 0;
                for (CSSDecl w = c.type == CSSDecl.LIST ? (CSSDecl) c.value : c; w != null;
                     w = c.type == CSSDecl.LIST ? w.next : null) {
                    k = keyword(w, "underline line-through");
                    v |= k == 0 ? CSSAttribs.UNDERLINE : k == 1 ? CSSAttribs.LINE_THROUGH : 0;
                }
                css.text_decoration = inherit ? p.text_decoration : v;
                break;
            case 97:
                // visibility: visible, hidden or collapse
                k = inherit ? 1 - (p.misc & 1) : keyword(c, "visible hidden collapse");
                if (k == 0) css.misc |= 1;
                else if (k > 0) css.misc &= ~1;
                break;
            case 98:
                // white-space: normal or pre
                k = inherit ? p.white_space : keyword(c, "normal pre");
                if (k >= 0) css.white_space = k;
                break;
            case 42: case 31:
                // float: none, left or right; clear: the same or both, in the bits of do_floats
                k = keyword(c, "none left right both");
                if (id == 31 && k >= 0) css.clear = k;
                else if (k >= 0 && k < 3) css.do_floats = k;
                break;
            case 84:
                // position: static, relative, absolute or fixed
                k = keyword(c, "static relative absolute fixed");
                if (k >= 0) css.position = CSSAttribs.STATIC + k;
                break;
            case 52: case 94: case 86: case 29:
                // left, top, right, bottom
                v = length(c, em, NO);
                if (v == NO) break;
                if (id == 52) css.left = v;
                else if (id == 94) css.top = v;
                else if (id == 86) css.right = v;
                else css.bottom = v;
                break;
            case 102:
                // z-index: an integer, auto 0
                if (c.type == CSSDecl.NUMBER) css.z_index = Math.round(f);
                else if (keyword(c, "auto") == 0) css.z_index = 0;
                break;
            case 32:
                // clip: rect(top, right, bottom, left), auto at the edges of the box
                css.clip = null;
                if (c.type != CSSDecl.RECT) break;
                CSSDecl r = (CSSDecl) c.value;
                int[] edges = new int[4];
                for (k = 0; k < 4; k++, r = r.next) {
                    v = length(r, em, NO);
                    edges[k] = v == CSSAttribs.AUTO ? (k == 1 || k == 2 ? 0x3fffffff : 0) : v;
                }
                css.clip = new CSSRect();
                css.clip.top = edges[0];
                css.clip.right = edges[1];
                css.clip.bottom = edges[2];
                css.clip.left = edges[3];
                break;
            }
        }
        // Borders: a side with a style is drawn in it, one of style none not; a width with no
        // style draws only where the HTML defaults draw the side
        for (int s = 0; s < 4; s++) {
            // top 24, right 18, bottom 8, left 14; then the colour, style and width
            int b = s == 0 ? 24 : s == 1 ? 18 : s == 2 ? 8 : 14;
            CSSDecl st = d[b + 2], wd = d[b + 3];
            if (st == null && wd == null) continue;
            int w = s == 0 ? css.border_top_width : s == 1 ? css.border_right_width
                    : s == 2 ? css.border_bottom_width : css.border_left_width;
            int style = s == 0 ? css.border_top_style : s == 1 ? css.border_right_style
                    : s == 2 ? css.border_bottom_style : css.border_left_style;
            boolean drawn = w > 0;
            if (wd != null) {
                k = keyword(wd, "thin medium thick");
                v = k >= 0 ? px(2 * k + 1) : length(wd, em, NO);
                if (v != NO && v != CSSAttribs.AUTO) w = v;
            }
            k = st != null ? keyword(st, "none hidden solid dashed dotted double") : -1;
            if (k == 0 || k == 1 || st == null && !drawn) {
                w = 0;
            } else if (st != null) {
                style = k == 3 ? CSSAttribs.DASHED : k == 4 ? CSSAttribs.DOTTED
                        : k == 5 ? CSSAttribs.DOUBLE : CSSAttribs.SOLID;
                if (wd == null && !drawn) w = px(3);
            }
            if (s == 0) {
                css.border_top_width = w;
                css.border_top_style = style;
            } else if (s == 1) {
                css.border_right_width = w;
                css.border_right_style = style;
            } else if (s == 2) {
                css.border_bottom_width = w;
                css.border_bottom_style = style;
            } else {
                css.border_left_width = w;
                css.border_left_style = style;
            }
        }
    }

    /**
     * The place of the keyword of c among the words of set, -1 when c is none of them.
     */
    private static int keyword(CSSDecl c, String set) {
        if (c.type != CSSDecl.IDENT) return -1;
        StringTokenizer t = new StringTokenizer(set);
        for (int i = 0; t.hasMoreTokens(); i++) {
            if (t.nextToken().equals(c.value)) return i;
        }
        return -1;
    }

    /**
     * A colour: transparent for the keyword transparent, else NO.
     */
    private static int color(CSSDecl c, int transparent) {
        if (c.type == CSSDecl.RGBCOLOR) return ((Integer) c.value).intValue();
        return keyword(c, "transparent") == 0 ? transparent : NO;
    }

    /**
     * A length in pixels, with em and ex in the font size em and the absolute units at the
     * screen's resolution, all zoomed; AUTO for auto, inh for inherit, else NO.
     */
    private int length(CSSDecl c, int em, int inh) {
        if ("inherit".equals(c.value)) return inh;
        if ("auto".equals(c.value)) return CSSAttribs.AUTO;
        if (c.type < CSSDecl.EMS || c.type > CSSDecl.PC) return NO;
        float f = ((Float) c.value).floatValue();
        if (c.type == CSSDecl.EMS) return Math.round(f * em);
        if (c.type == CSSDecl.EXS) return Math.round(f * em / 2);
        if (c.type != CSSDecl.PX) {
            // inches of in, cm, mm, pt and pc
            f = f / (c.type == CSSDecl.IN ? 1 : c.type == CSSDecl.CM ? 2.54f
                    : c.type == CSSDecl.MM ? 25.4f : c.type == CSSDecl.PT ? 72 : 6)
                    * FontCache.getScreenResolution();
        }
        return Math.round(f * zoom / 256);
    }

    /**
     * A font size: the keywords xx-small to xx-large are the HTML sizes 0 to 6, larger and
     * smaller a step from the parent's size ps, as em and percentages are parts of it.
     */
    private int fontSize(CSSDecl c, int ps) {
        int k = keyword(c, "xx-small x-small small medium large x-large xx-large larger smaller");
        if (k >= 7) return FontCache.getFontSizeRel(k == 7 ? 1 : -1, ps);
        if (k >= 0) return FontCache.getFontSizeAbs(k, zoom);
        if (c.type == CSSDecl.PERCENTAGE) return Math.round(((Float) c.value).floatValue() * ps / 100);
        int v = length(c, ps, ps);
        return v == CSSAttribs.AUTO ? NO : v;
    }

    /**
     * The font families of font-family parted by commas, as FontCache takes them.
     */
    private static String families(CSSDecl c) {
        if (c.type != CSSDecl.LIST) return (String) c.value;
        StringBuffer s = new StringBuffer();
        for (CSSDecl f = (CSSDecl) c.value; f != null; f = f.next) {
            s.append(f == c.value ? "" : ",").append(f.value);
        }
        return s.toString();
    }

    /**
     * The bits of do_floats of left and right, both of all or both.
     */
    private static int sides(String a) {
        if (a == null) return 0;
        a = a.trim();
        return a.equalsIgnoreCase("left") ? 1 : a.equalsIgnoreCase("right") ? 2
                : a.equalsIgnoreCase("all") || a.equalsIgnoreCase("both") ? 3 : 0;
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
        docWidth = docHeight = 0;
        if (root == null) return;
        root.layoutOwnFloats(w - root.insetLeft() - root.insetRight(), -1);
        if (!fixedPainter.isEmpty()) fixedPainter.layout(w, h);
        docWidth = Math.max(root.right, fixedPainter.maxWidth);
        docHeight = Math.max(root.height, fixedPainter.maxHeight);
        if (factory != null) factory.placeControls();
        for (Enumeration en = controls.elements(); en.hasMoreElements(); ) {
            Object p = en.nextElement();
            if (p instanceof AppletPainter) ((AppletPainter) p).place(page);
        }
        if (focusManager != null) focusManager.layoutComplete();
    }

    /**
     * Paints the document; g is in document space.
     */
    void paint(Graphics g) {
        if (root == null) return;
        // a Graphics of its own, as FloatPainter shifts it around the g that it paints with
        outlinePainter = g.create();
        fixedPainter.paintNegativeZ_Indices(g);
        root.paint(g);
        fixedPainter.paintPositiveZ_Indices(g);
        CSSBox f = focusedBox;
        if (f != null) {
            Point p = new Point();
            f.findAbsolutePosition(p);
            g.setColor(Color.black);
            g.drawRect(p.x - 1, p.y - 1, f.width + 1, f.height + 1);
        }
        outlinePainter.dispose();
    }

    /**
     * The box at a point of the document, the root when no other box is there; point gets
     * the position in the box.
     */
    CSSBox getBoxAt(int x, int y, Point point) {
        if (root == null) return null;
        CSSBox b = fixedPainter.getBoxAt(x, y, point);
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
        // the positioned boxes are in no box's children
        for (CSSBox b = fixedPainter.getFirst(), n; b != null; b = n) {
            n = b.next;
            b.dispose();
        }
        boxes.clear();
        fixedPainter.clear();
        focusedBox = null;
    }
}
