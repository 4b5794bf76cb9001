package ice.pilots.html4;

/**
 * A parsed CSS 2 selector group such as "div.note > p:first-child, h1". Each selector of the
 * group is a chain of simple selectors read from its subject (the element the rule styles)
 * leftwards through up; the selectors of the group are linked through next.
 *
 * A simple selector tests the element's tag (any when tagId is -1), attribute conditions
 * ([a], [a=v], [a~=v], [a|=v]; .c is [class~=c] and #i is [id=i]) and the pseudo-classes
 * :link, :visited, :hover, :active and :first-child. Of these only :link and :first-child can
 * match, as the document keeps no visited, hover or active state.
 */
class Selector {

    private static final int LINK = 1, VISITED = 2, HOVER = 4, ACTIVE = 8, FIRST_CHILD = 16;

    private int tagId = -1;

    /**
     * The conditions: attribute ids, operators ('\0' present, '=', '~', '|', and '#' for an id)
     * and values.
     */
    private int[] attrIds = new int[0];
    private char[] ops;
    private String[] values;

    private int pseudo;

    /**
     * The simple selector to the left and how it relates to this one: ' ' an ancestor, '>' the
     * parent.
     */
    private Selector up;
    private char combinator;

    /**
     * Set in the subject of each selector of the group.
     */
    int specificity;
    private String text;
    Selector next;

    /**
     * Reads a selector group; tag names are looked up in the namespace ns. Returns null when any
     * selector of the group is not one of those above.
     */
    static Selector parse(String s, int ns) {
        char[] b = s.toCharArray();
        int n = b.length;
        Selector group = null;
        Selector last = null;
        int p = 0;
        while (true) {
            StringBuffer t = new StringBuffer();
            Selector sel = null;
            int spec = 0;
            while (true) {
                while (p < n && b[p] <= ' ') {
                    p++;
                }
                char comb = ' ';
                if (sel != null && p < n && b[p] == '>') {
                    comb = '>';
                    for (p++; p < n && b[p] <= ' '; p++) {
                    }
                    t.append(" >");
                }
                Selector s2 = new Selector();
                int q = simple(b, p, s2, ns, t);
                if (q < 0) {
                    return null;
                }
                spec += s2.specificity;
                s2.up = sel;
                s2.combinator = comb;
                sel = s2;
                p = q;
                while (p < n && b[p] <= ' ') {
                    p++;
                }
                if (p == n || b[p] == ',') {
                    break;
                }
                if (q == p && b[p] != '>') {
                    return null;
                }
            }
            sel.specificity = spec;
            sel.text = t.toString();
            if (last == null) {
                group = sel;
            } else {
                last.next = sel;
            }
            last = sel;
            if (p == n) {
                return group;
            }
            p++;
        }
    }

    /**
     * Reads the simple selector at p into s and its text into t. Returns the index after it, or
     * -1. The specificity of s counts 10000 for an id, 100 for another condition and 1 for a tag.
     */
    private static int simple(char[] b, int p, Selector s, int ns, StringBuffer t) {
        int n = b.length;
        int start = p;
        if (t.length() > 0) {
            t.append(' ');
        }
        if (p < n && b[p] == '*') {
            t.append('*');
            p++;
        } else if (p < n && CSSLookup.isNameChar(b[p])) {
            int q = name(b, p);
            String tag = Names.toLowerCase(new String(b, p, q - p));
            s.tagId = Names.instance.getTagId(ns, tag);
            s.specificity = 1;
            t.append(tag);
            p = q;
        }
        while (p < n) {
            char c = b[p];
            int q = name(b, p + 1);
            if (c == '#' || c == '.') {
                if (q == p + 1) {
                    return -1;
                }
                // id is attribute 50, class 21
                s.addCondition(c == '#' ? 50 : 21, c == '#' ? '#' : '~',
                        new String(b, p + 1, q - p - 1));
                t.append(b, p, q - p);
                p = q;
            } else if (c == ':') {
                String name = Names.toLowerCase(new String(b, p + 1, q - p - 1));
                int bit = name.equals("link") ? LINK : name.equals("visited") ? VISITED
                        : name.equals("hover") ? HOVER : name.equals("active") ? ACTIVE
                        : name.equals("first-child") ? FIRST_CHILD : 0;
                if (bit == 0) {
                    return -1;
                }
                s.pseudo |= bit;
                s.specificity += 100;
                t.append(':').append(name);
                p = q;
            } else if (c == '[') {
                for (p++; p < n && b[p] <= ' '; p++) {
                }
                q = name(b, p);
                if (q == p) {
                    return -1;
                }
                String attr = Names.toLowerCase(new String(b, p, q - p));
                for (p = q; p < n && b[p] <= ' '; p++) {
                }
                char op = p < n && b[p] == '=' ? '='
                        : p + 1 < n && b[p + 1] == '=' && (b[p] == '~' || b[p] == '|') ? b[p] : 0;
                String value = null;
                if (op != 0) {
                    for (p += op == '=' ? 1 : 2; p < n && b[p] <= ' '; p++) {
                    }
                    if (p < n && (b[p] == '"' || b[p] == '\'')) {
                        for (q = p + 1; q < n && b[q] != b[p]; q++) {
                        }
                        if (q == n) {
                            return -1;
                        }
                        value = new String(b, p + 1, q - p - 1);
                        q++;
                    } else {
                        q = name(b, p);
                        value = new String(b, p, q - p);
                    }
                    for (p = q; p < n && b[p] <= ' '; p++) {
                    }
                }
                if (p == n || b[p] != ']') {
                    return -1;
                }
                p++;
                s.addCondition(Names.instance.getAttrId(2, attr), op, value);
                t.append('[').append(attr);
                if (op != 0) {
                    t.append(op == '=' ? "=" : op + "=").append('"').append(value).append('"');
                }
                t.append(']');
            } else {
                break;
            }
        }
        return p == start ? -1 : p;
    }

    /**
     * The index after the name that starts at p.
     */
    private static int name(char[] b, int p) {
        while (p < b.length && CSSLookup.isNameChar(b[p])) {
            p++;
        }
        return p;
    }

    private void addCondition(int attrId, char op, String value) {
        int n = attrIds.length;
        int[] a = new int[n + 1];
        char[] o = new char[n + 1];
        String[] v = new String[n + 1];
        if (n > 0) {
            System.arraycopy(attrIds, 0, a, 0, n);
            System.arraycopy(ops, 0, o, 0, n);
            System.arraycopy(values, 0, v, 0, n);
        }
        a[n] = attrId;
        o[n] = op;
        v[n] = value;
        attrIds = a;
        ops = o;
        values = v;
        specificity += op == '#' ? 10000 : 100;
    }

    /**
     * The greatest specificity of the selectors of the group that match e, or -1 when none
     * does.
     */
    int match(DElement e) {
        int best = -1;
        for (Selector s = this; s != null; s = s.next) {
            if (s.specificity > best && s.matches(e)) {
                best = s.specificity;
            }
        }
        return best;
    }

    private boolean matches(DElement e) {
        if (tagId >= 0 && e.tagId != tagId) {
            return false;
        }
        for (int i = 0; i < attrIds.length; i++) {
            String v = e.getAttribute(attrIds[i]);
            if (v == null) {
                return false;
            }
            String w = values[i];
            switch (ops[i]) {
            case '=':
            case '#':
                if (!v.equals(w)) {
                    return false;
                }
                break;
            case '|':
                if (!v.equals(w) && !v.startsWith(w + "-")) {
                    return false;
                }
                break;
            case '~':
                int at = -1;
                do {
                    at = v.indexOf(w, at + 1);
                } while (at >= 0 && !((at == 0 || v.charAt(at - 1) <= ' ')
                        && (at + w.length() == v.length() || v.charAt(at + w.length()) <= ' ')));
                if (at < 0) {
                    return false;
                }
                break;
            }
        }
        if ((pseudo & (VISITED | HOVER | ACTIVE)) != 0) {
            return false;
        }
        // :link is an A with href (46)
        if ((pseudo & LINK) != 0 && (e.tagId != 1 || e.getAttribute(46) == null)) {
            return false;
        }
        if ((pseudo & FIRST_CHILD) != 0) {
            DNode c = e.parent == null ? null : e.parent.first;
            while (c != null && c.tagId == 92) {
                c = c.next;
            }
            if (c != e) {
                return false;
            }
        }
        if (up == null) {
            return true;
        }
        // Up to the document (tag id 0); a child selector tries the parent only
        for (DNode p = e.parent; p != null && p.tagId != 0; p = p.parent) {
            if (up.matches((DElement)p)) {
                return true;
            }
            if (combinator == '>') {
                return false;
            }
        }
        return false;
    }

    /**
     * The selector text, with the rest of the group after commas.
     */
    public String toString() {
        return next == null ? text : text + ", " + next;
    }
}
