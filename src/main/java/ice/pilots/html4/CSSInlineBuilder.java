package ice.pilots.html4;

/**
 * The CSSLex callback for a style attribute: keeps the declarations that parse, in their order.
 */
class CSSInlineBuilder extends CSSLexCallback {

    CSSDecl first;
    CSSDecl last;

    void declaration(char[] buf, int nameOff, int nameLen, int valueOff, int valueLen,
          boolean important) {
        CSSDecl d = CSSLookup.parseDeclaration(buf, nameOff, nameLen, valueOff, valueLen);
        if (d == null) {
            return;
        }
        d.important = important;
        if (last == null) {
            first = d;
        } else {
            last.next = d;
        }
        last = d;
    }

    /**
     * The first declaration, the others linked through next; null when none parsed.
     */
    CSSDecl getDeclarations() {
        return first;
    }
}
