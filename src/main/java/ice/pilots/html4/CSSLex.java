package ice.pilots.html4;

import java.util.Vector;

/**
 * Reads CSS 2 text and reports what it finds to its callback: the rules of a style sheet (rule
 * sets, @import and @media), a single rule (for insertRule), or the declarations of a style
 * attribute. Comments are blanked first. What is malformed is skipped as CSS 2 asks, a
 * declaration up to its ';', a statement up to its ';' or the end of its block, so that the
 * valid rules around it stay.
 */
class CSSLex {

    private CSSLexCallback cb;

    private char[] buf;

    private int pos;

    private int end;

    /**
     * Set by the first statement other than @import and @charset; an @import after it is
     * ignored.
     */
    private boolean rules;

    void setLexCallback(CSSLexCallback cb) {
        this.cb = cb;
    }

    void parseStyleSheet(String s) {
        init(s);
        statements(false);
    }

    /**
     * Reads the first statement of s only.
     */
    void parseRule(String s) {
        init(s);
        skipSpace();
        if (pos < end) {
            statement(false);
        }
    }

    void parseInlineDeclaration(String s) {
        init(s);
        declarations();
    }

    /**
     * Takes a copy of s in which every comment is a run of spaces.
     */
    private void init(String s) {
        buf = s.toCharArray();
        end = buf.length;
        pos = 0;
        rules = false;
        for (int i = 0; i < end; i++) {
            char c = buf[i];
            if (c == '"' || c == '\'') {
                i = skipString(i);
            } else if (c == '/' && i + 1 < end && buf[i + 1] == '*') {
                int j = i + 2;
                while (j + 1 < end && !(buf[j] == '*' && buf[j + 1] == '/')) {
                    j++;
                }
                for (j = Math.min(j + 2, end); i < j; i++) {
                    buf[i] = ' ';
                }
                i--;
            }
        }
    }

    /**
     * The index of the end of the string that starts at p: its closing quote, the line end
     * that breaks it, or end.
     */
    private int skipString(int p) {
        char q = buf[p];
        for (p++; p < end && buf[p] != q && buf[p] != '\n'; p++) {
            if (buf[p] == '\\') {
                p++;
            }
        }
        return p;
    }

    /**
     * The index of the first ';', '{' or '}' from p on that is outside strings, parentheses and
     * brackets, or end.
     */
    private int stop(int p) {
        int depth = 0;
        for (; p < end; p++) {
            char c = buf[p];
            if (c == '"' || c == '\'') {
                p = skipString(p);
            } else if (c == '(' || c == '[') {
                depth++;
            } else if ((c == ')' || c == ']') && depth > 0) {
                depth--;
            } else if ((c == ';' || c == '{' || c == '}') && depth == 0) {
                return p;
            }
        }
        return end;
    }

    /**
     * The index after the block that starts with the '{' at p, or end.
     */
    private int skipBlock(int p) {
        int depth = 0;
        for (; p < end; p++) {
            char c = buf[p];
            if (c == '"' || c == '\'') {
                p = skipString(p);
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return p + 1;
            }
        }
        return end;
    }

    /**
     * Skips spaces, and the "<!--" and "-->" that hide a sheet from old browsers.
     */
    private void skipSpace() {
        while (pos < end) {
            if (buf[pos] <= ' ') {
                pos++;
            } else if (at("<!--")) {
                pos += 4;
            } else if (at("-->")) {
                pos += 3;
            } else {
                break;
            }
        }
    }

    private boolean at(String s) {
        int l = s.length();
        if (pos + l > end) {
            return false;
        }
        for (int i = 0; i < l; i++) {
            if (buf[pos + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The statements up to the end, or in a block up to its '}'. A '}' outside any block is
     * skipped.
     */
    private void statements(boolean inBlock) {
        while (true) {
            skipSpace();
            if (pos >= end) {
                return;
            }
            if (buf[pos] == '}') {
                pos++;
                if (inBlock) {
                    return;
                }
            } else {
                statement(inBlock);
            }
        }
    }

    /**
     * One rule set or at-rule. In a block (of @media) only rule sets count.
     */
    private void statement(boolean inBlock) {
        int start = pos;
        int stop = stop(pos);
        char c = stop < end ? buf[stop] : 0;
        if (buf[start] == '@') {
            int p = start + 1;
            while (p < stop && CSSLookup.isNameChar(buf[p])) {
                p++;
            }
            String name = Names.toLowerCase(new String(buf, start + 1, p - start - 1));
            if (name.equals("import")) {
                if (c != '{' && !rules && !inBlock) {
                    importRule(p, stop);
                }
            } else if (name.equals("media") && c == '{' && !inBlock) {
                rules = true;
                cb.startMedia(new String(buf, p, stop - p).trim());
                pos = stop + 1;
                statements(true);
                cb.endMedia();
                return;
            } else if (!name.equals("charset")) {
                rules = true;
            }
            pos = c == '{' ? skipBlock(stop) : c == ';' ? stop + 1 : stop;
            return;
        }
        rules = true;
        if (c != '{') {
            // A selector with no block
            pos = c == ';' ? stop + 1 : stop;
            return;
        }
        cb.startStyleRule(new String(buf, start, stop - start).trim());
        pos = stop + 1;
        declarations();
        cb.endStyleRule();
    }

    /**
     * @import "url" or url(...), then the media parted by commas.
     */
    private void importRule(int p, int stop) {
        Vector v = CSSLookup.tokens(buf, p, stop);
        if (v == null || v.size() == 0 || !(v.elementAt(0) instanceof CSSDecl)) {
            return;
        }
        CSSDecl href = (CSSDecl)v.elementAt(0);
        if (href.type != CSSDecl.STRING && href.type != CSSDecl.URI) {
            return;
        }
        StringBuffer media = new StringBuffer();
        for (int i = 1; i < v.size(); i++) {
            Object o = v.elementAt(i);
            if (o instanceof CSSDecl && ((CSSDecl)o).type == CSSDecl.IDENT) {
                media.append(((CSSDecl)o).value);
            } else if (o instanceof Character && ((Character)o).charValue() == ',') {
                media.append(", ");
            } else {
                return;
            }
        }
        cb.importRule((String)href.value, media.toString());
    }

    /**
     * The declarations up to the '}' that ends their block, or the end.
     */
    private void declarations() {
        while (true) {
            while (pos < end && (buf[pos] <= ' ' || buf[pos] == ';')) {
                pos++;
            }
            if (pos >= end) {
                return;
            }
            if (buf[pos] == '}') {
                pos++;
                return;
            }
            int name = pos;
            while (pos < end && CSSLookup.isNameChar(buf[pos])) {
                pos++;
            }
            int nameLen = pos - name;
            while (pos < end && buf[pos] <= ' ') {
                pos++;
            }
            boolean ok = nameLen > 0 && pos < end && buf[pos] == ':';
            int vs = pos + 1;
            int ve = stop(pos);
            if (ve < end && buf[ve] == '{') {
                // A block in a declaration spoils it
                pos = skipBlock(ve);
                continue;
            }
            pos = ve;
            if (!ok) {
                continue;
            }
            while (vs < ve && buf[vs] <= ' ') {
                vs++;
            }
            while (ve > vs && buf[ve - 1] <= ' ') {
                ve--;
            }
            int i = ve;
            while (i > vs && CSSLookup.isNameChar(buf[i - 1])) {
                i--;
            }
            int bang = i;
            while (bang > vs && buf[bang - 1] <= ' ') {
                bang--;
            }
            boolean important = bang > vs && buf[bang - 1] == '!'
                    && "important".equalsIgnoreCase(new String(buf, i, ve - i));
            if (important) {
                for (ve = bang - 1; ve > vs && buf[ve - 1] <= ' '; ve--) {
                }
            }
            cb.declaration(buf, name, nameLen, vs, ve - vs, important);
        }
    }
}
