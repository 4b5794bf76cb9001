package ice.pilots.html4;

/**
 * One CSS declaration: a property id of CSSLookup and its value. A declaration block links its
 * declarations through next.
 *
 * The type is one of the unit numbers below (those of org.w3c.dom.css.CSSPrimitiveValue, and
 * LIST). The value is a Float for numbers, percentages and lengths, an Integer 0xrrggbb for
 * colours, a String for keywords (lower case), strings and urls, and the first part for RECT and
 * LIST, the parts linked through next. The parts of a shorthand carry the ids of the properties
 * they set; the one to four values of margin, padding and border-width/-style/-color carry the
 * shorthand's own id.
 */
class CSSDecl {

    static final int NUMBER = 1, PERCENTAGE = 2, EMS = 3, EXS = 4, PX = 5, CM = 6, MM = 7,
            IN = 8, PT = 9, PC = 10, STRING = 19, URI = 20, IDENT = 21, RECT = 24,
            RGBCOLOR = 25, LIST = 26;

    private static final String[] units = {
            "", "", "%", "em", "ex", "px", "cm", "mm", "in", "pt", "pc"
    };

    int id;
    int type;
    Object value;
    CSSDecl next;
    /**
     * Set by the builders for a declaration given with "!important".
     */
    boolean important;

    CSSDecl(int id, int type, Object value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    /**
     * The CSS text of the value, such as "10px", "#ff0000" or "bold 12px Arial, serif".
     */
    public String toString() {
        switch (type) {
        case STRING:
            StringBuffer s = new StringBuffer("\"");
            String v = (String)value;
            for (int i = 0; i < v.length(); i++) {
                char c = v.charAt(i);
                if (c == '"' || c == '\\') {
                    s.append('\\');
                }
                s.append(c);
            }
            return s.append('"').toString();
        case URI:
            return "url(" + value + ")";
        case IDENT:
            return (String)value;
        case RGBCOLOR:
            String hex = Integer.toHexString(0x1000000 | ((Integer)value).intValue());
            return "#" + hex.substring(1);
        case RECT:
        case LIST:
            StringBuffer b = new StringBuffer(type == RECT ? "rect(" : "");
            for (CSSDecl d = (CSSDecl)value; d != null; d = d.next) {
                if (d != value) {
                    // Families are parted by commas, a line height in a font by a slash
                    b.append(type == RECT || id == CSSLookup.FONT_FAMILY ? ", " :
                            id == CSSLookup.FONT && d.id == CSSLookup.LINE_HEIGHT ? "/" : " ");
                }
                b.append(d.toString());
            }
            return type == RECT ? b.append(')').toString() : b.toString();
        }
        float f = ((Number)value).floatValue();
        String n = f == (int)f ? Integer.toString((int)f) : Float.toString(f);
        return type < units.length ? n + units[type] : n;
    }
}
