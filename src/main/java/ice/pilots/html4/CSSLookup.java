package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The CSS property names with their ids, and the parse of a declaration's value into a CSSDecl.
 */
class CSSLookup {

    static final int BACKGROUND = 1, BORDER = 7, BORDER_COLOR = 13, BORDER_STYLE = 23,
            BORDER_WIDTH = 28, FONT = 43, FONT_FAMILY = 44, FONT_SIZE = 45, FONT_STYLE = 48,
            FONT_VARIANT = 49, FONT_WEIGHT = 50, LINE_HEIGHT = 54, LIST_STYLE = 55;

    /**
     * The CSS 2 properties but the aural ones, in alphabetical order, each with the values it
     * takes: l length (a number without unit is taken as pixels), p percentage, n number,
     * i integer, c colour, k keyword, s string, u url, r rect(), m several values, 4 one to four
     * values, x read by its own code (the shorthands, and font-family). "marks" (of @page only)
     * gives its place to "filter", so that height and left get the ids 51 and 52 that
     * DStyleDeclaration uses.
     */
    private static final String[] props = {
            "background", "x",
            "background-attachment", "k",
            "background-color", "ck",
            "background-image", "uk",
            "background-position", "lpkm",
            "background-repeat", "k",
            "border", "x",
            "border-bottom", "x",
            "border-bottom-color", "ck",
            "border-bottom-style", "k",
            "border-bottom-width", "lk",
            "border-collapse", "k",
            "border-color", "ck4",
            "border-left", "x",
            "border-left-color", "ck",
            "border-left-style", "k",
            "border-left-width", "lk",
            "border-right", "x",
            "border-right-color", "ck",
            "border-right-style", "k",
            "border-right-width", "lk",
            "border-spacing", "lm",
            "border-style", "k4",
            "border-top", "x",
            "border-top-color", "ck",
            "border-top-style", "k",
            "border-top-width", "lk",
            "border-width", "lk4",
            "bottom", "lpk",
            "caption-side", "k",
            "clear", "k",
            "clip", "rk",
            "color", "c",
            "content", "sukm",
            "counter-increment", "ikm",
            "counter-reset", "ikm",
            "cursor", "k",
            "direction", "k",
            "display", "k",
            "empty-cells", "k",
            "filter", "k",
            "float", "k",
            "font", "x",
            "font-family", "x",
            "font-size", "lpk",
            "font-size-adjust", "nk",
            "font-stretch", "k",
            "font-style", "k",
            "font-variant", "k",
            "font-weight", "ik",
            "height", "lpk",
            "left", "lpk",
            "letter-spacing", "lk",
            "line-height", "lpnk",
            "list-style", "x",
            "list-style-image", "uk",
            "list-style-position", "k",
            "list-style-type", "k",
            "margin", "lpk4",
            "margin-bottom", "lpk",
            "margin-left", "lpk",
            "margin-right", "lpk",
            "margin-top", "lpk",
            "marker-offset", "lk",
            "max-height", "lpk",
            "max-width", "lpk",
            "min-height", "lp",
            "min-width", "lp",
            "orphans", "i",
            "outline", "lckm",
            "outline-color", "ck",
            "outline-style", "k",
            "outline-width", "lk",
            "overflow", "k",
            "padding", "lp4",
            "padding-bottom", "lp",
            "padding-left", "lp",
            "padding-right", "lp",
            "padding-top", "lp",
            "page", "k",
            "page-break-after", "k",
            "page-break-before", "k",
            "page-break-inside", "k",
            "position", "k",
            "quotes", "skm",
            "right", "lpk",
            "size", "lkm",
            "table-layout", "k",
            "text-align", "k",
            "text-decoration", "km",
            "text-indent", "lp",
            "text-shadow", "lckm",
            "text-transform", "k",
            "top", "lpk",
            "unicode-bidi", "k",
            "vertical-align", "lpk",
            "visibility", "k",
            "white-space", "k",
            "widows", "i",
            "width", "lpk",
            "word-spacing", "lk",
            "z-index", "ik"
    };

    /**
     * The property names by id, 1..102.
     */
    static final char[][] propNames = new char[props.length / 2 + 1][];

    private static final String[] kinds = new String[propNames.length];

    private static final Hashtable ids = new Hashtable();

    /**
     * The colour names of CSS 2, which are those of HTML, and orange.
     */
    private static final Hashtable colors = new Hashtable();

    static {
        for (int i = 0; i < props.length; i += 2) {
            int id = i / 2 + 1;
            propNames[id] = props[i].toCharArray();
            kinds[id] = props[i + 1];
            ids.put(props[i], new Integer(id));
        }
        for (int i = 0; i < CSSAttribs.colorNames.length; i++) {
            colors.put(CSSAttribs.colorNames[i], new Integer(CSSAttribs.colorValues[i]));
        }
        colors.put("orange", new Integer(0xffa500));
    }

    /**
     * The units of the length types EMS to PC, in their order.
     */
    private static final String units = " em ex px cm mm in pt pc ";

    // Keywords that tell the parts of a shorthand apart
    private static final String borderStyles =
            " none hidden dotted dashed solid double groove ridge inset outset ";
    private static final String borderWidths = " thin medium thick ";
    private static final String fontSizes =
            " xx-small x-small small medium large x-large xx-large larger smaller ";
    private static final String systemFonts =
            " caption icon menu message-box small-caption status-bar ";
    private static final String listTypes = " disc circle square decimal decimal-leading-zero"
            + " lower-roman upper-roman lower-greek lower-alpha lower-latin upper-alpha"
            + " upper-latin hebrew armenian georgian cjk-ideographic hiragana katakana"
            + " hiragana-iroha katakana-iroha none ";

    /**
     * The id of a property name in any case, or -1.
     */
    static int getPropNameId(String name) {
        Integer id = (Integer)ids.get(Names.toLowerCase(name));
        return id == null ? -1 : id.intValue();
    }

    static int getPropNameId(char[] buf, int off, int len) {
        return getPropNameId(new String(buf, off, len));
    }

    /**
     * Parses one declaration, whose name and value (without "!important") are spans of buf.
     * Returns null for an unknown property or for a value that the property does not take.
     */
    static CSSDecl parseDeclaration(char[] buf, int nameOff, int nameLen,
          int valueOff, int valueLen) {
        int id = getPropNameId(buf, nameOff, nameLen);
        if (id < 0) {
            return null;
        }
        Vector v = tokens(buf, valueOff, valueOff + valueLen);
        int n = v == null ? 0 : v.size();
        if (n == 0) {
            return null;
        }
        for (int i = 0; i < n; i++) {
            // A slash belongs only to font, a comma only to the font families
            Object o = v.elementAt(i);
            if (o instanceof Character && !(id == FONT || id == FONT_FAMILY)) {
                return null;
            }
        }
        CSSDecl d = v.elementAt(0) instanceof CSSDecl ? (CSSDecl)v.elementAt(0) : null;
        if (n == 1 && d != null && d.type == CSSDecl.IDENT
                && "inherit".equalsIgnoreCase((String)d.value)) {
            d.id = id;
            d.value = "inherit";
            return d;
        }
        if (id == FONT_FAMILY) {
            return family(v, 0);
        }
        if (id == FONT) {
            return font(v);
        }
        String k = kinds[id];
        if (k.equals("x")) {
            return shorthand(id, v);
        }
        if (n > 1 && k.indexOf('m') < 0 && (k.indexOf('4') < 0 || n > 4)) {
            return null;
        }
        CSSDecl list = new CSSDecl(id, CSSDecl.LIST, null);
        for (int i = 0; i < n; i++) {
            d = (CSSDecl)v.elementAt(i);
            if (!fit(d, id, k)) {
                return null;
            }
            addPart(list, d);
        }
        return n == 1 ? d : list;
    }

    /**
     * Whether d is a value that the kinds k allow. On the way d gets the id, a number without
     * unit becomes pixels where k takes lengths but no numbers, a colour name becomes a colour
     * where k takes colours, and a keyword becomes lower case.
     */
    private static boolean fit(CSSDecl d, int id, String k) {
        d.id = id;
        switch (d.type) {
        case CSSDecl.NUMBER:
            float f = ((Float)d.value).floatValue();
            if (k.indexOf('n') >= 0 || k.indexOf('i') >= 0 && f == (int)f) {
                return true;
            }
            if (k.indexOf('l') < 0) {
                return false;
            }
            d.type = CSSDecl.PX;
            return true;
        case CSSDecl.PERCENTAGE:
            return k.indexOf('p') >= 0;
        case CSSDecl.STRING:
            return k.indexOf('s') >= 0;
        case CSSDecl.URI:
            return k.indexOf('u') >= 0;
        case CSSDecl.RECT:
            return k.indexOf('r') >= 0;
        case CSSDecl.RGBCOLOR:
            return k.indexOf('c') >= 0;
        case CSSDecl.IDENT:
            String s = Names.toLowerCase((String)d.value);
            Object c = k.indexOf('c') >= 0 ? colors.get(s) : null;
            if (c != null) {
                d.type = CSSDecl.RGBCOLOR;
                d.value = c;
                return true;
            }
            d.value = s;
            return k.indexOf('k') >= 0;
        }
        return k.indexOf('l') >= 0;
    }

    /**
     * Whether d fits k, and a keyword is one of the set, a list such as " thin medium ".
     */
    private static boolean part(CSSDecl d, int id, String k, String set) {
        return d != null && fit(d, id, k)
                && (d.type != CSSDecl.IDENT || set.indexOf(" " + d.value + " ") >= 0);
    }

    /**
     * Adds d at the end of the parts of list, unless a part with its id is there already (parts
     * with the list's own id may repeat).
     */
    private static boolean addPart(CSSDecl list, CSSDecl d) {
        CSSDecl p = (CSSDecl)list.value;
        if (p == null) {
            list.value = d;
            return true;
        }
        while (p.id != d.id || list.id == d.id) {
            if (p.next == null) {
                p.next = d;
                return true;
            }
            p = p.next;
        }
        return false;
    }

    /**
     * background, list-style, border and border-top/-right/-bottom/-left: parts in any order,
     * each at most once.
     */
    private static CSSDecl shorthand(int id, Vector v) {
        CSSDecl list = new CSSDecl(id, CSSDecl.LIST, null);
        int w = id == BORDER ? BORDER_WIDTH : id + 3;
        for (int i = 0; i < v.size(); i++) {
            CSSDecl d = (CSSDecl)v.elementAt(i);
            boolean ok;
            if (id == BACKGROUND) {
                ok = part(d, BACKGROUND + 2, "ck", " transparent ") && addPart(list, d)
                        || part(d, BACKGROUND + 3, "uk", " none ") && addPart(list, d)
                        || part(d, BACKGROUND + 5, "k", " repeat repeat-x repeat-y no-repeat ")
                                && addPart(list, d)
                        || part(d, BACKGROUND + 1, "k", " scroll fixed ") && addPart(list, d);
                // A position is one value or two in a row
                if (!ok && part(d, BACKGROUND + 4, "lpk", " left right top bottom center ")) {
                    Object o = i + 1 < v.size() ? v.elementAt(i + 1) : null;
                    if (part((CSSDecl)o, BACKGROUND + 4, "lpk", " left right top bottom center ")) {
                        d.next = (CSSDecl)o;
                        d = new CSSDecl(BACKGROUND + 4, CSSDecl.LIST, d);
                        i++;
                    }
                    ok = addPart(list, d);
                }
            } else if (id == LIST_STYLE) {
                ok = part(d, LIST_STYLE + 3, "k", listTypes) && addPart(list, d)
                        || part(d, LIST_STYLE + 2, "k", " inside outside ") && addPart(list, d)
                        || part(d, LIST_STYLE + 1, "uk", " none ") && addPart(list, d);
            } else {
                ok = part(d, w, "lk", borderWidths) && addPart(list, d)
                        || part(d, id == BORDER ? BORDER_STYLE : id + 2, "k", borderStyles)
                                && addPart(list, d)
                        || part(d, id == BORDER ? BORDER_COLOR : id + 1, "ck", " transparent ")
                                && addPart(list, d);
            }
            if (!ok) {
                return null;
            }
        }
        return list;
    }

    /**
     * font: a system font, or style, variant and weight in any order, the size, a line height
     * after a slash, and the families.
     */
    private static CSSDecl font(Vector v) {
        CSSDecl list = new CSSDecl(FONT, CSSDecl.LIST, null);
        int n = v.size();
        int i = 0;
        CSSDecl d = null;
        for (; i < n; i++) {
            if (!(v.elementAt(i) instanceof CSSDecl)) {
                return null;
            }
            d = (CSSDecl)v.elementAt(i);
            if (n == 1 && part(d, FONT, "k", systemFonts)) {
                return d;
            }
            float f = d.type == CSSDecl.NUMBER ? ((Float)d.value).floatValue() : 0;
            if (!(part(d, FONT_STYLE, "k", " italic oblique ") && addPart(list, d)
                    || part(d, FONT_VARIANT, "k", " small-caps ") && addPart(list, d)
                    || part(d, FONT_WEIGHT, "ik", " bold bolder lighter ")
                            && (d.type == CSSDecl.IDENT || f % 100 == 0 && f >= 100 && f <= 900)
                            && addPart(list, d)
                    || part(d, FONT, "k", " normal "))) {
                break;
            }
        }
        if (i == n || !part(d, FONT_SIZE, "lpk", fontSizes)) {
            return null;
        }
        addPart(list, d);
        if (++i < n && v.elementAt(i) instanceof Character
                && ((Character)v.elementAt(i)).charValue() == '/') {
            d = i + 1 < n && v.elementAt(i + 1) instanceof CSSDecl ?
                    (CSSDecl)v.elementAt(i + 1) : null;
            if (!part(d, LINE_HEIGHT, "lpnk", " normal ")) {
                return null;
            }
            addPart(list, d);
            i += 2;
        }
        d = family(v, i);
        if (d == null) {
            return null;
        }
        addPart(list, d);
        return list;
    }

    /**
     * The font families of v from index i on, parted by commas: each a string, or names that
     * together make one name (their case kept). Returns one family, a list of them, or null.
     */
    private static CSSDecl family(Vector v, int i) {
        CSSDecl list = new CSSDecl(FONT_FAMILY, CSSDecl.LIST, null);
        CSSDecl f = null;
        int n = v.size();
        if (i == n) {
            return null;
        }
        for (; i <= n; i++) {
            Object o = i < n ? v.elementAt(i) : null;
            CSSDecl d = o instanceof CSSDecl ? (CSSDecl)o : null;
            if (d == null) {
                if (f == null || o != null && ((Character)o).charValue() != ',') {
                    return null;
                }
                addPart(list, f);
                f = null;
            } else if (f == null && (d.type == CSSDecl.STRING || d.type == CSSDecl.IDENT)) {
                f = d;
                f.id = FONT_FAMILY;
            } else if (f != null && f.type == CSSDecl.IDENT && d.type == CSSDecl.IDENT) {
                f.value = f.value + " " + d.value;
            } else {
                return null;
            }
        }
        return ((CSSDecl)list.value).next == null ? (CSSDecl)list.value : list;
    }

    /**
     * Reads the values of buf from p to end: CSSDecl of the types NUMBER, PERCENTAGE, the
     * lengths, STRING, URI, IDENT, RGBCOLOR and RECT (with id 0), and a Character for each comma
     * and slash. Returns null for text that is none of these.
     */
    static Vector tokens(char[] b, int p, int end) {
        Vector v = new Vector();
        while (p < end) {
            char c = b[p];
            int q = p;
            CSSDecl d;
            if (c <= ' ') {
                p++;
                continue;
            } else if (c == ',' || c == '/') {
                v.addElement(new Character(c));
                p++;
                continue;
            } else if (c == '"' || c == '\'') {
                StringBuffer s = new StringBuffer();
                for (p++; p < end && b[p] != c; p++) {
                    if (b[p] == '\\' && p + 1 < end) {
                        p++;
                    }
                    s.append(b[p]);
                }
                p++;
                d = new CSSDecl(0, CSSDecl.STRING, s.toString());
            } else if (c == '#') {
                for (p++; p < end && isNameChar(b[p]); p++) {
                }
                d = color(b, q + 1, p);
            } else if (c >= '0' && c <= '9' || c == '.'
                    || (c == '-' || c == '+') && p + 1 < end
                    && (b[p + 1] >= '0' && b[p + 1] <= '9' || b[p + 1] == '.')) {
                for (p++; p < end && (b[p] >= '0' && b[p] <= '9' || b[p] == '.'); p++) {
                }
                float f;
                try {
                    f = Float.parseFloat(new String(b, q, p - q));
                } catch (NumberFormatException e) {
                    return null;
                }
                int u = p;
                int type = CSSDecl.PERCENTAGE;
                if (p < end && b[p] == '%') {
                    p++;
                } else {
                    for (; p < end && isNameChar(b[p]); p++) {
                    }
                    String unit = Names.toLowerCase(new String(b, u, p - u));
                    int at = unit.length() == 2 ? units.indexOf(" " + unit + " ") : -1;
                    type = u == p ? CSSDecl.NUMBER : at / 3 + CSSDecl.EMS;
                    if (u != p && at < 0) {
                        return null;
                    }
                }
                d = new CSSDecl(0, type, new Float(f));
            } else if (isNameChar(c)) {
                for (; p < end && isNameChar(b[p]); p++) {
                }
                String name = new String(b, q, p - q);
                d = new CSSDecl(0, CSSDecl.IDENT, name);
                if (p < end && b[p] == '(') {
                    int close = p;
                    while (close < end && b[close] != ')') {
                        close++;
                    }
                    if (close == end) {
                        return null;
                    }
                    d = function(Names.toLowerCase(name), b, p + 1, close);
                    p = close + 1;
                }
            } else {
                return null;
            }
            if (d == null) {
                return null;
            }
            v.addElement(d);
        }
        return v;
    }

    static boolean isNameChar(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                || c == '-' || c == '_' || c >= 0x80;
    }

    /**
     * The hex digits of #rgb or #rrggbb, or null.
     */
    private static CSSDecl color(char[] b, int p, int end) {
        int rgb;
        try {
            rgb = Integer.parseInt(new String(b, p, end - p), 16);
        } catch (NumberFormatException e) {
            return null;
        }
        if (end - p == 3) {
            rgb = (rgb & 0xf00) * 0x1100 | (rgb & 0xf0) * 0x110 | (rgb & 0xf) * 0x11;
        } else if (end - p != 6) {
            return null;
        }
        return new CSSDecl(0, CSSDecl.RGBCOLOR, new Integer(rgb));
    }

    /**
     * url(...), rgb(r, g, b) in numbers or percentages, and rect(top, right, bottom, left) in
     * lengths or auto (commas may be left out); null for any other.
     */
    private static CSSDecl function(String name, char[] b, int p, int end) {
        if (name.equals("url")) {
            while (p < end && b[p] <= ' ') {
                p++;
            }
            while (end > p && b[end - 1] <= ' ') {
                end--;
            }
            if (end - p >= 2 && (b[p] == '"' || b[p] == '\'') && b[end - 1] == b[p]) {
                p++;
                end--;
            }
            return new CSSDecl(0, CSSDecl.URI, new String(b, p, end - p));
        }
        Vector v = tokens(b, p, end);
        if (v == null) {
            return null;
        }
        CSSDecl list = new CSSDecl(0, CSSDecl.RECT, null);
        int rgb = 0;
        int n = 0;
        for (int i = 0; i < v.size(); i++) {
            Object o = v.elementAt(i);
            if (o instanceof Character) {
                continue;
            }
            CSSDecl d = (CSSDecl)o;
            n++;
            if (name.equals("rgb")) {
                if (d.type != CSSDecl.NUMBER && d.type != CSSDecl.PERCENTAGE) {
                    return null;
                }
                float f = ((Float)d.value).floatValue() * (d.type == CSSDecl.NUMBER ? 1 : 2.55f);
                rgb = rgb << 8 | (f < 0 ? 0 : f > 255 ? 255 : Math.round(f));
            } else if (!name.equals("rect") || !part(d, 0, "lk", " auto ")) {
                return null;
            } else {
                d.next = null;
                addPart(list, d);
            }
        }
        if (n != (name.equals("rgb") ? 3 : 4)) {
            return null;
        }
        return name.equals("rgb") ? new CSSDecl(0, CSSDecl.RGBCOLOR, new Integer(rgb)) : list;
    }
}
